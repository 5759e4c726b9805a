package com.solrero.solrero

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.util.concurrent.atomic.AtomicReference

class MonthlyPointListener : ValueEventListener {

    private val monthlyRef: AtomicReference<DatabaseReference?>

    constructor(reference: AtomicReference<DatabaseReference?>) {
        this.monthlyRef = reference
    }

    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            val leader = p0.child("point")
            monthlyRef.get()!!.child("point").setValue(leader.value as Long + 1)
        } else {
            monthlyRef.get()!!.child("point").setValue(1)
        }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
