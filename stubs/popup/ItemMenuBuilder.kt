// Stand-in for the popup-menu library (not served by any registry here), written from the app's
// calls on Android's own PopupWindow: a row (0) or column (1) of icon-and-title items; a tap
// reports the item and closes the menu.
package popup

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class ItemMenuBuilder(private val context: Context, private val orientation: Int) {
    enum class AnimationType { GROW_FROM_CENTER }

    private val items = ArrayList<PopupItem>()
    private var backgroundColor = Color.BLACK
    private var textColor = Color.WHITE
    private var dividerEnabled = false
    private var dividerColor = Color.WHITE
    private var outsideTouchable = true
    private var animation: AnimationType? = null
    private var listener: ((PopupItem) -> Unit)? = null

    fun setBackgroundColor(color: Int) { backgroundColor = color }

    fun setTextColor(color: Int) { textColor = color }

    fun setDividerEnabled(enabled: Boolean) { dividerEnabled = enabled }

    fun setDividerColor(color: Int) { dividerColor = color }

    fun setOutsideTouchable(touchable: Boolean) { outsideTouchable = touchable }

    fun setAnimation(type: AnimationType) { animation = type }

    fun addItem(item: PopupItem) { items.add(item) }

    fun setOnItemSelectedListener(listener: (PopupItem) -> Unit) { this.listener = listener }

    fun show(anchor: View) {
        val vertical = orientation == 1
        val content = LinearLayout(context)
        content.orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        content.setBackgroundColor(backgroundColor)
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        items.forEachIndexed { i, item ->
            if (i > 0 && dividerEnabled) {
                val divider = View(context)
                divider.setBackgroundColor(dividerColor)
                content.addView(divider, if (vertical) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    else LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            val view = TextView(context)
            view.text = item.title
            view.setTextColor(textColor)
            view.gravity = Gravity.CENTER
            view.setPadding(padding, padding, padding, padding)
            if (vertical) view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0)
            else view.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0)
            view.compoundDrawablePadding = padding / 2
            view.setOnClickListener {
                popup.dismiss()
                listener?.invoke(item)
            }
            content.addView(view)
        }
        popup.isOutsideTouchable = outsideTouchable
        if (animation == AnimationType.GROW_FROM_CENTER) popup.animationStyle = android.R.style.Animation_Dialog
        popup.showAsDropDown(anchor)
    }
}
