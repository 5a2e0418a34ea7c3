/*
 * Hosts the screenshot feature in a secure window, behind a device-credential gate when the app
 * lock is on. The screen then shows either the paywall or the setup and rules screens. onCreate
 * reads the lock setting, seeds the authenticated flag from saved state, and builds a Compose tree
 * that branches on that flag. onResume, onStop and onSaveInstanceState keep the flag in step with
 * the lock setting and the lifecycle, and the unlock launcher sets it from the credential prompt's
 * result. Once unlocked, ProUi is provided so any child can open the paywall, and ScreenshotRoot
 * switches between setup and rules.
 */
package com.pridavio.monaura.screenshot

import android.app.KeyguardManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.R
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.MonauraTheme
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import com.pridavio.monaura.feature.settings.ProPaywallRoute

/**
 * Builds a full-screen page with a top bar whose back action calls close. Below it, a column takes
 * all height the bar leaves (weight 1f), with horizontal inset and gap spacing between children.
 * Padding for system bars and the keyboard keeps the content clear of both.
 */
@Composable
fun ScPage(
    title: String,
    close: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .financeAmbientCanvas()
            .safeDrawingPadding()
            .imePadding()
    ) {
        MonauraManagementTopAppBar(
            title = title,
            navigateBack = close,
            backDescription = stringResource(R.string.sc_back),
            actions = actions
        )
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = ScUi.inset),
            verticalArrangement = Arrangement.spacedBy(ScUi.gap),
            content = content
        )
    }
}

/**
 * Shows nothing when reason is null. Otherwise it maps the failure to a message, with INVALID and
 * SAVE sharing the save-failed text and any other value getting the read-failed text. The button
 * appears only when retry is given.
 */
@Composable internal fun ScError(reason: ScreenshotFailure?, retry: (() -> Unit)? = null) {
    reason?.let {
        val message = when (it) {
            ScreenshotFailure.STORAGE -> R.string.sc_storage_failed
            ScreenshotFailure.QUOTA -> R.string.sc_quota_exhausted
            ScreenshotFailure.INVALID, ScreenshotFailure.SAVE -> R.string.sc_save_failed
            else -> R.string.sc_read_failed
        }
        Text(stringResource(message), color = MaterialTheme.colorScheme.error)
        retry?.let { TextButton(it) { Text(stringResource(R.string.sc_done)) } }
    }
}

@Composable internal fun ScreenshotRoot(application: MonauraApplication, close: () -> Unit) {
    // rememberSaveable keeps this choice across recreation, so a rotation stays on the rules
    // screen.
    var showRules by rememberSaveable { mutableStateOf(false) }
    // Back is intercepted only while rules are shown and returns to setup; otherwise it reaches
    // the activity's own handling.
    androidx.activity.compose.BackHandler(enabled = showRules) { showRules = false }
    if (showRules) ScreenshotRules(application) { showRules = false } else {
        ScreenshotSetup(application, close) { showRules = true }
    }
}

class ScreenshotActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so flipping it recomposes the content between the unlock prompt and
     * the feature.
     */
    private var authenticated by mutableStateOf(false)
    /**
     * Last seen app-lock setting, compared in onResume to detect the lock being turned on while
     * this activity lived.
     */
    private var lockWasEnabled = false
    /**
     * Registered during construction, before the activity starts; any result other than RESULT_OK,
     * including a cancel, leaves the screen locked.
     */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        authenticated = it.resultCode == RESULT_OK
    }

    private val app get() = application as MonauraApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Without the lock the screen opens unlocked; with it, only a saved true flag skips the
        // prompt, and that flag is written only across configuration changes.
        lockWasEnabled = app.personalizationRepository.load().appLockEnabled
        authenticated = !lockWasEnabled ||
            savedInstanceState?.getBoolean(KEY_AUTHENTICATED) == true
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        app.purchases.refresh()
        setContent {
            // Loaded inside setContent, so theme mode and accent are read again whenever this
            // lambda recomposes.
            val appState = app.personalizationRepository.load()
            val purchaseState by app.purchases.state.collectAsState()
            MonauraTheme(appState.themeMode, appState.accentPreset) {
                val dark = MonauraSemanticColors.isDark
                // SideEffect runs after each successful composition, so bar icon contrast follows
                // the current theme: a dark theme gets light icons.
                SideEffect {
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
                // Created outside the branch so the feature's saved state under its key survives
                // while the unlock prompt temporarily replaces it.
                val hostState = rememberSaveableStateHolder()
                if (!authenticated) {
                    // While locked, back finishes the activity instead of revealing the feature.
                    BackHandler { finish() }
                    ScPage(stringResource(R.string.sc_title), close = ::finish) {
                        // The intent is null when the keyguard service is missing or no secure
                        // lock is set, and then the tap does nothing.
                        Button(
                            onClick = {
                                getSystemService(KeyguardManager::class.java)
                                    ?.createConfirmDeviceCredentialIntent(
                                        getString(R.string.sc_title),
                                        getString(R.string.sc_unlock_first),
                                    )
                                    ?.let(unlock::launch)
                            },
                        ) { Text(stringResource(R.string.sc_next)) }
                    }
                } else {
                    hostState.SaveableStateProvider("screenshot-content") {
                        // Saved inside the provider, so an open paywall is restored together with
                        // the rest of the feature state.
                        val showPaywall = rememberSaveable { mutableStateOf(false) }
                        // Descendants reading LocalProUi see the current membership and can
                        // request the paywall through the callback.
                        CompositionLocalProvider(
                            LocalProUi provides ProUi(
                                purchaseState.membership,
                            ) { showPaywall.value = true },
                        ) {
                            // The paywall replaces the screenshot screens entirely; its close
                            // callback clears the flag to go back.
                            if (showPaywall.value) ProPaywallRoute(
                                purchaseState,
                                { showPaywall.value = false },
                                { app.purchases.purchase(this, it) },
                                app.purchases::restore,
                                { app.purchases.refresh(true) },
                                { app.purchases.manage(this) },
                                { app.purchases.redeem(this) },
                                app.purchases::clearMessage,
                                app.purchases::submitCode,
                                app.purchases::confirmCodeMove,
                                app.purchases::dismissCodeRedemption,
                            )
                            else ScreenshotRoot(app, ::finish)
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the lock again each time the screen returns. Turning it on since the last check
     * forces a new unlock, and turning it off unlocks at once.
     */
    override fun onResume() {
        super.onResume()
        ScreenshotServiceRuntime.ensure(this)
        val enabled = app.personalizationRepository.load().appLockEnabled
        if (enabled && !lockWasEnabled) authenticated = false
        if (!enabled) authenticated = true
        lockWasEnabled = enabled
        app.purchases.refresh()
    }

    /**
     * Any save that is not a configuration change, such as before process death, stores false, so
     * a restored activity with the lock on starts locked.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a configuration change carries the unlocked session into the new instance.
        outState.putBoolean(KEY_AUTHENTICATED, authenticated && isChangingConfigurations)
    }

    private companion object {
        /**
         * Bundle key shared by the read in onCreate and the write in onSaveInstanceState.
         */
        const val KEY_AUTHENTICATED = "screenshot_authenticated"
    }

    /**
     * The configuration-change test matches onSaveInstanceState, so a rotation keeps the session
     * while any other stop relocks it.
     */
    override fun onStop() {
        super.onStop()
        // With the app lock on, leaving the screen requires unlocking again.
        if (!isChangingConfigurations &&
            app.personalizationRepository.load().appLockEnabled
        ) authenticated = false
    }
}
