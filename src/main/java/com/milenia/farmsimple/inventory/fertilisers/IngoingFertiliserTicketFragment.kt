/*
 * Shows one ingoing fertiliser ticket, either as an alert dialog or as an embedded view, and lets
 * permitted users edit it. onCreate takes the ticket from the arguments or builds a new one for
 * the current user. The views then bind supplier, docket number, notes, date, operator and the
 * ticket's fertiliser rows, and send edits back through the ticket's update calls. onStart listens
 * on three database paths: the subscriber's fertilisers, users and this ticket. Only after each
 * path has delivered its first value event does checkInitialLoadComplete fill the row list and
 * refresh the details. Rows are added or edited through TicketFertiliserFragment and removed by
 * swiping left; OK pushes a new key and commits the ticket, and createPdf renders the same ticket
 * as a PDF and opens it in a viewer.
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
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFertiliserIngoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicketLinkType
import com.milenia.farmsimple.models.inventory.TicketFertiliser
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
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
import java.util.Locale

/**
 * Holds a single ticket for the life of the fragment. The supplier, docket, date, operator, notes
 * and add-fertiliser controls are enabled only when the user's fertiliser inventory flag is set
 * and readOnly is false. readOnly starts as true; it becomes false for a newly generated ticket,
 * and the read-only argument can set it either way.
 */
class IngoingFertiliserTicketFragment : BaseDialogFragment() {

