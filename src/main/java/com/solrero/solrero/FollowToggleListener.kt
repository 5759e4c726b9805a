/*
 * Keeps the follow relation between uid and the profile owner (activity.user_id) in step with a
 * toggle button. Checking it swaps the icon, writes the pair into both the following and follower
 * trees, and reads the owner's notification_settings once through FollowNotifyListener. Unchecking
 * it swaps the icon back and removes both entries.
 */
package com.solrero.solrero

import android.widget.CompoundButton
import android.widget.ToggleButton

import androidx.core.content.ContextCompat

import com.google.firebase.database.FirebaseDatabase

class FollowToggleListener(val activity: ProfileActivity, val uid: String):
    CompoundButton.OnCheckedChangeListener {
    /**
     * CompoundButton calls this on every checked-state change, including one made in code through
     * setChecked, so such a change also writes to the database.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(isChecked){
            val followingButton = activity.findViewById<ToggleButton>(R.id.toggleButton_profile_add)
            followingButton.background = ContextCompat.getDrawable(activity, R.drawable.icon_tick_fill)
            // Both sides are stored so each user's lists can be read directly; the second write is
            // what updates ProfileActivity's live follower count for this profile.
            FirebaseDatabase.getInstance().getReference("following").child(uid).child(activity.user_id).setValue(activity.user_id)
            FirebaseDatabase.getInstance().getReference("follower").child(activity.user_id).child(uid).setValue(uid)
            FirebaseDatabase.getInstance().getReference("notification_settings").child(activity.user_id).addListenerForSingleValueEvent(
                FollowNotifyListener(activity,uid)
            )
        }
        else{
            val followingButton = activity.findViewById<ToggleButton>(R.id.toggleButton_profile_add)
            followingButton.background = ContextCompat.getDrawable(activity, R.drawable.icon_add)
            FirebaseDatabase.getInstance().getReference("following").child(uid).child(activity.user_id).removeValue()
            FirebaseDatabase.getInstance().getReference("follower").child(activity.user_id).child(uid).removeValue()
        }
    }
}
