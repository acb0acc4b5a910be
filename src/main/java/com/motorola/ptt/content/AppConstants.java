package com.motorola.ptt.content;

/**
 * Class that holds application constants.
 */
public class AppConstants {

    /**
     * Private shared preferences key
     */
    public static final String CLICKABLE_LINK_PREFS = "clickable_link_prefs";

    /**
     * Search query bundle key.
     */
    public static final String SEARCH_QUERY = "Query";

    /**
     * Package name of the application.
     */
    public static final String MOTOTALK_PACKAGE = "com.motorola.ptt";

    /**
     * Placeholder to represent the Silent Talkgroup.
     */
    public static final String SILENT_TALKGROUP_ID = "#0";

    /**
     * Authenticator authtoken type
     */
    public static final String AUTHTOKEN_TYPE = "com.motorola.ptt";

    /**
     * Shared preferences file name.
     */
    public static final String SHARED_PREF_PREFERENCES_CROWD = "preferences_crowd";

    /**
     * Shared preferences file name.
     */
    public static final String SHARED_PREF_PREFERENCES_TALKGROUP = "preferences_talkgroup";

    /**
     * Shared preferences file name.
     */
    public static final String SHARED_PREF_PREFERENCES_REGISTRY = "preferences_registry";

    /**
     * Shared preferences file name.
     */
    public static final String SHARED_PREF_PREFERENCES_LEGAL = "preferences_legal";

    /**
     * Shared preferences file name.
     */
    public static final String SHARED_PREF_PREFERENCES_ABOUT = "preferences_about";

    /**
     * Shared preferences file name.
     */
    public static final String SHARED_PREF_SETTINGS_SCREEN = "settings_screen";

    /**
     * Shared preferences of battery optimization calls.
     */
    public static final String SHARED_BATTERY_OPTIMIZATION = "preferences_battery_optimization";

    /**
     * Shared preference flag for the battery optimization dialog.
     */
    public static final String SHARED_PREF_BATTERY_OPT_DLG = "preference_battery_optimization_dialog";

    /**
     * Shared preferences for sharing MyInfo.
     */
    public static final String SHARED_PREF_PREFERENCES_SHARE_MYINFO = "preferences_share_myinfo";

    /**
     * Shared preference flag that indicates if we should share location.
     */
    public static final String SHARED_PREF_SHARE_LOCATION = "preferences_share_location";

    /**
     * Shared preference flag that indicates if we should share only on wifi
     */
    public static final String SHARED_PREF_WIFI_ONLY = "preferences_wifi_only";

    /**
     * Shared preference flag that indicates if we should send omega traffic based on data roaming
     * settings
     */
    public static final String SHARED_PREF_DATA_ROAMING_FLAG = "preferences_data_roaming_flag";

    /**
     * Shared preferences that indicates which MyInfo items were selected by user to be
     * shared.
     */
    public static final String SHARED_PREF_MYINFO_ITEMS_ENABLED =
            "preferences_myinfo_items_enable";

    /**
     * Shared preference flag that indicates welcome flow is done.
     */
    public static final String SHARED_PREF_WELCOME_COMPLETE = "preferences_welcome_complete";

    /**
     * Boolean shared preference key to check whether an upgrade to a new app version has
     * been done or not. True means already done.
     */
    public static final String SHARED_PREF_APP_UPGRADE_COMPLETED =
        "preference_upgrade_completed";

    /**
     * Shared preference key to remember whether the service was enabled at upgrade time.
     */
    public static final String SHARED_PREF_APP_UPGRADE_WAS_SERVICE_ENABLED =
       "preference_upgrade_was_service_enabled";

    /** Flag to indicate whether to show blocked sim dialog */
    public static final String SHARED_PREF_SHOW_BLOCKED_SIM_DIALOG = "show_blocked_sim_dialog";
    /**
     * Shared preference key to remenber if the control menu was already displayed.
     */
    public static final String SHARED_PREF_CONTROLMENU_DISPLAYED =
        "preference_menu_control";

    /**
     * Shared preferences that indicates if a list of needed contacts sync is needed.
     */
    public static final String SHARED_PREF_CONTACTS_SYNC = "preference_contacts_sync";

    /**
    * Shared preferences that indicates that the fd volume boost warning toast was displayed.
    */
    public static final String SHARED_PREF_FEATURE_VOL_BOOST_WARNING =
         "preference_vol_boost_warning";

