/*
 * Serializable snapshot of a stay under one Wi-Fi tag: the current PPWifiVisit, the list of visits
 * that make up the stay, the tag, start and last-update times, dwell time and a session ID. The
 * constructor stores each reference as given, with no copy of the list or the Dates. It does not
 * call ppWifiTag.setParentWifiTagVisit, so the tag's getElement stays null until that link is made
 * separately.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
*   Wifiタグ訪問情報構造体
*/
public final class PPWifiTagVisit implements Serializable
{
    private static final long serialVersionUID              = 1L;

    public static final Companion Companion = new Companion(null);

    /**
     * Wifi訪問情報
     */
    private final PPWifiVisit ppWifiVisit;

    /**
    *   Wifi滞在情報
     * Wifiタグ滞在の構成単位
    */
    private final List<PPWifiVisit> ppWifiVisitList;

    /**
    *   Wifiタグ情報
    */
    private final PPWifiTag ppWifiTag;

    /**
    *   Wifiタグ開始時間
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
     * WifiタグのセッションID
     */
    private final String wifiTagSessionID;

    public PPWifiTagVisit( final PPWifiVisit ppWifiVisit, final List<PPWifiVisit> ppWifiVisitList, final PPWifiTag ppWifiTag, final Date startTime, final Date lastUpdateTime, final Long dwellTime, final String wifiTagSessionID )
    {
        this.ppWifiVisit        = ppWifiVisit;
        // The list is kept by reference, so changes made to it after construction show up through
        // getPpWifiVisitList.
        this.ppWifiVisitList    = ppWifiVisitList;
        this.ppWifiTag          = ppWifiTag;
        this.startTime          = startTime;
        this.lastUpdateTime     = lastUpdateTime;
        // dwellTime is a boxed Long and may be null; unboxing it without a check throws
        // NullPointerException.
        this.dwellTime          = dwellTime;
        this.wifiTagSessionID   = wifiTagSessionID;
    }

    public PPWifiVisit getPpWifiVisit()
    {
        return ppWifiVisit;
    }

    public List<PPWifiVisit> getPpWifiVisitList()
    {
        return ppWifiVisitList;
    }

    public PPWifiTag getPpWifiTag()
    {
        return ppWifiTag;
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

    public String getWifiTagSessionID()
    {
        return wifiTagSessionID;
    }

    public static final class Companion
    {
        private Companion()
        {

        }

        /**
         * Ignores its marker and calls the private constructor; it exists so the static Companion
         * field can be built.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }
}
