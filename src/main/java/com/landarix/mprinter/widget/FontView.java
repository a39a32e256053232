/*
 * Draws one string in black on a white background, with the text size set to the view's height and
 * the text centered in the view, optionally turned a quarter turn counterclockwise. Every
 * constructor calls init to build the paint and background. The setters for the text, the
 * direction and the typeface each store the value and invalidate, so the next onDraw uses the new
 * state.
 */
package com.landarix.mprinter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class FontView extends View {

    /**
     * An empty or null string makes onDraw return before drawing anything.
     */
    private String font = "";
    private Paint fontPaint = null;
    private Typeface typeface;
    private boolean isVertical = false;
    private Rect bound = new Rect();

    public FontView(Context context) {
        super(context);

        init();
    }

    public FontView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FontView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FontView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public FontView(Context context, String font, boolean vertical) {
        super(context);

        this.font = font;
        this.isVertical = vertical;

        init();
    }

    public void setFont(String font) {
        this.font = font;
        invalidate();
    }

    public void setVerticalDirection(boolean direction) {
        this.isVertical = direction;
        invalidate();
    }

    private void init() {
        fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fontPaint.setColor(Color.parseColor("#000000"));
        fontPaint.setTextAlign(Paint.Align.CENTER);

        // The color -1 is 0xFFFFFFFF, which is opaque white.
        setBackground(new ColorDrawable(-1));
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (TextUtils.isEmpty(font)) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int minDimen = width < height ? width : height;

        // A null typeface keeps whatever typeface the paint already holds.
        if (typeface != null) {
            fontPaint.setTypeface(typeface);
        }
        // Text size follows the height only, so a view 100 pixels tall draws at size 100 whatever
        // its width.
        fontPaint.setTextSize(getHeight());

        Paint.FontMetricsInt fontMetricsInt = fontPaint.getFontMetricsInt();
        fontPaint.getTextBounds(font, 0, font.length(), bound);

        // Horizontal center, and a baseline that centers the text vertically
        int x = (getRight() - getLeft()) / 2;
        // Ascent is negative, so this baseline puts the midpoint of ascent and descent at half the
        // height. For example, height 100, ascent -93 and descent 24 give (100-24+93)/2 = 84.
        int y = (getHeight() - fontMetricsInt.descent - fontMetricsInt.ascent) / 2;

        if (isVertical) {
            // The pivot is the center of a square whose side is the smaller dimension, which is
            // the view's center only when width equals height.
            canvas.rotate(-90, minDimen / 2, minDimen / 2);
        }
        canvas.drawText(font, x, y, fontPaint);

        canvas.save();
    }

    public String getFont() {
        return font;
    }
}
