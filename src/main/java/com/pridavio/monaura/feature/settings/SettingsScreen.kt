package com.pridavio.monaura.feature.settings

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.SettingsOverviewHeading
import com.pridavio.monaura.core.designsystem.SettingsOverviewSurface
import com.pridavio.monaura.core.domain.AppAccentPreset
import com.pridavio.monaura.core.domain.AppThemeMode
import com.pridavio.monaura.core.domain.CsvDataRepository
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.domain.PersonalizationRepository
import com.pridavio.monaura.core.domain.PersonalizationSnapshot
import com.pridavio.monaura.core.domain.ReminderRepository
import com.pridavio.monaura.core.domain.StatisticsComponentType
import com.pridavio.monaura.core.domain.TableBackupRepository
import com.pridavio.monaura.core.domain.TagRepository
import com.pridavio.monaura.core.domain.TransactionFieldType
import com.pridavio.monaura.widgets.WidgetGalleryActivity

/**
 * The settings hub: the landing list and the page of [SettingsDestination]. Pages of other
 * features (accounts, categories, budgets, custom currency) come from [featurePage]. Back follows
 * settingsBackDestination; pages in settingsChildOwnsBack handle back themselves. From 700dp the
 * landing list and the page sit side by side.
 */
@Composable
fun SettingsRoute(
    personalizationRepository: PersonalizationRepository,
    tagRepository: TagRepository,
    currencyRepository: CurrencyRepository,
    backupRepository: TableBackupRepository,
    csvRepository: CsvDataRepository,
    reminderRepository: ReminderRepository,
    onBack: () -> Unit,
    onSettingsChanged: () -> Unit,
    onDataChanged: () -> Unit,
    onRestored: () -> Unit,
    onOpenLanguage: () -> Unit,
    featurePage: @Composable (SettingsDestination, onBack: () -> Unit) -> Unit,
    startDestination: SettingsDestination = SettingsDestination.ROOT,
    updateAction: SettingsUpdateAction? = null,
) {
    var destination by rememberSaveable { mutableStateOf(startDestination) }
    val goBack = { settingsBackDestination(destination)?.let { destination = it } ?: onBack() }
    MonauraBackHandler(!settingsChildOwnsBack(destination), goBack)
    val page: @Composable () -> Unit = {
        when (destination) {
            SettingsDestination.ROOT -> Unit
            SettingsDestination.ACCOUNTS, SettingsDestination.CATEGORIES, SettingsDestination.BUDGETS,
            SettingsDestination.CUSTOM_CURRENCY,
            -> featurePage(destination, goBack)
            SettingsDestination.TAGS -> TagManagementScreen(tagRepository, goBack)
            SettingsDestination.PERSONALIZATION ->
                PersonalizationScreen(personalizationRepository, goBack, onSettingsChanged) { destination = it }
            SettingsDestination.CURRENCY -> CurrencyManagementScreen(currencyRepository, goBack, onDataChanged)
            SettingsDestination.FIELD_ORDER -> FieldOrderScreen(personalizationRepository, goBack, onSettingsChanged)
            SettingsDestination.STATISTICS_ORDER ->
                StatisticsOrderScreen(personalizationRepository, goBack, onSettingsChanged)
            SettingsDestination.BACKUP -> TableBackupScreen(backupRepository, goBack, onRestored)
            SettingsDestination.CSV_IMPORT, SettingsDestination.CSV_EXPORT ->
                CsvDataScreen(csvRepository, currencyRepository, goBack, onDataChanged)
            SettingsDestination.REMINDERS -> ReminderRoute(reminderRepository, goBack)
            SettingsDestination.ABOUT -> SettingsInformationScreen(SettingsInformation.ABOUT, goBack)
            SettingsDestination.PRIVACY -> SettingsInformationScreen(SettingsInformation.PRIVACY, goBack)
            SettingsDestination.TERMS -> SettingsInformationScreen(SettingsInformation.TERMS, goBack)
        }
    }
    val landing: @Composable (Modifier) -> Unit = {
        SettingsLanding(destination, { destination = it }, onBack, onOpenLanguage, updateAction, it)
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        val insets = WindowInsets.safeDrawing.asPaddingValues()
        val direction = LocalLayoutDirection.current
        val width = settingsContentWidth(
            maxWidth.value.toInt(),
            (insets.calculateLeftPadding(direction) + insets.calculateRightPadding(direction)).value.toInt(),
        )
        if (settingsLayoutForWidth(width) == SettingsLayout.TWO_PANE) {
            Row(Modifier.fillMaxSize()) {
                landing(Modifier.width(settingsLandingWidth(width).dp))
                Box(Modifier.weight(1f)) { page() }
            }
        } else if (destination == SettingsDestination.ROOT) {
            landing(Modifier.fillMaxSize())
        } else {
            page()
        }
    }
}

