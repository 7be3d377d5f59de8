/*
 * Serves as a callback that takes a DisclosureEntity. It starts the dialog-style disclosure
 * activity with the entity under the extra "INTENT_KEY_DATA_ENTITY", and passes 0, 0 to
 * overridePendingTransition so that no transition animation plays.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.content.Intent

import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureEntity
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity

/**
 * ダイアログ型の表示を行います。
 *
 * @param activity Activity
 */
internal class DialogLauncher(
    private val activity: Activity
): ((DisclosureEntity) -> Unit) {
    override fun invoke(info: DisclosureEntity) {
        val intent = Intent(activity, PP3CUserInformationDisclosureDialogActivity::class.java)
        intent.putExtra("INTENT_KEY_DATA_ENTITY", info)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }
}
