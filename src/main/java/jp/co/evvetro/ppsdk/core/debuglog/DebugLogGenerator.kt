/*
 * Builds debug and error log records as JSON and hands them to the SDK's log database. Crash and
 * caught-error records are first kept in private SharedPreferences and only later moved into that
 * database. The generator is enabled only after updateState sees the SDK in WORK, and it keeps its
 * previous setting during LOADING. setupCallback installs a default uncaught exception handler
 * that stores the crash before passing it on, and registers a before-send callback that runs
 * flushErrorLogs. generateDebugLog serializes its work on a private lock, while the
 * preference-based error methods do not take it.
 */
package jp.co.evvetro.ppsdk.core.debuglog

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Debug
import android.os.Environment
import android.os.HandlerThread
import android.os.StatFs
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.util.DateFormatter
import org.json.JSONArray
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

internal class DebugLogGenerator(
    private val sdkContext: PP3CSDKContextIF

): PP3CDebugLogGeneratorIF {

    /**
     * Only generateDebugLog synchronizes on this object, so concurrent callers build and register
     * one record at a time.
     */
    private val lock = Object()
    /**
     * Holds a single pending crash record under "errorHandlerLog" and up to three caught-error
     * records, as a JSON array under "errorLog", until flushErrorLogs registers them.
     */
    private val prefs: SharedPreferences = sdkContext.applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.errorLog", Context.MODE_PRIVATE)

    /**
     * Starts false, so nothing is logged or flushed until an updateState call reports WORK.
     */
    private var active = false

    override fun updateState(sdkThread: HandlerThread) {
        // LOADING 中は直前の状態を維持する
        active = when(sdkContext.ppsdkStateAccessor.pPSdkState){
            PP3CPPSdkState.WORK -> true
            // LOADING keeps whatever the previous call decided: WORK followed by LOADING stays
            // true, but an instance that first sees LOADING stays false.
            PP3CPPSdkState.LOADING -> active
            else -> false
        }
    }


    /**
     * デバッグログを生成する
     */
    override fun generateDebugLog(
        level: String,
        message: String,
        e: Throwable?
    ): Long {
        synchronized(this.lock){

            // SDKが停止状態、もしくは、ログが出力不要の場合は何もしない
            if(!active) return -1L

            // Each known level reads its own remote flag, defaulting to false for debug and sys
            // and to true for error. Any other level, such as info, is always logged. The elvis
            // fallbacks give the same defaults when the accessor returns null.
            val value = when (level) {
                "debug" -> sdkContext.remoteConfigAccessor.getValue("debug.debug_log_create_flag", Boolean::class.javaPrimitiveType, false) ?: false
                "error" -> sdkContext.remoteConfigAccessor.getValue("debug.error_log_create_flag", Boolean::class.javaPrimitiveType, true) ?: true
                "sys" -> sdkContext.remoteConfigAccessor.getValue("debug.sys_log_create_flag", Boolean::class.javaPrimitiveType, false) ?: false
                else -> true
            }
            // A suppressed level returns -1L, the same value as when inactive. flushErrorLogs
            // treats -1L from registerLog as a failed insert.
            if (!value) return -1L

            // 送信するログを生成
            //
            // <JSON>----------------------------------------------------------
            // {
            //      "type    (String)": "debug・・・固定"
            //      "time    (long)": UNIX_TIME
            //      "log_idx (long)": AUTO_INCREASE_IDX
            //      "level   (String)": ユーザ指定(info, debug, error, sys)
            //      "message (String)": ヘッダ情報 + ユーザ指定メッセージ
            // }
            //-----------------------------------------------------------------
            val json = JSONObject()
            json.put("type", "debug")
            json.put("time", System.currentTimeMillis())
            // The index is read as-is from the preference accessor, and nothing in this class
            // advances it.
            json.put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
            json.put("level", level)                                        // info, debug, error, etc.
            // 生ログの場合は時刻や実行環境情報はつけない
            val logHeaderBuilder = StringBuilder()
            // sys messages are stored raw. Every other level gets the header with time, thread,
            // memory, storage and caller prepended.
            if(level != "sys") {
                logHeaderBuilder.append(buildLogHeader())
            }
            logHeaderBuilder.append(message)
            json.put("message", logHeaderBuilder.toString())
            // The printed stack trace is added under stack_trace only when a throwable is passed.
            e?.let{
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                it.printStackTrace(pw)
                pw.flush()
                val stacktrace = sw.toString()
                try {
                    sw.close()
                    pw.close()
                } catch (ignore: Exception) { }
                json.put("stack_trace", stacktrace)
            }

            // 送信用のログをDBへ登録。
            val result = sdkContext.logDBAccessor.registerLog("debug", json.toString(), false)
            // registerLog's result is returned unchanged, so callers see the database's own
            // success or -1L value.
            return result
        }
    }

    override fun setupCallback() {
        //#1 クラッシュ時のエラー情報を保存してから既存のハンドラへ渡す
        val crashedCallbackEx = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler{ thread: Thread, throwable: Throwable ->
            handleUncaughtException(this, crashedCallbackEx, thread, throwable)
        }

        //#2: エラーログをDBにINSERTするためのコールバック登録
        sdkContext.logSenderManager.addBeforeLogSendCallback("GenerateDebugErrorLogCallback") {
            // Moves stored error records into the database ahead of sending, after which the
            // callback returns true.
            flushErrorLogs(this)
            true
        }
    }
    /**
     * Keeps a single crash record, so a new crash overwrites one that has not been flushed yet.
     */
    override fun storeErrorHandlerLog(throwable: Throwable) {
        val errorLog = JSONObject()
        val builder = StringBuilder().append(buildLogHeader())
        // toString on a null message yields the text "null" rather than failing.
        builder.append(throwable.message.toString())
        errorLog.put("message", builder.toString())
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.flush()
        val stacktrace = sw.toString()
        try {
            sw.close()
            pw.close()
        } catch (ignore: Exception) { }
        // The key is "stacktrace" here; flushErrorLogs rewrites it as stack_trace in the database
        // record.
        errorLog.put("stacktrace", stacktrace)
        // commit writes synchronously, so the record is saved before the crash is handed to the
        // previous handler.
        prefs.edit().putString("errorHandlerLog", errorLog.toString()).commit()
    }

    override fun storeErrorLog(throwable: Throwable) {
        val prefStr = prefs.getString("errorLog", null)
        val array: JSONArray = if (prefStr != null) {
            JSONArray(prefStr)
        } else {
            JSONArray()
        }
        // ログは３件バッファ
        if (3 == array.length()) {
            array.remove(0)
        }

        // エラーログ生成
        val errorLog = JSONObject()
        // 本文
        val builder = StringBuilder().append(buildLogHeader())
        builder.append(throwable.message.toString())
        errorLog.put("message", builder.toString())
        // スタックトレース
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.flush()
        val stacktrace = sw.toString()
        try {
            sw.close()
            pw.close()
        } catch (ignore: Exception) { }
        errorLog.put("stacktrace", stacktrace)

        // 追加
        array.put(errorLog)
        prefs.edit().putString("errorLog", array.toString()).commit()
    }

    /**
     * Returns time, thread, memory, storage, caller class and caller method, each followed by "|".
     */
    private fun buildLogHeader(): String {
        val builder = StringBuilder()
        // 時刻
        builder.append(DateFormatter.format("yyyy-MM-dd H:m:ss.SSS ZZZZZ")).append("|")
        // スレッド情報
        val thread = Thread.currentThread()
        builder.append(thread.toString() + ",id=" + thread.id).append("|")
        // 現在のメモリ状況出力
        val mgr = sdkContext.applicationContext.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as ActivityManager?
        val programMaxSizeMb = mgr?.memoryClass ?: ""
        // Javaヒープ使用量(MB)
        val codeRamMb =
            (Runtime.getRuntime().totalMemory() / 1024 / 1024).toInt() - (Runtime.getRuntime().freeMemory() / 1024 / 1024).toInt()
        // ネイティブヒープ使用量(MB)
        val nativeRamMb = (Debug.getNativeHeapAllocatedSize() / 1024 / 1024).toInt()
        // For example, 20 native plus 25 Java with a memory class of 256 gives "M=45-256MB".
        builder.append("M=" + (nativeRamMb + codeRamMb) + "-" + programMaxSizeMb + "MB").append("|")
        // ストレージ情報
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        // Byte counts are divided by 1024 once. For example, 1000 available blocks of 4096 bytes
        // gives 4000.
        val memAvailSize = stat.availableBlocks.toLong() * stat.blockSize / 1024
        val memTotalSize = stat.blockSize.toLong() * stat.blockCount / 1024
        val memUsedSize = memTotalSize - memAvailSize
        builder.append("S=$memUsedSize-$memAvailSize-${memTotalSize}MB").append("|")
        // 呼び出し元のクラス情報
        val element = thread.stackTrace[4]
        builder.append(element.className).append("|")
        builder.append(element.methodName).append("|")
        return builder.toString()
    }

    companion object {
        internal fun flushErrorLogs(generator: DebugLogGenerator){
            val active = generator.active
            if(!active) return
            // Skips everything when inactive or when the flag is false; a null flag counts as
            // enabled.
            val errorFlag = generator.sdkContext.remoteConfigAccessor.getValue("debug.error_log_create_flag", Boolean::class.javaPrimitiveType, true) as Boolean?
            if (errorFlag == null || errorFlag) {
                var json = generator.prefs.getString("errorHandlerLog", null)
                // The crash record is removed only when registerLog returns more than -1L.
                // Otherwise it stays for the next flush.
                if (json != null) {
                    val jsonObj = JSONObject(json)
                    val message = jsonObj.getString("message")
                    val stacktrace = jsonObj.getString("stacktrace")
                    val errorLog = JSONObject()
                    errorLog.put("type", "debug")
                    errorLog.put("time", System.currentTimeMillis())
                    errorLog.put(
                        "log_idx",
                        generator.sdkContext.sharePreferenceAccessor.logIdx
                    )
                    errorLog.put("level", "error") // info, debug, error, etc.
                    errorLog.put("message", message)
                    errorLog.put("stack_trace", stacktrace)
                    json = errorLog.toString()

                    val insertSuccess =
                        generator.sdkContext.logDBAccessor.registerLog("debug", json, false) > -1L
                    if (insertSuccess) {
                        generator.prefs.edit().remove("errorHandlerLog").commit()
                    }
                }
                // The same variable is reused to read the buffered caught errors after the crash
                // record has been handled.
                json = generator.prefs.getString("errorLog", null)
                if (json != null) {
                    val array = JSONArray(json)
                    val newArray = JSONArray()
                    //登録に失敗したものだけretryのためJSONArrayに入れる
                    for (i in 0 until array.length()) {
                        val jsonObj = array[i] as JSONObject
                        val message = jsonObj.getString("message")
                        val stacktrace = jsonObj.getString("stacktrace")
                        val errorLog = JSONObject()
                        errorLog.put("type", "debug")
                        // time is the flush time, not the moment the error was stored.
                        errorLog.put("time", System.currentTimeMillis())
                        errorLog.put(
                            "log_idx",
                            generator.sdkContext.sharePreferenceAccessor.logIdx
                        )
                        errorLog.put("level", "error") // info, debug, error, etc.
                        errorLog.put("message", message)
                        errorLog.put("stack_trace", stacktrace)
                        json = errorLog.toString()

                        // Only exactly -1L counts as a failure. Failed entries are kept in their
                        // stored form so a later flush retries them.
                        val insertFailed: Boolean = (-1L ==
                                generator.sdkContext.logDBAccessor.registerLog("debug", json, false)
                                )
                        if (insertFailed) {
                            newArray.put(jsonObj)
                        }
                    }
                    // The key is removed entirely when every entry registered; otherwise only the
                    // failures are written back.
                    if (newArray.length() == 0) {
                        generator.prefs.edit().remove("errorLog").commit()
                    } else {
                        generator.prefs.edit().putString("errorLog", newArray.toString())
                            .commit()
                    }
                }
            }
        }
        internal fun handleUncaughtException(generator: DebugLogGenerator,
                                            handler: Thread.UncaughtExceptionHandler?,
                                            thread: Thread, throwable: Throwable) {
            // The finally block ensures the previous handler still receives the crash even if
            // storing it throws; without one, nothing further happens here.
            return try{

                generator.storeErrorHandlerLog(throwable)

            } finally {
                handler?.uncaughtException(thread, throwable)
            }
        }
    }
}
