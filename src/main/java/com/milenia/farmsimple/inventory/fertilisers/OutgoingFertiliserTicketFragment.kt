/*
 * Shows one outgoing fertiliser ticket, either inside an AlertDialog built in onCreateDialog or as
 * an ordinary fragment view, and lets the user edit it when editing is allowed. The ticket comes
 * from the fragment arguments or is created blank in onCreate. onStart then attaches Firebase
 * listeners for the subscriber's fertilisers, users, the linked activity and the ticket itself,
 * and each of these clears its own initial-load flag. Only when all four flags are cleared does
 * checkInitialLoadComplete give the ticket's fertiliser lines and the fertiliser catalogue to the
 * list adapter and redraw the details. Field edits go straight to the ticket through update, the
 * OK button commits the ticket under a freshly pushed key, and createPdf renders the ticket to a
 * cached PDF and opens it in a viewer.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFertiliserOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.ChemicalTicketSubType
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicketLinkType
import com.milenia.farmsimple.models.inventory.TicketFertiliser
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailActivity
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailActivity
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailActivity
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Dialog fragment whose views are all reached through the nullable _binding. Both onDismiss and
 * onDestroyView reset _binding to null, so the asynchronous database callbacks check view before
 * touching the views.
 */
class OutgoingFertiliserTicketFragment : BaseDialogFragment() {

    private var _binding: FragmentFertiliserOutgoingBinding? = null
    /**
     * Non-null accessor for the view binding; it throws if called before inflation or after
     * onDismiss or onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!
    /**
     * Kept so the show listener can look up the OK button and so the click handler can dismiss the
     * dialog itself.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Set only by onCreateDialog; onStart reads it to decide whether the dialog window needs
     * resizing.
     */
    private var isDialog: Boolean = false
    /**
     * Starts true, so a ticket opened without the read-only argument stays uneditable. onCreate
     * turns it off for a newly created ticket, and the ARG_READ_ONLY argument, read afterwards,
     * overrides both.
     */
    private var readOnly = true

    private var fertilisersRecyclerView: RecyclerView? = null

    /**
     * Parsed record of the activity the ticket is linked to (Spreading, Planting, SprayLog or
     * Irrigation). The linked-activity listener fills it, and activityClicked casts it back to the
     * class that matches linkType.
     */
    private var linkedActivity: Any? = null
    /**
     * Ticket being shown or edited. Nearly every method dereferences it with !!, so it has to be
     * set in onCreate before the view is built or any listener fires.
     */
    var ticket: FertiliserTicket? = null
    /**
     * Fertiliser catalogue for the subscriber, filled from Firebase with one entry per key and
     * sorted by name once loading finishes. It is passed to the adapter and to
     * TicketFertiliserFragment, and createPdf uses it to look up names and units.
     */
    var fertilisers = ArrayList<Fertiliser>()
    /**
     * Users of the subscription, collected by setupUserObservers with one entry per database key.
     */
    var users = ArrayList<FsUser>()

