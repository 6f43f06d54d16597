/*
 * Clears the farm's paddock initial-load flag and asks the fragment whether loading is complete.
 * This happens on a successful read and on cancellation, so a failed read does not leave loading
 * pending.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class FarmPaddocksValueListener(private val farm: Farm, private val fragment: SprayLogDetailFragment)
    : ValueEventListener
{
    override fun onCancelled(databaseError: DatabaseError) {
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }
    override fun onDataChange(dataSnapshot: DataSnapshot)
    {
        // Each later data change repeats this, so checkInitialLoadComplete may be called many
        // times.
        farm.paddocksInitialLoad = false
        fragment.checkInitialLoadComplete()
    }

}
