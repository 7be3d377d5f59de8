/*
 * Gives DAOs a table-bound base that builds whole-table SQL, runs raw queries, and inserts rows
 * stamped with a creation time.
 */
package jp.co.evvetro.ppsdk.core.logdb.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class BaseDao(
    val db: SQLiteDatabase,
    val tableName: String
) {
    fun buildDeleteSql(): String {
        return "DELETE FROM $tableName"
    }

    fun buildSelectAllSql(): String {
        return "SELECT * FROM $tableName"
    }

    fun insertRow(values: ContentValues): Long {
        // Overwrites any created value the caller supplied with the current UTC time; db.insert
        // then returns the new row ID, or -1 on error.
        values.put("created", TimestampFormatter.formatNow())
        return db.insert(tableName, null, values)
    }

    fun rawQuery(sql: String): Cursor {
        return db.rawQuery(sql, null)
    }

    fun getDatabase(): SQLiteDatabase {
        return db
    }

    object TimestampFormatter {
        private const val FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"
        fun formatNow(): String? {
            if (TextUtils.isEmpty(FORMAT)) return null

            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            // Locale.US keeps the digits ASCII, and the zero-padded fields make the strings sort
            // in time order.
            val dateFormat: DateFormat = SimpleDateFormat(FORMAT, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(Date())
        }
    }
}
