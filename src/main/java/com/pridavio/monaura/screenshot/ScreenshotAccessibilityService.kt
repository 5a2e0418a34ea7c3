/*
 * Tracks which application window is in front and, on request from a tile or a shade-dismissing
 * action, screenshots that window and hands the frame to recognition. Window events keep windowId,
 * packageNameAtEvent and lastExternalWindowId current. prepareTileCapture copies the last external
 * window into pendingTileWindowId, and captureAfterShade then polls until no system window is
 * active before calling capture. capture checks consent, API level, keyguard and own windows,
 * holds busy while it screenshots, saves a draft and runs recognition, and each of its exits
 * except a lost busy race ends in finishTileCapture, which runs the stored completion. A
 * connection counter, bumped on connect, unbind and destroy, makes late callbacks from an older
 * connection drop their results, and the companion exposes the live instance through a weak
 * reference.
 */
package com.pridavio.monaura.screenshot

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.Notification
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Toast
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.R
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenshotAccessibilityService : AccessibilityService() {
    /**
     * Generation counter. Each capture copies it, and any callback that finds a different value
     * discards its work.
     */
    private var connection = 0
    /**
     * Replaced on every connect because a cancelled scope cannot launch new coroutines.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set by compareAndSet in capture and cleared when the result is handled or failed, so two
     * screenshots never overlap.
     */
    private val busy = AtomicBoolean(false)
    private var windowId = -1
    private var packageNameAtEvent = ""
    /**
     * Id of the latest foreground application window that is not this app's own. A tile capture
     * aims at this window.
     */
    private var lastExternalWindowId: Int? = null
    /**
     * Snapshot of lastExternalWindowId taken by prepareTileCapture. While it is set, this app's
     * own window coming forward does not clear lastExternalWindowId.
     */
    private var pendingTileWindowId: Int? = null
    private var tileRequest: Job? = null
    /**
     * Caller's callback, held until finishTileCapture runs it exactly once.
     */
    private var tileCompletion: (() -> Unit)? = null
    /**
     * Insertion-ordered cache of window id to package, filled from window-state events.
     * windowPackage falls back to it when the root node cannot be read.
     */
    private val windowPackages = LinkedHashMap<Int, String>()
    private val preferences by lazy { getSharedPreferences("screenshot_setup", MODE_PRIVATE) }
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "consent") {
            // Posting defers the consent re-check to the main looper instead of running it inside
            // the change callback.
            Handler(Looper.getMainLooper()).post { refreshAuthorization() }
        }
    }

    /**
     * On Android 14 and later the special-use foreground type must be given explicitly. Earlier
     * versions use the two-argument form.
     */
    internal fun showRuntimeNotification(id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            return
        }
        startForeground(id, notification)
    }

    override fun onCreate() {
        super.onCreate()
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Returns START_STICKY only when the runtime is enabled and the foreground notification
     * started. Otherwise the service stops itself and asks not to be restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ScreenshotServiceRuntime.enabled(this)) {
            ScreenshotServiceRuntime.stop(this)
            return START_NOT_STICKY
        }
        try {
            ScreenshotServiceRuntime.foreground(this)
        } catch (exception: Exception) {
            Log.w("ScreenshotEntry", "Foreground screenshot notification could not start", exception)
            ScreenshotServiceRuntime.stop(this)
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Starts a new generation, so work launched under the previous binding is cancelled or
     * ignored. The instance is registered as active and the window state is refreshed before
     * consent is checked. Without consent the service disables itself.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        connection++
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        busy.set(false)
        active = WeakReference(this)
        updateForegroundWindow()
        val enabled = getSharedPreferences("screenshot_setup", MODE_PRIVATE)
            .getBoolean("consent", false)
        if (!enabled) {
            disableSelf()
            return
        }
        ScreenshotServiceRuntime.ensure(this)
        connectionState.value = true
        ScreenshotTileService.refresh(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED
        ) return
        // Only window additions, removals and activation/focus changes matter here.
        if (Build.VERSION.SDK_INT >= 28 &&
            event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED &&
            (event.windowChanges and (
                AccessibilityEvent.WINDOWS_CHANGE_ADDED or
                    AccessibilityEvent.WINDOWS_CHANGE_REMOVED or
                    AccessibilityEvent.WINDOWS_CHANGE_ACTIVE or
                    AccessibilityEvent.WINDOWS_CHANGE_FOCUSED
            )) == 0
        ) return
        // Only window-state events carry a package for a concrete window, so only those feed the
        // cache.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.windowId >= 0
        ) {
            event.packageName?.toString()?.let { eventPackage: String ->
                windowPackages[event.windowId] = eventPackage
                // Evicts in insertion order. Storing a 65th id removes the first id ever stored,
                // even if that window was updated later, because re-putting a key keeps its
                // position.
                while (windowPackages.size > 64) {
                    windowPackages.remove(windowPackages.keys.first())
                }
            }
        }
        updateForegroundWindow()
    }

    /**
     * Records the active or focused application window. When it is one of this app's own windows,
     * packageNameAtEvent becomes this package. With no window, windowId becomes -1 and
     * packageNameAtEvent becomes empty.
     */
    private fun updateForegroundWindow() {
        val window = applicationWindow()
        packageNameAtEvent = if (window.ownWindow()) {
            packageName
        } else {
            window.windowPackage().orEmpty()
        }
        windowId = window?.id ?: -1
        // A null window leaves lastExternalWindowId unchanged. An external window, say id 17,
        // stores 17. This app's window clears it only when no tile capture is pending.
        when {
            window == null -> return
            !window.ownWindow() -> lastExternalWindowId = window.id
            pendingTileWindowId == null -> lastExternalWindowId = null
        }
    }

    /**
     * Prefers the live root node's package. Any exception while reading it yields null, and the
     * cache is then consulted. A null receiver gives null.
     */
    private fun AccessibilityWindowInfo?.windowPackage(): String? = runCatching {
        this?.root?.packageName?.toString()
    }.getOrNull() ?: this?.let { windowPackages[it.id] }

    /**
     * A window counts as this app's when its package matches or its title equals the app name
     * string.
     */
    private fun AccessibilityWindowInfo?.ownWindow(): Boolean {
        if (this == null) return false
        if (windowPackage() == packageName) return true
        return title?.toString() == getString(R.string.app_name)
    }

    override fun onInterrupt() = Unit

    /**
     * Mirrors onDestroy: it invalidates the generation, releases the busy flag, runs any pending
     * completion and clears the active reference only if it still points here.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        connection++
        scope.cancel()
        busy.set(false)
        finishTileCapture()
        if (active?.get() === this) {
            active = null
            connectionState.value = false
            ScreenshotTileService.refresh(this)
        }
        if (!ScreenshotServiceRuntime.enabled(this)) ScreenshotServiceRuntime.stop(this)
        return super.onUnbind(intent)
    }

    /**
     * Failures reading the window list, for example when it is unavailable, are turned into null.
     */
    private fun applicationWindow(): AccessibilityWindowInfo? = runCatching {
        windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && (it.isActive || it.isFocused) }
    }.getOrNull()

    override fun onDestroy() {
        connection++
        scope.cancel()
        finishTileCapture()
        if (active?.get() === this) {
            active = null
            connectionState.value = false
            ScreenshotTileService.refresh(this)
        }
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * The completion is cleared before it is invoked, so a re-entrant call cannot run it twice.
     * lastExternalWindowId is dropped only when this app's own window is in front.
     */
    private fun finishTileCapture() {
        val completion = tileCompletion
        tileCompletion = null
        pendingTileWindowId = null
        if (applicationWindow().ownWindow()) lastExternalWindowId = null
        completion?.invoke()
    }

    /**
     * Refuses while a capture or tile request is running. It returns true only when an external
     * window was seen, because captureFromTile needs that snapshot.
     */
    private fun prepareTileCapture(): Boolean {
        if (busy.get() || tileRequest?.isActive == true) return false
        updateForegroundWindow()
        pendingTileWindowId = lastExternalWindowId
        return pendingTileWindowId != null
    }

    /**
     * Returns null while any system window, such as the notification shade, is active or focused.
     * Otherwise it returns the first external application window, preferring one that is active or
     * focused.
     */
    private fun tileSourceWindow(): AccessibilityWindowInfo? = runCatching {
        if (windows.any {
                it.type == AccessibilityWindowInfo.TYPE_SYSTEM && (it.isActive || it.isFocused)
            }
        ) return@runCatching null
        val candidates = windows.filter {
            it.type == AccessibilityWindowInfo.TYPE_APPLICATION && !it.ownWindow()
        }
        candidates.firstOrNull { it.isActive || it.isFocused } ?: candidates.firstOrNull()
    }.getOrNull()

    /**
     * The first wait is 180 ms on Android 14 and later, 400 ms otherwise. Up to 20 polls then
     * follow 50 ms apart, so the failure toast comes after about 1.4 s or 1.18 s.
     */
    private fun captureAfterShade(
        complete: () -> Unit,
        requireLiveSource: Boolean = false,
    ) {
        // A request that cannot start still calls complete, so the caller is never left waiting.
        if (tileRequest?.isActive == true || busy.get()) {
            complete()
            return
        }
        tileCompletion = complete
        tileRequest = scope.launch {
            delay(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) 180L else 400L)
            repeat(20) {
                val source = tileSourceWindow()
                val sourcePackage = source.windowPackage()
                val shadeOpen = runCatching {
                    windows.any {
                        it.type == AccessibilityWindowInfo.TYPE_SYSTEM &&
                            (it.isActive || it.isFocused)
                    }
                }.getOrDefault(true)
                // Retries while the shade is open, while the tile path has lost its snapshot, or
                // while the source window belongs to the system UI package.
                if (shadeOpen ||
                    (!requireLiveSource && pendingTileWindowId == null) ||
                    sourcePackage == "com.android.systemui"
                ) {
                    delay(50L)
                    return@repeat
                }
                // The tile path captures using the saved window id, even when the source window
                // could not be found.
                if (!requireLiveSource) {
                    capture(source, pendingTileWindowId)
                    return@launch
                }
                // The shade-dismiss path has no snapshot. It needs a live active or focused
                // external window and captures by that window's id.
                if (source != null && (source.isActive || source.isFocused)) {
                    capture(source, source.id)
                    return@launch
                }
                delay(50L)
            }
            // All 20 polls have failed.
            toast(R.string.sc_capture_failed)
            finishTileCapture()
        }
    }

    private fun capture(source: AccessibilityWindowInfo?, capturedWindowId: Int?) {
        val startedRealtime = SystemClock.elapsedRealtime()
        if (!consented()) {
            refreshAuthorization()
            finishTileCapture()
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast(R.string.sc_unsupported); finishTileCapture(); return
        }
        if (getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true) {
            toast(R.string.sc_unlock_first); finishTileCapture(); return
        }
        // When the package is unknown and no id was given, the package seen at the last window
        // event is used. If that was this app, the capture stops. With an id present, an empty
        // string lets the capture continue.
        val sourcePackage = source.windowPackage()
            ?: if (capturedWindowId == null) packageNameAtEvent else ""
        if (sourcePackage == packageName || source.ownWindow()) { finishTileCapture(); return }
        // Only one caller wins the flag. The loser returns here without touching the completion.
        if (!busy.compareAndSet(false, true)) return

        // Precedence is explicit id, then the source window's id, then the last foreground id,
        // which may be -1.
        val targetWindowId = capturedWindowId ?: source?.id ?: windowId
        // Text is collected before the screenshot, so the hints describe the window as it was when
        // the request was made.
        val preparedHints = visibleScriptHints(source?.root)
        val requestConnection = connection
        val capture = Runnable {
            // The runnable may run 120 ms later, after an unbind or reconnect, so it checks the
            // generation again.
            if (!scope.isActive || connection != requestConnection) return@Runnable
            val callback = object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    // A stale result still owns the hardware buffer, which must be closed.
                    if (connection != requestConnection || !scope.isActive) {
                        result.hardwareBuffer.close(); return
                    }
                    // The copy to ARGB_8888 gives a software bitmap that does not depend on the
                    // hardware buffer, which is closed in every case by the finally block.
                    val bitmap = try {
                        Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
                            ?.copy(Bitmap.Config.ARGB_8888, false)
                    } catch (exception: Exception) {
                        Log.w("ScreenshotEntry", "Cannot read captured frame", exception)
                        null
                    } finally {
                        result.hardwareBuffer.close()
                    }
                    if (bitmap == null) {
                        failed(R.string.sc_capture_failed); return
                    }
                    if (!scope.isActive) { bitmap.recycle(); return }
                    // UNDISPATCHED runs on the callback's thread until the first suspension, so
                    // the draft is begun without waiting for the next frame.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        try {
                        val app = application as MonauraApplication
                        val draft = ScreenshotRecognition.begin()
                        try {
                            // The draft is saved on the IO dispatcher before navigation, so the
                            // screen that opens can load it.
                            withContext(Dispatchers.IO) { app.screenshotStore.saveDraft(draft) }
                            try {
                                ScreenshotNavigation.open(
                                    this@ScreenshotAccessibilityService,
                                    draft.id,
                                    startedRealtime,
                                )
                            } catch (exception: Throwable) {
                                // The draft stays saved even if the screen cannot be opened.
                                Log.w("ScreenshotEntry", "Entry launch blocked; pending draft retained", exception)
                            }
                            // If no confirmation screen has reported this draft within 1.2 s, the
                            // user is told recognition continues in the background.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (connection == requestConnection && scope.isActive &&
                                    lastPresentedDraft != draft.id
                                ) {
                                    toast(R.string.sc_background_pending)
                                }
                            }, 1_200L)
                            ScreenshotRecognition.run(app, bitmap, draft, preparedHints)
                        } finally {
                            // Runs whether recognition succeeds or throws.
                            ScreenshotRecognition.abandon(draft.id)
                        }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (error: Exception) {
                            Log.w("ScreenshotEntry", "Screenshot recognition failed", error)
                            toast(R.string.sc_read_failed)
                        } finally {
                            bitmap.recycle()
                            // A newer connection has already reset busy, so only the same
                            // generation releases it and completes.
                            if (connection == requestConnection) { busy.set(false); finishTileCapture() }
                        }
                    }
                }

                override fun onFailure(errorCode: Int) {
                    if (connection != requestConnection) return
                    Log.w("ScreenshotEntry", "Screenshot failed: $errorCode")
                    // A secure window gets its own message. Every other error code is reported as
                    // a generic failure.
                    failed(if (errorCode == ERROR_TAKE_SCREENSHOT_SECURE_WINDOW) {
                        R.string.sc_protected
                    } else {
                        R.string.sc_capture_failed
                    })
                }
            }
            // Captures a single window on Android 14 and later when a valid id exists. Otherwise
            // the whole default display is captured.
            try {
                // Capture only the source window where the platform allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    targetWindowId >= 0
                ) {
                    takeScreenshotOfWindow(targetWindowId, mainExecutor, callback)
                } else {
                    takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, callback)
                }
            } catch (_: Exception) {
                failed(R.string.sc_capture_failed)
            }
        }
        // A single-window capture runs at once. A full-display capture waits 120 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && targetWindowId >= 0) {
            capture.run()
        } else {
            Handler(Looper.getMainLooper()).postDelayed(capture, 120L)
        }
    }

    /**
     * Breadth-first walk that dequeues at most 80 nodes, enqueues up to 30 children each and stops
     * at 4,000 characters. Invisible nodes are skipped together with their subtrees. One append
     * can pass the limit, so the result is cut to 4,000.
     */
    private fun visibleScriptHints(root: AccessibilityNodeInfo?): String {
        if (root == null) return ""
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { add(root) }
        val output = StringBuilder()
        var visited = 0
        while (queue.isNotEmpty() && visited++ < 80 && output.length < 4_000) {
            val node = queue.removeFirst()
            if (!node.isVisibleToUser) continue
            node.text?.let { output.append(it).append(' ') }
            node.contentDescription?.let { output.append(it).append(' ') }
            for (index in 0 until node.childCount.coerceAtMost(30)) {
                node.getChild(index)?.let(queue::add)
            }
        }
        return output.take(4_000).toString()
    }

    /**
     * Releases busy before the toast and completion, so the next request is not refused.
     */
    private fun failed(message: Int) {
        busy.set(false)
        toast(message)
        finishTileCapture()
    }

    private fun toast(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun consented(): Boolean {
        return getSharedPreferences("screenshot_setup", MODE_PRIVATE).getBoolean("consent", false)
    }

    /**
     * Without consent the service clears its active registration, stops the runtime and disables
     * itself. The tile is refreshed in both cases.
     */
    internal fun refreshAuthorization() {
        if (!consented()) {
            if (active?.get() === this) {
                active = null
                connectionState.value = false
            }
            ScreenshotServiceRuntime.stop(this)
            disableSelf()
        }
        ScreenshotTileService.refresh(this)
    }

    companion object {
        /**
         * Weak reference, so the static field does not keep a destroyed service alive. Identity
         * checks make sure only the owning instance clears it.
         */
        private var active: WeakReference<ScreenshotAccessibilityService>? = null
        internal val connectionState = MutableStateFlow(false)

        internal val connected: Boolean
            get() = active?.get() != null

        /**
         * True while a screenshot holds busy or a tile request is still polling.
         */
        internal val capturing: Boolean
            get() = active?.get()?.let {
                it.busy.get() || it.tileRequest?.isActive == true
            } ?: false

        internal fun refresh() {
            active?.get()?.refreshAuthorization()
        }

        /**
         * Returns true only when the capture actually started, which requires consent, an enabled
         * runtime and a snapshot from prepareTileCapture. When it returns false, complete is not
         * called.
         */
        internal fun captureFromTile(complete: () -> Unit): Boolean = active?.get()
            ?.takeIf { it.consented() && ScreenshotServiceRuntime.enabled(it) && it.pendingTileWindowId != null }
            ?.also { it.captureAfterShade(complete) } != null

        internal fun prepareTileCapture(): Boolean = active?.get()
            ?.takeIf { it.consented() && ScreenshotServiceRuntime.enabled(it) }
            ?.prepareTileCapture() == true

        /**
         * Needs Android 12 or later for the dismiss-shade global action. No completion is passed,
         * so the shade path relies on polling for a live window.
         */
        internal fun captureDismissingShade(): Boolean {
            val service = active?.get() ?: return false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                !service.consented() ||
                !ScreenshotServiceRuntime.enabled(service) ||
                capturing
            ) return false
            if (!service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)) {
                return false
            }
            service.captureAfterShade({}, requireLiveSource = true)
            return true
        }

        /**
         * Written by confirmationPresented and read by the 1.2 s background-pending check.
         */
        private var lastPresentedDraft: String? = null

        internal fun confirmationPresented(id: String) {
            lastPresentedDraft = id
        }
    }
}
