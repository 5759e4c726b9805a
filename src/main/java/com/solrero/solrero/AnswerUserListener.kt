/*
 * Fills the author header of one answer row from a "user" snapshot. The name goes into the
 * TextView and the profile picture is loaded with Picasso; a bundled placeholder icon is used when
 * the stored image string is empty.
 */
package com.solrero.solrero

import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class AnswerUserListener(private val userName: TextView, private val profileImage: CircleImageView) : ValueEventListener{
    override fun onCancelled(p0: DatabaseError) {
    }

    override fun onDataChange(p0: DataSnapshot) {
        // When the user is missing or cannot be read, both views are left as they were.
        val user = p0.getValue(User::class.java) ?: return
        userName.setText(user.name)
        if (user.profile_image != "")
            Picasso.get().load(user.profile_image).into(profileImage)
        else
            Picasso.get().load(R.drawable.icon_fake_user).into(profileImage)
    }
}
