/*
 * Models a filter property whose values expand beneath it in a multi-item list. The property
 * reports item type 0 at level 0 and each Values child reports type 1, so the adapter can tell
 * headers from options.
 */
package com.landarix.mprinter.api.responder

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

import java.io.Serializable

data class FilterAttributes(val propertyKeyName: String,
                                 val optionValue: String,
                                 var propertyValues: ArrayList<Values>,
                                 var subItemSize: Int = 0,
                                 var selectedPosition: Int = -1, var parentPosition: Int = 0,
                                 var selectedValues: String? = null, var originalPosition: Int = -1) :
        AbstractExpandableItem<FilterAttributes.Values>(), Serializable, MultiItemEntity {
    override fun getItemType(): Int {
        return 0
    }

    override fun getLevel(): Int {
        return 0
    }

    /**
     * Only propertyValueName and propertyValueId are required; optionValue defaults to an empty
     * string and isSelected to false.
     */
    data class Values(var propertyValueName: String,
                      var optionValue: String = "",
                      val propertyValueId: String,
                      var isSelected: Boolean = false) : Serializable, MultiItemEntity {

        override fun getItemType(): Int {
            return 1
        }
    }
}