@Composable
private fun SettingsLanding(
    current: SettingsDestination,
    open: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
    onOpenLanguage: () -> Unit,
    updateAction: SettingsUpdateAction?,
    modifier: Modifier,
) {
    Column(modifier.safeDrawingPadding()) {
        MonauraManagementTopAppBar(
            title = stringResource(R.string.settings_title),
            navigateBack = onBack,
            backDescription = stringResource(R.string.settings_back),
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = MonauraSpacing.page),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.xSmall),
        ) {
            SettingsOverviewSurface {
                SettingsOverviewHeading(Icons.Rounded.Settings, stringResource(R.string.settings_title))
            }
            updateAction?.let { SettingsRow(it.title, false, it.onCheck) }
            SettingsSection(R.string.settings_financial_management)
            SettingsRow(stringResource(R.string.settings_account_management), current == SettingsDestination.ACCOUNTS) { open(SettingsDestination.ACCOUNTS) }
            SettingsRow(stringResource(R.string.settings_category_management), current == SettingsDestination.CATEGORIES) { open(SettingsDestination.CATEGORIES) }
            SettingsRow(stringResource(R.string.settings_tag_management), current == SettingsDestination.TAGS) { open(SettingsDestination.TAGS) }
            SettingsRow(stringResource(R.string.info_budget), current == SettingsDestination.BUDGETS) { open(SettingsDestination.BUDGETS) }
            SettingsRow(stringResource(R.string.settings_currency_brand), current == SettingsDestination.CUSTOM_CURRENCY) { open(SettingsDestination.CUSTOM_CURRENCY) }
            SettingsSection(R.string.settings_app_experience)
            SettingsRow(stringResource(R.string.personalization_title), current == SettingsDestination.PERSONALIZATION) { open(SettingsDestination.PERSONALIZATION) }
            SettingsRow(stringResource(R.string.reminders_title), current == SettingsDestination.REMINDERS) { open(SettingsDestination.REMINDERS) }
            SettingsRow(stringResource(R.string.backup_title), current == SettingsDestination.BACKUP) { open(SettingsDestination.BACKUP) }
            SettingsRow(stringResource(R.string.csv_import_title), current == SettingsDestination.CSV_IMPORT) { open(SettingsDestination.CSV_IMPORT) }
            SettingsRow(stringResource(R.string.csv_export_title), current == SettingsDestination.CSV_EXPORT) { open(SettingsDestination.CSV_EXPORT) }
            SettingsRow(stringResource(R.string.language_title), false, onOpenLanguage)
            val context = LocalContext.current
            SettingsRow(stringResource(R.string.settings_widgets), false) { context.startActivity(Intent(context, WidgetGalleryActivity::class.java)) }
            SettingsSection(R.string.info_about_group)
            SettingsRow(stringResource(R.string.info_about_0), current == SettingsDestination.ABOUT) { open(SettingsDestination.ABOUT) }
            SettingsRow(stringResource(R.string.info_privacy_16), current == SettingsDestination.PRIVACY) { open(SettingsDestination.PRIVACY) }
            SettingsRow(stringResource(R.string.info_terms_18), current == SettingsDestination.TERMS) { open(SettingsDestination.TERMS) }
        }
    }
}

@Composable
private fun SettingsSection(title: Int) {
    Text(
        stringResource(title),
        Modifier.padding(top = MonauraSpacing.section),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun SettingsRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun SettingsSwitch(title: Int, detail: Int, checked: Boolean, enabled: Boolean = true, onChanged: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title))
            Text(stringResource(detail), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChanged, enabled = enabled)
    }
}

