// Stand-in for BRVAH 2.x (com.chad.library.adapter.base): an item of an expandable tree list.
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    /** Depth in the tree; 0 is the top level. */
    int getLevel();
}
