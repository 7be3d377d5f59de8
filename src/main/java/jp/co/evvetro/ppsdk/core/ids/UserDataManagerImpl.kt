/*
 * Stores user identifiers and segments through the user data accessor. After a real change, it
 * asks for a user log to be generated and real-time logs to be sent, using a background scheduler.
 * Each change bumps a counter and schedules a sync 100 ms later, and the sync compares that
 * counter with the last synced value, so a burst of changes is sent once. updateState turns
 * syncing on or off from the SDK state and owns the scheduler's lifetime.
 */
package jp.co.evvetro.ppsdk.core.ids

import android.os.HandlerThread
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF

class UserDataManagerImpl(val sdkContext: PP3CSDKContextIF) : PP3CUserDataManagerIF {

    companion object {
        /**
         * lastSyncedCount is updated only after both calls return. If either call throws, the
         * exception is swallowed and the same changes are sent again by the next sync. Example:
         * three quick setter calls raise changeCount from 0 to 3 and queue three tasks. The first
         * task sends with change 3 and records it; the other two see 3 equal to lastSyncedCount
         * and return.
         */
        private fun syncLogs(manager: UserDataManagerImpl) {
            try {
                // This also stops tasks that were queued before shutdown, because a shut-down
                // scheduled pool still runs its delayed tasks by default.
                if (!manager.enabled) {
                    return
                }

                val change = manager.changeCount
                if (change == manager.lastSyncedCount) {
                    return
                }

                manager.sdkContext.userLogGenerator.generateUserLog()
                manager.sdkContext.logSenderManager.sendRTLogs()
                manager.lastSyncedCount = change

            } catch (e: Exception) {
            }
        }
    }

    private var changeCount = 0L

    private var lastSyncedCount = 0L

    private var enabled: Boolean = true

    /**
     * This is null until updateState enables syncing, and null again after it disables syncing.
     * While it is null, changes only bump the counter, and they are sent by the next sync that
     * does get scheduled.
     */
    private var scheduler: ScheduledExecutorService? = null

    private fun scheduleSync() {
        scheduler?.schedule({ syncLogs(this) }, 100, TimeUnit.MILLISECONDS)
    }

    override fun clearUserSegmentAll() {
        // Read before clearing, so that clearing an already empty set does not count as a change.
        val previousSegments = sdkContext.userDataAccessor.userSegmentAll
        sdkContext.userDataAccessor.clearUserSegmentAll()
        if (previousSegments.size > 0) {
            changeCount += 1
            scheduleSync() // Adding a UserLog with empty segments
        }
    }

    override var deviceToken: String?
        get() = sdkContext.userDataAccessor.deviceToken
        set(newDeviceToken) {
            if (newDeviceToken != sdkContext.userDataAccessor.deviceToken) {
                sdkContext.userDataAccessor.deviceToken = newDeviceToken
                changeCount += 1
                scheduleSync()
            }
        }

    override var logLinkId: String?
        get() = sdkContext.userDataAccessor.logLinkId
        set(newLogLinkId) {
            if (newLogLinkId != sdkContext.userDataAccessor.logLinkId) {
                sdkContext.userDataAccessor.logLinkId = newLogLinkId
                changeCount += 1
                scheduleSync()
            }
        }

    override var pushMemberId: String?
        get() = sdkContext.userDataAccessor.pushMemberId
        set(newPushMemberId) {
            if (newPushMemberId != sdkContext.userDataAccessor.pushMemberId) {
                sdkContext.userDataAccessor.pushMemberId = newPushMemberId
                changeCount += 1
                scheduleSync()
            }
        }

    override fun getUserSegment(key: String): String? {
        return sdkContext.userDataAccessor.getUserSegment(key)
    }

    override fun getUserSegmentAll(): HashMap<String, String> {
        return sdkContext.userDataAccessor.userSegmentAll
    }

    override fun setUserSegment(key: String, value: String?) {
        // Setting null for a key that has no value compares as equal and does nothing.
        if (value != sdkContext.userDataAccessor.getUserSegment(key)) {
            sdkContext.userDataAccessor.setUserSegment(key, value)
            changeCount += 1
            scheduleSync()
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
        enabled = when(sdkContext.ppsdkStateAccessor.ppSdkState) {
            PP3CPPSdkState.WORK -> true
            // LOADING keeps the previous decision, so the scheduler is neither created nor shut
            // down.
            PP3CPPSdkState.LOADING -> enabled
            else -> false
        }
        if (enabled) {
            if (scheduler == null) {
                scheduler = Executors.newScheduledThreadPool(1)
            }
        } else {
            // Set to null after shutdown so that scheduleSync becomes a no-op; a later enabling
            // state creates a fresh pool.
            scheduler?.shutdown()
            scheduler = null
        }
    }
}
