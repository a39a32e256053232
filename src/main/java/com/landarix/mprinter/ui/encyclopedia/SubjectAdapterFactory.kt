/*
 * Builds a fresh SubjectAdapter over an empty ArrayList on each invocation.
 */
package com.landarix.mprinter.ui.encyclopedia

import com.landarix.mprinter.ui.encyclopedia.adpter.SubjectAdapter

@Suppress("UNCHECKED_CAST")
object SubjectAdapterFactory : () -> SubjectAdapter {
    override fun invoke(): SubjectAdapter = SubjectAdapter(ArrayList())
}
