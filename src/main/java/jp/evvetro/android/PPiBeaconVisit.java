/*
 * Serializable snapshot of one visit to a PPiBeacon: signal strength, start and last-update dates,
 * an optional dwell time, a session ID and which of three phases the record describes. Every field
 * is final and set in the constructor, with getters only; PPiBeaconTagVisit holds an instance, and
 * PPiBeaconTag reaches its beacon through that chain.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.Date;

public final class PPiBeaconVisit implements Serializable {

    private static final long serialVersionUID = 1;
    public static final Companion Companion = new Companion(null);
    /**
     * Stored as passed; the constructor applies no range check.
     */
    private final int rssi;
    private final Date lastUpdateTime;
    private final Date startTime;
    /**
     * A boxed Long that the constructor does not check, so it may be null; unboxing getDwellTime's
     * result without a test can throw NullPointerException.
     */
    private final Long dwellTime;
    private final String beaconSessionID;
    private final PPiBeacon pPiBeacon;
    private final PPiBeaconVisitStatus pPiBeaconVisitStatus;

    /**
     * The constructor rejects a null status, so every instance carries one of these three values.
     */
    public enum PPiBeaconVisitStatus {
        PP_IBEACON_VISIT_STATUS_ARRIVE,
        PP_IBEACON_VISIT_STATUS_SIGHTING,
        PP_IBEACON_VISIT_STATUS_DEPART
    }

    public PPiBeaconVisit(PPiBeacon pPiBeacon, int rssi, Date startTime, Date lastUpdateTime, Long dwellTime, String beaconSessionID, PPiBeaconVisitStatus pPiBeaconVisitStatus) {
        Intrinsics.checkParameterIsNotNull(pPiBeacon, "pPiBeacon");
        Intrinsics.checkParameterIsNotNull(startTime, "startTime");
        Intrinsics.checkParameterIsNotNull(lastUpdateTime, "lastUpdateTime");
        Intrinsics.checkParameterIsNotNull(beaconSessionID, "beaconSessionID");
        Intrinsics.checkParameterIsNotNull(pPiBeaconVisitStatus, "pPiBeaconVisitStatus");
        this.pPiBeacon = pPiBeacon;
        this.rssi = rssi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconSessionID = beaconSessionID;
        this.pPiBeaconVisitStatus = pPiBeaconVisitStatus;
    }

    public final String getBeaconSessionID() {
        return this.beaconSessionID;
    }

    public final Long getDwellTime() {
        return this.dwellTime;
    }

    public final Date getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public final PPiBeacon getPPiBeacon() {
        return this.pPiBeacon;
    }

    public final PPiBeaconVisitStatus getPPiBeaconVisitStatus() {
        return this.pPiBeaconVisitStatus;
    }

    public final int getRssi() {
        return this.rssi;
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
