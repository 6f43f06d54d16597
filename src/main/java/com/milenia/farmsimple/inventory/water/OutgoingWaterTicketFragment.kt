/*
 * Shows one outgoing water ticket in an alert dialog or as an embedded view, lets permitted users
 * edit its fields, and can export it as a PDF. newInstance packs the ticket and a read-only flag
 * into the arguments, and onCreate unpacks them. onCreateDialog or onCreateView inflates the
 * shared binding, and setupTicketDetails fills and enables the views from the current user's
 * permission and the read-only flag. Each field edit writes straight to the ticket through update.
 * onStart attaches database listeners to the ticket node and to its linked activity, and the three
 * load flags decide when those listeners may refresh the screen.
 */
package com.milenia.farmsimple.inventory.water

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentWaterOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.WaterLinkType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailActivity
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

class OutgoingWaterTicketFragment: BaseDialogFragment() {

    /**
     * Set only from the arguments, yet most methods use ticket!!, so a ticket must be supplied
     * before onCreateView and onStart run.
     */
    private var ticket: WaterTicket? = null
    /**
     * When true, date, operator, amount and notes are locked, and an unlinked activity box is
     * hidden.
     */
    private var readOnly = false
    /**
     * Filled by the linked-activity observer with an Irrigation, or null for any other link type
     * or before the first snapshot arrives.
     */
    private var linkedActivity: Any? = null
    private var shortAnimationDuration: Int = 0

    /**
     * Kept so the show listener can reach the positive button, which exists only once the dialog
     * is shown.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * True only after onCreateDialog has run; onStart uses it to decide whether to resize the
     * dialog window.
     */
    private var isDialog = false

    private var _binding: FragmentWaterOutgoingBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Cleared by checkInitialLoadComplete; not read anywhere else in this class.
     */
    var initialLoad = true
    /**
     * Stays true until the first value event for the ticket node, so onChildAdded ignores the
     * children that already exist.
     */
    var ticketInitialLoad = true
    /**
     * Stays true for good when the ticket has no jobId, because no linked-activity listener is
     * attached.
     */
    var linkedActivityInitialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {

           if (it.containsKey(ARG_ITEM_ID)) {
               // From API 33 the typed getParcelable overload is used; older versions need the
               // deprecated untyped call.
               val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                   it.getParcelable(ARG_ITEM_ID, WaterTicket::class.java)
               } else {
                   @Suppress("DEPRECATION")
                   it.getParcelable<WaterTicket>(ARG_ITEM_ID)
               }
               // A null parcelable leaves ticket unset, and the later ticket!! calls would then
               // throw.
               if (parcelable != null) {
                   ticket = parcelable
               }
           }

