/*
 * Routes Firebase child events for silos into the Farm. Each added child snapshot goes to
 * farm.addSilo. The change, removal, move and cancel callbacks have empty bodies, so changes after
 * a silo is added are not applied here.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class SiloChildListener(
    private val farm: Farm,
) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Firebase calls this for every existing child on attach and then for each new one.
        farm.addSilo(dataSnapshot)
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
