/*
 * Opens three location databases: the current one, whose schema this helper creates, upgrades and
 * resets on downgrade, and two older files that nested helpers open as they are, with empty schema
 * callbacks. Callers go through the synchronized factory, which returns null instead of a helper
 * when an older file is absent or the current file's directory cannot be made. The current schema
 * is one location_data table indexed on created.
 */
package jp.co.evvetro.ppsdk.core.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import jp.co.evvetro.ppsdk.core.consts.PP3CConst

internal class LocationDbHelper private constructor(context: Context) : BaseSqliteHelper(context, PP3CConst.DATABASE_NAME_LOCATION, PP3CConst.LOCATION_DATABASE_VERSION) {
    /**
     * Version 3 with no-op callbacks, so opening an existing file at that version changes nothing
     * in its schema.
     */
    class LegacyLocationDbHelper internal constructor(context: Context) : BaseSqliteHelper(context, PP3CConst.DATABASE_NAME_PP2_LOCATION, 3) {
        override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
            // nothing
        }

        override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // nothing
        }
    }

    class PpLoggerLocationDbHelper internal constructor(context: Context) : BaseSqliteHelper(context, PP3CConst.DATABASE_NAME_PP2_VL_AREA, 3) {
        override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
            // nothing
        }

        override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // nothing
        }
    }

    /**
     * Each opener is synchronized on the companion, so concurrent callers do not race the file
     * checks or directory creation.
     */
    companion object LocationDbHelperFactory {
        @Synchronized
        fun openLegacy(context: Context): LegacyLocationDbHelper? {
            val fullPath = context.filesDir.toString() + PP3CConst.DATABASE_NAME_PP2_LOCATION

            val file = File(fullPath)

            // Null when no regular file is at the path, so callers can skip the older data instead
            // of opening an empty database.
            return if (file.exists() && file.isFile) {
                LegacyLocationDbHelper(context)
            } else {
                null
            }
        }

        @Synchronized
        fun openPpLogger(context: Context): PpLoggerLocationDbHelper? {
            val fullPath = context.filesDir.toString() + PP3CConst.DATABASE_NAME_PP2_VL_AREA

            val file = File(fullPath)

            return if (file.exists() && file.isFile) {
                PpLoggerLocationDbHelper(context)
            } else {
                null
            }
        }

        @Synchronized
        fun openCurrent(context: Context): LocationDbHelper? {
            val created = SqlUtils.ensureParentDirectory(context, PP3CConst.DATABASE_NAME_LOCATION)

            // Null when the parent directory neither existed nor could be created.
            return if (created) {
                LocationDbHelper(context)
            } else {
                null
            }
        }
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // location_data
        val createLocationSql = StringBuilder()

        // The columns that onUpgrade adds are already included here, so a fresh table matches an
        // upgraded one apart from column order.
        createLocationSql.append("CREATE TABLE location_data ( ").append(SqlUtils.idColumnDefinition()).append("created TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, hor_ac REAL NOT NULL, course REAL NOT NULL, course_ac REAL, alt REAL NOT NULL, alt_ac REAL, spd REAL NOT NULL, spd_ac REAL, location_time TEXT NOT NULL, coarse INTEGER, fine INTEGER, mock INTEGER NOT NULL DEFAULT '0', wifi_bssid TEXT, wifi_level INTEGER, wifi_ssid TEXT, wifi_time TEXT, wifi_frequency INTEGER, wifi_supplicant_state TEXT, source TEXT NOT NULL ); ")

        sqLiteDatabase.execSQL(createLocationSql.toString())

        // created
        val createdSql = StringBuilder()

        createdSql.append("create index createdindex on ").append("location_data").append(" ( ").append("created").append(" ); ")

        sqLiteDatabase.execSQL(createdSql.toString())
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Versions are checked in steps rather than matched exactly. Going from 1 to 3 runs this
        // block, which adds source, coarse and fine, and then the next block, which adds the
        // remaining four columns. Going from 2 to 3 runs only the next block.
        if (oldVersion == 1 && newVersion >= 2) {
            // source
            val sourceSql = StringBuilder()

            // SQLite accepts adding a NOT NULL column only with a non-null default, which also
            // fills existing rows with location.
            sourceSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("source").append(" TEXT NOT NULL").append(" DEFAULT 'location';")

            sqLiteDatabase.execSQL(sourceSql.toString())

            // coarse
            val coarseSql = StringBuilder()

            coarseSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("coarse").append(" INTEGER").append(" DEFAULT '1';")

            sqLiteDatabase.execSQL(coarseSql.toString())

            // fine
            val fineSql = StringBuilder()

            fineSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("fine").append(" INTEGER").append(" DEFAULT '1';")

            sqLiteDatabase.execSQL(fineSql.toString())
        }

        if (oldVersion <= 2 && newVersion >= 3) {
            val courseAcSql = StringBuilder()

            courseAcSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("course_ac").append(" REAL;")

            sqLiteDatabase.execSQL(courseAcSql.toString())

            val altAcSql = StringBuilder()

            altAcSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("alt_ac").append(" REAL;")

            sqLiteDatabase.execSQL(altAcSql.toString())

            val spdAcSql = StringBuilder()

            spdAcSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("spd_ac").append(" REAL;")

            sqLiteDatabase.execSQL(spdAcSql.toString())

            val mockSql = StringBuilder()

            // Existing rows get mock 0 from the default, as the NOT NULL constraint requires.
            mockSql.append("ALTER TABLE ").append("location_data").append(" ADD COLUMN ").append("mock").append(" INTEGER NOT NULL").append(" DEFAULT '0';")

            sqLiteDatabase.execSQL(mockSql.toString())
        }
    }

    /**
     * Any downgrade discards all stored locations. Dropping the table also drops its createdindex,
     * so onCreate can recreate both without a name clash.
     */
    override fun onDowngrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // location_data
        val dropLocationSql = StringBuilder()

        dropLocationSql.append("DROP TABLE IF EXISTS ").append("location_data")

        sqLiteDatabase.execSQL(dropLocationSql.toString())

        onCreate(sqLiteDatabase)
    }
}
