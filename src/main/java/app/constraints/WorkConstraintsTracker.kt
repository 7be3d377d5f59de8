package app.constraints

import androidx.work.Logger
import androidx.work.impl.constraints.WorkConstraintsCallback
import app.constraints.ConstraintsTag.TAG
import androidx.work.impl.constraints.controllers.BatteryChargingController
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.controllers.NetworkConnectedController
import androidx.work.impl.constraints.controllers.NetworkMeteredController
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController
import androidx.work.impl.constraints.controllers.StorageNotLowController
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.Trackers

class WorkConstraintsTracker(
    private val callback: WorkConstraintsCallback?,
    private val controllers: Array<ConstraintController>,
) : androidx.work.impl.constraints.WorkConstraintsTracker,
    ConstraintController.OnConstraintUpdatedCallback {
    /**
     * All four network controllers share one networkTracker instance.
     */
    constructor(trackers: Trackers, callback: WorkConstraintsCallback?) : this(
        callback,
        arrayOf(
            BatteryChargingController(trackers.batteryChargingTracker()),
            BatteryNotLowController(trackers.batteryNotLowTracker()),
            StorageNotLowController(trackers.storageNotLowTracker()),
            NetworkConnectedController(trackers.networkTracker()),
            NetworkUnmeteredController(trackers.networkTracker()),
            NetworkNotRoamingController(trackers.networkTracker()),
            NetworkMeteredController(trackers.networkTracker()),
        ),
    )

    private val lock = Any()

    /**
     * Replace the collection of [WorkSpec]s for the [WorkConstraintsTracker].
     * Note: this is not additive, and will clear out the old [WorkSpec]s.
     *
     * @param workSpecs A List of [WorkSpec]s
     */
    override fun replace(workSpecs: Iterable<WorkSpec?>) {
        // Callbacks are detached before replacing and reattached after, so no controller reports
        // to this tracker while the set of WorkSpecs is only partly swapped.
        synchronized(lock) {
            // Drop old state first by resetting all the trackers.
            for (controller in controllers) {
                controller.setCallback(null)
            }
            // And replace the trackers to the new set of WorkSpecs.
            for (controller in controllers) {
                controller.replace(workSpecs)
            }
            for (controller in controllers) {
                controller.setCallback(this)
            }
        }
    }

    /**
     * Callback that notifies the [WorkConstraintsTracker] that all constraints have been met.
     *
     * @param workSpecs the set of [WorkSpec]s
     */
    override fun onConstraintsMet(workSpecs: List<WorkSpec?>) {
        // A controller reporting "met" only covers its own constraint; each WorkSpec is rechecked
        // against every controller before being passed on.
        synchronized(lock) {
            val eligibleWorkSpecs = ArrayList<WorkSpec?>()
            for (workSpec in workSpecs) {
                // A null WorkSpec or id throws here.
                if (isUnconstrained(workSpec?.id!!)) {
                    eligibleWorkSpecs.add(workSpec)
                }
            }
            for (workSpec in eligibleWorkSpecs) {
                Logger.get().debug(TAG, "Constraints met for $workSpec")
            }
            // When callback is null the eligible list is still built and logged, just not
            // delivered.
            if (callback != null) {
                callback.onAllConstraintsMet(eligibleWorkSpecs)
            }
        }
    }

    /**
     * Callback that notifies the [WorkConstraintsTracker] that all constraints are not met.
     *
     * @param workSpecs the set of [WorkSpec]s
     */
    override fun onConstraintsNotMet(workSpecs: List<WorkSpec?>) {
        synchronized(lock) {
            if (callback != null) {
                callback.onAllConstraintsNotMet(workSpecs)
            }
        }
    }

    /**
     * Resets the constraint controllers.
     */
    override fun reset() {
        synchronized(lock) {
            for (controller in controllers) {
                controller.reset()
            }
        }
    }

    /**
     * Checks whether the given workSpecId is actually not
     * constrained by any of the [ConstraintController]s.
     *
     * @param workSpecId workSpec id to check constraints for
     * @return true if the workSpec is actually unconstrained
     */
    fun isUnconstrained(workSpecId: String): Boolean {
        // Returns false at the first controller that still constrains the id; true when no
        // controller claims it.
        synchronized(lock) {
            for (controller in controllers) {
                if (controller.isConstrained(workSpecId)) {
                    Logger.get().debug(
                        TAG,
                        "Work $workSpecId constrained by ${controller::class.java.simpleName}"
                    )
                    return false
                }
            }
            return true
        }
    }
}
