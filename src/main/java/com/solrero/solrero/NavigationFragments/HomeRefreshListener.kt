/*
 * Handles pull-to-refresh on the home feed. It empties the fragment's staging list and adapter,
 * then reads every question once, ordered by "timestamp". RefreshedQuestionsListener gets the
 * result, filters it by the three spinners and stops the refresh indicator.
 */
package com.solrero.solrero.NavigationFragments

import android.widget.ProgressBar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.FirebaseDatabase

internal class HomeRefreshListener(
    val fragment: HomeFragment,
    val spinnerCategory3: Spinner,
    val spinnerCategory2: Spinner,
    val spinnerCategory1: Spinner,
    val recyclerView: RecyclerView,
    val progressBar: ProgressBar,
    val swipeRefresh: SwipeRefreshLayout
) :
    SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        // Both are cleared before the read, so the rebuild does not add to rows that are already
        // there.
        fragment.adapterList.clear()
        fragment.adapter.clear()
        FirebaseDatabase.getInstance().getReference("questions")
            .orderByChild("timestamp")
            .addListenerForSingleValueEvent(RefreshedQuestionsListener(this))
    }
}
