/*
 * Turns literal backslash-n pairs in text into real newline characters.
 */
package app.util

object NewlineFormatter {
    fun replaceEscapedNewlines(text: String): String {
        return text.replace("\\n", "\n")
    }
}
