/*
 * Keeps the remote config JSON, its s3key and its update time in a named shared-preferences store,
 * and answers typed lookups on the config by dot-separated path. All three values are loaded once
 * at construction. updateRemoteConfig replaces them in memory and in storage together, while
 * getValue reads only the in-memory copy.
 */
package jp.co.evvetro.ppsdk.core.storage

import android.content.Context

import jp.co.evvetro.ppsdk.core.interfaces.PP3CJsonValue
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF

import org.json.JSONException
import org.json.JSONObject

class SharedRemoteConfigAccessor(context: Context) : PP3CRemoteConfigAccessorIF {

    private val prefs = SharedPrefsAccessor(context, "jp.evvetro.ppsdk3.pp3c_remote_config")

    override var s3key: String? = prefs.getString("s3key", null)
    override var updateTime: Long = prefs.getLong("update_time", 0L)

    /**
     * Stored text that fails to parse leaves this null, and getValue then returns the default for
     * every path.
     */
    private var remoteConfigJson: JSONObject? =
        prefs.getString("remote_config", null)?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }

    companion object {
        /**
         * Returns key presence, JSON-null flag and value. A value whose runtime type does not
         * match c is reported as absent, so 1.5 requested as Int gives (false, false, null), while
         * a JSON null gives (true, true, null).
         */
        private fun getJsonValue(obj: JSONObject, key: String, c: Class<*>): PP3CJsonValue<Any?> {
            val isKeyExist = obj.has(key)
            if (!isKeyExist) return PP3CJsonValue(false, false, null)

            val isNull = obj.isNull(key)
            if (isNull) return PP3CJsonValue(true, true, null)

            return try {
                val value = obj.get(key)
                when (c) {
                    Boolean::class.javaPrimitiveType ->
                        if (value is Boolean) PP3CJsonValue(isKeyExist, isNull, value)
                        else PP3CJsonValue(false, false, null)
                    Int::class.javaPrimitiveType ->
                        if (value is Int) PP3CJsonValue(isKeyExist, isNull, value)
                        else PP3CJsonValue(false, false, null)
                    Double::class.javaPrimitiveType ->
                        if (value is Double) PP3CJsonValue(isKeyExist, isNull, value)
                        else PP3CJsonValue(false, false, null)
                    String::class.java ->
                        if (value is String) PP3CJsonValue(isKeyExist, isNull, value)
                        else PP3CJsonValue(false, false, null)
                    JSONObject::class.java ->
                        if (value is JSONObject) PP3CJsonValue(isKeyExist, isNull, value)
                        else PP3CJsonValue(false, false, null)
                    else -> {
                        PP3CJsonValue(
                            false,
                            false,
                            null
                        )
                    }
                }
            } catch (e: JSONException) {
                PP3CJsonValue(
                    false,
                    false,
                    null
                )
            }
        }
    }

    /**
     * Every path segment but the last must hold a JSONObject; for "a.b.stop" on
     * {"a":{"b":{"stop":true}}} read as Boolean the result is true, while a missing segment, a
     * JSON null or a wrong type anywhere yields defaultValue.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getValue(jsonpath: String, kclass: Class<T>, defaultValue: T): T {
        if (remoteConfigJson == null) return defaultValue
        // walk the dot-separated path; the last key is read as the requested type
        jsonpath.splitToSequence(".").foldIndexed(remoteConfigJson as Any?) { i, acc, s ->
            if (i < jsonpath.split(".").count() - 1) {
                val v = getJsonValue(acc as JSONObject, s, JSONObject::class.java)
                if (v.isKeyExist && !v.isNull && v.value != null) {
                    v.value
                } else {
                    return defaultValue
                }
            } else {
                // A matching value is returned through an unchecked cast; an absent, null or
                // mismatched last key falls back to defaultValue.
                return (getJsonValue(acc as JSONObject, s, kclass).value as T?) ?: defaultValue
            }
        }
        return defaultValue
    }

    override fun updateRemoteConfig(s3key: String, updateTime: Long, appconfig: String) {
        try {
            // If the JSON does not parse, nothing changes: the previous config, key and time are
            // kept.
            this.remoteConfigJson = JSONObject(appconfig)
        } catch (e: JSONException) {
            e.printStackTrace()

            return
        }
        // Fields change only after a successful parse, then all three are written to storage; the
        // config is stored as the re-serialized JSON, not the original text.
        this.s3key = s3key
        this.updateTime = updateTime

        prefs.putString("s3key", s3key)
        prefs.putString("remote_config", remoteConfigJson.toString())
        prefs.putLong("update_time", updateTime)
    }
}
