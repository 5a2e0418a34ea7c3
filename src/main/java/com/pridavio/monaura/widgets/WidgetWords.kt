/*
 * Resolves short string keys to localized Android string resources for the text drawn into the
 * native widget bitmaps. The companion map is one lookup table shared by every instance, and text
 * turns a key into a resource id, then reads the string through the held Context, so each result
 * follows that context's current configuration and locale.
 */
package com.pridavio.monaura.widgets

import android.content.Context
import com.pridavio.monaura.R

/** The small set of strings that belong to the native widget bitmaps. */
internal class WidgetWords(private val context: Context) {
    /**
     * getValue throws NoSuchElementException for a key missing from ids, so a misspelt key fails
     * when the text is requested instead of producing empty text; keys are case-sensitive, so
     * "daysLeft" and "days" are separate entries.
     */
    fun text(key: String) = context.getString(ids.getValue(key))

    /**
     * The companion is initialised once, on first access, so every WidgetWords instance reads the
     * same map.
     */
    companion object {
        // Visible within the module so other widget code can check or iterate the available keys;
        // mapOf keeps the order the pairs are listed in, and if a key were listed twice the later
        // pair would replace the earlier one.
        val ids = mapOf(
            "widgets" to R.string.wg_widgets, "summary" to R.string.wg_summary,
            "budget" to R.string.wg_budget, "calendar" to R.string.wg_calendar,
            "keypad" to R.string.wg_keypad, "today" to R.string.wg_today,
            "week" to R.string.wg_week, "month" to R.string.wg_month,
            "expense" to R.string.wg_expense, "income" to R.string.wg_income,
            "balance" to R.string.wg_balance, "entry" to R.string.wg_entry,
            "remaining" to R.string.wg_remaining, "over" to R.string.wg_over,
            "spent" to R.string.wg_spent, "limit" to R.string.wg_limit,
            "daily" to R.string.wg_daily, "days" to R.string.wg_days,
            "paused" to R.string.wg_paused, "ended" to R.string.wg_ended,
            "upcoming" to R.string.wg_upcoming, "active" to R.string.wg_active,
            "near" to R.string.wg_near, "cumulative" to R.string.wg_cumulative,
            "choose" to R.string.wg_choose, "unavailable" to R.string.wg_unavailable,
            "category" to R.string.wg_category, "account" to R.string.wg_account,
            "currency" to R.string.wg_currency, "save" to R.string.wg_save,
            "saved" to R.string.wg_saved, "back" to R.string.wg_back,
            "previous" to R.string.wg_previous, "next" to R.string.wg_next,
            "small" to R.string.wg_small, "medium" to R.string.wg_medium,
            "large" to R.string.wg_large, "sample" to R.string.wg_sample,
            "help" to R.string.wg_help, "missing" to R.string.wg_missing,
            "failed" to R.string.wg_failed, "precision" to R.string.wg_precision,
            "chart" to R.string.wg_chart, "recorded" to R.string.wg_recorded,
            "average" to R.string.wg_average, "daysLeft" to R.string.wg_days_left,
            "todayTitle" to R.string.wg_todaytitle, "weekTitle" to R.string.wg_weektitle,
            "monthTitle" to R.string.wg_monthtitle, "timeChart" to R.string.wg_timechart,
            "peak" to R.string.wg_peak, "empty" to R.string.wg_empty,
            "gallerySummary" to R.string.wg_gallery_summary,
            "galleryBudget" to R.string.wg_gallery_budget,
            "galleryCalendar" to R.string.wg_gallery_calendar,
            "galleryKeypad" to R.string.wg_gallery_keypad,
            "summaryDescription" to R.string.wg_summary_description,
            "budgetDescription" to R.string.wg_budget_description,
            "calendarDescription" to R.string.wg_calendar_description,
            "keypadDescription" to R.string.wg_keypad_description,
            "addToHome" to R.string.wg_add_to_home,
            "sampleLabel" to R.string.wg_sample_label,
            "helpBudget" to R.string.wg_help_budget,
            "helpKeypad" to R.string.wg_help_keypad,
            "livingExpenses" to R.string.wg_living_expenses,
            "helpStep1" to R.string.wg_help_step1,
            "helpStep2" to R.string.wg_help_step2,
            "helpSummary" to R.string.wg_help_summary,
            "helpXiaomi" to R.string.wg_help_xiaomi)
    }
}
