/*
 * On either a data callback or a cancellation, clears farm.silosInitialLoad and then asks the
 * fragment to check whether all initial loading is complete.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class SiloValueEventListener(private val farm: Farm, private val fragment: GrainFragment)
    : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        farm.silosInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

    override fun onCancelled(databaseError: DatabaseError) {
        farm.silosInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
}
