/*
 * Rounds a video view's corners by giving it a full-size rectangle outline. The radius comes from
 * the component's dp value, converted to pixels on each outline request.
 */
package com.welvonix.app.ui.home

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.welvonix.app.entity.home.ComponentEntity
import com.welvonix.app.utils.DisplayUtil

/**
 * 视频组件圆角裁剪
 */
internal class VideoComponentOutline(
    private val component: ComponentEntity,
    private val fragment: DiscoveryFragment
) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val w = view.width
        val h = view.height
        // A radius of null becomes 0, so the video keeps square corners.
        val r = component.out_radius ?: 0
        outline.setRoundRect(0, 0, w, h, DisplayUtil.dpToPx(r, fragment.requireContext()).toFloat())
    }
}
