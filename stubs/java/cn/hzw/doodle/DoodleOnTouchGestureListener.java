// Stand-in for Doodle (cn.hzw.doodle): what the DoodleView's gestures do. In edit mode a drag
// draws a stroke with the doodle's pen/shape/colour/size (a tap draws a dot; with the TEXT or
// BITMAP pen a tap asks the selection listener to create an item there); two fingers zoom.
// Outside edit mode one finger moves the board and two fingers zoom it.
package cn.hzw.doodle;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

public class DoodleOnTouchGestureListener {
    public interface ISelectionListener {
        /** {@code selectableItem} became selected (true) or unselected (false). */
        void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected);

        /** A tap with the TEXT or BITMAP pen at bitmap point (x, y). */
        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }

    private final DoodleView mDoodle;
    private final ISelectionListener mSelectionListener;
    private IDoodleSelectableItem mSelectedItem;
    private boolean mSupportScaleItem = true;
    private DoodlePath mCurrentPath;
    private boolean mScaling;

    public DoodleOnTouchGestureListener(DoodleView doodle, ISelectionListener listener) {
        mDoodle = doodle;
        mSelectionListener = listener;
    }

    public void setSupportScaleItem(boolean supportScaleItem) {
        mSupportScaleItem = supportScaleItem;
    }

    public boolean isSupportScaleItem() {
        return mSupportScaleItem;
    }

    public IDoodleSelectableItem getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(IDoodleSelectableItem item) {
        IDoodleSelectableItem old = mSelectedItem;
        mSelectedItem = item;
        if (old != null && old != item) {
            old.setSelected(false);
            if (mSelectionListener != null) mSelectionListener.onSelectedItem(mDoodle, old, false);
        }
        if (item != null && item != old) {
            item.setSelected(true);
            if (mSelectionListener != null) mSelectionListener.onSelectedItem(mDoodle, item, true);
        }
        mDoodle.refresh();
    }

    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void onScrollBegin(MotionEvent e) {
        if (!mDoodle.isEditMode() || mScaling) return;
        PointF p = mDoodle.toBitmapPoint(e.getX(), e.getY());
        if (!mDoodle.isDrawableOutside() && !mDoodle.isInsideBitmap(p.x, p.y)) return;
        mCurrentPath = new DoodlePath(mDoodle.getPen(), mDoodle.getShape(), mDoodle.getColor(), mDoodle.getSize(),
                mDoodle.getOriginalBitmap(), p.x, p.y);
        mDoodle.addItem(mCurrentPath);
        mDoodle.setTouching(new PointF(e.getX(), e.getY()));
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScaling) return true;
        if (mDoodle.isEditMode()) {
            if (mCurrentPath == null) {
                onScrollBegin(e2);
                return true;
            }
            PointF p = mDoodle.toBitmapPoint(e2.getX(), e2.getY());
            mCurrentPath.updateTo(p.x, p.y);
            mDoodle.setTouching(new PointF(e2.getX(), e2.getY()));
        } else {
            mDoodle.setDoodleTranslation(mDoodle.getDoodleTranslationX() - distanceX,
                    mDoodle.getDoodleTranslationY() - distanceY);
        }
        return true;
    }

    public void onScrollEnd(MotionEvent e) {
        mCurrentPath = null;
        mDoodle.setTouching(null);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        if (!mDoodle.isEditMode()) return false;
        PointF p = mDoodle.toBitmapPoint(e.getX(), e.getY());
        if (mDoodle.getPen() == DoodlePen.TEXT || mDoodle.getPen() == DoodlePen.BITMAP) {
            if (mSelectionListener != null) mSelectionListener.onCreateSelectableItem(mDoodle, p.x, p.y);
            return true;
        }
        if (!mDoodle.isDrawableOutside() && !mDoodle.isInsideBitmap(p.x, p.y)) return false;
        mDoodle.addItem(new DoodlePath(mDoodle.getPen(), mDoodle.getShape(), mDoodle.getColor(), mDoodle.getSize(),
                mDoodle.getOriginalBitmap(), p.x, p.y));
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        if (mCurrentPath != null) {
            // a second finger turns the stroke just begun into a zoom
            mDoodle.removeItem(mCurrentPath);
            mCurrentPath = null;
        }
        mDoodle.setTouching(null);
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        mDoodle.setDoodleScale(mDoodle.getDoodleScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** The last finger went up or the gesture was cancelled. */
    public void onUpOrCancel(MotionEvent event) {
        mCurrentPath = null;
        mScaling = false;
        mDoodle.setTouching(null);
    }
}
