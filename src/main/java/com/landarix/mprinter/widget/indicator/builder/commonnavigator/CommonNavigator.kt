/*
 * Nests one FrameLayout in a HorizontalScrollView and stacks the indicator container under the
 * title row. Setting an adapter, or its notifyDataSetChanged, rebuilds both from scratch. Each
 * layout pass then measures the title bounds, hands them to the indicator and re-applies the
 * current selection. Pager events move the indicator, blend the two titles involved and scroll the
 * row to follow the swipe.
 */
package com.landarix.mprinter.widget.indicator.builder.commonnavigator

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.landarix.mprinter.widget.indicator.IPagerNavigator
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.CommonNavigatorAdapter
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.IPagerIndicator
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.IPagerTitleView

/**
 * A horizontally scrolling row of titles with an indicator drawn under them; titles and indicator
 * come from the adapter.
 */
class CommonNavigator(context: Context) : FrameLayout(context), IPagerNavigator {

    /** Where in the width the selected title is scrolled to, 0..1, when pivot scrolling is on. */
    var scrollPivotX = 0.5f

    /**
     * When false, the selected title is centred (pivot 0.5) and scrollPivotX is ignored.
     */
    var isEnablePivotScroll = false

    var adapter: CommonNavigatorAdapter? = null
        set(value) {
            // Unhooks the previous adapter so its later change notices no longer rebuild this
            // navigator.
            field?.onChanged = null
            field = value
            value?.onChanged = { notifyDataSetChanged() }
            notifyDataSetChanged()
        }

    private val scrollView = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
    private val content = FrameLayout(context)
    private val titleContainer = LinearLayout(context)
    private val indicatorContainer = FrameLayout(context)
    private var indicator: IPagerIndicator? = null
    /**
     * Page last reported as selected. It survives rebuilds unless the new count leaves it out of
     * range.
     */
    private var currentIndex = 0
    private val titleBounds = ArrayList<RectF>()

    init {
        // Added first, so the indicator is drawn beneath the titles.
        content.addView(indicatorContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        content.addView(titleContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        scrollView.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(scrollView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun notifyDataSetChanged() {
        titleContainer.removeAllViews()
        indicatorContainer.removeAllViews()
        val a = adapter ?: return
        val count = a.getCount()
        for (i in 0 until count) {
            val title = a.getTitleView(context, i)
            if (title is View) {
                titleContainer.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        indicator = a.getIndicator(context)
        (indicator as? View)?.let {
            indicatorContainer.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // A shrunken list sends the selection back to the first page.
        if (currentIndex >= count) currentIndex = 0
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        titleBounds.clear()
        for (i in 0 until titleContainer.childCount) {
            val v = titleContainer.getChildAt(i)
            // Bounds are in the title row's coordinates, which match the indicator container's
            // because both sit at the content's top-left.
            titleBounds.add(RectF(v.left.toFloat(), v.top.toFloat(), v.right.toFloat(), v.bottom.toFloat()))
        }
        indicator?.onPositionDataProvide(titleBounds)
        // Rebuilt views and fresh bounds know nothing of the current page, so selection and
        // indicator position are reapplied after every layout.
        applySelection(currentIndex)
        indicator?.onPageScrolled(currentIndex, 0f, 0)
    }

    private fun title(i: Int): IPagerTitleView? = titleContainer.getChildAt(i) as? IPagerTitleView

    private fun applySelection(index: Int) {
        val count = titleContainer.childCount
        for (i in 0 until count) {
            if (i == index) title(i)?.onSelected(i, count) else title(i)?.onDeselected(i, count)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val count = titleContainer.childCount
        if (count == 0) return
        indicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // Titles blend only mid-swipe and only when a next page exists.
        if (positionOffset > 0f && position + 1 < count) {
            title(position)?.onLeave(position, count, positionOffset, true)
            title(position + 1)?.onEnter(position + 1, count, positionOffset, true)
        }
        if (titleBounds.size > position) {
            val b = titleBounds[position]
            val next = if (position + 1 < titleBounds.size) titleBounds[position + 1] else b
            // The scroll follows a point moving between the two title centres. Centres 100 and 300
            // at offset 0.25 give 150, so a 400 px wide navigator with pivot 0.5 scrolls to -50,
            // which HorizontalScrollView clamps to 0.
            val center = b.centerX() + (next.centerX() - b.centerX()) * positionOffset
            val pivot = if (isEnablePivotScroll) scrollPivotX else 0.5f
            scrollView.scrollTo((center - width * pivot).toInt(), 0)
        }
    }

    override fun onPageSelected(position: Int) {
        currentIndex = position
        applySelection(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onAttachToMagicIndicator() {
        // Builds the titles once the navigator is inside the indicator, in case the adapter was
        // set earlier.
        notifyDataSetChanged()
    }

    override fun onDetachFromMagicIndicator() {}
}
