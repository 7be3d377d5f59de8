package jp.evvetro.android;

import android.text.TextUtils;

import f.p.b.DefaultConstructorMarker;
import f.p.b.Intrinsics;

import java.util.List;

/**
 * Beacon in the iBeacon format, identified by the UUID, Major and Minor values it was constructed
 * with.
 */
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

    public PPAppleiBeacon(String uuid, int mj, int mn, String name, List<PPiBeaconTag> list) {
        if (uuid == null) {
            Intrinsics.throwParameterIsNullException("uuid");
            throw null;
        }
        this.uuid = uuid;
        this.major = mj;
        this.minor = mn;
        setName(name);
        setTags(list);
    }

    public final String getBeaconID() {
        // Only an empty UUID yields an empty ID.
        boolean isEmpty = TextUtils.isEmpty(this.uuid);
        if (isEmpty) {
            return "";
        }
        // Joins the three values with underscores, e.g. UUID "ab-cd", major 1, minor 2 gives
        // "ab-cd_1_2".
        StringBuilder sbBuilder = new StringBuilder();
        sbBuilder.append(this.uuid);
        sbBuilder.append("_");
        sbBuilder.append(this.major);
        sbBuilder.append("_");
        sbBuilder.append(this.minor);
        return sbBuilder.toString();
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
