/*
 * Shows a full-screen dialog that hosts a WebView for browsing an online catalog of card covers or
 * icons, and hands the bytes of one chosen image to onSelect. The composable owns five boolean
 * states and passes the same MutableState objects to both the WebView client and the download
 * listener, so WebView callbacks drive recomposition directly. A download can start from the
 * download listener or from a tapped link in the client. Both paths go through startDownload,
 * which runs on the composition's coroutine scope and clears the downloading flag when it ends.
 * Back moves through WebView history unless a download is running; otherwise it cancels the
 * dialog. The WebView is built once and destroyed when it leaves composition.
 */
package com.pridavio.monaura.core.designsystem

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun OnlineCardCoverLibrary(
    onSelect: (ByteArray) -> Unit,
    onCancel: () -> Unit,
    catalog: OnlineCardCoverCatalog = OnlineCardCoverCatalog.ACCOUNT,
) {
    val context = LocalContext.current
    // Copy of the current resource configuration, kept per context, so that later changes to the
    // live configuration object do not alter what the WebView context and its resources resolve
    // against.
    val configuration = remember(context) {
        Configuration(context.resources.configuration)
    }
    val webContext = remember(context) {
        // Theme resource 0 keeps the base context's theme. applyOverrideConfiguration must run
        // before the wrapper's resources are first read, which is why it is called inside apply
        // right after construction.
        ContextThemeWrapper(context, 0).apply { applyOverrideConfiguration(configuration) }
    }
    val scope = rememberCoroutineScope()
    // Starts as true because the first page load begins as soon as the remembered WebView is
    // built.
    val loadingState = remember { mutableStateOf(true) }
    val failedState = remember { mutableStateOf(false) }
    val downloadingState = remember { mutableStateOf(false) }
    val downloadFailedState = remember { mutableStateOf(false) }
    val canGoBackState = remember { mutableStateOf(false) }
    val loading by loadingState
    var failed by failedState
    val downloading by downloadingState
    var downloadFailed by downloadFailedState
    val canGoBack by canGoBackState
    // The client and download listener are built only once, so they read these holders to call the
    // latest onSelect and onCancel rather than the lambdas from the first composition.
    val selected = rememberUpdatedState(onSelect)
    val cancel = rememberUpdatedState(onCancel)
    // The tag of the wrapper's first locale, for example "en-US", picks the catalog language.
    // start is recomputed on every composition, but it is loaded only once below; later it serves
    // as the fallback for retry.
    val language = webContext.resources.configuration.locales[0].toLanguageTag()
    val start = OnlineCardCoverPolicy.catalogUrl(language, catalog)
    // Remembered with no keys, so a later change of catalog or context keeps this first WebView
    // and the client built with the first catalog and scope.
    val web = remember {
        WebView(webContext).apply {
            // Re-apply the captured configuration to the app resources once the WebView exists.
            context.resources.updateConfiguration(
                configuration,
                context.resources.displayMetrics,
            )
            // JavaScript and DOM storage are enabled for the catalog pages. File and content URLs
            // are refused, and an HTTPS page may not load HTTP subresources.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The client receives the very state objects this composable reads, so its page
            // callbacks update the progress bar, failure panel and back button.
            webViewClient = OnlineCardCoverWebViewClient(
                catalog = catalog,
                webView = this,
                scope = scope,
                downloading = downloadingState,
                selected = selected,
                downloadFailed = downloadFailedState,
                loading = loadingState,
                failed = failedState,
                canGoBack = canGoBackState,
            )
            // Only the URL is used; the user agent, content disposition, MIME type and length are
            // ignored. startDownload then decides whether the URL is a downloadable original.
            setDownloadListener { url, _, _, _, _ ->
                startDownload(
                    catalog = catalog,
                    view = this,
                    scope = scope,
                    downloading = downloadingState,
                    selected = selected,
                    downloadFailed = downloadFailedState,
                    url = url,
                )
            }
            // The first load is started only after the client and listener are set, so the first
            // navigation already passes through their checks.
            loadUrl(start)
        }
    }
    // Keyed on the single WebView instance. When the composable leaves composition, loading stops
    // and the WebView is destroyed; after that it must not be used.
    DisposableEffect(web) {
        onDispose {
            web.stopLoading()
            web.destroy()
        }
    }
    // Provides the wrapper as LocalContext, so stringResource and anything else inside the dialog
    // resolve against the captured configuration.
    CompositionLocalProvider(LocalContext provides webContext) {
        // Turning off the platform width and decor fitting makes the dialog fill the screen edge
        // to edge; safeDrawingPadding below keeps content clear of the system bars.
        Dialog(
            onDismissRequest = { cancel.value() },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The back animation is allowed exactly when back will close the dialog, either
            // because a download is running or because there is no history. This matches the
            // handler below.
            PredictiveBackSurface(
                canAnimate = downloading || !canGoBack,
            ) {
                MonauraBackHandler {
                    // Asks the WebView directly rather than canGoBackState, which is refreshed
                    // only when a page finishes.
                    if (!downloading && web.canGoBack()) {
                        web.goBack()
                    } else {
                        // Back during a download cancels the dialog. If that removes this
                        // composable, its scope is cancelled, and ensureActive in startDownload
                        // stops the bytes from reaching onSelect.
                        cancel.value()
                    }
                }
                MonauraDialogSystemBars()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        MonauraManagementTopAppBar(
                            title = stringResource(
                                if (catalog.isIconLibrary) {
                                    R.string.online_icon_library
                                } else {
                                    R.string.online_card_library
                                },
                            ),
                            navigateBack = { cancel.value() },
                            backDescription = stringResource(android.R.string.cancel),
                            close = true,
                        ) {
                            // Disabled during a download and whenever the last finished page
                            // reported no history.
                            MonauraManagementAction(
                                icon = Icons.AutoMirrored.Rounded.ArrowBack,
                                description = stringResource(R.string.online_cover_back),
                                onClick = { web.goBack() },
                                enabled = canGoBack && !downloading,
                            )
                        }
                        // ACCOUNT_ICONS is checked first, so it gets its own filter hint even if
                        // it also counts as an icon library.
                        Text(
                            if (catalog == OnlineCardCoverCatalog.ACCOUNT_ICONS) {
                                stringResource(R.string.online_account_icon_filter_hint)
                            } else if (catalog.isIconLibrary) {
                                stringResource(R.string.online_icon_hint)
                            } else {
                                stringResource(R.string.online_cover_hint)
                            },
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (loading) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        // weight(1f) gives the WebView whatever height is left after the toolbar,
                        // hint and progress bar.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The factory returns the remembered instance instead of building one,
                            // so it is the same WebView that survives recomposition and is
                            // destroyed in the effect.
                            AndroidView(
                                factory = { web },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // Drawn over the WebView with an opaque background, so the error page
                            // underneath is hidden.
                            if (failed) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(MaterialTheme.colorScheme.background),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    Text(
                                        if (catalog.isIconLibrary) {
                                            stringResource(R.string.online_icon_unavailable)
                                        } else {
                                            stringResource(R.string.online_cover_unavailable)
                                        },
                                    )
                                    // Retry clears the flag and reloads the current URL only if it
                                    // is still a catalog page. For example, a null URL or an
                                    // off-catalog URL reloads start instead.
                                    TextButton(
                                        onClick = {
                                            failed = false
                                            val current = web.url
                                            web.loadUrl(
                                                current
                                                    ?.takeIf(
                                                        OnlineCardCoverPolicy::isPage,
                                                    )
                                                    ?: start,
                                            )
                                        },
                                    ) {
                                        Text(stringResource(R.string.online_cover_retry))
                                    }
                                }
                            }
                        }
                    }
                    // Dims the whole dialog content at 92% opacity while a download is in
                    // progress.
                    if (downloading) {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background.copy(alpha = .92f),
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    if (catalog.isIconLibrary) {
                                        stringResource(R.string.online_icon_downloading)
                                    } else {
                                        stringResource(R.string.online_cover_downloading)
                                    },
                                    modifier = Modifier.padding(20.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Shown outside the full-screen Dialog but inside the provider. Dismissing it only clears
        // the flag, so the user can tap another image.
        if (downloadFailed) {
            AlertDialog(
                onDismissRequest = { downloadFailed = false },
                confirmButton = {
                    TextButton(onClick = { downloadFailed = false }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                title = {
                    Text(
                        if (catalog.isIconLibrary) {
                            stringResource(R.string.online_icon_download_failed)
                        } else {
                            stringResource(R.string.online_cover_download_failed)
                        },
                    )
                },
                text = {
                    Text(
                        if (catalog.isIconLibrary) {
                            stringResource(R.string.online_icon_check_connection)
                        } else {
                            stringResource(R.string.online_cover_check_connection)
                        },
                    )
                },
            )
        }
    }
}

// Downloads an original image from a catalog page, at most one at a time, and hands it to the caller.
internal fun startDownload(
    catalog: OnlineCardCoverCatalog,
    view: WebView,
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    selected: State<(ByteArray) -> Unit>,
    downloadFailed: MutableState<Boolean>,
    url: String,
) {
    // One download at a time: a second tap while one is running is ignored, and so is any URL that
    // isOriginal does not accept for this catalog.
    if (downloading.value ||
        !OnlineCardCoverPolicy.isOriginal(url, catalog)
    ) return
    val pageUrl = view.url
    // The page currently shown must itself be a catalog page; a null page URL is checked as an
    // empty string.
    if (!OnlineCardCoverPolicy.isPage(pageUrl.orEmpty())) return
    // Set before launch, on the calling thread, so a second call straight after this one already
    // sees it and returns.
    downloading.value = true
    scope.launch {
        try {
            val bytes = OnlineCardCoverPolicy.download(url, catalog)
            // If the scope was cancelled while the download ran, this throws and the bytes are not
            // delivered.
            ensureActive()
            selected.value(bytes)
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported to the user as a
            // failed download.
            throw error
        } catch (_: Exception) {
            // Any other exception lands here, whether from the download or from the onSelect
            // callback itself.
            downloadFailed.value = true
        } finally {
            // Runs on success, failure and cancellation alike, so the overlay always clears and
            // new downloads are possible.
            downloading.value = false
        }
    }
}
