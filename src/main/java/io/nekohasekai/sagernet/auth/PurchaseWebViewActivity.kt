/*
 * Shows a panel web page inside a WebView for a user with a stored auth session, and sends the
 * user to sign-in instead when no session is stored. onCreate checks the session, sets up the
 * WebView and loads the panel root. The first finished panel page runs a script that writes the
 * session into the page's localStorage and then redirects to the target URL. Navigation stays on
 * https URLs of the panel host, and other links are handed to external apps. The authInjected
 * flag, shared by the client callbacks, limits the injection to once per activity.
 */
package io.nekohasekai.sagernet.auth

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.activity.addCallback
import androidx.core.net.toUri

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.ActivityPurchaseWebviewBinding
import io.nekohasekai.sagernet.ui.ThemedActivity

import org.json.JSONObject

class PurchaseWebViewActivity : ThemedActivity() {

    companion object {
        private const val EXTRA_TITLE_RES = "title_res"
        private const val EXTRA_TARGET_URL = "target_url"
        private const val EXTRA_LOGIN_REQUIRED_RES = "login_required_res"
        private const val PANEL_HOST = "panel.example"
        private const val PANEL_ROOT_URL = "https://panel.example/"
        private const val DASHBOARD_URL = "https://panel.example/#/dashboard"

        private const val SUPPORT_TICKET_URL = "https://panel.example/#/ticket"
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, added to the current
         * time as the injected token's expire field.
         */
        private const val AUTH_EXPIRE_MILLIS = 7L * 24 * 60 * 60 * 1000

        /**
         * Opens the ticket page with a support title and login message; intents without these
         * extras get the purchase title, purchase login message and dashboard target as defaults
         * in onCreate.
         */
        fun createSupportIntent(context: Context): Intent =
            Intent(context, PurchaseWebViewActivity::class.java)
                .putExtra(EXTRA_TITLE_RES, R.string.support_title)
                .putExtra(EXTRA_TARGET_URL, SUPPORT_TICKET_URL)
                .putExtra(EXTRA_LOGIN_REQUIRED_RES, R.string.support_login_required)
    }

    private lateinit var binding: ActivityPurchaseWebviewBinding
    private lateinit var sessionStore: AuthSessionStore
    /**
     * Set by the first panel page load, so the page reached through the injected script's own
     * redirect does not inject and redirect again.
     */
    private var authInjected = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionStore = AuthSessionStore(this)

        val titleRes = intent.getIntExtra(EXTRA_TITLE_RES, R.string.menu_purchase)
        // A missing, blank or non-panel target falls back to the dashboard, so the injected
        // redirect stays on the panel host.
        val targetUrl = resolveTargetUrl(intent.getStringExtra(EXTRA_TARGET_URL))
        val loginRequiredMessage = intent.getIntExtra(
            EXTRA_LOGIN_REQUIRED_RES,
            R.string.purchase_login_required,
        )
        val authData = sessionStore.authData

        // Without a session the activity finishes before inflating the layout, so binding stays
        // uninitialized; onDestroy and snackbarInternal both check for that.
        if (authData.isNullOrBlank()) {
            snackbar(loginRequiredMessage).show()
            startActivity(AuthActivity.createIntent(this))
            finish()
            return
        }

        binding = ActivityPurchaseWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setTitle(titleRes)
            setNavigationIcon(R.drawable.baseline_arrow_back_24)
            setNavigationOnClickListener { finish() }
        }

        WebView.setWebContentsDebuggingEnabled(false)

        binding.purchaseWebview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        binding.purchaseWebview.webViewClient = createWebViewClient(authData, targetUrl)
        // The root page loads first so the script writes into the panel origin's localStorage; the
        // target page is reached only through the injected redirect.
        binding.purchaseWebview.loadUrl(PANEL_ROOT_URL)

        onBackPressedDispatcher.addCallback(this) {
            // Back steps through WebView history first and closes the screen only when there is
            // nothing left to go back to.
            if (binding.purchaseWebview.canGoBack()) {
                binding.purchaseWebview.goBack()
            } else {
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Needed because the no-session path in onCreate returns before binding is assigned.
        if (::binding.isInitialized) {
            binding.purchaseWebview.apply {
                stopLoading()
                webViewClient = WebViewClient()
                clearHistory()
                removeAllViews()
                destroy()
            }
        }
        super.onDestroy()
    }

    private fun createWebViewClient(authData: String, targetUrl: String): WebViewClient =
        object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only a finished page on the panel host gets the token; a page on another host
                // leaves authInjected false, so a later panel page can still inject.
                if (!authInjected && url?.toUri()?.isAllowedPanelUrl() == true) {
                    authInjected = true
                    view?.evaluateJavascript(
                        buildAuthInjectionScript(authData, targetUrl),
                        null,
                    )
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Failed subresources such as images are ignored; only a failed main page shows
                // the snackbar.
                if (request?.isForMainFrame == true) {
                    snackbar(R.string.purchase_page_load_failed).show()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean = handleUrl(request?.url)

            /*
             * 兼容部分 API 低于 24 的场景，避免绕过面板域名限制。
             */
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean = handleUrl(url?.toUri())

            // Returning false lets the WebView load panel URLs itself. Any other URL is offered to
            // an external app, and returning true cancels it inside the WebView. runCatching
            // swallows the error when no app handles the intent, and a null uri is simply blocked.
            private fun handleUrl(uri: Uri?): Boolean {
                return if (uri.isAllowedPanelUrl()) {
                    false
                } else {
                    runCatching {
                        uri?.let { startActivity(Intent(Intent.ACTION_VIEW, it)) }
                    }
                    true
                }
            }
        }

    private fun buildAuthInjectionScript(authData: String, targetUrl: String): String {
        val now = System.currentTimeMillis()
        val authObject = JSONObject().apply {
            put("value", authData)
            put("time", now)
            put("expire", now + AUTH_EXPIRE_MILLIS)
        }
        // The auth object is serialized and then quoted again, so the script holds a JSON string
        // literal such as "{\"value\":...}", which setItem stores as text. Quoting the target URL
        // likewise keeps it a string literal.
        val authPayload = JSONObject.quote(authObject.toString())
        val safeTargetUrl = JSONObject.quote(targetUrl)
        return """
            (function() {
              var auth = $authPayload;
              localStorage.setItem("XBOARD_ACCESS_TOKEN", auth);
              localStorage.setItem("VUE_NAIVE_ACCESS_TOKEN", auth);
              window.location.replace($safeTargetUrl);
            })();
        """.trimIndent()
    }

    private fun resolveTargetUrl(targetUrl: String?): String {
        val uri = targetUrl?.toUri()
        return if (targetUrl.isNullOrBlank() || !uri.isAllowedPanelUrl()) {
            DASHBOARD_URL
        } else {
            targetUrl
        }
    }

    private fun Uri?.isAllowedPanelUrl(): Boolean {
        val uri = this ?: return false
        return uri.scheme == "https" && uri.host == PANEL_HOST
    }

    override fun snackbarInternal(text: CharSequence): Snackbar {
        // Before binding exists (the no-session path), the snackbar attaches to the window's
        // content view; maxLines is raised to 10 so long messages are not cut short.
        return (if (::binding.isInitialized) binding.root else findViewById<View>(android.R.id.content))
            .let { Snackbar.make(it, text, Snackbar.LENGTH_LONG) }
            .apply { view.findViewById<TextView>(R.id.snackbar_text).maxLines = 10 }
    }
}
