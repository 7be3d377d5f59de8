/*
 * Central constants for the SDK: on-device file paths for its databases and disclosure assets,
 * table names and schema versions, environment-specific log and disclosure hosts, callback result
 * codes with their messages, and preference keys. Two computed properties pick the host for the
 * active environment by matching PP3C_API_FLAG against the three API_FLAG values. Because
 * PP3C_API_FLAG is a compile-time constant, every read of those properties resolves to the PRO
 * entry unless the constant itself is changed.
 */
package jp.co.evvetro.ppsdk.core.consts

object PP3CConst {

    /**
     * Each SDK database path below begins with this same directory, so a change here means
     * changing those paths too.
     */
    const val USER_INFORMATION_DISCLOSURE_COMMON_PATH = "/ppsdk3/"
    const val DATABASE_NAME_LOCATION = "/ppsdk3/db/location.ppdb"
    const val DATABASE_NAME_LOG = "/ppsdk3/db/log.ppdb"
    /**
     * These names begin with a slash and have no directory, so callers must join them onto a base
     * path themselves.
     */
    const val USER_INFORMATION_DISCLOSURE_LIGHT_MODE_HTML = "/lightmode.html"
    const val USER_INFORMATION_DISCLOSURE_DARK_MODE_HTML = "/darkmode.html"
    const val USER_INFORMATION_DISCLOSURE_JSON = "/data.json.gz"

    const val DATABASE_NAME_PP2_LOCATION = "/ppsdk2/db/location.ppdb"
    const val DATABASE_NAME_PP2_VL_AREA = "/db/profilepassportlogger/pplogger_location.ppdb"

    const val DATABASE_TABLE_NAME_LOCATION_DATA = "location_data"
    const val DATABASE_TABLE_NAME_LOG_DATA = "log_data"

    const val DATABASE_TABLE_NAME_VL_AREA_DATA = "tn_location"

    /**
     * Each database has its own version number, so the location and log schemas can be changed
     * separately.
     */
    const val LOCATION_DATABASE_VERSION = 3
    const val LOG_DATABASE_VERSION = 1

    // 通信系
    const val HTTPS = "https://"

    const val API_FLAG_PRO = "PRO"
    const val API_FLAG_STG = "STG"
    const val API_FLAG_DEV = "DEV"

    private const val LOG_SEND_DOMAIN_PRO = "https://stream-log.vendor.example/1.0.0/log"
    private const val LOG_SEND_DOMAIN_STG = "https://stream-log.stg.vendor.example/1.0.0/log"
    private const val LOG_SEND_DOMAIN_DEV = "https://sdk-log.dev.vendor.example/1.0.0/log"

    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_PRO = "disclosure.vendor.example"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_STG = "disclosure.stg.vendor.example"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_DEV = "disclosure.dev.vendor.example"

    /**
     * The getter runs its when on every read. An unknown flag value falls back to the PRO log URL
     * rather than failing, so a typo in PP3C_API_FLAG silently sends logs to the PRO endpoint.
     */
    val logSendURL : String
        get() =  when (PP3C_API_FLAG) {
            API_FLAG_PRO -> LOG_SEND_DOMAIN_PRO
            API_FLAG_STG -> LOG_SEND_DOMAIN_STG
            API_FLAG_DEV -> LOG_SEND_DOMAIN_DEV
            else -> LOG_SEND_DOMAIN_PRO
        }

    /**
     * Unlike logSendURL, this returns a bare host name with no scheme or path. An unknown flag
     * falls back to the PRO host, just as the log URL does.
     */
    val userInformationDisclosureDomain: String
        get() =  when (PP3C_API_FLAG) {
            API_FLAG_PRO -> USER_INFORMATION_DISCLOSURE_DOMAIN_PRO
            API_FLAG_STG -> USER_INFORMATION_DISCLOSURE_DOMAIN_STG
            API_FLAG_DEV -> USER_INFORMATION_DISCLOSURE_DOMAIN_DEV
            else -> USER_INFORMATION_DISCLOSURE_DOMAIN_PRO
        }

    // 本番・環境判別
    const val PP3C_API_FLAG = API_FLAG_PRO

    //パーミッション関連
    const val PERMISSION_REQUEST_CODE_SDK_LIBRARY = 62301
    const val PERMISSION_REQUEST_CODE_BACKGROUND_LOCATION = 62303

