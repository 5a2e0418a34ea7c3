package com.pridavio.monaura.feature.settings;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int backup_check = 2131165263;

    public static int backup_document = 2131165264;

    public static int backup_download = 2131165265;

    public static int backup_drive = 2131165266;

    public static int backup_locked = 2131165267;

    public static int backup_unlock = 2131165268;

    public static int backup_upload = 2131165269;
  }

  public static final class string {
    private string() {
    }

    public static int accounting_month_backup = 2131689517;

    public static int accounting_month_boundary = 2131689518;

    public static int accounting_month_cancel = 2131689519;

    public static int accounting_month_current = 2131689520;

    public static int accounting_month_day = 2131689521;

    public static int accounting_month_effect = 2131689522;

    public static int accounting_month_hint = 2131689523;

    public static int accounting_month_natural = 2131689524;

    public static int accounting_month_save = 2131689525;

    public static int accounting_month_save_failed = 2131689526;

    public static int accounting_month_section = 2131689527;

    public static int accounting_month_short_title = 2131689528;

    public static int accounting_month_title = 2131689529;

    public static int app_lock_authentication_failed = 2131689535;

    public static int app_lock_authentication_failed_detail = 2131689536;

    public static int app_lock_detail = 2131689537;

    public static int app_lock_title = 2131689544;

    public static int app_lock_unavailable_detail = 2131689545;

    public static int appearance_preview = 2131689549;

    public static int backup_accounts = 2131689563;

    public static int backup_attachment_order = 2131689564;

    public static int backup_budgets = 2131689565;

    public static int backup_cancel = 2131689566;

    public static int backup_categories = 2131689567;

    public static int backup_checking = 2131689568;

    public static int backup_choose = 2131689569;

    public static int backup_choose_detail = 2131689570;

    public static int backup_confirm_password = 2131689571;

    public static int backup_contents = 2131689572;

    public static int backup_copy_title = 2131689573;

    public static int backup_create = 2131689574;

    public static int backup_create_detail = 2131689575;

    public static int backup_create_error = 2131689576;

    public static int backup_created = 2131689577;

    public static int backup_destination = 2131689578;

    public static int backup_done = 2131689579;

    public static int backup_encrypted_title = 2131689580;

    public static int backup_enter_password = 2131689581;

    public static int backup_exclusions = 2131689582;

    public static int backup_export_omissions = 2131689583;

    public static int backup_full_question = 2131689584;

    public static int backup_full_restored_detail = 2131689585;

    public static int backup_full_warning = 2131689586;

    public static int backup_hide_password = 2131689587;

    public static int backup_images_skipped = 2131689588;

    public static int backup_intro = 2131689589;

    public static int backup_keep_open = 2131689590;

    public static int backup_media_files = 2131689591;

    public static int backup_mismatch = 2131689592;

    public static int backup_new_password = 2131689593;

    public static int backup_open_error = 2131689594;

    public static int backup_original_password = 2131689595;

    public static int backup_password = 2131689596;

    public static int backup_password_error = 2131689597;

    public static int backup_password_hint = 2131689598;

    public static int backup_password_protection = 2131689599;

    public static int backup_portable = 2131689600;

    public static int backup_preparing = 2131689601;

    public static int backup_preview = 2131689602;

    public static int backup_protected_detail = 2131689603;

    public static int backup_reading = 2131689604;

    public static int backup_recovery_required = 2131689605;

    public static int backup_replace = 2131689606;

    public static int backup_replace_question = 2131689607;

    public static int backup_replace_warning = 2131689608;

    public static int backup_restore_error = 2131689609;

    public static int backup_restore_omissions_preview = 2131689610;

    public static int backup_restore_omissions_result = 2131689611;

    public static int backup_restored = 2131689612;

    public static int backup_restored_detail = 2131689613;

    public static int backup_restoring = 2131689614;

    public static int backup_saved = 2131689615;

    public static int backup_saved_detail = 2131689616;

    public static int backup_saving = 2131689617;

    public static int backup_scope = 2131689618;

    public static int backup_settings_adjusted = 2131689619;

    public static int backup_show_password = 2131689620;

    public static int backup_sounds_skipped = 2131689621;

    public static int backup_source = 2131689622;

    public static int backup_tags = 2131689623;

    public static int backup_title = 2131689624;

    public static int backup_transactions = 2131689625;

    public static int backup_unlock = 2131689626;

    public static int backup_unprotected_detail = 2131689627;

    public static int csv_accounts = 2131690042;

    public static int csv_accounts_detail = 2131690043;

    public static int csv_all_data = 2131690044;

    public static int csv_categories = 2131690045;

    public static int csv_categories_detail = 2131690046;

    public static int csv_choose = 2131690047;

    public static int csv_close = 2131690048;

    public static int csv_complete = 2131690049;

    public static int csv_complete_issues = 2131690050;

    public static int csv_count_failed = 2131690051;

    public static int csv_data_management = 2131690052;

    public static int csv_done = 2131690053;

    public static int csv_duplicate_warning = 2131690054;

    public static int csv_empty_export = 2131690055;

    public static int csv_error_account = 2131690056;

    public static int csv_error_ambiguous = 2131690057;

    public static int csv_error_amount = 2131690058;

    public static int csv_error_category = 2131690059;

    public static int csv_error_currency = 2131690060;

    public static int csv_error_date = 2131690061;

    public static int csv_error_details = 2131690062;

    public static int csv_error_empty = 2131690063;

    public static int csv_error_exchange_rate = 2131690064;

    public static int csv_error_format = 2131690065;

    public static int csv_error_header = 2131690066;

    public static int csv_error_large = 2131690067;

    public static int csv_error_metadata = 2131690068;

    public static int csv_error_read = 2131690069;

    public static int csv_error_row = 2131690070;

    public static int csv_error_title = 2131690071;

    public static int csv_error_type = 2131690072;

    public static int csv_error_write = 2131690073;

    public static int csv_errors = 2131690074;

    public static int csv_errors_label = 2131690075;

    public static int csv_export_button = 2131690076;

    public static int csv_export_detail = 2131690077;

    public static int csv_export_title = 2131690078;

    public static int csv_exporting = 2131690079;

    public static int csv_fallback = 2131690080;

    public static int csv_fallback_detail = 2131690081;

    public static int csv_fallback_title = 2131690082;

    public static int csv_finishing = 2131690083;

    public static int csv_format = 2131690084;

    public static int csv_format_detail = 2131690085;

    public static int csv_hero = 2131690086;

    public static int csv_hero_detail = 2131690087;

    public static int csv_import_boundary = 2131690088;

    public static int csv_import_count = 2131690089;

    public static int csv_import_detail = 2131690090;

    public static int csv_import_progress = 2131690091;

    public static int csv_import_title = 2131690092;

    public static int csv_imported = 2131690093;

    public static int csv_imported_label = 2131690094;

    public static int csv_imported_total = 2131690095;

    public static int csv_importing = 2131690096;

    public static int csv_new_accounts = 2131690097;

    public static int csv_new_categories = 2131690098;

    public static int csv_new_subcategories = 2131690099;

    public static int csv_portable = 2131690100;

    public static int csv_processing = 2131690101;

    public static int csv_progress = 2131690102;

    public static int csv_reading = 2131690103;

    public static int csv_ready_count = 2131690104;

    public static int csv_replace = 2131690105;

    public static int csv_required = 2131690106;

    public static int csv_result_title = 2131690107;

    public static int csv_retry = 2131690108;

    public static int csv_row_count = 2131690109;

    public static int csv_rules = 2131690110;

    public static int csv_saving_template = 2131690111;

    public static int csv_skip = 2131690112;

    public static int csv_skip_detail = 2131690113;

    public static int csv_skipped = 2131690114;

    public static int csv_skipped_label = 2131690115;

    public static int csv_summary = 2131690116;

    public static int csv_template = 2131690117;

    public static int currency_base_badge = 2131690120;

    public static int currency_base_detail = 2131690121;

    public static int currency_base_label = 2131690122;

    public static int currency_cancel = 2131690123;

    public static int currency_confirm = 2131690124;

    public static int currency_detail = 2131690126;

    public static int currency_edit_generic = 2131690127;

    public static int currency_error_detail = 2131690128;

    public static int currency_error_title = 2131690129;

    public static int currency_exchange_rate = 2131690130;

    public static int currency_fixed_base_rate = 2131690131;

    public static int currency_last_updated = 2131690132;

    public static int currency_never_updated = 2131690133;

    public static int currency_ok = 2131690134;

    public static int currency_rate_format = 2131690135;

    public static int currency_rate_unavailable = 2131690136;

    public static int currency_rates_count = 2131690137;

    public static int currency_rates_title = 2131690138;

    public static int currency_refresh = 2131690139;

    public static int currency_refresh_count = 2131690140;

    public static int currency_refresh_failed = 2131690141;

    public static int currency_refresh_success = 2131690142;

    public static int currency_refreshing = 2131690143;

    public static int currency_save = 2131690144;

    public static int currency_set_base = 2131690145;

    public static int currency_set_base_confirmation = 2131690146;

    public static int currency_title = 2131690147;

    public static int entry_cash_effect_classic = 2131690442;

    public static int entry_cash_effect_detail = 2131690443;

    public static int entry_cash_effect_falling = 2131690444;

    public static int entry_cash_effect_sound_detail = 2131690445;

    public static int entry_cash_effect_sound_title = 2131690446;

    public static int entry_cash_effect_title = 2131690447;

    public static int field_account = 2131690451;

    public static int field_currency = 2131690457;

    public static int field_date = 2131690458;

    public static int field_exclude_budget = 2131690464;

    public static int field_exclude_statistics = 2131690465;

    public static int field_images = 2131690466;

    public static int field_move_down = 2131690475;

    public static int field_move_up = 2131690476;

    public static int field_note = 2131690477;

    public static int field_order_detail = 2131690480;

    public static int field_order_fields = 2131690481;

    public static int field_order_footer = 2131690482;

    public static int field_order_move_hint = 2131690483;

    public static int field_order_reset = 2131690484;

    public static int field_order_summary = 2131690485;

    public static int field_order_title = 2131690486;

    public static int field_scope_all = 2131690487;

    public static int field_scope_income_expense = 2131690488;

    public static int field_tags = 2131690492;

    public static int info_about_0 = 2131690651;

    public static int info_about_1 = 2131690652;

    public static int info_about_2 = 2131690653;

    public static int info_about_3 = 2131690654;

    public static int info_about_4 = 2131690655;

    public static int info_about_5 = 2131690656;

    public static int info_about_6 = 2131690657;

    public static int info_about_7 = 2131690658;

    public static int info_about_8 = 2131690659;

    public static int info_about_group = 2131690660;

    public static int info_budget = 2131690661;

    public static int info_close = 2131690662;

    public static int info_currency = 2131690663;

    public static int info_currency_detail = 2131690664;

    public static int info_details = 2131690665;

    public static int info_privacy_0 = 2131690666;

    public static int info_privacy_1 = 2131690667;

    public static int info_privacy_10 = 2131690668;

    public static int info_privacy_11 = 2131690669;

    public static int info_privacy_12 = 2131690670;

    public static int info_privacy_13 = 2131690671;

    public static int info_privacy_14 = 2131690672;

    public static int info_privacy_15 = 2131690673;

    public static int info_privacy_16 = 2131690674;

    public static int info_privacy_17 = 2131690675;

    public static int info_privacy_18 = 2131690676;

    public static int info_privacy_19 = 2131690677;

    public static int info_privacy_2 = 2131690678;

    public static int info_privacy_20 = 2131690679;

    public static int info_privacy_3 = 2131690680;

    public static int info_privacy_4 = 2131690681;

    public static int info_privacy_5 = 2131690682;

    public static int info_privacy_6 = 2131690683;

    public static int info_privacy_7 = 2131690684;

    public static int info_privacy_8 = 2131690685;

    public static int info_privacy_9 = 2131690686;

    public static int info_terms_0 = 2131690687;

    public static int info_terms_1 = 2131690688;

    public static int info_terms_10 = 2131690689;

    public static int info_terms_11 = 2131690690;

    public static int info_terms_12 = 2131690691;

    public static int info_terms_13 = 2131690692;

    public static int info_terms_14 = 2131690693;

    public static int info_terms_15 = 2131690694;

    public static int info_terms_16 = 2131690695;

    public static int info_terms_17 = 2131690696;

    public static int info_terms_18 = 2131690697;

    public static int info_terms_19 = 2131690698;

    public static int info_terms_2 = 2131690699;

    public static int info_terms_20 = 2131690700;

    public static int info_terms_3 = 2131690701;

    public static int info_terms_4 = 2131690702;

    public static int info_terms_5 = 2131690703;

    public static int info_terms_6 = 2131690704;

    public static int info_terms_7 = 2131690705;

    public static int info_terms_8 = 2131690706;

    public static int info_terms_9 = 2131690707;

    public static int info_terms_overview = 2131690708;

    public static int info_version = 2131690709;

    public static int language_device_detail = 2131690712;

    public static int language_english = 2131690713;

    public static int language_simplified_chinese = 2131690714;

    public static int language_system_detail = 2131690715;

    public static int language_title = 2131690716;

    public static int list_cash_detail = 2131690719;

    public static int list_cash_title = 2131690720;

    public static int paywall_annual = 2131690899;

    public static int paywall_annual_action = 2131690900;

    public static int paywall_annual_period = 2131690901;

    public static int paywall_available = 2131690902;

    public static int paywall_caption = 2131690903;

    public static int paywall_cash_detail = 2131690904;

    public static int paywall_cash_title = 2131690905;

    public static int paywall_choose = 2131690906;

    public static int paywall_close = 2131690907;

    public static int paywall_code_account_copied = 2131690908;

    public static int paywall_code_account_copy_failed = 2131690909;

    public static int paywall_code_copy_account = 2131690910;

    public static int paywall_code_detail = 2131690911;

    public static int paywall_code_error_format = 2131690912;

    public static int paywall_code_error_invalid = 2131690913;

    public static int paywall_code_error_network = 2131690914;

    public static int paywall_code_error_rate_limited = 2131690915;

    public static int paywall_code_error_refunded = 2131690916;

    public static int paywall_code_error_replaced = 2131690917;

    public static int paywall_code_error_revoked = 2131690918;

    public static int paywall_code_error_save = 2131690919;

    public static int paywall_code_error_service = 2131690920;

    public static int paywall_code_error_unavailable = 2131690921;

    public static int paywall_code_keep = 2131690922;

    public static int paywall_code_label = 2131690923;

    public static int paywall_code_migrated = 2131690924;

    public static int paywall_code_move_changed = 2131690925;

    public static int paywall_code_move_confirm = 2131690926;

    public static int paywall_code_move_detail = 2131690927;

    public static int paywall_code_move_title = 2131690928;

    public static int paywall_code_network_note = 2131690929;

    public static int paywall_code_paste = 2131690930;

    public static int paywall_code_purchase_note = 2131690931;

    public static int paywall_code_redeemed = 2131690932;

    public static int paywall_code_refunded = 2131690933;

    public static int paywall_code_restore_detail = 2131690934;

    public static int paywall_code_restore_submit = 2131690935;

    public static int paywall_code_restore_title = 2131690936;

    public static int paywall_code_revoked = 2131690937;

    public static int paywall_code_submit = 2131690938;

    public static int paywall_code_submitting = 2131690939;

    public static int paywall_code_title = 2131690940;

    public static int paywall_compare = 2131690941;

    public static int paywall_comparison_title = 2131690942;

    public static int paywall_detail_detail = 2131690943;

    public static int paywall_detail_title = 2131690944;

    public static int paywall_dismiss = 2131690945;

    public static int paywall_entry_action = 2131690946;

    public static int paywall_entry_detail = 2131690947;

    public static int paywall_excluded = 2131690948;

    public static int paywall_feature = 2131690949;

    public static int paywall_feature_accounts = 2131690950;

    public static int paywall_feature_advanced_export = 2131690951;

    public static int paywall_feature_advanced_reimbursement = 2131690952;

    public static int paywall_feature_ai_insights = 2131690953;

    public static int paywall_feature_app_icon = 2131690954;

    public static int paywall_feature_attachments = 2131690955;

    public static int paywall_feature_backup = 2131690956;

    public static int paywall_feature_basic_entry = 2131690957;

    public static int paywall_feature_borrowing = 2131690958;

    public static int paywall_feature_calendar_images = 2131690959;

    public static int paywall_feature_cash_visuals = 2131690960;

    public static int paywall_feature_categories = 2131690961;

    public static int paywall_feature_category_budgets = 2131690962;

    public static int paywall_feature_custom_account_appearance = 2131690963;

    public static int paywall_feature_custom_cash = 2131690964;

    public static int paywall_feature_custom_category_icons = 2131690965;

    public static int paywall_feature_entry_templates = 2131690966;

    public static int paywall_feature_gold = 2131690967;

    public static int paywall_feature_items = 2131690968;

    public static int paywall_feature_live_activities = 2131690969;

    public static int paywall_feature_loan_plans = 2131690970;

    public static int paywall_feature_multi_currency = 2131690971;

    public static int paywall_feature_multiple_ledgers = 2131690972;

    public static int paywall_feature_overall_budgets = 2131690973;

    public static int paywall_feature_receipt = 2131690974;

    public static int paywall_feature_receipt_styles = 2131690975;

    public static int paywall_feature_recurring_entry = 2131690976;

    public static int paywall_feature_reminders = 2131690977;

    public static int paywall_feature_savings_goals = 2131690978;

    public static int paywall_feature_screenshot_entry = 2131690979;

    public static int paywall_feature_settlement = 2131690980;

    public static int paywall_feature_shared_ledger = 2131690981;

    public static int paywall_feature_split_payment = 2131690982;

    public static int paywall_feature_statistics = 2131690983;

    public static int paywall_feature_tags = 2131690984;

    public static int paywall_feature_term_deposits = 2131690985;

    public static int paywall_feature_text_entry = 2131690986;

    public static int paywall_feature_third_party_import = 2131690987;

    public static int paywall_feature_todays_earnings = 2131690988;

    public static int paywall_feature_voice_entry = 2131690989;

    public static int paywall_free = 2131690990;

    public static int paywall_future_note = 2131690991;

    public static int paywall_headline = 2131690992;

    public static int paywall_included = 2131690993;

    public static int paywall_ios_only = 2131690994;

    public static int paywall_lifetime = 2131690995;

    public static int paywall_lifetime_action = 2131690996;

    public static int paywall_lifetime_period = 2131690997;

    public static int paywall_limit_five = 2131690998;

    public static int paywall_limit_nine_images = 2131690999;

    public static int paywall_limit_one_active = 2131691000;

    public static int paywall_limit_one_image = 2131691001;

    public static int paywall_limit_screenshot_version = 2131691002;

    public static int paywall_limit_three = 2131691003;

    public static int paywall_limit_unlimited = 2131691004;

    public static int paywall_monthly = 2131691005;

    public static int paywall_monthly_action = 2131691006;

    public static int paywall_monthly_period = 2131691007;

    public static int paywall_not_released = 2131691008;

    public static int paywall_ok = 2131691009;

    public static int paywall_privacy = 2131691010;

    public static int paywall_restore = 2131691011;

    public static int paywall_tabs = 2131691012;

    public static int paywall_terms = 2131691013;

    public static int paywall_unavailable = 2131691014;

    public static int paywall_undecided = 2131691015;

    public static int paywall_unlimited_detail = 2131691016;

    public static int paywall_unlimited_title = 2131691017;

    public static int paywall_upcoming = 2131691018;

    public static int personalization_accent_color = 2131691020;

    public static int personalization_accent_dusk = 2131691021;

    public static int personalization_accent_gold = 2131691022;

    public static int personalization_accent_ocean = 2131691023;

    public static int personalization_accent_pine = 2131691024;

    public static int personalization_language_currency = 2131691025;

    public static int personalization_layout = 2131691026;

    public static int personalization_privacy_security = 2131691027;

    public static int personalization_recording = 2131691028;

    public static int personalization_title = 2131691029;

    public static int privacy_shield_detail = 2131691032;

    public static int privacy_shield_legacy_detail = 2131691033;

    public static int privacy_shield_title = 2131691034;

    public static int quick_entry_detail = 2131691070;

    public static int quick_entry_title = 2131691071;

    public static int reminder_active = 2131691108;

    public static int reminder_add = 2131691109;

    public static int reminder_blocked = 2131691110;

    public static int reminder_builtin = 2131691111;

    public static int reminder_cancel = 2131691112;

    public static int reminder_channel_notice = 2131691115;

    public static int reminder_choose_sound = 2131691116;

    public static int reminder_close = 2131691117;

    public static int reminder_coin_clink = 2131691118;

    public static int reminder_coin_clink_detail = 2131691119;

    public static int reminder_coin_drop = 2131691120;

    public static int reminder_coin_drop_detail = 2131691121;

    public static int reminder_custom = 2131691122;

    public static int reminder_daily = 2131691123;

    public static int reminder_delete = 2131691124;

    public static int reminder_delete_confirm = 2131691125;

    public static int reminder_delete_slot = 2131691126;

    public static int reminder_delete_sound_detail = 2131691127;

    public static int reminder_done_today = 2131691128;

    public static int reminder_edit = 2131691129;

    public static int reminder_empty = 2131691130;

    public static int reminder_empty_hint = 2131691131;

    public static int reminder_enable = 2131691132;

    public static int reminder_enable_detail = 2131691133;

    public static int reminder_error = 2131691134;

    public static int reminder_error_detail = 2131691135;

    public static int reminder_import_detail = 2131691137;

    public static int reminder_import_sound = 2131691138;

    public static int reminder_label = 2131691139;

    public static int reminder_label_hint = 2131691140;

    public static int reminder_my_sounds = 2131691141;

    public static int reminder_name_required = 2131691142;

    public static int reminder_open_settings = 2131691149;

    public static int reminder_paused = 2131691150;

    public static int reminder_permission_detail = 2131691151;

    public static int reminder_permission_title = 2131691152;

    public static int reminder_preview = 2131691153;

    public static int reminder_register = 2131691154;

    public static int reminder_register_detail = 2131691155;

    public static int reminder_rename = 2131691156;

    public static int reminder_retry = 2131691157;

    public static int reminder_save = 2131691158;

    public static int reminder_selected = 2131691159;

    public static int reminder_settings = 2131691160;

    public static int reminder_silent = 2131691161;

    public static int reminder_silent_detail = 2131691162;

    public static int reminder_skip = 2131691163;

    public static int reminder_skip_detail = 2131691164;

    public static int reminder_skipped_detail = 2131691165;

    public static int reminder_slot_detail = 2131691166;

    public static int reminder_slot_enabled = 2131691167;

    public static int reminder_sound = 2131691168;

    public static int reminder_sound_actions = 2131691169;

    public static int reminder_sound_name = 2131691170;

    public static int reminder_system_detail = 2131691171;

    public static int reminder_system_sound = 2131691172;

    public static int reminder_time = 2131691173;

    public static int reminder_times = 2131691174;

    public static int reminder_timing_action = 2131691175;

    public static int reminder_timing_detail = 2131691176;

    public static int reminder_timing_title = 2131691177;

    public static int reminders_subtitle = 2131691178;

    public static int reminders_title = 2131691179;

    public static int settings_account_management = 2131691320;

    public static int settings_app_experience = 2131691321;

    public static int settings_back = 2131691322;

    public static int settings_category_management = 2131691323;

    public static int settings_currency_brand = 2131691324;

    public static int settings_currency_loading = 2131691325;

    public static int settings_currency_summary = 2131691326;

    public static int settings_currency_upload = 2131691327;

    public static int settings_financial_management = 2131691328;

    public static int settings_reminders_off = 2131691329;

    public static int settings_screenshot_entry = 2131691330;

    public static int settings_tag_management = 2131691331;

    public static int settings_title = 2131691332;

    public static int settings_widgets = 2131691333;

    public static int statistics_component_category = 2131691371;

    public static int statistics_component_overview = 2131691372;

    public static int statistics_component_trend = 2131691373;

    public static int statistics_order_charts = 2131691398;

    public static int statistics_order_detail = 2131691399;

    public static int statistics_order_footer = 2131691400;

    public static int statistics_order_move_down = 2131691401;

    public static int statistics_order_move_hint = 2131691402;

    public static int statistics_order_move_up = 2131691403;

    public static int statistics_order_reset = 2131691404;

    public static int statistics_order_status_hidden = 2131691405;

    public static int statistics_order_status_visible = 2131691406;

    public static int statistics_order_title = 2131691407;

    public static int statistics_order_visible = 2131691408;

    public static int tag_cancel = 2131691466;

    public static int tag_collapsed = 2131691467;

    public static int tag_collection = 2131691468;

    public static int tag_color = 2131691469;

    public static int tag_color_option = 2131691470;

    public static int tag_count = 2131691471;

    public static int tag_delete = 2131691472;

    public static int tag_delete_confirmation = 2131691473;

    public static int tag_edit = 2131691474;

    public static int tag_edit_action = 2131691475;

    public static int tag_error_duplicate = 2131691476;

    public static int tag_error_generic = 2131691477;

    public static int tag_error_invalid_name = 2131691478;

    public static int tag_error_not_found = 2131691479;

    public static int tag_error_title = 2131691480;

    public static int tag_expanded = 2131691481;

    public static int tag_load_failed = 2131691482;

    public static int tag_name = 2131691483;

    public static int tag_name_hint = 2131691484;

    public static int tag_new = 2131691485;

    public static int tag_no_tags = 2131691486;

    public static int tag_no_tags_detail = 2131691487;

    public static int tag_ok = 2131691488;

    public static int tag_retry = 2131691489;

    public static int tag_save = 2131691490;

    public static int tag_saved_refresh = 2131691491;

    public static int tag_show_in_entry = 2131691492;

    public static int tag_show_in_entry_detail = 2131691493;

    public static int tag_title = 2131691494;

    public static int theme_dark = 2131691497;

    public static int theme_light = 2131691498;

    public static int theme_system = 2131691499;

    public static int theme_title = 2131691500;
  }
}
