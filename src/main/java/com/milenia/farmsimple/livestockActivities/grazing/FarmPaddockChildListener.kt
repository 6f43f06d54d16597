/*
 * Adds each paddock child that Firebase delivers to the farm through addPaddock, including every
 * existing child replayed when the listener is first attached. Changes, removals, moves and
 * cancellations are ignored, so the farm only ever gains paddocks here.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FarmPaddockChildListener(private val farm: Farm) : ChildEventListener {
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
