package com.pridavio.monaura.feature.customcurrency;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int custom_currency_automatic_fit = 2131690151;
        public static int custom_currency_back = 2131690152;
        public static int custom_currency_banknotes = 2131690153;
        public static int custom_currency_cancel = 2131690154;
        public static int custom_currency_change = 2131690155;
        public static int custom_currency_close = 2131690156;
        public static int custom_currency_coin = 2131690157;
        public static int custom_currency_coins = 2131690158;
        public static int custom_currency_custom = 2131690159;
        public static int custom_currency_decode_failed = 2131690160;
        public static int custom_currency_default = 2131690161;
        public static int custom_currency_error = 2131690162;
        public static int custom_currency_model_checking = 2131690163;
        public static int custom_currency_model_download = 2131690164;
        public static int custom_currency_model_downloading = 2131690165;
        public static int custom_currency_model_failed = 2131690166;
        public static int custom_currency_model_required = 2131690167;
        public static int custom_currency_model_unavailable = 2131690168;
        public static int custom_currency_note = 2131690169;
        public static int custom_currency_original = 2131690170;
        public static int custom_currency_preview = 2131690171;
        public static int custom_currency_preview_detail = 2131690172;
        public static int custom_currency_processing = 2131690173;
        public static int custom_currency_progress = 2131690174;
        public static int custom_currency_replace = 2131690175;
        public static int custom_currency_reset = 2131690176;
        public static int custom_currency_reset_all = 2131690177;
        public static int custom_currency_reset_all_message = 2131690178;
        public static int custom_currency_reset_all_title = 2131690179;
        public static int custom_currency_restore = 2131690180;
        public static int custom_currency_restore_amount = 2131690181;
        public static int custom_currency_restore_message = 2131690182;
        public static int custom_currency_restore_title = 2131690183;
        public static int custom_currency_select = 2131690184;
        public static int custom_currency_storage = 2131690185;
        public static int custom_currency_storage_detail = 2131690186;
        public static int custom_currency_subject = 2131690187;
        public static int custom_currency_subject_detail = 2131690188;
        public static int custom_currency_subject_failed = 2131690189;
        public static int custom_currency_subject_retry = 2131690190;
        public static int custom_currency_subtitle = 2131690191;
        public static int custom_currency_title = 2131690192;
        public static int custom_currency_use_image = 2131690193;
    }
}
