/*
 * Maps route path strings to the settings of the screen behind each path. Each path is a string
 * constant, and MAP looks up a small settings map by that path. Each settings map uses the
 * ACTIVITY, NEED_LOGIN and MULTIPLE_TASK constants as keys, with an activity class or a true flag
 * as the value. The maps are built with mapOf, so they are read-only.
 */
package com.welvonix.app.router

import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.auth.ForgotPasswordActivity
import com.welvonix.app.ui.auth.LoginActivity
import com.welvonix.app.ui.auth.RegisterActivity
import com.welvonix.app.ui.auth.ResetPasswordActivity
import java.io.Serializable

object RouterPath {
    /**
     * Settings key that is set to true only for the bind-email and bind-mobile pages. Other
     * entries leave it out rather than storing false, so reading it for them gives null.
     */
    const val MULTIPLE_TASK = "multipleTask"
    /**
     * Key name for carrying a route path; MAP never uses it as a settings key.
     */
    const val ROUTE_PATH_KEY = "_routePath"
    /**
     * Settings key present in every MAP entry; its value is the Class object of the activity that
     * shows the page.
     */
    const val ACTIVITY = "activity"
    /**
     * Settings key stored only as true. Pages that open without login simply lack it, so a missing
     * value has to be read as false.
     */
    const val NEED_LOGIN = "needLogin"

    // tabbar 页面
    const val HOME_PAGE = "/pages/tabbar/home/index"
    /**
     * The device and mine tab paths have no MAP entry, so MAP[TAB_DEVICE_PAGE] is null and a
     * caller must handle that case.
     */
    const val TAB_DEVICE_PAGE = "/pages/tabbar/device/index"
    const val TAB_MINE_PAGE = "/pages/tabbar/mine/index"

    // auth 页面
    const val LOGIN_PAGE = "/pages/auth/login/index"
    const val REGISTER_PAGE = "/pages/auth/register/index"
    const val FORGOT_PASSWORD_PAGE = "/pages/auth/forgot-password/index"
    /**
     * Of the auth paths, only the reset-password entry sets NEED_LOGIN; login, register and
     * forgot-password open without it.
     */
    const val RESET_PASSWORD_PAGE = "/pages/auth/reset-password/index"

    // device 页面
    const val DEVICE_MANAGE_PAGE = "/pages/device/manage/index"
    const val DEVICE_ADD_PAGE = "/pages/device/add/index"
    const val DEVICE_MODIFY_PAGE = "/pages/device/modify/index"


    // upgrade 页面
    const val UPGRADE_PAGE = "/pages/upgrade/index"

    // webview 页面
    const val WEB_PAGE = "/pages/webview/index"

    // cms 页面
    const val CMS_PAGE = "/pages/cms/index"

    // mine 页面
    const val MINE_ACCOUNT_PAGE = "/pages/mine/account/index"
    /**
     * The combined mobile-or-email page needs no login, while the separate bind and unbind pages
     * for email and mobile all set NEED_LOGIN.
     */
    const val MINE_BIND_MOBILE_OR_EMAIL_PAGE = "/pages/mine/mobile-or-email/bind/index"
    const val MINE_BIND_EMAIL_PAGE = "/pages/mine/email/bind/index"
    const val MINE_BIND_MOBILE_PAGE = "/pages/mine/mobile/bind/index"
    const val MINE_UNBIND_EMAIL_PAGE = "/pages/mine/email/unbind/index"
    const val MINE_UNBIND_MOBILE_PAGE = "/pages/mine/mobile/unbind/index"
    const val MINE_FAMILY_PAGE = "/pages/mine/family/index"
    const val MINE_FEEDBACK_PAGE = "/pages/mine/feedback/index"

    // scan 页面
    const val SCAN_PAGE = "/pages/scan/index"

    // image-viewer 图片预览页面
    const val IMAGE_VIEWER_PAGE = "/pages/viewer/image/index"

    /**
     * Read-only map from path to settings, and looking up an unlisted path returns null. The inner
     * value type is Serializable because both Class objects and Boolean flags implement it, so
     * readers must cast. For example, MAP[LOGIN_PAGE]?.get(ACTIVITY) as Class<*> gives
     * LoginActivity::class.java, while MAP[LOGIN_PAGE]?.get(NEED_LOGIN) is null.
     */
    val MAP: Map<String, Map<String, Serializable>> = mapOf(
        // tabbar
        HOME_PAGE to mapOf(
            ACTIVITY to MainActivity::class.java,
        ),
        // auth
        LOGIN_PAGE to mapOf(
            ACTIVITY to LoginActivity::class.java,
        ),
        REGISTER_PAGE to mapOf(
            ACTIVITY to RegisterActivity::class.java,
        ),
        FORGOT_PASSWORD_PAGE to mapOf(
            ACTIVITY to ForgotPasswordActivity::class.java,
        ),
        RESET_PASSWORD_PAGE to mapOf(
            ACTIVITY to ResetPasswordActivity::class.java,
            NEED_LOGIN to true,
        ),
        // device
        DEVICE_ADD_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.device.DeviceAddActivity::class.java,
            NEED_LOGIN to true,
        ),
        DEVICE_MANAGE_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.device.DeviceManageActivity::class.java,
            NEED_LOGIN to true,
        ),
        DEVICE_MODIFY_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.device.DeviceModifyActivity::class.java,
            NEED_LOGIN to true,
        ),
        // upgrade
        UPGRADE_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.UpgradeActivity::class.java,
        ),
        // webview
        WEB_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.WebActivity::class.java,
        ),
        // cms
        CMS_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.CmsActivity::class.java,
        ),
        // account
        MINE_ACCOUNT_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.AccountActivity::class.java,
            NEED_LOGIN to true,
        ),
        MINE_BIND_MOBILE_OR_EMAIL_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.BindMobileOrEmailActivity::class.java,
        ),
        MINE_BIND_EMAIL_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.BindEmailActivity::class.java,
            MULTIPLE_TASK to true,
            NEED_LOGIN to true,
        ),
        MINE_BIND_MOBILE_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.BindMobileActivity::class.java,
            MULTIPLE_TASK to true,
            NEED_LOGIN to true,
        ),
        MINE_UNBIND_EMAIL_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.UnbindEmailActivity::class.java,
            NEED_LOGIN to true,
        ),
        MINE_UNBIND_MOBILE_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.UnbindMobileActivity::class.java,
            NEED_LOGIN to true,
        ),
        MINE_FAMILY_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.FamilyActivity::class.java,
            NEED_LOGIN to true,
        ),
        MINE_FEEDBACK_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.mine.FeedbackActivity::class.java,
            NEED_LOGIN to true,
        ),
        // viewer
        IMAGE_VIEWER_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.viewer.ImageViewerActivity::class.java,
        ),
        SCAN_PAGE to mapOf(
            ACTIVITY to com.welvonix.app.ui.scan.ScanActivity::class.java,
        ),
    )
}
