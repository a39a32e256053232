/*
 * Serializable record of a material group's id, name and sort key, all strings.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable

data class ChannelBean(
    val materialGroupId: String,
    val materialGroupName: String,
    val materialGroupSort: String
) : Serializable
