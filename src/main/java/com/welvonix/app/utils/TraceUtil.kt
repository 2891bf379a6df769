/*
 * Records page-visit events for activities and fragments and sends them to the server. A load call
 * builds a trace id by MD5-hashing fixed constants, a random nonce, a millisecond timestamp and
 * the page path, stores that id and the caller's args on the host, and sends a "start" event. The
 * first show call after a load only sets the loaded flag; each later show makes a new id and
 * resends "start" with the stored args. A leave call sends "leave" with the last id. Every event
 * goes through sendTraceData, which adds device fields and posts on the activity's lifecycle
 * scope.
 */
package com.welvonix.app.utils

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.network.ApiService
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.SplashActivity
import kotlin.random.Random
import kotlinx.coroutines.launch

/**
 * 页面埋点上报工具类：用于记录/上报页面访问等埋点数据
 * 特点：
 * 1. 协程作用域绑定Activity生命周期
 * 2. 上报数据无空值，避免无效数据传输
 */
object TraceUtil {

    /**
     * These three fixed values open the hash input of every page id, in the order PLAT, SRCHN,
     * SPCHN, so changing any of them or their order changes every generated id.
     */
    private const val SRCHN = "90"
    private const val PLAT = "40"
    private const val SPCHN = "00"

    const val IS_TRACE = true// true 开启上报 false不开启

    /**
     * 解析页面路径（Activity/Fragment均支持）
     */
    fun resolvePagePath(host: Any): String? {
        // Returning null here makes every trace method return early, so these two activities never
        // produce events or touch trace state.
        return if (host is MainActivity || host is SplashActivity) {
            null
        } else if (host is BaseActivity) {
            // When the route string is empty, the class's simple name is used as the page path
            // instead.
            host.getRoutePath().toString().ifEmpty { host.javaClass.simpleName }
        } else if (host is BaseFragment) {
            host.getRoutePath().toString().ifEmpty { host.javaClass.simpleName }
        } else {
            null
        }
    }

    /**
     * 发送埋点/行为数据
     */
    fun sendTraceData(context: Context, data: Map<String, Any>) {
        // Without the server public key the event is dropped, not queued for later.
        if (KeyStoreUtil.getSrvPublicKeyFromPublic() ==null) return
        // The map is widened to nullable values so the device id can be put in even when it is
        // null. The two keys set below replace any same-named keys in the caller's data.
        val map = data.toMutableMap<String, Any?>()
        // A null device id is removed by the filter below, so the key is left out rather than sent
        // as null.
        map["user_key"] = DeviceUtil.getEncryptDeviceId(context.applicationContext)
        map["platform"] = 2

        // 空值过滤
        val filteredData = map.filterValues { it != null }
            .mapValues { it.value!! }

        // 生命周期绑定的协程，自动取消（资源管理）
        val coroutineScope = (context as? BaseActivity)?.lifecycleScope ?: return

        // 非阻塞异步请求
        coroutineScope.launch {
            // The coroutine runs in the activity's lifecycleScope and is cancelled when the
            // activity is destroyed. A context that is not a BaseActivity returns before this, so
            // nothing is sent. Any error from the request is swallowed.
            try {
                ApiService.logUserVisit(context, filteredData)
            } catch (_: Throwable) {
                // 静默处理异常
            }
        }
    }

    /**
     * 拼接参数后取MD5，生成页面唯一标识
     */
    fun pageRandom(args: List<String>): String {
        // For example, ["a", "b", "c"] joins to "a&b&c" before hashing.
        val joinedStr = args.joinToString("&")
        return HashUtils.md5(joinedStr)
    }

    /**
     * 生成随机Nonce字符串
     * @return 指定长度（默认16位）的随机字母/数字组合字符串
     */
    fun generateNonceStr(length: Int = 16): String {
        // Each position is an independent pick from these 62 characters using kotlin.random. A
        // length of zero or less gives an empty range and returns "".
        val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        return (1..length)
            .map { chars[Random.nextInt(chars.length)] }
            .joinToString("")
    }