    /**
     * Set by onCreateDialog or onCreateView and cleared on dismiss and on view destruction; the
     * binding getter below throws while it is null.
     */
    private var _binding: FragmentFertiliserIngoingBinding? = null
    private var alertDialog: AlertDialog? = null
    private var fertilisersRecyclerView: RecyclerView? = null
    /**
     * Becomes true only in onCreateDialog. onStart then sizes the dialog window, and
     * setupTicketDetails leaves empty supplier and docket boxes blank instead of filling them with
     * the not-specified text.
     */
    private var isDialog = false
    private var shortAnimationDuration = 0
    /**
     * Non-null after onCreate whenever the ARG_ITEM_ID key is present. Nearly every later use
     * dereferences it with !!, so the fragment depends on that key, which newInstance always puts.
     */
    internal var ticket: FertiliserTicket? = null
    private var readOnly = true
    /**
     * Fertiliser catalogue for the subscriber, filled by setupFertilisersObservers. It is passed
     * to the row editor and used by createPdf to look up names, form, nutrients and units by id.
     */
    var fertilisers = ArrayList<Fertiliser>()
    var users = ArrayList<FsUser>()
    /**
     * Each flag starts true and is cleared by the first value event of its own path. None is ever
     * set back to true, so after the first completion every later value event on any path runs
     * checkInitialLoadComplete's body again.
     */
    var fertilisersInitialLoad = true
    var usersInitialLoad = true
    var ticketsInitialLoad = true
    var initialLoad = true
    /**
     * Tapping a row opens the editor with that row's index. The finished row goes back through
     * appendFertiliser and resetTicketFertilisers, which is the same path the add label uses in
     * setupTicketDetails.
     */
    private val fertilisersAdapter: TicketFertiliserRecyclerViewAdapter = TicketFertiliserRecyclerViewAdapter(object :
        OnFertiliserListInteractionListener
    {
        override fun onListInteractionListener(index: Int) {
            // On interaction, show the editor for the selected ticket fertiliser
            TicketFertiliserFragment.newInstance(ticket!!, index, fertilisers,  object :
                TicketFertiliserFragment.OnDoneListener {
                override fun onDoneListener(ticketFertiliser: TicketFertiliser) {
                    ticket!!.appendFertiliser(ticketFertiliser)
                    resetTicketFertilisers()
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    private val binding get() = _binding!!

    /**
     * A ticket stored under ARG_ITEM_ID is used as is. If the key is present but holds no ticket,
     * a new ingoing, active, spray-log-linked ticket is built for the signed-in user, with the
     * current time as its date.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // Load ticket from the arguments
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ticket = it.getParcelable(ARG_ITEM_ID, FertiliserTicket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    ticket = it.getParcelable(ARG_ITEM_ID)
                }

                // If no parcelable specified, then generate a new ticket
                if (ticket != null) {
                    // Parcelable for ticket provided
                } else {
                    readOnly = false
                    // The date is stored as seconds since the epoch, fraction kept: 1500 ms
                    // becomes 1.5.
                    val date = Date().time.toDouble() / 1000
                    ticket = FertiliserTicket()
                    ticket!!.type = TicketType.Ingoing
                    ticket!!.date = date
                    ticket!!.status = TicketStatus.Active
                    ticket!!.linkType = FertiliserTicketLinkType.SprayLog
                    ticket!!.operatorId = GeneralHelper.user.id
                    ticket!!.operatorName = GeneralHelper.user.name()
                }
            }

            // This is read after the ticket branch, so an explicit flag overrides the readOnly =
            // false set for a new ticket.
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Inflates the binding that becomes the dialog's content. onCreateView inflates only when
     * _binding is null, so it wires up this same binding rather than a second copy.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentFertiliserIngoingBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Ingoing Ticket")
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // The OK listener is left null here and replaced in onShowListener, because getButton
        // returns the button only once the dialog is showing. With its own listener, the dialog
        // closes only through the explicit dismiss after doneClicked.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Clear focus as need to trigger the focus listeners in here to make changes to member
                binding.supplierEditText.clearFocus()
                binding.docketNoEditText.clearFocus()
                binding.editTextNotes.clearFocus()
                doneClicked()
                alertDialog!!.dismiss()
            }
        }

        isDialog = true
        return alertDialog!!
    }

    /**
     * Drops the binding along with the dialog; any binding access after this throws until a new
     * view is inflated.
     */
    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (_binding == null) {
            _binding = FragmentFertiliserIngoingBinding.inflate(inflater, container, false)
        }

        fertilisersRecyclerView = binding.ticketFertilisersList
        fertilisersRecyclerView?.layoutManager = LinearLayoutManager(activity)
        fertilisersRecyclerView?.adapter = fertilisersAdapter
        // The adapter is emptied each time the view is built and refilled only in
        // checkInitialLoadComplete, so the list shows nothing until all three loads are done.
        fertilisersAdapter.clearTicketFertilisers()
        fertilisersAdapter.clearFertilisers()

        // Initialise swipe functionality
        initFertiliserSwipe()

        val view = binding.root

        // This first pass uses the parcelled or newly built ticket; checkInitialLoadComplete
        // repeats it once loading finishes.
        setupTicketDetails(view)

        // Set up the callbacks for the rows of Date and Operator
        binding.textViewDate.setOnClickListener {
            dateClicked()
        }
        binding.textViewOperator.setOnClickListener {
            operatorClicked()
        }

        // Listen for changes to text edit boxes and note changes
        binding.supplierEditText.also {
            // Each box gets its current ticket value as the baseline for change detection and
            // reports changed text to ticket.update under its field key. Only the notes box passes
            // true, which puts the notes placeholder back when the box is left empty.
            setupEditTextListeners(it, ticket!!.supplier, false, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    ticket!!.update(hashMapOf("supplier" to value))
                }
            })
        }
        binding.docketNoEditText.also {
            setupEditTextListeners(it, ticket!!.docketNo, false, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    ticket!!.update(hashMapOf("docketNo" to value))
                }
            })
        }
        binding.editTextNotes.also {
            setupEditTextListeners(it, ticket!!.notes, true, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    ticket!!.update(hashMapOf("notes" to value))
                }
            })
        }

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // For a read only/history view then make sure the title of the activity matches
        if (readOnly) {
            // Changes the hosting activity's title, and only in read-only mode.
            requireActivity().setTitle("Ingoing Ticket History")
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Registers every listener below each time onStart runs. Each reference and listener pair is
     * also handed to the base class's append methods.
     */
    override fun onStart() {
        super.onStart()

        if (isDialog) {
            // Set dialog width and height
            val window: Window = dialog!!.window!!
            // Full width, with height fitting the content. This is guarded by isDialog, so the
            // window is touched only after onCreateDialog has built the dialog.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Firebase event listeners for fertilisers, users and the ticket (observers are added within)
        setupFertilisersObservers()
        setupUserObservers()

        // Look for the ticket
        val ticketRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets/${ticket!!.id}")

        // Children of the stored ticket are ignored until the ticket path's first value event, so
        // stored values do not overwrite the local ticket during the initial load. After that,
        // each added or changed child is applied with updateFromSnapshot; removals and moves are
        // ignored.
        val childEventListenerTicket = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Apply added ticket children once the initial load is done
                if (!ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Apply changed ticket children once the initial load is done
                if (!ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                }
            }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The child listener is attached before the value listener. Firebase delivers a location's
        // initial child events before its value event, so the initial children have already been
        // skipped when ticketsInitialLoad is cleared.
        ticketRef.addChildEventListener(childEventListenerTicket)
        appendChildFirebaseObserver(ticketRef, childEventListenerTicket)

        // Used only as a load-complete signal; the snapshot's contents are not read.
        val ticketListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Ticket details are now loaded
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ticketRef.addValueEventListener(ticketListener)
        appendValueFirebaseObserver(ticketRef, ticketListener)
    }

    /**
     * Rebuilds the catalogue from child-added events only. Changes or removals on the server after
     * loading are not reflected in the list.
     */
    private fun setupFertilisersObservers() {
        fertilisers.clear()
        val fertilisersRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Checking if the entry is actually new
                var match = false
                // A linear scan by key keeps at most one Fertiliser per key. For example, with
                // keys a and b stored, a second add event for b finds a match and is skipped.
                for (i in 0 until fertilisers.size) {
                    if (fertilisers[i].id == dataSnapshot.key!!) {
                        match = true
                        break
                    }
                }
                if (!match) {
                    fertilisers.add(Fertiliser(dataSnapshot.key!!, dataSnapshot))
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        fertilisersRef.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(fertilisersRef, childEventListener)

        // The first value event arrives after the initial child-added events, so at that point the
        // list holds every fertiliser present at load time.
        val fertilisersListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Set fertilisers loaded to false so we can monitor when initial load complete
                fertilisersInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {
                // Failed to read value
            }
        }
        fertilisersRef.addValueEventListener(fertilisersListener)
        appendValueFirebaseObserver(fertilisersRef, fertilisersListener)
    }

    /**
     * Mirrors setupFertilisersObservers for the subscriber's users, keeping one FsUser per key.
     */
    private fun setupUserObservers() {
        users.clear()
        val usersRef = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Checking if the entry is actually new
                var match = false
                for (i in 0 until users.size) {
                    if (users[i].id == dataSnapshot.key!!) {
                        match = true
                        break
                    }
                }
                if (!match) {
                    users.add(FsUser(dataSnapshot.key!!, dataSnapshot))
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        usersRef.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(usersRef, childEventListener)

        val userListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Set users loaded to false so we can monitor when initial load complete
                usersInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {
                // Failed to read value
            }
        }
        usersRef.addValueEventListener(userListener)
        appendValueFirebaseObserver(usersRef, userListener)
    }

    /**
     * Called by all three value listeners, and acts only when all three flags are false. For
     * example, if fertilisers and users have loaded but the ticket path has not, nothing happens.
     */
    private fun checkInitialLoadComplete() {
        // Message from firebase (via observer) to say initial load is complete
        if (!fertilisersInitialLoad && !usersInitialLoad && !ticketsInitialLoad) {
            initialLoad = false

            // If more than one fertiliser then sort alphabetically
            if (fertilisers.size > 1) fertilisers.sortBy{it.name.lowercase(Locale.ROOT)}

            // Set up the list of the ticket
            if (view != null) {
                fertilisersAdapter.setTicketFertilisers(ticket!!.fertilisers)
                fertilisersAdapter.setFertilisers(fertilisers)
                fertilisersAdapter.setTicket(ticket!!)
                fertilisersAdapter.sortTickets()
                val isInventoryEnabled = GeneralHelper.user.fertiliserInventoryEnabled()
                // Rows are editable under the same rule setupTicketDetails applies to the other
                // controls.
                fertilisersAdapter.setCanEdit(isInventoryEnabled && !readOnly)
                fertilisersAdapter.notifyDataSetChanged()

                // Refresh the ticket details
                setupTicketDetails(requireView())
            }
        }
    }

    /**
     * Runs after a row is added, edited or removed. It rebinds only the ticket's rows, not the
     * catalogue or the sort order.
     */
    internal fun resetTicketFertilisers() {
        // Refreshes the fertiliser data list of the fragment but first updating the ticket (after
        // an edit etc)
        if (view != null) {
            fertilisersAdapter.setTicketFertilisers(ticket!!.fertilisers)
            fertilisersAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The index is the row position handed to TicketFertiliserFragment; the add path passes -1
     * instead.
     */
    interface OnFertiliserListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Called from onCreateView and again once loading finishes, and does nothing while ticket is
     * null. Controls are looked up by id in the given view. Enabled labels use the text_link
     * colour and disabled ones dark gray.
     */
    private fun setupTicketDetails(view: View) {
        // At all times need to update supplier and docket (if not a dialog)
        if (ticket != null) {
            // Supplier
            val supplierEditText = view.findViewById(R.id.supplier_edit_text) as EditText
            // An empty supplier is left as it is in dialog mode, so the user types into a blank
            // box; in other modes the not-specified text is shown.
            if (ticket!!.supplier.isNotEmpty()) {
                supplierEditText.setText(ticket!!.supplier)
            } else if (!isDialog) {
                supplierEditText.setText(getString(R.string.not_specified))
            }
            // Triple check to make sure the edit functionality is disabled on the supplier
            val isInventoryEnabled = GeneralHelper.user.fertiliserInventoryEnabled()
            if (isInventoryEnabled && !readOnly) {
                supplierEditText.setTextColor(Color.BLACK)
                supplierEditText.isEnabled = true
            } else {
                supplierEditText.setTextColor(Color.DKGRAY)
                supplierEditText.isEnabled = false
            }
            // Docket
            val docketEditText = view.findViewById(R.id.docket_no_edit_text) as EditText
            if (ticket!!.docketNo.isNotEmpty()) {
                docketEditText.setText(ticket!!.docketNo)
            } else if (!isDialog) {
                docketEditText.setText(getString(R.string.not_specified))
            }
            // Double check to make sure the edit functionality is disabled or enabled
            if (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly
            ) {
                docketEditText.setTextColor(Color.BLACK)
                docketEditText.isEnabled = true
            } else {
                docketEditText.setTextColor(Color.DKGRAY)
                docketEditText.isEnabled = false
            }
            // Date
            val dateTextLabel = view.findViewById(R.id.textViewDate) as TextView
            // Text comes from the ticket's own date formatting, with the date stored as seconds.
            dateTextLabel.text = ticket!!.dateTimeString()
            if (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly
            ) {
                dateTextLabel.setTextColor(
                    ContextCompat.getColor(
                        requireContext(), R.color.text_link
                    )
                )
                dateTextLabel.isEnabled = true
            } else {
                dateTextLabel.setTextColor(Color.DKGRAY)
                dateTextLabel.isEnabled = false
            }
            // Operator
            val operatorLabel = view.findViewById(R.id.textViewOperator) as TextView
            operatorLabel.text = ticket!!.operatorName
            if (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly
            ) {
                operatorLabel.setTextColor(
                    ContextCompat.getColor(
                        requireContext(), R.color.text_link
                    )
                )
                operatorLabel.isEnabled = true
            } else {
                operatorLabel.setTextColor(Color.DKGRAY)
                operatorLabel.isEnabled = false
            }
            // Add fertiliser - if the user has access
            val addFertiliserLabel = view.findViewById(R.id.addFertiliser) as TextView
            if (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly) {
                addFertiliserLabel.setTextColor(
                    ContextCompat.getColor(
                        requireContext(), R.color.text_link
                    )
                )
                addFertiliserLabel.text = getString(R.string.add)
                addFertiliserLabel.isEnabled = true
                addFertiliserLabel.visibility = View.VISIBLE
                // Opens the editor with index -1; the result is appended to the ticket and the
                // list refreshed.
                addFertiliserLabel.setOnClickListener {
                    TicketFertiliserFragment.newInstance(ticket!!, -1, fertilisers, object :
                        TicketFertiliserFragment.OnDoneListener {
                        override fun onDoneListener(ticketFertiliser: TicketFertiliser) {
                            ticket!!.appendFertiliser(ticketFertiliser)
                            resetTicketFertilisers()
                        }
                    }).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addFertiliserLabel.setTextColor(Color.DKGRAY)
                // Without edit rights the label is emptied and removed from the layout.
                addFertiliserLabel.text = ""
                addFertiliserLabel.isEnabled = false
                addFertiliserLabel.visibility = View.GONE
            }
            // Notes section
            val noteExpanded = view.findViewById(R.id.editTextNotes) as EditText
            // Empty notes that cannot be edited show the none text, disabled. Empty notes that can
            // be edited show the gray placeholder, but only when the box has no focus, so text
            // being typed is not overwritten. Non-empty notes show the text and are disabled only
            // when editing is not allowed.
            if (ticket!!.notes.isEmpty()) {
                if (readOnly || !GeneralHelper.user.fertiliserInventoryEnabled()
                ) {
                    // Viewing history only
                    noteExpanded.setText(getString(R.string.none))
                    noteExpanded.setTextColor(Color.DKGRAY)
                    noteExpanded.isEnabled = false
                } else if (!noteExpanded.hasFocus()) {
                    // Show the placeholder text if not already in focus
                    noteExpanded.setText(getString(R.string.notes_empty_message))
                    // Opaque mid gray, the same colour the focus listener uses for placeholder
                    // text.
                    noteExpanded.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                noteExpanded.setText(ticket!!.notes)
                if (readOnly || !GeneralHelper.user.fertiliserInventoryEnabled()
                ) {
                    noteExpanded.setTextColor(Color.DKGRAY)
                    noteExpanded.isEnabled = false
                } else {
                    noteExpanded.isEnabled = true
                }
            }
        }
    }

    /**
     * SimpleCallback(0, LEFT) allows no drag directions and only a left swipe; onMove returning
     * false also blocks reordering.
     */
    private fun initFertiliserSwipe() {
        val simpleCallback = object :
            ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                // Remove the entry
                fertilisersAdapter.notifyDataSetChanged()
                // The cast expects the adapter's own ViewHolder; a row with no mItem is ignored.
                val item = (viewHolder as TicketFertiliserRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (i == ItemTouchHelper.LEFT) {
                        // Check with user then delete the entry
                        val builder = AlertDialog
                            .Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Remove Fertiliser")
                        builder.setMessage("Are you sure you wish to remove this fertiliser from the ticket?\n" +
                                "\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog: DialogInterface, _ ->
                            // Cancel - just remove the dialog and do nothing
                            dialog.dismiss()
                        }
                        builder.setPositiveButton(
                            "Delete"
                        ) { dialog, _ ->
                            // Yes Delete
                            ticket!!.removeFertiliser(item)

                            // If the ticket is online then delete the fertilliser there
                            if (ticket!!.url.isNotEmpty()) {
                                val fertiliserRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets/${ticket!!.id}/fertilisers/${item.id}")
                                fertiliserRef.removeValue()
                            }

                            // Refresh the adapter
                            resetTicketFertilisers()
                            dialog.dismiss()
                        }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                }
            }

            // Draws only during a swipe and only while dX is negative, meaning a leftward move.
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
                    // The delete icon is sized and inset by a third of the row height
                    var itemView = viewHolder.itemView
                    val height: Float = (itemView.bottom - itemView.top).toFloat()

                    val p = Paint()

                    if (dX < 0) {
                        p.color =
                            ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // The background runs from the right edge back by the swipe distance. For
                        // example, with right = 1080 and dX = -200, it spans x 880 to 1080 over
                        // the row's height.
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        // The icon is a square with side height/3, inset by height/3 from the
                        // right, top and bottom. For a row 90 high with right = 1080, it spans x
                        // 1020 to 1050, 30 below the top and 30 above the bottom.
                        val iconDest = RectF(
                            itemView.right.toFloat() - 2 * (height / 3),
                            itemView.top.toFloat() + height / 3,
                            itemView.right.toFloat() - height / 3,
                            itemView.bottom.toFloat() - height / 3
                        )
                        c.drawBitmap(icon, null, iconDest, p)
                        // Called after the background is drawn, so the base class's translation of
                        // the row by dX reveals the red area and icon behind it.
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
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(fertilisersRecyclerView)
    }

    /**
     * Wires one box so changed text is passed to the listener. On the Done key, only non-empty
     * text counts. On focus loss, any text differing from the last value passed on (at first
     * currentValue) counts, including empty text.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean,
                                       listener: OnEditTextStringValueChange?) {
        // Captured per box and shared by both listeners below. It is updated whenever a value is
        // reported, so the same text is never reported twice in a row.
        var savedValue = currentValue
        // EditText onFocusChanged listener to check for any text changes
        editText.setOnEditorActionListener { view: TextView, actionId: Int, _: KeyEvent? ->
            var handled = false
            // Done with an empty box returns false and reports nothing, leaving the keyboard's
            // default handling. A cleared field is therefore reported only when focus leaves the
            // box.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val theText = view as EditText
                if (theText.text.isNotEmpty()) {
                    // Check
                    val newValue = theText.text.toString()
                    if (newValue != savedValue) {
                        listener?.onValueChangeListener(newValue)
                        savedValue = newValue
                    }
                    handled = true
                }
            }
            handled
        }
        // Set up listener that listens for the EditText control to finish editing
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val theText = v as EditText
            // For example, with saved "abc" and shown "abd", the listener gets "abd" and saved
            // becomes "abd". With saved "" and shown "", the placeholder state is restored
            // instead.
            if (!hasFocus) {
                val newValue = theText.text.toString()
                if (newValue != savedValue) {
                    listener?.onValueChangeListener(newValue)
                    savedValue = newValue
                }  else if (theText.text.length == 0) {
                    // Nothing altered so add placeholder text back in for the entry box
                    if (isNotes) {
                        // The notes box gets the notes placeholder, and other boxes stay empty;
                        // both turn gray.
                        theText.setText(getString(R.string.notes_empty_message))
                    } else {
                        theText.setText("")
                    }
                    theText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                // Has gained focus - check text value to see if it contains the placeholder text
                val shown = theText.text.toString()
                if (savedValue.isEmpty() && (shown.isEmpty() || shown == getString(R.string.notes_empty_message) ||
                            shown == getString(R.string.not_specified))) {
                    // No entry - empty the text
                    theText.setText("")
                    theText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * The picker starts at the ticket's date, and update is called only when the chosen value
     * differs. This method does not change the date label.
     */
    private fun dateClicked() {
        // Datetime picker
        val dateAndTimeFragment = DateAndTimeFragment(ticket!!.date,
            object: DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    if (date != ticket!!.date) {
                        // Update the ticket to set the new date/time
                        ticket!!.update(hashMapOf("date" to date))
                    }
                }
            }
        )
        dateAndTimeFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorClicked() {
        // User picker
        val userDialogFragment = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                // Local fields are set before update so that operatorName can be read back for the
                // label. The binding access requires the view to still exist.
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()
                ticket!!.update(hashMapOf("operatorId" to user.id, "operatorName" to user.name()))
                val operatorLabel = binding.textViewOperator
                operatorLabel.text = ticket!!.operatorName
            }
        })
        userDialogFragment.dialogTitle = "Operator"
        // The picker is given the current operator id before it is shown.
        userDialogFragment.userId = ticket!!.operatorId
        userDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Called only from the OK button, after the three text boxes have lost focus.
     */
    private fun doneClicked() {
        // Save off the edit functionality

        // Create ticket push key and assign locally (this will be done lots when adding new items
        // so best to minimise network traffic here and wait until all has been added
        // push() makes a new unique key on the client with no network round trip. Each OK press
        // therefore gives the ticket a fresh url under fertiliserTickets before commit.
        val fertiliserTicketRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push()
        // toString on a database reference gives the absolute location URL of the new key.
        ticket!!.url = fertiliserTicketRef.toString()

        // Commit the ticket to cloud
        ticket!!.commit()
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Builds the PDF from the ticket and the loaded catalogue, and does nothing when ticket is
     * null. It writes, in order, the exported-by table, the ticket details, one table per
     * fertiliser (or a None line), and the notes. The file is then saved to the cache directory
     * and opened in a viewer.
     */
    fun createPdf() {
        // Generate a summary of the ingoing ticket
        if (ticket != null) {
            val pdf = PdfHelper()
            val timeNow = Date()
            // Set up the PDF page with the header
            pdf.subscriberName = GeneralHelper.general.name
            // A ticket number above zero puts the built identifier in the header; otherwise a
            // generic title is used.
            if (ticket!!.number > 0) {
                pdf.pageHeader = "Ingoing Ticket ${ticket!!.buildIdentifier()}"
            } else {
                pdf.pageHeader = "Ingoing Fertiliser Ticket"
            }
            pdf.startNewPage()

            // ----------------------------
            // EXPORTED BY TABLE
            // ----------------------------

            pdf.addLineSpacing(5)
            pdf.setFontSize(14)

            // Exported by/date table
            var tableData = ArrayList<ArrayList<String>>()
            tableData.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            tableData.add(arrayListOf("User", GeneralHelper.user.name()))
            val dateString = DateFormat.getDateInstance(DateFormat.LONG)
                .format(timeNow) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(
                timeNow
            )
            tableData.add(arrayListOf("Date", dateString))
            // Column widths in every table here sum to 530 (100+430 and 190+340), so all tables
            // share the same total width.
            var columnWidths = arrayListOf(100f, 430f)
            var fontAlignment = arrayListOf(
                Paint.Align.LEFT,
                Paint.Align.LEFT
            )
            var cellAlignment = arrayListOf(1, 0)
            // The row count 3 matches the Subscriber, User and Date rows added above.
            pdf.drawTable(
                "Exported by",
                3,
                2,
                20f,
                columnWidths,
                1f,
                cellAlignment,
                fontAlignment,
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableData
            )
            pdf.addLineSpacing(20)

            // ----------------------------
            // INGOING TICKET DETAILS
            // ----------------------------

            // Table for details
            tableData.clear()
            tableData.add(arrayListOf("ID", ticket!!.buildIdentifier()))
            if (ticket!!.supplier.isNotEmpty()) {
                tableData.add(arrayListOf("Supplier", ticket!!.supplier))
            } else {
                tableData.add(arrayListOf("Supplier", "Not specified"))
            }
            if (ticket!!.docketNo.isNotEmpty()) {
                tableData.add(arrayListOf("Docket No.", ticket!!.docketNo))
            } else {
                tableData.add(arrayListOf("Docket No.", "Not specified"))
            }
            tableData.add(arrayListOf("Date", ticket!!.dateTimeString()))
            tableData.add(arrayListOf("Operator", ticket!!.operatorName))
            // Five rows here: ID, Supplier, Docket No., Date and Operator.
            var rows: Int  = tableData.size
            val cols = 2
            columnWidths = arrayListOf(190f, 340f)
            fontAlignment = arrayListOf(
                Paint.Align.LEFT,
                Paint.Align.LEFT
            )
            cellAlignment = arrayListOf(1, 0)
            pdf.drawTable(
                "Ingoing Ticket Details",
                rows,
                cols,
                20f,
                columnWidths,
                1f,
                cellAlignment,
                fontAlignment,
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableData
            )
            pdf.addLineSpacing(20)

            // ----------------------------
            // FERTILISERS INGOING
            // ----------------------------

            tableData.clear()
            if (ticket!!.fertilisers.size > 0) {
                for (ticketFertiliser in ticket!!.fertilisers) {
                    // Cleared per fertiliser, so each table holds only its own three rows.
                    tableData.clear()
                    // Tank entry of fertiliser - get fertiliser details first
                    var fertiliserName: String = "Unknown"
                    var fertiliserForm: String = "Not specified"
                    var fertiliserNutrients: String = "None"
                    var amount = ticketFertiliser.amount
                    var units = TankUnits.Litres
                    if (ticketFertiliser.id.isNotEmpty()) {
                        val fertiliser = fertilisers.find{it.id == ticketFertiliser.id}
                        if (fertiliser != null) {
                            fertiliserName = fertiliser.name
                            fertiliserForm = fertiliser.form.string()
                            fertiliserNutrients = fertiliser.nutrientsList()

                            // Correct the quantity to report the correct units
                            units = fertiliser.inventoryUnits
                            val currentInventoryUnits = fertiliser.currentInventoryUnits
                            // When the fertiliser's inventoryUnits differ from its
                            // currentInventoryUnits, the amount is converted with convertAmount
                            // and shown in the current units. Otherwise it is printed unchanged in
                            // inventoryUnits.
                            if (units != currentInventoryUnits) {
                                amount = units.convertAmount(amount, currentInventoryUnits)
                                units = currentInventoryUnits
                            }
                        }
                    }
                    tableData.add(arrayListOf("Form", fertiliserForm))
                    if (fertiliserNutrients.isNotEmpty()) {
                        tableData.add(arrayListOf("Nutrients", fertiliserNutrients))
                    } else {
                        tableData.add(arrayListOf("Nutrients", "Not specified"))
                    }
                    tableData.add(
                        arrayListOf(
                            "Amount",
                            GeneralHelper.doubleToString(amount) + " " + units.short()
                        )
                    )

                    // Always 3 rows: Form, Nutrients and Amount.
                    rows = 3
                    columnWidths = arrayListOf(100f, 430f)
                    fontAlignment = arrayListOf(
                        Paint.Align.LEFT,
                        Paint.Align.LEFT
                    )
                    cellAlignment = arrayListOf(1, 0)
                    pdf.drawTable(
                        fertiliserName,
                        rows,
                        cols,
                        20f,
                        columnWidths,
                        1f,
                        cellAlignment,
                        fontAlignment,
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableData
                    )

                    pdf.addLineSpacing(20)
                }
            } else {
                // None - no fertilisers on ticket
                pdf.setFontSize(14)
                pdf.addStandardTextWithHeader("Fertilisers", "None", 20)
            }

            // PDF notes
            pdf.setFontSize(14)
            if (ticket!!.notes.isEmpty()) {
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdf.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
            }

            pdf.setFontSize(20)

            // Set up file
            val file = File(requireActivity().cacheDir, "Ingoing_Fertiliser_Ticket.pdf")

            // On to save the PDF file to the app directory
            pdf.finishPage()
            pdf.writeToFile(file)

            // Open the PDF we just created
            val uri = FileProvider.getUriForFile(requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // The read grant lets the receiving viewer open the content URI. NO_HISTORY keeps the
            // viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    companion object {
        // The fragment initialization parameters
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Both arguments are always set, so onCreate takes the ticket branch and the read-only
         * flag always decides readOnly.
         */
        fun newInstance(ticket: FertiliserTicket,
                        readOnly: Boolean) =
            IngoingFertiliserTicketFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ITEM_ID, ticket)
                    putBoolean(ARG_READ_ONLY, readOnly)
                }
            }
    }
}
