/*
 * Public contract for the timed location log generator, which is refreshed against the SDK's
 * HandlerThread, fed location updates as Intents, and asked to generate or save logs.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.HandlerThread

/**
 * 漢: 定時位置情報ログ生成パッケージ公開API
 * 　位置情報合わせてWiFi情報が収集ログデータとして生成して記録します。
 */
interface PP3CLocationLogGeneratorIF {

    /**
     * Callers must handle PackageManager.NameNotFoundException from updateState.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun updateState(sdkThread: HandlerThread)

    fun updateLocation(intent: Intent)

    fun generateLocationLog()

    fun saveLocation(source: String, location: Location)

}
