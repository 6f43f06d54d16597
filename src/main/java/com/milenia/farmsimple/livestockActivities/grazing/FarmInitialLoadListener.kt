/*
 * When the farm value first arrives, it clears farm.paddocksInitialLoad and asks the grazing
 * fragment to check whether initial loading has finished; cancellation is ignored.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FarmInitialLoadListener(private val farm: Farm, private val fragment: GrazingDetailFragment) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
    
    override fun onCancelled(databaseError: DatabaseError) {
    }
}
