package jp.co.evvetro.ppsdk.core

import android.location.Location

/**
 * チェックイン結果
 */
data class PPCheckInResult(
    /**
     * 取得した位置情報
     */
    val location: Location?,
    /**
     * 範囲内に滞在しているジオの一覧
     */
    val inGeoList: List<PPCheckInGeo>
)
