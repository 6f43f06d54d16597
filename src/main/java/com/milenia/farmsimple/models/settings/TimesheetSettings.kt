/*
 * Holds the timesheet disclaimer read from a Firebase snapshot and keeps that snapshot's
 * reference, so later calls to update change the local field and write the same map back to the
 * same database node.
 */
package com.milenia.farmsimple.models.settings

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

import java.util.HashMap

class TimesheetSettings() {

    var timesheetDisclaimer: String = ""

    var snapshotRef: DatabaseReference? = null

    constructor(snapshot: DataSnapshot) : this() {
        this.snapshotRef = snapshot.ref
        if (snapshot.value is HashMap<*, *>) {
            val map = snapshot.value as HashMap<*, *>
            timesheetDisclaimer = if (map["timesheetDisclaimer"] is String) {
                map["timesheetDisclaimer"] as String
            } else ""
        }
    }

    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            if (updates["timesheetDisclaimer"] is String) timesheetDisclaimer = updates["timesheetDisclaimer"] as String
            // With the no-argument constructor there is no reference, so only the local field
            // changes; otherwise every key in the map is written, not just the disclaimer.
            snapshotRef?.updateChildren(updates)
        }
    }

}
