/*
 * Contract for coordinating check-in. Handlers implementing PP3CCheckInIF are registered under
 * string ids such as "beacon" and "geo". updateLocationAndCheckIn reports back through a callback
 * that receives a service state, error information and a PPCheckInResult. updateState takes the
 * HandlerThread the SDK works on.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.app.Activity
import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.PPCheckInResult

interface PP3CCheckInControllerIF {
    companion object {
        const val CALLBACK_ID_BEACON = "beacon"
        const val CALLBACK_ID_GEO = "geo"
    }
    fun addCheckInCallback(callBackId: String, checkInCallback: PP3CCheckInIF)
    fun updateLocationAndCheckIn(
        activity: Activity,
        option: HashMap<String, String>,
        callback: (serviceState: String, errorInfo: String, checkInResult: PPCheckInResult) -> Unit
    )
    fun updateState(sdkThread: HandlerThread)
}
