/*
 * Serializable tag with a fixed ID, name and kind plus one mutable link to the PPiBeaconTagVisit
 * that holds it. getElement follows that link to the visit's PPiBeaconVisit and then to its
 * PPiBeacon, so the element is available only after setParentBeaconTagVisit has been given a visit
 * whose beacon visit is non-null.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class PPiBeaconTag implements Serializable, PPTagInf {

    private static final long serialVersionUID = 1;
    public static final Companion Companion = new Companion(null);

    private final String tagId;
    private final String tagName;
    private final String tagKind;
    private PPiBeaconTagVisit parentBeaconTagVisit;

    /**
     * A null for any of the three strings makes checkParameterIsNotNull throw before any field is
     * set; the parent link starts as null.
     */
    public PPiBeaconTag(String tagId, String tagName, String tagKind) {
        Intrinsics.checkParameterIsNotNull(tagId, "tagId");
        Intrinsics.checkParameterIsNotNull(tagName, "tagName");
        Intrinsics.checkParameterIsNotNull(tagKind, "tagKind");
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagKind = tagKind;
        this.parentBeaconTagVisit = null;
    }

    @Override
    public PPElementInf getElement() {
        // The result is null when no parent is set or the parent holds no PPiBeaconVisit;
        // otherwise it is that visit's beacon.
        PPiBeaconTagVisit pPiBeaconTagVisit = this.parentBeaconTagVisit;
        PPiBeacon pPiBeacon = null;
        if (pPiBeaconTagVisit != null) {
            if (pPiBeaconTagVisit == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            PPiBeaconVisit beaconVisit = pPiBeaconTagVisit.getPpiBeaconVisit();
            if (beaconVisit != null) {
                pPiBeacon = beaconVisit.getPPiBeacon();
            }
        }
        return pPiBeacon;
    }

    @Override
    public String getEvent() {
        return null;
    }

    @Override
    public String getTagId() {
        return this.tagId;
    }

    public final String getTagKind() {
        return this.tagKind;
    }

    public final String getTagName() {
        return this.tagName;
    }

    @Override
    public String getTargetTagDir() {
        return "beacon_tag_id";
    }

    /**
     * Only a non-null parent is accepted, so this setter can replace the link but cannot clear it.
     */
    public final void setParentBeaconTagVisit(PPiBeaconTagVisit parent) {
        Intrinsics.checkParameterIsNotNull(parent, "parentBeaconTagVisit");
        this.parentBeaconTagVisit = parent;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
