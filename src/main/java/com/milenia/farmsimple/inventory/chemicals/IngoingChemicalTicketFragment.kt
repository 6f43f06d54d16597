/*
 * Shows an ingoing chemical ticket for viewing or editing, either as an alert dialog with Cancel
 * and OK or as a plain fragment view, and can export it to a PDF. onCreate takes the ticket and
 * read-only flag from the arguments, and onCreateView binds the fields and the chemicals list.
 * onStart attaches Firebase listeners for the chemical catalogue, users, depots and the ticket's
 * own node. Each source's value callback clears its load flag and calls checkInitialLoadComplete,
 * which redraws through resetDisplay once all four have loaded. Edits reach the ticket through
 * update(), and OK validates before assigning a pushed URL and calling commit().
 */
package com.milenia.farmsimple.inventory.chemicals

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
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
import com.milenia.farmsimple.databinding.FragmentChemicalIngoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChemicalDepotDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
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
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * A dialog fragment built around one ChemicalTicket as shared state: every listener, picker and
 * swipe handler reads or changes that ticket through ticket!!, so the ticket must be set in
 * onCreate before any view or listener code runs.
 */
class IngoingChemicalTicketFragment : BaseDialogFragment() {

    /**
     * Created in onCreateDialog or onCreateView and cleared in onDismiss and onDestroyView; the
     * binding getter throws while this is null, so handlers that read binding only work while the
     * view exists.
     */
    private var _binding: FragmentChemicalIngoingBinding? = null
    private val binding get() = _binding!!

    /**
     * Set only by onCreateDialog, so onStart resizes the window only when the fragment is shown as
     * a dialog.
     */
    private var isDialog : Boolean = false
    /**
     * Kept so initChemicalSwipe can attach its ItemTouchHelper; it is assigned in onCreateView
     * before initChemicalSwipe runs.
     */
    private var chemicalsRecyclerView : RecyclerView? = null
    private var ticket : ChemicalTicket ?= null
    /**
     * Starts true, so a ticket passed without a read-only argument is shown for viewing only;
     * onCreate can turn it off.
     */
    private var readOnly : Boolean = true
    /**
     * Computed once in onCreate; it decides the depot row's visibility, whether depots are loaded,
     * the mandatory-depot checks and the PDF depot row.
     */
    private var depotsVisible : Boolean = false

