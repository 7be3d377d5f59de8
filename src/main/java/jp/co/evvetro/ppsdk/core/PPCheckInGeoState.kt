package jp.co.evvetro.ppsdk.core

/**
 * チェックイン・ジオ状態
 */
enum class PPCheckInGeoState(val value: String) {
    /**
     * 不明
     */
    UNKNOWN("unknown"),

    /**
     * 範囲内
     */
    IN("in"),

    /**
     * 範囲外
     */
    OUT("out"),
}
