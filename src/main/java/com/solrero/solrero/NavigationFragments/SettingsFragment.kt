/*
 * Shows the current user's three notification preferences as switches and writes any change back
 * to the database. It reads notification_settings/<uid> once and checks each switch whose stored
 * value is "yes". Only after that does it attach change listeners, which store "yes" or "no" under
 * the matching child. Setting the initial state before the listeners exist keeps that programmatic
 * checking from writing values back. The fragment also retitles the toolbar that belongs to its
 * host activity.
 */
package com.solrero.solrero.NavigationFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.R

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // The toolbar is part of the host activity's layout, so the fragment must already be
        // attached when its view is created; activity!! throws otherwise.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolBar)
        toolbar.setTitle(view.context.getString(R.string.settings))
        val answerSwitch = view.findViewById<Switch>(R.id.switch_fragment_settings_answer)
        val followerSwitch = view.findViewById<Switch>(R.id.switch_fragment_settings_follower)
        val messageSwitch = view.findViewById<Switch>(R.id.switch_fragment_settings_message)
        // Requires a signed-in user; with none, the !! throws before any view is returned.
        val currentUserUid = FirebaseAuth.getInstance().currentUser!!.uid
        val reference = FirebaseDatabase.getInstance().getReference("notification_settings")
        // This is a single read, not a live listener, so values changed elsewhere afterwards are
        // not reflected in the switches.
        reference.child(currentUserUid).addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing child gives null, and Kotlin's toString() on null yields "null". Such
                // a setting therefore leaves its switch unchecked, like any value other than
                // "yes".
                val getAnswerNotifySettings = dataSnapshot.child("answer_notify").getValue().toString()
                val getFollowerNotifySettings = dataSnapshot.child("follower_notify").getValue().toString()
                val getMessageNotifySettings = dataSnapshot.child("message_notify").getValue().toString()
                if(getAnswerNotifySettings == "yes") {
                    answerSwitch.isChecked = true
                }

                if(getFollowerNotifySettings == "yes") {
                    followerSwitch.isChecked = true
                }

                if(getMessageNotifySettings == "yes") {
                    messageSwitch.isChecked = true
                }


                // Listeners are attached only inside this callback, so a switch toggled before the
                // read completes, or after a cancelled read, writes nothing.
                val notificationSettingsReference = FirebaseDatabase.getInstance().getReference("notification_settings").child(currentUserUid)
                answerSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    if(isChecked) {
                        notificationSettingsReference.child("answer_notify").setValue("yes")
                    } else {
                        notificationSettingsReference.child("answer_notify").setValue("no")
                    }
                }

                followerSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    if(isChecked) {
                        notificationSettingsReference.child("follower_notify").setValue("yes")
                    } else {
                        notificationSettingsReference.child("follower_notify").setValue("no")
                    }
                }

                messageSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    if(isChecked) {
                        notificationSettingsReference.child("message_notify").setValue("yes")
                    } else {
                        notificationSettingsReference.child("message_notify").setValue("no")
                    }
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
        return view
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the signed-in user when the view is created.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
