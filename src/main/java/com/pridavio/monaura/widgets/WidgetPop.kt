package com.pridavio.monaura.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The widget's large picture, centred, shown while a save started from the widget runs. */
@Composable
internal fun WidgetPop(kind: WidgetKind, model: WidgetModel) {
    val context = LocalContext.current
    val bitmap = remember(context, kind, model) { WidgetArtwork.render(context, model.copy(kind = kind), small = false, large = true) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.width(340.dp).height(350.dp))
    }
}
