/*
 * Application subclass that stores itself as a static instance on startup, creates the hck_rsa_key
 * key pair through KeyStoreUtil when no private key is found for it, then initializes MMKV and
 * WeChatLoginManager.
 */
package com.welvonix.app

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.WeChatLoginManager
import com.tencent.mmkv.MMKV

class App : Application() {
    companion object {
        private lateinit var mInstance: App

        val instance: App
            get() = mInstance
    }
    override fun onCreate() {
        super.onCreate()
        // Assigned before init() runs, because reading instance before this throws.
        mInstance = this
        init()
    }
    private fun init() {
        if(KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null) {
            KeyStoreUtil.generateKeyPair("hck_rsa_key")
        }
        MMKV.initialize(this)
        WeChatLoginManager.init(this)
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }
}
