package jp.co.evvetro.ppsdk.core.logdb

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity

class LogDbReader(val context: Context) {

    fun getLocationList(): ArrayList<PP3CLocationDBEntity> {
        // A read that failed even when retried gives null, and so an empty list.
        return LocationLoader(this).executeWithRetry() as ArrayList<PP3CLocationDBEntity>? ?: ArrayList()
    }

    fun getStringList(): ArrayList<String> {
        return LogIdLoader(this).executeWithRetry() as ArrayList<String>? ?: ArrayList()
    }
}
