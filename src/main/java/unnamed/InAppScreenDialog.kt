/*
 * Shows a screen's URL in a full-screen WebView dialog over the given activity and reports how the
 * flow ended through resultCallback. onCreate styles the window, wires the close button,
 * JavaScript interface and web clients, expires stored cookies, then loads the URL with the
 * supplied headers. The close button and back key end in complete(), which keeps the first result
 * only and either dismisses the dialog or, when no dismiss happens, tears down callbacks and web
 * views and dispatches a ClosedInAppResult itself. The web clients and the JavaScript observer
 * each receive the dialog itself.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import co.gartelor.internal.ScreenWebViewClient
import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.warning
import com.safedk.android.utils.Logger

internal class InAppScreenDialog(
    val config: DisplayConfig,
    val logger: GartelorLogger,
    val activity: Activity,
    val screen: GartelorScreen,
    val url: String,
    val headers: Map<String, String>,
    val onDismissCallback: () -> Unit,
    val onCloseCallback: () -> Unit,
    val resultCallback: (InAppScreenEvent) -> Unit
) : Dialog(activity, R.style.Theme_Gartelor_InAppScreen) {

    /**
     * Main page view; null before onCreate finds it, if the layout lacks it, and after
     * releaseWebView.
     */
    var webView: WebView? = null
    var closeButton: ImageButton? = null
    var rootView: View? = null
    var result: GartelorInAppScreenResult? = null
    /**
     * resultPending marks that complete() has started and resultDelivered that the result was
     * dispatched; either one makes later complete() calls return at once.
     */
    var resultDelivered = false
    var dismissing = false
    /**
     * Bar mask to hide; zero means both window callbacks leave the bars alone.
     */
    var systemUiFlags: Int = 0
    var lifecycleRegistered = false
    var resultPending = false
    var destroyed = false
    /** Set by ScreenWebViewClient once a page has finished loading. */
    var loaded = false
    /** The page asked for a status sync. */
    var onSyncRequest: () -> Unit = {}
    /** The page handed the flow to another app. */
    var onExternalHandoff: () -> Unit = {}
    val mainHandler = Handler(Looper.getMainLooper())
    val webViews = mutableSetOf<WebView>()
    val lifecycleCallbacks = ScreenLifecycleCallbacks(this)

    /**
     * Touches outside don't close the dialog; every dismissal, whatever its cause, runs
     * onDismissCallback.
     */
    init {
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        setOnDismissListener { onDismissCallback() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.apply {
            val parentWindow = activity.window
            val parentFlags = parentWindow?.attributes?.flags ?: 0

            // Copies FLAG_SECURE from the activity so the dialog is covered by the same screenshot
            // and recording block.
            if (parentFlags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }

            // Transparent, undimmed, full-screen window whose content resizes when the soft
            // keyboard opens.
            setBackgroundDrawable(ColorDrawable(0))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            applyDisplayCutoutMode()
        }

        setContentView(R.layout.gartelor_in_app_screen)

        val root = findViewById<View>(R.id.gartelorScreenRoot)
        // Without the root nothing is wired and webView stays null, so back still ends the flow as
        // Cancelled.
        if (root == null) {
            ErrorMessages.report("Could not inflate ", screen, ": gartelorScreenRoot missing from the layout")
            return
        }
        rootView = root
        val button = findViewById<ImageButton>(R.id.gartelorCloseButton)
        button?.setOnClickListener {
            complete(GartelorInAppScreenResult.Cancelled)
        }
        closeButton = button
        // This listener replaces the root's own insets handling and returns the insets unchanged,
        // so nothing is consumed here.
        rootView?.setOnApplyWindowInsetsListener { _, insets -> insets }

        webView = findViewById<WebView>(R.id.gartelorWebView)?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebSettingsApi.configure(settings)
            }
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Pages may open windows, even from script without a gesture; those requests reach
            // PopupWebChromeClient.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            setBackgroundColor(Color.TRANSPARENT)
            overScrollMode = View.OVER_SCROLL_NEVER
            // Pages reach JavaScriptLinkEventObserver under this name; releaseWebView removes the
            // interface by the same name.
            addJavascriptInterface(JavaScriptLinkEventObserver(this@InAppScreenDialog), "GartelorLink")
            webViewClient = ScreenWebViewClient(this@InAppScreenDialog)
            webChromeClient = PopupWebChromeClient(this@InAppScreenDialog)
            clearHistory()
            clearFormData()

            // Expire the cookies stored for the known domains and the configured host
            CookieManager.getInstance().apply {
                val host = config.host
                // The configured host adds an https URL, plus http only when HostRules allows
                // cleartext for it; no host adds none.
                val hostUrls = if (host != null) {
                    listOfNotNull("https://$host", if (HostRules.allowsCleartext(host)) "http://$host" else null)
                } else {
                    emptyList()
                }

                (KnownDomains.domains.flatMap { domain ->
                    listOf("https://$domain" to ".$domain", "https://www.$domain" to ".$domain")
                } + hostUrls.map { it to null }).forEach { (cookieUrl, domain) ->
                    getCookie(cookieUrl)
                        ?.split(";")
                        ?.mapNotNull { it.trim().split("=").firstOrNull()?.trim() }
                        ?.filter { it.isNotEmpty() }
                        ?.forEach { name ->
                            setCookie(cookieUrl, "$name=; Max-Age=0; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/")
                            domain?.let { setCookie(cookieUrl, "$name=; Max-Age=0; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/; Domain=$it") }
                        }
                }
            }

            // The load starts only after the cookies above were expired, with the caller's
            // headers.
            loadUrl(this@InAppScreenDialog.url, headers)
            webView = this
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (systemUiFlags != 0) {
            window?.applySystemBars(systemUiFlags)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && systemUiFlags != 0) {
            window?.applySystemBars(systemUiFlags)
        }
    }

    override fun onBackPressed() {
        val currentWebView = webView
        // Back walks the page history first and cancels only with no history or no WebView.
        if (currentWebView != null && currentWebView.canGoBack()) {
            currentWebView.goBack()
        } else {
            complete(GartelorInAppScreenResult.Cancelled)
        }
    }

    fun complete(result: GartelorInAppScreenResult) {
        // Once any call has started, later ones are dropped, so the first result wins.
        if (resultPending || resultDelivered) return

        resultPending = true
        this.result = result

        val dispatcher = resultCallback
        // While shown, a successful dismiss ends this call: onDismissCallback runs and the result
        // stays in the result field with resultPending set.
        if (isShowing) {
            // Only a failed dismiss delivers the result from here
            if (runCatching { dismiss() }.isSuccess || resultDelivered) return
        }

        // Reached when the dialog isn't showing or dismiss() threw; callbacks and web views are
        // torn down before the result is dispatched.
        resultDelivered = true
        unregisterLifecycleCallbacks()
        releaseWebView()

        dispatcher(ClosedInAppResult(result))
    }

    fun unregisterLifecycleCallbacks() {
        if (lifecycleRegistered) {
            lifecycleRegistered = false
            activity.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        }
    }

    fun releaseWebView() {
        webView?.apply {
            stopLoading()
            removeJavascriptInterface("GartelorLink")
            webChromeClient = null
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            destroy()
        }
        webView = null

        // Loops over a copy so entries can be removed meanwhile; remove() returning true keeps
        // each destroy to one.
        webViews.toList().forEach { popup ->
            if (webViews.remove(popup)) {
                popup.stopLoading()
                popup.destroy()
            }
        }
    }

    fun openExternalUrl(urlValue: String) {
        val externalAppIntent = try {
            val isIntent = urlValue.startsWith("intent:")
            if (isIntent) {
                Intent.parseUri(urlValue, Intent.URI_INTENT_SCHEME).also {
                    // Clearing component and selector, and the package when it names this app,
                    // leaves the intent to resolve to some other app by its action and data.
                    it.component = null
                    it.selector = null

                    if (it.`package` == activity.packageName) {
                        it.`package` = null
                    }
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(urlValue))
            }
        } catch (e: Exception) {
            return
        }
        externalAppIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        externalAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            startActivityLogged(activity, externalAppIntent)
        } catch (error: RuntimeException) {
            // Failures such as no matching activity are logged as a warning, not thrown.
            warning(logger, "Gartelor.WebView", "Refused to open externally: $urlValue ($error)")
        }
    }

    fun runOnMainThread(callback: () -> Unit) {
        // Inline on the main thread; otherwise posted to mainHandler to run there later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback()
        } else {
            mainHandler.post(callback)
        }
    }

    @Suppress("DEPRECATION")
    private fun Window.applySystemBars(flags: Int) {
        // On API 30 and later the Int goes to hide() as an insets type mask; earlier it is set as
        // systemUiVisibility bits plus immersive sticky.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insetsController?.let {
                WindowInsetsApi.configureController(it)
                it.hide(flags)
            }
        } else {
            decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun Window.applyDisplayCutoutMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes = attributes.apply {
                // Content may extend into the cutout: ALWAYS from API 30, SHORT_EDGES on API 28
                // and 29.
                DisplayCutoutApi.setCutoutMode(
                    this,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                )
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsApi.configureWindow(this)
        }
    }

    companion object {
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // After logging, a null intent is ignored rather than started.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

}
