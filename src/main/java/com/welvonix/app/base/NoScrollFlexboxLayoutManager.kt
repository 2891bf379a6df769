package com.welvonix.app.base

import android.content.Context
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * 不可滚动的FlexboxLayoutManager
 * 用于嵌套在列表项中的RecyclerView，按行换行排列，滚动交给外层列表
 */
class NoScrollFlexboxLayoutManager(context: Context) : FlexboxLayoutManager(context) {

    override fun canScrollVertically(): Boolean = false

    override fun canScrollHorizontally(): Boolean = false
}
