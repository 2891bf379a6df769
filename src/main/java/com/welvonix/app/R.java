package com.welvonix.app;

public final class R {
  private R() {}

  public static final class anim {
    public static int activity_close_enter = 2130771980;

    public static int activity_close_exit = 2130771981;

    public static int activity_fade_in = 2130771982;

    public static int activity_fade_out = 2130771983;

    public static int activity_open_enter = 2130771984;

    public static int activity_open_exit = 2130771985;

    public static int device_menu_loading_rotate = 2130772002;

    public static int dialog_in_anim = 2130772003;

    public static int dialog_out_anim = 2130772004;

    public static int dialog_sheet_in_anim = 2130772005;

    public static int dialog_sheet_out_anim = 2130772006;

    public static int loading_anim = 2130772012;

    public static int radar_scan = 2130772024;

    private anim() {}
  }

  public static final class attr {
    public static int backgroundAlpha = 2130968655;

    public static int backgroundColor = 2130968656;

    public static int blurRadius = 2130968703;

    public static int cornerRadius = 2130968927;

    public static int enabled = 2130969012;

    public static int icon = 2130969148;

    public static int leftIcon = 2130969305;

    public static int leftIconColor = 2130969306;

    public static int loading = 2130969329;

    public static int navBackground = 2130969459;

    public static int navColor = 2130969460;

    public static int navRightColor = 2130969461;

    public static int navRightText = 2130969462;

    public static int navSubTitle = 2130969463;

    public static int navTitle = 2130969464;

    public static int navTitleColor = 2130969465;

    public static int radius = 2130969538;

    public static int rightIcon = 2130969556;

    public static int showBack = 2130969615;

    public static int showLeftText = 2130969621;

    public static int tips = 2130969892;

    private attr() {}
  }

  public static final class color {
    public static int background = 2131099677;

    public static int backgroundWhite = 2131099678;

    public static int black = 2131099683;

    public static int black10 = 2131099684;

    public static int black35 = 2131099685;

    public static int black40 = 2131099686;

    public static int black50 = 2131099687;

    public static int black60 = 2131099688;

    public static int black70 = 2131099689;

    public static int black80 = 2131099690;

    public static int black90 = 2131099691;

    public static int dark = 2131099706;

    public static int golden = 2131099761;

    public static int golden_light = 2131099762;

    public static int gray = 2131099763;

    public static int green = 2131099764;

    public static int green60 = 2131099765;

    public static int imageGray = 2131099768;

    public static int line = 2131099769;

    public static int loadingMask = 2131099770;

    public static int lowGray = 2131099771;

    public static int orange = 2131100429;

    public static int orange60 = 2131100430;

    public static int primary = 2131100431;

    public static int primary60 = 2131100432;

    public static int primary80 = 2131100433;

    public static int purple_200 = 2131100442;

    public static int purple_500 = 2131100443;

    public static int purple_700 = 2131100444;

    public static int red = 2131100445;

    public static int red60 = 2131100446;

    public static int tabBackground = 2131100467;

    public static int tabbar_text_selector = 2131100468;

    public static int teal_200 = 2131100469;

    public static int teal_700 = 2131100470;

    public static int textCancel = 2131100471;

    public static int textCancel80 = 2131100472;

    public static int transparent = 2131100475;

    public static int white = 2131100478;

    public static int white40 = 2131100479;

    public static int white50 = 2131100480;

    public static int white60 = 2131100481;

    public static int white70 = 2131100482;

    public static int wine_label = 2131100483;

    private color() {}
  }

  public static final class dimen {
    public static int avatar_corner_radius = 2131165266;

    public static int grid_spacing_19dp = 2131165367;

    private dimen() {}
  }

  public static final class drawable {
    public static int bg_album_dropdown_top_shadow = 2131230842;

    public static int bg_avatar_crop_border = 2131230843;

    public static int bg_delete_circle = 2131230844;

    public static int bg_image_viewer_close = 2131230845;

    public static int bg_indicator = 2131230846;

    public static int bg_scan_circle_button = 2131230847;

    public static int bg_scan_circle_button_active = 2131230848;

    public static int bg_temp_unit_btn = 2131230849;

    public static int bg_temp_unit_btn_on = 2131230850;

    public static int bg_upgrade_progress = 2131230851;

    public static int bg_version_badge = 2131230852;

