/*
 * Checks the Mine tab's profile and menu, the account page and the in-app web page against the
 * test server. NATIVE graphics mode lets the uploaded avatar be decoded and measured. Tests log in
 * with startLoggedIn, open Mine with openMine, which waits for the uid label, and reach the
 * account page by tapping the profile header. Server effects are read with server.account and
 * server.uploaded, the session with CommonUtil.getToken, and pages opened outside the app with
 * host.externalIntents. Where the data file must differ, it is edited and loaded with useData and
 * reset before the app starts.
 */
package com.welvonix.app

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvonix.app.components.NavBarView
import com.welvonix.app.ui.CmsActivity
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.WebActivity
import com.welvonix.app.ui.auth.LoginActivity
import com.welvonix.app.ui.auth.ResetPasswordActivity
import com.welvonix.app.ui.mine.AccountActivity
import com.welvonix.app.ui.mine.AvatarCropActivity
import com.welvonix.app.ui.mine.ImagePickerActivity
import com.welvonix.app.utils.CommonUtil
import com.welvonix.host.AppHost
import com.welvonix.host.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Mine tab: profile, CMS menu, account page (avatar, nickname, delete, log out) and the web page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MinePagesTest : AppTest() {
    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /** Taps the Mine tab and waits for the profile to fill it. */
    private fun openMine(main: MainActivity): MainActivity {
        // The uid label stays empty until the profile call returns, so it marks the tab as loaded.
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ main.text(R.id.user_uid).isNotEmpty() }, 10_000))
        return main
    }

    private fun openAccount(main: MainActivity): AccountActivity {
        main.view<View>(R.id.user_info_layout).performClick()
        return host.runUntilTop(AccountActivity::class.java, 10_000)
    }

    /** Taps the confirm button of the dialog on top (CommonDialog or InputDialog). */
    @Test
    fun mineTabShowsProfileAndUpdateBadge_menuItemOpensCmsPage_messengerBindAsksForTheApp() {
        // Renames the third CMS record so its page title can be recognised. The test then checks
        // the profile labels, the CMS menu built from the records in order, the update badge, the
        // messenger row and one CMS page.
        val data = server.dataJson()
        data.getAsJsonArray("cms")[2].asJsonObject.addProperty("title", "关于 Welvonix")
        server.useData(data.toString())
        server.reset()
        val main = startLoggedIn()
        // A newer app version set after login makes the Mine tab show the update badge, which is
        // checked with a wait because the version check is asynchronous.
        server.setAppVersion("1.0.40", 0, "新版本")
        openMine(main)

        assertEquals("王小明", main.text(R.id.user_name))
        assertEquals("10001", main.text(R.id.user_uid))
        assertEquals("alice@example.com", main.text(R.id.bind_email))
        assertEquals("13800000001", main.text(R.id.bind_mobile))
        assertEquals("未绑定", main.text(R.id.bind_wechat))
        assertEquals("2个设备", main.text(R.id.device_count))
        assertEquals("2成员", main.text(R.id.family_count))
        val menus = main.view<LinearLayout>(R.id.menu_other_container)
        assertEquals(listOf("用户协议", "隐私政策", "关于我们"),
            (0 until menus.childCount).map { menus.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() })
        assertTrue(host.runUntil({ main.view<View>(R.id.app_update_badge).visibility == View.VISIBLE }, 10_000))

        // the messenger SDK answers "not installed" on this machine
        main.view<View>(R.id.menu_wechat).performClick()
        assertTrue(waitForToast("请先安装微信客户端", 2_000))

        // menu item 3 (jump_type 1) → CMS page with the record's title and HTML
        menus.getChildAt(2).performClick()
        val cms = host.runUntilTop(CmsActivity::class.java, 10_000)
        val nav = cms.view<NavBarView>(R.id.nav_view)
        assertTrue(host.runUntil({ nav.getTitle() == "关于 Welvonix" }, 10_000))
        val web = cms.view<WebView>(R.id.web_content)
        // The CMS page loads its HTML with loadDataWithBaseURL, and the shadow keeps that call's
        // data: the record's content with image sources as full media-host addresses.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<p>我们专注于智能冰箱与酒柜。</p>"))
        assertTrue(html.contains("<img src=\"https://media.service.example/file/cms/about.jpg\""))
        // JavaScript stays off for CMS content, unlike the web page in the last test.
        assertFalse(web.settings.javaScriptEnabled)
    }

    @Test
    fun accountPageChangesNicknameAndAvatar() {
        // There is only one picture, 1200×900, so picker cell 1 is that picture.
        MediaStoreStandIn.install().addPicture("Camera", 0xCC2233, 1200, 900)
        AppHost.grant(Manifest.permission.READ_MEDIA_IMAGES)
        val main = openMine(startLoggedIn())
        val account = openAccount(main)
        assertEquals("王小明", account.view<TextView>(R.id.tv_name).text.toString())

        // the password button opens the password page
        account.view<View>(R.id.btn_password).performClick()
        host.runUntilTop(ResetPasswordActivity::class.java, 10_000)
        // Going back from the password page must return to the same account page with no dialog
        // left open.
        host.back()
        assertTrue(host.runUntil({ host.top() === account }, 5_000))
        assertNull(latestDialog())

        // nickname: an empty name keeps the dialog open, a new one is saved
        account.view<View>(R.id.btn_username).performClick()
        // The nickname dialog's field starts with the current name.
        val input = latestDialog()!!.findViewById<EditText>(R.id.et_input)
        assertEquals("王小明", input.text.toString())
        input.setText("")
        confirmDialog()
        // An empty name is not accepted, so the dialog is still open after confirming.
        assertTrue(latestDialog() != null)
        input.setText("小明同学")
        confirmDialog()
        assertTrue(waitForToast("修改成功"))
        assertEquals("小明同学", account.view<TextView>(R.id.tv_name).text.toString())
        assertEquals("小明同学", server.account("10001").get("username").asString)

        // avatar: picker → crop → upload (catalog avatar) → updateAvatar
        account.view<View>(R.id.btn_avatar).performClick()
        val picker = host.runUntilTop(ImagePickerActivity::class.java, 10_000)
        val grid = picker.view<RecyclerView>(R.id.image_recycler_view)
        // Cell 0 is the camera cell, and cell 1 is the only picture.
        assertTrue(host.runUntil({ grid.findViewHolderForAdapterPosition(1) != null }, 10_000))
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val crop = host.runUntilTop(AvatarCropActivity::class.java, 10_000)
        // The crop page loads the picture asynchronously, so complete is tapped only once it is
        // shown.
        assertTrue(host.runUntil({ crop.view<ImageView>(R.id.photo_view).drawable != null }, 10_000))
        crop.view<View>(R.id.complete_btn).performClick()
        assertTrue(waitForToast("设置成功"))
        // After upload and save, the crop and picker pages are gone and the same account page is
        // on top.
        assertTrue(host.top() === account)
        val avatar = server.account("10001").get("avatar").asString
        assertTrue(avatar, avatar.startsWith("https://media.service.example/file/avatar/"))
        val bytes = server.uploaded(avatar)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(image.width, image.height)  // cut square from the 1200×900 picture
        // Takes the red byte of the ARGB pixel at the centre; 0xC4..0xD4 is 0xCC plus or minus 8,
        // leaving room for colour drift from compression.
        val red = (image.getPixel(image.width / 2, image.height / 2) shr 16) and 0xFF
        assertTrue("red $red", red in 0xC4..0xD4)

        // back on the Mine tab the profile is loaded again
        host.back()
        host.runUntilTop(MainActivity::class.java, 5_000)
        // The Mine tab reloads the profile on return, so the new nickname shows there too.
        assertTrue(host.runUntil({ main.text(R.id.user_name) == "小明同学" }, 10_000))
    }

    @Test
    fun logOutClearsTheSessionEvenWhenTheCallFails() {
        // Logs out twice, once normally and once with the server stopped; both times the toast
        // shows and the token is empty.
        val main = openMine(startLoggedIn())
        openAccount(main).view<View>(R.id.btn_logout).performClick()
        confirmDialog()
        assertTrue(waitForToast("退出登录成功"))
        assertEquals("", CommonUtil.getToken())
        host.runUntilTop(MainActivity::class.java, 5_000)
        // After logging out the home page switches to the discovery tab, and tapping Mine then
        // opens the login page.
        assertTrue(main.view<View>(R.id.tab_discovery).isSelected)
        main.view<View>(R.id.tab_profile).performClick()
        host.runUntilTop(LoginActivity::class.java, 5_000)
        host.back()

        // the same with the server gone: the call fails, the session is still cleared here
        loginWithPassword()
        val again = host.runUntilTop(MainActivity::class.java, 5_000)
        openMine(again)
        openAccount(again).view<View>(R.id.btn_logout).performClick()
        // The server stops after the dialog is open but before confirming, so only the log-out
        // call itself fails.
        server.stop()
        confirmDialog()
        // The count is 2 because the first log-out's toast is still in the list.
        assertTrue(host.runUntil({ toasts().count { it == "退出登录成功" } == 2 }, 10_000))
        assertEquals("", CommonUtil.getToken())
    }

    @Test
    fun deleteAccountDestroysItOnTheServerAndClearsTheToken() {
        val main = openMine(startLoggedIn())
        openAccount(main).view<View>(R.id.btn_logoff).performClick()
        assertEquals("注销账号", latestDialog()!!.findViewById<TextView>(R.id.title).text.toString())
        confirmDialog()
        assertTrue(waitForToast("注销账号成功"))
        assertEquals("", CommonUtil.getToken())
        // Looked up by its e-mail login, the account no longer exists on the server.
        assertNull(server.account("alice@example.com"))
        host.runUntilTop(MainActivity::class.java, 5_000)
        assertTrue(main.view<View>(R.id.tab_discovery).isSelected)
    }

    @Test
    fun webPageAddsTheSchemeTakesTheTitleAndGoesBack() {
        // Points the first item of component 1 at a link with no scheme and the first item of
        // component 3 at a market link, covering both ways a jump link is opened.
        val data = server.dataJson()
        val components = data.getAsJsonObject("pages").getAsJsonObject("11").getAsJsonArray("components")
        components[1].asJsonObject.getAsJsonArray("data_list")[0].asJsonObject
            .addProperty("jump_url", "uapi.sample.example/pages/article/1")
        components[3].asJsonObject.getAsJsonArray("data_list")[0].asJsonObject
            .addProperty("jump_url", "market://details?id=com.example.wine")
        server.useData(data.toString())
        server.reset()
        val main = startApp()
        val home = main.view<LinearLayout>(R.id.home_content_container)
        // Each component becomes one child of the home container, and 20 s covers loading all of
        // them.
        assertTrue(host.runUntil({ home.childCount == components.size() }, 20_000))

        (home.getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        val page = host.runUntilTop(WebActivity::class.java, 10_000)
        val web = page.view<WebView>(R.id.web_view)
        // The missing scheme is filled in as https before loading.
        assertEquals("https://uapi.sample.example/pages/article/1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // the page's title, as the WebView reports it, becomes the bar's title
        shadowOf(web).webChromeClient.onReceivedTitle(web, "储酒指南")
        val nav = page.view<NavBarView>(R.id.nav_view)
        assertEquals("储酒指南", nav.getTitle())
        // back goes back in the page's history first, then leaves
        shadowOf(web).setCanGoBack(true)
        // With history to go back through, the key is consumed (true) and goBack is called exactly
        // once.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        // With no history left, the bar's left button closes the page.
        nav.getBinding()!!.llLeft.performClick()
        host.runUntilTop(MainActivity::class.java, 5_000)

        // a non-web scheme goes to another app
        (home.getChildAt(3) as LinearLayout).getChildAt(0).performClick()
        assertTrue(host.runUntil({ host.externalIntents.isNotEmpty() }, 5_000))
        val external = host.externalIntents[0].intent
        // The market link is handed to the system as ACTION_VIEW with the link as its data,
        // instead of being loaded in the WebView.
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("market://details?id=com.example.wine", external.dataString)
        host.runUntilTop(MainActivity::class.java, 5_000)
    }
}
