/*
 * Collects stored log records into batched JSON requests, posts them through the network accessor,
 * and deletes each batch from the log database once its response code is "200". Constructing the
 * manager registers a periodic send task and a purge task. It also fills companion-object fields
 * that those tasks and the request builder read. `updateState` turns `sendEnabled` on or off, and
 * both tasks check that flag first. Every send and purge path runs under the shared `lock`, so a
 * task run, a purge and an explicit send never overlap. The preference flag `log_send_failure_flg`
 * records failed sends so that `resendLogWhenFailed` can retry them later.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.util.HashUtil
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Constructing an instance is not side-effect free: it schedules both tasks and overwrites the
 * shared companion values. A second instance would register the tasks again and replace those
 * values.
 */
internal class LogSendManager @Throws(PackageManager.NameNotFoundException::class) constructor(private val sdkContext: PP3CSDKContextIF) : PP3CLogSenderManagerIF {

    /**
     * Periodic upload task. It applies a send-interval throttle, runs the pre-send callbacks, then
     * pages through large logs and small logs into batches of at most `sendLogCount`.
     */
    private class SendLogTask(
        private val logDBAccessor: PP3CLogDBAccessorIF,
        private val networkAccessor: PP3CNetworkAccessorIF,
        private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF) : PP3CBaseTask(PP3CTaskManagerIF.JOB_LOG_SEND) {

        /**
         * Returns 1 when it finishes or skips, and -1 when a database query yields null. In the -1
         * case it returns before anything is sent.
         */
        override fun doTask(context: Context): Int {
            if (!sendEnabled) {
                return 1
            }
            val now = Date().time
            val lastSendTime = sharePreferenceAccessor.getLong(
                "log_send_last_time", 0L)
            // The throttle only applies once a send time has been stored and the clock has moved
            // past it. A zero value or a clock set backwards lets the send go ahead.
            if (lastSendTime != 0L && now > lastSendTime) {
                val logSendInterval = remoteConfigAccessor.getValue("log.send_log_interval",
                    Int::class.java,
                    86400)
                // The interval is in seconds and the stored time is in milliseconds. For example,
                // with the default 86400 and a last send at 1,000,000 ms, the task skips until now
                // passes 87,400,000 ms.
                if (logSendInterval != null && lastSendTime + logSendInterval * 1000L > now) {
                    return 1
                }
            }
            synchronized(lock) {
                // Every callback except the user-log one runs on each pass. The user-log callback
                // runs further down, and only if logs are waiting.
                for ((key, callback) in beforeLogSendCallbacks) {
                    if (key != "GenerateUserLogCallback") {
                        callback()
                    }
                }

                var sendFailed = false

                //检查残留
                val smallLogList = logDBAccessor.getLogList(null, null, 1) ?: return -1
                if (smallLogList.size > 0) {
                    val userLogCallback = beforeLogSendCallbacks["GenerateUserLogCallback"]
                    if (userLogCallback != null) {
                        userLogCallback()
                    }
                } else {
                    if (!sendFailed) {
                        // An empty database counts as a successful send, so the throttle restarts
                        // and the failure flag is cleared.
                        sharePreferenceAccessor.putLong("log_send_last_time", now)
                        sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
                    }
                    return 1
                }

                val timestamp = System.currentTimeMillis()
                val headers = LogRequestBuilder.buildHeaders(timestamp)
                val logSendURL = PP3CConst.logSendURL
                val logSendObjList = ArrayList<PP3CLogSendObj>()

                var sendLogCount = remoteConfigAccessor.getValue(
                    "log.send_log_count",
                    Int::class.java,
                    100
                ) ?: 100
                // The batch size is kept at 2 or more. The skip test below treats a single-entry
                // batch as holding nothing new.
                if (sendLogCount < 2) {
                    sendLogCount = 2
                }
                var scrollable = true
                var forceFlag = false
                // `maxID` is the id of the last log in the previous full page. It is passed back
                // to `getLogList` as the paging cursor.
                var maxID: Long? = null
                // This holds the first "user" log found in the first non-empty large page. From
                // then on it is put at the front of every later batch, so each later query asks
                // for one log fewer.
                var tempLog: PP3CLogDBEntity? = null
                while (true) {
                    val logList = ArrayList<PP3CLogDBEntity>()
                    if (tempLog != null) {
                        logList.add(tempLog)
                    }
                    if (scrollable) {
                        val largeLogList = logDBAccessor.getLogList(true, maxID, (sendLogCount - logList.size)) ?: return -1
                        if (largeLogList.size > 0 && tempLog == null) {
                            for (log in largeLogList) {
                                if (log.logType == "user") {
                                    tempLog = log
                                    break
                                }
                            }
                        }

                        logList.addAll(largeLogList)
                        // A page stays "scrollable" only while it comes back full. A short page
                        // means the large logs are used up, and the rest of the batch is filled
                        // with small logs.
                        scrollable = (logList.size > 0) && (logList.size >= sendLogCount)
                        if (scrollable) {
                            maxID = logList[logList.size - 1].id
                        } else {
                            //send small logs
                            val sLogList = logDBAccessor.getLogList(false, null, (sendLogCount - logList.size))
                            if (sLogList == null) return -1
                            logList.addAll(sLogList)
                            maxID = (if (sLogList.size > 0) sLogList[sLogList.size - 1].id else null)
                            // If the small logs cannot fill the batch either, `forceFlag` makes
                            // this the final batch. For example, with a count of 100, large
                            // queries returning 100 and then 50, and a small query returning 30,
                            // two batches of 100 and 80 are queued.
                            if (logList.size != sendLogCount) {
                                forceFlag = true
                            }
                        }
                    } else {
                        // Once in small-log mode, each pass continues from the last small-log id.
                        // A short page ends the loop.
                        val sLogList = logDBAccessor.getLogList(false, maxID, (sendLogCount - logList.size)) ?: return -1
                        logList.addAll(sLogList)
                        if (logList.size == sendLogCount) {
                            maxID = (logList[logList.size - 1].id)
                        } else {
                            forceFlag = true
                        }
                    }

                    // A later batch holding one entry usually contains only the carried user log,
                    // so it is not queued again.
                    if (logList.size <= 0 || (logSendObjList.size > 0 && logList.size == 1)) {
                        //ignore
                    } else {
                        val jsonStr = LogRequestBuilder.buildLogRequestBody(timestamp, logList)

                        logSendObjList.add(
                            PP3CLogSendObj(jsonStr,
                                { responseCode, response ->
                                    if (responseCode != "200") {
                                        sendFailed = true
                                    } else {
                                        val logIDList = ArrayList<Long>()
                                        for (log in logList) {
                                            logIDList.add(log.id)
                                        }
                                        logDBAccessor.deleteLogListByIDList(logIDList)
                                    }
                                }
                            )
                        )
                    }

                    if (forceFlag) {
                        break
                    }
                }

                // All queued batches go out in one call. `sendFailed` is read right after this
                // returns, so it reflects only the responses whose callbacks have already run.
                networkAccessor.sendMultiLog(headers, logSendURL, logSendObjList)

                // This task never sets the failure flag. On failure it just leaves the last send
                // time unchanged, so the throttle does not hold back the next run.
                if (!sendFailed) {
                    sharePreferenceAccessor.putLong("log_send_last_time", now)
                    sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
                }
            }
            return 1
        }
    }

