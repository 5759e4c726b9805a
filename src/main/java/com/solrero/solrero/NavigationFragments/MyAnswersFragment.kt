/*
 * Shows the signed-in user's own answers, newest first, and opens the related question when one is
 * tapped. onCreateView sets up the views and starts a one-time read of every answer, keeping those
 * whose user_id matches the current uid. Only then does it attach the filled adapter and swap the
 * progress bar for either the list or the empty-state layout. Tapping a row starts a second
 * one-time read of that answer's question and passes the result to QuestionDetailActivity.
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
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import com.solrero.solrero.QuestionDetailActivity
import com.solrero.solrero.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class MyAnswersFragment : Fragment() {

    companion object {

        fun newInstance() =
                MyAnswersFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_my_answers, container, false)

        // The title is set on the host activity's toolbar, so it changes each time this fragment's
        // view is created.
        activity!!.findViewById<Toolbar>(R.id.toolBar).title = view.context.getString(R.string.my_answers)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_my_answers)


        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar_my_answers)
        progressBar.visibility = View.VISIBLE

        val linearLayoutNone = view.findViewById<LinearLayout>(R.id.linearLayout_my_answers_no_answer)

        val adapter = GroupAdapter<ViewHolder>()
        val adapterList = arrayListOf<MyAnswerRow>()

        // Requires a signed-in user; currentUser!! throws if there is none.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The whole answers node is downloaded and filtered on the client, and orderByChild
        // returns the children sorted by timestamp in ascending order.
        val ref = FirebaseDatabase.getInstance().getReference("answers").orderByChild("timestamp")
        ref.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                p0.children.forEach {

                    val answer = it.getValue(Answer::class.java)!!

                    if (answer.user_id == uid){
                        adapterList.add(MyAnswerRow(answer))
                    }




                }

                // Reversing the ascending order puts the newest answer first, e.g. timestamps 100,
                // 200, 300 become 300, 200, 100.
                adapterList.reverse()
                adapter.addAll(adapterList)
                recyclerView.adapter = adapter

                progressBar.visibility = View.INVISIBLE

                // A count of zero means no answer in the node had this user's uid, so the
                // empty-state layout is shown instead of the list.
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


        // The listener is registered on the adapter before the read completes, so it is already in
        // place when the adapter is attached to the RecyclerView.
        adapter.setOnItemClickListener { item, _ ->
            val context = view.context

            val intent = Intent(context, QuestionDetailActivity::class.java)

            val row = item as MyAnswerRow

            // The row holds only the answer, so the question has to be fetched by question_id
            // before it can be passed on.
            val ref = FirebaseDatabase.getInstance().getReference("questions").child(row.answer.question_id)
            ref.addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onDataChange(p0: DataSnapshot) {

                    val q = p0.getValue(Question::class.java)
                    // Nothing happens if the question no longer exists or the fragment was
                    // detached while the read was pending, since startActivity needs an attached
                    // fragment.
                    if (q == null || !isAdded) return

                    intent.putExtra(HomeFragment.QUESTION_KEY, q)

                    startActivity(intent)

                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })

        }





        return view
    }


}
