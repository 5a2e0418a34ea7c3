package com.pridavio.monaura.screenshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.R
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas

@Composable
fun ScPage(
    title: String,
    close: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The canvas is applied before the insets so the background reaches under the system bars and
    // keyboard, while the content is padded clear of them.
    Column(
        Modifier
            .fillMaxSize()
            .financeAmbientCanvas()
            .safeDrawingPadding()
            .imePadding()
    ) {
        MonauraManagementTopAppBar(
            title = title,
            onBack = close,
            backDescription = stringResource(R.string.sc_back),
            actions = actions
        )
        // weight(1f) gives the body all the height left below the app bar. The content is spaced
        // by ScUi.gap.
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

@Composable fun ScError(reason: ScreenshotFailure?, retry: (() -> Unit)? = null) {
    // A null reason draws nothing. INVALID and SAVE share one message, and any other failure shows
    // the read-failed text.
    reason?.let {
        val message = when (it) {
            ScreenshotFailure.STORAGE -> R.string.sc_storage_failed
            ScreenshotFailure.QUOTA -> R.string.sc_quota_exhausted
            ScreenshotFailure.INVALID, ScreenshotFailure.SAVE -> R.string.sc_save_failed
            else -> R.string.sc_read_failed
        }
        Text(stringResource(message), color = MaterialTheme.colorScheme.error)
        // The button appears only when a retry callback is given.
        retry?.let { TextButton(it) { Text(stringResource(R.string.sc_done)) } }
    }
}

@Composable internal fun ScreenshotRoot(application: MonauraApplication, close: () -> Unit) {
    // rememberSaveable keeps the rules screen open across configuration changes.
    var showRules by rememberSaveable { mutableStateOf(false) }
    // Only while the rules are shown does back return to setup instead of reaching the caller's
    // back handling.
    androidx.activity.compose.BackHandler(enabled = showRules) { showRules = false }
    if (showRules) ScreenshotRules(application) { showRules = false } else {
        ScreenshotSetup(application, close) { showRules = true }
    }
}
