/*
 * Binds a list of PresetMessage objects to rows that show each message's text, and passes row taps
 * to an ItemClickDelegate. The adapter owns a mutable list that setPresetMessages refills in place
 * before redrawing every row.
 */
package com.talsadex.therapist.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talsadex.therapist.R
import com.talsadex.therapist.model.PresetMessage

class PresetMessageAdapter(private var presetMessages: ArrayList<PresetMessage>, private val itemClickDelegate: ItemClickDelegate
) : RecyclerView.Adapter<PresetMessageAdapter.ItemViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_preset_message, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val preset = presetMessages[position]
        holder.presetTitle.text = preset.text
        // The listener is attached again on every bind, so a recycled row reports the message now
        // at its position.
        holder.itemView.setOnClickListener { itemClickDelegate.onItemClicked(preset) }
    }

    override fun getItemCount(): Int {
        return presetMessages.size
    }

    /**
     * Replaces the contents of the held list instead of swapping the reference.
     * notifyDataSetChanged then rebinds every visible row, because no finer change events are
     * sent.
     */
    fun setPresetMessages(presetMessageArray: List<PresetMessage>) {
        presetMessages.clear()
        presetMessages.addAll(presetMessageArray)
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val presetTitle: TextView = itemView.findViewById(R.id.presetTitleTV)

    }

    interface ItemClickDelegate {
        fun onItemClicked(presetMessage: PresetMessage)
    }
}
