/*
 * Walks the Mine tab's binding pages for an e-mail address and a mobile number through first bind,
 * rebind and unbind. Each step is confirmed by a toast, by the profile text on the Mine tab and by
 * the stored account. Every test edits the server's data file and starts on the Mine tab with
 * startOnMine. Every code step reads the code the server last sent to that address, through
 * codeAndConfirm. Rebinding has two stages: one bind-page instance verifies the current value,
 * then a fresh instance binds the new one.
 */
package com.welvonix.app

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.mine.BindEmailActivity
import com.welvonix.app.ui.mine.BindMobileActivity
import com.welvonix.app.ui.mine.UnbindEmailActivity
import com.welvonix.app.ui.mine.UnbindMobileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mine tab: bind, rebind and unbind the e-mail address and the mobile number; messenger bind. */
class MineBindTest : AppTest() {
    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /** Runs the action and waits for one more toast with this text than there was before. */
    private fun expectToast(text: String, action: () -> Unit) {
        // Counting first makes a repeated toast with the same text count as new, such as a second
        // "绑定成功" after the first.
        val before = toasts().count { it == text }
        action()
        assertTrue("no toast $text; toasts: ${toasts()}", host.runUntil({ toasts().count { it == text } > before }, 10_000))
    }

    /**
     * Loads the edited data, resets the server, logs in as the given account and switches to the
     * Mine tab. It waits for the uid label to fill, which marks the profile as loaded.
     */
    private fun startOnMine(data: com.google.gson.JsonObject, account: String = "alice@example.com"): MainActivity {
        server.useData(data.toString())
        server.reset()
        startApp()
        loginWithPassword(account)
        val main = host.runUntilTop(MainActivity::class.java, 10_000)
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ main.text(R.id.user_uid).isNotEmpty() }, 10_000))
        return main
    }

    /** Back on the home page's Mine tab, showing the profile with this address. */
    private fun waitForMineShowing(id: Int, text: String): MainActivity {
        // Waits for three things at once: the home page is on top, the Mine tab is selected and
        // the given label shows the text. The failure message reports the first two.
        val shown = host.runUntil({
            val top = host.top()
            top is MainActivity && top.view<View>(R.id.tab_profile).isSelected && top.text(id) == text
        }, 10_000)
        assertTrue("top ${host.top()}, Mine tab ${(host.top() as? MainActivity)?.view<View>(R.id.tab_profile)?.isSelected}", shown)
        return host.top() as MainActivity
    }

    /** Asks for a code for the address in the page's field, types it in and taps the bind button. */
    private fun codeAndConfirm(page: Activity, input: Int, address: String, button: Int) {
        // The code field is filled from the server's record of the last code sent to that address,
        // so no real message is needed.
        expectToast("验证码已发送") { page.view<View>(R.id.get_verification_code_btn).performClick() }
        page.view<EditText>(R.id.verification_code_input).setText(server.lastCode(address))
        page.view<View>(button).performClick()
        // An input of 0 skips the check; otherwise the field must still show the address after the
        // tap.
        if (input != 0) assertEquals(address, page.view<EditText>(input).text.toString())
    }

    @Test
    fun bindRebindAndUnbindEmail() {
        val data = server.dataJson()
        // With an empty e-mail only the mobile number is bound, so login uses the number and the
        // e-mail row reads 未绑定.
        data.getAsJsonArray("accounts")[0].asJsonObject.addProperty("email", "")
        var main = startOnMine(data, "13800000001")
        assertEquals("未绑定", main.text(R.id.bind_email))

        // first bind: a malformed address is refused here, a good one gets a code and is bound
        main.view<View>(R.id.menu_email).performClick()
        var page = host.runUntilTop(BindEmailActivity::class.java, 5_000)
        assertEquals("绑定邮箱", page.text(R.id.title_text))
        assertEquals(View.GONE, page.view<View>(R.id.unbind_btn).visibility)
        // This address has no dot in its domain, and the page refuses it without asking the server
        // for a code.
        page.view<EditText>(R.id.email_input).setText("alice.home@example")
        expectToast("请输入正确的邮箱号") { page.view<View>(R.id.get_verification_code_btn).performClick() }
        page.view<EditText>(R.id.email_input).setText("alice.home@example.com")
        expectToast("绑定成功") { codeAndConfirm(page, R.id.email_input, "alice.home@example.com", R.id.bind_btn) }
        main = waitForMineShowing(R.id.bind_email, "alice.home@example.com")

        // rebind: the bound address is verified first (email_unbind), then the new one is bound with its okey
        main.view<View>(R.id.menu_email).performClick()
        page = host.runUntilTop(BindEmailActivity::class.java, 5_000)
        assertEquals("重绑邮箱", page.text(R.id.title_text))
        // In rebind mode the current address is shown locked, and the code goes to that address.
        assertFalse(page.view<EditText>(R.id.email_input).isEnabled)
        expectToast("验证成功") { codeAndConfirm(page, R.id.email_input, "alice.home@example.com", R.id.bind_btn) }
        // Verification opens a new bind page; comparing by identity tells it apart from the page
        // just used.
        assertTrue(host.runUntil({ host.top() is BindEmailActivity && host.top() !== page }, 5_000))
        page = host.top() as BindEmailActivity
        assertEquals("绑定邮箱", page.text(R.id.title_text))
        page.view<EditText>(R.id.email_input).setText("alice.work@example.com")
        expectToast("绑定成功") { codeAndConfirm(page, R.id.email_input, "alice.work@example.com", R.id.bind_btn) }
        main = waitForMineShowing(R.id.bind_email, "alice.work@example.com")
        assertEquals("alice.work@example.com", server.account("10001").get("email").asString)

        // unbind (offered because a mobile number is bound too)
        main.view<View>(R.id.menu_email).performClick()
        page = host.runUntilTop(BindEmailActivity::class.java, 5_000)
        page.view<View>(R.id.unbind_btn).performClick()
        val unbind = host.runUntilTop(UnbindEmailActivity::class.java, 5_000)
        // The unbind page shows the bound address in current_email_text, and codeAndConfirm checks
        // it is unchanged after the tap.
        expectToast("解绑成功") { codeAndConfirm(unbind, R.id.current_email_text, "alice.work@example.com", R.id.unbind_btn) }
        waitForMineShowing(R.id.bind_email, "未绑定")
        // Unbinding stores an empty string in the account's e-mail field.
        assertEquals("", server.account("10001").get("email").asString)
    }

    @Test
    fun rebindUnbindAndBindMobile_messengerBindRefusedWhenBound() {
        val data = server.dataJson()
        // A non-empty openid makes the messenger row read as bound, and tapping it then only shows
        // a toast.
        data.getAsJsonArray("accounts")[0].asJsonObject.addProperty("wx_openid", "wx0123456789abcdef")
        var main = startOnMine(data)

        assertEquals("已绑定", main.text(R.id.bind_wechat))
        expectToast("已绑定微信") { main.view<View>(R.id.menu_wechat).performClick() }

        // rebind: the bound number is verified first (mobile_unbind), then the new one is bound with its okey
        main.view<View>(R.id.menu_mobile).performClick()
        var page = host.runUntilTop(BindMobileActivity::class.java, 5_000)
        assertEquals("重绑手机", page.text(R.id.title_text))
        // Same two-stage flow as for e-mail: the locked field holds the bound number.
        assertFalse(page.view<EditText>(R.id.mobile_input).isEnabled)
        expectToast("验证成功") { codeAndConfirm(page, R.id.mobile_input, "13800000001", R.id.bind_btn) }
        assertTrue(host.runUntil({ host.top() is BindMobileActivity && host.top() !== page }, 5_000))
        page = host.top() as BindMobileActivity
        assertEquals("绑定手机", page.text(R.id.title_text))
        page.view<EditText>(R.id.mobile_input).setText("13900000009")
        expectToast("绑定成功") { codeAndConfirm(page, R.id.mobile_input, "13900000009", R.id.bind_btn) }
        main = waitForMineShowing(R.id.bind_mobile, "13900000009")

        // unbind
        main.view<View>(R.id.menu_mobile).performClick()
        page = host.runUntilTop(BindMobileActivity::class.java, 5_000)
        page.view<View>(R.id.unbind_btn).performClick()
        val unbind = host.runUntilTop(UnbindMobileActivity::class.java, 5_000)
        expectToast("解绑成功") { codeAndConfirm(unbind, R.id.current_mobile_text, "13900000009", R.id.unbind_btn) }
        main = waitForMineShowing(R.id.bind_mobile, "未绑定")

        // first bind
        main.view<View>(R.id.menu_mobile).performClick()
        // After unbinding, the page opens in first-bind mode, titled 绑定手机 and with no unbind
        // button.
        page = host.runUntilTop(BindMobileActivity::class.java, 5_000)
        assertEquals("绑定手机", page.text(R.id.title_text))
        assertEquals(View.GONE, page.view<View>(R.id.unbind_btn).visibility)
        page.view<EditText>(R.id.mobile_input).setText("13800000001")
        expectToast("绑定成功") { codeAndConfirm(page, R.id.mobile_input, "13800000001", R.id.bind_btn) }
        waitForMineShowing(R.id.bind_mobile, "13800000001")
        assertEquals("13800000001", server.account("10001").get("mobile").asString)
    }
}
