/*
 * Room access to wrong books, offering blocking and LiveData reads of all rows plus single and
 * bulk writes.
 */
package com.landarix.mprinter.data.dao

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.landarix.mprinter.data.entity.WrongBook

@Dao
interface WrongBookDao {
    @Insert(onConflict = REPLACE)
    fun insert(book: WrongBook): Long

    @Query("SELECT * FROM WrongBook")
    fun getAll(): List<WrongBook>

    @Query("SELECT * FROM WrongBook")
    fun fetchAll(): LiveData<List<WrongBook>>

    /**
     * Filters WrongBook rows on their own name column and returns every match.
     */
    @Query("SELECT * FROM WrongBook WHERE name=:subjectName")
    fun getSubjectByName(subjectName: String): List<WrongBook>

    @Update
    fun update(book: WrongBook): Unit

    /**
     * Updates each book by primary key; rows not found are skipped.
     */
    @Update
    fun update(subjects: List<WrongBook>): Unit

    @Delete
    fun delete(book: WrongBook): Unit

    @Delete
    fun delete(books: List<WrongBook>): Unit

    /**
     * Default ABORT strategy: a duplicate primary key throws instead of replacing.
     */
    @Insert
    fun insertAll(subject: List<WrongBook>): List<Long>
}
