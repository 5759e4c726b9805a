// Stand-in for Groupie's GroupAdapter: a RecyclerView adapter over a flat list of Items.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {

    private val items = ArrayList<Item<*>>()
    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    fun add(item: Item<*>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun addAll(newItems: Collection<Item<*>>) {
        val start = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        onItemLongClickListener = listener
    }

    override fun getItemCount(): Int = items.size

    // The view type is the row's layout, so each holder is inflated from its item's layout.
    override fun getItemViewType(position: Int): Int = items[position].getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return GroupieViewHolder(view) as VH
    }

    // A holder that leaves the screen lets its item release what it bound.
    @Suppress("UNCHECKED_CAST")
    override fun onViewRecycled(holder: VH) {
        (holder.item as Item<GroupieViewHolder>?)?.unbind(holder)
        holder.item = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position] as Item<GroupieViewHolder>
        holder.item = item
        item.bind(holder, position)
        holder.itemView.setOnClickListener { view ->
            onItemClickListener?.onItemClick(item, view)
        }
        holder.itemView.setOnLongClickListener { view ->
            onItemLongClickListener?.onItemLongClick(item, view) ?: false
        }
    }
}