    /**
     * Each of these flags stays true until its value listener has fired once.
     * checkInitialLoadComplete acts only when the fertilisers, users, linked-activity and ticket
     * flags are all false.
     */
    var fertilisersInitialLoad: Boolean = true
    var usersInitialLoad: Boolean = true
    var linkedActivityInitialLoad: Boolean = true
    /**
     * While true, child events on the ticket node are ignored, so the ticket's parcelled state is
     * not rewritten property by property during the first sync.
     */
    var ticketsInitialLoad: Boolean = true
    var initialLoad: Boolean = true
    /**
     * Adapter for the ticket's fertiliser lines. Tapping a row opens TicketFertiliserFragment with
     * the ticket, that row index and the catalogue, and the edited line it returns goes through
     * appendFertiliser before the list is refreshed.
     */
    private val fertilisersAdapter = TicketFertiliserRecyclerViewAdapter(object :
        OnFertiliserListInteractionListener {
        override fun onListInteractionListener(index: Int) {
            TicketFertiliserFragment.newInstance(ticket!!, index, fertilisers, object : TicketFertiliserFragment.OnDoneListener {
                override fun onDoneListener(ticketFertiliser: TicketFertiliser) {
                    ticket!!.appendFertiliser(ticketFertiliser)
                    resetTicketFertilisers()
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    })
    private var shortAnimationDuration: Int = 0

    /**
     * Resolves which ticket to show. A non-null parcelled ticket is used as it is. If the key is
     * present but no ticket can be read, a blank Returned outgoing ticket is built for the current
     * user and editing is switched on. Without the key, ticket stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                val parcelableTicket: FertiliserTicket? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        arguments?.getParcelable(
                            ARG_ITEM_ID,
                            FertiliserTicket::class.java
                        )
                    else @Suppress("DEPRECATION") arguments?.getParcelable<FertiliserTicket>(
                        ARG_ITEM_ID
                    )

                if (parcelableTicket != null) {
                    ticket = parcelableTicket
                } else {
                    readOnly = false
                    linkedActivity = null
                    // Ticket dates are held as seconds with a fractional part, so the millisecond
                    // clock is divided by 1000; for example, 1500 ms becomes 1.5.
                    val timestamp = Date().time.toDouble() / 1000

                    ticket = FertiliserTicket()
                    ticket!!.type = TicketType.Outgoing
                    ticket!!.date = timestamp
                    ticket!!.status = TicketStatus.Active
                    // New tickets default to the Returned sub-type, which setupTicketDetails shows
                    // with the supplier and docket fields; linkType still gets SprayLog as a
                    // default value.
                    ticket!!.subType = ChemicalTicketSubType.Returned
                    ticket!!.linkType =
                        FertiliserTicketLinkType.SprayLog
                    // The signed-in user is the operator until operatorClicked picks someone else.
                    ticket!!.operatorId =
                        GeneralHelper.user.id
                    ticket!!.operatorName =
                        GeneralHelper.user.name()
                }
            }

            // Read after the ticket branch, so an explicit flag wins over the readOnly = false set
            // for a new ticket.
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Inflates the binding and wraps its root in an AlertDialog. onCreateView later finds _binding
     * already set and reuses it rather than inflating a second copy.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentFertiliserOutgoingBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Outgoing Ticket")

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // The positive button gets no listener here. Its click handler is installed in the show
        // listener instead, so the dialog stays open when doneClicked rejects the ticket.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        // The button exists only once the dialog is shown, which is why the handler is attached in
        // the show listener.
        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Clearing focus first runs the focus-change listeners from
                // setupEditTextListeners. They push any supplier, docket or notes text that has
                // not yet been reported into the ticket before doneClicked commits it.
                binding.supplierEditText.clearFocus()
                binding.docketNoEditText.clearFocus()
                binding.editTextNotes.clearFocus()

                if (doneClicked()) {
                    alertDialog!!.dismiss()
                }
            }
        }
        isDialog = true
        return alertDialog as AlertDialog
    }

    /**
     * The binding is released when the dialog closes as well as in onDestroyView.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // When onCreateDialog has already inflated the binding it is reused, so the dialog and
        // this method work on the same views.
        if (_binding == null) {
            _binding = FragmentFertiliserOutgoingBinding.inflate(inflater, container, false)
        }

        fertilisersRecyclerView = binding.ticketFertilisersList
        // Set the adapter
        fertilisersRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fertilisersRecyclerView!!.adapter = fertilisersAdapter
        // Both adapter lists are emptied so no stale rows show before checkInitialLoadComplete
        // supplies fresh data.
        fertilisersAdapter.clearTicketFertilisers()
        fertilisersAdapter.clearFertilisers()
        // The swipe helper attaches to fertilisersRecyclerView, so it has to be set up after the
        // recycler view is assigned above.
        initFertiliserSwipe()

        val scrollView = binding.root
        // Fills the details from the ticket as it stands now. This runs again once loading
        // completes and whenever a property is added to the ticket node.
        setupTicketDetails(scrollView)

        binding.activityNameTextView.setOnClickListener {
            activityClicked()
        }
        binding.textViewDate.setOnClickListener {
            dateClicked()
        }
        binding.textViewOperator.setOnClickListener {
            operatorClicked()
        }

        // Supplier, docket number and notes each write a changed value back through ticket.update
        // under the matching property name. The third argument is true only for notes, the one
        // field that gets the notes placeholder message when left empty.
        setupEditTextListeners(
            binding.supplierEditText,
            ticket!!.supplier,
            false,
            object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    ticket!!.update(hashMapOf("supplier" to value))
                }
            })
        setupEditTextListeners(
            binding.docketNoEditText,
            ticket!!.docketNo,
            false,
            object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    ticket!!.update(hashMapOf("docketNo" to value))
                }
            })
        setupEditTextListeners(
            binding.editTextNotes,
            ticket!!.notes,
            true,
            object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    ticket!!.update(hashMapOf("notes" to value))
                }
            })

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // In read-only mode the title of the hosting activity changes as well.
        if (readOnly) {
            requireActivity().title = "Outgoing Ticket History"
        }

        return scrollView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Only the dialog form widens its window to the full screen width; its height follows the
        // content.
        if (isDialog) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The three helper observers are attached before the ticket listeners, but any of them can
        // finish first. That is why completion is tracked with flags rather than by call order.
        setupFertilisersObservers()
        setupLinkedActivityObserver()
        setupUserObservers()

        // Child listener on the ticket's own node. After the initial load, each added or changed
        // child is passed to updateFromSnapshot.
        val query = db.child("subscribers/" +
                GeneralHelper.subscription.id +
                "/fertiliserTickets/" +
                ticket!!.id)
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Ignored while ticketsInitialLoad is still true, that is, until the value
                // listener below has run once.
                if (!ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)

                    // Only added children redraw the details; changed children update the ticket
                    // model without touching the views.
                    if (view != null) {
                        setupTicketDetails(requireView())
                    }
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketsInitialLoad) { ticket!!.updateFromSnapshot(dataSnapshot) }
            }
            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        }
        query.addChildEventListener(childListener)
        appendChildFirebaseObserver(query, childListener)

        // Same path as the child listener; its first onDataChange marks the ticket as loaded.
        val valueQuery = db.child("subscribers/" +
                GeneralHelper.subscription.id +
                "/fertiliserTickets/" +
                ticket!!.id)
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        valueQuery.addValueEventListener(valueListener)
        appendValueFirebaseObserver(valueQuery, valueListener)
    }

    /**
     * Collects the subscriber's fertiliser catalogue. The list is cleared because onStart can run
     * again after onStop, and the key check in onChildAdded skips a fertiliser already held, so a
     * repeated event for the same key still leaves one entry.
     */
    private fun setupFertilisersObservers() {
        fertilisers.clear()

        val query =
            db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilisers")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var hasValue = false
                for (fert in fertilisers) {
                    if (fert.id == dataSnapshot.key!!) {
                        hasValue = true
                        break
                    }
                }
                if (!hasValue) {
                    fertilisers.add(Fertiliser(dataSnapshot.key!!, dataSnapshot))
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        }
        query.addChildEventListener(childListener)
        appendChildFirebaseObserver(query, childListener)

        // Separate value listener on the same path; its first callback marks the catalogue as
        // loaded.
        val valueQuery =
            db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilisers")
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                fertilisersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        valueQuery.addValueEventListener(valueListener)
        appendValueFirebaseObserver(valueQuery, valueListener)
    }

    /**
     * Loads the linked activity from the node named by linkType.databaseString() followed by
     * jobId. With no ticket or an empty jobId there is nothing to load, so the flag is cleared at
     * once and checkInitialLoadComplete does not wait on it.
     */
    private fun setupLinkedActivityObserver() {
        if (ticket != null) {
            if (((ticket!!).jobId.isNotEmpty())) {
                val query = db.child("subscribers/" +
                        GeneralHelper.subscription.id +
                        "/" + (ticket!!).linkType.databaseString() +
                        "/" + (ticket!!).jobId)
                val valueListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The snapshot is parsed into the model class that matches the link type;
                        // any other link type leaves linkedActivity null.
                        when (ticket!!.linkType) {
                            FertiliserTicketLinkType.Spreading -> {
                                linkedActivity = Spreading(
                                    dataSnapshot.key!!,
                                    dataSnapshot
                                )
                            }
                            FertiliserTicketLinkType.Planting -> {
                                linkedActivity = Planting(
                                    dataSnapshot.key!!,
                                    dataSnapshot
                                )
                            }
                            FertiliserTicketLinkType.SprayLog -> {
                                linkedActivity = SprayLog(
                                    dataSnapshot.key!!,
                                    dataSnapshot
                                )
                            }
                            FertiliserTicketLinkType.Irrigation -> {
                                linkedActivity = Irrigation(
                                    dataSnapshot.key!!,
                                    dataSnapshot
                                )
                            }
                            else -> {
                                linkedActivity = null
                            }
                        }
                        // The flag is cleared on every callback, including when the link type
                        // falls through to null.
                        linkedActivityInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                query.addValueEventListener(valueListener)
                appendValueFirebaseObserver(query, valueListener)

                // Returning here skips the immediate flag reset below, because the listener clears
                // the flag instead.
                return
            }
        }

        linkedActivityInitialLoad = false
        checkInitialLoadComplete()
    }

    /**
     * Mirrors setupFertilisersObservers for the subscription's users: the list is cleared, filled
     * once per key, and marked loaded on the first value callback.
     */
    private fun setupUserObservers() {
        users.clear()

        val query = db.child("subscribers/"+ GeneralHelper.subscription.id+"/users")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var hasValue = false
                for (user in users) {
                    if (user.id == dataSnapshot.key!!) {
                        hasValue = true
                        break
                    }
                }
                if (!hasValue) {
                    users.add(FsUser(dataSnapshot.key!!, dataSnapshot))
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }
            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        }
        query.addChildEventListener(childListener)
        appendChildFirebaseObserver(query, childListener)

        val valueQuery = db.child("subscribers/"+ GeneralHelper.subscription.id+"/users")
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        valueQuery.addValueEventListener(valueListener)
        appendValueFirebaseObserver(valueQuery, valueListener)
    }

    /**
     * Acts only after all four loads have finished. Every value listener calls it, so the body
     * runs when the last load completes and again on each later value callback from any of them.
     */
    private fun checkInitialLoadComplete() {
        if (!linkedActivityInitialLoad &&
            !fertilisersInitialLoad &&
            !usersInitialLoad &&
            !ticketsInitialLoad
        ) {
            initialLoad = false

            // Sorting is case-insensitive, so "urea" comes before "Zinc".
            if (fertilisers.size > 1) {
                fertilisers.sortBy { entry -> entry.name.lowercase() }
            }

            // The data is kept even without a view; the adapter and the details are only touched
            // while a view exists.
            if (view != null) {
                fertilisersAdapter.setTicketFertilisers(ticket!!.fertilisers)
                fertilisersAdapter.setFertilisers(fertilisers)
                fertilisersAdapter.setTicket(ticket!!)
                fertilisersAdapter.sortTickets()
                // Edit permission is computed the same way as canEdit in setupTicketDetails: the
                // user's fertiliser-inventory permission and not read-only.
                fertilisersAdapter.setCanEdit(
                    GeneralHelper.user.fertiliserInventoryEnabled() &&
                            !readOnly
                )
                fertilisersAdapter.notifyDataSetChanged()
                setupTicketDetails(requireView())
            }
        }
    }

    /**
     * Refreshes only the fertiliser lines after appendFertiliser or removeFertiliser changes the
     * ticket's list, leaving the catalogue and details as they are; it does nothing when the view
     * is gone.
     */
    internal fun resetTicketFertilisers() {
        if (view != null) {
            fertilisersAdapter.setTicketFertilisers(ticket!!.fertilisers)
            fertilisersAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Fills and enables the detail views from the ticket. Editing needs both the user's
     * fertiliser-inventory permission and !readOnly. For a Returned ticket the date, operator and
     * add-fertiliser controls become links, while for a linked ticket they stay grey and disabled
     * even when canEdit is true.
     */
    private fun setupTicketDetails(view: View) {
        if (ticket != null) {
            val canEdit = (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly)

            // Returned tickets show the supplier and docket block in place of the linked-activity
            // block.
            if (ticket!!.subType == ChemicalTicketSubType.Returned) {
                view.findViewById<LinearLayout>(R.id.sub_type_layout).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.returned_details_layout).visibility = View.VISIBLE

                val detailTextView = view.findViewById<EditText>(R.id.supplier_edit_text)
                detailTextView.setText(ticket!!.supplier)
                if (canEdit) {
                    detailTextView.setTextColor(Color.BLACK)
                    detailTextView.isEnabled = true
                } else {
                    detailTextView.setTextColor(Color.DKGRAY)
                    detailTextView.isEnabled = false
                }
                val docketNoEditText = view.findViewById<EditText>(R.id.docket_no_edit_text)
                docketNoEditText.setText(ticket!!.docketNo)
                if (canEdit) {
                    docketNoEditText.setTextColor(Color.BLACK)
                    docketNoEditText.isEnabled = true
                } else {
                    docketNoEditText.setTextColor(Color.DKGRAY)
                    docketNoEditText.isEnabled = false
                }
            } else {
                view.findViewById<LinearLayout>(R.id.sub_type_layout).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.returned_details_layout).visibility = View.GONE

                val detailsTextView = view.findViewById<TextView>(R.id.activity_name_text_view)
                // A linked ticket shows its link type and job description, falling back to the
                // unknown string when the description is empty. An unlinked editable ticket shows
                // placeholder labels, and an unlinked read-only ticket hides the block.
                if (ticket!!.jobId.isNotEmpty()) {
                    val detailTextView = view.findViewById<TextView>(R.id.activity_type_text_view)
                    detailTextView.text = ticket!!.linkType.title()

                    view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE

                    if (ticket!!.jobDescription.isNotEmpty()) {
                        detailsTextView.text = ticket!!.jobDescription
                    } else {
                        detailsTextView.text = getString(R.string.unknown)
                    }
                } else if (canEdit) {
                    val detailTextView = view.findViewById<TextView>(R.id.activity_type_text_view)
                    detailTextView.text = getString(R.string.title_activity)

                    view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE
                    detailsTextView.text = getString(R.string.none)
                } else {
                    view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.GONE
                }
            }

            val detailTextView = view.findViewById<TextView>(R.id.textViewDate)
            detailTextView.text = ticket!!.dateTimeString()
            if (canEdit) {
                if (ticket!!.subType == ChemicalTicketSubType.Returned) {
                    // Date and operator get the link colour only when they can be changed. The
                    // click listeners set in onCreateView stay attached, but a disabled view does
                    // not deliver clicks.
                    detailTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    detailTextView.isEnabled = true
                } else {
                    detailTextView.setTextColor(Color.DKGRAY)
                    detailTextView.isEnabled = false
                }
            } else {
                detailTextView.setTextColor(Color.DKGRAY)
                detailTextView.isEnabled = false
            }

            val operatorTextView = view.findViewById<TextView>(R.id.textViewOperator)
            operatorTextView.text = ticket!!.operatorName
            if (canEdit) {
                if (ticket!!.subType == ChemicalTicketSubType.Returned) {
                    operatorTextView.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    operatorTextView.isEnabled = true
                } else {
                    operatorTextView.setTextColor(Color.DKGRAY)
                    operatorTextView.isEnabled = false
                }
            } else {
                operatorTextView.setTextColor(Color.DKGRAY)
                operatorTextView.isEnabled = false
            }

            val addFertiliserTextView = view.findViewById<TextView>(R.id.addFertiliser)
            // Lines can be added only on an editable Returned ticket; otherwise the control is
            // blanked, disabled and hidden.
            if (canEdit && ticket!!.subType == ChemicalTicketSubType.Returned) {
                addFertiliserTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                addFertiliserTextView.text = getString(R.string.add)
                addFertiliserTextView.isEnabled = true
                addFertiliserTextView.visibility = View.VISIBLE

                addFertiliserTextView.setOnClickListener {
                    // Passes -1 where the list tap passes the tapped row index.
                    TicketFertiliserFragment.newInstance(
                        ticket!!, -1, fertilisers,
                        object : TicketFertiliserFragment.OnDoneListener {
                            override fun onDoneListener(ticketFertiliser: TicketFertiliser) {
                                ticket!!.appendFertiliser(ticketFertiliser)
                                resetTicketFertilisers()
                            }
                        }
                    ).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addFertiliserTextView.setTextColor(Color.DKGRAY)
                addFertiliserTextView.text = ""
                addFertiliserTextView.isEnabled = false
                addFertiliserTextView.visibility = View.GONE
            }

            val notesEditText = view.findViewById<EditText>(R.id.editTextNotes)
            // An empty note shows the grey placeholder when editable, except while the field has
            // focus, so text being typed is not replaced; a read-only empty note shows the none
            // string instead.
            if (ticket!!.notes.isEmpty()) {
                if (canEdit) {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128,128))
                    }
                } else {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            } else {
                notesEditText.setText(ticket!!.notes)
                if (canEdit) {
                    notesEditText.isEnabled = true
                } else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }
        }
    }

    /**
     * Lets a fertiliser line be removed by swiping left, with a confirmation prompt; dragging to
     * reorder is off because onMove returns false.
     */
    private fun initFertiliserSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Redrawing at once brings the swiped row back into place, so the list looks
                // unchanged if the user cancels; the line disappears only when Delete calls
                // resetTicketFertilisers.
                fertilisersAdapter.notifyDataSetChanged()

                // mItem is the line bound to the swiped row; a null item gets no prompt.
                val item: TicketFertiliser? = (viewHolder as TicketFertiliserRecyclerViewAdapter.ViewHolder).mItem
                if (item != null && direction == ItemTouchHelper.LEFT) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Remove Fertiliser")
                    builder.setMessage(
                        "Are you sure you wish to remove this fertiliser from the ticket?\n\nThis action cannot be undone"
                    )
                    builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }
                    builder.setPositiveButton("Delete") { dialog, _ ->
                        ticket!!.removeFertiliser(item)

                        // doneClicked sets url just before commit, so a non-empty url marks a
                        // stored ticket, and the line is removed from the database as well. For an
                        // unsaved ticket only the in-memory list changes.
                        if (ticket!!.url.isNotEmpty()) {
                            db
                                .child(
                                    "subscribers/" +
                                            GeneralHelper.subscription.id +
                                            "/fertiliserTickets/" +
                                            ticket!!.id +
                                            "/fertilisers/" +
                                            item.id
                                )
                                .removeValue()
                        }

                        resetTicketFertilisers()
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }

            // Paints the swipe_delete colour under the part of the row uncovered by a left swipe,
            // with a delete icon on top.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView: View = viewHolder.itemView

                    // The icon is a square one third of the row height, centred vertically and one
                    // third of the height in from the right edge. For a 90 px row, height is 30,
                    // so the icon covers 30 by 30 px and ends 30 px before the right edge.
                    val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(
                            resources, R.drawable.ic_delete
                        )
                        val iconDest = RectF(
                            itemView.right.toFloat() - 2 * height,
                            itemView.top.toFloat() + height,
                            itemView.right.toFloat() - height,
                            itemView.bottom.toFloat() - height
                        )
                        c.drawBitmap(icon, null, iconDest, p)
                        // The superclass call is what moves the row by dX, and it is made only
                        // inside the dX < 0 branch.
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(fertilisersRecyclerView)
    }

