/*
 * Marks the farm's paddock initial load as finished, then asks the fragment whether every initial
 * load is now complete.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PaddocksInitialLoadListener(
        private val farm: Farm,
        private val fragment: IrrigationDetailFragment
    ) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    /**
     * Cancellation clears the flag as well, so a failed paddock read still counts as a finished
     * load.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
