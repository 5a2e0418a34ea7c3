/*
 * Renders a form for entering and redeeming a Pro code. It is driven by a ProCodeRedemption state
 * that the caller supplies, and it reports what the user does through callbacks. The only state it
 * holds itself is the typed code; phase and error always come from the caller. The code goes out
 * through onSubmit. When the phase becomes CONFIRM_MOVE, a dialog routes the user's answer to
 * onConfirmMove or onCancelMove, and when the phase reaches REDEEMED the sheet calls onClose by
 * itself. The restoring flag only swaps the title, detail and submit texts.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.domain.ProCodeError
import com.pridavio.monaura.core.domain.ProCodePhase
import com.pridavio.monaura.core.domain.ProCodeRedemption
import kotlinx.coroutines.launch

/**
 * Nothing here changes the phase. The sheet only reacts to each new state, so each callback is
 * expected to lead the caller to publish one.
 */
@Composable
fun ProCodeRedemptionSheet(state: ProCodeRedemption, restoring: Boolean,
    onSubmit: (String) -> Unit,
    onConfirmMove: () -> Unit,
    onCancelMove: () -> Unit,
    onClose: () -> Unit,
) {
    // rememberSaveable keeps the typed code across configuration changes and recreation. It starts
    // empty, so the submit button starts disabled.
    var code by rememberSaveable { mutableStateOf("") }
    val isSubmitting = state.phase == ProCodePhase.SUBMITTING
    // Wrapping onClose lets the effect below call the latest lambda without restarting when the
    // caller passes a new one on recomposition.
    val close by rememberUpdatedState(onClose)
    // Keyed on phase, the effect reruns on each phase change, not on each recomposition. It closes
    // only when the new phase is REDEEMED, so entering REDEEMED closes the sheet once.
    LaunchedEffect(state.phase) { if (state.phase == ProCodePhase.REDEEMED) close() }
    val requester = remember { FocusRequester() }
    // Requests focus once, on first composition. runCatching absorbs any failure, such as the
    // requester not being attached yet, so the sheet still opens, just without keyboard focus.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    val clipboard = LocalClipboard.current
    // Scope for the suspending clipboard read in the paste button. It is tied to this composition,
    // so a pending read is cancelled when the sheet leaves.
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme

    // imePadding keeps the content above the keyboard. The inner column takes the leftover height
    // through weight, so the submit box stays pinned at the bottom.
    Column(Modifier.fillMaxWidth().imePadding().testTag("paywall.code.sheet")) {
        MonauraManagementTopAppBar(
            title = stringResource(if (restoring) R.string.paywall_code_restore_title else R.string.paywall_code_title),
            navigateBack = onClose, backDescription = stringResource(com.pridavio.monaura.core.designsystem.R.string.field_cancel),
            close = true,
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = stringResource(if (restoring) R.string.paywall_code_restore_detail else R.string.paywall_code_detail),
                color = colors.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { value -> code = value.take(80) },
                modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("paywall.code.input"),
                enabled = !isSubmitting,
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                label = { Text(stringResource(R.string.paywall_code_label)) },
                placeholder = { Text("MPRO-...") },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // getClipEntry suspends. An empty clipboard, or one without clip
                                // data, ends the paste quietly and leaves the current code
                                // untouched.
                                val clip = clipboard.getClipEntry()?.clipData ?: return@launch
                                if (clip.itemCount > 0) {
                                    // Only the first clip item is used: its text is trimmed and
                                    // then capped at 80 characters, so "  mpro-abc  " becomes
                                    // "mpro-abc". Item text that is null leaves the code
                                    // unchanged. Pasted text keeps its case, because the uppercase
                                    // setting below only affects the keyboard.
                                    clip.getItemAt(0)?.text?.toString()?.trim()?.take(80)?.let { code = it }
                                }
                            }
                        },
                        enabled = !isSubmitting,
                    ) {
                        Icon(
                            Icons.Outlined.ContentPaste,
                            contentDescription = stringResource(R.string.paywall_code_paste),
                        )
                    }
                },
                isError = state.error != null && state.phase == ProCodePhase.IDLE,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (code.isNotBlank() && !isSubmitting) onSubmit(code) }),
                singleLine = true,
            )
            // The error shows only in IDLE. An error still held during SUBMITTING or CONFIRM_MOVE
            // stays hidden; in CONFIRM_MOVE, a MOVE_CHANGED error instead picks the dialog text.
            val error = state.error.takeIf { state.phase == ProCodePhase.IDLE }
            if (error != null) {
                // A polite live region makes screen readers announce the error when it appears,
                // without cutting off current speech.
                Text(
                    text = stringResource(error.message),
                    modifier = Modifier.testTag("paywall.code.error").semantics { liveRegion = LiveRegionMode.Polite },
                    color = colors.error, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
            Text(
                text = stringResource(R.string.paywall_code_network_note),
                color = colors.onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
        Box(Modifier.padding(horizontal = 20.dp, vertical = 12.dp).navigationBarsPadding()) {
            // Both this button and the keyboard Done action submit only a non-blank code while not
            // submitting. The code is sent as typed, untrimmed. It is also disabled while the
            // move dialog is up.
            PurchaseButton(
                label = stringResource(
                    when {
                        // Order matters: the submitting label wins over the restoring label, so a
                        // restore in progress also reads as submitting.
                        isSubmitting -> R.string.paywall_code_submitting
                        restoring -> R.string.paywall_code_restore_submit
                        else -> R.string.paywall_code_submit
                    },
                ),
                enabled = code.isNotBlank() && !isSubmitting && state.phase != ProCodePhase.CONFIRM_MOVE,
                onClick = { if (code.isNotBlank() && !isSubmitting) onSubmit(code) },
                tag = "paywall.code.submit",
            )
        }
    }
    // The dialog sits outside the column and shows whenever the phase is CONFIRM_MOVE. Tapping
    // outside or pressing back calls onCancelMove, the same as the cancel button.
    if (state.phase == ProCodePhase.CONFIRM_MOVE) {
        AlertDialog(
            onDismissRequest = onCancelMove,
            title = { Text(stringResource(R.string.paywall_code_move_title)) },
            text = {
                Text(
                    stringResource(
                        if (state.error == ProCodeError.MOVE_CHANGED) R.string.paywall_code_move_changed
                        else R.string.paywall_code_move_detail,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = onConfirmMove,
                    modifier = Modifier.testTag("paywall.code.move.confirm"),
                ) { Text(stringResource(R.string.paywall_code_move_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = onCancelMove,
                    modifier = Modifier.testTag("paywall.code.move.cancel"),
                ) { Text(stringResource(com.pridavio.monaura.core.designsystem.R.string.field_cancel)) }
            },
        )
    }
}

/**
 * Maps each ProCodeError to the string resource shown under the field. The when is an expression
 * with no else branch, so a new ProCodeError value won't compile until it gets a string here.
 */
private val ProCodeError.message: Int
    get() = when (this) {
        ProCodeError.FORMAT -> R.string.paywall_code_error_format
        ProCodeError.INVALID -> R.string.paywall_code_error_invalid
        ProCodeError.REPLACED -> R.string.paywall_code_error_replaced
        ProCodeError.REFUNDED -> R.string.paywall_code_error_refunded
        ProCodeError.REVOKED -> R.string.paywall_code_error_revoked
        // MOVE_CHANGED reuses the move dialog's changed text. It only reaches the inline error
        // when the phase is IDLE; in CONFIRM_MOVE, the dialog shows that text instead.
        ProCodeError.MOVE_CHANGED -> R.string.paywall_code_move_changed
        ProCodeError.RATE_LIMITED -> R.string.paywall_code_error_rate_limited
        ProCodeError.NETWORK -> R.string.paywall_code_error_network
        ProCodeError.SERVICE -> R.string.paywall_code_error_service
        ProCodeError.SAVE_FAILED -> R.string.paywall_code_error_save
        ProCodeError.NOT_CONFIGURED -> R.string.paywall_code_error_unavailable
    }
