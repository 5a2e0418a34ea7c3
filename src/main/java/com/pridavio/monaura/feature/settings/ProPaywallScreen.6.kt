package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import java.text.NumberFormat

// Comparison screen: top bar, the available/upcoming tab row, the free/Pro
// header (hidden at large font scales) and the feature list.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProComparison(onClose: () -> Unit) {
    // Saveable, so the chosen tab survives configuration changes.
    var showUpcoming by rememberSaveable { mutableStateOf(false) }
    val features = if (showUpcoming) ProFeatureCatalog.upcoming else ProFeatureCatalog.available
    val listState = rememberLazyListState()
    // At 150% font scale or more the header row is dropped, and each item is told to lay itself
    // out for large text.
    val largeFont = LocalDensity.current.fontScale >= 1.5f

    // Both tabs share one list state, so the list jumps back to the top on every tab switch
    // instead of keeping the previous tab's scroll offset.
    LaunchedEffect(showUpcoming) {
        listState.scrollToItem(0)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        MonauraManagementTopAppBar(
            title = stringResource(R.string.paywall_comparison_title),
            onBack = onClose,
            backContentDescription = stringResource(R.string.paywall_dismiss),
            leadingModifier = Modifier.testTag("paywall.comparison.close"),
            true
        )
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ProStyle.inset, vertical = 8.dp)
        ) {
            // The order fixes the segment positions: index 0 is the available tab and index 1 the
            // upcoming tab. The count of 2 passed to itemShape must match this list's size.
            listOf(false, true).forEachIndexed { index, upcoming ->
                SegmentedButton(
                    selected = showUpcoming == upcoming,
                    onClick = { showUpcoming = upcoming },
                    shape = SegmentedButtonDefaults.itemShape(index, 2),
                    label = {
                        Text(
                            text = "${stringResource(if (upcoming) R.string.paywall_upcoming else R.string.paywall_available)} ${NumberFormat.getIntegerInstance().format((if (upcoming) ProFeatureCatalog.upcoming else ProFeatureCatalog.available).size)}",
                            fontSize = 12.sp
                        )
                    },
                    modifier = Modifier.testTag(if (upcoming) "paywall.tab.upcoming" else "paywall.tab.available")
                )
            }
        }
        if (!largeFont) {
            Row(
                modifier = Modifier
                    .padding(horizontal = ProStyle.inset, vertical = 12.dp)
                    .clearAndSetSemantics { },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The column weights 0.54 + 0.23 + 0.23 add up to 1, so the three columns fill the
                // row.
                Text(stringResource(R.string.paywall_feature), Modifier.weight(0.54f), fontSize = 12.sp)
                Text(stringResource(R.string.paywall_free), Modifier.weight(0.23f), color = freeTint(), fontSize = 12.sp, textAlign = TextAlign.Center)
                Text("Pro", Modifier.weight(0.23f), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = ProStyle.inset)
                .testTag("paywall.comparison.list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // Ids must be unique within a list, since LazyColumn rejects duplicate keys.
            items(features, key = { it.id }) { feature ->
                ProComparisonItem(feature, largeFont, showUpcoming)
            }
            // The email notice is appended after the items, and only on the upcoming tab.
            if (showUpcoming) {
                item { UpcomingEmailNotice() }
            }
        }
    }
}
