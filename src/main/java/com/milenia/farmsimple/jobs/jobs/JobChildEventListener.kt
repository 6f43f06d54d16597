/*
 * Keeps the fragment's `jobs` list in step with child events under a database location, matching
 * entries by job id. A newly added child is appended only if it passes the completed-or-recent
 * test and is not already listed; a changed child replaces its listed entry, and a removed child
 * deletes it. After each change the fragment is asked to redraw. Moves and cancellations are
 * ignored. The listener writes straight into the list the fragment owns, so both work on one
 * shared list.
 */
package com.milenia.farmsimple.jobs.jobs

import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class JobChildEventListener(private var lastMonthTimestamp: Double, private var fragment: JobFragment) : ChildEventListener {

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Read Job from the snapshot
        val job = Job(dataSnapshot.key!!, dataSnapshot)
        // A job is kept when it is not Completed, or when it was updated after the cutoff. For
        // example, a Completed job whose lastUpdatedDate is older than lastMonthTimestamp is
        // skipped. Both values are seconds, because the fragment divides milliseconds by 1000.
        if ((job.status != JobStatus.Completed.ordinal) || (job.lastUpdatedDate > lastMonthTimestamp)) {

            // Check if child is duplicate
            var found = false
            var jobIndex = -1
            // A linear search by id, so a child that is reported again while already listed is
            // never added twice.
            if (fragment.jobs.size > 0) {
                for ((index, j) in fragment.jobs.withIndex()) {
                    if (j.id == job.id) {
                        found = true
                        jobIndex = index
                        break
                    }
                }
            }

            if (!found || (jobIndex == -1)) {
                // Add child as new Job
                fragment.jobs.add(job)
                // The job is slotted into a section and the sections are sorted straight away.
                // Once the initial load has finished, reloadTable rebuilds every section from
                // `jobs` anyway.
                fragment.addJobToSection(job)
                fragment.sortJobs()
                fragment.reloadTable()
            }
        }
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Read updated Job from the snapshot
        val job = Job(dataSnapshot.key!!, dataSnapshot)

        // Update live Job instance
        var found = false
        var index = -1
        if (fragment.jobs.size > 0) {
            for ((ind, j) in fragment.jobs.withIndex()) {
                if (j.id == job.id) {
                    found = true
                    index = ind
                    break
                }
            }
        }
        // Changes to jobs that were never listed are dropped. For example, an old completed job
        // that was filtered out on add stays hidden when it is edited.
        if (found && (index > -1)) {
            // Override existing Job
            fragment.jobs[index] = job
            fragment.reloadTable()
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        // Find Job in live instance and remove
        val job = Job(dataSnapshot.key!!, dataSnapshot)

        // Update live Job instance
        var found = false
        var index = -1
        if (fragment.jobs.size > 0) {
            for ((ind, j) in fragment.jobs.withIndex()) {
                if (j.id == job.id) {
                    found = true
                    index = ind
                    break
                }
            }
        }
        // Removals of jobs that were never listed are ignored.
        if (found && (index > -1)) {
            // Remove existing Job
            fragment.jobs.removeAt(index)
            fragment.reloadTable()
        }
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Nothing
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
