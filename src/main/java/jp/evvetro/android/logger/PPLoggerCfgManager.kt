/*
 * Keeps the logger's settings in three string maps (system flags, configuration values and user
 * data) that are persisted through CfgStore, and answers typed reads with fallbacks to defaults
 * built from SettingReader. getManager hands out one shared instance. Constructing it rebuilds the
 * defaults and reloads the two static maps, and this happens when SysResetStore reports a pending
 * reset or when a map is missing. Getters check the stored map first, then the defaults, and parse
 * the string; setters write the string into the cache and then save it. Every public method and
 * getManager lock the same SYNC_OBJ, so reads, writes and rebuilds never interleave.
 */
package jp.evvetro.android.logger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.constants.DataSourceConstants
import jp.evvetro.android.j.DebugLogger
import jp.evvetro.android.j.a.SettingReader
import jp.evvetro.android.logger.b.CfgStore
import jp.evvetro.android.logger.c.PPLogger
import jp.evvetro.android.logger.h.a.SysResetStore

class PPLoggerCfgManager private constructor(context: Context) {

    /**
     * The stored value wins over the default; with neither, before any key was set, the key is
     * empty.
     */
    fun getAppAuthKey(): String = synchronized(SYNC_OBJ) {
        sCfgHash!![KEY_APP_AUTH_KEY] ?: mDefaultCfgHash?.get(KEY_APP_AUTH_KEY) ?: ""
    }

    fun getCfgAreaUpdate(): Boolean = synchronized(SYNC_OBJ) {
        // Only the exact string "true" counts as true, so a stored "false" hides a default "true";
        // with neither present the result is false.
        val str = sCfgHash!![KEY_AREA_UPDATE] ?: mDefaultCfgHash?.get(KEY_AREA_UPDATE)
        str?.let { VALUE_TRUE == it } ?: false
    }

    fun getCfgInterval(key: String): Int = synchronized(SYNC_OBJ) {
        var value = 0
        val str = sCfgHash!![key] ?: mDefaultCfgHash!![key]

        if (str != null) {
            try {
                // The value is trimmed and then parsed, e.g. " 15 " gives 15; a non-numeric or
                // out-of-range string is logged and yields 0, as does a key missing from both
                // maps.
                value = str.trim { it <= ' ' }.toInt()
            } catch (e: Exception) {
                PPLogger.log("[PPLoggerCfgManager][getCfgInterval]: ${e.message}", e)
            }
        }
        value
    }

    fun getCfgPointMode(): Boolean = synchronized(SYNC_OBJ) {
        val str = sCfgHash!![KEY_POINT_MODE] ?: mDefaultCfgHash?.get(KEY_POINT_MODE)
        // With no stored or default value, point mode reads as true, the opposite of the
        // area-update fallback.
        str?.let { VALUE_TRUE == it } ?: true
    }

    fun getLongTypeValue(key: String): Long = synchronized(SYNC_OBJ) {
        var value = 0L
        // Only the stored config map is consulted, so a key present only among the defaults reads
        // as 0.
        val str = sCfgHash!![key]
        if (str != null) {
            try {
                value = str.trim { it <= ' ' }.toLong()
            } catch (e: Exception) {
                PPLogger.log("[PPLoggerCfgManager][getLongTypeValue]: ${e.message}", e)
            }
        }
        value
    }

    fun getSysValue(key: String): Boolean = synchronized(SYNC_OBJ) {
        // The defaults map supplies the per-source "true"/"false" flags written by
        // updateDataSource when no system value has been stored.
        val str = sSysHash!![key] ?: mDefaultCfgHash!![key]
        VALUE_TRUE == str
    }

    fun getUserData(key: String): String? = synchronized(SYNC_OBJ) {
        // User data is loaded on the first read and then cached for this instance.
        if (mUserdataHash == null) {
            mUserdataHash = CfgStore.load(mContext, TYPE_USERDATA)
        }
        mUserdataHash!![key]
    }

    fun getUserDataHash(): HashMap<String, String> = synchronized(SYNC_OBJ) {
        if (mUserdataHash == null) {
            mUserdataHash = CfgStore.load(mContext, TYPE_USERDATA)
        }
        // Returns a fresh copy, so callers can change it without touching the cache.
        hashMapOf<String, String>().apply { putAll(mUserdataHash!!) }
    }

    fun setAppAuthKey(appAuthKey: String): Unit = synchronized(SYNC_OBJ) {
        sCfgHash!![KEY_APP_AUTH_KEY] = appAuthKey
        CfgStore.save(mContext, TYPE_CFG, KEY_APP_AUTH_KEY, appAuthKey)
    }

