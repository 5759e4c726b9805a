/*
 * Lists the questions the signed-in user follows, newest first, and opens one in
 * QuestionDetailActivity when tapped. Two one-time reads run in sequence. The first collects the
 * followed question ids stored under following_questions for the current uid, and only inside its
 * callback does the second read load every question ordered by timestamp. Each question is kept
 * when its question_id matches a collected id, then the reversed list fills the adapter and the
 * progress bar gives way to either the list or the empty-state layout. A failure in either read
 * hides the progress bar and shows a toast.
 */
package com.solrero.solrero.NavigationFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Question
import com.solrero.solrero.QuestionDetailActivity
import com.solrero.solrero.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class MyFollowingFragment : Fragment() {

    companion object {

        fun newInstance() =
                MyFollowingFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_my_following, container, false)

        activity!!.findViewById<Toolbar>(R.id.toolBar).title = view.context.getString(R.string.my_following_questions)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_my_following)
        // Requires a signed-in user, as currentUser!! throws otherwise.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar_my_follow)
        progressBar.visibility = View.VISIBLE

        val linearLayoutNone = view.findViewById<LinearLayout>(R.id.linearLayout_my_follow_no_follow)

        val adapter = GroupAdapter<ViewHolder>()
        val adapterList = arrayListOf<QuestionRow>()
        val followList = arrayListOf<String>()

        val ref = FirebaseDatabase.getInstance().getReference("following_questions").child(uid)
        ref.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                p0.children.forEach {
                    // Each child's value, not its key, is taken as the followed question id,
                    // converted to text with toString.
                    val q = it.value.toString()
                    followList.add(q)

                }

                // This read starts inside the first callback, so followList is complete before any
                // question is matched against it.
                val ref = FirebaseDatabase.getInstance().getReference("questions").orderByChild("timestamp")
                ref.addListenerForSingleValueEvent(object: ValueEventListener{
                    override fun onDataChange(p0: DataSnapshot) {

                        p0.children.forEach {
                            val question = it.getValue(Question::class.java)
                            // Every question is compared with every followed id, e.g. 50 questions
                            // and 3 follows make 150 comparisons. A question is added once per
                            // matching entry, so an id stored twice gives two rows.
                            for (q in followList){
                                if (question!!.question_id == q){
                                    adapterList.add(QuestionRow(question))
                                }
                            }

                        }

                        // Questions arrive in ascending timestamp order, so reversing the list
                        // shows the newest first.
                        adapterList.reverse()
                        adapter.addAll(adapterList)
                        recyclerView.adapter = adapter

                        progressBar.visibility = View.INVISIBLE

                        // A count of zero means the user follows nothing or none of the followed
                        // ids matched a question, so the empty-state layout is shown.
                        if (recyclerView.adapter!!.itemCount == 0){
                            linearLayoutNone.visibility = View.VISIBLE
                        }
                        else{
                            linearLayoutNone.visibility = View.INVISIBLE
                        }

                    }

                    override fun onCancelled(p0: DatabaseError) {
                        progressBar.visibility = View.INVISIBLE
                        Toast.makeText(view.context, view.context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
                    }
                })


            }

            override fun onCancelled(p0: DatabaseError) {
                progressBar.visibility = View.INVISIBLE
                Toast.makeText(view.context, view.context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
            }
        })


        adapter.setOnItemClickListener { item, _ ->
            val context = view.context

            val intent = Intent(context, QuestionDetailActivity::class.java)

            val row = item as QuestionRow

            // The row already carries the full question, so it is passed directly without another
            // read.
            intent.putExtra(HomeFragment.QUESTION_KEY, row.question)

            startActivity(intent)

        }




        return view
    }


}
