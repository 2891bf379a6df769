/*
 * Receives WeChat SDK callbacks, hands login results to WeChatLoginManager and then closes itself.
 * onCreate and onNewIntent give the intent to the shared api, which calls onReq or onResp on this
 * activity; a missing api or an unhandled intent finishes the activity at once. onResp logs
 * message and mini-program results and routes every other response type to handleAuthResponse.
 */
package com.welvonix.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.welvonix.app.utils.WeChatLoginManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private val TAG = "WXEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no API or an intent that is no callback, nothing will call back: close at once.
        if (WeChatLoginManager.api?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the callback being handled, not the intent that first
        // created the activity.
        setIntent(intent)
        if (WeChatLoginManager.api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        // A null response carries nothing to route, so the activity just closes.
        if (resp == null) {
            finish()
            return
        }

        when (resp.type) {
            com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                Log.d(TAG, "SendMessage to WX: errCode = ${resp.errCode}")
            }
            com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> {
                Log.d(TAG, "GetMessage from WX: errCode = ${resp.errCode}")
            }
            com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> {
                Log.d(TAG, "ShowMessage from WX: errCode = ${resp.errCode}")
            }
            com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                Log.d(TAG, "Launch MiniProgram: errCode = ${resp.errCode}")
            }
            else -> {
                // Any other response type is handled as an auth callback
                Log.d(TAG, "Auth Callback: errCode = ${resp.errCode}")
                WeChatLoginManager.handleAuthResponse(resp)
            }
        }

        // Closes after every non-null response, whatever its type, so the activity never stays
        // open after the hand-off.
        finish()
    }
}
