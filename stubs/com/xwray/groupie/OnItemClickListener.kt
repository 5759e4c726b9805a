// Stand-in for Groupie's OnItemClickListener: told which row was clicked.
package com.xwray.groupie

import android.view.View

fun interface OnItemClickListener {
    fun onItemClick(item: Item<*>, view: View)
}
