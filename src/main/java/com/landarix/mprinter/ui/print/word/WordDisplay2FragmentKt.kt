/*
 * Holds a file-private copy of the argument key string that WordDisplayFragment uses.
 */
package com.landarix.mprinter.ui.print.word

private const val ARG_PARAM_FILE_ITEM = "com.landarix.mprinter.ui.print.word.ARG_PARAM_FILE_ITEM"
