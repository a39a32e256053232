/*
 * DragView is a FrameLayout that holds draggable, resizable boxes (MoveLayout). Each box wraps a
 * caller's view inside an inflated frame that can have custom corner images. Every addDragView
 * overload ends in the thirteen-argument version, which builds the box, records it in
 * mMoveLayoutList and makes it current; the overloads that pick a position first stack the new box
 * below the lowest existing box or the top view. After adds and deletes, a 1x1 bottomView (placed
 * by its top margin) and the background view's height are reset so the content reaches past the
 * lowest box. MoveLayout calls back into onSelected and onDeleteMoveLayout, and the current
 * selection is kept in currentMoveLayout. setBackgroupView must be called before any add or
 * delete, because both paths read that view's layout params.
 */
package com.landarix.draglayout;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.landarix.mprinter.R;

public class DragView extends FrameLayout implements MoveLayout.DeleteMoveLayout, MoveLayout.OnMoveLayoutSelectedListener{
	private static final String TAG = "DragView";
    /**
     * Boxes in insertion order; the layout, deletion and selection code all walk this list.
     */
    private List<MoveLayout> mMoveLayoutList;
    /**
     * Set to true on every add and on onMoveChanged; it goes back to false only when a deletion
     * leaves the list empty.
     */
    public boolean isMoveChanged = false;
    /**
     * Next identity for a new box. It only grows, so identities stay unique after deletes, and
     * onDeleteMoveLayout matches boxes by it.
     */
    private int mLocalIdentity = 0;
    
    /**
     * Minimum box size used by the overloads that take no explicit minimums; the thirteen-argument
     * add clamps the box size up to it.
     */
    private int mChildMinHeight = 300;
    private int mChildMinWidth = 300;

	private Context mContext;

    private int mSelfViewWidth = 0;
    private int mSelfViewHeight = 0;
    
	/**
	 * Invisible 1x1 marker. Its top margin decides how far down the content reaches.
	 */
	private View bottomView = null;
	private View topView = null;
	private View backgroupView = null;
	/**
	 * Starts as the display height read in init; setScreenHeight overrides it.
	 */
	private int mScreenHeight = 0;
	/**
	 * Gap added below the content on delete and to the top of boxes that are placed automatically.
	 */
	private int mMarginBottom = 100;
	/**
	 * -1 keeps the corner image that drag_sub_view already has; any other value replaces it for
	 * boxes added afterwards.
	 */
	private int cornerLeftTopResId = -1;
	private int cornerRightTopResId = -1;
	private int cornerRightBottomResId = -1;

