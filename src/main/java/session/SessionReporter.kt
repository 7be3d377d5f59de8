/*
 * Declares the contract for reporting measurement sessions: an implementation says whether it is
 * enabled and which Service it records to, and accepts SessionDetails carrying a session ID.
 */
package session

/**
 * 計量セッション
 */
interface SessionReporter {

    /**
     * 総合状態の取得
     */
    fun isEnabled(): Boolean

    /**
     * session記録するサービスを取得する
     */
    fun getService(): Service

    /**
     * 計量サービスの設定
     */
    enum class Service {
        CRASHLYTICS,
        PERFORMANCE,
        MATT_SAYS_HI
    }

    /**
     * Session記録
     */
    fun reportSession(session: SessionDetails)

    /**
     * sessionデータを表す
     */
    data class SessionDetails(val sessionId:String)
}
