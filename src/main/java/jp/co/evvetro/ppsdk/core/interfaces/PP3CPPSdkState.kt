/*
 * Lists five library run states; their ordinals follow the declaration order.
 */
package jp.co.evvetro.ppsdk.core.interfaces

// ライブラリ動作状態の状態
enum class PP3CPPSdkState {
    NONE,
    STOP,
    LOADING,
    REMOTE_STOP,
    WORK
}
