/*
 * Caches the views of one swipeable list row, found once by id in the inflated item layout, so
 * binding does not have to search for them again.
 */
package com.landarix.mprinter.ui.print.template.fragment.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.landarix.mprinter.R;

public class MyViewHolder extends RecyclerView.ViewHolder {
    public TextView messgae;
    public SwipeLayout swipeLayout;
    public ConstraintLayout layout;
    public TextView delete;
    /**
     * This is a TextView, not an ImageView: the adapter shows the icon by setting it as this
     * view's background.
     */
    public TextView imageView;

    public MyViewHolder(View itemView) {
        super(itemView);
        messgae = (TextView) itemView.findViewById(R.id.text);
        delete = (TextView) itemView.findViewById(R.id.tv_delete);
        layout = (ConstraintLayout) itemView.findViewById(R.id.item_layout);
        imageView = (TextView) itemView.findViewById(R.id.icon);
        swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
    }
}
