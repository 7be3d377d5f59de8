/*
 * Wraps Android SharedPreferences behind PP3CSharePreferenceAccessorIF and routes each key to one
 * of two private preference files by its prefix. Keys starting with "debug." go to preferenceName
 * plus ".debug" and all others to preferenceName itself; with preferenceName "sdk", the key
 * "debug.host" lands in "sdk.debug" and "host" lands in "sdk". Writes use apply(), so the new
 * value is visible in memory at once while the disk write happens in the background. getLogIdx is
 * the one method that skips the routing and always uses the main file.
 */
package jp.co.evvetro.ppsdk.core.storage

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

class SharedPrefsAccessor(
    applicationContext: Context,
    private val preferenceName: String,
) : PP3CSharePreferenceAccessorIF {
    private val context: Context = applicationContext
    /**
     * Built once from the constructor argument, so the debug file name always follows the main
     * one.
     */
    private val debugPreferenceName = "$preferenceName.debug"

    /**
     * for debugフラグに応じて保存するファイルを変更する
     * @param key SharedPreferencesに保存するキー名
     * @return キーが "debug." で始まる場合=>preferenceName + ".debug" それ以外=>preferenceName
     */
    private fun selectPreferenceName(key: String): String {
        return if (key.startsWith("debug.")) {
            debugPreferenceName
        } else {
            preferenceName
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE)
            .getBoolean(key, defValue)
    }

    override fun getInt(key: String, defValue: Int): Int {
        return context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE)
            .getInt(key, defValue)
    }

    override fun getKeyFlag(key: String): Boolean {
        // Reports whether the key is present in the chosen file at all, whatever its value or
        // type, by looking it up in the map returned by all.
        return context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE).all.containsKey(key)
    }

    @Synchronized
    override fun getLogIdx(): Int {
        val result =
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getInt(PP3CConst.PREF_KEY_LOG_IDX, 0) + 1
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putInt(PP3CConst.PREF_KEY_LOG_IDX, result)
            .apply()
        return result
    }

    override fun getLong(key: String, defValue: Long): Long {
        return context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE)
            .getLong(key, defValue)
    }

    override fun getString(key: String, defValue: String?): String? {
        return context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE)
            .getString(key, defValue)
    }

    override fun putBoolean(key: String, value: Boolean) {
        context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE).edit()
            .putBoolean(key, value).apply()
    }

    override fun putInt(key: String, value: Int) {
        context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE).edit()
            .putInt(key, value).apply()
    }

    override fun putLong(key: String, value: Long) {
        context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE).edit()
            .putLong(key, value).apply()
    }

    override fun putString(key: String, value: String?) {
        // Passing null here makes SharedPreferences drop the key, the same effect as removeKey.
        context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE).edit()
            .putString(key, value).apply()
    }

    override fun removeKey(key: String) {
        context.getSharedPreferences(selectPreferenceName(key), Context.MODE_PRIVATE).edit()
            .remove(key).apply()
    }
}
