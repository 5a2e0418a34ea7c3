/*
 * Draws an interactive ring chart of allocation slices, with a readout in the center and
 * percentage callouts around the outside. AllocationDonut turns slice values into start and sweep
 * angles and draws each slice with allocationDonutPath. It matches taps against those same angles
 * and reports the next selection key through onSelected. The caller owns the selection: the tap
 * handler only reports a key, so nothing changes on screen until the caller passes it back as
 * selectedKey. With no selection, leader lines and labels appear for up to four slices of at least
 * 18 degrees; with one, the center shows that slice's label, value and share, and
 * allocationCenterAmount shortens long center amounts when a currency code is given.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The selection is controlled from outside: selectedKey picks the highlighted slice, and a null
 * onSelected turns taps off entirely. The selection text sizes default to the center sizes, so
 * they only differ when the caller passes them.
 */
@Composable
fun AllocationDonut(
    slices: List<AllocationDonutSlice>,
    centerKicker: String,
    centerValue: String,
    accessibilityDescription: String,
    selectedKey: String? = null,
    onSelected: ((String?) -> Unit)? = null,
    modifier: Modifier = Modifier,
    centerTitleSize: TextUnit = 11.sp,
    centerValueSize: TextUnit = 17.sp,
    onToggleCenter: (() -> Unit)? = null,
    centerToggleDescription: String? = null,
    preserveUnselectedColors: Boolean = false,
    selectionTitleSize: TextUnit = centerTitleSize,
    selectionValueSize: TextUnit = centerValueSize,
    centerCurrencyCode: String? = null,
    radius: Dp = 92.dp
) {
    // With the default 92dp radius, the hole is 55.2dp and callouts sit on a 100dp circle.
    val innerRadius = radius * 0.60f
    val labelRadius = radius + 8.dp
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    // A zero total gives every slice a zero sweep, so nothing is drawn and nothing can be tapped.
    val total = slices.sumOf { it.value }
    // Angles start at -90 degrees, the top, and run clockwise, as Compose arcs do. Each sweep is
    // the slice's share times 360, with the share rounded to 8 decimals, and the running start
    // moves on only after each geometry is built. For values 30 and 70, the first slice is start
    // -90, sweep 108 and the second is start 18, sweep 252.
    val geometries = remember(slices, total) {
        var start = -90f
        slices.map { slice ->
            val sweep = if (total.signum() == 0) 0f else {
                (slice.value.divide(total, 8, RoundingMode.HALF_UP).toFloat() * 360f)
            }
            AllocationDonutGeometry(slice, start, sweep).also { start += sweep }
        }
    }
    // A null key, or one that no longer matches any slice, leaves the chart in its unselected
    // view.
    val selectedSlice = geometries.find { it.slice.key == selectedKey }
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    // pointerInput restarts when geometries, selectedKey or radius change, so the tap handler
    // never works on stale angles or a stale selection.
    val interactionModifier = if (onSelected == null) Modifier else Modifier
        .pointerInput(geometries, selectedKey, radius) {
            detectTapGestures { tap ->
                val center = Offset(size.width / 2f, size.height / 2f)
                val outer = radius.toPx()
                val inner = innerRadius.toPx()
                val delta = tap - center
                val distance = hypot(delta.x, delta.y)
                // Taps in the hole or outside the ring are ignored; the bound is the plain radius,
                // not the 2.3dp larger radius of a selected slice.
                if (distance !in inner..outer) return@detectTapGestures
                // Angle measured clockwise from the top of the ring, in [0, 360)
                val angle = (Math.toDegrees(atan2(delta.y, delta.x).toDouble())
                    .toFloat() + 90f + 360f) % 360f
                // Slice starts are shifted the same way as the tap angle, so -90 becomes 0 and 18
                // becomes 108; a zero sweep gives an empty range that never matches.
                val hit = geometries.find { geometry ->
                    val start = (geometry.startAngle + 90f + 360f) % 360f
                    angle >= start && angle < start + geometry.sweepAngle
                }
                // Tapping the slice that is already selected reports null, which deselects it; any
                // other slice reports its own key.
                hit?.let { geometry ->
                    onSelected(geometry.slice.key.takeUnless { it == selectedKey })
                }
            }
        }
    BoxWithConstraints(
        modifier = modifier
            .then(interactionModifier)
            .semantics {
                contentDescription = accessibilityDescription
                // Screen readers hear the selected slice's label and its formatted value or plain
                // number, or the center title when nothing is selected.
                stateDescription = selectedSlice?.let {
                    "${it.slice.label}, ${it.slice.formattedValue ?: it.slice.value.toPlainString()}"
                } ?: centerKicker
            }
    ) {
        // Each slice gets a 1dp outline in the surface color, which draws a thin gap between
        // neighbouring slices.
        val surfaceColor = MaterialTheme.colorScheme.surface
        Canvas(modifier = Modifier.size(radius * 2).align(Alignment.Center)) {
            val center = Offset(size.width / 2f, size.height / 2f)
            geometries.forEach { geometry ->
                val isSelected = geometry.slice.key == selectedKey
                // Only the selected slice is pushed 2.3dp past the ring; its inner edge stays
                // where it is.
                val sliceOuter = if (isSelected) (radius + 2.3.dp).toPx() else radius.toPx()
                val path = allocationDonutPath(
                    center = center,
                    outer = sliceOuter,
                    inner = innerRadius.toPx(),
                    start = geometry.startAngle,
                    sweep = geometry.sweepAngle
                )
                drawPath(
                    path = path,
                    color = geometry.slice.color.copy(
                        alpha = if (preserveUnselectedColors || selectedKey == null || isSelected) {
                            1f
                        } else {
                            0.34f
                        }
                    )
                )
                drawPath(
                    path = path,
                    color = surfaceColor,
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }
        // The leader lines use a second, box-sized canvas because the lines reach outside the
        // ring's own canvas.
        if (selectedSlice == null) Canvas(modifier = Modifier.fillMaxSize()) {
            val center = Offset(size.width / 2f, size.height / 2f)
            // An 18-degree sweep is a 5% share. The first four qualifying slices in list order get
            // lines, not the four largest.
            geometries.filter { it.sweepAngle >= 18f }.take(4).forEach { geometry ->
                val mid = Math.toRadians((geometry.startAngle + geometry.sweepAngle / 2f).toDouble())
                val direction = Offset(cos(mid).toFloat(), sin(mid).toFloat())
                val start = center + direction * radius.toPx()
                val late = center + direction * labelRadius.toPx()
                val xOffset = if (direction.x >= 0f) 14.dp.toPx() else -14.dp.toPx()
                val end = Offset(late.x + xOffset, late.y)
                drawLine(
                    color = onSurfaceColor,
                    start = start,
                    end = late,
                    strokeWidth = 1.dp.toPx()
                )
                drawLine(
                    color = onSurfaceColor,
                    start = late,
                    end = end,
                    strokeWidth = 1.dp.toPx()
                )
            }
        }
        // The center text is capped in width so it stays inside the hole, and more tightly at
        // large font scales.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = if (largeFont) 100.dp else 110.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An icon is shown only when a slice is selected and that slice has one, tinted with
            // the slice's color.
            selectedSlice?.slice?.icon?.let {
                CategoryEntityIcon(
                    value = it,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = selectedSlice.slice.color,
                    customIconPath = selectedSlice.slice.customIconPath
                )
            }
            val centerTitle = selectedSlice?.slice?.label ?: centerKicker
            // The center title becomes a tappable toggle only when onToggleCenter is given and no
            // slice is selected. The title's own semantics are cleared so the surface's
            // description and state are read once.
            if (onToggleCenter != null && selectedSlice == null) {
                ContentSurface(
                    onClick = onToggleCenter,
                    modifier = Modifier.heightIn(min = 44.dp).semantics {
                        contentDescription = centerToggleDescription ?: centerTitle
                        stateDescription = centerTitle
                    },
                    color = Color.Transparent
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            centerTitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = if (largeFont) 9.sp else if (selectedSlice != null) selectionTitleSize else centerTitleSize,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp,
                            maxLines = 2,
                            modifier = Modifier.weight(1f, fill = false).clearAndSetSemantics { }
                        )
                        Icon(
                            Icons.Rounded.SwapHoriz,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else {
                Text(
                    centerTitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = if (largeFont) 9.sp else if (selectedSlice != null) selectionTitleSize else centerTitleSize,
                    textAlign = TextAlign.Center,
                    lineHeight = if (largeFont) 10.sp else 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clearAndSetSemantics { }
                )
            }
            // A selected slice shows its own formattedValue if it has one. Otherwise it shows its
            // share as a percentage, for example 25 of 200 becomes 0.125 and then "12.5%", or
            // centerValue when the total is zero. With no selection, centerValue is shown.
            val displayValue = selectedSlice?.let { geometry ->
                geometry.slice.formattedValue
                    ?: if (total.signum() == 0) {
                        centerValue
                    } else {
                        NumberFormat.getPercentInstance().apply {
                            maximumFractionDigits = 1
                        }.format(
                            geometry.slice.value
                                .divide(total, 6, RoundingMode.HALF_UP)
                                .multiply(BigDecimal(100))
                                .toFloat() / 100f
                        )
                    }
            } ?: centerValue
            // The amount behind the compact form is the selected slice's value, or the whole total
            // when nothing is selected.
            val centerAmountValue = selectedSlice?.slice?.value ?: total
            val centerAmountText = allocationCenterAmount(centerAmountValue, displayValue, centerCurrencyCode)
            FinanceAmount(
                text = centerAmountText,
                modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                    contentDescription = displayValue
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = when {
                    largeFont -> 10.sp
                    displayValue.length > 18 -> 11.sp
                    selectedSlice != null -> selectionValueSize
                    else -> centerValueSize
                },
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 6,
                minFontSize = 9.sp
            )
            // When the slice supplies its own formatted value, the share goes on a separate
            // smaller line. The line is skipped for a zero total, which would otherwise be a
            // division by zero.
            if (selectedSlice?.slice?.formattedValue != null && total.signum() != 0) {
                Text(
                    text = NumberFormat.getPercentInstance().apply {
                        maximumFractionDigits = 1
                    }.format(
                        selectedSlice.slice.value
                            .divide(total, 6, RoundingMode.HALF_UP)
                            .multiply(BigDecimal(100))
                            .toFloat() / 100f
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = if (largeFont) 8.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        // The labels use the same filter as the leader lines, so each label pairs with a line, and
        // they are placed as composables offset in dp from the box center.
        if (selectedSlice == null) geometries.filter { it.sweepAngle >= 18f }.take(4).forEach { geometry ->
            val mid = Math.toRadians((geometry.startAngle + geometry.sweepAngle / 2f).toDouble())
            val rightSide = cos(mid) >= 0.0
            // The inset keeps each 80dp label column inside the box: half the width minus half the
            // label's width. A 300dp wide box gives 110dp.
            val inset = (maxWidth / 2 - 40.dp).coerceAtLeast(0.dp)
            // A label is pushed 57dp further out than its arc point, then clamped. A slice
            // centered at 3 o'clock with the default radius gives 100 + 57 = 157dp, clamped to
            // 110dp in a 300dp box.
            val xOffset = (
                cos(mid) * labelRadius.value + if (rightSide) 57 else -57
                ).toFloat().coerceIn(-inset.value, inset.value)
            val yOffset = (sin(mid) * labelRadius.value).toFloat()
            Column(
                modifier = Modifier.align(Alignment.Center)
                    .offset(xOffset.dp, yOffset.dp).width(80.dp)
                    .clearAndSetSemantics { },
                horizontalAlignment = if (rightSide) Alignment.Start else Alignment.End
            ) {
                // The total is nonzero here, because only slices with a sweep of 18 degrees or
                // more reach this point.
                Text(
                    NumberFormat.getPercentInstance().apply { maximumFractionDigits = 1 }
                        .format(geometry.slice.value.divide(total, 8, RoundingMode.HALF_UP)),
                    color = onSurfaceColor,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 13.sp
                )
                Text(
                    geometry.slice.label,
                    color = onSurfaceColor,
                    fontSize = 10.5.sp,
                    lineHeight = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Builds one ring sector, with angles in degrees measured clockwise from 3 o'clock. A sweep of
 * about 360 degrees becomes a full ring, and a zero or negative sweep gives an empty path.
 */
fun allocationDonutPath(center: Offset, outer: Float, inner: Float, start: Float, sweep: Float): Path {
    val outerRect = Rect(
        center.x - outer,
        center.y - outer,
        center.x + outer,
        center.y + outer
    )
    val innerRect = Rect(
        center.x - inner,
        center.y - inner,
        center.x + inner,
        center.y + inner
    )
    return Path().apply {
        if (sweep >= 359.999f) {
            // With the even-odd fill rule, the inner oval cuts a hole in the outer one instead of
            // being filled as well.
            fillType = PathFillType.EvenOdd
            addOval(outerRect)
            addOval(innerRect)
        } else if (sweep > 0f) {
            // The outline goes out along the outer arc, across to the inner edge at the end angle,
            // back along the inner arc, and closes at the start.
            val startRad = Math.toRadians(start.toDouble())
            val endRad = Math.toRadians((start + sweep).toDouble())
            moveTo(
                center.x + cos(startRad).toFloat() * outer,
                center.y + sin(startRad).toFloat() * outer
            )
            // forceMoveTo is false, so the arc joins the point set by moveTo instead of starting a
            // new outline.
            arcTo(outerRect, start, sweep, false)
            lineTo(
                center.x + cos(endRad).toFloat() * inner,
                center.y + sin(endRad).toFloat() * inner
            )
            // A negative sweep traces the inner arc backwards, so the outline ends where it began.
            arcTo(innerRect, start + sweep, -sweep, false)
            close()
        }
    }
}

// Long exact amounts are replaced by a compact scientific approximation when a currency is known.
internal fun allocationCenterAmount(
    value: BigDecimal,
    exactText: String,
    currencyCode: String?,
    locale: Locale = Locale.getDefault()
): String {
    // The exact text is returned unchanged when no currency code is given or when it is 24
    // characters or fewer.
    if (currencyCode == null || exactText.length <= 24) return exactText
    // The pattern keeps one mantissa digit before the point and at most one after it, using the
    // locale's symbols. For example, 123456789 formats as "1.2E8", and the result reads "≈ USD
    // 1.2E8".
    val compact = DecimalFormat("0.#E0", DecimalFormatSymbols.getInstance(locale))
        .format(value)
    return "≈ $currencyCode $compact"
}
