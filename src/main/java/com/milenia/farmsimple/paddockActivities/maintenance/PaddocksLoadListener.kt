package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/*
 * Actions to take after the paddocks have been loaded
 * Namely, determining if the initial load has completed
 */
class PaddocksLoadListener(
        private val farm: Farm,
        private val fragment: MaintenanceDetailFragment) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        farm.paddocksInitialLoad = false

        fragment.checkInitialLoadComplete()
    }

    /**
     * Clears the paddock loading flag, then lets the fragment check whether every initial load has
     * finished.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        farm.paddocksInitialLoad = false

        fragment.checkInitialLoadComplete()
    }
}
