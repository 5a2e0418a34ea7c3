/*
 * Renders an account as a wallet-style card, with an optional photo cover behind its text.
 * SpatialWalletCard builds one accessibility summary and lays out the name, balance, last four
 * digits and icon inside SpatialCardFace. SpatialCardFace sizes the card, loads the cover off the
 * main thread and passes its own width, a scale factor and any text colors taken from the cover to
 * the content lambda. SpatialCardText draws each single-line label and shrinks it to fit. Decoded
 * covers are shared through a process-wide LRU cache whose keys come from coverKey, so only
 * existing local files are ever cached.
 */
package com.pridavio.monaura.core.designsystem

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

// Decoded covers, bounded by their approximate ARGB byte size.
private val accountCovers = object : LruCache<String, AccountCover>(24 * 1024 * 1024) {
    // Each entry costs 4 bytes per pixel, so a 1600x1000 cover counts as 6,400,000 bytes and the
    // 24 MiB budget holds about three of them.
    override fun sizeOf(key: String, value: AccountCover): Int =
        value.image.width * value.image.height * 4
}

// Cache key for local files only; includes modification time and size so edits invalidate the entry.
private fun coverKey(path: String?): String? {
    // Content URIs get no key, so they skip both the cache lookup and the cache store and are
    // decoded again each time the face is composed anew.
    val local = path?.takeIf { !it.startsWith("content:") } ?: return null
    val file = if (local.startsWith("file:")) {
        // A file URI is reduced to its path, and a URI without a path yields no key.
        File(Uri.parse(local).path ?: return null)
    } else {
        File(local)
    }
    // Missing files and directories yield null; for example "/x/a.jpg", last modified at time t
    // with 2048 bytes, becomes "/x/a.jpg:t:2048".
    return if (file.isFile) {
        "$local:${file.lastModified()}:${file.length()}"
    } else {
        null
    }
}

/**
 * Child semantics are cleared and replaced by one description that joins the name, the balance and
 * "label digits", such as "Checking, 1,200.00, <label> 4321". Blank digits are dropped from both
 * the description and the bottom row.
 */
@Composable
fun SpatialWalletCard(
    name: String,
    balance: String,
    lastFourDigits: String?,
    icon: String,
    tint: Color,
    coverPath: String?,
    modifier: Modifier = Modifier,
    isFront: Boolean = true,
    customIconPath: String? = null,
) {
    val lastFourLabel = stringResource(R.string.account_card_last_four)
    val lastFourText = lastFourDigits?.takeIf(String::isNotBlank)?.let {
        "$lastFourLabel $it"
    }
    val contentDescription = listOfNotNull(name, balance, lastFourText).joinToString(", ")

    SpatialCardFace(
        tint = tint,
        coverPath = coverPath,
        isFront = isFront,
        modifier = modifier.clearAndSetSemantics { this.contentDescription = contentDescription },
    ) { cardWidth, scale, textColors ->
        val textScale = scale.coerceIn(0.86f, 1.18f)
        // The inset scales with the card width, so a 300dp card gets 21dp and a 240dp card gets
        // 16.8dp. Text uses scale clamped to 0.86..1.18, so the name on a 200dp card (scale 0.667)
        // is still 11*0.86 ≈ 9.46sp.
        val inset = Modifier.padding((21f * scale).dp)

        Column(
            modifier = Modifier.fillMaxSize().then(inset),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // At a font scale of 1.5 or more, the name and balance are always stacked. Otherwise
            // they sit side by side when the card is at least 230dp wide or the balance has 14
            // characters or fewer.
            val largeText = LocalDensity.current.fontScale >= 1.5f
            val useHorizontalLayout = !largeText && (cardWidth >= 230.dp || balance.length <= 14)
            if (useHorizontalLayout) {
                // The balance may take 64% of the width left inside both insets, which is
                // (300-42)*0.64 = 165.12dp on a 300dp card; the weighted name takes what remains.
                val balanceWidth = (cardWidth - (42f * scale).dp) * 0.64f
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    SpatialCardText(
                        name,
                        11f * textScale,
                        0.88f,
                        Modifier.weight(1f),
                        textColors?.first,
                    )
                    Spacer(Modifier.width((8f * scale).dp))
                    SpatialCardText(
                        balance,
                        14f * textScale,
                        1f,
                        Modifier.widthIn(max = balanceWidth),
                        textColors?.first,
                        amount = true,
                    )
                }
            } else {
                // In the stacked layout, both lines span the full width and are spaced 4dp apart
                // at the reference scale.
                Column(verticalArrangement = Arrangement.spacedBy((4f * scale).dp)) {
                    SpatialCardText(name, 11f * textScale, 0.88f, Modifier.fillMaxWidth(), textColors?.first)
                    SpatialCardText(balance, 14f * textScale, 1f, Modifier.fillMaxWidth(), textColors?.first, amount = true)
                }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (lastFourDigits.isNullOrBlank()) {
                    // The weighted spacer keeps the icon pinned to the right edge when there are
                    // no digits to show.
                    Spacer(Modifier.weight(1f))
                } else {
                    SpatialCardText(
                        lastFourDigits,
                        12f * textScale,
                        0.84f,
                        Modifier.weight(1f),
                        textColors?.second,
                        monospaced = true,
                    )
                }
                // Without cover-derived colors, the icon falls back to translucent white, matching
                // the default text.
                AccountEntityIcon(
                    symbol = icon,
                    customIconPath = customIconPath,
                    tint = textColors?.second ?: Color.White.copy(alpha = 0.84f),
                    imageSize = AccountCardTokens.IconSize * textScale,
                    symbolSize = AccountCardTokens.SymbolSize * textScale,
                )
            }
        }
    }
}

