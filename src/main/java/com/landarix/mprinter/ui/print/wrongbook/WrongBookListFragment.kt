/*
 * Shows saved wrong-book entries in a two-column grid and lets the user filter them by subject,
 * select several, delete them, or move them to another subject. Database reads and writes run
 * inside launchOnIO blocks, and showAll and showByName hand their results to the adapter inside
 * withContext(Dispatchers.Main), where setNewData also toggles the empty-state view. The current
 * subject filter is stored only as the text of the cb_subject_all checkbox. Delete, move and the
 * return from subject management all read that text back to decide which query to rerun. The
 * selection lives in the adapter's selectedItems list, which every mode switch, delete and move
 * empties.
 */
package com.landarix.mprinter.ui.print.wrongbook

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.data.entity.WrongBook
import com.landarix.mprinter.dialog.AddSubjectDialog
import com.landarix.mprinter.dialog.SelectSubjectDialog
import com.landarix.mprinter.dialog.SubjectNamesPopupWindow
import com.landarix.mprinter.dialog.WarningDialog
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WrongBookListFragment : BaseFragment() {

    private lateinit var addSubjectDialog: AddSubjectDialog
    private lateinit var subjectNamesPopupWindow: SubjectNamesPopupWindow
    /**
     * Assigned near the end of onViewCreated. The listeners registered before that point only read
     * it when they fire, which happens after the assignment.
     */
    internal lateinit var adapter: WrongBookAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater.inflate(R.layout.fragment_wrong_book_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_title).
                setText(R.string.subject_wronglist)

        addSubjectDialog = AddSubjectDialog(requireContext(), this)
        // Choosing a subject writes its name into the filter checkbox and unchecks it, so the
        // listener below closes the popup and hides the settings entry. The list is then reloaded
        // for that name.
        subjectNamesPopupWindow = SubjectNamesPopupWindow(requireContext(),
            this, { subject ->
                with(view.findViewById<CheckBox>(R.id.cb_subject_all)) {
                    text = subject.name
                    isChecked = false
                }
                launchOnIO {
                    // Picking the entry whose name equals the subject_all string loads every row.
                    // Any other name, for example "Math", is passed to showByName("Math").
                    if (subject.name == resources.getString(R.string.subject_all))
                        showAll()
                    else showByName(subject.name)
                }
            })
        subjectNamesPopupWindow.setPopupGravity(Gravity.BOTTOM)
        view.findViewById<ImageView>(R.id.iv_right).setImageResource(R.mipmap.topicon06)
        view.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (isClickFast()) return@setOnClickListener
            if (!addSubjectDialog.isShowing) addSubjectDialog.show()
        }
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            this.finish()
        }
        // The filter checkbox also acts as a dropdown toggle: checked opens the subject popup and
        // shows the settings entry, unchecked closes both.
        view.findViewById<CheckBox>(R.id.cb_subject_all)
            .setOnCheckedChangeListener { compoundButton, checked ->
                if (checked) {
                    if (!subjectNamesPopupWindow.isShowing)
                        subjectNamesPopupWindow.showPopupWindow(compoundButton)
                    with(view.findViewById<CheckBox>(R.id.tv_subject_setting)) {
                        visibility = View.VISIBLE
                    }
                } else {
                    if (subjectNamesPopupWindow.isShowing)
                        subjectNamesPopupWindow.dismiss()
                    with(view.findViewById<CheckBox>(R.id.tv_subject_setting)) {
                        visibility = View.GONE
                    }
                }
            }
        // Opens subject management with request code 99. Unchecking the filter box afterwards
        // hides the settings entry again through the listener above.
        view.findViewById<CheckBox>(R.id.tv_subject_setting).setOnClickListener {
            subjectNamesPopupWindow.dismissWithOutAnimate()
            startActivityForResult(
                BackAbleActivity.newIntent(SubjectManagerFragment::class.java)
                , 99)
            view.findViewById<CheckBox>(R.id.cb_subject_all).isChecked = false
        }
        // Flipping selection mode swaps the button label and the move/delete icons.
        // toggleShowCheckBox then clears any earlier selection, so each mode starts with nothing
        // selected.
        view.findViewById<CheckBox>(R.id.cb_select).setOnCheckedChangeListener { _, checked ->
            if (checked) {
                view.findViewById<CheckBox>(R.id.cb_select).setText(R.string.select_cancal)
                view.findViewById<ImageView>(R.id.iv_move).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
            } else {
                view.findViewById<CheckBox>(R.id.cb_select).setText(R.string.subject_select)
                view.findViewById<ImageView>(R.id.iv_move).visibility = View.GONE
                view.findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
            }
            adapter.toggleShowCheckBox()
        }

        view.findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            if (adapter.selectedItems.isEmpty()) {
                ToastUtils.showLong(resources.getString(R.string.delete_empty_tip))
                return@setOnClickListener
            }
            // The filter text is read when the user confirms, not when the dialog opens. After the
            // delete, selectedItems is emptied and the same filter is queried again.
            WarningDialog(requireContext(), null, {
                val selectedSubject = requireView().
                    findViewById<CheckBox>(R.id.cb_subject_all).text.toString()
                val allSubject = resources.getString(R.string.subject_all)
                if (adapter.selectedItems.isNotEmpty()) {
                    launchOnIO {
                        AppDatabase.getInstance().wrongBookDao().delete(adapter.selectedItems)
                        adapter.selectedItems.clear()
                        if (selectedSubject == allSubject) showAll()
                        else showByName(selectedSubject)
                    }
                }
            }
            ).show()
        }

        view.findViewById<ImageView>(R.id.iv_move).setOnClickListener {
            if (adapter.selectedItems.isEmpty()) {
                ToastUtils.showLong(resources.getString(R.string.move_empty_tip))
                return@setOnClickListener
            }
            launchOnIO {
                // Whether any subject besides "Other" exists decides between picking an
                // existing subject and creating a new one.
                val subjectOtherCount = AppDatabase.getInstance(requireContext())
                    .subjectDao().getCount("Other")
                // Both dialogs pass the adapter's own selectedItems list to moveBooks, so the
                // clear inside moveBooks also empties the adapter's selection.
                withContext(Dispatchers.Main) {
                    if (subjectOtherCount > 0) {
                        SelectSubjectDialog(requireContext(), this@WrongBookListFragment,
                            resources.getString(R.string.move_into_another_folder),
                            { subject ->
                            moveBooks(subject, adapter.selectedItems)
                        }).show()
                    } else AddSubjectDialog(
                        requireContext(),
                        this@WrongBookListFragment,
                        { subject -> moveBooks(subject, adapter.selectedItems) }
                    ).show()
                }
            }
        }

        val data = ArrayList<WrongBook>()
        adapter = WrongBookAdapter(data)
        view.findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            GridLayoutManager(activity, 2)
        launchOnIO { showAll() }
    }

    /**
     * Points every given entry at the target subject, saves them all in one update call and
     * empties the list. It then reruns whichever query matches the filter text, reading that text
     * on the main thread first.
     */
    internal fun moveBooks(subject: Subject, books: MutableList<WrongBook>) {
        launchOnIO {
            for (i in books) {
                // Both the name and the id are rewritten, because the grid label comes from
                // item.name rather than from the subject row.
                i.name = subject.name
                i.subjectId = subject.id
            }
            AppDatabase.getInstance().wrongBookDao().update(books)
            books.clear()
            withContext(Dispatchers.Main) {
                if (requireView().findViewById<CheckBox>(R.id.cb_subject_all).text.toString()
                    == resources.getString(R.string.subject_all))
                    withContext(Dispatchers.IO){ showAll() }
                else {
                    withContext(Dispatchers.IO) {
                        val name = requireView().findViewById<CheckBox>(R.id.cb_subject_all)
                            .text.toString()
                        showByName(name)
                    }
                }
            }
        }
    }

    /**
     * Loads every entry; it suspends, so callers must be coroutines, as each launchOnIO block here
     * is.
     */
    internal suspend fun showAll() {
        val data = AppDatabase.getInstance(requireContext()).wrongBookDao().getAll()
        withContext(Dispatchers.Main) { adapter.setNewData(data) }
    }

    /**
     * Filters by the subject name passed in, which callers take from the filter checkbox text or
     * the popup choice.
     */
    internal suspend fun showByName(name: String) {
        val data = AppDatabase.getInstance(requireContext()).wrongBookDao().getSubjectByName(name)
        withContext(Dispatchers.Main) { adapter.setNewData(data) }
    }

    /**
     * Runs for every request and result code. If the filter shows the subject_other string, that
     * subject is reloaded. Otherwise the named subject is looked up, and only if it is gone is the
     * label reset and every entry shown. For example, with the filter on "Math" and Math deleted,
     * the lookup returns null and showAll runs. If Math still exists, the list is left as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val name = requireView().findViewById<CheckBox>(R.id.cb_subject_all).text.toString().trim()
        launchOnIO {
            if (name == resources.getString(R.string.subject_other)) {
                showByName(resources.getString(R.string.subject_other))
                return@launchOnIO
            }
            // Fall back to all subjects when the shown subject no longer exists
            val subject = AppDatabase.getInstance().subjectDao().getSubjectByName(name)
            if (subject == null) {
                withContext(Dispatchers.Main) {
                    requireView().findViewById<CheckBox>(R.id.cb_subject_all)
                        .setText(resources.getString(R.string.subject_all))
                }
                showAll()
            }
        }
    }

    /**
     * An inner class so it can use the fragment's resources, startActivity and requireView while
     * binding rows from item_wrongsubject.
     */
    inner class WrongBookAdapter(data: List<WrongBook>) :
        BaseQuickAdapter<WrongBook, BaseViewHolder>(
            R.layout.item_wrongsubject, data
        ) {
        /**
         * When true, every row shows its checkbox and a tap toggles selection instead of opening
         * the entry.
         */
        var showCheckBox = false
        /**
         * Holds the chosen entries. Contains and remove go through WrongBook's equals, and the
         * list is cleared by toggleShowCheckBox, delete and moveBooks.
         */
        val selectedItems = ArrayList<WrongBook>()

        override fun convert(helper: BaseViewHolder, item: WrongBook) {
            // The comparison ignores case, so a name of "other" or "OTHER" is also shown as the
            // localized subject_other label.
            if (item.name.equals("Other", true))
                helper.setText(
                    R.id.tv_subjectname,
                    resources.getString(R.string.subject_other)
                )
            else helper.setText(R.id.tv_subjectname, item.name)
            helper.setText(R.id.tv_createdate, item.createDate)
            val path = item.imagePath
            // A null or empty image path skips the Glide load entirely.
            if (!TextUtils.isEmpty(path))
                Glide.with(mContext)
                    .load(path)
                    .into(helper.getView<ImageView>(R.id.iv_detail))
            helper.setVisible(R.id.cb_select, showCheckBox)
            val check = helper.getView<CheckBox>(R.id.cb_select)
            // Every bind drops the old listener and sets the box from selectedItems, so a recycled
            // row never shows a tick from an earlier item.
            check.setOnCheckedChangeListener(null)
            helper.setChecked(R.id.cb_select, selectedItems.contains(item))
            // The listener is attached only in selection mode, and it keeps selectedItems in step
            // with each tick the user makes.
            if (showCheckBox) {
                check.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) selectedItems.add(item)
                    else selectedItems.remove(item)
                }
            }
            // Outside selection mode, a tap opens EnhanceFragment with this row's image path.
            // Inside it, the tap flips the checkbox, whose listener then adds or removes the item.
            helper.getView<View>(R.id.root).setOnClickListener {
                if (!showCheckBox)
                    startActivity(
                        BackAbleActivity.newIntent(EnhanceFragment::class.java,
                            EnhanceFragment.newBundle(path, true))
                    )
                else {
                    check.isChecked = !check.isChecked
                }
            }
        }

        /**
         * Clearing the selection and rebinding every row makes all checkboxes appear or vanish
         * together, unticked.
         */
        fun toggleShowCheckBox() {
            showCheckBox = !showCheckBox
            selectedItems.clear()
            notifyDataSetChanged()
        }

        /**
         * Called on the main thread by showAll and showByName. An empty or null list shows the
         * empty_tips panel in place of the grid content.
         */
        override fun setNewData(data: List<WrongBook>?) {
            super.setNewData(data)
            if (data.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.empty_tips)
                    .visibility = View.VISIBLE
            } else
                requireView().findViewById<LinearLayout>(R.id.empty_tips)
                    .visibility = View.GONE
        }
    }
}
