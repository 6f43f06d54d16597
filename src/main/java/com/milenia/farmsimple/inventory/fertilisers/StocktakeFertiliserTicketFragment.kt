/*
 * Shows a stocktake fertiliser ticket in a dialog, or builds a new one, and lets the user edit its
 * operator, notes and fertiliser lines. On start it listens to three Realtime Database locations:
 * the subscriber's fertilisers, the subscriber's users and the ticket's own node. Three flags keep
 * the list empty until each location has sent its first value event. After that, the shared
 * `ticket` and sorted `fertilisers` go into the adapter and the detail views are redrawn. Edits go
 * to the ticket through `update`. OK gives the ticket a new push reference and commits it.
 * `createPdf` renders the ticket and opens it in a PDF viewer.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.app.AlertDialog
import android.app.Dialog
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFertiliserStocktakeBinding
import com.milenia.farmsimple.general.BaseDialogFragment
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

/**
 * Holds one `FertiliserTicket` for its whole life. Every screen change reads it or writes to it,
 * so it must be set in `onCreate` before any view or listener code runs.
 */
class StocktakeFertiliserTicketFragment : BaseDialogFragment() {

    /**
     * Kept so the show listener can fetch the positive button after `create()`, once the button
     * exists.
     */
    private var alertDialog: AlertDialog? = null
    private var _binding: FragmentFertiliserStocktakeBinding? = null
    /**
     * Non-null only from inflation, in `onCreateDialog` or `onCreateView`, until `onDestroyView`.
     * Reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Set only when `onCreateDialog` runs. `onStart` then widens the dialog window.
     */
    private var isDialog = false
    private var ticket: FertiliserTicket? = null
    private var fertilisersRecyclerView: RecyclerView? = null
    /**
     * True only when `onCreate` built a fresh ticket. `setupTicketDetails` uses it to choose
     * between the add row and the no-fertilisers row.
     */
    private var newTicket = false
    private var readOnly = false
    private var shortAnimationDuration = 0
    /**
     * Filled by the fertilisers child listener without duplicate ids. It is handed to the line
     * editor and the adapter, and `createPdf` looks names and units up in it.
     */
    var fertilisers = ArrayList<Fertiliser>()
    var users = ArrayList<FsUser>()
    /**
     * Each of the three flags starts true and is cleared by the first `onDataChange` of its
     * location. Loading counts as finished only when all three are false.
     */
    var fertilisersInitialLoad = true
    var usersInitialLoad = true
    /**
     * Also used as a gate: ticket children added while this is still true are ignored by the
     * ticket child listener.
     */
    var ticketsInitialLoad = true
    var initialLoad = true

