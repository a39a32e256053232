package com.landarix.mprinter.ui.encyclopedia.result

/**
 * The request a page of filter results answers: the screen, whether it was a load-more, and the
 * page number asked for.
 */
class GetSubjectFilterInfoCallback(
    val activity: SubjectFilterResultActivity,
    val isMoreData: Boolean,
    val pagerNum: Int
)
