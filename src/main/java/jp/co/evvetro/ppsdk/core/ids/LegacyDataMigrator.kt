/*
 * Moves data left by an older SDK generation into the current storage layout, but only while a
 * legacy version key is still present. migrate() reads the legacy preference files, an optional
 * text file on external storage, a JSON location history and a log database. It writes the
 * converted values into new preference files and a serialized segment file, then deletes the
 * legacy files and directories. While converting location records, toLocationEntity fills the
 * wifiCache that getWifiBatches later reads, and migrate stores the converted list that
 * getLocations returns. Both getters give empty results until that work has run on the same
 * instance.
 */
package jp.co.evvetro.ppsdk.core.ids

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.logdb.LogDbReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.ObjectOutputStream
import kotlin.math.roundToLong

class LegacyDataMigrator(private val context: Context) {

    /**
     * Starts empty and is replaced as a whole near the end of migrate's legacy block, not appended
     * to.
     */
    private var locations: ArrayList<PP3CLocationDBEntity> = ArrayList()
    /**
     * Keyed by "bssid_time" so the same access point reported at the same time in several records
     * is stored once, keeping the first JSON object seen; nothing in this class clears it.
     */
    private var wifiCache = HashMap<String, JSONObject>()

    /**
     * Opens a preference file in private mode; every read and write in migrate goes through here.
     */
    @Suppress("SameParameterValue")
    fun getPreferences(name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Everything except the final version stamp runs only when "jp.evvetro.ppsdkversion" exists in
     * pp_common_data. That key is removed first with a synchronous commit, so a later call skips
     * the block even if a step below throws.
     */
    fun migrate() {
        val p2pCommonRequiredDataPref: SharedPreferences = getPreferences("pp_common_data")
        val iDSdkVersion = p2pCommonRequiredDataPref.getString("jp.evvetro.ppsdkversion", null)
        if (iDSdkVersion != null) {
            getPreferences("pp_common_data").edit().remove("jp.evvetro.ppsdkversion").commit()

            val strUuidOld = getPreferences("tccm.cfg").getString("uuid", null)
            var scrambledUdid: String? = null
            if (strUuidOld != null) {
                try {
                    // 先頭の16進数字を7戻して復元する
                    val pre = strUuidOld.substring(0, 1)
                    // Worked example: a leading "a" is 10, minus 7 gives 3, so "a…" becomes "3…";
                    // a leading "2" gives -5, and masking with 0x0f yields 0xb, so "b…". A non-hex
                    // first character or an empty string throws, and the catches leave
                    // scrambledUdid null.
                    val next = (0x0f and (pre.toInt(16) - 0x07)).toString(16)
                    scrambledUdid = "$next${strUuidOld.substring(1)}"
                } catch (e: NumberFormatException) {
                } catch (e: IndexOutOfBoundsException) {
                }
            }

            var scrambledUdidOld: String? = null
            // The external text file is read only when both storage permissions are granted and
            // external storage is emulated; otherwise scrambledUdidOld stays null.
            if (context.packageManager.checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, context.packageName
                ) == PackageManager.PERMISSION_GRANTED
                && context.packageManager.checkPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE, context.packageName
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                val dirOld: String? = if (Environment.isExternalStorageEmulated()) {
                    "${Environment.getExternalStorageDirectory().path}/EvveTro/"
                } else {
                    null
                }
                if (!TextUtils.isEmpty(dirOld)) {
                    val filename: String = "${context.packageName}_ppsdk.txt"

                    var lineList: ArrayList<String>? = null
                    // Same monitor as the @Synchronized deleteFile, so this read cannot interleave
                    // with a delete made through this instance.
                    synchronized(this) {
                        if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(dirOld)) {
                            val file = File("$dirOld${filename}")
                            if (file.exists() && file.isFile) {
                                val inputStreamReader: InputStreamReader
                                val bufferedReader: BufferedReader

                                try {
                                    // Any failure while reading discards the partial list by
                                    // setting lineList to null, so a half-read file is treated as
                                    // absent.
                                    lineList = ArrayList()
                                    val fileInputStream = FileInputStream(file)
                                    inputStreamReader = InputStreamReader(fileInputStream, Charsets.UTF_8)
                                    bufferedReader = BufferedReader(inputStreamReader)
                                    // useLines closes the reader after the sequence is consumed.
                                    bufferedReader.useLines {
                                        it.forEach { line -> lineList?.add(line) }
                                    }
                                } catch (e: Exception) {
                                    lineList = null
                                }
                            }
                        }
                    }
                    // Only the first line is used, and only if it is non-empty; the remaining
                    // lines are ignored.
                    if (lineList != null && (lineList as ArrayList<String>).isNotEmpty()) {
                        if (!TextUtils.isEmpty((lineList as ArrayList<String>)[0])) {
                            scrambledUdidOld = (lineList as ArrayList<String>)[0]
                        }
                    }
                }
            }

            // The preference UUID takes precedence. The external-file value is kept as old_uuid
            // only when it differs, and becomes uuid only when no preference UUID was recovered.
            // If neither exists, nothing is written and the external file is left in place.
            if (scrambledUdid != null) {
                getPreferences("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("uuid", scrambledUdid).apply()
                if (scrambledUdidOld != null) {
                    if (scrambledUdid != scrambledUdidOld) {
                        getPreferences("jp.evvetro.ppsdk3.pp3c_user_data").edit()
                            .putString("old_uuid", scrambledUdidOld)
                            .apply()
                    }
                }
                getPreferences("tccm.cfg").edit().remove("uuid").commit()
                deleteExternalLogFile()
            } else if (scrambledUdidOld != null) {
                getPreferences("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("uuid", scrambledUdidOld)
                    .apply()
                deleteExternalLogFile()
            }

            // Every segment value is cast to String; a non-string value throws ClassCastException
            // out of migrate, after the version key was already removed.
            val map = HashMap<String, String>()
            val allEntries = getPreferences("pp_user_segments").all
            for ((key, value) in allEntries) {
                map[key] = value as String
            }

            val newFile = File(context.filesDir.toString() + "/ppsdk3/")
            val file = File(newFile, "userdata_segment.data")
            var isFoldersOk: Boolean = true
            if (!newFile.exists()) {
                isFoldersOk = newFile.mkdirs()
            }
            // Worked cases: if the folder exists and the file is missing, the result of
            // createNewFile decides. If the file already exists, isFoldersOk (true) is used, so
            // the old file is overwritten. If mkdirs fails, the write is skipped.
            val isCreated: Boolean = if (!file.exists() && isFoldersOk)
                file.createNewFile()
            else
                isFoldersOk
            if (isCreated) {
                // The whole map is written with Java serialization, so the reader must deserialize
                // it as a HashMap of strings.
                val objectOutputStream = ObjectOutputStream(FileOutputStream(file))
                objectOutputStream.writeObject(map)
                objectOutputStream.flush()
                objectOutputStream.close()
            }
            // Cleared whether or not the segment file was written.
            getPreferences("pp_user_segments").edit().clear().commit()
            // The custom id is carried over as log_link_id when present; the legacy key is removed
            // in either case.
            val customId = getPreferences(
                "pp_settings_data").getString("PP_CUSTOM_ID", null)
            if (customId != null) {
                getPreferences("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("log_link_id", customId)
                    .apply()
            }
            getPreferences("pp_settings_data").edit().remove("PP_CUSTOM_ID")
                .commit()
            // The app value becomes push_member_id, with the same present-then-remove pattern as
            // the custom id.
            val appValue = getPreferences(
                "pp_settings_data").getString("PP_APP_VALUE", null)
            if (appValue != null) {
                getPreferences("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("push_member_id", appValue)
                    .apply()
            }
            getPreferences("pp_settings_data").edit().remove("PP_APP_VALUE").commit()

            // Each permission flag is copied only when the key exists, so getBoolean's default is
            // never the migrated value. The legacy key is removed only in that branch. The same
            // pattern repeats for notification, geoarea, beacon and Wi-Fi.
            if (getPreferences("pp_permission_data").contains("pp_start_permissions_ppsdk_flag")) {
                val value =
                    getPreferences("pp_permission_data").getBoolean("pp_start_permissions_ppsdk_flag", false)
                getPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference").edit()
                    .putBoolean(
                        "isSdkStart", value
                    ).apply()
                getPreferences("pp_permission_data").edit()
                    .remove("pp_start_permissions_ppsdk_flag").commit()
            }

            if (getPreferences("pp_settings_data").contains("PP_ACTIVE_NOTIFICATION")) {
                val value =
                    getPreferences("pp_settings_data").getBoolean("PP_ACTIVE_NOTIFICATION", true)
                getPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference").edit()
                    .putBoolean(
                        "isNoticeStart", value
                    ).apply()
                getPreferences("pp_settings_data").edit()
                    .remove("PP_ACTIVE_NOTIFICATION").commit()
            }

            if (getPreferences("pp_permission_data").contains("pp_start_permissions_geoarea_flag")) {
                val isStartGeoarea = getPreferences(
                    "pp_permission_data").getBoolean("pp_start_permissions_geoarea_flag", false)
                getPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference").edit()
                    .putBoolean(
                        "isGeoStart", isStartGeoarea
                    ).apply()
                getPreferences("pp_permission_data").edit()
                    .remove("pp_start_permissions_geoarea_flag").commit()
            }

            if (getPreferences("pp_permission_data").contains("pp_start_permissions_beacon_flag")) {
                val isStartBeacon = getPreferences(
                    "pp_permission_data").getBoolean("pp_start_permissions_beacon_flag", false)
                getPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference").edit()
                    .putBoolean(
                        "isBeaconStart", isStartBeacon
                    ).apply()
                getPreferences("pp_permission_data").edit()
                    .remove("pp_start_permissions_beacon_flag").commit()
            }

            if (getPreferences("pp_permission_data").contains("pp_start_permissions_wifi_flag")) {
                val isStartWifi =
                    getPreferences("pp_permission_data").getBoolean("pp_start_permissions_wifi_flag", false)
                getPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference").edit()
                    .putBoolean(
                        "isWifiStart", isStartWifi
                    ).apply()
                getPreferences("pp_permission_data").edit()
                    .remove("pp_start_permissions_wifi_flag").commit()
            }

            // This local list shadows the field until it is assigned to it after both legacy
            // sources and the logger locations are collected.
            val locations = ArrayList<PP3CLocationDBEntity>()
            try {
                if (getPreferences("pp_logs_data").contains("detail_to_be_location_history_key")) {
                    val detail = getPreferences(
                        "pp_logs_data"
                    ).getString("detail_to_be_location_history_key", null)
                    if (detail != null) {
                        val ja = JSONArray(detail)
                        val length = ja.length()
                        var i: Int = 0
                        // Walks from the newest end: for length 3, i = 0, 1, 2 reads indices 2, 1,
                        // 0. For length 12000 the loop stops at i = 10000, keeping indices 11999
                        // down to 2000. Non-object entries are skipped.
                        while (i < length && 10000 != i) {
                            val jo = ja.optJSONObject((ja.length() - 1) - i)
                            if (jo != null) {
                                val entity = toLocationEntity(jo)
                                locations.add(entity)
                            }
                            i++
                        }
                    }
                    // Reached only if parsing succeeded; a JSONException jumps to the catch below,
                    // leaving the key in place and skipping the log database step.
                    getPreferences("pp_logs_data").edit().remove("detail_to_be_location_history_key")
                        .commit()
                }
                // Each log string is parsed as a JSON array and only its first object becomes an
                // entity; unparsable strings are skipped individually.
                val logs = LogDbReader(context).stringList
                for (log in logs) {
                    // A malformed entry is skipped, so the entries after it are still migrated.
                    val ja = try { JSONArray(log) } catch (e: JSONException) { continue }
                    val jo = ja.optJSONObject(0)
                    if (jo != null) {
                        val entity = toLocationEntity(jo)
                        locations.add(entity)
                    }
                }
                deleteFile(
                    "location.ppdb",
                    "${context.applicationInfo.dataDir}/files/ppsdk2/db/"
                )
            } catch (e: Exception) {
                // ignored
            }
            // Outside the try block, so a failure here propagates out of migrate; these entries
            // are appended after the converted legacy ones.
            val loggerLocations = LogDbReader(context).locationList
            if (loggerLocations.size > 0) {
                locations.addAll(loggerLocations)
            }
            this.locations = locations

            val loggerDir = "${context.applicationInfo.dataDir}/files/db/profilepassportlogger"
            // Deletes the logger directory tree under the same monitor as the other file
            // operations.
            synchronized(this) {
                if (!TextUtils.isEmpty(loggerDir)) {
                    val file = File(loggerDir)
                    if (file.exists()) {
                        file.deleteRecursively()
                    }
                }
            }

            val ppsdk2Dir = "${context.applicationInfo.dataDir}/files/ppsdk2"
            synchronized(this) {
                if (!TextUtils.isEmpty(ppsdk2Dir)) {
                    val file = File(ppsdk2Dir)
                    if (file.exists()) {
                        file.deleteRecursively()
                    }
                }
            }

            // Deletes the legacy preference XML files directly, including pp_common_data.xml and
            // tccm.cfg.xml, whose keys were removed above with commit.
            val sharedPrefsDir = "${context.applicationInfo.dataDir}/shared_prefs/"
            for (fileName in legacyFileNames) {
                deleteFile(fileName, sharedPrefsDir)
            }
        }

        // Written on every call, whether or not the legacy block ran; apply writes asynchronously.
        getPreferences("jp.evvetro.ppsdk.pp3_ver").edit()
            .putString("jp.evvetro.ppsdk3version", "3.5.2")
            .apply()
    }

    /**
     * The path is plain concatenation, so dir must end with a separator. Returns false when either
     * argument is empty or the file does not exist; otherwise it returns File.delete's result.
     */
    @Suppress("SameParameterValue")
    @Synchronized
    fun deleteFile(filename: String, dir: String): Boolean {
        if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(dir)) {
            val file = File("${dir}${filename}")
            if (file.exists()) {
                return file.delete()
            }
        }
        return false
    }

    /**
     * Rounds lat and lon to 7 decimals, alt to 2 decimals as doubles, and horAc, spd and course to
     * 2 decimals as floats. Example: lat 35.123456789 × 10^7 rounds to 351234568, giving
     * 35.1234568. Missing keys become 0. The source time is in seconds and is scaled to
     * milliseconds, so 5 becomes 5000.
     */
    fun toLocationEntity(jo: JSONObject): PP3CLocationDBEntity {
        val entity = PP3CLocationDBEntity()
        entity.lat =
            (jo.optDouble("lat", 0.0) * 10000000).roundToLong().toDouble() / 10000000
        entity.lon =
            (jo.optDouble("lon", 0.0) * 10000000).roundToLong().toDouble() / 10000000
        entity.horAc =
            (jo.optDouble("hor_ac", 0.0).toFloat() * 100.toFloat()).roundToLong()
                .toFloat() / 100.toFloat()
        entity.spd =
            (jo.optDouble("spd", 0.0).toFloat() * 100.toFloat()).roundToLong()
                .toFloat() / 100.toFloat()
        entity.alt = (jo.optDouble("alt", 0.0) * 100).roundToLong().toDouble() / 100
        entity.course =
            (jo.optDouble("course", 0.0).toFloat() * 100.toFloat()).roundToLong()
                .toFloat() / 100.toFloat()
        entity.locationTime = jo.optLong("time", 0) * 1000
        entity.source = "location"
        // Without connected_wifi the Wi-Fi fields keep the entity's defaults; with it, missing
        // string fields come back as "" and missing numbers as 0.
        val joConnectedWifi = jo.optJSONObject("connected_wifi")
        if (joConnectedWifi != null) {
            entity.bssid = joConnectedWifi.optString("bssid")
            entity.ssid = joConnectedWifi.optString("ssid")
            entity.level = joConnectedWifi.optInt("level")
            entity.wifiTime = joConnectedWifi.optLong("time")
            entity.frequency = joConnectedWifi.optInt("frequency")
            entity.supplicantState = joConnectedWifi.optString("supplicant_state")
        }
        // Besides building the entity, this fills the shared wifiCache; getJSONObject throws
        // JSONException if an element is not an object.
        val wifiList = jo.optJSONArray("wifi")
        if (wifiList != null) {
            val wifiLength = wifiList.length()
            for (j in 0 until wifiLength) {
                val wifiJson = wifiList.getJSONObject(j)
                val bssid = wifiJson.optString("bssid")
                val wifiTime = wifiJson.optLong("time")
                val key = bssid + "_" + wifiTime
                if (!wifiCache.containsKey(key)) {
                    wifiCache[key] = wifiJson
                }
            }
        }
        return entity
    }

    /**
     * Applies the same permission and emulated-storage checks as the read in migrate, so it
     * targets the same file.
     */
    fun deleteExternalLogFile() {
        if (context.packageManager.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, context.packageName
            ) == PackageManager.PERMISSION_GRANTED
            && context.packageManager.checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE, context.packageName
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val dirOld: String? = if (Environment.isExternalStorageEmulated()) {
                "${Environment.getExternalStorageDirectory().path}/EvveTro/"
            } else {
                null
            }
            if (TextUtils.isEmpty(dirOld)) {
                return
            }
            val filename = "${context.packageName}_ppsdk.txt"

            // The non-null assertion holds because isEmpty returned false for dirOld.
            deleteFile(filename, dirOld!!)
        }
    }

    /**
     * Returns the field itself, not a copy; it is empty until migrate's legacy block has run.
     */
    fun getLocations(): ArrayList<PP3CLocationDBEntity> {
        return locations
    }

    /**
     * Groups cached Wi-Fi objects into arrays of at most 10, in HashMap iteration order. Example:
     * 23 entries give batches of 10, 10 and 3; an empty cache gives an empty list.
     */
    fun getWifiBatches(): ArrayList<JSONArray> {
        val ret = ArrayList<JSONArray>()
        var wifiArray = JSONArray()
        for ((k, v) in wifiCache) {
            wifiArray.put(v)
            // A full batch is stored and a fresh array started; the trailing partial batch is
            // added after the loop.
            if (10 == wifiArray.length()) {
                ret.add(wifiArray)
                wifiArray = JSONArray()
            }
        }
        if (wifiArray.length() > 0) {
            ret.add(wifiArray)
        }
        return ret
    }

    companion object {
        /**
         * File names in shared_prefs, with the .xml suffix, that migrate deletes at the end of the
         * legacy block.
         */
        private val legacyFileNames: MutableList<String> = mutableListOf(
            "logger_debug.xml",
            "pp_app_config.xml",
            "pp_batch_pref.xml",
            "pp_common_data.xml",
            "pp_geo_data.xml",
            "pp_logs_data.xml",
            "pp_permission_data.xml",
            "pp_schedule.xml",
            "pp_settings_data.xml",
            "pp_user_segments.xml",
            "tccm.cfg.xml",
            "tccm_logs.cfg.xml"
        )
    }
}
