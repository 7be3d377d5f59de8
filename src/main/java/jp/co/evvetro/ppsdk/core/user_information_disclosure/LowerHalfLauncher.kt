/*
 * Serves as a callback that takes a DisclosureEntity. It starts the lower-half disclosure activity
 * with the entity under the extra "INTENT_KEY_DATA_ENTITY", and suppresses the transition
 * animation by passing 0, 0 to overridePendingTransition.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.content.Intent

import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureEntity
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity

/**
 * 下半分表示型の表示を行います。
 *
 * @param activity Activity
 */
internal class LowerHalfLauncher(
    private val activity: Activity
): ((DisclosureEntity) -> Unit) {
    override fun invoke(info: DisclosureEntity) {
        val intent = Intent(activity, PP3CUserInformationDisclosureLowerHalfActivity::class.java)
        intent.putExtra("INTENT_KEY_DATA_ENTITY", info)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }
}
