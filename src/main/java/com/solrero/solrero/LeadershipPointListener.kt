/*
 * Adds one point to a user's all-time "leadership" entry. A single read of the node given to the
 * constructor is followed by a write of the stored point plus one, or of 1 when the node does not
 * exist yet.
 */
package com.solrero.solrero

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class LeadershipPointListener : ValueEventListener {

    private val leadershipRef: DatabaseReference

    constructor(reference: DatabaseReference) {
        this.leadershipRef = reference
    }

    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            val leader = p0.child("point")
            // The cast expects "point" to hold a whole number. For example, a stored 4 is written
            // back as 5.
            leadershipRef.child("point").setValue(leader.value as Long + 1)
        } else {
            leadershipRef.child("point").setValue(1)
        }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
