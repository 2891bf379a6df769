/*
 * Lets the user pick images from the device's MediaStore, browse them by album (bucket) or take a
 * new photo, and returns the chosen URIs plus an "original" flag to the caller. createIntent packs
 * the limits and any preselection. onCreate restores a pending camera target, seeds the selection
 * and asks for read permission. loadImages then queries MediaStore on the IO dispatcher and fills
 * the shared lists and size cache on the main thread. refreshCurrentAlbumImages copies the chosen
 * album into the grid list. A camera shot goes to a cache file through FileProvider, is polled
 * until decodable, copied into MediaStore and then selected. With a limit of one, a single tap
 * ends the screen.
 */
package com.welvonix.app.ui.mine

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.adapter.ImagePickerAdapter
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityImagePickerBinding
import com.welvonix.app.databinding.ItemAlbumDropdownBinding
import com.welvonix.app.ui.viewer.ImageViewerActivity
import com.welvonix.app.utils.SystemUtil

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All list and flag fields are touched only on the main thread; the IO coroutines just compute
 * values that are applied after returning to the main dispatcher.
 */
class ImagePickerActivity : BaseActivity() {

    private val binding by lazy {
        ActivityImagePickerBinding.inflate(layoutInflater)
    }

    /**
     * Defaults to 9 and is clamped to at least 1, so an extra of 0 or -3 becomes 1, which switches
     * on single-pick mode.
     */
    private val maxCount: Int by lazy {
        intent.getIntExtra(KEY_MAX_COUNT, 9).coerceAtLeast(1)
    }

    private val shouldShowOriginalOption: Boolean by lazy {
        intent.getBooleanExtra(KEY_SHOW_ORIGINAL_OPTION, false)
    }

    /**
     * A missing extra yields an empty list, and any string whose parsing throws is dropped rather
     * than failing the screen.
     */
    private val initialSelectedUris: List<Uri> by lazy {
        intent.getStringArrayListExtra(KEY_SELECTED_URIS)
            .orEmpty()
            .mapNotNull { runCatching { Uri.parse(it) }.getOrNull() }
    }

    /**
     * imageList is what the grid shows for the current album; selectedList keeps tap order, which
     * is also the order of the returned result.
     */
    private val imageList = mutableListOf<Uri>()
    private val selectedList = mutableListOf<Uri>()
    /**
     * allImageUris holds every queried image newest first, plus any selected URI the query did not
     * return; uriSizeMap caches byte sizes for the original-size label.
     */
    private val allImageUris = mutableListOf<Uri>()
    private val uriSizeMap = linkedMapOf<Uri, Long>()
    private val albumGroups = mutableListOf<AlbumGroup>()
    /**
     * Either the ALBUM_ALL sentinel or a MediaStore bucket id.
     */
    private var currentAlbumId: String = ALBUM_ALL
    /**
     * Target of a capture in flight; set just before the camera launches, cleared in its result
     * callback, and saved across recreation.
     */
    private var currentPhotoFile: File? = null
    private var currentPhotoUri: Uri? = null
    private var isAlbumDropdownShowing = false
    /**
     * Blocks show and dismiss while a 200 ms transition is running, so rapid taps cannot
     * interleave the two animations.
     */
    private var isAlbumDropdownAnimating = false
    /**
     * Set when the user taps the camera tile so the permission callbacks know whether to continue
     * towards launching.
     */
    private var pendingCameraAction = false
    private var isOriginal = false

    /**
     * Lazy because isSinglePickMode reads maxCount from the intent; the lists are handed over at
     * construction and afterwards changed in place, followed by notify calls.
     */
    private val pickerAdapter: ImagePickerAdapter by lazy {
        ImagePickerAdapter(
            imageList = imageList,
            selectedList = selectedList,
            showSelectionIndicator = !isSinglePickMode,
            onItemClick = { uri ->
                if (isSinglePickMode) {
                    // Single-pick mode replaces any preselection with the tapped image and returns
                    // at once.
                    selectedList.clear()
                    selectedList.add(uri)
                    completeSelection()
                } else {
                    toggleSelect(uri)
                }
            },
            onCameraClick = { ensureCameraPermissionAndLaunch() }
        )
    }

