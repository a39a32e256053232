// Stand-in for SuperTextView (com.allen.library, not served): a settings-row view. A RelativeLayout
// with a left icon, three text columns (left, center, right; each a top, middle and bottom
// TextView), a right icon and a divider line. Texts, colours, sizes, icons and drawables come from
// the layout attributes in res/values/stubsC.xml (app:sLeftTextString, app:sRightIconRes, ...) or
// from the setters below.
package com.allen.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landarix.mprinter.R;

public class SuperTextView extends RelativeLayout {

    /** Called when the row is clicked. */
    public interface OnSuperTextViewClickListener {
        void onClickListener(SuperTextView superTextView);
    }

    private static final int DIVIDER_NONE = 0;
    private static final int DIVIDER_TOP = 1;
    private static final int DIVIDER_BOTTOM = 2;
    private static final int DIVIDER_BOTH = 3;

    private ImageView leftIconView;
    private ImageView rightIconView;
    private TextView leftTopTextView;
    private TextView leftTextView;
    private TextView leftBottomTextView;
    private TextView centerTopTextView;
    private TextView centerTextView;
    private TextView centerBottomTextView;
    private TextView rightTopTextView;
    private TextView rightTextView;
    private TextView rightBottomTextView;

    private int leftDrawableWidth;
    private int leftDrawableHeight;
    private int rightDrawableWidth;
    private int rightDrawableHeight;
    private int dividerType = DIVIDER_BOTTOM;
    private final Paint dividerPaint = new Paint();
    private int dividerHeight;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        if (getMinimumHeight() == 0) {
            setMinimumHeight(dp(48));
        }
        dividerHeight = Math.max(1, dp(0.5f));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView, defStyleAttr, 0);
        try {
            build(a);
        } finally {
            a.recycle();
        }
    }

    private void build(TypedArray a) {
        int leftIconSizeW = a.getDimensionPixelSize(R.styleable.SuperTextView_sLeftIconWidth, LayoutParams.WRAP_CONTENT);
        int leftIconSizeH = a.getDimensionPixelSize(R.styleable.SuperTextView_sLeftIconHeight, LayoutParams.WRAP_CONTENT);
        int rightIconSizeW = a.getDimensionPixelSize(R.styleable.SuperTextView_sRightIconWidth, LayoutParams.WRAP_CONTENT);
        int rightIconSizeH = a.getDimensionPixelSize(R.styleable.SuperTextView_sRightIconHeight, LayoutParams.WRAP_CONTENT);

        leftIconView = new ImageView(getContext());
        leftIconView.setId(View.generateViewId());
        leftIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(leftIconSizeW, leftIconSizeH);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        lp.leftMargin = a.getDimensionPixelSize(R.styleable.SuperTextView_sLeftIconMarginLeft, dp(10));
        addView(leftIconView, lp);
        setIcon(leftIconView, a.getResourceId(R.styleable.SuperTextView_sLeftIconRes, 0));

        rightIconView = new ImageView(getContext());
        rightIconView.setId(View.generateViewId());
        rightIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lp = new LayoutParams(rightIconSizeW, rightIconSizeH);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        lp.rightMargin = a.getDimensionPixelSize(R.styleable.SuperTextView_sRightIconMarginRight, dp(10));
        addView(rightIconView, lp);
        setIcon(rightIconView, a.getResourceId(R.styleable.SuperTextView_sRightIconRes, 0));

        int drawablePadding = a.getDimensionPixelSize(R.styleable.SuperTextView_sTextViewDrawablePadding, dp(5));
        float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

        // Left column, beside the left icon (or the parent's edge when there is no icon).
        LinearLayout left = column(Gravity.START | Gravity.CENTER_VERTICAL);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RIGHT_OF, leftIconView.getId());
        lp.addRule(CENTER_VERTICAL);
        lp.alignWithParent = true;
        lp.leftMargin = a.getDimensionPixelSize(R.styleable.SuperTextView_sLeftViewMarginLeft, dp(10));
        addView(left, lp);
        int leftColor = a.getColor(R.styleable.SuperTextView_sLeftTextColor, 0xFF373737);
        float leftSize = a.getDimension(R.styleable.SuperTextView_sLeftTextSize, defaultSize);
        leftTopTextView = text(left, a.getString(R.styleable.SuperTextView_sLeftTopTextString), leftColor, leftSize, true);
        leftTextView = text(left, a.getString(R.styleable.SuperTextView_sLeftTextString), leftColor, leftSize, false);
        leftBottomTextView = text(left, a.getString(R.styleable.SuperTextView_sLeftBottomTextString), leftColor, leftSize, true);

        // Center column, in the middle of the row.
        LinearLayout center = column(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(center, lp);
        int centerColor = a.getColor(R.styleable.SuperTextView_sCenterTextColor, 0xFF373737);
        float centerSize = a.getDimension(R.styleable.SuperTextView_sCenterTextSize, defaultSize);
        centerTopTextView = text(center, a.getString(R.styleable.SuperTextView_sCenterTopTextString), centerColor, centerSize, true);
        centerTextView = text(center, a.getString(R.styleable.SuperTextView_sCenterTextString), centerColor, centerSize, false);
        centerBottomTextView = text(center, a.getString(R.styleable.SuperTextView_sCenterBottomTextString), centerColor, centerSize, true);

        // Right column, beside the right icon (or the parent's edge).
        LinearLayout right = column(Gravity.END | Gravity.CENTER_VERTICAL);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(LEFT_OF, rightIconView.getId());
        lp.addRule(CENTER_VERTICAL);
        lp.alignWithParent = true;
        lp.rightMargin = a.getDimensionPixelSize(R.styleable.SuperTextView_sRightViewMarginRight, dp(10));
        addView(right, lp);
        int rightColor = a.getColor(R.styleable.SuperTextView_sRightTextColor, 0xFF999999);
        float rightSize = a.getDimension(R.styleable.SuperTextView_sRightTextSize, defaultSize);
        rightTopTextView = text(right, a.getString(R.styleable.SuperTextView_sRightTopTextString), rightColor, rightSize, true);
        rightTextView = text(right, a.getString(R.styleable.SuperTextView_sRightTextString), rightColor, rightSize, false);
        rightBottomTextView = text(right, a.getString(R.styleable.SuperTextView_sRightBottomTextString), rightColor, rightSize, true);

        for (TextView tv : new TextView[]{leftTextView, centerTextView, rightTextView}) {
            tv.setCompoundDrawablePadding(drawablePadding);
        }
        leftDrawableWidth = a.getDimensionPixelSize(R.styleable.SuperTextView_sLeftTvDrawableWidth, 0);
        leftDrawableHeight = a.getDimensionPixelSize(R.styleable.SuperTextView_sLeftTvDrawableHeight, 0);
        rightDrawableWidth = a.getDimensionPixelSize(R.styleable.SuperTextView_sRightTvDrawableWidth, 0);
        rightDrawableHeight = a.getDimensionPixelSize(R.styleable.SuperTextView_sRightTvDrawableHeight, 0);
        setDrawables(leftTextView, a.getDrawable(R.styleable.SuperTextView_sLeftTvDrawableLeft),
                a.getDrawable(R.styleable.SuperTextView_sLeftTvDrawableRight), leftDrawableWidth, leftDrawableHeight);
        setDrawables(centerTextView, a.getDrawable(R.styleable.SuperTextView_sCenterTvDrawableLeft),
                a.getDrawable(R.styleable.SuperTextView_sCenterTvDrawableRight), 0, 0);
        setDrawables(rightTextView, a.getDrawable(R.styleable.SuperTextView_sRightTvDrawableLeft),
                a.getDrawable(R.styleable.SuperTextView_sRightTvDrawableRight), rightDrawableWidth, rightDrawableHeight);

        dividerType = a.getInt(R.styleable.SuperTextView_sDividerLineType, DIVIDER_BOTTOM);
        dividerPaint.setColor(a.getColor(R.styleable.SuperTextView_sDividerLineColor, 0xFFE8E8E8));
    }

    private LinearLayout column(int gravity) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(gravity);
        return column;
    }

    /** Adds a TextView to the column; top and bottom lines only show while they have text. */
    private TextView text(LinearLayout column, String value, int color, float sizePx, boolean hideWhenEmpty) {
        TextView tv = new TextView(getContext());
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, hideWhenEmpty ? sizePx * 0.85f : sizePx);
        tv.setGravity(column.getGravity());
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTag(hideWhenEmpty);
        column.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setText(tv, value);
        return tv;
    }

    private static void setText(TextView tv, CharSequence value) {
        tv.setText(value);
        if (Boolean.TRUE.equals(tv.getTag())) {
            tv.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        }
    }

    private static void setIcon(ImageView icon, int resId) {
        if (resId == 0) {
            icon.setImageDrawable(null);
            icon.setVisibility(GONE);
        } else {
            icon.setImageResource(resId);
            icon.setVisibility(VISIBLE);
        }
    }

    private void setDrawables(TextView tv, Drawable left, Drawable right, int width, int height) {
        tv.setCompoundDrawables(bounded(left, width, height), null, bounded(right, width, height), null);
    }

    /**
     * Gives the drawable the set size, else its own size shrunk (keeping its shape) to at most
     * 40dp, so that a large picture (an avatar) does not stretch the row.
     */
    private Drawable bounded(Drawable d, int width, int height) {
        if (d == null) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                w = h = dp(24);
            }
            float scale = Math.min(1f, (float) dp(40) / Math.max(w, h));
            width = Math.max(1, Math.round(w * scale));
            height = Math.max(1, Math.round(h * scale));
        }
        d.setBounds(0, 0, width, height);
        return d;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dividerType == DIVIDER_TOP || dividerType == DIVIDER_BOTH) {
            canvas.drawRect(0, 0, getWidth(), dividerHeight, dividerPaint);
        }
        if (dividerType == DIVIDER_BOTTOM || dividerType == DIVIDER_BOTH) {
            canvas.drawRect(0, getHeight() - dividerHeight, getWidth(), getHeight(), dividerPaint);
        }
    }

    public TextView getLeftTopTextView() {
        return leftTopTextView;
    }

    public TextView getLeftTextView() {
        return leftTextView;
    }

    public TextView getLeftBottomTextView() {
        return leftBottomTextView;
    }

    public TextView getCenterTopTextView() {
        return centerTopTextView;
    }

    public TextView getCenterTextView() {
        return centerTextView;
    }

    public TextView getCenterBottomTextView() {
        return centerBottomTextView;
    }

    public TextView getRightTopTextView() {
        return rightTopTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public TextView getRightBottomTextView() {
        return rightBottomTextView;
    }

    /** The text of the left column's middle line. */
    public String getLeftString() {
        return leftTextView.getText().toString();
    }

    /** The text of the right column's middle line. */
    public String getRightString() {
        return rightTextView.getText().toString();
    }

    public SuperTextView setRightString(CharSequence text) {
        setText(rightTextView, text);
        return this;
    }

    /** Shows the icon at the right edge; 0 removes it. */
    public SuperTextView setRightIcon(int resId) {
        setIcon(rightIconView, resId);
        return this;
    }

    /** The drawable at the left of the right text; null removes it. */
    public SuperTextView setRightTvDrawableLeft(Drawable drawable) {
        Drawable[] current = rightTextView.getCompoundDrawables();
        rightTextView.setCompoundDrawables(bounded(drawable, rightDrawableWidth, rightDrawableHeight),
                current[1], current[2], current[3]);
        return this;
    }

    /** The drawable at the right of the right text; null removes it. */
    public SuperTextView setRightTvDrawableRight(Drawable drawable) {
        Drawable[] current = rightTextView.getCompoundDrawables();
        rightTextView.setCompoundDrawables(current[0], current[1],
                bounded(drawable, rightDrawableWidth, rightDrawableHeight), current[3]);
        return this;
    }

    /** Makes the whole row clickable; a click calls the listener with this view. */
    public SuperTextView setOnSuperTextViewClickListener(final OnSuperTextViewClickListener listener) {
        if (listener == null) {
            setOnClickListener(null);
            return this;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickListener(SuperTextView.this);
            }
        });
        return this;
    }
}
