/*
 * Shows a list of strings as swipe-to-reveal rows inflated from a layout that the caller passes
 * in. Each bind sets pull-out swipe mode and registers the row with the base class's item manager.
 * It then loads the row icon from url through Glide, or uses a fixed mipmap when url is null.
 * Last, it sets the text and wires the row-click and delete handlers. Calling setUrl rebinds every
 * row so that the new icon is used.
 */
package com.landarix.mprinter.ui.print.template.fragment.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.landarix.mprinter.R;
import com.landarix.mprinter.interfaces.OnItemClickListener;

import java.util.List;

public class TodoNoteAdapter extends RecyclerSwipeAdapter<MyViewHolder> {

    private List<String> mList;
    private ConstraintLayout linearLayout;
    private SwipeLayout swipeLayout;
    private int layoutResId;
    private String url;
    private OnItemClickListener listener;

    /**
     * The list reference is stored rather than copied, so a delete in the adapter also changes the
     * caller's list.
     */
    public TodoNoteAdapter(@NonNull int layoutResId, List<String> mList) {
        this.mList = mList;
        this.layoutResId = layoutResId;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder viewHolder, int position) {
        linearLayout = viewHolder.layout;
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mItemManger.bindView(viewHolder.itemView, position);
        // The load runs asynchronously: the loading placeholder shows first, and the drawable
        // becomes the icon's background when it is ready.
        if (url != null) {
            Glide.with(linearLayout.getContext())
                    .asDrawable()
                    .load(url)
                    .apply(RequestOptions.placeholderOf(R.drawable.loading))
                    .into(new SimpleTarget<Drawable>() {
                              @Override
                              public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                  viewHolder.imageView.setBackgroundDrawable(resource);
                              }
                          }
                    );
        } else
            viewHolder.imageView.setBackgroundResource(R.mipmap.todo_item_1);
        viewHolder.messgae.setText(mList.get(position));
        // setListener must be called before any row is clicked, because this handler calls the
        // listener directly.
        viewHolder.layout.setOnClickListener((v)->{
                listener.onClick(position);
        });
        viewHolder.delete.setOnClickListener((v)->{
                // Removes the item at the position captured at bind time, then rebinds every row
                // so that each captured position matches the list again.
                mList.remove(position);
                notifyDataSetChanged();
        });
        // Closes all open swipe rows on every bind.
        closeAllItems();
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mList != null ? mList.size() : 0;
    }

    public void setUrl(String url) {
        this.url = url;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // This id must match the swipe view that MyViewHolder looks up.
        return R.id.swipe;
    }
}
