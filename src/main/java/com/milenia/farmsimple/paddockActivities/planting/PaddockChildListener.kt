/*
 * Passes each paddock snapshot that the database reports as added to farm.addPaddock. Changes,
 * removals, moves and cancellation have no effect, so through this listener the farm only gains
 * paddocks.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

// Callback to handle when paddocks change
class PaddockChildListener(
    private val farm: Farm
) : ChildEventListener {

    /**
     * Firebase also calls this once per existing child when the listener is attached, which fills
     * in the initial paddocks.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addPaddock(dataSnapshot)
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
