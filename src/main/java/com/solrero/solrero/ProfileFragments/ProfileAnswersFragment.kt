/*
 * Lists the answers written by one user on a profile screen. onCreateView reads the whole answers
 * node once, sorted by timestamp, and keeps the entries whose user_id matches the id passed in the
 * fragment arguments. It shows them newest first through a Groupie adapter. Tapping a row loads
 * that answer's question by id, then opens QuestionDetailActivity with it.
 */
package com.solrero.solrero.ProfileFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.NavigationFragments.MyAnswerRow
import com.solrero.solrero.QuestionDetailActivity
import com.solrero.solrero.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class ProfileAnswersFragment : Fragment() {
    var user_id: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_profile_answers, container, false)
        // Arguments must be set before the view is built, or the !! throws. A missing key leaves
        // user_id null, which then matches only answers whose user_id is also null.
        user_id = arguments!!.getString(HomeFragment.USER_PROFILE_KEY)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView_fragment_profile_answers)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar_fragment_profile_answers)
        progressBar.visibility = View.VISIBLE
        val adapter = GroupAdapter<ViewHolder>()
        val adapterList = ArrayList<MyAnswerRow>()
        val ref: DatabaseReference = FirebaseDatabase.getInstance().getReference("answers")
        // Downloads every answer instead of querying by user, so the filtering in onDataChange
        // happens on the device. The single-value listener fires once and does not follow later
        // changes.
        ref.orderByChild("timestamp").addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
                progressBar.visibility = View.INVISIBLE
                Toast.makeText(view.context, R.string.error_try_again, Toast.LENGTH_SHORT).show()
            }
            override fun onDataChange(p0: DataSnapshot) {
                p0.children.forEach {
                    val answer: Answer = it.getValue(Answer::class.java)!!
                    if (answer.user_id == user_id)
                        adapterList.add(MyAnswerRow(answer))
                }
                // Firebase returns children in ascending timestamp order, so reversing puts the
                // newest first: timestamps 100, 200, 300 are shown as 300, 200, 100.
                adapterList.reverse()
                adapter.addAll(adapterList)
                // The adapter is attached only after it is filled, so the list stays empty behind
                // the progress bar until the data or an error arrives.
                recyclerView.adapter = adapter
                progressBar.visibility = View.INVISIBLE
            }
        })
        // Registered before the data loads; every item added to this adapter is a MyAnswerRow,
        // which the cast relies on.
        adapter.setOnItemClickListener { item, _ ->
            val intent =  Intent(view.context, QuestionDetailActivity::class.java)
            val myAnswerRow: MyAnswerRow = item as MyAnswerRow
            val ref = FirebaseDatabase.getInstance().getReference("questions")
            // The answer holds only the question id, so the full question is fetched before the
            // detail screen can open.
            ref.child(myAnswerRow.answer.question_id).addListenerForSingleValueEvent(object: ValueEventListener{
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(view.context, R.string.error_try_again, Toast.LENGTH_SHORT).show()
                }
                override fun onDataChange(snapshot: DataSnapshot) {
                    val question: Question? = snapshot.getValue(Question::class.java)
                    // The fragment may be detached by the time this second read returns, and
                    // startActivity would then throw. A deleted question or a detached fragment
                    // therefore ends the click with no feedback.
                    if (question == null || !isAdded) return
                    intent.putExtra(HomeFragment.QUESTION_KEY, question)
                    startActivity(intent)
                }
            })

        }
        return view
    }

    companion object {
        fun newInstance(): ProfileAnswersFragment = ProfileAnswersFragment()
    }
}
