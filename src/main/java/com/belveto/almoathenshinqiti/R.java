package com.belveto.almoathenshinqiti;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_alt = 0x7f010000;
        public static int nav_surface = 0x7f010001;
        public static int on_surface = 0x7f010002;
        public static int primary = 0x7f010003;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon_official = 0x7f020000;
        public static int developer_logo_official = 0x7f020001;
        public static int ic_notification = 0x7f020002;
        public static int ic_notification_app = 0x7f020003;
        public static int ic_tab_home_design = 0x7f020004;
        public static int ic_tab_prayers_design = 0x7f020005;
        public static int ic_tab_qibla_design = 0x7f020006;
        public static int ic_tab_settings_design = 0x7f020007;
        public static int ic_ui_add = 0x7f020008;
        public static int ic_ui_arrow_down = 0x7f020009;
        public static int ic_ui_arrow_left = 0x7f02000a;
        public static int ic_ui_arrow_right = 0x7f02000b;
        public static int ic_ui_bell = 0x7f02000c;
        public static int ic_ui_calendar = 0x7f02000d;
        public static int ic_ui_check = 0x7f02000e;
        public static int ic_ui_default = 0x7f02000f;
        public static int ic_ui_font = 0x7f020010;
        public static int ic_ui_info = 0x7f020011;
        public static int ic_ui_language = 0x7f020012;
        public static int ic_ui_location = 0x7f020013;
        public static int ic_ui_play = 0x7f020014;
        public static int ic_ui_settings = 0x7f020015;
        public static int ic_ui_stop = 0x7f020016;
        public static int ic_ui_sun = 0x7f020017;
        public static int icon_alert_silent = 0x7f020018;
        public static int icon_alert_sound = 0x7f020019;
        public static int icon_alert_vibrate = 0x7f02001a;
        public static int icon_prayer_asr = 0x7f02001b;
        public static int icon_prayer_dhuhr = 0x7f02001c;
        public static int icon_prayer_fajr = 0x7f02001d;
        public static int icon_prayer_isha = 0x7f02001e;
        public static int icon_prayer_maghrib = 0x7f02001f;
        public static int icon_settings_digits = 0x7f020020;
        public static int icon_settings_display = 0x7f020021;
        public static int icon_settings_highlat = 0x7f020022;
        public static int icon_settings_method = 0x7f020023;
        public static int icon_settings_mosque = 0x7f020024;

        private drawable() {
        }
    }

    public static final class font {
        public static int almarai = 0x7f030000;
        public static int amiri = 0x7f030001;
        public static int aref_ruqaa = 0x7f030002;
        public static int arimo_regular = 0x7f030003;
        public static int carlito_regular = 0x7f030004;
        public static int el_messiri = 0x7f030005;
        public static int lateef = 0x7f030006;
        public static int noto_kufi_arabic = 0x7f030007;
        public static int noto_naskh_arabic = 0x7f030008;
        public static int pt_sans_regular = 0x7f030009;
        public static int readex_pro = 0x7f03000a;
        public static int roboto_regular = 0x7f03000b;
        public static int tinos_regular = 0x7f03000c;

        private font() {
        }
    }

    public static final class raw {
        public static int adhan_1 = 0x7f040000;
        public static int adhan_2 = 0x7f040001;
        public static int adhan_3 = 0x7f040002;
        public static int adhan_4 = 0x7f040003;
        public static int ag_ayah_al_ahzab_41_42_custom = 0x7f040004;
        public static int ag_ayah_al_ahzab_56_salat_nabi = 0x7f040005;
        public static int ag_ayah_al_ala_14_15_zakat_fitr = 0x7f040006;
        public static int ag_ayah_al_baqarah_110_sadaqah = 0x7f040007;
        public static int ag_ayah_al_baqarah_197_taqwa = 0x7f040008;
        public static int ag_ayah_al_hadid_7_infaq = 0x7f040009;
        public static int ag_ayah_al_jumuah_9_friday = 0x7f04000a;
        public static int ag_ayah_an_nur_31_tawbah = 0x7f04000b;
        public static int ag_ayah_ar_rum_17_azkar = 0x7f04000c;
        public static int ag_ayah_qaf_39_sunrise = 0x7f04000d;
        public static int aq_ayah_al_ahzab_70_tongue = 0x7f04000e;
        public static int aq_ayah_al_munafiqun_9_dhikr = 0x7f04000f;
        public static int aq_ayah_az_zumar_10_sabr = 0x7f040010;
        public static int aq_ayah_ibrahim_7_shukr = 0x7f040011;
        public static int dh_ayah_ad_duha_1_3 = 0x7f040012;
        public static int dh_ayah_al_baqarah_184_siyam = 0x7f040013;
        public static int dh_ayah_al_baqarah_185_ramadan = 0x7f040014;
        public static int dh_ayah_al_baqarah_185_takbir = 0x7f040015;
        public static int dh_ayah_al_baqarah_186_dua = 0x7f040016;
        public static int dh_ayah_al_baqarah_198_arafa = 0x7f040017;
        public static int dh_ayah_al_baqarah_238_prayer = 0x7f040018;
        public static int nj_ayah_adh_dhariyat_18_last_third = 0x7f040019;
        public static int nj_ayah_al_ankabut_64_akhirah = 0x7f04001a;
        public static int nj_ayah_al_baqarah_189_hijri_month = 0x7f04001b;
        public static int nj_ayah_al_hashr_18_accounting = 0x7f04001c;
        public static int nj_ayah_fussilat_34_good_manners = 0x7f04001d;
        public static int rg_ayah_al_fajr_1_3_witr = 0x7f04001e;
        public static int rg_ayah_al_furqan_47_sleep_wakeup = 0x7f04001f;
        public static int rg_ayah_al_kahf_10 = 0x7f040020;
        public static int rg_ayah_al_qadr_1_3_laylat_qadr = 0x7f040021;
        public static int rg_ayah_at_talaq_3_tawakkul = 0x7f040022;
        public static int rg_ayah_az_zumar_53_hope = 0x7f040023;
        public static int rg_ayah_nuh_10_istighfar = 0x7f040024;
        public static int sk_ayah_isra_78_fajr_quran = 0x7f040025;
        public static int sk_ayah_isra_9_quran = 0x7f040026;
        public static int to_ayah_al_ahqaf_13_istiqamah = 0x7f040027;
        public static int to_ayah_al_ahqaf_15_parents = 0x7f040028;

        private raw() {
        }
    }

    public static final class string {
        public static int about_app_body_1 = 0x7f050000;
        public static int about_app_body_2 = 0x7f050001;
        public static int add_custom_alert = 0x7f050002;
        public static int adhan = 0x7f050003;
        public static int app_name = 0x7f050004;
        public static int asr = 0x7f050005;
        public static int calculation_method = 0x7f050006;
        public static int city = 0x7f050007;
        public static int country = 0x7f050008;
        public static int custom_alerts = 0x7f050009;
        public static int dhuhr = 0x7f05000a;
        public static int display_settings = 0x7f05000b;
        public static int fajr = 0x7f05000c;
        public static int font_size = 0x7f05000d;
        public static int isha = 0x7f05000e;
        public static int launcher_app_name = 0x7f05000f;
        public static int location_access_error_prefix = 0x7f050010;
        public static int location_disabled_message = 0x7f050011;
        public static int location_disabled_title = 0x7f050012;
        public static int location_failure_message = 0x7f050013;
        public static int location_failure_title = 0x7f050014;
        public static int location_not_allowed_message = 0x7f050015;
        public static int location_not_allowed_title = 0x7f050016;
        public static int location_permission_denied_toast = 0x7f050017;
        public static int madhhab = 0x7f050018;
        public static int maghrib = 0x7f050019;
        public static int notif_channel = 0x7f05001a;
        public static int notifications_disabled_message = 0x7f05001b;
        public static int notifications_disabled_title = 0x7f05001c;
        public static int permission_location_message = 0x7f05001d;
        public static int permission_location_title = 0x7f05001e;
        public static int permission_notifications_message = 0x7f05001f;
        public static int permission_notifications_title = 0x7f050020;
        public static int prayer_update_failure_message = 0x7f050021;
        public static int qibla_guidance_body = 0x7f050022;
        public static int qibla_guidance_title = 0x7f050023;
        public static int sunrise = 0x7f050024;
        public static int tab_about = 0x7f050025;
        public static int tab_alerts = 0x7f050026;
        public static int tab_home = 0x7f050027;
        public static int tab_settings = 0x7f050028;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f070000;

        private xml() {
        }
    }
}
