package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SilosInitialLoadListener(
    private val farm: Farm,
    private val detailFragment: OutgoingGrainDetailFragment
) : ValueEventListener {

    /**
     * Marks the silo load as finished before the check, so the fragment sees this load as
     * complete.
     */
    override fun onDataChange(snapshot: DataSnapshot) {

        farm.setSilosInitialLoad(false)
        detailFragment.checkInitialLoadComplete()
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
