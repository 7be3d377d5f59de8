/*
 * Serializable snapshot of one Wi-Fi sighting: the PPWifi, its RSSI, start and last-update times,
 * dwell time, session ID, and whether the event is an arrival, a sighting or a departure. Every
 * field is final and set once in the constructor. PPWifiTag.getElement reaches the PPWifi through
 * getPpWifi.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.Date;

/**
*   Wifi訪問情報構造体
*/
public final class PPWifiVisit implements Serializable
{
    private static final long serialVersionUID              = 1L;

    public static final Companion Companion = new Companion(null);

    /**
    *   ステータス
    */
    public enum PPWifiVisitStatus
    {
        /**
        *   到着時
        */
        PP_WIFI_VISIT_STATUS_ARRIVE,
        /**
        *   補足時
        */
        PP_WIFI_VISIT_STATUS_SIGHTING,
        /**
        *   出発時
        */
        PP_WIFI_VISIT_STATUS_DEPART,
    }

    /**
    *   Wifi構造体
    */
    private final PPWifi ppWifi;

    /**
    *   RSSI
    */
    private final int rssi;

    /**
    *   開始時間
    */
    private final Date startTime;

    /**
    *   最終更新時間
    */
    private final Date lastUpdateTime;

    /**
    *   滞在時間
    */
    private final Long dwellTime;

    /**
     * WifiのセッションID
     */
    private final String wifiSessionID;

    /**
    *   ステータス
    */
    private final PPWifiVisitStatus ppWifiVisitStatus;

    /**
     * Stores references as given: the Date objects are shared with the caller, so changing them
     * afterwards changes this visit's times.
     */
    public PPWifiVisit( final PPWifi ppWifi, final int rssi, final Date startTime, final Date lastUpdateTime, final Long dwellTime, final String wifiSessionID, final PPWifiVisitStatus ppWifiVisitStatus )
    {
        this.ppWifi             = ppWifi;
        this.rssi               = rssi;
        this.startTime          = startTime;
        this.lastUpdateTime     = lastUpdateTime;
        // dwellTime is boxed and may be null, unlike rssi, which is a primitive int and so always
        // holds a number.
        this.dwellTime          = dwellTime;
        this.wifiSessionID      = wifiSessionID;
        this.ppWifiVisitStatus  = ppWifiVisitStatus;
    }

    public PPWifi getPpWifi()
    {
        return ppWifi;
    }

    public PPWifiVisitStatus getPpWifiVisitStatus()
    {
        return ppWifiVisitStatus;
    }

    public int getRssi()
    {
        return rssi;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public Date getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public Long getDwellTime()
    {
        return dwellTime;
    }

    public String getWifiSessionID()
    {
        return wifiSessionID;
    }

    public static final class Companion
    {
        private Companion()
        {

        }

        /**
         * The Companion carries no state; this public constructor ignores its marker argument and
         * is how the static Companion field is built.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }
}
