/*
 * Groups holiday materials under an id, a name and a thumbnail, and the item list starts empty.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable

class HolidayGroup: Serializable {
    var holidayMaterialGroupId: Long = 0
    var holidayMaterialGroupName: String = ""
    var holidayMaterialGroupThumbUrl: String = ""
    var holidayMaterialList = ArrayList<HolidayItem>()
}