    public static int bg_wechat_picker_badge_normal = 2131230853;

    public static int bg_wechat_picker_badge_selected = 2131230854;

    public static int bg_wechat_picker_complete_disabled = 2131230855;

    public static int bg_wechat_picker_complete_enabled = 2131230856;

    public static int button_background = 2131230866;

    public static int button_background_8dp = 2131230867;

    public static int button_background_gray = 2131230868;

    public static int button_background_primary = 2131230869;

    public static int button_background_red = 2131230870;

    public static int button_background_red_8dp = 2131230871;

    public static int device_menu_icon_box_off = 2131230877;

    public static int device_menu_icon_box_on = 2131230878;

    public static int device_menu_loading_arc = 2131230879;

    public static int device_menu_loading_overlay_off = 2131230880;

    public static int device_menu_loading_overlay_on = 2131230881;

    public static int device_menu_loading_track = 2131230882;

    public static int device_setting_content_bg = 2131230883;

    public static int ic_close = 2131230972;

    public static int ic_toast_succeed = 2131230982;

    public static int ic_toast_warn = 2131230983;

    public static int icon_add = 2131230984;

    public static int icon_add_circle = 2131230985;

    public static int icon_ai = 2131230986;

    public static int icon_arrow_b = 2131230987;

    public static int icon_arrow_b_r = 2131230988;

    public static int icon_arrow_l = 2131230989;

    public static int icon_arrow_left = 2131230990;

    public static int icon_arrow_r = 2131230991;

    public static int icon_arrow_right = 2131230992;

    public static int icon_auto = 2131230993;

    public static int icon_camera = 2131230994;

    public static int icon_change = 2131230995;

    public static int icon_check = 2131230996;

    public static int icon_check_a = 2131230997;

    public static int icon_close = 2131230998;

    public static int icon_edit = 2131230999;

    public static int icon_image_add = 2131231000;

    public static int icon_image_delete = 2131231001;

    public static int icon_light = 2131231002;

    public static int icon_light_off = 2131231003;

    public static int icon_light_on = 2131231004;

    public static int icon_logo = 2131231005;

    public static int icon_mine_about = 2131231006;

    public static int icon_mine_device = 2131231007;

    public static int icon_mine_email = 2131231008;

    public static int icon_mine_feedback = 2131231009;

    public static int icon_mine_mobile = 2131231010;

    public static int icon_mine_user = 2131231011;

    public static int icon_mine_wechat = 2131231012;

    public static int icon_photo = 2131231013;

    public static int icon_refresh = 2131231014;

    public static int icon_scan = 2131231015;

    public static int icon_scan_qrcode = 2131231016;

    public static int icon_seekbar_button = 2131231017;

    public static int icon_setting = 2131231018;

    public static int input_background = 2131231020;

    public static int launcher = 2131231021;

    public static int mine_bg = 2131231043;

    public static int page_background = 2131231095;

    public static int product1 = 2131231096;

    public static int radius_cfcfcf_border_16dp = 2131231097;

    public static int radius_cfcfcf_tl_tr_16dp = 2131231098;

    public static int radius_device_setting_panel = 2131231099;

    public static int radius_efe8dd_12dp = 2131231100;

    public static int radius_efe8dd_14dp = 2131231101;

    public static int radius_f1ebe0_border_16dp = 2131231102;

    public static int radius_f3f3f3_12dp = 2131231103;

    public static int radius_transparent_10dp = 2131231104;

    public static int radius_white_12dp = 2131231105;

    public static int radius_white_20dp = 2131231106;

    public static int radius_white_22dp = 2131231107;

    public static int radius_white_border_12dp = 2131231108;

    public static int radius_white_border_14dp = 2131231109;

    public static int radius_white_border_16dp = 2131231110;

    public static int radius_white_tl_tr_16dp = 2131231111;

    public static int seekbar_custom_style = 2131231132;

    public static int seekbar_thumb = 2131231133;

    public static int seekbar_thumb_with_lines = 2131231134;

    public static int seekbar_track_bg = 2131231135;

    public static int seekbar_track_progress = 2131231136;

    public static int selector_bg_white = 2131231137;

    public static int switch_thumb_custom = 2131231138;

    public static int switch_track_custom = 2131231139;

    public static int tabbar_background_selector = 2131231140;

    public static int tabbar_device = 2131231141;

