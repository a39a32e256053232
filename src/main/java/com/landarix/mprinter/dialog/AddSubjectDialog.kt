/*
 * Shows a dialog where the user types a subject name or picks an existing subject from a paged
 * grid, then saves it and passes the saved entity to onConfirm. A LiveData query observed for the
 * given lifecycle owner feeds the grid, and each emission goes through the grid's preProcess
 * before reaching the adapter. Tapping a cell makes it the only selected subject and copies its
 * name into the text field. Confirming checks the name, then one background job inserts the
 * subject and, on the main thread, calls back, hides the keyboard and dismisses.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.dao.SubjectDao
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.widget.PageGridView
import com.landarix.mprinter.dialog.subject.PageIndicator
import com.landarix.mprinter.widget.textview.FontTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddSubjectDialog(context: Context, life: LifecycleOwner, private val onConfirm : ((Subject)->Unit)? = null) : Dialog(context,
    R.style.Dialog_Alert_Theme)  {

    private lateinit var addSubjectAdapter: AddSubjectAdapter
    init {
        setContentView(R.layout.dialog_addsubject)
        setCanceledOnTouchOutside(false)
        //dialog宽度为屏幕宽度的80%
        val ll_root = findViewById<LinearLayout>(R.id.root_view)
        // Example: a 1080 px wide screen gives an 864 px dialog; the adapter sizes its cells from
        // the same 80% figure.
        val width = (ScreenUtils.getScreenWidth() * 0.8f).toInt()
        ll_root.getLayoutParams().width =width

        addSubjectAdapter = AddSubjectAdapter(context, ArrayList<Subject?>())
        findViewById<PageGridView>(R.id.recyclerview).setAdapter(addSubjectAdapter)
        findViewById<PageGridView>(R.id.recyclerview).setPageIndicator(findViewById<PageIndicator>(R.id.pv_indicator))

        //科目选择
        addSubjectAdapter.setOnItemClickListener(object : AddSubjectAdapter.OnItemClickListener {
            override fun onItemClick(item: Subject) {
                // The adapter has already toggled isSelected before this callback, so true means
                // the tap selected the item and false means it deselected it.
                if (item.isSelected) {
                    findViewById<EditText>(R.id.et_subjectName).setText(item.name)
                    findViewById<EditText>(R.id.et_subjectName).setSelection(item.name.length)
                    selectedSubject = item
                } else {
                    findViewById<EditText>(R.id.et_subjectName).setText("")
                    selectedSubject = null
                }
            }
        })

        //为确认按钮、取消按钮添加事件
        findViewById<FontTextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hiding the keyboard must run on the main thread, and the 100 ms pause runs off
                // it so the UI is not blocked.
                GlobalScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        KeyboardUtils.hideSoftInput(findViewById<EditText>(R.id.et_subjectName))
                    }
                    delay(100)
                    withContext(Dispatchers.Main) {
                        dismiss()
                    }

                    selectedSubject = null
                }
            }
        })
        findViewById<FontTextView>(R.id.tv_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                confirm()
            }
        })

        val subjectDao: SubjectDao = AppDatabase.getInstance(context).subjectDao()
        // Each emission replaces the adapter's data; it!! throws on a null emission.
        subjectDao.getAll("Other").observe(life, Observer {
            addSubjectAdapter.setData(findViewById<PageGridView>(R.id.recyclerview).preProcess(it!!))
        })

    }

    /**
     * Holds the save job so that confirm ignores a second save while one runs, and dismiss can
     * cancel it.
     */
    private var confirmJob : Job? = null

    /**
     * Written by the grid click callback on the main thread and by the cancel and confirm
     * coroutines on the IO dispatcher.
     */
    private var selectedSubject : Subject? = null

    override fun show() {
        super.show()

        // Clears text from the previous showing; selectedSubject and the items' isSelected flags
        // are left as they were.
        findViewById<EditText>(R.id.et_subjectName).setText("")

        val processedSubject = findViewById<PageGridView>(R.id.recyclerview).preProcess(addSubjectAdapter.getData())
        addSubjectAdapter.setData(processedSubject)
    }

    override fun dismiss() {
        super.dismiss()
        // When the job itself calls dismiss, it is still active and cancels itself, but no work
        // follows that call.
        if (confirmJob?.let { it.isActive } == true) {
            confirmJob?.cancel()
        }
    }

    private fun confirm() {
        var subjectName = findViewById<EditText>(R.id.et_subjectName).text.toString()
        // Example: "  Math " becomes "Math", while a name made only of spaces becomes empty and is
        // rejected below.
        subjectName = subjectName.trim()
        if (TextUtils.isEmpty(subjectName)) {
            ToastUtils.showLong(context.getResources().getString(R.string.input_your_subject_name))

            return
        }

        // The localized name of the all-subjects entry is reserved and is reported as already
        // existing.
        if (subjectName.equals(context.getResources().getString(R.string.subject_all))) {
            ToastUtils.showLong(context.getResources().getString(R.string.selected_has_already_exist))
            return
        }

        if (confirmJob?.let { !it.isCompleted } == true) {
            return
        }

        confirmJob = GlobalScope.launch(Dispatchers.IO) {
            var subject: Subject? = null
            // A picked subject keeps its id and takes the typed name, which may differ from the
            // name it was picked with.
            if (selectedSubject != null) {
                subject = selectedSubject!!
                subject.name = subjectName
            } else {
                val existingSubject = AppDatabase.getInstance(context).subjectDao().getSubjectByName(subjectName)
                // If the name is taken, no subject is built, so nothing is inserted and onConfirm
                // is not called, but the dialog still dismisses.
                if (existingSubject != null) {
                    ToastUtils.showLong(context.getResources().getString(R.string.selected_has_already_exist))
                } else {
                    // Id 0 is passed in, and the id that insert returns is stored on the entity
                    // before it reaches the callback.
                    subject = Subject(0, subjectName)
                }
            }

            if (subject != null) {
                subject.id = AppDatabase.getInstance(context).subjectDao().insert(subject)
            }

            selectedSubject = null

            withContext(Dispatchers.Main) {
                subject?.let { it1 -> onConfirm?.invoke(it1) }

                KeyboardUtils.hideSoftInput(findViewById<EditText>(R.id.et_subjectName))

                // delay suspends without blocking the main thread, which gives the keyboard 100 ms
                // to hide before dismiss.
                delay(100)

                dismiss()
            }

        }
    }

    /**
     * Adapter for the paged grid. Null entries, which are the value getEmpty returns, are drawn as
     * invisible cells.
     */
    class AddSubjectAdapter(private val context: Context, private var dataSource: MutableList<Subject?>) : PageGridView.PagingAdapter<AddSubjectAdapter.ViewHolder, Subject?>(), PageGridView.OnItemClickListener {
        private var onItemClickListener: OnItemClickListener? = null

        override fun getItemCount(): Int {
            return dataSource.size
        }

        override fun getData(): MutableList<Subject?> {
            return dataSource
        }

        override fun setData(data: MutableList<Subject?>) {
            dataSource = data
            notifyDataSetChanged()
        }

        override fun getEmpty(): Subject? {
            return null
        }

        /**
         * Clicks at the grid level are ignored; selection is handled by each cell's text view
         * listener set in onBindViewHolder.
         */
        override fun onItemClick(pageGridView: PageGridView, position: Int) {

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = View.inflate(context, R.layout.item_subject_name, null)

            //动态改变subjectitemview 的宽度为父窗口的1/4
            val width = (ScreenUtils.getScreenWidth() * 0.8f).toInt() / 4
            val layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
            itemView.layoutParams = layoutParams

            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val subject = dataSource[position]
            if (subject != null) {
                holder.mContainer.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(subject.name)) {
                    holder.tv_subjectname.visibility = View.VISIBLE
                    holder.tv_subjectname.text =  dataSource[position]!!.name
                }
                // Selection is read from the entity, so it survives rebinding and recycling.
                holder.tv_subjectname.isSelected = subject.isSelected

                holder.tv_subjectname.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        //只能选择一项
                        for (otherSubject in dataSource) {
                            if (otherSubject != null && otherSubject.id != subject.id) {
                                otherSubject.isSelected = false
                            }
                        }

                        subject.isSelected = !subject.isSelected

                        onItemClickListener?.onItemClick(subject)

                        // Redraws every cell so that the cleared selections show.
                        notifyDataSetChanged()
                    }
                })
            } else {
                // INVISIBLE keeps the cell's space in the grid, unlike GONE.
                holder.mContainer.visibility = View.INVISIBLE
                holder.tv_subjectname.text = "占位"
            }
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            this.onItemClickListener = listener
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mContainer: RelativeLayout
            var tv_subjectname: TextView

            init {
                mContainer = itemView.findViewById(R.id.subject_container)
                tv_subjectname = itemView.findViewById(R.id.tv_subjectname)
            }
        }

        /**
         * Called after the subject's isSelected flag has been toggled.
         */
        interface OnItemClickListener {
            fun onItemClick(item: Subject)
        }
    }
}
