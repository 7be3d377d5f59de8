package jp.co.evvetro.ppsdk.core.ids

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager
import org.json.JSONArray
import org.json.JSONObject

/** SDK挙動作成管理・情報連携層クラス */
class PP3CSDKController private constructor(mContext: Context) {
    companion object {
        private const val SDK_CONTROLLER_THREAD_NAME = "PPSDK3C:SdkController"
        private const val SDK_EVENT_THREAD_NAME = "PPSDK3C:SdkEvent"

        private const val REMOTE_CONFIG_CALLBACK_ID = "PPSDK3C:RemoteConfigCallback"

        private const val DEBUG_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.debug.l2.PP3DDebugController"
        private const val NOTICE_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeLibrary"
        private const val GEO_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary"
        private const val ADID_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.adid.PP3AAdidLibrary"
        private const val BEACON_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.beacon.l2.PP3BBeaconLibrary"

        /** Syncオブジェクト */
        private val syncObj = Any()

        /** インスタンス */
        private var instance : PP3CSDKController? = null

        /** Returns the singleton object. */
        fun getInstance(context: Context) : PP3CSDKController {
            synchronized(syncObj) {
                if (instance == null) {
                    instance = PP3CSDKController(context)
                }

                return instance!!
            } // synchronized
        }
    }

    /** Context implementation instance. */
    var mSdkContext : PP3CSdkContextImpl

    /** Determine if the SDK is running. */
    private var mWork = false

    /** SDK event handler. */
    private var mSdkEventHandler : Handler? = null

    /** SDK event thread. */
    private var mSdkEventThread : HandlerThread? = null

    /** SDK thread count. */
    private var threadIndex = 0L

    /**
     * Holds records read from the older data store in init; imported once on the first
     * controller-thread run, then cleared to null so they are never imported twice.
     */
    private var mOldLocationList : ArrayList<PP3CLocationDBEntity>? = null
    private var mOldWiFiDataList : ArrayList<JSONArray>? = null


    /** Application data migration manager. */
    private val mVersionUpManager = LegacyDataMigrator(mContext)

    /** SDK library interface: Debug. */
    private var mDebugLibraryIF : PP3CLibraryIF? = null

    /** SDK library interface: Notice. */
    private var mNoticeLibraryIF : PP3CLibraryIF? = null

    /** SDK library interface: Geo. */
    private var mGeoLibraryIF : PP3CLibraryIF? = null

    /** SDK library interface: Adid. */
    private var mAdidLibraryIF : PP3CLibraryIF? = null

    /** SDK library interface: Beacon. */
    private var mBeaconLibraryIF : PP3CLibraryIF? = null

    /* private
    -------------------------------------------------------------------------------- */
    /** Retrieve a value determining if SDK is running. */
    private fun getCurrentSDKState() : Boolean {
        // While the persisted state is LOADING the last known running value is kept, so a pending
        // load neither starts nor stops the SDK.
        return when (mSdkContext.getPPSdkStateAccessor().getPPSdkState()) {
            PP3CPPSdkState.WORK -> {
                true
            }
            PP3CPPSdkState.LOADING -> {
                mWork
            }
            else -> {
                false
            }
        }
    }

    /** Import inherited Wifi Data. */
    private fun inheritWiFiData() {
        // Runs on a controller thread; nulling the list after the import keeps later
        // updateSDKState calls from sending the same batches again.
        if (mOldWiFiDataList != null) {
            mSdkContext.getWifiLogGenerator().generateInheritWiFiLog(mOldWiFiDataList!!)
            mOldWiFiDataList = null
        }
    }

    /** Import inherited Location Data. */
    private fun inheritLocationData() {
        if (mOldLocationList != null) {
            for (locationData in mOldLocationList!!) {
                mSdkContext.getLocationDBAccessor().registerLocation(locationData)
            }

            // Cleared only after every record is registered. If registerLocation throws, the list
            // stays and the whole list is registered again on the next update.
            mOldLocationList = null
        }
    }

