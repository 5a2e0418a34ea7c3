package com.pridavio.monaura;

/**
 * Central reference point for application resources.
 */
public final class R {
    private R() {
    }

    /** Provides launcher icons and shared drawable resources. */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070079;
        public static int ic_launcher_foreground = 0x7f07007a;
        public static int ic_launcher_monochrome = 0x7f07007b;
        public static int ic_reminder_notification = 0x7f07007c;
        public static int ic_screenshot_entry = 0x7f07007d;
        public static int shortcut_backup = 0x7f07008c;
        public static int widget_budget_preview = 0x7f070090;
        public static int widget_calendar_preview = 0x7f070091;
        public static int widget_keypad_preview = 0x7f070092;
        public static int widget_summary_preview = 0x7f070093;

        private drawable() {
        }
    }

    /** Provides launcher icon resources. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    /** Identifies widget views. */
    public static final class id {
        public static int wg_account = 0x7f0800c3;
        public static int wg_amount = 0x7f0800c4;
        public static int wg_art = 0x7f0800c5;
        public static int wg_art_dark = 0x7f0800c6;
        public static int wg_back = 0x7f0800c7;
        public static int wg_calendar_grid = 0x7f0800c8;
        public static int wg_category = 0x7f0800c9;
        public static int wg_choice0 = 0x7f0800ca;
        public static int wg_choice1 = 0x7f0800cb;
        public static int wg_choice2 = 0x7f0800cc;
        public static int wg_choice3 = 0x7f0800cd;
        public static int wg_choice4 = 0x7f0800ce;
        public static int wg_choice5 = 0x7f0800cf;
        public static int wg_choices = 0x7f0800d0;
        public static int wg_currency = 0x7f0800d1;
        public static int wg_day0 = 0x7f0800d2;
        public static int wg_day1 = 0x7f0800d3;
        public static int wg_day10 = 0x7f0800d4;
        public static int wg_day11 = 0x7f0800d5;
        public static int wg_day12 = 0x7f0800d6;
        public static int wg_day13 = 0x7f0800d7;
        public static int wg_day14 = 0x7f0800d8;
        public static int wg_day15 = 0x7f0800d9;
        public static int wg_day16 = 0x7f0800da;
        public static int wg_day17 = 0x7f0800db;
        public static int wg_day18 = 0x7f0800dc;
        public static int wg_day19 = 0x7f0800dd;
        public static int wg_day2 = 0x7f0800de;
        public static int wg_day20 = 0x7f0800df;
        public static int wg_day21 = 0x7f0800e0;
        public static int wg_day22 = 0x7f0800e1;
        public static int wg_day23 = 0x7f0800e2;
        public static int wg_day24 = 0x7f0800e3;
        public static int wg_day25 = 0x7f0800e4;
        public static int wg_day26 = 0x7f0800e5;
        public static int wg_day27 = 0x7f0800e6;
        public static int wg_day28 = 0x7f0800e7;
        public static int wg_day29 = 0x7f0800e8;
        public static int wg_day3 = 0x7f0800e9;
        public static int wg_day30 = 0x7f0800ea;
        public static int wg_day31 = 0x7f0800eb;
        public static int wg_day32 = 0x7f0800ec;
        public static int wg_day33 = 0x7f0800ed;
        public static int wg_day34 = 0x7f0800ee;
        public static int wg_day35 = 0x7f0800ef;
        public static int wg_day36 = 0x7f0800f0;
        public static int wg_day37 = 0x7f0800f1;
        public static int wg_day38 = 0x7f0800f2;
        public static int wg_day39 = 0x7f0800f3;
        public static int wg_day4 = 0x7f0800f4;
        public static int wg_day40 = 0x7f0800f5;
        public static int wg_day41 = 0x7f0800f6;
        public static int wg_day5 = 0x7f0800f7;
        public static int wg_day6 = 0x7f0800f8;
        public static int wg_day7 = 0x7f0800f9;
        public static int wg_day8 = 0x7f0800fa;
        public static int wg_day9 = 0x7f0800fb;
        public static int wg_entry = 0x7f0800fc;
        public static int wg_entry_large = 0x7f0800fd;
        public static int wg_entry_large_wrap = 0x7f0800fe;
        public static int wg_entry_wrap = 0x7f0800ff;
        public static int wg_expense = 0x7f080100;
        public static int wg_guidance = 0x7f080101;
        public static int wg_guidance_wrap = 0x7f080102;
        public static int wg_income = 0x7f080103;
        public static int wg_key_0 = 0x7f080104;
        public static int wg_key_00 = 0x7f080105;
        public static int wg_key_1 = 0x7f080106;
        public static int wg_key_2 = 0x7f080107;
        public static int wg_key_3 = 0x7f080108;
        public static int wg_key_4 = 0x7f080109;
        public static int wg_key_5 = 0x7f08010a;
        public static int wg_key_6 = 0x7f08010b;
        public static int wg_key_7 = 0x7f08010c;
        public static int wg_key_8 = 0x7f08010d;
        public static int wg_key_9 = 0x7f08010e;
        public static int wg_key_clear = 0x7f08010f;
        public static int wg_key_delete = 0x7f080110;
        public static int wg_key_dot = 0x7f080111;
        public static int wg_key_save1 = 0x7f080112;
        public static int wg_keyboard = 0x7f080113;
        public static int wg_main = 0x7f080114;
        public static int wg_next = 0x7f080115;
        public static int wg_previous = 0x7f080116;
        public static int wg_root = 0x7f080117;

        private id() {
        }
    }

    /** Provides widget visibility values for light and dark appearances. */
    public static final class integer {
        public static int wg_dark_visibility = 0x7f090007;
        public static int wg_light_visibility = 0x7f090008;

        private integer() {
        }
    }

    /** Provides widget layout resources. */
    public static final class layout {
        public static int widget_surface = 0x7f0b0029;

        private layout() {
        }
    }

    public static final class string {
        public static int app_lock_disable_reason = 0x7f0f0042;
        public static int app_lock_enable_reason = 0x7f0f0043;
        public static int app_lock_locked_detail = 0x7f0f0044;
        public static int app_lock_locked_title = 0x7f0f0045;
        public static int app_lock_locked_unavailable = 0x7f0f0046;
        public static int app_lock_prompt_title = 0x7f0f0047;
        public static int app_lock_unlock_action = 0x7f0f004a;
        public static int app_lock_unlock_reason = 0x7f0f004b;
        public static int app_name = 0x7f0f004c;
        public static int china_update_allow_install = 0x7f0f01e5;
        public static int china_update_available = 0x7f0f01e6;
        public static int china_update_browser_detail = 0x7f0f01e7;
        public static int china_update_browser_title = 0x7f0f01e8;
        public static int china_update_cancel_download = 0x7f0f01e9;
        public static int china_update_check = 0x7f0f01ea;
        public static int china_update_checking = 0x7f0f01eb;
        public static int china_update_checking_detail = 0x7f0f01ec;
        public static int china_update_close = 0x7f0f01ed;
        public static int china_update_current_detail = 0x7f0f01ee;
        public static int china_update_current_title = 0x7f0f01ef;
        public static int china_update_download = 0x7f0f01f0;
        public static int china_update_download_failed = 0x7f0f01f1;
        public static int china_update_download_invalid = 0x7f0f01f2;
        public static int china_update_download_network = 0x7f0f01f3;
        public static int china_update_download_storage = 0x7f0f01f4;
        public static int china_update_downloading = 0x7f0f01f5;
        public static int china_update_failed_detail = 0x7f0f01f6;
        public static int china_update_failed_title = 0x7f0f01f7;
        public static int china_update_install = 0x7f0f01f8;
        public static int china_update_install_detail = 0x7f0f01f9;
        public static int china_update_install_returned = 0x7f0f01fa;
        public static int china_update_installer_failed = 0x7f0f01fb;
        public static int china_update_later = 0x7f0f01fc;
        public static int china_update_now = 0x7f0f01fd;
        public static int china_update_permission_detail = 0x7f0f01fe;
        public static int china_update_progress = 0x7f0f01ff;
        public static int china_update_ready = 0x7f0f0200;
        public static int china_update_ready_detail = 0x7f0f0201;
        public static int china_update_retry = 0x7f0f0202;
        public static int china_update_verifying = 0x7f0f0203;
        public static int china_update_verifying_detail = 0x7f0f0204;
        public static int custom_currency_model_unavailable = 0x7f0f02b8;
        public static int custom_currency_subject_detail = 0x7f0f02cc;
        public static int info_privacy_7 = 0x7f0f04bc;
        public static int paywall_lifetime_action = 0x7f0f05f4;
        public static int privacy_overlay_detail = 0x7f0f0616;
        public static int privacy_overlay_title = 0x7f0f0617;
        public static int pro_failed = 0x7f0f061f;
        public static int pro_redeem = 0x7f0f0628;
        public static int reminder_channel_detail = 0x7f0f0669;
        public static int reminder_channel_name = 0x7f0f066a;
        public static int reminder_evening = 0x7f0f0680;
        public static int reminder_notification_add = 0x7f0f0687;
        public static int reminder_notification_body = 0x7f0f0688;
        public static int reminder_notification_later = 0x7f0f0689;
        public static int reminder_notification_named = 0x7f0f068a;
        public static int reminder_notification_snoozed = 0x7f0f068b;
        public static int reminder_notification_title = 0x7f0f068c;
        public static int sc_access_steps = 0x7f0f06b0;
        public static int sc_access_title = 0x7f0f06b1;
        public static int sc_account = 0x7f0f06b2;
        public static int sc_account_unavailable = 0x7f0f06b3;
        public static int sc_add_rule = 0x7f0f06b4;
        public static int sc_add_tile = 0x7f0f06b5;
        public static int sc_all = 0x7f0f06b6;
        public static int sc_amount = 0x7f0f06b7;
        public static int sc_amount_hint = 0x7f0f06b8;
        public static int sc_any = 0x7f0f06b9;
        public static int sc_app_info = 0x7f0f06ba;
        public static int sc_back = 0x7f0f06bb;
        public static int sc_back_overview = 0x7f0f06bc;
        public static int sc_background_detail = 0x7f0f06bd;
        public static int sc_background_hint = 0x7f0f06be;
        public static int sc_background_pending = 0x7f0f06bf;
        public static int sc_background_settings = 0x7f0f06c0;
        public static int sc_background_title = 0x7f0f06c1;
        public static int sc_cancel = 0x7f0f06c2;
        public static int sc_capture_failed = 0x7f0f06c3;
        public static int sc_category = 0x7f0f06c4;
        public static int sc_category_unavailable = 0x7f0f06c5;
        public static int sc_chosen_trigger = 0x7f0f06c6;
        public static int sc_clear_account = 0x7f0f06c7;
        public static int sc_clear_category = 0x7f0f06c8;
        public static int sc_close = 0x7f0f06c9;
        public static int sc_confirm = 0x7f0f06ca;
        public static int sc_connected = 0x7f0f06cb;
        public static int sc_consent = 0x7f0f06cc;
        public static int sc_currency = 0x7f0f06cd;
        public static int sc_date = 0x7f0f06ce;
        public static int sc_delete = 0x7f0f06cf;
        public static int sc_delete_rule = 0x7f0f06d0;
        public static int sc_disconnected = 0x7f0f06d1;
        public static int sc_done = 0x7f0f06d2;
        public static int sc_down = 0x7f0f06d3;
        public static int sc_edit = 0x7f0f06d4;
        public static int sc_edit_rule = 0x7f0f06d5;
        public static int sc_enabled = 0x7f0f06d6;
        public static int sc_example_account = 0x7f0f06d7;
        public static int sc_example_category = 0x7f0f06d8;
        public static int sc_expense = 0x7f0f06d9;
        public static int sc_faq_background = 0x7f0f06da;
        public static int sc_faq_saved = 0x7f0f06db;
        public static int sc_faq_service = 0x7f0f06dc;
        public static int sc_finish_guide = 0x7f0f06dd;
        public static int sc_first_detail = 0x7f0f06de;
        public static int sc_first_title = 0x7f0f06df;
        public static int sc_guide_complete = 0x7f0f06e0;
        public static int sc_income = 0x7f0f06e1;
        public static int sc_intro_detail = 0x7f0f06e2;
        public static int sc_intro_title = 0x7f0f06e3;
        public static int sc_invalid_rule = 0x7f0f06e4;
        public static int sc_keywords = 0x7f0f06e5;
        public static int sc_local_hint = 0x7f0f06e6;
        public static int sc_local_rules = 0x7f0f06e7;
        public static int sc_manage_access = 0x7f0f06e8;
        public static int sc_match_mode = 0x7f0f06e9;
        public static int sc_match_policy = 0x7f0f06ea;
        public static int sc_match_result = 0x7f0f06eb;
        public static int sc_next = 0x7f0f06ec;
        public static int sc_no_categories = 0x7f0f06ed;
        public static int sc_no_rules = 0x7f0f06ee;
        public static int sc_not_set = 0x7f0f06ef;
        public static int sc_note = 0x7f0f06f0;
        public static int sc_notice = 0x7f0f06f1;
        public static int sc_ocr_text = 0x7f0f06f2;
        public static int sc_open_access = 0x7f0f06f3;
        public static int sc_overview_detail = 0x7f0f06f4;
        public static int sc_overview_title = 0x7f0f06f5;
        public static int sc_previous = 0x7f0f06f6;
        public static int sc_protected = 0x7f0f06f7;
        public static int sc_questions = 0x7f0f06f8;
        public static int sc_quick_step_one = 0x7f0f06f9;
        public static int sc_quick_step_two = 0x7f0f06fa;
        public static int sc_quick_title = 0x7f0f06fb;
        public static int sc_quota_exhausted = 0x7f0f06fc;
        public static int sc_quota_hint = 0x7f0f06fd;
        public static int sc_read_failed = 0x7f0f06fe;
        public static int sc_read_image = 0x7f0f06ff;
        public static int sc_recognizing = 0x7f0f0700;
        public static int sc_reconnect_hint = 0x7f0f0701;
        public static int sc_reconnecting = 0x7f0f0702;
        public static int sc_remaining = 0x7f0f0703;
        public static int sc_restricted_settings = 0x7f0f0704;
        public static int sc_retry = 0x7f0f0705;
        public static int sc_review = 0x7f0f0706;
        public static int sc_rule_hint = 0x7f0f0707;
        public static int sc_rules = 0x7f0f0708;
        public static int sc_rules_short = 0x7f0f0709;
        public static int sc_save = 0x7f0f070a;
        public static int sc_save_failed = 0x7f0f070b;
        public static int sc_saving = 0x7f0f070c;
        public static int sc_service_running = 0x7f0f070d;
        public static int sc_settings_unavailable = 0x7f0f070e;
        public static int sc_setup_again = 0x7f0f070f;
        public static int sc_step_access = 0x7f0f0710;
        public static int sc_step_trigger = 0x7f0f0711;
        public static int sc_step_try = 0x7f0f0712;
        public static int sc_storage_failed = 0x7f0f0713;
        public static int sc_targets_hint = 0x7f0f0714;
        public static int sc_test = 0x7f0f0715;
        public static int sc_test_empty = 0x7f0f0716;
        public static int sc_test_hint = 0x7f0f0717;
        public static int sc_test_none = 0x7f0f0718;
        public static int sc_test_read_failed = 0x7f0f0719;
        public static int sc_tile_added = 0x7f0f071a;
        public static int sc_tile_hint = 0x7f0f071b;
        public static int sc_tile_manual = 0x7f0f071c;
        public static int sc_tile_ready = 0x7f0f071d;
        public static int sc_tile_title = 0x7f0f071e;
        public static int sc_title = 0x7f0f071f;
        public static int sc_trigger_detail = 0x7f0f0720;
        public static int sc_trigger_ready = 0x7f0f0721;
        public static int sc_trigger_step_three = 0x7f0f0722;
        public static int sc_trigger_title = 0x7f0f0723;
        public static int sc_unlock_first = 0x7f0f0724;
        public static int sc_unmatched_hint = 0x7f0f0725;
        public static int sc_unsupported = 0x7f0f0726;
        public static int sc_up = 0x7f0f0727;
        public static int sc_upgrade = 0x7f0f0728;
        public static int sc_usage_hint = 0x7f0f0729;
        public static int sc_usage_left = 0x7f0f072a;
        public static int sc_usage_title = 0x7f0f072b;
        public static int sc_usage_unavailable = 0x7f0f072c;
        public static int sc_use_one = 0x7f0f072d;
        public static int sc_use_quick = 0x7f0f072e;
        public static int sc_use_three = 0x7f0f072f;
        public static int sc_view_guide = 0x7f0f0730;
        public static int sc_your_rules = 0x7f0f0731;
        public static int shortcut_backup_before_removal = 0x7f0f0746;
        public static int shortcut_backup_short = 0x7f0f0747;
        public static int wg_account = 0x7f0f0848;
        public static int wg_active = 0x7f0f0849;
        public static int wg_add_to_home = 0x7f0f084a;
        public static int wg_average = 0x7f0f084b;
        public static int wg_back = 0x7f0f084c;
        public static int wg_balance = 0x7f0f084d;
        public static int wg_budget = 0x7f0f084e;
        public static int wg_budget_description = 0x7f0f084f;
        public static int wg_calendar = 0x7f0f0850;
        public static int wg_calendar_description = 0x7f0f0851;
        public static int wg_category = 0x7f0f0852;
        public static int wg_chart = 0x7f0f0853;
        public static int wg_choose = 0x7f0f0854;
        public static int wg_cumulative = 0x7f0f0855;
        public static int wg_currency = 0x7f0f0856;
        public static int wg_daily = 0x7f0f0857;
        public static int wg_days = 0x7f0f0858;
        public static int wg_days_left = 0x7f0f0859;
        public static int wg_empty = 0x7f0f085a;
        public static int wg_ended = 0x7f0f085b;
        public static int wg_entry = 0x7f0f085c;
        public static int wg_expense = 0x7f0f085d;
        public static int wg_failed = 0x7f0f085e;
        public static int wg_gallery_budget = 0x7f0f085f;
        public static int wg_gallery_calendar = 0x7f0f0860;
        public static int wg_gallery_keypad = 0x7f0f0861;
        public static int wg_gallery_summary = 0x7f0f0862;
        public static int wg_help = 0x7f0f0863;
        public static int wg_help_budget = 0x7f0f0864;
        public static int wg_help_keypad = 0x7f0f0865;
        public static int wg_help_step1 = 0x7f0f0866;
        public static int wg_help_step2 = 0x7f0f0867;
        public static int wg_help_summary = 0x7f0f0868;
        public static int wg_help_xiaomi = 0x7f0f0869;
        public static int wg_income = 0x7f0f086a;
        public static int wg_keypad = 0x7f0f086b;
        public static int wg_keypad_description = 0x7f0f086c;
        public static int wg_large = 0x7f0f086d;
        public static int wg_limit = 0x7f0f086e;
        public static int wg_living_expenses = 0x7f0f086f;
        public static int wg_medium = 0x7f0f0870;
        public static int wg_missing = 0x7f0f0871;
        public static int wg_month = 0x7f0f0872;
        public static int wg_monthtitle = 0x7f0f0873;
        public static int wg_near = 0x7f0f0874;
        public static int wg_next = 0x7f0f0875;
        public static int wg_over = 0x7f0f0876;
        public static int wg_paused = 0x7f0f0877;
        public static int wg_peak = 0x7f0f0878;
        public static int wg_precision = 0x7f0f0879;
        public static int wg_previous = 0x7f0f087a;
        public static int wg_recorded = 0x7f0f087b;
        public static int wg_remaining = 0x7f0f087c;
        public static int wg_sample = 0x7f0f087d;
        public static int wg_sample_label = 0x7f0f087e;
        public static int wg_save = 0x7f0f087f;
        public static int wg_saved = 0x7f0f0880;
        public static int wg_small = 0x7f0f0881;
        public static int wg_spent = 0x7f0f0882;
        public static int wg_summary = 0x7f0f0883;
        public static int wg_summary_description = 0x7f0f0884;
        public static int wg_timechart = 0x7f0f0885;
        public static int wg_today = 0x7f0f0886;
        public static int wg_todaytitle = 0x7f0f0887;
        public static int wg_unavailable = 0x7f0f0888;
        public static int wg_upcoming = 0x7f0f0889;
        public static int wg_week = 0x7f0f088a;
        public static int wg_weektitle = 0x7f0f088b;
        public static int wg_widgets = 0x7f0f088c;

        private string() {
        }
    }

    /** Provides theme identifiers. */
    public static final class style {
        public static int Theme_Monaura = 0x7f10010e;
        public static int Theme_Monaura_Capture = 0x7f10010f;

        private style() {
        }
    }

    /** Provides XML resources. */
    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int china_update_paths = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int file_paths = 0x7f120003;
        public static int locales_config = 0x7f120004;
        public static int screenshot_accessibility = 0x7f120005;
        public static int shortcuts = 0x7f120006;
        public static int widget_budget = 0x7f120007;
        public static int widget_calendar = 0x7f120008;
        public static int widget_keypad = 0x7f120009;
        public static int widget_summary = 0x7f12000a;

        private xml() {
        }
    }

    /** Provides raw sound resources. */
    public static final class raw {
        public static int coin_clink = 0x7f0e0000;
        public static int coin_drop = 0x7f0e0001;
        public static int register = 0x7f0e0002;

        private raw() {
        }
    }

    public static final class bool {
        public static int screenshot_accessibility_supported = 0x7f040002;

        private bool() {
        }
    }
}
