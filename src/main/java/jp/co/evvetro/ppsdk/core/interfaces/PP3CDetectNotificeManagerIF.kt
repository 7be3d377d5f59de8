/*
 * Event hub keyed by PP3CLibraryRelayDataEntity.EventType. setEvent registers a handler for a
 * type, and triggerEvent passes data for a type and returns a Boolean.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CDetectNotificeManagerIF {
    fun setEvent(
        type: PP3CLibraryRelayDataEntity.EventType,
        eventFunction: (PP3CLibraryRelayDataEntity) -> Unit
    )
    fun triggerEvent(
        type: PP3CLibraryRelayDataEntity.EventType,
        data: PP3CLibraryRelayDataEntity
    ): Boolean
}