    fun setCfgAreaUpdate(update: Boolean): Unit = synchronized(SYNC_OBJ) {
        val value = if (update) VALUE_TRUE else VALUE_FALSE
        sCfgHash!![KEY_AREA_UPDATE] = value
        CfgStore.save(mContext, TYPE_CFG, KEY_AREA_UPDATE, value)
    }

    fun setCfgInterval(key: String, value: Long): Unit = synchronized(SYNC_OBJ) {
        val str = value.toString()
        sCfgHash!![key] = str
        CfgStore.save(mContext, TYPE_CFG, key, str)
    }

    fun setCfgPointMode(pointMode: Boolean): Unit = synchronized(SYNC_OBJ) {
        val value = if (pointMode) VALUE_TRUE else VALUE_FALSE
        sCfgHash!![KEY_POINT_MODE] = value
        CfgStore.save(mContext, TYPE_CFG, KEY_POINT_MODE, value)
    }

    fun setLongTypeValue(key: String, value: Long): Unit = synchronized(SYNC_OBJ) {
        val str = value.toString()
        sCfgHash!![key] = str
        CfgStore.save(mContext, TYPE_CFG, key, str)
    }

    fun setSysValue(key: String, value: Boolean): Unit = synchronized(SYNC_OBJ) {
        // Changing "vl_area" needs at least one location permission; without either, require
        // throws IllegalArgumentException before anything is cached or saved.
        if ("vl_area" == key
            && !PPPermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
            && !PPPermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            require(false) { "Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted" }
        }

        val valueStr = if (value) VALUE_TRUE else VALUE_FALSE
        sSysHash!![key] = valueStr
        CfgStore.save(mContext, TYPE_SYS, key, valueStr)
    }

    fun setUserData(key: String, value: String): Unit = synchronized(SYNC_OBJ) {
        // If user data has not been loaded yet, only the store is written; the next read loads it
        // from the store, including this value.
        mUserdataHash?.put(key, value)
        CfgStore.save(mContext, TYPE_USERDATA, key, value)
    }

    private var mContext: Context = context
    private var mUserdataHash: HashMap<String, String>? = null
    private var mDefaultCfgHash: HashMap<String, String>? = null

    init {
        // Runs on every construction and replaces the static maps shared through the companion, so
        // a new manager discards whatever an earlier one cached.
        updateHash()
    }

    private fun updateHash() {
        mDefaultCfgHash = loadDefaultCfgHash(mContext)

        sSysHash = CfgStore.load(mContext, TYPE_SYS)
        sCfgHash = CfgStore.load(mContext, TYPE_CFG)
    }

