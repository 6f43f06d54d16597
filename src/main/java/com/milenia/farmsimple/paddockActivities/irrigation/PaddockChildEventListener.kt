/*
 * Feeds each paddock child reported by a Firebase child listener into the farm through addPaddock.
 * Firebase calls onChildAdded once per existing child on attach, and again for each later
 * addition.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class PaddockChildEventListener(private val farm: Farm) : ChildEventListener {

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addPaddock(dataSnapshot)
    }

    /**
     * Changes, removals, moves and cancellation leave the farm untouched.
     */
    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {

    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}
