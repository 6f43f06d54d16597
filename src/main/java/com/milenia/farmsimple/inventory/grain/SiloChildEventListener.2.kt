package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class SiloChildEventListener(
    val farm: Farm
):
    ChildEventListener {
    /**
     * Each added child goes to farm.addSilo; changes, removals, moves and cancellation are ignored
     * by this listener.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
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
