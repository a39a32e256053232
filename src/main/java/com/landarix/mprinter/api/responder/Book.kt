/*
 * Gson-mapped textbook model that nests its table of contents three deep, category to section to
 * small section, for an expandable list adapter. Each node returns a fixed item type (0, 1 or 2)
 * so the adapter can pick a layout per depth, and the two expandable levels also report a level
 * number.
 */
package com.landarix.mprinter.api.responder

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 描述: 课本类
 */
data class Book(
    val id: Int,
    val bookId: String,
    val name: String,
    val bookVersion: String,
    val versionName: String,
    val gradeId: String,
    val termId: String,
    val typeId: String,
    val subjectId: String,
    @SerializedName("bookCategories")
    val bookCategoryList: ArrayList<BookCategory>
) {

    /**
     * Top-level node; its categories list, read from the JSON key of the same name, holds the
     * Section children.
     */
    data class BookCategory(
        val id: String,
        val name: String,
        val bookCategoryDesc: String,
        val bookId: String,
        val seq: Int,
        val parentId: String,
        val categories: ArrayList<Section>
    ) : AbstractExpandableItem<BookCategory.Section>(), Serializable, MultiItemEntity {

        /**
         * Section returns 1 and SmallSection 2, so these three type values must stay distinct.
         */
        override fun getItemType(): Int {
            return 0
        }

        override fun getLevel(): Int {
            return 0
        }

        /**
         * The JSON key categories is mapped here to sectionList, unlike in BookCategory.
         */
        data class Section(
            val id: String,
            val name: String,
            val bookCategoryDesc: String,
            val bookId: String,
            val seq: Int,
            val parentId: String,
            @SerializedName("categories")
            val sectionList: ArrayList<SmallSection>
        ) : AbstractExpandableItem<Section.SmallSection>(), Serializable, MultiItemEntity {

            override fun getItemType(): Int {
                return 1
            }

            override fun getLevel(): Int {
                return 1
            }

            /**
             * Leaf node: not expandable, so it has no children and no level.
             */
            data class SmallSection(
                val id: String,
                val name: String,
                val bookCategoryDesc: String,
                val bookId: String,
                val seq: Int,
                val parentId: String
            ) : Serializable, MultiItemEntity {
                override fun getItemType(): Int {
                    return 2
                }
            }

        }
    }
}
