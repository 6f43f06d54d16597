package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/**
 * Forwards only added silos to the farm. Changes, moves, removals and cancellation are ignored.
 */
class FarmSiloChildListener(private val farm: Farm) : ChildEventListener {
    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Firebase calls this once for each existing child when the listener is attached, then for
        // each new one.
        farm.addSilo(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
    }
}
