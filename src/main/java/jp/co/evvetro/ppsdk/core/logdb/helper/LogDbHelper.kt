/*
 * Stores log records in a single log_data table, indexed on immediate and created, in its own
 * database file. Instances come only from the synchronized open, which returns null if the file's
 * directory cannot be made.
 */
package jp.co.evvetro.ppsdk.core.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.core.consts.PP3CConst

internal class LogDbHelper private constructor(context: Context) : BaseSqliteHelper(context, PP3CConst.DATABASE_NAME_LOG, PP3CConst.LOG_DATABASE_VERSION) {

    companion object LogDbHelperFactory {
        @Synchronized
        fun open(context: Context): LogDbHelper? {
            val created = SqlUtils.ensureParentDirectory(context, PP3CConst.DATABASE_NAME_LOG)

            return if (created) {
                LogDbHelper(context)
            } else {
                null
            }
        }
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // log_data
        val createLogSql = StringBuilder()

        // Every column is NOT NULL, so inserts must supply all four values besides _id.
        createLogSql.append("CREATE TABLE log_data ( ").append(SqlUtils.idColumnDefinition()).append("log_type TEXT NOT NULL, log TEXT NOT NULL, immediate TEXT NOT NULL, created TEXT NOT NULL ); ")

        sqLiteDatabase.execSQL(createLogSql.toString())

        // immediate
        val immediateSql = StringBuilder()

        immediateSql.append("create index immediateindex on ").append("log_data").append(" ( ").append("immediate").append(" ); ")

        sqLiteDatabase.execSQL(immediateSql.toString())

        // created
        val createdSql = StringBuilder()

        createdSql.append("create index createdindex on ").append("log_data").append(" ( ").append("created").append(" ); ")

        sqLiteDatabase.execSQL(createdSql.toString())
    }

    /**
     * A higher version changes nothing in the existing table.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // nothing
    }

    /**
     * A downgrade deletes every stored log. The table drop removes both indexes too, so onCreate
     * runs without a name clash.
     */
    override fun onDowngrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // log_data
        val dropLogSql = StringBuilder()

        dropLogSql.append("DROP TABLE IF EXISTS ").append("log_data")

        sqLiteDatabase.execSQL(dropLogSql.toString())

        onCreate(sqLiteDatabase)
    }

}