    public static int tabbar_device_a = 2131231142;

    public static int tabbar_device_selector = 2131231143;

    public static int tabbar_discover = 2131231144;

    public static int tabbar_discover_a = 2131231145;

    public static int tabbar_discover_selector = 2131231146;

    public static int tabbar_mine = 2131231147;

    public static int tabbar_mine_a = 2131231148;

    public static int tabbar_mine_selector = 2131231149;

    private drawable() {}
  }

  public static final class id {
    public static int account_input = 2131361845;

    public static int account_input_layout = 2131361846;

    public static int agreement_checkbox = 2131361871;

    public static int albumButton = 2131361872;

    public static int album_check_icon = 2131361873;

    public static int album_cover = 2131361874;

    public static int album_dropdown_list = 2131361875;

    public static int album_dropdown_mask = 2131361876;

    public static int album_dropdown_top_shadow = 2131361877;

    public static int album_name = 2131361878;

    public static int album_selector_arrow = 2131361879;

    public static int album_selector_container = 2131361880;

    public static int album_selector_text = 2131361881;

    public static int app_update_badge = 2131361892;

    public static int app_version = 2131361893;

    public static int base_tv_sub_title = 2131361906;

    public static int base_tv_title = 2131361907;

    public static int bg_logo = 2131361912;

    public static int bind_btn = 2131361913;

    public static int bind_btn_text = 2131361914;

    public static int bind_email = 2131361915;

    public static int bind_mobile = 2131361916;

    public static int bind_wechat = 2131361917;

    public static int blur_target = 2131361919;

    public static int blur_view = 2131361920;

    public static int btn_add = 2131361926;

    public static int btn_apply = 2131361927;

    public static int btn_avatar = 2131361928;

    public static int btn_c = 2131361929;

    public static int btn_camera = 2131361930;

    public static int btn_cancel = 2131361931;

    public static int btn_change = 2131361932;

    public static int btn_close = 2131361933;

    public static int btn_confirm = 2131361934;

    public static int btn_delete = 2131361935;

    public static int btn_f = 2131361936;

    public static int btn_know = 2131361937;

    public static int btn_list_add = 2131361938;

    public static int btn_logoff = 2131361939;

    public static int btn_logout = 2131361940;

    public static int btn_password = 2131361941;

    public static int btn_reject = 2131361942;

    public static int btn_remove = 2131361943;

    public static int btn_setting = 2131361944;

    public static int btn_username = 2131361945;

    public static int btn_wine_close = 2131361946;

    public static int btn_wine_temp_left = 2131361947;

    public static int btn_wine_temp_right = 2131361948;

    public static int camera_container = 2131361952;

    public static int check_badge = 2131361964;

    public static int cl_control = 2131361969;

    public static int cl_list = 2131361970;

    public static int cl_search = 2131361971;

    public static int close_btn = 2131361976;

    public static int complete_btn = 2131361981;

    public static int confirm_password_input = 2131361985;

    public static int confirm_password_input_layout = 2131361986;

    public static int crop_frame = 2131361998;

    public static int crop_stage = 2131361999;

    public static int current_email_text = 2131362001;

    public static int current_mobile_text = 2131362002;

    public static int custom_tab_bar = 2131362005;

    public static int delete_btn = 2131362012;

    public static int detail_pag_overlay = 2131362020;

    public static int detail_scroll_bottom = 2131362021;

    public static int detail_temp_1 = 2131362022;

    public static int detail_temp_2 = 2131362023;

    public static int detail_temp_3 = 2131362024;

    public static int detail_temps_container = 2131362025;

    public static int device_brand = 2131362026;

    public static int device_count = 2131362027;

    public static int device_demo_list = 2131362028;

    public static int device_id = 2131362029;

    public static int device_image = 2131362030;

    public static int device_list = 2131362031;

    public static int device_name = 2131362032;

    public static int divider = 2131362047;

    public static int divider7 = 2131362048;

    public static int email_input = 2131362066;

    public static int empty_view = 2131362068;

    public static int et_input = 2131362075;

    public static int et_input_alias = 2131362076;

    public static int et_input_name = 2131362077;

    public static int et_input_password = 2131362078;

    public static int facebook_login = 2131362131;

    public static int family_count = 2131362133;

    public static int family_list = 2131362134;

    public static int feedback_content = 2131362135;

