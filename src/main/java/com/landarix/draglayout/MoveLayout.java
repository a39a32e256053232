/*
 * Turns each touch gesture into one mode chosen at ACTION_DOWN. startGesture records the finger in
 * the parent's coordinates, picks delete, rotate, zoom or drag from the corner hit, and selects
 * the box. onInterceptTouchEvent then decides whether the content or the box gets the rest of the
 * gesture, and onTouchEvent applies each move to the layout params or the rotation. Moves are
 * measured in parent coordinates because the box moves and rotates under the finger. Rotation and
 * resizing are taken about the centre computed from the layout params.
 */
package com.landarix.draglayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.landarix.mprinter.R;

/**
 * One draggable box inside a {@link DragView}. The box holds the inflated drag_sub_view, whose
 * corners act as handles: the left-top corner deletes the box, the right-top corner rotates it
 * around its centre and the right-bottom corner resizes it (keeping the aspect ratio in
 * {@link ZoomMode#PROPORTION}, freely in {@link ZoomMode#NORMAL}). A touch anywhere else selects
 * the box and drags it; two taps in quick succession report a double click.
 * <p>
 * Position and size live in the box's FrameLayout.LayoutParams (leftMargin, topMargin, width,
 * height), which is what the callers read and save.
 */
public class MoveLayout extends FrameLayout {

    public enum ZoomMode {
        /** Resizing keeps the width:height ratio. */
        PROPORTION,
        /** Width and height follow the finger independently. */
        NORMAL
    }

    /** Callbacks to the container: a box asks to be deleted, or reports that it moved. */
    public interface DeleteMoveLayout {
        /**
         * The box only reports its identity; removing it is up to the receiver.
         */
        void onDeleteMoveLayout(int identity);

        void onMoveChanged();
    }

    public interface OnMoveLayoutSelectedListener {
        void onSelected(MoveLayout layout);
    }

    public interface OnMoveLayoutDoubleClickListener {
        void onDoubleClick(MoveLayout layout);
    }

    /**
     * The mode is chosen once per gesture in startGesture and goes back to MODE_NONE on up or
     * cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ROTATE = 2;
    private static final int MODE_ZOOM = 3;
    private static final int MODE_DELETE = 4;
    /**
     * The longest gap, in milliseconds, between two tap releases that still counts as a double
     * click.
     */
    private static final long DOUBLE_CLICK_TIME = 300;

    /**
     * The latest finger position in the parent DragView's coordinates, written by
     * DragView.dispatchTouchEvent on every ACTION_MOVE before this box handles it.
     */
    public float parentX;
    public float parentY;

    private int identity;
    /**
     * With the default 0, a box can be resized down to zero pixels.
     */
    private int minWidth = 0;
    private int minHeight = 0;
    private ZoomMode zoomMode = ZoomMode.PROPORTION;
    private boolean canChangeSize = true;
    private boolean borderVisible = true;
    private View contentView;

    private DeleteMoveLayout deleteMoveLayout;
    private OnMoveLayoutSelectedListener onMoveLayoutSelectedListener;
    private OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener;

    private int mode = MODE_NONE;
    /**
     * lastX/lastY hold the position already applied; downX/downY hold where the gesture began and
     * serve only the touch-slop test.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Set once the finger has gone touchSlop from the down point, and never cleared until the next
     * down, so dragging back to the start still is not a tap.
     */
    private boolean moved;
    private long lastTapTime = 0;
    /**
     * These start values are taken at down so each rotate or zoom move is computed from the start,
     * not accumulated, and rounding cannot build up.
     */
    private float startAngle;
    private float startRotation;
    private float startDistance;
    private int startWidth;
    private int startHeight;
    private final int touchSlop;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MoveLayout(Context context) {
        this(context, null);
    }

    public MoveLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The slop is scaled by density, so it is the same physical distance on every screen.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(Utils.dp2px(context, 1));
        // The dashes are 4dp on and 3dp off.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{Utils.dp2px(context, 4), Utils.dp2px(context, 3)}, 0));
        setWillNotDraw(false);
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setZoomMode(ZoomMode zoomMode) {
        this.zoomMode = zoomMode;
    }

    public ZoomMode getZoomMode() {
        return zoomMode;
    }

