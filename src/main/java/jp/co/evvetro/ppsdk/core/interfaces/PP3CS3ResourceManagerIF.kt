/*
 * Manages S3-held master resources. Components register Boolean-returning callbacks for each
 * resource kind under an id and remove them by that same id, and doUpdateS3Resource returns a
 * String.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * 漢: S3 リソースパッケージ公開API
 * 　各種マスタを一元的に管理するインターフェースです。
 */
interface PP3CS3ResourceManagerIF {

    fun updateState(sdkThread: HandlerThread)

    /* コールバック */
    fun addGeoCallback(callBackId: String, geoCallback: () -> Boolean)
    fun delGeoCallback(callBackId: String)
    fun addNoticeCallback(callBackId: String, noticeConfigCallback: () -> Boolean)
    fun delNoticeCallback(callBackId: String)
    fun addBeaconCallback(callBackId: String, beaconConfigCallback: () -> Boolean)
    fun delBeaconCallback(callBackId: String)
    fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: () -> Boolean)
    fun delRemoteConfigCallback(callBackId: String)

    fun doUpdateS3Resource(): String


    companion object {

        /**
         * A shared constant, so the add and delete calls for the geo callback use the identical
         * key.
         */
        const val GEO_RESOURCE_CALLBACK_ID = "UpdateGeoResourceCallback"
    }


}
