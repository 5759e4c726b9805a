package com.solrero.solrero.NavigationFragments

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.atomic.AtomicReference

class CategoryChangeListener(
    val fragment: HomeFragment,
    val spinnerCategory1: AtomicReference<Spinner?>,
    myList: AtomicReference<ArrayList<String>?>,
    spinnerCategory2: AtomicReference<Spinner?>,
    spinnerAdapter: AtomicReference<ArrayAdapter<String>?>,
    tytMatematik: AtomicReference<Array<String>?>,
    tytGeometri: AtomicReference<Array<String>?>,
    aytMatematik: AtomicReference<Array<String>?>,
    aytGeometri: AtomicReference<Array<String>?>,
    val spinnerCategory3: AtomicReference<Spinner?>
) :
    ValueEventListener {
    val homeFragment = fragment
    val myList = myList.get()!!
    val spinnerCategory2 = spinnerCategory2.get()!!
    val spinnerAdapter = spinnerAdapter.get()!!
    val tytMatematik = tytMatematik.get()!!
    val tytGeometri = tytGeometri.get()!!
    val aytMatematik = aytMatematik.get()!!
    val aytGeometri = aytGeometri.get()!!

    override fun onCancelled(error: DatabaseError) {}

    // Attaches the filtering listeners to the three category spinners once the data has arrived
    // and the spinners have been laid out, so their first selection does not filter the feed
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        spinnerCategory1.get()!!.post {
            spinnerCategory1.get()!!.onItemSelectedListener =
                CategoryItemSelectedListener(this, dataSnapshot)
            spinnerCategory2.onItemSelectedListener = CategorySpinnerListener(fragment, myList, spinnerCategory1.get()!!,
                spinnerAdapter, tytMatematik, aytMatematik, tytGeometri, aytGeometri, dataSnapshot)
            spinnerCategory3.get()!!.onItemSelectedListener =
                TopicSpinnerListener(this, dataSnapshot)
        }
    }
}
