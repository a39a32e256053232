/*
 * Callbacks for a BaseDialogFragment: done with a time string, or cancel.
 */
package com.landarix.mprinter.dialog.datapicker;

public interface ActionListener {
    void onDoneClick(BaseDialogFragment dialog, String times);

    void onCancelClick(BaseDialogFragment dialog);
}
