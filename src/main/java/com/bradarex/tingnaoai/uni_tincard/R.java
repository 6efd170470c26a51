package com.bradarex.tingnaoai.uni_tincard;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_tincard_test = 2131427360;
        public static int file_item = 2131427417;
        public static int files_download_dialog = 2131427418;

        private layout() {}
    }

    public static final class id {
        public static int btn_connect = 2131230849;
        public static int btn_delete_all = 2131230853;
        public static int btn_download = 2131230854;
        public static int btn_factory = 2131230855;
        public static int btn_file = 2131230856;
        public static int btn_pause = 2131230857;
        public static int btn_record = 2131230858;
        public static int btn_shutdown_delay = 2131230861;
        public static int btn_stop = 2131230862;
        public static int btn_unbind = 2131230864;
        public static int btn_wifi = 2131230867;

        public static int cb_app_connect_wifi = 2131230881;
        public static int cb_delete_after_download = 2131230884;
        public static int cb_loop_download = 2131230885;
        public static int cb_meeting_noise_cancel = 2131230886;
        public static int file_check = 2131231036;
        public static int file_info = 2131231037;
        public static int files_recycler_view = 2131231038;
        public static int rb_call = 2131231449;
        public static int rb_meeting = 2131231451;
        public static int rb_opus = 2131231453;
        public static int rb_pcm = 2131231454;
        public static int rg_mode = 2131231462;
        public static int rg_output_format = 2131231464;
        public static int tv_audio_data = 2131231701;
        public static int tv_battery = 2131231703;
        public static int tv_hardware_commands = 2131231720;
        public static int tv_status = 2131231731;
        public static int tv_title = 2131231733;
        public static int txt_wifi_status = 2131231736;

        private id() {}
    }
}
