/*
 * Converts dp to pixels and reports window width and height. On API level R and later the size
 * comes from the activity's current window metrics; on older versions it comes from the default
 * display reached through the application context.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.Size
import android.view.Display
import android.view.WindowManager

object DisplayUtil {
    fun dpToPx(
        context: Context,
        dp: Float,
    ): Float {
        // Not rounded, e.g. 16 dp at density 2.0 gives 32.0 px.
        return dp * context.resources.displayMetrics.density
    }

    fun getDensity(activity: Activity): Float {
        return activity.resources.displayMetrics.density
    }

    /**
     * currentWindowMetrics exists only from API level R, so this is reached from the getters only
     * on those versions.
     */
    fun getWindowSize(activity: Activity): Size {
        val windowMetrics = activity.windowManager.currentWindowMetrics
        return Size(windowMetrics.bounds.width(), windowMetrics.bounds.height())
    }

    @Suppress("Deprecation")
    fun getDefaultDisplay(context: Context): Display {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay
    }

    fun getWindowHeight(activity: Activity): Int {
        return if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
            getWindowSize(activity).height
        } else {
            // Measures the default display through the application context, not the activity
            // window.
            getDisplayHeight(activity.applicationContext)
        }
    }

    private fun getDisplayHeight(context: Context): Int {
        val p = Point()
        // getSize fills the Point with the width in x and the height in y, in pixels.
        getDefaultDisplay(context).getSize(p)
        return p.y
    }

    fun getWindowWidth(activity: Activity): Int {
        return if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
            getWindowSize(activity).width
        } else {
            getDisplayWidth(activity.applicationContext)
        }
    }

    private fun getDisplayWidth(context: Context): Int {
        val p = Point()
        getDefaultDisplay(context).getSize(p)
        return p.x
    }
}
