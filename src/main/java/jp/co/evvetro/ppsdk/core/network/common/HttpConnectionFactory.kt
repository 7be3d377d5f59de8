/*
 * Opens a GET connection with AppUtil headers and 60-second connect and read timeouts, and
 * connects it before returning it. Any failure, such as a malformed URL or a network error, is
 * printed and yields null, so callers must null-check the result.
 */
package jp.co.evvetro.ppsdk.core.network.common

import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import jp.co.evvetro.ppsdk.core.util.AppUtil

/**
 * HTTP接続に必要な初期設定を行うクラスです。
 */
internal object HttpConnectionFactory {

    /**
     * HTTP接続に必要な初期設定を行います。
     *
     * @param requestUrl リクエストURL
     * @return コネクション
     */
    fun openConnection(requestUrl: String): HttpURLConnection? {
        try {
            val url = URL(requestUrl)
            // Below API level 8, HTTP keep-alive is switched off process-wide before opening;
            // otherwise both branches open the connection the same way.
            val connection = if (Integer.parseInt(Build.VERSION.SDK) < 8 ) {
                System.setProperty("http.keepAlive", "false")
                url.openConnection() as HttpURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
            connection.connectTimeout = 60000
            connection.readTimeout = 60000
            connection.requestMethod = "GET"
            AppUtil.setHeaders(connection)

            connection.connect()
            return connection
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
