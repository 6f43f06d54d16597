package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

// Listen for the end of the fetching of initial data from Firebase.
internal class PaddockInitialLoadListener(val farm: Farm, private val fragment: SpreadingDetailFragment) : ValueEventListener {

    /**
     * Firebase sends this value event after the existing children have arrived, so clearing the
     * flag here marks paddocks as fully loaded.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The initial paddock load is finished.
        farm.paddocksInitialLoad = false

        // Check whether all initial loading has been completed.
        fragment.checkInitialLoadComplete()
    }

    override fun onCancelled(error: DatabaseError) {
        // The initial paddock load will not continue, so stop waiting for it.
        farm.paddocksInitialLoad = false

        fragment.checkInitialLoadComplete()
    }
}
