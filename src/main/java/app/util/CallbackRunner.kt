package app.util

import android.os.Handler
import android.os.Looper

/** Runs callbacks on the main thread. */
object CallbackRunner {
    /**
     * Bound to the main looper, so posts from any thread run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