    /**
     * Reports a changed field value once per change, through either the keyboard Done action or
     * loss of focus. savedValue is updated on every report, so the same text is not sent twice.
     * For example, with savedValue "A1", pressing Done on "A2" reports "A2", and leaving the field
     * afterwards reports nothing.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: String,
        notes: Boolean,
        interactionListener: OnEditTextStringValueChange?
    ) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val value = (v as EditText).text

                // Done on an empty field is not marked as handled and sends nothing; clearing a
                // value is reported only when the field loses focus.
                if (value.isNotEmpty()) {
                    val strValue = v.text.toString()
                    // savedValue is the last value reported, starting from the value passed in
                    // when the listeners were set up.
                    if (strValue != savedValue &&
                        interactionListener != null
                    ) {
                        savedValue = strValue
                        interactionListener.onValueChangeListener(strValue)
                    }

                    // Returning true marks the Done action as handled.
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val editTextBox = v as EditText
            // On losing focus, any difference from savedValue is reported, including an emptied
            // field. An unchanged empty field gets its grey placeholder back: the notes message
            // for notes, plain empty text for the others.
            if (!hasFocus) {
                val text = editTextBox.text.toString()
                if (text != savedValue) {
                    savedValue = text
                    interactionListener?.onValueChangeListener(text)
                } else if (editTextBox.text.isEmpty()) {
                    if (notes) {
                        editTextBox.setText(getString(R.string.notes_empty_message))
                    } else {
                        editTextBox.setText("")
                    }
                    editTextBox.setTextColor(
                        Color.argb(
                            255,
                            128,
                            128,
                            128
                        )
                    )
                }
            } else {
                // Empty out the text
                if (savedValue.isEmpty() && (editTextBox.text.isEmpty() ||
                            editTextBox.text.toString() == getString(R.string.notes_empty_message))) {
                    // On gaining focus with no saved value, the empty text or placeholder is
                    // cleared and the colour set to black, so typing starts on an empty field in
                    // normal colour.
                    editTextBox.setText("")
                    editTextBox.setTextColor(
                        Color.argb(
                            255,
                            0,
                            0,
                            0
                        )
                    )
                }
            }
        }
    }

    /**
     * Opens the detail screen for the linked activity with viewing_from_ticket set to true.
     * linkedActivity is cast to the class the linked-activity listener created for this link type
     * and passed under a different extra key for each screen; other link types do nothing.
     */
    private fun activityClicked() {
        when (ticket!!.linkType) {
            FertiliserTicketLinkType.Spreading -> {
                val detailsIntent = Intent(context, SpreadingDetailActivity::class.java)
                detailsIntent.putExtra("spreading_record",
                    linkedActivity as Spreading
                )
                detailsIntent.putExtra("viewing_from_ticket", true)
                startActivity(detailsIntent)
            }
            FertiliserTicketLinkType.Planting -> {
                val detailsIntent = Intent(context, PlantingDetailActivity::class.java)
                detailsIntent.putExtra("planting_record",
                    linkedActivity as Planting
                )
                detailsIntent.putExtra("viewing_from_ticket", true)
                startActivity(detailsIntent)
            }
            FertiliserTicketLinkType.SprayLog -> {
                val detailsIntent = Intent(context, SprayLogDetailActivity::class.java)
                detailsIntent.putExtra(
                    "sprayLog",
                    linkedActivity as SprayLog
                )
                detailsIntent.putExtra("viewing_from_ticket", true)
                startActivity(detailsIntent)
            }
            FertiliserTicketLinkType.Irrigation -> {
                val detailsIntent = Intent(context, IrrigationDetailActivity::class.java)
                detailsIntent.putExtra(
                    "fragment_record",
                    linkedActivity as Irrigation
                )
                detailsIntent.putExtra("viewing_from_ticket", true)
                startActivity(detailsIntent)
            }
            else -> {}
        }
    }

