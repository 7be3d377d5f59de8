/*
 * Keeps log entries in the log_data table and inserts, filters, deletes and counts them through
 * helpers inherited from BaseDao. insert stamps each row with a UTC creation string in the form
 * yyyy/MM/dd HH:mm:ss.SSS. queryLogs orders by that string and deleteBefore compares against it,
 * so both rely on its lexical order matching time order. queryLogs can filter by log type, by the
 * immediate flag and by an upper id bound, in any combination.
 */
package jp.co.evvetro.ppsdk.core.logdb.dao

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity

/**
 * ログ関連 DataAccessObject
 */
class LogDao(db: SQLiteDatabase) : BaseDao(db, TABLE_NAME) {

    companion object {
        private const val TABLE_NAME = "log_data"
        private const val COLUMN_NAME_LOG_TYPE = "log_type"
        private const val COLUMN_NAME_LOG = "log"
        private const val COLUMN_NAME_IMMEDIATE = "immediate"
        private const val COLUMN_NAME_CREATED = "created"
    }

    /**
     * ログデータ登録
     *
     * @param logType ログ種別識別子
     * @param log ログデータ
     * @return 追加した行のID
     */
    fun insert(logType: String, log: String, immediate: Boolean): Long {
        val values = ContentValues()
        // Same pattern and time zone as the location table, so created strings sort in time order
        // here too.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val created = sdf.format(Date())
        values.put(COLUMN_NAME_LOG_TYPE, logType)
        values.put(COLUMN_NAME_LOG, log)
        // The Boolean is stored as an integer. queryLogs reads it back and treats only 1 as true.
        values.put(COLUMN_NAME_IMMEDIATE, immediate)
        values.put(COLUMN_NAME_CREATED, created)

        return insertRow(values)
    }

    @SuppressLint("Range")
    fun queryLogs(
        logType: String?,
        immediate: Boolean?,
        beforeId: Long?,
        limit: Int
    ): ArrayList<PP3CLogDBEntity>? {
        val sql = StringBuilder(buildSelectAllSql())
            .apply {
                // WHERE is added only when at least one filter is non-null. Each clause appends "
                // AND " only if a later filter follows, so no AND is left dangling. Example:
                // logType "push", beforeId 50 and immediate null give " WHERE log_type = 'push'
                // AND <id column> < 50".
                if (logType != null || beforeId != null || immediate != null) {
                    append(" WHERE ")
                    if (logType != null) {
                        append(COLUMN_NAME_LOG_TYPE)
                            .append(" = ")
                            .append(DatabaseUtils.sqlEscapeString(logType))
                        if (beforeId != null || immediate != null) {
                            append(" AND ")
                        }
                    }
                    // beforeId is appended as a bare number; only rows with a smaller id match.
                    if (beforeId != null) {
                        append(COLUMN_NAME_ID)
                            .append(" < ")
                            .append(beforeId)
                        if (immediate != null) {
                            append(" AND ")
                        }
                    }
                    if (immediate != null) {
                        append(COLUMN_NAME_IMMEDIATE)
                            .append(" = ")
                        // The flag is matched against the integers 1 and 0.
                        if (immediate) {
                            append(1)
                        } else {
                            append(0)
                        }
                    }
                }
            }
            .append(" ORDER BY ")
            .append(COLUMN_NAME_CREATED)
            .append(" desc")
            .append(" LIMIT ")
            .append(limit)
            .append(";")

        val list = ArrayList<PP3CLogDBEntity>()
        // use closes the cursor even on the early return. When no rows match, moveToFirst is false
        // and the empty list is returned, not null.
        rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                val rowCount = cursor.count
                if (rowCount == 0) {
                    return null
                }
                (0 until rowCount).forEach { _ ->
                    val id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID))
                    val logTypeStr = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOG_TYPE))
                    val logStr = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOG))
                    val immediateInt: Int = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IMMEDIATE))
                    // Only a stored 1 counts as true; any other integer reads as false.
                    val boolImmediate: Boolean = (immediateInt == 1)
                    val createdStr = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CREATED))
                    val logData = PP3CLogDBEntity(id, logTypeStr, logStr, boolImmediate, createdStr)
                    list.add(logData)
                    cursor.moveToNext()
                }
            }
        }

        return list
    }

    /**
     * Same id list building as in LocationDao: ids [3, 7, 9] give "IN(3, 7, 9);". The statement
     * runs once and is then closed.
     */
    fun deleteByIds(idList: ArrayList<Long>) {
        val sql = StringBuilder(buildDeleteSql())
            .append(" WHERE ").append(COLUMN_NAME_ID).append(" IN").append("(")
        val ids = StringBuilder()
        for (logId in idList) {
            if (ids.isNotEmpty()) {
                ids.append(", ")
            }
            ids.append(logId)
        }
        sql.append(ids).append(")")
            .append(";")
        getDatabase().compileStatement(sql.toString()).use { statement ->
            statement.execute()
        }
    }

    /**
     * Deletes rows whose created string sorts before dateString. The argument must use the same
     * yyyy/MM/dd HH:mm:ss.SSS UTC form, or the string comparison will not follow time order.
     */
    fun deleteBefore(dateString: String) {
        val sql = StringBuilder(buildDeleteSql())
            .append(" WHERE ").append(COLUMN_NAME_CREATED).append(" < ")
            .append(DatabaseUtils.sqlEscapeString(dateString))
            .append(";")
        getDatabase().compileStatement(sql.toString()).use { statement ->
            statement.execute()
        }
    }

    /**
     * Counts the rows returned by the unfiltered select; an empty table gives 0.
     */
    fun count(): Int {
        val sql = StringBuilder(buildSelectAllSql())
            .append(";")
        return rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.count
            } else {
                0
            }
        }
    }
}
