/*
 * Passes fuel tanks from a Firebase child listener into the farm. Each added child goes to
 * farm.addFuelTank, including each existing child when the listener is first attached. Changes,
 * moves, removals and cancellation are ignored.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FarmFuelTanksListener(
        private val farm: Farm) : ChildEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addFuelTank(dataSnapshot)
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {

    }
}
