// Stand-in for Groupie's GroupieViewHolder (and its older name ViewHolder): a row's holder.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    internal var item: Item<*>? = null
}

typealias ViewHolder = GroupieViewHolder
