/*
 * Holds one paged response: status, log id, message, the page's material items read from the JSON
 * key data, and paging counts with a next-page flag.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ChannelInfoBean(
    val status: Int,
    val logId: Long,
    val message: String,
    @SerializedName("data")
    val dataList: ArrayList<Data>,
    val pageNum: Int,
    val pageSize: Int,
    val totalNum: Int,
    val showPage: Int,
    val hasNextPage:Boolean
) {

    /**
     * Each item points to its group by materialGroupId; only these items, not the outer response,
     * implement Serializable.
     */
    data class Data(
        val materialId: String,
        val materialGroupId: String,
        val materialFileName: String,
        val materialPic: String,
        val materialThumbPic: String,
        val materialSort: String,
        val createDatetime: String,
        val updateDatetime: String
    ) : Serializable
}
