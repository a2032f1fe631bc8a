package com.fenvitec.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg_christmas = 0x7F030013;
        public static int ic_launcher_bg_default = 0x7F030014;
        public static int ic_launcher_bg_eid_adha = 0x7F030015;
        public static int ic_launcher_bg_eid_fitr = 0x7F030016;
        public static int ic_launcher_bg_halloween = 0x7F030017;
        public static int ic_launcher_bg_ramadan = 0x7F030018;
        public static int ic_launcher_bg_valentine = 0x7F030019;

        private color() {}
    }

    public static final class drawable {
        public static int cover_alex = 0x7F050017;
        public static int cover_cafe = 0x7F050018;
        public static int cover_cairo_old = 0x7F050019;
        public static int cover_camping = 0x7F05001A;
        public static int cover_culture = 0x7F05001B;
        public static int cover_dahab = 0x7F05001C;
        public static int cover_desert = 0x7F05001D;
        public static int cover_football = 0x7F05001E;
        public static int cover_hiking = 0x7F05001F;
        public static int cover_nile = 0x7F050020;
        public static int cover_pyramids = 0x7F050021;
        public static int cover_siwa = 0x7F050022;
        public static int ic_bell = 0x7F050025;
        public static int ic_launcher = 0x7F05002C;
        public static int ic_mail = 0x7F05002D;
        public static int ic_nav_account = 0x7F05002E;
        public static int ic_nav_chat = 0x7F05002F;
        public static int ic_nav_discover = 0x7F050030;
        public static int ic_nav_foryou = 0x7F050031;
        public static int ic_nav_outings = 0x7F050032;
        public static int ic_nav_search = 0x7F050033;
        public static int icon_512 = 0x7F050034;
        public static int mascot_happy = 0x7F050035;
        public static int mascot_sad = 0x7F050036;
        public static int mascot_search = 0x7F050037;
        public static int mascot_style_01 = 0x7F050038;
        public static int mascot_style_02 = 0x7F050039;
        public static int mascot_style_03 = 0x7F05003A;
        public static int mascot_style_04 = 0x7F05003B;
        public static int mascot_style_05 = 0x7F05003C;
        public static int mascot_style_06 = 0x7F05003D;
        public static int mascot_style_07 = 0x7F05003E;
        public static int mascot_style_08 = 0x7F05003F;
        public static int mascot_style_09 = 0x7F050040;
        public static int mascot_style_10 = 0x7F050041;
        public static int mascot_style_11 = 0x7F050042;
        public static int mascot_style_12 = 0x7F050043;
        public static int mascot_wave = 0x7F050044;
        public static int splash_flat = 0x7F050054;
        public static int tayf_logo = 0x7F050055;
        public static int tayfo_body_01 = 0x7F050056;
        public static int tayfo_body_02 = 0x7F050057;
        public static int tayfo_body_03 = 0x7F050058;
        public static int tayfo_body_04 = 0x7F050059;
        public static int tayfo_body_05 = 0x7F05005A;
        public static int tayfo_body_06 = 0x7F05005B;
        public static int tayfo_body_07 = 0x7F05005C;
        public static int tayfo_body_08 = 0x7F05005D;
        public static int tayfo_body_09 = 0x7F05005E;
        public static int tayfo_body_10 = 0x7F05005F;
        public static int tayfo_body_11 = 0x7F050060;
        public static int tayfo_body_12 = 0x7F050061;

        private drawable() {}
    }

    public static final class font {
        public static int amiri = 0x7F060000;
        public static int aref_ruqaa = 0x7F060001;
        public static int atabay = 0x7F060002;
        public static int baloo2 = 0x7F060003;
        public static int cairo_400 = 0x7F060004;
        public static int cairo_500 = 0x7F060005;
        public static int cairo_600 = 0x7F060006;
        public static int cairo_700 = 0x7F060007;
        public static int cairo_800 = 0x7F060008;
        public static int cairo_900 = 0x7F060009;
        public static int creepster = 0x7F06000A;
        public static int fredoka = 0x7F06000B;
        public static int pacifico = 0x7F06000C;
        public static int playfair = 0x7F06000D;
        public static int rakkas = 0x7F06000E;
        public static int tajawal_bold = 0x7F06000F;
        public static int tajawal_medium = 0x7F060010;
        public static int tajawal_regular = 0x7F060011;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher_christmas = 0x7F0A0000;
        public static int ic_launcher_default = 0x7F0A0001;
        public static int ic_launcher_eid_adha = 0x7F0A0002;
        public static int ic_launcher_eid_fitr = 0x7F0A0003;
        public static int ic_launcher_fg_christmas = 0x7F0A0004;
        public static int ic_launcher_fg_default = 0x7F0A0005;
        public static int ic_launcher_fg_eid_adha = 0x7F0A0006;
        public static int ic_launcher_fg_eid_fitr = 0x7F0A0007;
        public static int ic_launcher_fg_halloween = 0x7F0A0008;
        public static int ic_launcher_fg_ramadan = 0x7F0A0009;
        public static int ic_launcher_fg_valentine = 0x7F0A000A;
        public static int ic_launcher_halloween = 0x7F0A000B;
        public static int ic_launcher_ramadan = 0x7F0A000C;
        public static int ic_launcher_valentine = 0x7F0A000D;

        private mipmap() {}
    }

    public static final class raw {
        public static int theme_adha_bottom_dark = 0x7F0B0000;
        public static int theme_adha_bottom_light = 0x7F0B0001;
        public static int theme_adha_card = 0x7F0B0002;
        public static int theme_adha_character_dark = 0x7F0B0003;
        public static int theme_adha_character_light = 0x7F0B0004;
        public static int theme_adha_header_dark = 0x7F0B0005;
        public static int theme_adha_header_light = 0x7F0B0006;
        public static int theme_fitr_bottom_dark = 0x7F0B0007;
        public static int theme_fitr_bottom_light = 0x7F0B0008;
        public static int theme_fitr_card = 0x7F0B0009;
        public static int theme_fitr_character_dark = 0x7F0B000A;
        public static int theme_fitr_character_light = 0x7F0B000B;
        public static int theme_fitr_header_dark = 0x7F0B000C;
        public static int theme_fitr_header_light = 0x7F0B000D;
        public static int theme_halloween_bottom_dark = 0x7F0B000E;
        public static int theme_halloween_bottom_light = 0x7F0B000F;
        public static int theme_halloween_card = 0x7F0B0010;
        public static int theme_halloween_character_dark = 0x7F0B0011;
        public static int theme_halloween_character_light = 0x7F0B0012;
        public static int theme_halloween_header_dark = 0x7F0B0013;
        public static int theme_halloween_header_light = 0x7F0B0014;
        public static int theme_ramadan_bottom_dark = 0x7F0B0015;
        public static int theme_ramadan_bottom_light = 0x7F0B0016;
        public static int theme_ramadan_card = 0x7F0B0017;
        public static int theme_ramadan_character_dark = 0x7F0B0018;
        public static int theme_ramadan_character_light = 0x7F0B0019;
        public static int theme_ramadan_header_dark = 0x7F0B001A;
        public static int theme_ramadan_header_light = 0x7F0B001B;
        public static int theme_valentine_bottom_dark = 0x7F0B001C;
        public static int theme_valentine_bottom_light = 0x7F0B001D;
        public static int theme_valentine_card = 0x7F0B001E;
        public static int theme_valentine_character_dark = 0x7F0B001F;
        public static int theme_valentine_character_light = 0x7F0B0020;
        public static int theme_valentine_header_dark = 0x7F0B0021;
        public static int theme_valentine_header_light = 0x7F0B0022;
        public static int theme_xmas_bottom_dark = 0x7F0B0023;
        public static int theme_xmas_bottom_light = 0x7F0B0024;
        public static int theme_xmas_card = 0x7F0B0025;
        public static int theme_xmas_character_dark = 0x7F0B0026;
        public static int theme_xmas_character_light = 0x7F0B0027;
        public static int theme_xmas_header_dark = 0x7F0B0028;
        public static int theme_xmas_header_light = 0x7F0B0029;

        private raw() {}
    }

    public static final class style {
        public static int Theme_Tayf = 0x7F0D000B;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7F0F0000;
        public static int data_extraction_rules = 0x7F0F0001;

        private xml() {}
    }
}