    /**
     * Initialize Module-structure library.
     * @param libraryClass Class name.
     * @return Library IF, or null when the library is missing or fails to initialize.
     */
    private fun initLibrary(libraryClass : String) : PP3CLibraryIF? {
        return try {
            // The optional modules are found by name at runtime, so the core builds without them.
            // A missing class, a class that is not an object, or a failing initLibrary all yield
            // null.
            val targetClass = Class.forName(libraryClass) // Lower level class that are out of main module.

            (targetClass.kotlin.objectInstance as PP3CLibraryIF).apply {
                // Initialize library.
                this.initLibrary(mSdkContext)
            }
        } catch (exception: Exception) {
            // Null means the library is treated as absent: every later call on it is skipped
            // through the safe calls.
            null
        }
    }

    /* public
    -------------------------------------------------------------------------------- */
    /* Intent reception-related functions.
    -------------------------------------------------------------------------------- */
    /**
     * Add Library permission to dialog.
     * @param permitList List of permissions to ask.
     */
    fun addLibraryPermissionsIfNeeded(permitList : ArrayList<String>) {
        try {
            // Get the flag for setting Bluetooth authority request. Request for permission when set.
            val isRequestBluetoothPermit = mSdkContext.getSharePreferenceAccessor().getBoolean("isRequestBluetoothPermit", true)
            // Both flags default to true, so a request is added unless the app stored false. Only
            // libraries that loaded and passed the version check can add to the list.
            if (isRequestBluetoothPermit) {
                // Get library IF for Beacon.
                mBeaconLibraryIF?.requestLibraryPermissionDialog(permitList)
            }

            // Get the flag for push authorization setting. Request for permission when set.
            val isRequestPushPermit = mSdkContext.getSharePreferenceAccessor().getBoolean("isRequestPushPermit", true)
            if (isRequestPushPermit) {
                // Get library IF for Notice.
                mNoticeLibraryIF?.requestLibraryPermissionDialog(permitList)
            }
        } catch (e : Exception) {
        }
    }

