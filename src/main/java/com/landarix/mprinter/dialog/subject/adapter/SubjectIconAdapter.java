/*
 * Shows a grid of images loaded with Glide from the string list, highlighting one selected cell by
 * its background drawable. Tapping a different cell records its index and refreshes all cells so
 * only that one is highlighted. getSelectedUrl returns the string at the selected index, or null
 * when nothing valid is selected. Unlike SubjectAdapter, update ignores null or empty input and
 * does not adjust the selection.
 */
package com.landarix.mprinter.dialog.subject.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.landarix.mprinter.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectIconAdapter extends RecyclerView.Adapter<SubjectIconAdapter.SubjectIconViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;

    private List<String> mData = new ArrayList<>();
    private int mCurrentSelectedIndex = -1;

    public SubjectIconAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Null or empty input leaves the previous list and display untouched.
     */
    public void update(List<String> data) {
        if (data != null && data.size() != 0) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public SubjectIconViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new SubjectIconViewHolder(mInflater.inflate(R.layout.subject_icon_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(SubjectIconViewHolder subjectIconViewHolder, int position) {
        // Both branches set a background so recycled cells drop an old highlight.
        if (mCurrentSelectedIndex == position) {
            subjectIconViewHolder.llBg.setBackgroundResource(R.drawable.subject_icon_bg_checked);
        } else {
            subjectIconViewHolder.llBg.setBackgroundResource(R.drawable.suject_bg_unchecked);
        }
        Glide.with(mContext).load(mData.get(position)).into(subjectIconViewHolder.ivIcon);

        subjectIconViewHolder.llBg.setTag(position);
        subjectIconViewHolder.llBg.setOnClickListener( (view)-> {
            int tag = (int) view.getTag();
            if (tag != mCurrentSelectedIndex) {
                mCurrentSelectedIndex = tag;
                // Highlights the tapped cell at once; the refresh that follows rebinds the rest to
                // clear the old highlight.
                view.setBackgroundResource(R.drawable.subject_icon_bg_checked);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class SubjectIconViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout llBg;
        private ImageView ivIcon;
        public SubjectIconViewHolder(@NonNull View itemView) {
            super(itemView);
            llBg = itemView.findViewById(R.id.ll_bg);
            ivIcon = itemView.findViewById(R.id.iv_icon);
        }
    }

    public String getSelectedUrl() {
        // After an update to a shorter list, an index such as 7 with 5 items falls outside and
        // yields null.
        if (mCurrentSelectedIndex >= 0 && mCurrentSelectedIndex < mData.size()) {
            return mData.get(mCurrentSelectedIndex);
        }
        return null;
    }

    /**
     * No notify is sent, so the highlight changes only at the next rebind, such as the refresh
     * that update runs for a non-empty list.
     */
    public void setCurrentSelectedIndex(int index) {
        mCurrentSelectedIndex = index;
    }
}
