/*
 * Marks the farm's silos initial load finished when the first value event arrives. The flag is
 * cleared before the fragment rechecks whether every initial load has completed.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SilosInitialLoadListener(private val farm: Farm, private val fragment: OutgoingGrainDetailFragment): ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        farm.silosInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    /**
     * A failed or denied read also clears the flag, so the completion check is not left waiting on
     * silos.
     */
    override fun onCancelled(error: DatabaseError) {
        farm.silosInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
