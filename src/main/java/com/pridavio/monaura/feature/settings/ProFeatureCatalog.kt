/*
 * Holds the fixed rows of the paywall comparison, built once when the object is first used. Each
 * ProFeature pairs a short id with a name resource and the value shown for the free and pro tiers.
 * A Limit value wraps a string resource holding the wording of the cap, such as five or unlimited,
 * rather than a number, so caps are changed in string resources and not here. Rows are plain
 * lists, so their order here is the order they are listed in. No id appears twice within or across
 * the two lists.
 */
package com.pridavio.monaura.feature.settings

/**
 * Features compared on the paywall: `available` lists current capabilities,
 * `upcoming` lists planned ones.
 */
object ProFeatureCatalog {
  /**
   * 19 rows in three groups. 11 rows, from cash-visuals through custom-account-appearance, are
   * Included on both tiers. Five rows carry Limit on both sides: screenshot-entry first, then
   * accounts, overall-budgets, tags and attachments. For example, accounts shows the five-limit
   * string for free and the unlimited string for pro. The last three rows are Excluded for free
   * and Included for pro. No row here sets platform, so each keeps the null default.
   */
  val available =
    listOf(
      ProFeature("screenshot-entry", R.string.paywall_feature_screenshot_entry, ProValue.Limit(R.string.paywall_limit_screenshot_version), ProValue.Limit(R.string.paywall_limit_unlimited)),
      ProFeature("cash-visuals", R.string.paywall_feature_cash_visuals, ProValue.Included, ProValue.Included),
      ProFeature("basic-entry", R.string.paywall_feature_basic_entry, ProValue.Included, ProValue.Included),
      ProFeature("todays-earnings", R.string.paywall_feature_todays_earnings, ProValue.Included, ProValue.Included),
      ProFeature("multi-currency", R.string.paywall_feature_multi_currency, ProValue.Included, ProValue.Included),
      ProFeature("statistics", R.string.paywall_feature_statistics, ProValue.Included, ProValue.Included),
      ProFeature("settlement", R.string.paywall_feature_settlement, ProValue.Included, ProValue.Included),
      ProFeature("categories", R.string.paywall_feature_categories, ProValue.Included, ProValue.Included),
      ProFeature("backup", R.string.paywall_feature_backup, ProValue.Included, ProValue.Included),
      ProFeature("receipt", R.string.paywall_feature_receipt, ProValue.Included, ProValue.Included),
      ProFeature("reminders", R.string.paywall_feature_reminders, ProValue.Included, ProValue.Included),
      ProFeature("custom-account-appearance", R.string.paywall_feature_custom_account_appearance, ProValue.Included, ProValue.Included),
      ProFeature("accounts", R.string.paywall_feature_accounts, ProValue.Limit(R.string.paywall_limit_five), ProValue.Limit(R.string.paywall_limit_unlimited)),
      ProFeature("overall-budgets", R.string.paywall_feature_overall_budgets, ProValue.Limit(R.string.paywall_limit_one_active), ProValue.Limit(R.string.paywall_limit_unlimited)),
      ProFeature("tags", R.string.paywall_feature_tags, ProValue.Limit(R.string.paywall_limit_three), ProValue.Limit(R.string.paywall_limit_unlimited)),
      ProFeature("attachments", R.string.paywall_feature_attachments, ProValue.Limit(R.string.paywall_limit_one_image), ProValue.Limit(R.string.paywall_limit_nine_images)),
      ProFeature("category-budgets", R.string.paywall_feature_category_budgets, ProValue.Excluded, ProValue.Included),
      ProFeature("custom-cash", R.string.paywall_feature_custom_cash, ProValue.Excluded, ProValue.Included),
      ProFeature("custom-category-icons", R.string.paywall_feature_custom_category_icons, ProValue.Excluded, ProValue.Included),
    )

  /**
   * 21 rows, each Undecided for both tiers, since no tier split is set for them yet. Only
   * live-activities passes a platform label, paywall_ios_only; the other 20 rows leave platform
   * null.
   */
  val upcoming =
    listOf(
      ProFeature("borrowing", R.string.paywall_feature_borrowing, ProValue.Undecided, ProValue.Undecided),
      ProFeature("ai-insights", R.string.paywall_feature_ai_insights, ProValue.Undecided, ProValue.Undecided),
      ProFeature("voice-entry", R.string.paywall_feature_voice_entry, ProValue.Undecided, ProValue.Undecided),
      ProFeature("text-entry", R.string.paywall_feature_text_entry, ProValue.Undecided, ProValue.Undecided),
      ProFeature("multiple-ledgers", R.string.paywall_feature_multiple_ledgers, ProValue.Undecided, ProValue.Undecided),
      ProFeature("savings-goals", R.string.paywall_feature_savings_goals, ProValue.Undecided, ProValue.Undecided),
      ProFeature("term-deposits", R.string.paywall_feature_term_deposits, ProValue.Undecided, ProValue.Undecided),
      ProFeature("recurring-entry", R.string.paywall_feature_recurring_entry, ProValue.Undecided, ProValue.Undecided),
      ProFeature("loan-plans", R.string.paywall_feature_loan_plans, ProValue.Undecided, ProValue.Undecided),
      ProFeature("items", R.string.paywall_feature_items, ProValue.Undecided, ProValue.Undecided),
      ProFeature("shared-ledger", R.string.paywall_feature_shared_ledger, ProValue.Undecided, ProValue.Undecided),
      ProFeature("entry-templates", R.string.paywall_feature_entry_templates, ProValue.Undecided, ProValue.Undecided),
      ProFeature("calendar-images", R.string.paywall_feature_calendar_images, ProValue.Undecided, ProValue.Undecided),
      ProFeature("app-icon", R.string.paywall_feature_app_icon, ProValue.Undecided, ProValue.Undecided),
      ProFeature("receipt-styles", R.string.paywall_feature_receipt_styles, ProValue.Undecided, ProValue.Undecided),
      ProFeature("advanced-export", R.string.paywall_feature_advanced_export, ProValue.Undecided, ProValue.Undecided),
      ProFeature("split-payment", R.string.paywall_feature_split_payment, ProValue.Undecided, ProValue.Undecided),
      ProFeature("third-party-import", R.string.paywall_feature_third_party_import, ProValue.Undecided, ProValue.Undecided),
      ProFeature("gold", R.string.paywall_feature_gold, ProValue.Undecided, ProValue.Undecided),
      ProFeature("advanced-reimbursement", R.string.paywall_feature_advanced_reimbursement, ProValue.Undecided, ProValue.Undecided),
      ProFeature("live-activities", R.string.paywall_feature_live_activities, ProValue.Undecided, ProValue.Undecided, R.string.paywall_ios_only),
    )
}
