/*
 * Shows the opening dialog where the user picks a guide shape (heart, star, peace, a typed symbol
 * or a hand drawing) and a grid size, then cuts the chosen image into square cells saved as PNG
 * files in the activity's private file storage. Two spinners drive the state: the symbol spinner
 * sets selectedIndex and the preview image, or opens SymbolInputDialog or HandDrawDialog as child
 * dialogs for positions 3 and 4, while the cell-count spinner sets the preview's grid background
 * and refuses larger grids unless a preference flag is set. The typed symbol and the drawing both
 * pass through the shared file "image_file_", which renderText writes and showHandWriting and
 * createGuide read. The host activity must supply a GuideListener, which is bound to this fragment
 * in onAttach and receives the finished ImageInfo2.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import app.selvatra.AppDialogFragment
import app.selvatra.ImageFileUtils
import app.selvatra.ImageUtils
import app.selvatra.MediaUtils
import app.util.DateFormatter
import app.util.DisplayUtil
import app.util.Logger
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import app.prefs.PrefsHelper
import java.io.IOException
import java.util.Date

class InitialSettingFragment : DialogFragment() {

    /**
     * Preview of the current guide: the symbol or custom image is its foreground and the grid
     * picture for the cell count is its background.
     */
    var previewView: ImageView? = null
    /**
     * Spinner position p means p + 3 cells per side, so positions 0 to 7 give 3x3 up to 10x10,
     * matching the order of cellDrawables.
     */
    var cellCountSpinner: Spinner? = null
    var listener: GuideListener? = null

    /**
     * Values 0 to 2 are the built-in symbols, 3 the rendered text and 4 the hand drawing;
     * createGuide throws for any other value. Only renderText and showHandWriting set 3 and 4.
     */
    var selectedIndex: Int = 0
    /**
     * Indexed by cell-count spinner position, 0 for 3x3 up to 7 for 10x10.
     */
    val cellDrawables = intArrayOf(R.drawable.c3x3, R.drawable.c4x4, R.drawable.c5x5, R.drawable.c6x6, R.drawable.c7x7, R.drawable.c8x8, R.drawable.c9x9, R.drawable.c10x10)
    /**
     * Indexed by selectedIndex 0 to 2, in the same order as the first three branches of
     * createGuide.
     */
    val symbolDrawables = intArrayOf(R.drawable.heart, R.drawable.star, R.drawable.peace)


    /**
     * Picks the source bitmap and guide type from selectedIndex, cuts the bitmap into cellCount x
     * cellCount cells, writes each cell to a PNG and hands the file names to the listener. Returns
     * at once if the fragment is no longer attached to an activity.
     */
    private fun createGuide(dialog: DialogInterface, which: Int) {
        val activity = activity ?: return

        try {
            val bitmap: Bitmap
            val guideImagePath: String?
            val type: ImageInfo2.GuideType
            when (selectedIndex) {
                0 -> {
                    type = ImageInfo2.GuideType.Heart
                    guideImagePath = null
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.heart)
                }
                1 -> {
                    type = ImageInfo2.GuideType.Star
                    guideImagePath = null
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.star)
                }
                2 -> {
                    type = ImageInfo2.GuideType.Peace
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.peace)
                    guideImagePath = null
                }
                // The shared file is copied to a timestamped name, so later writes to image_file_
                // leave this guide's copy untouched; guideImagePath keeps that bare name, not an
                // absolute path.
                3 -> {
                    type = ImageInfo2.GuideType.SelfMade
                    val guide = activity.getFileStreamPath("image_file_")
                    bitmap = BitmapFactory.decodeFile(guide.absolutePath)
                    val now = Date()
                    val fileName = "guide_${DateFormatter.format(now, "yyyyMMddHHmmss")}"
                    val saveTo = activity.getFileStreamPath(fileName)
                    ImageFileUtils.copyFile(guide, saveTo.absolutePath)
                    guideImagePath = fileName
                }
                // Same steps as case 3; only the guide type differs.
                4 -> {
                    type = ImageInfo2.GuideType.HandWrite
                    val guide = activity.getFileStreamPath("image_file_")
                    bitmap = BitmapFactory.decodeFile(guide.absolutePath)
                    val now = Date()
                    val fileName = "guide_${DateFormatter.format(now, "yyyyMMddHHmmss")}"
                    val saveTo = activity.getFileStreamPath(fileName)
                    ImageFileUtils.copyFile(guide, saveTo.absolutePath)
                    guideImagePath = fileName
                }
                else -> throw RuntimeException("unknown index")
            }

            // Example: spinner position 2 gives cellCount 5, so 25 cells indexed 0 to 24 are
            // cropped.
            val cellCount = cellCountSpinner!!.selectedItemPosition + 3
            val num = cellCount * cellCount

            // Split the guide image into cellCount x cellCount cells and save each one
            val cellPathList: Array<String?> = arrayOfNulls(num)
            var i = 0
            while (i < num) {
                val croppedBitmap = ImageUtils.cropCell(bitmap, cellCount, i)
                val now = Date()
                // Names join a timestamp with one-second resolution and the cell index, so cells
                // written within the same second still get distinct names through i.
                val fileName = "${DateFormatter.format(now, "yyyy-MM-dd HH:mm:ss")}$i"
                val cellPath = activity.getFileStreamPath(fileName)
                ImageFileUtils.savePng(croppedBitmap, cellPath.absolutePath)
                // Stores the bare file name, relative to the activity's file directory, not the
                // absolute path.
                cellPathList[i] = fileName
                i++
            }
            // guideImagePath is null for the three built-in symbols.
            val guide = ImageInfo2(cellPathList, cellCount, type, guideImagePath)
            listener?.onGuideCreated(guide)

        } catch (e: IOException) {
            // On any of these failures nothing reaches the listener: the message is logged, the
            // activity is sent back and a garbage collection is requested.
            e.message?.let {
                Logger.info(it)
            }
            activity.onBackPressed()
            System.gc()
        } catch (e: NullPointerException) {
            e.message?.let {
                Logger.info(it)
            }
            activity.onBackPressed()
            System.gc()
        } catch (e: OutOfMemoryError) {
            // Only the out-of-memory case tells the user, with a toast.
            MediaUtils.runToastResource(activity, R.string.msg_low_memory)
            e.message?.let {
                Logger.info(it)
            }
            activity.onBackPressed()
            System.gc()
        }
    }


    /**
     * Bound to the Start button in onCreateDialog; the dialog and button arguments are passed
     * through unchanged.
     */
    private val startClickListener = DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
        createGuide(dialog, which)
    }


    private fun showSymbolFragment() {
        childFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            add(SymbolInputDialog.newInstance(), SymbolInputDialog.TAG)
            commit()
        }
    }

    /**
     * Opens HandDrawDialog with the current grid size (spinner position + 3) and a width of 80% of
     * the window, truncated to whole pixels; for example, a 1080-pixel window gives 864.
     */
    private fun showGridFragment() {
        val width = (DisplayUtil.getWindowWidth(requireActivity()) * 0.8).toInt()
        childFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            add(HandDrawDialog.newInstance(cellCountSpinner!!.selectedItemPosition + 3, width), HandDrawDialog.TAG)
            commit()
        }
    }


    private val symbolSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Positions 0 to 2 take effect at once. Positions 3 and 4 only open an input dialog
            // and leave selectedIndex unchanged until renderText or showHandWriting sets it.
            if (position < 3) {
                selectedIndex = position
                previewView!!.setImageResource(symbolDrawables[position])
            } else if (position == 3) {
                showSymbolFragment()
            } else if (position == 4) {
                showGridFragment()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }


    private val cellCountSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Without the premium_option flag, positions 2 and up (5x5 and larger) are refused:
            // the spinner returns to 3x3 with its grid background, and a two-button dialog is
            // shown whose positive action opens IABActivity.
            if (!PrefsHelper.getBoolean(requireContext(), "premium_option") && position >= 2) {
                cellCountSpinner!!.setSelection(0, true)
                previewView!!.setBackgroundResource(cellDrawables[0])

                val dialog = AppDialogFragment.newSimpleTwoButtonDialog(getString(R.string.toast_not_available),
                        getString(R.string.snackbar_detail), getString(android.R.string.cancel), true)
                dialog.setCallback(object : AppDialogFragment.DialogCallback {
                    override fun onPositive() {
                        startActivity(Intent(context, IABActivity::class.java))
                    }

                    override fun onNegative() {}
                    override fun onNeutral() {}
                })
                // Uses the parent fragment manager; the !! throws if this fragment has none.
                dialog.show(fragmentManager!!)
            } else {
                previewView!!.setBackgroundResource(cellDrawables[position])
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }


    companion object {
        @JvmField val TAG = InitialSettingFragment::class.java.simpleName

        fun newInstance() = InitialSettingFragment()
    }


    /**
     * Throws ClassCastException when the host does not provide a GuideListener; otherwise the
     * listener is bound to this instance before any guide is created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is GuideListenerProvider) {
            listener = context.guideListener.apply { bindFragment(this@InitialSettingFragment) }
        } else {
            throw ClassCastException("${context::class.java.simpleName} must implements ${GuideListenerProvider::class.java.simpleName}")
        }
    }

    /**
     * Wires both spinners, then sets the preview from the current selectedIndex and the 3x3 grid.
     * Cancel is a neutral button with no handler, so it only dismisses the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_initialsetting, null)
        previewView = view.findViewById(R.id.imageView)

        val symbolSpinner = view.findViewById<Spinner>(R.id.spinner_symbol)
        symbolSpinner.onItemSelectedListener = symbolSelectedListener

        cellCountSpinner = view.findViewById(R.id.spinner_cellCount)
        cellCountSpinner?.onItemSelectedListener = cellCountSelectedListener

        previewView?.setImageResource(symbolDrawables[selectedIndex])
        previewView?.setBackgroundResource(cellDrawables[0])

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
                .setNeutralButton(android.R.string.cancel, null)
                .setPositiveButton(getString(R.string.start), startClickListener)
        isCancelable = true
        return builder.create()
    }


    /**
     * Draws str centred on a 300x300 bitmap that starts fully transparent, saves it as image_file_
     * (the file createGuide reads for index 3), shows it in the preview and selects index 3.
     */
    fun renderText(str: String) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            textAlign = Paint.Align.CENTER
            isFakeBoldText = false
            color = -0x77670000
            typeface = Typeface.MONOSPACE
        }

        // Starts at size 600 and shrinks one unit at a time until both the measured width and the
        // ascent fit within padding (300), the bitmap's side length.
        var fontSize = 600f
        paint.textSize = fontSize
        val padding = 300f
        // Baseline that centres the glyphs vertically: half the side plus half of (ascent height
        // minus descent).
        var yPos = ((paint.descent() - paint.ascent()) / 2) + (padding / 2) - paint.descent()
        var textWidth = paint.measureText(str)
        var textHeight = -paint.ascent()
        // Shrink the font until the text fits into the square image
        while (true) {
            if (textWidth <= padding && textHeight <= padding) break
            fontSize -= 1f
            paint.textSize = fontSize
            textWidth = paint.measureText(str)
            textHeight = -paint.ascent()
            yPos = ((paint.descent() - paint.ascent()) / 2) + (padding / 2) - paint.descent()
        }
        try {
            val background = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
                    .copy(Bitmap.Config.ARGB_8888, true)
            // With Align.CENTER, x is the horizontal centre of the text, 150.
            val xPos = padding / 2
            val canvas = Canvas(background)
            canvas.drawText(str, xPos, yPos, paint)
            val cellPath = requireActivity().getFileStreamPath("image_file_")
            ImageFileUtils.savePng(background, cellPath.absolutePath)
            // The preview reloads the image from the saved file, so the bitmap can be recycled
            // straight after saving.
            background.recycle()
            previewView!!.setImageDrawable(BitmapDrawable(resources, cellPath.absolutePath))
            // Set only after a successful save; on failure selectedIndex keeps its previous value.
            selectedIndex = 3
        } catch (e: IOException) {
            MediaUtils.runToastText(activity, e.message)
            e.message?.let {
                Logger.info(it)
            }
        } catch (e: OutOfMemoryError) {
            MediaUtils.showSnackbarResource(requireActivity(), R.string.msg_low_memory)
            e.message?.let {
                Logger.info(it)
            }
        }

        System.gc()
    }


    /**
     * Expects image_file_ to already hold the drawing. Shows it in the preview and selects index
     * 4, so createGuide uses the HandWrite type.
     */
    fun showHandWriting() {
        val cellPath = requireActivity().getFileStreamPath("image_file_")
        val imageDrawable = BitmapDrawable(resources, cellPath.absolutePath)
        previewView!!.setImageDrawable(imageDrawable)
        selectedIndex = 4
    }


    /**
     * Entry point for the symbol text; all drawing is done by renderText.
     */
    fun onSymbolEntered(symbol: String) {
        renderText(symbol)
    }


    /**
     * Must be implemented by the host context; onAttach checks it.
     */
    interface GuideListenerProvider {
        val guideListener: GuideListener
    }


    /**
     * bindFragment is called on each attach. onGuideCreated receives the cell file names, the grid
     * size, the guide type and the optional guide copy.
     */
    interface GuideListener {
        fun bindFragment(fragment: InitialSettingFragment)
        fun onGuideCreated(info: ImageInfo2)
    }

}
