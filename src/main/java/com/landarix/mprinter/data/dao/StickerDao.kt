/*
 * Room access for records and for the text, image, table, emoji and QR code stickers that belong
 * to a record through recordId. Each sticker kind has a blocking list query and a LiveData query;
 * the LiveData one runs off the main thread and emits again whenever that table changes. The
 * blocking calls must run off the main thread, since the database builder does not allow
 * main-thread queries. Inserts use REPLACE, so a row whose primary key already exists is removed
 * and written again, and the new row id is returned. Records are split by type, DRAFT or HISTORY.
 */
package com.landarix.mprinter.data.dao

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker

@Dao
interface StickerDao {

    @Query("SELECT * FROM Text WHERE recordId == :groupId")
    fun getText(groupId: Long): List<Sticker.Text>

    @Query("SELECT * FROM Text WHERE recordId == :groupId")
    fun getTextAsync(groupId: Long): LiveData<List<Sticker.Text>>

    @Insert(onConflict = REPLACE)
    fun insert(text: Sticker.Text): Long

    @Insert(onConflict = REPLACE)
    fun insert(image: Sticker.Image): Long

    @Query("SELECT * FROM Image WHERE recordId == :groupId")
    fun getImage(groupId: Long): List<Sticker.Image>

    @Query("SELECT * FROM Image WHERE recordId == :groupId")
    fun getImageAsync(groupId: Long): LiveData<List<Sticker.Image>>

    @Insert(onConflict = REPLACE)
    fun insert(table: Sticker.Table): Long

    /**
     * The query reads the table named tables, not Table.
     */
    @Query("SELECT * FROM tables WHERE recordId == :groupId")
    fun getTable(groupId: Long): List<Sticker.Table>

    @Query("SELECT * FROM tables WHERE recordId == :groupId")
    fun getTableAsync(groupId: Long): LiveData<List<Sticker.Table>>

    @Insert(onConflict = REPLACE)
    fun insert(table: Sticker.Emoji): Long

    @Query("SELECT * FROM Emoji WHERE recordId == :groupId")
    fun getEmoji(groupId: Long): List<Sticker.Emoji>

    @Query("SELECT * FROM Emoji WHERE recordId == :groupId")
    fun getEmojiAsync(groupId: Long): LiveData<List<Sticker.Emoji>>

    @Insert(onConflict = REPLACE)
    fun insert(table: Sticker.QrCode): Long

    @Query("SELECT * FROM QrCode WHERE recordId == :groupId")
    fun getQrcode(groupId: Long): List<Sticker.QrCode>

    @Query("SELECT * FROM QrCode WHERE recordId == :groupId")
    fun getQrcodeAsync(groupId: Long): LiveData<List<Sticker.QrCode>>

    @Insert(onConflict = REPLACE)
    fun insert(record: Record): Long

    /**
     * Newest first, assuming ids grow with each new record.
     */
    @Query("SELECT * FROM Record WHERE type == :type ORDER BY id DESC")
    fun getRecordAsync(type: Int): LiveData<List<Record>>

    /**
     * Returns a count of rows, not the records themselves.
     */
    @Query("SELECT COUNT(*) FROM Record WHERE type == :type")
    fun getRecordByType(type: Int): Int

    /**
     * Matches on primary key only; other fields of the passed record are ignored.
     */
    @Delete
    fun deleteRecord(record: Record)

    /**
     * Removes every record of one type at once.
     */
    @Query("DELETE FROM Record WHERE type == :type")
    fun deleteAllRecord(type: Int)

    @Delete
    fun deleteText(text: List<Sticker.Text>)

    @Delete
    fun deleteImage(iamge: List<Sticker.Image>)

    @Delete
    fun deleteTable(table: List<Sticker.Table>)

    @Delete
    fun deleteEmoji(iamge: List<Sticker.Emoji>)

    @Delete
    fun deleteQrcode(iamge: List<Sticker.QrCode>)
}
