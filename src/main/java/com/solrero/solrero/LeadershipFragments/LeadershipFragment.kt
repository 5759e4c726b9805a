/*
 * Loads a points ranking and fills a leader screen with it. One read of the "leadership" node,
 * ordered by point, turns child keys into a rank-to-user-id map, with the highest points getting
 * rank 1. addLeadershipAdapter then looks up each ranked user's profile and point. Ranks 1 to 3 go
 * into fixed podium views, and every other rank becomes a row in a RecyclerView. The fields
 * leadershipMap and adapter hold the state shared between the two steps, and the map must be
 * filled before addLeadershipAdapter runs.
 */
package com.solrero.solrero.LeadershipFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.LeadershipRow
import com.solrero.solrero.Models.User
import com.solrero.solrero.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class LeadershipFragment : Fragment() {
    /**
     * Maps a 1-based rank to a user id. For example, points 5, 9 and 7 arrive as 5, 7, 9, are
     * reversed to 9, 7, 5, and give {1: id with 9, 2: id with 7, 3: id with 5}.
     */
    var leadershipMap = HashMap<Int,String>()
    var adapter = GroupAdapter<ViewHolder>()
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.fragment_weekly_leader, container, false)

        val leadershipRef = FirebaseDatabase.getInstance().getReference("leadership").orderByChild("point")
        // Single-value listener: the ranking is read once and later changes are not pushed. A
        // cancelled read hides the spinner and shows a retry toast.
        leadershipRef.addListenerForSingleValueEvent(object:ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                view.findViewById<ProgressBar>(R.id.progressBar_fragment_leader).visibility = View.INVISIBLE
                Toast.makeText(view.context, R.string.error_try_again, Toast.LENGTH_SHORT).show()
            }
            override fun onDataChange(p0: DataSnapshot) {
                val q = p0.children
                // timer is the next rank to hand out, starting at 1.
                var timer = 1
                // Cleared so ranks from an earlier load by this fragment instance do not mix with
                // the new ones.
                leadershipMap.clear()

               // children arrive in ascending point order, so reverse to rank highest first
               q.reversed().forEach{
                    Log.e("TIMER",timer.toString())

                        val user_id = it.key.toString()

                leadershipMap[timer] = user_id
                timer++
                }
                for ((key, value) in leadershipMap) {
                    Log.e("Sort: ",key.toString())
                }
                // Called only here, after the map is complete, because addLeadershipAdapter
                // iterates it.
                addLeadershipAdapter(view)
            }
        })




        return  view

    }


     /**
      * Each ranked entry triggers two nested single reads: first the user record, then that user's
      * leadership entry for the point. Answers come back asynchronously in any order, and each one
      * fills the slot chosen by its own rank key.
      */
     private fun addLeadershipAdapter(view:View) {
         adapter.clear()
         val first_name = view.findViewById<TextView>(R.id.textView_fragment_leader_first_name)
         val first_point = view.findViewById<TextView>(R.id.textView_fragment_leader_first_point)
         val first_profile = view.findViewById<CircleImageView>(R.id.imageView_fragment_leader_first_profile)


         val second_name = view.findViewById<TextView>(R.id.textView_fragment_leader_second_name)
         val second_point = view.findViewById<TextView>(R.id.textView_fragment_leader_second_point)
         val second_profile = view.findViewById<CircleImageView>(R.id.imageView_fragment_leader_second_profile)

         val third_name = view.findViewById<TextView>(R.id.textView_fragment_leader_third_name)
         val third_point = view.findViewById<TextView>(R.id.textView_fragment_leader_third_point)
         val third_profile = view.findViewById<CircleImageView>(R.id.imageView_fragment_leader_third_profile)


         val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_leader)
         val progressBar = view.findViewById<ProgressBar>(R.id.progressBar_fragment_leader)

         // The spinner stays visible while lookups are pending. With an empty map no callback will
         // ever run to hide it, so it is hidden at once.
         progressBar.visibility = if (leadershipMap.isEmpty()) View.INVISIBLE else View.VISIBLE
         // rows of rank 4 and below, kept in rank order whatever order the lookups answer in
         val rows = sortedMapOf<Int, LeadershipRow>()

         for(task in leadershipMap) {
             // The callbacks capture the entry task, so each one keeps the rank it was started
             // for.
             val userRef = FirebaseDatabase.getInstance().getReference("user").child(task.value)
             userRef.addListenerForSingleValueEvent(object:ValueEventListener {
                 override fun onCancelled(p0: DatabaseError) {}


                 override fun onDataChange(p0: DataSnapshot) {
                     // If no user record exists, the spinner is hidden and this rank is skipped.
                     val user = p0.getValue(User::class.java) ?: run { progressBar.visibility = View.INVISIBLE; return }
                     val ref = FirebaseDatabase.getInstance().getReference("leadership")
                     // The point shown is read from the leadership entry keyed by user_id, not
                     // from the earlier ranking snapshot.
                     ref.child(user.user_id).addListenerForSingleValueEvent(object: ValueEventListener{
                         override fun onCancelled(p0: DatabaseError) {}

                         override fun onDataChange(dataSnapshot: DataSnapshot) {


                             if (task.key == 1) {


                                 // An empty profile_image falls back to the placeholder drawable.
                                 if (user.profile_image !="") {
                                     Picasso.get().load(user.profile_image).into(first_profile)
                                 } else {
                                     Picasso.get().load(R.drawable.icon_fake_user).into(first_profile)

                                 }
                                 first_name.text = user.name
                                 first_point.text = dataSnapshot.child("point").value.toString()

                             } else if (task.key == 2) {

                                 if (user.profile_image != "") {
                                     Picasso.get().load(user.profile_image).into(second_profile)
                                 } else {
                                     Picasso.get().load(R.drawable.icon_fake_user).into(second_profile)

                                 }
                                 second_name.text = user.name
                                 second_point.text = dataSnapshot.child("point").value.toString()

                             } else if (task.key == 3) {
                                 if (user.profile_image != "") {
                                     Picasso.get().load(user.profile_image).into(third_profile)
                                 } else {
                                     Picasso.get().load(R.drawable.icon_fake_user).into(third_profile)

                                 }
                                 third_name.text = user.name
                                 third_point.text = dataSnapshot.child("point").value.toString()

                             } else {
                                 // rows is sorted by rank, so if rank 5 answers before rank 4, the
                                 // adapter is still rebuilt as 4, 5. Clearing and re-adding all
                                 // rows each time keeps the adapter's order matching rows.
                                 rows[task.key] = LeadershipRow(user.user_id, task.key.toString(),"leadership" )
                                 adapter.clear()
                                 adapter.addAll(rows.values)

                             }


                             // This runs after every answered lookup. The spinner is therefore
                             // hidden by the first answer that arrives, not the last.
                             recyclerView.adapter = adapter
                             progressBar.visibility = View.INVISIBLE
                         }


                     })
                 }


             })





         }

    }




    companion object {
        /**
         * Builds the fragment with no arguments.
         */
        fun newInstance(): LeadershipFragment = LeadershipFragment()



    }
}
