package com.motorola.ptt.res.prip;

public final class R {
    public static final class color {
        public static final int theme_color = 2131230801;
        public static final int theme_light = 2131230802;
        public static final int theme_dark = 2131230803;
        public static final int theme_color_pressed = 2131230804;
        public static final int bubble_incoming = 2131230805;
        public static final int bubble_incoming_pressed = 2131230806;
    }
    
    public static final class drawable {
        public static final int btn_delete_pressed = 2130837579;
        public static final int menu_dropdown_panel_moto = 2130837780;
        public static final int moto_text_select_handle_middle = 2130837795;
        public static final int moto_list_focused_holo = 2130837788;
        public static final int moto_fastscroll_thumb_pressed_holo = 2130837784;
        public static final int list_pressed_moto = 2130837776;
        public static final int moto_text_select_handle_left = 2130837794;
        public static final int moto_list_selector_disabled_holo_light = 2130837792;
        public static final int list_section_divider_holo_dark = 2130837777;
        public static final int widget_on_light = 2130837848;
        public static final int ic_location_pin_outgoing = 2130837724;
        public static final int moto_fastscroll_thumb_default_holo = 2130837782;
        public static final int ic_carrier = 2130837698;
        public static final int list_focused_moto = 2130837775;
        public static final int moto_text_select_handle_right = 2130837796;
        public static final int moto_list_pressed_holo_light = 2130837790;
        public static final int ic_seekbar_volume = 2130837764;
        public static final int ccr_bg_welcome = 2130837606;
        public static final int ccr_ic_launcher_mlink = 2130837607;
        public static final int ccr_ic_launcher_mlink_gray = 2130837608;
        public static final int moto_list_longpressed_holo = 2130837789;
    }
    
    public static final class string {
        public static final int notif_sw_update_warn_title = 2131492923;
        public static final int forgot_password = 2131492943;
        public static final int subscription_register_text = 2131492944;
        
        public static final int login_activity_loginfail_text_too_many_accounts = 2131492933;
        public static final int preferences_disabled_summary = 2131492928;
     
        public static final int service_online = 2131492929;
        public static final int vn_invite = 2131492950;
        public static final int eula_description_span_2 = 2131492945;
        public static final int invalidated_account = 2131492949;
        public static final int sim_blocked_message = 2131492935;

        public static final int service_offline = 2131492930;
        public static final int contactSavedWithoutPttToast = 2131492939;

        public static final int omega_server_download = 2131492947;
        public static final int msg_fd_is_force_disconnect = 2131492954;
        public static final int recent_call_empty_notice = 2131492955;
        public static final int preferences_enabled_title = 2131492926;
        public static final int ccr_login_help_label = 2131492942;

        public static final int edit_number = 2131492937;

        public static final int welcome_message = 2131492924;
        public static final int Exit_Warning = 2131492936;
        public static final int native_contact_omega_title = 2131492940;
        public static final int invitation = 2131492938;

        public static final int app_upgrade_message = 2131492948;
        public static final int notif_sw_update_info_title = 2131492922;
        public static final int preferences_enabled_summary = 2131492927;
        public static final int application_framework_message = 2131492952;
        public static final int app_name_content_description = 2131492920;
        
        public static final int sub_title = 2131492931;
        public static final int invite_registration_dialog_message = 2131492946;
        public static final int setup_wifi = 2131492925;
        public static final int upgrade_fd_confirmation = 2131492957;

        public static final int missed_items = 2131492941;
        public static final int login_activity_loginfail_disabled = 2131492934;

        public static final int app_name = 2131492921;
        public static final int fd_call_text = 2131492953;

        public static final int fd_checkcap = 2131492958;
        public static final int login_activity_newaccount_text = 2131492932;
        public static final int fd_invite = 2131492951;

        public static final int send_fd_confirmation = 2131492956;
    }

}
