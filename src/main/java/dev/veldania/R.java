package dev.veldania;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int fulwin_a8l_black = 0x7f040000;
        public static int ic_vehicle_foreground = 0x7f040008;
        public static int ic_vehicle_lab = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_vehicle_launcher = 0x7f080000;
    }

    public static final class raw {
        private raw() {}

        public static int alert_adas_driving    = 0x7f090000;
        public static int alert_adas_pilot_exit = 0x7f090001;
        public static int alert_adas_pilot_mode = 0x7f090002;
        public static int alert_door_fl_close   = 0x7f090003;
        public static int alert_door_fl_open    = 0x7f090004;
        public static int alert_door_fr_close   = 0x7f090005;
        public static int alert_door_fr_open    = 0x7f090006;
        public static int alert_door_rl_close   = 0x7f090007;
        public static int alert_door_rl_open    = 0x7f090008;
        public static int alert_door_rr_close   = 0x7f090009;
        public static int alert_door_rr_open    = 0x7f09000a;
        public static int alert_gear_d          = 0x7f09000b;
        public static int alert_gear_n          = 0x7f09000c;
        public static int alert_gear_p          = 0x7f09000d;
        public static int alert_gear_r          = 0x7f09000e;
        public static int alert_test            = 0x7f09000f;
    }

    public static final class style {
        private style() {}

        public static int Theme_VeldaNia = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;
    }
}
