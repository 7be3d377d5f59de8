/*
 * Adapts a fixed list of BaseRow items to a ListView by inflating one shared row layout and
 * filling it for each row. Views are recycled through a ListRowViewHolder stored as the view's
 * tag. Because of that, each getView call resets every field it sets: texts, image width, switch
 * visibility and listener, and background. Switch rows read and report their state through the
 * RowListener passed in, keyed by the row id. isEnabled lets only rows marked clickable receive
 * item clicks.
 */
package com.dalvirio.surya.android.heartphotomaker.gui.setting

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import app.util.DisplayUtil
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.gui.setting.BaseRow.RowType

class CustomSectionListAdapter(private val mContext: Context, private val mItems: List<BaseRow>, private var listener: RowListener?)
: BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Any {
        return mItems[position]
    }

    /**
     * ListView treats disabled positions as not clickable, so only Button rows reach
     * onListItemClick, and sections and labels stay inert.
     */
    override fun isEnabled(position: Int): Boolean {
        val row = getItem(position) as BaseRow
        return row.isClickable
    }

    /**
     * The id is just the position; the action ids live on BaseRow.id instead.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ListRowViewHolder
        // A null convertView means there is no view to recycle, so the layout is inflated once and
        // its child views are cached in a holder on the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.section_list_row, null)
            holder = ListRowViewHolder()
            holder.root = convertView!!.findViewById(R.id.root)
            holder.titleTextView = convertView.findViewById(R.id.titleTextView)
            holder.bottomDetailTextView = convertView.findViewById(R.id.bottomDetailTextView)
            holder.rightDetailTextView = convertView.findViewById(R.id.rightDetailTextView)
            holder.imageView = convertView.findViewById(R.id.imageView)
            holder.switchView = convertView.findViewById(R.id.section_switch)
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as ListRowViewHolder
        }

        val row = mItems[position]

        holder.titleTextView!!.text = row.title
        holder.bottomDetailTextView!!.text = row.bottomDetail
        holder.rightDetailTextView!!.text = row.rightDetail

        // Without an image path the image view collapses to zero width; with any path it is sized
        // to 42 dp and shows the launcher icon, whatever the path's value.
        if (row.imagePath == null) {
            holder.imageView!!.layoutParams.width = 0
            holder.imageView!!.setImageDrawable(null)
        } else {
            holder.imageView!!.layoutParams.width =
                    DisplayUtil.dpToPx(mContext, 42.0f).toInt()
            holder.imageView!!.setImageResource(R.mipmap.ic_launcher)
        }

        // Cleared first so that setting isChecked on a recycled view cannot fire the listener left
        // from its previous row, which would carry that row's id.
        holder.switchView!!.setOnCheckedChangeListener(null)
        if (row.type === RowType.Switch) {
            holder.switchView!!.visibility = View.VISIBLE
            // The listener must be non-null whenever a Switch row is shown, or this throws.
            holder.switchView!!.isChecked = listener!!.isSwitchOn(row.id)
            holder.switchView!!.setOnCheckedChangeListener { _, isChecked ->
                listener?.onSwitchChanged(row.id, isChecked)
            }
        } else {
            holder.switchView!!.visibility = View.GONE
        }

        // Section rows get the section background colour; every other type resets to transparent
        // so a recycled view loses an earlier section colour.
        when (row.type) {
            RowType.Section ->
                holder.root!!.setBackgroundColor(
                        mContext.resources.getColor(R.color.listview_section_background))
            RowType.Switch, RowType.Button, RowType.Label -> holder.root!!.setBackgroundColor(Color.TRANSPARENT)
        }


        return convertView
    }

    class ListRowViewHolder {
        var root: View? = null
        var titleTextView: TextView? = null
        var bottomDetailTextView: TextView? = null
        var rightDetailTextView: TextView? = null
        var imageView: ImageView? = null
        var switchView: Switch? = null
    }

    interface RowListener {
        fun onSwitchChanged(id: Int, on: Boolean)
        fun isSwitchOn(id: Int): Boolean
    }
}
