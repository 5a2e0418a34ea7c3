/*
 * Fills one RemoteViews from a WidgetModel: first the artwork and the spoken summary shared by all
 * kinds, then the click targets for each kind. Taps that navigate use activity PendingIntents
 * carrying MainActivity deep links. Keypad taps go as broadcasts to the kind's provider class,
 * carrying the widget id, the key and the draft id as a token, and save opens WidgetSaveActivity.
 * Views with numbered or keyed names are looked up by name at run time, so the layout must define
 * every id the loops build.
 */
package com.pridavio.monaura.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.R
import java.math.BigDecimal

/** Builds the shared widget surface for each widget kind, with light and dark artwork. */
object WidgetRemoteViews {
    /**
     * Action set on every keypad broadcast built by buildAction.
     */
    const val ACTION = "com.pridavio.monaura.widgets.ACTION"
    /**
     * Resolves a view id from its resource name, for the day cells, keys and choice slots whose
     * names follow a pattern.
     */
    private fun id(context: Context, name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    /**
     * The default height keeps the kind's proportions scaled to width in integer math. At width
     * 340, small and not large gives 166*340/166 = 340, and large and not small gives 350*340/340
     * = 350.
     */
    fun build(
        context: Context,
        widgetId: Int,
        m: WidgetModel,
        small: Boolean,
        large: Boolean,
        width: Int = 340,
        height: Int = (if (large) 350 else 166) * width / (if (small) 166 else 340),
        pixelDensity: Float = context.resources.displayMetrics.density,
    ) = RemoteViews(context.packageName, R.layout.widget_surface).apply {
        // All kinds share this layout, so every optional section starts hidden and each branch
        // below reveals only its own.
        listOf(R.id.wg_entry_wrap, R.id.wg_entry_large_wrap, R.id.wg_calendar_grid, R.id.wg_keyboard, R.id.wg_choices, R.id.wg_guidance_wrap).forEach { setViewVisibility(it, View.GONE) }
        val words = WidgetWords(context)
        val base = if (small) 166f else 340f
        // Artwork scale is width over the base width, times screen density, capped at 3. With
        // width 340 and base 340, density 2.75 stays 2.75, while density 3.5 becomes 3.
        val density = (width / base * pixelDensity).coerceAtMost(3f)
        // Light and dark bitmaps are both rendered from model copies differing only in dark, with
        // aspect ratio height over width, e.g. 350/340 for large.
        setImageViewBitmap(R.id.wg_art, WidgetArtwork.render(context, m.copy(dark = false), small, large, density, height.toFloat() / width))
        setImageViewBitmap(R.id.wg_art_dark, WidgetArtwork.render(context, m.copy(dark = true), small, large, density, height.toFloat() / width))
        // For budgets the summary says over or remaining, with the absolute gap between limit and
        // expense. A missing daily amount reads as a dash.
        setContentDescription(R.id.wg_root, listOf(m.title, m.range, m.currency, "${words.text("expense")} ${WidgetMoney.full(m.expense, m.currency)}", "${words.text("income")} ${WidgetMoney.full(m.income, m.currency)}", if (m.kind == WidgetKind.BUDGET) "${words.text(if (m.expense > m.limit) "over" else "remaining")} ${WidgetMoney.full((m.limit - m.expense).abs(), m.currency)}" else "", "${words.text("limit")} ${WidgetMoney.full(m.limit, m.currency)}", "${words.text("daily")} ${m.daily?.let { WidgetMoney.full(it, m.currency) } ?: "—"}", m.error ?: "", m.draft.message ?: "").joinToString(", "))
        when (m.kind) {
            WidgetKind.SUMMARY -> {
                // A small summary makes the whole surface open add-transaction, while larger ones
                // open home and show a separate entry button.
                buildRoute(context, this, widgetId, R.id.wg_root, if (small) "monaura://add-transaction?source=widget" else "monaura://home")
                if (!small) {
                    val target = if (large) R.id.wg_entry_large else R.id.wg_entry
                    setViewVisibility(if (large) R.id.wg_entry_large_wrap else R.id.wg_entry_wrap, View.VISIBLE)
                    setContentDescription(target, words.text("entry")); buildRoute(context, this, widgetId, target, "monaura://add-transaction?source=widget")
                }
            }
            // Without a budget id a tap opens budget management, otherwise the detail for that id.
            WidgetKind.BUDGET -> buildRoute(context, this, widgetId, R.id.wg_root, if (m.budgetId == null) "monaura://budget-management?source=widget" else "monaura://budget-detail?id=${m.budgetId}&source=widget")
            WidgetKind.CALENDAR -> {
                buildRoute(context, this, widgetId, R.id.wg_root, "monaura://statistics-calendar?source=widget")
                // An error hides the grid, and the loop below also hides every cell.
                setViewVisibility(R.id.wg_calendar_grid, if (m.error == null) View.VISIBLE else View.GONE)
                // Six-week grid whose columns start on Monday.
                val first = m.date.withDayOfMonth(1); val offset = first.dayOfWeek.value - 1
                // The offset uses ISO numbering with Monday as 1. A month starting on Wednesday
                // gets offset 2, so slots 0 and 1 stay empty and slot 2 shows day 1.
                for (slot in 0 until 42) {
                    val cell = id(context, "wg_day$slot"); val day = slot - offset + 1
                    // INVISIBLE rather than GONE keeps empty cells taking space, so the columns
                    // stay aligned.
                    if (day !in 1..first.lengthOfMonth() || m.error != null) { setViewVisibility(cell, View.INVISIBLE); continue }
                    // A day with no entry in m.days is described with zero expense and income.
                    setViewVisibility(cell, View.VISIBLE); val item = m.days.firstOrNull { it.date == first.withDayOfMonth(day) }; val date = first.withDayOfMonth(day)
                    setContentDescription(cell, "$date, ${words.text("expense")} ${WidgetMoney.full(item?.expense ?: BigDecimal.ZERO, m.currency)}, ${words.text("income")} ${WidgetMoney.full(item?.income ?: BigDecimal.ZERO, m.currency)}")
                    // Each cell's URI carries its own date, which keeps its PendingIntent apart
                    // from the other cells' even though all share the widget id as request code.
                    buildRoute(context, this, widgetId, cell, "monaura://statistics-calendar?date=$date&source=widget")
                }
            }
            WidgetKind.KEYPAD -> {
                // With an error, the guidance link to home is shown, but the keypad below is still
                // built.
                if (m.error != null) { setViewVisibility(R.id.wg_guidance_wrap, View.VISIBLE); setContentDescription(R.id.wg_guidance, words.text("missing")); buildRoute(context, this, widgetId, R.id.wg_guidance, "monaura://home") }
                setViewVisibility(R.id.wg_keyboard, View.VISIBLE); buildAction(m, context, widgetId, this, R.id.wg_expense, "expense", words.text("expense")); buildAction(m, context, widgetId, this, R.id.wg_income, "income", words.text("income"))
                // Replaces the general description set above with the keypad's amount and message.
                setContentDescription(R.id.wg_root, listOf(words.text("keypad"), m.draft.amount, m.currency, m.draft.message ?: "").joinToString(", "))
                // Off the main page, the main panel turns INVISIBLE, keeping its space, and the
                // choices list shows.
                val main = m.draft.page == "main"; setViewVisibility(R.id.wg_main, if (main) View.VISIBLE else View.INVISIBLE); setViewVisibility(R.id.wg_choices, if (main) View.GONE else View.VISIBLE)
                // The draft message takes priority over the error here.
                setContentDescription(R.id.wg_amount, listOf(m.draft.amount, m.currency, m.draft.message ?: m.error ?: "").joinToString(", "))
                listOf("category" to m.categoryName, "account" to m.accountName, "currency" to m.currency).forEach { (key, text) -> buildAction(m, context, widgetId, this, id(context, "wg_$key"), key, text) }
                // The dot key sends "." as its key, while delete and clear send their names but
                // get symbol labels.
                listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "00", "dot", "clear", "delete").forEach { key ->
                    buildAction(m, context, widgetId, this, id(context, "wg_key_$key"), if (key == "dot") "." else key, when (key) { "dot" -> "."; "delete" -> "⌫"; "clear" -> "AC"; else -> key })
                }
                // Save opens an activity instead of broadcasting, and the draft id goes in both
                // the data URI and the token extra.
                listOf("save1").forEach { save ->
                    val intent = Intent(context, WidgetSaveActivity::class.java).setData(Uri.parse("monaura-widget://save/${m.draft.id}")).putExtra("token", m.draft.id)
                    setOnClickPendingIntent(id(context, "wg_key_$save"), PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)); setContentDescription(id(context, "wg_key_$save"), words.text("save"))
                }
                // Shows one page of up to six choices from the draft offset, each sending "pick:"
                // plus its id. For example, 10 choices at offset 6 fill slots 0 to 3, and the next
                // line hides slots 4 and 5.
                m.choices.drop(m.draft.offset).take(6).forEachIndexed { index, item -> setViewVisibility(id(context, "wg_choice$index"), View.VISIBLE); buildAction(m, context, widgetId, this, id(context, "wg_choice$index"), "pick:${item.id}", item.name) }
                for (index in m.choices.drop(m.draft.offset).take(6).size until 6) setViewVisibility(id(context, "wg_choice$index"), View.INVISIBLE)
                listOf("previous", "back", "next").forEach { buildAction(m, context, widgetId, this, id(context, "wg_$it"), it, words.text(it)) }
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity and hands it the
     * link instead of starting another copy.
     */
    private fun buildRoute(c: Context, v: RemoteViews, widgetId: Int, viewId: Int, uri: String) {
        val intent = Intent(c, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        v.setOnClickPendingIntent(viewId, PendingIntent.getActivity(c, widgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }
    /**
     * All buttons share widgetId as request code, and PendingIntents match on action, data and
     * component but not extras. The data URI with kind, widget id and encoded key therefore keeps
     * each button distinct; without it, FLAG_UPDATE_CURRENT would leave every button sending the
     * last key. getValue throws if the kind has no provider.
     */
    private fun buildAction(m: WidgetModel, c: Context, widgetId: Int, v: RemoteViews, viewId: Int, key: String, text: String) {
        val intent = Intent(c, WidgetRuntime.providers.getValue(m.kind)).setAction(ACTION).setData(Uri.parse("monaura-widget://${m.kind.name}/$widgetId/${Uri.encode(key)}")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("key", key).putExtra("token", m.draft.id)
        v.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(c, widgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)); v.setContentDescription(viewId, text)
    }
}
