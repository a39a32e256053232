/*
 * Room type converter that joins a string array with commas and splits it back; an empty array is
 * stored as an empty string and is read back as null, not as an empty array.
 */
package com.landarix.mprinter.data

import android.arch.persistence.room.TypeConverter
import android.text.TextUtils

class ListStingConverters {

    @TypeConverter
    fun arrayToString(array: Array<String>): String {
        if (array.isEmpty()) return ""

        val result = StringBuilder(array[0])
        for (i in 1 until array.size) {
            result.append(',')
            result.append(array[i])
        }
        return result.toString()
    }

    @TypeConverter
    fun StringToArray(value: String): Array<String>? {
        return if (TextUtils.isEmpty(value)) null else value.split(",").toTypedArray()
    }
}
