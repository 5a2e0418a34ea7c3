/*
 * Shows a typed amount as a stack of banknote bundles, loose notes and coins. When snapshot
 * artwork is given, it draws a still, settled stack instead. In the live path, the amount text is
 * debounced and evaluated into a non-negative BigDecimal. BanknoteStackCurrency turns it into a
 * plan of counts, and a BanknoteStackScene animates that plan. A frame loop steps the scene until
 * it no longer wants frames, and BanknoteStackRenderer draws it behind a Box. The scene's landing,
 * dropping and settling callbacks drive sounds, a debug frame probe and the accessibility state
 * text.
 */
package com.pridavio.monaura.feature.transaction.banknote

import android.content.Context
import android.content.pm.ApplicationInfo
import android.icu.text.ListFormatter
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.feature.transaction.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

/**
 * Compose shell around the banknote stack scene: drives it from the debounced amount
 * and paces its frames on a native canvas.
 */
@Composable
internal fun BanknoteStackEntry(
    amountText: String,
    currency: CurrencyCode,
    repository: CustomCurrencyRepository,
    soundEnabled: Boolean,
    evaluate: (String) -> BigDecimal?,
    modifier: Modifier = Modifier,
    snapshotArtwork: BanknoteStackArtwork? = null,
    placeholder: @Composable () -> Unit,
) {
    // With snapshot artwork supplied, only the static settled stack is shown, and none of the live
    // state, effects or sounds below are set up.
    if (snapshotArtwork != null) {
        SettledBanknoteStack(amountText = amountText, currency = currency, artwork = snapshotArtwork, modifier = modifier)
        return
    }
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val locale = LocalConfiguration.current.locales[0]
    val view = LocalView.current
    val ink = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
    val reducedMotion = rememberMonauraReducedMotion()
    // previewAmount is the last text actually rendered and renderedAmount is its evaluated value.
    // renderGeneration is bumped only when the field clears, and it is handed to scene.apply with
    // the counts.
    var previewAmount by remember { mutableStateOf("") }
    var renderedAmount by remember { mutableStateOf(BigDecimal.ZERO) }
    var renderGeneration by remember { mutableIntStateOf(0) }
    val country = remember(currency) { BanknoteStackCurrency(currency) }
    val target = remember(country, renderedAmount) { country.plan(renderedAmount) }
    // Stays true from a keystroke until the debounced preview catches up. For example, after "12"
    // is rendered, typing "12+" keeps this true, because previewAmount only updates once the text
    // ends in a digit again.
    val isEditing = amountText != previewAmount
    val scene = remember { BanknoteStackScene() }
    val renderer = remember(density) { BanknoteStackRenderer(density) }
    // The time in seconds used by draw; since drawBehind reads this state, every assignment makes
    // the box redraw.
    var wallClock by remember { mutableDoubleStateOf(uptime()) }
    var animating by remember { mutableStateOf(false) }
    // True while notes are falling.
    var dropping by remember { mutableStateOf(false) }
    // Last *settled* count.
    var settledAudit by remember { mutableStateOf(Triple(0L, 0L, 0L)) }
    // Debuggable builds only.
    val probe = remember { if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) FrameProbe() else null }

    // These are reassigned on every recomposition, so a theme, locale or sound setting change
    // reaches the existing renderer without rebuilding it; the enabled flag lives on
    // BanknoteStackSound itself, not on this call.
    BanknoteStackSound.enabled = soundEnabled
    renderer.ink = ink
    renderer.bundleText = { count, exact -> context.bundleText(locale, count, exact) }
    // Keyed on a scene remembered once, so the callbacks are installed a single time and before
    // attach(true); attach(false) on dispose unlinks the scene.
    DisposableEffect(scene) {
        scene.onLanded = { isCoin ->
            if (isCoin) BanknoteStackSound.playCoin() else BanknoteStackSound.playPaper()
        }
        scene.onDropping = {
            dropping = true
            probe?.begin()
        }
        scene.onSettled = { bundles, singles, coins ->
            dropping = false
            settledAudit = Triple(bundles, singles, coins)
        }
        // The probe exists only in debuggable builds, so otherwise both probe hooks stay null.
        scene.onFrameProbe = if (probe != null) { { stepMs, _ -> probe.record(stepMs) } } else null
        scene.onProbeFinished = if (probe != null) {
            { probe.finish(BanknoteStackSound.paperCount, BanknoteStackSound.coinCount) }
        } else null
        BanknoteStackSound.prepare(context)
        scene.attach(value = true)
        onDispose { scene.attach(value = false) }
    }

    // Restarts on each text change and cancels the pending delay, so only text left unchanged for
    // PREVIEW_DELAY_MS is evaluated.
    LaunchedEffect(amountText) {
        if (amountText.isEmpty()) {
            // Clearing skips the delay and acts only if something is still shown, so repeated
            // empty text does not bump the generation again.
            if (previewAmount.isNotEmpty() || renderedAmount.signum() != 0) {
                previewAmount = ""
                renderedAmount = BigDecimal.ZERO
                renderGeneration += 1
            }
            return@LaunchedEffect
        }
        delay(PREVIEW_DELAY_MS)
        val trailingCharacter = amountText.lastOrNull()
        // Intermediate operator/separator input leaves the stack as it is.
        if (trailingCharacter != null && trailingCharacter.isDigit()) {
            // A null or negative result becomes zero; for example "5-8" evaluating to -3 renders
            // an empty plan.
            renderedAmount = evaluate(amountText)?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO
            previewAmount = amountText
        }
    }

    LaunchedEffect(country, repository, density) {
        // The cache key is computed off the main thread.
        val key = withContext(Dispatchers.IO) {
            BanknoteStackArtworkStore.key(country, repository, density)
        }
        // On a cache miss the artwork is built here and stored under the key; updating wallClock
        // afterwards forces a redraw with the new artwork.
        val artwork = BanknoteStackArtworkStore.cached(key)
            ?: BanknoteStackArtwork.build(context.applicationContext, country, repository, density)
                .also { BanknoteStackArtworkStore.put(key, it) }
        renderer.artwork = artwork
        wallClock = uptime()
    }

    // Any change to the plan, generation, motion setting or editing flag reapplies the counts;
    // reduced motion or a plan beyond the drawable range passes true, as the settled path below
    // always does. The frame loop starts only if the scene then wants a frame.
    LaunchedEffect(country, target, renderGeneration, reducedMotion, isEditing) {
        val now = uptime()
        scene.setCurrency(country, now)
        scene.exactBundles = target.exactBundles
        scene.apply(target.counts, renderGeneration, reducedMotion || target.exceedsDrawableRange, isEditing, now)
        wallClock = now
        if (scene.wantsFrame(now)) animating = true
    }

    // Setting animating to true while it is already true does not restart this loop; when the loop
    // sets it false, the effect reruns and returns at once.
    LaunchedEffect(animating) {
        if (!animating) return@LaunchedEffect
        while (true) {
            val frameNanos = withFrameNanos { it }
            // Falls back to 60 Hz when there is no display or it reports zero; at 120 Hz each step
            // targets 1/120 ≈ 0.0083 s past the frame time.
            val refreshRate = view.display?.refreshRate?.takeIf { it > 0f } ?: 60f
            val frame = frameNanos / 1_000_000_000.0
            val nextFrame = frame + 1.0 / refreshRate
            // The scene only advances while it is linked to the frame loop.
            if (scene.linkRunning) {
                scene.step(frame, nextFrame)
            }
            wallClock = nextFrame
            // The check uses the next frame's time, so the loop stops once the scene is idle and
            // leaves wallClock at that time.
            if (!scene.wantsFrame(nextFrame)) {
                animating = false
                break
            }
        }
    }

    val stackDescription = context.getString(R.string.banknote_stack_label)
    // The state text reports the last settled counts, never counts in mid-fall.
    val stackState = if (dropping) {
        context.getString(R.string.banknote_stack_falling)
    } else {
        context.countsText(
            locale = locale,
            bundles = settledAudit.first,
            singles = settledAudit.second,
            coins = settledAudit.third,
            exactBundles = scene.exactBundles,
        )
    }
    val visibleCounts = settledAudit
    // False only when the plan is empty and the last settled counts sum to zero; settled items
    // still on record keep the stack's semantics even after the plan empties.
    val hasStack = !(target.isEmpty && visibleCounts.first + visibleCounts.second + visibleCounts.third <= 0L)
    // Pixel sizes are divided by density, so the scene's bounds are in density-independent units.
    Box(
        modifier = modifier
            .onSizeChanged { size ->
                scene.setBounds(
                    width = size.width / density.toDouble(),
                    height = size.height / density.toDouble(),
                    now = uptime(),
                )
                wallClock = uptime()
            }
            .drawBehind { renderer.draw(drawContext.canvas.nativeCanvas, scene, wallClock) }
            .then(
                if (hasStack) {
                    Modifier
                        .testTag("transaction_cash_stage")
                        .semantics {
                            contentDescription = stackDescription
                            stateDescription = stackState
                        }
                } else {
                    // Without a stack, the box reports no semantics at all.
                    Modifier.clearAndSetSemantics {}
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder fades in only while the plan is empty; its semantics are cleared, and
        // fades snap under reduced motion.
        AnimatedVisibility(
            visible = target.isEmpty,
            modifier = Modifier
                .fillMaxSize()
                .clearAndSetSemantics {},
            enter = fadeIn(animationSpec = if (reducedMotion) snap() else tween(200)),
            exit = fadeOut(animationSpec = if (reducedMotion) snap() else tween(200)),
        ) {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                placeholder()
            }
        }
    }
}

