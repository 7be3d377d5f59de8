/*
 * Holds one session's record for a PPGeoArea (its session ID, start and last-update times, dwell
 * time, status and the area) and lets it cross process or component boundaries as a Parcelable.
 * writeToParcel writes the six fields in a fixed order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must change together.
 */
package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class PPGeoAreaResult : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. A missing string fails the !!
     * check, and a null or mismatched value fails an as cast, so a Parcel not written by
     * writeToParcel throws instead of yielding a partial object.
     */
    private constructor(parcel: Parcel) {
        this.geoAreaSessionID = parcel.readString()!!
        this.startTime = parcel.readValue(Date::class.java.classLoader) as Date
        this.lastUpdateTime = parcel.readValue(Date::class.java.classLoader) as Date
        this.dwellTime = parcel.readLong()
        this.status = parcel.readValue(PPGeoAreaResultStatus::class.java.classLoader) as PPGeoAreaResultStatus
        this.ppGeoArea = parcel.readValue(PPGeoArea::class.java.classLoader) as PPGeoArea
    }

    constructor(
        geoAreaSessionID: String,
        startTime: Date,
        lastUpdateTime: Date,
        dwellTime: Long,
        status: PPGeoAreaResultStatus,
        ppGeoArea: PPGeoArea
    ) {
        this.geoAreaSessionID = geoAreaSessionID
        this.startTime = startTime
        this.lastUpdateTime = lastUpdateTime
        this.dwellTime = dwellTime
        this.status = status
        this.ppGeoArea = ppGeoArea
    }

    /** The id for a session within a PPGeoArea. */
    val geoAreaSessionID: String
    /** The time when the session started. */
    val startTime: Date
    /** The time when the session was last updated. */
    val lastUpdateTime: Date
    /** How long the session has been going for. */
    val dwellTime: Long
    /** The [PPGeoAreaResultStatus] of the session. */
    val status: PPGeoAreaResultStatus
    /** The [PPGeoArea] that this session is for. */
    val ppGeoArea: PPGeoArea

    enum class PPGeoAreaResultStatus {
        PP_GEO_AREA_RESULT_STATUS_AT,
        PP_GEO_AREA_RESULT_STATUS_LEFT,
        PP_GEO_AREA_RESULT_STATUS_INSIDE,
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PPGeoAreaResult> = object : Parcelable.Creator<PPGeoAreaResult> {
            override fun createFromParcel(`in`: Parcel): PPGeoAreaResult {
                return PPGeoAreaResult(`in`)
            }

            override fun newArray(size: Int): Array<PPGeoAreaResult?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here is the layout the private constructor reads back. startTime, lastUpdateTime,
     * status and ppGeoArea go through writeValue, which records each value's type so readValue can
     * rebuild it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.geoAreaSessionID)
        dest.writeValue(this.startTime)
        dest.writeValue(this.lastUpdateTime)
        dest.writeLong(this.dwellTime)
        dest.writeValue(this.status)
        dest.writeValue(this.ppGeoArea)
    }
}
