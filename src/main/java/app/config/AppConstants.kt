package app.config

object AppConstants {
    /** A release build; set to true while debugging. */
    const val DEBUG = false

    /**
     * Same value as DEBUG, for callers that read a property.
     */
    val isDebug: Boolean
        get() = DEBUG

    /** Placement name of the app's ads. */
    const val adPlacement = "main"
}