    companion object {
        const val KEY_LOGGER_ENABLE = "logger_enable"
        const val VALUE_TRUE = "true"
        const val VALUE_FALSE = "false"
        const val TYPE_USERDATA = "userdata"

        private const val TYPE_SYS = "sys"
        private const val TYPE_CFG = "cfg"
        private const val KEY_APP_AUTH_KEY = "app_auth_key"
        private const val KEY_POINT_MODE = "point_mode"
        private const val KEY_AREA_UPDATE = "area_update"

        /**
         * These live in the companion rather than the instance so that getManager can test and
         * clear them before deciding whether to rebuild.
         */
        private var sCfgHash: HashMap<String, String>? = null
        private var sSysHash: HashMap<String, String>? = null

        @SuppressLint("StaticFieldLeak")
        private var sManager: PPLoggerCfgManager? = null

        /**
         * Fallbacks passed to SettingReader.readLong when the defaults are built; each result is
         * stored back as a string.
         */
        private val DEFAULT_INTERVAL_HASH = object : HashMap<String, String>() {
            init {
                put("vl_user_interval", "1440")
                put("delete_cache_log_interval", "180")
                put("cache_log_interval", "43200")
                put("send_log_interval", "180")
                put("vl_area_interval", "15")
                put("send_log_task_interval", "1440")
            }
        }

        private val SYNC_OBJ = Any()

        fun getManager(context: Context): PPLoggerCfgManager = synchronized(SYNC_OBJ) {
            var needReset = false
            try {
                needReset = SysResetStore(context).needsReset()
            } catch (e: Exception) {
                PPLogger.log("[PPLoggerCfgManager][getManager]: ${e.message}", e)
                // A failure while reading the reset flag is treated as a pending reset.
                needReset = true
            }

            if (needReset) {
                // This may clear the reset flag, but only when every data source already has a
                // stored system value.
                resetSysValue(context)
                // The old maps are emptied before the new instance replaces them with freshly
                // loaded ones.
                sSysHash?.takeIf { it.size > 0 }?.clear()
                sCfgHash?.takeIf { it.size > 0 }?.clear()
                sManager = PPLoggerCfgManager(context)
            } else {
                if (sCfgHash == null || sSysHash == null) {
                    // キャッシュ失効時だけ再読み込み
                    sManager = PPLoggerCfgManager(context)
                }
            }

            // Whichever branch ran, the manager ends up holding the caller's latest context, which
            // its later CfgStore calls use.
            if (sManager == null) {
                sManager = PPLoggerCfgManager(context)
            } else {
                sManager!!.mContext = context
            }
            sManager!!
        }

        fun resetSysValue(context: Context) = synchronized(SYNC_OBJ) {
            // Counts the data sources that already have a stored system value. With three sources
            // and two stored, for example, the flag stays set, and the next getManager resets
            // again.
            val hasCount = DataSourceConstants.getDataSources().count { source ->
                CfgStore.hasSysValue(context, source)
            }

            if (hasCount == DataSourceConstants.getDataSources().size) {
                try {
                    SysResetStore(context).setReset(false)
                } catch (e: Exception) {
                    // A failure to clear the flag is only logged, so the reset will simply repeat
                    // on a later call.
                    PPLogger.log("[PPLoggerCfgManager][resetSysValue]: ${e.message}", e)
                }
            }
        }

        private fun loadDefaultCfgHash(context: Context): HashMap<String, String> {
            val cfgHash = hashMapOf<String, String>()
            // Holds each source's flag as read from SettingReader; updateDataSource turns these
            // into "true"/"false" strings in cfgHash.
            val pSysHash = hashMapOf<String, Boolean>()

            DataSourceConstants.getDataSources().forEach { source ->
                pSysHash[source] = SettingReader.readDataSource(context, source)
            }
            DebugLogger.log("[PPLoggerCfgManager][loadDefaultCfgFile] dataSourceStr : $pSysHash")

            try {
                // Any failure here is logged, and the interval and area defaults below are still
                // filled in.
                updateDataSource(context, pSysHash, cfgHash)
            } catch (e: Exception) {
                PPLogger.log("[PPLoggerCfgManager][loadDefaultCfgFile]: ${e.message}", e)
            }

            DEFAULT_INTERVAL_HASH.forEach { (key, value) ->
                cfgHash[key] = SettingReader.readLong(context, key, value.toLong()).toString()
            }
            cfgHash[KEY_AREA_UPDATE] = SettingReader.isAreaUpdate(context).toString()

            PPLogger.log("[PPLoggerCfgManager][loadDefaultCfgFile] $cfgHash")

            return cfgHash
        }

        /**
         * PPLoggerCfgManager クラス生成時にデータソースをチェックする
         */
        private fun updateDataSource(context: Context, pSysHash: HashMap<String, Boolean>, cfgHash: HashMap<String, String>) {
            try {
                // A missing permission is only logged here, and the data-source flags below are
                // still written.
                checkPermissions(context, pSysHash)
            } catch (e: Exception) {
                PPLogger.log("[PPLoggerCfgManager][updateDataSource]: ${e.message}", e)
            }

            DataSourceConstants.getDataSources().forEach { source ->
                cfgHash[source] = if (pSysHash[source]!!) VALUE_TRUE else VALUE_FALSE
            }

            PPLogger.log("[PPLoggerCfgManager][updateDataSource] pSysHash:$cfgHash")
        }

        /**
         * Permissionのチェック
         * 要件に満たしてない場合は例外処理(IllegalArgumentException)
         */
        private fun checkPermissions(context: Context, pSysHash: HashMap<String, Boolean>) {
            require(PPPermissionUtil.isPermissionGranted(context, Manifest.permission.INTERNET)) {
                "Permission INTERNET is not granted"
            }

            require(PPPermissionUtil.isPermissionGranted(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                "Permission PERMISSION_RECEIVE_BOOT_COMPLETED is not granted"
            }

            // This is true when "vl_area" is enabled but neither location permission is granted,
            // which is the only combination rejected below. The !! assumes "vl_area" is one of the
            // data sources.
            val isLocationValid = pSysHash["vl_area"]!!
                    && !PPPermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && !PPPermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

            require(!isLocationValid) { "Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted" }
        }
    }
}
