/*
 * A WebViewClient that keeps navigation inside the catalog pages, turns tapped original-image
 * links into downloads, and mirrors page progress into the Compose states it is given. Page start
 * sets loading and clears failure, page finish clears loading and records whether history exists,
 * and main-frame errors end loading with the failure flag set.
 */
package com.pridavio.monaura.core.designsystem

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Each state field is the same object the composable reads, so writes here recompose the dialog.
 */
internal class OnlineCardCoverWebViewClient(
    private val catalog: OnlineCardCoverCatalog,
    private val webView: WebView,
    private val scope: CoroutineScope,
    private val downloading: MutableState<Boolean>,
    private val selected: State<(ByteArray) -> Unit>,
    private val downloadFailed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val canGoBack: MutableState<Boolean>,
) : WebViewClient() {
    // Links to originals start a download on user taps; anything outside the catalog pages is blocked.
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url.toString()
        if (OnlineCardCoverPolicy.isOriginal(url, catalog)) {
            // Only main-frame navigations from a user gesture download. Redirects or script
            // navigations to an original are still swallowed, with no download.
            if (request.isForMainFrame && request.hasGesture()) {
                startDownload(
                    catalog = catalog,
                    view = webView,
                    scope = scope,
                    downloading = downloading,
                    selected = selected,
                    downloadFailed = downloadFailed,
                    url = url,
                )
            }
            // Every original is intercepted, so the WebView never navigates to the image itself.
            return true
        }
        // Returning false lets the WebView load a catalog page; any other URL returns true and is
        // dropped silently.
        return !OnlineCardCoverPolicy.isPage(url)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loading.value = true
        failed.value = false
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loading.value = false
        // Read after every finished page, because history changes with each navigation.
        canGoBack.value = view.canGoBack()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Errors in subresources are ignored; only a failed main page shows the failure panel.
        if (request.isForMainFrame) {
            loading.value = false
            failed.value = true
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // HTTP error statuses on the main page are treated like network errors, so the same retry
        // panel appears.
        if (request.isForMainFrame) {
            loading.value = false
            failed.value = true
        }
    }
}
