/*
 * Passes each issue returned by the issue dialog into the detail fragment's current meeting.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import com.milenia.farmsimple.models.personnel.MeetingItem

class MeetingIssueListener(private val fragment: ToolboxMeetingsDetailFragment) : MeetingIssueDialogFragment.OnFragmentInteractionListener {
    override fun onFragmentInteraction(meetingIssue: MeetingItem) {
        // Throws if toolboxMeeting is null.
        fragment.toolboxMeeting!!.addNewIssue(meetingIssue)
    }
}
