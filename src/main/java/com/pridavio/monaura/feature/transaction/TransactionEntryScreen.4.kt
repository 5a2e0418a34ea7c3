package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
private fun AmbientBackground() {
    Box(modifier = Modifier.fillMaxSize()) {
        // The blur is applied before the background so the fill is blurred, and Unbounded lets the
        // glow spread past the box instead of clipping at its edges.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(110.dp, (-115).dp)
                .size(width = 300.dp, height = 220.dp)
                .blur(radius = 80.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .background(ActionGold.copy(alpha = 0.11f), CircleShape)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset((-145).dp, 120.dp)
                .size(width = 270.dp, height = 200.dp)
                .blur(radius = 90.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .background(Color(0xFFF1D9A1).copy(alpha = 0.05f), CircleShape)
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransactionToolbar(
    isEditing: Boolean,
    onCancel: () -> Unit,
) {
    // If titleLarge is 22sp at font scale 1, 22dp + 24dp = 46dp gives 64dp; at scale 2, 44dp +
    // 24dp = 68dp.
    val headlineSize = MaterialTheme.typography.titleLarge.fontSize
    val density = LocalDensity.current
    // Grow the bar with the title's font size, never below 64dp.
    val toolbarHeight = with(density) {
        maxOf(64.dp, headlineSize.toDp() + 24.dp)
    }
    // Zero insets mean the bar adds no status-bar padding, so its height stays exactly
    // toolbarHeight and any inset handling is left to the enclosing layout.
    val toolbarInsets = WindowInsets(0, 0, 0, 0)
    // The transparent container lets AmbientBackground show through, and zIndex keeps the bar
    // drawn above sibling content.
    TopAppBar(
        title = {
            Text(
                text = stringResource(if (isEditing) R.string.transaction_edit_title else R.string.transaction_title),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.semantics { heading() },
            )
        },
        modifier = Modifier.zIndex(1f),
        navigationIcon = {
            IconButton(onClick = onCancel) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close))
            }
        },
        expandedHeight = toolbarHeight,
        windowInsets = toolbarInsets,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
        ),
    )
}
