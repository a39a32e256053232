/*
 * Records freehand strokes as Path and Paint pairs and replays them in onDraw. A stroke starts at
 * ACTION_DOWN with a paint built from the current brush or eraser settings, grows through
 * ACTION_MOVE and is pushed on drawnPaths at ACTION_UP or ACTION_CANCEL; undo and redo move whole
 * strokes between drawnPaths and redoPaths. Most setters go through setBrushDrawingMode(true),
 * which also turns the eraser off.
 */
package com.landarix.mprinter.ui.print.template.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Stack;

/**
 * A transparent layer for freehand drawing over a template. In drawing mode every finger stroke
 * becomes a path drawn with the brush (black, {@link #getBrushSize()} wide) or, after
 * {@link #brushEraser()}, with the eraser, which clears earlier strokes under it. Strokes can be
 * undone and redone; the listener hears of each stroke added or taken away and of a stroke's start
 * and end. Outside drawing mode the view lets touches through.
 */
public class BrushDrawingView extends View {

    /**
     * Moves shorter than this many pixels on both axes are dropped: from (10, 10), a move to (12,
     * 13) adds nothing, and the next move is still measured from (10, 10).
     */
    private static final float TOUCH_TOLERANCE = 4;

    private float brushSize = 25;
    private float brushEraserSize = 50;
    private int brushColor = Color.BLACK;
    /**
     * Checked first in onTouchEvent; while false, touches fall through to the views below.
     */
    private boolean brushDrawMode;
    /**
     * Read only in newPaint, at ACTION_DOWN, so a change during a stroke applies from the next
     * stroke.
     */
    private boolean eraser;

    /**
     * The bottom is the oldest stroke; onDraw draws in that order, so later strokes, erasers
     * included, act on earlier ones.
     */
    private final Stack<LinePath> drawnPaths = new Stack<>();
    private final Stack<LinePath> redoPaths = new Stack<>();
    private Path currentPath;
    private Paint currentPaint;
    private float touchX;
    private float touchY;
    private BrushViewChangeListener brushViewChangeListener;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrushDrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Hidden until one of the drawing-mode calls shows it.
        setVisibility(View.GONE);
    }

    /**
     * A fresh Paint per stroke, so each stroke keeps the size and colour it was drawn with when
     * the settings change later.
     */
    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (eraser) {
            paint.setStrokeWidth(brushEraserSize);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(brushSize);
            paint.setColor(brushColor);
        }
        return paint;
    }

    /** Turns drawing on (the view shows and takes touches, with the brush) or off. */
    public void setBrushDrawingMode(boolean brushDrawMode) {
        // Turning drawing off does not hide the view: strokes stay visible and only touches pass
        // through. Turning it on always selects the brush.
        this.brushDrawMode = brushDrawMode;
        if (brushDrawMode) {
            setVisibility(View.VISIBLE);
            eraser = false;
        }
    }

    public boolean getBrushDrawingMode() {
        return brushDrawMode;
    }

    public void setBrushSize(float size) {
        brushSize = size;
        // Also turns drawing on and selects the brush.
        setBrushDrawingMode(true);
    }

    public float getBrushSize() {
        return brushSize;
    }

    public void setBrushColor(int color) {
        brushColor = color;
        setBrushDrawingMode(true);
    }

    public int getBrushColor() {
        return brushColor;
    }

    public void setBrushEraserSize(float brushEraserSize) {
        this.brushEraserSize = brushEraserSize;
        // This goes through setBrushDrawingMode(true) and so switches back to the brush;
        // brushEraser must be called again to keep erasing.
        setBrushDrawingMode(true);
    }

    public float getEraserSize() {
        return brushEraserSize;
    }

    /** Switches the strokes that follow to the eraser. */
    public void brushEraser() {
        // Sets the fields directly and not through setBrushDrawingMode, which would turn the
        // eraser off again.
        brushDrawMode = true;
        setVisibility(View.VISIBLE);
        eraser = true;
    }

    public void setBrushViewChangeListener(BrushViewChangeListener brushViewChangeListener) {
        this.brushViewChangeListener = brushViewChangeListener;
    }

    /** Removes every stroke, including those kept for redo. */
    public void clearAll() {
        // Neither notifies the listener nor touches a stroke in progress.
        drawnPaths.clear();
        redoPaths.clear();
        invalidate();
    }

    /**
     * Takes back the last stroke (it can be redone). Returns whether strokes remain to undo.
     */
    public boolean undo() {
        if (!drawnPaths.empty()) {
            redoPaths.push(drawnPaths.pop());
            invalidate();
        }
        // The listener is told even when there was nothing to undo.
        if (brushViewChangeListener != null) {
            brushViewChangeListener.onViewRemoved(this);
        }
        return !drawnPaths.empty();
    }

    /**
     * Puts back the last undone stroke. Returns whether undone strokes remain to redo.
     */
    public boolean redo() {
        if (!redoPaths.empty()) {
            drawnPaths.push(redoPaths.pop());
            invalidate();
        }
        // Likewise, onViewAdd is sent even when there was nothing to redo.
        if (brushViewChangeListener != null) {
            brushViewChangeListener.onViewAdd(this);
        }
        return !redoPaths.empty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A layer of its own, so the eraser clears strokes only and not what lies under the view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (LinePath linePath : drawnPaths) {
            canvas.drawPath(linePath.path, linePath.paint);
        }
        if (currentPath != null) {
            canvas.drawPath(currentPath, currentPaint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!brushDrawMode) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a stroke drops every undone stroke, so redo only works until the next
                // drawing.
                redoPaths.clear();
                currentPaint = newPaint();
                currentPath = new Path();
                currentPath.moveTo(x, y);
                touchX = x;
                touchY = y;
                if (brushViewChangeListener != null) {
                    brushViewChangeListener.onStartDrawing();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    float dx = Math.abs(x - touchX);
                    float dy = Math.abs(y - touchY);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // Smooths with the previous point as control and the midpoint as end: from
                        // (0, 0), a move to (10, 0) adds quadTo(0, 0, 5, 0).
                        currentPath.quadTo(touchX, touchY, (x + touchX) / 2, (y + touchY) / 2);
                        touchX = x;
                        touchY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is kept as a finished stroke, like a lift.
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    // Closes the last half segment to the last accepted point; the up event's own
                    // coordinates are not used.
                    currentPath.lineTo(touchX, touchY);
                    drawnPaths.push(new LinePath(currentPath, currentPaint));
                    currentPath = null;
                    currentPaint = null;
                    if (brushViewChangeListener != null) {
                        brushViewChangeListener.onStopDrawing();
                        brushViewChangeListener.onViewAdd(this);
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private static class LinePath {
        final Path path;
        final Paint paint;

        LinePath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }
}
