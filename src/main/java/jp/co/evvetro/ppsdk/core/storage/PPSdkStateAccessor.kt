/*
 * Works out the SDK's current state from the app settings, a stored timestamp and the remote
 * config, testing conditions in a fixed order so that the first match wins.
 */
package jp.co.evvetro.ppsdk.core.storage

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * PPSdkStateAccessor
 *
 * @property sharePreferenceAccessor PP3CSharePreferenceAccessorIF
 * @property appSetting PP3CAppSettingAccessorIF
 * @property remoteConfig PP3CRemoteConfigAccessorIF
 */
class PPSdkStateAccessor(
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    private val appSetting: PP3CAppSettingAccessorIF,
    private val remoteConfig: PP3CRemoteConfigAccessorIF
) : PP3CPPSdkStateAccessorIF {

    /**
     * get SDK State
     */
    override fun getPPSdkState(): PP3CPPSdkState {
        // Defaults to -1 when nothing is stored, so LOADING is reported until the stored time
        // equals appSetting.remoteconfigUpdateTime.
        val remoteConfigLastUpdateTime = sharePreferenceAccessor.getLong("remoteconfig_update_last_time", -1L)
        // A stopped SDK reports STOP even while loading, and REMOTE_STOP is only reached once the
        // times match; a missing or non-boolean stop key counts as false.
        return when {
            !appSetting.ppsdkStart -> PP3CPPSdkState.STOP
            appSetting.remoteconfigUpdateTime != remoteConfigLastUpdateTime -> PP3CPPSdkState.LOADING
            remoteConfig.getValue("stop", Boolean::class.javaPrimitiveType!!, false) == true -> PP3CPPSdkState.REMOTE_STOP
            else -> PP3CPPSdkState.WORK
        }
    }
}
