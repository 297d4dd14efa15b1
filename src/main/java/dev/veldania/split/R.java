package dev.veldania.split;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_split = 0x7f040007;
    }
    public static final class style {
        private style() {}
        public static int Theme_VehicleSplit = 0x7f0b000b;
    }
}