    /**
     * DragView passes its canChangeSize flag here: true lets the right-bottom corner resize the box.
     */
    public void setFixedSize(boolean canChangeSize) {
        this.canChangeSize = canChangeSize;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getIdentity() {
        return identity;
    }

    /** The caller's own view (image, text, table) placed inside the box. */
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public View getContentView() {
        return contentView;
    }

    public void setOnDeleteMoveLayout(DeleteMoveLayout deleteMoveLayout) {
        this.deleteMoveLayout = deleteMoveLayout;
    }

    public void setOnMoveLayoutSelectedListener(OnMoveLayoutSelectedListener listener) {
        this.onMoveLayoutSelectedListener = listener;
    }

    public void setOnMoveLayoutDoubleClickListener(OnMoveLayoutDoubleClickListener listener) {
        this.onMoveLayoutDoubleClickListener = listener;
    }

    /** Shows or hides the dashed frame and the three corner handles. */
    public void setBorderVisiable(boolean visible) {
        borderVisible = visible;
        // INVISIBLE keeps the corners' space in the layout, so the box does not change size when
        // the border toggles; hitCorner ignores hidden corners.
        int v = visible ? View.VISIBLE : View.INVISIBLE;
        setCornerVisibility(R.id.corner_left_top, v);
        setCornerVisibility(R.id.corner_right_top, v);
        setCornerVisibility(R.id.corner_right_bottom, v);
        invalidate();
    }

    public boolean isBorderVisiable() {
        return borderVisible;
    }

    private void setCornerVisibility(int id, int visibility) {
        View corner = findViewById(id);
        if (corner != null) {
            corner.setVisibility(visibility);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (borderVisible) {
            // The frame runs through the corner handles' centres (the 11dp padding of drag_sub_view).
            float inset = Utils.dp2px(getContext(), 11);
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
        }
    }

    /**
     * The box's content keeps its own taps (a table's cells, for instance); the box takes the
     * gesture over once the finger starts a drag, or at once when it lands on a corner handle.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The mode is already set here, because dispatchTouchEvent runs startGesture
                // before the down reaches this method.
                return mode == MODE_DELETE || mode == MODE_ROTATE || mode == MODE_ZOOM;
            case MotionEvent.ACTION_MOVE:
                // For example, with a touchSlop of 24 px, a finger at 15,20 from the down point
                // (distance 25) starts the drag and the box takes the gesture from the content.
                if (!moved && Math.hypot(parentX - downX, parentY - downY) >= touchSlop) {
                    moved = true;
                }
                return moved;
            default:
                return false;
        }
    }

    /** A new gesture: works out what the finger landed on and selects this box. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // startGesture runs before super, so both the intercept and onTouchEvent see the new mode.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * x and y are this view's own coordinates at down, compared with the corner's bounds offset
     * through its ancestors.
     */
    private boolean hitCorner(int id, float x, float y) {
        View corner = findViewById(id);
        if (corner == null || corner.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] offset = offsetInThis(corner);
        return x >= offset[0] && x <= offset[0] + corner.getWidth()
                && y >= offset[1] && y <= offset[1] + corner.getHeight();
    }

    /**
     * Adds each ancestor's left and top up to this view; for example, a corner at 10,5 inside a
     * child at 20,30 is at 30,35.
     */
    private int[] offsetInThis(View child) {
        int left = 0;
        int top = 0;
        View v = child;
        while (v != null && v != this) {
            left += v.getLeft();
            top += v.getTop();
            v = (View) v.getParent();
        }
        return new int[]{left, top};
    }

    private float centerX() {
        // A non-positive width (WRAP_CONTENT or MATCH_PARENT) falls back to the measured width;
        // for example, leftMargin 100 with width 80 gives 140.
        MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
        // The size just set (lp) counts before the next layout pass has applied it.
        return lp.leftMargin + (lp.width > 0 ? lp.width : getWidth()) / 2f;
    }

    private float centerY() {
        MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
        return lp.topMargin + (lp.height > 0 ? lp.height : getHeight()) / 2f;
    }

    /**
     * The angle runs from -180 to 180 degrees with y pointing down, so it grows clockwise on
     * screen, the same direction as setRotation.
     */
    private float angleTo(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
    }

    private float distanceTo(float x, float y) {
        return (float) Math.hypot(x - centerX(), y - centerY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewGroup parent = (ViewGroup) getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // startGesture (dispatchTouchEvent) has set the gesture up.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float px = parentX;
                float py = parentY;
                // Below the slop a move changes nothing, so the jitter of a tap does not shift the
                // box.
                if (!moved && Math.hypot(px - downX, py - downY) < touchSlop) {
                    return true;
                }
                moved = true;
                MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
                if (mode == MODE_DRAG) {
                    // Positions are truncated to whole pixels: a move of 2.7 px applies 2, and
                    // lastX advances by only 2, so the 0.7 carries into the next move.
                    int dx = (int) (px - lastX);
                    int dy = (int) (py - lastY);
                    lp.leftMargin += dx;
                    lp.topMargin += dy;
                    setLayoutParams(lp);
                    // Keep the unapplied fraction for the next move.
                    px = lastX + dx;
                    py = lastY + dy;
                } else if (mode == MODE_ROTATE) {
                    // The new rotation is the start rotation plus the angle swept since down; for
                    // example, a start of 10 degrees with the finger going from 0 to 45 degrees
                    // gives 55.
                    setRotation(startRotation + angleTo(px, py) - startAngle);
                } else if (mode == MODE_ZOOM) {
                    resize(lp, px, py);
                }
                lastX = px;
                lastY = py;
                // Delete mode never reports a move; every other mode reports after each move,
                // including rotation, which leaves the params unchanged.
                if (mode != MODE_DELETE && deleteMoveLayout != null) {
                    deleteMoveLayout.onMoveChanged();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (parent != null) {
                    // This undoes the disallow set in startGesture.
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                // Delete fires only on a release without movement, so dragging off the corner
                // cancels it.
                if (mode == MODE_DELETE && !moved) {
                    mode = MODE_NONE;
                    if (deleteMoveLayout != null) {
                        deleteMoveLayout.onDeleteMoveLayout(identity);
                    }
                    return true;
                }
                if (mode == MODE_DRAG && !moved) {
                    long now = System.currentTimeMillis();
                    // The gap is measured between releases. For example, releases at 1000 and 1250
                    // ms make a double click, and the reset to 0 means a third tap starts over.
                    // The first tap has already called performClick.
                    if (now - lastTapTime <= DOUBLE_CLICK_TIME) {
                        lastTapTime = 0;
                        if (onMoveLayoutDoubleClickListener != null) {
                            onMoveLayoutDoubleClickListener.onDoubleClick(this);
                        }
                    } else {
                        lastTapTime = now;
                        performClick();
                    }
                }
                mode = MODE_NONE;
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                // A cancelled gesture fires neither delete nor click.
                mode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent event) {
        ViewGroup parent = (ViewGroup) getParent();
        // Finger position in the parent's coordinates; later moves come in parentX/parentY.
        int[] parentOnScreen = new int[2];
        if (parent != null) {
            parent.getLocationOnScreen(parentOnScreen);
        }
        // Raw screen coordinates minus the parent's screen position are not affected by this box's
        // rotation; for example, raw 300,500 with the parent at 0,200 gives 300,300.
        float px = event.getRawX() - parentOnScreen[0];
        float py = event.getRawY() - parentOnScreen[1];
        parentX = px;
        parentY = py;
        lastX = px;
        lastY = py;
        downX = px;
        downY = py;
        moved = false;
        // Corners are tested in the order delete, rotate, zoom and only while the border is shown,
        // so overlapping handles resolve to the first one.
        if (borderVisible && hitCorner(R.id.corner_left_top, event.getX(), event.getY())) {
            mode = MODE_DELETE;
        } else if (borderVisible && hitCorner(R.id.corner_right_top, event.getX(), event.getY())) {
            mode = MODE_ROTATE;
            startAngle = angleTo(px, py);
            startRotation = getRotation();
        } else if (borderVisible && canChangeSize && hitCorner(R.id.corner_right_bottom, event.getX(), event.getY())) {
            mode = MODE_ZOOM;
            startDistance = distanceTo(px, py);
            // WRAP_CONTENT or MATCH_PARENT params fall back to the measured size, as in centerX.
            startWidth = getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
            startHeight = getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        } else {
            mode = MODE_DRAG;
        }
        if (parent != null) {
            // This keeps any ancestor from taking the gesture until up or cancel.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (onMoveLayoutSelectedListener != null) {
            // Selection is reported on every down, including one that ends in a delete.
            onMoveLayoutSelectedListener.onSelected(this);
        }
    }

    /**
     * PROPORTION scales both sides by the change of the finger's distance from the centre and
     * keeps the centre in place. NORMAL follows the finger's offset from the centre, measured in
     * the box's own (rotated) axes, so the side under the finger moves and the centre stays.
     */
    private void resize(MarginLayoutParams lp, float px, float py) {
        float cx = centerX();
        float cy = centerY();
        int width;
        int height;
        if (zoomMode == ZoomMode.PROPORTION) {
            // Scale is the finger's distance from the centre now over its distance at down: 100 px
            // to 150 px gives 1.5, so 200x100 becomes 300x150.
            float scale = startDistance <= 0 ? 1f : distanceTo(px, py) / startDistance;
            width = (int) (startWidth * scale);
            height = (int) (startHeight * scale);
            if (width < minWidth || height < minHeight) {
                // Both sides use the larger of the two ratios needed to reach the minimums: from
                // 200x100 with minimums 50x40 the ratios are 0.25 and 0.4, so the box stops at
                // 80x40.
                float fix = Math.max(minWidth / (float) startWidth, minHeight / (float) startHeight);
                width = (int) (startWidth * fix);
                height = (int) (startHeight * fix);
            }
        } else {
            // The finger's offset is rotated by minus the box's rotation into the box's axes, and
            // each side is twice the offset; for example, 60,25 gives 120x50.
            double rad = Math.toRadians(-getRotation());
            float dx = px - cx;
            float dy = py - cy;
            float localX = (float) (dx * Math.cos(rad) - dy * Math.sin(rad));
            float localY = (float) (dx * Math.sin(rad) + dy * Math.cos(rad));
            width = Math.max(minWidth, (int) (Math.abs(localX) * 2));
            height = Math.max(minHeight, (int) (Math.abs(localY) * 2));
        }
        // The margins come from the centre taken before the resize, so the box grows or shrinks
        // about a fixed centre.
        lp.leftMargin = (int) (cx - width / 2f);
        lp.topMargin = (int) (cy - height / 2f);
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }
}
