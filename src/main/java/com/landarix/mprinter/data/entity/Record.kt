/*
 * Room entity for a saved draft or history entry, timestamped and typed at construction.
 */
package com.landarix.mprinter.data.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.blankj.utilcode.util.TimeUtils

@Entity
data class Record(@PrimaryKey var id: Long, var updateTime: String = TimeUtils.getNowString(),
                  var type: Int = Record.HISTORY, var previewPath: String = "") {
    companion object {
        const val DRAFT = 0
        const val HISTORY = 1
    }
}
