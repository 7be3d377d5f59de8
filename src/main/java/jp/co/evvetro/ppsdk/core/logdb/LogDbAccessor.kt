/*
 * Stores, counts, lists and deletes log records through the SDK's log database interface. Each
 * call wraps its work in a RetryableDbOperation and runs it through executeWithRetry. Inside, the
 * work takes the shared LOCK, opens a helper with LogDbHelper.open, hands the database to a LogDao
 * and closes the helper in a finally block, so no connection outlives one attempt. Results come
 * back as Any? and are cast by the caller, which falls back to a default when the open or the cast
 * fails.
 */
package jp.co.evvetro.ppsdk.core.logdb

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.logdb.dao.LogDao
import jp.co.evvetro.ppsdk.core.logdb.helper.LogDbHelper

class LogDbAccessor(val context: Context) : PP3CLogDBAccessorIF {

    /**
     * Named form of the read behind getLogList: a null isSent or fromId goes to queryLogs
     * unchanged, and its first argument is always null here.
     */
    class LogListTask(val isSent: Boolean?, val fromId: Long?, val limit: Int, val accessor: LogDbAccessor): RetryableDbOperation() {
        override fun run(): Any? {
            synchronized(LOCK) {
                var helper: SQLiteOpenHelper? = null
                return try {
                    // Because synchronized is inline, this returns null from run itself when the
                    // helper cannot be opened; the finally still runs, with helper still null.
                    helper = LogDbHelper.open(accessor.context) ?: return null
                    val db = helper.readableDatabase
                    LogDao(db).queryLogs(null, isSent, fromId, limit)
                } finally {
                    helper?.close()
                }
            }
        }
    }

    override fun registerLog(
        logType: String,
        logData: String,
        isSent: Boolean
    ): Long {
        val result = object : RetryableDbOperation() {
            override fun run(): Any? {
                return synchronized(LOCK) {
                    var helper: SQLiteOpenHelper? = null
                    try {
                        // A failed open makes run return -1L, the same value the fallback below
                        // gives, so callers see one failure value.
                        helper = LogDbHelper.open(context) ?: return -1L
                        val db = helper.writableDatabase
                        LogDao(db).insert(logType, logData, isSent)
                    } finally {
                        helper?.close()
                    }
                }
            }
        }.executeWithRetry()
        return (result as? Long) ?: -1L
    }

    override fun deleteLogListByIDList(idList: ArrayList<Long>): Boolean {
        val result = object : RetryableDbOperation() {
            override fun run(): Any? {
                return synchronized(LOCK) {
                    var helper: SQLiteOpenHelper? = null
                    try {
                        helper = LogDbHelper.open(context) ?: return false
                        val db = helper.writableDatabase
                        LogDao(db).deleteByIds(idList)
                        // True only means deleteByIds returned without throwing; its own result is
                        // not looked at.
                        true
                    } finally {
                        helper?.close()
                    }
                }
            }
        }.executeWithRetry()
        return (result as? Boolean) ?: false
    }

    override fun deleteLogListBeforeTime(
        time: String
    ): Boolean {
        val result = object : RetryableDbOperation() {
            override fun run(): Any? {
                return synchronized(LOCK) {
                    var helper: SQLiteOpenHelper? = null
                    try {
                        helper = LogDbHelper.open(context) ?: return false
                        val db = helper.writableDatabase
                        LogDao(db).deleteBefore(time)
                        true
                    } finally {
                        helper?.close()
                    }
                }
            }
        }.executeWithRetry()
        return (result as? Boolean) ?: false
    }

    override fun getLogList(isSent: Boolean?, fromId: Long?, limit: Int): ArrayList<PP3CLogDBEntity>? {
        return LogListTask(isSent, fromId, limit, this).executeWithRetry() as ArrayList<PP3CLogDBEntity>?
    }

    override fun existLogType(logType: String): Boolean {
        // True only when the loader gives a list with at least one entry; a null from failed
        // retries counts as absent.
        val logList: ArrayList<PP3CLogDBEntity>? = LogEntityLoader(this, logType).executeWithRetry() as ArrayList<PP3CLogDBEntity>?
        return logList != null && logList.size > 0
    }

    override fun countLogData(): Int? {
        val result = object : RetryableDbOperation() {
            override fun run(): Any? {
                return synchronized(LOCK) {
                    var helper: SQLiteOpenHelper? = null
                    try {
                        helper = LogDbHelper.open(context) ?: return null
                        val db = helper.readableDatabase
                        LogDao(db).count()
                    } finally {
                        helper?.close()
                    }
                }
            }
        }.executeWithRetry()
        // Null when the open failed, when retries gave no value, or when count did not produce an
        // Int.
        return result as? Int
    }

    companion object {
        @JvmField
        val LOCK = Any()
    }
}
