package com.solrero.solrero.NavigationFragments

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CategoryChangeListener(
    val fragment: HomeFragment,
    val spinnerCategory1: Spinner,
    val myList: ArrayList<String>,
    val spinnerCategory2: Spinner,
    val spinnerAdapter: ArrayAdapter<String>,
    val tytMatematik: Array<String>,
    val tytGeometri: Array<String>,
    val aytMatematik: Array<String>,
    val aytGeometri: Array<String>,
    val spinnerCategory3: Spinner
) :
    ValueEventListener {
    val homeFragment = fragment

    override fun onCancelled(error: DatabaseError) {}

    // Attaches the filtering listeners to the three category spinners once the data has arrived
    // and the spinners have been laid out, so their first selection does not filter the feed
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        spinnerCategory1.post {
            spinnerCategory1.onItemSelectedListener =
                CategoryItemSelectedListener(this, dataSnapshot)
            spinnerCategory2.onItemSelectedListener = CategorySpinnerListener(fragment, myList, spinnerCategory1,
                spinnerAdapter, tytMatematik, aytMatematik, tytGeometri, aytGeometri, dataSnapshot)
            spinnerCategory3.onItemSelectedListener =
                TopicSpinnerListener(this, dataSnapshot)
        }
    }
}
