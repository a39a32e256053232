/*
 * Holds one immutable Boolean, isPictureRecord, with generated equals, hashCode and copy.
 */
package com.landarix.mprinter.ui.encyclopedia.model

data class NotifyRecordChangeEvent(
    val isPictureRecord: Boolean,
)
