/*
 * Shows a borderless progress dialog with a spinner or a caller-supplied view in a centered frame,
 * plus an optional colored text label. Views and labels given before the dialog is shown are only
 * stored in fields. onCreate builds the window, then initViews pushes the stored values into the
 * layout, and after that setView and setLabel update the layout directly. The default MySpinView
 * turns its image in steps on a self-reposting runnable that runs only while the view is attached
 * to a window.
 */
package com.landarix.mprinter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.Indeterminate;
import com.landarix.mprinter.R;

public class LandscapeProgressDialog extends Dialog {

    private FrameLayout mCustomViewContainer;
    /**
     * Only set by setView; while it is null, initViews skips the speed call.
     */
    private Indeterminate mIndeterminateView;
    private View mView;
    private String mLabel;
    /**
     * -1 as a color int has every ARGB bit set, which is opaque white, so a label given without a
     * color is drawn white.
     */
    private int mLabelColor = -1;
    private TextView mLabelText;

    public LandscapeProgressDialog(@NonNull Context context) {
        super(context);
    }

    public LandscapeProgressDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected LandscapeProgressDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_landscape_progress);

        Window window = getWindow();
        // Color 0 is fully transparent, so only the layout's own views are visible; with dimAmount
        // 0 below, the dim flag darkens nothing behind the dialog.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.0f;
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);

        setCanceledOnTouchOutside(false);

        initViews();
    }

    /**
     * Runs from onCreate after setContentView, because the container and label only exist from
     * then on. It replays whatever setView and setLabel stored earlier and falls back to a new
     * MySpinView when no view was given.
     */
    private void initViews() {
        mCustomViewContainer = (FrameLayout) findViewById(com.telmevik.filesearcher.R.id.container);

        if (mIndeterminateView != null) {
            mIndeterminateView.setAnimationSpeed(1.0f);
        }

        mLabelText = (TextView) findViewById(R.id.label);

        if (mView != null) {
            addViewToFrame(mView);
        } else {
            addViewToFrame(new MySpinView(getContext()));
        }

        setLabel(mLabel, mLabelColor);
    }

    /**
     * A null view selects a fresh MySpinView. Before the dialog is showing, the view is only
     * stored, because the container has not been found yet. While showing, the container's old
     * content is removed first so the frame holds one view.
     */
    public void setView(View view) {
        if (view != null) {
            if (view instanceof Indeterminate) {
                mIndeterminateView = (Indeterminate) view;
            }
            mView = view;
        } else {
            mView = new MySpinView(getContext());
            mIndeterminateView = (Indeterminate) mView;
        }
        if (isShowing()) {
            mCustomViewContainer.removeAllViews();
            addViewToFrame(mView);
        }
    }

    /**
     * Stores both values so initViews can reapply them when this is called before onCreate. A null
     * label hides the text view with GONE, so it takes no space, instead of showing empty text.
     */
    public void setLabel(String label, int colorInt) {
        mLabel = label;
        mLabelColor = colorInt;
        if (mLabelText != null) {
            if (label != null) {
                mLabelText.setText(label);
                mLabelText.setTextColor(colorInt);
                mLabelText.setVisibility(View.VISIBLE);
            } else {
                mLabelText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works like the two-argument form but leaves the stored and displayed color unchanged.
     */
    public void setLabel(String label) {
        mLabel = label;
        if (mLabelText != null) {
            if (label != null) {
                mLabelText.setText(label);
                mLabelText.setVisibility(View.VISIBLE);
            } else {
                mLabelText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is ignored. The view is added at its own measured size, and the container must already
     * be bound by initViews.
     */
    private void addViewToFrame(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCustomViewContainer.addView(view, layoutParams);
    }

    /**
     * Image spinner that rotates its drawable in 30-degree steps, so one full turn takes 12
     * frames.
     */
    class MySpinView extends AppCompatImageView implements Indeterminate {

        private int mFrameTime;
        private Runnable mUpdateViewRunnable;
        private float mRotateDegrees;
        private boolean mNeedToUpdateView;

        public MySpinView(Context context) {
            super(context);
            init();
        }

        public MySpinView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            setImageResource(R.drawable.kprogresshud_spinner);
            // Integer division gives 83 ms per frame, so 12 steps make about one full turn per
            // second.
            mFrameTime = 1000 / 12;

            mUpdateViewRunnable = new Runnable() {
                @Override
                public void run() {
                    mRotateDegrees += 30;
                    // Keeps the angle within 0..330: 330 + 30 = 360 wraps to 0.
                    mRotateDegrees = mRotateDegrees < 360 ? mRotateDegrees : mRotateDegrees - 360;

                    invalidate();
                    if (mNeedToUpdateView) {
                        // The loop reposts itself only while attached; after detach, the cleared
                        // flag ends it on its next run.
                        postDelayed(this, mFrameTime);
                    }
                }
            };
        }

        @Override
        public void setAnimationSpeed(float scale) {
            // Scale divides the frame time: 2.0 gives (int)(83 / 2.0) = 41 ms, doubling the speed,
            // while values below 1 slow it down.
            mFrameTime = (int) (1000 / 12 / scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Rotates the canvas about the view's center before the image is drawn, so the
            // drawable spins in place.
            canvas.rotate(mRotateDegrees, getWidth() / 2, getHeight() / 2);
            super.onDraw(canvas);
        }


        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mNeedToUpdateView = true;
            // Starts the frame loop each time the view enters a window.
            post(mUpdateViewRunnable);
        }

        @Override
        protected void onDetachedFromWindow() {
            mNeedToUpdateView = false;
            super.onDetachedFromWindow();
        }
    }
}
