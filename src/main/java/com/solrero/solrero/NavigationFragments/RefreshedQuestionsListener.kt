/*
 * Rebuilds the home feed after a refresh from a snapshot of all questions sorted by timestamp.
 * Each question is kept or dropped by the current spinner selections. The kept rows are reversed
 * so the newest comes first, added to the fragment's adapter, and the adapter is set on the list
 * again. On success and on cancel alike, the progress bar is hidden and the swipe animation ends.
 */
package com.solrero.solrero.NavigationFragments

import android.view.View
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Question
import com.solrero.solrero.R

internal class RefreshedQuestionsListener(private val outer: HomeRefreshListener) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {

        snapshot.children.forEach {

            // Every child must read as a Question; a null result throws here and stops the whole
            // rebuild.
            val question = it.getValue(Question::class.java)!!

            // With all topics and all subjects selected, every question is kept. With a subject
            // but all topics, a question is kept when category_1 and category_2 match the first
            // two spinners. With a topic, category_3 must match as well. For example, spinners A,
            // B and all topics keep every question stored with A and B.
            if (outer.spinnerCategory3.selectedItem.toString() == "Tüm Konular") {
                if (outer.spinnerCategory2.selectedItem.toString() == "Tüm Dersler") {
                    outer.fragment.adapterList.add(QuestionRow(question))
                } else {
                    if (question.category_1 == outer.spinnerCategory1.selectedItem.toString()) {
                        if (question.category_2 == outer.spinnerCategory2.selectedItem.toString()) {

                            outer.fragment.adapterList.add(QuestionRow(question))
                        }
                    }
                }
            } else {
                if (question.category_1 == outer.spinnerCategory1.selectedItem.toString()) {
                    if (question.category_2 == outer.spinnerCategory2.selectedItem.toString()) {
                        if (question.category_3 == outer.spinnerCategory3.selectedItem.toString()) {

                            outer.fragment.adapterList.add(QuestionRow(question))
                        }
                    }
                }
            }
        }

        // The read comes oldest first, so reversing shows the newest question at the top.
        outer.fragment.adapterList.reverse()
        outer.fragment.adapter.addAll(outer.fragment.adapterList)
        outer.recyclerView.adapter = outer.fragment.adapter

        outer.progressBar.visibility = View.INVISIBLE
        outer.swipeRefresh.isRefreshing = false

    }

    /**
     * A cancelled read leaves the feed empty, because it was cleared before the query. The user is
     * then asked to try again.
     */
    override fun onCancelled(error: DatabaseError) {
        outer.progressBar.visibility = View.INVISIBLE
        outer.swipeRefresh.isRefreshing = false
        val context = outer.swipeRefresh.context
        Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
    }

}
