package com.welvonix.app

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.auth.ForgotPasswordActivity
import com.welvonix.app.ui.auth.LoginActivity
import com.welvonix.app.ui.auth.RegisterActivity
import com.welvonix.app.ui.auth.ResetPasswordActivity
import com.welvonix.app.ui.mine.BindMobileOrEmailActivity
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.WeChatLoginManager
import com.welvonix.app.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Account jobs from the app's start: code, password and messenger login, bind, register, forgot/reset. */
class AccountJobsTest : AppTest() {
    private fun openLogin(): LoginActivity {
        startApp().view<View>(R.id.tab_profile).performClick()
        return host.runUntilTop(LoginActivity::class.java, 10_000)
    }

    private fun type(activity: android.app.Activity, id: Int, text: String) = activity.view<EditText>(id).setText(text)

    @Test
    fun codeLoginSendsCodeCountsDownRefusesWrongCodeAndLogsIn() {
        val login = openLogin()
        type(login, R.id.account_input, "13800000001")
        login.view<View>(R.id.get_verification_code_btn).performClick()
        assertTrue(waitForToast("验证码已发送"))
        val code = server.lastCode("13800000001")!!
        val label = login.view<TextView>(R.id.get_verification_code_text)
        assertFalse(login.view<View>(R.id.get_verification_code_btn).isEnabled)
        assertTrue(host.runUntil({ label.text.toString() == "重新获取59s" }, 3_000))

        type(login, R.id.verification_code_input, if (code == "000000") "111111" else "000000")
        login.view<View>(R.id.login_btn).performClick()
        assertTrue(waitForToast("验证码错误"))
        assertEquals("", CommonUtil.getToken())

        type(login, R.id.verification_code_input, code)
        login.view<View>(R.id.login_btn).performClick()
        assertTrue(waitForToast("登录成功"))
        val main = host.runUntilTop(MainActivity::class.java, 10_000)
        assertTrue(CommonUtil.getToken().isNotEmpty())
        assertTrue(KeyStoreUtil.getSrvPublicKeyLocalFromPrivate().isNotEmpty())
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ main.view<TextView>(R.id.user_name).text.toString() == "王小明" }, 10_000))
    }

    @Test
    fun passwordLoginRefusesWrongPasswordThenLogsIn() {
        val login = openLogin()
        login.view<View>(R.id.use_verification_code_btn).performClick()
        type(login, R.id.account_input, "bob@example.com")
        type(login, R.id.password_input, "wrong-password")
        login.view<View>(R.id.login_btn).performClick()
        assertTrue(waitForToast("密码错误"))
        assertTrue(host.top() is LoginActivity)

        type(login, R.id.password_input, "Bob@123456")
        login.view<View>(R.id.login_btn).performClick()
        assertTrue(waitForToast("登录成功"))
        val main = host.runUntilTop(MainActivity::class.java, 10_000)
        main.view<View>(R.id.tab_profile).performClick()
        assertTrue(host.runUntil({ main.view<TextView>(R.id.user_name).text.toString() == "李华" }, 10_000))
    }

    @Test
    fun messengerLoginReachesTheSdkAnswerAndEntryActivityHandsResponsesOn() {
        val login = openLogin()
        login.view<View>(R.id.wechat_login).performClick()
        assertTrue(waitForToast("请先安装微信客户端"))
        assertFalse(WeChatLoginManager.isWeChatInstalled())

        // A messenger reply as the SDK delivers it, through its own message channel to
        // WXEntryActivity. No login request of this app asked for it, so its code is refused.
        val received = mutableListOf<Any?>()
        WeChatLoginManager.onLoginResult = { ok, code, msg -> received.addAll(listOf(ok, code, msg)) }
        val resp = SendAuth.Resp().apply { code = "auth-code-1"; state = "hck_wechat_login_state" }
        val bundle = Bundle().also { resp.toBundle(it) }
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        assertTrue(MMessageActV2.send(login, MMessageActV2.Args().apply {
            targetPkgName = login.packageName
            content = "weixin://sendresp?appid=" + WeChatLoginManager.APP_ID
            this.bundle = bundle
            launchMode = 0
        }))
        assertTrue(host.runUntil({ received.isNotEmpty() && host.top() is LoginActivity }, 5_000))
        assertEquals(listOf(false, null, "授权失败"), received)
        WeChatLoginManager.onLoginResult = null
        assertTrue(login.packageManager.getActivityInfo(
            android.content.ComponentName(login, WXEntryActivity::class.java), 0).exported)
    }

    @Test
    fun bindAfterMessengerLoginBindsAddressAndSavesToken() {
        val login = openLogin()
        // No sign-in can be had from the messenger here: the code it would hand over is given to
        // the login page's own handler; the server knows no account for it and answers need_bind.
        LoginActivity::class.java.getDeclaredMethod("weChatLoginWithCode", String::class.java)
            .apply { isAccessible = true }.invoke(login, "auth-code-2")
        val bind = host.runUntilTop(BindMobileOrEmailActivity::class.java, 10_000)
        val token = (bind.intent.getSerializableExtra("params") as Map<*, *>)["token"] as String
        assertTrue(token.isNotEmpty())
        assertEquals("", CommonUtil.getToken())

        type(bind, R.id.account_input, "carol@example.com")
        bind.view<View>(R.id.get_verification_code_btn).performClick()
        assertTrue(waitForToast("验证码已发送"))
        type(bind, R.id.verification_code_input, server.lastCode("carol@example.com")!!)
        bind.view<View>(R.id.bind_btn).performClick()
        assertTrue(waitForToast("绑定成功"))
        host.runUntilTop(MainActivity::class.java, 10_000)
        assertEquals(token, CommonUtil.getToken())
        assertTrue(server.account("carol@example.com")!!.get("wx_openid").asString.isNotEmpty())
    }

    @Test
    fun registerPageChecksItsFieldsLocally() {
        openLogin().view<View>(R.id.register_btn).performClick()
        val page = host.runUntilTop(RegisterActivity::class.java, 10_000)
        val next = page.view<View>(R.id.next_btn)
        next.performClick()
        assertTrue(waitForToast("请输入账号（邮箱或手机号码）"))
        type(page, R.id.account_input, "new@example.com")
        page.view<View>(R.id.get_verification_code_btn).performClick()
        assertTrue(waitForToast("验证码已发送"))
        assertEquals("60s", page.view<TextView>(R.id.get_verification_code_btn).text.toString())
        type(page, R.id.verification_code_input, "12345")
        next.performClick()
        assertTrue(waitForToast("验证码格式不正确"))
        type(page, R.id.verification_code_input, "123456")
        next.performClick()
        assertTrue(waitForToast("请先阅读并同意用户服务协议和隐私政策"))
        page.view<CheckBox>(R.id.agreement_checkbox).isChecked = true
        next.performClick()
        assertTrue(waitForToast("验证成功"))
        assertNull(server.lastCode("new@example.com"))
    }

    @Test
    fun forgotPasswordLeadsToResetWhichChecksStrengthAndConfirmation() {
        val login = openLogin()
        login.view<View>(R.id.forgot_password).performClick()
        val forgot = host.runUntilTop(ForgotPasswordActivity::class.java, 10_000)
        type(forgot, R.id.account_input, "alice@example.com")
        forgot.view<View>(R.id.get_verification_code_btn).performClick()
        assertTrue(waitForToast("验证码已发送"))
        type(forgot, R.id.verification_code_input, "123456")
        forgot.view<View>(R.id.next_btn).performClick()
        val reset = host.runUntilTop(ResetPasswordActivity::class.java, 10_000)
        assertEquals("alice@example.com", reset.intent.getStringExtra("account"))

        type(reset, R.id.password_input, "abcdefg1")
        reset.view<View>(R.id.complete_btn).performClick()
        assertTrue(waitForToast("密码需要包含大小写字母、数字、特殊字符的至少三样"))
        type(reset, R.id.password_input, "abcdefG1")
        type(reset, R.id.confirm_password_input, "abcdefG2")
        reset.view<View>(R.id.complete_btn).performClick()
        assertTrue(waitForToast("两次输入的密码不一致"))
        type(reset, R.id.confirm_password_input, "abcdefG1")
        reset.view<View>(R.id.complete_btn).performClick()
        assertTrue(waitForToast("密码重置成功"))
        host.runUntilTop(LoginActivity::class.java, 10_000)
        assertNull(server.lastCode("alice@example.com"))
        assertEquals("Welvonix@2024", server.account("alice@example.com")!!.get("password").asString)
    }
}
