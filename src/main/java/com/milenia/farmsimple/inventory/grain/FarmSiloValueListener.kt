package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class FarmSiloValueListener(
    private val farm: Farm,
    private val fragment: ContractDetailFragment
) : ValueEventListener {
    /**
     * Any value event ends this farm's initial silo load, then the fragment checks whether every
     * initial load is finished.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        farm.silosInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // do nothing on cancelled
    }
}
