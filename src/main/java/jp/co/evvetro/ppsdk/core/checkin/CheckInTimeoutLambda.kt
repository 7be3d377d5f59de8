/*
 * Runs a geo check-in under a time limit, with an inner worker that checks SDK state, geo version,
 * the registered geo callback, availability and an S3 resource update before calling the check-in.
 * run wraps the worker in withTimeout. A timeout cancels the geo callback and sends a timeout
 * code, other exceptions send an unexpected-error code, and caller cancellation propagates. On
 * every exit the finally block cancels each registered callback and clears the controller's
 * running and notified state.
 */
package jp.co.evvetro.ppsdk.core.checkin

import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF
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
            // The limit is in milliseconds, so the default of 9 gives 9000 ms before
            // TimeoutCancellationException is raised.
            withTimeout(timeoutMs) {
                CheckInWorker(params, manager, callback).checkIn()
            }
        } catch (e: TimeoutCancellationException) {
            // The geo callback is cancelled before the timeout code is sent, so it is stopped
            // while the timeout result goes out.
            CheckInController.checkInCallbacks[PP3CCheckInControllerIF.CALLBACK_ID_GEO]?.cancelCheckIn()
            manager.forceSendResult(PP3CConst.CALLBACK_ERROR_CODE_TIMEOUT, PP3CConst.CALLBACK_ERROR_MESSAGE_TIMEOUT, null, callback)
        } catch (e: CancellationException) {
            // A cancelled caller is no error: the cancellation goes on up, with no result code.
            throw e
        } catch (e: Exception) {
            manager.forceSendResult(PP3CConst.CALLBACK_ERROR_CODE_UNEXPECTED, PP3CConst.CALLBACK_ERROR_MESSAGE_UNEXPECTED, null, callback)
        } finally {
            // This block also runs when the caller is cancelled, so callbacks and flags are reset
            // even when no result code is sent.
            CheckInController.checkInCallbacks.forEach { it.value.cancelCheckIn() }
            manager.clearRunning()
            manager.clearNotified()
            manager.peekRunning()
            manager.peekNotified()
        }
    }

    private class CheckInWorker(
        private val params: HashMap<String, String>?,
        private val manager: CheckInController,
        private val callback: (String, String, PPCheckInResult?) -> Unit
    ) {
        suspend fun checkIn() {
            // STOP and REMOTE_STOP each end the check-in with their own error code, and any other
            // state goes on to the geo checks.
            when (manager.awaitSdkReady()) {
                PP3CPPSdkState.STOP -> {
                    manager.forceSendResult(PP3CConst.CALLBACK_ERROR_CODE_NOT_BOOT_SDK, PP3CConst.CALLBACK_ERROR_MESSAGE_NOT_BOOT_SDK, null, callback)
                    return
                }
                PP3CPPSdkState.REMOTE_STOP -> {
                    manager.forceSendResult(PP3CConst.CALLBACK_ERROR_CODE_REMOTE_STOP_SDK, PP3CConst.CALLBACK_ERROR_MESSAGE_REMOTE_STOP_SDK, null, callback)
                    return
                }
                else -> {
                    // A missing geo version and a missing geo callback both end with the same
                    // cannot-confirm-geo code.
                    manager.sdkContext.appSettingAccessor.geoVer
                        ?: kotlin.run {
                            manager.forceSendResult(PP3CConst.CALLBACK_ERROR_CODE_CANT_CONFIRM_GEO, PP3CConst.CALLBACK_ERROR_MESSAGE_CANT_CONFIRM_GEO, null, callback)
                            return
                        }
                    val geoCheckIn = CheckInController.checkInCallbacks[PP3CCheckInControllerIF.CALLBACK_ID_GEO] ?: kotlin.run {
                        manager.forceSendResult(PP3CConst.CALLBACK_ERROR_CODE_CANT_CONFIRM_GEO, PP3CConst.CALLBACK_ERROR_MESSAGE_CANT_CONFIRM_GEO, null, callback)
                        return
                    }
                    // If handleAvailability returns false, the worker returns without sending any
                    // result itself.
                    if (!manager.handleAvailability(geoCheckIn.isCheckInAvailable(), callback)) {
                        return
                    }

                    // Any code other than success from the S3 update is passed to the callback
                    // with its matching message.
                    val s3Res = manager.sdkContext.s3ResourceManager.doUpdateS3Resource()
                    if (s3Res != PP3CConst.CALLBACK_CODE_SUCCESS) {
                        manager.forceSendResult(s3Res, manager.messageForCode(s3Res), null, callback)
                        return
                    }
                    // delay is a suspension point, so a timeout or cancellation that has already
                    // fired stops the work here, before the check-in starts.
                    delay(1)
                    val (result, checkInResult) = geoCheckIn.checkIn(params)
                    if (manager.handleAvailability(result, callback)) {
                        val location = checkInResult.location
                        if (location != null) {
                            // A location is saved only when the check-in result carries one, and
                            // this is done before success is reported.
                            manager.sdkContext.locationLogGenerator.saveLocation("location", location)
                        }
                        manager.forceSendResult(PP3CConst.CALLBACK_CODE_SUCCESS, null, checkInResult, callback)
                    }
                }
            }
        }
    }
}
