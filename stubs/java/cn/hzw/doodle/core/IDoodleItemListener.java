// Stand-in for Doodle (cn.hzw.doodle): told when a property of an item changes.
package cn.hzw.doodle.core;

public interface IDoodleItemListener {
    int PROPERTY_SCALE = 1;
    int PROPERTY_ROTATE = 2;
    int PROPERTY_PIVOT = 3;
    int PROPERTY_SIZE = 4;
    int PROPERTY_COLOR = 5;
    int PROPERTY_LOCATION = 6;

    void onPropertyChanged(int property);
}
