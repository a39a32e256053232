/*
 * Room database for subjects, wrong books, five sticker kinds and records, reached through one
 * lazily built instance per process. When Room first opens the file, and on each later open, the
 * callback finds the subject stored as "Other", inserts it if absent, and publishes its id in
 * SUBJECT_OTHER_ID, so code reading that id must touch the database first. A version change with
 * no migration drops and recreates every table.
 */
package com.landarix.mprinter.data

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.Utils
import com.landarix.mprinter.data.dao.StickerDao
import com.landarix.mprinter.data.dao.SubjectDao
import com.landarix.mprinter.data.dao.WrongBookDao
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.data.entity.WrongBook

@Database(entities = arrayOf(Subject::class, WrongBook::class, Sticker.Text::class, Sticker.Image::class, Sticker.Table::class,
        Sticker.Emoji::class, Sticker.QrCode::class, Record::class), version = 62)
abstract class AppDatabase : RoomDatabase() {

    abstract fun subjectDao(): SubjectDao

    abstract fun wrongBookDao(): WrongBookDao

    abstract fun stickerDao(): StickerDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it
         * without locking.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the outer read skips the lock once built, and the inner read
            // stops two racing threads from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private const val DB_NAME = "mprinter.db"

        /**
         * Held only in memory, never persisted; null until the database is first opened, which
         * sets it to the id of the "Other" subject (creating that row if it is missing).
         */
        var SUBJECT_OTHER_ID:Long? = null

        /**
         * Stored name of the subject that keeps wrong books whose own subject was deleted; screens
         * show it as the localized subject_other.
         */
        private const val SUBJECT_OTHER_NAME = "Other"

        private val otherSubjectCallback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                var id: Long? = null
                // If several rows share the name, moveToFirst takes the first one returned.
                db.query("SELECT id FROM Subject WHERE name=?", arrayOf<Any>(SUBJECT_OTHER_NAME)).use { cursor ->
                    if (cursor.moveToFirst()) id = cursor.getLong(0)
                }
                if (id == null) {
                    val values = ContentValues()
                    values.put("name", SUBJECT_OTHER_NAME)
                    // Runs inside onOpen, so a freshly wiped or new database gets the row again
                    // before any DAO call returns.
                    id = db.insert("Subject", SQLiteDatabase.CONFLICT_ABORT, values)
                }
                SUBJECT_OTHER_ID = id
            }
        }

        /**
         * Uses the blankj Utils application, which must already be set up before this overload is
         * called.
         */
        fun getInstance() = getInstance(Utils.getApp().applicationContext)

        /**
         * Room drops data on a version bump, so rows survive only while the version number stays
         * the same.
         */
        private fun buildDatabase(context: Context) =
                Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                        .fallbackToDestructiveMigration().addCallback(otherSubjectCallback).build()
    }
}
