/*
 * Feeds paddocks into a Farm as Firebase reports children, handing each added child snapshot to
 * farm.addPaddock.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

internal class PaddockChildEventListener(val farm: Farm) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
        farm.addPaddock(dataSnapshot)
    }

    /**
     * Changes, moves, removals and errors are all dropped, so later edits or deletions in the
     * database never reach the farm through this listener.
     */
    override fun onCancelled(error: DatabaseError) {
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
    }
}
