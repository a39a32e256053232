/*
 * Single-method callback that receives the int position of a clicked item.
 */
package com.landarix.mprinter.interfaces;

public interface OnItemClickListener {
    void onClick(int position);
}
