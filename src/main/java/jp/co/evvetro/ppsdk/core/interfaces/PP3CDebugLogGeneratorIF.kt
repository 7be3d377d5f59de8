/*
 * Contract for the SDK's debug logging. Levels are plain strings ("debug", "error", "sys").
 * Separate entry points store handler errors and ordinary errors, generateDebugLog returns a Long,
 * and updateState receives the SDK's HandlerThread.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CDebugLogGeneratorIF {
    companion object {
        const val LEVEL_DEBUG = "debug"
        const val LEVEL_ERROR = "error"
        const val LEVEL_SYS = "sys"
    }

    fun setupCallback()
    fun storeErrorHandlerLog(throwableArg: Throwable)
    fun storeErrorLog(throwableArg: Throwable)
    fun generateDebugLog(level: String, message: String, throwableArg: Throwable?): Long
    fun updateState(sdkThread: HandlerThread)
}