    /**
    * Shared preferences that indicates the user is Omicron Provisioned.
    */
    public static final String SHARED_PREF_USER_OMICRON_PROVISIONED =
         "preference_user_omicron_provisioned";

    /**
    * Shared preferences that indicates the maximum number of failed omicron calls.
    */
    public static final String SHARED_PREF_MAX_NUMBER_OMICRON_CALL_FAILURES =
            "max_number_omicron_call_failures";


    /**
    * Shared preferences key to track the last metrics dump.
    */
    public static final String SHARED_PREF_LAST_METRICS_DUMP =
         "preference_last_metrics_dump";

    /**
     * Shared preference that indicates the metrics server.
     */
    public static final String SHARED_PREF_METRICS_SERVER_ADDRESS =
            "preference_metrics_server_address";

    /**
    * Shared preferences key to store the logging Id for the specified user
    */
    public static final String SHARED_PREF_STAT_LOGGING_LOCAL_USER_ID =
            "preference_stat_logging_local_user_id";

    /** Key used to schedule alarm for checking network. */
    public static final String SHARED_PREF_NETWORK_IDLE_TIMER = "preference_network_idle_timer";

    /**
     * Shared preference key that indicates whether the service is enabled.
     */
    public static final String SHARED_PREF_SERVICE_ENABLED = "service_enabled";

    /** Displays debug info overlay when a call takes place */
    public static final String SHARED_PREF_DEBUG_OVERLAY_ENABLED =
        "preference_debug_overlay_enabled";

    /**
     * Shared preferences for the omicron vocoder type.
     */
    public static final String SHARED_PREF_OMICRON_VOCODER_TYPE =
            "preference_omicron_vocoder_type";

    /**
     * Shared preferences for the preferred ptt key.
     */
    public static final String SHARED_PREF_PREFERRED_PTT_KEY =
            "preferences_ptt_key";

    /**
     * Shared preferences that allows alternating pc status between omega and omicron.
     */
    public static final String SHARED_PREF_ALTERNATE_OMEGA_OMICRON_PC =
            "preference_alternate_omega_omicron_pc";

    /**
     * Shared preferences for the change password dialog.
     */
    public static final String SHARED_PREF_CHANGE_PASSWORD_DIALOG =
            "preference_change_password_dialog";

    /**
     * Shared preferences for the new contacts dialog.
     */
    public static final String SHARED_PREF_NEW_CONTACTS_DLG =
                "preference_new_contacts_dialog";

    /**
     * Shared preferences for the invite friends notice.
     */
    public static final String SHARED_PREF_INVITE_FRIENDS_NOTICE = "preference_invite_friends_notice";

    /**
     * Shared preferences for the metric report level.
     */
    public static final String SHARED_PREF_SET_METRIC_REPORT_LEVEL =
            "preference setMetricReportLevel";

    /**
     * Shared preferences for the OLog debug level.
     */
    public static final String SHARED_PREF_OLOG_DEBUG_LEVEL =
            "preference_olog_dbg_level";

    /**
     * Shared preferences that tracks whether customer logging is on or off
     */
    public static final String SHARED_PREF_OLOG_CUSTOMER_LOGGING_ENABLED =
            "preference_olog_customer_logging_enabled";

    /**
     * Shared preferences that tracks account override information
     */
    public static final String SHARED_PREF_ACCOUNT_OVERRIDES =
            "preference_account_overrides";

    /**
     * MyInfo name and phone number keys.
     */
    public static final String MY_INFO_NAME = "PTX_MyInfo_Name";
    /**
     * Paired with MY_INFO_NAME. Both use the "PTX_MyInfo_" prefix, unlike the "preference_" prefix
     * used by most keys here.
     */
    public static final String MY_INFO_PHONE_NUMBER = "PTX_MyInfo_Phone_Number";

    /*
     * Shared preference that indicates the time of the last XMPP detach.
     */
    public static final String SHARED_PREF_LAST_XMPP_DETACH_MILLIS =
            "preference_last_xmpp_detach";

    /*
     * Shared preference that indicates the maximum crowd call size.
     */
    public static final String SHARED_PREF_MAX_CROWDCALL_SIZE =
            "preference_max_crowdcall_size";

    /**
     * Shared preference for version for that legal info has been accepted.
     */
    public static final String SHARED_PREF_VERSION_LEGAL_INFO_ACCEPTED =
            "VERSION_LEGAL_INFO_ACCEPTED";

