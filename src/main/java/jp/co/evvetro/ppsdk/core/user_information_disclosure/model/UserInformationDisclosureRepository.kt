/*
 * Fetches a user-information disclosure JSON document over HTTP and turns it into a
 * DisclosureEntity passed to a callback. The repository builds its base URL from a domain constant
 * and an encoded platform string. loadDisclosure fetches on the IO dispatcher, parses on Default,
 * then calls back on Main. Empty bodies, non-2000 codes, missing content and parse exceptions all
 * become an entity with a fixed Japanese error title and message, and buildErrorEntity covers a
 * null fetch result.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.content.Context
import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.network.request.HttpRequest
import jp.co.evvetro.ppsdk.core.network.request.StringHttpRequest
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureEntity
import jp.co.evvetro.ppsdk.core.util.AppInfoUtil
import jp.co.evvetro.ppsdk.core.util.EncodingUtil
import jp.co.evvetro.ppsdk.core.util.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UserInformationDisclosureRepository @JvmOverloads constructor(
    var context: Context,
    var type: PP3CUserInformationDisclosureType,
    private val requester: HttpRequest = StringHttpRequest()
) : HttpRequest by requester {

    /**
     * Computed once from the constructor's context; reassigning context later does not change it
     * or urlPath.
     */
    private val platformPath: String =
        EncodingUtil.encode("android/" + AppInfoUtil.getAppInfo(context))

    lateinit var urlPath: String
        private set

    init {
        initUrlPath()
    }

    /**
     * Reads the domain constant at call time, so calling this again rebuilds urlPath from its
     * current value while keeping platformPath as constructed.
     */
    fun initUrlPath() {
        this.urlPath = "https://${PP3CConst.userInformationDisclosureDomain}/ppsdk3/${this.platformPath}"
    }

    /**
     * Load disclosure data
     */
    fun loadDisclosure(callback: (item: DisclosureEntity) -> Unit) {

        // For the WebView type this returns without ever invoking the callback, so callers must
        // not wait on it.
        when (this.type) {
            PP3CUserInformationDisclosureType.WebView -> return
            else -> {}
        }

        var data: String? = null
        var statementData: DisclosureEntity? = null
        // Each call creates its own scope, so nothing shown cancels the request; the callback runs
        // on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            /**
             * バックグラウンドで通信を行う。
             */
            withContext(Dispatchers.IO) {
                // The final URL is urlPath with the JSON path constant appended directly, with no
                // separator added here.
                val requestBuilder = StringBuilder().apply {
                    append(this@UserInformationDisclosureRepository.urlPath)
                    append(PP3CConst.USER_INFORMATION_DISCLOSURE_JSON)
                }

                data =
                    this@UserInformationDisclosureRepository.fetch(requestBuilder.toString())
            }

            /**
             * 取得した内容を判定
             */
            withContext(Dispatchers.Default) {
                data?.let {
                    statementData = parseResponse(it)
                }
            }

            // parseResponse never returns null, so this branch runs only when fetch produced null.
            if (statementData == null) {
                statementData = buildErrorEntity(this@UserInformationDisclosureRepository)
            }

            // Non-null here because either the parse or the fallback above assigned it.
            callback(statementData!!)
        }
    }

    companion object {
        fun parseResponse(jsonStr: String): DisclosureEntity {

            if (TextUtils.isEmpty(jsonStr)) {
                val entity = DisclosureEntity()
                entity.title = "エラー"
                entity.content =
                    "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"

                return entity
            }

            val entity = DisclosureEntity()
            try {
                val json = JSONObject(jsonStr)
                entity.code = JsonUtil.getCode(json)
                // Only code 2000 fills the entity; any other code, for example 4000, yields the
                // error entity instead.
                when (entity.code) {
                    2000 -> {
                        // getJSONObject throws when "data" is missing, and the catch below turns
                        // that into the error entity.
                        val dataObj = json.getJSONObject("data")
                        entity.title = JsonUtil.getString("title", dataObj)
                        entity.content = JsonUtil.getString("content", dataObj)

                        // content が null の場合は通信エラーとする
                        if (entity.content == null) {
                            val errorEntity = DisclosureEntity()
                            errorEntity.title = "エラー"
                            errorEntity.content =
                                "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"
                            return errorEntity
                        }

                        // 以下の項目は読み込むのみで保持しない
                        JsonUtil.getString("image_url", dataObj)
                        JsonUtil.getString("supplement", dataObj)
                        JsonUtil.getString("link", dataObj)
                        JsonUtil.getString("link_text", dataObj)
                    }
                    else -> {
                        val errorEntity = DisclosureEntity()
                        errorEntity.title = "エラー"
                        errorEntity.content =
                            "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"
                        return errorEntity
                    }
                }

            } catch (e: Exception) {
                val errorEntity = DisclosureEntity()
                errorEntity.title = "エラー"
                errorEntity.content =
                    "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"
                return errorEntity
            }

            // On success the entity carries code, title and content; title may still be null if
            // the server omitted it.
            return entity
        }


        fun buildErrorEntity(repository: UserInformationDisclosureRepository): DisclosureEntity {
            val statementData = DisclosureEntity()
            statementData.title = "エラー"
            statementData.content =
                "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。"
            return statementData
        }
    }
}
