package com.welvonix.app.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2

/**
 * 图片轮播组件
 *
 * ViewPager2 + SwiperAdapter 实现循环滑动，支持自动轮播与图片点击回调。
 */
class SwiperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val viewPager = ViewPager2(context)
    private var images: List<String> = emptyList()
    private var onItemClickListener: ((Int) -> Unit)? = null
    private var paused = false

    /** 自动轮播间隔（毫秒） */
    var autoPlayInterval: Long = 3000L

    /** 是否自动轮播 */
    var autoPlay: Boolean = false
        set(value) {
            field = value
            if (value) scheduleNext() else stopAutoPlay()
        }

    private val autoPlayRunnable = Runnable {
        if (images.size > 1) {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
        scheduleNext()
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                // A manual swipe restarts the interval, so the next page does not follow at once.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoPlay()
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    scheduleNext()
                }
            }
        })
    }

    /** 图片点击回调，参数为图片下标 */
    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClickListener = listener
    }

    /** 设置图片地址列表 */
    fun setData(images: List<String>) {
        this.images = images
        viewPager.adapter = SwiperAdapter(context, images) { position ->
            onItemClickListener?.invoke(position)
        }
        // The adapter reports Int.MAX_VALUE items; starting near the middle, on the first image,
        // lets the user swipe both ways.
        if (images.isNotEmpty()) {
            val middle = Int.MAX_VALUE / 2
            viewPager.setCurrentItem(middle - middle % images.size, false)
        }
        scheduleNext()
    }

    /** 暂停自动轮播 */
    fun pauseAutoPlay() {
        paused = true
        stopAutoPlay()
    }

    /** 恢复自动轮播 */
    fun resumeAutoPlay() {
        paused = false
        scheduleNext()
    }

    private fun scheduleNext() {
        removeCallbacks(autoPlayRunnable)
        if (autoPlay && !paused && images.size > 1 && isAttachedToWindow) {
            postDelayed(autoPlayRunnable, autoPlayInterval)
        }
    }

    private fun stopAutoPlay() {
        removeCallbacks(autoPlayRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleNext()
    }

    override fun onDetachedFromWindow() {
        stopAutoPlay()
        super.onDetachedFromWindow()
    }
}