    /**
     * Purge task. It deletes stored logs older than the configured lifetime, which defaults to
     * 2592000 seconds (30 days).
     */
    private class DeleteLogTask(
        private val logDBAccessor: PP3CLogDBAccessorIF,
        private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF) : PP3CBaseTask(PP3CTaskManagerIF.JOB_LOG_DELETE) {

        override fun doTask(context: Context): Int {
            if (!sendEnabled) {
                return 1
            }
            synchronized(lock) {
                val calendar = Calendar.getInstance()
                val date = Date()
                calendar.time = date
                // The cutoff is formatted with a fixed pattern in UTC with US digits, so the
                // accessor gets the same text whatever the device's time zone or locale.
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                val utc = TimeZone.getTimeZone("UTC")
                sdf.timeZone = utc

                val cacheLogLifetime = remoteConfigAccessor.getValue(
                    "debug.cache_log_lifetime",
                    Int::class.java,
                    2592000
                ) ?: 2592000

                // The instant is moved back by the lifetime. For example, a lifetime of 3600 gives
                // a cutoff one hour before now.
                calendar.add(Calendar.SECOND, cacheLogLifetime * -1)
                logDBAccessor.deleteLogListBeforeTime(sdf.format(calendar.time))
            }
            return 1
        }
    }

    private object LogRequestBuilder {
        /**
         * The same timestamp goes into the auth string here and into the request body, so the
         * header and body of one send always agree.
         */
        fun buildHeaders(timestamp: Long): HashMap<String, String> {
            val headers = HashMap<String, String>()
            headers["Content-type"] = "application/json"
            val userAgent = PP3CNetworkAccessorIF.getDefaultUserAgent()
            if (userAgent != null) {
                headers["User-Agent"] = userAgent
            }
            val authStr = ("PP3API-LOG1.0.0_android_"
                    + packageName + "_" + timestamp + "_" + uuid)
            // `PPAUTH` is `HashUtil.hash` keyed with the app auth key over the prefix, package
            // name, timestamp and uuid. It becomes an empty string when the hash returns null.
            headers["PPAUTH"] = HashUtil.hash(authKey, authStr) ?: ""
            return headers
        }

