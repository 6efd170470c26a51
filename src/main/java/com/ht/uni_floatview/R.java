package com.ht.uni_floatview;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int float_br_background = 2131165410;
        public static int float_playback_warning_background = 2131165411;
        public static int float_small_br_background = 2131165412;

        public static int float_small_tr_background = 2131165413;

        public static int float_tr_background = 2131165414;

        public static int float_view_background = 2131165415;

        public static int ic_launcher_background = 2131165431;
    }

    public static final class id {

        private id() {
        }

        public static int buttonBigger = 2131230868;
        public static int buttonChangeMode = 2131230869;

        public static int buttonClose = 2131230870;

        public static int chronometer = 2131230905;
        public static int imgChangeMode = 2131231157;

        public static int ivIconApp = 2131231202;
        public static int ivWarningIcon = 2131231208;
        public static int lineV = 2131231235;
        public static int llFloating = 2131231239;
        public static int llFloatingTop = 2131231240;
        public static int llWarningContent = 2131231241;
        public static int rlBigger = 2131231472;
        public static int rlChangeMode = 2131231473;
        public static int rlContentView = 2131231475;
        public static int rlExit = 2131231476;
        public static int rlFloatSmallView = 2131231477;
        public static int rlPlaybackWarning = 2131231482;
        public static int rlSettingView = 2131231484;

        public static int setButton = 2131231526;

        public static int svContent = 2131231607;

        public static int svDoubleBottomContent = 2131231608;

        public static int svDoubleTopContent = 2131231609;
        public static int tvContent = 2131231684;
        public static int tvDoubleBottomContent = 2131231685;
        public static int tvDoubleTopContent = 2131231686;
        public static int tvWarningCountdown = 2131231696;
        public static int tvWarningDesc = 2131231697;
        public static int tvWarningTitle = 2131231698;
    }

    public static final class layout {
        private layout() {
        }

        public static int layout_float = 2131427437;
        public static int layout_float_playback_warning = 2131427438;
        public static int layout_float_small = 2131427439;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_float_bigger = 2131623953;
        public static int ic_float_close = 2131623954;
        public static int ic_float_exit = 2131623955;
        public static int ic_float_pause = 2131623956;
        public static int ic_float_play = 2131623957;
        public static int icon_float_after = 2131623984;
        public static int icon_float_bigger = 2131623985;
        public static int icon_float_cancel = 2131623986;
        public static int icon_float_double = 2131623987;
        public static int icon_float_normal = 2131623988;
        public static int icon_float_open = 2131623989;
        public static int icon_wx_app = 2131624002;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2132017152;
    }
}
