package com.pridavio.monaura.core.designsystem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

object Symbols {
    val AttachFile: ImageVector get() = Icons.Rounded.AttachFile
    val AutoAwesome: ImageVector get() = Icons.Rounded.AutoAwesome
    val Delete: ImageVector get() = Icons.Rounded.Delete
    val Public: ImageVector get() = Icons.Rounded.Public
}

@Composable
fun MonauraSymbol(
    symbol: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(symbol, contentDescription, modifier, tint)
}
