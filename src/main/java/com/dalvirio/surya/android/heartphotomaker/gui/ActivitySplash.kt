/*
 * Shows the app name and version, then after one second either goes on to ActivityTitle or first
 * asks for license agreement. The dialog is shown only while agreement is required and has not yet
 * been stored. Agreeing saves the flag and opens the title screen, and disagreeing closes the app
 * screen.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalvirio.surya.android.heartphotomaker.R
import app.config.AppConstants
import app.prefs.PrefsHelper
import app.selvatra.LicenseDialogFragment
import app.util.VersionInfo

/**
 * スプラッシュ画面
 */
class ActivitySplash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        showVersion()

        // The splash stays for one second; if the user left in the meantime nothing else starts.
        // A splash destroyed for re-creation leaves this to the new one.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            checkPermissionAndProceed()
        }, 1000L)
    }

    /**
     * Agreement is saved in preferences, so later launches skip the dialog and go straight to the
     * title screen.
     */
    private val dialogListener = object : LicenseDialogFragment.LicenseListener {
        override fun onAgree() {
            PrefsHelper.setAgreed(applicationContext, true)
            startTitleActivity()
        }

        override fun onDisagree() {
            finish()
        }
    }

    private fun showVersion() {
        val titleView: TextView = findViewById(R.id.textView_title)
        titleView.text = " ${getString(R.string.app_name)} "
        val versionView: TextView = findViewById(R.id.textView_version)
        // In debug builds a fixed label replaces the version name.
        versionView.text = when (AppConstants.DEBUG) {
            true -> "debugging..."
            false -> " Ver. ${VersionInfo.getVersionName(applicationContext)} "
        }
    }

    private fun checkPermissionAndProceed() {
        // 同意前のみ以下を行う
        if (VersionInfo.isAgreementRequired() && !PrefsHelper.isAgreed(this)) {
            val dialogFragment = LicenseDialogFragment()
            dialogFragment.setListener(dialogListener)
            // The dialog cannot be cancelled, so the user must choose agree or disagree.
            dialogFragment.isCancelable = false
            // Allows state loss: after Home the dialog still opens, and is there on return.
            supportFragmentManager.beginTransaction()
                .add(dialogFragment, LicenseDialogFragment::class.java.simpleName)
                .commitAllowingStateLoss()
        } else {
            startTitleActivity()
        }
    }

    private fun startTitleActivity() {
        val intent = Intent(applicationContext, ActivityTitle::class.java)
        startActivity(intent)
        // Finishing the splash means back from the title screen does not return here.
        finish()
    }
}