        /**
         * Builds one request body: client identity fields, plus a "logs" object whose arrays are
         * grouped by table name.
         */
        fun buildLogRequestBody(timestamp: Long, logList: ArrayList<PP3CLogDBEntity>): String {
            val ppmVer = LogSendManager.ppmVer
            val bodyObj = JSONObject()
            bodyObj.put("os", "android")
            bodyObj.put("ver", ppmVer)
            bodyObj.put("app", packageName)
            bodyObj.put("uuid", uuid)
            bodyObj.put("timestamp", timestamp)

            val logsObj = JSONObject()
            val logJSONArrayMap = LinkedHashMap<String, JSONArray?>()
            val logTypes = LogTypeNames.allValues()
            // The table name comes from matching `logType` against each `LogTypeNames` entry. A
            // log whose type matches none of them is left out of the body, but it is still deleted
            // when this batch succeeds.
            for (log in logList) {
                var tableName: String? = null
                for (type in logTypes) {
                    if (LogTypeNames.typeName(type) == log.logType) {
                        tableName = LogTypeNames.tableName(type)
                        break
                    }
                }
                if (tableName != null) {
                    if (logJSONArrayMap[tableName] == null) {
                        logJSONArrayMap[tableName] = JSONArray()
                    }
                    // Each stored log must be the text of a JSON object. Otherwise `JSONObject`
                    // throws `JSONException` and the whole send fails with it.
                    val jsonObj = JSONObject(log.log)
                    logJSONArrayMap[tableName]?.put(jsonObj)
                }
            }
            // Every known table gets a key, with an empty array when it has no logs, so the "logs"
            // object always has the same set of keys.
            for (type in logTypes) {
                var logJsonArray = logJSONArrayMap[LogTypeNames.tableName(type)]
                if (logJsonArray == null) {
                    logJsonArray = JSONArray()
                }
                logsObj.put(LogTypeNames.tableName(type), logJsonArray)
            }
            bodyObj.put("logs", logsObj)
            return bodyObj.toString()
        }
    }

    companion object {
        /**
         * This is false until `updateState` sees the WORK state. While it is false, both tasks
         * return early without touching the database.
         */
        private var sendEnabled: Boolean = false

        private var authKey: String = ""
        private var packageName: String = ""
        private var ppmVer: String = ""
        private var uuid: String = ""
        // 並列送信を防止する為のロック用のオブジェクト。
        private val lock = Any()
        /**
         * Keyed by callback id, so adding an id that already exists replaces the earlier callback.
         */
        private val beforeLogSendCallbacks = HashMap<String, () -> (Boolean)>()
    }

    init {
        val sendLogTask = SendLogTask(sdkContext.logDBAccessor, sdkContext.networkAccessor, sdkContext.sharePreferenceAccessor, sdkContext.remoteConfigAccessor)
        val deleteLogTask = DeleteLogTask(sdkContext.logDBAccessor, sdkContext.remoteConfigAccessor)
        // The send task is registered with `true` and the purge task with `false`. What that flag
        // means is up to `taskManager`.
        sdkContext.taskManager.addTask(sendLogTask, true)
        sdkContext.taskManager.addTask(deleteLogTask, false)

        // These values feed the auth header and request body of every instance, since they live in
        // the companion object.
        ppmVer = sdkContext.appSettingAccessor.ppmVer
        packageName = sdkContext.applicationContext.packageName
        uuid = sdkContext.userDataAccessor.uuid
        authKey = sdkContext.appSettingAccessor.appAuthKey
    }

