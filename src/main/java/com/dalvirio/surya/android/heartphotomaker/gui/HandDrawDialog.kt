/*
 * Shows a dialog where the user draws by hand on a square HandDrawView with a grid background that
 * matches the cell count. newInstance stores the cell count and pixel size as arguments, which
 * onCreateDialog reads to size the view and pick the grid. The hosting activity must implement
 * HandDrawHost, which supplies the listener in onAttach. On OK the drawing is saved with
 * saveBitmap, and only a successful save calls onConfirmed. ActivityTitle forwards that call to
 * InitialSettingFragment.showHandWriting.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.widget.HandDrawView
import app.util.Logger

/**
 * 手書き入力ダイアログ
 */
class HandDrawDialog : DialogFragment() {
    private var listener: HandDrawListener? = null
    private var drawView: HandDrawView? = null

    interface HandDrawHost {
        val handDrawListener: HandDrawListener?
    }

    interface HandDrawListener {
        fun onAttached(dialog: HandDrawDialog)
        fun onConfirmed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement HandDrawHost throws ClassCastException.
        if (context !is HandDrawHost) {
            throw ClassCastException(
                "${context.javaClass.simpleName} must implements ${HandDrawHost::class.java.simpleName}"
            )
        }
        listener = context.handDrawListener
        listener!!.onAttached(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val cells = requireArguments().getInt("cell_count")
        val pixel = requireArguments().getInt("pixel")
        val view = LayoutInflater
            .from(activity)
            .inflate(R.layout.dialog_handdraw, null)
        drawView = view.findViewById(R.id.handDrawView)
        drawView?.layoutParams?.width = pixel
        drawView?.layoutParams?.height = pixel
        drawView?.requestLayout()
        // The array is indexed with cells - 3, so cell_count must be 3 to 10; for example, 5
        // selects c5x5, and values outside that range throw an index error.
        drawView?.setBackgroundResource(
            intArrayOf(
                R.drawable.c3x3,
                R.drawable.c4x4,
                R.drawable.c5x5,
                R.drawable.c6x6,
                R.drawable.c7x7,
                R.drawable.c8x8,
                R.drawable.c9x9,
                R.drawable.c10x10
            )[cells - 3]
        )

        // Reset clears the drawn paths but keeps the dialog open.
        view.findViewById<View>(R.id.button_reset).setOnClickListener { drawView?.clearPaths() }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder
            .setView(view)
            .setTitle(resources.getStringArray(R.array.symbols)[4])
            .setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
                if (!drawView!!.saveBitmap()) {
                    Logger.info("")
                    return@setPositiveButton
                }
                listener!!.onConfirmed()
            }
            .setNegativeButton(android.R.string.cancel, null)
        isCancelable = true
        return builder.create()
    }

    /**
     * TAG gives the name used to find the dialog, and newInstance packs its arguments.
     */
    companion object {
        val TAG = HandDrawDialog::class.java.simpleName

        /**
         * ファクトリーメソッド
         * @param cell
         * @param pixel
         */
        fun newInstance(cell: Int, pixel: Int): HandDrawDialog {
            val dialog = HandDrawDialog()
            val args = Bundle()
            args.putInt("cell_count", cell)
            args.putInt("pixel", pixel)
            dialog.arguments = args
            return dialog
        }
    }
}
