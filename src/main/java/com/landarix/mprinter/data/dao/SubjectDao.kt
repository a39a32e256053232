/*
 * Room access to subjects, with reads that can leave out one name, a lookup by exact name and bulk
 * insert and delete.
 */
package com.landarix.mprinter.data.dao

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.landarix.mprinter.data.entity.Subject

@Dao
interface SubjectDao {
    @Insert(onConflict = REPLACE)
    fun insert(subject: Subject): Long

    @get:Query("SELECT * FROM Subject")
    val all: LiveData<List<Subject>>

    /**
     * Every subject except those whose name equals filterName exactly.
     */
    @Query("SELECT * FROM Subject WHERE name!=:filterName")
    fun getAll(filterName: String): LiveData<List<Subject>>

    @Query("SELECT COUNT(*) FROM Subject WHERE name!=:filterName")
    fun getCount(filterName: String): Int

    /**
     * Returns null when no row matches; with several matches only one is returned.
     */
    @Query("SELECT * FROM Subject WHERE name=:subjectName")
    fun getSubjectByName(subjectName: String): Subject?

    @Update
    fun update(subject: Subject): Unit

    @Delete
    fun delete(subject: Subject): Unit

    @Delete
    fun delete(subjects: List<Subject>): Unit

    /**
     * Uses the default ABORT strategy, unlike insert, so a clashing primary key throws and nothing
     * is replaced.
     */
    @Insert
    fun insertAll(subject: List<Subject>): List<Long>
}
