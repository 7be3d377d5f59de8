package jp.co.evvetro.ppsdk.core.network.request

import java.net.HttpURLConnection

import jp.co.evvetro.ppsdk.core.network.common.HttpConnectionFactory
import jp.co.evvetro.ppsdk.core.util.GzipUtil

/**
 * テキストデータを受信するクラスです。
 */
internal class StringHttpRequest : HttpRequest {
    override fun fetch(
        url: String
    ): String {
        // An empty string means failure: a null connection, a non-200 status, or an exception.
        var resultStr = ""
        try {
            val connection: HttpURLConnection? = HttpConnectionFactory.openConnection(url)
            connection?.run {
                // The body is always passed through GzipUtil.decompress. The connection is
                // disconnected whatever the status, and when decompressing throws.
                try {
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        resultStr = GzipUtil.decompress(inputStream)
                    }
                } finally {
                    HttpRequest.ConnectionCloser.disconnect(this)
                }
            }
        } catch (e: Exception) {
            // 取得に失敗した場合は空文字を返します
        }
        return resultStr
    }
}