    /** Intent reception notification. */
    @Suppress("KDocUnresolvedReference")
    fun onIntentReceive(intent : Intent) {
        when (intent.action) {
            // Boot, app update and clock change all re-evaluate the SDK state asynchronously,
            // without blocking the receiver.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED -> {
                var debugMessage = "イベント受信"
                debugMessage += " action:" + intent.action

                debugMessage += ", intent:$intent"
                (mSdkContext.getDebugLogGenerator()).generateDebugLog(
                        "debug", debugMessage, null
                                                                     )
                updateSDKState(false)
            }

            "jp.pp.android.location.changed" -> {
                // The event thread is made lazily on the first location intent and reused for all
                // later ones, so updates run in arrival order on one looper.
                if (mSdkEventHandler == null) {
                    mSdkEventThread = HandlerThread(SDK_EVENT_THREAD_NAME)
                    mSdkEventThread?.start()
                    mSdkEventHandler = Handler(mSdkEventThread!!.looper)
                }

                // Failures are caught inside the task so one bad intent cannot end the event
                // thread's looper.
                mSdkEventHandler?.post {
                    try {
                        // Update location information.
                        (mSdkContext.getLocationLogGenerator()).updateLocation(intent)
                    } catch (e : Exception) {
                    }
                }
            }
        }
    }

    /** Response process of App Auth. */
    @Suppress("KDocUnresolvedReference")
    fun setAppAuthInfo(appAuthResponse : String) {
        try {
            val responseJSON = JSONObject(appAuthResponse)

            // credential, app_resource_update_time, app_config and firebase are required:
            // getJSONObject throws if one is missing, and every failure is rethrown as one
            // RuntimeException. Inner fields are optional: a missing time becomes 0, a missing
            // mesh becomes 2, a missing Firebase string becomes empty.
            val credentialData = responseJSON.getJSONObject("credential")
            // The token is stored before the other fields are read, so a response that fails later
            // still leaves the new token in place.
            mSdkContext.getS3TokenAccessor().updateS3Token(credentialData)

            // Define the update timing of each resources.
            val resourceUpdateTime = responseJSON.getJSONObject("app_resource_update_time")
            mSdkContext.getAppSettingAccessor().setRemoteconfigUpdateTime(resourceUpdateTime.optLong("remoteconfig"))
            mSdkContext.getAppSettingAccessor().setGeoResourceUpdateTime(resourceUpdateTime.optLong("geo"))
            mSdkContext.getAppSettingAccessor().setBeaconResourceUpdateTime(resourceUpdateTime.optLong("beacon"))
            mSdkContext.getAppSettingAccessor().setWifiUpdateTime(resourceUpdateTime.optLong("wifi"))
            mSdkContext.getAppSettingAccessor().setNoticeResourceUpdateTime(resourceUpdateTime.optLong("notice"))

            // Definition of mesh value of each resources.
            val appConfig = responseJSON.getJSONObject("app_config")
            mSdkContext.getAppSettingAccessor().setGeoResourceMesh(appConfig.optInt("geo_resource_mesh", 2))
            mSdkContext.getAppSettingAccessor().setBeaconResourceMesh(appConfig.optInt("beacon_resource_mesh", 2))

            // Setting of Firebase.
            val firebase = responseJSON.getJSONObject("firebase")
            mSdkContext.getAppSettingAccessor().setFirebaseApplicationID(firebase.optString("application_id"))
            mSdkContext.getAppSettingAccessor().setFirebaseProjectID(firebase.optString("project_id"))
            mSdkContext.getAppSettingAccessor().setFirebaseSdkApiKey(firebase.optString("sdk_api_key"))
            mSdkContext.getAppSettingAccessor().setFirebaseSenderID(firebase.optString("sender_id"))
        }
        catch (e : Exception) {
            throw RuntimeException("App Auth response error.")
        }
    }

    /** Update SDK status. */
    @Suppress("KDocUnresolvedReference")
    fun updateSDKState(syncFlag : Boolean) {
        // Create a dedicated assigned thread.
        threadIndex++
        val thread = HandlerThread(SDK_CONTROLLER_THREAD_NAME + ":" + threadIndex)
        thread.start()

        // Each call gets its own numbered thread. Components and libraries are told about this
        // thread before the state task is queued on it.
        val handler = Handler(thread.looper)

        // Component state synchronization.
        (mSdkContext.getDebugLogGenerator()).updateState(thread)
        mSdkContext.getLogSenderManager().updateState(thread)
        (mSdkContext.getS3ResourceManager()).updateState(thread)
        (mSdkContext.getUserDataManager()).updateState(thread)
        (mSdkContext.getUserLogGenerator()).updateState(thread)
        (mSdkContext.getWifiLogGenerator()).updateState(thread)
        (mSdkContext.getLocationLogGenerator()).updateState(thread)
        (mSdkContext.getCheckInController()).updateState(thread)

        // Library State synchronization.
        mDebugLibraryIF?.updateState(thread)
        mNoticeLibraryIF?.updateState(thread)
        mAdidLibraryIF?.updateState(thread)
        mGeoLibraryIF?.updateState(thread)
        mBeaconLibraryIF?.updateState(thread)

        // The task manager is updated after the components and libraries.
        mSdkContext.getTaskManager().updateState(thread)

        // The state tasks of calls close together run on their own threads, one at a time, so old
        // data is imported once and each change of the running flag is seen once.
        handler.post {
            synchronized(this@PP3CSDKController) {
            try {
                // Import if there are Location data and Wifi data to import.
                inheritLocationData()
                inheritWiFiData()

                // A user log and the real-time send happen only when the running flag actually
                // flips, not on every update.
                val isWork = mWork
                mWork = getCurrentSDKState()

                if (isWork != mWork) {
                    // When SDK status has been changed.
                    (mSdkContext.getUserLogGenerator()).generateUserLog()

                    // Send Full End log
                    mSdkContext.getLogSenderManager().sendRTLogs()
                }
            } catch (e : Exception) {
            }
            } // synchronized
        }

        // Wait for the controller thread when processing synchronously.
        if (syncFlag) {
            // This marker task is queued after the state task on the same looper, so when the
            // latch opens the state update has finished. The caller blocks until then; calling
            // this from that same thread would deadlock.
            val latch = CountDownLatch(1)
            handler.post {
                try {
                    latch.countDown()
                } catch (e : Exception) {
                }
            }

            latch.await()
        } // if
    }

    /**
     * Order matters. Old data is read before the context exists, then imported later on a
     * controller thread. mWork is read before the libraries load, so the final updateSDKState
     * compares against the stored state.
     */
    init {
        //---------- Migration of previous version data ----------//

        // Migrating previous applications.
        mVersionUpManager.migrate()

        // Obtain old data.
        mOldLocationList = mVersionUpManager.getLocations() // Location-related information.
        // These lists are picked up by the first updateSDKState, the one at the end of init.
        mOldWiFiDataList = mVersionUpManager.getWifiBatches() // Wifi-related information.

        //---------- Initialization ----------//

        // Start generating Context.
        mSdkContext = PP3CSdkContextImpl(mContext)

        // Setup callback for Debug Log Generator
        (mSdkContext.getDebugLogGenerator() as DebugLogGenerator).setupCallback()

        // Add RemoteConfig event.
        // Update SDKState when RemoteConfig update/receive complete.
        (mSdkContext.getS3ResourceManager() as S3ResourceManager).addRemoteConfigCallback(REMOTE_CONFIG_CALLBACK_ID) {
            // Update SDK Status.
            updateSDKState(true)

            // The value returned to S3ResourceManager; what it means there is not shown here.
            true
        }

        // Obtain the previous SDK Status.
        mWork = getCurrentSDKState()

        // Dedicated initialization.
        val sfVer = mSdkContext.getAppSettingAccessor().getPpmVer()

        // For Debug.
        mDebugLibraryIF = initLibrary(DEBUG_CONTROLLER_CLASS_NAME)

        // Discard when Version is different.
        if (mDebugLibraryIF != null) {
            // A library stays active only if its stored version equals the stored ppm version. On
            // a mismatch the stored version is cleared. Unlike the others, Debug keeps its stored
            // version when the library is absent.
            if (sfVer != mSdkContext.getAppSettingAccessor().getDebugVer()) {
                // Stop Library as the Version number was different.
                mDebugLibraryIF = null

                // Reset.
                mSdkContext.getAppSettingAccessor().setDebugVer(null)
            }
        }

        // Registration when there is Library.
        mNoticeLibraryIF = initLibrary(NOTICE_CONTROLLER_CLASS_NAME)

        // Discard when Version is different.
        if (mNoticeLibraryIF != null) {
            // Clearing the stored version when the library is absent forces a mismatch on later
            // starts until the version is stored again.
            if (sfVer != mSdkContext.getAppSettingAccessor().getNoticeVer()) {
                // Stop Library as the Version number was different.
                mNoticeLibraryIF = null

                // Reset.
                mSdkContext.getAppSettingAccessor().setNoticeVer(null)
            }
        } else {
            // Reset because of uninstalled Library.
            mSdkContext.getAppSettingAccessor().setNoticeVer(null)
        }

        // Registration when there is Library.
        mGeoLibraryIF = initLibrary(GEO_CONTROLLER_CLASS_NAME)

        // Discard when Version is different.
        if (mGeoLibraryIF != null) {
            if (sfVer != mSdkContext.getAppSettingAccessor().getGeoVer()) {
                // Stop Library as the Version number was different.
                mGeoLibraryIF = null

                // Reset.
                mSdkContext.getAppSettingAccessor().setGeoVer(null)
            }
        } else {
            // Reset because of uninstalled Library.
            mSdkContext.getAppSettingAccessor().setGeoVer(null)
        }

        // Registration when there is Library.
        mAdidLibraryIF = initLibrary(ADID_MANAGER_CLASS_NAME)

        // Discard when Version is different.
        if (mAdidLibraryIF != null) {
            if (sfVer != mSdkContext.getAppSettingAccessor().getAdidVer()) {
                // Stop Library as the Version number was different.
                mAdidLibraryIF = null

                // Reset.
                mSdkContext.getAppSettingAccessor().setAdidVer(null)
            }
        } else {
            // Reset because of uninstalled Library.
            mSdkContext.getAppSettingAccessor().setAdidVer(null)
        }

        // Registration when there is Library.
        mBeaconLibraryIF = initLibrary(BEACON_MANAGER_CLASS_NAME)

        // Discard when Version is different.
        if (mBeaconLibraryIF != null) {
            if (sfVer != mSdkContext.getAppSettingAccessor().getBeaconVer()) {
                // Stop Library as the Version number was different.
                mBeaconLibraryIF = null

                // Reset.
                mSdkContext.getAppSettingAccessor().setBeaconVer(null)
            }
        } else {
            // Reset because of uninstalled Library.
            mSdkContext.getAppSettingAccessor().setBeaconVer(null)
        }

        // Finalization.
        updateSDKState(false)
    }
}
