/*
 * Clears a farm's silo initial-load flag and has the fragment check its initial load state when
 * the value read returns.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SilosLoadListener(val farm: Farm, private val ingoingGrainDetailFragment: IngoingGrainDetailFragment) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        farm.silosInitialLoad = false
        ingoingGrainDetailFragment.checkInitialLoadComplete()
    }

    /**
     * Cancellation is handled the same way, so a failed read still clears the flag.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        farm.silosInitialLoad = false
        ingoingGrainDetailFragment.checkInitialLoadComplete()
    }

}
