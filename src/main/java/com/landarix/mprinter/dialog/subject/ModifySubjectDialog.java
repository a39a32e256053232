/*
 * Shows a full-screen dialog with two four-column grids of fixed labels, one for school periods
 * and one for subjects, plus cancel and confirm icons that both just dismiss it. The constructor
 * must set the content view before initView looks up views, and initView must run before initEvent
 * attaches listeners to them. Picking a different period calls back into the period adapter's
 * onItemClick, which refills the subject grid with the same fixed list. A subject choice survives
 * that refill because SubjectAdapter keeps any selection index still below the new size.
 */
package com.landarix.mprinter.dialog.subject;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.landarix.mprinter.R;
import com.landarix.mprinter.dialog.subject.adapter.SubjectAdapter;

import java.util.ArrayList;
import java.util.List;

public class ModifySubjectDialog extends Dialog {
    private ImageView mIvCancel;
    private ImageView mIvConfirm;
    private RecyclerView mRvPeriod;
    private RecyclerView mRvSubject;

    private SubjectAdapter mAdapterPeriod;
    private SubjectAdapter mAdapterSubject;

    public ModifySubjectDialog(Context context) {
        super(context, R.style.dialog_full_screen);
        setContentView(R.layout.ques_dialog_modify_subject);
        initView();
        initEvent();
    }

    private void initView() {
        mIvCancel = findViewById(R.id.iv_cancel);
        mIvConfirm = findViewById(R.id.iv_confirm);
        mRvPeriod = findViewById(R.id.rv_period);
        mRvSubject = findViewById(R.id.rv_subject);
    }

    private void initEvent() {
        initClick();
        initPeriod();
        initSubject();
    }

    private void initClick() {
        // Dismisses only when the dialog is shown, so a repeated tap after it closes does nothing.
        mIvCancel.setOnClickListener( (view) -> {
            if (isShowing()) {
                dismiss();
            }
        });

        mIvConfirm.setOnClickListener( (view) -> {
            if (isShowing()) {
                dismiss();
            }
        });
    }

    private void initPeriod() {
        // Anonymous subclass overriding the adapter's onItemClick hook, which SubjectAdapter calls
        // only when a different cell is tapped; mAdapterSubject is still null here but is set by
        // initSubject before any click can arrive.
        mAdapterPeriod = new SubjectAdapter(getContext()) {
            @Override
            public void onItemClick(int position) {
                // With nine items every time, a selected subject index such as 5 stays below 9 and
                // remains checked.
                mAdapterSubject.update(getSubjects());
            }
        };
        mAdapterPeriod.update(getPeriod());
        mRvPeriod.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mRvPeriod.setAdapter(mAdapterPeriod);
    }

    private void initSubject() {
        // Plain adapter with no hooks; update(List) passes false, so no trailing add cell appears.
        mAdapterSubject = new SubjectAdapter(getContext());
        mRvSubject.setAdapter(mAdapterSubject);
        mRvSubject.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mAdapterSubject.update(getSubjects());
    }

    private List<String> getPeriod() {
        List<String> list = new ArrayList<>();
        list.add("小学");
        list.add("初中");
        list.add("高中");
        list.add("其他");
        return list;
    }

    /**
     * Nine labels in four columns fill rows of 4, 4 and 1.
     */
    private List<String> getSubjects() {
        List<String> list = new ArrayList<>();
        list.add("语文");
        list.add("数学");
        list.add("英语");
        list.add("政治");
        list.add("历史");

        list.add("地理");
        list.add("生物");
        list.add("化学");
        list.add("物理");
        return list;
    }
}
