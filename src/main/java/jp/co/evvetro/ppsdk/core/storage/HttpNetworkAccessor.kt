/*
 * Sends HTTP requests with HttpURLConnection and reports each outcome as a pair of status code
 * text and response body. The two app-auth style methods build a signed JSON body and POST it
 * through requestUrl. requestUrl adds query parameters, applies headers and timeouts, and records
 * request and response details through AppUtil when logging is enabled for the application
 * context. sendMultiLog runs requestUrl for many log bodies on a small thread pool and stops
 * starting new sends once one does not return 200. Timeouts, I/O errors and interruption end up in
 * the returned pair rather than being thrown.
 */
package jp.co.evvetro.ppsdk.core.storage

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.util.AppUtil
import jp.co.evvetro.ppsdk.core.util.DateFormatter
import jp.co.evvetro.ppsdk.core.util.HashUtil

import org.json.JSONObject

/**
 * HttpNetworkAccessor
 *
 * URL connection class
 *
 * @property sdkContext PP3CSDKContextIF
 */
internal class HttpNetworkAccessor(val sdkContext: PP3CSDKContextIF) : PP3CNetworkAccessorIF {

    /**
     * Request AppAuth
     *
     * @param appAuthUrl String
     * @param packageName String
     * @param appAuthKey String
     * @return Pair<String?, String?>
     */
    override fun requestAppAuth(
        appAuthUrl: String,
        packageName: String,
        appAuthKey: String
    ): Pair<String?, String?> {
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        val userAgent = PP3CNetworkAccessorIF.defaultUserAgent
        if (userAgent != null) {
            headers["User-Agent"] = userAgent
        }
        val queryParams = HashMap<String, String>()
        val requestBody = JSONObject()

        // Current epoch milliseconds as decimal text, sent as the time field; it is not part of
        // the signed message below.
        val time = Date().time.toString()
        requestBody.put("os", "android")
        requestBody.put("app", packageName)
        requestBody.put("uuid", sdkContext.userDataAccessor.uuid)
        requestBody.put("time", time)

        // The signed message depends only on the fixed prefix, the package name and the current
        // day formatted as yyyyMMdd, so one key gives the same app_auth value for every request
        // made on the same formatted day.
        val msg = PP3CNetworkAccessorIF.PREFIX_APP_AUTH + "_android_" + packageName + "_" + DateFormatter.format("yyyyMMdd")
        val appAuthSign = HashUtil.sign(appAuthKey, msg)
        requestBody.put("app_auth", appAuthSign)

        val requestBodyStr = requestBody.toString()

        // POST with no query parameters; the pair from requestUrl is handed back to the caller
        // unchanged.
        return requestUrl(
            PP3CNetworkAccessorIF.HTTP_REQUEST_POST,
            headers,
            appAuthUrl,
            queryParams,
            requestBodyStr
        )
    }

    /**
     * Request UserInfo
     *
     * @param appAuthUrl String
     * @param packageName String
     * @param appAuthKey String
     * @return Pair<String?, String?>
     */
    override fun requestGetUserInfo(
        appAuthUrl: String,
        packageName: String,
        appAuthKey: String
    ): Pair<String?, String?> {
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        val userAgent = PP3CNetworkAccessorIF.defaultUserAgent
        if (userAgent != null) {
            headers["User-Agent"] = userAgent
        }
        val queryParams = HashMap<String, String>()

        val requestBody = JSONObject()

        val time = Date().time.toString()
        requestBody.put("os", "android")
        requestBody.put("app", packageName)
        requestBody.put("uuid", sdkContext.userDataAccessor.uuid)
        requestBody.put("time", time)

        // Same body layout as requestAppAuth and posted to the URL passed in as appAuthUrl; only
        // the prefix in the signed message differs.
        val msg = PP3CNetworkAccessorIF.PREFIX_GET_USER_INFO + "_android_" + packageName + "_" + DateFormatter.format("yyyyMMdd")
        val appAuthSign = HashUtil.sign(appAuthKey, msg)
        requestBody.put("app_auth", appAuthSign)

        val requestBodyStr = requestBody.toString()

        return requestUrl(
            PP3CNetworkAccessorIF.HTTP_REQUEST_POST,
            headers,
            appAuthUrl,
            queryParams,
            requestBodyStr
        )
    }