    /**
     * 页面加载上报
     */
    fun tracePageLoad(host: BaseActivity, args: Map<String, Any> = emptyMap()) {
        val pagePath = resolvePagePath(host) ?: return
        val timestamp = System.currentTimeMillis().toString()
        // The nonce and timestamp make ids differ even for repeated loads of the same page.
        val onlyId = pageRandom(listOf(PLAT, SRCHN, SPCHN, generateNonceStr(), timestamp, pagePath))

        // The id and args are kept on the host so that later show and leave events reuse them.
        host.pageTraceId = onlyId
        host.pageTraceRecordData = args

        // The "button" field carries the trace id. The time is the same millisecond value that
        // went into the hash.
        sendTraceData(host, mapOf(
            "page" to pagePath,
            "button" to onlyId,
            "event_name" to "start",
            "time" to timestamp.toLong(),
            "args" to args,
            "event_type" to 1
        ))
    }

    /**
     * 页面显示上报：首次显示只标记为已加载，不上报
     */
    fun tracePageShow(host: BaseActivity) {
        val pagePath = resolvePagePath(host) ?: return
        // This relies on load having already sent the start event for the first appearance, so the
        // first show does not send a duplicate.
        if (!host.pageTraceLoaded) {
            host.pageTraceLoaded = true
            return
        }
        val timestamp = System.currentTimeMillis().toString()
        val onlyId = pageRandom(listOf(PLAT, SRCHN, SPCHN, generateNonceStr(),timestamp, pagePath))
        // Replacing the id makes the next leave event pair with this show, not with the original
        // load.
        host.pageTraceId = onlyId
        sendTraceData(host, mapOf(
            "page" to pagePath,
            "button" to onlyId,
            "event_name" to "start",
            "time" to timestamp.toLong(),
            "args" to host.pageTraceRecordData,
            "event_type" to 1
        ))
    }

    /**
     * 页面离开上报
     */
    fun tracePageLeave(host: BaseActivity) {
        val pagePath = resolvePagePath(host) ?: return
        // An empty id means no load has run, so a leave is never sent without a matching start.
        if (host.pageTraceId.isEmpty()) return // 没有onlyId时不上报
        val timestamp = System.currentTimeMillis().toString()
        sendTraceData(host, mapOf(
            "page" to pagePath,
            "button" to host.pageTraceId,
            "event_name" to "leave",
            "time" to timestamp.toLong(),
            "args" to host.pageTraceRecordData,
            "event_type" to 1
        ))
    }

    /**
     * Fragment加载上报
     */
    fun traceFragmentLoad(host: BaseFragment, args: Map<String, Any> = emptyMap()) {
        val pagePath = resolvePagePath(host) ?: return
        val timestamp = System.currentTimeMillis().toString()
        val onlyId = pageRandom(listOf(PLAT, SRCHN, SPCHN, generateNonceStr(),timestamp, pagePath))

        host.pageTraceId = onlyId
        host.pageTraceRecordData = args

        // requireContext() throws if the fragment is not attached, so these fragment methods must
        // be called while it is attached.
        sendTraceData(host.requireContext(), mapOf(
            "page" to pagePath,
            "button" to onlyId,
            "event_name" to "start",
            "time" to timestamp.toLong(),
            "args" to args,
            "event_type" to 1
        ))
    }
    /**
     * Fragment显示上报：首次显示只标记为已加载，不上报
     */
    fun traceFragmentShow(host: BaseFragment) {
        val pagePath = resolvePagePath(host) ?: return
        // This works the same way as tracePageShow, using the fragment's own flag.
        if (!host.pageTraceLoaded) {
            host.pageTraceLoaded = true
            return
        }
        val timestamp = System.currentTimeMillis().toString()
        val onlyId = pageRandom(listOf(PLAT, SRCHN, SPCHN, generateNonceStr(),timestamp, pagePath))
        host.pageTraceId = onlyId
        sendTraceData(host.requireContext(), mapOf(
            "page" to pagePath,
            "button" to onlyId,
            "event_name" to "start",
            "time" to timestamp.toLong(),
            "args" to host.pageTraceRecordData,
            "event_type" to 1
        ))
    }
    /**
     * Fragment离开上报
     */
    fun traceFragmentLeave(host: BaseFragment) {
        val pagePath = resolvePagePath(host) ?: return
        // As with activities, a leave is skipped until a load has set the id.
        if (host.pageTraceId.isEmpty()) return // 没有onlyId时不上报
        val timestamp = System.currentTimeMillis().toString()
        sendTraceData(host.requireContext(), mapOf(
            "page" to pagePath,
            "button" to host.pageTraceId,
            "event_name" to "leave",
            "time" to timestamp.toLong(),
            "args" to host.pageTraceRecordData,
            "event_type" to 1
        ))
    }
}
