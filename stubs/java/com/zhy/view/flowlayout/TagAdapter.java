// Stand-in for FlowLayout (com.zhy.view.flowlayout): supplies the tag views of a TagFlowLayout
// from a list; notifyDataChanged() makes the layout rebuild its tags from the (changed) list.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> mTagDatas;
    private OnDataChangedListener mOnDataChangedListener;
    private final Set<Integer> mCheckedPosList = new HashSet<>();

    public TagAdapter(List<T> datas) {
        mTagDatas = datas != null ? datas : new ArrayList<T>();
    }

    @SafeVarargs
    public TagAdapter(T... datas) {
        mTagDatas = new ArrayList<>(java.util.Arrays.asList(datas));
    }

    interface OnDataChangedListener {
        void onChanged();
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }

    /** Positions to show as selected the next time the layout builds its tags. */
    public void setSelectedList(Set<Integer> set) {
        // The library also has a setSelectedList(int...) overload. This stub has only the Set
        // form, which replaces the stored positions and then rebuilds the tags through
        // notifyDataChanged.
        mCheckedPosList.clear();
        if (set != null) mCheckedPosList.addAll(set);
        notifyDataChanged();
    }

    Set<Integer> getPreCheckedList() {
        return mCheckedPosList;
    }

    public int getCount() {
        return mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    public void notifyDataChanged() {
        if (mOnDataChangedListener != null) mOnDataChangedListener.onChanged();
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Whether the tag at {@code position} starts selected. */
    public boolean setSelected(int position, T t) {
        return false;
    }

    /** Called when the tag view becomes selected. */
    public void onSelected(int position, View view) {
    }

    /** Called when the tag view becomes unselected. */
    public void unSelected(int position, View view) {
    }
}
