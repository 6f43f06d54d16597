/*
 * Collects the farm's paddocks from Firebase child events: each added child is handed as a raw
 * snapshot to Farm.addPaddock.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FarmPaddockChildListener(private val farm: Farm):ChildEventListener {

    override fun onCancelled(error: DatabaseError) {}

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildRemoved(snapshot: DataSnapshot) {}

    /**
     * Only additions reach the farm. Changes, moves, removals and cancellation are ignored, so a
     * paddock edited or deleted remotely stays as it was first added.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addPaddock(dataSnapshot)
    }
}
