/*
 * Merges a user's timesheet day entries from one database snapshot into the fragment's work
 * period. Each key below endDateStr, except userName, is added as a workday unless a workday with
 * that id is already loaded. The fragment then runs checkInitialLoad and reloads the timesheet.
 */
package com.milenia.farmsimple.personnel.timesheets

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class TimesheetDetailsValueEventListener(private val endDateStr: String,
                                         private val fragment: TimesheetFragment): ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.value != null) {
            val timesheetData = dataSnapshot.value as HashMap<String, Any>
            if (timesheetData.size > 0) {
                for ((key, value) in timesheetData) {
                    // Only an upper bound applies here, so every stored day before endDateStr is
                    // taken.
                    if ((key != "userName") && (key < endDateStr)) {
                        //Check that we have this day loaded already.
                        var found = false
                        // This linear search by id stops the same day being added twice when the
                        // listener fires again.
                        for ((n, workday) in fragment.timesheetWorkPeriod.workdays.withIndex()) {
                            if (workday.id == key) {
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            fragment.timesheetWorkPeriod.addWorkDay(key, value as HashMap<String, Any>)
                        }
                        // This is set for every matching key, including days that were already
                        // loaded.
                        fragment.newTimesheets = true
                    }
                }
                // A non-null but empty map reaches neither call, so nothing is refreshed in that
                // case.
                fragment.checkInitialLoad()
                fragment.reloadTimesheet()
            }
        } else {
            // With no data at all, the timesheet is still reloaded so the view does not stay
            // stale.
            fragment.reloadTimesheet()
        }
    }
}
