/*
 * Adds one point to a user's "weekly_leader" entry. It gets a single read of the node given to the
 * constructor and writes the stored point plus one, or 1 when the node is absent.
 */
package com.solrero.solrero

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class WeeklyPointListener : ValueEventListener {

    private val weeklyRef: DatabaseReference

    constructor(reference: DatabaseReference) {
        this.weeklyRef = reference
    }

    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            val leader = p0.child("point")
            // The cast expects "point" to hold a whole number. For example, a stored 2 becomes 3.
            weeklyRef.child("point").setValue(leader.value as Long + 1)
        } else {
            weeklyRef.child("point").setValue(1)
        }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