/**
 * Draws a stack frozen at time zero. Each draw sets the bounds from the current size and applies
 * the counts with the reduced-motion flag on and editing off, so the stack appears already
 * settled. The amount text is parsed directly rather than through evaluate.
 */
@Composable
private fun SettledBanknoteStack(
    amountText: String,
    currency: CurrencyCode,
    artwork: BanknoteStackArtwork,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val density = LocalDensity.current.density
    val country = remember(currency) { BanknoteStackCurrency(currency) }
    val target = remember(country, amountText) { country.plan(BigDecimal(amountText)) }
    val scene = remember(country, target) {
        BanknoteStackScene().also {
            it.setCurrency(country, 0.0)
            it.exactBundles = target.exactBundles
        }
    }
    val ink = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
    val renderer = remember(density, artwork, ink, locale) {
        BanknoteStackRenderer(density).also {
            it.artwork = artwork
            it.ink = ink
            it.bundleText = { count, exact -> context.bundleText(locale, count, exact) }
        }
    }
    Box(
        modifier = modifier.drawBehind {
            scene.setBounds(size.width / density.toDouble(), size.height / density.toDouble(), 0.0)
            scene.apply(target.counts, 0, true, false, 0.0)
            renderer.draw(drawContext.canvas.nativeCanvas, scene, 0.0)
        },
    )
}

