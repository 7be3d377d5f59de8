package jp.evvetro.android

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

class PPGeoAreaCircle : PPGeoArea {

    /**
     * Reads fields in the same order writeToParcel writes them, after the superclass has consumed
     * its own fields; changing either side alone misaligns every later read.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        this.geoAreaLocation = parcel.readValue(Location::class.java.classLoader) as Location
        this.radius = parcel.readInt()
    }

    /**
     * Constructor for PPGeoAreaCircle
     * @param geoAreaID ID string
     * @param geoAreaName Name string
     * @param tags List of PPGeoAreaTag associated with this PPGeoArea
     * @param geoAreaLocation Android.location.Location of the center of this PPGeoAreaCircle
     * @param radius Radius of this PPGeoAreaCircle
     */
    constructor(
        geoAreaID: String,
        geoAreaName: String,
        tags: List<PPGeoAreaTag>,
        geoAreaLocation: Location,
        radius: Int
    ) : super(
        geoAreaID,
        geoAreaName,
        tags
    ) {
        this.geoAreaLocation = geoAreaLocation
        this.radius = radius
    }

    /**
     * Center point of the circle, serialized with writeValue so the Location's own Parcelable form
     * is used.
     */
    val geoAreaLocation: Location
    val radius: Int

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PPGeoAreaCircle> = object : Parcelable.Creator<PPGeoAreaCircle> {
            override fun createFromParcel(`in`: Parcel): PPGeoAreaCircle {
                return PPGeoAreaCircle(`in`)
            }

            override fun newArray(size: Int): Array<PPGeoAreaCircle?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Superclass fields must be written first because the private Parcel constructor calls
     * super(parcel) before reading location and radius.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeValue(this.geoAreaLocation)
        dest.writeInt(this.radius)
    }
}
