package jp.co.evvetro.ppsdk.core.checkin

import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Runs a check-in under a time limit and reports exactly one result code through the callback on
 * every exit path but the caller's cancellation.
 */
class CheckInTimeoutLambda(
    private val params: HashMap<String, String>?,
    private val manager: CheckInController,
    private val callback: (String, String, PPCheckInResult?) -> Unit
) {
    suspend fun run() {
        try {
            // timeout in seconds; 9 when no parameters are given
            val timeoutMs = (params?.let { manager.readTimeout(it) } ?: 9) * 1000L
            withTimeout(timeoutMs) {
                CheckInWorker(params, manager, callback).checkIn()
            }
        } catch (e: TimeoutCancellationException) {
            e.message
            // The geo check-in is cancelled before the timeout result 1051 is sent.
            CheckInController.checkInCallbacks["geo"]?.cancelCheckIn()
            manager.forceSendResult("1051", "処理時間オーバー", null, callback)
        } catch (e: CancellationException) {
            // A cancelled caller is no error: the cancellation goes on up, with no result code.
            throw e
        } catch (e: Exception) {
            e.message
            manager.forceSendResult("1900", "予期せぬエラー", null, callback)
        } finally {
            // Runs on success, timeout and error alike, so every registered check-in is cancelled
            // and the running and notified state is cleared.
            CheckInController.checkInCallbacks.forEach { it.value.cancelCheckIn() }
            manager.clearRunning()
            manager.clearNotified()
            manager.peekRunning()
            manager.peekNotified()
            Thread.currentThread().toString()
        }
    }

    private class CheckInWorker(
        private val params: HashMap<String, String>?,
        private val manager: CheckInController,
        private val callback: (String, String, PPCheckInResult?) -> Unit
    ) {
        suspend fun checkIn() {
            Thread.currentThread().toString()
            // A stopped or remotely stopped SDK ends the check-in before any geo work starts.
            when (manager.awaitSdkReady()) {
                PP3CPPSdkState.STOP -> {
                    manager.forceSendResult("1011", "PPSDKが起動していない", null, callback)
                    return
                }
                PP3CPPSdkState.REMOTE_STOP -> {
                    manager.forceSendResult("1012", "PPSDKがリモート停止している", null, callback)
                    return
                }
                else -> {
                    Thread.currentThread().toString()
                    // A null geoVer and a missing "geo" callback both report 1030.
                    manager.sdkContext.appSettingAccessor.geoVer
                        ?: kotlin.run {
                            manager.forceSendResult("1030", "ジオライブラリが確認できない", null, callback)
                            return
                        }
                    val geoCheckIn = CheckInController.checkInCallbacks["geo"] ?: kotlin.run {
                        Thread.currentThread().toString()
                        manager.forceSendResult("1030", "ジオライブラリが確認できない", null, callback)
                        return
                    }
                    if (!manager.handleAvailability(geoCheckIn.isCheckInAvailable(), callback)) {
                        Thread.currentThread().toString()
                        return
                    }

                    val s3Res = manager.sdkContext.s3ResourceManager.doUpdateS3Resource()
                    // Only "0" counts as success; any other code is passed to the callback with
                    // its message.
                    if (s3Res != "0") {
                        manager.forceSendResult(s3Res, manager.messageForCode(s3Res), null, callback)
                        return
                    }
                    delay(1)
                    val (result, checkInResult) = geoCheckIn.checkIn(params)
                    if (manager.handleAvailability(result, callback)) {
                        val location = checkInResult.location
                        // A location is saved only when present, and always before the success
                        // result "0" is sent.
                        if (location != null) {
                            manager.sdkContext.locationLogGenerator.saveLocation("location", location)
                        }
                        manager.forceSendResult("0", null, checkInResult, callback)
                    }
                    Thread.currentThread().toString()
                }
            }
        }
    }
}
