/*
 * Keeps boolean and integer settings in one private SharedPreferences file. Every getter falls
 * back to false or 0 when its key is missing. Every setter saves through apply, which updates
 * memory at once and writes the file in the background.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings: the premium flag ("premium_option"), the licence agreement, camera auto-save
 * and the self-timer. Shares its file with CameraHelper's camera id.
 */
object PrefsHelper {
    /**
     * Going through the application context means any context, activity or service, reaches the
     * same file.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("heartphotomaker_util", Context.MODE_PRIVATE)
    }

    fun getBoolean(context: Context, key: String): Boolean = getPreferences(context).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        getPreferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * setBoolean and setPurchased only forward to putBoolean; the caller picks the key.
     */
    fun setBoolean(context: Context, key: String, value: Boolean) = putBoolean(context, key, value)

    fun setPurchased(context: Context, key: String, value: Boolean) = putBoolean(context, key, value)

    fun isPurchased(context: Context, key: String): Boolean = getBoolean(context, key)

    fun isAgreed(context: Context): Boolean = getBoolean(context, "agreed")

    fun setAgreed(context: Context, agreed: Boolean) = putBoolean(context, "agreed", agreed)

    fun isAutoSave(context: Context): Boolean = getBoolean(context, "auto_save")

    fun setAutoSave(context: Context, autoSave: Boolean) = putBoolean(context, "auto_save", autoSave)

    /** 0 (off), 2, 5 or 10. */
    fun getTimerSeconds(context: Context): Int = getPreferences(context).getInt("timer_sec", 0)

    /**
     * Stores any integer; nothing here holds it to the listed values.
     */
    fun setTimerSeconds(context: Context, seconds: Int) {
        getPreferences(context).edit().putInt("timer_sec", seconds).apply()
    }
}
