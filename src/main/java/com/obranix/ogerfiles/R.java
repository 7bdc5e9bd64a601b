package com.obranix.ogerfiles;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 0x7f04000b;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 0x7f060058;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {

        private string() {}

        public static int about = 0x7f0d0000;
        public static int about_core_licenses = 0x7f0d0001;
        public static int about_gpl = 0x7f0d0002;
        public static int about_source = 0x7f0d0003;
        public static int app_name = 0x7f0d0007;
        public static int back = 0x7f0d0008;
        public static int cancel = 0x7f0d0010;
        public static int category = 0x7f0d0011;
        public static int controls_binding = 0x7f0d0014;
        public static int controls_content_description = 0x7f0d0015;
        public static int controls_controller = 0x7f0d0016;
        public static int controls_done = 0x7f0d0017;
        public static int controls_edit_hint = 0x7f0d0018;
        public static int controls_edit_layout = 0x7f0d0019;
        public static int controls_edit_pending = 0x7f0d001a;
        public static int controls_editing = 0x7f0d001b;
        public static int controls_haptic_strength = 0x7f0d001c;
        public static int controls_haptics = 0x7f0d001d;
        public static int controls_hide_touch = 0x7f0d001e;
        public static int controls_highlight = 0x7f0d001f;
        public static int controls_highlight_fill = 0x7f0d0020;
        public static int controls_highlight_none = 0x7f0d0021;
        public static int controls_highlight_outline = 0x7f0d0022;
        public static int controls_hold = 0x7f0d0023;
        public static int controls_labels = 0x7f0d0024;
        public static int controls_menu_title = 0x7f0d0025;
        public static int controls_no_skins = 0x7f0d0026;
        public static int controls_opacity = 0x7f0d0027;
        public static int controls_override = 0x7f0d0028;
        public static int controls_press_button = 0x7f0d0029;
        public static int controls_reset = 0x7f0d002a;
        public static int controls_reset_all = 0x7f0d002b;
        public static int controls_reset_all_message = 0x7f0d002c;
        public static int controls_reset_all_title = 0x7f0d002d;
        public static int controls_reset_confirm = 0x7f0d002e;
        public static int controls_reset_controller = 0x7f0d002f;
        public static int controls_reset_controller_message = 0x7f0d0030;
        public static int controls_reset_message = 0x7f0d0031;
        public static int controls_reset_shared_message = 0x7f0d0032;
        public static int controls_reset_system = 0x7f0d0033;
        public static int controls_reset_system_message = 0x7f0d0034;
        public static int controls_reset_title = 0x7f0d0035;
        public static int controls_settings = 0x7f0d0036;
        public static int controls_show_touch = 0x7f0d0037;
        public static int controls_show_with_controller = 0x7f0d0038;
        public static int controls_size = 0x7f0d0039;
        public static int controls_theme = 0x7f0d003a;
        public static int controls_tint = 0x7f0d003b;
        public static int controls_turbo = 0x7f0d003c;
        public static int controls_turbo_rate = 0x7f0d003d;
        public static int controls_unbound = 0x7f0d003e;
        public static int copy_link = 0x7f0d003f;
        public static int delete = 0x7f0d0042;
        public static int delete_confirm = 0x7f0d0043;
        public static int delete_file = 0x7f0d0044;
        public static int detail_hidden = 0x7f0d0045;
        public static int detail_id = 0x7f0d0046;
        public static int detail_kind = 0x7f0d0047;
        public static int detail_modified = 0x7f0d0048;
        public static int detail_size = 0x7f0d0049;
        public static int detail_type = 0x7f0d004a;
        public static int detail_visibility = 0x7f0d004b;
        public static int details = 0x7f0d004c;
        public static int download = 0x7f0d004d;
        public static int edit_details = 0x7f0d004f;
        public static int filename = 0x7f0d0084;
        public static int games_category_all = 0x7f0d0085;
        public static int games_close = 0x7f0d0086;
        public static int games_conflict_body = 0x7f0d0087;
        public static int games_conflict_cloud = 0x7f0d0088;
        public static int games_conflict_device = 0x7f0d0089;
        public static int games_conflict_title = 0x7f0d008a;
        public static int games_core_missing = 0x7f0d008b;
        public static int games_empty = 0x7f0d008c;
        public static int games_empty_filter = 0x7f0d008d;
        public static int games_empty_search = 0x7f0d008e;
        public static int games_kept_device = 0x7f0d008f;
        public static int games_load_failed = 0x7f0d0090;
        public static int games_load_failed_code = 0x7f0d0091;
        public static int games_loaded_cloud = 0x7f0d0092;
        public static int games_members_only = 0x7f0d0093;
        public static int games_members_only_body = 0x7f0d0094;
        public static int games_mobile_friendly_only = 0x7f0d0095;
        public static int games_native_soon = 0x7f0d0096;
        public static int games_no_battery = 0x7f0d0097;
        public static int games_ok = 0x7f0d0098;
        public static int games_placeholder = 0x7f0d0099;
        public static int games_play_natively = 0x7f0d009a;
        public static int games_resumed_state = 0x7f0d009b;
        public static int games_retry = 0x7f0d009c;
        public static int games_save_current = 0x7f0d009d;
        public static int games_save_loaded = 0x7f0d009e;
        public static int games_save_loaded_newer = 0x7f0d009f;
        public static int games_save_offline = 0x7f0d00a0;
        public static int games_save_offline_local = 0x7f0d00a1;
        public static int games_save_offline_retry = 0x7f0d00a2;
        public static int games_saved_cloud = 0x7f0d00a3;
        public static int games_saved_device = 0x7f0d00a4;
        public static int games_search = 0x7f0d00a5;
        public static int games_show_all = 0x7f0d00a6;
        public static int games_signing_in = 0x7f0d00a7;
        public static int games_try_again = 0x7f0d00a8;
        public static int hide_hidden_files = 0x7f0d00a9;
        public static int items_shown = 0x7f0d00ac;
        public static int kind_audio = 0x7f0d00ad;
        public static int kind_file = 0x7f0d00ae;
        public static int kind_folder = 0x7f0d00af;
        public static int kind_image = 0x7f0d00b0;
        public static int kind_pdf = 0x7f0d00b1;
        public static int kind_text = 0x7f0d00b2;
        public static int kind_video = 0x7f0d00b3;
        public static int library_error = 0x7f0d00b4;
        public static int login_error_empty_token = 0x7f0d00b5;
        public static int login_error_generic = 0x7f0d00b6;
        public static int login_error_https = 0x7f0d00b7;
        public static int login_error_missing = 0x7f0d00b8;
        public static int login_error_network = 0x7f0d00b9;
        public static int login_error_rate = 0x7f0d00ba;
        public static int login_error_rejected = 0x7f0d00bb;
        public static int login_error_server = 0x7f0d00bc;
        public static int login_password = 0x7f0d00bd;
        public static int login_server = 0x7f0d00be;
        public static int login_server_footer = 0x7f0d00bf;
        public static int login_submit = 0x7f0d00c0;
        public static int login_subtitle = 0x7f0d00c1;
        public static int login_title = 0x7f0d00c2;
        public static int login_username = 0x7f0d00c3;
        public static int logout = 0x7f0d00c4;
        public static int logout_confirm = 0x7f0d00c5;
        public static int more_theme = 0x7f0d0108;
        public static int no_files = 0x7f0d010a;
        public static int no_matches = 0x7f0d010b;
        public static int ogerfiles_placeholder = 0x7f0d010d;
        public static int open = 0x7f0d010e;
        public static int open_with = 0x7f0d010f;
        public static int play = 0x7f0d0110;
        public static int prepare_share = 0x7f0d0111;
        public static int recents_error = 0x7f0d0114;
        public static int recents_limit = 0x7f0d0115;
        public static int recents_placeholder = 0x7f0d0116;
        public static int refresh = 0x7f0d0117;
        public static int retry = 0x7f0d0118;
        public static int save = 0x7f0d0119;
        public static int search = 0x7f0d011a;
        public static int search_files = 0x7f0d011b;
        public static int share = 0x7f0d011d;
        public static int show_hidden_files = 0x7f0d011e;
        public static int show_unlisted = 0x7f0d011f;
        public static int sort = 0x7f0d0121;
        public static int sort_ascending = 0x7f0d0122;
        public static int sort_descending = 0x7f0d0123;
        public static int sort_kind = 0x7f0d0124;
        public static int sort_modified = 0x7f0d0125;
        public static int sort_name = 0x7f0d0126;
        public static int sort_size = 0x7f0d0127;
        public static int tab_games = 0x7f0d012e;
        public static int tab_more = 0x7f0d012f;
        public static int tab_ogerfiles = 0x7f0d0130;
        public static int tab_recents = 0x7f0d0131;
        public static int tags = 0x7f0d0132;
        public static int text_too_large = 0x7f0d0134;
        public static int theme_dark = 0x7f0d0135;
        public static int theme_light = 0x7f0d0136;
        public static int theme_system = 0x7f0d0137;
        public static int transfer_channel = 0x7f0d013a;
        public static int transfer_downloading = 0x7f0d013b;
        public static int transfer_failed = 0x7f0d013c;
        public static int transfer_uploading = 0x7f0d013d;
        public static int untitled = 0x7f0d013e;
        public static int upload = 0x7f0d013f;
        public static int upload_as_hidden = 0x7f0d0140;
        public static int upload_as_visible = 0x7f0d0141;
        public static int upload_file = 0x7f0d0142;
        public static int upload_photo = 0x7f0d0143;
        public static int uploaded_by = 0x7f0d0144;
        public static int viewer_failed = 0x7f0d0145;
        public static int viewer_unsupported = 0x7f0d0146;
        public static int yes = 0x7f0d0147;
    }

    public static final class style {

        private style() {}

        public static int Theme_OgerFiles = 0x7f0e0029;
        public static int Theme_OgerFiles_Player = 0x7f0e002a;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int network_security_config = 0x7f100003;
    }
}
