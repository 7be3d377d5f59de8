package jp.co.evvetro.ppsdk.core.storage

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * Each mutable setting is mirrored to preferences in its setter, so any assignment, including
 * those in init, writes the value straight back under the same key.
 */
internal class AppSettings(private val context: Context, private val preferences: PP3CSharePreferenceAccessorIF) : PP3CAppSettingAccessorIF {
    override var ppsdkStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean("isSdkStart", field)
        }
    override var geoVer: String ?= null
        set(value) {
            field = value
            this.preferences.putString("geoVer", field)
        }
    override var geoStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean("isGeoStart", field)
        }
    override var noticeVer: String ?= null
        set(value) {
            field = value
            this.preferences.putString("noticeVer", field)
        }
    override var noticeStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean("isNoticeStart", field)
        }
    override var adidVer: String ?= null
        set(value) {
            field = value
            this.preferences.putString("adidVer", field)
        }
    override var debugVer: String ?= null
        set(value) {
            field = value
            this.preferences.putString("debugVer", field)
        }
    override var beaconVer: String ?= null
        set(value) {
            field = value
            this.preferences.putString("beaconVer", field)
        }
    override var beaconStart: Boolean = false
        set(value) {
            field = value
            this.preferences.putBoolean("isBeaconStart", field)
        }
    override val ppmVer: String
        get() = "3.5.2"
    /**
     * Not persisted to preferences; read lazily from the manifest meta-data on first access and
     * cached in the field.
     */
    override var appAuthKey: String = ""
        get() {
            // An empty field means "not loaded yet", so an empty or missing manifest entry is
            // looked up again on every access.
            if (TextUtils.isEmpty(field)) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                // metaData is null when the application declares no meta-data at all, which makes
                // this line throw.
                val value = appInfo.metaData.getString("ppsdk3_app_auth_key")
                field = value?.let { value } ?: "";
            }
            return field
        }
    override var noticeIcon: Int = 0
        get() {
            // Zero doubles as "not loaded", so a missing "ppsdk3_notice_icon" entry (getInt
            // returns 0) is re-read each time.
            if (field == 0) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                field = appInfo.metaData.getInt("ppsdk3_notice_icon")
            }
            return field
        }
    override var noticeLabel: String = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val label = appInfo.metaData.getString("ppsdk3_notice_label")
                // Unlike the auth key and icon, the notice label is mandatory: a missing manifest
                // entry throws on access instead of falling back to a default.
                if (label == null) {
                    throw RuntimeException("PPSDK3.0 通知ラベルがAndroidManifestに定義されてません.")
                }
                field = label
            }
            return field
        }
    override val serverEnv: String
        get() = "PRO"
    override var remoteconfigUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong("remoteconfigUpdateTime", field)
        }
    override var geoResourceUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong("geoResourceUpdateTime", field)
        }
    override var beaconResourceUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong("beaconUpdateTime", field)
        }
    override var wifiUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong("wifiUpdateTime", field)
        }
    override var noticeResourceUpdateTime : Long = 0
        set(value) {
            field = value
            this.preferences.putLong("noticeResourceUpdateTime", field)
        }
    /**
     * Mesh values default to 2 both here and when read back in init; keep the two in step.
     */
    override var geoResourceMesh : Int = 2
        set(value) {
            field = value
            this.preferences.putInt("geoResourceMesh", field)
        }
    override var beaconResourceMesh : Int = 2
        set(value) {
            field = value
            this.preferences.putInt("beaconResourceMesh", field)
        }
    override var firebaseApplicationID : String ?= null
        set(value) {
            field = value
            this.preferences.putString("firebaseApplicationID", field)
        }
    override var firebaseProjectID : String ?= null
        set(value) {
            field = value
            this.preferences.putString("firebaseProjectID", field)
        }
    override var firebaseSdkApiKey : String ?= null
        set(value) {
            field = value
            this.preferences.putString("firebaseSdkApiKey", field)
        }
    override var firebaseSenderID : String ?= null
        set(value) {
            field = value
            this.preferences.putString("firebaseSenderID", field)
        }
    override val buildType: String
        get() = "release"

    /**
     * Assigning through the setters here re-saves every value just read; a missing key is
     * therefore persisted with its default, e.g. "isGeoStart" becomes true on first run.
     */
    init {
        /* プリファレンスから値を初期化 */
        ppsdkStart = this.preferences.getBoolean("isSdkStart", false)
        geoVer = this.preferences.getString("geoVer", null)
        // Defaults differ from the field initialisers: geo, notice and beacon start as enabled
        // (true) when no stored value exists, while the SDK itself starts disabled.
        geoStart = this.preferences.getBoolean("isGeoStart", true)
        noticeVer = this.preferences.getString("noticeVer", null)
        noticeStart = this.preferences.getBoolean("isNoticeStart", true)
        adidVer = this.preferences.getString("adidVer", null)
        debugVer = this.preferences.getString("debugVer", null)
        beaconVer = this.preferences.getString("beaconVer", null)
        beaconStart = this.preferences.getBoolean("isBeaconStart", true)
        remoteconfigUpdateTime = this.preferences.getLong("remoteconfigUpdateTime", 0)
        geoResourceUpdateTime = this.preferences.getLong("geoResourceUpdateTime", 0)
        // The stored key is "beaconUpdateTime", not the property name; renaming it would drop
        // previously saved values.
        beaconResourceUpdateTime = this.preferences.getLong("beaconUpdateTime", 0)
        wifiUpdateTime = this.preferences.getLong("wifiUpdateTime", 0)
        noticeResourceUpdateTime = this.preferences.getLong("noticeResourceUpdateTime", 0)
        geoResourceMesh = this.preferences.getInt("geoResourceMesh", 2)
        beaconResourceMesh = this.preferences.getInt("beaconResourceMesh", 2)
        firebaseApplicationID = this.preferences.getString("firebaseApplicationID", null)
        firebaseProjectID = this.preferences.getString("firebaseProjectID", null)
        firebaseSdkApiKey = this.preferences.getString("firebaseSdkApiKey", null)
        firebaseSenderID = this.preferences.getString("firebaseSenderID", null)
    }
}
