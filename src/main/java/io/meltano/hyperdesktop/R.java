package io.meltano.hyperdesktop;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_tile_monitor = 0x7f030000;
        public static int ic_tile_touchpad = 0x7f030001;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int section_monitor = 0x7f040045;
        public static int section_keyboard = 0x7f040044;
        public static int section_phone = 0x7f040046;
        public static int section_dock = 0x7f040043;
        public static int section_updates = 0x7f040047;
        public static int section_diag = 0x7f040042;
        public static int status_active = 0x7f04004a;
        public static int status_inactive = 0x7f04004b;
        public static int status_unavailable = 0x7f04004c;
        public static int xposed_desc = 0x7f040063;
        public static int dim_max_title = 0x7f04001c;
        public static int dim_max_summary = 0x7f04001b;
        public static int resolution_title = 0x7f040041;
        public static int resolution_summary = 0x7f040040;
        public static int refresh_title = 0x7f04003e;
        public static int refresh_summary = 0x7f04003d;
        public static int auto_dim_title = 0x7f040002;
        public static int auto_dim_summary = 0x7f040001;
        public static int fit_status_bar_title = 0x7f040024;
        public static int fit_status_bar_summary = 0x7f040023;
        public static int density_title = 0x7f04000b;
        public static int density_summary = 0x7f04000a;
        public static int auto_launch_title = 0x7f040004;
        public static int auto_launch_summary = 0x7f040003;
        public static int block_stock_home_title = 0x7f040006;
        public static int block_stock_home_summary = 0x7f040005;
        public static int launcher_pkg_title = 0x7f04002c;
        public static int launcher_pkg_summary = 0x7f04002b;
        public static int manage_a11y_title = 0x7f04002e;
        public static int manage_a11y_summary = 0x7f04002d;
        public static int switcher_title = 0x7f04004e;
        public static int switcher_summary = 0x7f04004d;
        public static int tiles_hint = 0x7f040058;
        public static int shortcuts_title = 0x7f040049;
        public static int shortcuts_list = 0x7f040048;
        public static int master_title = 0x7f040031;
        public static int master_summary = 0x7f040030;
        public static int master_off_note = 0x7f04002f;
        public static int field_apply = 0x7f040020;
        public static int field_cleared = 0x7f040021;
        public static int field_saved = 0x7f040022;
        public static int resolution_invalid = 0x7f04003f;
        public static int refresh_invalid = 0x7f04003c;
        public static int density_invalid = 0x7f040009;
        public static int choose_leave = 0x7f040007;
        public static int choose_native = 0x7f040008;
        public static int updates_latest = 0x7f040062;
        public static int updates_available = 0x7f04005f;
        public static int updates_error = 0x7f040061;
        public static int updates_checking = 0x7f040060;
        public static int phone_off_title = 0x7f04003b;
        public static int phone_off_summary = 0x7f04003a;
        public static int phone_keyboard_title = 0x7f040039;
        public static int phone_keyboard_summary = 0x7f040038;
        public static int touchpad_title = 0x7f04005e;
        public static int touchpad_summary = 0x7f04005d;
        public static int touchpad_sens_title = 0x7f04005c;
        public static int touchpad_sens_summary = 0x7f04005b;
        public static int touchpad_back_title = 0x7f04005a;
        public static int touchpad_back_summary = 0x7f040059;
        public static int keep_awake_title = 0x7f04002a;
        public static int keep_awake_summary = 0x7f040029;
        public static int extra_apps_title = 0x7f04001f;
        public static int extra_apps_summary = 0x7f04001e;
        public static int extra_apps_hint = 0x7f04001d;
        public static int modes_hint = 0x7f040032;
        public static int monitor_nits_title = 0x7f040035;
        public static int monitor_nits_summary = 0x7f040034;
        public static int monitor_nits_invalid = 0x7f040033;
        public static int diag_report_title = 0x7f040019;
        public static int diag_report_button = 0x7f040018;
        public static int diag_checking = 0x7f04000c;
        public static int diag_collecting = 0x7f04000d;
        public static int diag_copy = 0x7f040010;
        public static int diag_share = 0x7f04001a;
        public static int diag_issue = 0x7f040012;
        public static int diag_copied = 0x7f04000e;
        public static int diag_copied_issue = 0x7f04000f;
        public static int diag_note = 0x7f040015;
        public static int diag_ok = 0x7f040016;
        public static int diag_disabled = 0x7f040011;
        public static int diag_missing = 0x7f040013;
        public static int diag_reboot = 0x7f040017;
        public static int diag_no_answer = 0x7f040014;
        public static int ime_warning = 0x7f040025;
        public static int ime_warning_button = 0x7f040026;
        public static int ime_warning_done = 0x7f040027;
        public static int ime_warning_failed = 0x7f040028;
        public static int old_package_warning = 0x7f040037;
        public static int old_package_button = 0x7f040036;
        public static int tile_computer = 0x7f04004f;
        public static int tile_monitor = 0x7f040052;
        public static int tile_off = 0x7f040055;
        public static int tile_on = 0x7f040056;
        public static int tile_touchpad = 0x7f040057;
        public static int tile_mirroring = 0x7f040051;
        public static int tile_no_monitor = 0x7f040053;
        public static int tile_not_active = 0x7f040054;
        public static int tile_disabled = 0x7f040050;

        private string() {}
    }

    public static final class array {
        public static int xposed_scope = 0x7f020000;

        private array() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {}
    }
}
