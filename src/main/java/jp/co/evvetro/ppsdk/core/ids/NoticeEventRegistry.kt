package jp.co.evvetro.ppsdk.core.ids

import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNotificeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/** Registry of notice detection event handlers, keyed by event type name. */
class NoticeEventRegistry : PP3CDetectNotificeManagerIF {
    /** Delegate for Notice detection event. */
    val eventHandlers = HashMap<String, (PP3CLibraryRelayDataEntity) -> Unit>()

    // Execute event.
    override fun triggerEvent(type : PP3CLibraryRelayDataEntity.EventType, data : PP3CLibraryRelayDataEntity) : Boolean {
        // Lookup is by enum name, so each event type holds one handler at most.
        if (eventHandlers.containsKey(type.name)) {
            eventHandlers[type.name]?.invoke(data)
            // True means a handler was registered, even if that handler did nothing.
            return true
        }

        return false
    }

    // Set event.
    override fun setEvent(type : PP3CLibraryRelayDataEntity.EventType, eventFunction : (PP3CLibraryRelayDataEntity) -> Unit) {
        // A second registration for the same type replaces the first.
        eventHandlers[type.name] = eventFunction
    }
}
