/*
 * Serializable Wi-Fi tag with an ID and a name. Once linked to a PPWifiTagVisit, it resolves
 * through getElement to the PPWifi it belongs to.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

/**
 * WifiTag構造体
 */
public final class PPWifiTag implements Serializable, PPTagInf {
    private static final long serialVersionUID = 1L;

    public static final Companion Companion = new Companion(null);

    /**
     * タグID
     */
    private final String tagId;

    /**
     * タグ名
     */
    private final String tagName;

    /**
     * 親のWifiタグ訪問情報
     */
    private PPWifiTagVisit parentWifiTagVisit;

    public PPWifiTag(String tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
        // Starts unlinked; until setParentWifiTagVisit is called, getElement returns null.
        this.parentWifiTagVisit = null;
    }

    public String getTagId() {
        return this.tagId;
    }

    public String getTagName() {
        return this.tagName;
    }

    public void setParentWifiTagVisit(PPWifiTagVisit parentWifiTagVisit) {
        this.parentWifiTagVisit = parentWifiTagVisit;
    }

    @Override
    public PPElementInf getElement()
    {
        // Walks from the parent visit to its PPWifiVisit and then to that visit's PPWifi; a parent
        // whose getPpWifiVisit returns null makes this throw NullPointerException.
        return ( parentWifiTagVisit != null ) ? parentWifiTagVisit.getPpWifiVisit().getPpWifi() : null;
    }

    /**
    *   タグのイベント種別
    */
    @Override
    public String getEvent()
    {
        return null;
    }


    /**
    *   送信先ディレクトリ
    */
    @Override
    public String getTargetTagDir()
    {
        // The same constant for every Wi-Fi tag, whatever the tagId.
        return "wifi_tag_id";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
