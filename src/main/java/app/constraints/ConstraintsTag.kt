/*
 * Holds one shared log tag for the constraints tracker, built with WorkManager's Logger prefix
 * helper.
 */
package app.constraints

import androidx.work.Logger

object ConstraintsTag {
    val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")
}
