/*
 * Adds one point to a user's "monthly_leader" entry. It gets a single read of the node given to
 * the constructor and writes the stored point plus one, or 1 when the node is absent.
 */
package com.solrero.solrero

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class MonthlyPointListener : ValueEventListener {

    private val monthlyRef: DatabaseReference

    constructor(reference: DatabaseReference) {
        this.monthlyRef = reference
    }

    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            val leader = p0.child("point")
            // The cast expects "point" to hold a whole number. For example, a stored 6 becomes 7.
            monthlyRef.child("point").setValue(leader.value as Long + 1)
        } else {
            monthlyRef.child("point").setValue(1)
        }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
