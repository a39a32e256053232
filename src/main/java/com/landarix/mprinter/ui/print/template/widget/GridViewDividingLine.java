/*
 * A GridView that draws black 3-pixel lines around its visible cells after the children are drawn.
 * The column count comes from the grid width divided by the first child's width. Lines between
 * cells are always drawn. The outer border is drawn only while drawBound is true, and it is pulled
 * 3 pixels inward so the stroke stays inside the cells.
 */
package com.landarix.mprinter.ui.print.template.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GridViewDividingLine extends GridView {
    private Paint mPaint;
    /**
     * Turns only the outer border on or off; the inner dividers are drawn either way.
     */
    public boolean drawBound = true;

    public GridViewDividingLine(Context context) {
        this(context, null);
    }

    public GridViewDividingLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(3f);
        mPaint.setStyle(Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first so that the lines land on top of the cells.
        super.dispatchDraw(canvas);
        View child = getChildAt(0);
        // nothing to divide while the grid is empty or not laid out yet
        if (child == null || child.getWidth() == 0)
            return;
        // For example, a width of 900 with cells 300 wide gives 3 columns; any spacing between
        // cells is not taken into account.
        int columnCount = getWidth() / child.getWidth();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View cellView = getChildAt(i);

            if (i < columnCount && drawBound)//第一行
                canvas.drawLine(cellView.getLeft(), cellView.getTop(), cellView.getRight(), cellView.getTop(), mPaint);

            // Children 0, 3 and 6 in 3 columns start a row, so they get the left border.
            if (i % columnCount == 0 && drawBound)//第一个
                canvas.drawLine(cellView.getLeft() + 3, cellView.getTop(), cellView.getLeft() + 3, cellView.getBottom(), mPaint);

            // Last row index counts a partial row too: 10 children in 3 columns makes row 3 the last.
            if (i / columnCount == (childCount - 1) / columnCount) {
                if (drawBound)//最后一行
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom() - 3, cellView.getRight(), cellView.getBottom() - 3, mPaint);
            } else {
                canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), mPaint);
            }

            // The last cell in each row gets the inset right border; every other cell gets a
            // divider at its right edge.
            if ((i + 1) % columnCount == 0) {

                if (drawBound)
                    canvas.drawLine(cellView.getRight() - 3, cellView.getTop(), cellView.getRight() - 3, cellView.getBottom(), mPaint);
            } else {
                canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), mPaint);
            }
        }
    }

}
