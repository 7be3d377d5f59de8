/*
 * Builds alert dialogs from values stored in a fragment's arguments Bundle and reports button
 * presses back through an optional callback. The companion's factory methods create the fragment,
 * write a dialog type code and the texts into its arguments, and return it. The caller may then
 * set a callback and call show. When the framework later calls onCreateDialog, the type code picks
 * one create method. That method reads the same keys back and wires each button to a private
 * handler. Handlers of the message, two-button and three-button dialogs forward to the callback,
 * while both list dialogs share one field for the chosen row.
 */
package app.selvatra

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.util.Logger
import java.util.Objects

class AppDialogFragment : DialogFragment() {
    companion object DialogFactory {
        /**
         * Used as the fragment tag in show, so every instance added through show carries the
         * class's simple name.
         */
        private val tag = AppDialogFragment::class.java.simpleName

        /**
         * Codes stored under the dialog_type key; onCreateDialog maps each one to exactly one
         * create method and throws for any other value.
         */
        private const val DIALOG_TYPE_MESSAGE = 1
        private const val DIALOG_TYPE_2BUTTONS = 2
        private const val DIALOG_TYPE_BUTTONS = 3
        private const val DIALOG_TYPE_SINGLE_CHOICE = 4
        private const val DIALOG_TYPE_SELECTOR = 5
        private const val DIALOG_TYPE_INPUT = 6

        /**
         * Values go into the arguments Bundle rather than fields so they are available again when
         * the framework recreates the fragment. An iconRid of -1 means no icon, because every
         * create method skips setIcon for -1.
         */
        fun newMessageDialog(iconRid: Int, title: String?, message: String?, positiveButtonText: String?, cancelable: Boolean): AppDialogFragment {
            val frag = AppDialogFragment()
            val args = Bundle()
            args.putInt("dialog_type", DIALOG_TYPE_MESSAGE)
            args.putInt("icon_rid", iconRid)
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positive_button_text", positiveButtonText)
            args.putBoolean("cancelable", cancelable)
            frag.arguments = args
            return frag
        }

        /**
         * Passes -1 as the icon and a null title, so the dialog is built from the message and a
         * single button.
         */
        fun newSimpleMessageDialog(message: String?, positiveButtonText: String?, cancelable: Boolean): AppDialogFragment {
            return newMessageDialog(-1, null, message, positiveButtonText, cancelable)
        }

        /**
         * Writes the same keys as the message dialog plus negative_button_text, which
         * createTwoButtonDialog reads back.
         */
        fun newTwoButtonDialog(iconRid: Int, title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, cancelable: Boolean): AppDialogFragment {
            val frag = AppDialogFragment()
            val args = Bundle()
            args.putInt("dialog_type", DIALOG_TYPE_2BUTTONS)
            args.putInt("icon_rid", iconRid)
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positive_button_text", positiveButtonText)
            args.putString("negative_button_text", negativeButtonText)
            args.putBoolean("cancelable", cancelable)
            frag.arguments = args
            return frag
        }

        fun newSimpleTwoButtonDialog(message: String?, positiveButtonText: String?, negativeButtonText: String?, cancelable: Boolean): AppDialogFragment {
            return newTwoButtonDialog(-1, null, message, positiveButtonText, negativeButtonText, cancelable)
        }
    }

    /**
     * Held only in memory, not in the arguments, so after the fragment is recreated it is null
     * until setCallback is called again. The handlers call it with ?., so a press with no callback
     * is simply dropped.
     */
    private var callback: DialogCallback? = null
    /**
     * Starts at the checked_item_index argument when a list dialog is built, then follows each tap
     * on the list through onItemChecked or onItemSelected.
     */
    private var checkedItemIndex = 0

    /**
     * Each method stands for one button, and which ones can fire depends on the dialog type. For
     * example, a message dialog only ever calls onPositive.
     */
    interface DialogCallback {
        fun onPositive()
        fun onNegative()
        fun onNeutral()
    }

    fun setCallback(callback: DialogCallback?) {
        this.callback = callback
    }