    /**
     * Shared preference that indicates the STUN server.
     */
    public static final String SHARED_PREF_STUN_SERVER_ADDRESS =
            "preference_stun_server_address";

    /**
     * Shared preference that indicates the server providing OMICRON early wake up.
     */
    public static final String SHARED_PREF_EARLY_WAKEUP_SERVER_ADDRESS =
            "preference_early_wakeup_server_address";

    /**
     * Shared preference that indicates the server activation error.
     */
    public static final String SHARED_PREF_SERVER_ACTIVATION_ERROR =
            "preference_server_activation_error";

     /**
     * Shared preference that indicates the crowd management server.
     */
    public static final String SHARED_PREF_CROWD_MANAGEMENT_SERVER =
            "preference_crowd_management_server";


    /**
     * Shared preference that indicates the content server.
     */
    public static final String SHARED_PREF_CONTENT_SERVER_ADDRESS =
            "preference_content_server_address";
    /**
     * Shared preference that indicates the contact discovery server.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_SERVER_ADDRESS =
            "preference_contact_discovery_server_address";

    /**
     * Shared preference that indicates the last contact discovery synchronization.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_LAST_SYNC =
            "preference_contact_discovery_last_sync";

    /**
     * Shared preference that indicates the maximum request size (per post)
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_MAX_REQUEST_SIZE =
            "preference_contact_discovery_max_request_size";

    /** Shared preference that indicates contact discovery interval */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_INTERVAL =
            "preference_contact_discovery_interval";

    /**
     *  Shared preference that indicates if the client is allowed to use contact discovery email
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_EMAIL_ENABLED =
            "preference_contact_discovery_email_enabled";

    /** Shared preference that indicates if the client is allowed to use contact discovery async
     * mode.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_USE_ASYNC_MODE =
            "preference_contact_discovery_use_async_mode";

    /**
     * Shared preferences for temporary storage of current omega login URL.
     */
    public static final String SHARED_PREF_TEMP_OMEGA_LOGIN_URL =
            "preference_temp_omega_login_url";

    /**
     * Shared preferences for storage of omicron bloating size.
     */
    public static final String SHARED_PREF_OMICRON_BLOAT_SIZE =
            "preference_omicron_bloat_size";

    /**
     * Shared preference to indicate whether omega client is allowed.
     */
    public static final String SHARED_PREF_OMEGA_CLIENT_ALLOWED =
            "preference_omega_client_allowed";

    /**
     * Shared preference to indicate whether omicron client is allowed.
     */
    public static final String SHARED_PREF_OMICRON_CLIENT_ALLOWED =
            "preference_omicron_client_allowed_v2";

    /**
     * Shared preference to indicate whether cbs apn is allowed.
     */
    public static final String SHARED_PREF_CBS_APN_ALLOWED =
            "preference_cbs_apn_allowed";

    /**
    * Boolean shared preference key for audio automatic tuning
    */
    public static final String SHARED_PREF_AUDIO_AUTO_TUNING_ENABLED =
                "preference_audio_auto_tuning_enabled";

    /**
    * Integer shared preference key for full duplex volume.
    */
    public static final String SHARED_PREF_FD_VOLUME = "preference_fd_volume";

    /**
    * Shared preference to indicate if the client should place a full duplex call automatically.
    */
    public static final String SHARED_PREF_AUTO_FD_CALL_ENABLED =
            "preference_auto_fd_call_enabled";

    /**
     * Shared preference for the call alert ringtone.
     */
    public static final String SHARED_PREF_CALL_ALERT_RINGTONE_ID = "alerttoneId";

    /**
     * Shared preference for the call alert ringtone duration.
     */
    public static final String SHARED_PREF_CALL_ALERT_RINGTONE_TIMEOUT = "alertdurationId";

    /** Registry configuration initial check state and check frequency **/
    public static final String SHARED_PREF_CONFIG_REG_INITIAL_COMPLETE =
            "preference_config_reg_initial_complete";
    /**
     * Goes with SHARED_PREF_CONFIG_REG_INITIAL_COMPLETE. The two keys share one doc comment.
     */
    public static final String SHARED_PREF_CONFIG_REG_CHECK_FREQUENCY =
            "preference_config_reg_check_frequency";

