/*
 * Shows a one-button dialog that cannot be cancelled, asking the user to update when the required
 * version code is above the current one. Pressing OK opens the store page for the given
 * application ID through MarketLinkListener. The return value tells the caller whether the dialog
 * was shown.
 */
package app.util

import androidx.fragment.app.FragmentActivity
import app.util.AlertDialogFragment.AlertType
import java.util.Locale

class UpdateChecker {
    fun showUpdateDialogIfNeeded(
        activity: FragmentActivity,
        requiredAppVersionCode: Int,
        currentAppVersionCode: Int,
        applicationID: String,
    ): Boolean {
        // Prompts only when a newer version is required, e.g. required 6 and current 5 shows the
        // dialog, required 5 and current 5 does not.
        if (requiredAppVersionCode > currentAppVersionCode) {
            // Locale equality needs both language and country to match, so Japanese without the JP
            // country gets the English text.
            val message = if (Locale.getDefault() == Locale.JAPAN) {
                "アプリを更新してください"
            } else {
                "Please update the APP"
            }
            val dialog =
                AlertDialogFragment.newInstance(
                    AlertType.OneButton,
                    msg = message,
                    positive = activity.getString(android.R.string.ok),
                    cancelable = false,
                )
            dialog.setListener(MarketLinkListener(applicationID, activity))
            dialog.show(activity.supportFragmentManager)
            return true
        }
        return false
    }
}
