/*
 * Serializable record of one material group with its sort key and its list of image entries.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable
import java.util.ArrayList

data class MaterialSquareInfoBean(
    val materialGroupName: String,
    val materialGroupSort: String,
    val materialImgs: ArrayList<ChildSquare>
) : Serializable {
    /**
     * One image entry. Its sort value is held as a String here, not as a number.
     */
    data class ChildSquare(
        val materialFileName: String,
        val materialPic: String,
        val materialThumbPic: String,
        val materialSort: String
    ) : Serializable
}
