/*
 * Shows a list of areas fetched from the API and returns the tapped area's code and name to the
 * host activity as an OK result. onViewCreated wires the back button, title and RecyclerView, and
 * one mutable list is shared by the adapter and the fetch coroutine. The fetch fills that list
 * only on a success status with non-null data.
 */
package com.landarix.mprinter.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Area
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AreaListFragment  : BaseFragment()  {

    /**
     * Assigned in onViewCreated before the click listener is attached; any earlier access throws.
     */
    private lateinit var adapter: AreaListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_area_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        this.view!!.findViewById<TextView>(R.id.tv_title).setText(R.string.area_state)
        // Starts empty, so the screen shows no rows until the fetch refills this same list.
        val areaList = mutableListOf<Area>()
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@AreaListFragment.context, LinearLayoutManager.VERTICAL, false)
            // Inside apply, the bare adapter is the RecyclerView's, so also stores the same
            // instance in the fragment field.
            adapter = AreaListAdapter(areaList).also {
                this@AreaListFragment.adapter = it
            }
        }
        adapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The listener is typed to Any, so the row is cast back to Area.
                val area =
                    adapter.getItem(position) as Area
                val intent = Intent()
                intent.putExtra(AREA_CODE_PARAM, area.codeArea)
                intent.putExtra(AREA_NAME_PARAM, area.codeAreaName)
                // If the fragment is detached, activity is null and no result is set, but finish
                // still runs.
                activity?.setResult(Activity.RESULT_OK, intent)
                finish()

            }

        })
        launchOnIO {
            try {
                val result = ApiClient.apiService.getAreaList().await()
                // Any other status or null data leaves the list empty with nothing shown to the
                // user.
                if (result.status == Result.SUCCESS){
                    result.data?.let {
                        // The list is refilled and the notification sent on the main thread, where
                        // the adapter reads the list.
                        withContext(Dispatchers.Main) {
                            areaList.clear()
                            areaList.addAll(it)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                // Network or parse failures are only logged.
                e.printStackTrace()
            }
        }
    }

    private inner class AreaListAdapter(data: List<Area>):  BaseQuickAdapter<Area, BaseViewHolder>(R.layout.area_item, data) {
        override fun convert(helper: BaseViewHolder, item: Area) {
            helper.setText(R.id.name, item.country)
            // A codeArea of 44 is shown as "+44".
            helper.setText(R.id.code, "+" + item.codeArea)
        }

    }

    companion object {
        /**
         * Keys under which the caller reads the chosen code and name from the result Intent.
         */
        const val AREA_CODE_PARAM = "AREA_CODE_PARAM"
        const val AREA_NAME_PARAM = "AREA_NAME_PARAM"
    }
}
