/*
 * Receives paddock child events for a farm from Firebase Realtime Database.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/*
 * Farm paddocks listening
 *
 * Adds each paddock to the farm as it is loaded
 */
class FarmPaddocksListener(
        private val farm: Farm): ChildEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
    }

    /**
     * Changes, moves, removals and cancellation do nothing, so this listener passes no edits or
     * deletions on to the farm.
     */
    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    /**
     * Firebase calls this once per existing child on attach and again for each later addition.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addPaddock(dataSnapshot)
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
    }

}
