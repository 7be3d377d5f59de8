/*
 * Network contract: the app-auth, user-info and generic request calls all return a Pair of
 * nullable strings and may throw JSONException. The companion supplies the HTTP method names, the
 * service URLs, the header prefixes and the default user agent.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException

/**
 * 漢: NW IFパッケージ公開API
 * 　API for SDK network accessor.
 */
interface PP3CNetworkAccessorIF {

    @Throws(JSONException::class)
    fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>

    @Throws(JSONException::class)
    fun requestGetUserInfo(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>

    /**
     * リクエスト送信
     */
    @Throws(JSONException::class)
    fun requestUrl(
        method: String,
        headers: HashMap<String, String>?,
        url: String,
        queryParams: HashMap<String, String>?,
        requestBody: String?
    ): Pair<String?, String?>

    /**
     * This call returns nothing, so results for each item can come back only through the callback
     * of its PP3CLogSendObj.
     */
    fun sendMultiLog(
        headers: HashMap<String, String>?,
        url: String?,
        logSendObjs: ArrayList<PP3CLogSendObj>
    )

    companion object {
        /* リクエスト種別 */
        const val HTTP_REQUEST_GET = "GET"

        const val HTTP_REQUEST_POST = "POST"

        /* ドメイン & URL */
        private fun getAppAuthDomain() = "pp3-sdk-api.evvetro.jp"
        // Both URLs are built from getAppAuthDomain, so changing the host there moves both
        // endpoints together.
        fun getAppAuthUrl() = "https://${getAppAuthDomain()}/api/appauth"
        fun getUserInfoUrl() = "https://${getAppAuthDomain()}/api/userinfo"

        /* デフォルトユーザーエージェント取得 */
        fun getDefaultUserAgent(): String? {
            // The value stays null if the property is unset or if reading it throws, for example a
            // SecurityException; callers must handle null.
            var ua: String? = null
            try {
                ua = System.getProperty("http.agent")
            } catch (e: Exception) {
            }
            return ua
        }

        /* ヘッダープレフィックス */
        const val PREFIX_APP_AUTH = "PP3API-APPAUTH"

        const val PREFIX_GET_USER_INFO = "PP3API-USERINFO"

    }


}
