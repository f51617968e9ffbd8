/*
 * Binds each DialogIconOption to a reused or newly inflated list row, setting its title, optional
 * subtitle, card colours, and either a bitmap thumbnail or a tinted icon.
 */
package com.sellarix.paltoscan.core.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.sellarix.paltoscan.R
import com.google.android.material.card.MaterialCardView

class IconOptionAdapter(context: Context, private val items: List<DialogIconOption>) :
    ArrayAdapter<DialogIconOption>(context, 0, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows handed back by the list are reused, so each branch below sets visibility explicitly
        // to clear state left by an earlier item.
        val view = convertView ?: inflater.inflate(R.layout.dialog_icon_list_item, parent, false)
        val item = items[position]

        val container = view.findViewById<MaterialCardView>(R.id.cardIconContainer)
        val thumb = view.findViewById<ImageView>(R.id.ivOptionThumb)
        val icon = view.findViewById<ImageView>(R.id.ivOptionIcon)
        val title = view.findViewById<TextView>(R.id.tvOptionTitle)
        val sub = view.findViewById<TextView>(R.id.tvOptionSubtitle)

        title.text = item.title
        // Null, empty or whitespace-only subtitles hide the line entirely rather than leaving
        // blank space.
        if (!item.subtitle.isNullOrBlank()) {
            sub.text = item.subtitle
            sub.visibility = View.VISIBLE
        } else {
            sub.visibility = View.GONE
        }

        container.setCardBackgroundColor(item.containerBgColor)
        container.strokeColor = item.containerStrokeColor

        val thumbnail = item.thumbnail
        // A recycled bitmap cannot be drawn, so the row falls back to the icon as if no thumbnail
        // were given.
        if (thumbnail != null && !thumbnail.isRecycled) {
            thumb.setImageBitmap(thumbnail)
            thumb.visibility = View.VISIBLE
            icon.visibility = View.GONE
        } else {
            thumb.visibility = View.GONE
            icon.visibility = View.VISIBLE
            // An iconRes of 0 skips setting the image, but the tint is still applied on the next
            // line.
            if (item.iconRes != 0) icon.setImageResource(item.iconRes)
            icon.imageTintList = ColorStateList.valueOf(item.iconTintColor)
        }
        return view
    }
}
