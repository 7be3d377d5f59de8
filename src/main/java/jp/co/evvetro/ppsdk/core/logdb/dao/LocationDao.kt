/*
 * Stores location samples in SQLite and reads them back, using helpers inherited from BaseDao,
 * with one DAO class per table. LocationDao writes a full PP3CLocationDBEntity into location_data
 * and stamps the row with a UTC creation string. It can read the newest rows back by that stamp,
 * delete rows by an id list, and count rows. LocationDataDao reads one text column of
 * location_data, newest first, as plain strings. TnLocationDao reads tn_location rows, rounds
 * their coordinates and accuracy, and maps them into the same entity type. Every query takes the
 * inherited select-all prefix and appends ORDER BY, LIMIT and the closing semicolon.
 */
package jp.co.evvetro.ppsdk.core.logdb.dao

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import kotlin.math.roundToLong

/**
 * 位置情報一時保存 DataAccessObject
 */
class LocationDao(db: SQLiteDatabase) : BaseDao(db, TABLE_NAME) {

    /**
     * Column names of location_data, shared by insert and queryLatest. Renaming one means changing
     * both paths. queryLatest checks only the accuracy and Wi-Fi columns with isNull before
     * reading.
     */
    companion object {
        private const val TABLE_NAME = "location_data"
        private const val COLUMN_NAME_CREATED = "created"
        private const val COLUMN_NAME_LAT = "lat"
        private const val COLUMN_NAME_LON = "lon"
        private const val COLUMN_NAME_HOR_AC = "hor_ac"
        private const val COLUMN_NAME_ALT = "alt"
        private const val COLUMN_NAME_ALT_AC = "alt_ac"
        private const val COLUMN_NAME_COURSE = "course"
        private const val COLUMN_NAME_COURSE_AC = "course_ac"
        private const val COLUMN_NAME_SPD = "spd"
        private const val COLUMN_NAME_SPD_AC = "spd_ac"
        private const val COLUMN_NAME_LOCATION_TIME = "location_time"
        private const val COLUMN_NAME_COARSE = "coarse"
        private const val COLUMN_NAME_FINE = "fine"
        private const val COLUMN_NAME_MOCK = "mock"
        private const val COLUMN_NAME_BSSID = "wifi_bssid"
        private const val COLUMN_NAME_LEVEL = "wifi_level"
        private const val COLUMN_NAME_SSID = "wifi_ssid"
        private const val COLUMN_NAME_WIFI_TIME = "wifi_time"
        private const val COLUMN_NAME_FREQUENCY = "wifi_frequency"
        private const val COLUMN_NAME_SUPPLICANT_STATE = "wifi_supplicant_state"
        private const val COLUMN_NAME_SOURCE = "source"
    }

    /**
     * 位置データ登録
     *
     * @param locationData 位置データ
     * @return 追加した行のID
     */
    fun insert(locationData: PP3CLocationDBEntity): Long {
        val values = ContentValues()
        // A new formatter is built on each call. The pattern is zero-padded, runs from largest
        // unit to smallest and is in UTC, so the string's lexical order matches time order, which
        // queryLatest's ORDER BY created relies on.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // created comes from the current clock, not from the entity, so it records when the row
        // was stored; the sample's own time goes into locationTime.
        val created = sdf.format(Date())
        values.put(COLUMN_NAME_CREATED, created)
        values.put(COLUMN_NAME_LAT, locationData.lat)
        values.put(COLUMN_NAME_LON, locationData.lon)
        values.put(COLUMN_NAME_HOR_AC, locationData.horAc)
        values.put(COLUMN_NAME_COURSE, locationData.course)
        values.put(COLUMN_NAME_ALT, locationData.alt)
        values.put(COLUMN_NAME_SPD, locationData.spd)
        values.put(COLUMN_NAME_LOCATION_TIME, locationData.locationTime)
        values.put(COLUMN_NAME_COARSE, locationData.coarse)
        values.put(COLUMN_NAME_FINE, locationData.fine)
        values.put(COLUMN_NAME_BSSID, locationData.bssid)
        values.put(COLUMN_NAME_LEVEL, locationData.level)
        values.put(COLUMN_NAME_SSID, locationData.ssid)
        values.put(COLUMN_NAME_WIFI_TIME, locationData.wifiTime)
        values.put(COLUMN_NAME_FREQUENCY, locationData.frequency)
        values.put(COLUMN_NAME_SUPPLICANT_STATE, locationData.supplicantState)
        values.put(COLUMN_NAME_SOURCE, locationData.source)
        values.put(COLUMN_NAME_COURSE_AC, locationData.courseAc)
        values.put(COLUMN_NAME_ALT_AC, locationData.altAc)
        values.put(COLUMN_NAME_SPD_AC, locationData.spdAc)
        values.put(COLUMN_NAME_MOCK, locationData.mock)
        // Hands the filled values to the inherited insertRow and returns its result unchanged.
        return insertRow(values)
    }

