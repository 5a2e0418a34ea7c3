package com.pridavio.monaura.feature.onboarding;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int and_more = 2131689533;
        public static int back = 2131689562;
        public static int complete_budgets = 2131690028;
        public static int complete_budgets_detail = 2131690029;
        public static int customize_money = 2131690194;
        public static int demo_asset = 2131690202;
        public static int demo_cash = 2131690203;
        public static int demo_collapse = 2131690204;
        public static int demo_credit = 2131690205;
        public static int demo_expand = 2131690206;
        public static int demo_switch_collapsed = 2131690207;
        public static int demo_switch_expanded = 2131690208;
        public static int demo_title = 2131690209;
        public static int faster_daily_entry = 2131690449;
        public static int faster_daily_entry_detail = 2131690450;
        public static int focused_statistics = 2131690529;
        public static int focused_statistics_detail = 2131690530;
        public static int get_started = 2131690531;
        public static int money_made_visible = 2131690844;
        public static int money_visualization = 2131690845;
        public static int more_accounts_categories = 2131690848;
        public static int more_privacy = 2131690849;
        public static int more_receipt = 2131690850;
        public static int next = 2131690856;
        public static int overview_accounts = 2131690882;
        public static int overview_asset_trend = 2131690883;
        public static int overview_backup = 2131690884;
        public static int overview_banknotes = 2131690885;
        public static int overview_budget = 2131690886;
        public static int overview_budget_detail = 2131690887;
        public static int overview_category_breakdown = 2131690888;
        public static int overview_coins = 2131690889;
        public static int overview_expense = 2131690890;
        public static int overview_export_data = 2131690891;
        public static int overview_income = 2131690892;
        public static int overview_income_expense_trend = 2131690893;
        public static int overview_money = 2131690894;
        public static int overview_password_protection = 2131690895;
        public static int overview_transactions = 2131690896;
        public static int overview_transfer = 2131690897;
        public static int see_every_part = 2131691317;
        public static int start_exploring = 2131691337;
        public static int statistics = 2131691342;
        public static int step_progress = 2131691438;
        public static int welcome_subtitle = 2131691591;
        public static int whats_in_monaura = 2131691661;
        public static int whats_new_headline = 2131691662;
        public static int whats_new_subtitle = 2131691663;
    }
}
