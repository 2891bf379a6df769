/*
 * Drives the device add page end to end through its UI, against the test server and the simulated
 * appliances. openAddPage logs in, opens the Device tab and the add page, then grants every
 * permission the page last asked for and delivers the result itself. provision chooses a row by
 * its shown name, fills in the Wi-Fi dialog and returns the progress dialog's view, whose title
 * and error texts the tests then poll. Each wait goes through host.runUntil with a timeout, and
 * its boolean result is asserted so that a timeout fails the test.
 */
package com.welvonix.app

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.device.DeviceAddActivity
import com.welvonix.host.BleAppliance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Adding a device over Bluetooth LE: discovery, Wi-Fi details, provisioning and bind. */
class DeviceAddTest : AppTest() {
    @Before
    fun installAppliances() {
        // The add page's radar rings animate without end; frames come as time passes, as on a
        // device, not all at once whenever the looper idles.
        ShadowChoreographer.setPaused(true)
        // The network name installed here is the one the Wi-Fi dialog must prefill.
        BleAppliance.install(server, "HomeWiFi", "wifi-pass-1")
    }

    /** Logs in, opens the Device tab, taps its add button and allows the page's permissions. */
    private fun openAddPage(): DeviceAddActivity {
        val main = startLoggedIn()
        main.view<View>(R.id.tab_device).performClick()
        // findViewById may return null until the tab's content is in place, hence the null-safe
        // check before the tap.
        assertTrue(host.runUntil({ main.findViewById<View>(R.id.btn_list_add)?.isShown == true }, 10_000))
        main.view<View>(R.id.btn_list_add).performClick()
        val page = host.runUntilTop(DeviceAddActivity::class.java, 10_000)
        // The grant is recorded on the application shadow so later permission checks pass. The
        // page's callback is then called directly with every requested permission marked granted.
        val request = shadowOf(page).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return page
    }

    private fun rowNames(activity: Activity): List<String> {
        val list = activity.view<RecyclerView>(R.id.device_list)
        // Reads only the rows currently laid out as children of the list, not the adapter's whole
        // data.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.device_name).text.toString() }
    }

    /**
     * Null until a dialog with that tag is added and has a view, which lets the waits poll for it.
     */
    private fun dialogView(page: DeviceAddActivity, tag: String): View? =
        (page.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view

    /** Taps the appliance's row and confirms the Wi-Fi dialog with the password and alias. */
    private fun provision(page: DeviceAddActivity, name: String, password: String, alias: String): View {
        // Clicks the first laid-out row whose name matches.
        assertTrue(host.runUntil({ rowNames(page).contains(name) }, 10_000))
        val list = page.view<RecyclerView>(R.id.device_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.device_name).text.toString() == name }.performClick()
        assertTrue(host.runUntil({ dialogView(page, "WiFiDialog") != null }, 5_000))
        val wifi = dialogView(page, "WiFiDialog")!!
        // The SSID field comes prefilled with the network name passed to install.
        assertEquals("HomeWiFi", wifi.findViewById<EditText>(R.id.et_input_name).text.toString())
        wifi.findViewById<EditText>(R.id.et_input_password).setText(password)
        wifi.findViewById<EditText>(R.id.et_input_alias).setText(alias)
        wifi.findViewById<View>(R.id.btn_confirm).performClick()
        // Confirming leads to the progress dialog, whose view the tests keep reading afterwards.
        assertTrue(host.runUntil({ dialogView(page, "ProvisionProgressDialog") != null }, 5_000))
        return dialogView(page, "ProvisionProgressDialog")!!
    }

    @Test
    fun discoversNearbyAppliancesAndListsThemWithTheirServerNames() {
        val page = openAddPage()
        assertTrue(host.runUntil({ rowNames(page).size == 2 }, 10_000))
        // One row per installed appliance, each under the name the server gives it.
        assertEquals(setOf("智能酒柜", "智能冰箱"), rowNames(page).toSet())
    }

