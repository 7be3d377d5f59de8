/*
 * Contract for sending persisted behaviour logs to the server in real time and again after
 * failures.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * 漢: ログ送信パッケージ公開API
 * 　永続保存された行動データログをサーバに送信します。
 */
interface PP3CLogSenderManagerIF {

    fun updateState(sdkThread: HandlerThread)

    fun sendRTLogs()
    fun resendLogWhenFailed()

    /**
     * Each callback is keyed by callBackId so delBeforeLogSendCallback can remove it, and each
     * callback returns a Boolean.
     */
    fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Boolean)
    fun delBeforeLogSendCallback(callBackId: String)
}
