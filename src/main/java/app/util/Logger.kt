/*
 * Writes Android log lines under a shared tag, each prefixed with the caller's file, method and
 * line as "File.kt:method:line". The debug and verbose methods are silenced unless enabled is
 * true, while warn and info always write. The tag and the flag are global mutable state, set
 * together through configure.
 */
package app.util

import android.util.Log

object Logger {

    var enabled = false
    var tag = "tag"

    fun debug(text: String) {
        if (enabled) {
            // Frame 3 is read as the code that called this method, so the prefix names that caller
            // rather than Logger itself.
            val element = Thread.currentThread().stackTrace[3]
            val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
            Log.d(tag, StringBuilder().append(location).append(" ").append(text).toString())
        }
    }

    /**
     * Unlike debug and verbose, this method ignores enabled and always writes.
     */
    fun warn(text: String) {
        val element = Thread.currentThread().stackTrace[3]
        val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
        Log.w(tag, StringBuilder().append(location).append(" ").append(text).toString())
    }

    fun info(text: String) {
        val element = Thread.currentThread().stackTrace[3]
        val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
        Log.i(tag, StringBuilder().append(location).append(" ").append(text).toString())
    }

    fun verbose(text: String) {
        if (enabled) {
            val element = Thread.currentThread().stackTrace[3]
            val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
            Log.v(tag, StringBuilder().append(location).append(" ").append(text).toString())
        }
    }

    /**
     * Replaces both global settings at once, so it affects every later call from any thread.
     */
    fun configure(tag: String, enabled: Boolean) {
        this.tag = tag
        this.enabled = enabled
    }
}
