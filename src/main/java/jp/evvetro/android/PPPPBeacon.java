/*
 * A beacon identified by its product number, which getBeaconID and getProductNo both return. It
 * keeps its own mutable name and a fixed remaining-battery value, and its constructor passes a
 * list of c_2 through jp.evvetro.android.a.c.c_2.b.a and hands the result to setTags.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import jp.evvetro.android.d.b.c_2;

public final class PPPPBeacon extends PPiBeacon {

    /**
     * Converts the battery integer to decimal text, e.g. 85 gives "85".
     */
    public final String getBatteryStr() {
        return String.valueOf(this.remainingBattery);
    }

    public final String getBeaconID() {
        return this.productNo;
    }

    public final String getName() {
        return this.name;
    }

    public final String getProductNo() {
        return this.productNo;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public static final Companion Companion;

    static {
        Companion = new Companion(null);

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * メーカー品番を格納
     */
    private final String productNo;
    /**
     * 名称を格納
     */
    private String name;
    /**
     * 電池残量を格納
     */
    private final int remainingBattery;
    private static final long serialVersionUID = 1;

    /**
     * Only productNo is required; name may be null, and a null list passes null to setTags instead
     * of being converted.
     */
    public PPPPBeacon(String productNo, String name, List<c_2> list, int remainingBattery) {
        if (productNo == null) {
            Intrinsics.throwParameterIsNullException("productNo");
            throw null;
        }
        this.productNo = productNo;
        this.name = name;
        this.remainingBattery = remainingBattery;
        setTags(list != null ? jp.evvetro.android.a.c.c_2.b.a(list) : null);
    }
}
