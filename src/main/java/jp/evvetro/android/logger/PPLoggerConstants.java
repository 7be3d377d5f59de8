package jp.evvetro.android.logger;

/**
 * 定数定義を保持するクラスです
 */
public final class PPLoggerConstants {
    /** ログ送信間隔のキー */
    public static final String KEY_SEND_LOG_INTERVAL = "send_log_interval";
    /** キャッシュログ間隔のキー */
    public static final String KEY_CACHE_LOG_INTERVAL = "cache_log_interval";
    /** キャッシュログ削除間隔のキー */
    public static final String KEY_DELETE_CACHE_LOG_TASK_INTERVAL = "delete_cache_log_interval";
    /** ログ送信タスク間隔のキー */
    public static final String KEY_SEND_LOG_TASK_INTERVAL = "send_log_task_interval";
    /** VLエリア間隔のキー */
    public static final String KEY_VL_AREA_INTERVAL = "vl_area_interval";
    /** VLユーザー間隔のキー */
    public static final String KEY_VL_USER_INTERVAL = "vl_user_interval";
    /** ロガーバージョンのキー */
    public static final String KEY_LOGGER_VERSION = "logger";
    /** userdata「生年月日」データキー  */
    public static final String USERDATA_KEY_BIRTHDAY = "birth";
    /**  userdata「性別」を示すキー */
    public static final String USERDATA_KEY_SEX = "sex";
    /**  userdata「都道府県」を示すキー */
    public static final String USERDATA_KEY_PREFECTURE = "pref";
    /**  userdata「外部ID」を示すキー */
    public static final String USERDATA_KEY_EXTERNAL_ID = "exid";
    /** ロガーライブラリのバージョン */
    public static final String LOGGER_VERSION = "1.120";
    /** シングルトンインスタンス */
    public static final PPLoggerConstants INSTANCE = new PPLoggerConstants();
    /** 呼び出し禁止 */
    private PPLoggerConstants() {
    }
}
