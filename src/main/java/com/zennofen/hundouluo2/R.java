package com.zennofen.hundouluo2;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_a=0x7f020000;
        public static final int button_b=0x7f020001;
        public static final int button_c=0x7f020002;
        public static final int button_option=0x7f020003;
        public static final int button_start=0x7f020004;
        public static final int direction=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int pad=0x7f020007;
    }
    public static final class id {
        public static final int adview_ayout=0x7f040001;
        public static final int gmsurface=0x7f040000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
