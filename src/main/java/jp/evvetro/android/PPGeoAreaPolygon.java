/*
 * A geo area shaped as a polygon, adding a list of vertex Locations to the ID, name and tags kept
 * by PPGeoArea. It is written to a Parcel as the base fields followed by the vertex list, and
 * CREATOR rebuilds it by reading in the same order through the private Parcel constructor.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PPGeoAreaPolygon extends PPGeoArea {
    public static final Companion Companion = new Companion(null);
    /**
     * Android uses this to rebuild instances and arrays; createFromParcel goes through the public
     * marker constructor, which forwards to the private one.
     */
    public static final Parcelable.Creator<PPGeoAreaPolygon> CREATOR = new Parcelable.Creator<PPGeoAreaPolygon>() {
        @Override
        public PPGeoAreaPolygon createFromParcel(Parcel in) {
            if (in == null) {
                Intrinsics.throwParameterIsNullException("in");
                throw null;
            }
            return new PPGeoAreaPolygon(in, null);
        }

        @Override
        public PPGeoAreaPolygon[] newArray(int size) {
            return new PPGeoAreaPolygon[size];
        }
    };

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * ジオエリア情報エリア内の位置情報(緯度・経度)のリストを返却
     */
    private final List<Location> apexLocationList;

    private PPGeoAreaPolygon(Parcel parcel) {
        super(parcel);
        // Runs after super(parcel) has consumed ID, tags and name, so the vertex list must be the
        // last item in the Parcel.
        List<Location> locationList = parcel.createTypedArrayList(Location.CREATOR);
        if (locationList == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.apexLocationList = locationList;

    }

    public PPGeoAreaPolygon(Parcel parcel, DefaultConstructorMarker marker) {
        this(parcel);
    }

    public PPGeoAreaPolygon(String id, String name, List<PPGeoAreaTag> tags, List<? extends Location> pointList) {
        super(id, name, tags);
        if (id == null) {
            Intrinsics.throwParameterIsNullException("geoAreaID");
            throw null;
        } else if (name == null) {
            Intrinsics.throwParameterIsNullException("geoAreaName");
            throw null;
        } else if (tags == null) {
            Intrinsics.throwParameterIsNullException("tags");
            throw null;
        } else if (pointList == null) {
            Intrinsics.throwParameterIsNullException("apexLocationList");
            throw null;
        } else {
            // The caller's list is stored without copying; the cast only changes the element type
            // seen, not the objects.
            this.apexLocationList = (List<Location>) pointList;
        }
    }

    /**
     * Zero means the Parcel carries no file descriptors.
     */
    public final int describeContents() {
        return 0;
    }

    public final List<Location> getApexLocationList() {
        return this.apexLocationList;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        if (parcel == null) {
            Intrinsics.throwParameterIsNullException("dest");
            throw null;
        }
        // Base fields go first so the reading constructor finds them in the order PPGeoArea
        // expects.
        super.writeToParcel(parcel, flags);
        parcel.writeTypedList(this.apexLocationList);
    }
}
