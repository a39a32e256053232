// Stand-in for Doodle (cn.hzw.doodle): the drawing board as seen by its users. Sizes are in the
// pixels of the doodle's bitmap.
package cn.hzw.doodle.core;

import android.graphics.Bitmap;

import java.util.List;

public interface IDoodle {
    /** Bitmap pixels per dp on screen at the fitted scale: multiply a size in dp by this. */
    float getUnitSize();

    float getSize();

    void setSize(float paintSize);

    IDoodlePen getPen();

    void setPen(IDoodlePen pen);

    IDoodleShape getShape();

    void setShape(IDoodleShape shape);

    IDoodleColor getColor();

    void setColor(IDoodleColor color);

    float getZoomerScale();

    void setZoomerScale(float scale);

    /** The doodle as it stands: the bitmap with every item drawn on it, turned by the rotation. */
    Bitmap getDoodleBitmap();

    void setIsDrawableOutside(boolean isDrawableOutside);

    boolean isDrawableOutside();

    void setDoodleMinScale(float minScale);

    float getDoodleMinScale();

    void setDoodleMaxScale(float maxScale);

    float getDoodleMaxScale();

    float getDoodleScale();

    void setDoodleScale(float scale, float pivotX, float pivotY);

    void setDoodleTranslation(float transX, float transY);

    float getDoodleTranslationX();

    float getDoodleTranslationY();

    int getDoodleRotation();

    void setDoodleRotation(int degree);

    List<IDoodleItem> getAllItem();

    void addItem(IDoodleItem item);

    void removeItem(IDoodleItem item);

    boolean undo();

    void clear();

    void save();

    void refresh();
}