@Composable
private fun <T> SettingsChoice(title: Int, options: List<Pair<T, Int>>, selected: T, onSelected: (T) -> Unit) {
    SettingsSection(title)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.small)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelected(value) }, label = { Text(stringResource(label)) })
        }
    }
}

@Composable
private fun SettingsPage(title: Int, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        MonauraManagementTopAppBar(
            title = stringResource(title),
            navigateBack = onBack,
            backDescription = stringResource(R.string.settings_back),
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = MonauraSpacing.page)) { content() }
    }
}

/** Theme, accent, privacy, app lock, entry and list options, accounting month and sub-pages. */
@Composable
fun PersonalizationScreen(
    repository: PersonalizationRepository,
    onBack: () -> Unit,
    onChanged: () -> Unit,
    open: (SettingsDestination) -> Unit,
) {
    var snapshot by remember(repository) { mutableStateOf(repository.load()) }
    val update: (PersonalizationRepository.() -> PersonalizationSnapshot) -> Unit = {
        snapshot = repository.it()
        onChanged()
    }
    // The app lock needs a screen lock, and each change of it is first confirmed with the device credential.
    val context = LocalContext.current
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    val secure = keyguard?.isDeviceSecure == true
    val confirmLock = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) update { setAppLockEnabled(!snapshot.appLockEnabled) }
    }
    SettingsPage(R.string.personalization_title, onBack) {
        SettingsChoice(
            R.string.theme_title,
            listOf(AppThemeMode.LIGHT to R.string.theme_light, AppThemeMode.DARK to R.string.theme_dark, AppThemeMode.SYSTEM to R.string.theme_system),
            snapshot.themeMode,
        ) { mode -> update { setThemeMode(mode) } }
        SettingsChoice(
            R.string.personalization_accent_color,
            listOf(
                AppAccentPreset.GOLD to R.string.personalization_accent_gold,
                AppAccentPreset.OCEAN to R.string.personalization_accent_ocean,
                AppAccentPreset.PINE to R.string.personalization_accent_pine,
                AppAccentPreset.DUSK to R.string.personalization_accent_dusk,
            ),
            snapshot.accentPreset,
        ) { preset -> update { setAccentPreset(preset) } }
        SettingsSection(R.string.personalization_privacy_security)
        SettingsSwitch(R.string.privacy_shield_title, R.string.privacy_shield_detail, snapshot.privacyShieldEnabled) { value -> update { setPrivacyShieldEnabled(value) } }
        SettingsSwitch(R.string.app_lock_title, if (secure) R.string.app_lock_detail else R.string.app_lock_unavailable_detail, snapshot.appLockEnabled, secure) { value ->
            val reason = if (value) com.pridavio.monaura.R.string.app_lock_enable_reason else com.pridavio.monaura.R.string.app_lock_disable_reason
            keyguard?.createConfirmDeviceCredentialIntent(context.getString(R.string.app_lock_title), context.getString(reason))?.let(confirmLock::launch)
        }
        SettingsSection(R.string.personalization_recording)
        SettingsSwitch(R.string.quick_entry_title, R.string.quick_entry_detail, snapshot.quickEntryEnabled) { value -> update { setQuickEntryEnabled(value) } }
        SettingsSwitch(R.string.list_cash_title, R.string.list_cash_detail, snapshot.showCashInTransactionLists) { value -> update { setShowCashInTransactionLists(value) } }
        SettingsChoice(
            R.string.entry_cash_effect_title,
            listOf(EntryCashEffect.CLASSIC to R.string.entry_cash_effect_classic, EntryCashEffect.BANKNOTE_STACK to R.string.entry_cash_effect_falling),
            snapshot.entryCashEffect,
        ) { effect -> update { setEntryCashEffect(effect) } }
        SettingsSwitch(R.string.entry_cash_effect_sound_title, R.string.entry_cash_effect_sound_detail, snapshot.entryCashEffectSoundEnabled) { value -> update { setEntryCashEffectSoundEnabled(value) } }
        SettingsSection(R.string.accounting_month_title)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${stringResource(R.string.accounting_month_day)} ${snapshot.accountingMonthStartDay}", Modifier.weight(1f))
            IconButton(onClick = { update { setAccountingMonthStartDay(snapshot.accountingMonthStartDay - 1) } }, enabled = snapshot.accountingMonthStartDay > 1) {
                Icon(Icons.Rounded.KeyboardArrowDown, null)
            }
            IconButton(onClick = { update { setAccountingMonthStartDay(snapshot.accountingMonthStartDay + 1) } }, enabled = snapshot.accountingMonthStartDay < 31) {
                Icon(Icons.Rounded.KeyboardArrowUp, null)
            }
        }
        SettingsSection(R.string.personalization_layout)
        SettingsRow(stringResource(R.string.currency_title), false) { open(SettingsDestination.CURRENCY) }
        SettingsRow(stringResource(R.string.field_order_title), false) { open(SettingsDestination.FIELD_ORDER) }
        SettingsRow(stringResource(R.string.statistics_order_title), false) { open(SettingsDestination.STATISTICS_ORDER) }
    }
}

