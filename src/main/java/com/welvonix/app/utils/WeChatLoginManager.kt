/*
 * Wraps the WeChat open SDK for authorization login. init creates and registers one shared IWXAPI;
 * login checks that WeChat is installed and new enough, then sends a SendAuth request tagged with
 * a random state; handleAuthResponse, fed the SDK's reply, accepts success only for that pending
 * state. Every outcome goes to onLoginResult, which must be set before login to hear its early
 * failures. logout drops the API so the next login re-creates it.
 */
package com.welvonix.app.utils

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID

/**
 * 微信登录管理器
 * 负责微信SDK的初始化、授权登录
 */
object WeChatLoginManager {
    private const val TAG = "WeChatLoginManager"

    /** 微信开放平台应用 APPID */
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Null before init and after logout; the checks below then report WeChat as absent.
     */
    var api: IWXAPI? = null
        private set

    /** The state of the login request in progress; only its own response is taken. */
    private var pendingState: String? = null

    // 登录结果回调
    var onLoginResult: ((success: Boolean, code: String?, errorMsg: String?) -> Unit)? = null

    /**
     * 初始化微信API
     * @param context 应用级 Context 更佳，避免内存泄漏
     */
    fun init(context: Context) {
        // Repeat calls keep the existing instance, so registerApp runs once per created API.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, APP_ID, true)?.apply {
                registerApp(APP_ID)
            }
        }
    }

    /**
     * 微信是否已安装
     */
    fun isWeChatInstalled(): Boolean {
        return api?.isWXAppInstalled == true
    }

    /**
     * 微信版本是否支持 SendAuth
     */
    fun isSupportApi(): Boolean {
        // A null api counts as version 0 and fails.
        return (api?.wxAppSupportAPI ?: 0) >= 553779201
    }

    /**
     * 发起微信登录
     * @param context 上下文
     */
    fun login(context: Context) {
        if (api == null) {
            init(context)
        }
        // Early failures report through the callback and send no request.
        if (!isWeChatInstalled()) {
            onLoginResult?.invoke(false, null, "请先安装微信")
            return
        }
        if (!isSupportApi()) {
            onLoginResult?.invoke(false, null, "微信版本过低，不支持授权登录")
            return
        }
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // A fresh random state per request lets handleAuthResponse match the reply.
            state = UUID.randomUUID().toString()
        }
        pendingState = req.state
        val sendResult = api?.sendReq(req)
        Log.d(TAG, "发送微信登录请求：$sendResult")
        // Anything but true, a null result included, is reported as a failed launch.
        if (sendResult != true) {
            onLoginResult?.invoke(false, null, "唤起微信失败")
        }
    }

    /**
     * 处理微信授权回调
     */
    fun handleAuthResponse(resp: BaseResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Success needs a SendAuth.Resp carrying the state of this app's pending request;
                // any other response fails, and a state is taken once.
                val auth = resp as? SendAuth.Resp
                if (auth == null || pendingState == null || auth.state != pendingState) {
                    Log.d(TAG, "微信授权失败：state 不匹配")
                    onLoginResult?.invoke(false, null, "授权失败")
                    return
                }
                pendingState = null
                val code = auth.code
                Log.d(TAG, "微信授权成功")
                onLoginResult?.invoke(true, code, null)
            }

            // Cancel and denial report fixed messages without clearing pendingState.
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d(TAG, "用户取消微信授权")
                onLoginResult?.invoke(false, null, "用户取消授权")
            }

            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Log.d(TAG, "用户拒绝微信授权")
                onLoginResult?.invoke(false, null, "用户拒绝授权")
            }

            else -> {
                Log.d(TAG, "微信授权失败：${resp.errCode}")
                // Other codes pass the SDK's errStr through to the caller.
                onLoginResult?.invoke(false, null, "授权失败：${resp.errStr}")
            }
        }
    }

    /**
     * 清理资源
     */
    fun logout() {
        // A later login calls init again, creating and registering a new API.
        api?.unregisterApp()
        api = null
    }
}
