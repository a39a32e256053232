/*
 * Gson-mapped holder for a single url read from JSON, null when absent.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

class SubjectIcon {

    @SerializedName("url")
    var url: String? = null
}
