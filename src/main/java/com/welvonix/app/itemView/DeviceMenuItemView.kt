/*
 * Renders one device menu entry in either icon mode or PAG mode, chosen on every bind. Icon mode
 * stacks a default and an active image and shows one by alpha, calling Glide only when a layer's
 * URL differs from the one it last loaded. PAG mode hides the icons and plays one animation at a
 * time through a job on itemScope, tracked by pagJob and currentPagUrl. onRelease cancels that
 * work and forgets the cached URLs, so the next bind starts fresh.
 */
package com.welvonix.app.itemView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.databinding.ItemDeviceMenuBinding
import com.welvonix.app.utils.DevicePagPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.libpag.PAGView

/**
 * 设备操作列表单项：默认图标 + 激活态图标切换（双层 alpha）+ loading 遮罩（圆弧 loading）+ PAG 动画。
 * 图标加载使用 Glide。
 */
class DeviceMenuItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * attachToRoot is true, so the layout's views become children of this LinearLayout.
     */
    private val binding = ItemDeviceMenuBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    /**
     * With a SupervisorJob, a failed PAG job does not cancel the scope, so later playPag calls can
     * still launch.
     */
    private val itemScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pagJob: Job? = null
    private var currentPagUrl: String? = null   // 当前正在播放/绑定的 PAG URL，避免重复播放
    /**
     * Last URL loaded into each layer; null means the layer was cleared or released, so the next
     * non-blank URL loads again.
     */
    private var currentDefaultUrl: String? = null
    private var currentActiveUrl: String? = null
    /**
     * Loaded on the first loading call and reused afterwards.
     */
    private var loadingAnimation: Animation? = null

    val pagView: PAGView
        get() = binding.pagOverlay

    /**
     * The no-argument form asks whether anything is playing. Example: with currentPagUrl "a" and
     * the overlay visible, "a" gives true and "b" gives false; a hidden overlay gives false for
     * both.
     */
    fun isPagPlaying(url: String? = currentPagUrl): Boolean =
        !url.isNullOrBlank() && url == currentPagUrl && binding.pagOverlay.isVisible

    /**
     * @param title 设备名
     * @param defaultImageUrl 未开启时显示的默认图标 URL（可空）
     * @param activeImageUrl 开启时显示的激活图标 URL（可空，为空则不切换）
     * @param isOn 是否开启（用于双层 alpha 切换默认/激活图标）
     * @param isPagRunning 设为 true 时隐藏图标，走 [playPag] 流程；为 false 时停止 PAG、显示图标
     * @param pagUrl 仅 [isPagRunning] 为 true 时生效；非空则播放该 PAG
     * @param isLoading 是否显示 loading 层
     */
    fun bind(
        title: String,
        defaultImageUrl: String? = null,
        activeImageUrl: String? = null,
        isOn: Boolean = false,
        isPagRunning: Boolean = false,
        pagUrl: String? = null,
        isLoading: Boolean = false
    ) {
        binding.deviceName.text = title
        binding.iconBox.setBackgroundResource(
            if (isOn) R.drawable.device_menu_icon_box_on else R.drawable.device_menu_icon_box_off
        )
        setLoading(isLoading, isOn)
        // A true isPagRunning with a blank pagUrl falls through to icon mode.
        if (isPagRunning && !pagUrl.isNullOrBlank()) {
            binding.iconWrap.isGone = true
            // Skips a restart when the same animation is already showing.
            if (!isPagPlaying(pagUrl)) playPag(pagUrl)
        } else {
            if (isPagPlaying()) stopPag()
            binding.iconWrap.isVisible = true
            bindIcons(defaultImageUrl, activeImageUrl, isOn)
        }
    }

    /** 双层图标：默认 / 激活 alpha 切换，避免多态闪烁；仅在 URL 变化时用 Glide 加载 */
    private fun bindIcons(defaultUrl: String?, activeUrl: String?, isOn: Boolean) {
        val hasDefault = !defaultUrl.isNullOrBlank()
        val hasActive = !activeUrl.isNullOrBlank()
        binding.ivIconDefault.isVisible = hasDefault
        binding.ivIconActive.isVisible = hasActive
        // An unchanged URL makes no new Glide request, so rebinding the same data does not reload
        // the icon.
        if (hasDefault && defaultUrl != currentDefaultUrl) {
            currentDefaultUrl = defaultUrl
            loadIcon(binding.ivIconDefault, defaultUrl)
        } else if (!hasDefault) {
            currentDefaultUrl = null
            Glide.with(this).clear(binding.ivIconDefault)
            binding.ivIconDefault.setImageDrawable(null)
        }
        if (hasActive && activeUrl != currentActiveUrl) {
            currentActiveUrl = activeUrl
            loadIcon(binding.ivIconActive, activeUrl)
        } else if (!hasActive) {
            currentActiveUrl = null
            Glide.with(this).clear(binding.ivIconActive)
            binding.ivIconActive.setImageDrawable(null)
        }
        // Example: isOn true with no active URL leaves the default icon at alpha 1; only isOn true
        // plus an active URL shows the active layer.
        val showActive = isOn && hasActive
        binding.ivIconDefault.alpha = if (showActive) 0f else 1f
        binding.ivIconActive.alpha = if (showActive) 1f else 0f
    }

    private fun loadIcon(imageView: ImageView, url: String?) {
        if (url.isNullOrBlank()) return
        // dontAnimate stops Glide fading the image in when it loads.
        Glide.with(this)
            .load(url)
            .dontAnimate()
            .into(imageView)
    }

    /**
     * 设置并播放指定的 PAG 动画；当前正在运行同一 url 时不再重复播放。
     */
    fun playPag(url: String) {
        // Because isPagPlaying also needs a visible overlay, the same URL with a hidden overlay
        // plays again.
        if (isPagPlaying(url)) return
        currentPagUrl = url
        binding.iconWrap.isGone = true
        // Cancelling first keeps at most one play job per item.
        pagJob?.cancel()
        pagJob = itemScope.launch {
            DevicePagPlayer.play(binding.pagOverlay, url)
        }
    }

    fun stopPag() {
        pagJob?.cancel()
        pagJob = null
        // Cleared so a later playPag with the same URL is not skipped.
        currentPagUrl = null
        DevicePagPlayer.stop(binding.pagOverlay)
        binding.iconWrap.isVisible = true
    }

    fun setLoading(loading: Boolean, isOn: Boolean) {
        // The background follows isOn even when the overlay is being hidden.
        binding.loadingOverlay.setBackgroundResource(
            if (isOn) R.drawable.device_menu_loading_overlay_on else R.drawable.device_menu_loading_overlay_off
        )
        if (loading) {
            binding.loadingOverlay.isVisible = true
            if (loadingAnimation == null) {
                loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.device_menu_loading_rotate)
            }
            // Runs on every call with loading true, restarting the rotation.
            binding.ivLoadingArc.startAnimation(loadingAnimation)
        } else {
            binding.loadingOverlay.isGone = true
            binding.ivLoadingArc.clearAnimation()
        }
    }

    /** 释放：取消协程、停止 loading 动画、停止 PAG、Glide 清理 */
    fun onRelease() {
        pagJob?.cancel()
        binding.ivLoadingArc.clearAnimation()
        DevicePagPlayer.stop(binding.pagOverlay)
        Glide.with(this).clear(binding.ivIconDefault)
        Glide.with(this).clear(binding.ivIconActive)
        // Forgotten, so a later bind with the same URLs loads and plays them again.
        currentPagUrl = null
        currentDefaultUrl = null
        currentActiveUrl = null
    }

    /**
     * Dims the item to 0.6 while pressed and restores 1 on release or cancel; the event still goes
     * to super so clicks work.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled) return super.onTouchEvent(event)
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                alpha = 0.6f
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                alpha = 1f
            }
        }
        return super.onTouchEvent(event)
    }
}
