/*
 * Runs a camera scanner for QR and DataMatrix codes, returns the first non-blank decoded text to
 * the caller as a RESULT_OK extra, and then finishes. The camera view is built once camera
 * permission is held, either during onCreate or after the permission prompt. From then on, every
 * activity lifecycle callback is forwarded to it. A second path decodes one picked image on an IO
 * thread and sends the text to the same result handler, so a failed decode from either source
 * shows a warning and keeps the screen open.
 */
package com.welvonix.app.ui.scan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.welvonix.app.R
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityScanBinding
import com.welvonix.app.ui.mine.ImagePickerActivity
import com.welvonix.app.utils.SystemUtil
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanActivity : BaseActivity() {

    /**
     * Lazy, so inflation happens on first access in onCreate, when layoutInflater is ready.
     */
    private val binding by lazy { ActivityScanBinding.inflate(layoutInflater) }

    /**
     * Stays null until permission is granted and again after onDestroy, so each forwarded
     * lifecycle call is a no-op while no view is attached.
     */
    private var remoteView: RemoteView? = null
    /**
     * Kept locally and never read back from the view; only the button and the light-visibility
     * callback change it.
     */
    private var isTorchOn: Boolean = false

    /**
     * Registered as a property initializer, because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            attachRemoteView(null)
        } else {
            SystemUtil.showWarn(this, "需要相机权限才能扫码")
            // Denial finishes without calling setResult, so the caller receives the default
            // canceled result.
            finish()
        }
    }

    private val imagePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only the first URI in the picker's list is used; a missing extra or an empty list
            // ends the callback with no warning.
            val uriString = result.data
                ?.getStringArrayListExtra("extra_selected_uris")
                ?.firstOrNull()
            val uri = uriString?.let { Uri.parse(it) } ?: return@registerForActivityResult
            decodeQrCodeFromImage(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.black)
            .navigationBarDarkIcon(false)
            .init()

        setupActions()
        // Without permission, attachment waits for the prompt's answer, and the flash button shows
        // the off state in the meantime.
        ensureCameraPermissionAndStart(savedInstanceState)
        updateFlashButtonUI()
    }

    private fun setupActions() {
        binding.flashButton.setOnClickListener {
            remoteView?.switchLight()
            isTorchOn = !isTorchOn
            updateFlashButtonUI()
        }

        binding.albumButton.setOnClickListener {
            openAlbumForScan()
        }
    }

    private fun ensureCameraPermissionAndStart(savedInstanceState: Bundle?) {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            attachRemoteView(savedInstanceState)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun attachRemoteView(savedInstanceState: Bundle?) {
        // Prevents a second call from adding another scanner view to the container.
        if (remoteView != null) return

        val view = RemoteView.Builder()
            .setContext(this)
            .setFormat(
                HmsScan.QRCODE_SCAN_TYPE,
                HmsScan.DATAMATRIX_SCAN_TYPE,
            )
            // 关闭持续扫码，识别到后 finish。
            .setContinuouslyScan(false)
            .build()

        // A null result array, or one where every originalValue is blank, reaches handleScanResult
        // as null and shows the failure warning.
        view.setOnResultCallback { result ->
            handleScanResult(result?.firstOrNull { !it.originalValue.isNullOrBlank() }?.originalValue)
        }

        view.setOnLightVisibleCallback { visible ->
            binding.flashButton.isVisible = visible
            // When the light becomes unavailable while marked on, the flag and icon are reset to
            // off so the button does not stay active.
            if (!visible && isTorchOn) {
                isTorchOn = false
                updateFlashButtonUI()
            }
        }

        // The view needs onCreate before onStart and onResume; when attached from onCreate it
        // receives the activity's saved state.
        view.onCreate(savedInstanceState)
        // Attached after the permission answer, the activity has already started: catch up.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()

        binding.scanContainer.addView(
            view,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Assigned only after setup completes, so lifecycle forwards reach the view only once it
        // is created and in the container.
        remoteView = view
    }

    private fun openAlbumForScan() {
        // Reuse existing album picker (in-app). User selects one image to scan.
        val intent = ImagePickerActivity.createIntent(
            this,
            1,
            emptyList(),
            true,
        )
        imagePickerLauncher.launch(intent)
    }

    private fun decodeQrCodeFromImage(uri: Uri) {
        // lifecycleScope is cancelled on destroy, so handleScanResult cannot run after the
        // activity is gone.
        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                // A stream that can't be opened or an undecodable image yields null, which shows
                // the failure warning.
                val bitmap = runCatching {
                    // use closes the stream even if decoding throws, and runCatching turns that
                    // throw into null.
                    contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input) }
                }.getOrNull() ?: return@withContext null

                try {
                    val options = HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(
                            HmsScan.QRCODE_SCAN_TYPE,
                            HmsScan.DATAMATRIX_SCAN_TYPE,
                        )
                        .create()

                    val results = ScanUtil.decodeWithBitmap(this@ScanActivity, bitmap, options)
                    results?.firstOrNull { !it.originalValue.isNullOrBlank() }?.originalValue
                } finally {
                    // The decoded string is extracted before this runs, and the bitmap is recycled
                    // whether decoding returns or throws.
                    bitmap.recycle()
                }
            }

            // Runs back on the main dispatcher, where showing a warning or finishing is allowed.
            handleScanResult(text)
        }
    }

    private fun updateFlashButtonUI() {
        binding.flashButton.setImageResource(
            if (isTorchOn) R.drawable.icon_light_on else R.drawable.icon_light_off,
        )
        binding.flashButton.setBackgroundResource(
            if (isTorchOn) R.drawable.bg_scan_circle_button_active else R.drawable.bg_scan_circle_button,
        )
    }

    /**
     * Shared by the camera and image paths. Null or blank text warns and leaves scanning active;
     * otherwise the text is returned under EXTRA_SCAN_TEXT and the activity finishes.
     */
    private fun handleScanResult(text: String?) {
        if (text.isNullOrBlank()) {
            SystemUtil.showWarn(this, "二维码识别失败")
            return
        }

        setResult(
            RESULT_OK,
            Intent().putExtra(EXTRA_SCAN_TEXT, text),
        )
        finish()
    }

    override fun onStart() {
        super.onStart()
        remoteView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        remoteView?.onResume()
    }

    override fun onPause() {
        // Pause and stop are forwarded before super, while start and resume are forwarded after
        // it, so the view starts after the activity and stops before it.
        remoteView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        remoteView?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        remoteView?.onDestroy()
        // Cleared so that nothing is forwarded to a destroyed view.
        remoteView = null
        super.onDestroy()
    }

    // Forward activity results to the scan view.
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        remoteView?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * The key under which callers read the decoded text from the result intent.
         */
        const val EXTRA_SCAN_TEXT = "extra_scan_text"

        /**
         * Takes no extras; the only output is the result intent carrying EXTRA_SCAN_TEXT.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ScanActivity::class.java)
        }
    }
}
