/*
 * Holds one Int named date; any value, including zero or negatives, is accepted as given.
 */
package com.landarix.mprinter.ui.encyclopedia.model

data class SelectFragment(val date: Int)
