/*
 * Fetches the holiday list through ApiClient and sets the holiday icon in the fragment's view: it
 * is shown with a Glide-loaded drawable when at least one entry has a non-empty material list, and
 * hidden otherwise. Any exception from the request or the view update is caught and logged under
 * the "ApiClient" tag, leaving the icon unchanged.
 */
package com.landarix.mprinter.ui.main

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadHolidays(fragment: PrintNewFragment) {
    try {
        var empty = true
        // A null data list leaves empty true, so the icon is hidden; entries with material lists
        // of sizes 0 and 3 set empty to false.
        ApiClient.apiService.getHolidayList().await().data?.forEach {
            if (it.holidayMaterialList.isNotEmpty()) {
                empty = false
            }
        }
        withContext(Dispatchers.Main) {
            // View changes run on the main dispatcher and are skipped once the fragment is no
            // longer added.
            if (fragment.isAdded) {
                if (empty) {
                    fragment.view!!.findViewById<ImageView>(R.id.icon_holiday)?.visibility = View.GONE
                } else {
                    fragment.view!!.findViewById<ImageView>(R.id.icon_holiday)?.visibility = View.VISIBLE
                    val requestOptions = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    fragment.view!!.findViewById<ImageView>(R.id.icon_holiday)?.apply {
                        Glide.with(fragment.view!!.findViewById<ImageView>(R.id.icon_holiday))
                            .load(R.drawable.welfare_bag)
                            .apply(requestOptions)
                            .into(this)
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("ApiClient", Log.getStackTraceString(e))
    }
}
