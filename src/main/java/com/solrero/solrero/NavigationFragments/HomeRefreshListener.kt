package com.solrero.solrero.NavigationFragments

import android.widget.ProgressBar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.atomic.AtomicReference

internal class HomeRefreshListener(
    val fragment: HomeFragment,
    val spinnerCategory3: AtomicReference<Spinner?>,
    val spinnerCategory2: AtomicReference<Spinner?>,
    val spinnerCategory1: AtomicReference<Spinner?>,
    val recyclerView: AtomicReference<RecyclerView?>,
    val progressBar: AtomicReference<ProgressBar?>,
    val swipeRefresh: AtomicReference<SwipeRefreshLayout?>
) :
    SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        fragment.adapterList.clear()
        fragment.adapter.clear()
        FirebaseDatabase.getInstance().getReference("questions")
            .orderByChild("timestamp")
            .addListenerForSingleValueEvent(RefreshedQuestionsListener(this))
    }
}
