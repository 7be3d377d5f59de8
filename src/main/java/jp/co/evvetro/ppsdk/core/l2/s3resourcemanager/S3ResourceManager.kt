/*
 * Keeps the SDK's S3-hosted resources current. performUpdate authenticates the app against the
 * auth API at most every 300 seconds and stores the returned S3 credential, resource update times
 * and app and Firebase settings. It then downloads a changed remote config object from S3 and runs
 * the registered remote config, notice, geo and beacon callbacks when their update times differ
 * from the stored ones. It is reached through doUpdateS3Resource, through a post to the SDK thread
 * when updateState sees the SDK leave STOP, and through the scheduled UpdateS3ResourceTask, which
 * also throttles by a remote config interval. The callback maps and the running flag live in the
 * companion, so every instance shares them.
 */
package jp.co.evvetro.ppsdk.core.l2.s3resourcemanager

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.Date
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.ids.PP3CSDKController
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3DataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3TokenAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import jp.co.evvetro.ppsdk.core.util.AppUtil
import jp.co.evvetro.ppsdk.core.util.DateFormatter
import org.json.JSONException
import org.json.JSONObject

/**
 * S3ResourceManager
 *
 */
class S3ResourceManager(private val sdkContext: PP3CSDKContextIF) : PP3CS3ResourceManagerIF {

    /**
     * Scheduled worker built in init; updateState also uses it to clear the stored auth time when
     * the SDK stops.
     */
    private val task: UpdateS3ResourceTask

