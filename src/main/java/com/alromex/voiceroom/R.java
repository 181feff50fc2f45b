package com.alromex.voiceroom;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int icbg = 0x7f010001;
    }

    public static final class drawable {
        public static final int ic_fg = 0x7f020000;
        public static final int ic_hang = 0x7f020001;
        public static final int ic_head = 0x7f020002;
        public static final int ic_head_off = 0x7f020003;
        public static final int ic_launcher_fg = 0x7f020004;
        public static final int ic_mic = 0x7f020005;
        public static final int ic_mic_off = 0x7f020006;
        public static final int ic_stat = 0x7f020007;
        public static final int ic_voldn = 0x7f020008;
        public static final int ic_volup = 0x7f020009;
    }

    public static final class id {
        public static final int b1 = 0x7f030000;
        public static final int b2 = 0x7f030001;
        public static final int b3 = 0x7f030002;
        public static final int b4 = 0x7f030003;
        public static final int b5 = 0x7f030004;
        public static final int ns = 0x7f030005;
        public static final int nt = 0x7f030006;
    }

    public static final class layout {
        public static final int notif = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class raw {
        public static final int join = 0x7f060000;
        public static final int leave = 0x7f060001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }

    public static final class xml {
        public static final int netsec = 0x7f080000;
        public static final int no_backup = 0x7f080001;
    }
}
