/*
 * Defers data loading in a fragment until it first becomes visible to the user, and reports later
 * visibility changes to subclasses. Visibility can arrive through setUserVisibleHint, or through
 * onViewCreated if the hint is already true when the view is built. Both paths clear isFirstEnter,
 * so onFragmentFirstVisible, and with it loadData, fires once until onDestroy resets the flags.
 * The inflated root view is cached and returned again from later onCreateView calls. Subclasses
 * supply the layout id and the initView, initData, initListener and loadData hooks, which
 * onViewCreated runs in that order.
 */
package com.landarix.mprinter.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public abstract class LazyLoadFragment extends BaseFragment {

    /**
     * 首次显示标志
     */
    private boolean isFirstEnter = true;


    /**
     * 视图重用标志
     */
    private boolean isReuseView = true;

    /**
     * 当前Fragment是否对用户可见
     */
    private boolean isFragmentVisible;

    /**
     * Cached layout tree that outlives the fragment's view, so a recreated view can reuse it; it
     * is cleared only in onDestroy.
     */
    private View rootView;

    protected Context context;
    public Activity mActivity;

    /**
     * 通过该方法提供的布局，加载View
     *
     * @return 布局的资源ID
     */
    protected abstract int provideContentViewId();

    /**
     * 添加监听事件
     */
    protected void initListener() {
    }

    /**
     * 在此初始化View 对象
     */
    protected abstract void initView(View view);

    /**
     * 初始化界面数据
     */
    protected abstract void initData();

    /**
     * 在此处请求数据
     */
    protected abstract void loadData();

    /**
     * 可见状态变化时，处理首次显示和可见切换
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first-visible callback runs before the visible(true) callback, so subclasses always
        // see them in that order.
        if (isFirstEnter && isVisibleToUser) {
            isFirstEnter = false;
            onFragmentFirstVisible();
        }

        if (isVisibleToUser) {
            isFragmentVisible = true;
            onFragmentVisibleChange(true);
            return;
        }

        // A false hint reports a change only when the fragment was marked visible, so repeated
        // false hints, or one on a never-shown fragment, produce no callback.
        if (isFragmentVisible) {
            isFragmentVisible = false;
            onFragmentVisibleChange(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host context to be an Activity; any other context throws
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    @SuppressLint("ObsoleteSdkInt")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The call is process-wide and must come before any WebView is created, so it runs before
        // the layout, which may hold one, is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        // Remote WebView debugging is switched on only when the application is built as
        // debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // A View can have only one parent, so a reused tree is detached from its old container
        // before being handed back for re-attachment.
        if (rootView == null) {
            rootView = inflater.inflate(provideContentViewId(), container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // rootView is null here only if onCreateView was overridden without setting it; the
        // created view is then adopted.
        if (rootView == null) {
            rootView = view;
        }
        super.onViewCreated(isReuseView ? rootView : view, savedInstanceState);
        // These hooks run on every view creation, including one that reuses the cached tree, so
        // they must tolerate running again on initialised views.
        initView(rootView);
        initData();
        initListener();
        // Covers a fragment that is already visible when its view is created; the isFirstEnter
        // check keeps loadData from running twice if setUserVisibleHint already fired it.
        if (getUserVisibleHint()) {
            if (isFirstEnter) {
                isFirstEnter = false;
                onFragmentFirstVisible();
            }
            isFragmentVisible = true;
            onFragmentVisibleChange(true);
        }
    }

    /**
     * 第一次显示Fragment
     * 加载显示数据
     */
    protected void onFragmentFirstVisible() {
        // Subclasses that override this without calling super skip loadData.
        loadData();
    }

    /**
     * 设置是否使用view的复用，默认开启
     *
     * @param isReuse 是否对view做重用操作
     */
    protected void setReuseView(boolean isReuse) {
        isReuseView = isReuse;
    }

    /**
     * 定义一个方法，提供Fragment是显示还是隐藏的标志
     *
     * @return true or false
     */
    protected boolean isFragmentVisible() {
        return isFragmentVisible;
    }

    /**
     * fragment 是否对用户可见
     *
     * @param isVisible true 可见切换
     */
    protected void onFragmentVisibleChange(boolean isVisible) {

    }

    /**
     * 重置状态标志
     */
    private void resetView() {
        // Restores the defaults, including isReuseView, so a setReuseView(false) choice does not
        // survive onDestroy.
        isFirstEnter = true;
        isReuseView = true;
        isFragmentVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetView();
        // Dropping the cache makes the next onCreateView inflate a fresh layout.
        rootView = null;
    }
}
