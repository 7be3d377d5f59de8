/*
 * Contract for user log generation: state refresh on the SDK thread, Unit callbacks keyed by id,
 * and a generate call that returns a Long.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * 漢: ユーザーログ生成パッケージ公開API
 * 　ユーザーログ生成パッケージ公開I/Fにライブラリ間連携に必要なAPIを定義します。
 */
interface PP3CUserLogGeneratorIF {

    fun updateState(sdkThread: HandlerThread)

    fun addUserLogGeneratorCallback(callBackId: String, userLogGeneratorCallback: () -> Unit)

    fun delUserLogGeneratorCallback(callBackId: String)

    fun generateUserLog(): Long
}
