/*
 * Shows the user information disclosure screen in one of three styles. show stores the caller's
 * callback, then takes one of two paths. For the dialog and lower-half styles, it asks the
 * repository to load the disclosure and hand it to the matching launcher. For the web view style,
 * it opens the web view activity with the repository's URL path directly. invokeCallback runs
 * whichever callback was stored last.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.content.Intent

import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.UserInformationDisclosureRepository
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity

/**
 * ユーザー情報の取得開示画面の制御クラスです。
 */
internal object UserInformationDisclosureManager {

    /**
     * Holds a single callback shared across calls. A later show overwrites an earlier callback,
     * and invokeCallback does not clear it, so the same callback can run more than once.
     */
    var pendingCallback: (() -> Unit)? = null

    /**
     * 保持しているコールバックを呼び出します。
     */
    fun invokeCallback() {
        try {
            pendingCallback?.invoke()
        } catch (e: Exception) {
            // コールバック内の例外は無視します
        }
    }

    /**
     * データの取得し、ユーザー情報の取得開示画面の表示を行います。
     *
     * @param activity Activity
     * @param type     ユーザー情報の取得開示ダイアログ種別
     * @param option   その他オプション
     * @param callback コールバック
     */
    fun show(
        activity: Activity,
        type: PP3CUserInformationDisclosureType,
        option: HashMap<String?, String?>,
        callback: () -> Unit
    ) {
        try {
            // The callback is stored before anything that can throw, so it is kept even when
            // loading or launching fails and the exception is swallowed below.
            pendingCallback = callback
            val applicationContext = activity.applicationContext
            val repository = UserInformationDisclosureRepository(applicationContext, type)

            when (type) {
                PP3CUserInformationDisclosureType.Dialog -> {
                    // 取得
                    repository.loadDisclosure(DialogLauncher(activity))
                }

                PP3CUserInformationDisclosureType.LowerHalfView -> {
                    // 取得
                    repository.loadDisclosure(LowerHalfLauncher(activity))
                }

                PP3CUserInformationDisclosureType.WebView -> {
                    val pathName = repository.urlPath
                    val intent = Intent(
                        activity,
                        PP3CUserInformationDisclosureWebViewActivity::class.java
                    )
                    intent.putExtra("INTENT_KEY_HTML_URL_PATH", pathName)
                    activity.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            // 表示時の例外は無視します
        }
    }
}
