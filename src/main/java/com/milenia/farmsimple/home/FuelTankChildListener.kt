/*
 * Routes Firebase child events for fuel tanks into the Farm. Each added child snapshot goes to
 * farm.addFuelTank, while the change, removal, move and cancel callbacks have empty bodies.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FuelTankChildListener(
    private val farm: Farm
) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Firebase also calls this once for every child already present when the listener is
        // attached.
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
