/*
 * Small checks on the running app and device: its version name, whether an agreement is needed,
 * whether a network is connected and whether the default language is Japanese.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import java.util.Locale

object VersionInfo {
    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /** The terms of use must be agreed to before the app is used. */
    fun isAgreementRequired(): Boolean = true

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    val isJapanese: Boolean
        get() = Locale.getDefault().language == Locale.JAPANESE.language
}
