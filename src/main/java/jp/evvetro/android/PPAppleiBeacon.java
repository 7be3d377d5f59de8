/*
 * Describes a beacon identified by a UUID plus major and minor numbers, on top of PPiBeacon, which
 * receives the name and tags passed to the constructor. getBeaconID joins the three values into
 * one string key.
 */
package jp.evvetro.android;

import android.text.TextUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PPAppleiBeacon extends PPiBeacon {

    public static final Companion Companion = new Companion(null);
    /**
    *  自身に割り当てられている、規定値のUUID.
    */
    private final String uuid;
    /**
    *  自身に割り当てられている、Major値.
    */
    private final int major;
    private final int minor;
    private static final long serialVersionUID = 1;

    /**
     * The UUID must be non-null but may be empty; major and minor are stored unchecked, so any
     * int, negative values included, is accepted.
     */
    public PPAppleiBeacon(String uuid, int major, int minor, String name, List<PPiBeaconTag> tags) {
        if (uuid == null) {
            Intrinsics.throwParameterIsNullException("uuid");
            throw null;
        }
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        setName(name);
        setTags(tags);
    }

    public final String getBeaconID() {
        // Only an empty UUID yields an empty ID.
        if (TextUtils.isEmpty(this.uuid)) {
            return "";
        }
        // Values are joined with underscores in UUID, major, minor order, e.g. UUID "U", major 10,
        // minor 3 give "U_10_3".
        StringBuilder builder = new StringBuilder();
        builder.append(this.uuid);
        builder.append("_");
        builder.append(this.major);
        builder.append("_");
        builder.append(this.minor);
        return builder.toString();
    }

    public final int getMajor() {
        return this.major;
    }

    public final int getMinor() {
        return this.minor;
    }

    public final String getUuid() {
        return this.uuid;
    }
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