@Composable
fun SpatialCardFace(
    tint: Color,
    coverPath: String?,
    modifier: Modifier = Modifier,
    isFront: Boolean = true,
    content: @Composable (Dp, Float, Pair<Color, Color>?) -> Unit,
) {
    // The ratio fixes height from width, so a 300dp card is about 189dp tall.
    BoxWithConstraints(modifier = modifier.aspectRatio(1.5873016f)) {
        // Scale relative to a 300dp reference card width.
        val scale = maxWidth.value / 300f
        // The corner radius grows with the card but is capped at 25dp, so cards wider than 300dp
        // keep the reference rounding.
        val radius = (25f * scale).coerceAtMost(25f).dp
        val shape = RoundedCornerShape(radius)
        val context = LocalContext.current
        val cacheKey = coverKey(coverPath)
        // Keying on both the path and the cache key restarts the loader when the path changes or
        // the file's modification time or size changes, which drops the previous cover. Starting
        // from a cache hit lets a cached cover show on the first frame without a gradient flash.
        val cover = key(coverPath, cacheKey) {
            produceState(cacheKey?.let(accountCovers::get)) {
                // The cache is checked again inside the coroutine, and a miss decodes on the IO
                // dispatcher.
                value = cacheKey?.let(accountCovers::get) ?: withContext(Dispatchers.IO) {
                    val path = coverPath ?: return@withContext null
                    // Bare paths are turned into file URIs, so every source is opened through the
                    // content resolver.
                    val source = if (path.startsWith("content:") || path.startsWith("file:")) {
                        Uri.parse(path)
                    } else {
                        Uri.fromFile(File(path))
                    }
                    try {
                        // The first pass reads only the image dimensions; the stream is consumed
                        // by it, so the decode below opens a second one.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                        // Downsample by powers of two until the longest side is at most 1600px.
                        var sampleSize = 1
                        // For a 4000x3000 image, 4000 is over 1600 and 2000 is still over, so
                        // sampleSize ends at 4, giving roughly 1000x750.
                        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 1600) sampleSize *= 2
                        context.contentResolver.openInputStream(source)?.use {
                            // Text colors are worked out once from the decoded image and stored
                            // with it, so cache hits skip that work. The result is cached only
                            // when a key exists.
                            BitmapFactory.decodeStream(
                                it,
                                null,
                                BitmapFactory.Options().apply { inSampleSize = sampleSize },
                            )
                        }
                            ?.asImageBitmap()
                            ?.let { image -> AccountCover(image, accountCoverTextColors(image)) }
                            ?.also { cacheKey?.let { key -> accountCovers.put(key, it) } }
                    } catch (e: IOException) {
                        // Unreadable, denied or malformed sources all leave the cover null, so the
                        // tinted gradient is drawn instead.
                        null
                    } catch (e: SecurityException) {
                        null
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
            }
        }.value

        // Front cards get a deeper shadow (24 vs 8, times scale) and a darker one (0.36 vs 0.15
        // alpha). The shadow is applied before the clip so it renders outside the rounded shape,
        // while the background and cover stay inside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = ((if (isFront) 24f else 8f) * scale).dp,
                    shape = shape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = if (isFront) 0.36f else 0.15f),
                    spotColor = Color.Black.copy(alpha = if (isFront) 0.36f else 0.15f),
                )
                .clip(shape)
                .background(if (cover == null) AccountCardTokens.DefaultSurface else AccountCardTokens.CoverBacking)
                .border(
                    0.9.dp,
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = if (isFront) 0.27f else 0.22f),
                            tint.copy(alpha = if (isFront) 0.20f else 0.12f),
                            Color.White.copy(alpha = 0.10f),
                        ),
                    ),
                    shape,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (cover != null) {
                // Crop fills the whole card, cutting off whatever overflows the card's aspect
                // ratio.
                Image(
                    bitmap = cover.image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The tint fades in and back out across the diagonal, so both corners stay the
                // plain default surface.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(
                            listOf(
                                tint.copy(alpha = 0f),
                                tint.copy(alpha = if (isFront) 0.19f else 0.12f),
                                tint.copy(alpha = 0f),
                            ),
                        ),
                    ),
                )
            }
            // Content is drawn last so it sits above the cover, and it receives the unscaled width
            // in dp, the scale, and the cover colors or null.
            content(this@BoxWithConstraints.maxWidth, scale, cover?.textColors)
        }
    }
}

