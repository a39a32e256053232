/*
 * Applies an UpdateLabelRecordEvent to the fragment's adapter 400 ms after it arrives, and only
 * while the fragment still has an activity. A record in the fragment's current subject replaces
 * its row, which is refreshed and scrolled into view. Otherwise that row is removed.
 */
package com.landarix.mprinter.ui.management.question

import android.os.Handler
import android.support.v7.widget.RecyclerView
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.encyclopedia.model.UpdateLabelRecordEvent
import io.reactivex.functions.Consumer

internal class PictureRecordUpdateConsumer(private val fragment: PictureRecordFragment) : Consumer<UpdateLabelRecordEvent> {
    override fun accept(t: UpdateLabelRecordEvent) {
        Handler().postDelayed({
                fragment.activity?.apply {
                    // A null record has a null subjectId, so it falls into the removal branch
                    // unless mSubjectId is also null.
                    if (t.record?.subjectId == fragment.mSubjectId) {
                        t.recordPosition?.apply {
                            // recordPosition is used directly as an adapter index, so it must lie
                            // within the current data.
                            fragment.mAdapter.data[this.toInt()] = t.record
                            fragment.mAdapter.notifyItemChanged(this.toInt())
                            findViewById<RecyclerView>(R.id.recyclerView)?.let {
                                it.smoothScrollToPosition(this.toInt())
                            }
                        }
                    } else {
                        // Record moved to another subject: drop it from this list
                        t.recordPosition?.apply {
                            fragment.mAdapter.remove(this.toInt())
                            fragment.mAdapter.notifyItemRemoved(this.toInt())
                        }
                    }
                }

        }, 400L)
    }
}
