/*
 * Runs count, delete, read and insert calls on stored location records, each wrapped in an
 * anonymous RetryableDbOperation whose run() is tried through executeWithRetry. Every run() takes
 * the shared dbLock, opens a helper with LocationDbHelper.openCurrent, passes its database to a
 * LocationDao, and closes the helper in a finally block before releasing the lock. The untyped
 * result is cast back outside run(), and a missing helper or a failed run maps to a fixed
 * fallback: null for count and list, false for delete, -1 for insert.
 */
package jp.co.evvetro.ppsdk.core.logdb

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDao
import jp.co.evvetro.ppsdk.core.logdb.helper.LocationDbHelper

class LocationDbAccessor(private val context: Context) : PP3CLocationDBAccessorIF {
    companion object {
        /**
         * Held in the companion, so one lock serializes database access across every
         * LocationDbAccessor instance in the process, not only within one object.
         */
        private val dbLock = Any()
    }

    override fun countLocationData(): Int? {
        return object: RetryableDbOperation() {
            override fun run(): Any? {
                synchronized(dbLock) {
                    val helper = LocationDbHelper.openCurrent(context) ?: return null
                    try {
                        val db = helper.readableDatabase
                        return LocationDao(db).count()
                    } finally {
                        // Runs on both the return path and the exception path, and before the lock
                        // is released, so the next caller always opens its own helper.
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as? Int
    }

    override fun deleteLocationListByIDList(idList: ArrayList<Long>): Boolean {
        return object: RetryableDbOperation() {
            override fun run(): Any? {
                synchronized(dbLock) {
                    val helper = LocationDbHelper.openCurrent(context) ?: return false
                    try {
                        val db = helper.writableDatabase
                        LocationDao(db).deleteByIds(idList)
                    } finally {
                        helper.close()
                    }
                    // Reached only when deleteByIds returned without throwing; an exception skips
                    // it and goes to the retry logic in executeWithRetry instead.
                    return true
                }
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    override fun getLocationList(limit: Int): ArrayList<PP3CLocationDBEntity>? {
        return object: RetryableDbOperation() {
            override fun run(): Any? {
                synchronized(dbLock) {
                    val helper = LocationDbHelper.openCurrent(context) ?: return null
                    try {
                        val db = helper.readableDatabase
                        // The list leaves run() as Any? and is cast back without a type check
                        // outside; a null from either a missing helper or a failed run reaches the
                        // caller as null.
                        return LocationDao(db).queryLatest(limit)
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as ArrayList<PP3CLocationDBEntity>?
    }

    override fun registerLocation(locationData: PP3CLocationDBEntity): Long {
        return object: RetryableDbOperation() {
            override fun run(): Any? {
                synchronized(dbLock) {
                    val helper = LocationDbHelper.openCurrent(context) ?: return -1
                    try {
                        val db = helper.writableDatabase
                        return LocationDao(db).insert(locationData)
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as? Long ?: -1
    }
}
