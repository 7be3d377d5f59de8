/*
 * Builds and holds the single set of SDK components that the rest of the SDK reaches through
 * PP3CSDKContextIF. Storage accessors are created first from the application context, and some of
 * them are handed straight into later accessors. The higher-level managers and generators then
 * receive this context object itself and reach each other through it. Kotlin runs these property
 * initializers in declaration order, so the order of the properties below is also the construction
 * order. The three library contexts start null and are assigned from outside.
 */
package jp.co.evvetro.ppsdk.core.ids

import android.content.Context
import jp.co.evvetro.ppsdk.core.checkin.CheckInController
import jp.co.evvetro.ppsdk.core.controller.taskmanager.TaskManager
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager
import jp.co.evvetro.ppsdk.core.l2.userlog.UserLogGenerator
import jp.co.evvetro.ppsdk.core.locationlog.LocationLogGenerator
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSendManager
import jp.co.evvetro.ppsdk.core.logdb.LocationDbAccessor
import jp.co.evvetro.ppsdk.core.logdb.LogDbAccessor
import jp.co.evvetro.ppsdk.core.s3access.S3ResourceAccessor
import jp.co.evvetro.ppsdk.core.s3access.S3TokenStore
import jp.co.evvetro.ppsdk.core.storage.AppSettings
import jp.co.evvetro.ppsdk.core.storage.HttpNetworkAccessor
import jp.co.evvetro.ppsdk.core.storage.PPSdkStateAccessor
import jp.co.evvetro.ppsdk.core.storage.SharedPrefsAccessor
import jp.co.evvetro.ppsdk.core.storage.SharedRemoteConfigAccessor
import jp.co.evvetro.ppsdk.core.storage.UserDataStore
import jp.co.evvetro.ppsdk.core.storage.UtilAccessor
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNotificeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3TokenAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUtilAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CWifiLogGeneratorIF

/**
 * Every accessor that takes a Context is given the value passed here, as it stands during
 * construction.
 */
class SdkContextImpl(applicationContext: Context) : PP3CSDKContextIF {

    /**
     * Null until assigned from outside, so readers must handle the unset case.
     */
    override var geoContext: PP3CLibraryContextIF? = null
    override var noticeContext: PP3CLibraryContextIF? = null
    override var beaconContext: PP3CLibraryContextIF? = null

    /**
     * This is mutable, but the components below got the value that was current when they were
     * built. Assigning a new Context later does not rebuild them.
     */
    override var applicationContext: Context = applicationContext

    override val detectNoticeManager: PP3CDetectNotificeManagerIF = NoticeEventRegistry()

    // Storage
    override val remoteConfigAccessor: PP3CRemoteConfigAccessorIF = SharedRemoteConfigAccessor(
        applicationContext = this.applicationContext
    )
    override val userDataAccessor: PP3CUserDataAccessorIF = UserDataStore(
        applicationContext = this.applicationContext
    )
    /**
     * The fixed storage name selects one preferences store. The token store, app settings and
     * state accessor below are all built on this same instance, so they share its data.
     */
    override val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF = SharedPrefsAccessor(
        applicationContext = this.applicationContext,
        storageName = "jp.evvetro.ppsdk3.pp3c_sharepreference"
    )
    override val logDBAccessor: PP3CLogDBAccessorIF = LogDbAccessor(
        applicationContext = this.applicationContext
    )
    override val utilAccessor: PP3CUtilAccessorIF = UtilAccessor()
    override val locationDBAccessor: PP3CLocationDBAccessorIF = LocationDbAccessor(
        applicationContext = this.applicationContext
    )
    override val s3TokenAccessor: PP3CS3TokenAccessorIF = S3TokenStore(sharePreferenceAccessor = this.sharePreferenceAccessor)
    override val appSettingAccessor: PP3CAppSettingAccessorIF = AppSettings(
        applicationContext = this.applicationContext,
        sharePreferenceAccessor = this.sharePreferenceAccessor
    )
    /**
     * This depends on three accessors declared above it and must stay below them, because an
     * accessor declared later would still be null when it is passed here.
     */
    override val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF = PPSdkStateAccessor(
        sharePreferenceAccessor = this.sharePreferenceAccessor,
        appSettingAccessor = this.appSettingAccessor,
        remoteConfigAccessor = this.remoteConfigAccessor
    )

    /**
     * From here on, each component gets the context itself while that context is still being
     * constructed. Inside its own constructor it can use only the properties declared above it;
     * the ones declared below are still null at that point.
     */
    override val s3ResourceAccessor: PP3CS3ResourceAccessorIF = S3ResourceAccessor(sdkContext = this)

    override val taskManager: PP3CTaskManagerIF = TaskManager(sdkContext = this)

    override val networkAccessor: PP3CNetworkAccessorIF = HttpNetworkAccessor(sdkContext = this)

    override val logSenderManager: PP3CLogSenderManagerIF = LogSendManager(sdkContext = this)

    override val s3ResourceManager: PP3CS3ResourceManagerIF = S3ResourceManager(sdkContext = this)

    override val debugLogGenerator: PP3CDebugLogGeneratorIF = DebugLogGenerator(sdkContext = this)

    override val userLogGenerator: PP3CUserLogGeneratorIF = UserLogGenerator(sdkContext = this)

    /**
     * This manager reads userDataAccessor, userLogGenerator, logSenderManager and
     * ppsdkStateAccessor through the context. userLogGenerator is declared above it, but
     * logSenderManager is declared above it too, so all four are set before its constructor runs.
     */
    override val userDataManager: PP3CUserDataManagerIF = UserDataManagerImpl(sdkContext = this)

    override val locationLogGenerator: PP3CLocationLogGeneratorIF =
        LocationLogGenerator(sdkContext = this)

    override val wifiLogGenerator: PP3CWifiLogGeneratorIF = WifiLogGenerator(sdkContext = this)

    /**
     * This is last in construction order, so it is the only component here that can see every
     * other property already set while it is being constructed.
     */
    override val checkInController: PP3CCheckInControllerIF = CheckInController(
        sdkContext = this
    )
}
