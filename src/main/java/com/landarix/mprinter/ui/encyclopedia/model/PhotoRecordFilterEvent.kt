/*
 * Carries an ArrayList of FilterAttributes; the list stays mutable even though the property is
 * val.
 */
package com.landarix.mprinter.ui.encyclopedia.model

import com.landarix.mprinter.api.responder.FilterAttributes

data class PhotoRecordFilterEvent(
    val examList: ArrayList<FilterAttributes>,
)
