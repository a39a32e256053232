/*
 * Holds one immutable Boolean, isPhoneType, with generated equals, hashCode and copy.
 */
package com.landarix.mprinter.ui.encyclopedia.model

data class ReSearchFilterEvent(
    val isPhoneType: Boolean,
)
