/*
 * Serializable model that Gson fills in for one evaluation property: its id, its display name, an
 * editable flag and the list of values it offers.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class QuestionEvaluate : Serializable {
    @SerializedName("propertyKeyId")
    var propertyKeyId: String? = null

    @SerializedName("propertyKeyName")
    var propertyKeyName: String? = null

    @SerializedName("editable")
    var editable = false

    @SerializedName("propertyValues")
    var propertyValues: ArrayList<Value>? = null

    /**
     * One offered value. isChecked and editable default to false when their JSON keys are absent.
     */
    class Value : Serializable {
        @SerializedName("propertyValueId")
        var propertyValueId: String? = null

        @SerializedName("propertyValueName")
        var propertyValueName: String? = null

        @SerializedName("isChecked")
        var isChecked = false

        @SerializedName("editable")
        var editable = false
    }
}
