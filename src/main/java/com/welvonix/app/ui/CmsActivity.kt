/*
 * Shows one CMS item in a WebView. onCreate reads the item id and a first title from the launch
 * parameters, sets up the view, then requests the item. When the request returns, the server's
 * title replaces the first one, and the body plus any image URLs are wrapped in a styled HTML page
 * and loaded. A loading indicator is shown before the request and hidden on success and on every
 * caught failure. onDestroy tears the WebView down before the base class runs its own teardown.
 */
package com.welvonix.app.ui

import android.os.Bundle
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityCmsBinding
import com.welvonix.app.entity.mine.CmsEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.launch

class CmsActivity: BaseActivity() {

    // 定义ViewBinding变量
    private val binding: ActivityCmsBinding by lazy {
        // Inflated on first use, which is the setContentView call in onCreate; later reads reuse
        // the same binding.
        ActivityCmsBinding.inflate(layoutInflater)
    }

    // WebView 变量
    private var webView: WebView? = null

    /**
     * Item id sent as the request's "id"; it is 0 when the parameter is absent, and the request is
     * still sent.
     */
    var iid: Long = 0L
    var name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Both parameters must be read before setupViews, which puts name into the navigation bar.
        iid = getLongParam("iid", 0)
        name = getStringParam("name")

        // 初始化WebView
        setupViews()

        // 获取CMS内容
        getCmsContent()
    }

    private fun setupViews() {
        // 设置导航栏标题
        binding.navView.setTitle(name)

        // 配置WebView
        webView = binding.webContent
        // JavaScript and DOM storage are off, so the loaded HTML renders as static markup.
        webView?.let { webView ->
            // --- WebView配置（关键：安全性和性能） ---
            val webSettings = webView.settings
            // 禁用JavaScript（除非必须，避免XSS风险）
            webSettings.javaScriptEnabled = false
            // 禁用DOM存储
            webSettings.domStorageEnabled = false
            // 允许自动加载图片
            webSettings.loadsImagesAutomatically = true
            // 设置默认编码（避免中文乱码）
            webSettings.defaultTextEncodingName = "utf-8"
            // 禁用缩放控件
            webSettings.builtInZoomControls = false
            webSettings.displayZoomControls = false

            // 设置WebView客户端（控制加载行为）
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = WebChromeClient()
        }
    }

    // 获取CMS内容
    private fun getCmsContent() {
        // Shown here and hidden in every branch of the coroutine below, so each finished or failed
        // request removes it.
        SystemUtil.showLoading(this@CmsActivity)

        // 设置请求的key为id
        val params: Map<String, Any> = mapOf(
            "type" to "id",
            "id" to iid
        )

        // 在协程中调用API方法，并处理结果
        lifecycleScope.launch {
            try {
                // Suspends until the API returns. lifecycleScope cancels this coroutine when the
                // activity is destroyed, so the UI updates below do not run after that.
                val response: CmsEntity = ApiService.cmsInfoSingle(this@CmsActivity, params)
                Log.d("API_SUCCESS", "请求成功：$response")

                SystemUtil.hideLoading()

                // A null server title blanks the bar, replacing the name set in setupViews. Null
                // content becomes an empty body, and null images become an empty list.
                binding.navView.setTitle(response.title ?: "")
                val content : String = response.content ?: ""
                loadHtmlContent(content, response.images ?: emptyList())
            } catch (e: Api.HttpException) {
                // HTTP failures log only the code and message at debug level, while any other
                // exception is logged at error level with its stack trace. In both cases the page
                // stays empty.
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
                // 发生错误时隐藏加载指示器
                SystemUtil.hideLoading()
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
                // 发生错误时隐藏加载指示器
                SystemUtil.hideLoading()
            }
        }
    }

    /**
     * Builds a full HTML page around the server body and loads it. Image URLs come first, one img
     * tag each, and empty strings are dropped: images ["a.png", ""] adds only <img src="a.png"
     * alt="" /> before the body. The viewport meta and the img max-width rule fit the content to
     * the screen width.
     */
    private fun loadHtmlContent(html: String, images: List<String> = emptyList()) {
        webView?.let { webView ->
            Log.d("HTML_CONTENT", "原始 HTML 长度: ${html.length}")

            // --- 步骤1：原始HTML（API返回的内容） ---
            val originalHtml = html

            // --- 步骤2：添加CSS样式（设置容器宽度为手机屏幕） ---
            // 包裹样式，将内容容器宽度设置为手机屏幕宽度
            val styledHtml = """
                <!DOCTYPE html>
                <html>
                <head>
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <style>
                        body {
                            font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif;
                            margin: 0;
                            padding: 16px;
                            color: #333;
                            line-height: 1.6;
                        }
                        img {
                            max-width: 100%;
                            height: auto;
                            display: block;
                            margin: 10px 0;
                        }
                        a {
                            color: #DB8989;
                        }
                    </style>
                </head>
                <body>
                    ${images.filter { it.isNotEmpty() }.joinToString("\n") { "<img src=\"$it\" alt=\"\" />" }}
                    $originalHtml
                </body>
                </html>
            """.trimIndent()

            // --- 步骤4：加载适配后的HTML内容 ---
            webView.loadDataWithBaseURL(
                null,
                styledHtml,
                "text/html",
                "utf-8",
                null
            )
        }
    }

    // 防止WebView内存泄漏
    override fun onDestroy() {
        // Stops loading, blanks the page, clears history and child views, then destroys the
        // WebView. destroy comes last because the view must not be used after it, and
        // super.onDestroy runs only after this teardown.
        webView?.apply {
            // 停止所有加载
            stopLoading()
            // 加载空内容
            loadUrl("about:blank")
            // 清除历史记录
            clearHistory()
            // 移除所有子视图
            removeAllViews()
            // 销毁WebView
            destroy()
        }
        super.onDestroy()
    }
}
