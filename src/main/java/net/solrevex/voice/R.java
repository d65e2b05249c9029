package net.solrevex.voice;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int ime_name = 0x7f09000e;

        private string() {}
    }

    public static final class style {
        public static int Theme_Solrevex = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int method = 0x7f0c0000;

        private xml() {}
    }
}
