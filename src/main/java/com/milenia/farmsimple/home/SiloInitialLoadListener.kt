/*
 * Ends the silo initial load on the Farm and has the activity re-check loading. Success and
 * cancellation take the same path.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.models.assets.Farm
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SiloInitialLoadListener(
    private val farm: Farm,
    private val activity: FarmActivityActivity
): ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        //Initial load has finished for silos.
        farm.silosInitialLoad = false
        // The flag is cleared first so that this check counts silos as done.
        activity.checkInitialLoad()
    }

    override fun onCancelled(databaseError: DatabaseError) {
        farm.silosInitialLoad = false
        // Cancellation still clears the flag, so a failed read does not block the initial load.
        activity.checkInitialLoad()
    }
}
