package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun HomeHeader(
    actions: List<HeaderAction>,
    modifier: Modifier = Modifier,
) {
    // At font scale 1.5+ use a smaller title so it fits the 44dp row.
    val isLargeFontScale = LocalDensity.current.fontScale >= 1.5f
    // The caller's modifier sits after fillMaxWidth but before the fixed 44dp height and 20dp
    // padding, so those always apply on top of whatever it adds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .height(44.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no weight and no overflow set, the title keeps its natural width and is clipped,
        // not ellipsized, when too long.
        Text(
            text = stringResource(R.string.main_tab_home),
            // Cap the Text to the row height (44dp) and center the glyphs
            // vertically inside it.
            modifier = Modifier
                .height(44.dp)
                .semantics { heading() }
                .padding(end = 10.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (isLargeFontScale) 17.sp else 25.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.7).sp,
            maxLines = 1,
        )
        // Pushes the actions to the row's end. With an empty list the row holds only the title.
        Spacer(Modifier.weight(1f))
        // Gaps go only between buttons, so three actions get two 8dp spacers.
        actions.forEachIndexed { index, action ->
            if (index > 0) Spacer(Modifier.width(8.dp))
            HeaderActionButton(action)
        }
    }
}

@Composable
private fun HeaderRow(
    title: String,
    actions: List<HeaderAction>,
    modifier: Modifier = Modifier,
) {
    // At font scale 1.5+ step the title's font size down so it fits the row.
    val isLargeFontScale = LocalDensity.current.fontScale >= 1.5f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .height(44.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title only the width the actions leave, so a long title ellipsizes
        // instead of pushing buttons off. At scale 1.5, 25sp would be 37.5dp in a 44dp row, while
        // 18sp is 27dp.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (isLargeFontScale) 18.sp else 25.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.7).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        actions.forEachIndexed { index, action ->
            if (index > 0) Spacer(Modifier.width(8.dp))
            HeaderActionButton(action)
        }
    }
}
