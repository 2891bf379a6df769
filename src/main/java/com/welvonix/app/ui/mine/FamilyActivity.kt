/*
 * Shows the user's family member list and lets them accept, reject or remove members. It also lets
 * them scan a QR code to ask to join a family, or open a QR dialog to add members when the server
 * allows it. onCreate builds the views and sends the member-list and add-permission requests once.
 * Between onStart and onStop a coroutine repeats both requests every 5 seconds. memberList is
 * shared with the adapter, so each refresh refills it in place and notifies the adapter. All
 * network calls run in lifecycleScope, and failures are only logged.
 */
package com.welvonix.app.ui.mine

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.adapter.FamilyMemberAdapter
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityFamilyBinding
import com.welvonix.app.dialog.QrcodeDialog
import com.welvonix.app.entity.family.FamilyMemberEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.ui.scan.ScanActivity
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FamilyActivity : BaseActivity() {

    private val binding by lazy { ActivityFamilyBinding.inflate(layoutInflater) }
    /**
     * Last permission result from familyMemberAddAuth; it decides whether btnAdd is shown.
     */
    private var canAdd: Boolean = false
    /**
     * The same list instance is handed to the adapter, so it must be cleared and refilled, never
     * reassigned.
     */
    private val memberList = mutableListOf<FamilyMemberEntity>()

    private var familyAdapter: FamilyMemberAdapter? = null
    /**
     * Holds the polling coroutine so onStop and onDestroy can cancel it.
     */
    private var updateJob: Job? = null
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val scanPageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult

            // Non-OK results and blank or missing "extra_scan_text" values are dropped without
            // feedback.
            val scannedText = result.data?.getStringExtra("extra_scan_text").orEmpty()
            if (scannedText.isBlank()) return@registerForActivityResult

            joinFamily(scannedText)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViews()
        getFamilyMembers()
        getFamilyMemberAddAuth()
    }

    override fun onStart() {
        super.onStart()
        startPeriodicUpdate()
    }

    override fun onStop() {
        super.onStop()
        stopPeriodicUpdate()
    }
    private fun setupViews() {
        binding.navBar.setRightListener { openScanPage() }
        // The adapter reports an action code per member: -1 removes, 1 accepts and 2 rejects; any
        // other code is ignored.
        familyAdapter = FamilyMemberAdapter(memberList) { type, m ->
            when (type) {
                -1 -> deleteMemberDialog(m)
                1 -> applyMemberDialog(m)
                2 -> rejectMemberDialog(m)
            }
        }
        binding.familyList.setAdapter(familyAdapter)

        // 默认隐藏添加按钮
        binding.btnAdd.visibility = View.GONE
        binding.btnAdd.setOnClickListener {
            addFamilyMember()
        }
    }

    /**
     * Falls back from mobile to email to username, treating null as empty. For example, mobile "",
     * email null and username "abc" give "abc"; all three null give "".
     */
    private fun memberDisplayName(member: FamilyMemberEntity): String =
        (member.mobile ?: "").ifEmpty { (member.email ?: "").ifEmpty { member.username ?: "" } }

    /**
     * Runs once at creation and again on every poll tick. On failure canAdd and the button keep
     * their previous state.
     */
    private fun getFamilyMemberAddAuth() {
        lifecycleScope.launch {
            try {
                canAdd = ApiService.familyMemberAddAuth(this@FamilyActivity)
                binding.btnAdd.visibility = if (canAdd) View.VISIBLE else View.GONE
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun applyMemberDialog(member: FamilyMemberEntity) {
        val displayName = memberDisplayName(member)
        SystemUtil.confirm(this, "确定同意加入用户${displayName}吗?", "同意加入", "确认加入", "暂不加入", {
            postApplyMember(member)
        })
    }

    private fun rejectMemberDialog(member: FamilyMemberEntity) {
        val displayName = memberDisplayName(member)
        SystemUtil.confirm(this, "确定拒绝加入用户${displayName}吗?", "拒绝加入", "确认拒绝", "暂不拒绝", {
            postRejectMember(member)
        })
    }

    private fun deleteMemberDialog(member: FamilyMemberEntity) {
        val displayName = memberDisplayName(member)
        // Removal sends the same familyDelete request as rejection.
        SystemUtil.confirm(this, "确定移除用户${displayName}吗?", "移除成员", "确认移除", "暂不移除", {
            postRejectMember(member)
        })
    }

    private fun postApplyMember(member: FamilyMemberEntity) {
        // A null uid is sent as an empty string; the list is refreshed only after the server call
        // succeeds.
        val uid = member.uid ?: ""
        val params = mapOf(
            "uid" to uid,
        )
        lifecycleScope.launch {
            try {
                val data = ApiService.familyConfirm(this@FamilyActivity, params)
                Log.d("API_SUCCESS", "请求成功：$data")
                // 刷新成员列表
                getFamilyMembers()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun postRejectMember(member: FamilyMemberEntity) {
        val uid = member.uid ?: ""
        val params = mapOf(
            "uid" to uid,
        )
        lifecycleScope.launch {
            try {
                val data = ApiService.familyDelete(this@FamilyActivity, params)
                Log.d("API_SUCCESS", "请求成功：$data")
                // 刷新成员列表
                getFamilyMembers()
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun joinFamily(code: String) {
        // The scanned text is parsed as a URL query, and only its "q" value is forwarded as "idf".
        // A code without "q" shows a warning and sends nothing.
        val params = CommonUtil.parseUrlQuery(code)
        if (params.isEmpty() || params["q"] == null) {
            SystemUtil.showWarn(this, "无效二维码")
            return
        }
        val joinParams = mapOf(
            "idf" to params["q"]!!
        )
        lifecycleScope.launch {
            try {
                val data = ApiService.familyJoin(this@FamilyActivity, joinParams)
                Log.d("API_SUCCESS", "请求成功：$data")
                SystemUtil.showSucceed(this@FamilyActivity, "申请成功")
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun addFamilyMember() {
        val dialog = QrcodeDialog()
        dialog.show(supportFragmentManager, "QrcodeDialog")
    }

    /**
     * 获取亲人守护成员
     */
    private fun getFamilyMembers() {
        lifecycleScope.launch {
            try {
                // Each call launches its own coroutine, so a poll can overlap a refresh started by
                // accept or reject. On error the list keeps its previous contents.
                val data = ApiService.familyList(this@FamilyActivity)
                Log.d("API_SUCCESS", "请求成功：$data")
                // 更新列表
                memberList.clear()
                memberList.addAll(data)
                familyAdapter?.notifyDataSetChanged()
                // 简单空态切换
                binding.familyList.visibility = if (memberList.isEmpty()) View.GONE else View.VISIBLE
                binding.emptyView.visibility = if (memberList.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    private fun startPeriodicUpdate() {
        // The delay comes before the first fetch because onCreate has already loaded once. A new
        // job is started on every onStart, and onStop cancels it, so at most one job runs while
        // the activity is visible.
        updateJob = lifecycleScope.launch {
            while (isActive) {
                delay(5000) // 每5秒执行一次
                getFamilyMembers()
                getFamilyMemberAddAuth()
            }
        }
    }

    private fun stopPeriodicUpdate() {
        // Cancelling is a no-op when the job is already null; onDestroy calls this again after
        // onStop.
        updateJob?.cancel()
        updateJob = null
    }

    private fun openScanPage() {
        // The scan result comes back through scanPageLauncher and goes on to joinFamily.
        scanPageLauncher.launch(ScanActivity.createIntent(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPeriodicUpdate()
    }
}
