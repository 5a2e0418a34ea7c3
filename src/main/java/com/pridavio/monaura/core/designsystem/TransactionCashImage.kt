/*
 * Renders transaction amounts as cached bitmaps in a fixed 120 by 50 dp box, with settings read
 * from a composition local, and lets a list wait until its first page of images is prepared. Both
 * composables build the same ListCashRenderer.Key from the absolute, trailing-zero-stripped
 * amount, the code, the density clamped to 1–3, and the environment's revision and pro flag, so
 * the readiness check and each row hit the same cache entries. Rows fall back through several
 * images while loading and release them when scrolled out of view.
 */
package com.pridavio.monaura.core.designsystem

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onVisibilityChanged
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

val LocalTransactionCash = compositionLocalOf { TransactionCashEnvironment(null) }

@Composable
fun rememberTransactionCashFirstPageReady(
    amounts: List<Pair<BigDecimal, String>>,
    enabled: Boolean = true
): Boolean {
    val environment = LocalTransactionCash.current
    val context = androidx.compose.ui.platform.LocalContext.current.applicationContext
    val density = androidx.compose.ui.platform.LocalDensity.current.density.coerceIn(1f, 3f)
    // Only the first 50 amounts form the first page; for example 12.500 and -12.5 both become
    // "12.5" and give equal keys.
    val keys = amounts.take(50).map { (amount, code) ->
        ListCashRenderer.Key(
            amount.abs().stripTrailingZeros().toPlainString(),
            code,
            density,
            environment.revision,
            environment.pro
        )
    }
    val repository = environment.repository
    var published by remember(repository) { mutableStateOf(false) }
    var prepared by remember(repository) { mutableStateOf<List<ListCashRenderer.Key>?>(null) }
    // Without waiting, this is true when either flag is off or there are no keys; otherwise it
    // waits until prepared equals the current key list.
    val ready = published || !enabled || !environment.enabled || keys.isEmpty() || prepared == keys
    // A new repository also resets published and prepared, because both are remembered against it.
    LaunchedEffect(keys, enabled, environment.enabled, repository) {
        if (!published && enabled && environment.enabled && keys.isNotEmpty()) {
            ListCashRenderer.prepare(context, keys, repository)
            prepared = keys
        }
    }
    // Once the first page has been reported ready it stays ready.
    SideEffect {
        // Requiring keys keeps an empty list from latching the flag before real amounts arrive.
        if (ready && keys.isNotEmpty()) published = true
    }
    return ready
}

@Composable
fun TransactionCashImage(amount: BigDecimal, code: String) {
    val environment = LocalTransactionCash.current
    val context = androidx.compose.ui.platform.LocalContext.current.applicationContext
    val density = androidx.compose.ui.platform.LocalDensity.current.density.coerceIn(1f, 3f)
    // Null means visibility is not yet reported; only true starts a fetch.
    var visible by remember { mutableStateOf<Boolean?>(null) }
    val key = remember(amount, code, density, environment) {
        ListCashRenderer.Key(
            amount.abs().stripTrailingZeros().toPlainString(),
            code,
            density,
            environment.revision,
            environment.pro
        )
    }
    val repository = environment.repository
    var cachedImage by remember(key, repository) {
        mutableStateOf(ListCashRenderer.cachedImage(key, repository))
    }
    // When pro changes, this key stays equal, so the remembered non-pro bitmap survives as a
    // placeholder.
    val freeKey = key.copy(pro = false)
    var freeImageOfThisRow by remember(freeKey, repository) {
        mutableStateOf(ListCashRenderer.cachedImage(freeKey, repository))
    }
    // Fallback order is the exact cached image, then displayImage, then this row's last non-pro
    // bitmap; hidden rows show nothing.
    val image: Bitmap? = if (visible == false) null else cachedImage
        ?: ListCashRenderer.displayImage(key, repository)
        ?: freeImageOfThisRow
    SideEffect {
        if (visible == false) {
            freeImageOfThisRow = null
        } else if (!key.pro && cachedImage != null) {
            freeImageOfThisRow = cachedImage
        }
    }
    LaunchedEffect(key, repository, visible) {
        if (visible == false) {
            cachedImage = null
        } else if (visible == true && cachedImage == null) {
            cachedImage = ListCashRenderer.image(context, key, repository)
        }
    }
    Box(
        Modifier
            .size(120.dp, 50.dp)
            .clearAndSetSemantics {}
            .onVisibilityChanged(minDurationMs = 0L, minFractionVisible = 0.01f) { visible = it },
        contentAlignment = Alignment.TopStart
    ) {
        image?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(120.dp, 50.dp)
            )
        }
    }
}

fun transactionCashStatistics() = ListCashRenderer.statistics()
