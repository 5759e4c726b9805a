/*
 * Sends a new-follower push only if the followed user's notification settings allow it. It checks
 * the settings snapshot for follower_notify equal to "yes", reads the follower's record under
 * user/uid once, and passes that name to ProfileActivity.pushNotificationFollower.
 */
package com.solrero.solrero

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User

//Follow state Notify Listener
class FollowNotifyListener(val activity: ProfileActivity, val uid:String):
    ValueEventListener {
    override fun onCancelled(p0: DatabaseError) {
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing follower_notify child turns into the text "null", which fails the check, so no
        // notification is sent.
        val followerNotify = dataSnapshot.child("follower_notify").value.toString()
        if(followerNotify=="yes"){
            FirebaseDatabase.getInstance().getReference("user").child(uid).addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {

                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val data_user = dataSnapshot.getValue(User::class.java)
                        if(data_user ==null){
                            // A follower with no user record ends here with an exception, and no
                            // notification is sent.
                            throw NullPointerException()
                        }else{
                            val userName = data_user.name
                            activity.pushNotificationFollower(userName)
                        }
                    }
                })
        }

    }
}
