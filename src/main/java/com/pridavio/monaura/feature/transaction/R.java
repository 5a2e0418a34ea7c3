package com.pridavio.monaura.feature.transaction;

public final class R {
    private R() {
    }

    public static final class plurals {
        private plurals() {
        }

        public static int banknote_stack_bundles = 2131558400;
        public static int banknote_stack_coins = 2131558401;
        public static int banknote_stack_loose_notes = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int banknote_stack_falling = 2131689628;
        public static int banknote_stack_label = 2131689629;
        public static int transaction_account_cash = 2131691505;
        public static int transaction_account_empty = 2131691506;
        public static int transaction_account_savings = 2131691507;
        public static int transaction_amount_empty_hint = 2131691508;
        public static int transaction_category_bonus = 2131691509;
        public static int transaction_category_breakfast = 2131691510;
        public static int transaction_category_dinner = 2131691511;
        public static int transaction_category_education = 2131691512;
        public static int transaction_category_entertainment = 2131691513;
        public static int transaction_category_food = 2131691514;
        public static int transaction_category_healthcare = 2131691515;
        public static int transaction_category_housing = 2131691516;
        public static int transaction_category_investment = 2131691517;
        public static int transaction_category_label = 2131691518;
        public static int transaction_category_lunch = 2131691519;
        public static int transaction_category_manage = 2131691520;
        public static int transaction_category_other = 2131691521;
        public static int transaction_category_salary = 2131691522;
        public static int transaction_category_shopping = 2131691523;
        public static int transaction_category_snacks = 2131691524;
        public static int transaction_category_transport = 2131691525;
        public static int transaction_currency_label = 2131691528;
        public static int transaction_destination_account_empty = 2131691531;
        public static int transaction_destination_account_label = 2131691532;
        public static int transaction_destination_currency_label = 2131691533;
        public static int transaction_edit_amount = 2131691535;
        public static int transaction_edit_title = 2131691536;
        public static int transaction_error_account = 2131691537;
        public static int transaction_error_amount = 2131691538;
        public static int transaction_error_category = 2131691539;
        public static int transaction_error_destination_account = 2131691540;
        public static int transaction_error_exchange_rate = 2131691541;
        public static int transaction_error_expression = 2131691542;
        public static int transaction_error_load = 2131691543;
        public static int transaction_error_save = 2131691544;
        public static int transaction_exclude_budget = 2131691545;
        public static int transaction_exclude_budget_selected = 2131691546;
        public static int transaction_exclude_statistics = 2131691547;
        public static int transaction_exclude_statistics_selected = 2131691548;
        public static int transaction_expense_account_label = 2131691549;
        public static int transaction_images_count = 2131691550;
        public static int transaction_images_error_import = 2131691551;
        public static int transaction_images_error_limit = 2131691552;
        public static int transaction_images_label = 2131691553;
        public static int transaction_income_account_label = 2131691554;
        public static int transaction_kind_expense = 2131691555;
        public static int transaction_kind_income = 2131691556;
        public static int transaction_kind_transfer = 2131691557;
        public static int transaction_note_added = 2131691558;
        public static int transaction_retry = 2131691561;
        public static int transaction_save = 2131691562;
        public static int transaction_save_failed_title = 2131691563;
        public static int transaction_select_currency = 2131691564;
        public static int transaction_separate_amounts = 2131691565;
        public static int transaction_source_account_label = 2131691566;
        public static int transaction_tags_count = 2131691569;
        public static int transaction_tags_error_create = 2131691570;
        public static int transaction_tags_error_duplicate = 2131691571;
        public static int transaction_tags_error_name = 2131691572;
        public static int transaction_time = 2131691573;
        public static int transaction_title = 2131691574;
    }
}
