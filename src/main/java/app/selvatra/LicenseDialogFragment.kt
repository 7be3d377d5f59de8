/*
 * Shows the bundled terms page in a WebView inside an alert dialog. It reports whether the user
 * pressed agree or disagree to a LicenseListener set by the host.
 */
package app.selvatra

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dalvirio.surya.android.heartphotomaker.R

class LicenseDialogFragment : DialogFragment() {
    private var listener // Listener to the license dialog for agree/disagree events
            : LicenseListener? = null

    interface LicenseListener {
        fun onAgree()
        fun onDisagree()
    }

    /**
     * When this is non-null, onCreateDialog returns it as it is. onDestroy clears it so that a
     * destroyed fragment hands out no old dialog.
     */
    var cachedDialog: Dialog? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (cachedDialog != null) {
            return cachedDialog!!
        }
        val content = View.inflate(activity, R.layout.dialog_license, null)
        val webView = content.findViewById<WebView>(R.id.webView)
        webView.loadUrl("file:///android_asset/tos.html")
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireActivity()
        )
            .setView(content)
            .setPositiveButton("同意する") { di, i -> onAgreeClicked(this@LicenseDialogFragment, di, i) }.setNegativeButton(
                "同意しない"
            ) { di, i -> onDisagreeClicked(this@LicenseDialogFragment, di, i) }
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        cachedDialog = null
    }

    /**
     * The listener is held only in this field, so it must be set again after the fragment is
     * recreated.
     */
    fun setListener(listener: LicenseListener?) {
        this.listener = listener
    }

    private fun onDisagreeClicked(fragment: LicenseDialogFragment, di: DialogInterface, i: Int) {
        fragment.listener?.onDisagree()
    }

    private fun onAgreeClicked(fragment: LicenseDialogFragment, di: DialogInterface, i: Int) {
        fragment.listener?.onAgree()
    }
}
