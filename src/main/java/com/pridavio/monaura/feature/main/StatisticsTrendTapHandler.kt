package com.pridavio.monaura.feature.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.pridavio.monaura.core.domain.StatisticsDailyPoint
import kotlin.math.roundToInt

private class StatisticsTrendTapHandler(
    private val density: Density,
    private val layout: StatisticsTrendLayout,
    private val points: List<StatisticsDailyPoint>,
    private val onSelected: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Maps the tap's x position (in dp) to the nearest point index.
        detectTapGestures(
            onTap = { offset ->
                val index = (((offset.x / density) - layout.center(0)) /
                    (layout.pointWidth + layout.gap))
                    .roundToInt()
                    .coerceIn(0, points.lastIndex)
                onSelected(index)
            },
        )
    }
}
