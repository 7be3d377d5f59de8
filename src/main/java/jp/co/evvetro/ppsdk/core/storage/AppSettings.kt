/*
 * Keeps the SDK's settings in memory and writes each change straight through to the preference
 * accessor. The init block reads every stored key once at construction. Each assignment there goes
 * through the property's setter, so every value is written back to the preferences at once,
 * including a fallback used for a missing key. Values declared in the manifest are read lazily
 * from application meta-data on first access and cached only in memory. A few properties are fixed
 * constants with no backing storage.
 */
package jp.co.evvetro.ppsdk.core.storage

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * The preference accessor is used during construction, so it must be ready before this class is
 * created.
 */
internal class AppSettings(private val context: Context, private val preferences: PP3CSharePreferenceAccessorIF) : PP3CAppSettingAccessorIF {
    /**
     * Every setter below follows the same pattern: update the backing field, then persist it under
     * its own key, so the in-memory value and the stored value change together.
     */
    override var ppsdkStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_SDK_START, field)
        }
    override var geoVer: String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_GEO_VER, field)
        }
    /**
     * The false here only holds until init runs. With no stored key, init loads true, so on a
     * first launch geoStart reads true and that true is written to the preferences.
     */
    override var geoStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_GEO_START, field)
        }
    override var noticeVer: String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_VER, field)
        }
    /**
     * The init fallback is true, as for geoStart, so the false declared here is never seen after
     * construction.
     */
    override var noticeStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_START, field)
        }
    override var adidVer: String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_ADID_VER, field)
        }
    override var debugVer: String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_DEBUG_VER, field)
        }
    override var beaconVer: String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_VER, field)
        }
    /**
     * The init fallback is true, as for geoStart, so the false declared here is never seen after
     * construction.
     */
    override var beaconStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_START, field)
        }
    /**
     * A constant computed on each read and never stored in the preferences.
     */
    override val ppmVer: String
        get() = "3.5.2"
    /**
     * An assignment from outside only changes this in-memory field and is not persisted; a
     * non-empty value also stops the manifest from being read.
     */
    override var appAuthKey: String = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val value = appInfo.metaData.getString(PP3CAppSettingAccessorIF.META_DATA_PPSDK_APP_ID)
                // A missing meta-data entry leaves the field empty, so the miss is not cached and
                // the next read queries the package manager again.
                field = value ?: ""
            }
            return field
        }
    override var noticeIcon: Int = 0
        get() {
            // Zero marks "not loaded yet". Bundle.getInt returns 0 for a missing key, so an absent
            // icon entry triggers the lookup on every read.
            if (field == 0) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                field = appInfo.metaData.getInt(PP3CAppSettingAccessorIF.META_DATA_PPSDK_NOTICE_ICON)
            }
            return field
        }
    override var noticeLabel: String = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val label = appInfo.metaData.getString(PP3CAppSettingAccessorIF.META_DATA_PPSDK_NOTICE_LABEL)
                // Unlike appAuthKey, a missing label is treated as a configuration error and
                // throws instead of falling back to an empty string.
                if (label == null) {
                    throw RuntimeException("PPSDK3.0 通知ラベルがAndroidManifestに定義されてません.")
                }
                field = label
            }
            return field
        }
    /**
     * A constant environment name, not stored.
     */
    override val serverEnv: String
        get() = "PRO"
    /**
     * The four update times and this one start at 0 and load with a 0 fallback, so 0 means no
     * stored time.
     */
    override var remoteconfigUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_REMOTE_CONFIG, field)
        }
    override var geoResourceUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_GEO_RESOURCE, field)
        }
    override var beaconResourceUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_BEACON_RESOURCE, field)
        }
    override var wifiUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_WIFI_RESOURCE, field)
        }
    override var noticeResourceUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE, field)
        }
    /**
     * Both meshes default to 2 here and in the init fallback, so a missing key gives 2 and
     * persists 2.
     */
    override var geoResourceMesh : Int = 2
        set(value) {
            field = value
            this.preferences.putInt(PP3CAppSettingAccessorIF.PREF_KEY_GEO_RESOURCE_MESH, field)
        }
    override var beaconResourceMesh : Int = 2
        set(value) {
            field = value
            this.preferences.putInt(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_RESOURCE_MESH, field)
        }
    override var firebaseApplicationID : String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_APPLICATION_ID, field)
        }
    override var firebaseProjectID : String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_PROJECT_ID, field)
        }
    override var firebaseSdkApiKey : String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SDK_API_KEY, field)
        }
    override var firebaseSenderID : String? = null
        set(value) {
            field = value
            this.preferences.putString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SENDER_ID, field)
        }
    /**
     * A constant build label, not stored.
     */
    override val buildType: String
        get() = "release"

    /**
     * This block must stay after all property declarations. Kotlin runs initializers and init
     * blocks in textual order, so any property declared below it would be reset to its default
     * after loading. Read-only properties such as appAuthKey, noticeIcon and noticeLabel are not
     * loaded here; they come from the manifest on demand.
     */
    init {
        /* プリファレンスから値を初期化 */
        ppsdkStart = this.preferences.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_SDK_START, false)
        geoVer = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_GEO_VER, null)
        // Because assigning here calls the setter, each key read in this block is immediately
        // written back. After the first construction, every key is present in the preferences even
        // if it was never set before.
        geoStart = this.preferences.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_GEO_START, true)
        noticeVer = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_VER, null)
        noticeStart = this.preferences.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_NOTICE_START, true)
        adidVer = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_ADID_VER, null)
        debugVer = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_DEBUG_VER, null)
        beaconVer = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_VER, null)
        beaconStart = this.preferences.getBoolean(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_START, true)
        remoteconfigUpdateTime = this.preferences.getLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_REMOTE_CONFIG, 0)
        geoResourceUpdateTime = this.preferences.getLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_GEO_RESOURCE, 0)
        beaconResourceUpdateTime = this.preferences.getLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_BEACON_RESOURCE, 0)
        wifiUpdateTime = this.preferences.getLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_WIFI_RESOURCE, 0)
        noticeResourceUpdateTime = this.preferences.getLong(PP3CAppSettingAccessorIF.PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE, 0)
        geoResourceMesh = this.preferences.getInt(PP3CAppSettingAccessorIF.PREF_KEY_GEO_RESOURCE_MESH, 2)
        beaconResourceMesh = this.preferences.getInt(PP3CAppSettingAccessorIF.PREF_KEY_BEACON_RESOURCE_MESH, 2)
        firebaseApplicationID = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_APPLICATION_ID, null)
        firebaseProjectID = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_PROJECT_ID, null)
        firebaseSdkApiKey = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SDK_API_KEY, null)
        firebaseSenderID = this.preferences.getString(PP3CAppSettingAccessorIF.PREF_KEY_FIREBASE_SENDER_ID, null)
    }
}