    /**
     * Row taps pass a chemical id here, which opens TicketChemicalFragment for that id with the
     * current catalogue; when it finishes, the returned TicketChemical is appended to the ticket
     * and only the list is refreshed.
     */
    private val chemicalsAdapter = TicketChemicalRecyclerViewAdapter(object : OnChemicalListInteractionListener {
        override fun onListInteractionListener(chemId: String) {
            TicketChemicalFragment.newInstance(ticket!!, chemId, chemicals, object : TicketChemicalFragment.OnDoneListener {
                override fun onDoneListener(ticketChemical: TicketChemical, batchNos: ArrayList<TicketChemicalBatchNo>) {
                    ticket!!.appendChemical(ticketChemical)
                    resetTicketChemicals()
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    private var shortAnimationDuration: Int = 0
    /**
     * Chemical catalogue filled by the Firebase listener and kept unique by id; the adapter, the
     * chemical editor dialog and createPdf all read it.
     */
    var chemicals = ArrayList<Chemical>()
    var chemicalDepots = ArrayList<ChemicalDepot>()
    var users = ArrayList<FsUser>()

    /**
     * One flag per data source, each cleared by that source's first value callback;
     * checkInitialLoadComplete waits until all four are false.
     */
    var chemicalInitialLoad = true
    var usersInitialLoad = true
    var ticketsInitialLoad = true
    var chemicalDepotsInitialLoad = true

    /**
     * True until the first complete load; after that every value callback just redraws.
     */
    var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // The typed getParcelable overload exists from API 33; older releases use the
                // deprecated untyped call.
                ticket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, ChemicalTicket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID)
                }

                // A key that is present but holds no parcel starts a new, editable ticket stamped
                // with the current time and the signed-in user.
                if (ticket == null) {
                    readOnly = false
                    // Stored as seconds with a fraction: 5,250 ms since the epoch becomes 5.25.
                    val date : Double = (Date().time).toDouble() / 1000
                    ticket = ChemicalTicket()
                    ticket!!.type = TicketType.Ingoing
                    ticket!!.date = date
                    ticket!!.status = TicketStatus.Active
                    ticket!!.linkType = ChemicalTicketLinkType.SprayLog
                    ticket!!.operatorId = GeneralHelper.user.id
                    ticket!!.operatorName = GeneralHelper.user.name()
                }
            }

            // Read after the ticket block, so this argument overrides the false set above for a
            // new ticket; newInstance always supplies it.
            if (it.containsKey(ARG_READ_ONLY)) {
               readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }

        // Depots count only when an enterprise is available and the depot setting is not Disabled.
        depotsVisible = GeneralHelper.enterpriseAvailable() && GeneralHelper.general.chemicalDepotUsage() != ChemicalDepotUsage.Disabled
    }

    /**
     * Builds the AlertDialog around the binding that onCreateView later reuses instead of
     * inflating again.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentChemicalIngoingBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Ingoing Ticket")
        builder.setNegativeButton("CANCEL"){ dialog, _ ->
            dialog.dismiss()
        }
        // Passing null here and attaching the click listener in the show listener stops the dialog
        // from closing on its own, so it closes only when doneClicked returns true.
        builder.setPositiveButton("OK", null)

        val dialog = builder.create()
        dialog.setOnShowListener {
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                // Clearing focus fires each field's focus listener, which saves any typed but
                // unsaved text into the ticket before validation and commit.
                binding.supplierEditText.clearFocus()
                binding.docketNoEditText.clearFocus()
                binding.editTextNotes.clearFocus()

                if (doneClicked()) {
                    dialog.dismiss()
                }
            }
        }

        isDialog = true
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When shown as a dialog the binding already exists from onCreateDialog, so it is reused
        // rather than inflating a second layout.
        if (_binding == null) {
            _binding = FragmentChemicalIngoingBinding.inflate(inflater, container, false)
        }

        chemicalsRecyclerView = binding.ticketChemicalsList
        chemicalsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        chemicalsRecyclerView!!.adapter = chemicalsAdapter
        // Both adapter lists start empty here; resetDisplay fills them once all data has loaded.
        chemicalsAdapter.clearTicketChemicals()
        chemicalsAdapter.clearChemicals()
        initChemicalSwipe()
        // Fills the fields from the ticket as it stands now; resetDisplay repeats this after
        // loading.
        setupTicketDetails(binding.root)

        binding.chemicalDepotTextView.setOnClickListener {
            chemicalDepotClicked()
        }

        binding.textViewDate.setOnClickListener {
            dateClicked()
        }

        binding.textViewOperator.setOnClickListener {
            operatorClicked()
        }

        val supplierEditText = binding.supplierEditText
        // Each text field saves into the ticket under its own key; its starting value is the
        // ticket's value at view creation, and only notes gets the multi-line placeholder.
        setupEditTextListeners(supplierEditText, ticket!!.supplier, false, object : OnEditTextStringValueChange{
            override fun onValueChangeListener(value: String) {
                ticket!!.update(hashMapOf("supplier" to value))
            }
        })

        val docketNoEditText = binding.docketNoEditText
        setupEditTextListeners(docketNoEditText, ticket!!.docketNo, false, object : OnEditTextStringValueChange{
            override fun onValueChangeListener(value: String) {
                ticket!!.update(hashMapOf("docketNo" to value))
            }
        })

        val notesEditText = binding.editTextNotes
        setupEditTextListeners(notesEditText, ticket!!.notes, true, object : OnEditTextStringValueChange{
            override fun onValueChangeListener(value: String) {
                ticket!!.update(hashMapOf("notes" to value))
            }
        })

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Only the activity title changes for read-only use; the dialog title set in
        // onCreateDialog stays as it is.
        if (readOnly) {
            requireActivity().title = "Ingoing Ticket History"
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Widens the dialog window to the full parent width, with its height wrapping the content.
        if (isDialog) {
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Get a reference to the chemicals and users...
        setupChemicalsObservers()
        setupUserObservers()

        // With depots off, their flag is cleared at once so the load gate does not wait on a
        // source that is never read.
        if (depotsVisible) {
            setupChemicalDepotsObservers()
        } else {
            chemicalDepotsInitialLoad = false
        }

        // The listeners below watch the ticket's own node, so each child event carries one field
        // of the ticket.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets/${ticket!!.id}")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                // Child events that arrive before the first value callback are ignored, so only
                // later remote changes are applied to the ticket model.
                if ( !ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                if ( !ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                }
            }

            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
            override fun onCancelled(p0: DatabaseError) {}
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        // Fires on the first load and again on each later change under the ticket node; after the
        // initial load every firing redraws through checkInitialLoadComplete.
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Loads the catalogue into chemicals: each added child is appended once per id, while changed,
     * removed and moved children are ignored, so an entry keeps the values it was first loaded
     * with.
     */
    private fun setupChemicalsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                // index ends at -1 when the id is already listed and at the list size otherwise;
                // only the -1 sentinel is checked, which keeps a replayed child, such as after
                // listeners are added again in a later onStart, from being listed twice.
                var index = 0
                for (chemical in chemicals){
                    if (chemical.id == dataSnapshot.key!!) {
                        index = -1
                        break
                    }
                    index += 1
                }
                if (index == -1) {
                    return
                }

                chemicals.add(Chemical(dataSnapshot.key!!, dataSnapshot))
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
            override fun onCancelled(p0: DatabaseError) {}
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                chemicalInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Same pattern as the chemicals, except the list is emptied first, so a repeated onStart
     * reloads users from scratch.
     */
    private fun setupUserObservers() {
        users.clear()

        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                var index = 0
                for (user in users){
                    if (user.id == dataSnapshot.key!!) {
                        index = -1
                        break
                    }
                    index += 1
                }
                if (index == -1) {
                    return
                }

                users.add(FsUser(dataSnapshot.key!!, dataSnapshot))
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
            override fun onCancelled(p0: DatabaseError) {}
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Same pattern again for depots, except the model is built before the duplicate check.
     */
    private fun setupChemicalDepotsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val chemicalDepot = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                var index = 0
                for (existingChemicalDepot in chemicalDepots){
                    if (existingChemicalDepot.id == chemicalDepot.id) {
                        index = -1
                        break
                    }
                    index += 1
                }
                if (index == -1) {
                    return
                }

                chemicalDepots.add(chemicalDepot)
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
            override fun onCancelled(p0: DatabaseError) {}
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                chemicalDepotsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Until every flag is false, calls return without drawing. Example: catalogue, users and
     * depots have loaded but the ticket has not, so nothing is drawn until the ticket's value
     * callback runs. The first call that finds all flags false sorts the catalogue once,
     * case-insensitively by name, so chemicals added later are appended unsorted; every call after
     * that redraws at once.
     */
    private fun checkInitialLoadComplete() {
        if (initialLoad) {
            if (chemicalInitialLoad || usersInitialLoad || ticketsInitialLoad || chemicalDepotsInitialLoad) {
                return
            }
            initialLoad = false

            // A list of zero or one chemical needs no sort.
            if (chemicals.size > 1) {
                chemicals.sortBy { it.name.lowercase() }
            }

            resetDisplay()
        } else {
            resetDisplay()
        }
    }

    /**
     * Full redraw: hands the ticket chemicals, catalogue and ticket to the adapter, sorts, sets
     * edit permission and refills the fields. Skipped when there is no view, since Firebase
     * callbacks can run while the fragment has none.
     */
    private fun resetDisplay() {
        if (view != null) {
            chemicalsAdapter.setTicketChemicals(ticket!!.chemicals)
            chemicalsAdapter.setChemicals(chemicals)
            chemicalsAdapter.setTicket(ticket!!)
            chemicalsAdapter.sortTickets()
            // Editing needs both the user's chemical-inventory permission and a non-read-only
            // fragment; setupTicketDetails applies the same rule.
            chemicalsAdapter.setCanEdit(GeneralHelper.user.chemicalInventoryEnabled() && !readOnly)
            chemicalsAdapter.notifyDataSetChanged()
            setupTicketDetails(requireView())
        }
    }

    /**
     * Lighter refresh after the ticket's chemical list changes locally; the catalogue and field
     * values are left as they are.
     */
    internal fun resetTicketChemicals() {
        if (view != null) {
            chemicalsAdapter.setTicketChemicals(ticket!!.chemicals)
            chemicalsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Fills every ticket field from the model and enables or greys each one by the edit rule; it
     * does nothing while there is no ticket.
     */
    private fun setupTicketDetails(view: View) {
        if (ticket != null) {
            val enabled = GeneralHelper.user.chemicalInventoryEnabled() && !readOnly

            if (depotsVisible) {
                val depotName = view.findViewById<TextView>(R.id.chemical_depot_text_view)
                if (ticket!!.depotName.isNotEmpty()) {
                    depotName.text = ticket!!.depotName
                } else {
                    depotName.setText(R.string.none)
                }
                if (enabled) {
                    depotName.isEnabled = true
                } else {
                    depotName.setTextColor(Color.DKGRAY)
                    depotName.isEnabled = false
                }
            } else {
                // With depots off, the whole depot row is removed from the layout.
                val chemicalDepotView = view.findViewById<LinearLayout>(R.id.chemical_depot_view)
                chemicalDepotView.visibility = View.GONE
            }

            val supplier = view.findViewById<EditText>(R.id.supplier_edit_text)
            supplier.setText(ticket!!.supplier)
            if (enabled) {
                supplier.setTextColor(Color.BLACK)
                supplier.isEnabled = true
            } else {
                supplier.setTextColor(Color.DKGRAY)
                supplier.isEnabled = false
            }

            val docketNo = view.findViewById<EditText>(R.id.docket_no_edit_text)
            docketNo.setText(ticket!!.docketNo)
            if (enabled) {
                docketNo.setTextColor(Color.BLACK)
                docketNo.isEnabled = true
            } else {
                docketNo.setTextColor(Color.DKGRAY)
                docketNo.isEnabled = false
            }

            val dateTextView = view.findViewById<TextView>(R.id.textViewDate)
            dateTextView.text = ticket!!.dateTimeString()
            if (enabled) {
                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dateTextView.isEnabled = true
            } else {
                dateTextView.setTextColor(Color.DKGRAY)
                dateTextView.isEnabled = false
            }

            val operatorTextView = view.findViewById<TextView>(R.id.textViewOperator)
            operatorTextView.text = ticket!!.operatorName
            if (enabled) {
                operatorTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                operatorTextView.isEnabled = true
            } else {
                operatorTextView.setTextColor(Color.DKGRAY)
                operatorTextView.isEnabled = false
            }

            val addChemical = view.findViewById<TextView>(R.id.addChemical)
            if (enabled) {
                addChemical.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                addChemical.text = getString(R.string.add)
                addChemical.isEnabled = true
                addChemical.visibility = View.VISIBLE

                // New chemicals start with an empty id; the returned chemical and its batch
                // numbers are both added to the ticket before the list refreshes.
                addChemical.setOnClickListener {
                    TicketChemicalFragment.newInstance(ticket!!, "", chemicals, object : TicketChemicalFragment.OnDoneListener {
                            override fun onDoneListener(ticketChemical: TicketChemical, batchNos: ArrayList<TicketChemicalBatchNo>) {
                                ticket!!.appendChemical(ticketChemical)
                                ticket!!.appendBatchNos(batchNos)
                                resetTicketChemicals()
                            }
                        }).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addChemical.setTextColor(Color.DKGRAY)
                addChemical.text = ""
                addChemical.isEnabled = false
                addChemical.visibility = View.GONE
            }

            val editTextNotes = view.findViewById<EditText>(R.id.editTextNotes)
            // Empty notes show the grey placeholder only while editable and unfocused, so a redraw
            // does not overwrite a field the user is typing in; read-only empty notes show the
            // none string.
            if (ticket!!.notes.isEmpty()) {
                if (enabled) {
                    if ( !editTextNotes.hasFocus()) {
                        editTextNotes.setText(R.string.notes_empty_message)
                        editTextNotes.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    editTextNotes.setText(R.string.none)
                    editTextNotes.setTextColor(Color.DKGRAY)
                    editTextNotes.isEnabled = false
                }
            } else {
                editTextNotes.setText(ticket!!.notes)
                if (enabled) {
                    editTextNotes.isEnabled = true
                } else {
                    editTextNotes.setTextColor(Color.DKGRAY)
                    editTextNotes.isEnabled = false
                }
            }
        }
    }

    /**
     * Adds swipe-to-delete on the chemicals list: rows cannot be dragged and can only be swiped
     * left, a coloured area with a delete icon is drawn behind the row while swiping, and a
     * finished swipe asks for confirmation before removing the chemical.
     */
    private fun initChemicalSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    // The icon box is a square one third of the row height, inset by that width
                    // from the right, top and bottom. Example: a 90 px row gives width 30, so the
                    // icon spans right-60 to right-30 and top+30 to bottom-30.
                    val width = height / 3
                    val paint = Paint()
                    if (dX < 0) {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // dX is negative during a left swipe, so right+dX to right is the strip
                        // uncovered behind the moving row.
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(),itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2*width, itemView.top.toFloat() + width,itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon,null,iconDest,paint)
                        // The default drawing, which moves the row, runs only in this branch,
                        // while the row is being swiped left.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                // Redrawing the list first puts the swiped row back, so cancelling the dialog
                // leaves the chemical in view.
                chemicalsAdapter.notifyDataSetChanged()

                // mItem is the TicketChemical bound to the row; a row without one is ignored.
                val item = (viewHolder as TicketChemicalRecyclerViewAdapter.ViewHolder).mItem
                if (item != null && swipeDir == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Remove Chemical from Ticket")
                    builder.setMessage("Are you sure you wish to remove this chemical from the ticket?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel"){ dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.setPositiveButton("Delete"){ dialog, _ ->
                        val chemicalId = item.id

                        // The chemical leaves the model first, for stored and unstored tickets
                        // alike.
                        ticket!!.removeChemical(item)

                        // A non-empty url, which doneClicked sets on saving, marks a ticket stored
                        // in the database, so the chemical's node and its batch-number nodes are
                        // deleted there too; otherwise only the local batch numbers are dropped.
                        if (ticket!!.url.isNotEmpty()) {
                            // Remove the chemical from the stored ticket...
                            val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets/${ticket!!.id}/chemicals/${item.id}")
                            ref.removeValue()

                            // Now update any batch nos...
                            val batchNos = ticket!!.batchNos.filter { it.chemId == chemicalId }
                            if (batchNos.isNotEmpty()) {
                                for (batchNo in batchNos) {
                                    if (batchNo.id.isNotEmpty()) {
                                        ticket!!.removeChemicalBatchNo(batchNo.id)
                                        val batchNoRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets/${ticket!!.id}/batchNos/${batchNo.id}")
                                        batchNoRef.removeValue()
                                    }
                                }
                            }
                        } else {
                            // This is not an update, so just update the batch nos...
                            ticket!!.removeAllBatchNoForChem(chemicalId)
                        }
                        resetTicketChemicals()

                        dialog.dismiss()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
        // Attaching needs chemicalsRecyclerView, so this runs from onCreateView after the list is
        // set up.
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(chemicalsRecyclerView)
    }

    /**
     * currentValue is the value at setup time. Both listeners compare against the last value
     * saved through the listener, starting from currentValue.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, multiLine: Boolean, onEditTextStringValueChange: OnEditTextStringValueChange?) {
        // Held in the closure shared by the two listeners, so there is one per field and only
        // these two listeners change it.
        var lastValue = currentValue
        editText.setOnEditorActionListener() { v: TextView, actionId: Int, _: KeyEvent? ->
            var actionHandled = false

            // Only the Done action is handled; any other action returns false and keeps its
            // default behaviour.
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val field = v as EditText

                    // Empty text is neither saved nor consumed here; saving an empty value is left
                    // to the focus listener. Example: with a last value of Acme, typing Acme Ltd
                    // and pressing Done saves once, and pressing Done again saves nothing because
                    // the values now match.
                    if (!field.text.isEmpty()) {
                        val newValue = field.text.toString()
                        if (newValue != lastValue && onEditTextStringValueChange != null) {
                            onEditTextStringValueChange.onValueChangeListener(newValue)
                            lastValue = newValue
                        }
                        actionHandled = true
                    }
                }
            }
            actionHandled
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            run {
                val field = view as EditText
                // On focus loss, any text that differs from the last saved value is saved, including an
                // empty string. If nothing changed and the field is empty, the grey placeholder is
                // put back. Multi-line fields get the notes message; single-line fields get an
                // empty string.
                if (!hasFocus) {
                    val newValue = field.text.toString()
                    if (newValue != lastValue) {
                        if (onEditTextStringValueChange != null) {
                            onEditTextStringValueChange.onValueChangeListener(newValue)
                            lastValue = newValue
                        }
                    } else {
                        if (field.text.isEmpty()) {
                            if (multiLine) {
                                field.setText(R.string.notes_empty_message)
                            } else {
                                field.setText("")
                            }
                            field.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                } else {
                    // When the field gains focus and the last saved value is empty, the placeholder
                    // text is removed. Focus loss without typing then sees "" equal to
                    // that value and restores the placeholder, so the placeholder is never
                    // saved.
                    if (lastValue.isEmpty()) {
                        field.setText("")
                        field.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Opens the depot picker with the ticket's current depot preselected. A chosen depot is
     * written to the model fields, sent through update() and shown. Choosing none clears both
     * fields, unless depots are mandatory and a depot is already set, in which case an error is
     * shown and the current depot is kept.
     */
    private fun chemicalDepotClicked() {
        val dialog = ChemicalDepotDialogFragment(object : ChemicalDepotDialogFragment.OnFragmentInteractionListener {
            override fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?) {
                if (chemicalDepot != null) {
                    ticket!!.depotId = chemicalDepot.id
                    ticket!!.depotName = chemicalDepot.name

                    ticket!!.update(hashMapOf(
                        "depotId" to chemicalDepot.id,
                        "depotName" to chemicalDepot.name))

                    val depotName = binding.chemicalDepotTextView
                    depotName.text = ticket!!.depotName
                } else {
                    // Check if this is a valid response...
                    if (depotsVisible && GeneralHelper.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) {
                        // Clearing is refused only when a depot is currently set; with none set,
                        // clearing just writes the empty values again.
                        if (ticket!!.depotId.isNotEmpty()) {
                            GeneralHelper.displayErrorAlert(context, "Chemical Depot must be specified")
                            return
                        }
                    }

                    ticket!!.depotId = ""
                    ticket!!.depotName = ""

                    ticket!!.update(hashMapOf(
                        "depotId" to "",
                        "depotName" to ""))

                    val depotName = binding.chemicalDepotTextView
                    depotName.text = getString(R.string.none)
                }
            }
        })
        dialog.chemicalDepotId = ticket!!.depotId
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens the date and time picker on the ticket's current date; an unchanged date does nothing.
     * A changed one is saved only through update(), and the label is rebuilt from the ticket, so
     * it shows whatever update stored.
     */
    private fun dateClicked() {
        val date = ticket!!.date
        val dateAndTimeFragment = DateAndTimeFragment(date, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != ticket!!.date) {
                    ticket!!.update(hashMapOf(
                        "date" to date))

                    val dateTextView = binding.textViewDate
                    dateTextView.text = ticket!!.dateTimeString()
                }
            }
        })

        dateAndTimeFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens the user picker titled Operator with the current operator preselected; the chosen
     * user's id and name are set on the model, sent through update() and shown.
     */
    private fun operatorClicked() {
        val dialog = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()

                ticket!!.update(hashMapOf(
                    "operatorId" to user.id,
                    "operatorName" to user.name()))

                val operatorNameTextView = binding.textViewOperator
                operatorNameTextView.text = ticket!!.operatorName
            }
        })
        dialog.dialogTitle = "Operator"
        dialog.userId = ticket!!.operatorId
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Returns true only after saving, and a false result keeps the dialog open. Checks run in
     * order: at least one chemical, then a depot when depots are mandatory.
     */
    private fun doneClicked() : Boolean {
        // Check that all the relevant data has been captured...
        if (ticket!!.chemicals.isEmpty()) {
            GeneralHelper.displayErrorAlert(context, "No chemicals were specified")
            return false
        }

        // Check if this is a valid response...
        if (depotsVisible && GeneralHelper.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) {
            if (ticket!!.depotId.isEmpty()) {
                GeneralHelper.displayErrorAlert(context, "Chemical Depot must be specified")
                return false
            }
        }

        // push() creates a new unique child key under chemicalTickets on each successful press;
        // its full URL string is stored on the ticket before commit(), and the swipe handler reads
        // a non-empty url as a stored ticket.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets").push()
        val url = ref.toString()
        ticket!!.url = url
        ticket!!.commit()

        return true
    }

    /**
     * Builds a report between one startNewPage and one finishPage, then opens it in a PDF viewer:
     * an Exported by table, a details table, then for each chemical a one-row Actives table titled
     * with its name and a four-column table of batch numbers, resistance group and amount, then
     * notes. It does nothing when there is no ticket.
     */
    fun createPdf() {
        val selectedTicket = ticket
        if (selectedTicket != null) {
            val pdfHelper = PdfHelper()
            val time = Date()

            pdfHelper.subscriberName = GeneralHelper.general.name
            // Tickets with a positive number use their identifier in the header; others get a
            // generic header.
            if (selectedTicket.number > 0) {
                pdfHelper.pageHeader = "Ingoing Ticket ${selectedTicket.buildIdentifier()}"
            } else {
                pdfHelper.pageHeader = "Ingoing Chemical Ticket"
            }

            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)

            pdfHelper.setFontSize(14)

            var points = arrayListOf<ArrayList<String>>()
            points.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            points.add(arrayListOf("User", GeneralHelper.user.name()))
            val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            // This is the moment of export, not the ticket date, which appears in the details
            // table.
            points.add(arrayListOf("Date","${dateFormat.format(time)} at ${timeFormat.format(time)}"))

            // Column widths in every table here total 530: 100 + 430, 190 + 340, and 100 + 165 +
            // 100 + 165.
            var columnWidths : ArrayList<Float> = arrayListOf(100.0F, 430.0F)
            var centeredColumns : ArrayList<Int> = arrayListOf(1,0)
            var alignedColumns : ArrayList<Paint.Align> = arrayListOf(Paint.Align.LEFT,Paint.Align.LEFT)
            var textColors : ArrayList<Int> = arrayListOf(Color.BLACK,Color.BLACK)
            pdfHelper.drawTable("Exported by", points.size, 2, 20F, columnWidths, 1.0F, centeredColumns, alignedColumns, textColors, false, points)

            pdfHelper.addLineSpacing(20)

            points.clear()
            points.add(arrayListOf("ID", selectedTicket.buildIdentifier()))
            // The depot row appears when depots are on or the ticket already names a depot; with
            // depots on and no name it reads None.
            if (depotsVisible || selectedTicket.depotName.isNotEmpty()) {
                if (selectedTicket.depotName.isNotEmpty()) {
                    points.add(arrayListOf("Chemical Depot", selectedTicket.depotName))
                } else {
                    points.add(arrayListOf("Chemical Depot", "None"))
                }
            }
            points.add(arrayListOf("Supplier", selectedTicket.supplier))
            points.add(arrayListOf("Docket No.", selectedTicket.docketNo))
            points.add(arrayListOf("Date", selectedTicket.dateTimeString()))
            points.add(arrayListOf("Operator", selectedTicket.operatorName))
            columnWidths  = arrayListOf(190.0F, 340.0F)
            centeredColumns  = arrayListOf(1,0)
            alignedColumns  = arrayListOf(Paint.Align.LEFT,Paint.Align.LEFT)
            textColors  = arrayListOf(Color.BLACK,Color.BLACK)
            pdfHelper.drawTable("Ingoing Ticket Details", points.size, 2, 20F, columnWidths, 1.0F, centeredColumns, alignedColumns, textColors, false, points)

            pdfHelper.addLineSpacing(20)

            points.clear()
            if (selectedTicket.chemicals.isNotEmpty()) {
                for (tChemical in selectedTicket.chemicals) {
                    points.clear()

                    // Defaults for a ticket chemical with no id or one missing from the loaded
                    // catalogue, so a report made before the catalogue loads shows Unknown and the
                    // stored amount in litres.
                    var actives = "Not specified"
                    var resistanceGroup = ""
                    var chemicalName = "Unknown"
                    var amount = tChemical.amount
                    var amountUnits = TankUnits.Litres
                    if (tChemical.id.isNotEmpty()) {
                        val chemical = chemicals.firstOrNull { it.id == tChemical.id }
                        if (chemical != null) {
                            chemicalName = chemical.name
                            actives = chemical.actives
                            resistanceGroup = chemical.resistanceGroup
                            amountUnits = chemical.inventoryUnits()
                            val currentUnits = chemical.currentInventoryUnits()
                            // When the chemical's inventory units differ from its current units,
                            // the stored amount is converted into the current units and labelled
                            // with them.
                            if (amountUnits != currentUnits) {
                                amount = amountUnits.convertAmount(amount, currentUnits)
                                amountUnits = currentUnits
                            }
                        }
                    }
                    points.add(arrayListOf("Actives", actives))
                    columnWidths  = arrayListOf(100.0F, 430.0F)
                    centeredColumns  = arrayListOf(1,0)
                    alignedColumns  = arrayListOf(Paint.Align.LEFT,Paint.Align.LEFT)
                    textColors  = arrayListOf(Color.BLACK,Color.BLACK)
                    pdfHelper.drawTable(chemicalName, 1, 2, 20F, columnWidths, 1.0F, centeredColumns, alignedColumns, textColors, false, points)

                    points.clear()

                    // One row per batch number, then a final resistance group and amount row, so a
                    // chemical with two batch numbers gives a 3-row, 4-column table.
                    val chemicalBatchNos = tChemical.batchNumbers(selectedTicket.batchNos)
                    if (chemicalBatchNos.isNotEmpty()) {
                        for (batchNo in chemicalBatchNos) {
                            points.add(arrayListOf("Batch No.", batchNo.batchNo, "DOM", batchNo.dom))
                        }
                    }
                    points.add(arrayListOf("Resistance Group", resistanceGroup, "Amount", "${GeneralHelper.doubleToString(amount)} ${amountUnits.short()}"))

                    columnWidths  = arrayListOf(100.0F, 165.0F, 100.0F, 165.0F)
                    centeredColumns  = arrayListOf(1,0,1,0)
                    alignedColumns  = arrayListOf(Paint.Align.LEFT,Paint.Align.LEFT,Paint.Align.LEFT,Paint.Align.LEFT)
                    textColors  = arrayListOf(Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK)
                    pdfHelper.drawTable("", points.size, 4, 20F, columnWidths, 1.0F, centeredColumns, alignedColumns, textColors, false, points)

                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.setFontSize(14)
                pdfHelper.addStandardTextWithHeader("Chemical/Additives", "None", 20)
            }

            pdfHelper.setFontSize(14)
            if (selectedTicket.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", selectedTicket.notes, 20)
            }
            pdfHelper.setFontSize(20)

            // Fixed name in the app cache, so each export replaces the previous file.
            val fileToStore = File(requireActivity().cacheDir, "Ingoing_Chemical_Ticket.pdf")

            pdfHelper.finishPage()
            pdfHelper.writeToFile(fileToStore)

            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared for the app; the viewer receives a content URI with read permission rather
            // than a file path.
            val uri: Uri = FileProvider.getUriForFile(requireContext(),
                "${requireActivity().applicationContext.packageName}.fileprovider", fileToStore)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    /**
     * Called by the chemicals adapter with the id of the tapped chemical.
     */
    interface OnChemicalListInteractionListener {
        fun onListInteractionListener(chemId: String)
    }

    /**
     * Receives a ticket field's new text once setupEditTextListeners decides it should be saved.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Puts the ticket and read-only flag into the arguments that onCreate reads, so a ticket
         * from here is always non-null.
         */
        fun newInstance(ticket: ChemicalTicket, readOnly: Boolean): IngoingChemicalTicketFragment {
            val fragment = IngoingChemicalTicketFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
