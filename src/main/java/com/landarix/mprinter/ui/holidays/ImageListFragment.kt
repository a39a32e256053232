/*
 * Loads holiday material groups from the API and shows each group as a HolidayListFragment page in
 * a pager, switched by three radio buttons. The block passed to launchOnIO fetches the list. It
 * then switches to the main dispatcher to append one page per group to fragments and to label rb1
 * to rb3 with the first three group names. If loading throws, the no-data text is shown instead.
 * In both cases the pager adapter and the radio listener are installed last, so the adapter only
 * sees the pages already collected.
 */
package com.landarix.mprinter.ui.holidays

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.support.v4.app.FragmentPagerAdapter
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.widget.NoScrollViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageListFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden up front so it only appears when loading throws.
        view.findViewById<TextView>(R.id.no_data_tv).visibility = View.GONE
        launchOnIO {
            try {
                val resp = ApiClient.apiService.getHolidayList()
                // A null data field throws here and goes to the catch block, just like a network
                // error.
                val data = resp.await().data!!
                Log.i("getHolidayList", data.size.toString())
                for ((index, v) in data.withIndex()) {
                    withContext(Dispatchers.Main) {
                        fragments.add(HolidayListFragment.newInstance(v.holidayMaterialList))
                        // Groups past index 2 still get a page but have no button, so the radio
                        // group cannot reach them.
                        when (index) {
                            0 -> {
                                view.findViewById<RadioButton>(R.id.rb1).text = v.holidayMaterialGroupName
                            }
                            1 -> {
                                view.findViewById<RadioButton>(R.id.rb2).text = v.holidayMaterialGroupName
                            }
                            2 -> {
                                view.findViewById<RadioButton>(R.id.rb3).text = v.holidayMaterialGroupName
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("ApiClient", Log.getStackTraceString(e))
                withContext(Dispatchers.Main) {
                    // The nullable lookup handles a view that no longer contains the text view
                    // when this main-thread block runs.
                    if (view.findViewById<TextView?>(R.id.no_data_tv) != null) {
                        view.findViewById<TextView>(R.id.no_data_tv).visibility = View.VISIBLE
                    }
                }
            }
            withContext(Dispatchers.Main) {
                // The adapter uses childFragmentManager, so isAdded is checked first. After a
                // failure the adapter gets an empty list and shows no pages.
                if (isAdded && view.findViewById<NoScrollViewPager?>(R.id.view_pager) != null) {
                    view.findViewById<NoScrollViewPager>(R.id.view_pager).setAdapter(MyPagerAdapter())
                    view.findViewById<RadioGroup>(R.id.rg)
                        .setOnCheckedChangeListener { _, checkedId ->
                            when (checkedId) {
                                R.id.rb1 -> {
                                    view.findViewById<NoScrollViewPager>(R.id.view_pager)
                                        .setCurrentItem(0)
                                }
                                R.id.rb2 -> {
                                    view.findViewById<NoScrollViewPager>(R.id.view_pager)
                                        .setCurrentItem(1)
                                }
                                R.id.rb3 -> {
                                    view.findViewById<NoScrollViewPager>(R.id.view_pager)
                                        .setCurrentItem(2)
                                }
                            }
                        }
                }
            }
        }

        val rb1 = view.findViewById<RadioButton>(R.id.rb1)

        // Marks the first tab as selected by default.
        rb1.isChecked = true
        view.findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            finish()
        }
    }

    /**
     * Filled on the main thread in response order, so page i of the pager is fragments[i].
     */
    val fragments = mutableListOf<HolidayListFragment>()

    /**
     * Reads fragments directly, so its count equals the number of groups added before setAdapter.
     */
    inner class MyPagerAdapter() :
        FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(position: Int) = fragments[position]
        override fun getCount() = fragments.size
    }
}
