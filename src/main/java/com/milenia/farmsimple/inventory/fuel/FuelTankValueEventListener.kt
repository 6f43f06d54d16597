/*
 * Marks the farm's fuel tank initial load as finished, then asks the fragment to check whether
 * every initial load is done.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

// fuel tank value event listener
class FuelTankValueEventListener(private val farm: Farm,
                                 private val fragment: FuelFragment) : ValueEventListener  {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        this.farm.fuelTanksInitialLoad = false
        this.fragment.checkInitialLoadComplete()
    }

    /**
     * Cancellation ends the load in the same way, so the fragment does not keep waiting for fuel
     * tanks when the read fails.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        this.farm.fuelTanksInitialLoad = false
        this.fragment.checkInitialLoadComplete()
    }
}
