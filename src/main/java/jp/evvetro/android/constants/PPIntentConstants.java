/*
 * Holds string constants for intents: alarm actions, beacon detect, depart and interval alarms, a
 * notification action with its extra keys and two action-type values, and a Wi-Fi alarm action.
 * The private constructor leaves INSTANCE as the only object.
 */
package jp.evvetro.android.constants;

public final class PPIntentConstants {
    public static final String PP_INTENT_ALARM_ACTION_DETECT_RESET = "detect_reset_alarm";
    public static final String PP_INTENT_ALARM_ACTION_GET_S3_LIST = "get_s3_list_alarm";
    public static final String PP_INTENT_ALARM_ACTION_SEND_LOG = "send_log_alarm";
    public static final String PP_INTENT_BEACON_DEPART = "beacon_depart_alarm";
    public static final String PP_INTENT_BEACON_DETECT = "beacon_detect_alarm";
    public static final String PP_INTENT_BEACON_INTERVAL = "beacon_interval_alarm";
    /**
     * This value and the Wi-Fi alarm action are the only ones with a dotted package-style prefix;
     * the rest are short words.
     */
    public static final String PP_INTENT_NOTIFICATION_ACTION = "jp.evvetro.android.notification.PP_NOTIFICATION_ACTION";
    public static final String PP_INTENT_NOTIFICATION_ACTION_TYPE = "notification_action_type";
    public static final String PP_INTENT_NOTIFICATION_ACTION_TYPE_OPEN_NOTIFICATION = "OPEN_NOTIFICATION";
    public static final String PP_INTENT_NOTIFICATION_ACTION_TYPE_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    public static final String PP_INTENT_NOTIFICATION_END_DATE = "notification_end_date";
    public static final String PP_INTENT_NOTIFICATION_EXTRA_DATA = "notification_extra_data";
    public static final String PP_INTENT_NOTIFICATION_ID = "notification_id";
    public static final String PP_INTENT_NOTIFICATION_MESSAGE = "notification_message";
    public static final String PP_INTENT_NOTIFICATION_RECEIVER = "notification_receiver";
    public static final String PP_INTENT_NOTIFICATION_START_DATE = "notification_start_date";
    public static final String PP_INTENT_NOTIFICATION_TITLE = "notification_title";
    public static final String PP_INTENT_NOTIFICATION_URL = "notification_url";
    public static final String PP_INTENT_WIFI_ALARM_ACTION = "jp.evvetro.android.wifi.receiver.ALARM_ACTION";
    /**
     * As static final String constants, the values are inlined into callers at compile time, so
     * changing one requires recompiling the code that uses it.
     */
    public static final PPIntentConstants INSTANCE = new PPIntentConstants();

    private PPIntentConstants() {
    }
}
