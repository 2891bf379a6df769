/*
 * Runs the upgrade flow from the prompt to the installer intent, checks the page-visit events the
 * app sends to the server, and tests query parsing and the prompt text rules on their own. The
 * download test reads the installed package back through the content resolver and compares it with
 * the cached file. The tracing test opens a web page from a home tile, goes back, and then
 * inspects the server's recorded visits.
 */
package com.welvonix.app

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.welvonix.app.dialog.UpgradeDialog
import com.welvonix.app.entity.proxy.ProxyRegisterEntity
import com.welvonix.app.ui.UpgradeActivity
import com.welvonix.app.ui.WebActivity
import com.welvonix.app.utils.AppUpdate
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.DeviceUtil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The upgrade download and install, page tracing, and the rules under the scan join and the upgrade prompt. */
class UpgradeAndTracingTest : AppTest() {
    /**
     * The Robolectric application gives the package manager, content resolver and cache directory
     * that these tests use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun upgradeDownloadsThePackageAndHandsItToTheInstaller() {
        // A version flagged 0 still brings up the dialog with a confirm button.
        server.setAppVersion("1.0.40", 0, "修复已知问题")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // the user allowed installs from this app
        startApp()
        assertTrue(host.runUntil({ latestDialog() is UpgradeDialog }, 10_000))
        latestDialog()!!.findViewById<View>(R.id.upgrade_dialog_confirm).performClick()
        val upgrade = host.runUntilTop(UpgradeActivity::class.java, 10_000)
        assertEquals("v1.0.40", upgrade.view<TextView>(R.id.upgrade_version).text.toString())
        assertEquals("修复已知问题", upgrade.view<TextView>(R.id.upgrade_summary).text.toString())

        upgrade.view<View>(R.id.upgrade_button).performClick()
        // The download runs in the background, so the test waits until the installer intent
        // appears among the external intents.
        assertTrue(host.runUntil({ host.externalIntents.any { it.intent.action == Intent.ACTION_VIEW } }, 20_000))
        val install = host.externalIntents.last { it.intent.action == Intent.ACTION_VIEW }.intent
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is shared as a content URI through the app's own FileProvider, with read
        // permission granted so the installer can open it.
        assertEquals("com.welvonix.app.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(100, upgrade.view<ProgressBar>(R.id.upgrade_progress).progress)
        assertEquals("100%", upgrade.view<TextView>(R.id.upgrade_progress_text).text.toString())

        // the installer reads the whole package (app_size bytes of a zip) through the provider
        val apk = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        // The size matches app_size, the bytes begin with the zip header, and they equal the
        // cached hck-update.apk, so the provider serves that file.
        assertEquals(server.dataJson().getAsJsonObject("app_version")["app_size"].asInt, apk.size)
        assertArrayEquals(byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 3, 4), apk.copyOf(4))
        assertArrayEquals(File(app.cacheDir, "hck-update.apk").readBytes(), apk)
    }

    @Test
    fun pageVisitsReachTheServerAsStartAndLeaveEvents() {
        val main = startApp()
        val grid = main.view<LinearLayout>(R.id.home_content_container)
        assertTrue(host.runUntil({ grid.childCount > 1 }, 20_000))
        (grid.getChildAt(1) as LinearLayout).getChildAt(0).performClick() // the one-image tile opens a web page
        host.runUntilTop(WebActivity::class.java, 10_000)
        host.back()
        // Filters the server's recorded visits to the web page with the given event name.
        val web = { event: String -> server.visits().filter { it["page"].asString == "/pages/webview/index" && it["event_name"].asString == event } }
        assertTrue(host.runUntil({ web("leave").isNotEmpty() }, 10_000))

        // One visit produces exactly one start event.
        val start = web("start").single()
        // With no login, the user_key is the encrypted device id.
        assertEquals(DeviceUtil.getEncryptDeviceId(app), start["user_key"].asString)
        assertEquals(2, start["platform"].asInt)
        assertEquals(1, start["event_type"].asInt)
        assertEquals("https://uapi.sample.example/pages/article/1", start.getAsJsonObject("args")["url"].asString)
        assertTrue(Math.abs(System.currentTimeMillis() - start["time"].asLong) < 60_000)
        // The visit id is 32 lowercase hex characters, and the matching leave event repeats it.
        assertTrue(Regex("[0-9a-f]{32}").matches(start["button"].asString))
        // the leave event carries the visit's id
        assertTrue(web("leave").all { it["button"] == start["button"] })
        // the home tab (a fragment) is traced too
        assertTrue(server.visits().any { it["page"].asString == "/pages/tabbar/home/index" })
    }

    @Test
    fun urlQueryRule() {
        assertEquals(mapOf("q" to "1", "b" to "2"), CommonUtil.parseUrlQuery("a?q=1&b=2"))
        // Only the first "=" splits, so q=x=y gives "x=y", and a bare flag maps to "".
        assertEquals(mapOf("q" to "x=y", "flag" to ""), CommonUtil.parseUrlQuery("https://uapi.sample.example/p?q=x=y&flag"))
        // A URL with no "?" gives an empty map.
        assertEquals(emptyMap<String, String>(), CommonUtil.parseUrlQuery("https://uapi.sample.example/p"))
    }

    @Test
    fun upgradePromptShowsOnlyShortSummaries() {
        fun promptFor(summary: String, force: Int = 0): String {
            // Stores 1.0.40 as the offered version against current 1.0.36, then reads the prompt
            // text built from it.
            AppUpdate.save(ProxyRegisterEntity(null, "1.0.40", "https://files.cdn.example/a.apk", force, summary), "1.0.36")
            return AppUpdate.dialogMessage()
        }
        val threeLines = "1. 优化设备控制\n2. 修复闪退\n\n3. 提升速度"
        // Three items separated by an empty line are still shown as written, so blank lines are
        // not counted.
        assertEquals(threeLines, promptFor(threeLines))
        // A fourth line turns the message into the generic question.
        assertEquals("是否前往升级？", promptFor("$threeLines\n4. 其他"))
        // 61 characters is too long and also gives the generic question.
        assertEquals("是否前往升级？", promptFor("修".repeat(61)))
        // A forced update shows the generic question even for a short summary.
        assertEquals("是否前往升级？", promptFor("修复问题", force = 1))
    }
}
