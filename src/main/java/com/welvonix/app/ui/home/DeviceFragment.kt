package com.welvonix.app.ui.home

import android.animation.ValueAnimator
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.adapter.DeviceAdapter
import com.welvonix.app.adapter.DeviceDemoAdapter
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.components.FlexWrapView
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.dialog.DeviceSettingDialog
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.itemView.DeviceLineSwitchItemView
import com.welvonix.app.itemView.DeviceMenuItemView
import com.welvonix.app.itemView.DeviceRowSwitchItemView
import com.welvonix.app.itemView.DeviceSeekBarItemView
import com.welvonix.app.itemView.DeviceUnitLineItemView
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.DisplayUtil
import com.welvonix.app.utils.ImageCompressUtil
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DeviceFragment : BaseFragment() {

    enum class DeviceScreen {
        LIST,
        SEARCH,
        CONTROL,
    }

    private var _binding: FragmentDeviceBinding? = null
    /**
     * Throws once _binding is null after the view is gone, so any code that runs after a suspend
     * must check _binding first.
     */
    private val binding get() = _binding!!

    override val routePath: String = "/pages/tabbar/device/index"

    private var deviceScreen: DeviceScreen? = null
    private var controlPageInited = false
    private var listPageInited = false
    private var searchPageInited = false
    private val myDeviceList = mutableListOf<DeviceEntity>()
    private val demoDeviceList = mutableListOf<DeviceEntity>()
    private var myDeviceAdapter: DeviceAdapter? = null
    private var demoDeviceAdapter: DeviceDemoAdapter? = null
    private var currentControlDevice: DeviceEntity? = null
    private var currentControlInfo: DeviceInfoEntity? = null
    private var openedControlFromDemo = false
    private var deviceSettingDialog: DeviceSettingDialog? = null
    private var deviceInfoRequesting = false
    private var deviceListRequesting = false

    private val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()
    private val menuItemViews = mutableListOf<DeviceMenuItemView>()
    private val sliderItems = mutableListOf<SliderState>()
    private val sliderItemViews = mutableListOf<DeviceSeekBarItemView>()
    private var cachedSliderIdentitySignature: String = ""
    private var cachedSliderRangeSignature: String = ""
    private val rowSwitchItems = mutableListOf<SwitchState>()
    private val lineSwitchItems = mutableListOf<SwitchState>()
    private var tempUnitAct: Int = 1
    private val rowSwitchViews = mutableListOf<DeviceRowSwitchItemView>()
    private val lineSwitchViews = mutableListOf<DeviceLineSwitchItemView>()
    private var unitLineView: DeviceUnitLineItemView? = null
    private var menuFlexView: FlexWrapView? = null
    private var isMenuExpanded = false
    private var menuHeightAnimator: ValueAnimator? = null
    private var menuCollapsedHeight = 0
    private var menuExpandedHeight = 0

    private var currentDevSn = ""

    private var pagePollJob: Job? = null
    private var pagePollingPaused = false
    private var pagePollingOpDepth = 0

    private var issueLogAbortSeq = 0
    private val issueMutex = Mutex()
    private val deviceIssuePending = linkedSetOf<String>()

    private var detailPagJob: Job? = null
    private var detailOverlayPagUrl = ""
    private var playingDetailOverlayPagUrl: String? = null
    private var detailOverlayPagRunning = false
    private var lastDetailOverlayFid = 0
    private var tempUnitLoading = false
    private var pendingSliderSync = false

    private var devicePoweredOn = true
    private var deviceNetOnline = true

    private val wineList = mutableListOf<WineEntity>()

    private val winePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val uris: ArrayList<String>? = result.data?.getStringArrayListExtra("extra_selected_uris")
        val uriStr: String? = uris?.firstOrNull()
        // A missing or unparsable URI ends the callback silently. Only the first selected URI is
        // used.
        val uri: Uri = runCatching { Uri.parse(uriStr ?: return@registerForActivityResult) }.getOrNull() ?: return@registerForActivityResult
        val file = runCatching {
            ImageCompressUtil.uriForUpload(requireContext(), uri, "wine")
        }.getOrNull()
        // Both a null result and an exception from the upload conversion end up here and show the
        // warning.
        if (file == null) {
            SystemUtil.showWarn(requireContext(), "无法读取图片")
            return@registerForActivityResult
        }
        postRecognizeWine(file)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View  {
        _binding = FragmentDeviceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (shouldShowPageLoading()) {
            binding.pbLoading.visibility = View.VISIBLE
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // The device list is reloaded every time the fragment becomes visible.
        loadMyDevices()
        syncPagePolling()
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        // Polling stops while the fragment is hidden.
        stopPagePolling()
    }

    /** 只改本页三块容器的 visibility，不整页 removeAllViews */
    private fun setDeviceScreen(screen: DeviceScreen) {
        // Re-selecting the current screen skips the visibility toggles and setup but still
        // re-syncs polling.
        if (deviceScreen == screen) {
            syncPagePolling()
            return
        }
        deviceScreen = screen
        binding.clList.visibility = if (screen == DeviceScreen.LIST) View.VISIBLE else View.GONE
        binding.clSearch.visibility = if (screen == DeviceScreen.SEARCH) View.VISIBLE else View.GONE
        binding.clControl.visibility = if (screen == DeviceScreen.CONTROL) View.VISIBLE else View.GONE
        // Setup runs before polling is synced, so polling starts on a page whose listeners and
        // adapters already exist.
        ensurePageSetup(screen)
        syncPagePolling()
    }

    /** 首次显示某页时补监听与适配器，之后反复切页不重复初始化 */
    private fun ensurePageSetup(screen: DeviceScreen) {
        when (screen) {
            DeviceScreen.LIST -> ensureListPageSetup()
            DeviceScreen.SEARCH -> ensureSearchPageSetup()
            DeviceScreen.CONTROL -> ensureControlPageSetup()
        }
    }

    private fun ensureListPageSetup() {
        // The flag is set before any work, so only the first call does the setup.
        if (listPageInited) return
        listPageInited = true

        binding.topListBarContainer.updatePadding(top = DisplayUtil.getStatusBarHeight(requireContext()))
        val barH = DisplayUtil.dpToPx(44, requireContext())
        // The list is padded by the status bar plus the 44dp top bar. For example, a 72px status
        // bar plus 44dp at density 3 (132px) gives 204px, which keeps the first row out from under
        // the bar.
        binding.deviceList.updatePadding(top = DisplayUtil.getStatusBarHeight(requireContext()) + barH)
        myDeviceAdapter = DeviceAdapter(myDeviceList) { openControlForDevice(it, fromDemo = false) }
        binding.deviceList.adapter = myDeviceAdapter
        binding.btnListAdd.setOnClickListener {
            Router.instance.build(requireContext()).push("/pages/device/add/index")
        }
    }

    private fun ensureSearchPageSetup() {
        if (searchPageInited) return
        searchPageInited = true

        demoDeviceAdapter = DeviceDemoAdapter(demoDeviceList) { openControlForDevice(it, fromDemo = true) }
        binding.deviceDemoList.adapter = demoDeviceAdapter
        binding.searchHeader.setOnClickListener {
            Router.instance.build(requireContext()).push("/pages/device/add/index")
        }
    }

    private fun ensureControlPageSetup() {
        if (controlPageInited) return
        controlPageInited = true

        menuCollapsedHeight = DisplayUtil.dpToPx(66, requireContext())
        // The expanded height starts equal to the collapsed 66dp.
        menuExpandedHeight = menuCollapsedHeight

        binding.topBarContainer.updatePadding(top = DisplayUtil.getStatusBarHeight(requireContext()))

        binding.btnChange.setOnClickListener { tapChangeDevice() }
        binding.btnAdd.setOnClickListener {
            Router.instance.build(requireContext()).push("/pages/device/add/index")
        }
        binding.btnSetting.setOnClickListener { openSetting() }
        binding.btnCamera.setOnClickListener { chooseImage() }
        binding.llMore.setOnClickListener { toggleMenuExpand() }

        renderControlState()
        updateTopActionsVisibility()
    }

    private fun shouldShowPageLoading(): Boolean {
        // The loading bar appears only before anything has been shown: no detail, no devices and
        // no screen chosen yet.
        return currentControlInfo == null && myDeviceList.isEmpty() && deviceScreen == null
    }

    private fun loadMyDevices() {
        if (!isAdded) return
        // This is captured before the request starts so the call that showed the progress bar is
        // the one that hides it. The check cannot flip while the request is in flight.
        val showLoading = shouldShowPageLoading()
        if (showLoading) {
            binding.pbLoading.visibility = View.VISIBLE
        }
        lifecycleScope.launch {
            // A failed request becomes an empty list, so the stored devices are cleared and the
            // page shows the no-device state rather than stale rows.
            val rows = runCatching { ApiService.devList(requireContext()) }
                .onFailure { Log.e("DeviceFragment", "devList failed", it) }
                .getOrDefault(emptyList())
            // The fragment can be detached or lose its view while the request is pending. Touching
            // binding then would throw.
            if (!isAdded || _binding == null) return@launch
            myDeviceList.clear()
            myDeviceList.addAll(rows)
            // If the current device is no longer in the list, the count-based state decides what
            // to show. Otherwise only its detail and the list rows are refreshed.
            if (!isDevSnInDeviceList()) {
                applyDeviceCountState()
            } else {
                refreshCurrentDeviceDetail()
                myDeviceAdapter?.notifyDataSetChanged()
            }
            if (showLoading) {
                binding.pbLoading.visibility = View.GONE
            }
        }
    }

    /** 当前 dev_sn 是否仍在「我的设备」列表中 */
    private fun isDevSnInDeviceList(): Boolean {
        // A blank sn is rejected first because a null dev_sn is compared as "" and would otherwise
        // match an empty sn.
        if (currentDevSn.isBlank()) return false
        if (myDeviceList.isEmpty()) return false
        return myDeviceList.any { (it.dev_sn ?: "") == currentDevSn }
    }

    /** 已有 sn 时刷新当前设备详情；处于 control 页时先上报打开日志 */
    private fun refreshCurrentDeviceDetail() {
        if (currentDevSn.isBlank()) return
        // The open log is sent only while the control page is showing, and it goes out before the
        // detail request.
        if (deviceScreen == DeviceScreen.CONTROL) {
            reportDevOpenLog(currentDevSn)
        }
        getDeviceInfo(currentDevSn)
    }

}