    /**
     * Range is suppressed because getColumnIndex can return -1 for an unknown column; every read
     * below assumes the column exists in location_data.
     */
    @SuppressLint("Range")
    fun queryLatest(limit: Int): ArrayList<PP3CLocationDBEntity>? {
        // For limit 20 the select-all prefix is followed by " ORDER BY created DESC LIMIT 20;",
        // giving the 20 most recently stored rows. SQLite treats a negative limit as no upper
        // bound.
        val sql = StringBuilder(buildSelectAllSql())
            .append(" ORDER BY ").append(COLUMN_NAME_CREATED).append(" ").append("DESC")
            .append(" LIMIT ").append(limit)
            .append(";")
        val list = ArrayList<PP3CLocationDBEntity>()
        // use closes the cursor when the block ends, even on the early return. If the query yields
        // no rows, moveToFirst is false, nothing is added and an empty list is returned.
        rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                // The row count fixes the number of passes. Each pass reads the current row into a
                // new entity and then advances the cursor at the end of the body.
                val rowCount = cursor.count
                if (rowCount == 0) {
                    return null
                }
                (0 until rowCount).forEach { _ ->
                    val locationData = PP3CLocationDBEntity()
                    locationData.id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID))
                    locationData.created = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CREATED))
                    locationData.source = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SOURCE))
                    locationData.lat = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LAT))
                    locationData.lon = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LON))
                    locationData.horAc = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_HOR_AC))
                    locationData.course = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_COURSE))
                    locationData.alt = cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_ALT))
                    locationData.spd = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_SPD))
                    locationData.locationTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_LOCATION_TIME))
                    // coarse, fine and mock are stored as integers; any value above zero reads as
                    // true and 0 reads as false.
                    locationData.coarse = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COARSE)) > 0
                    locationData.fine = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FINE)) > 0
                    locationData.mock = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MOCK)) > 0

                    // The accuracy and Wi-Fi columns may be NULL. Each is read only when a value
                    // is present; otherwise the entity keeps the value its constructor gave that
                    // field.
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_COURSE_AC))) {
                        locationData.courseAc = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_COURSE_AC))
                    }
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_ALT_AC))) {
                        locationData.altAc = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_ALT_AC))
                    }
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_SPD_AC))) {
                        locationData.spdAc = cursor.getFloat(cursor.getColumnIndex(COLUMN_NAME_SPD_AC))
                    }
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_BSSID))) locationData.bssid =
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BSSID))
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_LEVEL))) locationData.level =
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LEVEL))
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_SSID))) locationData.ssid =
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SSID))
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_WIFI_TIME))) locationData.wifiTime =
                        cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_WIFI_TIME))
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_FREQUENCY))) locationData.frequency =
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FREQUENCY))
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_SUPPLICANT_STATE)))
                        locationData.supplicantState =
                            cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SUPPLICANT_STATE))

                    list.add(locationData)

                    // moveToNext must stay after all the reads. Moving first would skip the first
                    // row and step past the end on the last pass.
                    cursor.moveToNext()
                }
            }
        }
        return list
    }

    /**
     * Builds " WHERE <id column> IN(" followed by the ids joined with ", " and a closing ")". For
     * ids [3, 7, 9] the tail is "IN(3, 7, 9);". The ids are Longs, so they go in as bare numbers
     * without quotes.
     */
    fun deleteByIds(idList: ArrayList<Long>) {
        val sql = StringBuilder(buildDeleteSql())
            .append(" WHERE ").append(COLUMN_NAME_ID).append(" IN").append("(")
        val ids = StringBuilder()
        for (locationId in idList) {
            if (ids.isNotEmpty()) {
                ids.append(", ")
            }
            ids.append(locationId)
        }
        sql.append(ids).append(")")
            .append(";")
        // The compiled statement runs once and is closed by use afterwards.
        getDatabase().compileStatement(sql.toString()).use { statement ->
            statement.execute()
        }
    }

    /**
     * Counts the rows returned by the unfiltered select-all query. For an empty table moveToFirst
     * is false, so 0 is returned.
     */
    fun count(): Int {
        val sql = StringBuilder(buildSelectAllSql())
            .append(";")
        return rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.count
            } else {
                0
            }
        }
    }

    /**
     * Reads the _loc_data column of location_data as raw strings, newest first by _created. It has
     * its own column constants, separate from those of the enclosing LocationDao.
     */
    class LocationDataDao(db: SQLiteDatabase) : BaseDao(db, TABLE_NAME) {

        companion object {
            private const val TABLE_NAME = "location_data"
            private const val COLUMN_NAME_LOCATION_DATA = "_loc_data"
            private const val COLUMN_NAME_CREATED = "_created"
        }

        @SuppressLint("Range")
        fun queryLocData(limit: Int): ArrayList<String> {
            val sql = StringBuilder(buildSelectAllSql())
                .append(" ORDER BY ").append(COLUMN_NAME_CREATED).append(" ").append("DESC")
                .append(" LIMIT ").append(limit)
                .append(";")
            // Each row adds its _loc_data string. An empty result leaves this list empty, and the
            // list is returned rather than null.
            val list = ArrayList<String>()
            rawQuery(sql.toString()).use { cursor ->
                if (cursor.moveToFirst()) {
                    val rowCount = cursor.count
                    (0 until rowCount).forEach { _ ->
                        val locationData = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCATION_DATA))
                        list.add(locationData)
                        cursor.moveToNext()
                    }
                }
            }
            return list
        }
    }

    /**
     * Reads tn_location rows newest first by created and turns each one into a
     * PP3CLocationDBEntity. Only source, lat, lon, horAc and locationTime are filled.
     */
    class TnLocationDao(db: SQLiteDatabase) : BaseDao(db, TABLE_NAME) {

        companion object {
            private const val TABLE_NAME = "tn_location"
            private const val COLUMN_NAME_LATITUDE = "latitude"
            private const val COLUMN_NAME_LONGITUDE = "longitude"
            private const val COLUMN_NAME_ACCURACY = "accuracy"
            private const val COLUMN_NAME_CREATED = "created"
        }

        @SuppressLint("Range")
        fun queryRecent(limit: Int): ArrayList<PP3CLocationDBEntity> {
            val sql = StringBuilder(buildSelectAllSql())
                .append(" ORDER BY ").append(COLUMN_NAME_CREATED).append(" ").append("DESC")
                .append(" LIMIT ").append(limit)
                .append(";")
            val list = ArrayList<PP3CLocationDBEntity>()
            rawQuery(sql.toString()).use { cursor ->
                if (cursor.moveToFirst()) {
                    val rowCount = cursor.count
                    if (rowCount == 0) {
                        return list
                    }
                    (0 until rowCount).forEach { _ ->
                        val locationData = PP3CLocationDBEntity()
                        // Every entity read from this table gets the fixed source value "vl".
                        locationData.source = "vl"
                        val roundDigit = 10000000 //10^7 小数点を丸めるため7桁余裕を持つ
                        // Rounds to 7 decimal places. For example, 35.123456789 × 10^7 =
                        // 351234567.89; roundToLong gives 351234568, and dividing back gives
                        // 35.1234568. lon below is rounded the same way.
                        locationData.lat = (cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LATITUDE)) * roundDigit).roundToLong().toDouble() / roundDigit
                        locationData.lon = (cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_LONGITUDE)) * roundDigit).roundToLong().toDouble() / roundDigit
                        // Accuracy is rounded to 2 decimal places in Float. For example, 12.3456 ×
                        // 100 = 1234.56, which rounds to 1235, and dividing by 100f gives 12.35.
                        locationData.horAc = (cursor.getDouble(cursor.getColumnIndex(COLUMN_NAME_ACCURACY)).toFloat() * 100f).roundToLong() / 100f
                        // locationTime is read from the created column as a Long, so in this table
                        // created holds a number rather than the formatted string the enclosing
                        // class writes.
                        locationData.locationTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_CREATED))
                        list.add(locationData)
                        cursor.moveToNext()
                    }
                }
            }
            return list
        }
    }
}
