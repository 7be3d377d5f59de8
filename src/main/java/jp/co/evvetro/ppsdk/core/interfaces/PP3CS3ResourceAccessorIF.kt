/*
 * Reads S3 objects: it lists them by prefix with a continuation token for paging, fetches one
 * object as a String, and fetches a list with a callback for each object.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import java.util.ArrayList
import org.json.JSONException

interface PP3CS3ResourceAccessorIF {

    @Throws(JSONException::class)
    fun listObjects(prefix : String, continuationToken : String) : PP3CListObjectsV2Output

    @Throws(JSONException::class)
    fun getObject(url : String) : String

    /**
     * Callers must handle InterruptedException from this call.
     */
    @Throws(InterruptedException::class)
    fun getMultiObj(s3Objs : ArrayList<PP3CS3Obj>, callback :(PP3CS3Obj, String) -> Unit)
}
