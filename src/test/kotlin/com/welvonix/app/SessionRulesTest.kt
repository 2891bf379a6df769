package com.welvonix.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.auth.LoginActivity
import com.welvonix.app.ui.mine.FeedbackActivity
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.KeyStoreUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The rules the account jobs rest on: session codes, key/cert retry and the login gate of routes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionRulesTest : AppTest() {
    private fun userName(main: MainActivity) = main.view<TextView>(R.id.user_name).text.toString()

    @Test
    fun sessionCodeFromServerClearsTokenAndOpensLogin() {
        val main = startLoggedIn()
        server.endSessions()
        main.view<View>(R.id.tab_profile).performClick()
        host.runUntilTop(LoginActivity::class.java, 10_000)
        assertEquals("", CommonUtil.getToken())
    }

    @Test
    fun keyCertErrorRebuildsKeysAndRetriesOnce() {
        startApp().view<View>(R.id.tab_profile).performClick()
        val login = host.runUntilTop(LoginActivity::class.java, 10_000)
        // The server loses the device's registered key: the public call is refused with 400500,
        // the app makes a new device key, registers again and sends the call once more.
        val deviceKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_key")
        server.reset()
        login.view<EditText>(R.id.account_input).setText("alice@example.com")
        login.view<View>(R.id.get_verification_code_btn).performClick()
        assertTrue(waitForToast("验证码已发送"))
        assertNotEquals(deviceKey, KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_key"))

        login.view<EditText>(R.id.verification_code_input).setText(server.lastCode("alice@example.com"))
        login.view<View>(R.id.login_btn).performClick()
        val main = host.runUntilTop(MainActivity::class.java, 10_000)
        // The server loses the user key: the private call is refused with 400500, the app makes a
        // new user key, fetches the member key with it and sends the call once more.
        val userKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
        server.forgetUserKeys()
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ userName(main) == "王小明" }, 10_000))
        assertNotEquals(userKey, KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key"))
        assertTrue(host.top() is MainActivity)
    }

    @Test
    fun backOnLoginReturnsToTheOneHomeAndLoginKeepsOneHomeUnderIt() {
        val main = startApp()
        main.view<View>(R.id.tab_profile).performClick()
        host.runUntilTop(LoginActivity::class.java, 10_000)
        host.back()
        assertTrue(host.runUntil({ host.top() === main }, 5_000))
        loginWithPassword()
        assertTrue(host.top() === main)
        host.back()
        host.run(200)
        host.back()
        assertTrue(host.runUntil({ host.top() == null }, 5_000))
    }

    @Test
    fun needLoginTileOpensLoginAndAfterLoginThePageItAskedFor() {
        pointHomeTileAt("/pages/mine/feedback/index")
        val home = startApp().view<LinearLayout>(R.id.home_content_container)
        assertTrue(host.runUntil({ home.childCount > 2 }, 20_000))
        (home.getChildAt(2) as LinearLayout).getChildAt(0).performClick()
        submitPasswordLogin(host.runUntilTop(LoginActivity::class.java, 10_000))
        host.runUntilTop(FeedbackActivity::class.java, 10_000)
    }
}
