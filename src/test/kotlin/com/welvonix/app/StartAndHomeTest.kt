/*
 * Drives the whole app under Robolectric through the host and server helpers of AppTest, checking
 * start-up, the server-built home page, tile navigation, leaving by back and the upgrade prompt.
 * Each test starts the app against server data and then waits on view state with a time limit
 * rather than a fixed delay. The last test checks the version comparison on its own, with no app
 * started.
 */
package com.welvonix.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvonix.app.dialog.UpgradeDialog
import com.welvonix.app.ui.CmsActivity
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.WebActivity
import com.welvonix.app.utils.AppUpdate
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.KeyStoreUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartAndHomeTest : AppTest() {
    private fun homeComponents(main: MainActivity): LinearLayout = main.view(R.id.home_content_container)

    /**
     * The wait ends only when the container holds one child per component of page 11 in the served
     * data, so the later getChildAt(1) and getChildAt(2) calls find rendered tiles.
     */
    private fun startAtHome(): MainActivity {
        val main = startApp()
        val page = server.dataJson().getAsJsonObject("pages").getAsJsonObject("11")
        val expected = page.getAsJsonArray("components").size()
        assertTrue(host.runUntil({ homeComponents(main).childCount == expected }, 20_000))
        return main
    }

    @Test
    fun startRegistersChecksVersionAndOpensDiscoveryTab() {
        val main = startAtHome()
        // A non-empty stored server public key shows that registration ran during start-up.
        assertTrue(KeyStoreUtil.getSrvPublicKeyLocalFromPublic().isNotEmpty())
        assertEquals(server.dataJson().getAsJsonObject("app_version").get("app_ver").asString, AppUpdate.version())
        // The container's first child is the tab pager, and item 0 is the first tab.
        assertEquals(0, main.view<android.widget.FrameLayout>(R.id.fragment_container).let {
            (it.getChildAt(0) as ViewPager2).currentItem
        })
        assertTrue(main.view<LinearLayout>(R.id.tab_discovery).isSelected)
        assertNull(latestDialog())
    }

    @Test
    fun homePageShowsServerPageAndPullToRefreshReloadsIt() {
        val main = startAtHome()
        assertEquals("发现", main.view<TextView>(R.id.tv_title).text.toString())

        val data = server.dataJson()
        // Serves the edited copy of the data, resets the server and then starts a refresh in code,
        // as a pull would.
        fun serveAndPull() {
            server.useData(data.toString())
            server.reset()
            main.view<SmartRefreshLayout>(R.id.swipe_refresh).autoRefresh()
        }
        data.getAsJsonObject("pages").getAsJsonObject("11").addProperty("title", "新的发现")
        data.getAsJsonObject("pages").getAsJsonObject("11").getAsJsonArray("components").remove(0)
        serveAndPull()
        assertTrue(host.runUntil({ main.view<TextView>(R.id.tv_title).text.toString() == "新的发现" }, 20_000))
        val components = data.getAsJsonObject("pages").getAsJsonObject("11").getAsJsonArray("components")
        // One component was removed above, so the child count must follow the shorter list.
        assertEquals(components.size(), homeComponents(main).childCount)

        // mixed layouts (31, 32) short of their three items render nothing; the rest still does
        components.map { it.asJsonObject }.filter { it["type_id"].asInt in listOf(31, 32) }
            .forEach { it.getAsJsonArray("data_list").remove(0) }
        serveAndPull()
        // This assumes the data holds exactly two components of type 31 or 32; for example, with 6
        // components, 4 children remain.
        assertTrue(host.runUntil({ homeComponents(main).childCount == components.size() - 2 }, 20_000))
    }

    @Test
    fun tileWithJumpType1OpensWebPageWithItsUrl() {
        val main = startAtHome()
        // component 1 is the one-image grid (type 21) with jump_type 1
        (homeComponents(main).getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        val web = host.runUntilTop(WebActivity::class.java, 10_000)
        // The web page gets its target as a serializable Map under "params".
        val params = web.intent.getSerializableExtra("params") as Map<*, *>
        assertEquals("https://uapi.sample.example/pages/article/1", params["url"])
    }

    @Test
    fun tileWithJumpType3PushesItsRoute() {
        // This must run before start-up so the home page loads with the changed tile at index 2.
        pointHomeTileAt("/pages/cms/index?iid=1&name=about")
        val main = startAtHome()
        (homeComponents(main).getChildAt(2) as LinearLayout).getChildAt(0).performClick()
        val cms = host.runUntilTop(CmsActivity::class.java, 10_000)
        assertEquals("1", (cms.intent.getSerializableExtra("params") as Map<*, *>)["iid"].toString())
    }

    @Test
    fun backTwiceOnHomeLeavesTheApp() {
        startAtHome()
        host.back()
        // The first back only shows the toast, and the activity stays on top.
        assertTrue(waitForToast("再按一次退出应用", 2_000))
        assertTrue(host.top() is MainActivity)
        host.back()
        assertTrue(host.runUntil({ host.top() == null }, 5_000))
    }

    @Test
    fun newerForcedVersionShowsUpgradeDialogThatCannotBeCancelled() {
        // A newer version flagged 1, which the test name calls forced.
        server.setAppVersion("1.0.40", 1, "修复问题")
        startApp()
        assertTrue(host.runUntil({ latestDialog() is UpgradeDialog }, 10_000))
        val dialog = latestDialog()!!
        assertFalse(shadowOf(dialog).isCancelable)
        // Back does not close a dialog that cannot be cancelled, and the app stays open.
        host.back()
        assertTrue(dialog.isShowing)
        assertTrue(host.top() is MainActivity)
    }

    @Test
    fun theAppsOwnVersionIsShownAndSentSoAnOlderServerVersionIsNoUpgrade() {
        server.setAppVersion("1.0.38", 1, "修复问题")
        val main = startLoggedIn()
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ main.view<TextView>(R.id.user_uid).text.isNotEmpty() }, 10_000))
        // The app's own version is 1.0.39 and the server offers 1.0.38, so no badge and no dialog
        // appear.
        assertEquals("v1.0.39", main.view<TextView>(R.id.app_version).text.toString())
        assertEquals(View.GONE, main.view<View>(R.id.app_update_badge).visibility)
        assertNull(latestDialog())
    }

    @Test
    fun updateIsOfferedOnlyForANumericallyNewerVersion() {
        assertTrue(CommonUtil.checkUpdateVersion("1.0.36", "1.0.40"))
        // Parts are compared as numbers: 9 < 10 gives true, although "9" sorts after "10" as text.
        assertTrue(CommonUtil.checkUpdateVersion("1.0.9", "1.0.10"))
        // A missing third part counts lower than 1.
        assertTrue(CommonUtil.checkUpdateVersion("1.0", "1.0.1"))
        assertFalse(CommonUtil.checkUpdateVersion("1.0.36", "1.0.36"))
        // 4 < 36 in the last part, so the server version is older.
        assertFalse(CommonUtil.checkUpdateVersion("1.0.36", "1.0.4"))
        // An empty server version never offers an update.
        assertFalse(CommonUtil.checkUpdateVersion("1.0.36", ""))
    }
}
