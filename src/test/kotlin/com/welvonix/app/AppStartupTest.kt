/*
 * Checks one cold start under Robolectric: launching the manifest's launcher activity must bring
 * up the App application, a SplashActivity with inflated content and a stored private key.
 */
package com.welvonix.app

import com.welvonix.app.ui.SplashActivity
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.host.AppHost
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    @Test
    fun launcherStartsSplashWithKeyPair() {
        AppHost.prepare()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val splash = AppHost().launch()
        assertTrue(splash is SplashActivity)
        // Only prepare and launch run before this, so setting up the launcher activity alone must
        // store this key.
        assertNotNull(KeyStoreUtil.getLocalPrivateKey("hck_rsa_key"))
        val content = splash.findViewById<android.view.ViewGroup>(android.R.id.content)
        assertTrue(content.childCount > 0)
    }
}
