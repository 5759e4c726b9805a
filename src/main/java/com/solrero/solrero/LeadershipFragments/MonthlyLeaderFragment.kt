/*
 * Builds a monthly leaderboard from a single read of the "monthly_leader" node ordered by point.
 * Children are ranked highest first into a rank-to-user-id map, and addMonthlyAdapter then fetches
 * each ranked user's "user" record followed by that user's monthly_leader entry. Ranks 1 to 3 fill
 * three fixed podium slots with name, point and profile picture. Lower ranks become LeadershipRow
 * items in the shared Groupie adapter, which is rebuilt in rank order as each reply arrives. The
 * map must be filled before addMonthlyAdapter runs, since it only iterates what is already there.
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.LeadershipRow
import com.solrero.solrero.Models.User
import com.solrero.solrero.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class MonthlyLeaderFragment : Fragment() {

    // Rank (starting at 1) to user id
    var monthlyLeaderMap: HashMap<Int, String> = hashMapOf()

    /**
     * Kept as a field and cleared at the start of every addMonthlyAdapter call, so rows from an
     * earlier load do not linger.
     */
    var adapter = GroupAdapter<ViewHolder>()

    companion object {

        fun newInstance(): MonthlyLeaderFragment {
            return MonthlyLeaderFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The ids looked up in addMonthlyAdapter must all exist in this layout.
        val view = inflater.inflate(R.layout.fragment_weekly_leader, container, false)

        // orderByChild sorts children by their "point" value in ascending order, so the highest
        // scorer arrives last.
        val ref: Query =
            FirebaseDatabase.getInstance().getReference("monthly_leader").orderByChild("point")

        // Reads once rather than listening, so the board does not update while the view is
        // showing.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Rank counter. For example, points 5, 20 and 12 arrive as 5, 12, 20; reversed, 20
                // gets rank 1, 12 rank 2 and 5 rank 3.
                var timer = 1
                // Cleared so a repeated callback cannot leave ranks from a previous read.
                monthlyLeaderMap.clear()
                // Children come in ascending point order, so reverse to rank the highest first
                for (task in dataSnapshot.children.reversed()) {
                    Log.e("TIMER", timer.toString())
                    val userId: String = task.key.toString()

                    monthlyLeaderMap[timer] = userId
                    timer += 1
                }
                // Called only after every rank is in the map.
                addMonthlyAdapter(view)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // On failure only the spinner is hidden and a toast shown; the podium and list
                // stay empty.
                view.findViewById<ProgressBar>(R.id.progressBar_fragment_leader).visibility = View.INVISIBLE
                Toast.makeText(view.context, R.string.error_try_again, Toast.LENGTH_SHORT).show()
            }

        })

        return view

    }


    private fun addMonthlyAdapter(view: View) {

        val firstName = view.findViewById<TextView>(R.id.textView_fragment_leader_first_name)
        val firstPoint = view.findViewById<TextView>(R.id.textView_fragment_leader_first_point)
        val firstProfile =
            view.findViewById<CircleImageView>(R.id.imageView_fragment_leader_first_profile)

        val secondName = view.findViewById<TextView>(R.id.textView_fragment_leader_second_name)
        val secondPoint = view.findViewById<TextView>(R.id.textView_fragment_leader_second_point)
        val secondProfile =
            view.findViewById<CircleImageView>(R.id.imageView_fragment_leader_second_profile)


        val thirdName = view.findViewById<TextView>(R.id.textView_fragment_leader_third_name)
        val thirdPoint = view.findViewById<TextView>(R.id.textView_fragment_leader_third_point)
        val thirdProfile =
            view.findViewById<CircleImageView>(R.id.imageView_fragment_leader_third_profile)


        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_leader)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar_fragment_leader)

        // With an empty map no lookups start, so the spinner has to be hidden here or it would
        // never go away.
        progressBar.visibility = if (monthlyLeaderMap.isEmpty()) View.INVISIBLE else View.VISIBLE
        adapter.clear()
        // rows of rank 4 and below, kept in rank order whatever order the lookups answer in
        val rows = sortedMapOf<Int, LeadershipRow>()

        // Each entry needs two nested reads. HashMap order and network timing are both arbitrary,
        // so slots can fill in any order.
        for (task in monthlyLeaderMap) {

            val userRef: DatabaseReference =
                FirebaseDatabase.getInstance().getReference("user").child(task.value)
            userRef.addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // A missing user record hides the spinner and leaves this rank's slot or row
                    // blank.
                    val user = dataSnapshot.getValue(User::class.java) ?: run { progressBar.visibility = View.INVISIBLE; return }

                    // The point is read again from the user's own entry, keyed by the record's
                    // user_id field rather than by the map value.
                    val pointRef: DatabaseReference =
                        FirebaseDatabase.getInstance().getReference("monthly_leader")
                            .child(user.user_id)
                    pointRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {

                            // task.key is the rank, which picks the podium slot.
                            if (task.key == 1) {
                                // An empty image path falls back to the bundled placeholder
                                // drawable.
                                if (user.profile_image != "") {
                                    Picasso.get().load(user.profile_image).into(firstProfile)
                                } else {
                                    Picasso.get().load(R.drawable.icon_fake_user)
                                        .into(firstProfile)
                                }

                                firstName.text = user.name
                                // If "point" is absent, Kotlin's toString on null shows the text
                                // "null".
                                firstPoint.text = dataSnapshot.child("point").value.toString()

                            } else if (task.key == 2) {
                                if (user.profile_image != "") {
                                    Picasso.get().load(user.profile_image).into(secondProfile)
                                } else {
                                    Picasso.get().load(R.drawable.icon_fake_user)
                                        .into(secondProfile)
                                }

                                secondName.text = user.name
                                secondPoint.text = dataSnapshot.child("point").value.toString()

                            } else if (task.key == 3) {
                                if (user.profile_image != "") {
                                    Picasso.get().load(user.profile_image).into(thirdProfile)
                                } else {
                                    Picasso.get().load(R.drawable.icon_fake_user)
                                        .into(thirdProfile)
                                }

                                thirdName.text = user.name
                                thirdPoint.text = dataSnapshot.child("point").value.toString()

                            } else {
                                // The rank is passed as text, for example rank 4 becomes "4".
                                rows[task.key] =
                                    LeadershipRow(
                                        user.user_id,
                                        task.key.toString(),
                                        "monthly_leader"
                                    )
                                // The adapter is cleared and refilled from the sorted map on every
                                // reply. If rank 6 answers before rank 5, the list reads 6 alone,
                                // then 5 and 6.
                                adapter.clear()
                                adapter.addAll(rows.values)
                            }
                            // Assigned on every reply, including podium ones, so the list is
                            // attached even when only ranks 1 to 3 exist.
                            recyclerView.adapter = adapter
                            // The first reply to arrive hides the spinner, even while other ranks
                            // are still loading.
                            progressBar.visibility = View.INVISIBLE
                        }

                        // A failed point read is ignored, and that rank stays blank.
                        override fun onCancelled(databaseError: DatabaseError) {
                        }
                    })
                }

                // A failed user read is likewise ignored, and the spinner is left as it is.
                override fun onCancelled(databaseError: DatabaseError) {}
            })

        }
    }
}
