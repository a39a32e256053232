/*
 * Builds an adapter that starts with an empty list and passes each web view click, with its record
 * and position string, to the fragment's getAnswerDetail.
 */
package com.landarix.mprinter.ui.management.question

import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.ui.management.adpter.PictureRecord2Adapter

internal class PictureRecordAdapterProvider(private val fragment: PictureRecordFragment) : () -> PictureRecord2Adapter {
    override fun invoke(): PictureRecord2Adapter {
        return PictureRecord2Adapter(ArrayList(), object : PictureRecord2Adapter.WebViewClickListener {
            override fun onClick(record: Record, position: String) {
                fragment.getAnswerDetail(record, position)
            }
        })
    }
}
