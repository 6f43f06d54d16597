/*
 * Ends the fuel-tank initial load on the Farm and asks the activity to re-check overall loading,
 * whether the read succeeds or is cancelled.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FuelTankInitialLoadListener(
    private val farm: Farm,
    private val activity: FarmActivityActivity
): ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        //Initial load has finished for fuelTanks.
        farm.fuelTanksInitialLoad = false
        // The flag is cleared first so that this check counts fuel tanks as loaded.
        activity.checkInitialLoad()
    }

    override fun onCancelled(databaseError: DatabaseError) {
        farm.fuelTanksInitialLoad = false
        // A cancelled read still clears the flag, so an error cannot leave the initial load
        // waiting.
        activity.checkInitialLoad()
    }
}
