/*
 * Key/value persistence contract with typed puts and gets. Each getter receives the fallback to
 * return when the key is absent, and the contract also covers key removal and a log sequence
 * number.
 */
package jp.co.evvetro.ppsdk.core.interfaces

/**
 * 漢: SP I/Fパッケージ公開API
 * 　SharePreferences PUT/GET Interface
 * 　key/value型の永続保存データを管理する。
 */
interface PP3CSharePreferenceAccessorIF {

    /*キー値設定*/
    fun putString(key: String, value: String?)

    fun putInt(key: String, value: Int)

    fun putBoolean(key: String, value: Boolean)

    fun putLong(key: String, value: Long)

    /*キー値取得*/
    fun getString(key: String, defaultVal: String): String

    fun getInt(key: String, defaultVal: Int): Int

    fun getBoolean(key: String, defaultVal: Boolean): Boolean

    fun getLong(key: String, defaultVal: Long): Long

    fun getKeyFlag(key: String): Boolean

    /**
     * The default body does nothing, so an implementation that does not override it leaves the key
     * stored.
     */
    fun removeKey(key: String) {}

    /*通番取得*/
    fun getLogIdx(): Int

    companion object {

        /**
         * Key names for the last update times of the beacon, geo and notice resources.
         */
        const val BEACON_UPDATE_LAST_TIME_KEY = "beacon_update_last_time"

        const val GEO_UPDATE_LAST_TIME_KEY = "geo_update_last_time"

        const val NOTICE_UPDATE_LAST_TIME_KEY = "notice_update_last_time"
    }
}
