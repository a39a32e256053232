/*
 * Models a three-level tree of exam points that Gson deserializes, with each level's JSON
 * "children" array filling the level below. Each level returns its own item type so a multi-type
 * list can pick a layout per row, and the upper two levels can expand.
 */
package com.landarix.mprinter.api.responder

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExamPoint(
    val id: String,
    val no: String,
    val subjectId: String,
    val parentNo: String,
    val name: String,
    val pointDesc: String,
    val type: Int,
    @SerializedName("children") val parentList: ArrayList<Parent>,
) : AbstractExpandableItem<ExamPoint.Parent>(), Serializable, MultiItemEntity {

    /**
     * Top-level rows are type 0, Parent rows type 1 and OneChildren rows type 2.
     */
    override fun getItemType(): Int {
        return 0
    }

    override fun getLevel(): Int {
        return 0
    }

    data class Parent(
        val id: String,
        val no: String,
        val subjectId: String,
        val parentNo: String,
        val name: String,
        val pointDesc: String,
        val type: Int,
        @SerializedName("children") val oneChildren: ArrayList<OneChildren>,
    ) : AbstractExpandableItem<Parent.OneChildren>(), Serializable, MultiItemEntity {

        override fun getItemType(): Int {
            return 1
        }

        override fun getLevel(): Int {
            return 1
        }

        /**
         * Not an AbstractExpandableItem, so these rows are leaves and cannot expand.
         */
        data class OneChildren(
            val id: String,
            val no: String,
            val subjectId: String,
            val parentNo: String,
            val name: String,
            val pointDesc: String,
            val type: Int,
        ) : Serializable, MultiItemEntity {

            override fun getItemType(): Int {
                return 2
            }
        }
    }
}
