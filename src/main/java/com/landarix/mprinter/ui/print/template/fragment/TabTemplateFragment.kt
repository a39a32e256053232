/*
 * Shows one template category as a three-column grid of thumbnails and opens the matching editor
 * when a thumbnail is tapped. Template groups come from the parent TemplateBazaarFragment when the
 * view is created, and later from RxBus events. Each time, initAdapterDate sorts them into four
 * per-category lists, and setdate picks the list whose category matches the tab title stored in
 * the arguments. The adapter shows a copy of that list, while a tap reads the fragment's category
 * list at the same position, so the two must stay in step.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ImgTemplate
import com.landarix.mprinter.api.responder.TemplateGroup
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.model.GetTemplateDateEvent
import com.landarix.mprinter.utils.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * 模板中心下便签等各模板分类Tab的界面
 */
class TabTemplateFragment : BaseFragment() {


    companion object {
        //接收tab的title参数头
        val TITLE_TAG = "tabTitle"

        /**
         * The tab title goes into the arguments bundle so it survives fragment recreation; setdate
         * later compares it with four string resources to choose a category.
         */
        fun newInstance(tabTitle: String): TabTemplateFragment {
            val args = Bundle()
            val fragment = TabTemplateFragment()
            args.putString(TITLE_TAG, tabTitle)
            fragment.arguments = args
            return fragment
        }
    }

    private var tempList: RecyclerView? = null
    private var tempAdapter: TempAdapter? = null

    /**
     * Per-category template lists, replaced by reference in initAdapterDate; they start empty, so
     * a category absent from the data shows an empty grid.
     */
    private var stickyUrlList: MutableList<ImgTemplate> = mutableListOf()
    private var todoUrlList: MutableList<ImgTemplate> = mutableListOf()
    private var decorateUrlList: MutableList<ImgTemplate> = mutableListOf()
    private var syllabusUrlList: MutableList<ImgTemplate> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tempList = view.findViewById(R.id.tempList)
        // Every cell gets 16dp, converted to pixels for the screen density (e.g. 32px at density
        // 2), as spacing.
        tempList!!.addItemDecoration(SpacesItemDecoration(ConvertUtils.dp2px(16f)))
        val gridLaoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
        tempList!!.layoutManager = gridLaoutManager
        tempAdapter = TempAdapter()
        tempList!!.adapter = tempAdapter
        // initData must run after tempAdapter is assigned, because setdate dereferences it with
        // !!.
        initData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * 初始化模板数据
     */
    fun initData() {
        //订阅获取模板数据
        RxBus.getInstance().toObservable<GetTemplateDateEvent>(this, GetTemplateDateEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { event ->
                    //通过rxbus分发而获取到模板数据
                    val templateGroupList = event.date
                    // Each event repeats the same sort-then-select order on the main thread, so
                    // the grid follows the newest data; the subscription is registered with this
                    // fragment as its owner.
                    initAdapterDate(templateGroupList)
                    setdate()
                }.subscribe()
        //同时直接从父Fragment获取已有的模板数据
        val date = (this.parentFragment as TemplateBazaarFragment).getDate()
        // The parent must be a TemplateBazaarFragment whose data is non-null at this point,
        // otherwise the cast or the !! throws.
        initAdapterDate(date!!)
        setdate()
    }

    /**
     * 目的是拿到创建fragment时传入的 title（标识tab），
     * 用它和数据组的 title 进行对比判断，来展示该传入数据组的数据
     */
    fun setdate() {
        // If the title matches none of the four strings, no list is set and the grid keeps what it
        // showed before.
        val title = arguments!!.getString(TITLE_TAG)
        if (title == getString(R.string.temp_post_it_notes)) {
            tempAdapter!!.setDataList(stickyUrlList, 0)
        } else if (title == getString(R.string.temp_todo_list)) {
            tempAdapter!!.setDataList(todoUrlList, 1)
        } else if (title == getString(R.string.temp_frame)) {
            tempAdapter!!.setDataList(decorateUrlList, 2)
        } else if (title == getString(R.string.temp_course_list)) {
            tempAdapter!!.setDataList(syllabusUrlList, 3)
        }
        tempAdapter?.notifyDataSetChanged()
    }


    /**
     * 将数据按照 title（标识） 分类
     */
    fun initAdapterDate(groupList: List<TemplateGroup>) {
        for (templateGroup in groupList) {
            // Groups with a null name are skipped, names matching none of the four literals are
            // ignored, and a repeated name overwrites the list taken from the earlier group.
            val title = templateGroup.templateGroupName ?: continue
            when (title) {
                "\u4fbf\u5229\u8d34" -> {
                    stickyUrlList = templateGroup.imgTemplates
                }
                "\u5f85\u529e\u6e05\u5355" -> {
                    todoUrlList = templateGroup.imgTemplates
                }
                "\u88c5\u9970\u6846" -> {
                    decorateUrlList = templateGroup.imgTemplates
                }
                "\u8bfe\u7a0b\u8868" -> {
                    syllabusUrlList = templateGroup.imgTemplates
                }
            }
        }
    }

    /**
     * RecyclerView SpacesItemDecoration
     */
    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Add left , bottom space
            outRect.left = space
            // Only left and bottom are set, so top and right offsets stay zero.
            outRect.bottom = space
        }
    }

    /**
     * TempAdapter 单一的模板数据适配器
     * 因为模板数据已经将类型（title或称标识）进行了区分，所以适配器就不用区分类型了
     */
    inner class TempAdapter : RecyclerView.Adapter<TempAdapter.ViewHolder>() {

        /**
         * Set by setDataList and read by every tap, to choose both the editor fragment and the
         * category list the tapped template is taken from.
         */
        private var type = 0 //0 便利贴， 1 待办事项。。。
        var dataList: MutableList<ImgTemplate> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.cell_temp, parent, false)
            return ViewHolder(view)

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val activity = activity
            val bean = dataList[position]
            if (activity != null) {
                // Image loading is skipped once the fragment has no activity; the loading drawable
                // shows until the thumbnail arrives.
                Glide.with(activity)
                        .load(dataList[position].templateThumbPic)
                        .apply(RequestOptions.placeholderOf(R.drawable.loading))
                        .into(holder.imageView)
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        fun setDataList(data: List<ImgTemplate>, type: Int) {
            this.type = type
            // dataList is the adapter's own list, never the one passed in, so clearing it does not
            // empty the fragment's category list given as data.
            dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imageView: ImageView
            var textView: TextView

            init {
                textView = itemView.findViewById(R.id.titleTv)
                imageView = itemView.findViewById(R.id.tempIv)

                itemView.setOnClickListener {
                    when (type) {
                        0 -> startActivity(BackAbleActivity.newIntent(
                                StickyNoteFragment::class.java,
                                StickyNoteFragment.newBundle(stickyUrlList[this.layoutPosition]))
                        )
                        1 -> startActivity(BackAbleActivity.newIntent(
                                TodoNoteFragment::class.java,
                                TodoNoteFragment.newBundle(todoUrlList[this.layoutPosition]))
                        )
                        2 -> startActivity(BackAbleActivity.newIntent(
                                DecorateFragment::class.java,
                                DecorateFragment.newBundle(decorateUrlList[this.layoutPosition]))
                        )
                        3 -> startActivity(BackAbleActivity.newIntent(
                                SyllabusFragment::class.java,
                                SyllabusFragment.newBundle(syllabusUrlList[this.layoutPosition]))
                        )
                    }
                }
            }
        }
    }

}
