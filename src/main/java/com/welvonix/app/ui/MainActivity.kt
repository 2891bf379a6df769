/*
 * Hosts three tab pages in a ViewPager2 with swiping turned off, so pages change only through
 * setTabChanged, which the tab bar, onStart and onNewIntent all call. Tabs 1 and 2 need a
 * non-empty token; without one the login route is pushed and the visible page stays as it was.
 * Each onStart first sends a logged-out user back to tab 0 and then offers the upgrade dialog. A
 * back press exits only when it comes within 2000 ms of the previous one, and is ignored while a
 * forced-upgrade dialog is showing.
 */
package com.welvonix.app.ui

import android.app.Dialog
import android.os.Bundle
import android.content.Intent
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityMainBinding
import com.welvonix.app.dialog.UpgradeDialog
import com.welvonix.app.router.Router
import com.welvonix.app.ui.home.DeviceFragment
import com.welvonix.app.ui.home.DiscoveryFragment
import com.welvonix.app.ui.home.MineFragment
import com.welvonix.app.utils.AppUpdate
import com.welvonix.app.utils.CommonUtil

/**
 * 发现 / 设备 / 我的 三 Tab 主页容器。
 * 用 ViewPager2 管 3 个 Fragment，自定义 tab item，blur_view 高斯模糊。
 */
class MainActivity : BaseActivity() {

    /**
     * Inflated on first access, which is the setContentView call in onCreate; every view in this
     * class is reached through it.
     */
    private val binding: ActivityMainBinding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    /**
     * Assigned in setupViewPager during onCreate; setTabChanged from onStart or onNewIntent relies
     * on that having run first.
     */
    private lateinit var viewPager: ViewPager2
    /**
     * Holds the last requested index, even when the request was redirected to login, and is
     * written into the saved state.
     */
    private var currentIndex = 0

    // 延迟升级弹窗只弹一次（后台回前台不重复弹）；强制升级除外每次都阻拦。
    private var updatePrompted = false
    /**
     * Kept so that both the back handler and showUpdateDialog can ask whether the dialog is still
     * showing.
     */
    private var updateDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViewPager()
        setupTabBar()
        setupBackPressedHandler()
    }

    override fun onStart() {
        super.onStart()
        // A user who logged out, or came back from the login screen without logging in, lands on
        // Discovery, because the other tabs need a token.
        if (CommonUtil.getToken().isEmpty()) setTabChanged(0)
        showUpdateDialog()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Falls back to 0 when the intent has no "tab" extra; tab=2 with a token selects the
        // profile tab.
        setTabChanged(getIntParam("tab", 0))
    }

    private fun setupViewPager() {
        viewPager = ViewPager2(this).apply {
            id = R.id.fragment_container
            // Swiping is disabled so a gesture cannot reach the login-guarded tabs without passing
            // the check in setTabChanged.
            isUserInputEnabled = false
            adapter = MainPagerAdapter(this@MainActivity)
        }
        binding.fragmentContainer.addView(viewPager)
    }

    private fun setupTabBar() {
        binding.blurView.setupWith(binding.blurTarget).setBlurRadius(17f)
        // Matches page 0, which the pager shows first.
        binding.tabDiscovery.isSelected = true
        binding.tabDiscovery.setOnClickListener { setTabChanged(0) }
        binding.tabDevice.setOnClickListener { setTabChanged(1) }
        binding.tabProfile.setOnClickListener { setTabChanged(2) }
    }

    private fun setTabChanged(index: Int) {
        currentIndex = index
        if ((index == 1 || index == 2) && CommonUtil.getToken().isEmpty()) {
            Router.getInstance().build(this).push("/pages/auth/login/index")
            return
        }
        // Passing false jumps straight to the page with no scroll animation through the pages in
        // between.
        viewPager.setCurrentItem(index, false)
        // All three tabs are cleared before one is selected, so exactly one stays highlighted for
        // an index from 0 to 2.
        binding.tabDevice.isSelected = false
        binding.tabDiscovery.isSelected = false
        binding.tabProfile.isSelected = false
        when (index) {
            0 -> binding.tabDiscovery.isSelected = true
            1 -> binding.tabDevice.isSelected = true
            2 -> binding.tabProfile.isSelected = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CURRENT_INDEX", currentIndex)
    }

    private fun setupBackPressedHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            private var lastBackPressTime = 0L
            private val exitInterval = 2000L
            override fun handleOnBackPressed() {
                // 强制升级弹窗时返回键不退出 App
                if (AppUpdate.isForce() && updateDialog?.isShowing == true) return
                val now = System.currentTimeMillis()
                // With presses at 0 ms and 1500 ms the activity finishes; with presses at 0 ms and
                // 2500 ms a second toast appears and the timer restarts.
                if (now - lastBackPressTime < exitInterval) finish()
                else {
                    lastBackPressTime = now
                    Toast.makeText(this@MainActivity, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /** 登录/冷启后展示升级弹窗；强制升级每次都弹，可选升级当次会话只弹一次。 */
    private fun showUpdateDialog() {
        // The checks run in order: an open dialog is not stacked, no update means no dialog, and
        // an optional update already offered is skipped. A forced update is offered again on every
        // onStart.
        if (updateDialog?.isShowing == true) return
        if (!AppUpdate.hasUpdate()) return
        if (updatePrompted && !AppUpdate.isForce()) return
        // Set before the dialog is shown, so later onStart calls in this instance skip an optional
        // prompt.
        updatePrompted = true

        updateDialog = UpgradeDialog(
            context = this,
            message = AppUpdate.dialogMessage(),
            force = AppUpdate.isForce(),
            onUpgrade = { openUpgrade() },
        ).also { it.show() }
    }

    private fun openUpgrade() {
        // Passes the version, URL, summary and force flag from AppUpdate to the upgrade page.
        Router.getInstance().build(this).push(
            "/pages/upgrade/index",
            hashMapOf(
                "ver" to AppUpdate.version(),
                "url" to AppUpdate.url(),
                "summary" to AppUpdate.summary(),
                "force" to AppUpdate.force(),
            ),
        )
    }

    /**
     * Always exactly three pages; any position outside 0..2 falls back to a new DiscoveryFragment.
     */
    inner class MainPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount() = 3
        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> DiscoveryFragment()
            1 -> DeviceFragment()
            2 -> MineFragment()
            else -> DiscoveryFragment()
        }
    }
}
