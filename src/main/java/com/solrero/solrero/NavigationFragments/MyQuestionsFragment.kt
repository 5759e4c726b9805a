/*
 * Lists the signed-in user's own questions, newest first, and opens a question's detail screen on
 * tap. onCreateView reads the whole questions node once, ordered by timestamp. It keeps entries
 * whose user_id matches the current uid, reverses them and fills a GroupAdapter. The progress bar
 * stays visible until the read finishes or fails, and an empty-state layout is shown when nothing
 * matched.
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
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class MyQuestionsFragment : Fragment() {

    companion object {
        fun newInstance(): MyQuestionsFragment {
            return MyQuestionsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_my_questions, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_my_questions)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar_my_questions)
        progressBar.visibility = View.VISIBLE

        // Sets the title on the host activity's toolbar, so the activity must be attached and must
        // contain that toolbar.
        activity!!.findViewById<Toolbar>(R.id.toolBar).title = view.context.getString(R.string.my_questions)

        val linearLayoutNone = view.findViewById<LinearLayout>(R.id.linearLayout_my_question_no_question)

        val adapter = GroupAdapter<ViewHolder>()
        val adapterList = ArrayList<Item<ViewHolder>>()

        // Requires a signed-in user; with none, the non-null assertion throws.
        val myQuestions = FirebaseAuth.getInstance().currentUser!!
        val uid = myQuestions.uid

        val categoryRef = FirebaseDatabase.getInstance().getReference("questions").orderByChild("timestamp")
        // A single-value read: the list is built once and does not update when questions change
        // later.
        categoryRef.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                progressBar.visibility = View.INVISIBLE
                Toast.makeText(view.context, view.context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (questionSnapshot in dataSnapshot.children) {
                    val question = questionSnapshot.getValue(Question::class.java)
                    if (question!!.user_id == uid) {
                        adapterList.add(MyQuestionRow(question))
                    }
                }
                // orderByChild sorts ascending by timestamp, so reversing puts the newest question
                // first.
                adapterList.reverse()
                adapter.addAll(adapterList)
                // The adapter is attached only after the data arrives, and the empty check runs on
                // the filled adapter.
                recyclerView.adapter = adapter
                progressBar.visibility = View.INVISIBLE
                if (recyclerView.adapter!!.itemCount == 0) {
                    linearLayoutNone.visibility = View.VISIBLE
                } else {
                    linearLayoutNone.visibility = View.INVISIBLE
                }
            }
        })

        adapter.setOnItemClickListener { item, _ ->
            val intent = Intent(view.context, QuestionDetailActivity::class.java)
            // Only MyQuestionRow items are added to this adapter, so the cast holds; the Question
            // is passed as an extra under HomeFragment.QUESTION_KEY.
            val row = item as MyQuestionRow
            intent.putExtra(HomeFragment.QUESTION_KEY, row.question)
            startActivity(intent)
        }

        return view
    }

}
