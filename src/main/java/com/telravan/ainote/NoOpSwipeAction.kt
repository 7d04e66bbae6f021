package com.telravan.ainote

// 空的滑动操作回调
val noOpSwipeAction: () -> Unit = {}