    public static int feedback_content_input = 2131362136;

    public static int feedback_images = 2131362137;

    public static int feedback_list = 2131362138;

    public static int feedback_time = 2131362139;

    public static int flashButton = 2131362153;

    public static int forgot_account_btn = 2131362162;

    public static int forgot_password = 2131362163;

    public static int fragment_container = 2131362164;

    public static int get_verification_code_btn = 2131362170;

    public static int get_verification_code_text = 2131362171;

    public static int google_login = 2131362176;

    public static int home_content_container = 2131362190;

    public static int icon_box = 2131362194;

    public static int icon_device = 2131362195;

    public static int icon_discovery = 2131362196;

    public static int icon_profile = 2131362198;

    public static int icon_wrap = 2131362199;

    public static int image_list = 2131362204;

    public static int image_recycler_view = 2131362205;

    public static int image_view = 2131362206;

    public static int indicator_layout = 2131362214;

    public static int item_shutdown = 2131362221;

    public static int iv_bg = 2131362225;

    public static int iv_camera = 2131362226;

    public static int iv_change = 2131362227;

    public static int iv_control_device_visual = 2131362228;

    public static int iv_icon = 2131362229;

    public static int iv_icon_active = 2131362230;

    public static int iv_icon_default = 2131362231;

    public static int iv_left = 2131362232;

    public static int iv_loading_arc = 2131362233;

    public static int iv_logo = 2131362234;

    public static int iv_menu_more = 2131362235;

    public static int iv_qrcode = 2131362236;

    public static int iv_right = 2131362237;

    public static int iv_wine_image = 2131362238;

    public static int layout_steps = 2131362243;

    public static int line_switch_container = 2131362250;

    public static int linearLayout = 2131362252;

    public static int linearLayout8 = 2131362253;

    public static int ll_cancel = 2131362256;

    public static int ll_content = 2131362257;

    public static int ll_header = 2131362258;

    public static int ll_left = 2131362259;

    public static int ll_loading = 2131362260;

    public static int ll_more = 2131362261;

    public static int ll_name = 2131362262;

    public static int ll_search_add_device = 2131362263;

    public static int ll_toast = 2131362264;

    public static int ll_wine_actions = 2131362266;

    public static int ll_wine_content = 2131362267;

    public static int loading_c = 2131362268;

    public static int loading_f = 2131362269;

    public static int loading_overlay = 2131362270;

    public static int login_btn = 2131362271;

    public static int mask_view = 2131362274;

    public static int menu_container = 2131362301;

    public static int menu_device_manage = 2131362302;

    public static int menu_email = 2131362303;

    public static int menu_family = 2131362304;

    public static int menu_feedback = 2131362305;

    public static int menu_mobile = 2131362306;

    public static int menu_other_container = 2131362307;

    public static int menu_wechat = 2131362308;

    public static int message = 2131362309;

    public static int mobile_input = 2131362312;

    public static int navBar = 2131362344;

    public static int nav_view = 2131362345;

    public static int next_btn = 2131362356;

    public static int offline_mask = 2131362367;

    public static int original_btn = 2131362385;

    public static int original_check_icon = 2131362386;

    public static int original_text = 2131362387;

    public static int pag_overlay = 2131362392;

    public static int password_input = 2131362398;

    public static int password_input_layout = 2131362399;

    public static int pb_loading = 2131362403;

    public static int pb_loading1 = 2131362404;

    public static int photo_view = 2131362407;

    public static int preview_btn = 2131362413;

    public static int privacy_policy_btn = 2131362414;

    public static int register_btn = 2131362420;

    public static int reply_content = 2131362421;

    public static int reply_layout = 2131362422;

    public static int reply_time = 2131362423;

    public static int ring1 = 2131362430;

    public static int ring2 = 2131362431;

    public static int ring3 = 2131362432;

    public static int rl_root = 2131362433;

    public static int root = 2131362434;

    public static int row_switch_container = 2131362439;

    public static int scanContainer = 2131362444;

    public static int scrollView2 = 2131362467;

    public static int scrollView3 = 2131362468;

    public static int search_header = 2131362476;

    public static int seek_bar_view = 2131362481;

    public static int seekbar_container = 2131362482;

    public static int select_index = 2131362484;

    public static int setting_content = 2131362487;

    public static int sheet_item = 2131362490;

