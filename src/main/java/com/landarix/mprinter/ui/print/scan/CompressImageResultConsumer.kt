/*
 * Receives the compressed files and saves an error question only when exactly two files arrive,
 * passing their paths in list order.
 */
package com.landarix.mprinter.ui.print.scan

import io.reactivex.functions.Consumer

import java.io.File

class CompressImageResultConsumer(private val fragment: SaveSubjectFragment,
                                  private val values: String
) : Consumer<List<File>> {
    override fun accept(it: List<File>?) {
        it?.apply {
            // A null list or any other count is ignored silently.
            if (2 == size) {
                fragment.saveErrorQuestion(this[0].path, this[1].path, values)
            }
        }
    }
}