    /**
     * Opens the date-and-time picker on the ticket's date and writes the picked value through
     * update only when it differs from the current seconds value.
     */
    private fun dateClicked() {
        val dateFragment = DateAndTimeFragment(ticket!!.date, object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != ticket!!.date) {
                    ticket!!.update(hashMapOf("date" to date))
                }
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Sets the operator id and name on the local ticket, sends both in one update map, and then
     * sets the label directly, because setupTicketDetails is not run again here.
     */
    private fun operatorClicked() {
        val userDialogFragment = UserDialogFragment(object: UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()
                ticket!!.update(hashMapOf(
                    "operatorId" to user.id,
                    "operatorName" to user.name()
                ))

                binding.textViewOperator.text = ticket!!.operatorName
            }
        })
        userDialogFragment.dialogTitle = "Operator"
        userDialogFragment.userId = ticket!!.operatorId
        userDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Validates and saves the ticket, returning whether the dialog may close. A ticket with no
     * fertiliser lines shows an error and returns false. Otherwise push() creates a new uniquely
     * keyed child under fertiliserTickets, the string form of that reference becomes the ticket
     * url, and commit writes the ticket.
     */
    private fun doneClicked(): Boolean {
        // Ensure some fertilisers exist
        if (ticket!!.fertilisers.isEmpty()) {
            GeneralHelper.displayErrorAlert(
                context,
                "No fertilisers were specified"
            )
            return false
        }

        ticket!!.url = db.child("subscribers/" +
                GeneralHelper.subscription.id +
                "/fertiliserTickets")
            .push()
            .toString()
        ticket!!.commit()

        return true
    }

