/*
 * Base activity that loads the "params" map from its launching intent, styles the status and
 * navigation bars, and reports page lifecycle events to TraceUtil. paramsMap is set in onCreate
 * and replaced in onNewIntent, and the typed getters convert the value under a key to String, Int,
 * Boolean or Long, falling back to a default. A touch down outside the focused EditText hides the
 * soft keyboard and clears that field's focus.
 */
package com.welvonix.app.base

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.welvonix.app.R
import com.welvonix.app.utils.TraceUtil

/**
 * 基础Activity类
 * 
 * 功能说明：
 * 1. 提供Intent参数获取的封装方法
 * 2. 处理onNewIntent的参数更新
 * 3. 统一处理软键盘收起和EditText clearFocus功能
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * 页面相关参数Map
     */
    var paramsMap: HashMap<String, Any> = hashMapOf()
        /**
         * Only this class replaces the map; a missing or unreadable "params" extra yields an empty
         * map, never null.
         */
        private set

    /**
     * 页面TraceId
     */
    var pageTraceId: String = ""

    /**
     * 页面是否已加载过Trace
     */
    var pageTraceLoaded: Boolean = false

    /**
     * 页面Trace录制数据
     */
    var pageTraceRecordData: Map<String, Any> = emptyMap()

    /**
     * 获取路由路径
     * 子类可以重写此方法来提供路由路径
     */
    open fun getRoutePath(): String = getStringParam("_routePath")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 接收页面参数
        paramsMap = intent.getSerializableSafe<HashMap<String, Any>>("params") ?: hashMapOf()

        // 设置手机的状态
        ImmersionBar.with(this)
            //白底黑字
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .init();
        // Runs after paramsMap is loaded, so the load event receives the parameters; until then
        // getRoutePath and the getters return defaults.
        TraceUtil.tracePageLoad(this, paramsMap)
    }

    /**
     * Activity可见
     */
    override fun onResume() {
        super.onResume()
        TraceUtil.tracePageShow(this)
    }

    /**
     * Activity不可见
     */
    override fun onPause() {
        // The leave is reported before the superclass pause, while onResume reports the show after
        // the superclass resume.
        TraceUtil.tracePageLeave(this)
        super.onPause()

    }

    override fun onDestroy() {
        TraceUtil.tracePageLeave(this)
        super.onDestroy()

    }


    /**
     * 处理新的Intent
     * 当Activity已经存在时，通过此方法更新参数
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        //保存新Intent
        setIntent(intent)
        // 更新参数
        paramsMap = intent.getSerializableSafe<HashMap<String, Any>>("params") ?: hashMapOf()
        Log.d("BaseActivity", "onNewIntent: paramsMap = $paramsMap")
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the start of a gesture is checked, so later moves do not hide the keyboard again.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText && isTouchOutsideView(v, ev)) {
                hideKeyboard(v)
                v.clearFocus()
            }
        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(ev)
    }

    private fun isTouchOutsideView(view: View, event: MotionEvent): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.width
        val bottom = top + view.height

        // Edges count as inside; e.g. a view at (100, 200) sized 300x50 spans x 100..400, so rawX
        // 450 is outside.
        return event.rawX < left || event.rawX > right ||
                event.rawY < top || event.rawY > bottom
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // region 类型安全的参数读取

    /**
     * 通用参数读取
     */
    protected inline fun <reified T> getParam(key: String, default: T? = null): T? {
        // Because T is reified, a stored Int asked for as Long gives default, not a conversion.
        val raw = paramsMap[key] ?: return default
        return raw as? T ?: default
    }

    /**
     * 获取字符串参数（缺省为指定默认值）
     */
    protected fun getStringParam(key: String, default: String = ""): String {
        // Int and Long match first; other numbers such as Double 1.5 become "1.5".
        return when (val value = paramsMap[key]) {
            null -> default
            is String -> value
            is Int -> value.toString()
            is Long -> value.toString()
            is Boolean -> if (value) "true" else "false"
            is Number -> value.stringFromNumber()
            else -> value.toString()
        }
    }

    /**
     * 获取整数参数（缺省为指定默认值）
     */
    protected fun getIntParam(key: String, default: Int = 0): Int {
        // Long is narrowed to its low 32 bits (4294967297L gives 1); " 42 " gives 42, "4.5" gives
        // default, Double 3.9 gives 3.
        val value = paramsMap[key] ?: return default
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Boolean -> if (value) 1 else 0
            is String -> value.trim().toIntOrNull() ?: default
            is Number -> value.toInt()
            else -> default
        }
    }

    /**
     * 获取布尔参数（缺省为指定默认值）
     */
    protected fun getBoolParam(key: String, default: Boolean = false): Boolean {
        // Strings are trimmed and matched case-insensitively, so " YES " is true and "maybe" gives
        // default; Double 0.5 truncates to 0, so false.
        val value = paramsMap[key] ?: return default
        return when (value) {
            is Boolean -> value
            is Int -> value != 0
            is Long -> value != 0L
            is String -> when (value.trim().lowercase()) {
                "1", "true", "y", "yes" -> true
                "0", "false", "n", "no" -> false
                else -> default
            }
            is Number -> value.toInt() != 0
            else -> default
        }
    }

    /**
     * 获取长整型参数（缺省为指定默认值）
     */
    protected fun getLongParam(key: String, default: Long = 0L): Long {
        // As in getIntParam without narrowing; Double 2.7 gives 2.
        val value = paramsMap[key] ?: return default
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Boolean -> if (value) 1L else 0L
            is String -> value.trim().toLongOrNull() ?: default
            is Number -> value.toLong()
            else -> default
        }
    }

    // endregion

    // region 私有扩展

    private fun Number.stringFromNumber(): String = when (this) {
        is Boolean -> if (this) "true" else "false"
        else -> toString()
    }

    // endregion
}
