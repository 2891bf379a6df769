/*
 * Runs the device tab by showing one of three panes in a single layout and toggling only their
 * visibility: the user's own devices, a search pane listing demo devices, and a control page for
 * one device. Each time the fragment becomes visible it reloads the device list. It then keeps the
 * opened device if that device is still listed, and otherwise picks the pane from the device
 * count. On the control page, fetched device info is turned into menu, slider and switch state
 * lists, and views are rendered from those lists. User actions mark an entry as loading, send a
 * command through issueDevice, and follow its issue log until it ends; background polling pauses
 * while any command runs. Wine photos go through the picker, an upload and recognition, after
 * which the wine list is reloaded.
 */
package com.welvonix.app.ui.home

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.adapter.DeviceAdapter
import com.welvonix.app.adapter.DeviceDemoAdapter
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.components.FlexWrapView
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.databinding.ItemDeviceWineBinding
import com.welvonix.app.dialog.DeviceSettingDialog
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.itemView.DeviceLineSwitchItemView
import com.welvonix.app.itemView.DeviceMenuItemView
import com.welvonix.app.itemView.DeviceRowSwitchItemView
import com.welvonix.app.itemView.DeviceSeekBarItemView
import com.welvonix.app.itemView.DeviceUnitLineItemView
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.ui.mine.ImagePickerActivity
import com.welvonix.app.utils.DevicePagPlayer
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.DisplayUtil
import com.welvonix.app.utils.ImageCompressUtil
import com.welvonix.app.utils.SystemUtil
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 设备管理：我的设备列表、设备搜索、设备控制
 */
class DeviceFragment : BaseFragment() {

    /**
     * The three panes. deviceScreen stays null until setDeviceScreen first runs, and
     * shouldShowPageLoading treats that null as a cold start.
     */
    enum class DeviceScreen {
        LIST,
        SEARCH,
        CONTROL,
    }

    /**
     * One realtime temperature tile: a label plus a whole number. renderDetailTemps appends the
     * unit symbol for tempUnitAct to the number.
     */
    private data class DetailTempState(
        val label: String,
        val value: Int
    )

    /**
     * SUCCESS means the command was accepted and either no log id came back or its log reached a
     * successful end state. SKIPPED covers a skip rule, a duplicate pending command, or an abort
     * by issueLogAbortSeq. FAILED covers a missing context or serial, a request error, a failed
     * log, or a timeout.
     */
    internal enum class DeviceIssueResult {
        SUCCESS,
        SKIPPED,
        FAILED
    }

    /**
     * isLoading marks a command that is still running for this switch. While it is set,
     * buildControlState keeps isOn, so a refresh cannot overwrite the optimistic value.
     */
    internal data class SwitchState(
        val title: String,
        val fid: Int,
        val isOn: Boolean,
        val isLoading: Boolean = false
    )

    /**
     * min and max are already converted to the current temperature unit by toIssueTempValue. fid
     * and act together identify the command target, and rebuilds match old and new entries by that
     * pair.
     */
    internal data class SliderState(
        val label: String,
        val min: Int,
        val max: Int,
        val value: Int,
        val fid: Int,
        val act: Int,
        val isLoading: Boolean = false
    )

    /**
     * Set in onCreateView and cleared only after super.onDestroyView. Coroutines check it after
     * every suspension because they can resume after the view is gone.
     */
    internal var _binding: FragmentDeviceBinding? = null
    /**
     * Throws while _binding is null, so callers must run inside the view's lifetime or check
     * _binding first.
     */
    private val binding get() = _binding!!

    override fun getRoutePath(): String = "/pages/tabbar/device/index"

    /**
     * Besides choosing the visible pane, this is read by syncPagePolling and pollDeviceInfoOnce to
     * decide whether polling is allowed.
     */
    internal var deviceScreen: DeviceScreen? = null
    // 是否已完成控制区初始化
    private var controlPageInited = false
    /**
     * These init flags are reset in onDestroyView, so a recreated view installs its listeners and
     * adapters again.
     */
    private var listPageInited = false
    private var searchPageInited = false
    /**
     * Passed to DeviceAdapter when the list pane is set up, and afterwards only changed in place
     * with clear/addAll followed by notifyDataSetChanged.
     */
    private val myDeviceList = mutableListOf<DeviceEntity>()
    private val demoDeviceList = mutableListOf<DeviceEntity>()
    // 我的设备列表
    private var myDeviceAdapter: DeviceAdapter? = null
    private var demoDeviceAdapter: DeviceDemoAdapter? = null
    /**
     * The list entry of the opened device. applyDeviceInfo copies info fields into it, so header,
     * template and temperature fallbacks stay current while currentControlInfo is null.
     */
    private var currentControlDevice: DeviceEntity? = null
    /**
     * Null until devInfo succeeds for the opened device. While it is null, getDeviceInfo shows the
     * spinner and the temperature tiles use preview info built from the list entry.
     */
    private var currentControlInfo: DeviceInfoEntity? = null
    /**
     * A device opened from the demo list reports no open log and is never polled, and the
     * change-device button returns to the search pane.
     */
    private var openedControlFromDemo = false
    private var deviceSettingDialog: DeviceSettingDialog? = null
    /**
     * Single-flight guard shared by getDeviceInfo and pollDeviceInfoOnce, so at most one devInfo
     * request runs at a time.
     */
    private var deviceInfoRequesting = false
    private var deviceListRequesting = false

    // 菜单项状态
    internal val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()
    /**
     * Kept index-aligned with menuItems. When the two sizes differ, syncMenuFromState rebuilds
     * every menu view.
     */
    internal val menuItemViews = mutableListOf<DeviceMenuItemView>()
    // 滑动条状态
    internal val sliderItems = mutableListOf<SliderState>()
    // 滑动条 View（复用，避免每次 patch 都重建）
    internal val sliderItemViews = mutableListOf<DeviceSeekBarItemView>()
    // 滑条结构变化签名（标题/fid/act）。仅变化时才重建 View，避免无效更新打断拖动。
    private var cachedSliderIdentitySignature: String? = null
    // 滑杆范围变化签名（min/max/unit）。范围变化时只复用 View 重新 bind，不重建 View，避免拖动中打断。
    private var cachedSliderRangeSignature: String? = null
    // 开关状态
    private val rowSwitchItems = mutableListOf<SwitchState>()
    private val lineSwitchItems = mutableListOf<SwitchState>()
    // 温度单位
    internal var tempUnitAct: Int = DeviceVisualLogic.TEMP_UNIT_C
    // 开关 View 引用
    private val rowSwitchViews = mutableListOf<DeviceRowSwitchItemView>()
    /**
     * Both switch view lists are cleared and refilled on every renderSwitchViews call, so their
     * indices match the state lists.
     */
    private val lineSwitchViews = mutableListOf<DeviceLineSwitchItemView>()
    /**
     * Reused across renders: renderSwitchViews detaches it with removeAllViews and adds the same
     * instance again at the end.
     */
    private var unitLineView: DeviceUnitLineItemView? = null
    private var menuFlexView: FlexWrapView? = null
    /**
     * Flipped only by toggleMenuExpand. applyMenuHeight reads it to choose between the expanded
     * and collapsed heights.
     */
    private var isMenuExpanded = false
    private var menuHeightAnimator: ValueAnimator? = null
    // 菜单收起 / 展开高度
    private var menuCollapsedHeight = 0
    /**
     * Starts equal to the collapsed height, so expanding does nothing until syncMenuExpandUi has
     * measured the menu layout.
     */
    private var menuExpandedHeight = 0

    /**
     * A blank value means no device is open. The value comes from the opened list entry and is
     * refreshed from any non-blank dev_sn in device info.
     */
    private var currentDevSn = ""

    // 设备状态轮询：仅列表页与非演示的控制页轮询。
    private var pagePollJob: Job? = null
    /**
     * True while any runWithInfoUpdatePaused block runs. Info and list polls check it so they
     * cannot overwrite optimistic state.
     */
    internal var pagePollingPaused = false
    /** runWithInfoUpdatePaused 的嵌套深度，大于 0 时暂停页面轮询 */
    private var pagePollingOpDepth = 0

    /** 下发前记录此序号，异步完成时若已变化则视为中止 */
    private var issueLogAbortSeq = 0
    /**
     * Held across the devIssue request and the whole log poll, so commands run one after another,
     * each to its end.
     */
    private val issueMutex = Mutex()
    /**
     * Keys of the form fid_act_value for commands that are queued or running. A second identical
     * command finds its key already present and is skipped.
     */
    private val deviceIssuePending = linkedSetOf<String>()

    // 详情弹框 PAG 状态
    private var detailPagJob: Job? = null
    /**
     * URL the latest device info asks the overlay to play; syncDetailOverlayPagView compares it
     * with playingDetailOverlayPagUrl.
     */
    private var detailOverlayPagUrl = ""
    /**
     * Set only after DevicePagPlayer.play returns, so a cancelled playback leaves the old value in
     * place.
     */
    private var playingDetailOverlayPagUrl: String? = null
    private var detailOverlayPagRunning = false
    /**
     * The fid among 3 and 4 that most recently switched into its running code. It is passed into
     * buildDetailOverlayPagState and reset to 0 in onDestroyView.
     */
    private var lastDetailOverlayFid = 0
    // 温度单位提交中
    private var tempUnitLoading = false
    // 滑杆交互中收到的同步先记录待同步标记；交互结束后补一次同步
    private var pendingSliderSync = false

    /**
     * Both start true, so controls stay usable before the first device info arrives.
     * applyDeviceInfo overwrites both on every update.
     */
    private var devicePoweredOn = true
    private var deviceNetOnline = true

    /**
     * Holds only entries with a non-zero wid, which is what onWineClose needs to delete an entry.
     */
    internal val wineList = mutableListOf<WineEntity>()

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the fragment reaches STARTED. Only the first returned URI is used; a missing or
     * unparsable URI returns silently, while a failed compression shows a warning.
     */
    private val winePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val uris: ArrayList<String>? = result.data?.getStringArrayListExtra("extra_selected_uris")
        val uriStr: String? = uris?.firstOrNull()
        val uri: Uri = runCatching { Uri.parse(uriStr ?: return@registerForActivityResult) }.getOrNull() ?: return@registerForActivityResult
        val file = runCatching {
            ImageCompressUtil.uriForUpload(requireContext(), uri, "wine")
        }.getOrNull()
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

