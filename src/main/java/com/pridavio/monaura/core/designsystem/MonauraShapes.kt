package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object MonauraShapes {
    /** Rounded corners given as a number, for buttons that are neither pills nor circles. */
    val customNumeric = RoundedCornerShape(12.dp)
}
