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

            val question = it.getValue(Question::class.java)!!

            if (outer.spinnerCategory3.get()!!.selectedItem.toString() == "Tüm Konular") {
                if (outer.spinnerCategory2.get()!!.selectedItem.toString() == "Tüm Dersler") {
                    outer.fragment.adapterList.add(QuestionRow(question))
                } else {
                    if (question.category_1 == outer.spinnerCategory1.get()!!.selectedItem.toString()) {
                        if (question.category_2 == outer.spinnerCategory2.get()!!.selectedItem.toString()) {

                            outer.fragment.adapterList.add(QuestionRow(question))
                        }
                    }
                }
            } else {
                if (question.category_1 == outer.spinnerCategory1.get()!!.selectedItem.toString()) {
                    if (question.category_2 == outer.spinnerCategory2.get()!!.selectedItem.toString()) {
                        if (question.category_3 == outer.spinnerCategory3.get()!!.selectedItem.toString()) {

                            outer.fragment.adapterList.add(QuestionRow(question))
                        }
                    }
                }
            }
        }

        outer.fragment.adapterList.reverse()
        outer.fragment.adapter.addAll(outer.fragment.adapterList)
        outer.recyclerView.get()!!.adapter = outer.fragment.adapter

        outer.progressBar.get()!!.visibility = View.INVISIBLE
        outer.swipeRefresh.get()!!.isRefreshing = false

    }

    override fun onCancelled(error: DatabaseError) {
        outer.progressBar.get()!!.visibility = View.INVISIBLE
        outer.swipeRefresh.get()!!.isRefreshing = false
        val context = outer.swipeRefresh.get()!!.context
        Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
    }

}