    /**
     * Request URL
     *
     * @param method String -> "GET", "POST", ...
     * @param headers HashMap<String, String>
     * @param url String
     * @param queryParams HashMap<String, String>
     * @param requestBody String
     * @return Pair<String?, String?> -> Pair<statusCode(String), responseData(String)>
     */
    override fun requestUrl(
        method: String,
        headers: HashMap<String, String>,
        url: String,
        queryParams: HashMap<String, String>,
        requestBody: String
    ): Pair<String?, String?> {

        // Declared outside the try so cleanUp can disconnect after a failure; result starts as
        // (null, null), which is what callers get when no response code was read.
        var connection: HttpURLConnection? = null
        var result: Pair<String?, String?> = Pair(null, null)

        val requestInfo = JSONObject()
        var isLogEnabled = false
        // Runs only on the exception paths: it disconnects any open connection and, when logging
        // is on, saves the request details with whatever result holds, so a failed request is
        // usually logged with null code and data.
        fun cleanUp(){
            connection?.disconnect()
            if (isLogEnabled) {
                // 保存响应码和响应数据
                requestInfo.put(
                    "request_response_code",
                    result.first
                )
                requestInfo.put(
                    "request_response_data",
                    result.second
                )
                AppUtil.saveLog(sdkContext.sharePreferenceAccessor, requestInfo)
            }
        }

        try {
            // Read inside the try so a failure here goes through the same catch blocks.
            isLogEnabled = AppUtil.isLogEnabled(sdkContext.applicationContext)
            if (isLogEnabled) {
                requestInfo.put(
                    "request_time",
                    System.currentTimeMillis()
                ) //请求的系统时间
                requestInfo.put("request_url", url)
                requestInfo.put("request_method", method)
                requestInfo.put("request_headers", headers)
                requestInfo.put("request_queryParams", queryParams)
                requestInfo.put("request_requestBody", requestBody)
            }


            var postUrl = url
            // Joins the map into a query string, URL-encoding each key and value as UTF-8, so {q:
            // "a b"} turns url into url?q=a+b; pairs follow HashMap iteration order.
            if (queryParams.count() > 0) {
                var queryStr = ""
                queryParams.forEach { (key, value) ->
                    if (queryStr.count() > 0) {
                        queryStr += "&"
                    }
                    queryStr += URLEncoder.encode(key, "UTF-8") + "=" +
                            URLEncoder.encode(value, "UTF-8")
                }
                postUrl += "?$queryStr"
            }

            connection = URL(postUrl).openConnection() as HttpURLConnection

            with(connection!!) {
                this.requestMethod = method
                // Redirects are not followed, so a 3xx response comes back as its status code with
                // null data.
                this.instanceFollowRedirects = false
                // Output is enabled for every method except GET, but only POST writes a body
                // below.
                this.doOutput = method != PP3CNetworkAccessorIF.HTTP_REQUEST_GET
                this.doInput = true
                // 3 s to connect and 30 s between reads; exceeding either raises
                // SocketTimeoutException, which is caught below.
                this.connectTimeout = 3000
                this.readTimeout = 30000

                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }

                connect()

                // The body is printed with PrintStream's default charset, and the stream is closed
                // before the response code is read.
                if (method == PP3CNetworkAccessorIF.HTTP_REQUEST_POST) {
                    val os = this.outputStream
                    val ps = PrintStream(os)
                    ps.print(requestBody)
                    ps.close()
                }

                val status = this.responseCode
                // Only a 200 response has its body read; any other status, e.g. 404, gives ("404",
                // null).
                if (status == HttpURLConnection.HTTP_OK) {
                    val inputStream = BufferedInputStream(this.inputStream)
                    val responseData = inputStream.readText()
                    result = Pair(status.toString(), responseData)
                } else {
                    result = Pair(status.toString(), null)
                }

                disconnect()

                // On success the log is saved here, after disconnect, instead of through cleanUp.
                if (isLogEnabled) {
                    requestInfo.put(
                        "request_response_code",
                        result.first
                    )
                    requestInfo.put(
                        "request_response_data",
                        result.second
                    )
                    AppUtil.saveLog(sdkContext.sharePreferenceAccessor, requestInfo)
                }

                return result
            }

        } catch (e: SocketTimeoutException) {
            // Timeouts, I/O errors and interruption are swallowed: cleanUp runs and the final
            // return hands back result.
            cleanUp()
        } catch (e: IOException) {
            cleanUp()
        } catch (e: InterruptedException) {
            cleanUp()
        } catch (e: Throwable) {
            // Any other throwable is logged through cleanUp and then rethrown to the caller.
            cleanUp()
            throw e
        }

        return result
    }

    /**
     * Multi Send Log
     *
     * @param headers HashMap<String, String>
     * @param url String
     * @param logSendObjs ArrayList<PP3CLogSendObj>
     */
    override fun sendMultiLog(
        headers: HashMap<String, String>,
        url: String,
        logSendObjs: ArrayList<PP3CLogSendObj>
    ) {
        // Up to three sends run at once; each task posts one log body with no query parameters to
        // the same URL and headers.
        val executor: ExecutorService = Executors.newFixedThreadPool(3)

        // Set by any task whose response code is not "200", including a null code after a failed
        // connection; tasks that begin after that skip their send, while tasks already running
        // finish.
        var stopProcessingFlg = false
        logSendObjs.forEach { logSendObj ->
            executor.execute {
                if (!stopProcessingFlg) {
                    try {
                        val requestResponse =
                            requestUrl(PP3CNetworkAccessorIF.HTTP_REQUEST_POST, headers, url, HashMap(), logSendObj.requestBody)
                        if (requestResponse.first != HttpURLConnection.HTTP_OK.toString()) {
                            stopProcessingFlg = true
                        }

                        // The callback gets the code and data even for non-200 responses;
                        // exceptions from the send or the callback are caught so the other tasks
                        // carry on.
                        logSendObj.callback(requestResponse.first, requestResponse.second)
                    } catch (e: Exception) {
                        // a failed send is skipped
                    }
                }
            }
        }
        // No new tasks are accepted; the caller blocks until every queued task finishes or three
        // minutes pass, and then returns even if tasks are still running in the pool.
        executor.shutdown()
        executor.awaitTermination(3L, TimeUnit.MINUTES)

    }

    companion object {

        /**
         * Read Input Stream
         *
         * @receiver BufferedInputStream
         * @return String
         */
        fun BufferedInputStream.readText(): String {
            // Reads the stream line by line and joins the lines without separators, so a body
            // "a\nb" comes back as "ab"; the reader uses the platform default charset.
            val bufferedReader =
                BufferedReader(InputStreamReader(this))
            val stringBuilder = StringBuilder()

            bufferedReader.forEachLine { stringBuilder.append(it) }
            return stringBuilder.toString()
        }
    }

}
