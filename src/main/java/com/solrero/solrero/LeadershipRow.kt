/*
 * A list row for one ranked user. The rank text comes from the constructor, while the name, avatar
 * and point total are read from the Realtime Database on every bind. bind first tags the recycled
 * view with the user id. It then starts one single-value read of user/<id> and, depending on
 * status, a second read of the same id under weekly_leader, monthly_leader or leadership. Each
 * callback compares the tag before writing, so a late reply meant for a view that has since been
 * rebound to another user is dropped.
 */
package com.solrero.solrero

import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

/**
 * status picks which database node supplies the point value; only the three exact strings tested
 * in bind have any effect, and any other value leaves the point view untouched.
 */
class LeadershipRow(var user_id : String , var user_position : String , var status : String) : Item<ViewHolder>()
{
    override fun getLayout(): Int
    {
        return R.layout.leadership_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int)
    {
        val userListPosition = viewHolder.itemView.findViewById<TextView>(R.id.textView_leadership_row_position)
        val userListUserName = viewHolder.itemView.findViewById<TextView>(R.id.textView_leadership_row_user_name)
        val userListUserPoint = viewHolder.itemView.findViewById<TextView>(R.id.textView_leadership_row_point)
        val userListUserProfile = viewHolder.itemView.findViewById<CircleImageView>(R.id.imageView_leadership_row_user_profile)

        userListPosition.text = user_position
        // The tag must be set before the reads start, because both callbacks use it to confirm the
        // view still belongs to this user_id.
        viewHolder.itemView.tag = user_id

        val ref_user = FirebaseDatabase.getInstance().getReference("user").child(user_id)
        ref_user.addListenerForSingleValueEvent(object : ValueEventListener {
            // The body is empty, so on a failed read the name and avatar keep whatever the
            // recycled view last showed.
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // A missing user node makes getValue return null, so the row returns early and
                // keeps its previous name and image.
                val user = dataSnapshot.getValue<com.solrero.solrero.Models.User>(com.solrero.solrero.Models.User::class.java) ?: return
                if (viewHolder.itemView.tag != user_id) return
                // An empty profile_image string means no picture is stored, so the bundled
                // placeholder drawable is loaded instead.
                if(user.profile_image != ""  ){
                    Picasso.get().load(user.profile_image ).into(userListUserProfile)
                } else {
                    Picasso.get().load(R.drawable.icon_fake_user).into(userListUserProfile)
                }
                userListUserName.text = user.name
            }
        })

       // Only one leaderboard node is read per bind; all three branches read the same point child
       // and differ only in the root node name.
       if(status == "weekly_leader")
       {
            FirebaseDatabase.getInstance().getReference("weekly_leader").child(user_id).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (viewHolder.itemView.tag != user_id) return
                    // If the point child is absent, getValue() returns null, and Kotlin's toString
                    // on null produces the text "null".
                    val user_point = dataSnapshot.child("point").getValue().toString()
                    userListUserPoint.text = user_point
                }

            })
        }
        else if(status == "monthly_leader")
       {
            FirebaseDatabase.getInstance().getReference("monthly_leader").child(user_id).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (viewHolder.itemView.tag != user_id) return
                    val user_point = dataSnapshot.child("point").getValue().toString()
                    userListUserPoint.text = user_point
                }

            })
        }
        else if(status == "leadership")
       {
            FirebaseDatabase.getInstance().getReference("leadership").child(user_id).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (viewHolder.itemView.tag != user_id) return
                    val user_point = dataSnapshot.child("point").getValue().toString()
                    userListUserPoint.text = user_point
                }

            })
        }

    }
}
