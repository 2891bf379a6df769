/*
 * Turns a route string into a registered path, its query parameters and the merged parameter map
 * that Router passes on. A route is either a full URL containing the fixed API host, whose URI
 * path is the key, or a plain path with an optional "?" query. Only paths present in
 * RouterPath.MAP are accepted, and both forms have their queries parsed by android.net.Uri.
 */
package com.welvonix.app.router

import android.net.Uri

/**
 * RouterManager 路由管理器
 *
 */
object RouterManager {

    /**
     * 路由分析结果
     */
    data class AnalysisResult(
        val routerInfo: Map<String, Any>?,
        val urlParameters: HashMap<String, Any>?
    )

    /**
     * 分析路由路径，返回路由信息和URL参数
     */
    fun analysisRouter(route: String): AnalysisResult {
        val path = resolveRoutePath(route)
        /**
         * For an unregistered route both fields are null, which Router reports as route not found.
         */
        if (path == null) return AnalysisResult(null, null)

        val urlParams = parseUrlParameters(route)
        val routerInfo = RouterPath.MAP[path]

        return AnalysisResult(routerInfo, urlParams)
    }

    /**
     * 解析路由路径（移除URL参数）
     */
    fun resolveRoutePath(route: String): String? {

        // For example, "/pages/a/index?id=5" becomes "/pages/a/index". A host URL with an empty
        // path falls back to the whole route string, which then has to match a map key itself.
        val cleanPath = when {
            route.contains("https://uapi.sample.example") ->
                Uri.parse(route).path?.takeIf { it.isNotEmpty() } ?: route
            route.contains("?") ->
                route.substring(0, route.indexOf("?"))
            else ->
                route
        }

        return if (RouterPath.MAP.containsKey(cleanPath)) cleanPath else null
    }

    /**
     * 合并所有参数
     */
    fun mergeRouteParameters(
        route: String,
        urlParams: HashMap<String, Any>?,
        externalParams: HashMap<String, Any>?
    ): HashMap<String, Any> {
        // Later puts overwrite earlier ones, so external params beat URL params, and either can
        // replace "_routePath". For example, URL id=5 and external id=7 give id=7.
        val result = hashMapOf<String, Any>()

        // 保存路由路径
        resolveRoutePath(route)?.let { result["_routePath"] = it }

        // 合并参数
        urlParams?.let { result.putAll(it) }
        externalParams?.let { result.putAll(it) }

        return result
    }

    /**
     * 解析URL参数
     */
    private fun parseUrlParameters(route: String): HashMap<String, Any>? {
        return when {
            route.contains("https://uapi.sample.example") ->
                parseQueryFromUri(Uri.parse(route))
            route.contains("?") ->
                parseQueryFromRoute(route)
            else -> null
        }
    }

    /**
     * 从URI解析查询参数
     */
    private fun parseQueryFromUri(uri: Uri): HashMap<String, Any>? {
        val query = uri.query
        if (query.isNullOrEmpty()) return null

        val params = hashMapOf<String, Any>()
        uri.queryParameterNames.forEach { name ->
            uri.getQueryParameter(name)?.let { value ->
                params[name] = value
            }
        }

        // An empty result is returned as null, matching the no-query case.
        return params.takeIf { it.isNotEmpty() }
    }

    /**
     * 从路由字符串解析查询参数
     */
    private fun parseQueryFromRoute(route: String): HashMap<String, Any>? {
        val queryStart = route.indexOf("?").takeIf { it >= 0 } ?: return null
        // A route ending in "?" has no query and yields null.
        if (queryStart == route.length - 1) return null

        val queryString = route.substring(queryStart)
        // Prefixing a dummy host lets Uri parse the bare query. Values come back decoded as
        // strings, and for a repeated name getQueryParameter keeps only the first value.
        val tempUri = Uri.parse("https://placeholder$queryString")

        val params = hashMapOf<String, Any>()
        tempUri.queryParameterNames.forEach { name ->
            tempUri.getQueryParameter(name)?.let { value ->
                params[name] = value
            }
        }

        return params.takeIf { it.isNotEmpty() }
    }
}
