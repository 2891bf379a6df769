/*
 * Lets the user pan and pinch-zoom a picture under a square crop frame, then returns the covered
 * square as a JPEG. onCreate decodes a downscaled bitmap off the main thread and, once the stage
 * is laid out, resetMatrix fits it to the frame. Touches feed onStageTouch, which scales through
 * scaleDetector or pans by the moving finger average. Every change goes through applyMatrix, which
 * keeps the image covering the frame. cropAndFinish inverts the same matrix to find the frame in
 * bitmap pixels, crops, and writes the file.
 */
package com.welvonix.app.ui.mine

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityAvatarCropBinding
import com.welvonix.app.utils.ImageCompressUtil
import com.welvonix.app.utils.SystemUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 头像裁剪：拖动、双指缩放图片，裁取裁剪框下的正方形区域
 * 结果为 extra_cropped_uri（cacheDir 内 JPEG 的 file Uri 字符串）
 */
class AvatarCropActivity : BaseActivity() {

    private val binding by lazy { ActivityAvatarCropBinding.inflate(layoutInflater) }

    /**
     * Null until loading succeeds; touch handling, applyMatrix and cropAndFinish all return early
     * while it is null.
     */
    private var bitmap: Bitmap? = null
    /**
     * Maps bitmap pixels to photoView coordinates and is the only record of pan and zoom.
     */
    private val matrix = Matrix()
    /**
     * Last focus point, the average of the fingers still down, from which the next pan delta is
     * measured.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector by lazy {
        ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scaling about the focus keeps the point under the fingers in place, though
                // applyMatrix may then grow or shift the image back over the frame.
                matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
                applyMatrix()
                return true
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        binding.closeBtn.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        binding.completeBtn.setOnClickListener { cropAndFinish() }
        binding.cropStage.setOnTouchListener { _, event ->
            onStageTouch(event)
            true
        }

        // A missing extra leaves source null, so source!! throws inside runCatching and the load
        // takes the failure path below.
        val source = intent.getStringExtra(EXTRA_SOURCE_URI)?.let { Uri.parse(it) }
        lifecycleScope.launch {
            // 先转成缩小、转正后的 JPEG 再解码，避免超大原图占用内存
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    val file = ImageCompressUtil.uriForUpload(this@AvatarCropActivity, source!!, "avatar")
                    BitmapFactory.decodeFile(file.absolutePath)
                }.getOrNull()
            }
            if (loaded == null) {
                SystemUtil.showWarn(this@AvatarCropActivity, "无法读取图片")
                setResult(RESULT_CANCELED)
                finish()
                return@launch
            }
            bitmap = loaded
            binding.photoView.scaleType = ImageView.ScaleType.MATRIX
            binding.photoView.setImageBitmap(loaded)
            // Posting waits for layout so frameRect reads real sizes; without it resetMatrix could
            // see a zero-sized frame.
            binding.cropStage.post { resetMatrix() }
        }
    }

    /** 裁剪框在 photoView 坐标系中的位置（取正方形） */
    private fun frameRect(): RectF {
        val photoLoc = IntArray(2)
        val frameLoc = IntArray(2)
        binding.photoView.getLocationInWindow(photoLoc)
        binding.cropFrame.getLocationInWindow(frameLoc)
        // A non-square frame yields the square of its shorter side, centred: a 300x200 frame at
        // offset (50,100) gives (100,100)-(300,300).
        val side = minOf(binding.cropFrame.width, binding.cropFrame.height).toFloat()
        val left = (frameLoc[0] - photoLoc[0]) + (binding.cropFrame.width - side) / 2f
        val top = (frameLoc[1] - photoLoc[1]) + (binding.cropFrame.height - side) / 2f
        return RectF(left, top, left + side, top + side)
    }

    /** 初始：图片铺满裁剪框并居中 */
    private fun resetMatrix() {
        val bmp = bitmap ?: return
        val frame = frameRect()
        // The larger ratio makes the image cover the frame. A 1000x500 bitmap and a 200 frame give
        // max(0.2, 0.4) = 0.4, so 400x200, then centred. A zero ratio before layout falls back to
        // 1.
        val scale = maxOf(frame.width() / bmp.width, frame.height() / bmp.height)
            .takeIf { it > 0f } ?: 1f
        matrix.reset()
        matrix.postScale(scale, scale)
        matrix.postTranslate(
            frame.centerX() - bmp.width * scale / 2f,
            frame.centerY() - bmp.height * scale / 2f
        )
        applyMatrix()
    }

