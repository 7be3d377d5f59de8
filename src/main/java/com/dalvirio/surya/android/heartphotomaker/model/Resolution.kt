/*
 * Lists three output sizes, each mapped to a pixel count and a short label, and parses a stored
 * name back into one, defaulting to Mp0_5.
 */
package com.dalvirio.surya.android.heartphotomaker.model

enum class Resolution {
    Mp10,
    Mp5,
    Mp0_5;

    /**
     * 実際のピクセル数
     */
    fun pixel(): Int {
        return when (this) {
            Mp0_5 -> 720
            Mp5 -> 2300
            Mp10 -> 3200
        }
    }

    fun shortDescription(): String {
        return when (this) {
            Mp0_5 -> "SMALL"
            Mp5 -> "MEDIUM"
            Mp10 -> "LARGE"
        }
    }

    companion object {
        /**
         * valueOf is case-sensitive, so "Mp5" gives Mp5 while null, "mp5" or an unknown name gives
         * Mp0_5.
         */
        fun toResolution(value: String?): Resolution {
            return try {
                if (value != null) {
                    valueOf(value)
                } else {
                    Mp0_5
                }
            } catch (e: Exception) {
                Mp0_5
            }
        }
    }
}
