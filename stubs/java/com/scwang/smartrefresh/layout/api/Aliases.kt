// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.api): the 1.x names of the
// layout interface and the default header/footer creators, as aliases of the served 2.0.5 types.
package com.scwang.smartrefresh.layout.api

typealias RefreshLayout = com.scwang.smart.refresh.layout.api.RefreshLayout
typealias DefaultRefreshHeaderCreator = com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
typealias DefaultRefreshFooterCreator = com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
