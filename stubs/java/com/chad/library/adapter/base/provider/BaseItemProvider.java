// Stand-in for BRVAH 2.x (com.chad.library.adapter.base): draws the rows of one view type in a
// MultipleItemRvAdapter: its layout, its type and how a row is bound.
package com.chad.library.adapter.base.provider;

import android.content.Context;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseItemProvider<T, V extends BaseViewHolder> {
    public Context mContext;
    public List<T> mData;

    public abstract int viewType();

    public abstract int layout();

    public abstract void convert(V helper, T data, int position);
}
