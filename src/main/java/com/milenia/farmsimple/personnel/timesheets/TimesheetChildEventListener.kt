/*
 * Keeps one TimesheetState's status in step with timesheet day entries in the database. Added and
 * changed children go through the same steps: the key must fall in the date range, the entry's
 * status number becomes ts.status, and the fragment's submit button and tabs are rebuilt once its
 * initial load is over. Moved, removed and cancelled events do nothing.
 */
package com.milenia.farmsimple.personnel.timesheets

import com.milenia.farmsimple.models.personnel.TimesheetState
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class TimesheetChildEventListener(private val startDateStr: String,
                                  private val endDateStr: String,
                                  private val ts: TimesheetState,
                                  private val fragment: TimesheetFragment): ChildEventListener {
    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        if (dataSnapshot.value != null) {
            val key = dataSnapshot.key
            key?.let {
                // Keys are compared as strings over a half-open range: startDateStr is included
                // and endDateStr is excluded. The userName child is skipped because it is not a
                // day.
                if (key != "userName" &&
                    it >= startDateStr && it < endDateStr){
                    // Firebase returns whole numbers as Long, so the value is narrowed to Int. A
                    // missing status, or one of any other type, counts as 0.
                    val status = (dataSnapshot.value as HashMap<String, Any>)["status"].let {
                        when (it) {
                            is Long -> it.toInt()
                            is Int -> it
                            else -> 0
                        }
                    }
                    // The !! throws if valueOf finds no TimesheetStatus for the number.
                    ts.status = TimesheetStatus.valueOf(status)!!
                    // Firebase fires onChildAdded once for each existing child when the listener
                    // is attached. Holding the UI rebuild until initialLoad is false avoids one
                    // rebuild per day during that burst.
                    if (!fragment.initialLoad) {
                        fragment.setupSubmitButton()
                        fragment.reloadTimesheetTabs()
                    }
                }
            }
        }
    }

    /**
     * Same filtering and status update as onChildChanged, for newly added entries.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        if (dataSnapshot.value != null) {
            val key = dataSnapshot.key
            key?.let {
                if (key != "userName" &&
                    it >= startDateStr && it < endDateStr){
                    val status = (dataSnapshot.value as HashMap<String, Any>)["status"].let {
                        when (it) {
                                is Long -> it.toInt()
                                is Int -> it
                                else -> 0
                            }
                    }
                    ts.status = TimesheetStatus.valueOf(status)!!
                    if (!fragment.initialLoad) {
                        fragment.setupSubmitButton()
                        fragment.reloadTimesheetTabs()
                    }
                }
            }
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {

    }
}
