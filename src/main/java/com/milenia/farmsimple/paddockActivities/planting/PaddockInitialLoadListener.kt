/*
 * Marks the farm's paddock initial load as finished and asks the fragment to check whether all
 * initial loads are done.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

// Callback to record that paddocks have been loaded
class PaddockInitialLoadListener(private val farm: Farm, private val fragment: PlantingDetailFragment) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    /**
     * A cancelled read also clears the flag, so a failed load still counts as finished and the
     * fragment's check still runs.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
