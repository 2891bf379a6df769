/*
 * Tracks whether the fragment's view exists and whether it is showing, and turns resume and pause
 * into paired onFragmentVisible and onFragmentInvisible calls that report show and leave to
 * TraceUtil. The flags are reset in onDestroyView, so a recreated view starts hidden.
 */
package com.welvonix.app.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.welvonix.app.utils.TraceUtil

/**
 * 基础Fragment类
 * 
 * 功能说明：
 * 1. 统一处理Fragment的可见性状态管理
 * 2. 提供onFragmentVisible和onFragmentInvisible回调
 */
abstract class BaseFragment : Fragment() {

    /**
     * 路由路径
     * 子类可以重写此方法来提供路由路径
     */
    open fun getRoutePath(): String = ""
    
    /**
     * 内部标记：Fragment视图是否已创建
     */
    private var _isViewCreated = false
    
    /**
     * 内部标记：Fragment是否真正可见
     */
    private var _isVisibleToUser = false

    /**
     * Fragment TraceId
     */
    var pageTraceId: String = ""

    /**
     * Fragment是否已加载过Trace
     */
    var pageTraceLoaded: Boolean = false

    /**
     * Fragment Trace录制数据
     */
    var pageTraceRecordData: Map<String, Any> = emptyMap()

    /**
     * 检查Fragment是否真正可见
     * @return true表示Fragment在用户界面中可见
     */
    fun isVisibleToUser(): Boolean {
        // Requires a created view, a reported show and the resumed state together.
        return _isViewCreated && _isVisibleToUser && isResumed
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _isViewCreated = true
        // 视图创建完成后，上报Fragment加载
        TraceUtil.traceFragmentLoad(this)
    }

    override fun onResume() {
        super.onResume()
        // Also gated on userVisibleHint; the !_isVisibleToUser check stops a second resume from
        // reporting a second show.
        if (_isViewCreated && userVisibleHint && !_isVisibleToUser) {
            _isVisibleToUser = true
            onFragmentVisible()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only a reported show gets a matching hide, keeping the callbacks paired.
        if (_isVisibleToUser) {
            _isVisibleToUser = false
            onFragmentInvisible()
        }
    }

    override fun onDestroyView() {
        // Only a show not yet closed is left here; onPause has reported the leave of any other.
        if (_isVisibleToUser) TraceUtil.traceFragmentLeave(this)
        super.onDestroyView()
        // 重置视图与可见状态
        _isViewCreated = false
        _isVisibleToUser = false
    }

    /**
     * Fragment可见时的回调
     */
    open fun onFragmentVisible() {
        // Overrides of this or onFragmentInvisible must call super to keep the trace reported.
        TraceUtil.traceFragmentShow(this)
    }

    /**
     * Fragment不可见时的回调
     */
    open fun onFragmentInvisible() {
        TraceUtil.traceFragmentLeave(this)
    }
}
