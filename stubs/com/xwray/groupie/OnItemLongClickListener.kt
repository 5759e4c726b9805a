// Stand-in for Groupie's OnItemLongClickListener: told which row was long clicked.
package com.xwray.groupie

import android.view.View

fun interface OnItemLongClickListener {
    fun onItemLongClick(item: Item<*>, view: View): Boolean
}
