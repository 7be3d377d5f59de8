/*
 * Abstract, serializable base for a beacon element: a subclass supplies the beacon ID, which getId
 * returns through PPElementInf, while the name and the PPiBeaconTag list are mutable fields that
 * stay null until their setters run.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.List;

public abstract class PPiBeacon implements Serializable, PPElementInf {

    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion(null);

    private List<PPiBeaconTag> tags;

    private String name;
    public abstract String getBeaconID();

    @Override
    public String getId() {
        // getId has no storage of its own, so its value changes whenever the subclass's
        // getBeaconID does.
        return this.getBeaconID();
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getKind() {
        return "beacon";
    }

    public void setName(String name) {
        this.name = name;
    }

    public final List<PPiBeaconTag> getTags() {
        return this.tags;
    }

    public final void setTags(List<PPiBeaconTag> tags) {
        this.tags = tags;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
