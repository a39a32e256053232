/*
 * Holds a single Boolean, isAvailable; two instances are equal whenever the flags match.
 */
package com.landarix.mprinter.ui.encyclopedia.model

data class NetworkStatusEvent(
    val isAvailable: Boolean,
)
