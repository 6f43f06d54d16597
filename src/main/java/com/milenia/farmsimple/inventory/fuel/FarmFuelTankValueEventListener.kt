/*
 * Ends the farm's fuel-tank initial load once the value read returns, then asks the fragment to
 * check whether loading as a whole is complete.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FarmFuelTankValueEventListener(private val farm: Farm, private val fragment: FuelTankInventoryDetailFragment) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        farm.fuelTanksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    /**
     * A cancelled read takes the same path as success, so the fragment's completion check is still
     * reached.
     */
    override fun onCancelled(error: DatabaseError) {
        farm.fuelTanksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
