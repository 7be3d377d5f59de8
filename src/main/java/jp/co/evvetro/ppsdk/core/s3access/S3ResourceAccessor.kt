/*
 * Fetches single objects and object listings through S3Api, using credentials and a uuid from the
 * SDK context, and fetches many objects in parallel. Each request checks that the access key id,
 * secret access key and session token are all non-null and returns null if not. It then builds a
 * URL, builds headers from that URL, and sends both. getMultiObj runs getObject on three pool
 * threads and blocks until the work ends or three minutes pass.
 */
package jp.co.evvetro.ppsdk.core.s3access

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CListObjectsV2Output
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

class S3ResourceAccessor(val sdkContext: PP3CSDKContextIF) :
    PP3CS3ResourceAccessorIF {
    override fun getObject(url: String): String? {
        if (sdkContext.s3TokenAccessor.accessKeyId == null ||
            sdkContext.s3TokenAccessor.secretAccessKey == null ||
            sdkContext.s3TokenAccessor.sessionToken == null
        ) {
            return null
        }
        // The URL is built first because the header step takes it as input, and the user uuid is
        // passed to both steps.
        val endUrl = S3Api.buildObjectUrl(
            url,
            sdkContext.userDataAccessor.uuid,
        )
        val headers =
            S3Api.buildSignedObjectHeaders(
                sdkContext.s3TokenAccessor,
                endUrl,
                sdkContext.userDataAccessor.uuid,
            )
        return S3Api.requestObjectData(
            sdkContext.applicationContext,
            sdkContext.sharePreferenceAccessor,
            endUrl,
            headers,
        )
    }

    /**
     * ListObjectV2
     */
    override fun listObjects(
        prefix: String,
        continuationToken: String?,
    ): PP3CListObjectsV2Output? {
        if (sdkContext.s3TokenAccessor.accessKeyId == null ||
            sdkContext.s3TokenAccessor.secretAccessKey == null ||
            sdkContext.s3TokenAccessor.sessionToken == null
        ) {
            return null
        }
        // continuationToken may be null, as for a first page, and is passed to both URL and header
        // building.
        val endUrl = S3Api.buildListUrl(
            prefix,
            continuationToken,
        )
        val headers =
            S3Api.buildSignedListHeaders(
                prefix,
                sdkContext.s3TokenAccessor,
                endUrl,
                continuationToken,
            )

        // A null response ends the call with null, so parsing is never reached.
        val result = S3Api.requestRawData(
            sdkContext.applicationContext,
            sdkContext.sharePreferenceAccessor,
            endUrl,
            headers,
        )
            ?: return null
        return S3Api.parseListObjects(
            result,
        )
    }

    /**
     * getMultiObj（スレッドプールで並列取得）
     */
    override fun getMultiObj(
        s3Objs: ArrayList<PP3CS3Obj>,
        callback: (PP3CS3Obj, String?) -> Unit
    ) {
        // Three workers cap concurrency: with ten objects, at most three fetches run at once and
        // the rest wait in the queue.
        val threadPool = Executors.newFixedThreadPool(3)

        for (s3Obj in s3Objs) {
            threadPool.execute {
                try {
                    // A fetch that throws is called back with null, as a missing credential is;
                    // an exception thrown inside the callback is caught below.
                    val result = try { getObject(s3Obj.url) } catch (e: Exception) { null }
                    callback(
                        s3Obj,
                        result,
                    )
                } catch (e: Exception) {
                }
            }
        }
        // shutdown takes no new tasks but lets queued ones finish. awaitTermination then blocks up
        // to three minutes and returns even if callbacks are still pending. Callbacks run on pool
        // threads.
        threadPool.shutdown()
        threadPool.awaitTermination(
            3,
            TimeUnit.MINUTES,
        )
        // サブスレッド待ち合わせ
    }
}
