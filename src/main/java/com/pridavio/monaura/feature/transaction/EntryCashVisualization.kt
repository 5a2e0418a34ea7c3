/*
 * Renders a transaction amount either as a banknote stack or as a per-denomination currency
 * breakdown, and can capture that rendering offscreen as a bitmap. EntryCashSnapshot first loads
 * artwork in a produceState coroutine. It then composes EntryCashVisualization in snapshot mode
 * inside a fixed-size box whose drawing is recorded into a graphics layer. Denomination images
 * reach the breakdown through LocalCashSnapshotArtwork, keyed by denomination id, while stack
 * artwork is passed as a parameter. A deferred that completes on the first draw gates the capture,
 * so the bitmap is read only after the layer has been recorded.
 */
package com.pridavio.monaura.feature.transaction

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.loadCurrencyArtworkBitmap
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.feature.transaction.banknote.BanknoteStackArtwork
import com.pridavio.monaura.feature.transaction.banknote.BanknoteStackCurrency
import com.pridavio.monaura.feature.transaction.banknote.BanknoteStackEntry
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Null outside a snapshot; EntryCashSnapshot provides a map from denomination id to preloaded
 * bitmap. Being static, providing a new map recomposes the whole subtree instead of tracking
 * individual reads.
 */
val LocalCashSnapshotArtwork = staticCompositionLocalOf<Map<String, Bitmap>?> {
    null
}

/** Draws the amount as a banknote stack or a currency breakdown, or the placeholder when it is not positive. */
@Composable
internal fun EntryCashVisualization(
    amountText: String,
    currency: CurrencyCode,
    effect: EntryCashEffect,
    repository: CustomCurrencyRepository,
    soundEnabled: Boolean = false,
    modifier: Modifier = Modifier,
    snapshot: Boolean = false,
    snapshotArtwork: BanknoteStackArtwork? = null,
    placeholder: @Composable () -> Unit = {},
) {
    // Unparseable or empty text becomes zero, which sends the breakdown path to the placeholder.
    val amount = TransactionAmountExpression.evaluateOrNull(amountText) ?: BigDecimal.ZERO
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The stack branch receives the raw text and its own evaluator, so it is not subject to
        // the positive-amount check below.
        if (effect == EntryCashEffect.BANKNOTE_STACK) {
            BanknoteStackEntry(
                amountText = amountText,
                currency = currency,
                repository = repository,
                soundEnabled = soundEnabled && !snapshot,
                evaluate = TransactionAmountExpression::evaluateOrNull,
                modifier = Modifier.fillMaxSize(),
                snapshotArtwork = snapshotArtwork,
                placeholder = placeholder,
            )
        } else if (amount.signum() > 0) {
            // Snapshot mode uses 28x18 icons, the same sizes EntryCashSnapshot uses to compute the
            // box height. It also caps shown pieces at 12 instead of 100, disables animation and
            // wraps the breakdown.
            EntryCurrencyVisualization(
                amount = amount,
                currency = currency,
                repository = repository,
                iconWidth = if (snapshot) 28f else 50f,
                iconHeight = if (snapshot) 18f else 34f,
                displayLimit = if (snapshot) 12 else 100,
                animates = !snapshot,
                wrapsBreakdown = snapshot,
            )
        } else {
            placeholder()
        }
    }
}

