/*
 * Runs a feedback screen where the user types a message, attaches up to
 * FeedbackImageAdapter.MAX_IMAGE_COUNT images from ImagePickerActivity, and submits it alongside a
 * list of past feedback records. On submit, submitFeedback checks the text, then uploadImages
 * sends each attached image in turn and collects the returned keys in uploadedImageKeys, and
 * postFeedback saves the content with those keys. After a successful save the form is reset and
 * getFeedbackList reloads the records. imageList, uploadedImageKeys and keepOriginalImage are
 * shared across these steps and with the adapters.
 */
package com.welvonix.app.ui.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.adapter.FeedbackImageAdapter
import com.welvonix.app.adapter.FeedbackRecordAdapter
import com.welvonix.app.adapter.FeedbackRecordImageAdapter
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityFeedbackBinding
import com.welvonix.app.entity.mine.FeedbackEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.ui.viewer.ImageViewerActivity
import com.welvonix.app.utils.ImageCompressUtil
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.launch

class FeedbackActivity : BaseActivity() {

    private val binding: ActivityFeedbackBinding by lazy {
        ActivityFeedbackBinding.inflate(layoutInflater)
    }

    private var imageAdapter: FeedbackImageAdapter? = null
    private var feedbackRecordAdapter: FeedbackRecordAdapter? = null
    /**
     * The adapter holds this same list instance, so every change here is followed by
     * notifyDataSetChanged; entries may be null, and each reader filters nulls out.
     */
    private val imageList = ArrayList<Uri?>()
    /**
     * Written only by uploadImages and read by postFeedback; it is cleared before each upload run
     * and after a successful save.
     */
    private val uploadedImageKeys = ArrayList<String>()
    private val feedbackRecordList = ArrayList<FeedbackEntity>()
    /**
     * Set from the picker result, passed back to the picker so its original-size option is
     * restored, and passed to the compressor for each upload.
     */
    private var keepOriginalImage = false
    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val pickerPageLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                return@registerForActivityResult
            }
            val selectedUris = result.data
                ?.getStringArrayListExtra("extra_selected_uris")
                .orEmpty()
            // A cancelled or empty pick returns early, so the images already attached stay as they
            // are.
            if (selectedUris.isEmpty()) {
                return@registerForActivityResult
            }
            // Only updated when the picker returned at least one image.
            keepOriginalImage = result.data?.getBooleanExtra("extra_is_original", false) == true
            // Strings that fail to parse are dropped; the rest replace the whole list, because the
            // picker is opened with the current selection and returns the full new set.
            applySelectedImages(selectedUris.mapNotNull { rawUri ->
                runCatching { Uri.parse(rawUri) }.getOrNull()
            })
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViews()
    }

    private fun setupViews() {
        imageAdapter = FeedbackImageAdapter(
            imageList,
            { position -> viewImages(position) },
            { pickImages() },
            { position ->
                deleteImage(position)
            }
        )

        binding.imageList.adapter = imageAdapter

        feedbackRecordAdapter = FeedbackRecordAdapter(feedbackRecordList) { images, position ->
            viewRecordImages(images, position)
        }
        binding.feedbackList.adapter = feedbackRecordAdapter

        binding.apply {
            submitBtn.setOnClickListener {
                //提交之前判断数据是否合法
                submitFeedback()
            }
        }
        getFeedbackList()
    }

    private fun viewRecordImages(images: List<String>, position: Int) {
        // Empty paths are dropped; each remaining path is resolved to a full URL by the record
        // image adapter and then parsed into a Uri for the viewer.
        val safeImages = images.filter { it.isNotEmpty() }
        if (safeImages.isEmpty()) return
        
        val intent = Intent(this, ImageViewerActivity::class.java)
        safeImages.map { FeedbackRecordImageAdapter.resolveImageUrl(it) }
            .map { Uri.parse(it) }
            .let { intent.putParcelableArrayListExtra("image_list", ArrayList(it)) }
        intent.putExtra("current_position", position)
        startActivity(intent)
    }

    private fun viewImages(position: Int) {
        // Only non-null URIs are handed to the viewer, and nothing opens when none are attached.
        val actualImages = imageList.filterNotNull()
        if (actualImages.isNotEmpty()) {
            val intent = Intent(this, ImageViewerActivity::class.java)
            intent.putParcelableArrayListExtra(
                "image_list",
                ArrayList(actualImages)
            )
            intent.putExtra("current_position", position)
            startActivity(intent)
        }
    }

    private fun pickImages() {
        // The current selection is passed in so the picker opens with these images already chosen.
        val selectedUris = imageList.filterNotNull()
        val intent = ImagePickerActivity.createIntent(
            context = this,
            maxCount = FeedbackImageAdapter.MAX_IMAGE_COUNT,
            selectedUris = selectedUris,
            isOriginal = keepOriginalImage,
            showOriginalOption = true
        )
        pickerPageLauncher.launch(intent)
    }

    private fun handleSelectedImage(uris: List<Uri>) {
        if (uris.isNotEmpty()) {
            val remaining = FeedbackImageAdapter.MAX_IMAGE_COUNT - imageList.size
            if (remaining <= 0) {
                Toast.makeText(this, "最多只能选择 9 张图片", Toast.LENGTH_SHORT).show()
                return
            }
            if (imageList.size < FeedbackImageAdapter.MAX_IMAGE_COUNT) {
                imageList.addAll(uris.take(remaining))
                imageAdapter?.notifyDataSetChanged()
                if (uris.size > remaining) {
                    Toast.makeText(this, "最多只能选择 9 张，已为你保留前 $remaining 张", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun applySelectedImages(uris: List<Uri>) {
        // Duplicates are removed before the cap is applied: with 11 URIs of which one repeats and
        // a cap of 9, the 10 distinct URIs become the first 9.
        val limitedUris = uris.distinct().take(FeedbackImageAdapter.MAX_IMAGE_COUNT)
        imageList.clear()
        imageList.addAll(limitedUris)
        imageAdapter?.notifyDataSetChanged()
    }

    private fun deleteImage(position: Int) {
        // The image is removed only after the user confirms. The bounds check guards against a
        // position that is out of range when the dialog closes.
        SystemUtil.confirm(
            this,
            message = "确定要删除这张图片吗?",
            title = "删除图片",
            confirmText = "确认删除",
            cancelText = "暂不删除",
            confirmListener = {
                if (position >= 0 && position < imageList.size) {
                    imageList.removeAt(position)
                    imageAdapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * Uploads run inside lifecycleScope, so they are cancelled with the activity. Any exception
     * ends the loop early, and postFeedback is then not called.
     */
    private fun uploadImages() {
        lifecycleScope.launch {
            try {
                SystemUtil.showLoading(this@FeedbackActivity, "上传中...")
                uploadedImageKeys.clear()
                // Uploads run one after another, so the keys in uploadedImageKeys keep the order of
                // imageList.
                imageList.forEach {
                    it?.let { imageUri ->
                        val compressedFile = ImageCompressUtil.uriForUpload(this@FeedbackActivity, imageUri, "feedback", keepOriginalImage)
                        val upload = Api.uploadFile(this@FeedbackActivity, compressedFile, "feedback") { value, max ->
                            runOnUiThread {
                                // Multiplying by 100L first keeps the product in Long before the
                                // division: 512 of 2048 gives 51200 / 2048 = 25%.
                                val progress = ((value * 100L) / max).toInt()
                                Log.d("UPLOAD_PROGRESS", "上传进度：$progress%")
                            }
                        }
                        //提取文件key
                        uploadedImageKeys.add(upload.file ?: "")
                    }
                }
                // Reached only after every non-null image has uploaded, so the save always carries
                // the full key list.
                postFeedback()
            } catch (exception: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${exception.code} ${exception.message}")
            } catch (exception: Exception) {
                Log.e("API_ERROR", "请求失败", exception)
            }
        }
    }

    private fun getFeedbackList() {
        lifecycleScope.launch {
            try {
                val response = ApiService.feedbackList(this@FeedbackActivity)
                Log.d("API_SUCCESS", "请求成功：${response}")
                // The records are replaced wholesale on success; on failure the list already shown
                // is kept.
                feedbackRecordList.clear()
                feedbackRecordList.addAll(response)
                feedbackRecordAdapter?.notifyDataSetChanged()
            } catch (exception: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${exception.code} ${exception.message}")
            } catch (exception: Exception) {
                Log.e("API_ERROR", "请求失败", exception)
            }
        }
    }

    private fun postFeedback() {
        // The text is read again here because postFeedback is also reached from uploadImages,
        // after the upload finishes.
        val text = binding.feedbackContentInput.text.toString().trim()
        SystemUtil.showLoading(this@FeedbackActivity, "提交中...")
        // With no images attached, uploadedImageKeys is empty and an empty list is sent.
        val param = mapOf("content" to text, "images" to uploadedImageKeys)
        // The parameter map is built before this coroutine starts, so it captures the keys
        // uploaded up to this point.
        lifecycleScope.launch {
            try {
                val response = ApiService.feedbackSave(this@FeedbackActivity, param)
                Log.d("API_SUCCESS", "请求成功: $response")
                SystemUtil.showSucceed(this@FeedbackActivity,"提交成功")
                // The form is reset only after a successful save; on failure the text and images
                // remain, so the user can submit again.
                binding.feedbackContentInput.text?.clear()
                imageList.clear()
                uploadedImageKeys.clear()
                keepOriginalImage = false
                imageAdapter?.notifyDataSetChanged()
                // Reloaded so the record just saved shows up in the list.
                getFeedbackList()
            } catch (exception: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${exception.code} ${exception.message}")
            } catch (exception: Exception) {
                Log.e("API_ERROR", "请求失败", exception)
            }
        }
    }

    /**
     * Entry point for the submit button: empty text is rejected with a warning, feedback without
     * images is posted directly, and feedback with images is uploaded first.
     */
    private fun submitFeedback() {
        val feedbackContent = binding.feedbackContentInput.text.toString().trim()
        if (feedbackContent.isEmpty()) {
            SystemUtil.showWarn(this@FeedbackActivity, "请输入反馈内容")
            return
        }
        if (imageList.isEmpty()) {
            postFeedback()
            return
        }
        uploadImages()
    }
}
