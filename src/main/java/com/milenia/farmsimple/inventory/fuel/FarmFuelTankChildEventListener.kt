/*
 * Feeds each child added under the listened database location into the farm as a fuel tank through
 * Farm.addFuelTank. Changes, removals, moves and cancellation arrive here but never touch the
 * farm.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FarmFuelTankChildEventListener(private val farm: Farm) : ChildEventListener {

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addFuelTank(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }
}