    /** Last check of registry in the cloud **/
    public static final String SHARED_PREF_LAST_CONFIG_REG_CHECK_DATE =
            "preference_last_config_reg_check_date";

    /** Early wakeup parameters for an ongoing call **/
    public static final String SHARED_PREF_IN_CALL_EW_PARAMS =
            "preference_in_call_ew_params";

    /**
     * Shared preference to store whether a re-provisioning is needed for the new tables added
     * to the local database.
     */
    public static final String SHARED_PREF_TABLES_SYNC_NEEDED =
            "preference_tables_sync_needed";

    /** Shared preference to store whether a re-registration is needed for config changes **/
    public static final String SHARED_PREF_CONFIG_REG_FORCE_INSTRUCTION =
            "preference_config_reg_force_instruction";

    /**
     * Shared preference to store friendly number to show in a private call.
     */
    public static final String SHARED_PREF_ADRESS_IN_CALL =
            "preference_adress_in_private_call";

    /**
     * Shared preference for how long omicron resources stay blocked.
     */
    public static final String SHARED_PREF_FEATURE_OMICRON_RESOURCES_BLOCKED_DURATION =
            "preference_omicron_resources_blocked_duration";

    /**
     * Shared preference for the help url.
     */
    public static final String SHARED_PREF_HELP_URL =
            "preference_help_url";
     /**
     * Shared preference to say if ptx is enabled.
     */
    public static final String SHARED_PREF_PTX_ENABLED =
            "preference_ptx_enabled";

    /**
     * Shared preference to say if contact discovery is enabled.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY =
            "preference_contact_discovery";

    /**
     * Shared preference to say if contact discovery must change the default
     * burst interval.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_INTERVAL =
            "preference_contact_discovery_burst_interval";

    /**
     * Shared preference to say if contact discovery must change the default
     * burst limit interval.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_LIMIT =
            "preference_contact_discovery_burst_limit";

    /**
     * Shared preference to say if contact discovery must change the default
     * burst begin time.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_BEGIN_TIME =
            "preference_contact_discovery_burst_begin_time";

    /**
     * Shared preference to say if contact discovery must change the default
     * burst count.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_COUNT =
            "preference_contact_discovery_burst_count";

    /**
     * Shared preference for the time threshold of querying all crowds.
     */
    public static final String QUERY_ALL_CROWDS_TIME_THRESHOLD =
            "preference_all_crowds_time_threshold";

    /**
     * Shared preference for the server URL for log files
     */
    public static final String SHARED_PREF_LOG_FILE_SERVER_ADDRESS =
            "preference_log_file_server_address";

    /**
     * Shared preference to say if upload log files is enabled
     */
    public static final String SHARED_PREF_LOG_FILE_UPLOAD_ENABLED =
            "preference_log_file_upload_enabled";

    /**
    * Primary Relay Server Address setting name.
    */
    public static final String SHARED_PREF_PRIMARY_RELAY_SERVER_ADDRESS =
            "preference_primary_relay_server_address";
    /**
    * Backup Relay Server Address setting name.
    */
    public static final String SHARED_PREF_SECONDARY_RELAY_SERVER_ADDRESS =
            "preference_secondary_relay_server_address";

    /**
     * SimpLogin package name (MX).
     */
    public static final String SIMP_LOGIN_PACKAGE_MX =
            "com.motorola.ptt.prip";

    /**
     * SimpLogin package name (BR).
     */
    public static final String SIMP_LOGIN_PACKAGE_BR =
            "com.motorola.ptt.prip.br";

    /**
     * Subscription package name.
     */
    public static final String SUBSCRIPTION_PACKAGE =
            "com.motorola.ptt.pripww";

    /**
     * Shared preference for the previous login attempt state.
     */
    public static final String SHARED_PREF_PREVIOUS_LOGIN_ATTEMPT_STATE =
            "preference_login_attempt_status";

    /**
     * Shared preference for the first subscriber ID.
     */
    public static final String SHARED_PREF_SUBSCRIBER_ID1 =
            "preference_subscriber_id1";

    /**
     * Shared preference for the second subscriber ID.
     */
    public static final String SHARED_PREF_SUBSCRIBER_ID2 =
            "preference_subscriber_id2";

    /**
    * Error code for DIG not supported.
    */
    public static final String DIG_NOT_SUPPORTED_ERROR =
            "OMEGA_DIG_NOT_SUPPORTED";