@Composable
fun SpatialCardText(
    text: String,
    size: Float,
    opacity: Float,
    modifier: Modifier,
    foreground: Color? = null,
    amount: Boolean = false,
    monospaced: Boolean = false,
) {
    // Without a foreground, the text is white at the given opacity with no shadow. With a
    // foreground, a blur-2 shadow is added, which is white only for the negative-highlight
    // foreground and black otherwise.
    val textColor = foreground ?: Color.White.copy(opacity)
    val shadow = foreground?.let {
        Shadow(
            color = if (it == MonauraSemanticColors.negativeHighlightForeground) Color.White else Color.Black,
            blurRadius = 2f,
        )
    }

    // Text is always one line and auto-sizes down in 0.25sp steps. Amounts are right-aligned, use
    // tabular figures and tighter tracking, may shrink to 5sp and are clipped. Other text stops at
    // 76% of its size, for example 11sp down to 8.36sp, and is then ellipsized.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = textColor,
            fontSize = size.sp,
            fontWeight = if (monospaced) FontWeight.Medium else FontWeight.SemiBold,
            fontFamily = if (monospaced) FontFamily.Monospace else FontFamily.Default,
            fontFeatureSettings = if (amount) "tnum" else null,
            letterSpacing = if (amount) (-0.35).sp else 0.sp,
            shadow = shadow,
            textAlign = if (amount) TextAlign.End else TextAlign.Start,
        ),
        overflow = if (amount) TextOverflow.Clip else TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = if (amount) 5f.sp else (size * 0.76f).sp,
            maxFontSize = size.sp,
            stepSize = 0.25f.sp,
        ),
    )
}
