package jp.co.evvetro.ppsdk.core.checkin

import android.app.Activity
import android.os.HandlerThread
import java.util.HashMap
import jp.co.evvetro.ppsdk.core.PPCheckInResult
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
         * This map is shared by every CheckInController, so registering an id again replaces the
         * earlier callback for all of them.
         */
        val checkInCallbacks = HashMap<String, PP3CCheckInIF>()
    }

    var checkInRunning = false
    var checkInCallbackSend = false
    private val sendLock = Any()

    override fun updateLocationAndCheckIn(
        activity: Activity,
        extra: HashMap<String, String>?,
        callback: (errorCode: String?, errorMessage: String?, ppcheckInResult: PPCheckInResult?) -> Unit,
    ) {
        // A second call made while one is running gets "1041" at once and starts no new wait loop.
        if (checkInRunning) {
            sendResult("1041", "\u73fe\u5728\u30c1\u30a7\u30c3\u30af\u30a4\u30f3\u51e6\u7406\u4e2d", null, callback, false)
            return
        }
        checkInRunning = true
        // A new check-in has delivered nothing yet, whatever the last one sent.
        checkInCallbackSend = false

        // The wait loop ends either on timeout or once another path has delivered a result through
        // sendResult.
        CoroutineScope(Dispatchers.a()).launch{
            // 通知タイムアウトの超過確認（超過していた場合は通知を終了させる）
            try {
                // タイムアウト秒数取得
                val timeOutInteger: Int = if (extra != null) getTimeout(extra) else 9
                var processingCnt = 0
                while(true) {
                    // The counter advances once per second, so a timeout of N fires on the (N+1)th
                    // tick; with the default 9 the timeout result is sent after about 10 seconds.
                    delay(1000)
                    processingCnt++
                    if(!checkInCallbackSend && checkInRunning && processingCnt > timeOutInteger){
                        val timeoutMessage = "${messageForCode("1051")}(${timeOutInteger}秒)"
                        // The running flag is cleared before the timeout result is sent, so a new
                        // check-in can start once the caller hears of the timeout.
                        checkInRunning = false
                        sendResult("1051", timeoutMessage, null, callback, true)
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
        // The lock makes checking and setting the delivered flag one step, so the timeout and an
        // availability error cannot both deliver to the same caller.
        synchronized(sendLock) {
            if (!checkInCallbackSend) {
                // Only a send with onlyIfAvailable set marks the result as delivered; the busy
                // reply ("1041") passes false, so it reaches the new caller without blocking the
                // pending result of the running check-in.
                if (onlyIfAvailable) checkInCallbackSend = true
                CoroutineScope(Dispatchers.c()).launch {
                    callback.invoke(errorCode, errorMessage, ppcheckInResult)
                }
            }
        }
    }

    private fun handleAvailability(
        availableResult: PP3CCheckInAvailableResult,
        callback: (errorCode: String?, errorMessage: String?, ppcheckInResult: PPCheckInResult?) -> Unit,
    ): Boolean {
        // An availability code of "0" means the check-in can go on; any other code is sent as the
        // final result, but only while a check-in is running.
        if(checkInRunning && "0" != availableResult.code) {
            sendResult(availableResult.code, availableResult.errorMessage, null,callback,true)
            return false
        }

        return true
    }

    // SDKの読み込み完了まで待機してから状態を返す
    private suspend fun waitForSdkState(): PP3CPPSdkState {
        var sdkState = sdkContext.ppsdkStateAccessor.getPPSdkState()
        while (PP3CPPSdkState.LOADING == sdkState) {
            delay(100)
            sdkState = sdkContext.ppsdkStateAccessor.getPPSdkState()
        }
        // The extra 100 ms pause happens even when the state was never LOADING.
        delay(100)
        return sdkState
    }

    private fun messageForCode(code: String): String {
        return when (code) {
            "1002" -> "通信ができませんでした"
            "1003" -> "認証に失敗しました"
            "1011" -> "PPSDKが起動していない"
            "1012" -> "PPSDKがリモート停止している"
            "1030" -> "ジオライブラリが確認できない"
            "1031" -> "ジオライブラリが起動していない"
            "1032" -> "ジオライブラリがリモート停止している"
            "1033" -> "位置情報権限がない"
            "1034" -> "正確な位置情報権限がない"
            "1035" -> "端末位置情報がオフになっている"
            "1036" -> "GooglePlayServiceにアクセスできない"
            "1041" -> "現在チェックイン処理中"
            "1042" -> "ジオリストの取得ができない"
            "1043" -> "有効位置情報の取得ができない"
            "1051" -> "処理時間オーバー"
            else -> "予期せぬエラー"
        }
    }

    // タイムアウト秒数取得（1〜3600秒の範囲外・不正値は9秒）
    private fun getTimeout(extra: HashMap<String, String>): Int {
        var timeOutInteger = 9
        try {
            val timeout = extra["timeout"]
            if (timeout != null) {
                val optionValue = Integer.valueOf(timeout)
                // Values outside 1..3600 fall back to 9; text that is not a number throws and also
                // leaves 9.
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