    @Test
    fun provisionsAndBindsAnApplianceWhichThenAppearsInTheDeviceList() {
        val page = openAddPage()
        val progress = provision(page, "智能酒柜", "wifi-pass-1", "书房酒柜")
        // back, which the system gives the focused dialog, doesn't close it while it runs
        val dialog = (page.supportFragmentManager.findFragmentByTag("ProvisionProgressDialog") as DialogFragment).dialog!!
        // Back is sent straight to the dialog, since the system hands it to the focused dialog.
        // The dialog must stay showing while provisioning runs.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertTrue(host.runUntil({ progress.findViewById<TextView>(R.id.tv_title).text == "绑定成功" }, 15_000))
        val appliance = BleAppliance.get("a4c138f0e2b1")
        // The appliance holds the SSID, the password and the server string the page sent.
        assertEquals(listOf("HomeWiFi", "wifi-pass-1", "9088&203.0.113.10"),
            listOf(appliance.ssid(), appliance.password(), appliance.serverInfo()))

        val main = host.runUntilTop(MainActivity::class.java, 5_000)
        assertTrue(host.runUntil({ rowNames(main).contains("书房酒柜") }, 10_000))
        // The two devices already bound plus the new one. The server stores the alias as its
        // nick_name.
        assertEquals(3, rowNames(main).size)
        assertEquals("书房酒柜", server.deviceInfo("WV508B0101").get("nick_name").asString)
    }

    @Test
    fun wrongWifiPasswordEndsInTheErrorStateWithoutBinding() {
        val page = openAddPage()
        val progress = provision(page, "智能冰箱", "wrong-pass", "")
        // LINKFAIL shows the error state at once; once the session is closed the result's message follows
        assertTrue(host.runUntil({ progress.findViewById<TextView>(R.id.tv_error).text == "设备联网失败，请重试" }, 15_000))
        // The result's message must replace the link-failure text that was shown first. The two
        // waits together check that order.
        assertTrue(host.runUntil({
            progress.findViewById<TextView>(R.id.tv_error).text == "配网失败，请检查 WiFi 名称与密码后重试"
        }, 15_000))
        assertEquals("配网失败", progress.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(progress.findViewById<View>(R.id.btn_know).isShown)
        // Nothing was bound: the fridge's appliance stays offline and the server has no device
        // under its serial.
        assertFalse(BleAppliance.get("a4c138f0e2b2").isOnline)
        assertNull(server.deviceInfo("WV176A0102"))
    }

    @Test
    fun aDeviceWhoseQueryFailedIsQueriedAgainWhenDiscoveryRestarts() {
        // Only the next request to this path fails, so exactly one of the two separate queries is
        // lost.
        server.failNext("/dev/device/bluetooth/list")
        val page = openAddPage()
        // the two appliances are queried apart: one answer fails, the other lists its device
        assertTrue(host.runUntil({ rowNames(page).size == 1 }, 10_000))
        // Two more seconds with still one row: the failed device isn't queried again on its own.
        host.run(2_000)
        assertEquals(1, rowNames(page).size)
        // choosing it, then cancelling the Wi-Fi dialog, restarts discovery, which asks for both
        page.view<RecyclerView>(R.id.device_list).getChildAt(0).performClick()
        assertTrue(host.runUntil({ dialogView(page, "WiFiDialog") != null }, 5_000))
        dialogView(page, "WiFiDialog")!!.findViewById<View>(R.id.btn_cancel).performClick()
        // Cancelling restarts discovery, which queries both appliances again, so both rows appear.
        assertTrue(host.runUntil({ rowNames(page).size == 2 }, 10_000))
    }

    @Test
    fun recreatingThePageWhileItProvisionsShowsNoErrorForTheRunItEnds() {
        val page = openAddPage()
        val progress = provision(page, "智能酒柜", "wifi-pass-1", "")
        // The page is recreated while provisioning runs. The old page ends that run and is
        // destroyed, but the progress view it left behind must show neither the error text nor the
        // dismiss button. The new page discovers both appliances again.
        val again = host.recreate() as DeviceAddActivity
        host.run(3_000)
        assertTrue(page.isDestroyed)
        assertEquals(View.GONE, progress.findViewById<View>(R.id.tv_error).visibility)
        assertEquals(View.GONE, progress.findViewById<View>(R.id.btn_know).visibility)
        assertTrue(host.runUntil({ rowNames(again).size == 2 }, 10_000))
    }
}
