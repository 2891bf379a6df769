/*
 * Runs device jobs through the real UI from login onward, against the test server. The helpers
 * read screen state as text. texts collects the non-blank text of visible TextViews depth-first,
 * rows applies it to each laid-out RecyclerView child, and the DeviceFragment extensions read the
 * control page's temperatures, slider titles and menu items. Tests act by clicking or by
 * dispatching touch events, wait with host.runUntil, and then check both the screen and the
 * server's stored device data (funs, setting_temps, nick names and open logs). Native graphics
 * mode applies to every test in the class.
 */
package com.welvonix.app

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvonix.app.components.SliderView
import com.welvonix.app.dialog.DeviceSettingDialog
import com.welvonix.app.dialog.InputDialog
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.device.DeviceManageActivity
import com.welvonix.app.ui.device.DeviceModifyActivity
import com.welvonix.app.ui.home.DeviceFragment
import com.welvonix.app.ui.mine.ImagePickerActivity
import com.welvonix.host.AppHost
import com.welvonix.host.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Device jobs (list, demo, control page, commands, wine recognition, manage) from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceJobsTest : AppTest() {

    private fun openDeviceTab(main: MainActivity): DeviceFragment {
        main.view<View>(R.id.tab_device).performClick()
        // Assigned inside the wait's lambda once a DeviceFragment with a set deviceScreen exists.
        // The assertion guarantees it is set before the return.
        lateinit var fragment: DeviceFragment
        assertTrue(host.runUntil({
            main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().firstOrNull()
                ?.takeIf { it.deviceScreen != null }?.also { fragment = it } != null
        }, 20_000))
        return fragment
    }

    /** Texts of the visible text views under root, in layout order. */
    private fun texts(root: View): List<String> = when {
        // isShown also checks ancestors, so hidden subtrees contribute nothing and blank labels
        // are dropped. A fridge row then reads as, for example, 厨房冰箱, 5℃, 冷藏, -17℃, 冷冻.
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        // Children are visited in index order, so the result follows the layout order.
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(list: RecyclerView): List<List<String>> = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    private fun <T : View> DeviceFragment.find(id: Int): T = requireView().findViewById(id)

    /** Control page: shown temperatures and labels, slider titles, a menu item by title. */
    private fun DeviceFragment.temps(): List<String> = texts(find(R.id.detail_temps_container))
    /**
     * The first text of each slider item is its title with its value, for example 冷藏 4℃.
     */
    private fun DeviceFragment.sliders(): List<String> = sliderItemViews.map { texts(it).first() }
    /**
     * Returns -1 when no item has the title, and the indexing that follows then throws.
     */
    private fun DeviceFragment.menuIndex(title: String): Int = menuItems.indexOfFirst { it.title == title }

    /** Taps a menu item and waits until its command has ended. */
    private fun DeviceFragment.tapMenu(title: String) {
        val index = menuIndex(title)
        menuItemViews[index].performClick()
        // isLoading clears once the command has ended, whether it succeeded or was rolled back, so
        // a timeout means the command never ended.
        assertTrue(this@DeviceJobsTest.host.runUntil({ !menuItems[index].isLoading }, 30_000))
    }

    private fun DeviceFragment.isOn(title: String): Boolean = menuItems[menuIndex(title)].isOn

    /**
     * The server's JSON for the serial. Its funs object holds keys such as f7, and setting_temps
     * holds temp1 and temp2.
     */
    private fun funs(devSn: String) = server.deviceInfo(devSn).getAsJsonObject("funs")
    private fun settingTemp(devSn: String, key: String) =
        server.deviceInfo(devSn).getAsJsonObject("setting_temps").get(key).asInt

    /** Drags a slider's thumb to the left end of its track. */
    private fun dragToStart(slider: SliderView) {
        // Every event in the gesture shares this down time.
        val t = SystemClock.uptimeMillis()
        val y = slider.height / 2f
        // The gesture starts on the thumb so that the touch takes hold of it, then moves halfway,
        // reaches x = 0 and lifts there, at the left end of the track.
        val x = slider.thumbCenterXInView()
        fun touch(action: Int, atX: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, atX, y, 0).also {
            slider.dispatchTouchEvent(it)
            // MotionEvent.obtain takes from a pool, so each event is recycled once dispatched.
            it.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, x)
        touch(MotionEvent.ACTION_MOVE, x / 2)
        touch(MotionEvent.ACTION_MOVE, 0f)
        touch(MotionEvent.ACTION_UP, 0f)
    }

    private fun confirmDialog(expectedMessage: String) {
        // Polled because the dialog may only appear after a server reply.
        assertTrue(host.runUntil({ latestDialog()?.findViewById<TextView>(R.id.message)?.text?.toString() == expectedMessage }, 15_000))
        latestDialog()!!.findViewById<View>(R.id.btn_confirm).performClick()
    }

    @Test
    fun deviceListShowsNamesAndTemperaturesAndPollingPicksUpChanges() {
        val fragment = openDeviceTab(startLoggedIn())
        val list = fragment.find<RecyclerView>(R.id.device_list)
        assertTrue(host.runUntil({ list.childCount == 2 }, 30_000))
        assertEquals(DeviceFragment.DeviceScreen.LIST, fragment.deviceScreen)
        // Each row lists the name, then a temperature and its label for each compartment.
        assertEquals(listOf(listOf("厨房冰箱", "5℃", "冷藏", "-17℃", "冷冻"), listOf("客厅酒柜", "13℃", "左箱", "16℃", "右箱")), rows(list))

        // the fridge reports a new freezer reading; the list's 3 s polling shows it
        server.setRealtimeTemp("WV176A0001", "temp2", -19)
        // Only the server value changes. The wait of 10 s covers more than one of the list's 3 s
        // polls.
        assertTrue(host.runUntil({ rows(list).getOrNull(0)?.get(3) == "-19℃" }, 10_000))
    }

    @Test
    fun noDevicesShowsDemosAndADemoOpensItsControlPage() {
        // This account has no devices, so the tab opens on the demo search screen.
        val fragment = openDeviceTab(startLoggedIn("carol@example.com", "Carol@123456"))
        assertEquals(DeviceFragment.DeviceScreen.SEARCH, fragment.deviceScreen)
        val demos = fragment.find<RecyclerView>(R.id.device_demo_list)
        assertTrue(host.runUntil({ demos.childCount == 2 }, 30_000))
        assertEquals(listOf("体验冰箱", "体验酒柜"), rows(demos).map { it.first() })

        demos.getChildAt(1).performClick()
        assertTrue(host.runUntil({ fragment.sliders() == listOf("左箱 12℃", "右箱 16℃") }, 30_000))
        assertEquals(DeviceFragment.DeviceScreen.CONTROL, fragment.deviceScreen)
        assertEquals("体验酒柜", fragment.find<TextView>(R.id.tv_control_device_name).text.toString())
        assertEquals(listOf("13℃", "左箱", "16℃", "右箱"), fragment.temps())
        // Opening a demo must leave the server's open log empty.
        assertTrue(server.opens().isEmpty()) // no open log for a demo

        fragment.find<View>(R.id.btn_change).performClick()
        assertEquals(DeviceFragment.DeviceScreen.SEARCH, fragment.deviceScreen)
    }

    @Test
    fun singleOfflineDeviceOpensItsControlPageWithMaskAndRefusesCommands() {
        // This account has a single offline device, and the tab goes straight to its control page.
        val fragment = openDeviceTab(startLoggedIn("bob@example.com", "Bob@123456"))
        assertTrue(host.runUntil({ fragment.find<View>(R.id.offline_mask).isShown }, 30_000))
        assertEquals(DeviceFragment.DeviceScreen.CONTROL, fragment.deviceScreen)
        assertEquals("车库冰箱", fragment.find<TextView>(R.id.tv_control_device_name).text.toString())
        assertEquals("设备已离线", fragment.find<TextView>(R.id.tv_offline_mask_title).text.toString())
        assertEquals("WV176A0003", server.opens().last().get("dev_sn").asString)

        fragment.find<View>(R.id.btn_f).performClick()
        // The command is refused in the app, with a toast. f20 keeps 1, the ℃ setting, on the
        // server.
        assertTrue(waitForToast("设备未联网，无法操作任何指令"))
        assertEquals(1, funs("WV176A0003").get("f20").asInt)

        // the fridge comes back on line: the control page's polling takes the mask away
        server.setDeviceOnline("WV176A0003", true)
        assertTrue(host.runUntil({ !fragment.find<View>(R.id.offline_mask).isShown }, 10_000))
    }

    @Test
    fun fridgeControlPageAndCommandsReachTheDeviceAndRollBackOnFailure() {
        val sn = "WV176A0001"
        val fragment = openDeviceTab(startLoggedIn())
        val list = fragment.find<RecyclerView>(R.id.device_list)
        assertTrue(host.runUntil({ list.childCount == 2 }, 30_000))
        list.getChildAt(0).performClick()
        // The fridge's control page has ten menu items, and the waits need the sliders filled too.
        assertTrue(host.runUntil({ fragment.menuItems.size == 10 && fragment.sliders().isNotEmpty() }, 30_000))
        assertEquals(sn, server.opens().last().get("dev_sn").asString)
        assertEquals("厨房冰箱", fragment.find<TextView>(R.id.tv_control_device_name).text.toString())
        assertEquals(listOf("5℃", "冷藏", "-17℃", "冷冻"), fragment.temps())
        assertEquals(listOf("冷藏 4℃", "冷冻 -18℃"), fragment.sliders())
        assertEquals(listOf("制冰块", "冰沙", "速冷", "速冻", "冰饮", "照明", "杀菌", "除雾", "假日模式", "节能模式"),
            fragment.menuItems.map { it.title })
        assertTrue(fragment.isOn("照明"))
        assertFalse(fragment.find<View>(R.id.offline_mask).isShown)
        // The fridge's control page has no setting button.
        assertFalse(fragment.find<View>(R.id.btn_setting).isShown)

        // menu toggles; fid 7 is exclusive: 速冻 switches 速冷 off
        fragment.tapMenu("速冷")
        assertTrue(fragment.isOn("速冷"))
        // f7 holds the act of whichever item in that group is on: 速冷 is 1 and 速冻 is 2.
        assertEquals(1, funs(sn).get("f7").asInt)
        fragment.tapMenu("速冻")
        assertTrue(fragment.isOn("速冻"))
        assertFalse(fragment.isOn("速冷"))
        assertEquals(2, funs(sn).get("f7").asInt)
        // fid 2: 冰沙 on refuses 制冰块
        fragment.tapMenu("冰沙")
        assertEquals(7, funs(sn).get("f2").asInt)
        // Clicked directly instead of through tapMenu: the refusal dialog stops the command, so no
        // loading state ever ends.
        fragment.menuItemViews[fragment.menuIndex("制冰块")].performClick()
        assertEquals("请先关闭冰沙", latestDialog()!!.findViewById<TextView>(R.id.title).text.toString())
        latestDialog()!!.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(fragment.isOn("制冰块"))

        // temperature preset: 假日模式 sets both compartments
        fragment.tapMenu("假日模式")
        assertEquals(listOf("冷藏 14℃", "冷冻 -15℃"), fragment.sliders())
        assertEquals(14, settingTemp(sn, "temp1"))
        assertEquals(-15, settingTemp(sn, "temp2"))

        // ℃ → ℉: converted at once, the device converts its readings
        fragment.find<View>(R.id.btn_f).performClick()
        // Sliders convert at once without a round trip: 14℃ × 9/5 + 32 = 57.2, shown as 57℉, and
        // -15℃ gives 5℉.
        assertEquals(listOf("冷藏 57℉", "冷冻 5℉"), fragment.sliders())
        // Readings come from the device, so they change only once it has converted them and the
        // page has polled.
        assertTrue(host.runUntil({ fragment.temps() == listOf("57℉", "冷藏", "5℉", "冷冻") }, 30_000))
        assertEquals(2, funs(sn).get("f20").asInt)

        // slider: the fridge compartment dragged to its lowest setting (2℃ = 36℉)
        dragToStart(fragment.sliderItemViews[0].findViewById(R.id.slider_view))
        // 2℃ × 9/5 + 32 = 35.6, so the server stores 36 as temp1, now in ℉.
        assertTrue(host.runUntil({ settingTemp(sn, "temp1") == 36 && !fragment.sliderItems[0].isLoading }, 30_000))
        assertEquals("冷藏 36℉", fragment.sliders()[0])

        // the fridge drops off line unnoticed: the command is not received, the toggle rolls back
        server.setDeviceOnline(sn, false)
        fragment.tapMenu("速冷")
        assertTrue(waitForToast("设备接收超时"))
        assertFalse(fragment.isOn("速冷"))
        assertTrue(fragment.isOn("速冻"))
        assertEquals(2, funs(sn).get("f7").asInt)
    }

    @Test
    fun wineCabinetSwitchesPowerAndWineRecognition() {
        val sn = "WV508B0002"
        MediaStoreStandIn.install().addPicture("Camera", 0x7b1e2b, 640, 480)
        AppHost.grant(Manifest.permission.READ_MEDIA_IMAGES)
        val fragment = openDeviceTab(startLoggedIn())
        val list = fragment.find<RecyclerView>(R.id.device_list)
        assertTrue(host.runUntil({ list.childCount == 2 }, 30_000))
        list.getChildAt(1).performClick()
        val wines = fragment.find<ViewGroup>(R.id.wine_container)
        assertTrue(host.runUntil({ wines.childCount == 1 && fragment.sliders().isNotEmpty() }, 30_000))
        assertEquals(listOf("左箱 12℃", "右箱 16℃"), fragment.sliders())
        assertEquals(listOf("红葡萄酒", "白葡萄酒", "香槟", "杀菌", "除雾"), fragment.menuItems.map { it.title })
        val switches = fragment.find<ViewGroup>(R.id.line_switch_container)
        assertEquals(listOf("照明", "人感", "温度单位", "℃", "℉"), texts(switches))
        assertTrue(texts(wines.getChildAt(0)).contains("品名：波尔多干红"))

        // light and motion switches off
        switches.getChildAt(0).findViewById<View>(R.id.switch_view).performClick()
        assertTrue(host.runUntil({ funs(sn).get("f10").asInt == 0 }, 30_000))
        switches.getChildAt(1).findViewById<View>(R.id.switch_view).performClick()
        assertTrue(host.runUntil({ funs(sn).get("f5").asInt == 0 }, 30_000))

        // wine recognition: camera → picker → upload → wineInfo → wineList
        fragment.find<View>(R.id.btn_camera).performClick()
        val picker = host.runUntilTop(ImagePickerActivity::class.java, 15_000)
        val grid = picker.view<RecyclerView>(R.id.image_recycler_view)
        assertTrue(host.runUntil({ grid.childCount == 2 }, 15_000))
        grid.getChildAt(1).performClick()
        assertTrue(waitForToast("识别成功", 30_000))
        assertEquals(2, wines.childCount)
        // The recognised wine isn't fixed. The test looks up which catalog entry the first wine
        // card names and takes its storage temperature.
        val recognised = server.dataJson().getAsJsonArray("wine_catalog").map { it.asJsonObject }
            .first { texts(wines.getChildAt(0)).contains("品名：" + it.get("name").asString) }
        val value = recognised.get("storage_temp_value").asInt

        // the new wine's temperature for the left compartment
        wines.getChildAt(0).findViewById<View>(R.id.btn_wine_temp_left).performClick()
        assertTrue(host.runUntil({ settingTemp(sn, "temp1") == value && !fragment.sliderItems[0].isLoading }, 30_000))
        assertEquals("左箱 $value℃", fragment.sliders()[0])

        // delete the first wine
        wines.getChildAt(1).findViewById<View>(R.id.btn_wine_close).performClick()
        confirmDialog("确定要删除该酒品吗？")
        assertTrue(host.runUntil({ wines.childCount == 1 }, 15_000))
        assertFalse(texts(wines).contains("品名：波尔多干红"))

        // power off and on again from the setting dialog
        for ((label, state) in listOf("关机" to 0, "开机" to 1)) {
            fragment.find<View>(R.id.btn_setting).performClick()
            val dialog = latestDialog() as DeviceSettingDialog
            assertEquals(label, dialog.findViewById<TextView>(R.id.tv_power_label).text.toString())
            dialog.findViewById<View>(R.id.item_shutdown).performClick()
            confirmDialog("确定要${label}吗？")
            assertTrue(host.runUntil({ funs(sn).get("f1").asInt == state }, 30_000))
            assertTrue(host.runUntil({ fragment.find<View>(R.id.offline_mask).isShown == (state == 0) }, 10_000))
            if (state == 0) assertEquals("设备已关机", fragment.find<TextView>(R.id.tv_offline_mask_title).text.toString())
        }
    }

    @Test
    fun manageDevicesRenamesAndDeletes() {
        val main = startLoggedIn()
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ main.findViewById<View>(R.id.menu_device_manage)?.isShown == true }, 15_000))
        main.view<View>(R.id.menu_device_manage).performClick()
        val manage = host.runUntilTop(DeviceManageActivity::class.java, 15_000)
        val list = manage.view<RecyclerView>(R.id.device_list)
        assertTrue(host.runUntil({ list.childCount == 2 }, 30_000))
        // The first two texts of each row are the name and the model number.
        assertEquals(listOf(listOf("厨房冰箱", "176"), listOf("客厅酒柜", "508")), rows(list).map { it.take(2) })

        list.getChildAt(0).performClick()
        val modify = host.runUntilTop(DeviceModifyActivity::class.java, 15_000)
        modify.view<View>(R.id.ll_name).performClick()
        val input = latestDialog() as InputDialog
        input.findViewById<TextView>(R.id.et_input).text = "主厨房冰箱"
        input.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(waitForToast("修改成功"))
        assertEquals("主厨房冰箱", server.deviceInfo("WV176A0001").get("nick_name").asString)
        assertEquals("主厨房冰箱", modify.view<TextView>(R.id.tv_name).text.toString())
        host.back()
        host.runUntilTop(DeviceManageActivity::class.java, 15_000)
        // The manage list must show the new name once it is back on top.
        assertTrue(host.runUntil({ rows(list).getOrNull(0)?.first() == "主厨房冰箱" }, 15_000))

        list.getChildAt(1).performClick()
        val second = host.runUntilTop(DeviceModifyActivity::class.java, 15_000)
        second.view<View>(R.id.btn_delete).performClick()
        confirmDialog("确定要删除当前设备吗?")
        assertTrue(waitForToast("删除成功"))
        host.runUntilTop(DeviceManageActivity::class.java, 15_000)
        assertTrue(host.runUntil({ list.childCount == 1 }, 15_000))
        // The server no longer has the deleted device.
        assertEquals(null, server.deviceInfo("WV508B0002"))
    }
}
