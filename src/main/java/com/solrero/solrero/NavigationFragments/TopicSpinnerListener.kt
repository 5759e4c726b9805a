/*
 * Filters the home feed again when the topic spinner changes. It uses the question snapshot that
 * CategoryChangeListener kept instead of reading again. Both branches clear the staging list and
 * adapter, keep the matching questions, reverse the list and add it back. The rows therefore only
 * show what the snapshot held when the listeners were attached.
 */
package com.solrero.solrero.NavigationFragments

import android.view.View
import android.widget.AdapterView
import com.google.firebase.database.DataSnapshot
import com.solrero.solrero.Models.Question

class TopicSpinnerListener(
    private val outer: CategoryChangeListener,
    private val dataSnapshot: DataSnapshot
) :
    AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    // Position 0 filters by the first two categories only; any other position also matches the third
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        if (position == 0) {
            outer.fragment.adapterList.clear()
            outer.fragment.adapter.clear()
            for (child in dataSnapshot.children) {
                // Every child must read as a Question; a null result throws here.
                val question = child.getValue(Question::class.java)!!
                // The spinner text is compared exactly with the stored category strings, so any
                // difference in spelling or case drops the question.
                if (outer.spinnerCategory1.selectedItem.toString() == question.category_1) {
                    if (outer.spinnerCategory2.selectedItem.toString() == question.category_2) {
                        outer.fragment.adapterList.add(QuestionRow(question))
                    }
                }
            }
            // Reversing puts the snapshot's last children first, the same step
            // RefreshedQuestionsListener takes.
            outer.fragment.adapterList.reverse()
            outer.fragment.adapter.addAll(outer.fragment.adapterList)
            // Unlike the refresh path, the adapter is not set on the RecyclerView again here; it
            // is only told to redraw.
            outer.fragment.adapter.notifyDataSetChanged()
        } else {
            outer.fragment.adapterList.clear()
            outer.fragment.adapter.clear()
            for (child in dataSnapshot.children) {
                val question = child.getValue(Question::class.java)!!
                if (outer.spinnerCategory1.selectedItem.toString() == question.category_1) {
                    if (outer.spinnerCategory2.selectedItem.toString() == question.category_2) {
                        if (outer.spinnerCategory3.selectedItem.toString() == question.category_3) {
                            outer.fragment.adapterList.add(QuestionRow(question))
                        }
                    }
                }
            }
            outer.fragment.adapterList.reverse()
            outer.fragment.adapter.addAll(outer.fragment.adapterList)
            outer.fragment.adapter.notifyDataSetChanged()
        }
    }
}
