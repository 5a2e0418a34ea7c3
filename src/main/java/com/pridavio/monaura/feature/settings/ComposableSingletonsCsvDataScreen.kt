/*
 * Top-level composable lambdas that supply the CSV data screen's hero header, button labels,
 * format row, metric cells, error title and error-details header. Each is a top-level val, so the
 * lambda is created once and the same instance is reused on every recomposition. All visible text
 * is read from string resources during composition, except the "CSV" format name. The receiver
 * type of each lambda sets where it can be invoked: RowScope ones inside a Row-based slot such as
 * button content, ColumnScope ones inside a Column, and the LazyItemScope one as a lazy list item.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import java.text.NumberFormat

// Shared composable content lambdas used by the CSV data screen.
internal val csvHeroContent: @Composable ColumnScope.() -> Unit =
    {
        Row(horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.regular), verticalAlignment = Alignment.CenterVertically) {
            CsvIcon(icon = Icons.Rounded.FileDownload, accent = true)
            // Modifier.weight(1f) gives the text column all width left after the icon, so long
            // hero text wraps instead of pushing the icon out; weight exists only because the
            // enclosing Row provides RowScope.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MonauraSpacing.xSmall)) {
                CsvEyebrow(text = androidx.compose.ui.res.stringResource(R.string.csv_portable))
                // A fixed 25.sp line height keeps the spacing of wrapped hero lines steady at the
                // larger CsvType.hero size.
                Text(text = androidx.compose.ui.res.stringResource(R.string.csv_hero), fontSize = CsvType.hero, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
                CsvCaption(text = androidx.compose.ui.res.stringResource(R.string.csv_hero_detail))
            }
        }
    }

/**
 * The icon has a null contentDescription because the Text beside it already labels the button for
 * accessibility; the 18dp icon and small spacer sit before the label.
 */
internal val csvTemplateButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(
            imageVector = Icons.Rounded.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(MonauraSpacing.small))
        Text(androidx.compose.ui.res.stringResource(R.string.csv_template))
    }

/**
 * Unlike the retry and OK labels, which use Text's default style, this label sets CsvType.body
 * explicitly.
 */
internal val csvReplaceButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(androidx.compose.ui.res.stringResource(R.string.csv_replace), fontSize = CsvType.body)
    }

internal val csvRetryButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(androidx.compose.ui.res.stringResource(R.string.csv_retry))
    }

internal val csvFormatContent: @Composable ColumnScope.() -> Unit =
    {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium)) {
            CsvIcon(icon = Icons.Rounded.Description)
            Column(modifier = Modifier.weight(1f)) {
                // The format name is a literal rather than a string resource, so it reads the same
                // in every locale.
                Text("CSV", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                CsvCaption(text = androidx.compose.ui.res.stringResource(R.string.csv_format_detail))
            }
            // The trailing check icon is decorative (null description) and takes the theme's
            // primary color.
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }

internal val csvOkButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(androidx.compose.ui.res.stringResource(R.string.tag_ok))
    }

/**
 * Takes no receiver scope, so it fits any slot that expects a plain composable.
 */
internal val csvErrorTitle: @Composable () -> Unit =
    {
        Text(text = androidx.compose.ui.res.stringResource(R.string.csv_error_title))
    }

// Metric cell: (count, label resource, accent color).
internal val csvMetricContent: @Composable (Triple<Int, Int, Color>) -> Unit =
    { (count, labelRes, color) ->
        Column(modifier = Modifier.semantics(mergeDescendants = true) {}, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // getIntegerInstance formats for the default locale, so a count of 12345 shows as
            // "12,345" in an English locale; the instance is fetched on each composition.
            Text(text = NumberFormat.getIntegerInstance().format(count), fontSize = CsvType.metric, color = color, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
            // Because the parent Column merges descendant semantics, accessibility services read
            // the count and this label as a single item.
            Text(text = androidx.compose.ui.res.stringResource(labelRes), fontSize = CsvType.preview, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, lineHeight = 14.sp)
        }
    }

/**
 * Top padding uses the section spacing and bottom padding uses CsvLayout.sectionGap, separating
 * this header from the content above and below it.
 */
internal val csvErrorDetailsHeader: @Composable LazyItemScope.() -> Unit =
    {
        Column(modifier = Modifier.padding(top = MonauraSpacing.section, bottom = CsvLayout.sectionGap)) {
            // Passes error = true to CsvEyebrow, whereas the hero's eyebrow uses the default.
            CsvEyebrow(text = androidx.compose.ui.res.stringResource(R.string.csv_error_details), error = true)
        }
    }
