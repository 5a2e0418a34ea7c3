package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.CurrencyFlagBadge
import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.financeDateTimeFormatter
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.domain.CurrencyRepository
import java.math.MathContext
import java.time.ZoneId

internal val currencyGold: Color
    @Composable get() = MaterialTheme.colorScheme.primary

/**
 * Base currency, a manual rate per currency and the online refresh. [onChanged] runs after each
 * stored change.
 */
@Composable
fun CurrencyManagementScreen(repository: CurrencyRepository, onBack: () -> Unit, onChanged: () -> Unit = {}) {
    val viewModel: CurrencyManagementViewModel = viewModel(factory = CurrencyManagementViewModel.factory(repository))
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var baseCandidate by rememberSaveable { mutableStateOf<CurrencyCode?>(null) }
    var editing by rememberSaveable { mutableStateOf<CurrencyCode?>(null) }
    var rateText by rememberSaveable { mutableStateOf("") }
    val snapshot = state.snapshot
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        MonauraManagementTopAppBar(
            title = stringResource(R.string.currency_title),
            navigateBack = onBack,
            backDescription = stringResource(R.string.settings_back),
        )
        if (snapshot == null) {
            MonauraDeferredProgress()
            return@Column
        }
        Column(Modifier.padding(horizontal = MonauraSpacing.page)) {
            Text(stringResource(R.string.currency_base_label), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(snapshot.baseCurrency.name, style = MaterialTheme.typography.headlineSmall, color = currencyGold)
            Text(
                snapshot.lastApiUpdate?.let { "${stringResource(R.string.currency_last_updated)} ${it.atZone(ZoneId.systemDefault()).format(financeDateTimeFormatter())}" }
                    ?: stringResource(R.string.currency_never_updated),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            val refreshing = state.status == CurrencyScreenStatus.Refreshing
            TextButton(onClick = { viewModel.refreshRates(onChanged) }, enabled = !refreshing) {
                Text(stringResource(if (refreshing) R.string.currency_refreshing else R.string.currency_refresh))
            }
            if (state.providerName != null) {
                Text("${stringResource(R.string.currency_refresh_success)} ${state.providerName}")
            }
            Text(stringResource(R.string.currency_rates_title), style = MaterialTheme.typography.titleSmall)
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = MonauraSpacing.page)) {
            items(CurrencyCode.entries.toList(), key = { it.name }) { currency ->
                val base = currency == snapshot.baseCurrency
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable(enabled = !base) {
                            editing = currency
                            rateText = snapshot.rate(currency)?.toPlainString().orEmpty()
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CurrencyFlagBadge(currency.name)
                    Text(currency.name, Modifier.padding(start = 12.dp))
                    Text(
                        when {
                            base -> stringResource(R.string.currency_base_badge)
                            else -> snapshot.rate(currency)?.round(MathContext(4))?.stripTrailingZeros()?.toPlainString()
                                ?: stringResource(R.string.currency_rate_unavailable)
                        },
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.End,
                    )
                    if (!base) TextButton(onClick = { baseCandidate = currency }, content = { setBaseText() })
                }
            }
        }
    }
    editing?.let { currency ->
        val rate = rateText.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                IconButton(
                    onClick = { viewModel.saveManualRate(currency, requireNotNull(rate)) { editing = null; onChanged() } },
                    enabled = rate != null,
                    content = saveIcon,
                )
            },
            dismissButton = { TextButton(onClick = { editing = null }, content = cancelText) },
            title = { Text("${stringResource(R.string.currency_exchange_rate)} ${currency.name}") },
            text = {
                OutlinedTextField(
                    value = rateText,
                    onValueChange = { rateText = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    isError = rate == null,
                )
            },
        )
    }
    baseCandidate?.let { currency ->
        AlertDialog(
            onDismissRequest = { baseCandidate = null },
            confirmButton = {
                TextButton(
                    onClick = { baseCandidate = null; viewModel.changeBaseCurrency(currency) { onChanged() } },
                    content = confirmText,
                )
            },
            dismissButton = { TextButton(onClick = { baseCandidate = null }, content = cancelText) },
            title = setBaseText,
            text = { Text("${stringResource(R.string.currency_set_base_confirmation)} ${currency.name}") },
        )
    }
    val status = state.status
    if (status is CurrencyScreenStatus.Failed) {
        AlertDialog(
            onDismissRequest = DismissCurrencyMessage(viewModel),
            confirmButton = { TextButton(onClick = DismissCurrencyMessage(viewModel), content = okText) },
            title = errorTitle,
            text = if (status.message.isEmpty()) errorDetail else ({ Text(status.message) }),
        )
    }
}