    /**
     * Result codes are strings, not numbers, with "0" meaning success. Each error code sits next
     * to its matching message, so a new code should be added as a pair in the same way.
     */
    const val CALLBACK_CODE_SUCCESS = "0"
    const val CALLBACK_ERROR_CODE_AUTH = "1003"
    const val CALLBACK_ERROR_MESSAGE_AUTH = "認証に失敗しました"
    const val CALLBACK_ERROR_CODE_NETWORK = "1002"
    const val CALLBACK_ERROR_MESSAGE_NETWORK = "通信ができませんでした"
    const val CALLBACK_ERROR_CODE_NOT_BOOT_SDK = "1011"
    const val CALLBACK_ERROR_MESSAGE_NOT_BOOT_SDK = "PPSDKが起動していない"
    const val CALLBACK_ERROR_CODE_REMOTE_STOP_SDK = "1012"
    const val CALLBACK_ERROR_MESSAGE_REMOTE_STOP_SDK = "PPSDKがリモート停止している"
    const val CALLBACK_ERROR_CODE_PROCESSING = "1041"
    const val CALLBACK_ERROR_MESSAGE_PROCESSING = "現在チェックイン処理中"
    const val CALLBACK_ERROR_CODE_NOT_BOOT_GEO = "1031"
    const val CALLBACK_ERROR_MESSAGE_NOT_BOOT_GEO = "ジオライブラリが起動していない"
    const val CALLBACK_ERROR_CODE_REMOTE_STOP_GEO = "1032"
    const val CALLBACK_ERROR_MESSAGE_REMOTE_STOP_GEO = "ジオライブラリがリモート停止している"
    const val CALLBACK_ERROR_CODE_CANT_GET_GEO_LIST = "1042"
    const val CALLBACK_ERROR_MESSAGE_CANT_GET_GEO_LIST = "ジオリストの取得ができない"
    const val CALLBACK_ERROR_CODE_CANT_CONFIRM_GEO = "1030"
    const val CALLBACK_ERROR_MESSAGE_CANT_CONFIRM_GEO = "ジオライブラリが確認できない"
    const val CALLBACK_ERROR_CODE_UNAUTHORIZED_CORRECT_LOCATION = "1034"
    const val CALLBACK_ERROR_MESSAGE_UNAUTHORIZED_CORRECT_LOCATION = "正確な位置情報権限がない"
    const val CALLBACK_ERROR_CODE_DEVICE_LOCATION_OFF = "1035"
    const val CALLBACK_ERROR_MESSAGE_DEVICE_LOCATION_OFF = "端末位置情報がオフになっている"
    const val CALLBACK_ERROR_CODE_INACCESSIBLE_GPS = "1036"
    const val CALLBACK_ERROR_MESSAGE_INACCESSIBLE_GPS = "GooglePlayServiceにアクセスできない"
    const val CALLBACK_ERROR_CODE_UNAUTHORIZED_LOCATION = "1033"
    const val CALLBACK_ERROR_MESSAGE_UNAUTHORIZED_LOCATION = "位置情報権限がない"
    const val CALLBACK_ERROR_CODE_INVALID_LOCATION = "1043"
    const val CALLBACK_ERROR_MESSAGE_INVALID_LOCATION = "有効位置情報の取得ができない"
    const val CALLBACK_ERROR_CODE_TIMEOUT = "1051"
    const val CALLBACK_ERROR_MESSAGE_TIMEOUT = "処理時間オーバー"

    /**
     * This code and message serve as the catch-all for errors that no specific code above covers.
     */
    const val CALLBACK_ERROR_CODE_UNEXPECTED = "1900"
    const val CALLBACK_ERROR_MESSAGE_UNEXPECTED = "予期せぬエラー"

    const val CALLBACK_MESSAGE_SDK_START_SUCCESS = "認証に成功しました"


    // PreferenceKey
    const val PREF_KEY_BLUETOOTH_ENABLE = "bluetooth_enable"
    const val PREF_KEY_BLUETOOTH_ACCESS = "bluetooth_access"
    const val PREF_KEY_BLUETOOTH_SCAN = "bluetooth_scan"
    const val PREF_KEY_BLUETOOTH_ADMIN = "bluetooth_admin"
    const val PREF_KEY_ADID_AD_ID = "adid_AD_ID"
    const val PREF_KEY_LOG_IDX = "log_idx"

    // Library
    const val OS_NAME = "android/"
}
