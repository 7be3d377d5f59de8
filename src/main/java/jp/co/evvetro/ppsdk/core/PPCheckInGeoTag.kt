package jp.co.evvetro.ppsdk.core

import java.util.Date

/**
 * チェックイン・ジオ紐付きタグ情報クラス
 */
data class PPCheckInGeoTag(
    /**
     * ジオ紐付きタグID
     */
    val geoTagId: Int,
    /**
     * ジオ紐付きタグ名
     */
    val geoTagName: String,
    /**
     * ジオ紐付きタグ状態
     */
    val geoTagState: PPCheckInGeoState,
    /**
     * ジオ紐付きタグチェックイン時刻
     */
    val geoTagCheckInTime: Date
)
