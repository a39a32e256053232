/*
 * Room entity for a named book that belongs to one Subject through subjectId, with an optional
 * creation date and image path. The foreign key sets no onDelete action, so these rows are not
 * removed along with their subject.
 */
package com.landarix.mprinter.data.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

@Entity(foreignKeys = [ForeignKey(entity = Subject::class,
    parentColumns = ["id"],
    childColumns = ["subjectId"])])
data class WrongBook(@PrimaryKey(autoGenerate = true) var id: Long = 0,
                     var name: String,
                     var createDate: String?,
                     var imagePath: String?,
                     var subjectId: Long) {
    @Ignore var isSelected = false
}
