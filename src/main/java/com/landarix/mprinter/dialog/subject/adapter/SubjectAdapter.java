/*
 * Lists strings as checkboxes with at most one checked, tracked by a single index where -1 means
 * none. A click on an unchecked cell first calls the overridable onItemClick hook, then records
 * the new index and refreshes so the old cell unchecks. When update is given isCanAdd true, one
 * extra trailing cell with a fixed label is shown, and tapping it calls the overridable onAdd hook
 * instead of selecting.
 */
package com.landarix.mprinter.dialog.subject.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.landarix.mprinter.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Owned list; update copies the caller's items into it rather than keeping their list.
     */
    private List<String> mData = new ArrayList<>();
    private int mCurrentSelectedIndex = -1;
    private boolean isCanAdd;

    public SubjectAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void update(List<String> data) {
        update(data, false);
    }

    /**
     * The selection is clamped to the new size: index 8 with a new list of 4 becomes 3, and an
     * empty list gives -1.
     */
    public void update(List<String> data, boolean isCanAdd) {
        mData.clear();
        if (data != null && data.size() != 0) {
            mData.addAll(data);
        }
        if (mCurrentSelectedIndex >= mData.size()) {
            mCurrentSelectedIndex = mData.size() - 1;
        }
        notifyDataSetChanged();
        this.isCanAdd = isCanAdd;
    }

    public void add(String name) {
        mData.add(name);
        // The new item goes at the last data position, which puts it just before the add cell when
        // that cell is shown.
        notifyItemInserted(mData.size() - 1);
    }

    @NonNull
    @Override
    public SubjectViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new SubjectViewHolder(mInflater.inflate(R.layout.subject_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder subjectViewHolder, int position) {
        // A position past the data only exists when isCanAdd adds the extra cell.
        if (position < mData.size()) {
            subjectViewHolder.cbSubject.setText(mData.get(position));
            // The tag lets the listener read the position this holder was last bound to at click
            // time.
            subjectViewHolder.cbSubject.setTag(position);
            // Both branches set the state, because a recycled holder keeps whatever check it had.
            if (position == mCurrentSelectedIndex) {
                subjectViewHolder.cbSubject.setChecked(true);
            } else {
                subjectViewHolder.cbSubject.setChecked(false);
            }
            subjectViewHolder.cbSubject.setOnClickListener( (view) -> {
                int position1 = (int) view.getTag();
                int tempLastSelectedIndex = mCurrentSelectedIndex;
                ((CheckBox)(view)).setChecked(true);
                // Re-checking above stops a tap on the already selected box from unchecking it;
                // onItemClick runs before the index changes, so getSelectedId inside the hook
                // still returns the previous choice.
                if (position1 != mCurrentSelectedIndex) {
                    onItemClick(position1);
                    mCurrentSelectedIndex = position1;
                    // From no selection there is no other cell to uncheck and the tapped box is
                    // already checked, so the full refresh is skipped.
                    if (tempLastSelectedIndex != -1) {
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            subjectViewHolder.cbSubject.setText("添加科目");
            subjectViewHolder.cbSubject.setOnClickListener( (view)-> {
                ((CheckBox)view).setChecked(false);
                onAdd();
            });
        }
    }

    public void onItemClick(int position) {
    }

    public void onAdd() {

    }

    @Override
    public int getItemCount() {
        if (isCanAdd) {
            return mData.size() + 1;
        } else {
            return mData.size();
        }
    }

    public int getSelectedId() {
        return mCurrentSelectedIndex;
    }

    /**
     * Both the old and new positions are rebound so one unchecks and the other checks.
     */
    public void setSelectedId(int id) {
        int tempLastSelectedIndex = mCurrentSelectedIndex;
        mCurrentSelectedIndex = id;
        notifyItemChanged(tempLastSelectedIndex);
        notifyItemChanged(mCurrentSelectedIndex);
    }

    public class SubjectViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbSubject;
        public SubjectViewHolder(@NonNull View itemView) {
            super(itemView);
            cbSubject = itemView.findViewById(R.id.tv_subject);
        }
    }
}
