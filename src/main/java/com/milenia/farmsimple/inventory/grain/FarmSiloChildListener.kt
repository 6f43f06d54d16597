package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/**
 * Only additions reach the farm; changes, removals, moves and cancellation leave its silos as they
 * are.
 */
class FarmSiloChildListener(private val farm: Farm) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Runs for every existing silo when first attached, then for each new one.
        farm.addSilo(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // do nothing on change
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        // do nothing on removed
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // do nothing on child moved
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // do nothing on cancelled
    }
}
