/*
 * Forwards every paddock child added at the watched database location to the farm and ignores
 * moves, changes, removals and cancellation. Firebase calls onChildAdded once for each child
 * already present when the listener is attached, then once for each later addition.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

internal class FarmPaddocksChildListener(private val farm: Farm) : ChildEventListener
{
    override fun onCancelled(databaseError: DatabaseError) {}
    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
    {
        farm.addPaddock(dataSnapshot)
    }
}
