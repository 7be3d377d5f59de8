/*
 * Mutable record of one location sample with optional Wi-Fi fields; defaults describe a row with
 * no assigned id, tagged with the "location" source, with both coarse and fine flags set.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLocationDBEntity {

    /**
     * Starts at -1 until a real id is assigned.
     */
    var id = -1L

    var locationTime: Long = 0

    var lat = 0.0

    var lon = 0.0

    var alt = 0.0

    var horAc = 0f

    /**
     * Accuracy for altitude, speed and course is nullable, unlike horAc, so a missing value stays
     * distinct from zero.
     */
    var altAc: Float? = null

    var spd = 0f

    var spdAc: Float? = null

    var course = 0f

    var courseAc: Float? = null

    var mock = false

    var source = "location"

    var coarse = true

    var fine = true

    var wifiTime: Long? = null

    var bssid: String? = null

    var ssid: String? = null

    var level: Int? = null

    var supplicantState: String? = null

    var frequency: Int? = null

    var created: String? = null

}