    /**
     * A refusal finishes the screen, since without read access there is nothing to list.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            loadImages()
        } else {
            Toast.makeText(this, "需要相册权限才能选择图片", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * A grant re-enters the launch check instead of launching directly, so the legacy storage
     * permission is still checked on older systems.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted && pendingCameraAction) {
            ensureCameraPermissionAndLaunch()
        } else if (!isGranted) {
            Toast.makeText(this, "需要相机权限才能拍摄图片", Toast.LENGTH_SHORT).show()
            pendingCameraAction = false
        }
    }

    /**
     * pendingCameraAction is cleared whatever the outcome, ending this camera request.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted && pendingCameraAction) {
            launchCamera()
        } else if (!isGranted) {
            Toast.makeText(this, "Android 9及以下需存储权限才能保存拍摄图片", Toast.LENGTH_SHORT).show()
        }
        pendingCameraAction = false
    }

    /**
     * The target fields are copied and cleared first, so a later capture cannot reuse a stale
     * target; a failed or cancelled shot only deletes the temporary file.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val photoUri = currentPhotoUri
        val photoFile = currentPhotoFile
        currentPhotoUri = null
        currentPhotoFile = null
        if (!success || photoUri == null || photoFile == null) {
            photoFile?.let { rollbackPendingImageFile(it) }
            return@registerForActivityResult
        }
        // Each failure step deletes the temporary file and shows a toast; success leaves a
        // MediaStore copy and removes the cache file.
        lifecycleScope.launch {
            val isReady = withContext(Dispatchers.IO) {
                waitUntilCapturedImageReady(photoUri)
            }
            if (!isReady) {
                rollbackPendingImageFile(photoFile)
                Toast.makeText(this@ImagePickerActivity, "拍照失败，请重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val persistedUri = withContext(Dispatchers.IO) {
                persistCapturedPhoto(photoFile)
            }
            if (persistedUri == null) {
                rollbackPendingImageFile(photoFile)
                Toast.makeText(this@ImagePickerActivity, "保存拍照图片失败，请重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The size is stored straight away; single-pick mode finishes without reloading, and
            // in multi-pick mode loadImages rebuilds the cache.
            uriSizeMap[persistedUri] = getUriSizeBytes(persistedUri)
            if (isSinglePickMode) {
                selectedList.clear()
                selectedList.add(persistedUri)
                completeSelection()
            } else {
                // When the selection is already full the photo is still saved to the gallery but
                // not selected; reloading makes it appear in the grid.
                if (selectedList.size < maxCount && !selectedList.contains(persistedUri)) {
                    selectedList.add(persistedUri)
                }
                loadImages()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // A camera capture may outlive the instance that started it; its target comes back here.
        currentPhotoUri = savedInstanceState?.getString(KEY_PHOTO_URI)?.let { Uri.parse(it) }
        currentPhotoFile = savedInstanceState?.getString(KEY_PHOTO_FILE)?.let { File(it) }
        // Duplicates are removed before the limit is applied: [a, a, b, c] with maxCount 2 becomes
        // [a, b].
        selectedList.clear()
        selectedList.addAll(initialSelectedUris.distinct().take(maxCount))
        isOriginal = intent.getBooleanExtra(KEY_IS_ORIGINAL, false)
        // The original flag is forced off when the caller hides that option, so a stale flag in
        // the intent has no effect.
        if (!shouldShowOriginalOption) {
            isOriginal = false
        }
        setupViews()
        checkPermissionAndLoad()
    }

    private fun setupViews() {
        binding.imageRecyclerView.adapter = pickerAdapter
        binding.imageRecyclerView.setHasFixedSize(true)
        // Raises the item view cache to 24 and the recycled pool for view type 1 to 48 entries.
        binding.imageRecyclerView.setItemViewCacheSize(24)
        binding.imageRecyclerView.recycledViewPool.setMaxRecycledViews(1, 48)
        binding.closeBtn.setOnClickListener {
            finish()
        }
        binding.albumSelectorContainer.setOnClickListener { toggleAlbumDropdown() }
        binding.albumDropdownMask.setOnClickListener { dismissAlbumDropdown() }
        binding.albumDropdownList.layoutManager = LinearLayoutManager(this)
        // Posted so the views have been laid out and their screen positions are known before the
        // dropdown margin is computed.
        binding.root.post { alignAlbumOverlayBelowHeader() }
        // Sets the arrow without animation to match the closed state.
        updateAlbumArrowState(false)
        binding.previewBtn.setOnClickListener { previewSelectedImages() }
        binding.completeBtn.setOnClickListener { completeSelection() }
        binding.originalBtn.setOnClickListener { toggleOriginal() }
        binding.originalBtn.visibility = if (shouldShowOriginalOption) View.VISIBLE else View.GONE
        updateBottomBar()
    }

    private fun checkPermissionAndLoad() {
        // READ_MEDIA_IMAGES exists from API 33; older versions use READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages()
        } else {
            permissionLauncher.launch(permission)
        }
    }

    /**
     * Only the query runs on IO; all list mutation happens after returning to the main thread,
     * where the adapter reads the lists.
     */
    private fun loadImages() {
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { queryImageData() }
            allImageUris.clear()
            allImageUris.addAll(data.allUris)
            // Keep selected images visible even if they are not in the media store result
            selectedList.forEach { selectedUri -> if (!allImageUris.contains(selectedUri)) allImageUris.add(0, selectedUri) }
            uriSizeMap.clear()
            uriSizeMap.putAll(data.uriSizeMap)
            // Extra entries are sized one by one because the bulk query did not cover them.
            selectedList.forEach { selectedUri -> if (!uriSizeMap.containsKey(selectedUri)) uriSizeMap[selectedUri] = getUriSizeBytes(selectedUri) }
            albumGroups.clear()
            albumGroups.addAll(data.albums)
            refreshCurrentAlbumImages()
        }
    }

    /**
     * Builds the flat list, a URI-to-size map and bucket groups in one pass over the cursor,
     * sorted by DATE_ADDED descending.
     */
    private fun queryImageData(): MediaQueryResult {
        val uris = mutableListOf<Uri>()
        val sizeMap = linkedMapOf<Uri, Long>()
        val albumMap = linkedMapOf<String, AlbumGroup>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE
        )
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // Content URIs are rebuilt from the row id, so they match the URIs later returned
                // by MediaStore inserts and the caller's preselection.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                // A null bucket id falls back to the image id, so such an image becomes an album
                // of its own.
                val bucketId = cursor.getString(bucketIdColumn) ?: id.toString()
                val bucketName = cursor.getString(bucketNameColumn) ?: "未命名相册"
                // Negative sizes are clamped to 0 so they cannot reduce the selected total.
                val size = cursor.getLong(sizeColumn).coerceAtLeast(0L)
                uris.add(uri)
                sizeMap[uri] = size
                // The map is insertion-ordered, so albums appear in the order of their newest
                // image.
                val group = albumMap.getOrPut(bucketId) { AlbumGroup(bucketId, bucketName, mutableListOf()) }
                group.uris.add(uri)
            }
        }
        return MediaQueryResult(uris, sizeMap, albumMap.values.toList())
    }

    /**
     * Selection snapshot is passed with the new list so the adapter can update only the changed
     * cells and their order badges.
     */
    private fun toggleSelect(uri: Uri) {
        val beforeSelected = selectedList.toList()
        if (selectedList.contains(uri)) {
            selectedList.remove(uri)
        } else {
            // At the limit, adding shows a toast and returns without notifying; removing is always
            // allowed.
            if (selectedList.size >= maxCount) {
                Toast.makeText(this, "最多选择 $maxCount 张图片", Toast.LENGTH_SHORT).show()
                return
            }
            selectedList.add(uri)
        }
        pickerAdapter.notifySelectionChanged(beforeSelected, selectedList)
        updateBottomBar()
    }

    private fun updateBottomBar() {
        val selectedCount = selectedList.size
        binding.previewBtn.text = if (selectedCount > 0) "预览($selectedCount)" else "预览"
        binding.previewBtn.isEnabled = selectedCount > 0
        binding.previewBtn.setTextColor(ContextCompat.getColor(this, if (selectedCount > 0) R.color.black else R.color.black40))
        // With 3 of 9 selected the button reads "完成(3/9)"; with none it is disabled.
        binding.completeBtn.text = if (selectedCount > 0) "完成($selectedCount/$maxCount)" else "完成"
        binding.completeBtn.isEnabled = selectedCount > 0
        binding.completeBtn.setBackgroundResource(
            if (selectedCount > 0) R.drawable.bg_wechat_picker_complete_enabled
            else R.drawable.bg_wechat_picker_complete_disabled
        )
        binding.originalCheckIcon.setImageResource(if (isOriginal) R.drawable.icon_check_a else R.drawable.icon_check)
        // The summed size is shown only while original is checked and something is selected.
        val totalSizeText = if (isOriginal && selectedCount > 0) "原图 (${formatSize(getSelectedTotalSize())})" else "原图"
        binding.originalText.text = totalSizeText
    }

    private fun previewSelectedImages() {
        if (selectedList.isEmpty()) return
        val previewIntent = Intent(this, ImageViewerActivity::class.java).apply {
            // The viewer receives the selection as Parcelable URIs under plain string keys,
            // opening on the first one.
            putParcelableArrayListExtra("image_list", ArrayList(selectedList))
            putExtra("current_position", 0)
        }
        startActivity(previewIntent)
    }

    private fun toggleOriginal() {
        // Ignores taps when the option is hidden, although the button is then GONE as well.
        if (!shouldShowOriginalOption) return
        isOriginal = !isOriginal
        updateBottomBar()
    }

    /**
     * URIs go back as strings under EXTRA_SELECTED_URIS; the original flag is masked again by
     * shouldShowOriginalOption.
     */
    private fun completeSelection() {
        val uris = ArrayList(selectedList)
        val resolvedIsOriginal = shouldShowOriginalOption && isOriginal
        val resultIntent = Intent().apply {
            putStringArrayListExtra(EXTRA_SELECTED_URIS, ArrayList(uris.map { it.toString() }))
            putExtra(EXTRA_IS_ORIGINAL, resolvedIsOriginal)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Checks run camera first, then the legacy write permission, each returning early to wait for
     * its launcher callback, which resumes the flow.
     */
    private fun ensureCameraPermissionAndLaunch() {
        pendingCameraAction = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        val writePermission = legacyWritePermission()
        if (writePermission != null && ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
            storagePermissionLauncher.launch(writePermission)
            return
        }
        launchCamera()
        pendingCameraAction = false
    }

    private fun legacyWritePermission(): String? {
        // Only API 28 and below need WRITE_EXTERNAL_STORAGE to insert into MediaStore; newer
        // versions return null and skip that check.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) Manifest.permission.WRITE_EXTERNAL_STORAGE else null
    }

    /**
     * The target is stored before launching so both the result callback and onSaveInstanceState
     * can find it; any exception only shows a warning.
     */
    private fun launchCamera() {
        try {
            val outputTarget = createCameraOutputTarget()
            currentPhotoUri = outputTarget.first
            currentPhotoFile = outputTarget.second
            cameraLauncher.launch(outputTarget.first)
        } catch (e: Exception) {
            SystemUtil.showWarn(this, "无法启动相机")
        }
    }

    private fun createCameraOutputTarget(): Pair<Uri, File> {
        // Uses the external cache when available, falling back to internal cache; the timestamp
        // name keeps shots apart.
        val baseDir = externalCacheDir ?: cacheDir
        val photoDir = File(baseDir, "picker_camera")
        if (!photoDir.exists()) {
            photoDir.mkdirs()
        }
        val photoFile = File(photoDir, "picker_photo_${System.currentTimeMillis()}.jpg")
        if (photoFile.exists()) {
            photoFile.delete()
        }
        val authority = "${packageName}.fileprovider"
        // getUriForFile needs a FileProvider registered with this authority whose paths cover this
        // directory, otherwise it throws and launchCamera shows its warning.
        val photoUri = FileProvider.getUriForFile(this, authority, photoFile)
        return photoUri to photoFile
    }

    private fun rollbackPendingImageFile(photoFile: File) {
        // Deletion failures are swallowed; a leftover cache file does not block the user.
        runCatching {
            if (photoFile.exists()) photoFile.delete()
        }
    }

    /**
     * Inserts a MediaStore row, streams the cache file into it and returns its content URI, or
     * null after removing the row when copying fails.
     */
    private fun persistCapturedPhoto(tempFile: File): Uri? {
        val fileName = "picker_photo_${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // From API 29 the row is marked pending, so other apps do not see a half-written
                // image until the flag is set back to 0 below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val targetUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // A null output stream or any IO exception both count as a failed copy.
        val copied = runCatching {
            contentResolver.openOutputStream(targetUri)?.use { output ->
                tempFile.inputStream().use { input -> input.copyTo(output) }
            } ?: return@runCatching false
            true
        }.getOrDefault(false)
        if (!copied) {
            contentResolver.delete(targetUri, null, null)
            return null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val updateValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            contentResolver.update(targetUri, updateValues, null, null)
        }
        // The cache file is deleted only on success; on null the caller deletes it.
        tempFile.delete()
        return targetUri
    }

    // The camera app may finish writing the file slightly after returning, so poll a few times
    private suspend fun waitUntilCapturedImageReady(uri: Uri): Boolean {
        // Up to 6 checks with 150 ms between them, so at most 750 ms of waiting before giving up.
        repeat(6) { attempt ->
            if (isCapturedImageReadable(uri)) return true
            if (attempt < 5) delay(150L)
        }
        return false
    }

    /**
     * Readable means a positive reported size and a bounds-only decode that yields positive width
     * and height; no pixels are loaded.
     */
    private fun isCapturedImageReadable(uri: Uri): Boolean {
        if (getUriSizeBytes(uri) <= 0L) return false
        return runCatching {
            contentResolver.openInputStream(uri)?.use { input ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(input, null, options)
                options.outWidth > 0 && options.outHeight > 0
            } ?: false
        }.getOrDefault(false)
    }

    private fun toggleAlbumDropdown() {
        if (isAlbumDropdownShowing) dismissAlbumDropdown() else showAlbumDropdown()
    }

    /**
     * Rebuilds the adapter on every open so counts, covers and the check mark reflect the latest
     * query and current album.
     */
    private fun showAlbumDropdown() {
        if (isAlbumDropdownAnimating || isAlbumDropdownShowing) return
        alignAlbumOverlayBelowHeader()
        val albumOptions = buildAlbumOptions()
        if (albumOptions.isEmpty()) return
        binding.albumDropdownList.adapter = AlbumDropdownAdapter(albumOptions, currentAlbumId) { selectedOption ->
            currentAlbumId = selectedOption.id
            dismissAlbumDropdown()
            refreshCurrentAlbumImages()
        }
        // Height example at density 2 with 4 options: 4×128 + 3×2 + 16 = 534 px, capped at 75% of
        // screen height but never below three rows.
        val rowHeight = dpToPx(64)
        val dividerHeight = dpToPx(1)
        val listPadding = dpToPx(8)
        val maxListHeight = (resources.displayMetrics.heightPixels * 0.75f).toInt().coerceAtLeast(rowHeight * 3)
        val targetHeight = (albumOptions.size * rowHeight + (albumOptions.size - 1).coerceAtLeast(0) * dividerHeight + listPadding)
            .coerceAtMost(maxListHeight)
        binding.albumDropdownList.layoutParams = binding.albumDropdownList.layoutParams.apply { height = targetHeight }
        // Views start transparent and 10 dp higher, then fade and slide into place over 200 ms.
        binding.albumDropdownMask.alpha = 0f
        binding.albumDropdownList.alpha = 0f
        binding.albumDropdownList.translationY = -dpToPx(10).toFloat()
        binding.albumDropdownTopShadow.alpha = 0f
        binding.albumDropdownMask.isVisible = true
        binding.albumDropdownList.isVisible = true
        binding.albumDropdownTopShadow.isVisible = true
        isAlbumDropdownShowing = true
        isAlbumDropdownAnimating = true
        updateAlbumSelectorTitle()
        updateAlbumArrowState(animate = true)
        binding.albumDropdownMask.animate().alpha(1f).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
        // Only the list animation clears the animating flag; the mask and shadow run in parallel
        // with the same duration.
        binding.albumDropdownList.animate().alpha(1f).translationY(0f).setDuration(200L).setInterpolator(DecelerateInterpolator()).withEndAction { isAlbumDropdownAnimating = false }.start()
        binding.albumDropdownTopShadow.animate().alpha(1f).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
    }

    private fun dismissAlbumDropdown() {
        // State flips immediately so the title and arrow update at once; the views are hidden only
        // when the slide-out ends. A dismiss during the opening animation is ignored.
        if (isAlbumDropdownAnimating || !isAlbumDropdownShowing) return
        isAlbumDropdownAnimating = true
        isAlbumDropdownShowing = false
        updateAlbumSelectorTitle()
        updateAlbumArrowState(animate = true)
        binding.albumDropdownMask.animate().alpha(0f).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
        binding.albumDropdownList.animate().alpha(0f).translationY(-dpToPx(10).toFloat()).setDuration(200L).setInterpolator(DecelerateInterpolator()).withEndAction {
            binding.albumDropdownMask.isVisible = false
            binding.albumDropdownList.isVisible = false
            binding.albumDropdownTopShadow.isVisible = false
            // Translation is reset after hiding so the next show starts from a known position.
            binding.albumDropdownList.translationY = 0f
            isAlbumDropdownAnimating = false
        }.start()
        binding.albumDropdownTopShadow.animate().alpha(0f).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * Offsets the overlays by the grid's top relative to the root, so they cover only the area
     * below the header; negative values are clamped to 0.
     */
    private fun alignAlbumOverlayBelowHeader() {
        val rootLocation = IntArray(2)
        val recyclerLocation = IntArray(2)
        binding.root.getLocationOnScreen(rootLocation)
        binding.imageRecyclerView.getLocationOnScreen(recyclerLocation)
        val topMargin = (recyclerLocation[1] - rootLocation[1]).coerceAtLeast(0)
        updateTopMargin(binding.albumDropdownMask, topMargin)
        updateTopMargin(binding.albumDropdownList, topMargin)
        updateTopMargin(binding.albumDropdownTopShadow, topMargin)
    }

    private fun updateTopMargin(target: View, topMargin: Int) {
        val layoutParams = target.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Skips reassigning layout params when nothing changed, avoiding a needless layout pass.
        if (layoutParams.topMargin == topMargin) return
        layoutParams.topMargin = topMargin
        target.layoutParams = layoutParams
    }

    private fun refreshCurrentAlbumImages() {
        // An album id no longer present after a reload falls back to all images.
        val uris = if (currentAlbumId == ALBUM_ALL) allImageUris else albumGroups.firstOrNull { it.id == currentAlbumId }?.uris ?: allImageUris
        imageList.clear()
        imageList.addAll(uris)
        updateAlbumSelectorTitle()
        // A full rebind, since the whole list may have changed.
        pickerAdapter.notifyDataSetChanged()
        updateBottomBar()
    }

    private fun updateAlbumSelectorTitle() {
        // Falls back to "所有照片" when the current album id is not found.
        val title = if (currentAlbumId == ALBUM_ALL) "所有照片" else albumGroups.firstOrNull { it.id == currentAlbumId }?.name ?: "所有照片"
        binding.albumSelectorText.text = title
    }

    private fun updateAlbumArrowState(animate: Boolean) {
        val targetRotation = if (isAlbumDropdownShowing) 180f else 0f
        if (animate) {
            binding.albumSelectorArrow.animate().rotation(targetRotation).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
        } else {
            binding.albumSelectorArrow.rotation = targetRotation
        }
    }

    private fun buildAlbumOptions(): MutableList<AlbumOption> {
        // The all-photos entry comes first, counting every image and using the newest as its
        // cover, followed by one entry per bucket.
        val options = mutableListOf(AlbumOption(ALBUM_ALL, "所有照片", allImageUris.size, allImageUris.firstOrNull()))
        options.addAll(albumGroups.map { AlbumOption(it.id, it.name, it.uris.size, it.uris.firstOrNull()) })
        return options
    }

    /**
     * For example 10 dp at density 2.75 gives 27.5, rounded to 28 px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a capture result delivered to a recreated activity still find its target.
        outState.putString(KEY_PHOTO_URI, currentPhotoUri?.toString())
        outState.putString(KEY_PHOTO_FILE, currentPhotoFile?.path)
    }

    override fun onDestroy() {
        // Starts collapsing the dropdown if it is open and not already animating.
        dismissAlbumDropdown()
        super.onDestroy()
    }

    /**
     * Sums selected sizes, fetching and caching any URI the map lacks.
     */
    private fun getSelectedTotalSize(): Long = selectedList.sumOf { uri -> uriSizeMap[uri] ?: getUriSizeBytes(uri).also { uriSizeMap[uri] = it } }

    /**
     * Tries the file length for file URIs, then the SIZE column, then the descriptor length;
     * unknown or failed lookups give 0.
     */
    private fun getUriSizeBytes(uri: Uri): Long {
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val file = File(uri.path.orEmpty())
            return if (file.exists()) file.length().coerceAtLeast(0L) else 0L
        }
        contentResolver.query(uri, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)?.use { cursor ->
            val sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
            if (sizeIndex >= 0 && cursor.moveToFirst()) {
                return cursor.getLong(sizeIndex).coerceAtLeast(0L)
            }
        }
        // AssetFileDescriptor reports -1 for an unknown length, which the clamp turns into 0.
        return runCatching { contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L }.getOrDefault(0L).coerceAtLeast(0L)
    }

    /**
     * Uses 1024-based units with one decimal: 1,536,000 bytes is about 1.46 MiB, shown as "1.5M".
     * The default locale decides the decimal separator.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0L) return "0B"
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        val size = bytes.toDouble()
        return when {
            size >= gb -> String.format("%.1fG", size / gb)
            size >= mb -> String.format("%.1fM", size / mb)
            size >= kb -> String.format("%.1fK", size / kb)
            else -> "${bytes}B"
        }
    }

    /**
     * AlbumGroup.uris is mutable so the query can append while grouping; AlbumOption is a snapshot
     * for one dropdown session.
     */
    data class AlbumGroup(val id: String, val name: String, val uris: MutableList<Uri>)
    data class AlbumOption(val id: String, val name: String, val count: Int, val coverUri: Uri?)
    data class MediaQueryResult(val allUris: List<Uri>, val uriSizeMap: Map<Uri, Long>, val albums: List<AlbumGroup>)

    /**
     * The selected id is fixed when the adapter is built, which is fine because a new adapter is
     * made for each opening.
     */
    private inner class AlbumDropdownAdapter(
        private val albumOptions: List<AlbumOption>,
        private val selectedAlbumId: String,
        private val onSelect: (AlbumOption) -> Unit
    ) : RecyclerView.Adapter<AlbumDropdownAdapter.AlbumViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            val itemBinding = ItemAlbumDropdownBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return AlbumViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) = holder.bind(albumOptions[position])
        override fun getItemCount(): Int = albumOptions.size

        inner class AlbumViewHolder(private val itemBinding: ItemAlbumDropdownBinding) : RecyclerView.ViewHolder(itemBinding.root) {
            fun bind(option: AlbumOption) {
                val isSelected = option.id == selectedAlbumId
                itemBinding.albumName.text = "${option.name} (${option.count})"
                itemBinding.albumCheckIcon.setImageResource(if (isSelected) R.drawable.icon_check_a else R.drawable.icon_check)
                itemBinding.albumCheckIcon.alpha = if (isSelected) 1f else 0.38f
                // Hides the divider under the last row only.
                itemBinding.divider.isVisible = bindingAdapterPosition != albumOptions.lastIndex
                if (option.coverUri != null) {
                    itemBinding.albumCover.setBackgroundColor(ContextCompat.getColor(this@ImagePickerActivity, R.color.transparent))
                    Glide.with(itemBinding.albumCover.context).load(option.coverUri).centerCrop().into(itemBinding.albumCover)
                } else {
                    // Clearing the Glide request stops a load started for an earlier binding of
                    // this recycled view from filling a cover-less row.
                    Glide.with(itemBinding.albumCover.context).clear(itemBinding.albumCover)
                    itemBinding.albumCover.setImageDrawable(null)
                    itemBinding.albumCover.setBackgroundColor(ContextCompat.getColor(this@ImagePickerActivity, R.color.lowGray))
                }
                itemBinding.root.setOnClickListener { onSelect(option) }
            }
        }
    }

    companion object {
        /**
         * Public result keys read by callers; the private keys are only read back by this
         * activity.
         */
        const val EXTRA_SELECTED_URIS = "extra_selected_uris"
        const val EXTRA_IS_ORIGINAL = "extra_is_original"
        private const val KEY_MAX_COUNT = "key_max_count"
        private const val KEY_SELECTED_URIS = "key_selected_uris"
        private const val KEY_IS_ORIGINAL = "key_is_original"
        private const val KEY_SHOW_ORIGINAL_OPTION = "key_show_original_option"
        private const val KEY_PHOTO_URI = "key_photo_uri"
        private const val KEY_PHOTO_FILE = "key_photo_file"
        private const val ALBUM_ALL = "__all__"

        /**
         * Builds the launch intent; maxCount is not validated here but is clamped to at least 1
         * when read.
         */
        fun createIntent(
            context: Context,
            maxCount: Int,
            selectedUris: List<Uri> = emptyList(),
            isOriginal: Boolean = false,
            showOriginalOption: Boolean = false
        ): Intent {
            return Intent(context, ImagePickerActivity::class.java).apply {
                putExtra(KEY_MAX_COUNT, maxCount)
                putStringArrayListExtra(KEY_SELECTED_URIS, ArrayList(selectedUris.map { it.toString() }))
                putExtra(KEY_IS_ORIGINAL, isOriginal)
                putExtra(KEY_SHOW_ORIGINAL_OPTION, showOriginalOption)
            }
        }

    }

    /**
     * Recomputed on each access from the clamped maxCount; true only when the limit is 1.
     */
    private val isSinglePickMode: Boolean
        get() = maxCount == 1
}
