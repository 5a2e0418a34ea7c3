package com.pridavio.monaura.feature.transaction

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraActionColors

/**
 * One shape is shared by clip, background and border so their corners line up.
 */
private val KeyShape = RoundedCornerShape(16.dp)

/**
 * Four-row calculator keypad that forwards each key to a callback; every key is disabled while
 * isSaving is true.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AmountKeypad(
    canSave: Boolean,
    isSaving: Boolean,
    onDigit: (String) -> Unit,
    onOperator: (Char) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onEquals: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    val view: View = LocalView.current
    // Rows get fixed heights only at font scale 1 or below, so enlarged text can grow a row
    // instead of being clipped.
    val compactKeypad = LocalDensity.current.fontScale <= 1f
    // Calculator layout, row by row:
    //   7 8 9 ⌫
    //   4 5 6 ＋
    //   1 2 3 －
    //   . 0 ＝ Save
    val rows = listOf(
        listOf("7", "8", "9", "⌫"),
        listOf("4", "5", "6", "＋"),
        listOf("1", "2", "3", "－"),
        listOf(".", "0", "＝", "Save")
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(EntryLayoutTokens.keypadRowSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEachIndexed { rowIndex, row ->
            // Without enlarged fonts every row but the last gets a fixed height.
            val rowModifier = if (compactKeypad && rowIndex < rows.lastIndex) {
                Modifier.height(EntryLayoutTokens.keypadMinimumHeight)
            } else {
                // Intrinsic min height lets fillMaxHeight on each key match the tallest key in the
                // row; the last row always sizes this way.
                Modifier.height(IntrinsicSize.Min)
            }
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { key ->
                    val isSave = key == "Save"
                    // The decimal point is grouped with digits for color and size, while the
                    // full-width operators and backspace are not.
                    val isDigitKey = key.firstOrNull()?.isDigit() == true || key == "."
                    val filledKeyShape = KeyShape
                    // The label string is the dispatch key: full-width operators map to ASCII
                    // chars, any other label, including ".", goes to onDigit, and a long press on
                    // backspace clears.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = EntryLayoutTokens.keypadMinimumHeight)
                            .fillMaxHeight()
                            .testTag(if (isSave) "save_transaction" else "transaction_key_$key")
                            .clip(filledKeyShape)
                            .background(
                                when {
                                    // Save keeps a transparent base so only the gradient added
                                    // below paints it.
                                    isSave -> Color.Transparent
                                    isDigitKey -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)
                                    else -> MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                                }
                            )
                            .then(
                                if (isSave) Modifier
                                    .background(
                                        Brush.linearGradient(
                                            colors = if (canSave || isSaving) {
                                                // The gradient also stays while saving, so the key
                                                // keeps its action colors behind the spinner even if
                                                // canSave has turned false.
                                                listOf(MonauraActionColors.start, MonauraActionColors.end)
                                            } else {
                                                // A linear gradient needs at least two colors, so
                                                // two equal ones give a flat disabled fill.
                                                List(2) { MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f) }
                                            }
                                        ),
                                        filledKeyShape
                                    )
                                    .border(
                                        width = 0.8.dp,
                                        color = if (canSave || isSaving) Color.White.copy(alpha = 0.12f) else MaterialTheme.colorScheme.outlineVariant,
                                        shape = filledKeyShape
                                    )
                                else Modifier
                            )
                            .combinedClickable(
                                enabled = !isSaving,
                                role = Role.Button,
                                onClick = {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    when (key) {
                                        "⌫" -> onBackspace()
                                        "＋" -> onOperator('+')
                                        "－" -> onOperator('-')
                                        "＝" -> onEquals()
                                        "Save" -> onSave()
                                        else -> onDigit(key)
                                    }
                                },
                                onLongClick = if (key == "⌫") onClear else null
                            )
                            .padding(horizontal = 0.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // While saving, only the Save key swaps its label for a spinner; the other
                        // keys keep their text but ignore taps.
                        if (isSave && isSaving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = if (isSave) stringResource(R.string.transaction_save) else key,
                                color = when {
                                    // Save text is white only when saving is possible; otherwise
                                    // it uses the muted variant color.
                                    isSave && canSave -> Color.White
                                    isSave -> MaterialTheme.colorScheme.onSurfaceVariant
                                    key == "＝" -> getActionGold()
                                    isDigitKey -> MaterialTheme.colorScheme.onSurface
                                    else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
                                },
                                fontSize = if (isDigitKey) 22.sp else 18.sp,
                                fontWeight = if (isSave) FontWeight.SemiBold else FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }
}
