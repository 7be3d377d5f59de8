package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    fun format(date: Date, format: String): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        return SimpleDateFormat(format, Locale.getDefault()).format(date)
    }

    fun formatExifDate(date: Date): String {
        // EXIF datetime layout, e.g. 2020:01:31 13:05:09, always in ASCII digits whatever the
        // default locale.
        return SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date)
    }
}
