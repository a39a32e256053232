package com.landarix.mprinter.utils

import android.content.Context
import android.content.res.Resources
import android.view.animation.Animation
import android.view.animation.AnimationUtils

/**
 * Loads a view animation resource (a `<set>` root gives an AnimationSet, as the dialogs expect).
 */
object OptAnimationLoader {

    @Throws(Resources.NotFoundException::class)
    fun loadAnimation(context: Context, id: Int): Animation {
        return AnimationUtils.loadAnimation(context, id)
    }
}
