package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.unit.dp

/**
 * Size and tint tokens for the icon preview.
 */
internal object IconPreviewTokens {
    /**
     * Same 44dp as the retry button's minimum height in ManagementRecoveryPanel.
     */
    val previewHeight = 108.dp
    val actionHeight = 44.dp
    val padding = 12.dp
    val radius = 16.dp
    const val actionTint = 0.1f
    const val borderTint = 0.35f
}
