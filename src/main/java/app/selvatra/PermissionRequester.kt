/*
 * Requests one runtime permission for either a fragment or an activity and reports the outcome to
 * a PermissionResultListener. requestPermission first checks the current state: an already granted
 * permission is reported at once, otherwise the system dialog is shown with this requester's
 * request code. The host must forward its onRequestPermissionsResult here. Results are then split
 * into granted, posted to the main thread, or denied with a flag marking permanent denial.
 * showSettingsDialog offers a route to the app's system settings page.
 */
package app.selvatra

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalvirio.surya.android.heartphotomaker.R

internal class PermissionRequester {

    /**
     * Taken directly or from the fragment's host; the denial path needs it non-null.
     */
    private val activity: AppCompatActivity?
    private var fragment: Fragment? = null
    /**
     * Echoed back by the system and compared in onRequestPermissionsResult to filter out results
     * meant for other requests.
     */
    private val requestCode: Int
    private val permission: String

    private val listener: PermissionResultListener?

    constructor(
        activity: AppCompatActivity?,
        permission: String,
        requestCode: Int,
        listener: PermissionResultListener?,
    ) {
        this.activity = activity
        this.permission = permission
        this.requestCode = requestCode
        this.listener = listener
    }

    internal constructor(
        fragment: Fragment,
        permission: String,
        requestCode: Int,
        listener: PermissionResultListener?,
    ) {
        this.fragment = fragment
        this.permission = permission
        this.requestCode = requestCode
        this.listener = listener

        // Read at construction, so an unattached fragment leaves activity null, and a host that is
        // not an AppCompatActivity throws ClassCastException here.
        this.activity = fragment.activity as AppCompatActivity?
    }

    /**
     * Posting defers the callback even when called on the main thread, so a grant found in
     * requestPermission reaches the listener only after that call returns.
     */
    fun notifyGranted(permission: String) {
        listener?.let { resultListener ->
            // deliver the result on the main thread
            Handler(Looper.getMainLooper()).post { resultListener.onPermissionGranted(permission) }
        }
    }

    internal fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Results for other request codes are ignored, which lets several requesters share one
        // host. Empty results mean the request was interrupted, which counts as cancelled.
        if (requestCode == this.requestCode && grantResults.isNotEmpty()) {
            // Example: grantResults of GRANTED and DENIED counts as not granted; either way only
            // the first permission name is reported.
            val allGranted = grantResults.none { it == PackageManager.PERMISSION_DENIED }
            if (allGranted) {
                notifyGranted(permissions[0])
            }
            else {
                // A denial for which the rationale would no longer be shown counts as permanent;
                // one such entry is enough to set the flag.
                var hasPermanentlyDenied = false

                for (i in grantResults.indices) {
                    // Uses the activity even in fragment mode, so this throws if no activity was
                    // captured.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, permissions[i])) {
                        hasPermanentlyDenied = true
                    }
                }

                // Called directly on the current thread, unlike the granted path, which is posted.
                listener?.onPermissionResult(permissions[0], hasPermanentlyDenied)
            }
        }
    }

    fun request() {
        requestPermission()
    }

    /**
     * A fragment takes precedence; otherwise activity must be non-null or !! throws.
     */
    fun requestPermission() {
        fragment?.let { fr ->
            if (ContextCompat.checkSelfPermission(fr.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                notifyGranted(permission)
            }
            else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(fr.requireActivity(), permission)) {
                    fr.requestPermissions(arrayOf(permission), requestCode)
                }
                else {
                    fr.requestPermissions(arrayOf(permission), requestCode)
                }
            }
        } ?: run {
            // Uses the platform Activity permission methods rather than the compat ones; these
            // exist from API 23.
            activity!!.let { host ->
                if (host.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    notifyGranted(permission)
                }
                else {
                    if (host.shouldShowRequestPermissionRationale(permission)) {
                        host.requestPermissions(arrayOf(permission), requestCode)
                    }
                    else {
                        host.requestPermissions(arrayOf(permission), requestCode)
                    }
                }
            }
        }
    }

    interface PermissionResultListener {
        fun onPermissionResult(permission: String, permanentlyDenied: Boolean)
        fun onPermissionGranted(permission: String)
    }

    companion object {

        /**
         * Only the positive button acts, opening this app's system details screen where
         * permissions can be changed; the other two callbacks do nothing.
         */
        fun showSettingsDialog(activity: AppCompatActivity) {
            val dialog = AppDialogFragment.newSimpleTwoButtonDialog(
                activity.getString(R.string.permission_denied),
                activity.getString(R.string.permission_settings),
                activity.getString(android.R.string.cancel),
                true
            )

            dialog.setCallback(object : AppDialogFragment.DialogCallback {
                override fun onPositive() {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package scheme with this app's package name selects which app's details
                    // page opens.
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivity(intent)
                }

                override fun onNegative() {
                    // do nothing
                }

                override fun onNeutral() {
                    // do nothing
                }
            })

            dialog.show(activity.supportFragmentManager)
        }
    }
}
