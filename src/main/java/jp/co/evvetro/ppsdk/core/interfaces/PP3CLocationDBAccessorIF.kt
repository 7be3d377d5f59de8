/*
 * Abstracts storage of PP3CLocationDBEntity rows, so callers can store, page out, delete by id and
 * count them without knowing the backing store.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import java.util.ArrayList

interface PP3CLocationDBAccessorIF {

    fun registerLocation(locationData: PP3CLocationDBEntity): Long

    fun getLocationList(limit: Int): ArrayList<PP3CLocationDBEntity>?

    fun deleteLocationListByIDList(idList: ArrayList<Long>): Boolean

    fun countLocationData(): Int?
}
