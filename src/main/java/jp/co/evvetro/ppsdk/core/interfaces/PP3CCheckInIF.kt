/*
 * Contract for one check-in source: a synchronous availability check, a suspending checkIn that
 * returns availability together with its result, and cancellation.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import jp.co.evvetro.ppsdk.core.PPCheckInResult

interface PP3CCheckInIF {
    // チェックイン
    fun isCheckInAvailable(): PP3CCheckInAvailableResult
    suspend fun checkIn(option: HashMap<String, String>): Pair<PP3CCheckInAvailableResult, PPCheckInResult>
    fun cancelCheckIn()
}
