package jp.co.evvetro.ppsdk.core

/**
 * チェックイン・ジオ種別
 */
enum class PPCheckInGeoKind(val value: String) {
    /**
     * サークル
     */
    CIRCLE("circle"),

    /**
     * ポリゴン
     */
    POLYGON("polygon"),
}
