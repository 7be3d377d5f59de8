/*
 * Abstract base for a geographic area, holding its ID, name and tag list, and able to write itself
 * to and rebuild itself from an Android Parcel. The Parcel layout is ID, tag list, name;
 * subclasses append their own data after these fields, so the reading constructor and
 * writeToParcel must keep the same order. As a PPElementInf it reports the area ID as its ID and
 * the kind "geoarea".
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class PPGeoArea implements Parcelable, PPElementInf {
    /**
    *  ジオエリア情報エリアIDを返却.
    */
    private final String geoAreaID;
    /**
    *  ジオエリア情報エリア名を返却.
    */
    private final String geoAreaName;
    /**
    *  タグ情報内容のリスト
    */
    private final List<PPGeoAreaTag> tags;

    /**
     * A null string or tag list read from the Parcel throws through Intrinsics.throwNpe, so the
     * Parcel must hold exactly what writeToParcel wrote.
     */
    public PPGeoArea(Parcel parcel) {
        if (parcel == null) {
            Intrinsics.throwParameterIsNullException("in");
            throw null;
        }
        String id = parcel.readString();
        if (id == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.geoAreaID = id;
        List<PPGeoAreaTag> ppGeoAreaTags = parcel.createTypedArrayList(PPGeoAreaTag.CREATOR);
        if (ppGeoAreaTags == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.tags = ppGeoAreaTags;

        String name = parcel.readString();
        if (name == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.geoAreaName = name;
    }

    /**
     * The tag list reference is stored directly, so changes the caller makes to it later show
     * through getTags.
     */
    public PPGeoArea(String id, String name, List<PPGeoAreaTag> tags) {
        if (id == null) {
            Intrinsics.throwParameterIsNullException("geoAreaID");
            throw null;
        }
        if (name == null) {
            Intrinsics.throwParameterIsNullException("geoAreaName");
            throw null;
        }
        if (tags == null) {
            Intrinsics.throwParameterIsNullException("tags");
            throw null;
        }
        this.geoAreaID = id;
        this.tags = tags;
        this.geoAreaName = name;
    }

    public final String getGeoAreaID() {
        return this.geoAreaID;
    }

    public final String getGeoAreaName() {
        return this.geoAreaName;
    }

    public String getId() {
        return this.geoAreaID;
    }

    public String getKind() {
        return "geoarea";
    }

    public final List<PPGeoAreaTag> getTags() {
        return this.tags;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel == null) {
            Intrinsics.throwParameterIsNullException("dest");
            throw null;
        }
        parcel.writeString(this.geoAreaID);
        parcel.writeTypedList(this.tags);

        parcel.writeString(this.geoAreaName);
    }
}
