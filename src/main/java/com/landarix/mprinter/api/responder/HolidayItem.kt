/*
 * Describes one holiday material by id, name, image URL and thumbnail URL, each defaulting to zero
 * or empty.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable

class HolidayItem: Serializable {
    var holidayMaterialId = 0L
    var holidayMaterialName = ""
    var holidayMaterialUrl = ""
    var holidayMaterialThumbUrl = ""
}