    private fun onStageTouch(event: MotionEvent) {
        if (bitmap == null) return
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // The focus point restarts whenever the finger count changes, so the image does not jump.
                rememberFocus(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Panning pauses during a pinch, but the focus is still remembered so the next
                // drag starts from the current fingers.
                if (!scaleDetector.isInProgress) {
                    val (x, y) = focusOf(event)
                    matrix.postTranslate(x - lastX, y - lastY)
                    applyMatrix()
                }
                rememberFocus(event)
            }
        }
    }

    private fun focusOf(event: MotionEvent): Pair<Float, Float> {
        // ACTION_POINTER_UP still counts the lifted finger, so it is left out of the average.
        val skip = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i == skip) continue
            sumX += event.getX(i)
            sumY += event.getY(i)
            count++
        }
        // With no fingers counted the old focus is returned, so the pan delta is zero.
        return if (count == 0) lastX to lastY else sumX / count to sumY / count
    }

    private fun rememberFocus(event: MotionEvent) {
        val (x, y) = focusOf(event)
        lastX = x
        lastY = y
    }

    /** 限制图片始终盖住裁剪框，再应用到 photoView */
    private fun applyMatrix() {
        val bmp = bitmap ?: return
        val frame = frameRect()
        val mapped = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        matrix.mapRect(mapped)
        // An image smaller than the frame on either side grows about the frame centre by the
        // larger ratio: 150x300 on a 200 frame grows by 1.333 to 200x400.
        if (mapped.width() > 0f && mapped.height() > 0f &&
            (mapped.width() < frame.width() || mapped.height() < frame.height())
        ) {
            val grow = maxOf(frame.width() / mapped.width(), frame.height() / mapped.height())
            matrix.postScale(grow, grow, frame.centerX(), frame.centerY())
            mapped.set(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
            matrix.mapRect(mapped)
        }
        // After growing, the image is at least as large as the frame, so at most one edge per axis
        // can be inside it and the shift closes that gap.
        val dx = when {
            mapped.left > frame.left -> frame.left - mapped.left
            mapped.right < frame.right -> frame.right - mapped.right
            else -> 0f
        }
        val dy = when {
            mapped.top > frame.top -> frame.top - mapped.top
            mapped.bottom < frame.bottom -> frame.bottom - mapped.bottom
            else -> 0f
        }
        matrix.postTranslate(dx, dy)
        binding.photoView.imageMatrix = matrix
    }

    private fun cropAndFinish() {
        val bmp = bitmap ?: return
        // 裁剪框映射回原图坐标
        val inverse = Matrix()
        val area = frameRect()
        // A matrix that cannot be inverted, or an empty frame, ends the crop without feedback.
        if (!matrix.invert(inverse) || area.isEmpty) return
        inverse.mapRect(area)
        // The origin is clamped into the bitmap and the side cut to the pixels left, so
        // createBitmap stays in bounds: left 700 and width 400 on a 1000-wide bitmap give side
        // 300.
        val left = area.left.toInt().coerceIn(0, bmp.width - 1)
        val top = area.top.toInt().coerceIn(0, bmp.height - 1)
        val side = minOf(area.width().toInt(), bmp.width - left, bmp.height - top).coerceAtLeast(1)

        lifecycleScope.launch {
            val uri = withContext(Dispatchers.IO) {
                runCatching {
                    var cropped = Bitmap.createBitmap(bmp, left, top, side, side)
                    // Only larger crops are scaled down; smaller ones keep their size.
                    if (side > OUTPUT_SIZE) {
                        cropped = Bitmap.createScaledBitmap(cropped, OUTPUT_SIZE, OUTPUT_SIZE, true)
                    }
                    // The timestamp gives each crop its own file name.
                    val file = File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg")
                    file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    Uri.fromFile(file)
                }.getOrNull()
            }
            if (uri == null) {
                SystemUtil.showWarn(this@AvatarCropActivity, "裁剪失败")
                // On failure the screen stays open so the user can try again.
                return@launch
            }
            setResult(RESULT_OK, Intent().putExtra(EXTRA_CROPPED_URI, uri.toString()))
            finish()
        }
    }

    companion object {
        const val EXTRA_CROPPED_URI = "extra_cropped_uri"
        /**
         * Kept private so callers set the source only through createIntent.
         */
        private const val EXTRA_SOURCE_URI = "extra_source_uri"

        /** 输出边长上限（px） */
        private const val OUTPUT_SIZE = 800

        fun createIntent(context: Context, uri: Uri): Intent {
            return Intent(context, AvatarCropActivity::class.java).apply {
                putExtra(EXTRA_SOURCE_URI, uri.toString())
            }
        }
    }
}
