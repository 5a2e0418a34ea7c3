package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps on the paper without reacting to them. */
internal val LongReceiptPaperTapHandler =
    PointerInputEventHandler { detectTapGestures(onTap = {}) }
