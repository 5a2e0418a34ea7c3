/*
 * Lets the user pick what a newly placed home-screen widget shows, then stores that choice. The
 * widget id from the launch intent is resolved to its provider and then to a widget kind, and any
 * kind other than summary or budget closes the screen at once. Choices load on the IO dispatcher
 * and are then shown as a list of buttons. Tapping one configures the widget, returns success with
 * the widget id, and finishes.
 */
package com.pridavio.monaura.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.designsystem.MonauraTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetConfigurationActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		// Setting the cancelled result first means any early finish or back press reports the
		// placement as cancelled; only a choice tap replaces it with RESULT_OK.
		super.onCreate(savedInstanceState); setResult(Activity.RESULT_CANCELED)
		// A missing extra gives -1, which leads to a null provider and kind, so the check below
		// finishes the activity.
		val appId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
		val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(appId)?.provider
		// Map the bound provider component back to its widget kind.
		val kind = WidgetRuntime.providers.entries.firstOrNull { provider == ComponentName(this, it.value) }?.key
		if (kind !in listOf(WidgetKind.SUMMARY, WidgetKind.BUDGET)) { finish(); return }
		val app = application as MonauraApplication
		val words = WidgetWords(this)
		lifecycleScope.launch {
			val choices = withContext(Dispatchers.IO) {
				// Summary choices are the fixed ids "day", "week" and "month"; budget choices come
				// from stored budgets, labelled like "name · currencyCode".
				if (kind == WidgetKind.SUMMARY) listOf(WidgetChoice("day", words.text("today")), WidgetChoice("week", words.text("week")), WidgetChoice("month", words.text("month")))
				else app.widgetDatabase.ledgerDao().allBudgets().map { WidgetChoice(it.id, "${it.name} · ${it.currencyCode}") }
			}
			// Content is set only once the choices have loaded, so the screen stays blank until
			// then.
			setContent { MonauraTheme(app.personalizationRepository.load().themeMode, app.personalizationRepository.load().accentPreset) { Surface(Modifier.fillMaxSize()) { Column(Modifier.safeDrawingPadding()) {
				PageHeader(if (kind == WidgetKind.BUDGET) words.text("budget") else words.text("summary"), { finish() })
				Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
					// With no choices, such as when no budgets are stored, a prompt is shown in
					// place of buttons.
					if (choices.isEmpty()) Text(words.text("choose"))
					// The chosen id fills only the argument matching the kind and passes null for
					// the other.
					choices.forEach { choice ->
						TextButton(onClick = { app.widgets.configure(appId, if (kind == WidgetKind.SUMMARY) choice.id else null, if (kind == WidgetKind.BUDGET) choice.id else null); setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId)); finish() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(choice.name) }
					}
				}
			} } } }
		}
	}
}
