/*
 * Gives access to the Firebase Remote Config singleton. initialize installs default settings and
 * the bundled XML defaults, and fetchConfig pulls server values and activates them in the
 * background. The getters read whatever values are active, which are the defaults until an
 * activation completes.
 */
package app.selvatra

import app.util.NewlineFormatter
import com.dalvirio.surya.android.heartphotomaker.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object RemoteConfigHelper {

    fun initialize() {
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
    }

    fun fetchConfig() {
        // Neither success nor failure is observed, so newly fetched values appear only on later
        // reads.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /**
     * A key absent from both server and defaults reads as an empty string.
     */
    fun getMessage(): String {
        val message: String = FirebaseRemoteConfig.getInstance().getString("message")
        return NewlineFormatter.replaceEscapedNewlines(message)
    }

    fun getForceUpdateVersion(): Int {
        // A value that is not a whole number reads as 0.
        return FirebaseRemoteConfig.getInstance().getLong("force_update_version").toInt()
    }
}
