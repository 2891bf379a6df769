/*
 * Runs the "mine" tab screen. It loads the user profile from ApiService and fills in the name,
 * avatar, counts, binding labels and a list of menu rows sent by the server. Taps open pages
 * through Router, and most of them pass values taken from the shared `profile` field. WeChat
 * binding gets a login code from a callback on WeChatLoginManager, then sends that code to the
 * server. Each time the screen becomes visible it refreshes the update badge from AppUpdate and
 * starts a version check. Async results check `isAdded` or `_binding` after resuming because
 * onDestroyView nulls the binding.
 */
package com.welvonix.app.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.welvonix.app.BuildConfig
import com.welvonix.app.R
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.databinding.FragmentMineBinding
import com.welvonix.app.databinding.ItemMineMenuBinding
import com.welvonix.app.entity.mine.MenuEntity
import com.welvonix.app.entity.mine.ProfileEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.AppUpdate
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.WeChatLoginManager
import kotlinx.coroutines.launch

class MineFragment : BaseFragment() {

    override fun getRoutePath() = "/pages/tabbar/mine/index"

    /**
     * Non-null only between onCreateView and onDestroyView. The `binding` getter throws outside
     * that window, so code that runs late must check first.
     */
    private var _binding: FragmentMineBinding? = null
    private val binding get() = _binding!!
    /**
     * Starts with all thirteen fields null. Listeners tapped before the first load therefore pass
     * empty strings or 0 through their elvis defaults.
     */
    private var profile = ProfileEntity(
        null, null, null, null, null, null, null, null, null, null, null, null, null
    )
    /**
     * Stops overlapping version requests when the screen becomes visible again before the last one
     * ends. It is cleared once the request finishes, whether it succeeded or not.
     */
    private var checkingVersion = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // The badge is set from the saved AppUpdate state at once, before the network check
        // returns. With no token the profile request is skipped and the screen keeps whatever it
        // showed before.
        refreshUpdateBadge()
        checkVersion()
        if (CommonUtil.getToken().isEmpty()) return
        getUserProfile()
    }

    private fun setupViews() {
        setupClickListeners()
        binding.appVersion.text = "v${BuildConfig.VERSION_NAME}"
        binding.appUpdateBadge.setOnClickListener { openUpgrade() }
        refreshUpdateBadge()
    }

    /**
     * Failures are only logged, so `profile` and the views keep their earlier values.
     * HttpException is caught first so it gets the shorter log with its code.
     */
    private fun getUserProfile() {
        lifecycleScope.launch {
            try {
                val entity = ApiService.profile(requireContext())
                Log.d("API_SUCCESS", "请求成功: $entity")
                profile = entity
                setUserProfile()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun setUserProfile() {
        binding.run {
            // Null fields show as empty text, 0 counts or the unbound label, so the screen works
            // with a partial profile.
            userName.text = profile.username ?: ""
            userUid.text = profile.uid ?: ""
            // A null or empty avatar skips Glide and shows the default image. Otherwise that image
            // is the placeholder while loading and the fallback on error.
            if ((profile.avatar ?: "").isNotEmpty()) {
                Glide.with(this@MineFragment)
                    .load(profile.avatar)
                    .placeholder(R.mipmap.avatar)
                    .error(R.mipmap.avatar)
                    .into(userAvatar)
            } else {
                userAvatar.setImageResource(R.mipmap.avatar)
            }
            // For example, binds = 3 gives "3个设备" and null gives "0个设备". The families count works
            // the same way.
            deviceCount.text = "${profile.binds ?: 0}个设备"
            familyCount.text = "${profile.families ?: 0}成员"

            bindEmail.text = if ((profile.email ?: "").isEmpty()) "未绑定" else profile.email
            bindMobile.text = if ((profile.mobile ?: "").isEmpty()) "未绑定" else profile.mobile
            // Both null and 0 count as unbound. Any other value shows the bound label.
            bindWechat.text = if ((profile.bind_wx ?: 0) == 0) "未绑定" else "已绑定"

            // 配置菜单
            menuOtherContainer.removeAllViews()
            (profile.menus ?: emptyList()).forEachIndexed { index, menu ->
                val itemBinding = ItemMineMenuBinding.inflate(
                    layoutInflater,
                    menuOtherContainer,
                    false
                )

                // The container is cleared above, so loading the profile again replaces the rows
                // instead of adding copies. A null name gives an empty title.
                itemBinding.tvTitle.text = menu.name ?: ""
                // 添加点击事件
                itemBinding.root.setOnClickListener { onMenuItemClick(menu, index) }
                menuOtherContainer.addView(itemBinding.root)
            }
            // The container is hidden when menus is null or empty, so no empty block is left.
            menuOtherContainer.visibility =
                if ((profile.menus ?: emptyList()).isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        }
    }

    private fun onMenuItemClick(menu: MenuEntity, index: Int) {
        // Only jump_type 1 opens a page, passing iid (0 when null) and the name. Any other value,
        // including null, does nothing.
        when (menu.jump_type ?: 0) {
            1 -> { //cms
                Router.getInstance().build(requireContext())
                    .push(
                        "/pages/cms/index", hashMapOf(
                            "iid" to (menu.iid ?: 0L), "name" to (menu.name ?: "")
                        )
                    )
            }
        }
    }

    private fun setupClickListeners() {
        // Sends the avatar and username as they are at tap time, which are empty strings until a
        // profile has loaded.
        binding.userInfoLayout.setOnClickListener {
            // 打开账号管理界面
            Router.getInstance().build(requireContext())
                .push(
                    "/pages/mine/account/index",
                    hashMapOf("avatar" to (profile.avatar ?: ""), "username" to (profile.username ?: ""))
                )
        }
        binding.menuDeviceManage.setOnClickListener {
            Router.getInstance().build(requireContext()).push("/pages/device/manage/index")
        }
        binding.menuFamily.setOnClickListener {
            Router.getInstance().build(requireContext()).push("/pages/mine/family/index")
        }
        binding.menuEmail.setOnClickListener {
            Router.getInstance().build(requireContext()).push(
                "/pages/mine/email/bind/index",
                hashMapOf("email" to (profile.email ?: ""), "mobile" to (profile.mobile ?: ""))
            )
        }
        binding.menuMobile.setOnClickListener {
            Router.getInstance().build(requireContext()).push(
                "/pages/mine/mobile/bind/index",
                hashMapOf("mobile" to (profile.mobile ?: ""), "email" to (profile.email ?: ""))
            )
        }
        binding.menuWechat.setOnClickListener {
            // Only a value of exactly 1 blocks a new binding attempt with a warning.
            if ((profile.bind_wx ?: 0) == 1) {
                SystemUtil.showWarn(requireContext(), "已绑定微信")
                return@setOnClickListener
            }
            bindWechat()
        }
        binding.menuFeedback.setOnClickListener {
            Router.getInstance().build(requireContext()).push("/pages/mine/feedback/index")
        }
    }

    private fun bindWechat() {
        if (!WeChatLoginManager.isWeChatInstalled()) {
            SystemUtil.showWarn(requireContext(), "请先安装微信客户端")
            return
        }

        // The callback must be set before login so the result has somewhere to go. It is a single
        // shared property, so the latest caller wins. The result is posted to the UI thread
        // through the activity and is dropped if the activity is gone.
        WeChatLoginManager.onLoginResult = { success, code, error ->
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // A success with an empty code, or a failure with no message, ends silently.
                if (success && !code.isNullOrEmpty()) {
                    bindWechatWithCode(code)
                } else if (!error.isNullOrEmpty()) {
                    SystemUtil.showWarn(requireContext(), error)
                }
            }
        }
        WeChatLoginManager.login(requireContext())
    }

    private fun bindWechatWithCode(code: String) {
        SystemUtil.showLoading(requireContext(), "绑定中...")
        lifecycleScope.launch {
            try {
                ApiService.mineBindWechat(
                    requireContext(),
                    mapOf("code" to code)
                )
                // The fragment may have detached during the request, and requireContext would then
                // throw.
                if (!isAdded) return@launch
                SystemUtil.showSucceed(requireContext(), "微信绑定成功")
                // The label changes right away, and the profile is then fetched again so
                // `profile.bind_wx` and the other fields match the server.
                binding.bindWechat.text = "已绑定"
                getUserProfile()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "微信绑定失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "微信绑定失败", e)
            }
        }
    }

    private fun checkVersion() {
        if (checkingVersion || !isAdded) return
        // With no local public key the check is skipped and the badge keeps its saved state. The
        // key goes to the server along with dev_type 1.
        val localPubKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_key")
        if (localPubKey.isEmpty()) return
        checkingVersion = true
        lifecycleScope.launch {
            // Any exception becomes null, so the flag below is always cleared and a later visit
            // can retry.
            val result = try {
                ApiService.appVersion(
                    requireContext(),
                    mapOf("dev_type" to 1, "app_pub_key" to localPubKey)
                )
            } catch (e: Exception) {
                Log.d("API_ERROR", "版本查询失败: ${e.message}")
                null
            }
            checkingVersion = false
            // Checked after the suspension because the view may have been destroyed while the
            // request ran.
            if (!isAdded || _binding == null) return@launch
            if (result != null) {
                // The server result is saved together with the running version name. Later,
                // hasUpdate reads this saved state.
                AppUpdate.save(result, BuildConfig.VERSION_NAME)
            }
            refreshUpdateBadge()
        }
    }

    private fun refreshUpdateBadge() {
        // Does nothing when there is no view, so it can be called from late async paths.
        if (_binding == null) return
        binding.appUpdateBadge.visibility =
            if (AppUpdate.hasUpdate()) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun openUpgrade() {
        // The page gets the saved version, url, summary and force flag from AppUpdate, not from a
        // new request.
        Router.getInstance().build(requireContext()).push(
            "/pages/upgrade/index", hashMapOf(
                "ver" to AppUpdate.version(),
                "url" to AppUpdate.url(),
                "summary" to AppUpdate.summary(),
                "force" to AppUpdate.force()
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the shared callback keeps a late login result from reaching this fragment after
        // its view is gone.
        WeChatLoginManager.onLoginResult = null
        _binding = null
    }
}
