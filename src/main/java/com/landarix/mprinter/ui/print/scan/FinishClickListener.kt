/*
 * Forwards every click on the attached view to the fragment's finish method.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View

class FinishClickListener(private val fragment: SaveSubjectFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.finish()
    }
}
