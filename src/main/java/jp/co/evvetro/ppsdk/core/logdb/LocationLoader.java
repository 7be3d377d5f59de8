/*
 * Reads recent location rows through the helper that openPpLogger returns, for use as a
 * RetryableDbOperation. run opens the helper, queries at most maxCount rows through
 * TnLocationDao.queryRecent, closes the helper and returns the list. An empty list is returned
 * when no helper is available.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;
import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDao;
import jp.co.evvetro.ppsdk.core.logdb.helper.LocationDbHelper;

public final class LocationLoader extends RetryableDbOperation {
    public final LogDbReader source;
    public final int maxCount;

    public LocationLoader(LogDbReader source) {
        this.source = source;
        // Caps each read at 10000 rows.
        this.maxCount = 10000;
    }

    @Override
    public final Object run() {
        ArrayList<PP3CLocationDBEntity> result = new ArrayList<>();
        SQLiteOpenHelper helper = null;
        try {
            helper = LocationDbHelper.LocationDbHelperFactory.openPpLogger(source.context);
            if (helper == null) {
                // A missing helper gives an empty list rather than null.
                result = new ArrayList<>();
            } else {
                SQLiteDatabase db = helper.getReadableDatabase();
                LocationDao.TnLocationDao dao = new LocationDao.TnLocationDao(db);
                result = dao.queryRecent(maxCount);
            }
        } finally {
            // The close sits in finally, so it runs even when the query throws; the null check
            // skips it when the factory returned nothing or threw before assigning.
            if (helper != null) {
                helper.close();
            }
        }
        return result;
    }
}
