/*
 * Shows history rows from a list that submitItems replaces wholesale, and passes the clicked row
 * back to its owner.
 */
package com.sellarix.paltoscan.features.history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellarix.paltoscan.R

class HistoryAdapter(
    private val onItemClick: (HistoryItem) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    private var items: List<HistoryItem> = emptyList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val disease: TextView = view.findViewById(R.id.tvHistoryDisease)
        val date: TextView = view.findViewById(R.id.tvHistoryDate)
    }

    /**
     * Every row is redrawn, since no difference between the old and new lists is computed.
     */
    fun submitItems(newItems: List<HistoryItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.disease.text = item.displayName
        holder.date.text = item.date
        // Set on every bind, so a recycled row reports the item it shows now, not an earlier one.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
