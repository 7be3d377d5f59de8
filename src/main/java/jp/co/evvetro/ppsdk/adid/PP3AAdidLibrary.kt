/*
 * Exposes the adid feature as a singleton SDK library. initLibrary builds one PP3AAdidManager from
 * the context's accessors, and updateState forwards to it. initLibrary must run first, or reading
 * the lateinit adidManager throws. requestLibraryPermissionDialog does nothing here.
 */
package jp.co.evvetro.ppsdk.adid

import android.os.HandlerThread

import java.util.ArrayList

import jp.co.evvetro.ppsdk.adid.l2.PP3AAdidManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object PP3AAdidLibrary : PP3CLibraryIF {
    private lateinit var adidManager: PP3AAdidManager

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        adidManager = PP3AAdidManager(
            sdkContext.getSharePreferenceAccessor(),
            sdkContext.getAppSettingAccessor(),
            sdkContext.getPpsdkStateAccessor(),
            sdkContext.getUserDataAccessor(),
            sdkContext.getTaskManager(),
            sdkContext.getRemoteConfigAccessor(),
            sdkContext.getDebugLogGenerator()
        )

    }

    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
    }

    override fun updateState(sdkThread: HandlerThread) {
        adidManager.updateState(sdkThread)
    }
}
