/*
 * Builds a home page from a server-described list of components and keeps it in step with the
 * fragment's visibility. getPageInfo fetches a PageEntity into pageInfo, and loadDynamicComponents
 * then rebuilds homeContentContainer from it. Each component is sent by type_id to a builder that
 * creates a swiper, an image row, a three-image mixed block or a video player. Component heights
 * are scaled from a 375-unit design width, and every four-value spacing list is read in top,
 * right, bottom, left order. Swipers and ExoPlayer views are direct children of the container, so
 * pausing and releasing work by scanning those children, and players have to be released before
 * the children are removed.
 */
package com.welvonix.app.ui.home

import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.components.SwiperView
import com.welvonix.app.databinding.FragmentHomeBinding
import com.welvonix.app.entity.home.ComponentEntity
import com.welvonix.app.entity.home.DataEntity
import com.welvonix.app.entity.home.PageEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.DisplayUtil
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.WeChatLoginManager
import com.scwang.smart.refresh.header.ClassicsHeader
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import kotlinx.coroutines.launch

class DiscoveryFragment : BaseFragment() {

    /**
     * Fixed route string handed out through the getRoutePath override below; it does not depend on
     * pageInfo.
     */
    private val routePath = "/pages/tabbar/home/index"  // 页面路由 URL
    // 重写路由路径获取方法
    override fun getRoutePath(): String = routePath


    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter asserts non-null, so
     * code that may run after the view is gone, such as the finally block in getPageInfo, has to
     * use _binding with safe calls instead.
     */
    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!

