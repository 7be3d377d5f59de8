package jp.co.evvetro.ppsdk.core

/**
 * チェックイン・ジオ座標
 */
data class PPCheckInGeoLocation(
    /**
     * 緯度
     */
    val latitude: Double,
    /**
     * 経度
     */
    val longitude: Double
)
