/*
 * Fills ProfileActivity's header from a user database record each time that record changes. It
 * shows the photo or a placeholder, the name, and "title, age". It then reads following/<uid> once
 * and marks the follow toggle when the activity's user_id appears among its values. Only after
 * that does it attach FollowToggleListener.
 */
package com.solrero.solrero

import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

/**
 * uid keys the following lookup and is passed on to FollowToggleListener.
 */
class ProfileUserListener(private val activity: ProfileActivity, private val uid: String) :
    ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        return
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing record or one that can't be mapped to User returns early, leaving the views
        // unchanged.
        val user = snapshot.getValue(User::class.java) ?: return

        // User Photo
        if (user.profile_image != "") {
            Picasso.get().load(user.profile_image).into(activity.findViewById<CircleImageView>(R.id.imageView_profile_photo))
        } else {
            Picasso.get().load(R.drawable.icon_fake_user).into(activity.findViewById<CircleImageView>(R.id.imageView_profile_photo))
        }

        // User Name
        activity.findViewById<TextView>(R.id.textView_profile_user_name).text = user.name

        // User Age-Title
        activity.findViewById<TextView>(R.id.textView_profile_user_title).text = user.title + ", " + user.age

        // Basarili ise uid si takip listesinde mi diye kontrol et eger var ise takip butonunu dolu yap.
        val followingReference = FirebaseDatabase.getInstance().getReference("following").child(uid)
        // Single read: later changes to the following list don't update the toggle from here.
        followingReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(snapshot: DataSnapshot) {
                for (snap in snapshot.children) {
                    // The toggle is only ever set to checked here; if no child matches, it keeps
                    // its existing state.
                    if (activity.user_id == snap.value.toString()) {
                        activity.findViewById<ToggleButton>(R.id.toggleButton_profile_add).isChecked = true
                        activity.findViewById<ToggleButton>(R.id.toggleButton_profile_add).background = ContextCompat.getDrawable(activity, R.drawable.icon_tick_fill)
                    }
                }
                // Listener listener icine kondu
                activity.findViewById<ToggleButton>(R.id.toggleButton_profile_add).setOnCheckedChangeListener(FollowToggleListener(activity, uid))
            }
        })
    }
}
