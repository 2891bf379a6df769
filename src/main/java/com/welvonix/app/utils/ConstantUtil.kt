/*
 * Compile-time constants: PreferenceUtil keys (TOKEN_KEY and USERNAME_KEY back CommonUtil's token
 * and username helpers), provisioning settings, and the HTTP host that API_BASE_URL reuses.
 */
package com.welvonix.app.utils

/**
 * 项目固定配置信息
 */

object ConstantUtil {

    const val WIFI_INFO_KEY = "wifiInfo"
    const val UPDATE_FILE_KEY = "updateFile"
    const val PROVISION_ADDRESS = ""
    const val PROVISION_PORT = "9088"
    const val APP_NAME = ""
    const val ENCRYPT_VERSION = ""

    const val TOKEN_KEY = "token"
    const val USERNAME_KEY = "username"

    /** http请求地址 */
    const val WEB_HOST_URL = "https://api.example"

    /** http接口 */
    const val API_BASE_URL = WEB_HOST_URL

}
