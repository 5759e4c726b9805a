/*
 * Shows the signed-in user's conversations, one row per chat partner, fed by a live Firebase
 * listener on latest_messages under the user's uid. Each added or changed child is stored in
 * latestMessagesMap, and the whole list is then rebuilt from that map, sorted by timestamp.
 * Tapping a row opens ChatActivity for that partner, and a long press reveals delete and cancel
 * buttons on the row. The listener is attached in onCreate and detached in onDestroy, so both
 * lateinit fields must be set before the activity is destroyed.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class LatestMessagesActivity : AppCompatActivity() {

    /**
     * Keyed by the snapshot's child key, so a changed child replaces the earlier message for that
     * key instead of adding a second row.
     */
    var latestMessagesMap = HashMap<String,ChatMessage>()
    var adapter = GroupAdapter<ViewHolder>()
    private lateinit var latestMessagesRef: DatabaseReference
    private lateinit var latestMessagesListener: ChildEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_latest_messages)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_latest_messages)
        recyclerView.adapter = adapter

        listenForLatestMessages()

        findViewById<ImageView>(R.id.imageView_latest_messages_back).setOnClickListener{
            onBackPressed()
        }
        // The row's chatPartnerId is passed under HomeFragment.USER_PROFILE_KEY, so ChatActivity
        // opens the conversation with the other person rather than with the current user.
        adapter.setOnItemClickListener { item, view ->
            val intent = Intent(this, ChatActivity::class.java)
            val row = item as LatestMessagesRow
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, row.chatPartnerId)
            startActivity(intent)
        }

        adapter.setOnItemLongClickListener { item, view ->
            val row = item as LatestMessagesRow

            val delete: TextView = view.findViewById(R.id.textView_latest_messages_delete)
            val cancel: TextView = view.findViewById(R.id.textView_latest_messages_cancel)

            delete.visibility = View.VISIBLE
            cancel.visibility = View.VISIBLE

            // Requires a signed-in user, and the !! throws otherwise; the paths below use
            // latest_messages/<own uid>/<partner id>, the same node this activity listens to.
            val currentUser = FirebaseAuth.getInstance().currentUser!!
            val fromId = currentUser.uid
            val toId = row.chatPartnerId

            delete.setOnClickListener {
                val fbRef_user_messages_current_user = FirebaseDatabase.getInstance().getReference("user_messages").child(fromId).child(toId)
                // The latest_messages entry is removed only after the user_messages removal
                // succeeds, and the list reloads only after both succeed; if either fails, nothing
                // more happens and the row stays.
                fbRef_user_messages_current_user.removeValue().addOnCompleteListener {
                    if (it.isSuccessful){
                        val fbRef_latest_messages_current_user = FirebaseDatabase.getInstance().getReference("latest_messages").child(fromId).child(toId)
                        fbRef_latest_messages_current_user.removeValue().addOnCompleteListener {
                            if (it.isSuccessful){
                                // restart the activity to reload the list
                                finish()
                                // Here intent is the activity's own launching intent, not the
                                // ChatActivity intent built in the click handler.
                                startActivity(intent)
                            }
                        }
                    }
                }
            }

            cancel.setOnClickListener {
                delete.visibility = View.INVISIBLE
                cancel.visibility = View.INVISIBLE
            }
            // Marks the long press as handled.
            return@setOnItemLongClickListener true
        }

    }

    /**
     * Rebuilds every row from the map: for timestamps 30, 10 and 20 the rows come out as 10, 20,
     * 30, oldest first, because sortedBy is ascending and toMap keeps that order.
     */
    private fun refreshRecyclerViewMessages(){
        adapter.clear()

        latestMessagesMap.toList().sortedBy {
            (_, value) -> value.timestamp
        }.toMap().forEach {
            adapter.add(LatestMessagesRow(it.value))
        }
    }

    private fun listenForLatestMessages(){
        val fromID = FirebaseAuth.getInstance().uid

        // The !! throws when no user is signed in.
        latestMessagesRef = FirebaseDatabase.getInstance().getReference("latest_messages").child(fromID!!)
        latestMessagesListener = object : ChildEventListener{
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?) {
                // A snapshot that cannot be read as a ChatMessage is skipped, and the list is left
                // unchanged.
                val chatMessage = dataSnapshot.getValue(ChatMessage::class.java) ?: return
                latestMessagesMap[dataSnapshot.key.toString()] = chatMessage
                refreshRecyclerViewMessages()
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, p1: String?) {
                val chatMessage = dataSnapshot.getValue(ChatMessage::class.java) ?: return
                latestMessagesMap[dataSnapshot.key.toString()] = chatMessage
                refreshRecyclerViewMessages()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }
        }
        latestMessagesRef.addChildEventListener(latestMessagesListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        latestMessagesRef.removeEventListener(latestMessagesListener)
    }
}
