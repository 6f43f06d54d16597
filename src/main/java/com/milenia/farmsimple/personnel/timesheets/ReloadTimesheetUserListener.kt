/*
 * Passes the user picked in the user dialog straight to the timesheet fragment's
 * timesheetUserSelected.
 */
package com.milenia.farmsimple.personnel.timesheets

import com.milenia.farmsimple.models.assets.FsUser

class ReloadTimesheetUserListener(private val fragment: TimesheetFragment):
    UserDialogFragment.OnFragmentInteractionListener {

    override fun onUserSelected(user: FsUser) {
        fragment.timesheetUserSelected(user)
    }
}
