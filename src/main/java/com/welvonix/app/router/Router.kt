/*
 * Navigates between screens by route string through one shared router that holds a weak context
 * plus one-shot launch settings. push looks the route up in RouterManager and merges its
 * parameters. It redirects to the login route when the route needs login and no token is stored,
 * then starts the mapped activity. Calls must start with build, because push reads the context
 * stored there. After each push only the launch settings reset and the context stays, so pushes
 * can be chained; replace and clear drop the context.
 */
package com.welvonix.app.router

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityOptionsCompat
import com.welvonix.app.ui.SplashActivity
import com.welvonix.app.ui.auth.LoginActivity
import com.welvonix.app.utils.CommonUtil
import java.lang.ref.WeakReference

/**
 * Router 路由器
 */
class Router private constructor() {

    companion object {
        private const val TAG = "Router"

        /** 单例实例 */
        @get:JvmName("sharedInstance")
        val instance: Router by lazy { Router() }

        fun getInstance(): Router = instance
    }

    /**
     * Held weakly so the router does not keep an activity alive. If the context has been
     * collected, push logs and clears instead of navigating.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * Zero means the intent keeps its default flags. withFlags and withLaunchMode write this same
     * field, so the last call wins.
     */
    private var intentFlags: Int = 0
    /**
     * A negative value means a plain startActivity. Only a value of zero or more with an Activity
     * context uses startActivityForResult.
     */
    private var requestCode: Int = -1
    private var options: ActivityOptionsCompat? = null


    /** 设置上下文 */
    fun build(context: Context): Router {
        clear() // 清除之前的状态
        contextRef = WeakReference(context)
        return this
    }

    /**
     * intent 标志
     */
    fun withFlags(flags: Int): Router {
        intentFlags = flags
        return this
    }

    /** 设置启动模式 */
    fun withLaunchMode(launchMode: LaunchMode): Router {
        intentFlags = when (launchMode) {
            LaunchMode.STANDARD -> 0
            LaunchMode.SINGLE_TOP -> Intent.FLAG_ACTIVITY_SINGLE_TOP
            // SINGLE_TASK is expressed as SINGLE_TOP plus CLEAR_TOP. This reuses an existing
            // instance in the current task and removes the activities above it.
            LaunchMode.SINGLE_TASK -> Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            LaunchMode.NEW_TASK -> Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return this
    }

    /** 设置请求码 */
    fun withRequestCode(requestCode: Int): Router {
        this.requestCode = requestCode
        return this
    }

    /** 设置活动选项 */
    fun withOptions(options: ActivityOptionsCompat?): Router {
        this.options = options
        return this
    }

    /**
     * 导航到指定路径
     * @param route 路由路径，支持完整URL或路由路径
     * @param params 自定义参数
     */
    @SuppressLint("ContextCastToActivity")
    fun push(route: String, params: HashMap<String, Any>? = null): Router {

        val context = contextRef?.get()
        if (context == null) {
            Log.e(TAG, "Context is null, cannot navigate to: $route")
            clear()
            return this
        }

        val analysis = RouterManager.analysisRouter(route)
        val routerInfo = analysis.routerInfo ?: run {
            Log.e(TAG, "Route path not found: $route")
            return this
        }

        // 合并参数
        val mergedParams = RouterManager.mergeRouteParameters(
            route,
            analysis.urlParameters,
            params
        )

        // 登录验证
        val needLogin = routerInfo["needLogin"] as? Boolean ?: false
        val token = CommonUtil.getToken()
        if (needLogin && token.isEmpty()) {
            Log.d(TAG, "Token is empty, redirecting to login page")
            // The redirect carries the original merged parameters under "params" and the requested
            // route under "path". The launch settings are still set at this point, so they apply
            // to the login launch.
            return push("/pages/auth/login/index", hashMapOf("params" to mergedParams, "path" to route))
        }

        // 获取Activity和执行导航
        val activity = routerInfo["activity"] as? Class<*> ?: run {
            Log.e(TAG, "Invalid activity class for route: $route")
            return this
        }

        try {
            // The merged map, including "_routePath", is attached as a Serializable HashMap extra
            // under "params".
            val intent = Intent(context, activity).apply {
                if (intentFlags != 0) flags = intentFlags
                putExtra("params", mergedParams)
            }

            when {
                requestCode >= 0 && context is Activity -> {
                    context.startActivityForResult(intent, requestCode, options?.toBundle())
                }
                else -> {
                    // A non-Activity context can start an activity only in a new task.
                    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent, options?.toBundle())
                }
            }

            Log.d(TAG, "Successfully navigated to: $route")

        } catch (e: Exception) {
            Log.e(TAG, "Navigation failed to: $route", e)
        } finally {
            // 重置状态为下次使用做准备
            resetTemporaryState()
        }

        return this
    }

    /**
     * 替换当前页面（关闭当前页面并导航到目标页面）
     */
    fun replace(route: String, params: HashMap<String, Any>? = null): Router {
        // push resets only the launch settings, so contextRef still points at the caller here.
        // finish therefore closes the calling activity after the target has been started.
        push(route, params)
        (contextRef?.get() as? Activity)?.finish()
        clear()
        return this
    }

    /**
     * 导航到登录页面
     */
    fun navigateToLogin(context: Context) {
        // Returns early when the caller is already the login screen, so no second login page is
        // opened.
        if (context is LoginActivity) return
        
        // Pushes home first and login second, so login opens above home. build first resets any
        // leftover state of the shared router.
        val action = {
            build(context)
                .push("/pages/tabbar/home/index")
                .push("/pages/auth/login/index")
        }

        when {
            // Navigation is run on the main thread: directly if already there, otherwise through
            // the activity's UI thread or a main-looper Handler.
            Looper.myLooper() == Looper.getMainLooper() -> action()
            context is Activity -> context.runOnUiThread { action() }
            else -> Handler(Looper.getMainLooper()).post { action() }
        }
    }

    /**
     * 返回到启动页并重新注册
      */
    fun navigateToSplash(context: Context) {
        // When already on the splash screen, that instance is reset instead of a new one being
        // started.
        if (context is SplashActivity) {
            context.resetAndRegister()
            return
        }

        Intent(context, SplashActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK empties the existing task so splash becomes its only
            // activity. The calling activity is then finished as well.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also(context::startActivity)

        (context as? Activity)?.finish()
    }



    /**
     * 清除路由器状态
     */
    fun clear() {
        // Drops the context and the launch settings. build calls this first, so every chain starts
        // from a clean state.
        contextRef?.clear()
        contextRef = null
        resetTemporaryState()
    }

    /**
     * 重置临时状态
     */
    private fun resetTemporaryState() {
        intentFlags = 0
        requestCode = -1
        options = null
    }

    /**
     * 启动模式枚举
     */
    enum class LaunchMode {
        STANDARD,
        SINGLE_TOP,
        SINGLE_TASK,
        NEW_TASK
    }
}