    public static int slider_view = 2131362499;

    public static int submit_btn = 2131362538;

    public static int swipe_refresh = 2131362542;

    public static int swiper_image_view = 2131362543;

    public static int switch_view = 2131362544;

    public static int tab_device = 2131362546;

    public static int tab_discovery = 2131362547;

    public static int tab_profile = 2131362548;

    public static int temp_item_1 = 2131362562;

    public static int temp_item_2 = 2131362563;

    public static int temp_item_3 = 2131362564;

    public static int text_device = 2131362572;

    public static int text_discovery = 2131362573;

    public static int text_profile = 2131362577;

    public static int tips = 2131362586;

    public static int title = 2131362587;

    public static int title_text = 2131362592;

    public static int top_bar = 2131362596;

    public static int top_bar_container = 2131362597;

    public static int top_list_bar_container = 2131362598;

    public static int tv_camera = 2131362611;

    public static int tv_cancel = 2131362612;

    public static int tv_confirm = 2131362613;

    public static int tv_control_device_name = 2131362614;

    public static int tv_detail_temp_label_1 = 2131362615;

    public static int tv_detail_temp_label_2 = 2131362616;

    public static int tv_detail_temp_label_3 = 2131362617;

    public static int tv_detail_temp_value_1 = 2131362618;

    public static int tv_detail_temp_value_2 = 2131362619;

    public static int tv_detail_temp_value_3 = 2131362620;

    public static int tv_error = 2131362621;

    public static int tv_id = 2131362622;

    public static int tv_indicator = 2131362623;

    public static int tv_label = 2131362624;

    public static int tv_left = 2131362625;

    public static int tv_max = 2131362626;

    public static int tv_message = 2131362627;

    public static int tv_min = 2131362628;

    public static int tv_name = 2131362629;

    public static int tv_offline_mask_desc = 2131362630;

    public static int tv_offline_mask_title = 2131362631;

    public static int tv_power_label = 2131362632;

    public static int tv_right = 2131362633;

    public static int tv_step_1 = 2131362634;

    public static int tv_step_2 = 2131362635;

    public static int tv_step_3 = 2131362636;

    public static int tv_temp_label_1 = 2131362637;

    public static int tv_temp_label_2 = 2131362638;

    public static int tv_temp_label_3 = 2131362639;

    public static int tv_temp_value_1 = 2131362640;

    public static int tv_temp_value_2 = 2131362641;

    public static int tv_temp_value_3 = 2131362642;

    public static int tv_title = 2131362643;

    public static int tv_wine_temp_left = 2131362644;

    public static int unbind_btn = 2131362645;

    public static int upgrade_button = 2131362650;

    public static int upgrade_dialog_cancel = 2131362651;

    public static int upgrade_dialog_confirm = 2131362652;

    public static int upgrade_dialog_message = 2131362653;

    public static int upgrade_dialog_title = 2131362654;

    public static int upgrade_dialog_version = 2131362655;

    public static int upgrade_progress = 2131362656;

    public static int upgrade_progress_text = 2131362657;

    public static int upgrade_summary = 2131362658;

    public static int upgrade_version = 2131362659;

    public static int use_verification_code_btn = 2131362661;

    public static int use_verification_code_text = 2131362662;

    public static int userAvatar = 2131362663;

    public static int user_agreement_btn = 2131362664;

    public static int user_avatar = 2131362665;

    public static int user_email = 2131362666;

    public static int user_image = 2131362667;

    public static int user_info_layout = 2131362668;

    public static int user_name = 2131362669;

    public static int user_uid = 2131362670;

    public static int verification_code_input = 2131362671;

    public static int verification_code_input_layout = 2131362672;

    public static int view = 2131362675;

    public static int view_pager = 2131362677;

    public static int web_content = 2131362686;

    public static int web_view = 2131362687;

    public static int wechat_login = 2131362688;

    public static int wine_container = 2131362691;

    private id() {}
  }

  public static final class layout {
    public static int activity_account = 2131558428;

    public static int activity_avatar_crop = 2131558429;

    public static int activity_bind_email = 2131558430;

    public static int activity_bind_mobile = 2131558431;

    public static int activity_bind_mobile_or_email = 2131558432;

    public static int activity_cms = 2131558433;

    public static int activity_device_add = 2131558434;