    // Pages through the stored logs and sends them in one multi-log request.
    fun sendLogs(largeLogOnly: Boolean) {
        synchronized(lock) {
            val timestamp = System.currentTimeMillis()
            val headers = LogRequestBuilder.buildHeaders(timestamp)
            val logSendURL = PP3CConst.logSendURL
            val logSendObjList = ArrayList<PP3CLogSendObj>()
            var sendFailed = false

            var sendLogCount = sdkContext.remoteConfigAccessor.getValue(
                "log.send_log_count",
                Int::class.java,
                100
            ) ?: 100
            if (sendLogCount < 2) {
                sendLogCount = 2
            }
            // Unlike the task, this path has no throttle, no `sendEnabled` check, no pre-send
            // callbacks and no carried user log.
            var maxID: Long? = null
            var scrollable = true
            while (scrollable) {
                val logList = ArrayList<PP3CLogDBEntity>()
                // In practice each page fills the batch completely or ends paging. For example,
                // with a count of 100, 250 large logs and 40 small logs, the batches are 100, 100
                // and 90. With `largeLogOnly` the last batch is 50.
                do {
                    val largeLogList = sdkContext.logDBAccessor.getLogList(true, maxID, sendLogCount) ?: return
                    logList.addAll(largeLogList)
                    if (logList.size < sendLogCount) {
                        // The rest of the last page takes small logs, also when no large logs are
                        // left on it.
                        if (!largeLogOnly) {
                            val sLogList = sdkContext.logDBAccessor.getLogList(false, null, (sendLogCount - logList.size)) ?: return
                            logList.addAll(sLogList)
                        }
                        scrollable = false
                        break
                    }
                    // Small logs are always fetched from the start (a null cursor), and only once,
                    // for the final partial batch.
                    maxID = logList[logList.size - 1].id
                } while (logList.size != sendLogCount)

                // A null result from any query returns before `sendMultiLog`, so batches already
                // built in this call are dropped unsent.
                if (logList.size > 0) {
                    val jsonStr = LogRequestBuilder.buildLogRequestBody(timestamp, logList)
                    logSendObjList.add(
                        PP3CLogSendObj(jsonStr,
                            { responseCode, response ->
                                if (responseCode != "200") {
                                    // The persistent flag is set as soon as any batch fails, so
                                    // `resendLogWhenFailed` will retry even if the process stops
                                    // before the check below.
                                    sdkContext.sharePreferenceAccessor.putBoolean("log_send_failure_flg", true)
                                    sendFailed = true
                                } else {
                                    val logIDList = ArrayList<Long>()
                                    for (log in logList) {
                                        logIDList.add(log.id)
                                    }
                                    sdkContext.logDBAccessor.deleteLogListByIDList(logIDList)
                                }
                            }
                        )
                    )
                }
            }

            sdkContext.networkAccessor.sendMultiLog(headers, logSendURL, logSendObjList)

            // The flag is cleared only when no failure was recorded by the time `sendMultiLog`
            // returned.
            if (!sendFailed) {
                sdkContext.sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
            }
        }
    }

    override fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> (Boolean)) {
        beforeLogSendCallbacks[callBackId] = beforeLogSendCallback
    }

    override fun delBeforeLogSendCallback(callBackId: String) {
        beforeLogSendCallbacks.remove(callBackId)
    }

    /**
     * A retry resends only large logs, paging through all of them.
     */
    override fun resendLogWhenFailed() {
        val sendLogWhenFail = sdkContext.sharePreferenceAccessor.getBoolean(
            "log_send_failure_flg", false)
        if (sendLogWhenFail) {
            sendLogs(true)
        }
    }

    /**
     * Sends everything now, large logs first and then small logs, without waiting for the task
     * interval.
     */
    override fun sendRTLogs() {
        sendLogs(false)
    }

    override fun updateState(sdkThread: HandlerThread) {
        val state = sdkContext.ppsdkStateAccessor.getPPSdkState()
        // LOADING leaves the current value as it is. Any state other than WORK or LOADING disables
        // sending.
        when (state) {
            PP3CPPSdkState.WORK -> {
                sendEnabled = true
            }
            PP3CPPSdkState.LOADING -> {
                //ignore
            }
            else -> {
                sendEnabled = false
            }
        }
        // The retry is posted to the SDK thread's looper, whatever the state. Any exception it
        // throws is swallowed, so it cannot escape into that thread's loop.
        Handler(sdkThread.looper).post {
            try {
                resendLogWhenFailed()
            } catch (e: Exception) {
            }
        }
    }
}