    /**
     * The spinner shows only on the first view, when no device info, no devices and no pane exist
     * yet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (shouldShowPageLoading()) {
            binding.pbLoading.visibility = View.VISIBLE
        }
    }

    /**
     * Every time the fragment becomes visible it reloads the device list and restarts polling;
     * onFragmentInvisible stops polling again.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        loadMyDevices()
        syncPagePolling()
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        stopPagePolling()
    }

    /** 只改本页三块容器的 visibility，不整页 removeAllViews */
    private fun setDeviceScreen(screen: DeviceScreen) {
        // Choosing the pane that is already shown still resyncs polling, because eligibility also
        // depends on the opened device and the demo flag, which openControlForDevice can change
        // while the pane stays CONTROL.
        if (deviceScreen == screen) {
            syncPagePolling()
            return
        }
        deviceScreen = screen
        binding.clList.visibility = if (screen == DeviceScreen.LIST) View.VISIBLE else View.GONE
        binding.clSearch.visibility = if (screen == DeviceScreen.SEARCH) View.VISIBLE else View.GONE
        binding.clControl.visibility = if (screen == DeviceScreen.CONTROL) View.VISIBLE else View.GONE
        ensurePageSetup(screen)
        syncPagePolling()
    }

    /** 首次显示某页时补监听与适配器，之后反复切页不重复初始化 */
    private fun ensurePageSetup(screen: DeviceScreen) {
        // Setup runs after the visibility change, so listeners and adapters are installed lazily
        // the first time each pane appears.
        when (screen) {
            DeviceScreen.LIST -> ensureListPageSetup()
            DeviceScreen.SEARCH -> ensureSearchPageSetup()
            DeviceScreen.CONTROL -> ensureControlPageSetup()
        }
    }

