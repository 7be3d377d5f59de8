/*
 * A tag attached to a geo area, carrying an ID, a name, an event string and an optional link back
 * to the PPGeoAreaResult it belongs to. The link starts null and is only set through
 * setParentGeoAreaResult; getElement follows it to the result's geo area, returning null while no
 * parent is set. Instances travel by Parcel in the order ID, name, parent, event, which the
 * reading constructor and writeToParcel must both keep. getTagId and getTargetTagDir supply the
 * PPTagInf view: the tag ID and the constant "geoarea_tag_id".
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PPGeoAreaTag implements Parcelable, PPTagInf {
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<PPGeoAreaTag> CREATOR = new Parcelable.Creator<PPGeoAreaTag>() {
        @Override
        public PPGeoAreaTag createFromParcel(Parcel in) {
            if (in == null) {
                Intrinsics.throwParameterIsNullException("in");
                throw null;
            }
            return new PPGeoAreaTag(in, null);
        }

        @Override
        public PPGeoAreaTag[] newArray(int size) {
            return new PPGeoAreaTag[size];
        }
    };
    private final String geoAreaTagID;
    private final String geoAreaTagName;
    /**
     * The only mutable field; null until a parent result is attached.
     */
    private PPGeoAreaResult parentGeoAreaResult;
    private final String event;

    private PPGeoAreaTag(Parcel parcel) {
        String tagID = parcel.readString();
        if (tagID == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.geoAreaTagID = tagID;
        String tagName = parcel.readString();
        if (tagName == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.geoAreaTagName = tagName;
        // The parent is read with PPGeoAreaResult's class loader and comes back null if null was
        // written; ID, name and event must be non-null or throwNpe fires.
        this.parentGeoAreaResult = (PPGeoAreaResult) parcel.readParcelable(PPGeoAreaResult.class.getClassLoader());
        String eventName = parcel.readString();
        if (eventName == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.event = eventName;

    }

    public PPGeoAreaTag(Parcel parcel, DefaultConstructorMarker marker) {
        this(parcel);
    }

    /**
     * Checked in order ID, name, event; a null event is reported under the parameter name
     * "geoAreaEvent".
     */
    public PPGeoAreaTag(String id, String name, String event) {
        if (id == null) {
            Intrinsics.throwParameterIsNullException("geoAreaTagID");
            throw null;
        } else if (name == null) {
            Intrinsics.throwParameterIsNullException("geoAreaTagName");
            throw null;
        } else if (event != null) {
            this.geoAreaTagID = id;
            this.geoAreaTagName = name;
            this.parentGeoAreaResult = null;
            this.event = event;
        } else {
            Intrinsics.throwParameterIsNullException("geoAreaEvent");
            throw null;
        }
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Null when no parent is attached; otherwise whatever the parent result holds as its geo area.
     */
    public final PPElementInf getElement() {
        PPGeoAreaResult result = this.parentGeoAreaResult;
        if (result != null) {
            return result.getPpGeoArea();
        }
        return null;
    }

    public final String getEvent() {
        return this.event;
    }

    public final String getGeoAreaTagID() {
        return this.geoAreaTagID;
    }

    public final String getGeoAreaTagName() {
        return this.geoAreaTagName;
    }

    public final String getTagId() {
        return this.geoAreaTagID;
    }

    public final String getTargetTagDir() {
        return "geoarea_tag_id";
    }

    /**
     * Null is rejected, so once set the parent can be replaced but not cleared.
     */
    public final void setParentGeoAreaResult(PPGeoAreaResult parent) {
        if (parent != null) {
            this.parentGeoAreaResult = parent;
        } else {
            Intrinsics.throwParameterIsNullException("parentGeoAreaResult");
            throw null;
        }
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        if (parcel == null) {
            Intrinsics.throwParameterIsNullException("dest");
            throw null;
        }
        parcel.writeString(this.geoAreaTagID);
        parcel.writeString(this.geoAreaTagName);

        // writeParcelable accepts null, so a tag without a parent still round-trips, with the
        // parent read back as null.
        parcel.writeParcelable(this.parentGeoAreaResult, flags);
        parcel.writeString(getEvent());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
