/*
 * Groupie row for a message the signed-in user sent: it inflates chat_from_row and fills its text
 * and time views on each bind.
 */
package com.solrero.solrero

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class ChatFromItem(val text : String, var time : String) : Item<ViewHolder>() {

    override fun getLayout() : Int {
        return R.layout.chat_from_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.textView_chat_from_row_text).text = text
        viewHolder.itemView.findViewById<TextView>(R.id.textView_chat_from_row_time).text = time
    }
}
