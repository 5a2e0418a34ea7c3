package com.pridavio.monaura.screenshot

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.R
import com.pridavio.monaura.core.designsystem.LocalProUi

/**
 * Setup of screenshot quick entry: consent, the accessibility service, the quick-settings tile,
 * background running, the free quota and a way to the keyword rules.
 */
@Composable
internal fun ScreenshotSetup(app: MonauraApplication, close: () -> Unit, openRules: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("screenshot_setup", Context.MODE_PRIVATE) }
    var consent by remember { mutableStateOf(preferences.getBoolean("consent", false)) }
    val connected by ScreenshotAccessibilityService.connectionState.collectAsState()
    var tileAdded by remember { mutableStateOf(false) }
    var settingsFailed by remember { mutableStateOf(false) }
    var remaining by remember { mutableStateOf<Int?>(null) }
    val proUi = LocalProUi.current
    LaunchedEffect(Unit) { remaining = runCatching { app.screenshotSaver.remaining() }.getOrNull() }
    fun open(intent: Intent) {
        settingsFailed = runCatching { context.startActivity(intent) }.isFailure
    }
    ScPage(stringResource(R.string.sc_title), close = close, actions = { IconButton(onClick = openRules, content = rulesIcon) }) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(ScreenshotGuideTokens.gap),
        ) {
            Text(stringResource(R.string.sc_intro_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.sc_intro_detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(R.string.sc_step_access), style = MaterialTheme.typography.titleMedium)
            Row(Modifier.heightIn(min = ScreenshotGuideTokens.touch), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(consent, { checked ->
                    // The service watches this key and turns itself off when consent is withdrawn.
                    preferences.edit().putBoolean("consent", checked).apply()
                    consent = checked
                    ScreenshotAccessibilityService.refresh()
                })
                Text(stringResource(R.string.sc_consent))
            }
            Text(stringResource(if (connected) R.string.sc_connected else R.string.sc_disconnected))
            Button(onClick = { open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }, enabled = consent) {
                Text(stringResource(if (connected) R.string.sc_manage_access else R.string.sc_open_access))
            }
            // Side-loaded apps may need "allow restricted settings" from the app info page first.
            OutlinedButton(
                onClick = { open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) },
                content = restrictedSettingsText,
            )
            Text(stringResource(R.string.sc_step_trigger), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.sc_tile_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (Build.VERSION.SDK_INT >= 33) {
                Button(onClick = {
                    context.getSystemService(StatusBarManager::class.java)?.requestAddTileService(
                        ComponentName(context, ScreenshotTileService::class.java),
                        context.getString(R.string.sc_tile_title),
                        Icon.createWithResource(context, R.drawable.ic_screenshot_entry),
                        context.mainExecutor,
                    ) { result -> tileAdded = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED || result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED }
                }, content = addTileText)
                if (tileAdded) Text(stringResource(R.string.sc_tile_added))
            } else {
                Text(stringResource(R.string.sc_tile_manual))
            }
            Text(stringResource(R.string.sc_background_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.sc_background_detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(onClick = { open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }, content = backgroundSettingsText)
            if (settingsFailed) Text(stringResource(R.string.sc_settings_unavailable), color = MaterialTheme.colorScheme.error)
            Text(stringResource(R.string.sc_usage_title), style = MaterialTheme.typography.titleMedium)
            if (proUi?.isPro != true) {
                Text(remaining?.let { "${stringResource(R.string.sc_usage_left)} $it" } ?: stringResource(R.string.sc_usage_unavailable))
                proUi?.let { TextButton(onClick = it.open, content = upgradeText) }
            }
            TextButton(onClick = openRules, content = rulesShortText)
        }
    }
}
