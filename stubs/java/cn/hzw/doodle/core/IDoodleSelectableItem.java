// Stand-in for Doodle (cn.hzw.doodle): an item that can be selected (and then moved).
package cn.hzw.doodle.core;

public interface IDoodleSelectableItem extends IDoodleItem {
    boolean isSelected();

    void setSelected(boolean selected);

    /** Whether the point (bitmap coordinates) hits this item. */
    boolean contains(float x, float y);
}
