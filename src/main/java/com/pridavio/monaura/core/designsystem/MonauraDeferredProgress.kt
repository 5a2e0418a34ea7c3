/*
 * Holds back a loading spinner until loading has stayed active for the shared feedback delay, so
 * brief loads show nothing. rememberMonauraDelayedLoading supplies the gate, and
 * MonauraDeferredProgress uses it while always reserving the spinner's space.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** 統一延遲後才出現的進度與中性載入反饋；避免快速資料讓 UI 閃爍。 */
@Composable
fun rememberMonauraDelayedLoading(active: Boolean): Boolean {
    // Keyed on active, so each change recreates the flag as false, and a new load must wait the
    // full delay again.
    val delayed = remember(active) { mutableStateOf(false) }
    // Restarts when active changes; if active turns false before the delay ends, the coroutine is
    // cancelled and the flag stays false.
    LaunchedEffect(active) {
        if (active) {
            delay(MonauraLoadingTokens.feedbackDelayMillis)
            delayed.value = true
        }
    }
    // Example: active becomes true at 0 ms; this returns false until 200 ms, then true, while a
    // 150 ms load never shows anything.
    return active && delayed.value
}

@Composable
fun MonauraDeferredProgress(
    active: Boolean = true,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    val visible = rememberMonauraDelayedLoading(active)
    // The Box keeps its size while the indicator is hidden, so the layout does not shift when it
    // appears.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        if (visible) {
            CircularProgressIndicator(
                modifier = Modifier.size(size),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
