/*
 * Serializable record of one Wi-Fi network holding the SDK's ID, name, BSSID, UUID and the tags
 * attached to it. As a PPElementInf it reports kind "wifi" and uses the BSSID as its ID.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
*   Wifi構造体
*/
public final class PPWifi implements Serializable, PPElementInf
{
    private static final long serialVersionUID              = 1L;

    public static final Companion Companion = new Companion(null);

    /**
    *   SDK管理ID
    */
    private final String wifiId;

    /**
    *   Wifi名
    */
    private String name;

    /**
    *   Wifi識別子
    */
    private final String bssid;

    /**
    *   Wifi UUID
    */
    private final String wifiUuid;

    /**
    *   このWifiに対応するタグ一覧
    */
    private List<PPWifiTag> tags;

    public PPWifi( final String wifiId, final String wifiName, final String bssid, final String wifiUuid, final List<PPWifiTag> tags )
    {
        this.wifiId             = wifiId;
        this.bssid              = bssid;
        this.wifiUuid           = wifiUuid;
        this.name               = wifiName;
        // Copies the list, so later changes to the caller's list do not show up here; a null tags
        // argument makes the ArrayList constructor throw NullPointerException.
        this.tags               = new ArrayList<>(tags);
    }

    public String getWifiId()
    {
        return wifiId;
    }

    public String getName()
    {
        return name;
    }

    public String getBssid()
    {
        return bssid;
    }

    public String getWifiUuid()
    {
        return wifiUuid;
    }

    public List<PPWifiTag> getTags()
    {
        // Returns the internal copy itself, so changes made through it alter this PPWifi.
        return tags;
    }

    @Override
    public String getKind()
    {
        return "wifi";
    }

    @Override
    public String getId()
    {
        // The element ID is the BSSID, not wifiId.
        return this.bssid;
    }

    public static final class Companion
    {
        private Companion()
        {

        }

        /**
         * Companion holds no state; this public constructor ignores its marker and calls the
         * private one, and it is how the static Companion field is built.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }
}
