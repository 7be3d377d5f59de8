/*
 * Carries a Boolean result that starts true, plus two payloads that both start null: one records
 * the trigger kind, ids and event behind a notification, the other holds an inside-push id.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLibraryRelayDataEntity {

    enum class EventType {
        geo,
        notice,
        beacon,
        wifi
    }

    enum class TriggerEventType {
        at,
        inside,
        left
    }

    class NoticeDataEntity(
        var notificationId: Int,
        var triggerKind: EventType,
        var triggerId: Int,
        var triggerTagId: Int,
        var triggerEvent: TriggerEventType
    )

    class DetectDataEntity(
        var insidePushId: Int
    )

    var result = true

    var noticeDataEntity: NoticeDataEntity? = null

    var detectDataEntity: DetectDataEntity? = null


}
