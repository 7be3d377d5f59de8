/*
 * Builds view animations; the one factory here scales equally on both axes for a set duration,
 * with an optional interpolator.
 */
package anim

import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.ScaleAnimation

object AnimationFactory {
    /** Scales a view about its centre from `from` to `to`. */
    fun createScaleAnimation(durationMs: Long, from: Float, to: Float, interpolator: Interpolator? = null): Animation {
        val animation = ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = durationMs
        // With null, the ScaleAnimation keeps its own default interpolator.
        if (interpolator != null) {
            animation.interpolator = interpolator
        }
        return animation
    }
}
