/*
 * Mutable holder for one notification: ID, extra data, start and end dates set by the constructor,
 * and title, message and URL left null until their setters run. No field is checked, so any of
 * them may be null, and the dates are kept as plain strings without parsing.
 * PPNotificationListener receives these in lists.
 */
package jp.evvetro.android;

public final class PPNotification {

    private String message;
    private String title;
    private String url;
    private String notificationId;
    private String extraData;
    private String startDate;
    private String endDate;

    /**
     * Only four of the seven fields are set here; getTitle, getMessage and getUrl return null
     * until set.
     */
    public PPNotification(String id, String extra, String startDate, String endDate) {
        notificationId = id;
        extraData = extra;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public final String getEndDate() {
        return this.endDate;
    }

    public final String getExtraData() {
        return this.extraData;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getNotificationId() {
        return this.notificationId;
    }

    public final String getStartDate() {
        return this.startDate;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public final void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public final void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