@Composable
private fun <T> OrderRow(label: String, items: List<T>, index: Int, move: (List<T>) -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        trailing()
        IconButton(onClick = { move(items.toMutableList().apply { add(index - 1, removeAt(index)) }) }, enabled = index > 0) {
            Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.field_move_up))
        }
        IconButton(onClick = { move(items.toMutableList().apply { add(index + 1, removeAt(index)) }) }, enabled = index < items.lastIndex) {
            Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.field_move_down))
        }
    }
}

/** Order of the optional fields in the entry editor. */
@Composable
fun FieldOrderScreen(repository: PersonalizationRepository, onBack: () -> Unit, onChanged: () -> Unit) {
    var order by remember(repository) { mutableStateOf(repository.load().transactionFieldOrder) }
    SettingsPage(R.string.field_order_title, onBack) {
        Text(stringResource(R.string.field_order_detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
        order.forEachIndexed { index, field ->
            OrderRow(stringResource(field.label), order, index, { order = repository.setTransactionFieldOrder(it).transactionFieldOrder; onChanged() })
        }
        TextButton(onClick = { order = repository.resetTransactionFieldOrder().transactionFieldOrder; onChanged() }) {
            Text(stringResource(R.string.field_order_reset))
        }
    }
}

private val TransactionFieldType.label
    get() = when (this) {
        TransactionFieldType.ACCOUNT -> R.string.field_account
        TransactionFieldType.CURRENCY -> R.string.field_currency
        TransactionFieldType.DATE -> R.string.field_date
        TransactionFieldType.TAGS -> R.string.field_tags
        TransactionFieldType.IMAGES -> R.string.field_images
        TransactionFieldType.NOTE -> R.string.field_note
        TransactionFieldType.EXCLUDE_STATISTICS -> R.string.field_exclude_statistics
        TransactionFieldType.EXCLUDE_BUDGET -> R.string.field_exclude_budget
    }

/** Order and visibility of the statistics components. */
@Composable
fun StatisticsOrderScreen(repository: PersonalizationRepository, onBack: () -> Unit, onChanged: () -> Unit) {
    var snapshot by remember(repository) { mutableStateOf(repository.load()) }
    SettingsPage(R.string.statistics_order_title, onBack) {
        Text(stringResource(R.string.statistics_order_detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
        val order = snapshot.statisticsComponentOrder
        order.forEachIndexed { index, component ->
            OrderRow(stringResource(component.label), order, index, { snapshot = repository.setStatisticsComponentOrder(it); onChanged() }) {
                Switch(
                    checked = component !in snapshot.hiddenStatisticsComponents,
                    onCheckedChange = { snapshot = repository.setStatisticsComponentVisible(component, it); onChanged() },
                )
            }
        }
        TextButton(onClick = { snapshot = repository.resetStatisticsComponents(); onChanged() }) {
            Text(stringResource(R.string.statistics_order_reset))
        }
    }
}

private val StatisticsComponentType.label
    get() = when (this) {
        StatisticsComponentType.INCOME_EXPENSE_OVERVIEW -> R.string.statistics_component_overview
        StatisticsComponentType.TREND_CHART -> R.string.statistics_component_trend
        StatisticsComponentType.CATEGORY_STATISTICS -> R.string.statistics_component_category
    }
