/*
 * Builds an AlertDialog from arguments the factory puts in a Bundle, so the dialog is made only
 * from those arguments. The factory stores the alert type as its ordinal, and onCreateDialog maps
 * it back to choose one, two or three buttons and reads each text with a fallback. Every button
 * click, and a cancel, is reported to the listener set through setListener. Callers create the
 * fragment with newInstance, set a listener, then call show.
 */
package app.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class AlertDialogFragment : DialogFragment() {

    companion object Factory {
        /**
         * Used as the fragment tag when show adds the dialog.
         */
        private val className = AlertDialogFragment::class.java.name

        /**
         * Any text left null is stored as null, and onCreateDialog then falls back to its default
         * for the button labels, while a null title or message simply shows nothing.
         */
        fun newInstance(
            alertType: AlertType,
            title: String? = null,
            msg: String? = null,
            positive: String? = null,
            negative: String? = null,
            neutral: String? = null,
            cancelable: Boolean = true,
        ): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            val args = Bundle()
            // Only the ordinal is stored, so reordering AlertType entries changes which layout an
            // existing argument Bundle selects.
            args.putInt("alertType", alertType.ordinal)
            args.putString("title", title)
            args.putString("msg", msg)
            args.putString("positive", positive)
            args.putString("negative", negative)
            args.putString("neutral", neutral)
            args.putBoolean("cancelable", cancelable)
            fragment.arguments = args
            return fragment
        }
    }

    enum class AlertType {
        OneButton,
        TwoButtons,
        ThreeButtons,
        /**
         * The semicolon ends the entry list so the companion object can follow.
         */
        ;

        companion object {
            /**
             * first throws NoSuchElementException when no entry has that ordinal, e.g. 3.
             */
            fun fromOrdinal(ordinal: Int): AlertType = entries.first { t -> t.ordinal == ordinal }
        }
    }

    /**
     * Cancel is not a button; it is sent from onCancel.
     */
    enum class DialogButton {
        Positive,
        Negative,
        Neutral,
        Cancel,
    }

    interface OnDialogButtonListener {
        fun onButtonClicked(button: DialogButton)
    }

    /**
     * While this is null, clicks and cancels are ignored because every call goes through the
     * safe-call operator.
     */
    private var listener: OnDialogButtonListener? = null

    fun show(fragmentManager: FragmentManager) {
        // commit schedules the add rather than running it immediately.
        fragmentManager.beginTransaction().add(this, className).commit()
    }

    /**
     * Reached only when the dialog can be cancelled; with cancelable false the listener never gets
     * Cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onButtonClicked(DialogButton.Cancel)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog made by super is discarded; the one returned comes from the builder.
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(requireContext())
        val args = arguments
        // With no arguments the dialog has no title, message or buttons.
        if (args != null) {
            // A missing alertType key falls back to the one-button layout.
            val alertType = AlertType.fromOrdinal(args.getInt("alertType", AlertType.OneButton.ordinal))
            when (alertType) {
                AlertType.OneButton -> {
                    val title: String? = args.getString("title")
                    val msg: String? = args.getString("msg")
                    // getString returns the default when the key is missing or holds null, e.g.
                    // newInstance with positive null shows the platform OK text.
                    val positive: String? = args.getString("positive", getString(android.R.string.ok))
                    // getBoolean defaults to false when the key is absent, but newInstance always
                    // writes it.
                    isCancelable = args.getBoolean("cancelable")
                    builder
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positive) { _, _ -> listener?.onButtonClicked(DialogButton.Positive) }
                }
                AlertType.TwoButtons -> {
                    val title: String? = args.getString("title")
                    val msg: String? = args.getString("msg")
                    val positive: String? = args.getString("positive", getString(android.R.string.ok))
                    val negative: String? = args.getString("negative", getString(android.R.string.cancel))
                    isCancelable = args.getBoolean("cancelable")

                    builder
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positive) { _, _ -> listener?.onButtonClicked(DialogButton.Positive) }
                        .setNegativeButton(negative) { _, _ -> listener?.onButtonClicked(DialogButton.Negative) }
                }
                AlertType.ThreeButtons -> {
                    val title: String? = args.getString("title")
                    val msg: String? = args.getString("msg")
                    val positive: String? = args.getString("positive", getString(android.R.string.ok))
                    val negative: String? = args.getString("negative", getString(android.R.string.cancel))
                    // The neutral label falls back to a fixed literal, not a string resource.
                    val neutral: String? = args.getString("neutral", "neutral")
                    isCancelable = args.getBoolean("cancelable")

                    builder
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positive) { _, _ -> listener?.onButtonClicked(DialogButton.Positive) }
                        .setNegativeButton(negative) { _, _ -> listener?.onButtonClicked(DialogButton.Negative) }
                        .setNeutralButton(neutral) { _, _ -> listener?.onButtonClicked(DialogButton.Neutral) }
                }
            }
        }
        return builder.create()
    }

    /**
     * Can be replaced or cleared at any time; later clicks go to whatever listener is set then.
     */
    fun setListener(onDialogButtonListener: OnDialogButtonListener?) {
        listener = onDialogButtonListener
    }
}