/**
 * Monotonic time in seconds, the same unit the scene and renderer receive.
 */
private fun uptime(): Double = System.nanoTime() / 1_000_000_000.0

/**
 * An exact BigInteger, when present, is what gets formatted, and the plural form is chosen for
 * Int.MAX_VALUE as for a very large count. Otherwise the count is capped to fit
 * getQuantityString's Int. For example, 3,000,000,000 bundles selects the form for 2,147,483,647
 * while the digits still show the full number.
 */
private fun Context.bundleText(locale: Locale, count: Long, exact: BigInteger?): String {
    val digits = NumberFormat.getIntegerInstance(locale).format(exact ?: BigInteger.valueOf(count))
    return resources.getQuantityString(R.plurals.banknote_stack_bundles, if (exact != null) Int.MAX_VALUE else count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), digits)
}

/**
 * All three counts are always listed, zeros included, and joined by the locale's list formatter.
 */
private fun Context.countsText(locale: Locale, bundles: Long, singles: Long, coins: Long, exactBundles: BigInteger?): String {
    val numbers = NumberFormat.getIntegerInstance(locale)
    fun plural(quantity: Int, count: Long): String =
        resources.getQuantityString(quantity, count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), numbers.format(count))
    return ListFormatter.getInstance(locale).format(
        buildList {
            // Exact bundle text is used only when an exact count exists and at least one bundle
            // has settled.
            add(if (exactBundles != null && bundles > 0) bundleText(locale, bundles, exactBundles) else plural(R.plurals.banknote_stack_bundles, bundles))
            add(plural(R.plurals.banknote_stack_loose_notes, singles))
            add(plural(R.plurals.banknote_stack_coins, coins))
        },
    )
}

// Input → target is debounced, so the stack only animates after the user stops typing.
// Keyed on the raw text, so any intermediate state counts as input: the stack empties
// the instant the field clears, and rebuilds only once an amount ending in a digit is present again.
private const val PREVIEW_DELAY_MS = 650L
