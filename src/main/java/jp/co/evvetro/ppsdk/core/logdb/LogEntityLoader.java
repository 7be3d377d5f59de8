/*
 * Fetches a single log row from a named table while holding LogDbAccessor.LOCK. run opens the
 * helper that LogDbHelperFactory.open returns, calls LogDao.queryLogs with tableName, two null
 * arguments and a limit of maxCount, and returns that result. It returns null when no helper is
 * available.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LogDao;
import jp.co.evvetro.ppsdk.core.logdb.helper.LogDbHelper;

public final class LogEntityLoader extends RetryableDbOperation {
    public final LogDbAccessor target;
    public final String tableName;
    public final int maxCount;

    public LogEntityLoader(LogDbAccessor target, String tableName) {
        this.target = target;
        this.tableName = tableName;
        // A limit of 1 restricts each read to one row.
        this.maxCount = 1;
    }

    @Override
    public final Object run() {
        // Database access is serialized on the accessor's shared lock.
        synchronized (LogDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = LogDbHelper.LogDbHelperFactory.open(target.context);
                if (helper == null) {
                    // Unlike the location loaders, this returns null, not an empty list, when the
                    // database helper is unavailable.
                    return null;
                }
                SQLiteDatabase db = helper.getReadableDatabase();
                return new LogDao(db).queryLogs(tableName, null, null, maxCount);
            } finally {
                // Closing happens inside the synchronized block, so the helper is closed before
                // the lock is released.
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }
}
