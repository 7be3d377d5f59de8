/*
 * Asks the user for a symbol text in a small dialog and passes a non-empty entry to a
 * SymbolListener taken from the host context. The soft keyboard opens once the dialog is shown and
 * is closed in onDestroyView, both through symbolInput. onCreateDialog must therefore have run
 * before either of them.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.dalvirio.surya.android.heartphotomaker.R

class SymbolInputDialog : DialogFragment() {

    var symbolInput: EditText? = null
    var listener: SymbolListener? = null


    /**
     * An empty entry only closes the dialog. Text is passed exactly as typed, untrimmed, so an
     * entry of spaces alone still counts as non-empty.
     */
    private val submitSymbol = DialogInterface.OnClickListener { _, _ ->
        val name = symbolInput!!.text.toString()
        if (!TextUtils.isEmpty(name)) {
            listener!!.onSymbolSubmitted(name)
        }
    }

    /**
     * Runs after the dialog window is shown; focus is requested first so the keyboard has a target
     * view.
     */
    private val showKeyboard = DialogInterface.OnShowListener {
        symbolInput?.requestFocus()
        val manager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(symbolInput, 0)
    }


    companion object {
        val TAG: String = SymbolInputDialog::class.java.simpleName

        fun newInstance() = SymbolInputDialog()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Requires the host context to provide the listener and attaches it to this dialog
        // instance; otherwise throws ClassCastException.
        if (context is SymbolListenerProvider) {
            listener = context.symbolListener.apply { attachDialog(this@SymbolInputDialog) }
        } else {
            throw ClassCastException("${context.javaClass.simpleName} must implements ${SymbolListenerProvider::class.java.simpleName}")
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_createsymbol, null)
        symbolInput = view.findViewById(R.id.editText)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
                .setTitle(resources.getStringArray(R.array.symbols)[3])
                .setPositiveButton(android.R.string.ok, submitSymbol)
                .setNegativeButton(android.R.string.cancel, null)
        isCancelable = true

        val dialog = builder.create()
        dialog.setOnShowListener(showKeyboard)

        return dialog
    }


    override fun onDestroyView() {
        // Closes the soft keyboard that showKeyboard opened, using the input's window token before
        // the dialog's window goes away; symbolInput is set only in onCreateDialog, so it must
        // have run first.
        symbolInput!!.requestFocus()
        val manager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(symbolInput!!.windowToken, 0)
        super.onDestroyView()
    }


    interface SymbolListenerProvider {
        val symbolListener: SymbolListener
    }

    /**
     * attachDialog runs from onAttach on each attach; onSymbolSubmitted only ever receives
     * non-empty text.
     */
    interface SymbolListener {
        fun attachDialog(dialog: SymbolInputDialog)
        fun onSymbolSubmitted(symbol: String)
    }

}
