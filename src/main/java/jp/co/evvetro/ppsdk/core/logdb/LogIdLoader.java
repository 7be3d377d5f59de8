/*
 * Reads location data strings through the helper that openLegacy returns, mirroring LocationLoader
 * step for step. run opens the helper, queries at most maxCount entries through
 * LocationDataDao.queryLocData, closes the helper in finally and returns the list. It returns an
 * empty list when no helper is available.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDao;
import jp.co.evvetro.ppsdk.core.logdb.helper.LocationDbHelper;

public final class LogIdLoader extends RetryableDbOperation {
    public final LogDbReader source;
    public final int maxCount;

    public LogIdLoader(LogDbReader source) {
        this.source = source;
        // Caps each read at 10000 entries.
        this.maxCount = 10000;
    }

    @Override
    public final Object run() {
        // Unlike LogEntityLoader, this read takes no lock on LogDbAccessor.LOCK.
        ArrayList<String> result = new ArrayList<>();
        SQLiteOpenHelper helper = null;
        try {
            helper = LocationDbHelper.LocationDbHelperFactory.openLegacy(source.context);
            if (helper == null) {
                // A missing helper gives an empty list rather than null.
                result = new ArrayList<>();
            } else {
                SQLiteDatabase db = helper.getReadableDatabase();
                LocationDao.LocationDataDao dao = new LocationDao.LocationDataDao(db);
                result = dao.queryLocData(maxCount);
            }
        } finally {
            // The close runs even when queryLocData throws, and it is skipped only when no helper
            // was obtained.
            if (helper != null) {
                helper.close();
            }
        }
        return result;
    }
}