    public DragView(Context context) {
        super(context);
        init(context, this);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, this);
    }

    public DragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, this);
    }

	private void setMoveChanged(boolean isMoveChanged) {
		this.isMoveChanged = isMoveChanged;
	}

	public void setScreenHeight(int screenHeight){
		this.mScreenHeight = screenHeight;
	}

	public void setTopView(View topView){
		this.topView = topView;
	}

	public void setBackgroupView(View backgroupView) {
		this.backgroupView = backgroupView;
	}

	private void init(Context context, DragView dragView) {
        mContext = context;
        mMoveLayoutList = new LinkedList<MoveLayout>();
        // Tapping an empty part of DragView hides the current box's border but keeps it as
        // currentMoveLayout.
        dragView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentMoveLayout != null) {
					currentMoveLayout.setBorderVisiable(false);
				}
			}
		});


		bottomView = new View(getContext());
		ViewGroup.LayoutParams bottomViewlp = new FrameLayout.LayoutParams(1, 1);
		// Added before any box, so the marker is the first child and every box is drawn above it.
		addView(bottomView, bottomViewlp);

		//获取屏幕高度
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		// getRealSize includes system bars such as the navigation bar; getSize, used below API 17,
		// gives only the usable area.
		if (Build.VERSION.SDK_INT >= 17) {
			wm.getDefaultDisplay().getRealSize(point);
		} else {
			wm.getDefaultDisplay().getSize(point);
		}
		mScreenHeight = point.y;

    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 记录最新手指的Xy坐标
		if (MotionEvent.ACTION_MOVE == ev.getAction()) {
			// Stores the finger position in DragView coordinates on the current box before the
			// children see the move.
			if (null != this.currentMoveLayout) {
				this.currentMoveLayout.parentX = ev.getX();
				this.currentMoveLayout.parentY = ev.getY();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setMinHeight(int min) {
        mChildMinHeight = min;
    }

    private void setMinWidth(int min) {
        mChildMinWidth = min;
    }

    /**
     * add view to DragView
     * 
     * @param view 要放在拉伸控件中间的View
     * @param l left起始位置
     * @param t top起始位置
     * @param w 控件宽度(不包括控件外层距离DragView的PADDING)
     * @param h 控件高度(不包括控件外层距离DragView的PADDING)
     * @param r 顺时针旋转角度 ( 如: 90 | 180 | 270 )
     * @param tag 标记
     * @param zoomMode 缩放模式
     * @return 用于处理业务 MoveLayout
     */
    public MoveLayout addDragView(View view, int l, int t, int w, int h, int r, Object tag, MoveLayout.ZoomMode zoomMode, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
		// Converts width and height to right and bottom edges. After the box is added, the list
		// already holds it, so the bottom-marker scan below counts the new box.
		MoveLayout moveLayout = addDragView(view, l, t, l + w, t + h, r, true, false, mChildMinWidth, mChildMinHeight, tag, zoomMode, onMoveLayoutDoubleClickListener);


		int topViewY = 0;
		if (topView != null) {
			FrameLayout.LayoutParams topViewLp = (FrameLayout.LayoutParams) topView.getLayoutParams();
			topViewY = topViewLp.topMargin + topView.getMeasuredHeight();
			if (topViewY < 0) {
				topViewY = 0;
			}
		}

		// Lowest bottom among the top view and all boxes, measured from lp.height.
		int moveLayoutMaxY = topViewY;
		for(MoveLayout ml : mMoveLayoutList){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ml.getLayoutParams();
			int y = lp.topMargin + lp.height;
			if (moveLayoutMaxY < y){
				moveLayoutMaxY = y;
			}
		}
		// 内容区最底部y坐标 + 控件高度的一半
		int moveLayoutCenterY = h / 2 + moveLayoutMaxY;
		// Leaves 40% of a screen below the new box's centre. Example: screen 2000, lowest bottom
		// 400, h 300: 150 + 400 + 800 = 1350, which is under 2000, so the marker goes to 2000.
		int bottomViewTop = moveLayoutCenterY + (int) (mScreenHeight * 0.4f);
		//不足一屏或还没有内容时，底部放在屏幕高度处
		if (bottomViewTop < mScreenHeight || moveLayoutMaxY == 0) {
			bottomViewTop = mScreenHeight;
		}
		MarginLayoutParams bottomViewLp = (MarginLayoutParams) bottomView.getLayoutParams();
		bottomViewLp.topMargin = bottomViewTop;

		//背景适配最底层
		ViewGroup.LayoutParams backgroundLp = backgroupView.getLayoutParams();
		// The background is stretched to the marker so it covers all content.
		backgroundLp.height = bottomViewTop;
		return moveLayout;
    }

    /**
     * add view to DragView
     * 
     * @param view 要放在拉伸控件中间的View
     */
    public MoveLayout addDragView(View view, Object tag, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
        // Uses the view's current laid-out size. A view not yet laid out reports 0, so the box
        // gets only the frame allowance and is then clamped up to the minimum size.
        return addDragView(view, view.getWidth(), view.getHeight(), tag, MoveLayout.ZoomMode.PROPORTION, onMoveLayoutDoubleClickListener);
    }

    /**
     * add view to DragView
     * 
     * @param view 要放在拉伸控件中间的View
     */
    public MoveLayout addDragView(View view, Object tag, MoveLayout.ZoomMode zoomMode, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
        return addDragView(view, view.getWidth(), view.getHeight(), tag, zoomMode, onMoveLayoutDoubleClickListener);
    }
    
    /**
     * add view to DragView
     * 
     * @param view 要放在拉伸控件中间的View
     * @param w 控件宽度(不包括控件外层距离DragView的PADDING)
     * @param h 控件高度(不包括控件外层距离DragView的PADDING)
     */
    public MoveLayout addDragView(View view, int w, int h, Object tag, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
    	return addDragView(view, w, h, tag, MoveLayout.ZoomMode.PROPORTION, onMoveLayoutDoubleClickListener);
    }

    /**
     * add view to DragView
     *
     * @param view 要放在拉伸控件中间的View
     * @param w 控件宽度(不包括控件外层距离DragView的PADDING)
     * @param h 控件高度(不包括控件外层距离DragView的PADDING)
     */
    public MoveLayout addDragView(View view, int w, int h, Object tag, MoveLayout.ZoomMode zoomMode, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
        // The frame around the content is 22dp larger on each axis than the content.
        int deletable = Utils.dp2px(getContext(), 22);//外框额外尺寸 采用dp
        int width = w + deletable;
        int height = h + deletable;

        int topViewY = 0;
        if (topView != null) {
            FrameLayout.LayoutParams topViewLp = (FrameLayout.LayoutParams) topView.getLayoutParams();
            topViewY = topViewLp.topMargin + topView.getMeasuredHeight();
            if (topViewY < 0) {
                topViewY = 0;
            }
        }
        int moveLayoutMaxY = topViewY;
        for(MoveLayout ml : mMoveLayoutList){
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ml.getLayoutParams();
            int y = lp.topMargin + lp.height;
            if (moveLayoutMaxY < y){
                moveLayoutMaxY = y;
            }
        }
        // Centres the box in DragView's current width. Example: width 1080 and a 466px box give l
        // = 540 - 233 = 307. Before layout getWidth() is 0, so l becomes negative.
        int l = getWidth() / 2 - width / 2;
        // The new box starts where the lowest existing box, or the top view, ends.
        int t = moveLayoutMaxY;
        int r = l + width;
        int b = t + height;


        // 内容区最底部y坐标 + 控件高度的一半
        int moveLayoutCenterY = height / 2 + moveLayoutMaxY;
        int bottomViewTop = moveLayoutCenterY + (int) (mScreenHeight * 0.4f);
        //不足一屏或还没有内容时，底部放在屏幕高度处
        if (bottomViewTop < mScreenHeight || moveLayoutMaxY == 0) {
            bottomViewTop = mScreenHeight;
        }
        MarginLayoutParams bottomViewLp = (MarginLayoutParams) bottomView.getLayoutParams();
        bottomViewLp.topMargin = bottomViewTop;
		// The margin is added after the marker is computed, so the marker position does not
		// include it.
		t += mMarginBottom;
		b += mMarginBottom;


		//背景适配最底层
		ViewGroup.LayoutParams backgroundLp = backgroupView.getLayoutParams();
		backgroundLp.height = bottomViewTop;
        // Added with no rotation.
        return addDragView(view, l, t, r, b, 0, true, false, mChildMinWidth, mChildMinHeight, tag, zoomMode, onMoveLayoutDoubleClickListener);
    }

     /**
     *
     * add view to DragView
     * 
     * @param layoutId 要放在拉伸控件中间的LayoutId
     * @param l left起始位置
     * @param t top起始位置
     * @param w right结束位置
     * @param h bottom结束位置
     * @param r 顺时针旋转角度 ( 如: 90 | 180 | 270 )
     * @param minWidth 最小宽度
     * @param minHeight 最小高度
     * @param tag 标记
     * @param zoomMode 缩放类型
     */
    public void addDragView(int layoutId, int l, int t, int w, int h, int r, int minWidth, int minHeight, Object tag, MoveLayout.ZoomMode zoomMode, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
    	// Inflated without a parent, so the root's own layout params are dropped; the
    	// thirteen-argument add gives it MATCH_PARENT.
    	View addView = LayoutInflater.from(mContext).inflate(layoutId, null);
		addDragView(addView, l, t, w, h, r, true, false, minWidth, minHeight, tag, zoomMode, onMoveLayoutDoubleClickListener);
    }

    public MoveLayout addDragView(View addView, int l, int t, int masks, int toys, int r, boolean canChangeSize, boolean canChangeBg, int minWidth, int minHeight, Object tag, MoveLayout.ZoomMode zoomMode, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener){
        // masks and toys act as the right and bottom edges: the box size is their difference from
        // l and t.
        MoveLayout addedLayout = new MoveLayout(mContext);
        if (tag != null) {
            addedLayout.setTag(tag);
        }
        addedLayout.setClickable(true);

		addedLayout.setMinHeight(minHeight);
        addedLayout.setMinWidth(minWidth);

        int w = masks - l;
        int h = toys - t;
        // Example: l 0 and masks 200 with minWidth 300 give a 300px wide box.
        w = w < minWidth ? minWidth : w;
        h = h < minHeight ? minHeight : h;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		// Boxes are placed only by left and top margins inside the FrameLayout.
		layoutParams.setMargins(l, t, 0, 0);
        addedLayout.setLayoutParams(layoutParams);
		addedLayout.setZoomMode(zoomMode);
		View addedContentLayout = LayoutInflater.from(mContext).inflate(R.layout.drag_sub_view, null);
		// The caller's view fills the add_your_view_here container inside the frame (-1 is
		// MATCH_PARENT).
		LinearLayout addYourViewHereView = (LinearLayout)addedContentLayout.findViewById(R.id.add_your_view_here);
	    LinearLayout.LayoutParams addViewLayoutLayoutParams = new LinearLayout.LayoutParams(-1,-1);
	    addYourViewHereView.addView(addView,addViewLayoutLayoutParams);
	    if (canChangeBg) {
		    LinearLayout changeBg = (LinearLayout) addedContentLayout.findViewById(R.id.change_bg);
		    changeBg.setBackgroundResource(R.drawable.background);
	    }
	    // Corner overrides are read only at add time; changing a corner id later does not touch
	    // existing boxes.
	    if (this.cornerLeftTopResId != -1) {
		    ImageView cornerLeftTop = (ImageView) addedContentLayout.findViewById(R.id.corner_left_top);
		    cornerLeftTop.setBackgroundResource(this.cornerLeftTopResId);
	    }
	    if (this.cornerRightTopResId != -1) {
		    ImageView cornerRightTop = (ImageView) addedContentLayout.findViewById(R.id.corner_right_top);
		    cornerRightTop.setBackgroundResource(this.cornerRightTopResId);
	    }
	    if (this.cornerRightBottomResId != -1) {
		    ImageView cornerRightBottom = (ImageView) addedContentLayout.findViewById(R.id.corner_right_bottom);
		    cornerRightBottom.setBackgroundResource(this.cornerRightBottomResId);
	    }
        addedLayout.addView(addedContentLayout);
        addedLayout.setFixedSize(canChangeSize);
        addedLayout.setOnDeleteMoveLayout(this);
        addedLayout.setOnMoveLayoutSelectedListener(this);
        // Post-increment: this box gets the current value, and the next box gets one more.
        addedLayout.setIdentity(mLocalIdentity++);
        addedLayout.setContentView(addView);
        addedLayout.setOnMoveLayoutDoubleClickListener(onMoveLayoutDoubleClickListener);
        DragView.this.addView(addedLayout);
        addedLayout.setRotation(r);
        // The new box becomes current and the old border is hidden; the new box's border is not
        // changed here.
        if (currentMoveLayout != null)
        	currentMoveLayout.setBorderVisiable(false);
        currentMoveLayout = addedLayout;
		mMoveLayoutList.add(addedLayout);
		// Selection listeners fire on add as well as on tap: the registered list first, then the
		// single listener.
		if(!this.onMoveLayoutSelectedListeners.isEmpty()){
			for(MoveLayout.OnMoveLayoutSelectedListener onMoveLayoutSelectedListener : this.onMoveLayoutSelectedListeners){
				onMoveLayoutSelectedListener.onSelected(addedLayout);
			}
		}
		if(this.onMoveLayoutSelectedListener != null){
			this.onMoveLayoutSelectedListener.onSelected(addedLayout);
		}
		setMoveChanged(true);
		// The add listener fires last, after the box is in the list and isMoveChanged is set.
		if (onMoveLayoutAddListener != null) {
			onMoveLayoutAddListener.onAdd();
		}
		return addedLayout;
    }

    /**
     * add view to DragView
     *
     * @param layoutId 要放在拉伸控件中间的LayoutId
     * @param l 起始位置
     * @param t 起始位置
     * @param r 顺时针旋转角度 ( 如: 90 | 180 | 270 )
     * @param w 控件宽度(不包括控件外层距离DragView的PADDING)
     * @param h 控件高度(不包括控件外层距离DragView的PADDING)
     * @param tag 标记
	 * @param zoomMode 缩放模式
     */
    public void addDragView(int layoutId,
    		int l, int t, int w, int h, int r,
    		Object tag, MoveLayout.ZoomMode zoomMode, MoveLayout.OnMoveLayoutDoubleClickListener onMoveLayoutDoubleClickListener) {
    	View addView = LayoutInflater.from(mContext).inflate(layoutId, null);
		addDragView(addView, l, t, w, h,
				r, tag, zoomMode, onMoveLayoutDoubleClickListener);
    }



    @Override
    public void onDeleteMoveLayout(int identity) {
        // A single pass removes every box with the matching identity and finds the lowest bottom
        // among the boxes that remain.
        MoveLayout moveLayout = null;
        int contentHeight = 0;
		for (int i = 0; i < mMoveLayoutList.size(); i++){
			moveLayout = mMoveLayoutList.get(i);
			if (moveLayout.getIdentity() == identity) {
				removeView(moveLayout);
				mMoveLayoutList.remove(i);
				// 移除后下一个元素前移到当前下标
				i--;
				setMoveChanged(true);
			} else {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) moveLayout.getLayoutParams();
				// A box counts only when its laid-out bottom (getHeight(), not lp.height) is below the
				// current contentHeight, and then it replaces the value with that bottom.
				if (contentHeight < lp.topMargin + moveLayout.getHeight()) {
					contentHeight = lp.topMargin + moveLayout.getHeight();
				}
			}
		}
		// Example: remaining bottoms 900 and 1500, margin 100: 1600 is under a screen of 2000, so
		// the marker goes to 2100. With no boxes left, it also goes to 2100.
		contentHeight += mMarginBottom;
		if (contentHeight < mScreenHeight) {
			contentHeight = mScreenHeight + mMarginBottom;
		}
		MarginLayoutParams bottomViewLp = (MarginLayoutParams) bottomView.getLayoutParams();
		bottomViewLp.topMargin = contentHeight;
		//背景适配最底层
		ViewGroup.LayoutParams backgroundLp = backgroupView.getLayoutParams();
		backgroundLp.height = contentHeight;
		// Fires on every call, even when no box had the given identity.
		if (onMoveLayoutDeleteListener != null) {
			onMoveLayoutDeleteListener.onDelete();
		}
        if (mMoveLayoutList.isEmpty()) {
			setMoveChanged(false);
        }
    }

	public int getDragViewBottom() {
    	// Starts from the top view's measured height, without its margin, then takes the lowest
    	// box bottom from lp.height. topView must be set.
    	int height = this.topView.getMeasuredHeight();
		for(MoveLayout ml : mMoveLayoutList){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ml.getLayoutParams();
			int y = lp.topMargin + lp.height;
			if (height < y){
				height = y;
			}
		}
    	return height;
	}

	@Override
	public void onMoveChanged() {
		setMoveChanged(true);
	}

	@Override
	public void removeAllViews(){
		// Removes only the boxes; the marker and any other children stay, and no delete listener
		// fires.
		for(MoveLayout ml : mMoveLayoutList){
			removeView(ml);
		}
		this.mMoveLayoutList.clear();
		//背景适配最底层
		backgroupView.getLayoutParams().height = getHeight();
		((MarginLayoutParams)bottomView.getLayoutParams()).topMargin = getHeight();
	}

	public void deleteDragView(MoveLayout evtLayout) {
		// Same path a box takes when it deletes itself, including the bottom-marker reset.
		this.onDeleteMoveLayout(evtLayout.getIdentity());
	}

	@Override
	public void onSelected(MoveLayout selectedLayout) {
		// 把有选中选择的框都去掉
		for(MoveLayout ml : mMoveLayoutList){
			// Only one border is visible at a time: all are hidden before the selected one is
			// shown.
			ml.setBorderVisiable(false);
		}
		selectedLayout.setBorderVisiable(true);
		currentMoveLayout = selectedLayout;
		if(!this.onMoveLayoutSelectedListeners.isEmpty()){
			for(MoveLayout.OnMoveLayoutSelectedListener onMoveLayoutSelectedListener : this.onMoveLayoutSelectedListeners){
				onMoveLayoutSelectedListener.onSelected(selectedLayout);
				// Runs inside the listener loop, so the box is brought to front once per
				// registered listener and not at all when the list is empty.
				selectedLayout.bringToFront();
			}
		}
		if(this.onMoveLayoutSelectedListener != null){
			this.onMoveLayoutSelectedListener.onSelected(selectedLayout);
		}
	}

	/**
	 * Null until the first box is added or selected.
	 */
	private MoveLayout currentMoveLayout = null;
	public MoveLayout getCurrentMoveLayout() {
		return currentMoveLayout;
	}

	public List<MoveLayout> getMoveLayouts(){
		// Returns the internal list itself; changing it does not add or remove views.
		return mMoveLayoutList;
	}

	public int getMoveLayoutCount(){
		return mMoveLayoutList.size();
	}

	public void setCornerLeftTopResId(int resId) {
		this.cornerLeftTopResId  = resId;
	}

	public void setCornerRightTopResId(int resId) {
		this.cornerRightTopResId  = resId;
	}

	public void setCornerRightBottomResId(int resId) {
		this.cornerRightBottomResId  = resId;
	}

	/**
	 * The single listener is notified after every listener in the list.
	 */
	MoveLayout.OnMoveLayoutSelectedListener onMoveLayoutSelectedListener = null;
	ArrayList<MoveLayout.OnMoveLayoutSelectedListener> onMoveLayoutSelectedListeners = new ArrayList<>();
	public void setOnMoveLayoutSelectedListener(MoveLayout.OnMoveLayoutSelectedListener onMoveLayoutSelectedListener) {
		this.onMoveLayoutSelectedListener = onMoveLayoutSelectedListener;
	}
	public void addOnMoveLayoutSelectedListener(MoveLayout.OnMoveLayoutSelectedListener onMoveLayoutSelectedListener) {
		onMoveLayoutSelectedListeners.add(onMoveLayoutSelectedListener);
	}
	public void removeOnMoveLayoutSelectedListener(MoveLayout.OnMoveLayoutSelectedListener onMoveLayoutSelectedListener) {
		if(onMoveLayoutSelectedListeners.contains(onMoveLayoutSelectedListener)){
			onMoveLayoutSelectedListeners.remove(onMoveLayoutSelectedListener);
		}
	}
	public void removeAllMoveLayoutSelectedListener(){
		onMoveLayoutSelectedListeners.clear();
	}


	/**
	 * Fired at the end of each add.
	 */
	public interface OnMoveLayoutAddListener{
		void onAdd();
	}
	private OnMoveLayoutAddListener onMoveLayoutAddListener = null;
	public void setOnMoveLayoutAddListener(OnMoveLayoutAddListener onMoveLayoutAddListener) {
		this.onMoveLayoutAddListener = onMoveLayoutAddListener;
	}

	public interface OnMoveLayoutDeleteListener{
		void onDelete();
	}
	private OnMoveLayoutDeleteListener onMoveLayoutDeleteListener = null;
	public void setOnMoveLayoutDeleteListener(OnMoveLayoutDeleteListener onMoveLayoutDeleteListener){
		this.onMoveLayoutDeleteListener = onMoveLayoutDeleteListener;
	}

}
