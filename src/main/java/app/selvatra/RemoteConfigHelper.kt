package app.selvatra

import app.util.NewlineFormatter
import com.dalvirio.surya.android.heartphotomaker.R
import g6.j_2
import g6.k_2

object RemoteConfigHelper {

    fun initialize() {
        val configSettings = k_2.b_2().c()

        j_2.j().u(configSettings)
        j_2.j().w(R.xml.remote_config_defaults)
    }

    fun fetchConfig() {
        j_2.j().i()
    }

    /**
     * Remote text may carry escaped newline sequences; they are turned into real line breaks
     * before display.
     */
    fun getMessage(): String {
        val message: String = j_2.j().m("message")
        return NewlineFormatter.replaceEscapedNewlines(message)
    }

    fun getForceUpdateVersion(): Int {
        // Fails with NumberFormatException if the value is not an integer.
        return j_2.j().l("force_update_version").toInt()
    }
}
