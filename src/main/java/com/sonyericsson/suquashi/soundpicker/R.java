package com.sonyericsson.suquashi.soundpicker;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int list_divider=0x7f020000;
        public static final int list_selector=0x7f020001;
        public static final int semc_soundpicker_action_musiclibrary=0x7f020002;
        public static final int semc_soundpicker_appicon=0x7f020003;
        public static final int semc_soundpicker_play=0x7f020004;
        public static final int semc_soundpicker_stop=0x7f020005;
    }
    public static final class dimen {
        public static final int soundpicker_icon_margin=0x7f040002;
        public static final int soundpicker_list_divider_padding_left_right=0x7f040003;
        public static final int soundpicker_list_item_padding_left=0x7f040000;
        public static final int soundpicker_list_item_padding_right=0x7f040001;
    }
    public static final class id {
        public static final int artist=0x7f070007;
        public static final int button_cancel=0x7f070001;
        public static final int button_done=0x7f070002;
        public static final int buttons=0x7f070000;
        public static final int left_icon=0x7f070004;
        public static final int music_library=0x7f070003;
        public static final int radio_button=0x7f070005;
        public static final int title=0x7f070006;
    }
    public static final class layout {
        public static final int soundpicker=0x7f030000;
        public static final int soundpicker_menu=0x7f030001;
        public static final int soundpicker_one_line_list_item=0x7f030002;
        public static final int soundpicker_two_line_list_item=0x7f030003;
    }
    public static final class string {
        public static final int gui_cancel_txt=0x7f050001;
        public static final int gui_done_txt=0x7f050002;
        public static final int soundpicker_strings_label_txt=0x7f050000;
        public static final int soundpicker_strings_missing_ringtonerights_txt=0x7f050006;
        public static final int soundpicker_strings_missing_rights_txt=0x7f050003;
        public static final int soundpicker_strings_musiclibrary_txt=0x7f050004;
        public static final int soundpicker_strings_none_txt=0x7f050005;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
