/*
 * Declares the fetch contract, which returns a response body as a string, and a shared helper that
 * disconnects an HttpURLConnection and swallows any exception the disconnect throws.
 */
package jp.co.evvetro.ppsdk.core.network.request

import java.net.HttpURLConnection

/**
 * HttpRequestを定義するInterfaceです。
 */
internal interface HttpRequest {

    /**
     * 指定したURLへリクエストし、レスポンスを文字列で返します。
     */
    fun fetch(url: String): String

    /**
     * HTTPコネクションをクローズするクラスです。
     */
    object ConnectionCloser {
        /**
         * HTTPコネクションをクローズします。
         *
         * @param connection コネクション
         */
        fun disconnect(connection: HttpURLConnection) {
            try {
                connection.disconnect()
            } catch (e: Exception) {
                // 切断時の例外は無視します
            }
        }
    }
}
