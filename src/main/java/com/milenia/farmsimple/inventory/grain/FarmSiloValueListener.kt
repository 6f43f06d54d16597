/*
 * Marks the farm's initial silo load as finished, whether the read returns data or is cancelled,
 * and asks the silo detail fragment to check whether all initial loads are done.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FarmSiloValueListener(private val farm: Farm, private val fragment: GrainSiloDetailFragment) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        farm.silosInitialLoad = false

        fragment.checkInitialLoadComplete()
    }

    override fun onCancelled(databaseError: DatabaseError) {
        farm.silosInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
