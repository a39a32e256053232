/*
 * Single-method callback that receives an int position for a delete action.
 */
package com.landarix.mprinter.interfaces;

public interface OnItemDeleteListener {
    void onDeleteClick(int pos);
}
