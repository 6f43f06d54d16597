/*
 * Shows one toolbox meeting for viewing or editing: its farm, date, conductor, attendance, start
 * and finish times, description, issues, actions, notes and attached files. It can also export the
 * meeting as a PDF. The meeting arrives as a Parcelable argument in onCreate. onCreateView wires
 * the three lists and the hosting activity's status buttons, and onStart subscribes to the
 * meeting's database node and to the subscriber's users. Field edits go through ToolboxMeeting's
 * update methods, and each database child event patches the meeting and has
 * setupToolboxMeetingDetails redraw the screen. Uploads and downloads share the downloadingFile
 * flag, which the add-file click and openFile check before starting a transfer.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentToolboxMeetingDetailBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.personnel.MeetingAction
import com.milenia.farmsimple.models.personnel.MeetingItem
import com.milenia.farmsimple.models.personnel.ToolboxMeeting
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Opened with arguments keyed by ARG_ITEM_ID, which holds the meeting, and ARG_READ_ONLY. Without
 * a meeting argument the toolboxMeeting!! uses in onCreateView throw, so callers must supply one.
 */
class ToolboxMeetingsDetailFragment : BaseFragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView. The binding getter's !!
     * throws if it is read outside that window, such as from a dialog callback after the view is
     * gone.
     */
    private var _binding : FragmentToolboxMeetingDetailBinding? = null
    private val binding get() = _binding!!

    /**
     * When true, every field is grey and disabled, swipe-to-delete is not installed and the
     * activity's status buttons are hidden. It is read from the arguments once, in onCreate.
     */
    private var readOnly = false
    /**
     * The in-memory meeting that every screen field is drawn from. Firebase child events patch it
     * in place through updateFromSnapshot and removeFromSnapshot.
     */
    internal var toolboxMeeting: ToolboxMeeting? = null
    private var filesRecyclerView: RecyclerView? = null
    private var issuesRecyclerView: RecyclerView? = null
    private var actionsRecyclerView: RecyclerView? = null
    private var shortAnimationDuration: Int = 0
    private var startButton: Button? = null
    private var infoTextView: TextView? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    /**
     * True only when the user may add files. Once the subscription status has been checked, the
     * feature tested in onCreate must also be unlocked. It gates the Add link in the file section.
     */
    private var canAddFiles = false
    /**
     * Set while an upload or download runs. The add-file click and openFile both refuse to start
     * another transfer while it is true.
     */
    internal var downloadingFile = false
    /**
     * The description or notes field that currently has focus. Redraws and onStop clear its focus,
     * which runs the save in its focus listener.
     */
    private var focusedEditText: EditText? = null
    /**
     * Root of the realtime database. Every path used below is built under
     * subscribers/<subscription id>.
     */
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Filled by setupUserObservers with one FsUser per child of the subscriber's users node,
     * deduplicated by id.
     */
    var users = ArrayList<FsUser>()
    /**
     * usersInitialLoad and toolboxMeetingInitialLoad each drop to false on the first value event
     * of their node. initialLoad drops once both have, in checkInitialLoadComplete.
     */
    var usersInitialLoad = true
    var toolboxMeetingInitialLoad = true
    var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Everything here depends on the bundle: with no arguments nothing below runs, so
        // canAddFiles stays false and no meeting is set.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used. Older releases fall back
                // to the deprecated untyped call and a cast.
                val meeting = if (android.os.Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_ITEM_ID, ToolboxMeeting::class.java)
                }
                else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID) as ToolboxMeeting?
                }
                if (meeting != null) {
                    toolboxMeeting = meeting
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }

            // If the subscription status has been checked, adding files also needs the checked
            // feature to be unlocked. If it has not been checked, the user's own permission alone
            // decides.
            if (GeneralHelper.subscriptionCheckedStatus()) {
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext()))
                    canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
            else {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is inflated only when none is held. onDestroyView nulls it, so each new view
        // gets a fresh binding.
        if (_binding == null) {
            _binding = FragmentToolboxMeetingDetailBinding.inflate(inflater,container,false)
        }

        // The adapters are fragment fields created at construction, so they outlive the view.
        // Clearing them here starts each view with empty lists until setupToolboxMeetingDetails
        // refills them.
        issuesRecyclerView = binding.meetingIssueList
        issuesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        issuesRecyclerView!!.adapter = issuesAdapter
        issuesAdapter.clearItems()

        actionsRecyclerView = binding.meetingActionList
        actionsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        actionsRecyclerView!!.adapter = actionsAdapter
        actionsAdapter.clearItems()

        filesRecyclerView = binding.filesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.adapter = filesAdapter
        filesAdapter.clearFileItems()

        // Draws the fields from the meeting passed in, before any database data has arrived.
        val rootView = binding.root
        setupToolboxMeetingDetails(rootView)

        // These labels open their pickers. The listeners are attached even in read-only mode,
        // where setupToolboxMeetingDetails disables the views so taps do nothing.
        binding.farmTextView.setOnClickListener { farmClicked() }
        binding.meetingDateTextView.setOnClickListener { meetingDateClicked() }
        binding.creatorTextView.setOnClickListener { conductorClicked() }
        binding.attendanceTextView.setOnClickListener { operatorsClicked() }

        // The current description and notes are captured here. The Done-key check compares against
        // these captured values, not the live meeting.
        setupEditTextListeners(binding.editTextDescription,
            "description", toolboxMeeting!!.description)
        setupEditTextListeners(binding.notesEditText,
            "notes", toolboxMeeting!!.notes)

        // If the description had focus, clearing it runs the focus-lost branch of the listener
        // just installed. That branch restores the grey placeholder when the description is empty.
        binding.editTextDescription.clearFocus()

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // These views belong to the hosting activity's layout, not to this fragment's binding. The
        // activity must provide them, or the !! uses in configureStatusButtons throw.
        startButton = requireActivity().findViewById(R.id.meetingStartButton)
        finishButton = requireActivity().findViewById(R.id.meetingFinishButton)
        buttonsView = requireActivity().findViewById(R.id.meeting_buttons_view)
        infoView = requireActivity().findViewById(R.id.meeting_info_view)
        infoTextView = requireActivity().findViewById(R.id.meeting_info_text_view)
        restartButton = requireActivity().findViewById(R.id.meeting_restart_button)
        // Runs even in read-only mode, so the info view and buttons get a state before they are
        // hidden below.
        configureStatusButtons()

        // Swipe handlers and button listeners are installed only for editable meetings. Read-only
        // mode hides the activity's button row and info view instead.
        if (!readOnly) {
            initIssuesSwipe()
            initActionsSwipe()
            initFilesSwipe()

            startButton!!.setOnClickListener { startButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
        }
        else {
            requireActivity().findViewById<LinearLayout>(R.id.toolbox_meeting_buttons).visibility = View.GONE
            infoView?.visibility = View.GONE
        }

        if (readOnly) requireActivity().title = "Toolbox Meeting"

        return binding.root
    }

    /**
     * Dropping the binding releases the view hierarchy. Any later binding access throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Both observers are added on every onStart. The first-load flags are never reset here, so
     * they suppress the replayed child events only during the very first start.
     */
    override fun onStart() {
        super.onStart()

        setupUserObservers()

        // Listens on the meeting's own node, so each child event carries one field of the meeting.
        val reference = db.child("subscribers/" + GeneralHelper.subscription.id + "/toolboxMeetings/" + toolboxMeeting!!.id)

        val valueChildEventListener = object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {}
            // Firebase replays every existing child as onChildAdded when the listener attaches.
            // While toolboxMeetingInitialLoad is true those replays are skipped, because the
            // meeting from the arguments already holds that data.
            override fun onChildAdded(childSnapshot: DataSnapshot, previousChildName: String?) {
                if (!toolboxMeetingInitialLoad) {
                    toolboxMeeting!!.updateFromSnapshot(childSnapshot)
                    if (view != null) setupToolboxMeetingDetails(requireView())
                }
            }
            // Changes are applied even during the initial load. The status buttons are
            // reconfigured because a change of status, attendance or conductor can change who may
            // start or finish the meeting.
            override fun onChildChanged(childSnapshot: DataSnapshot, previousChildName: String?) {
                toolboxMeeting!!.updateFromSnapshot(childSnapshot)
                if (view != null) {
                    setupToolboxMeetingDetails(requireView())
                    if (!readOnly) configureStatusButtons()
                }
            }
            // A removed child is cleared from the meeting through removeFromSnapshot, again only
            // after the initial load.
            override fun onChildRemoved(childSnapshot: DataSnapshot) {
                if (!toolboxMeetingInitialLoad) {
                    toolboxMeeting!!.removeFromSnapshot(childSnapshot)
                    if (view != null) setupToolboxMeetingDetails(requireView())
                }
            }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        }
        reference.addChildEventListener(valueChildEventListener)
        appendChildFirebaseObserver(reference, valueChildEventListener)

        // Firebase delivers a value event after the child events for the same data, so the first
        // one marks the end of the meeting's initial load.
        val postListener = object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}
            override fun onDataChange(snapshot: DataSnapshot) {
                toolboxMeetingInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        reference.addValueEventListener(postListener)
        appendValueFirebaseObserver(reference, postListener)
    }

    /**
     * Clearing focus on stop fires the focus-lost listener, which writes any edited description or
     * notes to the meeting.
     */
    override fun onStop() {
        super.onStop()
        if (focusedEditText != null) {
            if (focusedEditText!!.hasFocus()) {
                focusedEditText!!.clearFocus()
            }
        }
    }

    /**
     * Called after either observer's first value event; it redraws once, when both have arrived.
     * For example, if users load first, nothing happens until the meeting's own value event
     * follows.
     */
    private fun checkInitialLoadComplete() {
        if (!usersInitialLoad && !toolboxMeetingInitialLoad) {
            initialLoad = false
            if (view != null) setupToolboxMeetingDetails(requireView())
        }
    }

    /**
     * Rebuilds the users list from scratch: onChildAdded replays every existing user, and the id
     * check skips any user already present.
     */
    private fun setupUserObservers() {
        users.clear()

        val reference = db.child("subscribers/" + GeneralHelper.subscription.id + "/users")

        val valueChildEventListener = object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {}
            // Builds the user from the snapshot key and adds it only when no user with the same id
            // is in the list, found by a linear scan.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                var userExists = false
                for (i in users.indices) {
                    if (users[i].id == user.id) {
                        userExists = true
                        break
                    }
                }
                if (!userExists) {
                    users.add(user)
                }
            }

            // Changes, removals and moves of users are ignored, so between calls to
            // setupUserObservers the list only grows.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        }

        reference.addChildEventListener(valueChildEventListener)
        appendChildFirebaseObserver(reference, valueChildEventListener)

        val postListener = object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}
            override fun onDataChange(snapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }
        }

        reference.addValueEventListener(postListener)
        appendValueFirebaseObserver(reference, postListener)
    }

    /**
     * Redraws every section from toolboxMeeting. It runs on view creation, on meeting child events
     * while a view exists, and once after the initial load, so it must tolerate repeated calls.
     * With no meeting it does nothing.
     */
    private fun setupToolboxMeetingDetails(rootView: View) {
        if (toolboxMeeting != null) {
            // Focus is cleared first so the focus-lost listener saves what the user typed before
            // the fields are overwritten from the meeting.
            if (focusedEditText != null) {
                if (focusedEditText!!.hasFocus()) {
                    focusedEditText!!.clearFocus()
                }
            }

            //FARM
            val farmEditText = rootView.findViewById<TextView>(R.id.farm_text_view)
            // Read-only shows None when there is no farm and greys the field. Editable shows a
            // Select link instead. In both modes the farm id, not the name, decides which text
            // appears.
            if (readOnly) {
                if (toolboxMeeting!!.farmId.isEmpty()) {
                    farmEditText.text = getString(R.string.none)
                }
                else {
                    farmEditText.text = toolboxMeeting!!.farmName
                }
                farmEditText.setTextColor(Color.DKGRAY)
                farmEditText.isEnabled = false
            }
            else {
                if (toolboxMeeting!!.farmId.isEmpty()) {
                    farmEditText.text = getString(R.string.select)
                }
                else {
                    farmEditText.text = toolboxMeeting!!.farmName
                }
                farmEditText.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                farmEditText.isEnabled = true
            }

            // DATE
            val dateEditText = rootView.findViewById<TextView>(R.id.meeting_date_text_view)
            // The date text is always filled from meetingDateString; only its color and enabled
            // state depend on readOnly.
            dateEditText.text = toolboxMeeting!!.meetingDateString()
            if (readOnly) {
                dateEditText.setTextColor(Color.DKGRAY)
                dateEditText.isEnabled = false
            }
            else {
                dateEditText.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                dateEditText.isEnabled = true
            }

            // CONDUCTOR
            val conductorEditText = rootView.findViewById<TextView>(R.id.creator_text_view)
            conductorEditText.text = toolboxMeeting!!.creatorName
            if (readOnly) {
                conductorEditText.setTextColor(Color.DKGRAY)
                conductorEditText.isEnabled = false
            }
            else {
                conductorEditText.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                conductorEditText.isEnabled = true
            }

            // ATTENDANCE
            val attendeeEditText = rootView.findViewById<TextView>(R.id.attendance_text_view)
            if (readOnly) {
                if (toolboxMeeting!!.farmId.isEmpty()) {
                    attendeeEditText.text = getString(R.string.none)
                }
                else {
                    attendeeEditText.text = toolboxMeeting!!.farmName
                }
                attendeeEditText.text = toolboxMeeting!!.getOperatorNames()
                attendeeEditText.setTextColor(Color.DKGRAY)
                attendeeEditText.isEnabled = false
            }
            else {
                // Editable mode shows Select when there are no attendees, and otherwise the joined
                // operator names.
                if (toolboxMeeting!!.operators.isEmpty()) {
                    attendeeEditText.text = getString(R.string.select)
                }
                else {
                    attendeeEditText.text = toolboxMeeting!!.getOperatorNames()
                }
                attendeeEditText.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                attendeeEditText.isEnabled = true
            }

            // STARTED
            val startedTextView = rootView.findViewById<TextView>(R.id.textViewStarted)
            val startedTimeTextView = rootView.findViewById<TextView>(R.id.started_time_text_view)
            // A startedDate of 0.0 means not started: only None is shown and the time view is
            // hidden. Owners may re-edit a set time unless the meeting is charged out.
            if (toolboxMeeting!!.startedDate > 0.0) {
                startedTextView.text = toolboxMeeting!!.startedDateString()
                startedTimeTextView.text = toolboxMeeting!!.startedTimeString()
                startedTextView.visibility = View.VISIBLE
                startedTimeTextView.visibility = View.VISIBLE
                // Only this branch sets the click listeners. In the else branch the views are
                // disabled, and a disabled view does not deliver clicks.
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && toolboxMeeting!!.status() != BasicStatus.ChargedOut) {
                    startedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    startedTimeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link));
                    startedTextView.isEnabled = true
                    startedTimeTextView.isEnabled = true
                    startedTextView.setOnClickListener { startedDateClicked() }
                    startedTimeTextView.setOnClickListener { startedDateClicked() }
                }
                else {
                    startedTextView.isEnabled = false
                    startedTimeTextView.isEnabled = false
                }
            }
            else {
                startedTextView.text = getString(R.string.none)
                startedTextView.visibility = View.VISIBLE
                startedTimeTextView.visibility = View.GONE
            }

            //COMPLETED
            val completedTextView = rootView.findViewById<TextView>(R.id.textViewCompleted)
            val completedTimeTextView = rootView.findViewById<TextView>(R.id.completed_time_text_view)
            // The completed row follows the same rules as the started row. Here 0.0 means not
            // completed, which is the value restartButtonClicked writes back.
            if (toolboxMeeting!!.completedDate > 0.0) {
                completedTextView.text = toolboxMeeting!!.completedDateString()
                completedTimeTextView.text = toolboxMeeting!!.completedTimeString()
                completedTextView.visibility = View.VISIBLE
                completedTimeTextView.visibility = View.VISIBLE
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && toolboxMeeting!!.status() != BasicStatus.ChargedOut) {
                    completedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    completedTimeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link));
                    completedTextView.isEnabled = true
                    completedTimeTextView.isEnabled = true

                    completedTextView.setOnClickListener { completedDateClicked() }
                    completedTimeTextView.setOnClickListener { completedDateClicked() }
                }
                else {
                    completedTextView.isEnabled = false
                    completedTimeTextView.isEnabled = false
                }
            }
            else {
                completedTextView.text = getString(R.string.none)
                completedTextView.visibility = View.VISIBLE
                completedTimeTextView.visibility = View.GONE
            }

            //DESCRIPTION
            val descriptionEditText = rootView.findViewById<EditText>(R.id.editTextDescription)
            // In editable mode an empty description shows grey placeholder text, but only while
            // the field lacks focus, so a redraw never replaces what is being typed.
            if (!readOnly) {
                descriptionEditText.isEnabled = true
                if (toolboxMeeting!!.description.isEmpty()) {
                    if (!descriptionEditText.hasFocus()) {
                        descriptionEditText.setText("Leave your description here")
                        descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
                else {
                    descriptionEditText.setText(toolboxMeeting!!.description)
                    descriptionEditText.setTextColor(Color.BLACK)
                }
            }
            else {
                descriptionEditText.setText(toolboxMeeting!!.description)
                descriptionEditText.isEnabled = false
                descriptionEditText.setTextColor(Color.DKGRAY)
            }

            //ISSUES LIST
            if (toolboxMeeting!!.issues.isNotEmpty()) {
                issuesAdapter.setItems(toolboxMeeting!!.issues)
                issuesAdapter.setCanEdit(!readOnly)
            }
            // notifyDataSetChanged runs in every case, so the list redraws with whatever items the
            // adapter holds.
            issuesAdapter.notifyDataSetChanged()
            val addMeetingIssueTextView = rootView.findViewById<TextView>(R.id.add_meeting_issue_text_view)
            // In editable mode the Add link opens the new-issue dialog. Read-only mode reuses the
            // link's text to say No Issues, or leaves it blank when issues exist.
            if (!readOnly) {
                addMeetingIssueTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addMeetingIssueTextView.isEnabled = true
                addMeetingIssueTextView.text = getString(R.string.add)
                addMeetingIssueTextView.setOnClickListener { addMeetingIssueClicked() }
            }
            else {
                addMeetingIssueTextView.setTextColor(Color.DKGRAY)
                addMeetingIssueTextView.isEnabled = false
                if (toolboxMeeting!!.issues.isEmpty()) {
                    addMeetingIssueTextView.text = "No Issues"
                }
                else {
                    addMeetingIssueTextView.text = ""
                }
            }

            //ACTIONS LIST
            if (toolboxMeeting!!.actions.isNotEmpty()) {
                actionsAdapter.setItems(toolboxMeeting!!.actions)
                actionsAdapter.setCanEdit(!readOnly)
            }
            actionsAdapter.notifyDataSetChanged()
            val addMeetingActionTextView = rootView.findViewById<TextView>(R.id.add_meeting_action_text_view)
            // Mirrors the issues link: editable mode opens the new-action dialog, and read-only
            // mode says No Actions or stays blank.
            if (!readOnly) {
                addMeetingActionTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addMeetingActionTextView.isEnabled = true
                addMeetingActionTextView.text = getString(R.string.add)
                addMeetingActionTextView.setOnClickListener { addMeetingActionClicked() }
            }
            else {
                addMeetingActionTextView.setTextColor(Color.DKGRAY)
                addMeetingActionTextView.isEnabled = false
                if (toolboxMeeting!!.actions.isEmpty()) {
                    addMeetingActionTextView.text = "No Actions"
                }
                else {
                    addMeetingActionTextView.text = ""
                }
            }

            //NOTES
            val notesEditText = rootView.findViewById<EditText>(R.id.notes_edit_text)
            // Notes follow the description's placeholder rule, with None shown when read-only.
            // When notes exist, their text is replaced only while the field is unfocused.
            if (toolboxMeeting!!.notes.isEmpty()) {
                if (readOnly) {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
                else {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            }
            else {
                if (!notesEditText.hasFocus()) notesEditText.setText(toolboxMeeting!!.notes)
                if (readOnly) {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
                else {
                    notesEditText.isEnabled = true
                }
            }

            //FILE LIST
            if (toolboxMeeting!!.files.isNotEmpty()) {
                filesAdapter.setFileItems(toolboxMeeting!!.files)
            }
            filesAdapter.notifyDataSetChanged()
            val addFileTextView = rootView.findViewById<TextView>(R.id.addFile)
            // Adding files needs both an editable meeting and canAddFiles. The click is ignored
            // while a transfer is running.
            if (!readOnly && canAddFiles) {
                addFileTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addFileTextView.isEnabled = true
                addFileTextView.text = getString(R.string.add)
                addFileTextView.setOnClickListener {
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }
            }
            else {
                addFileTextView.setTextColor(Color.DKGRAY)
                addFileTextView.isEnabled = false
                if (toolboxMeeting!!.files.isEmpty()) {
                    addFileTextView.text = getString(R.string.no_files)
                }
                else {
                    addFileTextView.text = ""
                }
            }
        }

    }

    /**
     * Writes farmId and farmName in one update and sets the label at once, instead of waiting for
     * a redraw.
     */
    private fun farmClicked() {
        val dialogFragment = SelectFarmFragment.newInstance(toolboxMeeting!!.farmId, object : SelectFarmFragment.OnFragmentInteractionListener {
            override fun onDoneListener(uid: String, selectedFarmName: String) {
                toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("farmId", uid),
                    Pair("farmName", selectedFarmName)))
                binding.farmTextView.text = toolboxMeeting!!.farmName
            }
        })
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Lets the user pick who conducted the meeting. The current creatorId is passed to the dialog,
     * and the choice updates creatorId and creatorName together.
     */
    private fun conductorClicked() {
        val dialogFragment = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("creatorId", user.id),
                    Pair("creatorName", user.name())))
                binding.creatorTextView.text = toolboxMeeting!!.creatorName
            }
        })
        dialogFragment.dialogTitle = "Conducted By"
        dialogFragment.userId = toolboxMeeting!!.creatorId
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Passes the ids of the current attendees to the dialog and replaces the whole operator list
     * with what it returns.
     */
    private fun operatorsClicked() {
        val ids = ArrayList(toolboxMeeting!!.operators.map { it.id })
        val dialogFragment = OperatorsDialogFragment.newInstance(true, "Attendance",
            ids, mListener = object : OperatorsDialogFragment.OnDoneListener {
                override fun onDoneListener(operators: ArrayList<FsUser>) {
                    toolboxMeeting!!.updateOperators(operators)
                    binding.attendanceTextView.text = toolboxMeeting!!.getOperatorNames()
                }
            })
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Writes the date only when it differs from the stored value, then updates the label directly.
     */
    private fun meetingDateClicked() {
        val date = toolboxMeeting!!.meetingDate
        val dateFragment = DateFragment(date, object : DateFragment.OnDateChangeListener {
            override fun onDateChange(newDate: Double) {
                if (newDate != toolboxMeeting!!.meetingDate) {
                    toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("meetingDate", newDate)))
                    binding.meetingDateTextView.text = toolboxMeeting!!.meetingDateString()
                }
            }
        })

        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Only owners reach this, through the started row in setupToolboxMeetingDetails. The label is
     * not set here; the new time appears on a later redraw, such as one triggered by
     * onChildChanged.
     */
    private fun startedDateClicked() {
        val startedDate = toolboxMeeting!!.startedDate
        val dateFragment = DateAndTimeFragment(startedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(newDate: Double) {
                if (newDate != toolboxMeeting!!.startedDate) {
                    toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("startedDate", newDate)))
                }
            }
        })

        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same as startedDateClicked, for completedDate. Nothing is written when the chosen value
     * equals the stored one.
     */
    private fun completedDateClicked() {
        val completedDate = toolboxMeeting!!.completedDate
        val dateFragment = DateAndTimeFragment(completedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(newDate: Double) {
                if (newDate != toolboxMeeting!!.completedDate) {
                    toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("completedDate", newDate)))
                }
            }
        })

        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * A new issue opens with no existing item and the current issue count as its index. For
     * example, with 3 issues the new one gets index 3.
     */
    private fun addMeetingIssueClicked() {
        if (!readOnly) {
            val dialogFragment = MeetingIssueDialogFragment.newInstance(toolboxMeeting!!.url,
                null, toolboxMeeting!!.issues.size, object : MeetingIssueDialogFragment.OnFragmentInteractionListener {
                    override fun onFragmentInteraction(meetingIssue: MeetingItem) {
                        toolboxMeeting!!.updateIssue(meetingIssue)
                    }
                })
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * A new action opens with no existing item and the current action count as its index, as for
     * issues.
     */
    private fun addMeetingActionClicked() {
        if (!readOnly) {
            val dialogFragment = MeetingActionDialogFragment.newInstance(toolboxMeeting!!.url,
                null, toolboxMeeting!!.actions.size, object : MeetingActionDialogFragment.OnFragmentInteractionListener {
                    override fun onFragmentInteraction(meetingAction: MeetingAction) {
                        toolboxMeeting!!.updateAction(meetingAction)
                    }
                })
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }


    private fun addFileClicked() {
        val dialogFragment = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(file: File) {
                downloadingFile = true
                val storage = FirebaseStorage.getInstance()
                val storageReference = storage.reference
                val folderRef = storageReference.child("/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.ToolboxMeeting.databaseString() + "/" + toolboxMeeting!!.id)
                val storageRef = folderRef.child(file.name)

                // The file becomes a content Uri through the app's FileProvider, whose authority
                // is the package name plus .fileprovider. getUriForFile throws if the provider
                // does not cover the file's directory.
                val fileUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().packageName + ".fileprovider",
                    file)

                // The bar runs from 0 to 100 and shows the percent uploaded.
                val progressBar = requireView().findViewById<ProgressBar>(R.id.add_file_progress_bar)
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE

                val uploadTask = storageRef.putFile(fileUri)

                // On failure the flag is released, the bar hidden and the storage error message
                // shown in an alert.
                uploadTask.addOnFailureListener {
                    downloadingFile = false
                    progressBar.visibility = View.GONE
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Error")
                    alert.setMessage(it.localizedMessage)
                    alert.setPositiveButton("OK") { dialog: DialogInterface, _ ->
                        dialog.dismiss()
                    }
                    alert.create().show()
                }.addOnSuccessListener {
                    // The record holds the file name, the upload time in milliseconds, the
                    // uploader's id and name, and the byte length converted to Int.
                    val activityFileStorage = ActivityFileStorage()
                    activityFileStorage.fileName = file.name
                    activityFileStorage.uploadedMillis = Date().time.toDouble()
                    activityFileStorage.uploadedById = GeneralHelper.user.id
                    activityFileStorage.uploadedByName = GeneralHelper.user.name()
                    activityFileStorage.size = file.length().toInt()
                    // A new push key from the meeting's files reference becomes the record's key.
                    // If no key is produced, no record is written.
                    toolboxMeeting!!.filesDB.push().key?.let { pushKey ->
                        toolboxMeeting!!.updateFile(activityFileStorage, pushKey)
                    }
                    // The uploaded local copy is deleted and the flag released. The full bar stays
                    // visible for 3000 ms before it hides.
                    file.delete()
                    downloadingFile = false
                    progressBar.postDelayed({
                        progressBar.visibility = View.GONE
                    }, 3000)
                    Toast.makeText(context, "Upload successful", Toast.LENGTH_SHORT).show()
                }.addOnProgressListener {
                    val taskSnapshot = it
                    // Percent done: for example, 512 of 2048 bytes gives 25.0, truncated to 25 for
                    // the bar.
                    val progress = (100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount
                    progressBar.progress = progress.toInt()  // Update the progress bar
                }
            }
        })
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Created when the fragment is constructed, before onCreateView attaches it. A tapped file row
     * opens the file, downloading it first if needed.
     */
    private val filesAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            override fun onListInteractionListener(item: ActivityFileStorage) {
                openFile(item)
            }
        }
    )

    /**
     * Shows a file from the local cache when it is there, and otherwise downloads it into the
     * cache and then shows it. A tap while another transfer runs does nothing.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // The local cache is keyed by meeting id and file name, in the app's external files
        // directory. An existing file is shown without downloading.
        val file = File(requireContext().getExternalFilesDir(null), "${toolboxMeeting!!.id}_${selectedFile.fileName}")
        if (file.exists()) {
            showFile(file)
        }
        else if (!downloadingFile) {
            downloadingFile = true
            // The row index lets the adapter draw progress on that row. Both outcome handlers send
            // -1 to the row when the transfer ends.
            val index = filesAdapter.getFileIndex(selectedFile)
            // The storage reference is rebuilt from the meeting id before use. If fileRef is still
            // null, no task starts and none of the handlers below run.
            selectedFile.reloadFileReference(toolboxMeeting!!.id)
            val storageRef = selectedFile.fileRef
            val fileTask = storageRef?.getFile(file)
            fileTask?.addOnSuccessListener {
                showFile(file)
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }
            fileTask?.addOnFailureListener {
                println(it.message)
                // A failed download deletes the partial cache file, so the exists() check above
                // will not later show it.
                file.delete()
                Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }
            fileTask?.addOnProgressListener {
                // Integer percent: for example, 300 of 1200 bytes gives 25. A zero total gives 0
                // instead of dividing by zero.
                val progress = if (it.totalByteCount > 0) 100 * it.bytesTransferred / it.totalByteCount else 0L
                filesAdapter.setProgress(progress.toInt(), index )
            }
        }
    }

    /**
     * Opens the file in an external viewer through a FileProvider Uri. Every file is offered with
     * the application/pdf type, whatever its name.
     */
    private fun showFile(file: File) {
        val uri = FileProvider.getUriForFile(requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The Uri is set as ClipData as well as data, so the grant flags below cover it.
        intent.clipData = ClipData.newRawUri("", uri)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // If no installed app can handle the intent, a toast is shown.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Marks the meeting in progress with startedDate set to now in seconds. For example,
     * 1,234,567,890,123 ms becomes 1,234,567,890.123. A meeting with no date also gets that value
     * as meetingDate. Status is stored as the BasicStatus ordinal, so the order of that enum's
     * constants must stay fixed.
     */
    private fun startButtonClicked() {
        if (toolboxMeeting != null) {
            val date = Date()
            val time = date.time.toDouble() / 1000
            val updateFields = hashMapOf<String,Any>(Pair("status", BasicStatus.InProgress.ordinal),
            Pair("startedDate", time))
            if (toolboxMeeting!!.meetingDate == 0.0) {
                updateFields["meetingDate"] = time
            }
            toolboxMeeting!!.update(updateFields)
        }
    }

    /**
     * After confirmation, writes the Completed ordinal and completedDate (now, in seconds) in a
     * single update.
     */
    private fun finishButtonClicked() {
        if (toolboxMeeting != null) {
            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("Finish Meeting")
            dialog.setMessage("Please confirm you have finished this Toolbox Meeting")
            dialog.setPositiveButton("OK") { dialog: DialogInterface, _ ->
                val date = Date()
                val time = date.time.toDouble() / 1000
                toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("status", BasicStatus.Completed.ordinal),
                    Pair("completedDate", time)
                ))
                dialog.dismiss()
            }
            dialog.setNegativeButton("Cancel") { dialog: DialogInterface, _ -> dialog.dismiss() }
            dialog.create().show()
        }
    }

    /**
     * Reopens a completed meeting after confirmation. Status goes back to InProgress and
     * completedDate to 0.0, which the screen and the PDF show as None; startedDate is kept.
     */
    private fun restartButtonClicked() {
        if (toolboxMeeting != null) {
            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("Re-Start Meeting")
            dialog.setMessage("Are you sure you wish to re-start this completed Toolbox Meeting?")
            dialog.setPositiveButton("OK") { dialog: DialogInterface, _ ->
                toolboxMeeting!!.update(hashMapOf<String,Any>(Pair("status", BasicStatus.InProgress.ordinal),
                    Pair("completedDate", 0.0)
                ))
                dialog.dismiss()
            }
            dialog.setNegativeButton("Cancel") { dialog: DialogInterface, _ -> dialog.dismiss() }
            dialog.create().show()
        }
    }

    /**
     * Saves a text field in two ways. The Done key saves non-empty text that differs from the
     * value captured at setup. Losing focus saves any text that differs from the live meeting.
     * Gaining focus clears the placeholder when the stored value is empty.
     */
    private fun setupEditTextListeners(editText: EditText, field: String, currentValue: String) {
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done on empty text is not handled: nothing is saved and the event is left to
                    // the default handling.
                    if (v.text.isNotEmpty()) {
                        if (v.text.toString() != currentValue) {
                            val data = hashMapOf<String, Any>(Pair(field, v.text.toString()))
                            toolboxMeeting!!.update(data)
                        }
                        handled = true
                    }
                }
            }
            return@setOnEditorActionListener handled
        }
        editText.setOnFocusChangeListener { view, hasFocus ->
            val editTextLostFocus = view as EditText
            // On focus loss a changed value is saved, even an empty one replacing stored text. An
            // unchanged empty value gets its grey placeholder back.
            if (!hasFocus) {
                focusedEditText = null
                when (field) {
                    "description" -> {
                        val newText = editTextLostFocus.text.toString()
                        if (newText != toolboxMeeting!!.description) {
                            val data = hashMapOf<String, Any>(Pair(field, editTextLostFocus.text.toString()))
                            toolboxMeeting!!.update(data)
                        }
                        else if (editTextLostFocus.text.isEmpty()) {
                            editTextLostFocus.setText(getString(R.string.description_empty_message))
                            editTextLostFocus.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                    "notes" -> {
                        val newText = editTextLostFocus.text.toString()
                        if (newText != toolboxMeeting!!.notes) {
                            val data = hashMapOf<String, Any>(Pair(field, editTextLostFocus.text.toString()))
                            toolboxMeeting!!.update(data)
                        }
                        else if (editTextLostFocus.text.isEmpty()) {
                            editTextLostFocus.setText(getString(R.string.notes_empty_message))
                            editTextLostFocus.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            }
            else {
                // On focus gain the field is remembered. If the stored value is empty, the
                // placeholder is cleared and the color set to black, so the user types into a
                // blank field.
                focusedEditText = editTextLostFocus
                when (field) {
                    "description" -> {
                        if (toolboxMeeting!!.description.isEmpty()) {
                            editTextLostFocus.setText("")
                            editTextLostFocus.setTextColor(Color.BLACK)
                        }
                    }
                    "notes" -> {
                        if (toolboxMeeting!!.notes.isEmpty()) {
                            editTextLostFocus.setText("")
                            editTextLostFocus.setTextColor(Color.BLACK)
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides what the activity's status area shows. A meeting that is not completed and has
     * attendees can be started or finished only by its conductor or an owner; anyone else sees the
     * info view. With no attendees that check is skipped.
     */
    fun configureStatusButtons() {
        if (!toolboxMeeting!!.status().isCompleted() && toolboxMeeting!!.operators.isNotEmpty() && toolboxMeeting!!.creatorId != GeneralHelper.user.id && GeneralHelper.user.permissions() != FsUserPermissions.Owner) {
            configStatusButtonsView(true, false)
            return
        }
        // Raised enables Start only, and InProgress enables Finish only. A completed meeting shows
        // the completed message, with Restart enabled only when the checked feature is unlocked.
        // Any other status that isCompleted() rejects leaves the views as they were.
        when (toolboxMeeting!!.status()) {
            BasicStatus.Raised -> {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)
                configStatusButtonsView(true, true)
            }
            BasicStatus.InProgress -> {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)
                configStatusButtonsView(true, true)
            }
            else -> {
                if (toolboxMeeting!!.status().isCompleted()) {
                    configStatusButtonsView(false, true)
                    if (GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelToolboxMeetings, requireContext())) {
                        setButtonEnabledState(restartButton!!, true)
                    }
                    else {
                        setButtonEnabledState(restartButton!!, false)
                    }
                }
            }
        }
    }

    /**
     * active false means completed: buttons hidden and the completed message shown. active true
     * with canEdit false shows the not-conductor message and hides Restart. With canEdit true the
     * button row shows and the info view hides.
     */
    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean) {
        if (active) {
            if (!canEdit) {
                buttonsView!!.visibility = View.GONE
                restartButton!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Not Conductor of Meeting"
            }
            else {
                buttonsView!!.visibility = View.VISIBLE
                infoView!!.visibility = View.GONE
            }
        }
        else {
            buttonsView!!.visibility = View.GONE
            infoView!!.visibility = View.VISIBLE
            infoTextView!!.text = "Meeting Completed"
        }
    }

    /**
     * Enabled buttons get white text. Disabled ones get grey text at alpha 180 of 255.
     */
    private fun setButtonEnabledState(button: Button, state: Boolean) {
        button.isEnabled = state
        if (state) {
            button.setTextColor(Color.WHITE)
        } else {
            button.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    /**
     * Installs swipe-left-to-delete on the issues list. SimpleCallback(0, LEFT) allows no drag and
     * only leftward swipes, and onMove returns false.
     */
    private fun initIssuesSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // While swiping left, a colored rectangle fills the uncovered strip at the right edge,
            // and a delete icon is drawn as a square of side height/3, one icon width in from the
            // right and vertically centered. For a 90 px row the icon spans right-60 to right-30
            // and top+30 to bottom-30. The row itself moves only through the super call, which is
            // made only for leftward swipes.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()

                    if (dX < 0f) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            // notifyDataSetChanged first redraws the swiped row in place, so the item stays
            // visible whether or not the delete is confirmed. The issue is removed only by
            // removeIssue under the Delete button.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                issuesAdapter.notifyDataSetChanged()
                val viewHolder = viewHolder as ToolboxMeetingIssueRecyclerViewAdapter.ViewHolder
                val item = viewHolder.mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val dialog = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        dialog.setTitle("Delete Issue")
                        dialog.setMessage("Are you sure you wish to delete this issue?")
                        dialog.setNegativeButton("Cancel") { dialog: DialogInterface, _ ->
                            dialog.dismiss()
                        }
                        dialog.setPositiveButton("Delete") { dialog: DialogInterface, _ ->
                            toolboxMeeting!!.removeIssue(item, true)
                            dialog.dismiss()
                        }
                        dialog.create().show()
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(issuesRecyclerView)
    }

    /**
     * Same swipe drawing and confirmation as the issues list, applied to actions and deleting
     * through removeAction.
     */
    private fun initActionsSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()

                    if (dX < 0f) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            // As with issues, the row is redrawn first and only a confirmed Delete calls
            // removeAction.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                actionsAdapter.notifyDataSetChanged()
                val viewHolder = viewHolder as ToolboxMeetingActionRecyclerViewAdapter.ViewHolder
                val item = viewHolder.mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val dialog = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        dialog.setTitle("Delete Meeting Action")
                        dialog.setMessage("Are you sure you wish to delete this meeting action?")
                        dialog.setNegativeButton("Cancel") { dialog: DialogInterface, _ ->
                            dialog.dismiss()
                        }
                        dialog.setPositiveButton("Delete") { dialog: DialogInterface, _ ->
                            toolboxMeeting!!.removeAction(item, true)
                            dialog.dismiss()
                        }
                        dialog.create().show()
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(actionsRecyclerView)
    }

    /**
     * Same swipe drawing as the other lists. A confirmed delete removes the object from storage
     * and the entry from the meeting's in-memory files list and from the adapter.
     */
    private fun initFilesSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()

                    if (dX < 0f) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()
                val viewHolder = viewHolder as FilesRecyclerViewAdapter.ViewHolder
                val item = viewHolder.mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val dialog = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        dialog.setTitle("Delete File")
                        dialog.setMessage("Are you sure you wish to delete this file (${item.fileName})?\n\nThis action cannot be undone")
                        dialog.setNegativeButton("Cancel") { dialog: DialogInterface, _ ->
                            dialog.dismiss()
                        }
                        dialog.setPositiveButton("Delete") { dialog: DialogInterface, _ ->
                            item.reloadFileReference(toolboxMeeting!!.id)
                            item.fileRef!!.delete()
                            toolboxMeeting!!.files.remove(item)
                            filesAdapter.removeFile(item)
                            filesAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        dialog.create().show()
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Builds a PDF of the meeting with PdfHelper and opens it in a viewer. The content is an
     * export table, a details table, one table per issue and per action, then the notes. The file
     * always has the same name in the cache directory, so each export replaces the last.
     */
    fun createPdf() {
        if (toolboxMeeting != null) {
            val pdf = PdfHelper()
            val nowDate = Date()
            pdf.subscriberName = GeneralHelper.general.name

            // The header adds the built identifier when the meeting has a number above zero, and
            // otherwise the description, if there is one. For example, number 0 with description
            // Safety gives "Toolbox Meeting - Safety".
            var pageHeader = "Toolbox Meeting"
            if (toolboxMeeting!!.number > 0) {
                pageHeader += " - " + toolboxMeeting!!.buildIdentifier()
            }
            else if (toolboxMeeting!!.description.isNotEmpty()) {
                pageHeader += " - ${toolboxMeeting!!.description}"
            }
            pdf.pageHeader = pageHeader
            pdf.startNewPage()
            pdf.addLineSpacing(5)
            pdf.setFontSize(14)

            val tableArray = ArrayList<ArrayList<String>>()
            tableArray.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            tableArray.add(arrayListOf("User", GeneralHelper.user.name()))
            tableArray.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(nowDate)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(nowDate)}"))
            // Every drawTable call in this method passes the same layout arguments: two columns of
            // widths 100 and 430, left alignment and black text.
            pdf.drawTable("Exported by", 3, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableArray)
            pdf.addLineSpacing(20)

            tableArray.clear()
            // The details table is built row by row. Its row count is the final list size, which
            // is passed to drawTable below.
            if (toolboxMeeting!!.number > 0) {
                tableArray.add(arrayListOf("Identifier", toolboxMeeting!!.buildIdentifier()))
            }
            tableArray.add(arrayListOf("Farm", toolboxMeeting!!.farmName))
            tableArray.add(arrayListOf("Scheduled", toolboxMeeting!!.meetingDateString()))
            // Started and Finished print None when their value is 0.0, matching the screen.
            if (toolboxMeeting!!.startedDate > 0.0)
                tableArray.add(arrayListOf("Started", toolboxMeeting!!.startedDateString()))
            else
                tableArray.add(arrayListOf("Started", "None"))
            if (toolboxMeeting!!.completedDate > 0.0)
                tableArray.add(arrayListOf("Finished", toolboxMeeting!!.completedDateString()))
            else
                tableArray.add(arrayListOf("Finished", "None"))
            tableArray.add(arrayListOf("Conducted By", toolboxMeeting!!.creatorName))

            // Each attendee gets its own row, and only the first row carries the label. For
            // example, three attendees give Attendance|A, then blank|B, then blank|C.
            if (toolboxMeeting!!.operators.isEmpty()) {
                tableArray.add(arrayListOf("Attendance", "None"))
            }
            else {
                var label = "Attendance"
                for (op in toolboxMeeting!!.operators) {
                    var name = op.name
                    tableArray.add(arrayListOf(label, name))
                    label = ""
                }
            }

            tableArray.add(arrayListOf("Description", toolboxMeeting!!.description))
            pdf.drawTable("Toolbox Meeting Details", tableArray.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableArray)
            pdf.addLineSpacing(20)

            // Each issue becomes its own two-row table, titled Issues only for the first, with 10
            // units of spacing after each. An empty list prints None.
            if (toolboxMeeting!!.issues.isEmpty()) {
                pdf.addStandardTextWithHeader("Issues", "None", 20)
            }
            else {
                var label = "Issues"
                for (issue in toolboxMeeting!!.issues) {
                    var tableArray = arrayListOf<ArrayList<String>>()
                    tableArray.add(arrayListOf("Name", issue.name))
                    tableArray.add(arrayListOf("Description", issue.description))
                    pdf.drawTable(label, tableArray.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableArray)
                    label = ""
                    pdf.addLineSpacing(10)
                }
                pdf.addLineSpacing(10)
            }

            // Actions follow the same pattern with four rows each. The due date is formatted by
            // GeneralHelper.getShortDateString.
            if (toolboxMeeting!!.actions.isEmpty()) {
                pdf.addStandardTextWithHeader("Actions", "None", 20)
            }
            else {
                var label = "Actions"
                for (action in toolboxMeeting!!.actions) {
                    var tableArray = arrayListOf<ArrayList<String>>()
                    tableArray.add(arrayListOf("Issue", action.issue))
                    tableArray.add(arrayListOf("Action", action.action))
                    tableArray.add(arrayListOf("Assigned", action.assignedName))
                    tableArray.add(arrayListOf("Due Date", GeneralHelper.getShortDateString(action.dueDate)))
                    pdf.drawTable(label, tableArray.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableArray)
                    label = ""
                    pdf.addLineSpacing(10)
                }
            }

            val notes = toolboxMeeting!!.notes
            if (notes.isEmpty()) {
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            }
            else {
                pdf.addStandardTextWithHeader("Notes", notes, 20)
            }

            // The PDF goes to the cache directory and is shared through the same FileProvider
            // authority as other files. NO_HISTORY keeps the viewer off the back stack once the
            // user leaves it.
            val fileName = "ToolboxMeeting.pdf"
            val file = File(requireActivity().cacheDir, fileName)
            pdf.finishPage()
            pdf.writeToFile(file)
            val uri = FileProvider.getUriForFile(requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Adds one label/value row for a PdfHelper table. A single-line value is appended to
     * tableArray to be drawn later with other rows. A multi-line value first flushes any pending
     * rows as their own table, then is wrapped and drawn alone in a row tall enough for its lines.
     * Returns tableArray, possibly emptied, so the caller can keep filling it.
     */
    private fun addPdfEntry(pdf: PdfHelper, dataToAdd: ArrayList<String>, tableArray: ArrayList<ArrayList<String>>) : ArrayList<ArrayList<String>> {
        val tableWidth = 430f
        // Wrap width in characters: 430 / 5 = 86.
        val maxLineLength = (tableWidth/5).toInt()
        val text = dataToAdd[1]
        val lines = text.splitToSequence("\n")
        if (lines.count() > 1) {
            if (tableArray.isNotEmpty()) {
                pdf.drawTable("", tableArray.size, 2, 20f, arrayListOf(100f, tableWidth), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableArray)
                tableArray.clear()
            }

            var newText = ""
            var numberOfRows = 0
            // Lines shorter than 86 characters are kept whole, and longer ones are cut into
            // 86-character pieces. For example, a 200-character line gives pieces at offsets 0 and
            // 86, then the 28-character tail once the offset (258) passes the length: 3 rows. A
            // line of exactly 86 characters takes the cutting path and gives one row.
            for (line in lines) {
                if (line.length < maxLineLength) {
                    newText += line
                    newText += "\n"
                    numberOfRows++
                    continue
                }
                else {
                    var offset = 0
                    while (offset < line.length) {
                        var newLine = line.substring(offset)
                        offset += maxLineLength
                        if (offset > line.length) {
                            newText += newLine
                            newText += "\n"
                            numberOfRows++
                            continue
                        }
                        newLine = newLine.substring(0, maxLineLength)
                        newText += newLine
                        newText += "\n"
                        numberOfRows++
                    }
                }
            }
            newText.removePrefix("\n")
            dataToAdd[1] = newText
            // Row height grows with the wrapped line count: 10 plus 15 per row, so 3 rows give 55.
            pdf.drawTable("", 1, 2, (10 + numberOfRows*15).toFloat(), arrayListOf(100f, tableWidth), 1f, 0, Paint.Align.LEFT, Color.BLACK, false, arrayListOf(dataToAdd))
        }
        else {
            tableArray.add(dataToAdd)
        }

        return tableArray
    }

    /**
     * Callback a row of the issues list uses to report a tapped issue.
     */
    interface OnMeetingIssuesListInteractionListener {
        fun onListInteractionListener(selectedIssue: MeetingItem)
    }

    /**
     * Callback a row of the actions list uses to report a tapped action.
     */
    interface OnMeetingActionsListInteractionListener {
        fun onListInteractionListener(selectedAction: MeetingAction)
    }

    /**
     * Callback a row of the files list uses to report a tapped file; this fragment answers with
     * openFile.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * In editable mode, tapping an issue reopens the issue dialog with that issue and its own
     * index, and saves the result through updateIssue. In read-only mode taps do nothing.
     */
    private val issuesAdapter = ToolboxMeetingIssueRecyclerViewAdapter(
        object : OnMeetingIssuesListInteractionListener {
            override fun onListInteractionListener(selectedIssue: MeetingItem) {
                if (!readOnly) {
                    val dialogFragment = MeetingIssueDialogFragment.newInstance(toolboxMeeting!!.url, selectedIssue, selectedIssue.index, object : MeetingIssueDialogFragment.OnFragmentInteractionListener {
                        override fun onFragmentInteraction(meetingIssue: MeetingItem) {
                            toolboxMeeting!!.updateIssue(meetingIssue)
                        }
                    })
                    dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
                }
            }
        }
    )
    /**
     * In editable mode, tapping an action reopens the action dialog with that action and its own
     * index, and saves the result through updateAction. In read-only mode taps do nothing.
     */
    private val actionsAdapter = ToolboxMeetingActionRecyclerViewAdapter(
        object : OnMeetingActionsListInteractionListener {
            override fun onListInteractionListener(selectedAction: MeetingAction) {
                if (!readOnly) {
                    val dialogFragment = MeetingActionDialogFragment.newInstance(toolboxMeeting!!.url, selectedAction, selectedAction.index, object : MeetingActionDialogFragment.OnFragmentInteractionListener {
                        override fun onFragmentInteraction(meetingAction: MeetingAction) {
                            toolboxMeeting!!.updateAction(meetingAction)
                        }
                    })
                    dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
                }
            }
        }
    )

    companion object {
        // ARG_ITEM_ID carries the whole meeting as a Parcelable, not an id. ARG_READ_ONLY carries
        // a Boolean.
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
    }
}