    /**
     * State here is shared by all instances of the class; the lock serialises the authentication
     * and remote config part of performUpdate across threads.
     */
    companion object {
        /**
         * True while the SDK state is anything but STOP; doTask reads it to skip work, and
         * updateState reads it to detect the switch from stopped to running.
         */
        private var running: Boolean = false
        /**
         * Callback maps are keyed by callback ID, so registering the same ID again replaces its
         * callback; iteration follows HashMap order, not registration order.
         */
        private val remoteConfigCallbacks = HashMap<String, () -> Boolean>()
        private val geoCallbacks = HashMap<String, () -> Boolean>()
        /**
         * Notice callbacks' return values are ignored; only geo callback results affect
         * performUpdate's result.
         */
        private val noticeCallbacks = HashMap<String, () -> Boolean>()
        private val beaconCallbacks = HashMap<String, () -> Boolean>()
        private val lock = Any()

        /**
         * Do the S3 Resource Update
         */
        private fun updateS3Resource(s3ResourceManager: S3ResourceManager) {
            // Runs the update on the SDK thread after updateState posts it; any exception is
            // swallowed and the result code is dropped, so this path reports nothing back.
            try {
                performUpdate(
                    s3ResourceManager.sdkContext.applicationContext,
                    s3ResourceManager.sdkContext.sharePreferenceAccessor,
                    s3ResourceManager.sdkContext.networkAccessor,
                    s3ResourceManager.sdkContext.userDataAccessor,
                    s3ResourceManager.sdkContext.appSettingAccessor,
                    s3ResourceManager.sdkContext.remoteConfigAccessor,
                    s3ResourceManager.sdkContext.s3TokenAccessor,
                    s3ResourceManager.sdkContext.s3ResourceAccessor,
                    Date().time
                )
            } catch (e: Exception) {
            }
        }

        /**
         * Returns PP3CConst codes: a network error when offline, an auth error when authentication
         * fails and no session token exists yet, the geo-list error when a geo callback returns
         * false, and success otherwise. nowTime drives the 300-second re-auth check and is the
         * first auth time stored.
         */
        fun performUpdate(
            context: Context,
            sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
            networkAccessor: PP3CNetworkAccessorIF,
            userDataAccessor: PP3CUserDataAccessorIF,
            appSettingAccessor: PP3CAppSettingAccessorIF,
            remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
            s3TokenAccessor: PP3CS3TokenAccessorIF,
            s3ResourceAccessor: PP3CS3ResourceAccessorIF,
            nowTime: Long
        ): String {
            // With no network nothing is touched, and no callbacks run.
            if (!AppUtil.isNetworkAvailable(context)) {
                return PP3CConst.CALLBACK_ERROR_CODE_NETWORK
            } else {
                // Set inside the lock but read after it, so the remote config callbacks run
                // outside the lock.
                var remoteConfigUpdated = false
                synchronized(lock) {
                    val packageName = context.packageName

                    // S3 Server Authentication
                    val appLastAuth =
                        sharePreferenceAccessor.getLong("app_auth_last_time", 0L)

                    // Never authenticated, clock moved back, or more than 300 seconds since the last authentication
                    if (appLastAuth == 0L ||
                        appLastAuth > nowTime || (nowTime - appLastAuth) > 300000L
                    ) {
                        // Request App Authentication API
                        val response = networkAccessor.requestAppAuth(
                            PP3CNetworkAccessorIF.appAuthUrl,
                            context.packageName,
                            appSettingAccessor.appAuthKey
                        )

                        // If authentication succeeds
                        if ("200" == response.first) {
                            // S3 credential and next code don't delete the previous value.
                            val resultData = response.second
                            // A 200 with a null body skips every update and falls through to the
                            // remote config check, keeping the previous credential and update
                            // times.
                            if (resultData != null) {
                                // Each getJSONObject below throws if its key is missing; the catch
                                // then keeps every value already written, such as the new token
                                // and auth time, and skips the rest.
                                try {
                                    val resultJSon = JSONObject(resultData)
                                    val credentialJson = resultJSon.getJSONObject("credential")
                                    // update the credential
                                    s3TokenAccessor.updateS3Token(credentialJson)
                                    // Set the authentication time
                                    sharePreferenceAccessor.putLong(
                                        "app_auth_last_time",
                                        nowTime
                                    )

                                    // update time(remoteconfig/geo/beacon/wifi/notice)
                                    val updateTime = resultJSon.getJSONObject("app_resource_update_time")
                                    // Missing or non-numeric entries become 0. Because each
                                    // resource compares this value with its stored last time by
                                    // inequality, a 0 triggers an update only when the stored time
                                    // is non-zero.
                                    try {
                                        appSettingAccessor.remoteconfigUpdateTime =
                                            updateTime.getLong("remoteconfig")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.remoteconfigUpdateTime = 0L
                                    }
                                    try {
                                        appSettingAccessor.geoResourceUpdateTime =
                                            updateTime.getLong("geo")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.geoResourceUpdateTime = 0L
                                    }
                                    try {
                                        appSettingAccessor.beaconResourceUpdateTime =
                                            updateTime.getLong("beacon")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.beaconResourceUpdateTime = 0L
                                    }
                                    try {
                                        appSettingAccessor.wifiUpdateTime = updateTime.getLong("wifi")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.wifiUpdateTime = 0L
                                    }
                                    try {
                                        appSettingAccessor.noticeResourceUpdateTime =
                                            updateTime.getLong("notice")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.noticeResourceUpdateTime = 0L
                                    }

                                    // Setup the config
                                    val appConfig = resultJSon.getJSONObject("app_config")
                                    // geolocation resource mesh size
                                    try {
                                        // Mesh sizes fall back to 2 when the entry is absent or
                                        // not an integer.
                                        appSettingAccessor.geoResourceMesh =
                                            appConfig.getInt("geo_resource_mesh")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.geoResourceMesh = 2
                                    }
                                    // beacon resource mesh size
                                    try {
                                        appSettingAccessor.beaconResourceMesh =
                                            appConfig.getInt("beacon_resource_mesh")
                                    } catch (ignore: JSONException) {
                                        appSettingAccessor.beaconResourceMesh = 2
                                    }

                                    // optString returns an empty string for a missing Firebase
                                    // field, so an absent field overwrites the earlier setting
                                    // with an empty string.
                                    val firebaseConfig = resultJSon.getJSONObject("firebase")
                                    appSettingAccessor.firebaseApplicationID =
                                        firebaseConfig.optString("application_id")
                                    appSettingAccessor.firebaseProjectID =
                                        firebaseConfig.optString("project_id")
                                    appSettingAccessor.setFirebaseSdkApiKey(
                                        firebaseConfig.optString("sdk_api_key")
                                    )
                                    appSettingAccessor.firebaseSenderID =
                                        firebaseConfig.optString("sender_id")

                                    // Set the authentication time to a more accurate value
                                    sharePreferenceAccessor.putLong(
                                        "app_auth_last_time",
                                        Date().time
                                    )
                                } catch (e: JSONException) {
                                    // A parse error ends the call only when no session token
                                    // exists yet; otherwise the update continues with the stored
                                    // credential.
                                    if (s3TokenAccessor.getSessionToken() == null) {
                                        // First installation
                                        return PP3CConst.CALLBACK_ERROR_CODE_AUTH
                                    }
                                }
                            }
                        } else {
                            // Non-200 responses are logged with their code and body through the
                            // controller's debug log generator.
                            val errorMessage = "アプリ認証API(S3リソース更新処理) 認証失敗(Code:${response.first}, Data:${response.second})"
                            (PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator as DebugLogGenerator).generateDebugLog(
                                "debug",
                                errorMessage, null
                            )
                            // Same rule as for a parse failure: if an earlier token exists, the
                            // update continues.
                            if (s3TokenAccessor.getSessionToken() == null) {
                                // First installation
                                return PP3CConst.CALLBACK_ERROR_CODE_AUTH
                            }
                        }
                    }
                    // Remote Config
                    val rcupdateInfo =
                        sharePreferenceAccessor.getLong("remoteconfig_update_last_time", 0L)
                    // fetch the remote config
                    if (appSettingAccessor.remoteconfigUpdateTime != rcupdateInfo) {
                        // The S3 prefix uses the lowercase hex SHA-256 of "android/" plus the
                        // package name; the 32 digest bytes become 64 hex characters through
                        // ByteToHexFormatter.
                        val messageDigest = MessageDigest.getInstance("SHA-256")
                        // Hashed AnroidPackageID
                        val hashedPackageId =
                            "android/$packageName".toByteArray(charset("UTF-8")).let {
                                messageDigest.digest(it)
                            }.joinToString(separator = "", transform = ByteToHexFormatter)
                        // The listing uses this prefix, and the keys it returns are then matched
                        // by substring rather than by equality.
                        val s3KeyPrefix =
                            "ppsdk3-s3/${hashedPackageId}/remoteconfig/"
                        // Retrieve the Remote Config Object
                        val listObjectOutput = s3ResourceAccessor.listObjects(s3KeyPrefix, null)
                        // rcPath and rcDate stay null when no listed key matches, and that skips
                        // the download.
                        var rcPath: String? = null
                        var rcDate: String? = null
                        // The stored last time is written whenever the listing is non-null, even
                        // if nothing was downloaded; a null listing leaves it unchanged, so a
                        // later call tries again.
                        if (listObjectOutput != null) {
                            val ppadid = userDataAccessor.getAdid()
                            // A per-ADID key ends the search at once, while a shared key is only
                            // remembered, so a per-ADID key listed later still wins. For example,
                            // [shared, adid] picks adid, [adid, shared] stops at adid, and
                            // [shared] picks shared.
                            for (s3data: PP3CS3DataEntity in listObjectOutput.getS3Data()) {
                                // ppsdk3-s3/<hash>/remoteconfig/adid/<adid>/remoteconfig.json.gz
                                if (s3data.getS3Key()
                                        .contains("${s3KeyPrefix}adid/${ppadid}/remoteconfig.json.gz")
                                ) {
                                    rcPath =
                                        "${s3KeyPrefix}adid/${ppadid}/remoteconfig.json.gz"
                                    rcDate = s3data.getFileLastModified()
                                    break
                                } else if (s3data.getS3Key()
                                        .contains("${s3KeyPrefix}remoteconfig.json.gz")
                                ) {
                                    rcPath =
                                        "${s3KeyPrefix}remoteconfig.json.gz"
                                    rcDate = s3data.getFileLastModified()
                                }
                            }
                            if (rcDate != null && rcPath != null) {
                                // The object's last-modified text is converted to milliseconds so
                                // it can be compared with the stored update time.
                                val updateTime = DateFormatter.parseToMillis(
                                    rcDate,
                                    true
                                )
                                // Downloads only when the chosen key or its modification time
                                // differs from what the remote config accessor holds, so an
                                // unchanged object is not fetched again.
                                if (remoteConfigAccessor.getS3key() != rcPath ||
                                    remoteConfigAccessor.getUpdateTime() != updateTime
                                ) {
                                    val data = s3ResourceAccessor.getObject(rcPath)
                                    // A null or empty body leaves the current remote config and
                                    // the callback flag unchanged.
                                    if (data != null && data.isNotEmpty()) {
                                        remoteConfigAccessor.updateRemoteConfig(rcPath, updateTime, data)
                                        remoteConfigUpdated = true
                                    }
                                }
                            }
                            // update the configuration
                            sharePreferenceAccessor.putLong(
                                "remoteconfig_update_last_time",
                                appSettingAccessor.remoteconfigUpdateTime
                            )
                        }

                    }
                }
                // Remote config callbacks run only after a new object was stored, and their return
                // values are ignored.
                if (remoteConfigUpdated) {
                    for (callback: Map.Entry<String, () -> Boolean> in remoteConfigCallbacks)
                        callback.value()
                }
                // Only geo failures change this result; notice and beacon callback results are
                // discarded.
                var result = PP3CConst.CALLBACK_CODE_SUCCESS
                // notice update
                val chkNoticeupdateInfo =
                    sharePreferenceAccessor.getLong(PP3CSharePreferenceAccessorIF.NOTICE_UPDATE_LAST_TIME_KEY, 0L)
                // This method reads the notice last-time key but never writes it, so the callbacks
                // run on each call while the two values differ; the geo and beacon checks below
                // work the same way.
                if (appSettingAccessor.noticeResourceUpdateTime != chkNoticeupdateInfo) {
                    for (noticeCallback: Map.Entry<String, () -> Boolean> in noticeCallbacks) {
                        noticeCallback.value()
                    }
                }
                // check geolocation resource callback
                val chkGeoupdateInfo =
                    sharePreferenceAccessor.getLong(PP3CSharePreferenceAccessorIF.GEO_UPDATE_LAST_TIME_KEY, 0)
                if (appSettingAccessor.geoResourceUpdateTime != chkGeoupdateInfo) {
                    // Every geo callback runs even after one fails, and a single false marks the
                    // whole geo update as failed. With no geo callbacks registered, the result
                    // stays success.
                    var geoSucceeded = true
                    for (geoCallback: Map.Entry<String, () -> Boolean> in geoCallbacks) {
                        // If one callback fails, the geo update fails
                        if (!geoCallback.value()) {
                            geoSucceeded = false
                        }
                    }
                    if (!geoSucceeded) {
                        result = PP3CConst.CALLBACK_ERROR_CODE_CANT_GET_GEO_LIST
                    }
                }
                // beacon update
                val chkBeaconupdateInfo =
                    sharePreferenceAccessor.getLong(PP3CSharePreferenceAccessorIF.BEACON_UPDATE_LAST_TIME_KEY, 0)
                // Beacon callbacks run whenever the times differ, and their results do not affect
                // the returned code.
                if (appSettingAccessor.beaconResourceUpdateTime != chkBeaconupdateInfo) {
                    for (beaconCallback: Map.Entry<String, () -> Boolean> in beaconCallbacks) {
                        beaconCallback.value()
                    }
                }
                // Reaching this point means the network check passed and authentication did not
                // end the call.
                return result
            }
        }
    }

