package jp.co.evvetro.ppsdk.core

import java.util.Date

/**
 * チェックイン・ジオ情報クラス
 */
data class PPCheckInGeo(
    /**
     * ジオID
     */
    val geoId: Int,
    /**
     * ジオ名
     */
    val geoName: String,
    /**
     * ジオ状態
     */
    val geoState: PPCheckInGeoState,
    /**
     * ジオチェックイン時刻
     */
    val geoCheckInTime: Date,
    /**
     * ジオ種別
     */
    val geoKind: PPCheckInGeoKind,
    /**
     * ジオ中心座標
     */
    val centerCoordinate: PPCheckInGeoLocation?,
    /**
     * ジオ半径
     */
    val geoRadius: Double?,
    /**
     * ジオポリゴン頂点座標リスト
     */
    val apexCoordinates: List<PPCheckInGeoLocation>?,
    /**
     * ジオ紐付タグ情報リスト
     */
    val geoTags: List<PPCheckInGeoTag>
)
