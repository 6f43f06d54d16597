/*
 * Shows an alert dialog for adding or editing one meeting action: its issue, action text, assignee
 * and due date. onCreate reads the meeting URL, the optional existing action and its index from
 * the arguments. onCreateDialog chooses add or edit mode, fills the views through setupDetails and
 * takes over the OK button so the dialog closes only after both texts are non-empty. The assignee
 * and date pickers write into the shared meetingAction and refresh their labels. On OK,
 * doneClicked builds a field map and either sends it through MeetingAction.update under the
 * meeting's "actions" node when a URL exists, or only builds a MeetingAction for the listener.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.MeetingAction
import com.milenia.farmsimple.paddockActivities.common.SelectSingleUserFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

/**
 * Dialog used to add/edit and issue/action of a meeting
 */
class MeetingActionDialogFragment(private var mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {
    /**
     * Inflated in onCreateDialog and read again by the OK handler and the picker callbacks, so
     * those can only run after onCreateDialog.
     */
    private lateinit var dialogView: View
    /**
     * Null means add mode until onCreateDialog replaces it with a blank MeetingAction; from then
     * on every member dereferences it with !!.
     */
    private var meetingAction: MeetingAction? = null
    /**
     * An empty string means no meeting URL, and doneClicked then builds a result for the listener
     * without touching the meeting's node.
     */
    private var templateUrl: String = ""
    /**
     * Written as the "index" field of the saved map; getInt gives 0 when the argument is absent.
     */
    private var itemIndex: Int = 0
    private var addItem = false
    /**
     * Kept so the show listener can reach the positive button and dismiss the dialog by hand.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            templateUrl = requireArguments().getString(ARG_MEETING_URL) ?: ""
            // Null when no action was passed, which selects add mode in onCreateDialog.
            meetingAction = requireArguments().getParcelable(ARG_MEETING_ACTION_ITEM)
            itemIndex = requireArguments().getInt(ARG_ITEM_INDEX)
        }
        // The listener is not saved. A copy re-created after rotation or process restore still
        // writes to the meeting at templateUrl, which the screen observes; without a URL it could
        // hand nothing back, so it closes itself.
        if (savedInstanceState != null && templateUrl.isEmpty()) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog provides its own container for the
        // view.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_meeting_action_dialog, null)
        val builder = AlertDialog.Builder(activity)
        if (meetingAction != null) {
            builder.setTitle("Edit Action")
        } else {
            builder.setTitle("Add Action")
            // The blank action's id is later checked in doneClicked to choose between adding a new
            // child and updating an existing one.
            meetingAction = MeetingAction()
            addItem = true
        }

        builder.setView(dialogView)
        setupDetails(dialogView)

        // OK is given a null listener here and its real handler is attached once the dialog is
        // shown, because replacing the button's click listener stops the automatic dismiss, so a
        // failed check keeps the dialog open.
        builder.setNegativeButton(
            "CANCEL"
        ) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton("OK", null)

        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {

            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

                // Texts are read from the views, not from meetingAction, so typed text counts even
                // if the field never lost focus or saw DONE.
                val issueText: String= dialogView.findViewById<EditText>(R.id.issue_edit_text).text.toString()
                val actionText: String= dialogView.findViewById<EditText>(R.id.action_edit_text).text.toString()

                // The issue is checked first, so when both fields are empty only the issue error
                // is shown.
                if (issueText.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The issue was not specified")
                } else if (actionText.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The action was not specified")
                } else {

                    doneClicked(issueText, actionText)
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog window to the full screen width while its height still follows the
        // content.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setupDetails(view: View) {
        // Issue
        val issueEditText = view.findViewById<EditText>(R.id.issue_edit_text)
        // The text is set before the listeners are attached, so filling the field does not report
        // a change.
        issueEditText.setText(meetingAction!!.issue)
        setupEditTextListeners(issueEditText, meetingAction!!.issue, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                meetingAction!!.issue = value
            }
        })

        // Action
        val actionEditText = view.findViewById<EditText>(R.id.action_edit_text)
        actionEditText.setText(meetingAction!!.action)
        setupEditTextListeners(actionEditText, meetingAction!!.action, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                meetingAction!!.action = value
            }
        })

        // Assigned
        val assignedNameTextView = view.findViewById<TextView>(R.id.assigned_text_view)
        // An empty name shows the "select" string as a prompt instead of a blank label.
        if (meetingAction!!.assignedName.isNotEmpty()) {
            assignedNameTextView.text = meetingAction!!.assignedName
        } else {
            assignedNameTextView.text = getString(R.string.select)
        }
        // Assigned on click listener
        assignedNameTextView.setOnClickListener {
            operatorClicked()
        }

        // Due date
        val dueDateTextView = view.findViewById<TextView>(R.id.due_date_text_view)
        dueDateTextView.text = GeneralHelper.getShortDateString(meetingAction!!.dueDate)
        dueDateTextView.setOnClickListener {
            dueDateClicked()
        }
    }

    private fun doneClicked(issueText: String, actionText: String) {
        // The index stored here is the itemIndex argument, not a value held by the action itself.
        val mappedValues = hashMapOf<String, Any>(
            Pair("issue", issueText),
            Pair("action", actionText),
            Pair("assignedId", meetingAction!!.assignedId),
            Pair("assignedName", meetingAction!!.assignedName),
            Pair("dueDate", meetingAction!!.dueDate),
            Pair("index", itemIndex)
        )

        if (!templateUrl.isEmpty()) {
            // An existing id targets actions/<id> under the meeting; otherwise push() creates a
            // new child key under actions.
            if (meetingAction!!.id.isNotEmpty()) {
                val dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl).child("actions/${meetingAction!!.id}")
                meetingAction!!.update(mappedValues, dbRef)
            } else {
                val dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl).child("actions").push()
                meetingAction!!.update(mappedValues, dbRef)
            }
            // The listener gets meetingAction itself after update has been called with the map.
            mListener?.onFragmentInteraction(meetingAction!!)
        } else {
            // With no URL nothing is written under a meeting. push() on the root reference is used
            // only to obtain a new unique key. An edited action keeps its id, and the typed texts
            // come from the map.
            if (meetingAction!!.id.isEmpty()) {
                val dbRef = FirebaseDatabase.getInstance().reference.push()
                val newActionId = dbRef.key!!
                mListener?.onFragmentInteraction(MeetingAction(newActionId, mappedValues))
            } else {
                val actionId = meetingAction!!.id
                mListener?.onFragmentInteraction(MeetingAction(actionId, mappedValues))
            }
        }
    }

    /**
     * Setups up the input edit text view. Starts listening for when the focus has left or the
     * IME_ACTION_DONE is done. Returns the changed value only if it different from the previous one.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: String,
        listener: OnEditTextStringValueChange?
    ) {
        // On return press of the soft keyboard
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty text is ignored, so clearing a field is never reported through this
                // listener.
                if ((v as EditText).text.isNotEmpty()) {
                    val newValue = v.text.toString()
                    // currentValue was captured when setup ran, so each change is compared with
                    // the original value, not the last one reported.
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returns false so the editor action is not consumed and the default handling still
            // runs.
            false
        }

        // On focus changed for the input edit text
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Losing focus follows the same rule as DONE: only non-empty text that differs
                // from the original is reported.
                if ((v as EditText).text.isNotEmpty()) {
                    val newValue = v.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    private fun operatorClicked() {
        // The callback stores both the id and the name on meetingAction, which doneClicked later
        // copies into the map, and updates the label.
        val dialog = SelectSingleUserFragment(object : SelectSingleUserFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                // Set the values
                meetingAction!!.assignedId = user.id
                meetingAction!!.assignedName = user.name()
                dialogView.findViewById<TextView>(R.id.assigned_text_view).text = user.name()
            }
        })

        // The picker is preselected only when an assignee already exists.
        if (meetingAction != null) {
            if (meetingAction!!.assignedId.isNotEmpty()) {
                dialog.selectedUserId = meetingAction!!.assignedId
            }
        }
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun dueDateClicked() {
        val startDate = meetingAction!!.dueDate
        // The picker starts at the current due date, a Double that is also passed to GeneralHelper
        // for display.
        val dialog = DateFragment(startDate, object : DateFragment.OnDateChangeListener {
            override fun onDateChange(date: Double) {
                // The value and label change only when the chosen date differs from the stored
                // one.
                if (date != meetingAction!!.dueDate) {
                    meetingAction!!.dueDate = date
                    val textView = dialogView.findViewById<TextView>(R.id.due_date_text_view)
                    textView?.text = GeneralHelper.getShortDateString(meetingAction!!.dueDate)
                }
            }
        })
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Called once for each OK press that passes both checks, with the resulting action.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(meetingAction: MeetingAction)
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    companion object {
        // For passing the arguments
        const val ARG_MEETING_URL = "meeting_url"                   // Required
        const val ARG_MEETING_ACTION_ITEM = "meeting_action_item"   // Optional
        const val ARG_ITEM_INDEX = "meeting_issue_index"            // Optional

        /**
         * The listener goes to the constructor rather than the Bundle, so only this instance holds
         * it.
         */
        fun newInstance(
            meetingUrl: String, meetingAction: MeetingAction?, itemIndex: Int,
            mListener: OnFragmentInteractionListener
        ) = MeetingActionDialogFragment(mListener).apply {
            // Arguments
            val b = Bundle()
            b.putString(ARG_MEETING_URL, meetingUrl)
            b.putParcelable(ARG_MEETING_ACTION_ITEM, meetingAction)
            b.putInt(ARG_ITEM_INDEX, itemIndex)
            arguments = b
        }
    }

}
