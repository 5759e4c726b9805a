package com.solrero.solrero

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.util.concurrent.atomic.AtomicReference

class WeeklyPointListener : ValueEventListener {

    private val weeklyRef: AtomicReference<DatabaseReference?>

    constructor(reference: AtomicReference<DatabaseReference?>) {
        this.weeklyRef = reference
    }

    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            val leader = p0.child("point")
            weeklyRef.get()!!.child("point").setValue(leader.value as Long + 1)
        } else {
            weeklyRef.get()!!.child("point").setValue(1)
        }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