    /**
     * initialise
     *
     */
    init {
        // The task receives the accessors directly and calls performUpdate itself, so it shares
        // the companion's lock and callbacks with this instance.
        task = UpdateS3ResourceTask(
            sdkContext.sharePreferenceAccessor,
            sdkContext.networkAccessor,
            sdkContext.userDataAccessor,
            sdkContext.appSettingAccessor,
            sdkContext.remoteConfigAccessor,
            sdkContext.s3TokenAccessor,
            sdkContext.s3ResourceAccessor
        )
        // Declares the ADID job as a prerequisite; the remote config search uses the ADID read
        // from userDataAccessor.
        task.mPreTasks.add(PP3CTaskManagerIF.JOB_GET_ADID)
        sdkContext.taskManager.addTask(task, true)
    }

    /**
     * Update the S3Resource
     *
     * @return Update result(0 success, otherwise error code)
     */
    override fun doUpdateS3Resource(): String {
        return performUpdate(
            sdkContext.applicationContext,
            sdkContext.sharePreferenceAccessor,
            sdkContext.networkAccessor,
            sdkContext.userDataAccessor,
            sdkContext.appSettingAccessor,
            sdkContext.remoteConfigAccessor,
            sdkContext.s3TokenAccessor,
            sdkContext.s3ResourceAccessor,
            Date().time
        )
    }

