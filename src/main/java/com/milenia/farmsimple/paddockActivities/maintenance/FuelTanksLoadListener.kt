package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/*
 * Fuel tanks load listener
 *
 * Determines if the initial load has completed
 */
class FuelTanksLoadListener(
        private val farm: Farm,
        private val fragment: MaintenanceDetailFragment) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        farm.fuelTanksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    /**
     * Clears the fuel tank loading flag, then asks the fragment whether all initial loads are
     * done.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        farm.fuelTanksInitialLoad = false

        fragment.checkInitialLoadComplete()
    }
}
