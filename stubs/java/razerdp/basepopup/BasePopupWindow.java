// Stand-in for BasePopup (razerdp.basepopup): a popup over an android.widget.PopupWindow. The
// subclass supplies its content in onCreateContentView() (usually createPopupById(layout)); the
// content is built in the constructor, so subclasses can look up its views in their init. It shows
// centred over a dimmed background (showPopupWindow()) or against an anchor view
// (showPopupWindow(anchor), placed by setPopupGravity: BOTTOM = below the anchor, TOP = above);
// with setAlignBackground(true) the dim starts at the anchor's edge instead of covering the
// screen. A tap on the dim dismisses unless setAllowDismissWhenTouchOutside(false). Show and
// dismiss play onCreateShowAnimation()/onCreateDismissAnimation() on the content.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Context mContext;
    private final View mContentView;
    private final FrameLayout mRoot;
    private final PopupWindow mPopupWindow;
    private int mPopupGravity = Gravity.CENTER;
    private boolean mAllowDismissWhenTouchOutside = true;
    private boolean mAllowInterceptTouchEvent = true;
    private boolean mAlignBackground = false;
    private boolean mDismissing = false;
    private int mBackgroundColor = 0x99000000;
    private PopupWindow.OnDismissListener mOnDismissListener;

    public BasePopupWindow(Context context) {
        mContext = context;
        mRoot = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mAllowDismissWhenTouchOutside) {
                    Rect r = new Rect();
                    mContentView.getHitRect(r);
                    if (!r.contains((int) event.getX(), (int) event.getY())) {
                        dismiss();
                    }
                }
                return true;
            }
        };
        mRoot.setBackgroundColor(mBackgroundColor);
        mContentView = onCreateContentView();
        ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
        FrameLayout.LayoutParams flp = lp != null
                ? new FrameLayout.LayoutParams(lp.width, lp.height)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        mRoot.addView(mContentView, flp);
        mPopupWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mDismissing = false;
                if (mOnDismissListener != null) mOnDismissListener.onDismiss();
            }
        });
    }

    /** The popup's content; called once, from the constructor. */
    public abstract View onCreateContentView();

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    /** Inflates {@code layoutId} with the popup's layout params kept. */
    public View createPopupById(int layoutId) {
        FrameLayout temp = new FrameLayout(mContext);
        View v = LayoutInflater.from(mContext).inflate(layoutId, temp, false);
        return v;
    }

    public Context getContext() {
        return mContext;
    }

    public View getContentView() {
        return mContentView;
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public BasePopupWindow setPopupGravity(int gravity) {
        mPopupGravity = gravity;
        return this;
    }

    public int getPopupGravity() {
        return mPopupGravity;
    }

    public BasePopupWindow setAllowDismissWhenTouchOutside(boolean allow) {
        mAllowDismissWhenTouchOutside = allow;
        return this;
    }

    /** false lets touches outside the content reach the window below (nothing is dimmed then). */
    public BasePopupWindow setAllowInterceptTouchEvent(boolean allow) {
        mAllowInterceptTouchEvent = allow;
        return this;
    }

    public BasePopupWindow setAlignBackground(boolean align) {
        mAlignBackground = align;
        return this;
    }

    public BasePopupWindow setBackgroundColor(int color) {
        mBackgroundColor = color;
        mRoot.setBackgroundColor(color);
        return this;
    }

    public BasePopupWindow setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mOnDismissListener = listener;
        return this;
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void showPopupWindow() {
        View decor = findDecorView(null);
        if (decor == null || isShowing()) return;
        configure(null);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
        playShow();
    }

    public void showPopupWindow(View anchor) {
        if (anchor == null) {
            showPopupWindow();
            return;
        }
        if (isShowing()) return;
        View decor = findDecorView(anchor);
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        int screenH = decor != null ? decor.getHeight() : anchor.getRootView().getHeight();
        int screenW = decor != null ? decor.getWidth() : anchor.getRootView().getWidth();
        configure(anchor);
        int vertical = mPopupGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) {
            // above the anchor: the popup fills the space from the top of the window to the anchor
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(mAlignBackground ? Math.max(1, loc[1]) : ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        } else if (vertical == Gravity.BOTTOM) {
            int top = loc[1] + anchor.getHeight();
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(mAlignBackground ? Math.max(1, screenH - top) : ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, 0, mAlignBackground ? top : 0);
        } else {
            mPopupWindow.setWidth(screenW > 0 ? screenW : ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        }
        playShow();
    }

    /** Places the content inside the popup for the chosen gravity. */
    private void configure(View anchor) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        int vertical = mPopupGravity & Gravity.VERTICAL_GRAVITY_MASK;
        // With an anchor, a horizontal gravity in this stub only lines the content up inside a
        // popup that spans the whole window width. BasePopup places the popup relative to the
        // anchor instead, e.g. LEFT puts it to the anchor's left.
        int horizontal = mPopupGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (anchor != null && vertical == Gravity.BOTTOM) {
            lp.gravity = Gravity.TOP | (horizontal == 0 ? Gravity.CENTER_HORIZONTAL : horizontal);
            if (!mAlignBackground) {
                int[] loc = new int[2];
                anchor.getLocationInWindow(loc);
                lp.topMargin = loc[1] + anchor.getHeight();
            } else {
                lp.topMargin = 0;
            }
        } else if (anchor != null && vertical == Gravity.TOP) {
            lp.gravity = Gravity.BOTTOM | (horizontal == 0 ? Gravity.CENTER_HORIZONTAL : horizontal);
        } else {
            lp.gravity = mPopupGravity == 0 ? Gravity.CENTER : mPopupGravity;
            lp.topMargin = 0;
        }
        mContentView.setLayoutParams(lp);
        mRoot.setBackgroundColor(mAllowInterceptTouchEvent ? mBackgroundColor : 0);
        mPopupWindow.setFocusable(mAllowInterceptTouchEvent);
        mPopupWindow.setOutsideTouchable(!mAllowInterceptTouchEvent);
    }

    private void playShow() {
        Animation show = onCreateShowAnimation();
        if (show != null) mContentView.startAnimation(show);
    }

    private View findDecorView(View anchor) {
        if (anchor != null) return anchor.getRootView();
        Context c = mContext;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return ((Activity) c).getWindow().getDecorView();
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** Plays the dismiss animation, then closes. */
    public void dismiss() {
        if (!isShowing() || mDismissing) return;
        Animation anim = onCreateDismissAnimation();
        if (anim == null) {
            mPopupWindow.dismiss();
            return;
        }
        mDismissing = true;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPopupWindow.isShowing()) mPopupWindow.dismiss();
                        mDismissing = false;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mContentView.startAnimation(anim);
    }

    /** Closes at once, without the dismiss animation. */
    public void dismissWithOutAnimate() {
        mContentView.clearAnimation();
        mDismissing = false;
        if (isShowing()) mPopupWindow.dismiss();
    }
}
