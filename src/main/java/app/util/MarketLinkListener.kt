package app.util

import androidx.fragment.app.FragmentActivity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.util.AlertDialogFragment.DialogButton

class MarketLinkListener(
    private val applicationId: String,
    private val activity: FragmentActivity,
) : AlertDialogFragment.OnDialogButtonListener {

    @Suppress("Deprecation")
    override fun onButtonClicked(button: DialogButton) {
        when (button) {
            DialogButton.Positive -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // The market: scheme needs an app that handles it; without one the failure is
                // only logged, and the dialog comes back on the next resume.
                val uri = "market://details?id=".plus(applicationId)
                intent.setData(Uri.parse(uri))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.info(e.toString())
                }
            }
            else -> {
            }
        }
    }
}
