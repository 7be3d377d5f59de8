/*
 * Runs one check-in at a time and reports its outcome through a caller-supplied callback. The
 * public entry point refuses to start while a check-in is already running. Otherwise it starts a
 * watcher coroutine that counts seconds and reports a timeout error if no result has been
 * delivered by then. Every outcome goes through sendResult, which uses a lock and the
 * checkInCallbackSend flag so that at most one flagged result reaches the caller, always on the
 * main dispatcher. A companion map holds check-in listeners by id and is shared by all instances.
 */
package jp.co.evvetro.ppsdk.core.checkin

import android.app.Activity
import android.os.HandlerThread
import java.util.HashMap
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInAvailableResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CheckInController(private val sdkContext: PP3CSDKContextIF) : PP3CCheckInControllerIF {

    companion object {
        /**
         * Shared across every controller instance, and a repeated id replaces the earlier
         * listener.
         */
        val checkInCallbacks = HashMap<String, PP3CCheckInIF>()
    }

    /**
     * Set when a check-in starts and cleared by the watcher on timeout; while it is true, a new
     * call is refused.
     */
    var checkInRunning = false
    /**
     * Written under sendLock in sendResult but read without it by the watcher loop, which polls it
     * once per second to decide when to stop.
     */
    var checkInCallbackSend = false
    private val sendLock = Any()

    override fun updateLocationAndCheckIn(
        activity: Activity,
        extra: HashMap<String, String>?,
        callback: (errorCode: String?, errorMessage: String?, ppcheckInResult: PPCheckInResult?) -> Unit,
    ) {
        if (checkInRunning) {
            // Passing false leaves checkInCallbackSend unchanged, so this refusal cannot block the
            // running check-in's own result or timeout; it is still dropped if a result was
            // already sent.
            sendResult("1041", "\u73fe\u5728\u30c1\u30a7\u30c3\u30af\u30a4\u30f3\u51e6\u7406\u4e2d", null, callback, false)
            return
        }
        checkInRunning = true
        // A new check-in has delivered nothing yet, whatever the last one sent.
        checkInCallbackSend = false

        // Starts a fresh scope that is not tied to the activity, so the watcher keeps running
        // until it breaks out of its loop.
        CoroutineScope(Dispatchers.Default).launch{
            // 通知タイムアウトの超過確認（超過していた場合は通知を終了させる）
            try {
                // タイムアウト秒数取得
                val timeOutInteger: Int = if (extra != null) getTimeout(extra) else 9
                // Counts one per elapsed second. With the default of 9, the timeout fires when the
                // count reaches 10, about ten seconds after the call.
                var processingCnt = 0
                while(true) {
                    delay(1000)
                    processingCnt++
                    if(!checkInCallbackSend && checkInRunning && processingCnt > timeOutInteger){
                        // Appends the limit in parentheses to the table message, for example the
                        // timeout text followed by "(9秒)".
                        val timeoutMessage = "${messageForCode(PP3CConst.CALLBACK_ERROR_CODE_TIMEOUT)}(${timeOutInteger}秒)"
                        // Cleared before sending so that a caller reacting to the timeout can
                        // start a new check-in at once.
                        checkInRunning = false
                        sendResult(PP3CConst.CALLBACK_ERROR_CODE_TIMEOUT, timeoutMessage, null, callback, true)
                        break
                    }
                    // 通知待ち終了
                    if(checkInCallbackSend){break}
                }
            }catch (e: Exception) {
            }
        }

        return
    }

    private fun sendResult(
        errorCode: String?,
        errorMessage: String?,
        ppcheckInResult: PPCheckInResult?,
        callback: (errorCode: String?, errorMessage: String?, ppcheckInResult: PPCheckInResult?) -> Unit,
        onlyIfAvailable: Boolean,
    ) {
        // Makes the check and the set of checkInCallbackSend atomic, so two concurrent flagged
        // sends deliver only one result.
        synchronized(sendLock) {
            if (!checkInCallbackSend) {
                if (onlyIfAvailable) checkInCallbackSend = true
                // Posts the callback asynchronously, so sendResult returns before the caller's
                // code runs.
                CoroutineScope(Dispatchers.Main).launch {
                    callback.invoke(errorCode, errorMessage, ppcheckInResult)
                }
            }
        }
    }

    private fun handleAvailability(
        availableResult: PP3CCheckInAvailableResult,
        callback: (errorCode: String?, errorMessage: String?, ppcheckInResult: PPCheckInResult?) -> Unit,
    ): Boolean {
        // A failed availability result is forwarded only while a check-in is running, and false
        // tells the caller to stop.
        if(checkInRunning && PP3CConst.CALLBACK_CODE_SUCCESS != availableResult.code) {
            sendResult(availableResult.code, availableResult.errorMessage, null,callback,true)
            return false
        }

        return true
    }

    // SDKの読み込み完了まで待機してから状態を返す
    private suspend fun waitForSdkState(): PP3CPPSdkState {
        var sdkState = sdkContext.ppsdkStateAccessor.getPPSdkState()
        // Polls every 100 ms for as long as the state is LOADING, then waits another 100 ms before
        // returning the first non-loading state.
        while (PP3CPPSdkState.LOADING == sdkState) {
            delay(100)
            sdkState = sdkContext.ppsdkStateAccessor.getPPSdkState()
        }
        delay(100)
        return sdkState
    }

    private fun messageForCode(code: String): String {
        // Any code not listed here maps to the unexpected-error message.
        return when (code) {
            PP3CConst.CALLBACK_ERROR_CODE_NETWORK -> PP3CConst.CALLBACK_ERROR_MESSAGE_NETWORK
            PP3CConst.CALLBACK_ERROR_CODE_AUTH -> PP3CConst.CALLBACK_ERROR_MESSAGE_AUTH
            PP3CConst.CALLBACK_ERROR_CODE_NOT_BOOT_SDK -> PP3CConst.CALLBACK_ERROR_MESSAGE_NOT_BOOT_SDK
            PP3CConst.CALLBACK_ERROR_CODE_REMOTE_STOP_SDK -> PP3CConst.CALLBACK_ERROR_MESSAGE_REMOTE_STOP_SDK
            PP3CConst.CALLBACK_ERROR_CODE_CANT_CONFIRM_GEO -> PP3CConst.CALLBACK_ERROR_MESSAGE_CANT_CONFIRM_GEO
            PP3CConst.CALLBACK_ERROR_CODE_NOT_BOOT_GEO -> PP3CConst.CALLBACK_ERROR_MESSAGE_NOT_BOOT_GEO
            PP3CConst.CALLBACK_ERROR_CODE_REMOTE_STOP_GEO -> PP3CConst.CALLBACK_ERROR_MESSAGE_REMOTE_STOP_GEO
            PP3CConst.CALLBACK_ERROR_CODE_UNAUTHORIZED_LOCATION -> PP3CConst.CALLBACK_ERROR_MESSAGE_UNAUTHORIZED_LOCATION
            PP3CConst.CALLBACK_ERROR_CODE_UNAUTHORIZED_CORRECT_LOCATION -> PP3CConst.CALLBACK_ERROR_MESSAGE_UNAUTHORIZED_CORRECT_LOCATION
            PP3CConst.CALLBACK_ERROR_CODE_DEVICE_LOCATION_OFF -> PP3CConst.CALLBACK_ERROR_MESSAGE_DEVICE_LOCATION_OFF
            PP3CConst.CALLBACK_ERROR_CODE_INACCESSIBLE_GPS -> PP3CConst.CALLBACK_ERROR_MESSAGE_INACCESSIBLE_GPS
            PP3CConst.CALLBACK_ERROR_CODE_PROCESSING -> PP3CConst.CALLBACK_ERROR_MESSAGE_PROCESSING
            PP3CConst.CALLBACK_ERROR_CODE_CANT_GET_GEO_LIST -> PP3CConst.CALLBACK_ERROR_MESSAGE_CANT_GET_GEO_LIST
            PP3CConst.CALLBACK_ERROR_CODE_INVALID_LOCATION -> PP3CConst.CALLBACK_ERROR_MESSAGE_INVALID_LOCATION
            PP3CConst.CALLBACK_ERROR_CODE_TIMEOUT -> PP3CConst.CALLBACK_ERROR_MESSAGE_TIMEOUT
            else -> PP3CConst.CALLBACK_ERROR_MESSAGE_UNEXPECTED
        }
    }

    // タイムアウト秒数取得（1〜3600秒の範囲外・不正値は9秒）
    private fun getTimeout(extra: HashMap<String, String>): Int {
        var timeOutInteger = 9
        try {
            val timeout = extra["timeout"]
            if (timeout != null) {
                // A non-numeric value throws and is caught, so the default stays in place. For
                // example, "30" gives 30, while "0" and "abc" both give 9.
                val optionValue = Integer.valueOf(timeout)
                timeOutInteger = if (optionValue in 1..3600) optionValue else 9
            }
        } catch (e: Exception) {
        }
        return timeOutInteger
    }

    override fun addCheckInCallback(
        callBackId: String,
        checkInCallback: PP3CCheckInIF
    ) {
        checkInCallbacks[callBackId] = checkInCallback
    }

    override fun updateState(sdkThread: HandlerThread) {

    }
}
