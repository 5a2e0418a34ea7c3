package com.pridavio.monaura.core.designsystem;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int monaura_brand = 2131165310;

        private drawable() {
        }
    }

    public static final class string {
        public static int brand_name = 2131689663;

        public static int field_cancel = 2131690454;
        public static int field_clear_search = 2131690455;
        public static int field_close = 2131690456;
        public static int field_date_monday = 2131690459;
        public static int field_date_time = 2131690460;
        public static int field_date_today = 2131690461;
        public static int field_date_yesterday = 2131690462;
        public static int field_done = 2131690463;
        public static int field_selected = 2131690490;
        public static int field_time = 2131690499;
        public static int field_time_hour = 2131690500;
        public static int field_time_minute = 2131690501;

        public static int field_accounts_empty = 2131690452;
        public static int field_all_accounts = 2131690453;

        public static int field_images_add = 2131690467;
        public static int field_images_add_more = 2131690468;
        public static int field_images_empty = 2131690469;
        public static int field_images_library = 2131690470;
        public static int field_images_limit_reached = 2131690471;
        public static int field_images_remove = 2131690472;
        public static int field_images_take_photo = 2131690473;
        public static int field_images_title = 2131690474;

        public static int field_note_label = 2131690478;
        public static int field_note_placeholder = 2131690479;

        public static int field_select_currency = 2131690489;

        public static int field_tag_new = 2131690491;
        public static int field_tags_create = 2131690493;
        public static int field_tags_empty = 2131690494;
        public static int field_tags_label = 2131690495;
        public static int field_tags_search = 2131690496;
        public static int field_tags_selected_count = 2131690497;
        public static int field_tags_title = 2131690498;

        public static int finance_balance_decrease = 2131690502;
        public static int finance_balance_increase = 2131690503;
        public static int finance_bonus = 2131690504;
        public static int finance_breakfast = 2131690505;
        public static int finance_cash = 2131690506;
        public static int finance_dinner = 2131690507;
        public static int finance_education = 2131690508;
        public static int finance_entertainment = 2131690509;
        public static int finance_excluded_budget = 2131690510;
        public static int finance_excluded_statistics = 2131690511;
        public static int finance_expense = 2131690512;
        public static int finance_food = 2131690513;
        public static int finance_healthcare = 2131690514;
        public static int finance_housing = 2131690515;
        public static int finance_income = 2131690516;
        public static int finance_investment = 2131690517;
        public static int finance_lunch = 2131690518;
        public static int finance_other = 2131690519;
        public static int finance_refunded = 2131690520;
        public static int finance_reimbursed = 2131690521;
        public static int finance_salary = 2131690522;
        public static int finance_savings = 2131690523;
        public static int finance_shopping = 2131690524;
        public static int finance_snacks = 2131690525;
        public static int finance_transfer = 2131690526;
        public static int finance_transport = 2131690527;
        public static int finance_uncategorized = 2131690528;

        public static int image_source_cancel = 2131690638;
        public static int image_source_failed = 2131690639;
        public static int image_source_files = 2131690640;
        public static int image_source_photos = 2131690641;
        public static int image_source_retry = 2131690642;
        public static int image_source_title = 2131690643;

        public static int online_account_icon_filter_hint = 2131690865;
        public static int online_card_library = 2131690866;
        public static int online_cover_back = 2131690867;
        public static int online_cover_check_connection = 2131690868;
        public static int online_cover_download_failed = 2131690869;
        public static int online_cover_downloading = 2131690870;
        public static int online_cover_hint = 2131690871;
        public static int online_cover_retry = 2131690872;
        public static int online_cover_unavailable = 2131690873;
        public static int online_icon_check_connection = 2131690874;
        public static int online_icon_download_failed = 2131690875;
        public static int online_icon_downloading = 2131690876;
        public static int online_icon_hint = 2131690877;
        public static int online_icon_library = 2131690878;
        public static int online_icon_unavailable = 2131690879;

        public static int receipt_close = 2131691077;
        public static int receipt_load_failed = 2131691085;
        public static int receipt_power = 2131691091;
        public static int receipt_preparing = 2131691092;
        public static int receipt_retry = 2131691096;
        public static int receipt_save = 2131691097;
        public static int receipt_save_failed = 2131691098;
        public static int receipt_saved = 2131691099;
        public static int receipt_share = 2131691100;
        public static int receipt_share_failed = 2131691101;

        public static int pro_annual_member = 2131691035;
        public static int pro_checking = 2131691036;
        public static int pro_currency_saved = 2131691037;
        public static int pro_currency_saved_note = 2131691038;
        public static int pro_failed = 2131691039;
        public static int pro_lifetime_active = 2131691040;
        public static int pro_lifetime_member = 2131691041;
        public static int pro_lifetime_review = 2131691042;
        public static int pro_manage = 2131691043;
        public static int pro_monthly_member = 2131691044;
        public static int pro_no_purchase = 2131691045;
        public static int pro_pending = 2131691046;
        public static int pro_previous_subscription = 2131691047;
        public static int pro_redeem = 2131691048;
        public static int pro_renewal_off = 2131691049;
        public static int pro_restored = 2131691050;
        public static int pro_retry = 2131691051;
        public static int pro_subscription_active = 2131691052;
        public static int pro_switch_scheduled = 2131691053;
        public static int pro_upgrade_annual = 2131691054;
        public static int pro_upgrade_lifetime = 2131691055;
        public static int pro_view_benefits = 2131691056;
        public static int pro_view_member = 2131691057;

        public static int account_card_last_four = 2131689499;
        public static int accounting_month_natural = 2131689524;
        public static int card_cover_restore_default = 2131689812;

        public static int clear_image = 2131689993;
        public static int upload_again = 2131691579;
        public static int upload_cover = 2131691580;
        public static int use_image = 2131691581;
        public static int tap_upload_cover = 2131691495;
        public static int cover_crop_guidance = 2131690030;
        public static int cover_supported_formats = 2131690031;
        public static int cover_supported_formats_basic = 2131690032;
        public static int cover_tips = 2131690033;

        public static int entity_cancel = 2131690280;

        public static int entity_color_blue = 2131690281;
        public static int entity_color_brown = 2131690282;
        public static int entity_color_cyan = 2131690283;
        public static int entity_color_green = 2131690284;
        public static int entity_color_hex = 2131690285;
        public static int entity_color_indigo = 2131690286;
        public static int entity_color_mint = 2131690287;
        public static int entity_color_orange = 2131690288;
        public static int entity_color_pink = 2131690289;
        public static int entity_color_purple = 2131690290;
        public static int entity_color_red = 2131690291;
        public static int entity_color_teal = 2131690292;
        public static int entity_color_yellow = 2131690293;
        public static int entity_custom_color = 2131690294;

        public static int entity_symbol_abc = 2131690295;
        public static int entity_symbol_air_conditioner_horizontal = 2131690296;
        public static int entity_symbol_airplane = 2131690297;
        public static int entity_symbol_alarm = 2131690298;
        public static int entity_symbol_archivebox = 2131690299;
        public static int entity_symbol_arrow_uturn_left = 2131690300;
        public static int entity_symbol_backpack = 2131690301;
        public static int entity_symbol_bag = 2131690302;
        public static int entity_symbol_balloon = 2131690303;
        public static int entity_symbol_bandage = 2131690304;
        public static int entity_symbol_basket = 2131690305;
        public static int entity_symbol_battery_100 = 2131690306;
        public static int entity_symbol_bed_double = 2131690307;
        public static int entity_symbol_bicycle = 2131690308;
        public static int entity_symbol_birthday_cake = 2131690309;
        public static int entity_symbol_bolt = 2131690310;
        public static int entity_symbol_book = 2131690311;
        public static int entity_symbol_bookmark = 2131690312;
        public static int entity_symbol_brain_head_profile = 2131690313;
        public static int entity_symbol_briefcase = 2131690314;
        public static int entity_symbol_bubble_left_and_bubble_right = 2131690315;
        public static int entity_symbol_building_columns = 2131690316;
        public static int entity_symbol_bus = 2131690317;
        public static int entity_symbol_calendar = 2131690318;
        public static int entity_symbol_camera = 2131690319;
        public static int entity_symbol_car = 2131690320;
        public static int entity_symbol_carrot = 2131690321;
        public static int entity_symbol_cart = 2131690322;
        public static int entity_symbol_chart_bar = 2131690323;
        public static int entity_symbol_chart_line_uptrend_xyaxis = 2131690324;
        public static int entity_symbol_chart_pie = 2131690325;
        public static int entity_symbol_checkmark = 2131690326;
        public static int entity_symbol_circled = 2131690327;
        public static int entity_symbol_clock = 2131690328;
        public static int entity_symbol_creditcard = 2131690329;
        public static int entity_symbol_cross_case = 2131690330;
        public static int entity_symbol_crown = 2131690331;
        public static int entity_symbol_cup_and_saucer = 2131690332;
        public static int entity_symbol_desktopcomputer = 2131690333;
        public static int entity_symbol_diamond = 2131690334;
        public static int entity_symbol_dice = 2131690335;
        public static int entity_symbol_doc = 2131690336;
        public static int entity_symbol_dollarsign = 2131690337;
        public static int entity_symbol_drop = 2131690338;
        public static int entity_symbol_dumbbell = 2131690339;
        public static int entity_symbol_ellipsis = 2131690340;
        public static int entity_symbol_envelope = 2131690341;
        public static int entity_symbol_eurosign = 2131690342;
        public static int entity_symbol_exclamationmark = 2131690343;
        public static int entity_symbol_exclamationmark_triangle = 2131690344;
        public static int entity_symbol_eye = 2131690345;
        public static int entity_symbol_eyeglasses = 2131690346;
        public static int entity_symbol_fan = 2131690347;
        public static int entity_symbol_ferry = 2131690348;
        public static int entity_symbol_figure_run = 2131690349;
        public static int entity_symbol_figure_walk = 2131690350;
        public static int entity_symbol_filled = 2131690351;
        public static int entity_symbol_fireworks = 2131690352;
        public static int entity_symbol_fish = 2131690353;
        public static int entity_symbol_flag = 2131690354;
        public static int entity_symbol_folder = 2131690355;
        public static int entity_symbol_fork_knife = 2131690356;
        public static int entity_symbol_fuelpump = 2131690357;
        public static int entity_symbol_gamecontroller = 2131690358;
        public static int entity_symbol_gear = 2131690359;
        public static int entity_symbol_gift = 2131690360;
        public static int entity_symbol_giftcard = 2131690361;
        public static int entity_symbol_globe = 2131690362;
        public static int entity_symbol_graduationcap = 2131690363;
        public static int entity_symbol_hammer = 2131690364;
        public static int entity_symbol_handbag = 2131690365;
        public static int entity_symbol_headphones = 2131690366;
        public static int entity_symbol_heart = 2131690367;
        public static int entity_symbol_heart_text_square = 2131690368;
        public static int entity_symbol_house = 2131690369;
        public static int entity_symbol_info = 2131690370;
        public static int entity_symbol_iphone = 2131690371;
        public static int entity_symbol_keyboard = 2131690372;
        public static int entity_symbol_lamp_table = 2131690373;
        public static int entity_symbol_laptopcomputer = 2131690374;
        public static int entity_symbol_leaf = 2131690375;
        public static int entity_symbol_lightbulb = 2131690376;
        public static int entity_symbol_location = 2131690377;
        public static int entity_symbol_lungs = 2131690378;
        public static int entity_symbol_magazine = 2131690379;
        public static int entity_symbol_map = 2131690380;
        public static int entity_symbol_microwave = 2131690381;
        public static int entity_symbol_minus = 2131690382;
        public static int entity_symbol_mug = 2131690383;
        public static int entity_symbol_music_note = 2131690384;
        public static int entity_symbol_newspaper = 2131690385;
        public static int entity_symbol_oven = 2131690386;
        public static int entity_symbol_paintbrush = 2131690387;
        public static int entity_symbol_paperclip = 2131690388;
        public static int entity_symbol_parkingsign = 2131690389;
        public static int entity_symbol_party_popper = 2131690390;
        public static int entity_symbol_pencil = 2131690391;
        public static int entity_symbol_percent = 2131690392;
        public static int entity_symbol_person_crop = 2131690393;
        public static int entity_symbol_person_fill_checkmark = 2131690394;
        public static int entity_symbol_phone = 2131690395;
        public static int entity_symbol_pills = 2131690396;
        public static int entity_symbol_plus = 2131690397;
        public static int entity_symbol_printer = 2131690398;
        public static int entity_symbol_puzzlepiece = 2131690399;
        public static int entity_symbol_questionmark = 2131690400;
        public static int entity_symbol_refrigerator = 2131690401;
        public static int entity_symbol_road_lanes = 2131690402;
        public static int entity_symbol_rosette = 2131690403;
        public static int entity_symbol_ruler = 2131690404;
        public static int entity_symbol_scanner = 2131690405;
        public static int entity_symbol_scissors = 2131690406;
        public static int entity_symbol_scooter = 2131690407;
        public static int entity_symbol_shippingbox = 2131690408;
        public static int entity_symbol_shoe = 2131690409;
        public static int entity_symbol_shower = 2131690410;
        public static int entity_symbol_slider_horizontal_3 = 2131690411;
        public static int entity_symbol_sofa = 2131690412;
        public static int entity_symbol_sparkles = 2131690413;
        public static int entity_symbol_sportscourt = 2131690414;
        public static int entity_symbol_square_and_pencil = 2131690415;
        public static int entity_symbol_star = 2131690416;
        public static int entity_symbol_stethoscope = 2131690417;
        public static int entity_symbol_stopwatch = 2131690418;
        public static int entity_symbol_storefront = 2131690419;
        public static int entity_symbol_studentdesk = 2131690420;
        public static int entity_symbol_syringe = 2131690421;
        public static int entity_symbol_tag = 2131690422;
        public static int entity_symbol_takeoutbag_and_cup_and_straw = 2131690423;
        public static int entity_symbol_tennis_racket = 2131690424;
        public static int entity_symbol_theatermasks = 2131690425;
        public static int entity_symbol_timer = 2131690426;
        public static int entity_symbol_toilet = 2131690427;
        public static int entity_symbol_train_side_front_car = 2131690428;
        public static int entity_symbol_tram = 2131690429;
        public static int entity_symbol_tray = 2131690430;
        public static int entity_symbol_trophy = 2131690431;
        public static int entity_symbol_tshirt = 2131690432;
        public static int entity_symbol_tv = 2131690433;
        public static int entity_symbol_unknown = 2131690434;
        public static int entity_symbol_video = 2131690435;
        public static int entity_symbol_washer = 2131690436;
        public static int entity_symbol_wineglass = 2131690437;
        public static int entity_symbol_wrench = 2131690438;
        public static int entity_symbol_xmark = 2131690439;
        public static int entity_symbol_yensign = 2131690440;

        public static int entity_use_image = 2131690441;

        private string() {
        }
    }
}
