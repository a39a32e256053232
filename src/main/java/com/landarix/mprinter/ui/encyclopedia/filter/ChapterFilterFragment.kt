/*
 * Shows the chapter tree of one subject's current textbook and opens the filtered result screen
 * when a section is picked. The subject id comes from the fragment arguments, and each load calls
 * the chapter API inside launchOnIO, then on the main thread fills the expandable adapter, the
 * current-book label and mBookId. Later loads come from TeachingMaterialEvent sent by the textbook
 * picker, while SelectedSubjectAttrsEvent only updates the attribute string passed on when a
 * section is picked. After a load ends, whether it succeeded or failed, a one-time guide tip is
 * played on the switch-book button if isShowGuide is set.
 */
package com.landarix.mprinter.ui.encyclopedia.filter

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Book
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.adpter.ExpandChapterFilterAdapter
import com.landarix.mprinter.ui.encyclopedia.model.SelectedSubjectAttrsEvent
import com.landarix.mprinter.ui.encyclopedia.model.TeachingMaterialEvent
import com.landarix.mprinter.ui.encyclopedia.result.SubjectFilterResultActivity
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class ChapterFilterFragment : BaseFragment() {

    /**
     * Assigned only in initGuide; the overlay click listener reads it back to clean up the tip it
     * belongs to.
     */
    private lateinit var tourGuide: TourGuide
    /**
     * True from onViewCreated until onDestroyView, so lazy loading waits for an inflated view.
     */
    private var isViewPrepare: Boolean = false
    /**
     * Set after the first lazy load and cleared in onDestroy, so a recreated view in the same
     * instance does not lazy-load again.
     */
    private var hadLoadData: Boolean = false
    private var subjectId: String? = null
    private var mTitle: String? = null
    private var mAttributesStr: String? = null
    /**
     * Null until a load succeeds; it is then forwarded to the result screen on section selection.
     */
    private var mBookId: String? = null
    /**
     * Set from outside; read and cleared once after the next chapter load finishes.
     */
    var isShowGuide =false

    private val mAdapter: ExpandChapterFilterAdapter by lazy {
        ExpandChapterFilterAdapter(ArrayList())
    }

    /**
     * This can be called before the view exists, so the loader itself checks isViewPrepare instead
     * of loading here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            lazyLoadDataIfPrepared()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setPageName("pg_chapter")
        return inflater.inflate(R.layout.fragment_chapter_filter, container, false)
    }

    fun initGuide() {
        if (!isAdded ) {
            return
        }
        // activity!! throws if the fragment is detached between the isAdded check and this call.
        tourGuide = TourGuide.create(activity!!) {
            setTechnique(TourGuide.Technique.CLICK)
            toolTip {
                shadow { false }
                val view = LayoutInflater.from(context).inflate(R.layout.tips_view2, null)
                val textView = view.findViewById<TextView>(R.id.toolTipDescTextView)
                textView.setText(R.string.take_the_wrong_textbook_and_switch_here)
                setCustomView(view as ViewGroup)
                gravity { Gravity.BOTTOM }
            }
            overlay {
                setHolePadding(5)
                disableClick { false }
                disableClickThroughHole { true }
                style { Overlay.Style.ROUNDED_RECTANGLE }
                frameBackgroundResource { R.drawable.frame }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        // The tip is removed and a preference flag is stored, so the click both
                        // dismisses and records the guide as seen.
                        tourGuide.cleanUp()
                        App.instance.preferences.put("SUBJECTFILTERACTIVITY_SHOWED_GUIDE_1",true)
                    }
                }
            }
        }.playOn(view!!.findViewById<TextView>(R.id.tv_switch_book))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // subjectId must be read before initView, because the first chapter request uses it with a
        // non-null assertion.
        subjectId = arguments?.getString("subjectId")
        isViewPrepare = true
        initView()
        initListener()
        lazyLoadDataIfPrepared()
    }

    private fun initView() {
        val linearLayoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            adapter = mAdapter
            layoutManager = linearLayoutManager
        }
        // On a fresh fragment mBookId is still null, so this first request sends an empty book id.
        getChapterListByBookId(mBookId ?: "")
    }

    private fun initListener() {
        view!!.findViewById<TextView>(R.id.tv_switch_book).setOnClickListener {
            activity?.let { TeachingMaterialActivity.start(it, subjectId!!) }
        }
        RxBus.getInstance().toObservable(this, TeachingMaterialEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { event ->
                    activity?.let {
                        // The reload is posted 10 ms later on a main-thread Handler instead of
                        // running directly inside the event callback.
                        Handler().postDelayed({ getChapterListByBookId(event.book.bookId) }, 10)
                    }
                }.subscribe()
        RxBus.getInstance().toObservable(this, SelectedSubjectAttrsEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { event ->
                    mAttributesStr = event.attributesStr
                }.subscribe()
        // The adapter reports a section id; the two empty strings fill result-screen parameters
        // this page does not set.
        mAdapter.setOnSelectedChapterListener { sectionId ->
            activity?.let {
                SubjectFilterResultActivity.start(it,
                        subjectId ?: "", sectionId, mBookId ?: "", "", "", mAttributesStr ?: "")
            }

        }
    }

    private fun lazyLoadDataIfPrepared() {
        // Example: the visible hint turns true before the view is created, so nothing happens;
        // onViewCreated then finds both conditions true and loads once.
        if (userVisibleHint && isViewPrepare && !hadLoadData) {
            lazyLoad()
            hadLoadData = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isViewPrepare = false
    }

    override fun onDestroy() {
        super.onDestroy()
        hadLoadData = false
    }

    @SuppressLint("SetTextI18n")
    internal fun getChapterListByBookId(bookId: String) {
        activity?.let {

            // check network
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showLong(it.resources.getString(R.string.network_error))
                return
            }

            ProgressUtils.show(it)
            launchOnIO {
                try {
                    val result = ApiClient.apiService.getChapterByBookId(subjectId!!, bookId).await()
                    // The progress dialog is dismissed on success, on a non-success status and on
                    // an exception.
                    if (result.status == Result.SUCCESS) {
                        withContext(Dispatchers.Main) {
                            mAdapter.replaceData(generateExpandData(result.data?.bookCategoryList ?: ArrayList()))
                            it.findViewById<TextView>(R.id.tv_currBook).text =
                                    "当前课本:" + (result.data?.name ?: "") + "(" + (result.data?.versionName ?: "") + ")"
                            // The response's book id replaces the stored one, so later section
                            // picks use the book that was actually loaded.
                            mBookId = result.data?.bookId
                            ProgressUtils.dismiss()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            ProgressUtils.dismiss()
                            ToastUtils.showShort(result.msg)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        ToastUtils.showShort(R.string.network_error)
                    }
                }
                // This runs after the try/catch whatever the outcome, and clearing the flag keeps
                // the guide from showing on later reloads.
                withContext(Dispatchers.Main) {
                    if (isShowGuide) {
                        initGuide()
                        isShowGuide =false
                    }
                }
            }
        }
    }

    /**
     * Links three levels for the expandable adapter: each category's subItems become its
     * categories, and each of those gets its sectionList. The input list is changed in place and
     * returned as is.
     */
    internal fun generateExpandData(bookCategoryList: List<Book.BookCategory>)
            : List<Book.BookCategory> {

        bookCategoryList.forEach { bookCategory ->
            bookCategory.subItems = bookCategory.categories
            bookCategory.categories.forEach { section ->
                section.subItems = section.sectionList
            }

        }
        return bookCategoryList
    }

    private fun lazyLoad() {
    }

    companion object {
        /**
         * The subject id goes into the arguments bundle, while the title is only set on the field
         * of this instance.
         */
        fun getInstance(title: String, subjectId: String) = ChapterFilterFragment().apply {
            val bundle = Bundle()
            bundle.putString("subjectId", subjectId)
            arguments = bundle
            mTitle = title
        }
    }
}
