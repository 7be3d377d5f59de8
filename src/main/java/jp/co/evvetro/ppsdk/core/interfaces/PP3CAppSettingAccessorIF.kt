/*
 * Contract for reading and writing the SDK's stored app settings: resource update timestamps,
 * Firebase configuration, per-feature start flags, version strings and mesh values. Its companion
 * holds the storage key names and the manifest meta-data names that implementations are expected
 * to use. Three properties declare that their getters can throw
 * PackageManager.NameNotFoundException, so callers must handle that when reading them.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.pm.PackageManager

interface PP3CAppSettingAccessorIF {
    companion object {
        // PreferenceKey
        const val PREF_KEY_UPDATE_TIME_WIFI_RESOURCE = "wifiUpdateTime"
        const val PREF_KEY_UPDATE_TIME_BEACON_RESOURCE = "beaconUpdateTime"
        const val PREF_KEY_UPDATE_TIME_GEO_RESOURCE = "geoResourceUpdateTime"
        const val PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE = "noticeResourceUpdateTime"
        const val PREF_KEY_UPDATE_TIME_REMOTE_CONFIG = "remoteconfigUpdateTime"

        const val PREF_KEY_FIREBASE_SENDER_ID = "firebaseSenderID"
        const val PREF_KEY_FIREBASE_PROJECT_ID = "firebaseProjectID"
        const val PREF_KEY_FIREBASE_SDK_API_KEY = "firebaseSdkApiKey"
        const val PREF_KEY_FIREBASE_APPLICATION_ID = "firebaseApplicationID"

        const val PREF_KEY_GEO_START = "isGeoStart"
        const val PREF_KEY_BEACON_START = "isBeaconStart"
        const val PREF_KEY_NOTICE_START = "isNoticeStart"
        const val PREF_KEY_SDK_START = "isSdkStart"

        const val PREF_KEY_ADID_VER = "adidVer"
        const val PREF_KEY_GEO_VER = "geoVer"
        const val PREF_KEY_BEACON_VER = "beaconVer"
        const val PREF_KEY_NOTICE_VER = "noticeVer"
        const val PREF_KEY_DEBUG_VER = "debugVer"

        const val PREF_KEY_GEO_RESOURCE_MESH = "geoResourceMesh"
        const val PREF_KEY_BEACON_RESOURCE_MESH = "beaconResourceMesh"

        //meta-data key
        const val META_DATA_PPSDK_NOBACKGROUND_FLAG = "ppsdk3_nobackground_flag"
        const val META_DATA_PPSDK_NOTICE_ICON = "ppsdk3_notice_icon"
        const val META_DATA_PPSDK_APP_ID = "ppsdk3_app_auth_key"
        const val META_DATA_PPSDK_NOTICE_LABEL = "ppsdk3_notice_label"
        const val META_DATA_SAVE_REQUEST_HISTORY_FLAG = "save_request_history_flag"
    }

    /**
     * These three properties are read-only, unlike the others, which can be read and written.
     */
    val buildType: String

    val serverEnv: String

    val ppmVer: String

    /**
     * Update times are stored as Long values.
     */
    var wifiUpdateTime: Long
    var beaconResourceUpdateTime: Long
    var geoResourceUpdateTime: Long
    var noticeResourceUpdateTime: Long
    var remoteconfigUpdateTime: Long
    var firebaseSenderID: String
    var firebaseProjectID: String
    var firebaseSdkApiKey: String
    var firebaseApplicationID: String
    var geoStart: Boolean
    var beaconStart: Boolean
    var noticeStart: Boolean
    var ppsdkStart: Boolean
    var adidVer: String
    var geoVer: String
    var beaconVer: String
    var noticeVer: String
    var debugVer: String
    var geoResourceMesh: Int
    var beaconResourceMesh: Int

    @get:Throws(PackageManager.NameNotFoundException::class)
    var appAuthKey: String

    @get:Throws(PackageManager.NameNotFoundException::class)
    var noticeLabel: String

    @get:Throws(PackageManager.NameNotFoundException::class)
    var noticeIcon: Int
}
