/*
 * Room entity for a subject name. An id of 0 lets Room generate the key on insert, and isSelected
 * is in-memory only and never stored.
 */
package com.landarix.mprinter.data.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

@Entity
data class Subject(@PrimaryKey(autoGenerate = true) var id: Long = 0,
                   var name: String) {
    @Ignore var isSelected = false
}
