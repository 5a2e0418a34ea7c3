package com.pridavio.monaura

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.pridavio.monaura.screenshot.ScreenshotEntryRequest
import com.pridavio.monaura.screenshot.ScreenshotNavigation

/**
 * The app's one window: the home screen, with every other screen stacked above it as a
 * [MainNavigationLayer], opened from the home screen, links, reminders, widgets and screenshots.
 */
class MainActivity : ComponentActivity() {
    private val locked = mutableStateOf(false)
    val appLocked: State<Boolean> get() = locked

    /** A link waiting until the app can show it; handleExternalNavigation clears it. */
    val pendingNavigationUri: MutableState<String?> = mutableStateOf(null)

    /** A screenshot draft waiting for the entry editor; consumePendingScreenshot clears it. */
    val pendingScreenshot: MutableState<ScreenshotEntryRequest?> = mutableStateOf(null)

    private val app get() = application as MonauraApplication
    private lateinit var snapshotProtection: PrivacySnapshotProtection

    /** Registered as a field: result launchers must be registered before the activity starts. */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any result but RESULT_OK, a cancelled prompt too, keeps the app locked.
        if (it.resultCode == RESULT_OK) locked.value = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        snapshotProtection = PrivacySnapshotProtection(this)
        // A recreated window keeps its lock; a new one starts locked while the app lock is on.
        locked.value = savedInstanceState?.getBoolean(LOCKED_KEY)
            ?: app.personalizationRepository.load().appLockEnabled
        if (savedInstanceState == null) receive(intent)
        setContent { MainShell(this, app) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent) {
        externalNavigationUri(intent)?.let { pendingNavigationUri.value = it }
        ScreenshotNavigation.receive(intent)?.let { pendingScreenshot.value = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(LOCKED_KEY, locked.value)
    }

    override fun onResume() {
        super.onResume()
        snapshotProtection.onResume()
    }

    override fun onPause() {
        snapshotProtection.onPause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        snapshotProtection.onWindowFocusChanged()
    }

    override fun onStop() {
        super.onStop()
        // Rotation keeps the session; leaving the app with the lock on asks for an unlock again.
        if (!isChangingConfigurations && app.personalizationRepository.load().appLockEnabled) {
            locked.value = true
        }
    }

    override fun onDestroy() {
        snapshotProtection.dispose()
        super.onDestroy()
    }

    internal fun configurePrivacy(enabled: Boolean) = snapshotProtection.configure(enabled)

    /** Without a device credential there is nothing to unlock with. */
    internal fun canAuthenticate(): Boolean =
        getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    fun requestAppUnlock() {
        // Null when no device credential is set: then nothing is launched and the app stays locked.
        getSystemService(KeyguardManager::class.java)
            ?.createConfirmDeviceCredentialIntent(
                getString(R.string.app_lock_locked_title),
                getString(R.string.app_lock_locked_detail),
            )
            ?.let(unlock::launch)
    }

    fun openLanguageSettings() {
        startActivity(languageSettingsIntent(packageName))
    }

    private companion object {
        const val LOCKED_KEY = "app_locked"
    }
}
