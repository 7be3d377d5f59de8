/*
 * Serializable record of one stay at a beacon tag, tying a PPiBeaconTag to the PPiBeaconVisit it
 * happened under, a list of beacon visits, start and last-update dates, a dwell time and a session
 * ID. All fields are final and set once in the constructor, and only getters follow, so a changed
 * stay needs a new instance.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public final class PPiBeaconTagVisit implements Serializable {
    private static final long serialVersionUID = 1;
    public static final Companion Companion = new Companion(null);
    /**
     * A primitive long, so unlike the nullable Long in PPiBeaconVisit it always holds a number; no
     * range is enforced.
     */
    private final long dwellTime;
    private final String beaconTagSessionID;
    private final Date lastUpdateTime;
    private final PPiBeaconVisit ppiBeaconVisit;
    private final List<PPiBeaconVisit> ppiBeaconVisitList;
    private final PPiBeaconTag pPiBeaconTag;
    private final Date startTime;

    /**
     * The tag, both dates and the session ID must be non-null or checkParameterIsNotNull throws.
     * The beacon visit and the list may be null, and a null beacon visit makes
     * PPiBeaconTag.getElement return null for a tag linked to this record.
     */
    public PPiBeaconTagVisit(PPiBeaconVisit ppiBeaconVisit, List<PPiBeaconVisit> ppiBeaconVisitList, PPiBeaconTag pPiBeaconTag, Date startTime, Date lastUpdateTime, long dwellTime, String beaconTagSessionID) {
        Intrinsics.checkParameterIsNotNull(pPiBeaconTag, "pPiBeaconTag");
        Intrinsics.checkParameterIsNotNull(startTime, "startTime");
        Intrinsics.checkParameterIsNotNull(lastUpdateTime, "lastUpdateTime");
        Intrinsics.checkParameterIsNotNull(beaconTagSessionID, "beaconTagSessionID");
        this.ppiBeaconVisit = ppiBeaconVisit;
        this.ppiBeaconVisitList = ppiBeaconVisitList;
        this.pPiBeaconTag = pPiBeaconTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconTagSessionID = beaconTagSessionID;
    }

    public final String getBeaconTagSessionID() {
        return this.beaconTagSessionID;
    }

    public final long getDwellTime() {
        return this.dwellTime;
    }

    public final Date getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public final PPiBeaconTag getPPiBeaconTag() {
        return this.pPiBeaconTag;
    }

    public final PPiBeaconVisit getPpiBeaconVisit() {
        return this.ppiBeaconVisit;
    }

    public final List<PPiBeaconVisit> getPpiBeaconVisitList() {
        return this.ppiBeaconVisitList;
    }

    public final Date getStartTime() {
        return this.startTime;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
