/*
 * Binds one conversation row. The message text shows at once, while the partner's name and photo
 * load from the user node through a one-shot Firebase read. The view's tag records which partner
 * it is bound to, so a late reply for a view that has since been rebound to another row is
 * dropped.
 */
package com.solrero.solrero

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView
import android.view.View
import android.widget.TextView

class LatestMessagesRow(val chatMessage: ChatMessage): Item<ViewHolder>(){

    var chatPartnerUser: User? = null
    /**
     * Computed on each access: when the current uid sent the message, the partner is toId,
     * otherwise fromId; for fromId a, toId b and current uid a, it yields b.
     */
    val chatPartnerId : String
        get() = if (chatMessage.fromId == FirebaseAuth.getInstance().uid) chatMessage.toId else chatMessage.fromId
    override fun getLayout(): Int {
        return R.layout.latest_messages_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val imageViewProfile = viewHolder.itemView.findViewById<CircleImageView>(R.id.imageView_latest_messages_row_user_photo)
        val textViewName = viewHolder.itemView.findViewById<TextView>(R.id.textView_latest_messages_row_user_name)
        val textViewText = viewHolder.itemView.findViewById<TextView>(R.id.textView_latest_messages_row_text)

        textViewText.text = chatMessage.text
        // Read back in the async callback below.
        viewHolder.itemView.tag = chatPartnerId
        // a reused view may still show the delete buttons opened on another conversation
        viewHolder.itemView.findViewById<TextView>(R.id.textView_latest_messages_delete).visibility = View.GONE
        viewHolder.itemView.findViewById<TextView>(R.id.textView_latest_messages_cancel).visibility = View.GONE

        val fbRef = FirebaseDatabase.getInstance().getReference("user").child(chatPartnerId)
        fbRef.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                // A missing or unreadable user leaves the row without a name or photo.
                chatPartnerUser = p0.getValue(User::class.java) ?: return
                if (viewHolder.itemView.tag != chatPartnerId) return
                textViewName.text = chatPartnerUser!!.name
                // An empty profile_image falls back to a bundled placeholder drawable.
                if (chatPartnerUser!!.profile_image != "") {
                    Picasso.get().load(chatPartnerUser!!.profile_image).into(imageViewProfile)
                }else{
                    Picasso.get().load(R.drawable.icon_fake_user).into(imageViewProfile)
                }
            }
        })
    }
}
