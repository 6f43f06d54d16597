/*
 * Shows one fertiliser's details and its active ingoing or outgoing inventory tickets, kept live
 * from the Firebase Realtime Database, and lets the user record a stocktake by editing the
 * displayed amount. onCreate reads the fertiliser and a read-only flag from the arguments, and
 * onCreateView inflates the layout and wires the two list switchers. onStart then registers
 * listeners on the fertiliser node, on the subscriber's tickets filtered to this fertiliser, and
 * on three charged-out activity lists. Child listeners update the fragment's own ticket lists and
 * state, while each value listener marks its source loaded and calls checkInitialLoadComplete.
 * That method rebuilds the table only once all five sources have reported, and on every later call
 * after that.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.app.AlertDialog
import android.content.Intent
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFertiliserInventoryBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateRangeFragment
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketFertiliser
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Date

/**
 * A fragment representing a single Fertiliser detail screen.
 */
class FertiliserInventoryDetailFragment : BaseFragment() {

    /**
     * Backing field set in onCreateView and cleared in onDestroyView; binding may only be read
     * between those two calls, otherwise the !! throws.
     */
    private var _binding: FragmentFertiliserInventoryBinding? = null
    private val binding get() = _binding!!

    /**
     * Argument keys the caller uses to pass the Parcelable fertiliser and the read-only flag.
     */
    companion object {
        const val ARG_FERTILISER  = "fertiliser_details"
        const val ARG_READ_ONLY  = "read_only"
    }

    /**
     * Root of the default database; every subscriber path below is built from it.
     */
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * Filled only from the arguments; onStart dereferences it with !!, so this fragment needs
     * ARG_FERTILISER to be set.
     */
    private var fertiliser: Fertiliser? = null
    /**
     * Amount currently shown in the edit text, expressed in the fertiliser's currentInventoryUnits
     * rather than its stored inventoryUnits.
     */
    private var currentInventory: Double = 0.0
    /**
     * When true the amount field stays disabled regardless of the user's inventory permission.
     */
    private var readOnly: Boolean = false

    private var fertiliserTicketsRecyclerView: RecyclerView? = null
    /**
     * Tapping a ticket opens FertiliserTicketDetailActivity with the ticket and a flag saying
     * whether it must open read-only.
     */
    private val fertiliserTicketsAdapter = FertiliserTicketsRecyclerViewAdapter(
        object : OnFertiliserTicketListInteractionListener {
            override fun onListInteractionListener(ticket: FertiliserTicket) {
                // Outgoing tickets whose job has been charged out, or any outgoing ticket while
                // loading is unfinished, are passed as read-only.
                val ticketActivityChargedOut = linkedTicketActivityChargedOut(ticket)
                val intent = Intent(this@FertiliserInventoryDetailFragment.context,
                    FertiliserTicketDetailActivity::class.java)
                intent.putExtra("fertiliser_ticket", ticket)
                intent.putExtra("fertiliser_ticket_readonly", ticketActivityChargedOut)
                this@FertiliserInventoryDetailFragment.startActivity(intent)
            }
        }
    )

    /**
     * Which of the two lists the table shows; the switchers keep this and the adapter's own type
     * in step.
     */
    private var ticketsType = TicketType.Ingoing

    /**
     * Active tickets for this fertiliser, split by type, with at most one entry per ticket id;
     * reloadTable copies one of them into the adapter.
     */
    private var ingoingTickets = ArrayList<FertiliserTicket>()
    private var outgoingTickets = ArrayList<FertiliserTicket>()

    /**
     * One flag per charged-out source; all three are reset by setupActivityObservers and must be
     * true before the first table build.
     */
    private var sprayLogsLoaded = false
    private var plantingsLoaded = false
    private var spreadingLoaded = false

    /**
     * Shared ids of charged-out spray logs, plantings and spreading records, passed to
     * replaceChargedOutIds along with each source's own id list on every update.
     */
    private var chargedOutIds = ArrayList<String>()