    public static int activity_device_manage = 2131558435;

    public static int activity_device_modify = 2131558436;

    public static int activity_family = 2131558437;

    public static int activity_feedback = 2131558438;

    public static int activity_forgot_password = 2131558439;

    public static int activity_image_picker = 2131558440;

    public static int activity_image_viewer = 2131558441;

    public static int activity_login = 2131558442;

    public static int activity_main = 2131558443;

    public static int activity_register = 2131558444;

    public static int activity_reset_password = 2131558445;

    public static int activity_scan = 2131558446;

    public static int activity_splash = 2131558447;

    public static int activity_unbind_email = 2131558448;

    public static int activity_unbind_mobile = 2131558449;

    public static int activity_upgrade = 2131558450;

    public static int activity_web = 2131558451;

    public static int component_nav_bar = 2131558452;

    public static int dialog_action_sheet = 2131558469;

    public static int dialog_common = 2131558470;

    public static int dialog_device_setting = 2131558471;

    public static int dialog_input = 2131558472;

    public static int dialog_loading = 2131558473;

    public static int dialog_provision_progress = 2131558474;

    public static int dialog_qrcode = 2131558475;

    public static int dialog_toast = 2131558476;

    public static int dialog_upgrade = 2131558477;

    public static int dialog_wifi = 2131558478;

    public static int fragment_device = 2131558489;

    public static int fragment_home = 2131558490;

    public static int fragment_mine = 2131558491;

    public static int item_action_sheet = 2131558494;

    public static int item_album_dropdown = 2131558495;

    public static int item_device = 2131558496;

    public static int item_device_demo = 2131558497;

    public static int item_device_line_switch = 2131558498;

    public static int item_device_manage = 2131558499;

    public static int item_device_menu = 2131558500;

    public static int item_device_row_switch = 2131558501;

    public static int item_device_search = 2131558502;

    public static int item_device_seekbar = 2131558503;

    public static int item_device_unit_line = 2131558504;

    public static int item_device_wine = 2131558505;

    public static int item_family_member = 2131558506;

    public static int item_feedback_image = 2131558507;

    public static int item_feedback_image_add = 2131558508;

    public static int item_feedback_record = 2131558509;

    public static int item_feedback_record_image = 2131558510;

    public static int item_image_viewer = 2131558511;

    public static int item_mine_menu = 2131558512;

    public static int item_picker_image = 2131558513;

    public static int item_swiper = 2131558514;

    public static int view_seek_bar = 2131558594;

    private layout() {}
  }

  public static final class mipmap {
    public static int avatar = 2131689472;

    public static int bubble_bg = 2131689473;

    public static int device_add_bg1 = 2131689474;

    public static int device_add_bg2 = 2131689475;

    public static int device_add_ring = 2131689476;

    public static int empty = 2131689477;

    public static int fid_5_act_0 = 2131689478;

    public static int fid_5_act_0_a = 2131689479;

    public static int ic_launcher = 2131689480;

    public static int icon_fb = 2131689481;

    public static int icon_gg = 2131689482;

    public static int icon_shutdown = 2131689483;

    public static int icon_wx = 2131689484;

    public static int logo = 2131689485;

    public static int menu_i1 = 2131689486;

    public static int menu_i10 = 2131689487;

    public static int menu_i10_a = 2131689488;

    public static int menu_i11 = 2131689489;

    public static int menu_i11_a = 2131689490;

    public static int menu_i12 = 2131689491;

    public static int menu_i12_a = 2131689492;

    public static int menu_i13 = 2131689493;

    public static int menu_i13_a = 2131689494;

    public static int menu_i14 = 2131689495;

    public static int menu_i14_a = 2131689496;

    public static int menu_i15 = 2131689497;

    public static int menu_i15_a = 2131689498;

    public static int menu_i16 = 2131689499;

    public static int menu_i16_a = 2131689500;

    public static int menu_i1_a = 2131689501;

    public static int menu_i2 = 2131689502;

    public static int menu_i2_a = 2131689503;

    public static int menu_i3 = 2131689504;

    public static int menu_i3_a = 2131689505;

    public static int menu_i4 = 2131689506;

    public static int menu_i4_a = 2131689507;

    public static int menu_i5 = 2131689508;

    public static int menu_i5_a = 2131689509;

    public static int menu_i6 = 2131689510;