    // 组件数据
    private var pageInfo: PageEntity = PageEntity(null, null, null, null, null)
    /**
     * Token seen at the last visibility check. onFragmentVisible compares it with
     * CommonUtil.getToken() to decide whether to fetch again. pageInfo above starts with every
     * field null, so the first render shows the default background colour, no background image, an
     * empty title, zero padding and no components.
     */
    private var token = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The refresh listener is installed before the first render. setupViews here draws the
        // still-empty pageInfo, and real data arrives later through getPageInfo, which
        // onFragmentVisible or a pull triggers.
        setupRefreshLayout()
        setupViews()

    }

    /**
     * 设置刷新布局
     */
    private fun setupRefreshLayout() {
        // Pull-to-refresh only: load-more is off and the header hides its last-update time. Each
        // pull calls getPageInfo, whose finally block ends the refresh animation whether the
        // request succeeded or failed.
        binding.swipeRefresh.apply {
            // 配置加载更多
            setEnableLoadMore(false)                 // 禁用加载更多

            // 使用经典 Header
            val header = ClassicsHeader(requireContext())
            header.setEnableLastTime(false)

            setRefreshHeader(header)

            // 可设置下拉刷新监听
            setOnRefreshListener {
                getPageInfo()
            }
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // Fetches in two cases. If the token is unchanged, it fetches only when no components are
        // loaded yet, for example after an earlier failed request. If the token differs from the
        // stored one, it stores the new token and always fetches. A page that is already loaded
        // under the same token is not requested again on each visit.
        if (token == CommonUtil.getToken()) {
            if ((pageInfo.components ?: emptyList()).isEmpty()) {
                token = CommonUtil.getToken()
                getPageInfo()
            }
        } else {
            token = CommonUtil.getToken()
            getPageInfo()
        }

        // 当 Fragment 可见时，恢复所有 Swiper 的自动轮播
        resumeAllSwipers()
    }

    /**
     * Swipers and videos are only paused here, not released, so they keep their state.
     * onFragmentVisible resumes swipers but not videos, which stay paused until played again
     * through their controls.
     */
    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        // 当 Fragment 不可见时，暂停所有 Swiper 的自动轮播
        pauseAllSwipers()

        // 暂停所有视频播放
        pauseAllVideos()
    }

    /**
     * 获取页面信息
     */
    fun getPageInfo() {
        // The request parameters are fixed, so every visibility-triggered load and every pull
        // sends the same map.
        val params = mapOf("pid" to 11)

        // Runs in lifecycleScope, so the coroutine is cancelled with the fragment's lifecycle.
        // Overlapping calls, such as a pull during a visibility-triggered load, each replace
        // pageInfo and rebuild the views when they finish.
        lifecycleScope.launch {
            try {

                val data = ApiService.pageInfo(requireContext(), params)
                // 请求成功，处理 data
                Log.d("API_SUCCESS", "请求成功: $data")

                // pageInfo is replaced as a whole before the rebuild. Because setupViews runs
                // inside this try, an exception while building views, such as a colour string that
                // toColorInt cannot parse, is caught and logged by the handlers below.
                pageInfo = data

                setupViews()

            } catch (e: Api.HttpException) {
                // 处理 HTTP 错误（如 404, 500）
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                // 处理其他异常（网络错误等）
                Log.e("API_ERROR", "请求失败", e)
            } finally {
                // 无论成功或失败都会执行这里（在协程作用域内）
                _binding?.swipeRefresh?.finishRefresh()
            }
        }
    }

    /**
     * 设置视图
     */
    private fun setupViews() {
        // 根据组件动态加载
        loadDynamicComponents()
    }

    /**
     * 根据组件动态加载组件
     */
    private fun loadDynamicComponents() {
        // 设置背景
        binding.root.setBackgroundColor(
            if ((pageInfo.bg_color ?: "").isEmpty()) requireContext().getColor(R.color.backgroundWhite)
            else (pageInfo.bg_color ?: "").toColorInt()
        )
        // 设置头部
        binding.llHeader.setBackgroundColor(
            if ((pageInfo.bg_color ?: "").isEmpty()) requireContext().getColor(R.color.backgroundWhite)
            else (pageInfo.bg_color ?: "").toColorInt()
        )
        // 设置背景图片
        if ((pageInfo.bg_image ?: "").length > 0) {
            // A non-empty bg_image is stretched to the view's bounds with FIT_XY. Glide.with(this)
            // ties the load to the fragment's lifecycle.
            binding.ivBg.visibility = View.VISIBLE
            binding.ivBg.scaleType = ImageView.ScaleType.FIT_XY
            Glide.with(this)
                .load(pageInfo.bg_image)
                .into(binding.ivBg)
        } else {
            // Hidden whenever bg_image is null or empty, so an image from an earlier page is not
            // shown after a reload with no image.
            binding.ivBg.visibility = View.GONE
        }
        // 设置标题
        binding.tvTitle.text = pageInfo.title ?: ""

        // 设置内边距 index3 left index0 top index1 right index2 bottom
        val padding = pageInfo.padding ?: emptyList()
        // The page padding list is top, right, bottom, left, but setPadding takes left, top,
        // right, bottom, hence the index shuffle. With [10, 20, 30, 40] the padding is left 40,
        // top 10, right 20 and bottom 30 dp. With [10, 20] it is top 10 and right 20, and bottom
        // and left fall back to 0.
        binding.homeContentContainer.setPadding(
            if (padding.size >= 4) DisplayUtil.dpToPx(padding[3], requireContext()) else 0,
            if (padding.size >= 1) DisplayUtil.dpToPx(padding[0], requireContext()) else 0,
            if (padding.size >= 2) DisplayUtil.dpToPx(padding[1], requireContext()) else 0,
            if (padding.size >= 3) DisplayUtil.dpToPx(padding[2], requireContext()) else 0
        )

        // 释放所有现有播放器（避免内存泄漏）
        releaseAllPlayers()

        // 清空之前的内容
        binding.homeContentContainer.removeAllViews()

        // 动态添加组件
        (pageInfo.components ?: emptyList()).forEach { component ->
            Log.d("addComponent", "type_id: ${component.type_id}")
            // A null type_id becomes 0. Only the listed ids build anything, so any other id is
            // skipped silently and the component adds no view. Components are appended in list
            // order, so their vertical order matches data_list order from the server.
            when (component.type_id ?: 0) {
                11 -> addSwiperComponent(component)
                21, 22, 23 -> addImageGridComponent(component)
                31 -> addMixedLayoutLeftComponent(component)
                32 -> addMixedLayoutRightComponent(component)
                51 -> addVideoComponent(component)
            }
        }
    }

    /**
     * 添加滑动图片组件
     */
    private fun addSwiperComponent(component: ComponentEntity) {
        // 设置高度
        Log.d("addSwiperComponent", "component: $component")
        // Scales the design height by screen width over 375. For a 1080 px wide screen and height
        // 150 that gives 1080 / 375 × 150 = 432 px, truncated to Int below. A null height yields a
        // zero-height view.
        val height = DisplayUtil.getScreenWidth(requireContext()) / 375f * (component.height ?: 0)
        Log.d("addSwiperComponent", "height: ${DisplayUtil.getScreenWidth(requireContext())}")
        Log.d("addSwiperComponent", "height: ${DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(requireContext()), requireContext())}")
        Log.d("addSwiperComponent", "height: $height")
        // The swiper is configured before its data is checked. If the check further down finds no
        // items, this instance is simply dropped and never attached.
        val swiperView = SwiperView(requireContext()).apply {
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height.toInt(),
            )
            // 设置外边距
            val outMargin = component.out_margin ?: emptyList()
            // out_margin is read as top, right, bottom, left. marginStart and marginEnd follow
            // layout direction, so in a right-to-left layout the second and fourth values swap
            // sides.
            lp.topMargin = if (outMargin.size >= 1) DisplayUtil.dpToPx(outMargin[0], requireContext()) else 0  // 外边距top
            lp.marginEnd = if (outMargin.size >= 2) DisplayUtil.dpToPx(outMargin[1], requireContext()) else 0  // 外边距right
            lp.bottomMargin = if (outMargin.size >= 3) DisplayUtil.dpToPx(outMargin[2], requireContext()) else 0  // 外边距bottom
            lp.marginStart = if (outMargin.size >= 4) DisplayUtil.dpToPx(outMargin[3], requireContext()) else 0  // 外边距left
            layoutParams = lp

            // 设置背景色
            if ((component.bg_color ?: "").length > 0) {
                // Reached only for a non-empty bg_color, so toColorInt always gets a string. A
                // string it cannot parse throws, and that ends the whole rebuild.
                setBackgroundColor(
                    component.bg_color?.toColorInt()
                        ?: Color.WHITE// 转换 #FFFFFF 为 Int
                )
            }
            // 设置圆角
            outlineProvider = object : ViewOutlineProvider() {
                // The radius is recomputed from out_radius on every outline request and uses the
                // view's current size. Together with clipToOutline below, this clips the swiper's
                // content to the rounded rectangle.
                override fun getOutline(view: View, outline: Outline) {
                    val radius = DisplayUtil.dpToPx(component.out_radius ?: 0, requireContext()).toFloat()
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            // Same top, right, bottom, left order as out_margin, remapped into setPadding's
            // left-first argument order.
            val outerPadding = component.out_padding ?: emptyList()
            setPadding(
                if (outerPadding.size >= 4) DisplayUtil.dpToPx(outerPadding[3], requireContext()) else 0,
                if (outerPadding.size >= 1) DisplayUtil.dpToPx(outerPadding[0], requireContext()) else 0,
                if (outerPadding.size >= 2) DisplayUtil.dpToPx(outerPadding[1], requireContext()) else 0,
                if (outerPadding.size >= 3) DisplayUtil.dpToPx(outerPadding[2], requireContext()) else 0
            )
            // Without this flag the outline would only shape the shadow, and the images would draw
            // square corners.
            clipToOutline = true

            // 设置自动轮播间隔（单位：毫秒）
            autoPlayInterval = 3000L

            // 启动自动轮播
            autoPlay = true
            // 设置点击监听
            setOnItemClickListener { position ->
                onItemClick((component.data_list ?: emptyList())[position])
            }
        }

        // 设置数据
        val imageUrls = (component.data_list ?: emptyList()).map { data ->
            data.cover ?: ""
        }
        // With no data_list entries the swiper is never added, so the component takes no space on
        // the page.
        if (imageUrls.isEmpty()) {
            return
        }
        // imageUrls is mapped one-to-one from data_list, with a null cover becoming an empty
        // string. A clicked position therefore indexes the same DataEntity in the click listener
        // above.
        swiperView.setData(imageUrls)

        binding.homeContentContainer.addView(swiperView)
    }

    /**
     * 添加图片网格组件
     */
    private fun addImageGridComponent(component: ComponentEntity) {
        // 设置高度
        val height = DisplayUtil.getScreenWidth(requireContext()) / 375f * (component.height ?: 0)

        // 创建水平布局容器
        val gridLayout = LinearLayout(requireContext()).apply {
            // Same width-relative height and top, right, bottom, left margin rules as the swiper.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height.toInt()
            ).apply {
                // 设置外边距
                val outMargin = component.out_margin ?: emptyList()
                topMargin = if (outMargin.size >= 1) DisplayUtil.dpToPx(outMargin[0], requireContext()) else 0  // 外边距top
                marginEnd = if (outMargin.size >= 2) DisplayUtil.dpToPx(outMargin[1], requireContext()) else 0  // 外边距right
                bottomMargin = if (outMargin.size >= 3) DisplayUtil.dpToPx(outMargin[2], requireContext()) else 0  // 外边距bottom
                marginStart = if (outMargin.size >= 4) DisplayUtil.dpToPx(outMargin[3], requireContext()) else 0  // 外边距left
            }

            // Items are placed side by side, and their widths come from the weights set below.
            orientation = LinearLayout.HORIZONTAL

            // 设置背景色
            if ((component.bg_color ?: "").length > 0) {
                // The bg_color guard keeps toColorInt from ever seeing an empty string.
                setBackgroundColor(
                    (component.bg_color ?: "").toColorInt() // 转换 #FFFFFF 为 Int
                )
            }
            // 设置内边距
            val outPadding = component.out_padding ?: emptyList()
            // This inner padding narrows the area that the weighted images share.
            setPadding(
                if (outPadding.size >= 4) DisplayUtil.dpToPx(outPadding[3], requireContext()) else 0,  // 内边距left
                if (outPadding.size >= 1) DisplayUtil.dpToPx(outPadding[0], requireContext()) else 0,  // 内边距top
                if (outPadding.size >= 2) DisplayUtil.dpToPx(outPadding[1], requireContext()) else 0,  // 内边距right
                if (outPadding.size >= 3) DisplayUtil.dpToPx(outPadding[2], requireContext()) else 0   // 内边距bottom
            )

            // 裁剪圆角
            outlineProvider = object : ViewOutlineProvider() {
                // The outline is rebuilt from out_radius each time it is requested, and
                // clipToOutline applies it to the children.
                override fun getOutline(view: View, outline: Outline) {
                    val radius = DisplayUtil.dpToPx(component.out_radius ?: 0, requireContext()).toFloat()
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
        }

        // 获取数据列表
        val imageDataList = component.data_list ?: emptyList()
        // An empty data_list returns before attaching, so the configured row is dropped and takes
        // no space.
        if (imageDataList.isEmpty()) {
            return
        }

        // 根据数据动态创建图片视图
        imageDataList.forEachIndexed { index, data ->
            // 添加分隔符（item_span）
            if (index > 0) {
                // 获取间距数值
                val spacing = DisplayUtil.dp2px(requireContext(), component.item_span ?: 0)
                // A separator goes only before the second and later items, so n images get n − 1
                // gaps. Three items give image, gap, image, gap, image. Its width comes from
                // item_span through DisplayUtil.dp2px.
                val separator = View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        spacing,  // 间距宽度
                        ViewGroup.LayoutParams.MATCH_PARENT    // 高度充满父容器
                    )
                }
                gridLayout.addView(separator)
            }

            // 创建图片视图
            val imageView = ImageView(requireContext()).apply {
                // Width 0 with weight 1 makes every image share equally what the fixed separators
                // leave. For 300 px of inner width and a 10 px span with three items, each image
                // gets (300 − 20) / 3 ≈ 93 px.
                layoutParams = LinearLayout.LayoutParams(
                    0,  // 宽度设为 0，通过 weight 控制
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    weight = 1f  // 设置权重均分
                }
                // FIT_XY stretches each cover to fill its cell, ignoring aspect ratio.
                scaleType = ImageView.ScaleType.FIT_XY
                // 设置点击监听
                setOnClickListener {
                    // 在这里跳转
                    onItemClick(data)
                }
            }

            // 设置图片资源
            // 使用 Glide 加载图片
            Glide.with(this@DiscoveryFragment)
                .load(data.cover ?: "")  // 直接传 URL（String）
                .placeholder(R.color.imageGray)                // 加载中占位图
                .error(R.color.imageGray)                 // 加载失败图
                .into(imageView)

            // Images and separators are added in data_list order, so the left-to-right order
            // matches the list.
            gridLayout.addView(imageView)
        }

        // The row is attached only after all its children exist.
        binding.homeContentContainer.addView(gridLayout)
    }

    /**
     * 添加混合布局组件 模块(左)
     */
    private fun addMixedLayoutLeftComponent(component: ComponentEntity) {
        // The layout shows three items; with fewer it renders nothing, like an unknown type.
        if ((component.data_list?.size ?: 0) < 3) return
        // 设置高度
        val height = DisplayUtil.getScreenWidth(requireContext()) / 375f * (component.height ?: 0)

        // 创建水平布局容器
        val gridLayout = LinearLayout(requireContext()).apply {
            // Outer box: same scaled height, margin, padding and rounded clipping as the image
            // grid.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height.toInt()
            ).apply {
                // 设置外边距
                val outMargin = component.out_margin ?: emptyList()
                topMargin = if (outMargin.size >= 1) DisplayUtil.dpToPx(outMargin[0], requireContext()) else 0  // 外边距top
                marginEnd = if (outMargin.size >= 2) DisplayUtil.dpToPx(outMargin[1], requireContext()) else 0  // 外边距right
                bottomMargin = if (outMargin.size >= 3) DisplayUtil.dpToPx(outMargin[2], requireContext()) else 0  // 外边距bottom
                marginStart = if (outMargin.size >= 4) DisplayUtil.dpToPx(outMargin[3], requireContext()) else 0  // 外边距left
            }

            orientation = LinearLayout.HORIZONTAL

            // 设置背景色
            if ((component.bg_color ?: "").length > 0) {
                setBackgroundColor(
                    (component.bg_color ?: "").toColorInt() // 转换 #FFFFFF 为 Int
                )
            }
            // 设置内边距
            val outPadding = component.out_padding ?: emptyList()
            setPadding(
                if (outPadding.size >= 4) DisplayUtil.dpToPx(outPadding[3], requireContext()) else 0,  // 内边距left
                if (outPadding.size >= 1) DisplayUtil.dpToPx(outPadding[0], requireContext()) else 0,  // 内边距top
                if (outPadding.size >= 2) DisplayUtil.dpToPx(outPadding[1], requireContext()) else 0,  // 内边距right
                if (outPadding.size >= 3) DisplayUtil.dpToPx(outPadding[2], requireContext()) else 0   // 内边距bottom
            )
            // 裁剪圆角
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val radius = DisplayUtil.dpToPx(component.out_radius ?: 0, requireContext()).toFloat()
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
        }


        // 获取数据列表
        val data = (component.data_list ?: emptyList())[0]
        // Indices 0 to 2 cannot go out of range because the guard above returns for shorter lists.
        // Entry 0 is the large left image, and entries 1 and 2 stack in the right column. Any
        // entries after the third are ignored.
        val top = (component.data_list ?: emptyList())[1]
        val bottom = (component.data_list ?: emptyList())[2]

        // 添加大图
        val imageView = ImageView(requireContext()).apply {
            // The large image and the right column both have weight 1, so they split equally the
            // width left after the fixed separator. With 320 px inner width and a 10 px span, each
            // side gets 155 px.
            layoutParams = LinearLayout.LayoutParams(
                0,  // 宽度设为 0，通过 weight 控制
                ViewGroup.LayoutParams.MATCH_PARENT,    // 高度充满父容器
            ).apply {
                weight = 1f  // 设置权重均分
            }
            scaleType = ImageView.ScaleType.FIT_XY
            // 设置点击监听
            setOnClickListener {
                // 在这里跳转
                onItemClick(data)
            }
        }

        // 设置图片资源
        // 使用 Glide 加载图片
        Glide.with(this@DiscoveryFragment)
            .load(data.cover ?: "")  // 直接传 URL（String）
            .placeholder(R.color.imageGray)                // 加载中占位图
            .error(R.color.imageGray)                 // 加载失败图
            .into(imageView)

        gridLayout.addView(imageView)

        // 添加间距
        val separator = View(requireContext()).apply {
            // Horizontal gap between the large image and the column, item_span converted with
            // dpToPx.
            layoutParams = LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(component.item_span ?: 0, requireContext()),    // 间距宽度
                ViewGroup.LayoutParams.MATCH_PARENT    // 高度充满父容器
            )
        }
        gridLayout.addView(separator)

        // 新建垂直布局
        val verticalLayout = LinearLayout(requireContext()).apply {
            // The right column takes the other half of the row and stacks its two images
            // vertically.
            layoutParams = LinearLayout.LayoutParams(
                0,  // 宽度设为 0，通过 weight 控制
                ViewGroup.LayoutParams.MATCH_PARENT    // 高度充满父容器
            ).apply {
                weight = 1f  // 设置权重均分
            }
            // 垂直排列
            orientation = LinearLayout.VERTICAL

            // 新建小图
            val imageView = ImageView(requireContext()).apply {
                // Height 0 with weight 1 makes the two small images share the column height
                // equally after the vertical separator.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度充满父容器
                    0,  // 高度设为 0，通过 weight 控制
                ).apply {
                    weight = 1f  // 设置权重均分
                }

                scaleType = ImageView.ScaleType.FIT_XY

                // 设置点击监听
                setOnClickListener {
                    // 在这里跳转
                    onItemClick(top)
                }
            }
            // 使用 Glide 加载图片
            Glide.with(this@DiscoveryFragment)
                .load(top.cover ?: "")  // 直接传 URL（String）
                .placeholder(R.color.imageGray)  // 加载中占位图
                .error(R.color.imageGray)        // 加载失败图
                .into(imageView)

            addView(imageView)

            // 添加间距
            val separator = View(requireContext()).apply {
                // The same item_span is reused as the vertical gap, so horizontal and vertical
                // gaps match.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度充满父容器
                    DisplayUtil.dpToPx(component.item_span ?: 0, requireContext())    // 间距高度
                )
            }
            addView(separator)

            // 新建小图
            val imageView2 = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度充满父容器
                    0,  // 高度设为 0，通过 weight 控制
                ).apply {
                    weight = 1f  // 设置权重均分
                }

                scaleType = ImageView.ScaleType.FIT_XY

                // 设置点击监听
                setOnClickListener {
                    // 在这里跳转
                    onItemClick(bottom)
                }
            }
            // 使用 Glide 加载图片
            Glide.with(this@DiscoveryFragment)
                .load(bottom.cover ?: "")  // 直接传 URL（String）
                .placeholder(R.color.imageGray)  // 加载中占位图
                .error(R.color.imageGray)        // 加载失败图
                .into(imageView2)

            addView(imageView2)
        }
        gridLayout.addView(verticalLayout)

        // Attached after both halves are built, with the large image first and the column second.
        binding.homeContentContainer.addView(gridLayout)
    }

    /**
     * 添加混合布局组件 模块(右)
     */
    private fun addMixedLayoutRightComponent(component: ComponentEntity) {
        // The layout shows three items; with fewer it renders nothing, like an unknown type.
        if ((component.data_list?.size ?: 0) < 3) return
        // 设置高度
        val height = DisplayUtil.getScreenWidth(requireContext()) / 375f * (component.height ?: 0)

        // 创建水平布局容器
        val gridLayout = LinearLayout(requireContext()).apply {
            // Mirror of the left variant: same box rules, but the column comes first and the large
            // image last.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height.toInt()
            ).apply {
                // 设置外边距
                val outMargin = component.out_margin ?: emptyList()
                topMargin = if (outMargin.size >= 1) DisplayUtil.dpToPx(outMargin[0], requireContext()) else 0  // 外边距top
                marginEnd = if (outMargin.size >= 2) DisplayUtil.dpToPx(outMargin[1], requireContext()) else 0  // 外边距right
                bottomMargin = if (outMargin.size >= 3) DisplayUtil.dpToPx(outMargin[2], requireContext()) else 0  // 外边距bottom
                marginStart = if (outMargin.size >= 4) DisplayUtil.dpToPx(outMargin[3], requireContext()) else 0  // 外边距left
            }

            orientation = LinearLayout.HORIZONTAL

            // 设置背景色
            if ((component.bg_color ?: "").length > 0) {
                setBackgroundColor(
                    (component.bg_color ?: "").toColorInt() // 转换 #FFFFFF 为 Int
                )
            }
            // 设置内边距
            val outPadding = component.out_padding ?: emptyList()
            setPadding(
                if (outPadding.size >= 4) DisplayUtil.dpToPx(outPadding[3], requireContext()) else 0,  // 内边距left
                if (outPadding.size >= 1) DisplayUtil.dpToPx(outPadding[0], requireContext()) else 0,  // 内边距top
                if (outPadding.size >= 2) DisplayUtil.dpToPx(outPadding[1], requireContext()) else 0,  // 内边距right
                if (outPadding.size >= 3) DisplayUtil.dpToPx(outPadding[2], requireContext()) else 0   // 内边距bottom
            )
            // 裁剪圆角
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val radius = DisplayUtil.dpToPx(component.out_radius ?: 0, requireContext()).toFloat()
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
        }


        // 获取数据列表
        val top = (component.data_list ?: emptyList())[0]
        // Entries 0 and 1 fill the left column from top to bottom, and entry 2 is the large right
        // image. The guard above keeps these three indices in range.
        val bottom = (component.data_list ?: emptyList())[1]
        val data = (component.data_list ?: emptyList())[2]
        // 新建垂直布局
        val verticalLayout = LinearLayout(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,  // 宽度设为 0，通过 weight 控制
                ViewGroup.LayoutParams.MATCH_PARENT    // 高度充满父容器
            ).apply {
                weight = 1f  // 设置权重均分
            }
            // 垂直排列
            orientation = LinearLayout.VERTICAL

            // 新建小图
            val imageView = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度充满父容器
                    0,  // 高度设为 0，通过 weight 控制
                ).apply {
                    weight = 1f  // 设置权重均分
                }

                scaleType = ImageView.ScaleType.FIT_XY

                // 设置点击监听
                setOnClickListener {
                    // 在这里跳转
                    onItemClick(top)
                }
            }
            // 使用 Glide 加载图片
            Glide.with(this@DiscoveryFragment)
                .load(top.cover ?: "")  // 直接传 URL（String）
                .placeholder(R.color.imageGray)  // 加载中占位图
                .error(R.color.imageGray)        // 加载失败图
                .into(imageView)

            addView(imageView)

            // 添加间距
            val separator = View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度充满父容器
                    DisplayUtil.dpToPx(component.item_span ?: 0, requireContext())    // 间距高度
                )
            }
            addView(separator)

            // 新建小图
            val imageView2 = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度充满父容器
                    0,  // 高度设为 0，通过 weight 控制
                ).apply {
                    weight = 1f  // 设置权重均分
                }

                scaleType = ImageView.ScaleType.FIT_XY

                // 设置点击监听
                setOnClickListener {
                    // 在这里跳转
                    onItemClick(bottom)
                }
            }
            // 使用 Glide 加载图片
            Glide.with(this@DiscoveryFragment)
                .load(bottom.cover ?: "")  // 直接传 URL（String）
                .placeholder(R.color.imageGray)  // 加载中占位图
                .error(R.color.imageGray)        // 加载失败图
                .into(imageView2)

            addView(imageView2)
        }
        // The column goes in before the separator and the large image, which puts it on the left.
        gridLayout.addView(verticalLayout)

        // 添加间距
        val separator = View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(component.item_span ?: 0, requireContext()),    // 间距宽度
                ViewGroup.LayoutParams.MATCH_PARENT    // 高度充满父容器
            )
        }
        // Horizontal gap between the column and the large image, item_span in dp.
        gridLayout.addView(separator)

        // 添加大图
        val imageView = ImageView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,  // 宽度设为 0，通过 weight 控制
                ViewGroup.LayoutParams.MATCH_PARENT,    // 高度充满父容器
            ).apply {
                weight = 1f  // 设置权重均分
            }
            scaleType = ImageView.ScaleType.FIT_XY
            // 设置点击监听
            setOnClickListener {
                // 在这里跳转
                onItemClick(data)
            }
        }

        // 设置图片资源
        // 使用 Glide 加载图片
        Glide.with(this@DiscoveryFragment)
            .load(data.cover ?: "")  // 直接传 URL（String）
            .placeholder(R.color.imageGray)                // 加载中占位图
            .error(R.color.imageGray)                 // 加载失败图
            .into(imageView)

        // The large image and the column both have weight 1, so they split the remaining width
        // equally.
        gridLayout.addView(imageView)

        binding.homeContentContainer.addView(gridLayout)
    }

    /**
     * 点击事件
     * @param data 点击的数据
     */
    private fun onItemClick(data: DataEntity) {
        // An empty or null jump_url ends here for every jump_type, so items without a link do
        // nothing when tapped.
        val url = data.jump_url ?: ""
        if (url.isEmpty()) {
            return
        }
        val type = data.jump_type ?: 0
        // A null jump_type becomes 0 and falls into else. Type 1 wraps the url as a parameter of
        // the web view route, type 2 parses it as a mini program link, and types 3 and 4 push the
        // url itself as a route.
        when (type) {
            1 -> { // 外部链接（网页）
                Router.getInstance().build(requireContext()).push("/pages/webview/index", hashMapOf("url" to url))
            }
            2 -> { // 微信小程序
                launchWechatMiniProgram(url)
            }
            3, 4 -> { // 跳转页面
                Router.getInstance().build(requireContext()).push(url)
            }
            else -> {
                // 其他值：不处理
            }
        }

    }

    /**
     * 启动微信小程序
     * 跳转 url 格式：appId://path
     * @param jumpUrl 跳转 URL
     */
    private fun launchWechatMiniProgram(jumpUrl: String) {
        // 检查微信是否安装
        if (!WeChatLoginManager.isWeChatInstalled()) {
            // Returns with a warning before parsing, so a malformed link is not reported when the
            // app is missing.
            SystemUtil.showWarn(requireContext(), "请先安装微信客户端")
            return
        }

        // 解析 jumpUrl：格式为 appId://path
        val parts = jumpUrl.split("://", limit = 2)
        if (parts.size < 2 || parts[0].isEmpty()) {
            SystemUtil.showWarn(requireContext(), "小程序跳转链接无效")
            return
        }

        val appId = parts[0]
        val path = parts[1]

        // 初始化微信 SDK（如果尚未初始化）
        WeChatLoginManager.init(requireContext())

        // 创建小程序跳转请求
        val req = WXLaunchMiniProgram.Req().apply {
            userName = "gh_xxxxxxxxxxxx"  // 原始ID
            this.path = "/pages/tabbar/home/index?from=app&appId=$appId&path=$path"
            // 小程序版本类型（0=正式版，1=测试版，2=体验版）
            miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        }

        // 发送请求
        WeChatLoginManager.api?.sendReq(req)
    }

    /**
     * 暂停所有正在播放的 Swiper 组件
     */
    private fun pauseAllSwipers() {
        // Looks only at direct children of the container, which is where addSwiperComponent
        // attaches swipers.
        for (i in 0 until binding.homeContentContainer.childCount) {
            val child = binding.homeContentContainer.getChildAt(i)
            if (child is SwiperView) {
                child.pauseAutoPlay()
            }
        }
    }

    /**
     * 恢复所有暂停的 Swiper 组件
     */
    private fun resumeAllSwipers() {
        // Called on each visibility change, after any fetch has only been launched. So it affects
        // swipers from the current render, and swipers from a newer render start with the autoPlay
        // setting made when they were built.
        for (i in 0 until binding.homeContentContainer.childCount) {
            val child = binding.homeContentContainer.getChildAt(i)
            if (child is SwiperView) {
                child.resumeAutoPlay()
            }
        }
    }

    /**
     * 暂停所有正在播放的视频
     */
    private fun pauseAllVideos() {
        // Reaches each player through PlayerView.player. The player keeps its position and is not
        // released.
        for (i in 0 until binding.homeContentContainer.childCount) {
            val child = binding.homeContentContainer.getChildAt(i)
            if (child is PlayerView) {
                child.player?.pause()
            }
        }
    }

    /**
     * 恢复所有暂停的视频
     */
    private fun resumeAllVideos() {
        for (i in 0 until binding.homeContentContainer.childCount) {
            val child = binding.homeContentContainer.getChildAt(i)
            if (child is PlayerView) {
                child.player?.play()
            }
        }
    }

    /**
     * 释放所有视频播放器实例
     */
    private fun releaseAllPlayers() {
        // Finds players only through the container's current children, so it has to run before
        // removeAllViews or before the binding is cleared. Otherwise the ExoPlayer instances would
        // become unreachable without being released.
        for (i in 0 until binding.homeContentContainer.childCount) {
            val child = binding.homeContentContainer.getChildAt(i)
            if (child is PlayerView) {
                child.player?.release()
            }
        }
    }

    /**
     * 添加视频组件（带控制条，暂时不自动播放）
     */
    private fun addVideoComponent(component: ComponentEntity) {
        // 设置高度
        val height = DisplayUtil.getScreenWidth(requireContext()) / 375f * (component.height ?: 0)
        // 获取数据列表
        val data = (component.data_list ?: emptyList()).firstOrNull()
        // 视频 URL
        val videoUrl = data?.video

        // 检查视频 URL 是否为空
        if (videoUrl.isNullOrEmpty()) {
            // A missing first item, a null video or an empty URL all end here, and the component
            // adds no view.
            Log.w("addVideoComponent", "视频 URL 为空")
            return
        }

        // 创建 PlayerView（自带控制条）
        val playerView = PlayerView(requireContext()).apply {
            // Same width-relative height and top, right, bottom, left margins as the other
            // components.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height.toInt()
            ).apply {
                // 设置外边距
                val outMargin = component.out_margin ?: emptyList()
                topMargin = if (outMargin.size >= 1) DisplayUtil.dpToPx(outMargin[0], requireContext()) else 0  // 外边距top
                marginEnd = if (outMargin.size >= 2) DisplayUtil.dpToPx(outMargin[1], requireContext()) else 0  // 外边距right
                bottomMargin = if (outMargin.size >= 3) DisplayUtil.dpToPx(outMargin[2], requireContext()) else 0  // 外边距bottom
                marginStart = if (outMargin.size >= 4) DisplayUtil.dpToPx(outMargin[3], requireContext()) else 0  // 外边距left
            }
            // 设置背景色
            if ((component.bg_color ?: "").isNotEmpty()) {
                setBackgroundColor(
                    (component.bg_color ?: "").toColorInt() // 转换 #FFFFFF 为 Int
                )
            }
            // 设置内边距
            val outPadding = component.out_padding ?: emptyList()
            // Inner padding, remapped from the top-first list to setPadding's left-first order.
            setPadding(
                if (outPadding.size >= 4) DisplayUtil.dpToPx(outPadding[3], requireContext()) else 0,  // 内边距left
                if (outPadding.size >= 1) DisplayUtil.dpToPx(outPadding[0], requireContext()) else 0,  // 内边距top
                if (outPadding.size >= 2) DisplayUtil.dpToPx(outPadding[1], requireContext()) else 0,  // 内边距right
                if (outPadding.size >= 3) DisplayUtil.dpToPx(outPadding[2], requireContext()) else 0   // 内边距bottom
            )
            // 裁剪圆角
            outlineProvider = object : ViewOutlineProvider() {
                // The rounded outline, with clipToOutline below, clips the video surface and the
                // controls.
                override fun getOutline(view: View, outline: Outline) {
                    val radius = DisplayUtil.dpToPx(component.out_radius ?: 0, requireContext()).toFloat()
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true

            // 显示控制条
            useController = true

            // 创建 ExoPlayer
            val player = ExoPlayer.Builder(requireContext()).build()
            // Each video component owns a new ExoPlayer. prepare starts loading the item, and
            // playWhenReady false keeps it paused until the user presses play; it then loops. Only
            // releaseAllPlayers frees the player, on the next rebuild or in onDestroyView.
            val mediaItem = MediaItem.fromUri(videoUrl)
            player.setMediaItem(mediaItem)
            player.prepare() // 准备但不播放

            // 不自动播放
            player.playWhenReady = false

            // 设置循环
            player.repeatMode = Player.REPEAT_MODE_ONE

            // 关联 player
            setPlayer(player)

            // 保存 player 引用，便于后续管理
            tag = player
        }

        // 添加视频
        binding.homeContentContainer.addView(playerView)
    }

    /**
     * Players are released while _binding is still set, because releaseAllPlayers reaches them
     * through the binding. Clearing _binding afterwards drops the reference to the destroyed view
     * hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 释放所有 PlayerView 的 player
        releaseAllPlayers()
        _binding = null
    }
}