/** Renders the amount offscreen into a graphics layer and delivers it as a bitmap through [onResult]. */
@Composable
fun EntryCashSnapshot(
    amount: BigDecimal,
    currency: CurrencyCode,
    effect: EntryCashEffect,
    repository: CustomCurrencyRepository,
    onResult: (Result<Bitmap>) -> Unit,
) {
    val context = LocalContext.current
    // Lets both effects call the latest onResult without restarting when the caller passes a new
    // lambda.
    val currentOnResult by rememberUpdatedState(onResult)
    val density = LocalDensity.current.density
    // Reloads whenever amount, currency, effect or repository changes. A null value means loading
    // is still running, and during that time nothing is composed.
    val prepared = produceState<Result<Pair<Map<String, Bitmap>, BanknoteStackArtwork?>>?>(
        initialValue = null,
        amount,
        currency,
        effect,
        repository,
    ) {
        value = runCatching {
            if (effect == EntryCashEffect.BANKNOTE_STACK) {
                val artwork = BanknoteStackArtwork.build(
                    context = context,
                    stack = BanknoteStackCurrency(currency),
                    repository = repository,
                    density = density,
                )
                // Stack mode needs no per-denomination map because its artwork travels separately
                // as the second element.
                emptyMap<String, Bitmap>() to artwork
            } else {
                // requireNotNull turns a missing denomination image into an exception, which
                // runCatching records as a failure that is later passed to onResult.
                entryMoneyCounts(amount, currency).associate { count ->
                    count.denomination.id to requireNotNull(
                        loadCurrencyArtworkBitmap(
                            context = context,
                            denomination = count.denomination,
                            customImagePath = repository.imagePath(count.denomination),
                        )
                    )
                } to null
            }
        }
    }
    // Returning while loading means no capture effect can start before the artwork exists.
    val loaded = prepared.value ?: return
    // A load failure is reported once per loaded result and nothing is rendered or captured.
    loaded.exceptionOrNull()?.let { error ->
        LaunchedEffect(loaded) {
            currentOnResult(Result.failure(error))
        }
        return
    }
    val (images, artwork) = loaded.getOrThrow()
    // The stack uses a fixed 180. The breakdown height is computed and floored at 110, so a
    // computed 80 gives 110 and a box 138dp tall after the 28dp of vertical padding.
    val moneyHeight = if (effect == EntryCashEffect.BANKNOTE_STACK) {
        180f
    } else {
        entryMoneyHeight(
            pieces = entryMoneyCounts(amount, currency),
            currency = currency,
            iconWidth = 28f,
            iconHeight = 18f,
            detailHeight = snapshotBreakdownHeight(entryMoneyCounts(amount, currency)),
        ).coerceAtLeast(110f)
    }
    val graphicsLayer = rememberGraphicsLayer()
    // Keyed on loaded so each new load gets a fresh deferred; reusing a completed one would let
    // capture run before the new content is recorded.
    val recordingFinished = remember(loaded) {
        CompletableDeferred<Unit>()
    }
    // Font scale is pinned to 1, so the user's text-size setting does not change the captured
    // layout.
    CompositionLocalProvider(
        LocalCashSnapshotArtwork provides images,
        LocalDensity provides Density(density, fontScale = 1f),
    ) {
        MaterialTheme(
            colorScheme = lightColorScheme(),
        ) {
            Box(
                modifier = Modifier
                    .size(width = 296.dp, height = (moneyHeight + 28f).dp)
                    .drawWithContent {
                        // Content is drawn only into the layer, not onto this canvas, because the
                        // layer itself is never drawn here.
                        graphicsLayer.record {
                            this@drawWithContent.drawContent()
                        }
                        // Completing an already completed deferred has no effect, so later redraws
                        // do not retrigger the capture.
                        recordingFinished.complete(Unit)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                EntryCashVisualization(
                    amountText = amount.toPlainString(),
                    currency = currency,
                    effect = effect,
                    repository = repository,
                    soundEnabled = false,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 0.dp, vertical = 14.dp),
                    snapshot = true,
                    snapshotArtwork = artwork,
                )
            }
        }
    }

    // Suspends until the first recording, then reads the layer's pixels.
    LaunchedEffect(loaded, graphicsLayer) {
        val captured = try {
            recordingFinished.await()
            val bitmap = graphicsLayer.toImageBitmap()
            // The copy to an immutable ARGB_8888 bitmap runs off the main thread and gives the
            // caller a bitmap separate from the one the layer produced.
            val owned = withContext(Dispatchers.Default) {
                bitmap.asAndroidBitmap()
                    .copy(Bitmap.Config.ARGB_8888, false)
            }
            Result.success(owned)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        currentOnResult(captured)
    }
}
