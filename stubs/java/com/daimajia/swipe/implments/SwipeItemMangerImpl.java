// Stand-in for daimajia swipe (com.daimajia.swipe): remembers which adapter positions are open,
// so recycled rows show their own state, and in Single mode closes the other rows when one opens.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SwipeItemMangerImpl {
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();
    private final SwipeAdapterInterface adapter;

    public SwipeItemMangerImpl(SwipeAdapterInterface adapter) {
        this.adapter = adapter;
    }

    public Attributes.Mode getMode() {
        return mode;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        shownLayouts.clear();
    }

    /** Connects the row's SwipeLayout (id from getSwipeLayoutResourceId) with {@code position}. */
    public void bindView(View view, int position) {
        int resId = adapter.getSwipeLayoutResourceId(position);
        View found = view.findViewById(resId);
        if (!(found instanceof SwipeLayout)) return;
        SwipeLayout layout = (SwipeLayout) found;
        Object tag = layout.getTag(resId);
        PositionListener listener;
        if (tag instanceof PositionListener) {
            listener = (PositionListener) tag;
        } else {
            listener = new PositionListener(layout);
            layout.addSwipeListener(listener);
            layout.setTag(resId, listener);
        }
        listener.position = position;
        shownLayouts.add(layout);
        if (openPositions.contains(position)) layout.open(false); else layout.close(false);
    }

    public void openItem(int position) {
        if (mode == Attributes.Mode.Single) openPositions.clear();
        openPositions.add(position);
        adapter.notifyDatasetChanged();
    }

    public void closeItem(int position) {
        openPositions.remove(position);
        adapter.notifyDatasetChanged();
    }

    public void closeAllExcept(SwipeLayout keep) {
        for (SwipeLayout l : shownLayouts) {
            if (l != keep) l.close();
        }
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout l : shownLayouts) l.close();
    }

    public List<Integer> getOpenItems() {
        return new ArrayList<>(openPositions);
    }

    public List<SwipeLayout> getOpenLayouts() {
        List<SwipeLayout> list = new ArrayList<>();
        for (SwipeLayout l : shownLayouts) if (l.getOpenStatus() == SwipeLayout.Status.Open) list.add(l);
        return list;
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    private class PositionListener extends SimpleSwipeListener {
        int position;
        private final SwipeLayout layout;

        PositionListener(SwipeLayout layout) {
            this.layout = layout;
        }

        @Override
        public void onStartOpen(SwipeLayout l) {
            if (mode == Attributes.Mode.Single) closeAllExcept(layout);
        }

        @Override
        public void onOpen(SwipeLayout l) {
            if (mode == Attributes.Mode.Single) openPositions.clear();
            openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout l) {
            openPositions.remove(position);
        }
    }
}