    /**
     * The two flags below are cleared by the first value event of the fertiliser and ticket
     * queries. initialLoad stays true until all five sources have reported, and while it is true
     * fertiliser field changes are ignored and every outgoing ticket is treated as read-only.
     */
    private var fertiliserInitialLoad = true
    private var ticketsInitialLoad = true
    private var initialLoad = true

    /**
     * Callback the adapter invokes when a ticket row is tapped.
     */
    interface OnFertiliserTicketListInteractionListener {
        fun onListInteractionListener(ticket: FertiliserTicket)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if(it.containsKey(ARG_FERTILISER)) {
                // API 33 and later use the typed getParcelable; older releases fall back to the
                // deprecated untyped form.
                var fertiliserParam: Fertiliser? =
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        it.getParcelable(ARG_FERTILISER, Fertiliser::class.java)
                    else
                        @Suppress("DEPRECATION")
                        it.getParcelable(ARG_FERTILISER)
                // A missing or null parcel leaves fertiliser null, which makes onStart fail.
                if(fertiliserParam != null)
                    fertiliser = fertiliserParam
            }

            if(it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated with the fragment's own inflater and not attached to the container; after
        // onDestroyView it is null again, so a recreated view inflates afresh.
        if (_binding == null)
            _binding = FragmentFertiliserInventoryBinding.inflate(layoutInflater)
        val rootView = binding.root

        // Fills the detail fields right away from the argument copy, before any database data
        // arrives.
        setupFertiliserDetails(rootView)

        // Acts only on a real change: it updates the adapter's type, rebuilds the table from the
        // held lists, then moves the highlight to this switcher.
        binding.ingoingTicketsSwitcher.setOnClickListener {
            if(ticketsType != TicketType.Ingoing) {
                ticketsType = TicketType.Ingoing
                fertiliserTicketsAdapter.setTicketType(TicketType.Ingoing)
                reloadTable()

                binding.ingoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.ingoingTicketsSwitcher.background =
                    ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                binding.outgoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.outgoingTicketsSwitcher.background = null
            }
        }

        binding.outgoingTicketsSwitcher.setOnClickListener {
            if(ticketsType != TicketType.Outgoing) {
                ticketsType = TicketType.Outgoing
                fertiliserTicketsAdapter.setTicketType(TicketType.Outgoing)
                reloadTable()

                binding.outgoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.outgoingTicketsSwitcher.background =
                    ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                binding.ingoingTicketsSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.ingoingTicketsSwitcher.background = null
            }
        }

        // The list is emptied here and stays empty until reloadTable runs.
        fertiliserTicketsRecyclerView = binding.fertiliserTicketsList
        fertiliserTicketsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fertiliserTicketsRecyclerView!!.adapter = fertiliserTicketsAdapter
        fertiliserTicketsAdapter.clearTickets()

        // Sets up the swipe callback for ticket rows.
        initSwipe()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Each listener registered below is also recorded with the base class through
     * appendChildFirebaseObserver or appendValueFirebaseObserver.
     */
    override fun onStart() {
        super.onStart()

        // The fertiliser's url holds its full database URL, so the reference is resolved from it
        // rather than built from a path.
        val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fertiliser!!.url)

        // Each changed child field of the fertiliser node is applied to the local fertiliser, and
        // checkInitialLoadComplete then redraws the table and detail fields. Changes that arrive
        // before the initial load completes are skipped.
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) { }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if(!initialLoad) {
                    fertiliser!!.updateFromSnapshot(dataSnapshot)
                    checkInitialLoadComplete()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) { }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }

            override fun onCancelled(databaseError: DatabaseError) { }

        }
        ref.addChildEventListener(childListener)
        this.appendChildFirebaseObserver(ref, childListener)

        // Fires once with the fertiliser's current data and again on each change; only the first
        // call has an effect on the load flags.
        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                fertiliserInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        ref.addValueEventListener(valueListener)
        this.appendValueFirebaseObserver(ref, valueListener)

        // All ticket types for the subscription live under this one path; the query below narrows
        // them to this fertiliser.
        val ticketsRef = db.child("subscribers/" +
            GeneralHelper.subscription.id + "/fertiliserTickets")

        val ticketsChildListener = object : ChildEventListener {
            // Only Active tickets are kept, and a ticket whose id is already held is skipped.
            // Stocktake tickets are kept in neither list. The table is not redrawn here; that
            // happens when the value listener on the same query calls checkInitialLoadComplete.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val ticket = FertiliserTicket(id, dataSnapshot)
                if(ticket.status == TicketStatus.Active) {
                    if(ticket.type == TicketType.Ingoing) {
                        val alreadyExists = ingoingTickets.any { i -> i.id == ticket.id }
                        if(alreadyExists)
                            return

                        ingoingTickets.add(ticket)
                    }
                    else if(ticket.type == TicketType.Outgoing) {
                        val alreadyExists = outgoingTickets.any { i -> i.id == ticket.id }
                        if(alreadyExists)
                            return

                        outgoingTickets.add(ticket)
                    }
                }
            }

            // A held ticket that is still Active is replaced in place, and one that is no longer
            // Active is removed. A ticket that is not already held is left out, even if it is now
            // Active.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val ticket = FertiliserTicket(id, dataSnapshot)
                when (ticket.type) {
                    TicketType.Ingoing -> {
                        val index = ingoingTickets.indexOfFirst { i -> i.id == ticket.id }
                        if (index > -1 && ticket.status == TicketStatus.Active)
                            ingoingTickets[index] = ticket
                        else if (index > -1)
                            ingoingTickets.removeAt(index)
                    }
                    TicketType.Outgoing -> {
                        val index = outgoingTickets.indexOfFirst { i -> i.id == ticket.id }
                        if (index > -1 && ticket.status == TicketStatus.Active)
                            outgoingTickets[index] = ticket
                        else if (index > -1)
                            outgoingTickets.removeAt(index)
                    }
                    else -> {}
                }
            }

            // Removes the held ticket with the same id from the list that matches its type; an
            // unknown id changes nothing.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                val ticket = FertiliserTicket(id, dataSnapshot)
                when (ticket.type) {
                    TicketType.Ingoing -> {
                        val index = ingoingTickets.indexOfFirst { i -> i.id == ticket.id }
                        if (index > -1)
                            ingoingTickets.removeAt(index)
                    }
                    TicketType.Outgoing -> {
                        val index = outgoingTickets.indexOfFirst { i -> i.id == ticket.id }
                        if (index > -1)
                            outgoingTickets.removeAt(index)
                    }
                    else -> {}
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        // Tickets with no entry under fertilisers/<id> sort as null before 0.0 and are excluded,
        // as are entries with a numeric value below zero.
        val ticketsChildQuery = ticketsRef.orderByChild("fertilisers/${fertiliser!!.id}").startAt(0.0)
        ticketsChildQuery.addChildEventListener(ticketsChildListener)
        this.appendChildFirebaseObserver(ticketsRef, ticketsChildListener)

        // Registered on a query identical to the child query; its first event marks the tickets as
        // loaded.
        val ticketsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        val ticketsValueQuery = ticketsRef.orderByChild("fertilisers/${fertiliser!!.id}").startAt(0.0)
        ticketsValueQuery.addValueEventListener(ticketsValueListener)
        this.appendValueFirebaseObserver(ticketsRef, ticketsValueListener)

        // Charged-out ids decide whether outgoing tickets open read-only.
        setupActivityObservers()
    }

    /**
     * Clears all charged-out state and sets initialLoad back to true, so the table waits again for
     * every source. It then registers one value query per activity type.
     */
    private fun setupActivityObservers() {

        initialLoad = true
        chargedOutIds.clear()
        sprayLogsLoaded = false
        plantingsLoaded = false
        spreadingLoaded = false

        val sprayLogsRef = db.child("subscribers/" +
            GeneralHelper.subscription.id + "/sprayLogs")

        // Local to this registration and kept across the listener's updates; it goes to
        // replaceChargedOutIds together with the shared chargedOutIds list.
        val sprayLogIds = ArrayList<String>()
        val sprayLogsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogsLoaded = true
                replaceChargedOutIds(chargedOutIds, sprayLogIds, dataSnapshot)
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        // equalTo(true) matches only records whose chargedOut child is the boolean true.
        val sprayLogsValueQuery = sprayLogsRef.orderByChild("chargedOut").equalTo(true)
        sprayLogsValueQuery.addValueEventListener(sprayLogsValueListener)
        this.appendValueFirebaseObserver(sprayLogsRef, sprayLogsValueListener)

        val plantingsRef = db.child("subscribers/" +
            GeneralHelper.subscription.id + "/planting")

        val plantingIds = ArrayList<String>()
        val plantingsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                plantingsLoaded = true
                replaceChargedOutIds(chargedOutIds, plantingIds, dataSnapshot)
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        val plantingsValueQuery = plantingsRef.orderByChild("chargedOut").equalTo(true)
        plantingsValueQuery.addValueEventListener(plantingsValueListener)
        this.appendValueFirebaseObserver(plantingsRef, plantingsValueListener)


        // Spreading records come from the fertilising path and drive spreadingLoaded.
        val autoApplicMapsRef = db.child("subscribers/" +
                GeneralHelper.subscription.id + "/fertilising")

        val spreadingIds = ArrayList<String>()
        val autoApplicMapsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                spreadingLoaded = true
                replaceChargedOutIds(chargedOutIds, spreadingIds, dataSnapshot)
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        val autoApplicMapsValueQuery = autoApplicMapsRef.orderByChild("chargedOut").equalTo(true)
        autoApplicMapsValueQuery.addValueEventListener(autoApplicMapsValueListener)
        this.appendValueFirebaseObserver(autoApplicMapsRef, autoApplicMapsValueListener)
    }

    /**
     * Needs all five sources: for example, if tickets and the fertiliser have loaded but plantings
     * have not, nothing is drawn. After the first success, initialLoad stays false and every later
     * call rebuilds the table.
     */
    private fun checkInitialLoadComplete() {
        if (!fertiliserInitialLoad && !ticketsInitialLoad &&
            sprayLogsLoaded && plantingsLoaded && spreadingLoaded) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Copies the list for the current type into the adapter, sorts it, redraws the whole list,
     * then refreshes the detail fields. It reads binding, so it needs a live view.
     */
    fun reloadTable() {

        fertiliserTicketsAdapter.clearTickets()

        if (ticketsType == TicketType.Ingoing) {
            for (ticket in ingoingTickets)
                fertiliserTicketsAdapter.addTicket(ticket)
        }
        else if (ticketsType == TicketType.Outgoing) {
            for (ticket in outgoingTickets)
                fertiliserTicketsAdapter.addTicket(ticket)
        }
        fertiliserTicketsAdapter.sortTickets()
        fertiliserTicketsAdapter.notifyDataSetChanged()

        setupFertiliserDetails(binding.root)
    }

    /**
     * Any exception raised while filling the fields, such as a view missing from detailBody, is
     * caught and ignored, leaving the remaining fields unset.
     */
    private fun setupFertiliserDetails(detailBody: View?) {
        try {
            // Show the fertiliser content as text in a TextView.
            fertiliser?.let {
                var fertiliserName = detailBody!!.findViewById<TextView>(R.id.fertiliser_name_text_view)
                var name = it.name
                // Blank names and empty nutrient lists get placeholder text instead of an empty
                // field.
                if(name.isEmpty()) name = "Unknown fertiliser"
                fertiliserName.text = name
                fertiliserName.setTextColor(Color.DKGRAY)
                fertiliserName.isEnabled = false

                var fertiliserForm = detailBody.findViewById<TextView>(R.id.fertiliser_form_text_view)
                fertiliserForm.text = it.form.string()
                fertiliserForm.setTextColor(Color.DKGRAY)
                fertiliserForm.isEnabled = false

                var fertiliserNutrients = detailBody.findViewById<TextView>(R.id.fertiliser_nutrients_text_view)
                var nutrients = it.nutrientsList()
                if(nutrients.isEmpty()) nutrients = "Not specified"
                fertiliserNutrients.text = nutrients
                fertiliserNutrients.setTextColor(Color.DKGRAY)
                fertiliserNutrients.isEnabled = false

                // The stored inventory is in inventoryUnits; if the display units differ,
                // convertAmount on the stored units turns it into currentInventoryUnits, and those
                // units are shown beside it.
                var inventory = it.inventory
                var units = it.inventoryUnits

                if(units != it.currentInventoryUnits) {
                    inventory = units.convertAmount(inventory, it.currentInventoryUnits)
                    units = it.currentInventoryUnits
                }

                currentInventory = inventory

                var editText = detailBody.findViewById<EditText>(R.id.amount_edit_text)
                editText.setText(GeneralHelper.doubleToString(currentInventory))

                // The amount is editable only when the user has fertiliser inventory enabled and
                // the fragment is not read-only.
                if(GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly) {
                    editText.setTextColor(Color.BLACK)
                    editText.isEnabled = true
                    // Runs on every reloadTable, so the listeners are set again each time with the
                    // latest currentInventory as the baseline.
                    setupEditTextListeners(editText, currentInventory,
                        object : OnEditTextValueChange {
                            override fun onValueChangeListener(value: Double) {
                                val alertDialog =
                                    AlertDialog.Builder(this@FertiliserInventoryDetailFragment.context,
                                        R.style.SwipeCopyDialogTheme)
                                alertDialog.setTitle("Change Fertiliser Amount")
                                alertDialog.setMessage("Are you sure you wish to change the amount of fertiliser available?")

                                // Confirming converts the typed amount from display units back to
                                // the stored units by calling convertAmount on
                                // currentInventoryUnits with prevUnits, the reverse of the display
                                // conversion.
                                alertDialog.setPositiveButton("OK") { dialog, _ ->
                                    var newAmount = value

                                    val fertiliser = fertiliser!!
                                    val prevUnits = fertiliser.inventoryUnits

                                    // Stores the display-unit value before conversion, matching
                                    // what the field shows.
                                    this@FertiliserInventoryDetailFragment.currentInventory = newAmount
                                    if(prevUnits != fertiliser.currentInventoryUnits)
                                        newAmount = fertiliser.currentInventoryUnits.convertAmount(newAmount, prevUnits)

                                    val prevAmount = fertiliser.inventory
                                    // Only the local fertiliser object is changed here; the only
                                    // thing committed is the stocktake ticket.
                                    fertiliser.inventory = newAmount

                                    // Date is seconds since the epoch as a Double. The fertilisers
                                    // entry holds the change and reportedTotals holds the new
                                    // total: stored 100 set to 80 records -20 and 80.
                                    val ticket = FertiliserTicket()
                                    ticket.type = TicketType.Stocktake
                                    ticket.date = Date().time.toDouble() / 1000
                                    ticket.operatorId = GeneralHelper.user.id
                                    ticket.operatorName = GeneralHelper.user.name()

                                    ticket.fertilisers.add(TicketFertiliser(fertiliser.id, newAmount - prevAmount))

                                    ticket.reportedTotals.add(TicketFertiliser(fertiliser.id, fertiliser.inventory))

                                    // push() creates a new child key under the tickets path, and
                                    // its full URL is stored on the ticket before commit.
                                    val ref = db.child("subscribers/" +
                                        GeneralHelper.subscription.id + "/fertiliserTickets").push()
                                    ticket.url = ref.toString()
                                    ticket.commit()

                                    // Redraws the table and the fields from the updated local
                                    // inventory, but only if the initial load has already
                                    // completed.
                                    checkInitialLoadComplete()

                                    dialog.dismiss()
                                }

                                alertDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

                                val dialog = alertDialog.create()
                                dialog.show()
                            }
                        }
                    )
                }
                else {
                    editText.setTextColor(Color.DKGRAY)
                    editText.isEnabled = false
                }

                var fertiliserUnits = detailBody.findViewById<TextView>(R.id.fertiliser_units_text_view)
                fertiliserUnits.text = units.string()
                fertiliserUnits.setTextColor(Color.DKGRAY)
                fertiliserUnits.isEnabled = false
            }
        }
        catch (e: Throwable) {}
    }

    /**
     * A new value is reported either by the keyboard's Done action or by the field losing focus,
     * and only when it differs from currentValue.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: Double,
        listener: OnEditTextValueChange?)
    {

        editText.setOnEditorActionListener { v, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                val editTextView = v as EditText

                if(editTextView.text.isNotEmpty()) {
                    // Text that fails to parse, such as "abc", falls back to currentValue, so no
                    // change is reported.
                    val newValue = editTextView.text.toString().toDoubleOrNull() ?: currentValue
                    if(newValue != currentValue && listener != null)
                        listener.onValueChangeListener(newValue)
                }
            }
            // Returning false leaves the action unconsumed, so the system's default Done handling
            // still runs.
            false
        }

        // Leaving an empty field sets it to "0" and reports 0: clearing 12.5 and moving away asks
        // to change the amount to 0.
        editText.setOnFocusChangeListener { v, hasFocus ->
            val editTextView = v as EditText
            if(!hasFocus) {
                var newValue: Double

                if(editTextView.text.isNotEmpty())
                    newValue = editTextView.text.toString().toDoubleOrNull() ?: currentValue
                else {
                    newValue = 0.0
                    editTextView.setText("0")
                }
                if(newValue != currentValue && listener != null)
                    listener.onValueChangeListener(newValue)
            }
            else if(editTextView.text.toString() == "0")
                editTextView.setText("")
        }
    }

    /**
     * Receives the parsed new amount once it differs from the baseline.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Initialize swipe interaction.
     */
    private fun initSwipe(){
        // Dragging is disabled and rows may swipe left or right. Background and icon are drawn
        // only for users with fertiliser inventory enabled; otherwise super.onChildDraw is not
        // called, so the row does not move.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT){
                override fun onChildDraw(
                    c: Canvas, recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                    actionState: Int, isCurrentlyActive: Boolean
                ) {
                    if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                        && GeneralHelper.user.fertiliserInventoryEnabled()) {

                        val itemView = viewHolder.itemView
                        // The icon is a square one third of the row height. For a 90px row, a left
                        // swipe draws it from right-60 to right-30 and from top+30 to top+60.
                        val height = (itemView.bottom - itemView.top).toFloat()
                        val width = height / 3

                        val p = Paint()
                        if (dX < 0) {
                            //deleting ticket
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            c.drawBitmap(icon, null, iconDest, p)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        } else {
                            //copying ticket
                            if(GeneralHelper.subscriptionCheckedStatus()) {
                                val featureUnlocked = GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryFertilisers, context!!)
                                if(!featureUnlocked)
                                    return
                            }

                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                            val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                            val iconDest = RectF(itemView.left + width, itemView.top + width, itemView.left + 2 * width, itemView.bottom - width)
                            c.drawBitmap(icon, null, iconDest, p)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Rows are never reordered.
                    return false
                }

                // Swiped rows trigger no action here.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }
            }

        ItemTouchHelper(simpleItemTouchCallback)
    }

    /**
     * Outgoing tickets are read-only when their jobId is among the charged-out ids, and always
     * while the initial load is pending. Other ticket types are never read-only.
     */
    private fun linkedTicketActivityChargedOut(ticket: FertiliserTicket): Boolean {
        if(ticket.type == TicketType.Outgoing)
            if (!initialLoad)
                return chargedOutIds.contains(ticket.jobId)
            else
                return true
        else
            return false
    }

    /**
     * Asks for a date range in a dialog and passes the chosen start and end to createPdf.
     */
    fun exportButtonClicked() {
        val dateRangeDialog = DateRangeFragment(object : DateRangeFragment.OnDateRangeChangeListener {
            override fun onDateRangeChange(startDate: Double, endDate: Double) {
                createPdf(startDate, endDate)
            }
        })
        // requireActivity throws if the fragment is not attached to an activity.
        dateRangeDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun createPdf(startDate: Double, endDate: Double) { }
}
