/*
 * Shows one chemical stocktake ticket, either as a dialog or as an embedded view, and builds a PDF
 * export of it. The ticket comes from the fragment arguments, or a blank Active stocktake ticket
 * is made when that argument is null. onStart attaches Firebase listeners for the chemicals
 * catalogue, users, depots and the ticket itself. Each listener's value callback clears its own
 * flag and calls checkInitialLoadComplete, which renders only once every flag is false. Edits to
 * the operator, depot and notes are sent straight away through ticket.update. The dialog's OK
 * button validates the depot, assigns a new pushed key's URL to the ticket and commits it.
 */
package com.milenia.farmsimple.inventory.chemicals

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
import com.milenia.farmsimple.databinding.FragmentChemicalStocktakeBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChemicalDepotDialogFragment
import com.milenia.farmsimple.models.ChemicalDepotUsage
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketLinkType
import com.milenia.farmsimple.models.inventory.TicketChemical
import com.milenia.farmsimple.models.inventory.TicketChemicalBatchNo
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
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

/**
 * Reads the ticket in onCreate, builds the views in onCreateView, and starts listeners in onStart,
 * in that order; later steps dereference ticket with !!.
 */
class StocktakeChemicalTicketFragment : BaseDialogFragment() {

    /**
     * The ticket being shown or edited. It stays null only if the arguments lack ARG_ITEM_ID, and
     * every later ticket!! then throws.
     */
    var ticket: ChemicalTicket? = null
    private var _binding: FragmentChemicalStocktakeBinding? = null
    /**
     * True only when onCreate built a blank ticket. It unlocks the depot picker and the
     * add-chemical row, which are never editable for an existing ticket.
     */
    private var newTicket = false
    /**
     * Taken from ARG_READ_ONLY. When true, the operator, notes, depot and add controls are drawn
     * grey and disabled, whatever the user's permissions.
     */
    private var readOnly = false
    /**
     * Fixed once in onCreate. It decides whether depot listeners are attached, whether the depot
     * row is shown, and whether the mandatory-depot checks apply.
     */
    private var depotsVisible = false
    private var shortAnimationDuration: Int = 0

    /**
     * Chemical catalogue filled by setupChemicalsObservers. It is handed to TicketChemicalFragment
     * and the adapter, and createPdf looks up names, actives and units in it.
     */
    var chemicals: ArrayList<Chemical> = arrayListOf()
    var chemicalDepots: ArrayList<ChemicalDepot> = arrayListOf()
    var users: ArrayList<FsUser> = arrayListOf()

    /**
     * Each of these four flags starts true and is cleared by the matching listener's first
     * onDataChange. The rendering gate in checkInitialLoadComplete waits for all four.
     */
    var chemicalInitialLoad: Boolean = true
    var usersInitialLoad: Boolean = true
    var ticketsInitialLoad: Boolean = true
    var chemicalDepotsInitialLoad: Boolean = true
    /**
     * Stays true until the first full render, so the catalogue sort runs only once.
     */
    var initialLoad: Boolean = true

    /**
     * Set only by onCreateDialog, so onStart resizes the window only when the fragment is hosted
     * as a dialog.
     */
    private var isDialog: Boolean = false

