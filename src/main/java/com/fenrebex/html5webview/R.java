package com.fenrebex.html5webview;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070005;
        public static final int activity_vertical_margin=0x7f070006;
    }
    public static final class drawable {
        public static final int b_back_icon2=0x7f020027;
        public static final int bg_title=0x7f020038;
        public static final int default_video_poster=0x7f0200f4;
        public static final int ic_launcher=0x7f020146;
        public static final int ic_title_refresh_default=0x7f020149;
        public static final int title_left_but_normal=0x7f020286;
        public static final int title_left_but_pressed=0x7f020287;
        public static final int title_left_but_selector=0x7f020288;
        public static final int title_right_but_normal=0x7f020289;
        public static final int title_right_but_pressed=0x7f02028a;
        public static final int title_right_but_selector=0x7f02028b;
    }
    public static final class id {
        public static final int action_settings=0x7f0e03a1;
        public static final int back_left_liner=0x7f0e0373;
        public static final int error_console=0x7f0e01d8;
        public static final int fullscreen_custom_content=0x7f0e01d7;
        public static final int main_content=0x7f0e01d9;
        public static final int progress_indicator=0x7f0e0393;
        public static final int refresh_right_liner=0x7f0e0374;
        public static final int t_title=0x7f0e0264;
    }
    public static final class layout {
        public static final int custom_screen=0x7f030061;
        public static final int title_bar=0x7f030110;
        public static final int video_loading_progress=0x7f030115;
    }
    public static final class menu {
        public static final int main=0x7f0d0003;
    }
    public static final class string {
        public static final int action_settings=0x7f09000a;
        public static final int app_name=0x7f090008;
        public static final int hello_world=0x7f090009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
}
