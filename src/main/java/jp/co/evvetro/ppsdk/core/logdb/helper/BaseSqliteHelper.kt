/*
 * Base for the SQLite helpers below: a database path is the app's files directory string with the
 * name appended directly, with no separator added. The companion supplies the shared `_id` key
 * clause and creates the parent directory.
 */
package jp.co.evvetro.ppsdk.core.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal abstract class BaseSqliteHelper(context: Context, dbName: String, version: Int) : SQLiteOpenHelper(context, context.filesDir.toString() + dbName, null, version) {

    companion object SqlUtils {
        internal fun idColumnDefinition(): String {
            val sb = StringBuilder()
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            return sb.toString()
        }

        /**
         * dbNameの親ディレクトリを作成する
         */
        internal fun ensureParentDirectory(context: Context, dbName: String): Boolean {
            val fullPath = context.filesDir.toString() + dbName

            val file = File(fullPath).parentFile!!

            // Returns true when the directory already exists; otherwise returns the result of
            // mkdirs, which is false if it could not be created.
            if (!file.exists()) {
                return file.mkdirs()
            }

            return true
        }
    }

}
