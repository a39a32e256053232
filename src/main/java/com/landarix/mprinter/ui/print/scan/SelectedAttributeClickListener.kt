/*
 * Forwards each click to the fragment's getSelectedAttributeId and does not use the clicked view.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View

class SelectedAttributeClickListener(
    private val fragment: SaveSubjectFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.getSelectedAttributeId()
    }
}