           // With no flag in the arguments, readOnly keeps its default of false.
           if (it.containsKey(ARG_READ_ONLY)) {
               readOnly = it.getBoolean(ARG_READ_ONLY)
           }

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated here because the dialog needs its view before onCreateView runs; onCreateView
        // then reuses this binding instead of inflating a second one.
        _binding = FragmentWaterOutgoingBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)

        builder.setTitle("Add Outgoing Ticket")

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // The positive button gets no listener here, so the builder cannot auto-dismiss; its real
        // click handler is set in the show listener below.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clearing focus fires the focus-change listeners, so a typed amount or notes
                // value is written to the ticket before doneClicked commits it.
                binding.amountEditText.clearFocus()
                binding.notesEditText.clearFocus()

                doneClicked()

                // The dialog is dismissed by hand because the builder was given no positive
                // listener.
                alertDialog!!.dismiss()
            }
        }

        isDialog = true
        return alertDialog!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // After dismissal, binding would throw, which is why the database callbacks check view
        // before refreshing.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        // A non-null binding means onCreateDialog already inflated it for the dialog.
        if (_binding == null) {
            _binding = FragmentWaterOutgoingBinding.inflate(inflater, container, false)
        }
        // Fills every field and attaches the amount listeners before the click handlers below are
        // set.
        setupTicketDetails(binding.root)

        // The date and operator views are disabled in setupTicketDetails when editing is not
        // allowed, and disabled views do not deliver these clicks.
        binding.activityNameTextView.setOnClickListener { activityClicked() }
        binding.dateTextView.setOnClickListener { dateClicked() }
        binding.operatorTextView.setOnClickListener { operatorClicked() }

        // Unlike the amount listener, this one is attached once here, so its compares start from
        // the notes held when the view was created.
        setupEditTextListeners(binding.notesEditText, ticket!!.notes, true, object: OnEditTextStringValueChange{
            override fun onValueChangeListener(value: String) {
                ticket!!.update(hashMapOf("notes" to value))
            }
        })

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        if (readOnly) {
            // This sets the host activity's title, not the dialog's title.
            requireActivity().title = "Outgoing Ticket History"
        }

        return binding.root
    }


    // MARK: Cleanup
    override fun onDestroyView() {
        super.onDestroyView()

        // Remove the binding reference from memory
        _binding = null
    }


    override fun onStart() {
        super.onStart()

        // Only dialog mode resizes the window, to full width and content height; dialog is
        // non-null there because onCreateDialog built it.
        if (isDialog) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The linked-activity listener is attached first; both listeners report to
        // checkInitialLoadComplete.
        setupLinkedActivityObserver()

        // The ticket's node is located by subscription id and ticket id, so ticket must be set by
        // now.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets/${ticket!!.id}")

        val childListener = object: ChildEventListener {
            // Each child of the ticket node is one field. After the initial load, an added field
            // is merged into the ticket and the views are redrawn. The other child callbacks do
            // nothing, so changes to existing fields are not applied here.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)

                    // view is null before onCreateView or after onDestroyView, and then the redraw
                    // is skipped.
                    if (view != null) {
                        setupTicketDetails(requireView())
                    }
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Firebase delivers value events after the child events for the same data, so the
                // first onChildAdded calls see this flag still true and are ignored.
                ticketInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }


    // MARK: Screen Setup

    private fun setupLinkedActivityObserver() {
        // Without a jobId, no listener is added and linkedActivityInitialLoad stays true.
        if (ticket != null && ticket!!.jobId.isNotEmpty()) {
            // The node name comes from the link type's databaseString, keyed by jobId.
            val ref = db.child("subscribers/${GeneralHelper.subscription.id}/${ticket!!.linkType.databaseString()}/${ticket!!.jobId}")

            val listener = object: ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Rebuilt on every snapshot; a non-Irrigation link leaves linkedActivity null,
                    // so activityClicked has nothing to open.
                    linkedActivity = when (ticket!!.linkType) {
                        WaterLinkType.Irrigation -> Irrigation(snapshot.key!!, snapshot)
                        else -> null
                    }

                    linkedActivityInitialLoad = false
                    checkInitialLoadComplete()
                }
                override fun onCancelled(databaseError: DatabaseError) {}
            }
            ref.addValueEventListener(listener)
            appendValueFirebaseObserver(ref, listener)
        }
    }

    private fun checkInitialLoadComplete() {
        // The test passes once either source has loaded, not both. For a ticket with no jobId,
        // linkedActivityInitialLoad never clears, so the ticket's value event alone ends the
        // initial load. It also passes on every later event, and each one redraws the view.
        if (!linkedActivityInitialLoad || !ticketInitialLoad) {
            initialLoad = false

            if (view != null) {
                setupTicketDetails(requireView())
            }
        }
    }

    /**
     * Runs on every refresh, finds views by id in the given root, and re-attaches the amount
     * listeners each time.
     */
    private fun setupTicketDetails(view: View) {
        if (ticket == null) return

        // Used only for the empty-activity box; the date, operator, amount and notes fields check
        // waterInventoryEnabled alone.
        val editable = (GeneralHelper.user.waterInventoryEnabled() || ticket!!.operatorId == GeneralHelper.user.id)

        // MARK: Storage Display Box
        val storageEditText = view.findViewById<TextView>(R.id.water_storage_text_view)
        // Storage is always shown and never editable.
        storageEditText.text = ticket!!.storageName
        storageEditText.setTextColor(Color.DKGRAY)
        storageEditText.isEnabled = false

        // MARK: Activity Display Box
        val activityEditText = view.findViewById<TextView>(R.id.activity_name_text_view)

        // A linked job always shows the activity box, even when read-only, with "IRRIGATION" or
        // the generic title as the type label.
        if (ticket!!.jobId.isNotEmpty()) {
            val activityType = view.findViewById<TextView>(R.id.activity_type_text_view)

            when (ticket!!.linkType) {
                WaterLinkType.Irrigation -> { activityType.text = "IRRIGATION" }
                else -> { activityType.text = getString(R.string.title_activity) }
            }

            view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE

            if (ticket!!.jobDescription.isNotEmpty()) {
                activityEditText.text = ticket!!.jobDescription
            } else {
                activityEditText.text = "No Description"
            }
        } else {
            // With no job, a "none" activity is shown only to an editable, non-read-only user;
            // otherwise the box is hidden.
            if (editable && !readOnly) {
                val activityType = view.findViewById<TextView>(R.id.activity_type_text_view)
                activityType.text = getString(R.string.title_activity)

                view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE

                activityEditText.text = getString(R.string.none)
            } else {
                view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.GONE
            }
        }

        // MARK: Date Button
        val dateEditText = view.findViewById<TextView>(R.id.date_text_view)
        dateEditText.text = ticket!!.dateTimeString()
        // Link colour marks the date as tappable, and only users with water inventory access
        // outside read-only mode get it.
        if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
            dateEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            dateEditText.isEnabled = true
        } else {
            dateEditText.setTextColor(Color.DKGRAY)
            dateEditText.isEnabled = false
        }

        // MARK: Operator Button
        val operatorEditText = view.findViewById<TextView>(R.id.operator_text_view)
        operatorEditText.text = ticket!!.operatorName
        if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
            operatorEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            operatorEditText.isEnabled = true
        } else {
            operatorEditText.setTextColor(Color.DKGRAY)
            operatorEditText.isEnabled = false
        }

        // MARK: Amount Edit Text
        val amountEditText = view.findViewById<EditText>(R.id.amount_edit_text)
        // The amount text is rewritten from the ticket on each refresh.
        amountEditText.setText(GeneralHelper.doubleToString(ticket!!.amount))
        if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
            amountEditText.setTextColor(Color.BLACK)
            amountEditText.isEnabled = true

            // Re-attaching here resets the listener's baseline to the amount held at this refresh.
            setupEditTextListeners(amountEditText, ticket!!.amount, object: OnEditTextDoubleValueChange {
                override fun onValueChangeListener(value: Double) {
                    ticket!!.update(hashMapOf("amount" to value))
                }
            })
        } else {
            amountEditText.setTextColor(Color.DKGRAY)
            amountEditText.isEnabled = false
        }

        // MARK: Units Button
        val unitsTextView = view.findViewById<TextView>(R.id.water_units_text_view)
        // Units are display-only.
        unitsTextView.text = ticket!!.units.string()
        unitsTextView.setTextColor(Color.DKGRAY)
        unitsTextView.isEnabled = false

        // MARK: Notes
        val notesEditText = view.findViewById<EditText>(R.id.notes_edit_text)
        if (ticket!!.notes.isEmpty()) {
            if (!readOnly && GeneralHelper.user.waterInventoryEnabled()) {

                // A focused field is left alone, so a refresh while the user is typing does not
                // insert the placeholder.
                if (!notesEditText.hasFocus()) {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                    notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                // Locked and empty notes show "none" in a disabled field.
                notesEditText.setText(getString(R.string.none))
                notesEditText.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
            }
        } else {
            // Non-empty notes are always written over the field's current text.
            notesEditText.setText(ticket!!.notes)

            if (!readOnly && GeneralHelper.user.waterInventoryEnabled()) {
                notesEditText.isEnabled = true
            } else {
                notesEditText.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
            }
        }
    }

    /**
     * currentValue is captured when the listeners are attached. setupTicketDetails re-attaches
     * them on each refresh, so comparisons use the amount as of the latest refresh, or the value
     * reported since. An empty field on Done returns false and leaves the action to the keyboard.
     * On focus loss, an empty field is written back as "0" and reported as 0.0 if that differs. On
     * focus gain, a literal "0" is cleared for typing.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextDoubleValueChange?) {
        // This local copy is captured and shared by both listeners, so a value reported by one is
        // the baseline for the other.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            when(actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val et = v as EditText

                    if (et.text.isNotEmpty()) {
                        // Text that does not parse falls back to savedValue, so nothing is
                        // reported. For example, "1.2.3" gives null, then savedValue, then no
                        // change.
                        val value: Double = et.text.toString().toDoubleOrNull() ?: savedValue
                        if (value != savedValue && listener != null) {
                            savedValue = value
                            listener.onValueChangeListener(value)
                        }

                        true
                    } else {
                        false
                    }
                }
                else -> {
                    false
                }
            }
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val et = v as EditText
            if (!hasFocus) {
                // Example: saved 10.0 and typed "12.5" reports 12.5 and makes it the baseline;
                // leaving the field again without edits reports nothing.
                val value: Double = if (et.text.isNotEmpty()) {
                    et.text.toString().toDoubleOrNull() ?: savedValue
                } else {
                    // Example: a field emptied with saved 5.0 becomes "0" and reports 0.0; with
                    // saved 0.0 nothing is reported.
                    et.setText("0")
                    0.0
                }

                if (value != savedValue && listener != null) {
                    savedValue = value
                    listener.onValueChangeListener(value)
                }
            } else {
                // Only the exact text "0" is cleared; "0.0" or "00" stay as typed.
                if (et.text.toString() == "0") {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * On focus loss the text is reported whenever it differs from the value last reported, at first
     * currentValue, including an empty string. If it is unchanged and empty, grey placeholder text
     * is shown instead: the notes message when isNotes, otherwise blank. On focus gain with an
     * empty stored value, the field is cleared and set to black for typing.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean, listener: OnEditTextStringValueChange?) {
        // Shared baseline, updated by whichever listener reports first.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            when(actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val et = v as EditText
                    // Done on an empty field reports nothing, so clearing the notes is reported
                    // only when focus is lost.
                    if (et.text.isNotEmpty()) {
                        val value = et.text.toString()

                        if (value != savedValue && listener != null) {
                            savedValue = value
                            listener.onValueChangeListener(value)
                        }

                        true
                    } else {
                        false
                    }
                }
                else -> { false }
            }
        }

        editText.setOnFocusChangeListener { v, hasFocus ->

            val et = v as EditText
            if (!hasFocus) {
                val value = et.text.toString()

                // Example: notes "abc" cleared to "" and then unfocused reports "" and sets the
                // baseline to "". The placeholder appears only on a later unchanged focus loss or
                // a refresh.
                if (value != savedValue) {
                    savedValue = value
                    listener?.onValueChangeListener(value)
                } else {
                    if (et.text.isEmpty()) {
                        if (isNotes) {
                            et.setText(getString(R.string.notes_empty_message))
                        } else {
                            et.setText("")
                        }

                        et.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // Only an empty stored value clears the field, which removes the placeholder text;
                // real notes stay in place for editing.
                if (savedValue.isEmpty()) {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
            }
        }
    }


    // MARK: Button Click Responses


    private fun activityClicked() {
        // Link types other than Irrigation do nothing when tapped.
        when (ticket!!.linkType) {
            WaterLinkType.Irrigation -> {
                // Does nothing until linkedActivity holds the Irrigation built by the
                // linked-activity observer. It stays null until that first snapshot arrives.
                val irrigation = linkedActivity as? Irrigation ?: return
                val myIntent = Intent(context, IrrigationDetailActivity::class.java)
                // The detail screen gets the Irrigation record and a flag saying it was opened
                // from a ticket.
                myIntent.putExtra("fragment_record", irrigation)
                myIntent.putExtra("viewing_from_ticket", true)
                startActivity(myIntent)
            }
            else -> {
            }
        }
    }


    private fun dateClicked() {
        // The picker reports the chosen date as a Double, the same type stored in ticket.date.
        val listener: DateAndTimeFragment.OnDateAndTimeChangeListener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                // Picking the same date writes nothing. A new date is written, and the text is
                // updated at once instead of waiting for a database refresh.
                if (date != ticket!!.date){
                    ticket!!.update(hashMapOf("date" to date))
                    binding.dateTextView.text = ticket!!.dateTimeString()
                }
            }
        }

        // The picker opens at the ticket's current date, on the activity's fragment manager.
        DateAndTimeFragment(ticket!!.date, listener).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorClicked() {
        val dialog = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {

                // The local fields are set first so the label below can use them; id and name go
                // to the database in a single update.
                ticket!!.apply {
                    operatorId = user.id
                    operatorName = user.name()
                    update(hashMapOf("operatorId" to user.id, "operatorName" to user.name()))

                    binding.operatorTextView.text = operatorName
                }
            }
        })

        dialog.dialogTitle = "Operator"
        // Preselects the ticket's current operator in the picker.
        dialog.userId = ticket!!.operatorId

        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }


    private fun doneClicked() {
        // push() makes a new child location under waterTickets, and its string form, the full
        // database URL, is stored as the ticket's url before commit.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets").push()
        ticket!!.url = ref.toString()
        ticket!!.commit()
    }


    fun createPdf() {
        // Without a ticket, nothing is exported.
        val ticket = this.ticket ?: return

        val myPdf = PdfHelper()
        val date = Date()

        myPdf.subscriberName = GeneralHelper.general.name
        // Only a positive ticket number puts the identifier in the page header.
        if (ticket.number > 0){
            myPdf.pageHeader = "Outgoing Ticket ${ticket.buildIdentifier()}"
        } else {
            myPdf.pageHeader = "Outgoing Water Ticket"
        }
        myPdf.startNewPage()

        // General Info
        myPdf.addLineSpacing(5)

        myPdf.setFontSize(14)

        // This one list is reused: it is cleared and refilled for the second table.
        val rows = arrayListOf(
            arrayListOf("Subscriber", GeneralHelper.general.name),
            arrayListOf("User", GeneralHelper.user.name()),
            arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(date)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)}")
        )

        myPdf.drawTable(
            "Exported by",
            rows.size,
            2,
            20f,
            arrayListOf(100f, 430f),
            1f,
            arrayListOf(1,0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK),
            false,
            rows
        )

        myPdf.addLineSpacing(20)

        // Ticket Details
        rows.clear()
        rows.add(arrayListOf("ID", ticket.buildIdentifier()))
        rows.add(arrayListOf("Water Storage", ticket.storageName))
        // An unlinked ticket still uses the link type's name as the row label, with "None" as the
        // value.
        if (ticket.jobId.isEmpty()) {
            rows.add(arrayListOf(ticket.linkType.string(), "None"))
        } else {
            rows.add(arrayListOf(ticket.linkType.string(), ticket.jobDescription))
        }
        rows.add(arrayListOf("Date", ticket.dateTimeString()))
        rows.add(arrayListOf("Operator", ticket.operatorName))
        rows.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"))

        myPdf.drawTable(
            "Outgoing Ticket Details",
            rows.size,
            2,
            20f,
            arrayListOf(190f, 340f),
            1f,
            arrayListOf(1,0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK),
            false,
            rows
        )

        myPdf.addLineSpacing(20)

        rows.clear()

        // Notes
        myPdf.setFontSize(14)
        // Empty notes print as "None", so the section is never blank.
        if (ticket.notes.isEmpty()) {
            myPdf.addStandardTextWithHeader("Notes", "None", 20)
        } else {
            myPdf.addStandardTextWithHeader("Notes", ticket.notes, 20)
        }

        myPdf.setFontSize(20)

        // A fixed name in the cache directory means each export overwrites the previous file.
        val file = File(requireActivity().cacheDir, "Outgoing_Water_Ticket.pdf")
        // The page is finished before the document is written to the file.
        myPdf.finishPage()
        myPdf.writeToFile(file)

        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if no FileProvider with that authority covers the cache path.
        val pdfURI: Uri = FileProvider.getUriForFile(requireContext(), "${requireActivity().applicationContext.packageName}.fileprovider", file)

        val displayPDF = Intent(Intent.ACTION_VIEW)
        displayPDF.setDataAndType(pdfURI, "application/pdf")
        // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer out
        // of the back stack.
        displayPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        displayPDF.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(displayPDF)
    }

    // MARK: Listeners

    interface OnEditTextDoubleValueChange {
        /**
         * Called only when the parsed value differs from the last value reported.
         */
        fun onValueChangeListener(value: Double)
    }

    interface OnEditTextStringValueChange {
        /**
         * Called on focus loss even for an empty string, but on Done only for non-empty text.
         */
        fun onValueChangeListener(value: String)
    }

    companion object {
        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * When absent from the arguments, readOnly stays false.
         */
        const val ARG_READ_ONLY = "read_only"

        /**
         * The ticket is stored as a Parcelable, so the fragment edits the copy unpacked in
         * onCreate.
         */
        fun newInstance(ticket: WaterTicket, readOnly: Boolean): OutgoingWaterTicketFragment = OutgoingWaterTicketFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_ITEM_ID, ticket)
                putBoolean(ARG_READ_ONLY, readOnly)
            }
        }
    }

}
