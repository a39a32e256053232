/*
 * load just calls the activity's suspending fetchCurrentEduInfo, passing this loader along.
 */
package com.landarix.mprinter.ui.encyclopedia

/**
 * Loads the user's current education info for the activity; the fetch and its success and error
 * handlers do the work.
 */
internal class CurrentEduInfoLoader(val activity: EncyclopediaActivity) {
    suspend fun load() = activity.fetchCurrentEduInfo(this)
}
