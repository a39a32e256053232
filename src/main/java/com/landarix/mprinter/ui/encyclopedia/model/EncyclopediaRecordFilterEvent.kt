/*
 * Carries one mutable ArrayList of FilterAttributes; equality compares the list's elements.
 */
package com.landarix.mprinter.ui.encyclopedia.model

import com.landarix.mprinter.api.responder.FilterAttributes

data class EncyclopediaRecordFilterEvent(
    val encyclopediaList: ArrayList<FilterAttributes>,
)
