package com.torterex.wsdk;

public final class R {
    public static final class bool {
        public static final int is_landscape = 0x7f090000;
    }

    public static final class dimen {
        public static final int textsize_medium = 0x7f0a002a;
    }

    public static final class id {
        public static final int empty = 0x7f0f0006;
        public static final int grid = 0x7f0f0007;
        public static final int gridContainer = 0x7f0f0008;
        public static final int progressContainer = 0x7f0f0009;
        public static final int progress_bar = 0x7f0f00dc;
        public static final int progress_starting_preview = 0x7f0f016c;
        public static final int surface_preview = 0x7f0f0162;
        public static final int txt_camera_busy = 0x7f0f016f;
        public static final int txt_camera_off = 0x7f0f016e;
        public static final int txt_preview_not_supported = 0x7f0f0170;
        public static final int txt_preview_not_supported_playback = 0x7f0f0173;
        public static final int txt_preview_not_supported_settings = 0x7f0f0172;
        public static final int txt_starting_preview = 0x7f0f016d;
        public static final int txt_wifi_not_attached = 0x7f0f0171;
    }

    public static final class layout {
        public static final int include_cam_preview_surface = 0x7f040051;
        public static final int include_preview_window = 0x7f040053;
        public static final int include_preview_window_text_view = 0x7f040054;
    }

    public static final class raw {
        public static final int ble_settings = 0x7f070000;
        public static final int filters_hd2 = 0x7f070001;
        public static final int filters_indo_bawa = 0x7f070002;
        public static final int filters_indo_bawa_phase2 = 0x7f070003;
        public static final int filters_indo_uluwatu = 0x7f070004;
        public static final int filters_mav_blacks = 0x7f070005;
        public static final int filters_mav_shores = 0x7f070006;
        public static final int filters_mav_todos = 0x7f070007;
        public static final int hd3_21_2_1_settings = 0x7f070009;
        public static final int hd3_22_2_2_settings = 0x7f07000a;
        public static final int hd4_01_1_settings = 0x7f07000b;
        public static final int hd4_02_1_settings = 0x7f07000c;
        public static final int hero4keystore_146 = 0x7f07000d;
        public static final int hero4keystore_150 = 0x7f07000e;
        public static final int hx1_01_2_1_settings = 0x7f07000f;
        public static final int model_hd2 = 0x7f070010;
        public static final int model_indo = 0x7f070011;
        public static final int model_indo_bawa_phase2 = 0x7f070012;
        public static final int model_mav = 0x7f070013;
    }

    public static final class string {
        public static final int adjust_phone_settings_cancel = 0x7f080084;
        public static final int adjust_phone_settings_dialog_message = 0x7f080085;
        public static final int adjust_phone_settings_dialog_title_first_time = 0x7f080086;
        public static final int adjust_phone_settings_dialog_title_subsequent_times = 0x7f080087;
        public static final int adjust_phone_settings_go_to_settings = 0x7f080088;
        public static final int app_name = 0x7f080089;
        public static final int charging = 0x7f0800b7;
        public static final int delete_all_files_from_sd_card = 0x7f0800f3;
        public static final int delete_last_file = 0x7f0800f4;
        public static final int locate_camera = 0x7f0801a1;
        public static final int medium = 0x7f0801a3;
        public static final int mode_blank = 0x7f0801b6;
        public static final int mode_burst = 0x7f0801b7;
        public static final int mode_burst_dual = 0x7f0801b8;
        public static final int mode_continuous = 0x7f0801b9;
        public static final int mode_dual_mode = 0x7f0801ba;
        public static final int mode_group_multi = 0x7f0801bb;
        public static final int mode_group_photo = 0x7f0801bc;
        public static final int mode_group_video = 0x7f0801bd;
        public static final int mode_nightlapse = 0x7f0801be;
        public static final int mode_photo = 0x7f0801bf;
        public static final int mode_photo_3d = 0x7f0801c0;
        public static final int mode_photo_night = 0x7f0801c1;
        public static final int mode_photo_video = 0x7f0801c2;
        public static final int mode_selftimer = 0x7f0801c3;
        public static final int mode_timelapse = 0x7f0801c4;
        public static final int mode_timelapse_3d = 0x7f0801c5;
        public static final int mode_video = 0x7f0801c6;
        public static final int mode_video_3d = 0x7f0801c7;
        public static final int mode_video_looping = 0x7f0801c8;
        public static final int mode_video_timelapse = 0x7f0801c9;
        public static final int narrow = 0x7f08023a;
        public static final int no_sd_card = 0x7f08023b;
        public static final int pairing_message_error_camera_not_in_pairing_mode = 0x7f08023d;
        public static final int pairing_message_error_invalid_pin = 0x7f08023e;
        public static final int pairing_message_error_pairing_failed = 0x7f08023f;
        public static final int pairing_message_success = 0x7f080240;
        public static final int preview_busy = 0x7f080270;
        public static final int preview_camera_off = 0x7f080271;
        public static final int preview_not_supported = 0x7f080272;
        public static final int preview_not_supported_playback = 0x7f080273;
        public static final int preview_not_supported_settings = 0x7f080274;
        public static final int preview_starting = 0x7f080275;
        public static final int preview_wifi_not_attached = 0x7f080276;
        public static final int sd_card_error = 0x7f08027b;
        public static final int sd_card_full = 0x7f08027c;
        public static final int section_advanced_settings = 0x7f08027d;
        public static final int section_camera_info = 0x7f08027e;
        public static final int section_camera_settings = 0x7f08027f;
        public static final int section_camera_status = 0x7f080280;
        public static final int section_capture_settings = 0x7f080281;
        public static final int section_delete = 0x7f080282;
        public static final int section_setup = 0x7f080283;
        public static final int section_wireless_controls = 0x7f080284;
        public static final int section_wireless_settings = 0x7f080285;
        public static final int setting_burst_rate = 0x7f080286;
        public static final int setting_color = 0x7f080287;
        public static final int setting_continuous_shot = 0x7f080288;
        public static final int setting_defaultpower = 0x7f080289;
        public static final int setting_exposure_compensation = 0x7f08028a;
        public static final int setting_fov = 0x7f08028b;
        public static final int setting_frame_rate = 0x7f08028c;
        public static final int setting_gain = 0x7f08028d;
        public static final int setting_led = 0x7f08028e;
        public static final int setting_looping = 0x7f08028f;
        public static final int setting_low_light = 0x7f080290;
        public static final int setting_ntsc = 0x7f080291;
        public static final int setting_photo_resolution = 0x7f080292;
        public static final int setting_preview = 0x7f080293;
        public static final int setting_protune = 0x7f080294;
        public static final int setting_protune_reset = 0x7f080295;
        public static final int setting_sharpness = 0x7f080296;
        public static final int setting_sound = 0x7f080297;
        public static final int setting_spotmeter = 0x7f080298;
        public static final int setting_time_lapse = 0x7f080299;
        public static final int setting_updown = 0x7f08029a;
        public static final int setting_video_photo = 0x7f08029b;
        public static final int setting_video_res = 0x7f08029c;
        public static final int setting_white_balance = 0x7f08029d;
        public static final int unknown = 0x7f0802d1;
        public static final int version = 0x7f0802d4;
        public static final int wide = 0x7f0802d6;
    }

    public static final class style {
        public static final int PreviewWindowMessage = 0x7f0c004f;
        public static final int PreviewWindowSpinner = 0x7f0c0050;
    }
}
