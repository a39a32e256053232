/*
 * Acts as a no-argument factory: each invoke builds a new EncyclopediaRecordAdapter over its own
 * empty ArrayList.
 */
package com.landarix.mprinter.ui.management.question

import com.landarix.mprinter.ui.management.adpter.EncyclopediaRecordAdapter

object EncyclopediaRecordAdapterProvider : () -> EncyclopediaRecordAdapter {

    override fun invoke(): EncyclopediaRecordAdapter {
        return EncyclopediaRecordAdapter(ArrayList())
    }
}
