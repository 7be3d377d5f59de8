/*
 * Fetches the Google advertising ID on the SDK task queue at most once per interval and stores it
 * in user data. Construction records the adid version and adds one GetAdidTask twice, with the
 * flags false and true. updateState sets the shared work flag from the SDK state, and doTask
 * returns early while that flag is false. Otherwise doTask checks the last-fetch time in shared
 * preferences, calls getGoogleAdInfo, and on success copies the companion adid and adTrackingLimit
 * into user data. The companion fields are process-wide state that the manager and the task share.
 */
package jp.co.evvetro.ppsdk.adid.l2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Date

import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF

class PP3AAdidManager (
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    private val appSettingAccessor: PP3CAppSettingAccessorIF,
    private val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    private val userDataAccessor: PP3CUserDataAccessorIF,
    private val taskManager: PP3CTaskManagerIF,
    private val remoteConfig: PP3CRemoteConfigAccessorIF,
    private val debugLogGenerator: PP3CDebugLogGeneratorIF
){
    companion object {
        private const val KEY_ADID_LAST_GET_TIME = "adid_last_get_time"
        /**
         * The interval is in seconds; doTask multiplies it by 1000 to compare with milliseconds,
         * so 86400 becomes 86,400,000 ms.
         */
        private const val GET_ADID_TASK_EXECUTION_INTERVAL = 86400 // 24時間
        private const val NO_PERMISSION_ADID = "00000000-0000-0000-0000-000000000000"
        private const val ADID_PERMISSION = "com.google.android.gms.permission.AD_ID"
        /**
         * Holds the result of the latest getGoogleAdInfo call; it is null after a failure, when
         * tracking is limited, or when the ID equals NO_PERMISSION_ADID.
         */
        var adid: String? = null
        var adTrackingLimit: Boolean? = null
        /**
         * Only updateState writes this flag; it is false until the first call, so tasks do no work
         * before then.
         */
        var work: Boolean = false
        var exceptionFlag: Boolean = false
    }

    init {
        appSettingAccessor.setAdidVer("3.5.2")
        GetAdidTask(this).apply {
            taskManager.addTask(this, false)
            taskManager.addTask(this, true)
        }
    }

    fun getGoogleAdInfo(context: Context){
        var adid: String? = null
        var trackingLimit: Boolean? = null
        // Each fetch starts unflagged, so one failure does not block later successful ones.
        Companion.exceptionFlag = false

        try {
            val adInfo:AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            trackingLimit = adInfo.isLimitAdTrackingEnabled()
            // The ID is kept only when tracking is not limited and it differs from
            // NO_PERMISSION_ADID; otherwise adid stays null, but trackingLimit is still recorded.
            if(!trackingLimit && NO_PERMISSION_ADID != adInfo.getId()){
                adid = adInfo.getId()
            }

        } catch (e: Exception) {
            // A failure leaves both locals null, so the companion values below are cleared and
            // doTask skips saving.
            Companion.exceptionFlag = true
            debugLogGenerator.generateDebugLog("error", "[getGoogleAdInfo] Exception: $e", null)
        }
        Companion.adid = adid
        Companion.adTrackingLimit = trackingLimit
    }

    class GetAdidTask(val manager: PP3AAdidManager):PP3CBaseTask(PP3CTaskManagerIF.JOB_GET_ADID) {

        override fun doTask(context: Context): Int {
            if (!work){
                return 1
            }

            val targetTime = Date().time
            // Elapsed milliseconds since the last successful fetch; with no stored time the
            // default 0 makes this the current time, which exceeds any interval.
            val lastGetAdidTime = targetTime - manager.sharePreferenceAccessor.getLong(KEY_ADID_LAST_GET_TIME, 0)
            // A remote config value overrides the default, and the elvis operator falls back to
            // the default if the call returns null.
            val sec = manager.remoteConfig.getValue("debug.adid_update_interval", Int::class.java, GET_ADID_TASK_EXECUTION_INTERVAL) ?: GET_ADID_TASK_EXECUTION_INTERVAL


            // 前回取得から取得間隔が経過していなければ再取得しない
            return if (lastGetAdidTime < sec * 1000L && lastGetAdidTime >= 0) {
                // Skips only while elapsed is in [0, sec*1000); a negative elapsed value, as when
                // the clock moves back, causes a refetch.
                1
            } else {
                manager.getGoogleAdInfo(context)
                if (!exceptionFlag) {

                    manager.userDataAccessor.setAdid(adid)
                    manager.userDataAccessor.setAdTrackingLimit(adTrackingLimit)

                    // Permission state is recorded only on Android 12 (S) and above; on older
                    // versions the preference is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val result = context.applicationContext.checkCallingOrSelfPermission(ADID_PERMISSION)
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            manager.sharePreferenceAccessor.putBoolean(PP3CConst.PREF_KEY_ADID_AD_ID, true)
                        } else {
                            manager.sharePreferenceAccessor.putBoolean(PP3CConst.PREF_KEY_ADID_AD_ID, false)
                        }
                    }
                    // The time is saved only after a fetch without an exception, so a failed fetch
                    // is retried on the next run.
                    manager.sharePreferenceAccessor.putLong(KEY_ADID_LAST_GET_TIME, targetTime)
                }
                // Returns 1 on every path, whether the fetch was skipped, failed or saved.
                1
            }
        }
    }

    fun updateState(sdkThread: HandlerThread){
        // Any state other than STOP enables the task; the sdkThread parameter is not used.
        work = when (ppsdkStateAccessor.getPPSdkState()) {
            PP3CPPSdkState.STOP ->{
                false
            }
            else -> true
        }
    }
}
