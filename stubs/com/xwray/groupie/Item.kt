// Stand-in for Groupie's Item: one row with its layout and how to bind it.
package com.xwray.groupie

abstract class Item<VH : GroupieViewHolder> {
    abstract fun getLayout(): Int
    abstract fun bind(viewHolder: VH, position: Int)
    open fun unbind(viewHolder: VH) {}
}
