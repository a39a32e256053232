// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.constant): SpinnerStyle as
// an alias of the served 2.0.5 class (same constant names).
package com.scwang.smartrefresh.layout.constant

typealias SpinnerStyle = com.scwang.smart.refresh.layout.constant.SpinnerStyle