    private var chemicalsRecyclerView: RecyclerView? = null
    /**
     * The adapter is built with the fragment, not the view, so it outlives view recreation.
     * onCreateView clears its data each time the view is made. A row tap gives a chemical id,
     * which opens TicketChemicalFragment for that chemical. The result is appended to the ticket
     * and the list is redrawn.
     */
    private val chemicalsAdapter = TicketChemicalRecyclerViewAdapter(object :
        OnChemicalListInteractionListener {
        override fun onListInteractionListener(chemId: String) {
            TicketChemicalFragment.newInstance(
                ticket!!,
                chemId,
                chemicals,
                object : TicketChemicalFragment.OnDoneListener {
                    override fun onDoneListener(
                        ticketChemical: TicketChemical,
                        batchNos: ArrayList<TicketChemicalBatchNo>
                    ) {
                        // Only the chemical is appended here; the batch numbers passed back are
                        // not used on this path.
                        ticket!!.appendChemical(ticketChemical)
                        resetTicketChemicals()
                    }
                }
            ).show(
                requireActivity().supportFragmentManager,
                "dialog"
            )
        }
    })

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Runs before any view exists, so it only decides the ticket, the mode flags and whether
     * depots are in use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used. Older versions need the
                // deprecated untyped call and a cast.
                val chemicalTicket: ChemicalTicket? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, ChemicalTicket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID) as ChemicalTicket?
                }
                // newInstance takes a non-null ticket, so this else branch runs only when the
                // bundle holds the key with a null value.
                if (chemicalTicket != null) {
                    ticket = chemicalTicket
                } else {
                    // Milliseconds are turned into fractional seconds. For example, a time of 1500
                    // ms is stored as 1.5.
                    val date: Double = Date().time.toDouble() / 1000
                    ticket = ChemicalTicket()
                    ticket!!.type = TicketType.Stocktake
                    ticket!!.date = date
                    ticket!!.status = TicketStatus.Active
                    ticket!!.linkType = ChemicalTicketLinkType.SprayLog
                    // The signed-in user becomes the default operator. operatorClicked can change
                    // it later.
                    ticket!!.operatorId = GeneralHelper.Factory.getUser().id
                    ticket!!.operatorName = GeneralHelper.Factory.getUser().name()
                    newTicket = true
                }
            }

            // readOnly keeps its false default when the key is missing.
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }

        //Chemical Depot Fields Only present if this enterprise is available
        depotsVisible =
            GeneralHelper.Factory.enterpriseAvailable() && GeneralHelper.Factory
                .getGeneral().chemicalDepotUsage() != ChemicalDepotUsage.Disabled

    }

    /**
     * The binding is inflated here because the dialog needs its content view before onCreateView
     * runs. onCreateView then reuses this binding instead of inflating a second one.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentChemicalStocktakeBinding.inflate(layoutInflater)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        builder.setView(binding.root)
        builder.setTitle("Add Stocktake Ticket")

        // Add action buttons
        builder.setNegativeButton(
            "CANCEL"
        ) { dialog: DialogInterface, id: Int ->
            dialog.dismiss()
        }.setPositiveButton("OK", null)

        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clearing focus fires the notes focus-loss listener, so any typed note is sent
                // before doneClicked commits the ticket.
                binding.editTextNotes.clearFocus()
                if (doneClicked()) {
                    dialog.dismiss()
                }
            }
        }

        isDialog = true
        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflates only when onCreateDialog has not already done so, which is the case when the
        // fragment is embedded rather than shown as a dialog.
        if (_binding == null) {
            _binding = FragmentChemicalStocktakeBinding.inflate(inflater, container, false)
        }

        // Set the adapter
        chemicalsRecyclerView = binding.ticketChemicalsList
        chemicalsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        chemicalsRecyclerView!!.adapter = chemicalsAdapter
        // Old rows are cleared because the adapter is a field that survives view recreation. The
        // real data comes later through resetDisplay.
        chemicalsAdapter.clearTicketChemicals()
        chemicalsAdapter.clearChemicals()
        initChemicalSwipe()


        // The first render uses only the ticket's own fields. Chemical rows appear once
        // checkInitialLoadComplete passes its gate.
        setupTicketDetails(binding.root)

        binding.chemicalDepotTextView.setOnClickListener {
            chemicalDepotClicked()
        }
        binding.textViewOperator.setOnClickListener {
            operatorClicked()
        }

        val editTextNotes = binding.editTextNotes
        // Notes are the only field edited in place. Their listeners send changes under the "notes"
        // key.
        setupEditTextListeners(editTextNotes, "notes", ticket!!.notes)


        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)


        if (readOnly) {
            requireActivity().setTitle("Stocktake Ticket History")
        }



        return binding.root
    }

    /**
     * The binding is released because the view is gone. The binding getter would throw until the
     * next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Listeners are attached on every start, so the observer lists kept by the base class may
     * receive them more than once over the fragment's life.
     */
    override fun onStart() {
        super.onStart()
        if (isDialog) {
            // Dialog windows default to wrap-content width. Matching the parent width gives the
            // ticket form the full screen width.
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }



        setupChemicalsObservers()
        setupUserObservers()
        if (depotsVisible) {
            setupChemicalDepotsObservers()
        } else {
            // With depots not in use, no depot listener will ever clear this flag. It is cleared
            // here so the load gate can still open.
            chemicalDepotsInitialLoad = false
        }


        //Setup Firebase Tickets Observer
        val ref: DatabaseReference =
            db.child(
                "subscribers/" + GeneralHelper.Factory.getSubscription()
                    .id + "/chemicalTickets/" + ticket!!.id
            )
        // Listens to the individual fields under this ticket's node.
        val childEventListener = object : ChildEventListener {

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Firebase fires onChildAdded for every existing field before the first value
                // event. Skipping those avoids re-applying what the parcel already held; only
                // fields added later are merged into the ticket.
                if (!ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(snapshot)
                    if (view != null) {
                        setupTicketDetails(requireView())
                    }
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                //Ignore
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
        // A value listener on the same node fires after the initial child events. It marks the
        // ticket as loaded and fires again on each later change, which re-renders the screen.
        val valueChecker = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                //Ignore
            }
        }
        ref.addValueEventListener(valueChecker)
        appendValueFirebaseObserver(ref, valueChecker)

    }

    /**
     * Fills the chemicals catalogue. Changed and removed chemicals are ignored, so the list only
     * grows while the fragment is started.
     */
    private fun setupChemicalsObservers() {
        val ref: DatabaseReference =
            db.child(
                "subscribers/" + GeneralHelper.Factory.getSubscription()
                    .id + "/chemicals"
            )
        val childEventListener = object : ChildEventListener {

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // This is a linear scan by key, so a repeated onChildAdded, for example after
                // onStart runs again, does not add a duplicate. Ten chemicals mean up to ten id
                // comparisons per event.
                var positionFound: Int? = null
                run frotLoop@{
                    chemicals.forEachIndexed { index, chemical ->
                        if (chemical.id == snapshot.key!!) {
                            positionFound = index
                            return@frotLoop
                        }
                    }
                }

                if (positionFound == null) {
                    chemicals.add(Chemical(snapshot.key!!, snapshot))
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                //Ignore
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
        val valueChecker = object : ValueEventListener {
            // This fires after the child events of the initial load, so at this point the
            // catalogue holds every chemical present at attach time.
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                chemicalInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                //Ignore
            }
        }
        ref.addValueEventListener(valueChecker)
        appendValueFirebaseObserver(ref, valueChecker)
    }

    /**
     * The list is cleared before attaching, so a restart rebuilds it from the snapshot.
     */
    private fun setupUserObservers() {
        users.clear()
        val ref: DatabaseReference =
            db.child(
                "subscribers/" + GeneralHelper.Factory.getSubscription()
                    .id + "/users"
            )
        val childEventListener = object : ChildEventListener {

            // Same keyed de-duplication as the chemicals listener. Only new users are added, and
            // changes are ignored.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                var positionFound: Int? = null
                run frotLoop@{
                    users.forEachIndexed { index, listItem ->
                        if (listItem.id == snapshot.key!!) {
                            positionFound = index
                            return@frotLoop
                        }
                    }
                }

                if (positionFound == null) {
                    users.add(FsUser(snapshot.key!!, snapshot))
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                //Ignore
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
        val valueChecker = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                //Ignore
            }
        }
        ref.addValueEventListener(valueChecker)
        appendValueFirebaseObserver(ref, valueChecker)
    }

    /**
     * Attached only when depotsVisible is true. Otherwise the depot flag is cleared directly in
     * onStart.
     */
    private fun setupChemicalDepotsObservers() {
        val ref: DatabaseReference =
            db.child(
                "subscribers/" + GeneralHelper.Factory.getSubscription()
                    .id + "/chemicalDepots"
            )
        val childEventListener = object : ChildEventListener {

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // The depot is built before the duplicate check, so its id comes from the snapshot
                // key, the same as for chemicals and users.
                val listItem = ChemicalDepot(snapshot.key!!, snapshot)

                var positionFound: Int? = null
                run frotLoop@{
                    chemicalDepots.forEachIndexed { index, item ->
                        if (item.id == listItem.id) {
                            positionFound = index
                            return@frotLoop
                        }
                    }
                }

                if (positionFound == null) {
                    chemicalDepots.add(listItem)
                }

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                //Ignore
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                //Ignore
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
        val valueChecker = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                chemicalDepotsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                //Ignore
            }
        }
        ref.addValueEventListener(valueChecker)
        appendValueFirebaseObserver(ref, valueChecker)
    }

    /**
     * Called by all four value listeners and after a chemical is added. For example, if the
     * chemicals, users and ticket callbacks have fired but the depots callback has not, the first
     * three calls return early and the fourth renders. Every call after that re-renders straight
     * away.
     */
    internal fun checkInitialLoadComplete() {

        if (initialLoad) {
            if (chemicalInitialLoad || usersInitialLoad || ticketsInitialLoad || chemicalDepotsInitialLoad) {
                return
            } else {
                initialLoad = false
                // A one-time case-insensitive sort of the catalogue by name, so "apex" sorts
                // before "Bravo". Lists of size 0 or 1 are skipped.
                if (chemicals.size > 1) {
                    chemicals.sortBy { it.name.lowercase() }
                }
                resetDisplay()
            }
        } else {
            resetDisplay()
        }
    }

    /**
     * Re-renders only while a view exists, because Firebase callbacks can arrive after
     * onDestroyView.
     */
    private fun resetDisplay() {
        if (view != null) {
            val tkt = ticket!!
            // With no ticket chemicals the adapter keeps whatever it held, and only the notify and
            // detail refresh run.
            if (tkt.chemicals.isNotEmpty()) {
                val chemList = tkt.chemicals
                if (chemList.size > 1) {
                    // Sorts the ticket's own chemical list in place by id before handing it to the
                    // adapter.
                    chemList.sortBy { it.id }
                }
                chemicalsAdapter.setTicketChemicals(tkt.chemicals)
                chemicalsAdapter.setChemicals(chemicals)
                chemicalsAdapter.setTicket(tkt)
                chemicalsAdapter.sortTickets()
                // Rows are never editable here. Removal goes through the swipe handler instead.
                chemicalsAdapter.setCanEdit(false)
            }
            chemicalsAdapter.notifyDataSetChanged()

            setupTicketDetails(requireView())
        }
    }

    /**
     * A lighter refresh used after adding or removing a chemical. It skips the sorting and the
     * detail redraw done by resetDisplay.
     */
    internal fun resetTicketChemicals() {
        if (view != null) {
            chemicalsAdapter.setTicketChemicals(ticket!!.chemicals)
            chemicalsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds every header field from the ticket, so it is safe to call again after any ticket
     * change. Whether each control is editable depends on readOnly, newTicket and the user's
     * chemical-inventory permission.
     */
    private fun setupTicketDetails(rootView: View) {

        if (ticket != null) {
            val tkt = ticket!!

            // The depot can be picked only for a new ticket, by a user with inventory permission,
            // when not read-only. Otherwise it is shown grey and disabled.
            if (depotsVisible) {
                val chemicalDepotTextView = rootView.findViewById<TextView>(
                    R.id.chemical_depot_text_view
                )
                if (tkt.depotName.isNotEmpty()) {
                    chemicalDepotTextView.text = tkt.depotName
                } else {
                    chemicalDepotTextView.text = getString(R.string.none)
                }
                if (GeneralHelper.Factory
                        .getUser().chemicalInventoryEnabled() && !readOnly && newTicket
                ) {
                    chemicalDepotTextView.isEnabled = true
                } else {
                    chemicalDepotTextView.setTextColor(Color.DKGRAY)
                    chemicalDepotTextView.isEnabled = false
                }
            } else {
                // With depots not in use, the whole depot row is removed from layout.
                val chemicalDepotView = rootView.findViewById<LinearLayout>(
                    R.id.chemical_depot_view
                )
                chemicalDepotView.visibility = View.GONE
            }

            // The date is never editable. It is always the value set in onCreate or loaded with
            // the ticket.
            val textViewDate = rootView.findViewById<TextView>(R.id.textViewDate)
            textViewDate.text = tkt.dateTimeString()
            textViewDate.setTextColor(Color.DKGRAY)
            textViewDate.isEnabled = false

            val textViewOperator = rootView.findViewById<TextView>(R.id.textViewOperator)
            textViewOperator.text = tkt.operatorName
            if (GeneralHelper.Factory.getUser().chemicalInventoryEnabled() && !readOnly) {
                textViewOperator.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                textViewOperator.isEnabled = true
            } else {
                textViewOperator.setTextColor(Color.DKGRAY)
                textViewOperator.isEnabled = false
            }

            // New tickets show the add row and hide the empty-list message. Existing tickets hide
            // the add row and show the message only when reportedTotals is empty.
            if (newTicket) {
                rootView.findViewById<LinearLayout>(R.id.add_chemical_view).visibility =
                    View.VISIBLE
                rootView.findViewById<LinearLayout>(R.id.no_chemicals_view).visibility = View.GONE
                val textViewAdd = rootView.findViewById<TextView>(R.id.addChemical)
                if (GeneralHelper.Factory
                        .getUser().chemicalInventoryEnabled() && !readOnly
                ) {

                    textViewAdd.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )

                    textViewAdd.text = getString(R.string.add)
                    textViewAdd.isEnabled = true
                    // A chemical picked here brings its batch numbers too. Both are appended and
                    // the full load check runs, which goes straight to resetDisplay once the
                    // initial load is done.
                    textViewAdd.setOnClickListener {
                        TicketChemicalFragment.newInstance(
                            ticket!!,
                            "",
                            chemicals,
                            object : TicketChemicalFragment.OnDoneListener {
                                override fun onDoneListener(
                                    ticketChemical: TicketChemical,
                                    batchNos: ArrayList<TicketChemicalBatchNo>
                                ) {
                                    ticket!!.appendChemical(ticketChemical)
                                    ticket!!.appendBatchNos(batchNos)
                                    checkInitialLoadComplete()
                                }
                            }
                        ).show(
                            requireActivity().supportFragmentManager,
                            "dialog"
                        )
                    }
                } else {
                    textViewAdd.setTextColor(Color.DKGRAY)
                    // The add label is blanked instead of hidden, so the row keeps its place but
                    // cannot be tapped.
                    textViewAdd.text = ""
                    textViewAdd.isEnabled = false
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.add_chemical_view).visibility = View.GONE
                if (tkt.reportedTotals.size > 0) {
                    rootView.findViewById<LinearLayout>(R.id.no_chemicals_view).visibility = View.GONE
                } else {
                    rootView.findViewById<LinearLayout>(R.id.no_chemicals_view).visibility = View.VISIBLE
                }

            }

            val editTextNotes = rootView.findViewById<EditText>(R.id.editTextNotes)

            // Empty notes become a grey placeholder only when the user can edit them. The
            // placeholder is not written while the field has focus, so it does not overwrite what
            // the user is typing. Users who cannot edit see a disabled "none".
            if (tkt.notes.isEmpty()) {
                if (!readOnly && GeneralHelper.Factory.getUser().chemicalInventoryEnabled()) {
                    if (!editTextNotes.hasFocus()) {
                        editTextNotes.setText(getString(R.string.notes_empty_message))
                        editTextNotes.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    editTextNotes.setText(getString(R.string.none))
                    editTextNotes.setTextColor(Color.DKGRAY)
                    editTextNotes.isEnabled = false
                }
            } else {
                editTextNotes.setText(tkt.notes)
                if (!readOnly && GeneralHelper.Factory.getUser().chemicalInventoryEnabled()) {
                    editTextNotes.isEnabled = true
                } else {
                    editTextNotes.setTextColor(Color.DKGRAY)
                    editTextNotes.isEnabled = false
                }
            }

        }

    }
    /**
     * Opens the user picker preselected with the current operator. The choice is stored on the
     * ticket, sent with update, and shown at once without waiting for the listener.
     */
    private fun operatorClicked() {
        val fragment: UserDialogFragment = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()
                ticket!!.update(hashMapOf(
                    "operatorId" to user.id,
                    "operatorName" to user.name()
                ))
                val textViewOperator = binding.textViewOperator
                textViewOperator.text = ticket!!.operatorName
            }
        })
        fragment.dialogTitle = "Operator"
        fragment.userId = ticket!!.operatorId
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Enables swipe-left on chemical rows. The swipe only asks for confirmation; the ticket
     * changes only when Delete is pressed.
     */
    private fun initChemicalSwipe() {
        val chemicalSwipeHandler: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Redrawing right away brings the swiped row back into view, so it stays
                    // visible if the removal is cancelled.
                    chemicalsAdapter.notifyDataSetChanged()
                    val listItem = (viewHolder as TicketChemicalRecyclerViewAdapter.ViewHolder).mItem
                    if (listItem != null) {
                        if (direction == ItemTouchHelper.LEFT) {
                            val builder =
                                AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            builder.setTitle("Remove Chemical/Additive")
                            builder.setMessage("Are you sure you wish to remove this chemical/additive?\n\nThis action cannot be undone")
                            builder.setNegativeButton(
                                "Cancel"
                            ) { dialog, id ->
                                dialog.dismiss()
                            }
                            builder.setPositiveButton(
                                "Delete"
                            ) { dialog, id ->
                                ticket!!.removeAllBatchNoForChem(listItem.id)
                                ticket!!.removeChemical(listItem)
                                resetTicketChemicals()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }

                // Draws the delete background and icon only while swiping left (dX < 0). Other
                // movements get no custom drawing, not even the default translation.
                override fun onChildDraw(
                    c: Canvas, recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom - itemView.top).toFloat()
                        // The icon box is a third of the row height. For a 90 px row, width is 30,
                        // so the icon fills the 30×30 square from 60 to 30 px left of the right
                        // edge, inset 30 px top and bottom.
                        val width = height / 3
                        val p = Paint()
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            // The red background spans from the row's right edge back to the
                            // distance already swiped.
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(
                                itemView.right - 2 * width,
                                itemView.top + width,
                                itemView.right - width,
                                itemView.bottom - width
                            )
                            c.drawBitmap(icon, null, iconDest, p)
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
        val itemTouchHelper = ItemTouchHelper(chemicalSwipeHandler)
        itemTouchHelper.attachToRecyclerView(chemicalsRecyclerView)
    }

    /**
     * Wires the IME Done action and focus changes for one field. savedValue holds the last value
     * sent, so repeated Done presses with unchanged text send nothing.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty text is not treated as handled, so Done on an empty field sends nothing
                // and the IME keeps its default behaviour.
                handled = v.text.isNotEmpty()
                if (handled) {
                    if (v.text.toString() != savedValue) {
                        ticket!!.update(hashMapOf(
                            key to v.text.toString()
                        ))
                        savedValue = v.text.toString()
                    }
                }
            }
            handled
        }
        editText.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            // On focus loss, any text that differs from the ticket's notes is sent. If the field
            // is left empty while the notes are empty, the grey placeholder is put back.
            if (!hasFocus) {
                //Check for empty EditText on LooseFocus
                when(key) {
                    "notes" -> {
                        if (editText.text.toString() != ticket!!.notes) {
                            ticket!!.update(hashMapOf(
                                key to editText.text.toString()
                            ))
                            savedValue = editText.text.toString()
                        } else {
                            if (editText.text.isEmpty()) {
                                editText.setText(getString(R.string.notes_empty_message))
                                editText.setTextColor(Color.argb(255, 128, 128, 128))
                            }
                        }
                    }
                }

            } else {
                when(key) {
                    "notes" -> {
                        // When an empty-notes field gains focus, the placeholder text is cleared
                        // so it is not saved as a real note.
                        if (ticket!!.notes.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                }

            }
        }
    }
    /**
     * Opens the depot picker preselected with the ticket's depot. Choosing a depot stores and
     * sends its id and name. A null choice clears both, unless the mandatory-depot rule below
     * stops it.
     */
    private fun chemicalDepotClicked() {
        val fragment: ChemicalDepotDialogFragment = ChemicalDepotDialogFragment(object : ChemicalDepotDialogFragment.OnFragmentInteractionListener {
            override fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?) {
                if (chemicalDepot != null) {
                    ticket!!.depotId = chemicalDepot.id
                    ticket!!.depotName = chemicalDepot.name
                    ticket!!.update(hashMapOf(
                        "depotId" to chemicalDepot.id,
                        "depotName" to chemicalDepot.name
                    ))
                    val chemicalDepotTextView = binding.chemicalDepotTextView
                    chemicalDepotTextView.text = ticket!!.depotName

                } else {
                    if (depotsVisible && GeneralHelper.Factory.getGeneral().chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) {
                        if (ticket!!.depotId.isNotEmpty()) {
                            GeneralHelper.Factory.displayErrorAlert(context, "Chemical Depot must be specified")
                            return
                        }
                    }
                    ticket!!.depotId = ""
                    ticket!!.depotName = ""
                    ticket!!.update(hashMapOf(
                        "depotId" to "",
                        "depotName" to ""
                    ))
                    val chemicalDepotTextView = binding.chemicalDepotTextView
                    chemicalDepotTextView.text = getString(R.string.none)
                }
            }
        })
        // The picker is preselected from the ticket's depot id, which is empty when no depot is
        // set.
        fragment.chemicalDepotId = ticket!!.depotId
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }


    /**
     * Returning false keeps the dialog open. A missing depot blocks saving only when depots are in
     * use and the setting is Mandatory.
     */
    private fun doneClicked(): Boolean {

        if (depotsVisible && GeneralHelper.Factory.getGeneral().chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) {
            if (ticket!!.depotId.isEmpty()) {
                GeneralHelper.Factory.displayErrorAlert(context, "Chemical Depot must be specified")
                return false
            }
        }

        // push() makes a new unique child key on the client without contacting the server. The
        // string form of the reference is the full URL of that new location, and it becomes the
        // ticket's url.
        val newRef: DatabaseReference =
            db.child("subscribers/" + GeneralHelper.Factory.getSubscription().id + "/chemicalTickets")
                .push()
        val ticketID: String = newRef.toString()
        ticket!!.url = ticketID

        ticket!!.commit()
        return true
    }

    /**
     * Builds a one-page PDF in the cache directory and opens it in any app that views PDFs. It
     * draws an export table, a ticket table, one block per reported total, and the notes, in that
     * order. Does nothing if there is no ticket.
     */
    fun createPdf() {
        val t = ticket
        if (t != null) {
            val helper = PdfHelper()
            val now = Date()

            helper.subscriberName = GeneralHelper.Factory.getGeneral().name
            // Only numbered tickets put their identifier in the page header. Unnumbered ones get a
            // generic title.
            if (t.number > 0) {
                helper.pageHeader = "Stocktake Ticket ${t.buildIdentifier()}"
            } else {
                helper.pageHeader = "Stocktake Chemical Ticket"
            }

            helper.startNewPage()

            helper.addLineSpacing(5)

            helper.setFontSize(14)
            var numberOfRows = 3
            var columnsPerRow = 2

            var tableData: ArrayList<ArrayList<String>> = arrayListOf()
            // The column widths of each table add up to 530, for example 100 + 430 here and 190 +
            // 340 for the details table.
            var widthPercentages: ArrayList<Float> = arrayListOf(100f, 430f)
            var borderWidths: ArrayList<Int> = arrayListOf(1, 0)
            var horizontalAligns: Array<Paint.Align> = arrayOf(Paint.Align.LEFT, Paint.Align.LEFT)
            var colors: Array<Int> = arrayOf(Color.BLACK, Color.BLACK)
            var titleString = "Exported by"
            tableData.add(arrayListOf("Subscriber", GeneralHelper.Factory.getGeneral().name))
            tableData.add(arrayListOf("User", GeneralHelper.Factory.getUser().name()))
            tableData.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(now)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(now)}"))
            helper.drawTable(titleString, numberOfRows, columnsPerRow, 20f, widthPercentages, 1f, borderWidths, arrayListOf(*horizontalAligns), arrayListOf(*colors), false, tableData)

            helper.addLineSpacing(20)
            tableData.clear()
            tableData.add(arrayListOf("ID", t.buildIdentifier()))
            // The depot row appears when depots are in use or the ticket already names a depot,
            // showing "None" if the name is empty.
            if (depotsVisible || t.depotName.isNotEmpty()) {
                if (t.depotName.isNotEmpty()) {
                    tableData.add(arrayListOf("Chemical Depot", t.depotName))
                } else {
                    tableData.add(arrayListOf("Chemical Depot", "None"))
                }
            }
            tableData.add(arrayListOf("Date", t.dateString()))
            tableData.add(arrayListOf("Operator", t.operatorName))
            numberOfRows = tableData.size
            columnsPerRow = 2
            widthPercentages = arrayListOf(190f, 340f)
            borderWidths = arrayListOf(1, 0)
            horizontalAligns = arrayOf(Paint.Align.LEFT, Paint.Align.LEFT)
            colors = arrayOf(Color.BLACK, Color.BLACK)
            titleString = "Stocktake Ticket Details"
            helper.drawTable(titleString, numberOfRows, columnsPerRow, 20f, widthPercentages, 1f, borderWidths, arrayListOf(*horizontalAligns), arrayListOf(*colors), false, tableData)

            helper.addLineSpacing(20)
            tableData.clear()

            if (t.reportedTotals.size > 0) {
                t.reportedTotals.forEach {
                    tableData.clear()
                    var actives = "Not specified"
                    var resistanceGroup = ""
                    var chemName = "Unknown"
                    // The defaults stand when the total has no id or its chemical is not in the
                    // catalogue: name "Unknown", actives "Not specified", and the raw amount in
                    // litres.
                    var volumeAmount = it.amount
                    var volumeUnits = TankUnits.Litres
                    if (it.id.isNotEmpty()) {
                        val existingChemical: Chemical? =
                            chemicals.firstOrNull { item -> item.id == it.id }
                        if (existingChemical != null) {
                            chemName = existingChemical.name
                            actives = existingChemical.actives
                            resistanceGroup = existingChemical.resistanceGroup

                            val chemicalInventoryUnits = existingChemical.inventoryUnits()
                            val chemicalCurrentInventoryUnits = existingChemical.currentInventoryUnits()
                            volumeUnits = chemicalCurrentInventoryUnits
                            // The amount is converted only when the chemical's inventory units
                            // differ from its current units. The printed unit label always matches
                            // the printed amount.
                            if (chemicalInventoryUnits != chemicalCurrentInventoryUnits) {
                                volumeAmount = chemicalInventoryUnits.convertAmount(volumeAmount, chemicalCurrentInventoryUnits)
                            }
                        }
                    }
                    tableData.add(arrayListOf("Actives", actives))
                    numberOfRows = 1
                    columnsPerRow = 2
                    widthPercentages = arrayListOf(100f, 430f)
                    borderWidths = arrayListOf(1, 0)
                    horizontalAligns = arrayOf(Paint.Align.LEFT, Paint.Align.LEFT)
                    colors = arrayOf(Color.BLACK, Color.BLACK)
                    titleString = chemName

                    helper.drawTable(titleString, numberOfRows, columnsPerRow, 20f, widthPercentages, 1f, borderWidths, arrayListOf(*horizontalAligns), arrayListOf(*colors), false, tableData)
                    tableData.clear()


                    // Each batch adds a four-column row (Batch No., value, DOM, value), and a
                    // final row gives the resistance group and the converted total. The row count
                    // is taken from the table size.
                    val tcBatchNos = it.batchNumbers(t.batchNos)
                    if (tcBatchNos.isNotEmpty()) {
                        tcBatchNos.forEach {btch ->
                            tableData.add(arrayListOf("Batch No.", btch.batchNo, "DOM", btch.dom))
                        }
                    }

                    tableData.add(arrayListOf("Resistance Group", resistanceGroup, "Reported Total", "${GeneralHelper.Factory.doubleToString(volumeAmount)} ${volumeUnits.short()}"))
                    numberOfRows = tableData.size
                    columnsPerRow = 4
                    widthPercentages = arrayListOf(100f, 165f, 100f, 165f)
                    borderWidths = arrayListOf(1, 0, 1, 0)
                    horizontalAligns = arrayOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
                    colors = arrayOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
                    titleString = ""

                    helper.drawTable(titleString, numberOfRows, columnsPerRow, 20f, widthPercentages, 1f, borderWidths, arrayListOf(*horizontalAligns), arrayListOf(*colors), false, tableData)

                    helper.addLineSpacing(20)
                }
            } else {
                helper.setFontSize(14)
                helper.addStandardTextWithHeader("Chemical/Additives", "None", 20)
            }

            helper.setFontSize(14)

            if (t.notes.isEmpty()) {
                helper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                helper.addStandardTextWithHeader("Notes", t.notes, 20)
            }

            helper.setFontSize(20)

            // A fixed file name means each export replaces the previous file in the cache.
            val pdfFile = File(requireActivity().cacheDir, "Stocktake_Chemical_Ticket.pdf")

            helper.finishPage()

            helper.writeToFile(pdfFile)

            // The authority must match a FileProvider declared in the manifest under the package
            // name plus ".fileprovider", or getUriForFile throws.
            val path = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", pdfFile);
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(path, "application/pdf")
            // The read grant lets the viewer app open this private cache file. NO_HISTORY keeps
            // the viewer off the back stack once the user leaves it. startActivity throws if no
            // installed app handles PDFs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }

    }

    companion object {

        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Packs the ticket as a parcelable and the read-only flag into the arguments, which
         * onCreate reads back.
         */
        fun newInstance(ticket: ChemicalTicket, readOnly: Boolean): StocktakeChemicalTicketFragment {
            val fragment = StocktakeChemicalTicketFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Callback the chemicals adapter uses to report which ticket chemical was tapped, by id.
     */
    interface OnChemicalListInteractionListener {
        fun onListInteractionListener(chemId: String)
    }

}