    /**
     * The list is padded by the status bar height plus a 44dp bar height, so its first row starts
     * below the top bar container.
     */
    private fun ensureListPageSetup() {
        if (listPageInited) return
        listPageInited = true

        binding.topListBarContainer.updatePadding(top = DisplayUtil.getStatusBarHeight(requireContext()))
        val barH = DisplayUtil.dpToPx(44, requireContext())
        binding.deviceList.updatePadding(top = DisplayUtil.getStatusBarHeight(requireContext()) + barH)
        // Tapping a row opens that device as an owned device, which means its open is logged and
        // the control page is polled.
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

    /**
     * Runs renderControlState at its end, because openControlForDevice builds state before this
     * pane is initialised and renderControlState does nothing until controlPageInited is set.
     */
    private fun ensureControlPageSetup() {
        if (controlPageInited) return
        controlPageInited = true

        // The collapsed menu height is fixed at 66dp; the expanded height starts equal to it and
        // grows only once syncMenuExpandUi measures the layout.
        menuCollapsedHeight = DisplayUtil.dpToPx(66, requireContext())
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

    /**
     * True only on a cold start: no device info, no devices and no pane chosen yet.
     */
    private fun shouldShowPageLoading(): Boolean {
        return currentControlInfo == null && myDeviceList.isEmpty() && deviceScreen == null
    }

    /**
     * If the opened serial is no longer listed, or no device is open, the pane is chosen by device
     * count; otherwise the current pane stays and its detail is refreshed. Example: control open
     * on one of three devices that was just removed, so the list pane shows.
     */
    private fun loadMyDevices() {
        if (!isAdded) return
        val showLoading = shouldShowPageLoading()
        if (showLoading) {
            binding.pbLoading.visibility = View.VISIBLE
        }
        lifecycleScope.launch {
            // A failed request keeps the stored devices, so a brief error does not show the
            // no-device state.
            val rows = runCatching { ApiService.devList(requireContext()) }
                .onFailure { Log.e("DeviceFragment", "devList failed", it) }
                .getOrElse { myDeviceList.toList() }
            // The request can outlive the view, so the result is dropped once the fragment is
            // detached or its binding is gone.
            if (!isAdded || _binding == null) return@launch
            myDeviceList.clear()
            myDeviceList.addAll(rows)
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
        // A device whose dev_sn is null compares as "", which never matches because a blank
        // currentDevSn returns false earlier.
        if (currentDevSn.isBlank()) return false
        if (myDeviceList.isEmpty()) return false
        return myDeviceList.any { (it.dev_sn ?: "") == currentDevSn }
    }

    /** 已有 sn 时刷新当前设备详情；处于 control 页时先上报打开日志 */
    private fun refreshCurrentDeviceDetail() {
        // Called only when the opened device is still listed; getDeviceInfo does nothing while
        // another info request is running.
        if (currentDevSn.isBlank()) return
        if (deviceScreen == DeviceScreen.CONTROL) {
            reportDevOpenLog(currentDevSn)
        }
        getDeviceInfo(currentDevSn)
    }

    /**
     * With 0 devices the opened device is cleared, so polling and isDevSnInDeviceList see nothing
     * open. With 1 device it opens directly as owned, and with more the list pane shows.
     */
    private fun applyDeviceCountState() {
        when (myDeviceList.size) {
            0 -> {
                currentDevSn = ""
                currentControlDevice = null
                setDeviceScreen(DeviceScreen.SEARCH)
                loadDemoDevices()
            }
            1 -> {
                openedControlFromDemo = false
                openControlForDevice(myDeviceList.first(), fromDemo = false)
            }
            else -> {
                setDeviceScreen(DeviceScreen.LIST)
                myDeviceAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * A failed request counts as an empty result, so the empty view replaces the demo list.
     */
    private fun loadDemoDevices() {
        lifecycleScope.launch {
            val list = runCatching { ApiService.devDemoList(requireContext()) }
                .onFailure { Log.e("DeviceFragment", "devDemoList failed", it) }
                .getOrDefault(emptyList())
            if (!isAdded || _binding == null) return@launch

            demoDeviceList.clear()
            demoDeviceList.addAll(list)
            demoDeviceAdapter?.notifyDataSetChanged()

            val isEmpty = demoDeviceList.isEmpty()
            binding.deviceDemoList.isVisible = !isEmpty
            binding.emptyView.isVisible = isEmpty
        }
    }

    /**
     * Fire-and-forget: any error from logDevOpen is swallowed by runCatching.
     */
    private fun reportDevOpenLog(devSn: String) {
        if (devSn.isBlank()) return
        lifecycleScope.launch {
            runCatching { ApiService.logDevOpen(requireContext(), mapOf("dev_sn" to devSn)) }
        }
    }

    /**
     * Resetting issue state first bumps issueLogAbortSeq, so commands still running for the
     * previous device end as SKIPPED. Setting both slider signatures to "" ensures the first sync
     * cannot match and rebuilds or clears the slider views.
     */
    private fun openControlForDevice(device: DeviceEntity, fromDemo: Boolean) {
        resetDeviceIssueState()
        openedControlFromDemo = fromDemo
        currentControlDevice = device
        currentControlInfo = null
        currentDevSn = device.dev_sn.orEmpty()
        wineList.clear()
        cachedSliderIdentitySignature = ""
        cachedSliderRangeSignature = ""

        // Builds state right away from the list entry's cached temperatures, so the page has
        // content before devInfo returns.
        makePreviewInfo(device)?.let { buildControlState(it) } ?: sliderItems.clear()
        updateControlHeader()
        // Renders only if the control pane exists; otherwise ensureControlPageSetup renders once
        // setDeviceScreen creates it.
        if (controlPageInited) renderControlState()
        setDeviceScreen(DeviceScreen.CONTROL)

        val devSn = device.dev_sn.orEmpty()
        // Demo devices and blank serials report no open log; getDeviceInfo itself ignores a blank
        // serial.
        if (!fromDemo && devSn.isNotBlank()) reportDevOpenLog(devSn)
        getDeviceInfo(devSn)
    }

    /**
     * Copies what the list entry holds into an info object and passes null for the positions the
     * entry has no value for.
     */
    private fun makePreviewInfo(device: DeviceEntity?): DeviceInfoEntity? {
        return device?.let { dev ->
            DeviceInfoEntity(
                dev.dev_sn,
                dev.nick_name,
                dev.model_name,
                dev.model_cover,
                dev.ui_template,
                dev.net_stat,
                null,
                dev.realtime_temps,
                dev.setting_temps,
                null,
                null
            )
        }
    }

    /**
     * Prefers fetched info and otherwise falls back to a preview of the list entry, so temperature
     * tiles show before devInfo succeeds.
     */
    private fun activeControlInfoForTemps(): DeviceInfoEntity? {
        return currentControlInfo ?: makePreviewInfo(currentControlDevice)
    }

    /**
     * The spinner is shown only when no info exists yet. Applying the result also requires the
     * fragment to be resumed. The wine list is fetched only after info has been applied, and
     * polling is resynced once the guard flag clears.
     */
    private fun getDeviceInfo(devSn: String) {
        if (devSn.isBlank() || deviceInfoRequesting || !isAdded) return

        val shouldShowLoading = currentControlInfo == null
        if (shouldShowLoading) binding.pbLoading.isVisible = true
        deviceInfoRequesting = true

        lifecycleScope.launch {
            runCatching { ApiService.devInfo(requireContext(), mapOf("dev_sn" to devSn)) }
                .onSuccess {
                    if (isResumed && _binding != null) {
                        applyDeviceInfo(it)
                        getWineList(devSn)
                    }
                }
                .onFailure { Log.e("DeviceFragment", "devInfo failed", it) }

            deviceInfoRequesting = false
            if (shouldShowLoading && _binding != null && isResumed) {
                binding.pbLoading.isVisible = false
            }
            syncPagePolling()
        }
    }

    // Silent background refresh of the opened device while the control page is shown.
    internal fun pollDeviceInfoOnce() {
        // Returns without doing anything unless the control page shows an owned device with no
        // info request or command running.
        if (deviceScreen != DeviceScreen.CONTROL ||
            currentDevSn.isBlank() ||
            openedControlFromDemo ||
            deviceInfoRequesting ||
            pagePollingPaused ||
            !isAdded
        ) {
            return
        }
        val devSn = currentDevSn
        deviceInfoRequesting = true
        lifecycleScope.launch {
            runCatching { ApiService.devInfo(requireContext(), mapOf("dev_sn" to devSn)) }
                .onSuccess {
                    // pagePollingPaused is checked again after the request, so a command that
                    // started while the request was running is not overwritten by older info.
                    if (isResumed && _binding != null && !pagePollingPaused) applyDeviceInfo(it)
                }
            deviceInfoRequesting = false
        }
    }

    private fun getWineList(devSn: String) {
        lifecycleScope.launch {
            loadWineList(devSn)
        }
    }

    /**
     * Suspending, so postRecognizeWine can wait for the reload before scrolling. The return
     * statements inside the inline onSuccess and onFailure lambdas return from loadWineList
     * itself.
     */
    private suspend fun loadWineList(devSn: String) {
        if (devSn.isBlank() || !isAdded) {
            return
        }
        runCatching { ApiService.wineList(requireContext(), mapOf("dev_sn" to devSn)) }
            .onSuccess { fromApi ->
                if (!isResumed || _binding == null) {
                    return
                }
                wineList.clear()
                // Entries whose wid is null or 0 are dropped, so every wine shown can be deleted.
                wineList.addAll(fromApi.filter { (it.wid ?: 0L) != 0L })
                renderWineViews()
            }
            .onFailure { e ->
                Log.e("DeviceFragment", "wineList failed", e)
                if (!isResumed || _binding == null) {
                    return
                }
                // A failed load clears the list, so no wine is shown rather than an earlier
                // device's list.
                wineList.clear()
                renderWineViews()
            }
    }

    /**
     * Old and new funs are both read before currentControlInfo is replaced, because overlay
     * selection depends on the change between them. After that the power and online flags, the
     * header, the rebuilt state and a full render follow in that order.
     */
    private fun applyDeviceInfo(info: DeviceInfoEntity) {
        val previousFuns = DeviceVisualLogic.getInfoFunsMap(currentControlInfo?.funs)
        val nextFuns = DeviceVisualLogic.getInfoFunsMap(info.funs)
        // Function ids whose switch into the running code selects the detail overlay.
        listOf(3, 4).forEach { fid ->
            val runningCode = DeviceVisualLogic.detailOverlayPagRunningCode(fid) ?: return@forEach
            // Example: fid 4 was in some other code and is now in its running code, so
            // lastDetailOverlayFid becomes 4. A fid that was already running before does not
            // change the choice.
            val previousCode = DeviceVisualLogic.formatFunCode(DeviceVisualLogic.getFunRawValue(previousFuns, fid))
            val nextCode = DeviceVisualLogic.formatFunCode(DeviceVisualLogic.getFunRawValue(nextFuns, fid))
            if (nextCode == runningCode && previousCode != runningCode) {
                lastDetailOverlayFid = fid
            }
        }
        val detailOverlayState = DeviceVisualLogic.buildDetailOverlayPagState(info, lastDetailOverlayFid)
        if (detailOverlayState.detailOverlayFid != 0) {
            lastDetailOverlayFid = detailOverlayState.detailOverlayFid
        }
        detailOverlayPagRunning = detailOverlayState.detailOverlayPagRunning
        detailOverlayPagUrl = detailOverlayState.detailOverlayPagUrl
        val isPoweredOn = DeviceVisualLogic.isDevicePoweredOn(nextFuns)
        devicePoweredOn = isPoweredOn
        deviceNetOnline = DeviceVisualLogic.isDeviceNetOnline(info.net_stat)
        currentControlInfo = info
        // A response without a serial keeps the existing currentDevSn, so polling and commands
        // keep their target.
        if (!info.dev_sn.isNullOrBlank()) {
            currentDevSn = info.dev_sn.orEmpty()
        }
        // Only an existing list entry is updated; copy builds a new entry with the fetched fields.
        currentControlDevice = currentControlDevice?.copy(
            nick_name = info.nick_name,
            model_name = info.model_name,
            model_cover = info.model_cover,
            ui_template = info.ui_template,
            realtime_temps = info.realtime_temps,
            setting_temps = info.setting_temps
        )
        updateControlHeader()
        buildControlState(info)
        renderControlState()
    }

    /**
     * Rebuilds the state lists from info while keeping entries that are still loading. Menus and
     * sliders are matched by fid and act, line switches by fid alone. Example: a slider dragged to
     * 8 and still loading keeps 8 even if info reports 5.
     */
    private fun buildControlState(info: DeviceInfoEntity) {
        val uiTemplate = info.ui_template ?: 0
        val oldMenuItems = menuItems.toList()
        val oldSliderItems = sliderItems.toList()
        val oldSwitches = lineSwitchItems.toList()

        menuItems.clear()
        DeviceVisualLogic.buildMenuItems(info).forEach { item ->
            val old = oldMenuItems.firstOrNull {
                it.fid == item.fid && it.act == item.act
            }
            menuItems.add(
                if (old?.isLoading == true) {
                    item.copy(
                        isOn = old.isOn,
                        isPagRunning = old.isPagRunning,
                        isLoading = true
                    )
                } else {
                    item
                }
            )
        }

        // While a unit change is running, the locally chosen unit is kept instead of the one in
        // info.
        val nextTempUnitAct = if (tempUnitLoading) {
            tempUnitAct
        } else {
            DeviceVisualLogic.getTempUnitAct(DeviceVisualLogic.getInfoFunsMap(info.funs))
        }
        tempUnitAct = nextTempUnitAct
        sliderItems.clear()
        buildSliderList(info, uiTemplate, nextTempUnitAct).forEach { slider ->
            val old = oldSliderItems.firstOrNull {
                it.fid == slider.fid && it.act == slider.act
            }
            sliderItems.add(
                if (old?.isLoading == true) {
                    slider.copy(
                        value = old.value,
                        isLoading = true
                    )
                } else {
                    slider
                }
            )
        }

        rowSwitchItems.clear()
        lineSwitchItems.clear()
        DeviceVisualLogic.buildSwitchLinesState(info).forEach { item ->
            val old = oldSwitches.firstOrNull { it.fid == item.fid }
            lineSwitchItems.add(
                if (old?.isLoading == true) {
                    SwitchState(item.title, item.fid, old.isOn, true)
                } else {
                    SwitchState(item.title, item.fid, item.isOn, false)
                }
            )
        }
    }

    /**
     * Does nothing until the control pane exists. Renders temperatures, visual, menu, sliders,
     * switches and wines, then the header actions, PAG state and the offline mask last.
     */
    private fun renderControlState() {
        if (_binding == null || !controlPageInited) {
            return
        }

        renderDetailTemps()
        renderDeviceVisual()
        syncMenuFromState()
        syncSeekbarFromState()
        renderSwitchViews()
        renderWineViews()
        updateTopActionsVisibility()
        syncIceMenuPagViews()
        syncDetailOverlayPagView()
        updateOfflineMaskVisibility()
    }

    /**
     * The top bar is brought to the front so its buttons stay above the mask. Header colours are
     * updated afterwards because they depend on whether the mask shows.
     */
    private fun updateOfflineMaskVisibility() {
        if (_binding == null || !controlPageInited) {
            return
        }
        val maskState = DeviceVisualLogic.buildDeviceControlMaskState(deviceNetOnline, devicePoweredOn)
        binding.offlineMask.visibility = if (maskState.visible) View.VISIBLE else View.GONE
        binding.tvOfflineMaskTitle.text = maskState.title
        binding.tvOfflineMaskDesc.text = maskState.subtitle
        binding.topBarContainer.bringToFront()
        updateControlHeaderAppearance()
    }

    private fun isControlMaskVisible(): Boolean {
        return DeviceVisualLogic.buildDeviceControlMaskState(deviceNetOnline, devicePoweredOn).visible
    }

    /**
     * Header text and icons turn white while the mask shows and black otherwise; only the first
     * child of the setting and add buttons is tinted, and only when it is an ImageView.
     */
    private fun updateControlHeaderAppearance() {
        if (_binding == null || !controlPageInited) {
            return
        }
        val maskVisible = isControlMaskVisible()
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (maskVisible) R.color.white else R.color.black
        )
        binding.tvControlDeviceName.setTextColor(textColor)
        binding.tvCamera.setTextColor(textColor)
        binding.ivChange.applyHeaderIconTint(textColor)
        binding.ivCamera.applyHeaderIconTint(textColor)
        listOf(binding.btnSetting, binding.btnAdd).forEach { buttonView ->
            (buttonView.getChildAt(0) as? ImageView)?.applyHeaderIconTint(textColor)
        }
    }

    private fun ImageView.applyHeaderIconTint(color: Int) {
        imageTintList = ColorStateList.valueOf(color)
    }

    /**
     * Offline shows a warning and returns false; a powered-off device returns false without any
     * message.
     */
    private fun canIssueDeviceCommand(): Boolean {
        if (!deviceNetOnline) {
            SystemUtil.showWarn(requireContext(), "设备未联网，无法操作任何指令")
            return false
        }
        return devicePoweredOn
    }

    /**
     * Fills up to three tiles and hides any tile without a value. buildRealtimeTemps yields two
     * entries, so the third tile is always hidden.
     */
    internal fun renderDetailTemps() {
        val info = activeControlInfoForTemps() ?: return
        val temps = buildRealtimeTemps(info)
        val tempViews = listOf(
            Triple(binding.detailTemp1, binding.tvDetailTempValue1, binding.tvDetailTempLabel1),
            Triple(binding.detailTemp2, binding.tvDetailTempValue2, binding.tvDetailTempLabel2),
            Triple(binding.detailTemp3, binding.tvDetailTempValue3, binding.tvDetailTempLabel3)
        )
        tempViews.forEachIndexed { index, (container, valueView, labelView) ->
            val temp = temps.getOrNull(index)
            container.visibility = if (temp == null) View.GONE else View.VISIBLE
            if (temp != null) {
                valueView.text = "${temp.value}${DeviceVisualLogic.getTempUnitSymbol(tempUnitAct)}"
                labelView.text = temp.label
            }
        }
    }

    /**
     * Draws only from fetched info, with product1 as both placeholder and error image.
     */
    private fun renderDeviceVisual() {
        val info = currentControlInfo ?: return
        val url = DeviceVisualLogic.getDeviceVisualImageUrl(info)

        Glide.with(this)
            .load(url)
            .placeholder(R.mipmap.product1)
            .error(R.mipmap.product1)
            .into(binding.ivControlDeviceVisual)
    }

    /**
     * Releases and drops all previous menu views, then lays out four items per row. Each click
     * reads menuItems at click time, so it sees the latest state for that index.
     */
    private fun renderMenuView() {
        menuItemViews.forEach { it.onRelease() }
        menuItemViews.clear()
        binding.menuContainer.removeAllViews()

        val flexWrap = FlexWrapView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            itemsPerRow = 4
        }

        menuItems.forEachIndexed { index, _ ->
            val view = DeviceMenuItemView(requireContext())
            bindMenuItemView(index, view)
            // The loading check here matches syncMenuActionEnabled, which also disables the view
            // while its item is loading.
            view.setOnClickListener {
                val currentItem = menuItems.getOrNull(index)
                if (currentItem?.isLoading == true) {
                    return@setOnClickListener
                }
                onMenuItemTap(index)
            }
            menuItemViews.add(view)
            flexWrap.addItem(view)
        }
        menuFlexView = flexWrap
        binding.menuContainer.addView(flexWrap)
        // Posted so the flex layout has been laid out before its height is measured.
        binding.menuContainer.post { syncMenuExpandUi() }
    }

    /**
     * The optional target lets a new view be bound before it is added to menuItemViews.
     */
    private fun bindMenuItemView(index: Int, target: DeviceMenuItemView? = null) {
        val item = menuItems.getOrNull(index) ?: return
        val view = target ?: menuItemViews.getOrNull(index) ?: return
        view.bind(
            title = item.title,
            defaultImageUrl = item.defaultImage,
            activeImageUrl = item.activeImage,
            isOn = item.isOn,
            isPagRunning = item.isPagRunning,
            pagUrl = DeviceVisualLogic.getMenuActionPagUrl(item),
            isLoading = item.isLoading
        )
    }

    /**
     * Replaces the item with a loading copy, rebinds its view and refreshes every view's enabled
     * flag.
     */
    private fun setMenuItemLoading(index: Int, loading: Boolean) {
        val old = menuItems.getOrNull(index) ?: return
        menuItems[index] = old.copy(isLoading = loading)
        menuItemViews.getOrNull(index)?.let { bindMenuItemView(index, it) }
        syncMenuActionEnabled()
    }

    private fun syncMenuActionEnabled() {
        menuItemViews.forEachIndexed { index, view ->
            view.isEnabled = menuItems.getOrNull(index)?.isLoading != true
        }
    }

    /**
     * The menu is rebuilt only when the item count changes; otherwise each view is rebound in
     * place, which leaves a running PAG alone.
     */
    private fun syncMenuFromState() {
        if (_binding == null || !controlPageInited) return
        if (menuItemViews.size != menuItems.size) {
            renderMenuView()
            syncIceMenuPagViews()
        } else {
            menuItems.indices.forEach { index -> bindMenuItemView(index) }
            syncMenuActionEnabled()
            syncIceMenuPagViews()
        }
    }

    /**
     * 用新的菜单数据替换当前状态，并同步菜单视图。
     */
    internal fun applyMenuItemsState(nextItems: List<DeviceVisualLogic.MenuItemModel>) {
        // Used by the rollback path; it goes through the same in-place sync as a normal refresh.
        menuItems.clear()
        menuItems.addAll(nextItems)
        syncMenuFromState()
    }

    /** 冰点管理菜单（fid == 2）的 PAG 由菜单条目状态控制。 */
    private fun syncIceMenuPagViews() {
        // Playback restarts only when the view is not already playing that URL. Stopping rebinds
        // the view so its static image returns.
        if (!isAdded || menuItems.isEmpty()) return
        menuItems.forEachIndexed { index, item ->
            if (item.fid == 2) {
                val view = menuItemViews.getOrNull(index) ?: return@forEachIndexed
                val pagUrl = DeviceVisualLogic.getMenuActionPagUrl(item)
                if (item.isPagRunning && !pagUrl.isNullOrBlank()) {
                    if (!view.isPagPlaying(pagUrl)) {
                        view.playPag(pagUrl)
                    }
                } else if (view.isPagPlaying()) {
                    view.stopPag()
                    bindMenuItemView(index, view)
                }
            }
        }
    }

    // ---------------- 详情弹框 PAG（overlay） ----------------
    private fun syncDetailOverlayPagView() {
        // No replay happens when the same URL has finished a play call and the overlay is visible.
        // Any earlier play job is cancelled before a new one starts.
        if (!isAdded || _binding == null) return
        if (!detailOverlayPagRunning || detailOverlayPagUrl.isBlank()) {
            stopDetailOverlayPag()
            return
        }
        if (detailOverlayPagUrl == playingDetailOverlayPagUrl && binding.detailPagOverlay.isVisible) return

        detailPagJob?.cancel()
        detailPagJob = lifecycleScope.launch {
            DevicePagPlayer.play(binding.detailPagOverlay, detailOverlayPagUrl)
            playingDetailOverlayPagUrl = detailOverlayPagUrl
        }
    }

    /**
     * Also clears the played URL, so the next sync with a running overlay starts playing again.
     */
    private fun stopDetailOverlayPag() {
        detailPagJob?.cancel()
        detailPagJob = null
        playingDetailOverlayPagUrl = null
        _binding?.let { DevicePagPlayer.stop(it.detailPagOverlay) }
    }

    /**
     * True while the user holds any slider; syncSeekbarFromState waits for this to end before
     * pushing values.
     */
    private fun isAnySliderInteracting(): Boolean {
        return sliderItemViews.any { it.isInteracting() }
    }

    /**
     * 同步滑动条。结构不变时只更新配置或数值，不销毁重建。
     * 交互中只记录 pendingSliderSync，交互结束后再同步。
     */
    internal fun syncSeekbarFromState() {
        // Four outcomes: no sliders clears everything; a changed count or identity rebuilds the
        // views; a changed range rebinds them; otherwise values sync now, or later once dragging
        // ends.
        if (sliderItems.isEmpty()) {
            sliderItemViews.clear()
            binding.seekbarContainer.removeAllViews()
            binding.seekbarContainer.isVisible = false
            pendingSliderSync = false
            cachedSliderIdentitySignature = ""
            cachedSliderRangeSignature = ""
            return
        }

        val identitySignature = sliderIdentitySignature()
        val rangeSignature = sliderRangeSignature()
        // Patching in place needs both the same number of views and an identity equal to the
        // cached one. The cached "" set by openControlForDevice always forces a rebuild.
        val canPatchInPlace = sliderItemViews.size == sliderItems.size && identitySignature == cachedSliderIdentitySignature

        if (!canPatchInPlace) {
            cachedSliderIdentitySignature = identitySignature
            cachedSliderRangeSignature = rangeSignature
            rebuildSeekbarViews()
            return
        }

        binding.seekbarContainer.isVisible = true
        // Rebinding also pushes each item's value, so no separate value sync follows here.
        if (rangeSignature != cachedSliderRangeSignature) {
            cachedSliderRangeSignature = rangeSignature
            applySeekbarConfigFromState()
            return
        }

        // A deferred sync is recorded and replayed by flushPendingSliderSyncIfNeeded once the drag
        // ends, so the thumb is not moved under the user's finger.
        if (isAnySliderInteracting()) {
            pendingSliderSync = true
            return
        }

        pendingSliderSync = false
        syncSeekbarValuesFromItems()
    }

    /**
     * Example: two sliders give "A:21:1|B:21:2". Any change in label, fid or act changes the
     * string and forces a rebuild.
     */
    private fun sliderIdentitySignature(): String {
        return sliderItems.joinToString("|") { item -> "${item.label}:${item.fid}:${item.act}" }
    }

    /**
     * The unit symbol is part of this signature, so switching between C and F counts as a range
     * change even when min and max stay the same.
     */
    private fun sliderRangeSignature(): String {
        val unit = DeviceVisualLogic.getTempUnitSymbol(tempUnitAct)
        return sliderItems.joinToString("|") { item -> "${item.min}:${item.max}:$unit" }
    }

    /** 复用已有滑动条 View 重新 bind 范围与单位，不重建 View */
    private fun applySeekbarConfigFromState() {
        // Each rebind installs a new onSeekFinished closure that captures the same index as
        // before.
        val unit = DeviceVisualLogic.getTempUnitSymbol(tempUnitAct)
        sliderItems.forEachIndexed { index, item ->
            sliderItemViews.getOrNull(index)?.bind(
                title = item.label,
                min = item.min,
                max = item.max,
                value = item.value,
                unit = unit,
                onSeekFinished = { value -> onSliderSeekFinished(index, value) },
            )
            sliderItemViews.getOrNull(index)?.setLoading(item.isLoading)
        }
    }

    /** 从零重建滑动条 — 仅用于首次加载或滑动条结构变化时 */
    private fun rebuildSeekbarViews() {
        // A 0.5dp divider with 16dp side margins goes between sliders but not after the last one.
        // onInteractionChanged connects each view to the deferred-sync flush.
        sliderItemViews.clear()
        binding.seekbarContainer.removeAllViews()
        binding.seekbarContainer.isVisible = true
        sliderItems.forEachIndexed { index, item ->
            val view = DeviceSeekBarItemView(requireContext())
            view.bind(
                title = item.label,
                min = item.min,
                max = item.max,
                value = item.value,
                unit = DeviceVisualLogic.getTempUnitSymbol(tempUnitAct),
                onSeekFinished = { value -> onSliderSeekFinished(index, value) },
            )
            view.setLoading(item.isLoading)
            view.onInteractionChanged = { flushPendingSliderSyncIfNeeded() }
            sliderItemViews.add(view)
            binding.seekbarContainer.addView(view)
            if (index != sliderItems.lastIndex) {
                binding.seekbarContainer.addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DisplayUtil.dpToPx(0.5f, requireContext()),
                    ).apply {
                        marginStart = DisplayUtil.dpToPx(16, requireContext())
                        marginEnd = DisplayUtil.dpToPx(16, requireContext())
                    }
                    setBackgroundResource(R.color.black10)
                })
            }
        }
    }

    /** 只更新已有滑动条的值，不重建条目 */
    private fun syncSeekbarValuesFromItems() {
        // Sliders that are still loading keep their displayed value, so a pending drag target is
        // not reset to stale data.
        sliderItems.forEachIndexed { index, item ->
            sliderItemViews.getOrNull(index)?.let { view ->
                if (!item.isLoading) {
                    view.syncValue(item.value)
                }
                view.setLoading(item.isLoading)
            }
        }
    }

    /**
     * Runs when a slider's interaction state changes; it syncs only if no slider is held and a
     * sync was deferred.
     */
    private fun flushPendingSliderSyncIfNeeded() {
        if (isAnySliderInteracting() || !pendingSliderSync) return
        pendingSliderSync = false
        syncSeekbarValuesFromItems()
    }

    /** 渲染开关区域 */
    private fun renderSwitchViews() {
        // Every call rebuilds all switch views from state, then adds the reused unit row as the
        // last line.
        binding.rowSwitchContainer.removeAllViews()
        binding.lineSwitchContainer.removeAllViews()
        rowSwitchViews.clear()
        lineSwitchViews.clear()

        // 横排开关：两列网格 + 间距
        if (rowSwitchItems.isNotEmpty()) {
            binding.rowSwitchContainer.isVisible = true
            val flexSpacing = DisplayUtil.dpToPx(8, requireContext())
            val flexWrapView = FlexWrapView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = flexSpacing
                }
                itemsPerRow = 2
                itemSpacingPx = flexSpacing
                lineSpacingPx = flexSpacing
            }
            rowSwitchItems.forEachIndexed { index, item ->
                val view = DeviceRowSwitchItemView(requireContext())
                view.bind(
                    title = item.title,
                    iconRes = R.drawable.icon_light,
                    isOn = item.isOn,
                    loading = item.isLoading,
                    onSwitchChanged = { checked -> onRowSwitchChanged(index, checked) },
                )
                rowSwitchViews.add(view)
                flexWrapView.addItem(view)
            }
            binding.rowSwitchContainer.addView(flexWrapView)
        } else {
            binding.rowSwitchContainer.isGone = true
        }

