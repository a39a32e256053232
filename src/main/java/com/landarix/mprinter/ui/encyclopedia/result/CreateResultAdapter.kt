/*
 * Returns a new SubjectFilterResultAdapter, backed by an empty ArrayList, each time it is invoked
 * as a function.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import com.landarix.mprinter.ui.encyclopedia.adpter.result.SubjectFilterResultAdapter

import java.util.ArrayList

object CreateResultAdapter : () -> SubjectFilterResultAdapter {
    override fun invoke(): SubjectFilterResultAdapter {
        return SubjectFilterResultAdapter(ArrayList())
    }
}
