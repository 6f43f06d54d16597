/*
 * Passes each action returned by the action dialog into the detail fragment's current meeting.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import com.milenia.farmsimple.models.personnel.MeetingAction

class MeetingActionListener(private val fragment: ToolboxMeetingsDetailFragment) : MeetingActionDialogFragment.OnFragmentInteractionListener {
    override fun onFragmentInteraction(meetingAction: MeetingAction) {
        // Throws if toolboxMeeting is null.
        fragment.toolboxMeeting!!.addNewAction(meetingAction)
    }
}