    /**
     * Tapping a row opens `TicketFertiliserFragment` for that row index. When the editor finishes,
     * the returned line goes through `appendFertiliser` and the list is rebuilt from the ticket.
     */
    private var fertilisersAdapter = TicketFertiliserRecyclerViewAdapter(object :
        OnFertiliserListInteractionListener {
        override fun onListInteractionListener(index: Int) {
            TicketFertiliserFragment.newInstance(
                ticket!!, index, fertilisers,
                object :
                    TicketFertiliserFragment.OnDoneListener {
                    override fun onDoneListener(ticketFertiliser: TicketFertiliser) {
                        ticket!!.appendFertiliser(ticketFertiliser)
                        resetTicketFertilisers()
                    }
                }
            ).show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    /**
     * Lets the adapter report the position of a tapped row back to this fragment.
     */
    interface OnFertiliserListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Reads the ticket and the read-only flag from the arguments. The ticket is read with the
     * class-typed `getParcelable` from API 33 and the untyped form below that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            if (requireArguments().containsKey(
                    ARG_ITEM_ID
                )
            ) {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> ticket =
                        requireArguments().getParcelable(
                            ARG_ITEM_ID, FertiliserTicket::class.java
                        )
                    else -> ticket = requireArguments().getParcelable(ARG_ITEM_ID)
                }
                // The key is present but holds no ticket, so a new active stocktake ticket is
                // built with the signed-in user as operator, and `newTicket` marks it.
                if (ticket == null) {
                    // Milliseconds become fractional seconds. For example, 1500 ms gives 1.5.
                    val dateTime = Date().time.toDouble() / 1000
                    ticket = FertiliserTicket()
                    ticket!!.type = TicketType.Stocktake
                    ticket!!.date = dateTime
                    ticket!!.status = TicketStatus.Active
                    ticket!!.linkType = FertiliserTicketLinkType.SprayLog
                    ticket!!.operatorId = GeneralHelper.user.id
                    ticket!!.operatorName = GeneralHelper.user.name()
                    newTicket = true
                }
            }
            // When this key is absent, `readOnly` stays false and the ticket is editable.
            if (requireArguments().containsKey(ARG_READ_ONLY)) {
                readOnly = requireArguments().getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Inflates the binding here so `onCreateView`, which runs later, reuses the same views inside
     * the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentFertiliserStocktakeBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Stocktake Ticket")
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // Passing no listener here and setting one in the show listener keeps the OK handling
        // under this code's control. The click handler below runs its steps and then dismisses the
        // dialog itself.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            val buttonSave = (alertDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            buttonSave.setOnClickListener {
                // Clearing focus fires the notes focus listener, which writes any typed notes to
                // the ticket. This must happen before `doneClicked` commits.
                binding.editTextNotes.clearFocus()
                doneClicked()
                (alertDialog as AlertDialog).dismiss()
            }
        }
        isDialog = true
        return alertDialog!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates here only when no dialog was built, for example when the fragment is embedded
        // rather than shown as a dialog.
        if (_binding == null) {
            _binding = FragmentFertiliserStocktakeBinding.inflate(inflater, container, false)
        }

        fertilisersRecyclerView = binding.ticketFertilisersList

        fertilisersRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fertilisersRecyclerView!!.adapter = fertilisersAdapter

        // Empties both adapter lists so a recreated view shows no old rows until
        // `checkInitialLoadComplete` fills them again.
        fertilisersAdapter.clearTicketFertilisers()
        fertilisersAdapter.clearFertilisers()

        initFertiliserSwipe()

        val view = binding.root

        // Fills the date, operator and notes from the ticket as it is now, before any database
        // data arrives.
        setupTicketDetails(view)

        binding.textViewOperator.setOnClickListener { operatorClicked() }

        // The notes listener starts from the ticket's notes at view creation. Later saves move its
        // baseline forward.
        setupEditTextListeners(binding.editTextNotes, "notes", ticket!!.notes)

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Read-only mode only changes the host activity title here. The views are locked in
        // `setupTicketDetails`.
        if (readOnly) {
            requireActivity().title = "Stocktake Ticket History"

        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Attaches three pairs of listeners, a child listener and a value listener for each location.
     * Each setup method clears its list first, so the lists refill from scratch every time this
     * runs.
     */
    override fun onStart() {
        super.onStart()

        if (isDialog) {
            // Widens a dialog to the full screen width, keeping its height at wrap content.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        setupFertilisersObservers()
        setupUserObservers()

        // Points at this ticket's own node, keyed by `ticket.id`.
        val ref = db
            .child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets/${ticket!!.id}")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // While the first load is still running, added children are ignored. Only
                // additions after the first value event update the ticket and redraw its details.
                if (!ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)

                    // The listener can outlive the view, so details are redrawn only while a view
                    // exists.
                    if (view != null) {
                        setupTicketDetails(view!!)
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)
        val ticketValueListener = object : ValueEventListener {

            // Fires on the first load and again on every later change. Each time it runs
            // `checkInitialLoadComplete`, which passes its check once all three flags are cleared.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addValueEventListener(ticketValueListener)
        appendValueFirebaseObserver(ref, ticketValueListener)
    }

    /**
     * Collects the subscriber's fertilisers, one per id. Changes and removals are ignored, so each
     * entry keeps the data it had when first added.
     */
    private fun setupFertilisersObservers() {
        fertilisers.clear()

        val ref = db
            .child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // `index` becomes -1 on the first matching id. For ids [a, b] and key b, it counts
                // 0 then 1, matches, becomes -1 and the child is skipped. For key c, it ends at 2
                // and the fertiliser is appended.
                var index = 0
                for (c in fertilisers) {
                    if (c.id != dataSnapshot.key!!) {
                        index++
                        continue
                    } else {
                        index = -1
                    }
                    break
                }

                if (index == -1) {
                    return
                }

                // Appended in arrival order. Sorting by name happens only in
                // `checkInitialLoadComplete`.
                fertilisers.add(Fertiliser(dataSnapshot.key!!, dataSnapshot))
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)
        val fertilisersValueListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                fertilisersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addValueEventListener(fertilisersValueListener)
        appendValueFirebaseObserver(ref, fertilisersValueListener)
    }

    /**
     * Collects the subscriber's users, one per id, using the same duplicate check as the
     * fertilisers. Later changes and removals are ignored.
     */
    private fun setupUserObservers() {
        users.clear()

        val ref = db
            .child("subscribers/${GeneralHelper.subscription.id}/users")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The user is built before the duplicate check, so a snapshot whose id is already
                // listed is parsed and then dropped.
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                var index = 0
                for (u in users) {
                    if (u.id != user.id) {
                        index++
                        continue
                    } else {
                        index = -1
                    }
                    break
                }

                if (index == -1) {
                    return
                }

                users.add(user)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)
        val usersValueListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addValueEventListener(usersValueListener)
        appendValueFirebaseObserver(ref, usersValueListener)
    }

    /**
     * Returns until the fertilisers, users and ticket have each sent a value event. After that,
     * every later value event on any of the three runs the rest again: it re-sorts, refills the
     * adapter and redraws the details.
     */
    private fun checkInitialLoadComplete() {
        if (!(!fertilisersInitialLoad && !usersInitialLoad && !ticketsInitialLoad))
            return

        initialLoad = false

        if (fertilisers.size > 1) {
            // Sorts by lowercased name, so "urea" and "Urea" count as the same and the order
            // ignores case.
            fertilisers.sortBy { it.name.lowercase() }
        }

        // Sorting still happens without a view. Only the adapter and view updates are skipped.
        if (view == null)
            return

        // The ticket and fertilisers are needed for lines added later. The adapter is only given
        // the ticket's fertilisers when there are some. Those rows are then shown with editing
        // turned off.
        fertilisersAdapter.setFertilisers(fertilisers)
        fertilisersAdapter.setTicket(ticket!!)
        // Lines are ordered by their id strings before the adapter's own `sortTickets` runs.
        if (ticket!!.fertilisers.isNotEmpty()) {
            if (ticket!!.fertilisers.size > 1) {
                ticket!!.fertilisers.sortBy { it.id }
            }

            fertilisersAdapter.setTicketFertilisers(ticket!!.fertilisers)
            fertilisersAdapter.sortTickets()
            fertilisersAdapter.setCanEdit(false)
        }

        fertilisersAdapter.notifyDataSetChanged()

        // Uses `requireView`, which the null check above keeps from throwing.
        setupTicketDetails(requireView())
    }

    /**
     * Called after a line is added or edited and after a swipe delete. It rebinds the ticket's
     * current lines without the sorting done on the first load.
     */
    internal fun resetTicketFertilisers() {
        if (view == null)
            return

        fertilisersAdapter.setTicketFertilisers(ticket!!.fertilisers)
        fertilisersAdapter.notifyDataSetChanged()
    }

    /**
     * Called at view creation, on late ticket children and after each completed load. It
     * recomputes every field from `ticket`, `readOnly`, `newTicket` and the user's inventory
     * setting.
     */
    private fun setupTicketDetails(view: View) {
        if (ticket == null)
            return

        val textViewDate = view.findViewById<TextView>(R.id.textViewDate)
        textViewDate.text = ticket!!.dateTimeString()
        textViewDate.setTextColor(Color.DKGRAY)
        // The date is shown disabled in every case.
        textViewDate.isEnabled = false

        val textViewOperator = view.findViewById<TextView>(R.id.textViewOperator)
        textViewOperator.text = ticket!!.operatorName

        // The operator is a tappable link only when the user has fertiliser inventory enabled and
        // the screen is not read-only.
        if (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly) {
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

        // New tickets show the add row and hide the no-fertilisers notice. Existing tickets hide
        // the add row and show the notice only when `reportedTotals` is empty.
        if (newTicket) {
            view.findViewById<LinearLayout>(R.id.add_fertiliser_view).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.no_fertilisers_view).visibility = View.GONE

            val textViewAddFertiliser = view.findViewById<TextView>(R.id.addFertiliser)

            // Adding lines needs the same permission as changing the operator. Without it the add
            // link is blanked and removed from the layout.
            if (GeneralHelper.user.fertiliserInventoryEnabled() && !readOnly) {
                textViewAddFertiliser.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                textViewAddFertiliser.text = getString(R.string.add)
                textViewAddFertiliser.isEnabled = true
                textViewAddFertiliser.visibility = View.VISIBLE
                // Index -1 asks the editor for a new line rather than an existing row.
                textViewAddFertiliser.setOnClickListener {
                    TicketFertiliserFragment.newInstance(
                        ticket!!, -1, fertilisers,
                        object :
                            TicketFertiliserFragment.OnDoneListener {
                            override fun onDoneListener(ticketFertiliser: TicketFertiliser) {
                                ticket!!.appendFertiliser(ticketFertiliser)
                                resetTicketFertilisers()
                            }
                        }
                    ).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                textViewAddFertiliser.setTextColor(Color.DKGRAY)
                textViewAddFertiliser.text = ""
                textViewAddFertiliser.isEnabled = false
                textViewAddFertiliser.visibility = View.GONE
            }
        } else {
            view.findViewById<LinearLayout>(R.id.add_fertiliser_view).visibility = View.GONE

            if (ticket!!.reportedTotals.size > 0) {
                view.findViewById<LinearLayout>(R.id.no_fertilisers_view).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.no_fertilisers_view).visibility = View.VISIBLE
            }
        }

        val editTextNotes = view.findViewById<EditText>(R.id.editTextNotes)
        // Empty notes show "none" and are locked when editing is not allowed. Otherwise a grey
        // placeholder is shown.
        if (ticket!!.notes.isEmpty()) {
            if (readOnly || !GeneralHelper.user.fertiliserInventoryEnabled()) {
                editTextNotes.setText(getString(R.string.none))
                editTextNotes.setTextColor(Color.DKGRAY)
                editTextNotes.isEnabled = false
            } else {
                // While the field has focus the placeholder is not written, so a redraw does not
                // replace what the user is typing.
                if (!editTextNotes.hasFocus()) {
                    editTextNotes.setText(getString(R.string.notes_empty_message))
                    editTextNotes.setTextColor(Color.argb(0xff, 0x80, 0x80, 0x80))
                }
            }
        } else {
            // Non-empty notes always overwrite the field with the ticket's value, including text
            // the user is in the middle of typing.
            editTextNotes.setText(ticket!!.notes)

            if (readOnly || !GeneralHelper.user.fertiliserInventoryEnabled()) {
                editTextNotes.setTextColor(Color.DKGRAY)
                editTextNotes.isEnabled = false
            } else {
                editTextNotes.isEnabled = true
            }
        }
    }

    /**
     * Opens a user picker preselected with the current operator. The chosen user's id and name are
     * set on the ticket, sent as a two-key map through `ticket.update`, and shown in the operator
     * field.
     */
    private fun operatorClicked() {
        val userDialogFragment = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()

                val updates = hashMapOf<String, Any>(
                    "operatorId" to user.id,
                    "operatorName" to user.name()
                )
                ticket!!.update(updates)

                binding.textViewOperator.text = ticket!!.operatorName
            }
        })
        userDialogFragment.dialogTitle = "Operator"
        userDialogFragment.userId = ticket!!.operatorId
        userDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }


    /**
     * Allows only left swipes and no drag reordering. A left swipe asks for confirmation before
     * removing the swiped line.
     */
    private fun initFertiliserSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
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
                // Rebinds every row straight away so the swiped row is drawn back in place. If the
                // user cancels, the row is still there.
                fertilisersAdapter.notifyDataSetChanged()

                // `mItem` can be null. A null item or a swipe that is not to the left opens no
                // dialog.
                val item = (viewHolder as TicketFertiliserRecyclerViewAdapter.ViewHolder).mItem

                if (item != null && direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(
                        context, R.style.SwipeDialogTheme
                    )
                    builder.setTitle("Remove Fertiliser")
                    builder.setMessage("Are you sure you wish to remove this fertiliser from the ticket?\n\nThis action cannot be undone")
                    builder.setNegativeButton(
                        "Cancel"
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.setPositiveButton(
                        "Delete"
                    ) { dialog, _ ->
                        ticket!!.removeFertiliser(item)

                        // The database child is removed only when the ticket has a `url`, which
                        // `doneClicked` sets. Otherwise the line is removed only from the
                        // in-memory ticket.
                        if (ticket!!.url.isNotEmpty()) {
                            db
                                .child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets/${ticket!!.id}/fertilisers/${item.id}")
                                .removeValue()
                        }

                        resetTicketFertilisers()

                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                // Draws only during a swipe, and only for leftward offsets. `super.onChildDraw`,
                // which moves the row, is reached only in that case.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = (itemView.bottom - itemView.top).toFloat()
                    // The icon is a square one third of the row height, inset by that same size.
                    // For a 90 px row, `width` is 30, and the icon spans right-60 to right-30
                    // across and top+30 to bottom-30 down.
                    val width = height / 3
                    val paint = Paint()

                    if (dX < 0f) {
                        paint.color = ResourcesCompat.getColor(
                            resources,
                            R.color.swipe_delete,
                            null
                        )

                        // The red area grows from the right edge as far as the row has been
                        // dragged. With dX = -120 it covers the last 120 px.
                        val background = RectF(
                            itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, paint)

                        val deleteIcon = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_delete
                        )
                        val iconLeft = itemView.right.toFloat() - 2f * width
                        val itemTop = itemView.top.toFloat()
                        val iconRight = itemView.right.toFloat() - width
                        val itemBottom = itemView.bottom.toFloat()
                        val deleteIconDest = RectF(
                            iconLeft,
                            itemTop + width,
                            iconRight,
                            itemBottom - width
                        )

                        c.drawBitmap(deleteIcon, null, deleteIconDest, paint)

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
     * `savedValue` is captured in both listeners and shared between them. DONE compares the text
     * with this saved value, while losing focus compares it with `ticket.notes`.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    // Compares against the value this listener last saved, starting from the one
                    // captured when it was set up, not the ticket's current notes. Empty text
                    // returns false, which leaves the DONE action to the default IME handling.
                    if (v.text.toString() != savedValue) {
                        ticket!!.update(hashMapOf(key to v.text.toString()))
                        savedValue = v.text.toString()
                    }

                    return@setOnEditorActionListener true
                } else {
                    return@setOnEditorActionListener false
                }
            }

            // Any other editor action is not consumed and is left to the default handling.
            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            if (!hasFocus) {
                if (key == "notes") {
                    // Leaving the field writes the text when it differs from the ticket's notes.
                    // When it matches and is empty, the grey placeholder is put back.
                    if (editText.text.toString() != ticket!!.notes) {
                        ticket!!.update(hashMapOf(key to editText.text.toString()))
                        savedValue = editText.text.toString()
                    } else if (editText.text.isEmpty()) {
                        editText.setText(getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(0xff, 0x80, 0x80, 0x80))
                    }
                }
            } else {
                if (key == "notes") {
                    // On focus, an empty ticket note means the field shows only the placeholder,
                    // so the placeholder is cleared and the text colour set to black for typing.
                    if (ticket!!.notes.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Each call makes a new push key under `fertiliserTickets` and replaces the ticket's `url`
     * with that reference's URL string before `commit` runs.
     */
    private fun doneClicked() {
        val fertilisersRef =
            db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push()
        ticket!!.url = fertilisersRef.toString()

        ticket!!.commit()
    }

    /**
     * Does nothing without a ticket. It draws three kinds of table: exporter details, ticket
     * details, and one table for each entry in `reportedTotals`. Then the notes are added, the
     * page is written to the cache and a viewer is opened.
     */
    fun createPdf() {
        if (ticket != null) {
            val pdfHelper = PdfHelper()
            val createDate = Date()

            pdfHelper.subscriberName = GeneralHelper.general.name

            // A positive `number` puts the built identifier in the header. Otherwise a generic
            // title is used.
            if (ticket!!.number > 0) {
                pdfHelper.pageHeader = "Stocktake Ticket ${ticket!!.buildIdentifier()}"
            } else {
                pdfHelper.pageHeader = "Stocktake Fertiliser Ticket"
            }
            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)

            pdfHelper.setFontSize(14)
            var tableRows = arrayListOf<ArrayList<String>>()
            tableRows.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            tableRows.add(arrayListOf("User", GeneralHelper.user.name()))
            tableRows.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(createDate)} at ${
                DateFormat.getTimeInstance(
                    DateFormat.SHORT
                ).format(createDate)
            }"))

            // The column widths add up to 530 in every table, 100 + 430 here and 190 + 340 for the
            // details, so the tables share one total width.
            pdfHelper.drawTable(
                "Exported by",
                tableRows.size,
                2,
                20f,
                arrayListOf(100f, 430f),
                1f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK), false, tableRows
            )
            pdfHelper.addLineSpacing(20)

            tableRows.clear()
            tableRows.add(arrayListOf("ID", ticket!!.buildIdentifier()))
            tableRows.add(arrayListOf("Date/Time", ticket!!.dateString()))
            tableRows.add(arrayListOf("Operator", ticket!!.operatorName))

            pdfHelper.drawTable(
                "Stocktake Ticket Details",
                tableRows.size,
                2,
                20f,
                arrayListOf(190f, 340f),
                1f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK), false, tableRows
            )
            pdfHelper.addLineSpacing(20)

            tableRows.clear()

            // Each reported total gets its own table, titled with the fertiliser's name. Without
            // any totals, a single "None" entry is written under Fertilisers.
            if (ticket!!.reportedTotals.size > 0) {
                for (fertiliser in ticket!!.reportedTotals) {
                    tableRows.clear()

                    // These defaults and litres are used when the entry has no id or no loaded
                    // fertiliser has that id.
                    var name = "Unknown"
                    var form = "Not specified"
                    var nutrients = "None"

                    var reportedAmount = fertiliser.amount
                    var amountUnit = TankUnits.Litres

                    if (fertiliser.id.isNotEmpty()) {
                        val index = fertilisers.indexOfFirst { it.id == fertiliser.id }
                        if (index != -1) {
                            val fertilisersTruck = fertilisers[index]
                            name = fertilisersTruck.name
                            form = fertilisersTruck.form.string()
                            nutrients = fertilisersTruck.nutrientsList()

                            val unitType = fertilisersTruck.inventoryUnits
                            amountUnit = fertilisersTruck.currentInventoryUnits

                            // When `inventoryUnits` differs from `currentInventoryUnits`, the
                            // amount goes through `inventoryUnits.convertAmount` with
                            // `currentInventoryUnits` as the second argument. The unit label
                            // always comes from `currentInventoryUnits`.
                            if (unitType != amountUnit) {
                                reportedAmount = unitType.convertAmount(reportedAmount, amountUnit)
                            }
                        }
                    }

                    tableRows.add(arrayListOf("Form", form))
                    tableRows.add(arrayListOf("Nutrients", nutrients))
                    tableRows.add(arrayListOf("Reported Amount", "${GeneralHelper.doubleToString(reportedAmount)} ${amountUnit.short()}"))

                    pdfHelper.drawTable(
                        name,
                        tableRows.size,
                        2,
                        20f,
                        arrayListOf(100f, 430f),
                        1f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK), false, tableRows
                    )
                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.setFontSize(14)
                pdfHelper.addStandardTextWithHeader("Fertilisers", "None", 20)
            }

            pdfHelper.setFontSize(14)
            if (ticket!!.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
            }

            pdfHelper.setFontSize(20)

            // The file name is fixed, so each export replaces the last one in the cache directory.
            val file = File(requireActivity().cacheDir, "Stocktake_Fertiliser_Ticket.pdf")
            pdfHelper.finishPage()
            pdfHelper.writeToFile(file)

            // FileProvider needs a provider declared with the authority `<package>.fileprovider`
            // for this file location, or `getUriForFile` throws.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName.toString() + ".fileprovider", file
            )

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // The viewer gets read access to the content URI only. `NO_HISTORY` keeps it out of
            // the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    companion object {

        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Both arguments are always set. A non-null ticket means `onCreate` uses it instead of
         * building a new one.
         */
        fun newInstance(ticket: FertiliserTicket, readOnly: Boolean): StocktakeFertiliserTicketFragment {
            val fragment = StocktakeFertiliserTicketFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
