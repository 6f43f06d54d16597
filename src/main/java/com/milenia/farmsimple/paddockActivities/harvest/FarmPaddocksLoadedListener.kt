/*
 * Marks the farm's initial paddock load as over once this value listener reports, then asks the
 * fragment to check whether all initial loads are complete.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FarmPaddocksLoadedListener(private val farm: Farm,
                                 private val fragment: HarvestDetailFragment): ValueEventListener {
    /**
     * A cancelled read is handled the same as received data, so an error still clears
     * paddocksInitialLoad.
     */
    override fun onCancelled(error: DatabaseError) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