    /**
    * Error code for a blacklisted mcc-mnc.
    */
    public static final String MCC_MNC_BLACKLIST_ERROR =
            "OMEGA_SIM_BLOCKED";

    /**
     * Shared preference timer for FD audio quality not capable.
     */
    public static final String SHARED_PREF_FEATURE_FD_AUDIO_QUALITY_NOT_CAPABLE_TIMER =
            "preference_fd_audio_quality_not_capable_timer";

    /**
     * Shared preference timer for FD audio quality capable.
     */
    public static final String SHARED_PREF_FEATURE_FD_AUDIO_QUALITY_CAPABLE_TIMER =
            "preference_fd_audio_quality_capable_timer";

    /**
     * Shared preference timer for omicron call not capable.
     */
    public static final String SHARED_PREF_FEATURE_OMICRON_CALL_NOT_CAPABLE_TIMER =
            "preference_omicron_call_not_capable_timer";

    /**
     * Shared preference timer for omicron call capable.
     */
    public static final String SHARED_PREF_FEATURE_OMICRON_CALL_CAPABLE_TIMER =
            "preference_omicron_call_capable_timer";

    /**
     * Shared preference timer for PC audio quality not capable.
     */
    public static final String SHARED_PREF_FEATURE_PC_AUDIO_QUALITY_NOT_CAPABLE_TIMER =
            "preference_pc_audio_quality_not_capable_timer";

    /**
     * Shared preference timer for PC audio quality capable.
     */
    public static final String SHARED_PREF_FEATURE_PC_AUDIO_QUALITY_CAPABLE_TIMER =
            "preference_pc_audio_quality_capable_timer";

    /**
     * Shared preference timer for location capable.
     */
    public static final String SHARED_PREF_FEATURE_LOCATION_CAPABLE_TIMER =
            "preference_location_capable_timer";

    /**
     * Shared preference timer for location not capable.
     */
    public static final String SHARED_PREF_FEATURE_LOCATION_NOT_CAPABLE_TIMER =
            "preference_location_not_capable_timer";

    /**
     * Shared preference timer for full duplex call capable.
     */
    public static final String SHARED_PREF_FEATURE_FULLDUPLEX_CALL_CAPABLE_TIMER =
            "preference_fullduplex_call_capable_timer";

    /**
     * Shared preference timer for full duplex call not capable.
     */
    public static final String SHARED_PREF_FEATURE_FULLDUPLEX_CALL_NOT_CAPABLE_TIMER =
            "preference_fullduplex_call_not_capable_timer";

    /**
     * Shared preference timer for opus VN capable.
     */
    public static final String SHARED_PREF_FEATURE_OPUS_VN_IS_CAPABLE_TIMER =
            "preference_feature_opus_vn_is_capable_timer";

    /**
     * Shared preference timer for opus VN not capable.
     */
    public static final String SHARED_PREF_FEATURE_OPUS_VN_NOT_CAPABLE_TIMER =
            "preference_feature_opus_vn_not_capable_timer";

    /**
     * Shared preference timer for crowd call not capable.
     */
    public static final String SHARED_PREF_FEATURE_CROWD_CALL_NOT_CAPABLE_TIMER =
            "preference_crowd_call_not_capable_timer";

    /**
     * Shared preference timer for crowd call capable.
     */
    public static final String SHARED_PREF_FEATURE_CROWD_CALL_CAPABLE_TIMER =
            "preference_crowd_call_capable_timer";

    /**
     * Shared preference timer for feature capability capable.
     */
    public static final String SHARED_PREF_FEATURE_CAPABILITY_IS_CAPABLE_TIMER =
            "preference_feature_cap_is_capable_timer";

    /**
     * Shared preference timer for feature capability not capable.
     */
    public static final String SHARED_PREF_FEATURE_CAPABILITY_NOT_CAPABLE_TIMER =
            "preference_feature_cap_not_capable_timer";

    /**
     * Shared preference to record the last time that isCapable was false with the reason OMEGA
     */
    public static final String SHARED_PREF_FEATURE_CAPABILITY_NOT_OMEGA_CAPABLE_TIMER =
            "preference_feature_cap_not_omega_capable_timer";


    /**
     * Key for the dialer fragment.
     */
    public static final String DIALER_FRAGMENT = "dialer_fragment";

    /**
     * Key for the fragment to launch.
     */
    public static final String FRAGMENT_TO_LAUNCH = "fragment_to_launch";
}
