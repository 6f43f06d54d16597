package com.milenia.farmsimple.personnel.toolboxMeetings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.personnel.MeetingItem
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

/**
 * Dialog for adding or editing one meeting item. OK validates name and description, then writes to
 * Firebase under the template URL if one was given, and otherwise only hands a built item back
 * through the listener.
 */
class MeetingIssueDialogFragment(private var mListener: OnFragmentInteractionListener? = null): BaseDialogFragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(meetingIssue: MeetingItem)
    }

    // New meeting issue data
    private var meetingIssue: MeetingItem? = null
    /**
     * Stored as the "index" field of the saved item, so it keeps the item's position in the
     * meeting.
     */
    private var itemIndex:Int = 0
    private var addItem = false

    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    companion object {
        const val ARG_MEETING_URL = "meeting_issue_url"
        const val ARG_MEETING_ISSUE_ITEM = "meeting_issue_item"
        const val ARG_ITEM_INDEX = "meeting_issue_index"

        /**
         * Construct a new MeetingIssueDialogFragment instance
         */
        fun newInstance(meetingUrl: String, meetingIssue: MeetingItem?, itemIndex: Int, mListener: OnFragmentInteractionListener): MeetingIssueDialogFragment {
            val fragment = MeetingIssueDialogFragment(mListener)
            val args = Bundle()
            args.putString(ARG_MEETING_URL, meetingUrl)
            args.putParcelable(ARG_MEETING_ISSUE_ITEM, meetingIssue)
            args.putInt(ARG_ITEM_INDEX, itemIndex)
            fragment.arguments = args
            return fragment
        }
    }

    // Template URL
    private var templateUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parse the arguments passed to the fragment
        arguments?.apply {
            // An empty URL makes doneClicked skip all database writes and only call the listener.
            templateUrl = getString(ARG_MEETING_URL) ?: ""
            // Null means add mode, and onCreateDialog then replaces it with a blank item.
            meetingIssue = getParcelable(ARG_MEETING_ISSUE_ITEM)
            itemIndex = getInt(ARG_ITEM_INDEX)
        }
        // The listener is not saved. A copy re-created after rotation or process restore still
        // writes to the meeting at templateUrl, which the screen observes; without a URL it could
        // hand nothing back, so it closes itself.
        if (savedInstanceState != null && templateUrl.isEmpty()) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        this.dialogView = inflater.inflate(R.layout.fragment_meeting_issue_dialog, null)

        val builder = AlertDialog.Builder(activity)

        // Set the dialog title
        if (meetingIssue != null) {
            builder.setTitle("Edit Item")
        }
        else {
            builder.setTitle("Add Item")
            // The blank item lets setupDetails and doneClicked dereference meetingIssue without
            // null checks.
            meetingIssue = MeetingItem()
            addItem = true
        }

        builder.setView(dialogView)

        // Populate the view with details
        setupDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // Set up the buttons
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            // The button only exists after show, which is why this lookup sits inside the show
            // listener.
            val btn = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            btn.setOnClickListener{
                // Check for any validation rules pre-done
                val nameText = dialogView!!.findViewById<EditText>(R.id.name_edit_text).text.toString()
                val descriptionText = dialogView!!.findViewById<EditText>(R.id.description_edit_text)!!.text.toString()

                // Check that the name has been specified
                if (nameText.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The name was not specified")
                    return@setOnClickListener
                }

                // Check that the description has been specified
                if (descriptionText.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The description was not specified")
                    return@setOnClickListener
                }

                // Process what to do after Done button hit
                doneClicked(nameText, descriptionText)
                alertDialog!!.dismiss()
            }
        }
        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()

        // onCreateDialog has already run, so the dialog and its window exist here. Full width
        // overrides the narrow default AlertDialog width.
        val window = dialog!!.window!!
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Requires meetingIssue to be non-null, which onCreateDialog ensures before calling.
     */
    private fun setupDetails(view: View) {

        val nameEditText = view.findViewById<EditText>(R.id.name_edit_text)
        nameEditText.setText(meetingIssue!!.name)
        setupEditTextListeners(nameEditText, meetingIssue!!.name, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                meetingIssue!!.name = value
            }
        })

        val descriptionEditText = view.findViewById<EditText>(R.id.description_edit_text)
        descriptionEditText.setText(meetingIssue!!.description)
        setupEditTextListeners(descriptionEditText, meetingIssue!!.description, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                meetingIssue!!.description = value
            }
        })
    }

    // Happens when the done button is clicked
    private fun doneClicked(nameText: String, descriptionText: String) {
        // Store the meeting issue data
        val details = hashMapOf<String, Any>(
                "name" to nameText,
                "description" to descriptionText,
                "index" to itemIndex
        )

        // Push up the updates onto Firebase or call back otherwise
        if (templateUrl.isNotEmpty()) {
            // An existing id is updated in place at issues/<id>. An empty id gets a new key from
            // push() under issues.
            if (meetingIssue!!.id.isNotEmpty()) {
                meetingIssue!!.update(details, FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl).child("issues/${meetingIssue!!.id}"))
            }
            else {
                meetingIssue!!.update(details, FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl).child("issues").push())
            }
            mListener?.onFragmentInteraction(meetingIssue!!)
        }
        else {
            // Without a URL nothing is written. push() on the root only generates a unique key on
            // the client, so a new item still gets an id.
            if (meetingIssue!!.id.isEmpty()) {
                val ref = FirebaseDatabase.getInstance().reference.push()
                val key = ref.key

                mListener?.onFragmentInteraction(MeetingItem(key!!, details))
            }
            else {
                mListener?.onFragmentInteraction(MeetingItem(meetingIssue!!.id, details))
            }
        }
    }

    /**
     * currentValue is captured once, so later edits are compared with the original value. Empty
     * text is never applied, so clearing a field leaves the old value in meetingIssue.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        // Set up actions taken when the keyboard enter/done button is hit
        editText.setOnEditorActionListener { v, actionId, _ ->

            // Do only if the done button is hit
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // First check if there is text
                if ((v as EditText).text.isNotEmpty()) {

                    // If the text is not the current item value then apply
                    val newValue = v.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returning false keeps the IME's default handling for the action.
            false
        }

        // Set up actions taken when the focus of the field changes
        editText.setOnFocusChangeListener { v, hasFocus ->

            // Do only when the field loses focus
            if (!hasFocus) {
                // First check if there is text
                if ((v as EditText).text.isNotEmpty()) {

                    // If the text is not the current item value then apply
                    val newValue = v.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }
}
