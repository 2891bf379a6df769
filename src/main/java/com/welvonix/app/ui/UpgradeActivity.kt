/*
 * Shows an update screen, downloads an APK into the cache directory and hands it to the system
 * installer. pendingApk decides what the button does: it downloads until a file exists and
 * installs after that. On Android 8+ a missing install permission sends the user to settings, and
 * waitingInstallPermission tells onResume to retry the install on return. Download callbacks post
 * their view updates with runOnUiThread.
 */
package com.welvonix.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityUpgradeBinding
import com.welvonix.app.utils.AppUpdate
import com.welvonix.app.utils.DownloadUtil
import com.welvonix.app.utils.SystemUtil
import java.io.File

class UpgradeActivity : BaseActivity() {

    private val binding by lazy { ActivityUpgradeBinding.inflate(layoutInflater) }
    /**
     * Set by installApk and never cleared; once non-null, the button installs this file instead of
     * downloading.
     */
    private var pendingApk: File? = null
    private var downloading = false
    private var waitingInstallPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Intent extras win over AppUpdate values; e.g. ver "2.1" shows "v2.1", and when both are
        // empty the fallback text is shown.
        val version = getStringParam("ver").ifEmpty { AppUpdate.version() }
        val summary = getStringParam("summary").ifEmpty { AppUpdate.message() }
        binding.upgradeVersion.text = if (version.isEmpty()) "新版本" else "v$version"
        binding.upgradeSummary.text = summary.ifEmpty { "发现新版本" }
        // Once downloaded, the button (now "立即安装") installs that file.
        binding.upgradeButton.setOnClickListener { pendingApk?.let { installApk(it) } ?: startDownload() }
    }

    override fun onResume() {
        super.onResume()
        // Nothing happens until a download has succeeded; if the permission is still missing, the
        // flag stays set and no new prompt opens until the button is tapped again.
        val apk = pendingApk ?: return
        if (waitingInstallPermission && canInstallPackages()) {
            waitingInstallPermission = false
            installApk(apk)
        }
    }

    private fun startDownload() {
        if (downloading) {
            return
        }

        val url = getStringParam("url").ifEmpty { AppUpdate.url() }
        if (url.isEmpty()) {
            SystemUtil.alert(this, "暂无下载地址")
            return
        }

        downloading = true
        binding.upgradeButton.isEnabled = false
        binding.upgradeProgress.visibility = View.VISIBLE
        binding.upgradeProgress.progress = 0
        binding.upgradeProgressText.visibility = View.VISIBLE
        binding.upgradeProgressText.text = "0%"
        binding.upgradeButton.text = "下载中"
        DownloadUtil.get().download(this, url, cacheDir.absolutePath, "hck-update.apk", object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(file: File?) {
                runOnUiThread {
                    downloading = false
                    binding.upgradeProgress.progress = 100
                    binding.upgradeProgressText.text = "100%"
                    binding.upgradeButton.isEnabled = true
                    binding.upgradeButton.text = "立即安装"
                    // The success callback can still report no file; the UI then shows the failure
                    // alert instead of installing.
                    if (file == null) {
                        SystemUtil.alert(this@UpgradeActivity, "下载失败")
                    } else {
                        installApk(file)
                    }
                }
            }

            override fun onDownloading(progress: Int) {
                runOnUiThread {
                    // Values outside 0..100, such as -1, are dropped, so the bar and texts keep
                    // the last valid percentage.
                    if (progress in 0..100) {
                        binding.upgradeProgress.progress = progress
                        binding.upgradeProgressText.text = "$progress%"
                        binding.upgradeButton.text = "下载中 $progress%"
                    }
                }
            }

            override fun onDownloadFailed() {
                runOnUiThread { downloadFailed() }
            }

            override fun onIoFailed() {
                runOnUiThread { downloadFailed() }
            }
        })
    }

    /**
     * Both failure callbacks share this; it hides the progress views and restores the original
     * button so the next tap downloads again.
     */
    private fun downloadFailed() {
        downloading = false
        binding.upgradeProgress.visibility = View.GONE
        binding.upgradeProgressText.visibility = View.GONE
        binding.upgradeButton.isEnabled = true
        binding.upgradeButton.text = "立即更新"
        SystemUtil.alert(this@UpgradeActivity, "下载失败")
    }

    private fun canInstallPackages(): Boolean {
        // Below API 26 (O), unknown-source installs need no per-app grant, so the check is
        // skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            packageManager.canRequestPackageInstalls()
    }

    private fun installApk(file: File) {
        // Stored before the permission check so onResume and later button taps can reach the file.
        pendingApk = file
        if (!canInstallPackages()) {
            // Ask for the install permission; onResume retries the install
            waitingInstallPermission = true
            startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ))
            return
        }

        // The authority must match a provider that exposes the cache directory, or getUriForFile
        // throws. FLAG_GRANT_READ_URI_PERMISSION lets the installer read this content URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
