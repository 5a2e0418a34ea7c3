package com.pridavio.monaura.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.AccountEntityIcon
import com.pridavio.monaura.core.designsystem.CardCoverEditor
import com.pridavio.monaura.core.designsystem.CustomIconPreviewButton
import com.pridavio.monaura.core.designsystem.EntityColor
import com.pridavio.monaura.core.designsystem.EntityMediaKind
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.ManagementRecoveryPanel
import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.designsystem.MonauraManagementAction
import com.pridavio.monaura.core.designsystem.MonauraManagementLayout
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.ProAddManagementAction
import com.pridavio.monaura.core.designsystem.categoryEntityColor
import com.pridavio.monaura.core.designsystem.rememberEntityMediaModel
import com.pridavio.monaura.core.designsystem.fields.CurrencyPickerSheet
import com.pridavio.monaura.core.designsystem.fields.rememberImageSourceChooser
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.AccountFailureReason
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.domain.ManagedAccount
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.domain.ProAccess
import java.io.File
import java.math.BigDecimal
import java.util.Locale

@Composable
fun AccountRoute(
    repository: AccountRepository,
    onBack: () -> Unit,
    initialAccountId: String? = null,
    rates: CurrencySettingsSnapshot? = null,
    onChanged: () -> Unit = {},
) {
    // The owner is the retained editor store the shell provides for this layer.
    val viewModel: AccountViewModel = viewModel(factory = AccountViewModel.factory(repository))
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val proUi = LocalProUi.current
    var reordering by rememberSaveable { mutableStateOf(false) }
    // Editor target: null closed, "" a new account, otherwise the edited id.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    val blocked = state.isWorking || state.recovery != null
    LaunchedEffect(initialAccountId) { initialAccountId?.takeIf { it.isNotEmpty() }?.let(viewModel::openDetail) }
    MonauraBackHandler(onBack = onBack)

    MonauraManagementLayout(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            MonauraManagementTopAppBar(
                title = stringResource(R.string.account_management),
                navigateBack = onBack,
                backDescription = stringResource(R.string.back),
                actions = {
                    MonauraManagementAction(
                        icon = Icons.Rounded.SwapVert,
                        description = stringResource(R.string.reorder_accounts),
                        onClick = { reordering = !reordering },
                        selected = reordering,
                        enabled = !blocked,
                    )
                    ProAddManagementAction(
                        description = stringResource(R.string.add_account),
                        used = state.management.accounts.size.takeUnless { state.isLoading },
                        limit = ProAccess.FREE_ACCOUNTS,
                        onClick = { editing = "" },
                        enabled = !blocked,
                    )
                },
            )
        },
    ) {
        val overview = state.management.overview
        val active = state.management.accounts.filter { !it.isArchived }
        val archived = state.management.accounts.filter { it.isArchived }
        if (state.isLoading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        } else LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (state.recovery != null) {
                item {
                    ManagementRecoveryPanel(
                        message = stringResource(R.string.account_saved_refresh_failed),
                        retryLabel = stringResource(R.string.retry),
                        busy = state.isWorking,
                        onRetry = viewModel::retryRecovery,
                    )
                }
            }
            item {
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        AccountValueRow(stringResource(R.string.net_worth), overview.netWorth, overview.baseCurrencyCode)
                        AccountValueRow(stringResource(R.string.asset_accounts), overview.assetBalance, overview.baseCurrencyCode)
                        AccountValueRow(stringResource(R.string.credit_card_debt), overview.creditDebt, overview.baseCurrencyCode)
                        Text("${stringResource(R.string.total_accounts)}: ${overview.accountCount}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            if (active.isEmpty()) {
                item { Text(stringResource(R.string.no_accounts_message), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            ManagedAccountType.entries.forEach { type ->
                val group = active.filter { it.type == type }.sortedBy { it.sortOrder }
                if (group.isNotEmpty()) {
                    item(key = type.name) {
                        Text(
                            stringResource(if (type == ManagedAccountType.CREDIT) R.string.credit_accounts else R.string.asset_accounts),
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    items(group, key = { it.id }) { account ->
                        AccountRow(account, onClick = { viewModel.openDetail(account.id) }, enabled = !blocked) {
                            if (reordering) {
                                IconButton(onClick = { viewModel.move(type, account.id, -1) }, enabled = !blocked && account != group.first()) {
                                    Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.move_up))
                                }
                                IconButton(onClick = { viewModel.move(type, account.id, 1) }, enabled = !blocked && account != group.last()) {
                                    Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.move_down))
                                }
                            }
                        }
                    }
                }
            }
            if (archived.isNotEmpty()) {
                item(key = "archived") { Text(stringResource(R.string.archived), style = MaterialTheme.typography.titleSmall) }
                items(archived, key = { it.id }) { account ->
                    AccountRow(account, onClick = { viewModel.openDetail(account.id) }, enabled = !blocked) {
                        TextButton(onClick = { viewModel.setArchived(account.id, false, onChanged) }, enabled = !blocked) {
                            Text(stringResource(R.string.unarchive))
                        }
                    }
                }
            }
        }
    }

    val detail = state.detail
    if (detail != null || state.isDetailLoading || state.detailReadFailed) {
        Dialog(onDismissRequest = viewModel::closeDetail, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                MonauraManagementLayout(
                    topBar = {
                        MonauraManagementTopAppBar(
                            title = detail?.account?.displayName ?: stringResource(R.string.account_details),
                            navigateBack = viewModel::closeDetail,
                            backDescription = stringResource(R.string.back),
                        )
                    },
                ) {
                    when {
                        detail != null -> Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            val account = detail.account
                            AccountValueRow(stringResource(R.string.current_balance), account.balance, account.currencyCode)
                            account.creditLimit?.let { limit ->
                                Text(stringResource(R.string.credit_details), style = MaterialTheme.typography.titleSmall)
                                AccountValueRow(stringResource(R.string.credit_limit), limit, account.currencyCode)
                                // A credit balance is negative while it is owed.
                                val warning = isHighCreditUsage(account.balance.negate(), limit)
                                AccountValueRow(
                                    stringResource(R.string.available_credit), limit + account.balance, account.currencyCode,
                                    if (warning) MonauraSemanticColors.warning else Color.Unspecified,
                                )
                            }
                            AccountValueRow(stringResource(R.string.income), detail.monthlyIncome, account.currencyCode)
                            AccountValueRow(stringResource(R.string.expense), detail.monthlyExpense, account.currencyCode)
                            Text("${stringResource(R.string.transaction_count)}: ${detail.transactionCount}")
                            if (account.isDefault) Text(stringResource(R.string.default_account), color = MaterialTheme.colorScheme.primary)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = { editing = account.id }, enabled = !blocked) { Text(stringResource(R.string.edit)) }
                                if (!account.isDefault && !account.isArchived) {
                                    TextButton(onClick = { viewModel.setDefault(account.id) }, enabled = !blocked) { Text(stringResource(R.string.set_as_default)) }
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = { viewModel.setArchived(account.id, !account.isArchived) { viewModel.closeDetail(); onChanged() } }, enabled = !blocked) {
                                    Text(stringResource(if (account.isArchived) R.string.unarchive else R.string.archive))
                                }
                                TextButton(onClick = { deleting = account.id }, enabled = !blocked) {
                                    Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
                                }
                            }
                            Text(stringResource(R.string.recent_transactions), style = MaterialTheme.typography.titleSmall)
                            if (detail.recentTransactions.isEmpty()) {
                                Text(stringResource(R.string.no_transactions_message), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            detail.recentTransactions.forEach { transaction ->
                                AccountValueRow(transaction.categoryName ?: transaction.note, transaction.amount, transaction.currencyCode)
                            }
                        }
                        state.detailReadFailed -> ManagementRecoveryPanel(
                            message = stringResource(R.string.account_not_found),
                            retryLabel = stringResource(R.string.close),
                            busy = false,
                            onRetry = viewModel::closeDetail,
                        )
                        else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                }
            }
        }
    }

    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.delete_account_question)) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    viewModel.delete(id) { viewModel.closeDetail(); onChanged() }
                }, content = AccountScreenComposables.deleteConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = AccountScreenComposables.deleteCancelLabel) },
        )
    }

    if (state.errorMessage != null && !state.detailReadFailed) {
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            title = { Text(stringResource(R.string.account_operation_failed)) },
            text = {
                Text(
                    stringResource(
                        when (state.errorReason) {
                            AccountFailureReason.INVALID_NAME -> R.string.enter_account_name
                            AccountFailureReason.DUPLICATE_NAME -> R.string.choose_different_name
                            AccountFailureReason.INVALID_AMOUNT -> R.string.invalid_amount
                            AccountFailureReason.INVALID_CREDIT_DETAILS -> R.string.invalid_credit_details
                            AccountFailureReason.ACCOUNT_NOT_FOUND -> R.string.account_not_found
                            AccountFailureReason.DEFAULT_ACCOUNT -> R.string.default_account_delete_blocked
                            AccountFailureReason.LAST_ACTIVE_ACCOUNT -> R.string.last_active_account_required
                            AccountFailureReason.ACCOUNT_HAS_RELATIONSHIPS -> R.string.account_history_delete_blocked
                            AccountFailureReason.ARCHIVED_ACCOUNT -> R.string.archived_default_blocked
                            AccountFailureReason.CURRENCY_LOCKED -> R.string.account_currency_locked
                            null -> R.string.action_failed
                        },
                    ),
                )
            },
            confirmButton = { TextButton(onClick = viewModel::dismissError, content = AccountScreenComposables.errorOkLabel) },
        )
    }

    editing?.let { id ->
        val account = state.management.accounts.firstOrNull { it.id == id }
        Dialog(onDismissRequest = { if (!state.isWorking) editing = null }, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)) {
            AccountEditor(
                account = account,
                baseCurrencyCode = state.management.overview.baseCurrencyCode,
                rates = rates,
                working = state.isWorking,
                onCancel = { editing = null },
                onSave = { draft, makeDefault, onSaved ->
                    viewModel.save(account?.id, draft, makeDefault, onProRequired = proUi?.open) {
                        onSaved()
                        editing = null
                        onChanged()
                    }
                },
            )
        }
    }
}

