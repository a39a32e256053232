/*
 * Defines the stickers that can be placed on a Record, as a sealed family of Room entities: Text,
 * Image, QrCode, Emoji and Table. Each subclass is its own table, keyed by the pair (id,
 * recordId), and its rows are deleted when the parent Record row is deleted. The position, size
 * and rotation fields live in the base class and are shared by all kinds. Every setter on a
 * subclass-specific property raises one shared valueChanged flag, and nothing in this file clears
 * it.
 */
package com.landarix.mprinter.data.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.ForeignKey.CASCADE
import android.graphics.Color

/**
 * Room maps inherited fields, so id, recordId and the geometry fields become columns in every
 * sticker table.
 */
sealed class Sticker {
    /**
     * Defaults to the creation time in milliseconds, which is only half of the key. Two stickers
     * made in the same millisecond for the same record would get the same (id, recordId) key.
     */
    var id: Long = System.currentTimeMillis()
    var recordId: Long = 0

    /**
     * The geometry fields have plain setters, so moving, resizing or rotating a sticker never
     * raises valueChanged.
     */
    var top: Int = 0
    var left: Int = 0
    var width: Int = 0

    var rotation: Int = 0

    var height: Int = 0

    // text sticker
    @Entity(primaryKeys = ["id", "recordId"],
        foreignKeys = [ForeignKey(entity = Record::class, parentColumns = ["id"],
            childColumns = ["recordId"],
            onDelete = CASCADE)])
    class Text : Sticker() {

        /**
         * Allowed values for align: 0 is left, 1 is center and 2 is right. A new Text sticker
         * starts centered.
         */
        companion object {
            const val LEFT = 0
            const val CENTER = 1
            const val RIGHT = 2
        }

        var text: String = ""
        set(value) {
            field = value
            valueChanged = true
        }

        var size: Float = 20F
        set(value) {
            field = value
            valueChanged = true
        }

        var typeface: String = ""
        set(value) {
            field = value
            valueChanged = true
        }

        var align: Int = CENTER
        set(value) {
            field = value
            valueChanged = true
        }

        var isBold: Boolean = false
        set(value) {
            field = value
            valueChanged = true
        }

        var isItalic: Boolean = false
        set(value) {
            field = value
            valueChanged = true
        }

        var hasLine: Boolean = false
        set(value) {
            field = value
            valueChanged = true
        }

        /**
         * Starts at -1, whereas Emoji.imgResId starts at 0.
         */
        var resId: Int = -1
        set(value) {
            field = value
            valueChanged = true
        }
    }

    // image sticker
    @Entity(primaryKeys = ["id", "recordId"],
        foreignKeys = [ForeignKey(entity = Record::class, parentColumns = ["id"],
            childColumns = ["recordId"],
            onDelete = CASCADE)])
    class Image : Sticker() {
        var imgPath: String = ""
        set(value) {
            field = value
            valueChanged = true
        }

        /**
         * Saturation and brightness both start at 50.
         */
        var saturation: Int = 50
        set(value) {
            field = value
            valueChanged = true
        }

        var brightness: Int = 50
        set(value) {
            field = value
            valueChanged = true
        }

        var imgRotation: Int = 0
        set(value) {
            field = value
            valueChanged = true
        }

        var description: String = ""
        set(value) {
            field = value
            valueChanged = true
        }

        var filterFlag: Int = 0
        set(value) {
            field = value
            valueChanged = true
        }
    }

    // QRCode sticker
    @Entity(primaryKeys = ["id", "recordId"],
        foreignKeys = [ForeignKey(entity = Record::class, parentColumns = ["id"],
            childColumns = ["recordId"],
            onDelete = CASCADE)])
    class QrCode : Sticker() {
        var text: String = ""
        set(value) {
            field = value
            valueChanged = true
        }
    }

    // Emoji sticker
    @Entity(primaryKeys = ["id", "recordId"],
        foreignKeys = [ForeignKey(entity = Record::class, parentColumns = ["id"],
            childColumns = ["recordId"],
            onDelete = CASCADE)])
    class Emoji : Sticker() {
        var imgPath: String = ""
        set(value) {
            field = value
            valueChanged = true
        }

        var imgResId: Int = 0
        set(value) {
            field = value
            valueChanged = true
        }
    }

    // Table sticker
    @Entity(tableName = "Tables",
        primaryKeys = ["id", "recordId"],
        foreignKeys = [ForeignKey(entity = Record::class, parentColumns = ["id"],
            childColumns = ["recordId"],
            onDelete = CASCADE)])
    /**
     * This is the only sticker entity with an explicit table name; the other sticker tables are
     * named after their classes.
     */
    class Table : Sticker() {
        var rowCount: Int = 4
        set(value) {
            field = value
            valueChanged = true
        }

        var colCount: Int = 4
        set(value) {
            field = value
            valueChanged = true
        }

        /**
         * The inner and outer line colors both start as opaque black, parsed for each new
         * instance.
         */
        var innerLinerColor: Int = Color.parseColor("#000000")
        set(value) {
            field = value
            valueChanged = true
        }

        var outerLinerColor: Int = Color.parseColor("#000000")
        set(value) {
            field = value
            valueChanged = true
        }

        var strings: String = ""
        set(value) {
            field = value
            valueChanged = true
        }

        var innerLineType: Int = 0
        set(value) {
            field = value
            valueChanged = true
        }

        var outerLinerType: Int = 0
        set(value) {
            field = value
            valueChanged = true
        }
    }

    companion object {
        /**
         * Lives in the companion, so one flag is shared by every sticker of every kind. Because it
         * is static, Room does not store it as a column.
         */
        var valueChanged: Boolean = false
    }

}
