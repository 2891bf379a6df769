package com.welvonix.app.utils

import android.content.Context

/**
 * 屏幕尺寸与单位换算
 */
object DisplayUtil {

    /**
     * dp 转 px（四舍五入）
     */
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    fun dpToPx(dp: Float, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * dp 转 px，参数顺序为 (context, dp)
     */
    fun dp2px(context: Context, dp: Int): Int = dpToPx(dp.toFloat(), context)

    fun dp2px(context: Context, dp: Float): Int = dpToPx(dp, context)

    /**
     * px 转 dp（四舍五入）
     */
    fun pxToDp(px: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (px / density + 0.5f).toInt()
    }

    /**
     * 屏幕宽度（px）
     */
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * 状态栏高度（px），取不到时为 0
     */
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