        // 独占一行开关，带竖向间距
        binding.lineSwitchContainer.isVisible = true
        lineSwitchItems.forEachIndexed { index, item ->
            val view = DeviceLineSwitchItemView(requireContext())
            view.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = DisplayUtil.dpToPx(8, requireContext())
            }
            view.bind(
                title = item.title,
                isOn = item.isOn,
                loading = item.isLoading,
                onSwitchChanged = { checked -> onLineSwitchChanged(index, checked) },
            )
            lineSwitchViews.add(view)
            binding.lineSwitchContainer.addView(view)
        }
        // 温度单位行，放在独占一行开关末尾
        val unitView = unitLineView ?: DeviceUnitLineItemView(requireContext())
        unitView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = DisplayUtil.dpToPx(8, requireContext())
        }
        unitView.bind(
            unitAct = tempUnitAct,
            loading = tempUnitLoading,
            onUnitChanged = { act -> onTempUnitChange(act) },
        )
        binding.lineSwitchContainer.addView(unitView)
        unitLineView = unitView
    }

    /**
     * Settings show only for ui_template 22 while the device is online. The change icon appears
     * when opened from demo or when the user owns several devices.
     */
    private fun updateTopActionsVisibility() {
        val info = currentControlInfo
        val uiTemplate = info?.ui_template ?: currentControlDevice?.ui_template ?: 0
        val isTemperatureControl = uiTemplate == 22
        val hasMultipleDevices = openedControlFromDemo || myDeviceList.size > 1
        val showSetting = isTemperatureControl && deviceNetOnline

        binding.btnCamera.isGone = false
        binding.btnSetting.isGone = !showSetting
        binding.btnAdd.isGone = false
        binding.ivChange.isGone = !hasMultipleDevices
    }

    /**
     * Name fallback: fetched nick, then the list entry's nick, then "设备". A blank nick uses the
     * model name of the same source; a null nick moves to the next source.
     */
    private fun updateControlHeader() {
        val info = currentControlInfo
        val device = currentControlDevice
        // A device name that is present but blank falls back to the model name.
        val name = info?.nick_name?.let { nick -> if (nick.isBlank()) info.model_name.orEmpty() else nick }
            ?: device?.nick_name?.let { nick -> if (nick.isBlank()) device.model_name.orEmpty() else nick }
            ?: "设备"
        binding.tvControlDeviceName.text = name
        binding.ivChange.isGone = !(openedControlFromDemo || myDeviceList.size > 1)
        updateTopActionsVisibility()
        updateControlHeaderAppearance()
    }

    /**
     * Returns silently when canRecognizeWine refuses; the picker is limited to one image and needs
     * a known device serial.
     */
    private fun chooseImage() {
        if (!DeviceVisualLogic.canRecognizeWine(deviceNetOnline, devicePoweredOn)) return
        val sn = currentControlInfo?.dev_sn?.takeIf { it.isNotBlank() } ?: currentDevSn.takeIf { it.isNotBlank() }
        if (sn.isNullOrBlank()) {
            SystemUtil.showWarn(requireContext(), "请先选择设备")
            return
        }
        winePickerLauncher.launch(ImagePickerActivity.createIntent(requireContext(), maxCount = 1))
    }

    /**
     * Upload first, then wineInfo, then a reload of the wine list and a scroll to the new row. An
     * HttpException only hides the loader and logs, while any other exception also shows a
     * warning.
     */
    private fun postRecognizeWine(file: File) {
        val sn = currentControlInfo?.dev_sn?.takeIf { it.isNotBlank() } ?: currentDevSn.takeIf { it.isNotBlank() }
        if (sn.isNullOrBlank()) return
        if (!file.exists() || file.length() <= 0L) {
            SystemUtil.showWarn(requireContext(), "图片无效，请重新选择")
            return
        }
        lifecycleScope.launch {
            try {
                SystemUtil.showLoading(requireContext(), "上传中")

                // The progress callback only writes to the log.
                val res = Api.uploadFile(requireContext(), file, catalog = "wine") { cur, total ->
                    Log.d("UPLOAD_PROGRESS", "上传进度：${(cur * 100 / total).toInt()}%")
                }

                val imageUrl = res.file.orEmpty()
                if (imageUrl.isBlank()) {
                    SystemUtil.hideLoading()
                    SystemUtil.showWarn(requireContext(), "上传失败")
                    return@launch
                }

                SystemUtil.showLoading(requireContext(), "识别中")

                val params = mapOf(
                    "dev_sn" to sn,
                    "image"  to imageUrl
                )

                // The result is not read; the list reload that follows is what shows the
                // recognised wine.
                ApiService.wineInfo(requireContext(), params)

                loadWineList(sn)
                scrollDetailToBottom()

                SystemUtil.hideLoading()
                SystemUtil.showSucceed(requireContext(), "识别成功")

            } catch (e: Api.HttpException) {
                SystemUtil.hideLoading()
                Log.e("DeviceFragment", "wine recognize failed", e)
            } catch (e: Exception) {
                SystemUtil.hideLoading()
                SystemUtil.showWarn(requireContext(), "识别失败")
                Log.e("DeviceFragment", "wine recognize failed", e)
            }
        }
    }

    /**
     * Entries without a wid are ignored; the delete runs in a coroutine only after the user
     * confirms.
     */
    private fun onWineClose(wine: WineEntity) {
        val wid = wine.wid ?: 0L
        if (wid == 0L) return
        SystemUtil.confirm(
            context = requireContext(),
            message = "确定要删除该酒品吗？",
            title = "删除酒品",
            confirmText = "确认删除",
            cancelText = "取消",
            confirmListener = {
                lifecycleScope.launch { performWineClose(wid) }
            }
        )
    }

    /**
     * The local binding shadows the property, so the null check happens once. Each item is
     * inflated straight into the container with attach set to true.
     */
    internal fun renderWineViews() {
        val binding = _binding ?: return
        binding.wineContainer.removeAllViews()
        if (wineList.isEmpty()) {
            binding.wineContainer.isVisible = false
            return
        }
        binding.wineContainer.isVisible = true
        val labelColor = ContextCompat.getColor(requireContext(), R.color.wine_label)

        wineList.forEach { wine ->
            val itemBinding = ItemDeviceWineBinding.inflate(layoutInflater, binding.wineContainer, true)
            itemBinding.ivWineImage.clipToOutline = true

            if (wine.image.isNullOrBlank().not()) {
                Glide.with(this).load(wine.image).into(itemBinding.ivWineImage)
            } else {
                itemBinding.ivWineImage.setImageResource(R.mipmap.product1)
            }

            itemBinding.llWineContent.removeAllViews()
            appendWineRow(itemBinding.llWineContent, "品名：", wine.name.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "类型：", wine.type.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "原产地：", wine.origin.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "保质期：", wine.expiry.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "饮用温度：", wine.storage_temp.orEmpty(), labelColor)

            // Temperature buttons appear only when storage_temp_value is present. Template 22 gets
            // two buttons (fid 22, act 1 and act 2); other templates get one (fid 21, act 1).
            val tempValue = wine.storage_temp_value
            if (tempValue != null) {
                itemBinding.llWineActions.visibility = View.VISIBLE
                val ui = currentControlInfo?.ui_template ?: currentControlDevice?.ui_template ?: 0
                val isDualTemp = ui == 22
                if (isDualTemp) {
                    itemBinding.tvWineTempLeft.text = "左箱"
                    itemBinding.btnWineTempRight.visibility = View.VISIBLE
                    itemBinding.btnWineTempLeft.setOnClickListener { onWineTempTap(22, 1, tempValue) }
                    itemBinding.btnWineTempRight.setOnClickListener { onWineTempTap(22, 2, tempValue) }
                } else {
                    itemBinding.tvWineTempLeft.text = "冷藏"
                    itemBinding.btnWineTempRight.visibility = View.GONE
                    itemBinding.btnWineTempLeft.setOnClickListener { onWineTempTap(21, 1, tempValue) }
                    itemBinding.btnWineTempRight.setOnClickListener(null)
                }
            } else {
                itemBinding.llWineActions.visibility = View.GONE
                itemBinding.btnWineTempLeft.setOnClickListener(null)
                itemBinding.btnWineTempRight.setOnClickListener(null)
            }

            itemBinding.btnWineClose.setOnClickListener { onWineClose(wine) }
        }
    }

    /**
     * The wine's temperature is clamped to the matching slider definition, then converted to the
     * current unit for sending. Example: range 5..18 and value 20 gives 18. A matching slider that
     * is already loading makes the tap a no-op.
     */
    private fun onWineTempTap(fid: Int, act: Int, value: Int) {
        if (canIssueDeviceCommand().not()) return
        val ui = currentControlInfo?.ui_template ?: currentControlDevice?.ui_template ?: 0
        val def = DeviceVisualLogic.getSliderDefs(ui).firstOrNull { it.fid == fid && it.act == act }
        val targetValue = def?.let { value.coerceIn(it.min, it.max) } ?: value
        val issueValue = DeviceVisualLogic.toIssueTempValue(targetValue, tempUnitAct)
        val sliderIndex = sliderItems.indexOfFirst { it.fid == fid && it.act == act }
        val slider = sliderItems.getOrNull(sliderIndex)
        if (slider?.isLoading == true) return
        val prevValue = slider?.value ?: issueValue
        // When no slider matches, the index is -1, so no loading state is set or cleared.
        if (sliderIndex >= 0) setSliderItemLoading(sliderIndex, true)
        // Info updates stay paused while the command runs; the loading state is cleared either way
        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    performWineTempTap(fid, act, issueValue, prevValue)
                }
            } finally {
                if (sliderIndex >= 0) setSliderItemLoading(sliderIndex, false)
            }
        }
    }

    /**
     * Clamps to the slider's current range, stores the value, then animates the view if one exists
     * at that index.
     */
    internal fun applyWineTempValue(fid: Int, act: Int, value: Int) {
        _binding ?: return
        val index = sliderItems.indexOfFirst { it.fid == fid && it.act == act }
        if (index < 0) return
        val old = sliderItems[index]
        val normalized = value.coerceIn(old.min, old.max)
        sliderItems[index] = old.copy(value = normalized)
        if (index >= sliderItemViews.size) return
        sliderItemViews[index].animateToValue(normalized, true)
    }

    /**
     * Blank values are skipped, so fields missing for a wine produce no row.
     */
    private fun appendWineRow(container: LinearLayout, key: String, value: String, keyColor: Int) {
        if (value.isBlank()) return
        val tv = TextView(requireContext()).apply {
            text = buildWineRowText(key, value, keyColor)
            textSize = 12f
            setLineSpacing(0f, 1.1f)
        }
        container.addView(
            tv,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = DisplayUtil.dpToPx(6, requireContext())
            }
        )
    }

    /**
     * The key is coloured and the value gets a normal-style span; both spans are exclusive at
     * their ends.
     */
    private fun buildWineRowText(key: String, value: String, keyColor: Int): CharSequence {
        val sb = SpannableStringBuilder(key)
        sb.setSpan(ForegroundColorSpan(keyColor), 0, key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val start = sb.length
        sb.append(value)
        sb.setSpan(StyleSpan(android.graphics.Typeface.NORMAL), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /**
     * Posted so newly added wine rows are laid out before the scroll measures its content.
     */
    private fun scrollDetailToBottom() {
        val binding = _binding ?: return
        binding.scrollView3.post {
            binding.scrollView3.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Does nothing when a single owned device was opened; otherwise returns to the pane the device
     * came from.
     */
    private fun tapChangeDevice() {
        if (openedControlFromDemo || myDeviceList.size > 1) {
            if (openedControlFromDemo) {
                setDeviceScreen(DeviceScreen.SEARCH)
            } else {
                setDeviceScreen(DeviceScreen.LIST)
            }
        }
    }

    /**
     * Only one dialog can exist; dismissing it clears the reference, and the power toggle is
     * confirmed from its shutdown callback.
     */
    private fun openSetting() {
        if (!deviceNetOnline) return
        if (deviceSettingDialog?.isShowing == true) return
        val dialog = DeviceSettingDialog(requireContext()).apply {
            onShutdown = {
                confirmTogglePower()
            }
            setOnDismissListener {
                deviceSettingDialog = null
            }
        }
        deviceSettingDialog = dialog
        dialog.show()
        // The dialog's binding exists only once show has run onCreate.
        dialog.bind(devicePoweredOn)
    }

    /**
     * The target state is fixed when the confirm dialog is built, so it reflects the power flag at
     * that moment.
     */
    private fun confirmTogglePower() {
        val targetPower = !devicePoweredOn
        SystemUtil.confirm(
            requireContext(),
            if (targetPower) "确定要开机吗？" else "确定要关机吗？",
            if (targetPower) "开机" else "关机",
            if (targetPower) "确认开机" else "确认关机",
            "取消",
            { lifecycleScope.launch { toggleDevicePower(targetPower) } }
        )
    }

    /**
     * Two paths: fid 22 sends a temperature step with a slider snapshot, every other fid toggles
     * with a menu snapshot. In both, finally clears loading only if the item is still loading.
     */
    private fun onMenuItemTap(index: Int) {
        val item = menuItems.getOrNull(index) ?: return
        if (item.isLoading) return

        // 温度档：按当前温度单位换算后下发，并保存滑块快照用于失败回滚
        if (item.fid == 22) {
            val act = item.act
            val rawVal = DeviceVisualLogic.getMenuItemIssueValue(item) ?: return
            val value = DeviceVisualLogic.toIssueTempValue(rawVal, tempUnitAct)
            setMenuItemLoading(index, true)
            val sliderSnapshot = sliderItems.map { it.copy() }

            lifecycleScope.launch {
                try {
                    runWithInfoUpdatePaused { performMenuItemTapIssue(item, act, value, sliderSnapshot) }
                } finally {
                    menuItems.getOrNull(index)?.let { if (it.isLoading) setMenuItemLoading(index, false) }
                }
            }
            return
        }

        // A block reason stops the toggle with an alert before any state changes, and a null act
        // sends nothing.
        val turningOn = !item.isOn
        val blockMessage = DeviceVisualLogic.getMenuActionBlockReason(item, turningOn, menuItems)
        if (blockMessage != null) {
            SystemUtil.alert(requireContext(), blockMessage)
            return
        }

        val menuIssueAct = DeviceVisualLogic.getMenuIssueAct(item, turningOn) ?: return

        setMenuItemLoading(index, true)
        val snapshot = menuItems.toList()
        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    performMenuItemToggle(
                        turningOn,
                        item,
                        index,
                        snapshot,
                        menuIssueAct,
                    )
                }
            } finally {
                menuItems.getOrNull(index)?.let { if (it.isLoading) setMenuItemLoading(index, false) }
            }
        }
    }

    /**
     * value1..value3 map to sliders by position and are converted and clamped. The animation is
     * posted to the first slider view, or to the container, so it runs after layout.
     */
    internal fun applyMenuItemTempValues(item: DeviceVisualLogic.MenuItemModel) {
        if (!item.hasTempValues() || sliderItems.isEmpty() || _binding == null) return
        val values = listOf(item.value1, item.value2, item.value3)
        var changed = false
        values.forEachIndexed { i, v ->
            if (v != null && i < sliderItems.size) {
                changed = true
                val value = DeviceVisualLogic.toIssueTempValue(v, tempUnitAct)
                sliderItems[i] = sliderItems[i].copy(value = value.coerceIn(sliderItems[i].min, sliderItems[i].max))
            }
        }
        if (changed) {
            (sliderItemViews.firstOrNull() ?: binding.seekbarContainer).post {
                if (!isAdded || _binding == null) return@post
                values.forEachIndexed { i, v ->
                    if (v != null && i < sliderItemViews.size) {
                        sliderItemViews[i].animateToValue(sliderItems[i].value, true)
                    }
                }
            }
        }
    }

    /**
     * Restores the tapped item from the snapshot. For exclusive fids, other items with the same
     * fid that are not loading are restored as well; everything else keeps its current state.
     */
    internal fun revertMenuItemOptimistic(
        index: Int,
        snapshot: List<DeviceVisualLogic.MenuItemModel>,
        menuItem: DeviceVisualLogic.MenuItemModel
    ) {
        val origItem = snapshot.getOrNull(index)
        val next = menuItems.mapIndexed { i, current ->
            when {
                i == index -> {
                    if (origItem == null) {
                        current.copy(isLoading = false)
                    } else {
                        current.copy(
                            isOn = origItem.isOn,
                            isPagRunning = origItem.isPagRunning,
                            isLoading = false,
                        )
                    }
                }
                // 同一互斥功能组中未在加载的其他项也恢复为快照状态
                origItem != null &&
                    !current.isLoading &&
                    DeviceVisualLogic.MENU_EXCLUSIVE_FIDS.contains(menuItem.fid) &&
                    current.fid == menuItem.fid -> {
                    val orig = snapshot.getOrNull(i)
                    if (orig != null) {
                        current.copy(isOn = orig.isOn, isPagRunning = orig.isPagRunning)
                    } else {
                        current
                    }
                }
                else -> current
            }
        }
        applyMenuItemsState(next)
    }

    /**
     * Snapshot entries are matched by index. Sliders that are still loading keep their current
     * value.
     */
    internal fun revertSliderValues(snapshot: List<SliderState>) {
        sliderItems.forEachIndexed { i, current ->
            if (current.isLoading) return@forEachIndexed
            val orig = snapshot.getOrNull(i) ?: return@forEachIndexed
            sliderItems[i] = current.copy(value = orig.value)
            sliderItemViews.getOrNull(i)?.syncValue(orig.value)
        }
    }

    private fun setSliderItemLoading(index: Int, loading: Boolean) {
        val current = sliderItems.getOrNull(index) ?: return
        sliderItems[index] = current.copy(isLoading = loading)
        sliderItemViews.getOrNull(index)?.setLoading(loading)
    }

    /**
     * The new value is stored before the command is sent, and oldValue is passed on for rollback.
     * finally clears loading only if that index still exists.
     */
    private fun onSliderSeekFinished(index: Int, newValue: Int) {
        val item = sliderItems.getOrNull(index) ?: return
        if (item.isLoading) return

        val oldValue = item.value
        sliderItems[index] = item.copy(value = newValue, isLoading = true)
        sliderItemViews.getOrNull(index)?.setLoading(true)
        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    performSliderSeekFinished(item, newValue, index, oldValue)
                }
            } finally {
                sliderItems.getOrNull(index)?.let {
                    sliderItems[index] = it.copy(isLoading = false)
                    sliderItemViews.getOrNull(index)?.setLoading(false)
                }
            }
        }
    }

    private fun onRowSwitchChanged(index: Int, isOn: Boolean) {
        onSwitchChanged(rowSwitchItems, rowSwitchViews, index, isOn) { v, checked ->
            (v as? DeviceRowSwitchItemView)?.syncChecked(checked)
        }
    }

    private fun onLineSwitchChanged(index: Int, isOn: Boolean) {
        onSwitchChanged(lineSwitchItems, lineSwitchViews, index, isOn) { v, checked ->
            (v as? DeviceLineSwitchItemView)?.syncChecked(checked)
        }
    }

    /**
     * Tapping a switch that is loading puts its view back to the stored state. Otherwise the new
     * state is stored first, the command runs, and resetLoading runs on both the success and the
     * error path.
     */
    private fun onSwitchChanged(
        items: MutableList<SwitchState>,
        views: List<View>,
        index: Int,
        isOn: Boolean,
        syncUi: (View, Boolean) -> Unit
    ) {
        val curItem = items.getOrNull(index) ?: return
        if (curItem.isLoading) {
            views.getOrNull(index)?.let { syncUi(it, curItem.isOn) }
            return
        }
        val previous = curItem.isOn
        items[index] = curItem.copy(isOn = isOn, isLoading = true)
        val view = views.getOrNull(index)
        if (view is DeviceRowSwitchItemView) {
            view.setLoading(true)
        } else if (view is DeviceLineSwitchItemView) {
            view.setLoading(true)
        }

        // Local function that clears loading on the list entry at index and on the matching view
        // type.
        fun resetLoading() {
            // Re-reads the list entry, because performSwitchChange may have replaced it, and only
            // the loading flag is cleared.
            val current = items.getOrNull(index) ?: return
            items[index] = current.copy(isLoading = false)
            when (val item = views.getOrNull(index)) {
                is DeviceRowSwitchItemView -> item.setLoading(false)
                is DeviceLineSwitchItemView -> item.setLoading(false)
            }
        }

        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    performSwitchChange(
                        item = curItem,
                        value = isOn,
                        items = items,
                        index = index,
                        prevOn = previous,
                        views = views,
                        syncChecked = syncUi
                    )
                }
            } catch (error: Throwable) {
                resetLoading()
                // Rethrown after cleanup, so cancellation and errors still reach the coroutine.
                throw error
            }
            resetLoading()
        }
    }

    /**
     * Rejects unknown units, repeats, offline devices and a unit change that is already running.
     * Sliders and setting temps are converted before the command, and the unit row is rebound with
     * tempUnitAct afterwards.
     */
    private fun onTempUnitChange(newAct: Int) {
        if (newAct != DeviceVisualLogic.TEMP_UNIT_C && newAct != DeviceVisualLogic.TEMP_UNIT_F) return
        if (newAct == tempUnitAct) return
        if (!canIssueDeviceCommand()) return
        if (tempUnitLoading) return

        val oldAct = tempUnitAct
        val mappedSliders = mapSliderListByUnit(sliderItems, oldAct, newAct)
        sliderItems.clear()
        sliderItems.addAll(mappedSliders)
        applyLocalSettingTemps(mappedSliders)

        tempUnitAct = newAct
        tempUnitLoading = true
        renderDetailTemps()
        syncSeekbarFromState()
        unitLineView?.bind(newAct, true) { onTempUnitChange(it) }

        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    performTempUnitChange(newAct, oldAct)
                }
            } catch (error: Throwable) {
                tempUnitLoading = false
                unitLineView?.bind(tempUnitAct, false) { onTempUnitChange(it) }
                throw error
            }
            tempUnitLoading = false
            unitLineView?.bind(tempUnitAct, false) { onTempUnitChange(it) }
        }
    }

    /**
     * Ranges come from the template's slider definitions by index, converted to the target unit.
     * Each value is converted and then clamped; a slider with no definition is returned unchanged.
     */
    internal fun mapSliderListByUnit(
        sliderList: List<SliderState>,
        fromAct: Int,
        toAct: Int
    ): List<SliderState> {
        val uiTemplate = currentControlInfo?.ui_template ?: currentControlDevice?.ui_template ?: 0
        val sliderDefs = DeviceVisualLogic.getSliderDefs(uiTemplate)
        return sliderList.mapIndexed { i, slider ->
            val def = sliderDefs.getOrNull(i) ?: return@mapIndexed slider
            val min = DeviceVisualLogic.toIssueTempValue(def.min, toAct)
            val max = DeviceVisualLogic.toIssueTempValue(def.max, toAct)
            val converted = DeviceVisualLogic.convertTempValueByUnit(slider.value, fromAct, toAct)
            slider.copy(
                value = converted.coerceIn(min, max),
                min = min,
                max = max
            )
        }
    }

    /**
     * Writes slider values into setting_temps under INFO_TEMP_FIELD_KEYS by index; sliders beyond
     * the key list are skipped.
     */
    internal fun applyLocalSettingTemps(sliderList: List<SliderState>) {
        val settingTemps = currentControlInfo?.setting_temps
            ?: currentControlDevice?.setting_temps
        val next = settingTemps?.toMutableMap() ?: linkedMapOf()
        sliderList.forEachIndexed { index, slider ->
            val key = DeviceVisualLogic.INFO_TEMP_FIELD_KEYS.getOrNull(index) ?: return@forEachIndexed
            next[key] = slider.value
        }
        currentControlInfo = currentControlInfo?.copy(setting_temps = next)
        currentControlDevice = currentControlDevice?.copy(setting_temps = next)
    }

    /**
     * Bumping the sequence makes queued and polling issues return SKIPPED. Only the state lists
     * lose their loading flags; views are not rebound here.
     */
    private fun resetDeviceIssueState() {
        issueLogAbortSeq++
        deviceIssuePending.clear()
        tempUnitLoading = false
        menuItems.indices.forEach { index ->
            val item = menuItems[index]
            menuItems[index] = item.copy(isLoading = false)
        }
        sliderItems.indices.forEach { index ->
            val item = sliderItems[index]
            sliderItems[index] = item.copy(isLoading = false)
        }
        rowSwitchItems.indices.forEach { index ->
            val item = rowSwitchItems[index]
            rowSwitchItems[index] = item.copy(isLoading = false)
        }
        lineSwitchItems.indices.forEach { index ->
            val item = lineSwitchItems[index]
            lineSwitchItems[index] = item.copy(isLoading = false)
        }
    }

    /**
     * Collapses issueDevice's result: SKIPPED and FAILED both return false.
     */
    suspend fun runDeviceIssue(
        fid: Int,
        act: Int,
        value: Int
    ): Boolean {
        return issueDevice(
            fid = fid,
            act = act,
            value = value
        ) == DeviceIssueResult.SUCCESS
    }

    /**
     * Counts nesting. Example: two overlapping commands take depth 1 then 2; the first to finish
     * leaves 1, so polling stays paused, and the second brings it to 0 and resumes polling.
     */
    suspend fun runWithInfoUpdatePaused(block: suspend () -> Unit) {
        pagePollingOpDepth++
        if (pagePollingOpDepth == 1) {
            pagePollingPaused = true
            stopPagePolling()
        }
        try {
            block()
        } finally {
            // maxOf keeps the depth at 0 if onDestroyView reset it while a block was still
            // running.
            pagePollingOpDepth = maxOf(0, pagePollingOpDepth - 1)
            if (pagePollingOpDepth == 0) {
                pagePollingPaused = false
                syncPagePolling()
            }
        }
    }

    internal suspend fun issueDevice(fid: Int, act: Int, value: Int): DeviceIssueResult {
        if (DeviceVisualLogic.shouldSkipDeviceIssue(deviceNetOnline, devicePoweredOn, fid, act)) {
            return DeviceIssueResult.SKIPPED
        }
        val c = context ?: return DeviceIssueResult.FAILED
        // Prefers the fetched info's serial unless it is null or blank, then falls back to the
        // list entry.
        val sn = (if (currentControlInfo?.dev_sn.isNullOrBlank()) currentControlDevice?.dev_sn
        else currentControlInfo?.dev_sn)
            ?: return DeviceIssueResult.FAILED

        // 相同的命令尚在下发中时跳过
        val pendingKey = "${fid}_${act}_${value}"
        // Example key "21_1_8": a second identical command sent while the first is queued or
        // running returns SKIPPED.
        if (!deviceIssuePending.add(pendingKey)) return DeviceIssueResult.SKIPPED
        try {
            // Captured before waiting for the mutex, so a command queued behind a device switch
            // ends SKIPPED.
            val abortSeq = issueLogAbortSeq
            return issueMutex.withLock {
                if (abortSeq != issueLogAbortSeq) return@withLock DeviceIssueResult.SKIPPED
                val entity = runCatching {
                    ApiService.devIssue(c, mapOf("dev_sn" to sn, "fid" to fid, "act" to act, "value" to value))
                }.getOrElse {
                    Log.e("DeviceFragment", "devIssue failed", it)
                    null
                }
                when {
                    entity == null -> DeviceIssueResult.FAILED
                    abortSeq != issueLogAbortSeq -> DeviceIssueResult.SKIPPED
                    else -> {
                        val logId = entity.logIdValue()
                        if (logId != null) pollDeviceIssueLog(logId, abortSeq) else DeviceIssueResult.SUCCESS
                    }
                }
            }
        } finally {
            deviceIssuePending.remove(pendingKey)
        }
    }

    /**
     * Request errors are logged and treated as not finished, so polling continues until the time
     * limit. The abort sequence is checked before and after each request, and failure text is
     * shown only while the view exists.
     */
    private suspend fun pollDeviceIssueLog(logId: Any?, abortSeq: Int): DeviceIssueResult {
        val ctx = context ?: return DeviceIssueResult.FAILED
        val startedAt = System.currentTimeMillis()
        while (true) {
            if (abortSeq != issueLogAbortSeq) return DeviceIssueResult.SKIPPED
            val state = try {
                ApiService.logIssueInfo(ctx, mapOf("log_id" to logId), false)
            } catch (e: Throwable) {
                Log.e("DeviceFragment", "logIssueInfo failed", e)
                null
            }
            if (abortSeq != issueLogAbortSeq) return DeviceIssueResult.SKIPPED
            if (state != null
                && DeviceVisualLogic.isIssueLogTerminal(state.send_stat, state.receive_stat, state.execute_stat)
            ) {
                val success = DeviceVisualLogic.isIssueLogSuccess(state.execute_stat)
                if (!success && isAdded && _binding != null) {
                    val msg = DeviceVisualLogic.getIssueLogFailMessage(
                        state.send_stat, state.receive_stat, state.execute_stat
                    )
                    SystemUtil.showWarn(ctx, msg)
                }
                return if (success) DeviceIssueResult.SUCCESS else DeviceIssueResult.FAILED
            }

            // 60 秒内未到终态则按超时失败处理
            if (System.currentTimeMillis() - startedAt >= DeviceVisualLogic.ISSUE_LOG_POLL_MAX_MS) {
                if (isAdded && _binding != null) {
                    // The timeout message comes from getIssueLogFailMessage called with fixed
                    // arguments.
                    val timeoutMessage = DeviceVisualLogic.getIssueLogFailMessage(null, null, 5)
                    SystemUtil.showWarn(ctx, timeoutMessage)
                }
                return DeviceIssueResult.FAILED
            }
            delay(DeviceVisualLogic.ISSUE_LOG_POLL_INTERVAL_MS)
        }
    }

    /**
     * Always stops first, so at most one poll job exists. The list pane polls, and the control
     * page polls only for an owned device with a serial.
     */
    private fun syncPagePolling() {
        stopPagePolling()
        if (!isResumed) return

        // Eligibility uses the list entry's serial rather than currentDevSn.
        val targetSn = currentControlDevice?.dev_sn.orEmpty()
        val canPollList = deviceScreen == DeviceScreen.LIST
        val canPollControl = deviceScreen == DeviceScreen.CONTROL
            && targetSn.isNotBlank()
            && !openedControlFromDemo

        if (!canPollList && !canPollControl) return

        // Launched in the view lifecycle scope, so destroying the view cancels it;
        // repeatOnLifecycle restarts the loop on each resume.
        pagePollJob = viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pollDevicePagesWhileActive(this@DeviceFragment)
            }
        }
    }

    private fun stopPagePolling() {
        pagePollJob?.cancel()
        pagePollJob = null
    }

    /**
     * Updates only the list and its adapter; it does not re-run applyDeviceCountState, so the pane
     * never changes here.
     */
    internal fun pollDeviceListOnce() {
        if (deviceListRequesting || pagePollingPaused || !isResumed) return
        deviceListRequesting = true
        lifecycleScope.launch {
            runCatching {
                ApiService.devList(requireContext())
            }.onSuccess { list ->
                if (isResumed && _binding != null) {
                    myDeviceList.clear()
                    myDeviceList.addAll(list)
                    myDeviceAdapter?.notifyDataSetChanged()
                }
            }.onFailure { e ->
                Log.e("DeviceFragment", "poll devList failed", e)
            }
            deviceListRequesting = false
        }
    }

    /**
     * The second value of reloadLayout is the total height. More than four items, one full row,
     * shows the expand control.
     */
    private fun syncMenuExpandUi() {
        val flex = menuFlexView ?: return
        val (_, totalHeight) = flex.reloadLayout()
        if (totalHeight > 0) {
            // 展开高度不小于收起高度
            menuExpandedHeight = maxOf(menuCollapsedHeight, totalHeight)
            binding.llMore.visibility =
                if (menuItems.size > 4) View.VISIBLE else View.GONE
            applyMenuHeight(animate = false)
        }
    }

    // 切换菜单展开 / 收起，同时旋转 chevron 180° 提示当前状态。
    private fun toggleMenuExpand() {
        // 只有展开高度大于收起高度时才允许展开
        if (menuExpandedHeight <= menuCollapsedHeight) return
        isMenuExpanded = !isMenuExpanded
        applyMenuHeight(animate = true)
        binding.ivMenuMore.animate()
            .rotation(if (isMenuExpanded) 180f else 0f)
            .setDuration(250)
            .setInterpolator(android.view.animation.LinearInterpolator())
            .start()
    }

    // 按目标状态应用 menuContainer 高度。animate=true 时用 ValueAnimator 平滑过渡
    private fun applyMenuHeight(animate: Boolean) {
        // Example: collapsed height 66dp with four or fewer items gives 78dp. The current height
        // is the measured height, or layoutParams before layout.
        val target = if (isMenuExpanded) menuExpandedHeight else menuCollapsedHeight
        // 菜单不多于 4 项时额外加 12dp
        val adjustedTarget = if (menuItems.size <= 4) target + DisplayUtil.dpToPx(12, requireContext()) else target
        val current = binding.menuContainer.height.takeIf { it > 0 }
            ?: binding.menuContainer.layoutParams.height
        // Animates only when the current height is known and differs from the target; otherwise
        // the height is set directly.
        if (animate && current > 0 && current != adjustedTarget) {
            menuHeightAnimator?.cancel()
            val anim = ValueAnimator.ofInt(current, adjustedTarget).apply {
                duration = 250
                interpolator = android.view.animation.LinearInterpolator()
                addUpdateListener { va ->
                    val h = va.animatedValue as Int
                    binding.menuContainer.layoutParams =
                        binding.menuContainer.layoutParams.apply { height = h }
                    binding.menuContainer.requestLayout()
                }
            }
            menuHeightAnimator = anim
            anim.start()
        } else {
            binding.menuContainer.layoutParams =
                binding.menuContainer.layoutParams.apply { height = adjustedTarget }
            binding.menuContainer.requestLayout()
        }
    }

    // 根据模板+当前值构造滑块列表。
    private fun buildSliderList(info: DeviceInfoEntity, uiTemplate: Int, unitAct: Int): List<SliderState> {
        // Each value comes from setting_temps by index under INFO_TEMP_FIELD_KEYS, falling back to
        // the definition's value. Only min and max pass through toIssueTempValue for unitAct.
        val defs = DeviceVisualLogic.getSliderDefs(uiTemplate)
        val temps = info.setting_temps ?: emptyMap<String, Any?>()
        return defs.mapIndexed { idx, def ->
            val infoValue = DeviceVisualLogic.INFO_TEMP_FIELD_KEYS.getOrNull(idx)
                ?.let { key -> temps[key].toIntOrNullSafe() }
            SliderState(
                def.label,
                DeviceVisualLogic.toIssueTempValue(def.min, unitAct),
                DeviceVisualLogic.toIssueTempValue(def.max, unitAct),
                infoValue ?: def.value,
                def.fid,
                def.act
            )
        }
    }

    /**
     * Template 22 shows left/right compartments, other templates fridge/freezer.
     * Values come from temp1..temp3 in order and fall back to the label's default.
     */
    private fun buildRealtimeTemps(deviceInfo: DeviceInfoEntity): List<DetailTempState> {
        // There are only two labels, so only temp1 and temp2 are read; a missing or unparsable
        // value uses the label's default.
        val temps = deviceInfo.realtime_temps ?: emptyMap()
        val labels = if ((deviceInfo.ui_template ?: 0) == 22) {
            listOf("左箱" to 4, "右箱" to 4)
        } else {
            listOf("冷藏" to 4, "冷冻" to -10)
        }
        val keys = listOf("temp1", "temp2", "temp3")

        return labels.mapIndexed { index, (label, defaultValue) ->
            val value = temps[keys[index]].toIntOrNullSafe() ?: defaultValue
            DetailTempState(label = label, value = value)
        }
    }

    /**
     * Decimals round to the nearest whole number. Example: "7.6" gives 8 and 3.5 gives 4; a
     * non-numeric string or any other type gives null.
     */
    private fun Any?.toIntOrNullSafe(): Int? {
        return when (val value = this) {
            null -> null
            is Int -> value
            is Long -> value.toInt()
            is Float -> value.roundToInt()
            is Double -> value.roundToInt()
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.roundToInt()
            else -> null
        }
    }

    /**
     * Stops polling and playback, resets pause depth, issue state and init flags, so a later view
     * starts clean. Device and wine data lists are kept.
     */
    override fun onDestroyView() {
        stopPagePolling()
        pagePollingOpDepth = 0
        pagePollingPaused = false
        stopDetailOverlayPag()
        for (view in menuItemViews) {
            view.onRelease()
        }
        menuItemViews.clear()
        sliderItemViews.clear()
        unitLineView = null
        deviceSettingDialog?.dismiss()
        deviceSettingDialog = null
        resetDeviceIssueState()
        rowSwitchViews.clear()
        lineSwitchViews.clear()
        currentDevSn = ""
        lastDetailOverlayFid = 0
        detailOverlayPagUrl = ""
        detailOverlayPagRunning = false
        menuHeightAnimator?.cancel()
        menuHeightAnimator = null
        myDeviceAdapter = null
        demoDeviceAdapter = null
        menuFlexView = null
        listPageInited = false
        searchPageInited = false
        controlPageInited = false
        // _binding is cleared only after super returns, so it stays valid during the base class
        // teardown.
        super.onDestroyView()
        _binding = null
    }
}
