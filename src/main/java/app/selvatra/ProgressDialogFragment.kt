/*
 * Wraps a framework ProgressDialog in a DialogFragment so it can be shown through a
 * FragmentManager, configured by the arguments that newInstance stores. The dialog lives in a
 * companion field shared by every instance. onCreateDialog returns an existing one if present,
 * getDialog reports it, and onDestroy clears it for whichever instance is destroyed.
 */
package app.selvatra

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

internal class ProgressDialogFragment : DialogFragment() {

    /**
     * Returns the shared companion dialog, which is null once any instance has been destroyed.
     */
    override fun getDialog(): Dialog? {
        return progressDialog
    }

    override fun onCancel(dialog: DialogInterface) {
        requireArguments().getBoolean("cancelable", false)
    }

    /**
     * The base dialog created by super is discarded; only the returned dialog is shown by the
     * fragment.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // reuse already displayed dialog
        if (progressDialog != null) {
            return progressDialog!!
        }

        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")
        val cancelable = requireArguments().getBoolean("cancelable", false)
        // newInstance never stores max_progress, so it defaults to -1 and the spinner is used; a
        // bundle with max_progress 100 would give a horizontal bar with max 100.
        val maxProgress = requireArguments().getInt("max_progress", -1)

        progressDialog = ProgressDialog(activity)
        progressDialog?.setTitle(title)
        progressDialog?.setMessage(message)

        if (maxProgress == -1) {
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }
        else {
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog?.max = maxProgress
        }

        isCancelable = cancelable

        if (cancelable) {
            progressDialog?.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel)
            ) { _, _ ->
            }

            isCancelable = false
        }

        return progressDialog!!
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog = null
    }

    /**
     * Added under TAG, so the fragment can later be found with findFragmentByTag(TAG).
     */
    fun show(fm: FragmentManager) {
        val ft = fm.beginTransaction()
        ft.add(this, TAG)
        // Allows state loss, since the tasks that show it may finish after the host saved its state.
        ft.commitAllowingStateLoss()
    }

    companion object {

        val TAG = ProgressDialogFragment::class.java.simpleName
        /**
         * Held statically across instances, so it keeps a reference to the activity it was built
         * with until onDestroy clears it.
         */
        private var progressDialog: ProgressDialog? = null

        /**
         * Creates new instance of the dialog with given parameters
         *
         * @param title
         * @param message
         * @param cancelable
         * @return
         */
        fun newInstance(
            title: String?, message: String?, cancelable: Boolean,
        ): ProgressDialogFragment {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("message", message)
            bundle.putBoolean("cancelable", cancelable)

            val dialog = ProgressDialogFragment()
            dialog.arguments = bundle

            return dialog
        }
    }
}
