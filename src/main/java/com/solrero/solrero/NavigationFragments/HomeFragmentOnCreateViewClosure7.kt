package com.solrero.solrero.NavigationFragments

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.atomic.AtomicReference

class HomeFragmentOnCreateViewClosure7(
    val fragment: HomeFragment,
    val spinnerCategory1: AtomicReference<Spinner?>,
    val myList: AtomicReference<ArrayList<String>?>,
    val spinnerCategory2: AtomicReference<Spinner?>,
    val spinnerAdapter: AtomicReference<ArrayAdapter<String>?>,
    val tytMatematik: AtomicReference<MutableList<String>?>,
    val tytGeometri: AtomicReference<MutableList<String>?>,
    val aytMatematik: AtomicReference<MutableList<String>?>,
    val aytGeometri: AtomicReference<MutableList<String>?>,
    val spinnerCategory3: AtomicReference<Spinner?>
) :
    ValueEventListener {

    override fun onCancelled(error: DatabaseError) {}

    // Attaches the filtering listeners to the three category spinners once the data has arrived
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        spinnerCategory1.get()!!.onItemSelectedListener =
            HomeFragmentOnCreateViewOnDataChangeClosure7x1(this, dataSnapshot)
        spinnerCategory2.get()!!.onItemSelectedListener =
            HomeFragmentOnCreateViewOnDataChangeClosure7x2(this, dataSnapshot)
        spinnerCategory3.get()!!.onItemSelectedListener =
            HomeFragmentOnCreateView7OnDataChange3(this, dataSnapshot)
    }
}
