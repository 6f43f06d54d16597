package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

// Listen for the end of the fetching of initial data from Firebase.
internal class FuelTankInitialLoadListener(val farm: Farm, private val fragment: SpreadingDetailFragment) : ValueEventListener {

    /**
     * Firebase sends this value event after the existing children have arrived, so clearing the
     * flag here marks fuel tanks as fully loaded.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The initial fuel tank load is finished.
        farm.fuelTanksInitialLoad = false

        // Check whether all initial loading has been completed.
        fragment.checkInitialLoadComplete()
    }

    override fun onCancelled(error: DatabaseError) {
        farm.fuelTanksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
