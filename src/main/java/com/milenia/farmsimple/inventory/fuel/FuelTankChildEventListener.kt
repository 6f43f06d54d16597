/*
 * Keeps the farm's in-memory fuel tank list in step with database child events. New children go to
 * farm.addFuelTank. A changed child is rebuilt from its snapshot, replaces the tank with the same
 * id, and the fragment then rebuilds its sections. Removals, moves and cancellations change
 * nothing.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FuelTank
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FuelTankChildEventListener(private val farm: Farm,
                                 private val fragment: FuelFragment) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        farm.addFuelTank(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val fuelTank = FuelTank(dataSnapshot.key!!, dataSnapshot)
        val index = farm.fuelTanks.indexOfFirst { f -> f.id == fuelTank.id }
        // A change for a tank that is not already in the list is dropped, not added, and the
        // sections are left unchanged.
        if (index != -1) {
            farm.fuelTanks[index] = fuelTank
            this.fragment.createSections()
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    override fun onCancelled(databaseError: DatabaseError) {}
}