    /**
     * Callback from the adapter that carries the tapped row index.
     */
    interface OnFertiliserListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Receives the new text of an edited field from setupEditTextListeners.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Renders the ticket with PdfHelper as an export header table, a details table, one table per
     * fertiliser line and the notes. It then writes the file to the cache directory and opens it
     * in an external viewer through a FileProvider URI.
     */
    fun createPdf() {
        if (ticket != null) {
            val pdf = PdfHelper()
            val now = Date()

            pdf.subscriberName = GeneralHelper.general.name
            // A ticket with a positive number is titled with buildIdentifier; an unnumbered ticket
            // gets a generic header.
            if (ticket!!.number > 0) {
                pdf.pageHeader = "Outgoing Ticket ${ticket!!.buildIdentifier()}"
            } else {
                pdf.pageHeader = "Outgoing Fertiliser Ticket"
            }
            pdf.startNewPage()

            pdf.addLineSpacing(5)
            pdf.setFontSize(14)

            val content = arrayListOf<ArrayList<String>>()
            // The first table records who exported the document and when, using the current time
            // rather than the ticket date.
            content.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            content.add(arrayListOf("User", GeneralHelper.user.name()))
            content.add(
                arrayListOf(
                    "Date",
                    "${DateFormat.getDateInstance(DateFormat.LONG).format(now)} at " +
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(now)
                )
            )

            // Two-column table of label and value rows. Its column widths, 100 and 430, add up to
            // 530, the same total as the 190 and 340 used for the details table.
            pdf.drawTable(
                "Exported by",
                content.size,
                2,
                20f,
                arrayListOf(100f, 430f),
                1f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(
                    Color.BLACK,
                    Color.BLACK
                ),
                false,
                content
            )
            pdf.addLineSpacing(20)
            content.clear()

            content.add(arrayListOf("ID", ticket!!.buildIdentifier()))
            // Returned tickets list the supplier and docket number; linked tickets list the link
            // type's label with the job description.
            if (ticket!!.subType == ChemicalTicketSubType.Returned) {
                content.add(arrayListOf("Type", "Returned to Supplier"))
                content.add(arrayListOf("Supplier", ticket!!.supplier))
                content.add(arrayListOf("Docket No.", ticket!!.docketNo))
            } else {
                content.add(arrayListOf(ticket!!.linkType.string(), ticket!!.jobDescription))
            }
            content.add(arrayListOf("Date", ticket!!.dateTimeString()))
            content.add(arrayListOf("Operator", ticket!!.operatorName))

            pdf.drawTable(
                "Outgoing Ticket Details",
                content.size,
                2,
                20f,
                arrayListOf(190f, 340f),
                1f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(
                    Color.BLACK,
                    Color.BLACK
                ),
                false,
                content
            )
            pdf.addLineSpacing(20)
            content.clear()

            if (ticket!!.fertilisers.size > 0) {
                // Each fertiliser line gets its own table titled with the fertiliser name, so
                // content is cleared at the start of every pass.
                for (ticketFertiliser in ticket!!.fertilisers) {
                    content.clear()

                    // The defaults apply to a line with no id or with an id not in the loaded
                    // catalogue, which then prints as Unknown, in litres, with its raw amount.
                    var name = "Unknown"
                    var form = "Not specified"
                    var nutrients = "None"
                    var units = TankUnits.Litres
                    var amount = ticketFertiliser.amount

                    if (ticketFertiliser.id.isNotEmpty()) {
                        val fert = fertilisers.firstOrNull { f -> (f.id == ticketFertiliser.id) }
                        if (fert != null) {
                            name = fert.name
                            form = fert.form.string()
                            nutrients = fert.nutrientsList()

                            // When a fertiliser's current inventory units differ from its
                            // inventoryUnits, the amount is converted into the current units and
                            // printed with their short label; otherwise the amount is printed
                            // unchanged with inventoryUnits.
                            if (fert.inventoryUnits != fert.currentInventoryUnits) {
                                amount = fert.inventoryUnits.convertAmount(
                                    amount,
                                    fert.currentInventoryUnits
                                )
                                units = fert.currentInventoryUnits
                            } else {
                                units = fert.inventoryUnits
                            }
                        }
                    }

                    content.add(arrayListOf("Form", form))
                    content.add(arrayListOf("Nutrients", nutrients))
                    content.add(
                        arrayListOf(
                            "Amount",
                            "${
                                GeneralHelper.doubleToString(
                                    amount
                                )
                            } ${units.short()}"
                        )
                    )
                    pdf.drawTable(
                        name,
                        content.size,
                        2,
                        20f,
                        arrayListOf(100f, 430f),
                        1f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(
                            Color.BLACK,
                            Color.BLACK
                        ),
                        false,
                        content
                    )
                    pdf.addLineSpacing(20)
                }
            } else {
                // A ticket without lines gets a single "Fertilisers: None" entry in place of the
                // tables.
                pdf.setFontSize(14)
                pdf.addStandardTextWithHeader("Fertilisers", "None", 20)
            }

            pdf.setFontSize(14)
            if (ticket!!.notes.isEmpty()) {
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdf.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
            }

            pdf.setFontSize(20)

            // The fixed file name means each export overwrites the previous one in the cache.
            val pdfFile =
                File(requireActivity().cacheDir, "Outgoing_Fertiliser_Ticket.pdf")
            pdf.finishPage()
            pdf.writeToFile(pdfFile)

            // The authority is the package name followed by .fileprovider, and getUriForFile needs
            // a provider declared with that authority.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireActivity().applicationContext.packageName}.fileprovider",
                pdfFile
            )
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(
                uri,
                "application/pdf"
            )
            // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer
            // out of the back stack once the user leaves it.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(viewIntent)
        }
    }

    companion object {
        /**
         * The fragment argument representing the ticket that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * Argument key for the read-only flag, which onCreate applies after resolving the ticket.
         */
        const val ARG_READ_ONLY = "read_only"

        /**
         * Builds the fragment with the ticket and read-only flag stored as arguments, which
         * onCreate reads back.
         */
        fun newInstance(ticket: FertiliserTicket, readOnly: Boolean) =
            OutgoingFertiliserTicketFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ITEM_ID, ticket)
                    putBoolean(ARG_READ_ONLY, readOnly)
                }
            }
    }
}