    public static int menu_i6_a = 2131689511;

    public static int menu_i7 = 2131689512;

    public static int menu_i7_a = 2131689513;

    public static int menu_i8 = 2131689514;

    public static int menu_i8_a = 2131689515;

    public static int menu_i9 = 2131689516;

    public static int menu_i9_a = 2131689517;

    public static int page_bg = 2131689518;

    public static int product1 = 2131689519;

    private mipmap() {}
  }

  public static final class raw {
    public static int client = 2131820544;

    public static int client1 = 2131820545;

    public static int def_public_key = 2131820546;

    private raw() {}
  }

  public static final class string {
    public static int add = 2131886107;

    public static int added_inbound = 2131886108;

    public static int added_outbound = 2131886109;

    public static int app_name = 2131886111;

    public static int cancel = 2131886126;

    public static int delete = 2131886135;

    public static int delete_or_not = 2131886136;

    public static int delete_successfully = 2131886137;

    public static int detail = 2131886138;

    public static int do_you_want_to_deactivate_your_account = 2131886141;

    public static int done = 2131886142;

    public static int got_it = 2131886203;

    public static int historic_inbound_records = 2131886205;

    public static int historic_outbound_records = 2131886206;

    public static int inbound = 2131886209;

    public static int inbound_no = 2131886210;

    public static int inbound_process_complete = 2131886211;

    public static int inbound_record = 2131886212;

    public static int loading = 2131886215;

    public static int login_successfully = 2131886216;

    public static int no_data = 2131886376;

    public static int outbound = 2131886378;

    public static int outbound_no = 2131886379;

    public static int outbound_process_complete = 2131886380;

    public static int outbound_record = 2131886381;

    public static int password = 2131886382;

    public static int press_exit_program_again = 2131886390;

    public static int save = 2131886393;

    public static int scan_album = 2131886394;

    public static int scan_flashlight = 2131886395;

    public static int server_exception = 2131886413;

    public static int sign_in = 2131886416;

    public static int sure = 2131886441;

    public static int tips = 2131886445;

    public static int to_choose_operation = 2131886446;

    public static int username = 2131886449;

    private string() {}
  }

  public static final class style {
    public static int ActionSheetDialogAnimation = 2131951616;

    public static int AppTheme = 2131951628;

    public static int DialogAnimCenter = 2131951909;

    public static int DialogLoadingTheme = 2131951910;

    public static int DialogNoParentTheme = 2131951911;

    public static int DialogSheetTheme = 2131951912;

    public static int DialogTheme = 2131951913;

    public static int NoCapsButton = 2131951971;

    private style() {}
  }

  public static final class styleable {
    public static int[] BlurTabBar = {
      2130968655, 2130968656, 2130968703, 2130968927
    };

    public static int BlurTabBar_backgroundAlpha = 0;

    public static int BlurTabBar_backgroundColor = 1;

    public static int BlurTabBar_blurRadius = 2;

    public static int BlurTabBar_cornerRadius = 3;

    public static int[] ButtonView = {
      2130968656, 2130969012, 2130969538
    };

    public static int ButtonView_backgroundColor = 0;

    public static int ButtonView_enabled = 1;

    public static int ButtonView_radius = 2;

    public static int[] EmptyView = {
      2130969148, 2130969329, 2130969892
    };

    public static int EmptyView_icon = 0;

    public static int EmptyView_loading = 1;

    public static int EmptyView_tips = 2;

    public static int[] NavBarView = {
      2130969305, 2130969306, 2130969459, 2130969460, 2130969461,
          2130969462, 2130969463, 2130969464, 2130969465, 2130969556,
          2130969615, 2130969621
    };

    public static int NavBarView_leftIcon = 0;

    public static int NavBarView_leftIconColor = 1;

    public static int NavBarView_navBackground = 2;

    public static int NavBarView_navColor = 3;

    public static int NavBarView_navRightColor = 4;

    public static int NavBarView_navRightText = 5;

    public static int NavBarView_navSubTitle = 6;

    public static int NavBarView_navTitle = 7;

    public static int NavBarView_navTitleColor = 8;

    public static int NavBarView_rightIcon = 9;

    public static int NavBarView_showBack = 10;

    public static int NavBarView_showLeftText = 11;

    private styleable() {}
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int file_paths = 2132082690;

    private xml() {}
  }
}
