/*
 * Builds the home screen: it inflates the layout, links four shortcut panels to other screens,
 * loads every question once from the Firebase "questions" node, and lists them newest first
 * through a Groupie adapter. The fetched rows are kept in adapterList. The filter dialog reads
 * that list to refill the shared adapter with only waiting or only solved questions. The
 * swipe-refresh and category listeners receive the three spinners, the list view and the progress
 * bar. Tapping a row opens the detail screen with that row's question.
 */
package com.solrero.solrero.NavigationFragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.AddQuestionActivity
import com.solrero.solrero.LatestMessagesActivity
import com.solrero.solrero.LeadershipActivity
import com.solrero.solrero.Models.Question
import com.solrero.solrero.QuestionDetailActivity
import com.solrero.solrero.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class HomeFragment : Fragment(){

    companion object{

        fun newInstance(): HomeFragment = HomeFragment()

        /**
         * Extra name under which a tapped row's Question is handed to QuestionDetailActivity.
         */
        var QUESTION_KEY = "QUESTION_KEY"
        var USER_PROFILE_KEY = "USER_PROFILE_KEY"
    }

    /**
     * Holds the rows the RecyclerView actually shows; the filter buttons clear and refill it, so
     * it may hold only part of adapterList.
     */
    var adapter = GroupAdapter<ViewHolder>()
    /**
     * Full set of fetched rows, newest first, which the filter buttons read from.
     */
    var adapterList = arrayListOf<QuestionRow>()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar_home_fragment)
        // Stays visible until the fetch finishes; both onCancelled and onDataChange hide it.
        progressBar.visibility = View.VISIBLE
        // The fragment must be attached to an activity whose layout has a Toolbar with id toolBar,
        // or this line throws.
        activity!!.findViewById<Toolbar>(R.id.toolBar).title =
            view.context.getString(R.string.app_name)

        val askQuestion = view.findViewById<LinearLayout>(R.id.linearLayout_home_fragment_ask_question)

        askQuestion.setOnClickListener {

            val intent = Intent(view.context, AddQuestionActivity::class.java)
            startActivity(intent)
        }

        val messages = view.findViewById<LinearLayout>(R.id.linearLayout_home_fragment_messages)

        messages.setOnClickListener {

            val intent = Intent(view.context, LatestMessagesActivity::class.java)
            startActivity(intent)
        }

        val leadership = view.findViewById<LinearLayout>(R.id.linearLayout_home_fragment_leadership)

        leadership.setOnClickListener {

            val intent = Intent(view.context, LeadershipActivity::class.java)
            startActivity(intent)
        }

        val filter = view.findViewById<LinearLayout>(R.id.linearLayout_home_fragment_filter)

        filter.setOnClickListener {

            //Dialog oluşturma
            val mDialogView =
                LayoutInflater.from(view.context).inflate(R.layout.fragment_select_filter_type, null)
            val mBuilder = AlertDialog.Builder(view.context).setView(mDialogView)
            // show() builds and displays the dialog in one step and returns it, so each button
            // below can dismiss it.
            val mAlertDialog = mBuilder.show()

            val button_solving = mDialogView.findViewById<Button>(R.id.button_select_filter_type_solving)

            button_solving.setOnClickListener {

                mAlertDialog.dismiss()

                // Clearing first makes each filter replace the previous one instead of adding to
                // it; for statuses [solved, waiting, solved], the solving button leaves just the
                // waiting row.
                adapter.clear()

                for (i in 0 until adapterList.size) {

                    // The stored status is compared with the localized string resource, so a
                    // question matches only if its status text equals wait_answer in the current
                    // locale.
                    if (adapterList[i].question.status == view.context.getString(R.string.wait_answer)) {
                        adapter.add(adapterList[i])
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            val button_solved = mDialogView.findViewById<Button>(R.id.button_select_filter_type_solved)

            button_solved.setOnClickListener {

                mAlertDialog.dismiss()

                adapter.clear()

                for (i in 0 until adapterList.size) {

                    if (adapterList[i].question.status == view.context.getString(R.string.solved)) {
                        adapter.add(adapterList[i])
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            val button_close = mDialogView.findViewById<Button>(R.id.button_select_filter_type_close)

            button_close.setOnClickListener {

                mAlertDialog.dismiss()

            }
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_home)

        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_fragment_home)


        // A single-value listener reads the node once, so new questions appear only after another
        // load.
        FirebaseDatabase.getInstance().getReference("questions")
            .orderByChild("timestamp")
            .addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.INVISIBLE
                    Toast.makeText(view.context, view.context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
                }

                override fun onDataChange(snapshot: DataSnapshot) {

                    snapshot.children.forEach {

                        // Each child must map to a non-null Question, or the !! throws.
                        val question = it.getValue(Question::class.java)!!
                        adapterList.add(QuestionRow(question))
                    }

                    // orderByChild returns ascending timestamps, so reversing puts the newest
                    // first: timestamps 100, 200, 300 become 300, 200, 100.
                    adapterList.reverse()
                    adapter.addAll(adapterList)
                    // The adapter is attached only once data has arrived, so the list stays empty
                    // until then.
                    recyclerView.adapter = adapter

                    progressBar.visibility = View.INVISIBLE

                }
            })

        // Backing items for spinner_category_3; the same list object is passed to
        // CategoryChangeListener below.
        val myList = arrayListOf<String>()

        val spinner_category_1 = view.findViewById<Spinner>(R.id.spinner_fragment_home_category_1)
        val spinner_category_2 = view.findViewById<Spinner>(R.id.spinner_fragment_home_category_2)
        val spinner_category_3 = view.findViewById<Spinner>(R.id.spinner_fragment_home_category_3)

        swipeRefresh.setOnRefreshListener(
            HomeRefreshListener(
                this,
                spinner_category_3,
                spinner_category_2,
                spinner_category_1,
                recyclerView,
                progressBar,
                swipeRefresh
            )
        )

        // Placed at index 0 so that this entry is the spinner's first choice.
        myList.add(0, "Tüm Konular")

        val spinner_adapter = ArrayAdapter(
            view.context,
            R.layout.spinner_item_home_fragment,
            myList
        )
        // The closed spinner uses the custom item layout, while the open dropdown uses the
        // platform's standard row.
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_category_3.adapter = spinner_adapter

        val tyt_matematik = resources.getStringArray(R.array.tyt_matematik)
        val tyt_geometri = resources.getStringArray(R.array.tyt_geometri)
        val ayt_matematik = resources.getStringArray(R.array.ayt_matematik)
        val ayt_geometri = resources.getStringArray(R.array.ayt_geometri)

        // Same ordered query as above, but read separately for the category listener.
        val query = FirebaseDatabase.getInstance().getReference("questions")
            .orderByChild("timestamp")

        query.addListenerForSingleValueEvent(
            CategoryChangeListener(
                this,
                spinner_category_1,
                myList,
                spinner_category_2,
                spinner_adapter,
                tyt_matematik,
                tyt_geometri,
                ayt_matematik,
                ayt_geometri,
                spinner_category_3
            )
        )

        // Because the listener is on the adapter, it also works for filtered rows; the cast holds
        // because only QuestionRow items are ever added here.
        adapter.setOnItemClickListener { item, _ ->

            val intent = Intent(view.context, QuestionDetailActivity::class.java)

            val row = item as QuestionRow
            // Passing Question as an extra requires it to be Parcelable or Serializable.
            intent.putExtra(QUESTION_KEY, row.question)
            startActivity(intent)
        }

        return view
    }

}
