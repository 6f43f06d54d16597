/*
 * Keeps farm.silos in step with child events. Added children are passed to farm.addSilo. A changed
 * child is rebuilt as a Silo and replaces the entry with the same id, and then the fragment
 * rechecks whether initial loading is done. Moves, removals and cancellation are ignored.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

internal class SiloChildEventListener(
    private val farm: Farm,
    private val fragment: GrainFragment
) : ChildEventListener {

    override fun onCancelled(databaseError: DatabaseError) {}

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addSilo(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val changedSilo = Silo(dataSnapshot.key!!, dataSnapshot)

        // update changed data in silos list
        val index = farm.silos.indexOfFirst { it.id == changedSilo.id }
        // A change for an id that is not in the list is dropped and triggers no check.
        if (index != -1) {
            farm.silos[index] = changedSilo
            fragment.checkInitialLoadComplete()
        }
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
}
