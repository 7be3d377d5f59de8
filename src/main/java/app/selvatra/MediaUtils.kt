/*
 * Groups static helpers for user feedback and media housekeeping: toasts, snackbars on the
 * activity's content view, keeping the screen awake, and scanning or deleting image files through
 * the media store. The public toast methods funnel into private helpers that quietly return when
 * the context or activity is null. The run variants post the toast through runOnUiThread first, so
 * they can be called from worker threads. No state is held; the abstract class only carries its
 * companion.
 */
package app.selvatra

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

abstract class MediaUtils {

    companion object {

        /**
         * Shows toast message with given resource id.
         *
         * @param context
         * @param resourceId
         */
        @JvmStatic
        fun showResourceToast(context: Context?, resourceId: Int) {
            showToastResource(context, resourceId)
        }

        /**
         * A null context makes this a no-op.
         */
        @JvmStatic
        fun showTextToast(context: Context?, text: String?) {
            showToastText(context, text)
        }

        // scaning and deletion media files

        fun scanMediaFile(context: Context?, filepath: String, mimeType: String) {
            // Only an Activity is rejected, so callers pass an application context; a null context
            // passes this check. The scan runs asynchronously with no completion listener, so
            // callers are not told when it finishes.
            if (context is Activity) {
                throw IllegalArgumentException("context must not be Activity instance")
            }

            MediaScannerConnection.scanFile(context, arrayOf(filepath), arrayOf(mimeType), null)
        }

        /**
         * Returns false only when no external image row matches filepath exactly in its DATA
         * column; when a row is found it returns true whatever cr.delete reports. Only the first
         * matching row is deleted.
         */
        fun deleteMediaFile(cr: ContentResolver, filepath: String): Boolean {
            var deleted = true

            var cursor: Cursor? = null

            try {
                cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media._ID),
                    MediaStore.Images.Media.DATA + " = ?",
                    arrayOf(filepath),
                    null
                )

                // The query result is assumed non-null; a null cursor throws here, and finally
                // still runs.
                if (cursor!!.count == 0) {
                    deleted = false
                }
                else {
                    cursor.moveToFirst()
                    val rowId = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Images.Media._ID),
                    )
                    // Builds the row's content URI, for example the external images URI followed
                    // by /42 for row id 42.
                    val uriThumb = ContentUris.appendId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),
                        rowId
                    ).build()
                    cr.delete(uriThumb, null, null)
                }
            }
            finally {
                cursor?.close()
            }

            return deleted
        }

        /**
         * The flag keeps the display awake only while this window is visible; passing false clears
         * it again.
         */
        fun setKeepScreenOn(activity: Activity, on: Boolean) {
            if (on) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        fun showSnackbar(activity: Activity, s: String?) {
            // The snackbar anchors to the activity's content view; a null s throws through !!.
            val view: View = activity.window.decorView.findViewById(android.R.id.content)
            val snackbar: Snackbar = Snackbar.make(view, s!!, Snackbar.LENGTH_LONG)
            snackbar.show()
        }

        fun showSnackbarResource(activity: Activity, resid: Int) {
            val view: View = activity.window.decorView.findViewById(android.R.id.content)
            Snackbar.make(view, resid, Snackbar.LENGTH_SHORT).show()
        }

        fun showIndefiniteSnackbar(activity: Activity, s: String?) {
            val view: View = activity.window.decorView.findViewById(android.R.id.content)
            Snackbar.make(view, s!!, Snackbar.LENGTH_SHORT).show()
        }

        /**
         * message must not be null; the action text is drawn in white, and listener is handed to
         * setAction as given.
         */
        fun showSnackbarWithAction(
            activity: Activity,
            message: String?,
            actionTitle: String?,
            listener: View.OnClickListener?,
        ) {
            val view: View = activity.window.decorView.findViewById(android.R.id.content)
            val snackbar: Snackbar = Snackbar.make(view, message!!, Snackbar.LENGTH_LONG)
            snackbar.setAction(actionTitle, listener)
            snackbar.setActionTextColor(activity.resources.getColor(android.R.color.white))
            snackbar.show()
        }

        /**
         * runOnUiThread runs the toast at once when already on the UI thread, otherwise it posts
         * it there.
         */
        fun runToastText(activity: Activity?, text: String?) {
            if (activity == null) {
                return
            }

            activity.runOnUiThread { toastOnUiThread(activity, text) }
        }

        fun runToastResource(activity: Activity?, resId: Int) {
            if (activity == null) {
                return
            }

            activity.runOnUiThread { toastResourceOnUiThread(activity, resId) }
        }

        // private methods

        private fun showToastText(context: Context?, text: String?) {
            if (context == null) {
                return
            }

            showToast(context, text)
        }

        /**
         * The string is resolved before showing, so an unknown resId throws here rather than
         * inside Toast.
         */
        private fun showToastResource(context: Context?, resId: Int) {
            if (context == null) {
                return
            }

            showToast(context, context.getString(resId))
        }

        private fun showToast(context: Context, message: String?) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        private fun toastOnUiThread(activity: Activity, text: String?) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }

        private fun toastResourceOnUiThread(activity: Activity, resId: Int) {
            Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show()
        }
    }
}
