package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/**
 * Adds each silo child to the farm as it arrives. Changes, removals, moves and cancellation are
 * ignored, so this listener never updates or removes a silo.
 */
class FarmSiloChildListener(private val farm: Farm) : ChildEventListener {

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

        farm.addSilo(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    override fun onCancelled(databaseError: DatabaseError) {}
}
