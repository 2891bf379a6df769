package com.welvonix.app.ui.home

import android.util.Log
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.DeviceVisualLogic
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceFragment : BaseFragment() {

    private enum class DeviceIssueResult { SUCCESS, SKIPPED, FAILED }

    private var currentControlDevice: DeviceEntity? = null
    private var currentControlInfo: DeviceInfoEntity? = null

    private val issueMutex = Mutex()
    private val deviceIssuePending = mutableSetOf<String>()
    /** 下发前记录此序号，异步完成时若已变化则视为中止 */
    private var issueLogAbortSeq = 0
    
    private var devicePoweredOn: Boolean = false
    private var deviceNetOnline: Boolean = false
    /** runWithInfoUpdatePaused 的嵌套深度，大于 0 时暂停页面轮询 */
    private var pagePollingOpDepth = 0
    private var pagePollingPaused = false

    suspend fun runWithInfoUpdatePaused(block: suspend () -> Unit) {
        pagePollingOpDepth++
        if (pagePollingOpDepth == 1) {
            pagePollingPaused = true
            stopPagePolling()
        }
        try {
            block()
        } finally {
            // Only the outermost call turns page polling back on.
            pagePollingOpDepth = maxOf(0, pagePollingOpDepth - 1)
            if (pagePollingOpDepth == 0) {
                pagePollingPaused = false
                syncPagePolling()
            }
        }
    }

    private suspend fun issueDevice(fid: Int, act: Int, value: Int): DeviceIssueResult {
        if (DeviceVisualLogic.shouldSkipDeviceIssue(deviceNetOnline, devicePoweredOn, fid, act)) {
            return DeviceIssueResult.SKIPPED
        }
        val c = context ?: return DeviceIssueResult.FAILED
        // A blank serial in the info falls back to the device's own serial.
        val sn = (if (currentControlInfo?.dev_sn.isNullOrBlank()) currentControlDevice?.dev_sn
        else currentControlInfo?.dev_sn)
            ?: return DeviceIssueResult.FAILED

        // 相同的命令尚在下发中时跳过
        val pendingKey = "${fid}_${act}_${value}"
        // For example, fid 3, act 1, value 0 gives the key "3_1_0". The key is removed in finally,
        // so a failed or cancelled send can be retried.
        if (!deviceIssuePending.add(pendingKey)) return DeviceIssueResult.SKIPPED
        try {
            // The sequence is read before waiting for the mutex, so a command queued behind
            // another one is skipped if an abort happens while it waits.
            val abortSeq = issueLogAbortSeq
            return issueMutex.withLock {
                if (abortSeq != issueLogAbortSeq) return@withLock DeviceIssueResult.SKIPPED
                // A thrown error is logged and reported as FAILED.
                val entity = runCatching {
                    ApiService.devIssue(c, mapOf("dev_sn" to sn, "fid" to fid, "act" to act, "value" to value))
                }.getOrElse {
                    Log.e("DeviceFragment", "devIssue failed", it)
                    null
                }
                when {
                    entity == null -> DeviceIssueResult.FAILED
                    // The sequence is checked again after the request returns, so an abort during
                    // the call yields SKIPPED and no log polling.
                    abortSeq != issueLogAbortSeq -> DeviceIssueResult.SKIPPED
                    else -> {
                        val logId = entity.logIdValue()
                        if (logId != null) pollDeviceIssueLog(logId, abortSeq) else DeviceIssueResult.SUCCESS
                    }
                }
            }
        } finally {
            deviceIssuePending.remove(pendingKey)
        }
    }

}
