/*
 * Account settings screen that shows the avatar and nickname it was launched with and lets the
 * user change the avatar, rename, reset the password, delete the account or log out. Changing the
 * avatar runs through a chain: the picker launcher, then the crop launcher, then
 * handleSelectedImage, which previews the image and calls uploadAvatar, which copies the image to
 * a cache file, uploads it and hands the returned path to postAvatar. Each network call runs in
 * lifecycleScope after a loading indicator is shown, and every failure is caught and only logged.
 */
package com.welvonix.app.ui.mine

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityAccountBinding
import com.welvonix.app.dialog.InputDialog
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.SystemUtil
import java.io.File
import kotlinx.coroutines.launch

class AccountActivity : BaseActivity() {
    /**
     * Inflated lazily on first access, which happens at setContentView in onCreate.
     */
    private val binding by lazy { ActivityAccountBinding.inflate(layoutInflater) }

    /**
     * Only read by setupViews; postAvatar's parameter shadows this name, so an upload never
     * updates it.
     */
    private var avatar: String = ""

    private var username: String = ""

    /**
     * Registered as a property initializer because activity result callbacks must be registered
     * before the activity is started.
     */
    private val avatarPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first picked URI is used, matching maxCount = 1 in openAvatarPicker; a
            // cancelled result or an empty list does nothing.
            val uriStr = result.data?.getStringArrayListExtra("extra_selected_uris")?.firstOrNull()
            uriStr?.let { it ->
                val uri = Uri.parse(it)
                // The cropped result comes back through avatarCropLauncher, whose initializer has
                // run by the time this callback fires.
                val cropIntent = AvatarCropActivity.createIntent(this, uri)
                avatarCropLauncher.launch(cropIntent)
            }
        }
    }

    private val avatarCropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uriStr = result.data?.getStringExtra("extra_cropped_uri")
            uriStr?.let {
                handleSelectedImage(Uri.parse(it))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Both values must be read before setupViews, which renders them.
        avatar = getStringParam("avatar")
        username = getStringParam("username")

        setupViews()
        setupClickListeners()
    }

    private fun handleSelectedImage(uri: Uri) {
        try {
            // The preview appears before the upload starts. This catch only sees synchronous
            // errors, because upload failures are caught inside the coroutine.
            Glide.with(this).load(uri).into(binding.userAvatar)
            uploadAvatar(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "头像更新失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openAvatarPicker() {
        val intent = ImagePickerActivity.createIntent(
            context = this,
            maxCount = 1,
            selectedUris = emptyList()
        )
        avatarPickerLauncher.launch(intent)
    }

    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            try {
                SystemUtil.showLoading(this@AccountActivity, "上传中...")
                // uriToFile and the upload run inside the coroutine, so errors from either are
                // handled by the catches below.
                val file = uriToFile(uri)
                val upload = Api.uploadFile(
                    context = this@AccountActivity,
                    file = file,
                    catalog = "avatar",
                    ) { uploaded, total ->
                    runOnUiThread {
                        // Multiplying before dividing keeps integer precision, e.g. uploaded 512
                        // of total 2048 gives 51200 / 2048 = 25.
                        val percent = (uploaded * 100 / total).toInt()
                        Log.d("UPLOAD_PROGRESS", "上传进度：$percent%")
                    }
                }
                // A null server path is turned into an empty string and sent as is.
                postAvatar(upload.file.orEmpty())
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun uriToFile(uri: Uri): File {
        val inputStream = contentResolver.openInputStream(uri)
        // The timestamp gives each upload a new file name in the cache directory. The extension is
        // always .jpg, whatever the source format.
        val file = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")

        // If openInputStream returns null, the file is created empty and still returned.
        file.outputStream().use { output ->
            inputStream?.use { input ->
                input.copyTo(output)
            }
        }

        return file
    }

    private fun postAvatar(avatar: String) {
        SystemUtil.showLoading(this, "设置中...", 1.0)
        val params = mapOf("src" to avatar)
        lifecycleScope.launch {
            try {
                val response = ApiService.updateAvatar(this@AccountActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")
                SystemUtil.showSucceed(this@AccountActivity, "设置成功")
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun setupViews() {
        if (avatar.isNotEmpty()) {
            Glide.with(this)
                .load(avatar)
                .circleCrop()
                .into(binding.userAvatar)
        }

        // Set even when username is empty, so the view is cleared in that case.
        binding.tvName.text = username
    }

    private fun setupClickListeners() {
        binding.btnAvatar.setOnClickListener {
            openAvatarPicker()
        }

        binding.btnPassword.setOnClickListener {
            Router.getInstance().build(this).push("/pages/auth/reset-password/index")
        }

        binding.btnUsername.setOnClickListener {
            showChangeUsernameDialog()
        }

        binding.btnLogoff.setOnClickListener {
            showDeleteAccountDialog()
        }

        binding.btnLogout.setOnClickListener {
            showLogoutDialog()
        }
    }

    private fun showChangeUsernameDialog() {
        val inputDialog = InputDialog(this)
        
        inputDialog.title = "修改昵称"
        inputDialog.tips = "请输入新的昵称"
        inputDialog.placeholder = "请输入新的昵称"
        // Prefilled with the current nickname, which postUsername refreshes after a successful
        // rename.
        inputDialog.value = username
        inputDialog.confirmText = "修改"
        inputDialog.onConfirmClick = { newUsername ->
            postUsername(newUsername)
        }

        inputDialog.show()
    }

    private fun postUsername(username: String) {
        val params = mapOf("username" to username)
        SystemUtil.showLoading(this, "修改中...", 1.0)
        lifecycleScope.launch {
            try {
                val response = ApiService.updateUsername(this@AccountActivity, params)
                Log.d("API_SUCCESS", "请求成功: $response")
                SystemUtil.showSucceed(this@AccountActivity, "修改成功")
                // The parameter shadows the field, so the field is assigned through the qualified
                // this.
                this@AccountActivity.username = username
                binding.tvName.text = username
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun showDeleteAccountDialog() {
        SystemUtil.confirm(
            context = this,
            message = "此操作不可撤销!\n确认注销后关联数据全部销毁!",
            title = "注销账号",
            confirmText = "确认注销",
            cancelText = "暂不注销",
            confirmListener = {
                performDeleteAccount()
            }
        )
    }

    private fun performDeleteAccount() {
        SystemUtil.showLoading(this, "注销账号中...", 1.0)
        lifecycleScope.launch {
            try {
                val response = ApiService.destroy(this@AccountActivity)
                Log.d("API_SUCCESS", "请求成功: $response")
                // The local session is cleared only after the server confirms deletion. On failure
                // the user stays signed in and the screen stays open.
                CommonUtil.clearToken()
                CommonUtil.clearUsername()
                // The activity closes only once the success message calls back.
                SystemUtil.showSucceed(this@AccountActivity, "注销账号成功") {
                    finish()
                }
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun showLogoutDialog() {
        SystemUtil.confirm(
            context = this,
            message = "确定要退出登录吗？",
            title = "退出登录",
            confirmListener = {
                performLogout()
            }
        )
    }

    private fun performLogout() {
        // Unlike performDeleteAccount, this continues past a failed request, so the steps after
        // the catches always run.
        SystemUtil.showLoading(this, "退出登录中...", 1.0)
        lifecycleScope.launch {
            try {
                val response = ApiService.logout(this@AccountActivity)
                Log.d("API_SUCCESS", "请求成功: $response")
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
            // Local session is cleared even if the server request failed
            CommonUtil.clearToken()
            CommonUtil.clearUsername()
            SystemUtil.showSucceed(this@AccountActivity, "退出登录成功") {
                finish()
            }
        }
    }
}
