/*
 * Waits until the timesheet states for both this year and last year have loaded. Once both flags
 * on the fragment are set, it copies the selected state's start date and status, and the
 * fragment's mode, into the adapter. It then runs checkInitialLoad and reloads the timesheet.
 */
package com.milenia.farmsimple.personnel.timesheets

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class TimesheetStateValueEventListener(private val year: Int,
                                       private val fragment: TimesheetFragment): ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Each instance serves one year; any year other than currentYear counts as last year.
        if (year == fragment.currentYear) fragment.thisYearLoaded = true else fragment.lastYearLoaded = true
        if (fragment.thisYearLoaded && fragment.lastYearLoaded) {
            // The selected list index is mapped to an index in timesheetStates before the state is
            // read.
            val ts = fragment.timesheetStates[fragment.selectedTimesheetIndexToTimesheetWeekIndex()]
            fragment.adapter.startOfWeekDate = ts.startOfWeekDate
            fragment.adapter.timesheetStatus = ts.status
            // Copied before reloadTimesheet so the adapter counts and binds rows in the right
            // mode.
            fragment.adapter.newTimesheets = fragment.newTimesheets

            fragment.checkInitialLoad()
            fragment.reloadTimesheet()
        }
    }
}