    /**
     * UpdateState
     *
     */
    override fun updateState(sdkThread: HandlerThread) {
        // Keeping the previous flag lets the update be posted only on the switch from stopped to
        // running, not on every state report.
        val lastRunning = running
        val state = sdkContext.ppsdkStateAccessor.ppSdkState
        when (state) {
            PP3CPPSdkState.STOP -> {
                running = false
                // Clearing the auth time forces the next update to authenticate again, because
                // performUpdate treats 0 as never authenticated and doTask skips its interval
                // check for 0.
                task.resetLastAuthTime()
            }

            else -> {
                running = true
            }
        }
        if (!lastRunning && running) {
            // The update is posted to the given thread's looper instead of running on the caller's
            // thread.
            val handler = Handler(sdkThread.looper)
            handler.post { updateS3Resource(this) }
        }
    }

    /**
     * Register a Remote config callback
     *
     * @param callBackId callbackId
     * @param remoteConfigCallback Remote Config Callback
     */
    override fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: () -> Boolean) {
        remoteConfigCallbacks[callBackId] = remoteConfigCallback
    }

    /**
     * Unregister a Remote Config Callback
     *
     * @param callBackId Callback ID
     */
    override fun delRemoteConfigCallback(callBackId: String) {
        // Removing an ID that was never registered does nothing.
        remoteConfigCallbacks.remove(callBackId)
    }

    /**
     * Register a geo callback
     *
     * @param callBackId Callback ID
     * @param geoCallback geo Callback
     */
    override fun addGeoCallback(callBackId: String, geoCallback: () -> Boolean) {
        // Geo callbacks report success through their return value, and a false makes performUpdate
        // return the geo-list error.
        geoCallbacks[callBackId] = geoCallback
    }

    /**
     * Unregister geo callback
     *
     * @param callBackId callback ID
     */
    override fun delGeoCallback(callBackId: String) {
        geoCallbacks.remove(callBackId)
    }

    /**
     * Register notice callback
     *
     * @param callBackId callback ID
     * @param noticeConfigCallback notice callback
     */
    override fun addNoticeCallback(callBackId: String, noticeConfigCallback: () -> Boolean) {
        noticeCallbacks[callBackId] = noticeConfigCallback
    }

    /**
     * Reomove notices callback
     *
     * @param callBackId callback ID
     */
    override fun delNoticeCallback(callBackId: String) {
        noticeCallbacks.remove(callBackId)
    }

    /**
     * Register a beacon callback
     *
     * @param callBackId callback ID
     * @param beaconConfigCallback beacon Callback
     */
    override fun addBeaconCallback(callBackId: String, beaconConfigCallback: () -> Boolean) {
        beaconCallbacks[callBackId] = beaconConfigCallback
    }

    /**
     * Remove the beacon callback
     *
     * @param callBackId callback ID
     */
    override fun delBeaconCallback(callBackId: String) {
        beaconCallbacks.remove(callBackId)
    }

    /**
     * The task for updating the S3 Resource
     *
     */
    class UpdateS3ResourceTask(
        private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        private val networkAccessor: PP3CNetworkAccessorIF,
        private val userDataAccessor: PP3CUserDataAccessorIF,
        private val appSettingAccessor: PP3CAppSettingAccessorIF,
        private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
        private val s3TokenAccessor: PP3CS3TokenAccessorIF,
        private val s3ResourceAccessor: PP3CS3ResourceAccessorIF
    ) :
        PP3CBaseTask(PP3CTaskManagerIF.JOB_S3_RESOURCE_Update) {

        /**
         * Writing 0 makes the next doTask skip its interval check and makes performUpdate
         * authenticate on its next run.
         */
        fun resetLastAuthTime() {
            sharePreferenceAccessor.putLong("app_auth_last_time", 0L)
        }

        /**
         * Returns 0 when performUpdate reports success and 1 otherwise, including when the SDK is
         * not running or the interval has not yet passed.
         */
        override fun doTask(context: Context): Int {
            // When the SDK is stopped, nothing is done.
            if (running) {
                val nowTime = Date().time

                // When does the lastAuth time (app_auth_last_time) get 0 cleared? When the SDK is stopped
                val appLastAuth =
                    sharePreferenceAccessor.getLong("app_auth_last_time", 0L)
                // If S3 authentication has already been executed and the authentication time has not passed
                if (appLastAuth != 0L && nowTime > appLastAuth) {
                    // Get Interval / Default  Authentication API
                    val intervalApi = remoteConfigAccessor.getValue(
                        "app_auth_api_update_interval",
                        Int::class.java,
                        10800
                    )
                    // The value returned is unlikely to be null, but it is a null-safe process
                    intervalApi?.let {
                        // Check the difference with the current time
                        val nextAuthTime = (it * 1000L) + appLastAuth
                        // If the difference is less than the authentication interval
                        if (nextAuthTime > nowTime) {
                            // Throttle: with the default interval of 10800 seconds and a last auth
                            // at 1,000,000 ms, nextAuthTime is 11,800,000 ms, so any run before
                            // then returns 1 without updating.
                            return 1
                        }
                    }

                }
                // The full update runs once the interval has passed, when the app was never
                // authenticated, or when the clock is behind the stored time; it uses the same
                // nowTime as the check.
                val s3ResourceUpdateResult = performUpdate(
                    context,
                    sharePreferenceAccessor,
                    networkAccessor,
                    userDataAccessor,
                    appSettingAccessor,
                    remoteConfigAccessor,
                    s3TokenAccessor,
                    s3ResourceAccessor,
                    nowTime
                )
                // result is 0 success
                return if (PP3CConst.CALLBACK_CODE_SUCCESS == s3ResourceUpdateResult) {
                    0
                } else {
                    1
                }
            }
            return 1
        }
    }
}
