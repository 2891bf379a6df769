/*
 * Full-screen image pager that reads a Uri list and a start index from the launching Intent extras
 * "image_list" and "current_position", shows them through ImageViewerAdapter in a ViewPager2, and
 * keeps a "n / total" text indicator matched to the selected page. onCreate must fill imageList
 * and currentPosition before calling setupViews, because the adapter and the indicator both read
 * those fields.
 */
package com.welvonix.app.ui.viewer

import android.net.Uri
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.welvonix.app.R
import com.welvonix.app.adapter.ImageViewerAdapter
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityImageViewerBinding

class ImageViewerActivity : BaseActivity() {
    private val binding by lazy { ActivityImageViewerBinding.inflate(layoutInflater) }
    private var imageList: List<Uri> = emptyList()
    private var currentPosition: Int = 0
    private var adapter: ImageViewerAdapter? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.black)
            .navigationBarDarkIcon(false)
            .init()

        // A missing extra falls back to an empty list, so the pager has no pages and the indicator
        // reads "1 / 0".
        imageList = intent.getParcelableArrayListExtra<Uri>("image_list") ?: emptyList()
        currentPosition = intent.getIntExtra("current_position", 0)

        setupViews()
    }

    private fun setupViews() {
        adapter = ImageViewerAdapter(imageList)
        binding.viewPager.adapter = adapter
        // Passing false jumps straight to the requested index without a smooth-scroll animation.
        binding.viewPager.setCurrentItem(currentPosition, false)

        // The page callback is registered after setCurrentItem, so the first selection never
        // reaches it and the indicator has to be set once by hand here.
        updateIndicator(currentPosition)
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateIndicator(position)
            }
        })

        binding.btnClose.setOnClickListener {
            finish()
        }
    }

    private fun updateIndicator(position: Int) {
        // position is zero-based, so the third of five images shows "3 / 5".
        binding.tvIndicator.text = "${position + 1} / ${imageList.size}"
    }
}
