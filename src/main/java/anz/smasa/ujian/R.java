package anz.smasa.ujian;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int btn_exit = 0x7f0f0024;
        public static int btn_retry = 0x7f0f0025;
        public static int btn_settings = 0x7f0f0026;
        public static int btn_update_now = 0x7f0f0027;
        public static int default_server_url = 0x7f0f002c;
        public static int emulator_detected_msg = 0x7f0f002d;
        public static int emulator_detected_title = 0x7f0f002e;
        public static int floating_app_warning = 0x7f0f0034;
        public static int force_update_msg = 0x7f0f0035;
        public static int force_update_title = 0x7f0f0036;
        public static int proctor_pin_prompt = 0x7f0f00a3;
        public static int vpn_service_desc = 0x7f0f00ab;
        public static int vpn_service_title = 0x7f0f00ac;
        private string() {}
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int background = 0x7f05001f;
        public static int black = 0x7f050024;
        public static int card_bg = 0x7f05002d;
        public static int danger = 0x7f050032;
        public static int danger_dark = 0x7f050033;
        public static int primary = 0x7f0502f1;
        public static int primary_dark = 0x7f0502f2;
        public static int success = 0x7f050301;
        public static int text_primary = 0x7f050308;
        public static int text_secondary = 0x7f050309;
        public static int warning = 0x7f05030c;
        public static int white = 0x7f05030d;
        private color() {}
    }

    public static final class drawable {
        public static int bg_button_danger = 0x7f070079;
        public static int bg_button_primary = 0x7f07007a;
        public static int bg_button_secondary = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int activity_splash = 0x7f0b001e;
        public static int activity_update = 0x7f0b001f;
        public static int dialog_exit = 0x7f0b0030;
        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int AppTheme_FullScreen = 0x7f10000c;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class id {
        public static int btnCancelExit = 0x7f080062;
        public static int btnConfirmExit = 0x7f080063;
        public static int btnDismissCheatShield = 0x7f080064;
        public static int btnDownloadInstall = 0x7f080065;
        public static int btnProctorExit = 0x7f080066;
        public static int btnResetDefault = 0x7f080067;
        public static int btnRetry = 0x7f080068;
        public static int btnSaveSettings = 0x7f080069;
        public static int etDialogPin = 0x7f0800ba;
        public static int etProctorPin = 0x7f0800bb;
        public static int etServerUrl = 0x7f0800bc;
        public static int layoutCheatShield = 0x7f0800f1;
        public static int pbDownload = 0x7f080165;
        public static int progressBar = 0x7f08016c;
        public static int rootContainer = 0x7f080178;
        public static int swipeRefresh = 0x7f0801b8;
        public static int tvAppSubtitle = 0x7f0801e7;
        public static int tvAppTitle = 0x7f0801e8;
        public static int tvCheatMessage = 0x7f0801e9;
        public static int tvProgressText = 0x7f0801ea;
        public static int tvReleaseNotes = 0x7f0801eb;
        public static int tvServerConfig = 0x7f0801ec;
        public static int tvStatus = 0x7f0801ed;
        public static int tvVersionInfo = 0x7f0801ee;
        public static int webView = 0x7f0801fd;
        private id() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
        private xml() {}
    }

}
