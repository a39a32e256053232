package com.landarix.mprinter.ui.print.word.model

/**
 * Posted by BackAbleActivity with the answer to the storage request WordListFragment makes
 * (request code 837): the refused permissions, and whether all were granted.
 */
data class WordListPermissionEvent(
    val deniedPermissions: List<String>,
    val granted: Boolean
)