    /**
     * Adds the fragment through its own transaction. If commit throws IllegalStateException, for
     * example after the host's state has been saved, the exception is only logged and the dialog
     * is not shown.
     */
    fun show(fm: FragmentManager) {
        try {
            fm.beginTransaction().add(this, DialogFactory.tag).commit()
        } catch (e: IllegalStateException) {
            Logger.info(Objects.requireNonNull(e.localizedMessage))
        }
    }

    /**
     * Arguments must already be set by a factory method, because requireArguments throws
     * otherwise. A missing dialog_type reads as 0, which falls to the else branch and throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val dialog: Dialog = when (val dialogType = requireArguments().getInt("dialog_type")) {
            DIALOG_TYPE_MESSAGE -> createMessageDialog()
            DIALOG_TYPE_2BUTTONS -> createTwoButtonDialog()
            DIALOG_TYPE_BUTTONS -> createThreeButtonDialog()
            DIALOG_TYPE_SINGLE_CHOICE -> createSingleChoiceDialog()
            DIALOG_TYPE_SELECTOR -> createChoiceWithButtonsDialog()
            DIALOG_TYPE_INPUT -> createInputDialog()
            else -> throw IllegalArgumentException("unknown dialogType : $dialogType")
        }
        return dialog
    }

    /**
     * A missing checked_item_index reads as 0, so the first item starts checked. OK and Cancel
     * take their labels from the platform's string resources instead of from argument texts.
     */
    private fun createSingleChoiceDialog(): Dialog {
        val iconRid = requireArguments().getInt("icon_rid")
        val title = requireArguments().getString("title")
        val items = requireArguments().getStringArray("items")
        val checkedItemIndex = requireArguments().getInt("checked_item_index")
        this.checkedItemIndex = checkedItemIndex
        val builder = AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItemIndex) { dialog, which -> onItemChecked(dialog, which) }
        // -1 is the no-icon marker written by the simple factory methods.
        if (iconRid != -1)
            builder.setIcon(iconRid)
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> onCancelClick(dialog, which) }
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onOkClick(dialog, which) }

        return builder.create()
    }

    /**
     * Works like the single-choice dialog, but its three button labels come from the positive,
     * negative and neutral text arguments.
     */
    private fun createChoiceWithButtonsDialog(): Dialog {
        val iconRid = requireArguments().getInt("icon_rid")
        val title = requireArguments().getString("title")
        val positiveButtonText = requireArguments().getString("positive_button_text")
        val negativeButtonText = requireArguments().getString("negative_button_text")
        val neutralButtonText = requireArguments().getString("neutral_button_text")
        val items = requireArguments().getStringArray("items")
        val checkedItemIndex = requireArguments().getInt("checked_item_index")
        this.checkedItemIndex = checkedItemIndex
        val builder = AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItemIndex) { dialog, which -> onItemSelected(dialog, which) }
        if (iconRid != -1)
            builder.setIcon(iconRid)
        builder.setNegativeButton(negativeButtonText) { dialog, which -> onNegativeClick(dialog, which) }
        builder.setPositiveButton(positiveButtonText) { dialog, which -> onPositiveClick(dialog, which) }
        builder.setNeutralButton(neutralButtonText) { dialog, which -> onNeutralClick(dialog, which) }

        return builder.create()
    }

    /**
     * Sets isCancelable from the argument, so back presses and taps outside can dismiss the dialog
     * only when cancelable was true. The one button routes to onMessageConfirmed.
     */
    private fun createMessageDialog(): Dialog {
        val iconRid = requireArguments().getInt("icon_rid")
        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")
        val positiveButtonText = requireArguments().getString("positive_button_text")

        isCancelable = requireArguments().getBoolean("cancelable")

        val builder = AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText) { dialog, which -> onMessageConfirmed(dialog, which) }

        if (iconRid != -1)
            builder.setIcon(iconRid)

        return builder.create()
    }

    /**
     * A single-line EditText becomes the dialog's view. LengthFilter caps input at max_size
     * characters: with 20, a 21st character is refused, and a missing max_size reads as 0, so no
     * text can be entered.
     */
    private fun createInputDialog(): Dialog {
        val iconRid = requireArguments().getInt("icon_rid")
        val title = requireArguments().getString("title")
        val hint = requireArguments().getString("hint")
        val maxSize = requireArguments().getInt("max_size")
        val builder = AlertDialog.Builder(this.activity)

        val input = EditText(this.activity)
        input.setSingleLine()
        input.filters = arrayOf(InputFilter.LengthFilter(maxSize))
        input.hint = hint
        builder.setView(input)

        builder.setTitle(title)
        // The field itself is passed to the handler, so its text is read when OK is pressed rather
        // than when the dialog is built.
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onTextConfirmed(input, dialog, which) }

        if (iconRid != -1)
            builder.setIcon(iconRid)

        return builder.create()
    }

    /**
     * Same layout as the two-button dialog with a neutral button added. Positive, negative and
     * neutral map to onPositive, onNegative and onNeutral of the callback.
     */
    private fun createThreeButtonDialog(): Dialog {
        val iconRid = requireArguments().getInt("icon_rid")
        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")
        val positiveButtonText = requireArguments().getString("positive_button_text")
        val negativeButtonText = requireArguments().getString("negative_button_text")
        val neutralButtonText = requireArguments().getString("neutral_button_text")
        isCancelable = requireArguments().getBoolean("cancelable")
        val builder = AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText) { dialog, which -> onPositiveConfirmed(dialog, which) }
                .setNegativeButton(negativeButtonText) { dialog, which -> onNegativeConfirmed(dialog, which) }
                .setNeutralButton(neutralButtonText) { dialog, which -> onNeutralConfirmed(dialog, which) }

        if (iconRid != -1)
            builder.setIcon(iconRid)

        return builder.create()
    }

    /**
     * Reads the keys written by newTwoButtonDialog and maps the two buttons to onPositive and
     * onNegative.
     */
    private fun createTwoButtonDialog(): Dialog {
        val iconRid = requireArguments().getInt("icon_rid")
        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")
        val positiveButtonText = requireArguments().getString("positive_button_text")
        val negativeButtonText = requireArguments().getString("negative_button_text")
        isCancelable = requireArguments().getBoolean("cancelable")
        val builder = AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText) { dialog, which -> onPositiveAccepted(dialog, which) }
                .setNegativeButton(negativeButtonText) { dialog, which -> onNegativeAccepted(dialog, which) }
        if (iconRid != -1)
            builder.setIcon(iconRid)

        return builder.create()
    }

    private fun onCancelClick(dialog: DialogInterface, which: Int) {
    }

    /**
     * AlertDialog passes the tapped row's position as which, so the field holds the last row
     * chosen before a button is pressed.
     */
    private fun onItemChecked(dialog: DialogInterface, which: Int) {
        checkedItemIndex = which
    }

    private fun onOkClick(dialog: DialogInterface, which: Int) {
    }

    private fun onItemSelected(dialog: DialogInterface, which: Int) {
        checkedItemIndex = which
    }

    private fun onNegativeClick(dialog: DialogInterface, which: Int) {
    }

    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
    }

    private fun onNeutralClick(dialog: DialogInterface, which: Int) {
    }

    /**
     * Used only by the message dialog's single button.
     */
    private fun onMessageConfirmed(dialog: DialogInterface, which: Int) {
        callback?.onPositive()
    }

    private fun onTextConfirmed(editText: EditText, dialog: DialogInterface, which: Int) {
        // Trims every leading and trailing character whose code is at or below a space, which
        // covers ASCII control characters as well as the space itself.
        val text = editText.text.toString().trim { it <= ' ' }
    }

    /**
     * The three-button dialog's handlers forward one to one to the callback.
     */
    private fun onPositiveConfirmed(dialog: DialogInterface, which: Int) {
        callback?.onPositive()
    }

    private fun onNegativeConfirmed(dialog: DialogInterface, which: Int) {
        callback?.onNegative()
    }

    private fun onNeutralConfirmed(dialog: DialogInterface, which: Int) {
        callback?.onNeutral()
    }

    /**
     * The two-button dialog's handlers lead to the same callback methods as the three-button ones.
     */
    private fun onPositiveAccepted(dialog: DialogInterface, which: Int) {
         callback?.onPositive()
    }

    private fun onNegativeAccepted(dialog: DialogInterface, which: Int) {
        callback?.onNegative()
    }
}
