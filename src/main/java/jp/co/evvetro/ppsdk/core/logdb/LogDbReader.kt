package jp.co.evvetro.ppsdk.core.logdb

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity

class LogDbReader(val context: Context) {

    fun getLocationList(): ArrayList<PP3CLocationDBEntity> {
        // The cast is to a non-null type, so a null result throws here instead of returning.
        return LocationLoader(this).executeWithRetry() as ArrayList<PP3CLocationDBEntity>
    }

    fun getStringList(): ArrayList<String> {
        return LogIdLoader(this).executeWithRetry() as ArrayList<String>
    }
}
