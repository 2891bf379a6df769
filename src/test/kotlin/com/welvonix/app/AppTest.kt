package com.welvonix.app

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.auth.LoginActivity
import com.welvonix.app.utils.CommonUtil
import com.welvonix.host.AndroidKeyStoreProvider
import com.welvonix.host.AppHost
import com.welvonix.host.CloudServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app from its launcher against the host stand-ins (see stubs/host). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: CloudServer
    protected val host = AppHost()

    @Before
    fun startHost() {
        AndroidKeyStoreProvider.clearEntries()
        server = AppHost.prepare()
        server.useData(null)
        server.reset()
    }

    /** Launches the app as the launcher does and waits for the home screen. */
    protected fun startApp(): MainActivity {
        host.launch()
        return host.runUntilTop(MainActivity::class.java, 30_000)
    }

    /** From the home screen: opens login through the Mine tab and logs in with a password. */
    protected fun loginWithPassword(account: String = "alice@example.com", password: String = "Welvonix@2024") {
        val main = host.runUntilTop(MainActivity::class.java, 30_000)
        main.findViewById<View>(R.id.tab_profile).performClick()
        submitPasswordLogin(host.runUntilTop(LoginActivity::class.java, 10_000), account, password)
        check(host.runUntil({ CommonUtil.getToken().isNotEmpty() && host.top() !is LoginActivity }, 20_000)) {
            "login failed; toasts: ${toasts()}"
        }
    }

    /** On the login page: switches to password login, types the account and password and logs in. */
    protected fun submitPasswordLogin(login: LoginActivity, account: String = "alice@example.com", password: String = "Welvonix@2024") {
        login.findViewById<View>(R.id.use_verification_code_btn).performClick()
        login.findViewById<EditText>(R.id.account_input).setText(account)
        login.findViewById<EditText>(R.id.password_input).setText(password)
        login.findViewById<View>(R.id.login_btn).performClick()
    }

    /** Makes the first tile of the home page's third component push [route] (jump_type 3). */
    protected fun pointHomeTileAt(route: String) {
        val data = server.dataJson()
        val item = data.getAsJsonObject("pages").getAsJsonObject("11").getAsJsonArray("components")[2]
            .asJsonObject.getAsJsonArray("data_list")[0].asJsonObject
        item.addProperty("jump_type", 3)
        item.addProperty("jump_url", route)
        server.useData(data.toString())
        server.reset()
    }

    /** Starts the app and logs in (by default as the data file's first account). */
    protected fun startLoggedIn(account: String = "alice@example.com", password: String = "Welvonix@2024"): MainActivity {
        startApp()
        loginWithPassword(account, password)
        return host.runUntilTop(MainActivity::class.java, 10_000)
    }

    /** Taps the confirm button of the dialog the app shows. */
    protected fun confirmDialog() {
        check(host.runUntil({ latestDialog()?.findViewById<View>(R.id.btn_confirm) != null }, 5_000))
        latestDialog()!!.findViewById<View>(R.id.btn_confirm).performClick()
    }

    /** Texts of every toast shown so far (the app's own CommonToast and plain ones). */
    protected fun toasts(): List<String> =
        shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map { toast: Toast ->
            toast.view?.findViewById<TextView>(R.id.tv_message)?.text?.toString()
                ?: ShadowToast.getTextOfLatestToast()?.toString().orEmpty()
        }

    protected fun waitForToast(text: String, timeoutMs: Long = 10_000): Boolean =
        host.runUntil({ toasts().any { it.contains(text) } }, timeoutMs)

    protected fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    protected fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
