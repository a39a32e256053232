/*
 * Callback through which a fragment reports a click, passing no arguments.
 */
package com.landarix.mprinter.ui.material.listener;

public interface OnFragmentInteractionListener {
    void onClick();
}
