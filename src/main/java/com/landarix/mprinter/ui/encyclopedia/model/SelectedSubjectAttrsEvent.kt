/*
 * Holds one String that, being var, can be reassigned, which also changes its hashCode.
 */
package com.landarix.mprinter.ui.encyclopedia.model

data class SelectedSubjectAttrsEvent(
    var attributesStr: String,
)
