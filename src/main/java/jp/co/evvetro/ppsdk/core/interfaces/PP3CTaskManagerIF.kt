/*
 * Task scheduling contract: the manager is refreshed against the SDK HandlerThread and queues
 * PP3CBaseTask items, each with a flag for network need. The companion holds job name strings,
 * each built from a class-like prefix, an underscore and a task name.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CTaskManagerIF {

    fun updateState(sdkThread: HandlerThread)

    /**
     * The network flag is chosen by the caller for each task at each addTask call.
     */
    fun addTask(task: PP3CBaseTask, network: Boolean)


    companion object {

        const val JOB_LOG_DELETE = "PP3CLogSenderManager_DeleteLogTask"

        const val JOB_LOG_SEND = "PP3CLogSenderManager_SendLogTask"

        const val JOB_RESET_LOCATION_PROVIDER = "PP3CLocationLogGenerator_ResetLocationProviderTask"

        const val JOB_USERLOG_GENERATOR = "PP3CUserLogGenerator_UserLogGenerateTask"

        const val JOB_WIFILOG_GENERATOR = "PP3CWifiLogGenerator_WifiLogGenerateTask"

        const val JOB_RESET_GEO_DETECT = "PP3GGeoDetectManager_ResetGeoDetectTask"

        const val JOB_UPDATE_GEO_RESOURCE = "PP3GGeoResourceManager_UpdateGeoResourceTask"

        const val JOB_REGISTER_BEACON = "PP3BBeaconDetectManager_RegisterBeaconTask"

        const val JOB_UPDATE_NOTICE_RESOURCE = "PP3NNoticeResourceManager_UpdateNoticeResourceTask"

        const val JOB_UPDATE_DEVICE_TOKEN = "PP3NNoticeController_UpdateDeviceTokenTask"

        const val JOB_DELETE_NOTICE_EVENT = "PP3NNoticeController_DeleteNoticeEventTask"

        const val JOB_GET_ADID = "PP3AAdidManager_GetAdidTask"

        // This constant mixes cases in its name, unlike its all-caps neighbours, so references
        // must use that exact casing.
        const val JOB_S3_RESOURCE_Update = "PP3CS3ResourceManager_UpdateS3ResourceTask"

        const val JOB_GET_VL_AREA = "PP3CLocationLogGenerator_VLAreaDataCollectTask"

        const val JOB_UPDATE_BEACON_RESOURCE = "PP3BBeaconResourceManager_UpdateBeaconResourceTask"

    }
}
