package com.alridex.mostwanted;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
        public static int ic_mods = 0x7f040001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_art = 0x7f010000;
        public static int ic_mods_foreground = 0x7f010001;
        public static int mods_ic_chevron = 0x7f010002;
        public static int mods_ic_delete = 0x7f010003;
        public static int mods_ic_file = 0x7f010004;
        public static int mods_ic_open = 0x7f010005;
        public static int mods_ic_play = 0x7f010006;
    }

    public static final class layout {
        private layout() {}
        public static int menu_social = 0x7f030000;
    }

    public static final class id {
        private id() {}
        public static int btn_donate = 0x7f020000;
        public static int btn_github = 0x7f020001;
        public static int btn_youtube = 0x7f020002;
    }

    public static final class string {
        private string() {}

        public static int allow_access = 0x7f050000;
        public static int app_name = 0x7f050001;
        public static int checking_updates = 0x7f050002;
        public static int choose_iso = 0x7f050003;
        public static int close = 0x7f050004;
        public static int copy_failed = 0x7f050005;
        public static int copy_stopped = 0x7f050006;
        public static int credits = 0x7f050007;
        public static int donate = 0x7f050008;
        public static int donate_url = 0x7f050009;
        public static int download = 0x7f05000a;
        public static int game_files = 0x7f05000b;
        public static int game_files_text = 0x7f05000c;
        public static int game_imported = 0x7f05000d;
        public static int game_imported_text = 0x7f05000e;
        public static int github = 0x7f05000f;
        public static int github_url = 0x7f050010;
        public static int import_failed = 0x7f050011;
        public static int import_game = 0x7f050012;
        public static int import_progress = 0x7f050013;
        public static int import_starting = 0x7f050014;
        public static int importing = 0x7f050015;
        public static int later = 0x7f050016;
        public static int latest_version = 0x7f050017;
        public static int mods_bad_archive = 0x7f050018;
        public static int mods_confirm = 0x7f050019;
        public static int mods_converting = 0x7f05001a;
        public static int mods_credit_cars = 0x7f05001b;
        public static int mods_done = 0x7f05001c;
        public static int mods_done_addon = 0x7f05001d;
        public static int mods_done_pack = 0x7f05001e;
        public static int mods_error = 0x7f05001f;
        public static int mods_failed = 0x7f050020;
        public static int mods_from_file = 0x7f050021;
        public static int mods_from_file_sub = 0x7f050022;
        public static int mods_game_closes = 0x7f050023;
        public static int mods_how = 0x7f050024;
        public static int mods_install = 0x7f050025;
        public static int mods_language = 0x7f050026;
        public static int mods_later = 0x7f050027;
        public static int mods_manage = 0x7f050028;
        public static int mods_name_long = 0x7f050029;
        public static int mods_need_access = 0x7f05002a;
        public static int mods_next = 0x7f05002b;
        public static int mods_no_browser = 0x7f05002c;
        public static int mods_no_car = 0x7f05002d;
        public static int mods_no_game = 0x7f05002e;
        public static int mods_no_picker = 0x7f05002f;
        public static int mods_none = 0x7f050030;
        public static int mods_only_mw_cars = 0x7f050031;
        public static int mods_open_site = 0x7f050032;
        public static int mods_open_site2 = 0x7f050033;
        public static int mods_open_site_sub = 0x7f050034;
        public static int mods_pack_failed = 0x7f050035;
        public static int mods_play = 0x7f050036;
        public static int mods_reading = 0x7f050037;
        public static int mods_reading_files = 0x7f050038;
        public static int mods_remove = 0x7f050039;
        public static int mods_remove_all = 0x7f05003a;
        public static int mods_remove_many_text = 0x7f05003b;
        public static int mods_remove_pack_text = 0x7f05003c;
        public static int mods_remove_selected = 0x7f05003d;
        public static int mods_remove_text = 0x7f05003e;
        public static int mods_res_huge = 0x7f05003f;
        public static int mods_res_large = 0x7f050040;
        public static int mods_res_recommended = 0x7f050041;
        public static int mods_res_small = 0x7f050042;
        public static int mods_res_title = 0x7f050043;
        public static int mods_select = 0x7f050044;
        public static int mods_select_all = 0x7f050045;
        public static int mods_selected = 0x7f050046;
        public static int mods_steps = 0x7f050047;
        public static int mods_subtitle = 0x7f050048;
        public static int mods_texture_pack = 0x7f050049;
        public static int mods_title = 0x7f05004a;
        public static int mods_too_big = 0x7f05004b;
        public static int mods_unsupported = 0x7f05004c;
        public static int mods_update = 0x7f05004d;
        public static int mods_update_text = 0x7f05004e;
        public static int mods_update_title = 0x7f05004f;
        public static int mods_version = 0x7f050050;
        public static int no_file_picker = 0x7f050051;
        public static int no_update = 0x7f050052;
        public static int not_enough_space = 0x7f050053;
        public static int not_in_place = 0x7f050054;
        public static int not_xbox_image = 0x7f050055;
        public static int port_credit = 0x7f050056;
        public static int skip_version = 0x7f050057;
        public static int space_needed = 0x7f050058;
        public static int storage_access = 0x7f050059;
        public static int storage_all_files = 0x7f05005a;
        public static int storage_permission = 0x7f05005b;
        public static int storage_text = 0x7f05005c;
        public static int update_available = 0x7f05005d;
        public static int update_check_failed = 0x7f05005e;
        public static int update_install_over = 0x7f05005f;
        public static int update_installed = 0x7f050060;
        public static int update_is_available = 0x7f050061;
        public static int update_unreachable = 0x7f050062;
        public static int update_whats_new = 0x7f050063;
        public static int youtube = 0x7f050064;
        public static int youtube_url = 0x7f050065;
    }
}
