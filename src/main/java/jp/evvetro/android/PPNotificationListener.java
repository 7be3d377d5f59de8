/*
 * Callback interface receiving notification lists, or an integer code on failure.
 */
package jp.evvetro.android;

import java.util.List;

public interface PPNotificationListener {
    void didReceiveExtraDataNotifications(List<PPNotification> notifications);

    void onFailureNotice(int code);
}
