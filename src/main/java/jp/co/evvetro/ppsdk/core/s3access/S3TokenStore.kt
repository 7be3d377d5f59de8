/*
 * Keeps temporary S3 credentials in memory, mirrored in shared preferences under fixed keys, and
 * reloads all four values from preferences on construction. Each credential getter checks the
 * stored expiration first. Once less than ten minutes remain, the getter clears its own field and
 * preference entry and returns null. updateS3Token writes a new JSON token to preferences and
 * memory one field at a time.
 */
package jp.co.evvetro.ppsdk.core.s3access

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3TokenAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.util.DateFormatter

import org.json.JSONException
import org.json.JSONObject

/**
 * 取得したS3トークン情報をSharedPreferenceに保存するクラスです。
 *
 * @param sharePreferenceAccessor SharePreferenceへのアクセサ
 */
internal class S3TokenStore(
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF
): PP3CS3TokenAccessorIF {
    /**
     * Clearing is lazy and per property: reading one credential clears only that one, and the
     * others stay in preferences until their own getters run.
     */
    override var accessKeyId: String? = null
        get() {
            if (isExpired(expiration)) {
                field = null
                sharePreferenceAccessor.putString("access_key_id", null)
            }
            return field
        }

    override var sessionToken: String? = null
        get() {
            if (isExpired(expiration)) {
                field = null
                sharePreferenceAccessor.putString("session_token", null)
            }
            return field
        }

    override var secretAccessKey: String? = null
        get() {
            if (isExpired(expiration)) {
                field = null
                sharePreferenceAccessor.putString("secret_access_key", null)
            }
            return field
        }

    override var expiration: String? = null

    /**
     * Assigning through the properties stores the values without any expiry check, because the
     * check runs only on read.
     */
    init {
        accessKeyId = sharePreferenceAccessor.getString("access_key_id", null)
        sessionToken = sharePreferenceAccessor.getString("session_token", null)
        secretAccessKey = sharePreferenceAccessor.getString("secret_access_key", null)
        expiration = sharePreferenceAccessor.getString("expiration", null)
    }

    /**
     * S3トークン情報を更新します。
     *
     * @param s3Token 新しいS3トークン情報
     */
    override fun updateS3Token(s3Token: JSONObject) {
        // Fields are applied in the order secret, access, session, expiration. getString throws
        // JSONException on a missing key, so if "session" is absent, the secret and access key are
        // updated but session and expiration are not. An empty string leaves the existing value
        // unchanged.
        try {
            (s3Token.getString("secret_key")).let {
                if (it.isNotEmpty()) {
                    sharePreferenceAccessor.putString("secret_access_key", it)
                    secretAccessKey = it
                }
            }
            (s3Token.getString("access_key")).let {
                if (it.isNotEmpty()) {
                    sharePreferenceAccessor.putString("access_key_id", it)
                    accessKeyId = it
                }
            }
            (s3Token.getString("session")).let {
                if (it.isNotEmpty()) {
                    sharePreferenceAccessor.putString("session_token", it)
                    sessionToken = it
                }
            }
            (s3Token.getString("expiration")).let {
                if (it.isNotEmpty()) {
                    sharePreferenceAccessor.putString("expiration", it)
                    expiration = it
                }
            }
        } catch (e: JSONException) {
            // 項目が取得できない場合、以降の項目は更新しません
        }
    }

    companion object {
        /**
         * 有効期限が切れているかどうかの判定です。
         *
         * ※残り10分を切っている場合は有効期限切れとして判定します。
         * 　有効期限が未設定の場合は有効期限切れとして判定しません。
         *
         * @param strExpiration 有効期限
         * @return true：有効期限が切れている　false：有効期限が切れていない
         */
        private fun isExpired(strExpiration: String?): Boolean {
            // A null expiration never counts as expired. Example: with an expiration of 12:00 UTC,
            // at 11:52 only 8 minutes remain, which is under 10, so the token is expired; at
            // 11:45, 15 minutes remain, so it is not.
            if (strExpiration != null) {
                val expirationMillis: Long = DateFormatter.parseToMillis(strExpiration, false)
                val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
                // The UTC calendar does not change this value, because Calendar time is epoch
                // milliseconds.
                val currentMillis: Long = calendar.time.time
                if (expirationMillis - currentMillis < 10*60*1000) {
                    return true
                }
            }
            return false
        }
    }
}