@Composable
private fun AccountEditor(
    account: ManagedAccount?,
    baseCurrencyCode: String,
    rates: CurrencySettingsSnapshot?,
    working: Boolean,
    onCancel: () -> Unit,
    onSave: (AccountDraft, Boolean, () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val media = rememberEntityMediaModel("account-media-${account?.id}", File(context.filesDir, "account_media"))
    val mediaState by media.state.collectAsState()
    var type by rememberSaveable { mutableStateOf(account?.type ?: ManagedAccountType.ASSET) }
    var name by rememberSaveable { mutableStateOf(account?.name.orEmpty()) }
    var icon by rememberSaveable { mutableStateOf(account?.icon ?: "creditcard") }
    var color by rememberSaveable { mutableStateOf(account?.color ?: EntityColor.BLUE.hex) }
    var currency by rememberSaveable { mutableStateOf(account?.currencyCode ?: baseCurrencyCode) }
    var balance by rememberSaveable { mutableStateOf(account?.balance?.toPlainString().orEmpty()) }
    var limit by rememberSaveable { mutableStateOf(account?.creditLimit?.toPlainString().orEmpty()) }
    var billingDay by rememberSaveable { mutableStateOf(account?.billingDay?.toString().orEmpty()) }
    var paymentDay by rememberSaveable { mutableStateOf(account?.paymentDay?.toString().orEmpty()) }
    var lastFour by rememberSaveable { mutableStateOf(account?.lastFourDigits.orEmpty()) }
    var included by rememberSaveable { mutableStateOf(account?.includeInTotalAssets ?: true) }
    var makeDefault by rememberSaveable { mutableStateOf(account?.isDefault ?: false) }
    var currencyOpen by rememberSaveable { mutableStateOf(false) }
    var notice by rememberSaveable { mutableStateOf<Int?>(null) }
    var iconPath by rememberSaveable { mutableStateOf(account?.customIconPath) }
    var coverPath by rememberSaveable { mutableStateOf(account?.cardCoverImagePath) }
    var coverEdit by rememberSaveable { mutableStateOf<String?>(null) }
    var coverOpen by rememberSaveable { mutableStateOf(false) }
    var iconTab by rememberSaveable { mutableStateOf(if (iconPath == null) 0 else 1) }
    // A prepared image lands in the icon or, while the cover editor is open, in its draft.
    LaunchedEffect(mediaState.pending) { mediaState.pending?.let { if (it.kind == EntityMediaKind.ICON) iconPath = it.path else coverEdit = it.path } }
    val chooseIcon = rememberImageSourceChooser(onSelected = { media.import(it, EntityMediaKind.ICON) })
    val chooseCover = rememberImageSourceChooser(onSelected = { media.import(it, EntityMediaKind.COVER) })
    val cancel = { media.discardDraft(); onCancel() }
    MonauraBackHandler(onBack = { if (!working) cancel() })
    val credit = type == ManagedAccountType.CREDIT

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        MonauraManagementLayout(
            modifier = Modifier.fillMaxSize().imePadding(),
            topBar = {
                MonauraManagementTopAppBar(
                    title = stringResource(if (account == null) R.string.new_account else R.string.edit_account),
                    navigateBack = cancel,
                    backDescription = stringResource(R.string.cancel),
                    close = true,
                    enabled = !working,
                    actions = {
                        MonauraManagementAction(
                            icon = Icons.Rounded.Check,
                            description = stringResource(R.string.save),
                            onClick = {
                                val amounts = parseAccountFormAmounts(balance, limit, credit)
                                if (amounts == null) {
                                    notice = R.string.invalid_amount
                                } else {
                                    media.beginWrite()
                                    onSave(
                                        AccountDraft(
                                            name = name.trim(),
                                            type = type,
                                            icon = icon,
                                            color = color,
                                            balance = amounts.balance,
                                            includeInTotalAssets = included,
                                            creditLimit = amounts.creditLimit,
                                            billingDay = billingDay.toIntOrNull()?.takeIf { credit },
                                            paymentDay = paymentDay.toIntOrNull()?.takeIf { credit },
                                            lastFourDigits = lastFour.ifBlank { null },
                                            currencyCode = currency,
                                            customIconPath = iconPath,
                                            cardCoverImagePath = coverPath,
                                        ),
                                        makeDefault,
                                    ) { media.committed(setOfNotNull(iconPath, coverPath)) }
                                }
                            },
                            primary = true,
                            enabled = !working && name.isNotBlank() && !mediaState.loading,
                        )
                    },
                )
            },
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val field = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                Row(field, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ManagedAccountType.entries.forEach { option ->
                        FilterChip(
                            selected = type == option,
                            onClick = { type = option },
                            enabled = !working,
                            label = { Text(stringResource(if (option == ManagedAccountType.CREDIT) R.string.credit_account else R.string.asset_account)) },
                        )
                    }
                }
                OutlinedTextField(name, { name = it }, field, enabled = !working, singleLine = true, label = { Text(stringResource(R.string.account_name)) })
                TextButton(onClick = { currencyOpen = true }, enabled = !working, modifier = field) {
                    Text("${stringResource(R.string.currency)}: $currency · ${accountCurrencyName(currency, Locale.getDefault())}")
                }
                OutlinedTextField(
                    balance, { balance = it }, field, enabled = !working, singleLine = true,
                    label = { Text(stringResource(if (account == null) R.string.opening_balance else R.string.current_balance)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                if (credit) {
                    OutlinedTextField(
                        limit, { limit = it }, field, enabled = !working, singleLine = true,
                        label = { Text(stringResource(R.string.credit_limit)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    OutlinedTextField(
                        billingDay, { billingDay = accountDayInput(it) }, field, enabled = !working, singleLine = true,
                        label = { Text(stringResource(R.string.statement_day)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    OutlinedTextField(
                        paymentDay, { paymentDay = accountDayInput(it) }, field, enabled = !working, singleLine = true,
                        label = { Text(stringResource(R.string.payment_due_day)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                OutlinedTextField(
                    lastFour, { lastFour = accountDigits(it).take(4) }, field, enabled = !working, singleLine = true,
                    label = { Text(stringResource(R.string.last_four_digits)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                AccountSwitchRow(stringResource(R.string.include_total_assets), included, !working) { included = it }
                AccountSwitchRow(stringResource(R.string.set_as_default), makeDefault, !working) { makeDefault = it }
                Text(stringResource(R.string.account_color), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
                AccountColorPicker(color) { color = it }
                Text(stringResource(R.string.account_icon), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
                AccountIconTabs(iconTab) { iconTab = it }
                if (iconTab == 0) {
                    AccountSymbolPicker(icon) { icon = it; iconPath = null }
                } else {
                    CustomIconPreviewButton(
                        path = iconPath,
                        actionLabel = stringResource(if (iconPath == null) R.string.choose_custom_icon else R.string.change_custom_icon),
                        unavailableLabel = stringResource(R.string.image_unavailable),
                        enabled = !working,
                        loading = mediaState.loading,
                        onChoose = chooseIcon,
                        modifier = field,
                    )
                }
                TextButton(onClick = { coverEdit = coverPath; coverOpen = true }, enabled = !working, modifier = field) {
                    Text(stringResource(if (coverPath == null) R.string.choose_cover else R.string.change_cover))
                }
                if (mediaState.importError) Text(stringResource(R.string.image_load_failed), field, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    if (coverOpen) {
        CardCoverEditor(
            path = coverEdit,
            loading = mediaState.loading,
            cancelLabel = stringResource(R.string.cancel),
            changeCoverLabel = stringResource(R.string.change_cover),
            onChoose = chooseCover,
            onClear = { coverEdit = null },
            onUse = { coverPath = coverEdit; coverOpen = false },
            onCancel = { coverOpen = false },
            onOnlineCover = { media.import(it, EntityMediaKind.COVER) },
        )
    }
    if (currencyOpen) {
        CurrencyPickerSheet(
            title = stringResource(R.string.currency),
            selectedCurrencyCode = currency,
            onSelected = { code ->
                // Balance and limit are carried over into the new currency; without a rate they stay as typed.
                val converted = convertAccountCurrencyAmounts(balance, limit, currency, code.name, rates)
                balance = converted.balance
                limit = converted.creditLimit
                if (converted.rateUnavailable) notice = R.string.currency_conversion_unavailable
                currency = code.name
                currencyOpen = false
            },
            onDismiss = { currencyOpen = false },
        )
    }
    notice?.let { message ->
        AlertDialog(
            onDismissRequest = { notice = null },
            text = { Text(stringResource(message)) },
            confirmButton = { TextButton(onClick = { notice = null }, content = AccountScreenComposables.noticeOkLabel) },
        )
    }
}

@Composable
private fun AccountRow(account: ManagedAccount, onClick: () -> Unit, enabled: Boolean, trailing: @Composable () -> Unit) {
    Surface(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AccountEntityIcon(
                symbol = account.icon,
                customIconPath = account.customIconPath,
                tint = categoryEntityColor(account.color, MaterialTheme.colorScheme.primary),
                imageSize = 32.dp,
                symbolSize = 22.dp,
            )
            Column(Modifier.weight(1f)) {
                Text(account.displayName)
                if (account.isDefault) Text(stringResource(R.string.default_account), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            Text("${account.balance.toPlainString()} ${account.currencyCode}")
            trailing()
        }
    }
}

@Composable
private fun AccountValueRow(label: String, value: BigDecimal?, currencyCode: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("${(value ?: BigDecimal.ZERO).toPlainString()} $currencyCode", color = color)
    }
}

@Composable
private fun AccountSwitchRow(label: String, checked: Boolean, enabled: Boolean, onChanged: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChanged, enabled = enabled)
    }
}
