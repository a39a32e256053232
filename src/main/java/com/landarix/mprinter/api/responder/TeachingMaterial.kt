/*
 * Models a textbook version and its books as rows of a two-level expandable list; both classes are
 * Serializable and report fixed item types to a multi-type adapter.
 */
package com.landarix.mprinter.api.responder

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

import java.io.Serializable

data class TeachingMaterial(
    val bookVersionId: Int,
    val versionName: String,
    val subjectId: Int,
    val books: ArrayList<Book>
) : AbstractExpandableItem<TeachingMaterial.Book>(), Serializable, MultiItemEntity {

    data class Book(
        val bookId: String,
        val name: String,
        val bookDesc: String,
        val bookVersionId: Int,
        val gradeId: Int,
        val termId: Int,
        val typeId: Int,
        val subjectId: Int
    ) : Serializable, MultiItemEntity {
        /**
         * Books are always type 1 and the version header is type 0; these values are what tell the
         * two kinds of row apart.
         */
        override fun getItemType(): Int {
            return 1
        }
    }

    override fun getItemType(): Int {
        return 0
    }

    override fun getLevel(): Int {
        return 0
    }


}
