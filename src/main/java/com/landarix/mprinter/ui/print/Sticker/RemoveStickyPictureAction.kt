/*
 * RxJava Action that, when run, removes the sticky PictureBean event held by RxBus.
 */
package com.landarix.mprinter.ui.print.Sticker

import com.landarix.mprinter.ui.material.model.entity.PictureBean
import com.landarix.mprinter.utils.RxBus

import io.reactivex.functions.Action

object RemoveStickyPictureAction : Action {
    override fun run() {
        RxBus.getInstance().removeStickyEvent(PictureBean::class.java)
    }
}
