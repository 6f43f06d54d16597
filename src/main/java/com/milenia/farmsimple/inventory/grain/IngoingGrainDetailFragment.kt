/*
 * Shows and edits one ingoing grain ticket, either as an OK/Cancel dialog that creates a new
 * ticket or as an embedded view over an existing one, and can export the ticket as a PDF. onStart
 * subscribes to the subscriber's farms (with each farm's paddocks and silos), to the users and,
 * once the ticket has an id, to the ticket's own node; checkInitialLoadComplete waits for all of
 * these before redrawing. setupTicketDetails is the single redraw routine: it fills every field
 * and enables or greys it from grainInventoryEnabled and readOnly, and most pickers write through
 * ticket.update and then call it again. A dialog ticket is saved by doneClicked from OK, while an
 * embedded ticket has its trait values copied onto it and is committed in onStop.
 */
package com.milenia.farmsimple.inventory.grain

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
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.SelectCultivarDialogFragment
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietiesFragment
import com.milenia.farmsimple.databinding.FragmentGrainIngoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChangeLogsDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.CultivarTrait
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date

class IngoingGrainDetailFragment : BaseDialogFragment() {

    /**
     * Backing field for binding. It is set in onCreateDialog or onCreateView and cleared in
     * onDismiss and onDestroyView, so binding throws whenever it is read while this is null.
     */
    private var _binding: FragmentGrainIngoingBinding? = null
    private val binding get() = _binding!!

    /**
     * The three lists are taken from the binding in onCreateView. The farm and silo lists are also
     * where the swipe-to-remove helpers are attached.
     */
    private var farmsRecyclerView: RecyclerView? = null
    private var silosRecyclerView: RecyclerView? = null
    private var traitsRecyclerView: RecyclerView? = null
    /**
     * The dialog built in onCreateDialog. The show listener reaches its OK button through this
     * field so the validation there can keep the dialog open.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Controls whether the tare and gross weight inputs are visible. onCreateView derives it from
     * a recorded tare weight, the switch then toggles it locally, and setupTicketDetails reads it
     * on every redraw, so a toggle survives redraws but is never stored on the ticket.
     */
    private var weighbridgeEnabled = false
    private var shortAnimationDuration: Int = 0
    /**
     * True only after onCreateDialog has run, that is when the fragment is shown as the new-ticket
     * dialog. It decides whether onStart widens the window and whether onStop commits the ticket.
     */
    private var isDialog = false
    /**
     * Read from ARG_READ_ONLY. When true, every control is greyed, swipe removal is not installed
     * and the host activity is retitled.
     */
    private var readOnly = false

    /**
     * Set from the arguments in onCreate and then edited in place by every picker and listener.
     * Nearly every method dereferences it with !!, so the fragment needs a ticket argument, which
     * newInstance provides.
     */
    var ticket: Ticket? = null
    /**
     * Index in ticket.ticketSilos of the silo row last tapped, or -1 when no row matched. It is
     * public, so code outside this class can read it.
     */
    var selectedSiloIndex = -1

    /**
     * Filled by the farm child listener and, unlike users, never cleared when onStart runs again.
     * The id check in setupFarmObservers stops a farm from being added a second time.
     */
    var farms = arrayListOf<Farm>()
    /**
     * Cleared and refilled on every onStart by setupUserObservers.
     */
    var users = arrayListOf<FsUser>()
    /**
     * Each farm's paddock and silo load listeners. They are added once per farm and farms is kept
     * across restarts, so they are removed when the fragment is destroyed, not when it stops.
     */
    private val farmLoadListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Each flag is cleared by the matching value listener, ticketsInitialLoad at once in onStart
     * for a new ticket that has no id yet. initialLoad goes false once all three
     * have loaded and every farm has reported its paddocks and silos.
     */
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var ticketsInitialLoad = true
    var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are read once. A missing or unreadable ticket leaves ticket null, and the
        // !! dereferences later in the lifecycle then throw.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                var tempTicket: Ticket? = null
                // From API 33 the typed getParcelable overload is used, and older versions fall
                // back to the untyped call. Both read the same key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    tempTicket = it.getParcelable(ARG_ITEM_ID, Ticket::class.java)

                }else{
                    tempTicket = it.getParcelable(ARG_ITEM_ID)
                }
                if (tempTicket != null) {
                    ticket = tempTicket
                }
            }

            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Used for the dialog presentation. The binding is inflated here, and onCreateView reuses it
     * because it then finds _binding already set, so one set of views serves both as the dialog
     * body and as the fragment view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        _binding = FragmentGrainIngoingBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Ingoing Ticket")
        builder.setNegativeButton("CANCEL") { dialog, whichButton ->
            dialog.dismiss()
        }
        // We're overriding this further down, but need the button created
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()

        // A builder button dismisses the dialog on any tap, so the OK click listener is replaced
        // once the dialog is showing. A failed check then shows an error alert and leaves the form
        // open.
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

                val amountEditable = binding.amountEditText.text
                // The checks run in order (cultivar, amount text, parsed amount, then paddocks),
                // and only the first failure is reported.
                if (ticket!!.cultivarId.isEmpty()) {
                    GeneralHelper.Factory.displayErrorAlert(context, "A cultivar was not specified")
                } else if (amountEditable.isEmpty() || amountEditable.toString() == ".") {
                    GeneralHelper.Factory.displayErrorAlert(context, "An amount was not specified")
                } else {
                    val amount = amountEditable.toString().toDouble()
                    if (amount == 0.0) {
                        GeneralHelper.Factory.displayErrorAlert(
                            context,
                            "An amount was not specified"
                        )
                    } else if (ticket!!.ticketFarms.size == 0) {
                        val alert = AlertDialog.Builder(context)
                        alert.setTitle("Missing Paddocks")
                        alert.setMessage("No paddocks specified. Do you wish to continue?")
                        alert.setNegativeButton("Cancel") { _, _ -> }
                        alert.setPositiveButton("Continue") { _, _ ->
                            ticket!!.amount = amount
                            doneClicked()
                            alertDialog!!.dismiss()
                        }
                        alert.create().show()
                    } else {
                        // The parsed amount is put on the ticket before doneClicked, so the
                        // committed ticket carries the value shown in the field even if that
                        // field's Done or focus-loss handler has not run.
                        ticket!!.amount = amount
                        doneClicked()
                        alertDialog!!.dismiss()
                    }
                }
            }
        }

        // Marks dialog mode for onStart and onStop. It is set only here, so an embedded fragment
        // keeps it false.
        isDialog = true

        return alertDialog!!
    }

    /**
     * The binding is dropped when the dialog closes. Any later access through binding throws until
     * a new view is made.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // In dialog mode onCreateDialog has already inflated the binding, so it is reused.
        // Otherwise the layout is inflated here against the container without attaching it.
        if (_binding == null) {
            _binding = FragmentGrainIngoingBinding.inflate(inflater, container, false)
        }

        farmsRecyclerView = binding.grainIngoingFarmList
        farmsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        farmsRecyclerView!!.adapter = farmsAdapter
        // The adapters are fields that outlive the view, so whatever a previous view left in them
        // is cleared before the new list is attached.
        farmsAdapter.clearTicketFarms()
        farmsAdapter.clearFarms()

        silosRecyclerView = binding.grainIngoingSilosList
        silosRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        silosRecyclerView!!.adapter = silosAdapter
        silosAdapter.clearTicketSilos()
        silosAdapter.clearFarms()

        traitsRecyclerView = binding.activityTraitsList
        traitsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        traitsRecyclerView!!.adapter = traitsAdapter
        traitsAdapter.clearAvailableTraits()

        // The weighbridge inputs start open only when a tare weight above zero is recorded.
        // Example: tareWeight 0.0 starts them closed, and 12.4 starts them open.
        weighbridgeEnabled = ticket!!.tareWeight > 0.0

        val rootView = binding.root
        // The first draw uses whatever farms and cultivars are loaded so far.
        // checkInitialLoadComplete redraws once every listener has reported.
        setupTicketDetails(rootView)

        binding.growerRegistrationNameTextView.setOnClickListener { growerRegClicked() }
        binding.growerRegistrationNumberTextView.setOnClickListener { growerRegClicked() }
        binding.textViewDate.setOnClickListener { dateClicked() }
        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.cropYearDisplayTextView.setOnClickListener { cropYearClicked() }
        binding.siloAmountsTypeTextView.setOnClickListener { siloAmountsTypeClicked() }
        binding.textViewCultivarVarieties.setOnClickListener { cultivarVarietiesClicked() }
        binding.textViewAmountDetails.setOnClickListener { amountDetailsClicked() }

        // These text fields save by key through the string overload of setupEditTextListeners. The
        // key names the ticket field that ticket.update writes and selects the branch in that
        // method's focus handler, so a new key also needs a branch there.
        setupEditTextListeners(binding.companyEditText, "transportCo", ticket!!.transportCo)
        setupEditTextListeners(binding.truckDriverEditText, "driverName", ticket!!.driverName)
        setupEditTextListeners(binding.truckRegoEditText, "rego", ticket!!.rego)
        setupEditTextListeners(
            binding.externalDocketNoEditText,
            "externalDocketNo",
            ticket!!.externalDocketNo
        )
        setupEditTextListeners(binding.editTextNotes, "notes", ticket!!.notes)
        binding.companyEditText.clearFocus()

        binding.textViewSilo.setOnClickListener { siloClicked() }
        // The cultivar picker is wired only for a ticket that has no cultivar when the view is
        // made. setupTicketDetails also greys and disables the field once a cultivar or product
        // name is shown.
        if (ticket!!.cultivarId.isEmpty()) {
            binding.textViewCultivar.setOnClickListener { cultivarClicked() }

            // With no cultivar set yet, open the cultivar picker straight away
            Handler().postDelayed({ cultivarClicked() }, 300)
        }
        // The change log link is decided once, at view creation, from the entries present then.
        // setupTicketDetails does not revisit it.
        if (ticket!!.changeLogs.size > 0) {
            binding.changeLogsTextView.visibility = View.VISIBLE
            binding.changeLogsTextView.setOnClickListener { changeLogsClicked() }
        } else {
            binding.changeLogsTextView.visibility = View.GONE
        }

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Swipe removal is installed only for editable views of users with grain inventory
        // enabled. A read-only view instead retitles the host activity.
        if (!readOnly) {
            if (GeneralHelper.Factory.user.grainInventoryEnabled()) {
                initPaddockSwipe()
                initSiloSwipe()
            }
        } else {
            requireActivity().title = "Ingoing Ticket History"
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The farm load listeners live as long as farms does, which is the fragment's lifetime, so
     * they are released here rather than in onStop.
     */
    override fun onDestroy() {
        super.onDestroy()
        for ((ref, listener) in farmLoadListeners) ref.removeEventListener(listener)
    }

    override fun onStart() {
        super.onStart()

        // In dialog mode the window is set to full width and content height on each start.
        if (isDialog) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Only the adapter's farm list is emptied before observing again. farms itself keeps its
        // entries, and the child listener re-adds only ids it does not already hold.
        farmsAdapter.clearFarms()
        setupFarmObservers()
        // The observers are attached on every start. Their order does not matter, because each
        // load flag is cleared on its own and checkInitialLoadComplete tests all of them.
        setupUserObservers()

        // A new ticket shown as a dialog has no id until OK saves it, and an empty id would observe
        // the whole tickets collection, so there is no ticket of its own to observe yet.
        if (ticket!!.id.isEmpty()) {
            ticketsInitialLoad = false
            checkInitialLoadComplete()
            return
        }

        // Observe changes to this ticket
        val ref = db
            .child("subscribers/" + GeneralHelper.Factory.subscription.id + "/tickets/" + ticket!!.id)
        // Child events here are the ticket's own fields. Added and removed events are ignored
        // until the value listener below reports the first load, so the first burst of one added
        // event per existing field does not rewrite the ticket passed in the arguments. Changed
        // events are applied at once. Each handled event merges into ticket and redraws when a
        // view exists.
        val ticketsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketsInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupTicketDetails(view!!)
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                ticket!!.updateFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupTicketDetails(view!!)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!ticketsInitialLoad) {
                    ticket!!.removeFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupTicketDetails(view!!)
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addChildEventListener(ticketsChildListener)
        appendChildFirebaseObserver(ref, ticketsChildListener)

        // Firebase raises a location's value event after its child events for the same data, so
        // clearing ticketsInitialLoad here lets later added and removed fields through while the
        // first ones are skipped.
        appendValueFirebaseObserver(ref, ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {}
        }))
    }

    override fun onStop() {
        // A new ticket shown as a dialog is saved from the OK button instead
        if (!isDialog) {
            if (ticket != null) {
                // Trait edits exist only in traitsAdapter until processTraitValues copies them
                // onto the ticket, so it must run before commit. This runs on every stop of an
                // embedded fragment.
                processTraitValues()
                ticket!!.commit()
            }
        }
        super.onStop()
    }

    /**
     * Internal, so code elsewhere in the module can call it as well as this class. It completes
     * only when all three collection flags are clear and no farm still has paddocks or silos
     * pending. Example: farms, users and ticket are loaded but one farm still has silosInitialLoad
     * true, so initialLoad stays true until a later call finds that farm loaded. With no farms the
     * loop is empty and the three flags decide alone. After completion every further call redraws
     * again.
     */
    internal fun checkInitialLoadComplete() {
        if (!farmsInitialLoad && !usersInitialLoad && !ticketsInitialLoad) {
            var farmInitialLoadComplete = true
            for (farm in farms) {
                if (farm.paddocksInitialLoad || farm.silosInitialLoad) {
                    farmInitialLoadComplete = false
                    break
                }
            }
            if (farmInitialLoadComplete) {
                initialLoad = false
                // view is null before onCreateView and after onDestroyView. The redraw is skipped
                // then, and the next onCreateView draws from the current data.
                if (view != null) {
                    setupTicketDetails(requireView())
                }
            }
        }
    }

    private fun setupFarmObservers() {

        // Each newly seen farm is appended to farms and gets two listener pairs on its own URL:
        // child listeners on its paddocks and silos ordered by name, and value listeners kept in
        // farmLoadListeners. Both the farm reference and each farm's checks use the subscriber id
        // from GeneralHelper.
        val ref = db.child("subscribers/" + GeneralHelper.Factory.subscription.id + "/farms")
        val farmsChildListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val newFarm = Farm(dataSnapshot.key!!, dataSnapshot)
                var addFarm = true
                // duplicateIndex becomes -1 only on a match, so the condition below is true
                // exactly when no farm with this id is held yet. Example: with farms [A, B], an
                // added B gives addFarm false and -1 and nothing is added, while an added C gives
                // addFarm true.
                var duplicateIndex = 0
                for (farm in farms) {
                    if (farm.id == newFarm.id) {
                        addFarm = false
                        duplicateIndex = -1
                        break
                    }
                    duplicateIndex++
                }
                if (addFarm || duplicateIndex != -1) {
                    farms.add(newFarm)

                    // The paddock and silo references are built from the farm's stored URL, not
                    // from this subscriber path.
                    val paddockRef = FirebaseDatabase.getInstance().getReferenceFromUrl(newFarm.url)
                        .child("paddocks")
                    val paddocksChildListener: ChildEventListener = FarmPaddockChildListener(newFarm)
                    val paddocksQuery = paddockRef.orderByChild("name")
                    paddocksQuery.addChildEventListener(paddocksChildListener)
                    appendChildFirebaseObserver(paddockRef, paddocksChildListener)

                    // The value listener sits on the unordered reference, and its pair is saved so
                    // onDestroy can remove it.
                    farmLoadListeners.add(paddockRef to paddockRef.addValueEventListener(PaddocksLoadListener(newFarm, this@IngoingGrainDetailFragment)))

                    val silosRef =
                        FirebaseDatabase.getInstance().getReferenceFromUrl(newFarm.url)
                            .child("silos")
                    val silosChildListener: ChildEventListener = FarmSiloChildListener(newFarm)
                    val silosQuery = silosRef.orderByChild("name")
                    silosQuery.addChildEventListener(silosChildListener)
                    appendChildFirebaseObserver(silosRef, silosChildListener)

                    farmLoadListeners.add(silosRef to silosRef.addValueEventListener(SilosLoadListener(newFarm, this@IngoingGrainDetailFragment)))
                }
            }

            // Only additions are handled. Changed, removed or moved farms leave farms as it is.
            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
            override fun onCancelled(p0: DatabaseError) {}
        }
        // The child listener uses the name-ordered query, so the farms present at first arrive,
        // and are appended to farms, in name order. The value listener sits on the plain reference
        // and only signals that the first load has finished.
        val query = ref.orderByChild("name")
        query.addChildEventListener(farmsChildListener)
        appendChildFirebaseObserver(ref, farmsChildListener)

        appendValueFirebaseObserver(ref, ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {}
        }))
    }

    private fun setupUserObservers() {

        // users is rebuilt on every start. The same id check as for farms guards against a child
        // being reported twice.
        users.clear()
        val ref = db.child("subscribers/" + GeneralHelper.Factory.subscription.id + "/users")
        val silosChildListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val newUser = FsUser(dataSnapshot.key!!, dataSnapshot)
                var addUser = true
                var duplicateIndex = 0
                for (fsUser in users) {
                    if (fsUser.id == newUser.id) {
                        addUser = false
                        duplicateIndex = -1
                        break
                    }
                    duplicateIndex++
                }
                if (addUser || duplicateIndex != -1) {
                    users.add(newUser)
                }
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
            override fun onCancelled(p0: DatabaseError) {}
        }
        ref.addChildEventListener(silosChildListener)
        appendChildFirebaseObserver(ref, silosChildListener)

        appendValueFirebaseObserver(ref, ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {}
        }))
    }

    private fun setupTicketDetails(rootView: View) {

        // Redraws the whole form from ticket and the loaded farms and cultivars. It runs on view
        // creation, after the initial load, after live ticket changes and after several picker
        // results, so it must stay repeatable. Each call attaches the click and text listeners
        // again, replacing the previous ones.
        if (ticket != null) {

            // enabled combines the user's grain inventory permission with readOnly. Editable
            // controls get the link colour, and disabled ones get dark grey with clicks turned
            // off.
            val enabled = GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly

            val growerRegNameTextView =
                rootView.findViewById<TextView>(R.id.grower_registration_name_text_view)
            val growerRegNoTextView =
                rootView.findViewById<TextView>(R.id.grower_registration_number_text_view)
            // A grower registration is shown only when the ticket holds its id. Otherwise the name
            // line reads not set when editable or none when not, and the number line is hidden.
            if (ticket!!.growerRegoId.isNotEmpty()) {
                growerRegNameTextView.text = ticket!!.growerRegoName
                growerRegNoTextView.text = ticket!!.growerRegoNumber
                growerRegNoTextView.visibility = View.VISIBLE
            } else {
                if (enabled) {
                    growerRegNameTextView.text = getString(R.string.not_set)
                } else {
                    growerRegNameTextView.text = getString(R.string.none)
                }
                growerRegNoTextView.visibility = View.GONE
            }
            if (enabled) {
                growerRegNameTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                growerRegNameTextView.isEnabled = true
                growerRegNoTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                growerRegNoTextView.isEnabled = true
            } else {
                growerRegNameTextView.setTextColor(Color.DKGRAY)
                growerRegNameTextView.isEnabled = false
                growerRegNoTextView.setTextColor(Color.DKGRAY)
                growerRegNoTextView.isEnabled = false
            }

            val silosContainerSilo = rootView.findViewById<TextView>(R.id.textViewSilo)
            var canChangeSilo = true
            // A multiple-silo ticket lists its silos further down instead. Its silo link stays
            // editable only while the ticket has no archived silos.
            if (ticket!!.subType == TicketSubType.MultipleSilos) {
                silosContainerSilo.text = "Multiple Silos"
                canChangeSilo = ticket!!.archivedSilos.isEmpty()
            } else {
                if (ticket!!.siloId.isEmpty()) {
                    if (enabled) {
                        silosContainerSilo.text = getString(R.string.select)
                    } else {
                        silosContainerSilo.text = getString(R.string.none)
                    }
                } else {
                    // The silo is searched for across all loaded farms. Before they load it reads
                    // unknown, and the redraw from checkInitialLoadComplete then fills in the
                    // name.
                    val silo: Silo? = GeneralHelper.Factory.getSiloIdSilo(
                        ticket!!.siloId,
                        farms
                    )
                    if (silo != null) {
                        silosContainerSilo.text = silo.name
                    } else {
                        silosContainerSilo.text = getString(R.string.unknown)
                    }
                }
            }

            if (enabled && canChangeSilo) {
                silosContainerSilo.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                silosContainerSilo.isEnabled = true
            } else {
                silosContainerSilo.setTextColor(Color.DKGRAY)
                silosContainerSilo.isEnabled = false
            }

            // The identifier row appears only once the ticket has a number above zero, and it is
            // always greyed and disabled.
            val ticketIdView = rootView.findViewById<LinearLayout>(R.id.grain_ingoing_ticket_id_view)
            if (ticket!!.number > 0) {
                ticketIdView.visibility = View.VISIBLE

                val ticketIdentifier = rootView.findViewById<TextView>(R.id.textViewTicketId)
                ticketIdentifier.text = ticket!!.buildIdentifier()
                ticketIdentifier.setTextColor(Color.DKGRAY)
                ticketIdentifier.isEnabled = false
            } else {
                ticketIdView.visibility = View.GONE
            }

            val ticketDate = rootView.findViewById<TextView>(R.id.textViewDate)
            ticketDate.text = ticket!!.dateString()
            if (enabled) {
                ticketDate.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                ticketDate.isEnabled = true
            } else {
                ticketDate.setTextColor(Color.DKGRAY)
                ticketDate.isEnabled = false
            }

            // Operators read select or none when there are none, depending on enabled, and the
            // operator names otherwise.
            val ticketOperators = rootView.findViewById<TextView>(R.id.textViewOperators)
            if (enabled) {
                if (ticket!!.operators.size == 0) {
                    ticketOperators.text = getString(R.string.select)
                } else {
                    ticketOperators.text = ticket!!.getOperatorNames()
                }

                ticketOperators.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                ticketOperators.isEnabled = true
            } else {
                if (ticket!!.operators.size == 0) {
                    ticketOperators.text = getString(R.string.none)
                } else {
                    ticketOperators.text = ticket!!.getOperatorNames()
                }

                ticketOperators.setTextColor(Color.DKGRAY)
                ticketOperators.isEnabled = false
            }

            // Once a cultivar resolves, or the ticket carries a product name, the cultivar line is
            // greyed and inert. Only an unresolved cultivar with no product stays a link. Example:
            // an empty cultivarId with an empty product shows select, and a set product shows the
            // product.
            val ticketCultivar = rootView.findViewById<TextView>(R.id.textViewCultivar)
            val cultivar: Cultivar? =
                GeneralHelper.Factory.getCultivar(
                    ticket!!.cultivarId,
                    GeneralHelper.Factory.cultivars
                )
            if (cultivar != null) {
                ticketCultivar.text = cultivar.name
                ticketCultivar.setTextColor(Color.DKGRAY)
                ticketCultivar.isEnabled = false
            } else {
                if (ticket!!.product.isNotEmpty()) {
                    ticketCultivar.text = ticket!!.product
                    ticketCultivar.setTextColor(Color.DKGRAY)
                    ticketCultivar.isEnabled = false
                } else {
                    ticketCultivar.text = getString(R.string.select)
                    ticketCultivar.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    ticketCultivar.isEnabled = true
                }
            }

            // An empty crop year display reads as all years.
            val cropYearTextView = rootView.findViewById<TextView>(R.id.crop_year_display_text_view)
            if (ticket!!.cropYearDisplay.isNotEmpty()) {
                cropYearTextView.text = ticket!!.cropYearDisplay
            } else {
                cropYearTextView.text = getString(R.string.all_years)
            }
            if (enabled) {
                cropYearTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                cropYearTextView.isEnabled = true
            } else {
                cropYearTextView.setTextColor(Color.DKGRAY)
                cropYearTextView.isEnabled = false
            }

            // The silo amounts type selector is shown only for multiple-silo tickets.
            if (ticket!!.subType == TicketSubType.MultipleSilos) {
                val siloAmountsSelectorLayout =
                    rootView.findViewById<LinearLayout>(R.id.silo_amounts_type_view)
                siloAmountsSelectorLayout.visibility = View.VISIBLE
                val siloAmountsTextView =
                    rootView.findViewById<TextView>(R.id.silo_amounts_type_text_view)
                siloAmountsTextView.text = ticket!!.siloAmountsType.string()
                if (enabled) {
                    siloAmountsTextView.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    siloAmountsTextView.isEnabled = true
                } else {
                    siloAmountsTextView.setTextColor(Color.DKGRAY)
                    siloAmountsTextView.isEnabled = false
                }
            } else {
                val siloAmountsSelectorLayout =
                    rootView.findViewById<LinearLayout>(R.id.silo_amounts_type_view)
                siloAmountsSelectorLayout.visibility = View.GONE
            }

            // The transport fields take their text from the ticket on every redraw, so typing not
            // yet saved by Done or by focus loss is replaced by the stored value.
            val companyEditText =
                rootView.findViewById<EditText>(R.id.company_edit_text)
            companyEditText.setText(ticket!!.transportCo)
            if (enabled) {
                companyEditText.setTextColor(Color.BLACK)
                companyEditText.isEnabled = true
            } else {
                companyEditText.setTextColor(Color.DKGRAY)
                companyEditText.isEnabled = false
            }

            val truckDriverEditText =
                rootView.findViewById<EditText>(R.id.truck_driver_edit_text)
            truckDriverEditText.setText(ticket!!.driverName)
            if (enabled) {
                truckDriverEditText.setTextColor(Color.BLACK)
                truckDriverEditText.isEnabled = true
            } else {
                truckDriverEditText.setTextColor(Color.DKGRAY)
                truckDriverEditText.isEnabled = false
            }

            val truckRegoEditText =
                rootView.findViewById<EditText>(R.id.truck_rego_edit_text)
            truckRegoEditText.setText(ticket!!.rego)
            if (enabled) {
                truckRegoEditText.setTextColor(Color.BLACK)
                truckRegoEditText.isEnabled = true
            } else {
                truckRegoEditText.setTextColor(Color.DKGRAY)
                truckRegoEditText.isEnabled = false
            }

            val truckExtDocketNoEditText =
                rootView.findViewById<EditText>(R.id.external_docket_no_edit_text)
            truckExtDocketNoEditText.setText(ticket!!.externalDocketNo)
            if (enabled) {
                truckExtDocketNoEditText.setTextColor(Color.BLACK)
                truckExtDocketNoEditText.isEnabled = true
            } else {
                truckExtDocketNoEditText.setTextColor(Color.DKGRAY)
                truckExtDocketNoEditText.isEnabled = false
            }

            val cultivarVarietiesTextView =
                rootView.findViewById<TextView>(R.id.textViewCultivarVarieties)
            cultivarVarietiesTextView.text = ticket!!.varietyNames()
            if (enabled) {
                // Varieties stay editable when the cultivar defines varieties or the ticket
                // already holds some. Existing varieties therefore remain reachable even if the
                // cultivar's list is empty.
                if ((cultivar == null || cultivar.varieties.isEmpty()) && ticket!!.varieties.isEmpty()) {
                    cultivarVarietiesTextView.setTextColor(Color.DKGRAY)
                    cultivarVarietiesTextView.isEnabled = false
                } else {
                    cultivarVarietiesTextView.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    cultivarVarietiesTextView.isEnabled = true
                }
            } else {
                cultivarVarietiesTextView.setTextColor(Color.DKGRAY)
                cultivarVarietiesTextView.isEnabled = false
            }

            // For multiple silos the adapter receives the silos, the amounts type and the first
            // value of getAmount(), and it is refreshed even when there are no silos.
            if (ticket!!.subType == TicketSubType.MultipleSilos) {
                if (ticket!!.ticketSilos.size > 0) {
                    silosAdapter.setTicketSilos(
                        ticket!!.ticketSilos,
                        ticket!!.siloAmountsType,
                        ticket!!.getAmount().first
                    )
                    silosAdapter.setFarms(farms)
                    silosAdapter.setCanEdit(
                        GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly
                    )
                    silosAdapter.sort()
                }
                silosAdapter.notifyDataSetChanged()

                val addSiloTextView = rootView.findViewById<TextView>(R.id.addSilo)
                if (GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly) {
                    addSiloTextView.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addSiloTextView.isEnabled = true
                    addSiloTextView.text = getString(R.string.add)
                    addSiloTextView.setOnClickListener {
                        // The ids of the silos already on the ticket go to the editor, while the
                        // empty silo id and the 0.0 amount start a new entry.
                        val siloIds = arrayListOf<String>()
                        for (ticketSilo in ticket!!.ticketSilos) {
                            siloIds.add(ticketSilo.id)
                        }

                        EditTicketSiloDetailsFragment.newInstance(
                            NewTicketSiloListener(this@IngoingGrainDetailFragment), ticket!!.cultivarId, "", 0.0,
                            ticket!!.siloAmountsType, TicketType.Transfer.ordinal, siloIds, farms
                        ).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addSiloTextView!!.setTextColor(Color.DKGRAY)
                    addSiloTextView.text = ""
                    addSiloTextView.isEnabled = false
                }

                binding.multiSiloDetails.visibility = View.VISIBLE
            } else {
                binding.multiSiloDetails.visibility = View.GONE
            }

            rootView.findViewById<ImageView>(R.id.weighbridge_info_image).setOnClickListener {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage("Allows entry of tare and gross weights to auto-fill amount. Amount can be over-written.")
                    .setCancelable(true)
                    .setNegativeButton("OK") { dialog, _ -> dialog.cancel() }
                val alert = builder.create()
                alert.setTitle("Weighbridge")
                alert.show()
            }

            val weighbridgeSwitch = rootView.findViewById<SwitchCompat>(R.id.weighbridge_switch)
            val weighbridgeLayout = rootView.findViewById<LinearLayout>(R.id.weighbridge_linear_layout)
            // The switch state comes from weighbridgeEnabled rather than from the ticket, so the
            // inputs stay as the user left them across redraws.
            if(weighbridgeEnabled){
                weighbridgeSwitch.isChecked = true
                weighbridgeLayout.visibility = View.VISIBLE
            }else{
                weighbridgeSwitch.isChecked = false
                weighbridgeLayout.visibility = View.GONE
            }
            if (enabled) {
                weighbridgeSwitch.isEnabled = true
                // Toggling only shows or hides the weight inputs. Stored tare and gross weights
                // are kept when the inputs are hidden.
                weighbridgeSwitch.setOnClickListener {
                    if(weighbridgeSwitch.isChecked){
                        weighbridgeEnabled = true
                        weighbridgeLayout.visibility = View.VISIBLE
                    }else{
                        weighbridgeEnabled = false
                        weighbridgeLayout.visibility = View.GONE
                    }
                }
            }else{
                weighbridgeSwitch.isEnabled = false
            }

            val tareWeightEditText =
                rootView.findViewById<EditText>(R.id.tare_weight_edit_text)
            tareWeightEditText.setText(GeneralHelper.Factory.doubleToString(ticket!!.tareWeight))
            if (enabled) {
                tareWeightEditText.setTextColor(Color.BLACK)
                tareWeightEditText.isEnabled = true
                setupEditTextListeners(
                    tareWeightEditText,
                    ticket!!.tareWeight,
                    object : OnEditTextValueChange {
                        // Writes tareWeight and, when a gross weight exists and exceeds the tare,
                        // the derived amount, both in one update. Example: gross 32.0 with tare
                        // 11.5 gives amount 20.5, while tare 35.0 gives -3.0, so only tareWeight
                        // is written. The amount is set locally and the form redrawn before the
                        // update so the amount field shows it at once.
                        override fun onValueChangeListener(value: Double) {
                            var values = hashMapOf<String, Any>(
                                "tareWeight" to value
                            )
                            if (ticket!!.grossWeight > 0.0) {
                                val amount = ticket!!.grossWeight - value
                                if (amount > 0.0) {
                                    ticket!!.amount = amount
                                    setupTicketDetails(rootView)

                                    values["amount"] = amount
                                }
                            }
                            ticket!!.update(values)
                        }
                    })
            } else {
                tareWeightEditText.setTextColor(Color.DKGRAY)
                tareWeightEditText.isEnabled = false
            }

            val grossWeightEditText =
                rootView.findViewById<EditText>(R.id.gross_weight_edit_text)
            grossWeightEditText.setText(GeneralHelper.Factory.doubleToString(ticket!!.grossWeight))
            if (enabled) {
                grossWeightEditText.setTextColor(Color.BLACK)
                grossWeightEditText.isEnabled = true
                setupEditTextListeners(
                    grossWeightEditText,
                    ticket!!.grossWeight,
                    object : OnEditTextValueChange {
                        // Mirror of the tare rule with gross as the new value: amount is gross
                        // minus tare, written only when tare is above zero and the difference is
                        // positive. Example: tare 11.5 with gross 30.0 gives 18.5.
                        override fun onValueChangeListener(value: Double) {
                            val values = hashMapOf<String, Any>(
                                "grossWeight" to value
                            )
                            if (ticket!!.tareWeight > 0.0) {
                                val amount = value - ticket!!.tareWeight
                                if (amount > 0.0) {
                                    ticket!!.amount = amount
                                    setupTicketDetails(rootView)

                                    values["amount"] = amount
                                }
                            }
                            ticket!!.update(values)
                        }
                    })
            } else {
                grossWeightEditText.setTextColor(Color.DKGRAY)
                grossWeightEditText.isEnabled = false
            }

            // An EditText holds one editor action listener and one focus listener. When the second
            // set of amount listeners below is attached in the same redraw, it therefore replaces
            // this one.
            val amountEditText = rootView.findViewById<EditText>(R.id.amount_edit_text)
            amountEditText.setText(GeneralHelper.Factory.doubleToString(ticket!!.amount))
            if (GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly) {
                amountEditText.setTextColor(Color.BLACK)
                amountEditText.isEnabled = true
                setupEditTextListeners(
                    amountEditText,
                    ticket!!.amount,
                    object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            val ticketValues = hashMapOf<String, Any>(
                                "amount" to value
                            )
                            ticket!!.update(ticketValues)
                        }
                    })
            } else {
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false
            }

            val amountTitleTextView = rootView.findViewById<TextView>(R.id.amount_title_text_view)
            val amountDetailsTextView =
                rootView.findViewById<TextView>(R.id.textViewAmountDetails)
            // A positive end point amount takes over. The field shows it read-only, the farm
            // adapter is given it as the ticket amount, and the details link opens
            // amountDetailsClicked, which passes the edit permission on.
            if (ticket!!.endPointAmount > 0.0) {
                amountTitleTextView.text = getString(R.string.title_end_point_amount)
                amountEditText.setText(GeneralHelper.Factory.doubleToString(ticket!!.endPointAmount))
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false

                farmsAdapter.setTicketAmount(ticket!!.endPointAmount)

                amountDetailsTextView.isEnabled = true
                amountDetailsTextView.text = getString(R.string.details)
            } else {
                amountTitleTextView.text = getString(R.string.title_amount)
                amountEditText.setText(GeneralHelper.Factory.doubleToString(ticket!!.amount))

                farmsAdapter.setTicketAmount(ticket!!.amount)

                if (enabled) {
                    amountEditText.setTextColor(Color.BLACK)
                    amountEditText.isEnabled = true
                    setupEditTextListeners(
                        amountEditText,
                        ticket!!.amount,
                        object : OnEditTextValueChange {
                            // Besides saving the amount, this updates the farm list's ticket
                            // amount live, unless an end point amount applies by then.
                            override fun onValueChangeListener(value: Double) {
                                val ticketValues = hashMapOf<String, Any>(
                                    "amount" to value
                                )
                                ticket!!.update(ticketValues)

                                if (ticket!!.endPointAmount <= 0.0) {
                                    farmsAdapter.setTicketAmount(value)
                                    farmsAdapter.notifyDataSetChanged()
                                }
                            }
                        })

                    amountDetailsTextView.isEnabled = true
                    amountDetailsTextView.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.button_blue
                        )
                    )
                    amountDetailsTextView.text = getString(R.string.confirm)
                } else {
                    amountEditText.setTextColor(Color.DKGRAY)
                    amountEditText.isEnabled = false

                    amountDetailsTextView.isEnabled = false
                    amountDetailsTextView.setTextColor(Color.DKGRAY)
                    amountDetailsTextView.text = ""
                }
            }

            // Ticket farms are handed over only when present, but the list is refreshed either
            // way, so an emptied list is redrawn too.
            if (ticket!!.ticketFarms.size > 0) {
                farmsAdapter.setTicketFarms(ticket!!.ticketFarms)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly)
                farmsAdapter.sort()
            }
            farmsAdapter.notifyDataSetChanged()

            val addFarmTextView = rootView.findViewById<TextView>(R.id.addFarm)
            if (GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly) {
                addFarmTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addFarmTextView.isEnabled = true
                addFarmTextView.text = getString(R.string.add)
                // Looks for the first loaded farm that is not yet on the ticket. One such farm is
                // enough to open the paddock selector, which is given no farm id. Example: with
                // farms [A, B] and A on the ticket the selector opens, while with both on it, or
                // with no farms loaded yet, the alert is shown.
                addFarmTextView.setOnClickListener {

                    // See if there's an unused farm
                    for (farm in farms) {
                        var found = false
                        for (ticketFarm in ticket!!.ticketFarms) {
                            if (ticketFarm.id == farm.id) {
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            val fragment =
                                SelectTicketPaddocksFragment.newInstance(
                                    TicketPaddockSelectionListener(this@IngoingGrainDetailFragment, rootView), ticket
                                )
                            fragment.show(
                                requireActivity().supportFragmentManager,
                                "dialog"
                            )
                            // Only one selector is opened, so the search stops at the first free
                            // farm.
                            return@setOnClickListener
                        }
                    }

                    // All the farms are assigned
                    GeneralHelper.Factory.displayAlert(
                        context, "Add Farm / Paddocks",
                        "All farms are currently specified"
                    )
                }
            } else {
                addFarmTextView!!.setTextColor(Color.DKGRAY)
                addFarmTextView.text = ""
                addFarmTextView.isEnabled = false
            }

            // Traits are rebuilt from the cultivar on every redraw, so adapter values not yet
            // copied by processTraitValues are replaced by the ticket's saved ones.
            showCultivarTraits()

            val notesEditText =
                rootView.findViewById<EditText>(R.id.editTextNotes)
            // Notes use placeholder text rather than a hint. An empty editable note shows
            // notes_empty_message in grey unless the field has focus, and the focus handler swaps
            // it for empty text on entry and back again on exit.
            if (ticket!!.notes.isEmpty()) {
                if (readOnly || !GeneralHelper.Factory.user.grainInventoryEnabled()) {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                } else {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                notesEditText.setText(ticket!!.notes)
                if (readOnly || !GeneralHelper.Factory.user.grainInventoryEnabled()) {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                } else {
                    notesEditText.isEnabled = true
                }
            }
        }
    }

    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        // On Done with non-empty text, the value is written if it differs from savedValue, the
        // value this listener last saved, starting from the ticket's value when it was set, not
        // its live value. Returning true marks the action handled. Done on empty text and every
        // other action return false.
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_DONE && if (textView.text.isNotEmpty()) {
                if (textView.text.toString() != savedValue) {
                    val ticketValues = hashMapOf<String, Any>(
                        key to textView.text.toString()
                    )
                    ticket!!.update(ticketValues)
                    savedValue = textView.text.toString()
                }
                true
            } else {
                false
            }
        }

        // On focus loss savedValue follows the text, and the text is written when it differs from
        // the live ticket field. An unchanged empty field is reset: notes get the grey placeholder
        // back, and the other fields stay empty in grey. Example: with notes empty, focusing
        // clears the placeholder, and leaving with nothing typed compares "" with "", so the
        // placeholder returns.
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            if (!hasFocus) {
                savedValue = editText.text.toString()
                when (key) {
                    "notes" -> if (editText.text.toString() != ticket!!.notes) {
                        val ticketValues = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        ticket!!.update(ticketValues)
                    } else if (editText.text.isEmpty()) {
                        editText.setText(getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                    "transportCo" -> if (editText.text.toString() != ticket!!.transportCo) {
                        val ticketValues = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        ticket!!.update(ticketValues)
                    } else if (editText.text.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                    "driverName" -> if (editText.text.toString() != ticket!!.driverName) {
                        val ticketValues = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        ticket!!.update(ticketValues)
                    } else if (editText.text.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                    "rego" -> if (editText.text.toString() != ticket!!.rego) {
                        val ticketValues = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        ticket!!.update(ticketValues)
                    } else if (editText.text.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                    "externalDocketNo" -> if (editText.text.toString() != ticket!!.externalDocketNo) {
                        val ticketValues = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        ticket!!.update(ticketValues)
                    } else if (editText.text.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // On focus gain, a field whose ticket value is empty has its text cleared and
                // turned black, which removes the notes placeholder before typing starts.
                when (key) {
                    "notes" -> if (ticket!!.notes.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                    "transportCo" -> if (ticket!!.transportCo.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                    "driverName" -> if (ticket!!.driverName.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                    "rego" -> if (ticket!!.rego.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                    "externalDocketNo" -> if (ticket!!.externalDocketNo.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Numeric version. The listener is called only with a parsed value that differs from the
     * value last reported, starting from the ticket value captured when these listeners were set.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: Double,
        listener: OnEditTextValueChange?
    ) {
        // Returning false below leaves Done unhandled, so the keyboard's default Done behaviour
        // still runs after the value is reported.
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = textView as EditText
                if (editText.text.isNotEmpty()) {
                    // Text that isn't a number yet (e.g. ".") is ignored
                    val value = editText.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue && listener != null) {
                        savedValue = value
                        listener.onValueChangeListener(value)
                    }
                }
            }
            false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            // A field showing "0" is cleared on focus. If it is left empty it is reset to "0" and
            // gives 0.0, which equals a savedValue of 0.0, so nothing is written.
            if (!hasFocus) {
                var value = 0.0
                if (editText.text.isNotEmpty()) {
                    // Unparseable text on focus loss returns early, leaving savedValue, the ticket
                    // and the typed text untouched.
                    value = editText.text.toString().toDoubleOrNull() ?: return@OnFocusChangeListener
                } else {
                    editText.setText("0")
                }
                if (value != savedValue && listener != null) {
                    savedValue = value
                    listener.onValueChangeListener(value)
                }
            } else if (editText.text.toString() == "0") {
                editText.setText("")
            }
        }
    }

    /**
     * Held as a field, so the same adapter survives view recreation. Tapping a farm row opens the
     * paddock selector for that farm id, with a FarmTicketPaddocksListener bound to this fragment.
     */
    private val farmsAdapter = TicketFarmRecyclerViewAdapter(object :
        OnFarmListInteractionListener {
        override fun onListInteractionListener(farm: TicketFarm) {
            val dialogFragment = SelectTicketPaddocksFragment.newInstance(
                FarmTicketPaddocksListener(
                    this@IngoingGrainDetailFragment
                ), ticket, farm.id
            )
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    /**
     * Rebuilds the farm list from the given ticket farms. It is internal, so module code outside
     * this class can call it. The loaded farms are always set, and ticket farms only when the list
     * is non-empty.
     */
    internal fun updateFarmAdapter(ticketFarms: ArrayList<TicketFarm>) {
        farmsAdapter.clearTicketFarms()
        farmsAdapter.setFarms(farms)
        if (ticketFarms.isNotEmpty()) {
            farmsAdapter.setTicketFarms(ticketFarms)
        }
        farmsAdapter.notifyDataSetChanged()
    }

    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: TicketFarm)
    }

    /**
     * Uses the same adapter class as the farm list. A tap on a silo row collects the ids of the
     * ticket's other silos and records the tapped row's index, then opens the silo editor with its
     * id and amount. Example: silos [S1, S2, S3] and a tap on S2 give siloIds [S1, S3] and
     * selectedSiloIndex 1.
     */
    private val silosAdapter = TicketFarmRecyclerViewAdapter(object :
        OnSiloListInteractionListener {
        override fun onListInteractionListener(ticketSilo: TicketSilo) {
            val siloIds = arrayListOf<String>()
            for (otherTicketSilo in ticket!!.ticketSilos) {
                if (otherTicketSilo.id != ticketSilo.id) {
                    siloIds.add(otherTicketSilo.id)
                }
            }

            selectedSiloIndex = -1
            var index = 0
            for (otherTicketSilo in ticket!!.ticketSilos) {
                if (otherTicketSilo.id == ticketSilo.id) {
                    selectedSiloIndex = index
                    break
                }
                index++
            }

            EditTicketSiloDetailsFragment.newInstance(
                EditTicketSiloListener(this@IngoingGrainDetailFragment), ticket!!.cultivarId,
                ticketSilo.id, ticketSilo.amount, ticket!!.siloAmountsType, TicketType.Transfer.ordinal,
                siloIds, farms
            ).show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    interface OnSiloListInteractionListener {
        fun onListInteractionListener(ticketSilo: TicketSilo)
    }

    /**
     * Same rebuild pattern as updateFarmAdapter, but ticket silos are passed through
     * updateTicketSilos.
     */
    private fun updateSiloAdapter(ticketSilos: ArrayList<TicketSilo>) {
        silosAdapter.clearTicketSilos()
        silosAdapter.setFarms(farms)
        if (ticketSilos.isNotEmpty()) {
            silosAdapter.updateTicketSilos(ticketSilos)
        }
        silosAdapter.notifyDataSetChanged()
    }

    private fun growerRegClicked() {
        // Clearing focus first fires the field's focus-loss listener, which saves any pending edit
        // before the picked registration redraws the fields.
        binding.root.findFocus()?.clearFocus()

        // The picker starts on the ticket's registration if that registration still exists in the
        // grain settings, and on the default registration otherwise. Example: a ticket whose
        // registration was deleted from the settings opens on the default.
        var currentRegistrationId = GeneralHelper.Factory.grainSettings.defaultRegistration
        if (ticket!!.growerRegoId.isNotEmpty()) {
            var growerReg: GrowerRegistration? = null
            for (reg in GeneralHelper.Factory.grainSettings.growerRegistrations) {
                if (reg.id == ticket!!.growerRegoId) {
                    growerReg = reg
                    break
                }
            }
            if (growerReg != null) {
                currentRegistrationId = ticket!!.growerRegoId
            }
        }

        val dialog = SelectGrowerRegistrationDialogFragment.newInstance(currentRegistrationId,
            object : SelectGrowerRegistrationDialogFragment.OnGrowerRegistrationChangedListener {
                override fun onGrowerRegistrationChanged(growerRegistrationId: String) {
                    // An empty id, or one not found in the settings, writes the fields of a
                    // default-constructed GrowerRegistration. A found one is copied first. All
                    // three ticket fields are replaced in one update.
                    var useRegistration = GrowerRegistration()
                    if (growerRegistrationId.isNotEmpty()) {
                        val matchingRegistration = GeneralHelper.Factory.grainSettings
                            .growerRegistrations
                            .firstOrNull { it.id == growerRegistrationId }
                        if (matchingRegistration != null) {
                            useRegistration = matchingRegistration.copy()
                        }
                    }
                    val values = hashMapOf<String, Any>(
                        "growerRegoId" to useRegistration.id,
                        "growerRegoName" to useRegistration.regoName,
                        "growerRegoNumber" to useRegistration.regoNumber
                    )
                    ticket!!.update(values)

                    setupTicketDetails(binding.root)
                }
            })
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun cropYearClicked() {
        // Same choice as for the grower registration: the ticket's crop year if it still exists in
        // the settings, else the default.
        var currentCropYearId = GeneralHelper.Factory.grainSettings.defaultCropYear
        if ((ticket!!.cropYearId.isNotEmpty())) {
            var grainCropYear: CropYear? = null
            for (cropYear in GeneralHelper.Factory.grainSettings.cropYears) {
                if (cropYear.id == ticket!!.cropYearId) {
                    grainCropYear = cropYear
                    break
                }
            }
            if (grainCropYear != null) {
                currentCropYearId = ticket!!.cropYearId
            }
        }

        val dialog = SelectCropYearDialogFragment.newInstance(currentCropYearId, false,
            object : SelectCropYearDialogFragment.OnCropYearChangedListener {
                override fun onCropYearChanged(cropYearId: String) {
                    // An empty or unknown id writes a default-constructed CropYear's id, display
                    // and code together, so the three fields never mix two years.
                    var useCropYear = CropYear()
                    if (cropYearId.isNotEmpty()) {
                        val matchingYear = GeneralHelper.Factory.grainSettings
                            .cropYears
                            .firstOrNull { it.id == cropYearId }
                        if (matchingYear != null) {
                            useCropYear = matchingYear.copy()
                        }
                    }
                    val values = hashMapOf<String, Any>(
                        "cropYearId" to useCropYear.id,
                        "cropYearDisplay" to useCropYear.display,
                        "cropYearCode" to useCropYear.code
                    )
                    ticket!!.update(values)

                    setupTicketDetails(binding.root)
                }
            })
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun dateClicked() {
        // Only a changed date is written, and the date label is not redrawn here.
        var date = ticket!!.date
        val dateFragment = DateAndTimeFragment(date, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(changedDate: Double) {
                if (changedDate != ticket!!.date) {
                    ticket!!.update(
                        hashMapOf<String, Any>("date" to changedDate))
                }
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorsClicked() {
        // The operators dialog is given the ticket object itself rather than a copy of its values.
        OperatorsDialogFragment.newInstance(ticket = ticket!!).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun cultivarVarietiesClicked() {
        val cultivar: Cultivar? =
            GeneralHelper.Factory.getCultivar(
                ticket!!.cultivarId,
                GeneralHelper.Factory.cultivars
            )
        // Nothing opens when the ticket's cultivar does not resolve. The editor gets the ticket's
        // varieties, the cultivar and the first getAmount() value. A null result removes every
        // variety, otherwise the list is committed, and only the varieties label is refreshed.
        if (cultivar != null) {
            TicketCultivarVarietiesFragment.newInstance(
                ticket!!.varieties,
                cultivar, false, ticket!!.getAmount().first,
                object : TicketCultivarVarietiesFragment.OnDoneListener {
                    override fun onDoneListener(varieties: ArrayList<TicketCultivarVariety>?) {
                        if (varieties == null) {
                            ticket!!.removeAllVarieties()
                        } else {
                            ticket!!.commitVarieties(varieties)
                        }

                        binding.textViewCultivarVarieties.text = ticket!!.varietyNames()
                    }
                }).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun amountDetailsClicked() {
        // Both amounts are written together and the form is redrawn, which switches the amount
        // field to end point mode when endPointAmount is positive.
        OutgoingGrainAmountsFragment.newInstance(object : OutgoingGrainAmountsFragment.OnOutgoingGrainAmountsDoneListener {
            override fun onOutgoingGrainAmountsDone(amount: Double, endPointAmount: Double) {
                ticket!!.update(hashMapOf<String, Any>(
                    "amount" to amount, "endPointAmount" to endPointAmount))

                setupTicketDetails(view!!)
            }
        }, ticket!!.amount, ticket!!.endPointAmount,
            GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun siloClicked() {
        // A silo can be chosen only after a cultivar, and the picker receives the cultivar id and
        // the Ingoing type. Only siloId is written, and the label changes only when the new silo
        // is found in the loaded farms.
        if (ticket!!.cultivarId.isEmpty()) {
            GeneralHelper.Factory.displayErrorAlert(
                context,
                "Please select a cultivar before selecting a silo"
            )
        } else {
            val dialog = SelectSiloDialogFragment.newInstance(ticket!!.siloId,
                ticket!!.cultivarId, TicketType.Ingoing.ordinal, null,
                object : SelectSiloDialogFragment.OnSiloChangedListener {
                    override fun onSiloChanged(siloId: String, subType: TicketSubType) {
                        ticket!!.update(hashMapOf<String, Any>("siloId" to siloId))

                        val silo: Silo? =
                            GeneralHelper.Factory.getSiloIdSilo(
                                ticket!!.siloId,
                                farms
                            )
                        if (silo != null) {
                            binding.textViewSilo.text = silo.name
                        }
                    }
                })
            dialog.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun cultivarClicked() {
        val dialog = SelectCultivarDialogFragment.newInstance(
            ticket!!.cultivarId,
            object : SelectCultivarDialogFragment.OnCultivarChangedListener {
                override fun onCultivarChanged(cultivarId: String) {
                    val ticketCultivarVarietiesTextView = binding.textViewCultivarVarieties

                    // Choosing a different cultivar clears the silo and all varieties before the
                    // new id is written, because the silo picker was given the old cultivar.
                    // Choosing the same cultivar keeps them.
                    if (cultivarId != ticket!!.cultivarId) {
                        ticket!!.update(hashMapOf<String, Any>("siloId" to ""))
                        binding.textViewSilo.text = getString(R.string.select)

                        ticket!!.removeAllVarieties()
                    }

                    ticket!!.update(hashMapOf<String, Any>("cultivarId" to cultivarId))

                    val ticketCultivarTextView = binding.textViewCultivar
                    val cultivar: Cultivar? =
                        GeneralHelper.Factory.getCultivar(
                            ticket!!.cultivarId,
                            GeneralHelper.Factory.cultivars
                        )
                    if (cultivar != null) {
                        ticketCultivarTextView.text = cultivar.name

                        // The varieties link here depends only on the new cultivar's own
                        // varieties.
                        if (cultivar.varieties.isNotEmpty()) {
                            ticketCultivarVarietiesTextView.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.text_link)
                            )
                            ticketCultivarVarietiesTextView.isEnabled = true
                        } else {
                            ticketCultivarVarietiesTextView.setTextColor(Color.DKGRAY)
                            ticketCultivarVarietiesTextView.isEnabled = false
                        }
                    } else {
                        ticketCultivarVarietiesTextView.setTextColor(Color.DKGRAY)
                        ticketCultivarVarietiesTextView.isEnabled = false
                    }

                    ticketCultivarVarietiesTextView.text = ticket!!.varietyNames()

                    // Traits are rebuilt for the new cultivar, keeping the ticket's trait values
                    // whose types it still shows.
                    showCultivarTraits()
                }
            })
        dialog.overrideCultivarOptions = true
        dialog.overrideWithEmpty = false
        dialog.overrideWithFallow = false
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun siloAmountsTypeClicked() {
        var selectedTypeIndex: Int
        // The option order must match the index mapping on both sides, with Actual as 0 and
        // Percentage as 1. The when over siloAmountsType has no else, so the enum has only these
        // two values.
        val types = arrayOf<CharSequence>(
            SiloAmountsType.Actual.string(),
            SiloAmountsType.Percentage.string()
        )
        selectedTypeIndex = when (ticket!!.siloAmountsType) {
            SiloAmountsType.Actual -> {
                0
            }
            SiloAmountsType.Percentage -> {
                1
            }
        }

        val dialog = android.app.AlertDialog.Builder(context)
        dialog.setTitle("Silo Amounts Type")
        dialog.setSingleChoiceItems(types, selectedTypeIndex,
            DialogInterface.OnClickListener { _, which -> selectedTypeIndex = which })
        dialog.setPositiveButton(
            "OK"
        ) { alertDialog, _ ->
            val selectedType: SiloAmountsType
            // The type is stored by ordinal, so the stored number depends on the enum's
            // declaration order.
            selectedType = when (selectedTypeIndex) {
                0 -> SiloAmountsType.Actual
                1 -> SiloAmountsType.Percentage
                else -> SiloAmountsType.Actual
            }
            // Only a different type is written. The alert closes through the standard button
            // handling either way.
            if (selectedType != ticket!!.siloAmountsType) {
                ticket!!.update(hashMapOf<String, Any>("siloAmountsType" to selectedType.ordinal))
                alertDialog.dismiss()
            }
        }
        dialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        dialog.create().show()
    }

    /**
     * For Actual amounts the ticket amount becomes the sum of the silo amounts, for example 10.5
     * and 7.25 give 17.75. Percentage amounts leave the amount as it is. It is internal, so module
     * code outside this class can call it.
     */
    internal fun updateAmountFromSilos() {
        if (ticket != null) {
            if (ticket!!.siloAmountsType == SiloAmountsType.Actual) {
                var total = 0.0
                for (silo in ticket!!.ticketSilos) {
                    total += silo.amount
                }
                ticket!!.update(hashMapOf<String, Any>("amount" to total))
            }
        }
    }

    private fun changeLogsClicked() {
        val fragment = ChangeLogsDialogFragment.newInstance()
        fragment.addChangeLogs(
            ticket!!.changeLogs
        )
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private val traitsAdapter = EditTraitsRecyclerViewAdapter()

    private fun initPaddockSwipe() {

        // Only left swipes are enabled, and rows cannot be dragged.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false // We are not implementing onMove() in this app
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // The adapter is refreshed first so the swiped row is drawn back in place.
                    // Removal happens only if the dialog is confirmed.
                    farmsAdapter.notifyDataSetChanged()

                    val viewHolder_ =
                        viewHolder as TicketFarmRecyclerViewAdapter.ViewHolder
                    // mFarmId is the id bound to the row. A row with an empty id is ignored.
                    val farmId = viewHolder_.mFarmId
                    if (farmId.isNotEmpty() && direction == ItemTouchHelper.LEFT) {
                        val alert =
                            AlertDialog.Builder(
                                context,
                                R.style.SwipeDialogTheme
                            )
                        alert.setTitle("Remove Farm from Ticket")
                        alert.setMessage("Are you sure you wish to remove this farm from the ticket?\n\nThis action cannot be undone")
                        alert.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                        // A ticket with a non-empty url has its farm node under paddocks deleted
                        // from the database at once. Either way the farm is dropped from the local
                        // list and the list is rebuilt.
                        alert.setPositiveButton("Remove") { dialog, _ ->
                            if (ticket!!.url.isNotEmpty()) {
                                db
                                    .child(
                                        "subscribers/" + GeneralHelper.Factory.subscription.id
                                                + "/tickets/" + ticket!!.id + "/paddocks/" + farmId
                                    )
                                    .removeValue()
                            }

                            // Even if there is no URL we still need to remove the farm from
                            // the ticket
                            var removeIndex = -1
                            var index = 0
                            for (ticketFarm in ticket!!.ticketFarms) {
                                if (ticketFarm.id == farmId) {
                                    removeIndex = index
                                    break
                                }
                                index++
                            }
                            if (removeIndex > -1) {
                                ticket!!.ticketFarms.removeAt(removeIndex)
                            }

                            updateFarmAdapter(ticket!!.ticketFarms)
                            dialog.dismiss()
                        }
                        alert.create().show()
                    }
                }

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

                        // Get RecyclerView item from the ViewHolder
                        val itemView = viewHolder.itemView
                        // The red band runs from the row's right edge back by the swipe distance,
                        // and the delete icon sits in a square inset by a third of the row height.
                        // Example: a 90 px row gives an inset of 30, so the icon spans 60 to 30 px
                        // left of the right edge and stays 30 px from the top and bottom.
                        val itemHeight = itemView.bottom.toFloat() - itemView.top

                        val paint = Paint()
                        val inset = itemHeight / 3

                        if (dX < 0) { // Swiping to the left
                            paint.color =
                                ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            c.drawRect(
                                RectF(
                                    itemView.right + dX, itemView.top.toFloat(),
                                    itemView.right.toFloat(), itemView.bottom.toFloat()
                                ),
                                paint
                            )
                            val icon: Bitmap = BitmapFactory.decodeResource(
                                resources,
                                R.drawable.ic_delete
                            )
                            c.drawBitmap(
                                icon, null, RectF(
                                    itemView.right - inset * 2, itemView.top + inset,
                                    itemView.right - inset, itemView.bottom - inset
                                ), paint
                            )
                            // The default drawing, which moves the row, is called only for
                            // leftward offsets inside the swipe state.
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
        itemTouchHelper.attachToRecyclerView(farmsRecyclerView)
    }

    private fun initSiloSwipe() {

        // Same swipe and drawing behaviour as the paddock list, applied to the silo list. The silo
        // id is read from the holder's mFarmId because both lists use the same adapter and holder
        // class.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false // We are not implementing onMove() in this app
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    silosAdapter.notifyDataSetChanged()

                    val viewHolder_ =
                        viewHolder as TicketFarmRecyclerViewAdapter.ViewHolder
                    val siloId = viewHolder_.mFarmId
                    if (siloId.isNotEmpty() && direction == ItemTouchHelper.LEFT) {
                        val alert =
                            AlertDialog.Builder(
                                context,
                                R.style.SwipeDialogTheme
                            )
                        alert.setTitle("Remove Silo from Ticket")
                        alert.setMessage("Are you sure you wish to remove this silo from the ticket?\n\nThis action cannot be undone")
                        alert.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                        // A ticket with a non-empty url has the node under its silos deleted from
                        // the database, and the silo is then dropped locally and the list rebuilt.
                        alert.setPositiveButton("Remove") { dialog, _ ->
                            if (ticket!!.url.isNotEmpty()) {
                                db
                                    .child(
                                        "subscribers/" + GeneralHelper.Factory.subscription.id
                                                + "/tickets/" + ticket!!.id + "/silos/" + siloId
                                    )
                                    .removeValue()
                            }

                            // Even if there is no URL we still need to remove the silo from
                            // the ticket
                            var removeIndex = -1
                            var index = 0
                            for (ticketSilo in ticket!!.ticketSilos) {
                                if (ticketSilo.id == siloId) {
                                    removeIndex = index
                                    break
                                }
                                index++
                            }
                            if (removeIndex > -1) {
                                ticket!!.ticketSilos.removeAt(removeIndex)
                            }

                            // The ticket amount is not recalculated here after a silo is removed.
                            updateSiloAdapter(ticket!!.ticketSilos)
                            dialog.dismiss()
                        }
                        alert.create().show()
                    }
                }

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

                        // Get RecyclerView item from the ViewHolder
                        val itemView = viewHolder.itemView
                        val itemHeight = itemView.bottom.toFloat() - itemView.top

                        val paint = Paint()
                        val inset = itemHeight / 3

                        if (dX < 0) { // Swiping to the left
                            paint.color =
                                ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            c.drawRect(
                                RectF(
                                    itemView.right + dX, itemView.top.toFloat(),
                                    itemView.right.toFloat(), itemView.bottom.toFloat()
                                ),
                                paint
                            )
                            val icon: Bitmap = BitmapFactory.decodeResource(
                                resources,
                                R.drawable.ic_delete
                            )
                            c.drawBitmap(
                                icon, null, RectF(
                                    itemView.right - inset * 2, itemView.top + inset,
                                    itemView.right - inset, itemView.bottom - inset
                                ), paint
                            )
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
        itemTouchHelper.attachToRecyclerView(silosRecyclerView)
    }

    /**
     * Callback for the numeric setupEditTextListeners, called with each newly parsed value that
     * differs from the last one reported.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Keeps a trait only when it carries a real value: string traits with non-empty text, and
     * numeric traits other than 0.0. Example: a numeric trait at 0.0 has the text "0.0", so it
     * passes the first test but is dropped by the second, while a string trait holding "" is
     * dropped at once. The kept list replaces the ticket's traits.
     */
    private fun processTraitValues() {
        if (ticket != null) {
            val availableTraits = traitsAdapter.getAvailableTraits()

            val traitsToKeep = arrayListOf<CultivarTrait>()
            for (trait in availableTraits) {
                if (trait.value.toString().isNotEmpty()) {
                    if (trait.type.valueIsString()) {
                        traitsToKeep.add(trait)
                    } else if (trait.value != 0.0) {
                        traitsToKeep.add(trait)
                    }
                }
            }

            ticket!!.updateTraits(traitsToKeep)
        }
    }

    /**
     * Saves a new ticket. push creates a new child key under tickets, which becomes the ticket id
     * and url, then the traits are copied in, the user's ticket count is raised and the creation
     * id is built before commit.
     */
    private fun doneClicked() {
        val ticketRef = db
            .child("subscribers/" + GeneralHelper.Factory.subscription.id + "/tickets").push()
        // push only generates the key on the device. Nothing is written until commit below.
        ticket!!.id = ticketRef.key!!
        ticket!!.url = ticketRef.toString()

        processTraitValues()

        // The count is raised before creationId is formatted, so each new ticket uses the next
        // value.
        GeneralHelper.Factory.user.incrementTicketCount()

        // creationId joins the last three characters of the user id, the last three of the new key
        // and the raised count padded to four digits, and takeLast returns a shorter string whole.
        // Example: a count of 42 gives the suffix 0042, and 12345 prints all five digits.
        val ticketId = ticket!!.id.takeLast(3)
        val userId = GeneralHelper.Factory.user.id.takeLast(3)
        val printCount = String.format("%04d", GeneralHelper.Factory.user.ticketCount)
        ticket!!.creationId = "$userId-$ticketId-$printCount"

        ticket!!.commit()
    }

    /**
     * Lists one editable entry for each trait the cultivar marks shown, with blank text for string
     * types and 0.0 for numeric ones, then fills in the ticket's saved value for matching types.
     * Ticket traits of types the cultivar does not show get no entry, and processTraitValues saves
     * only the adapter's entries.
     */
    private fun showCultivarTraits() {
        val cultivar: Cultivar? =
            GeneralHelper.Factory.getCultivar(
                ticket!!.cultivarId,
                GeneralHelper.Factory.cultivars
            )
        if (cultivar != null) {
            val traits = arrayListOf<CultivarTrait>()
            for (trait in cultivar.traits) {
                if (trait.show) {
                    if (trait.type.valueIsString()) {
                        traits.add(CultivarTrait(trait.type.ordinal, ""))
                    } else {
                        traits.add(
                            CultivarTrait(
                                trait.type.ordinal,
                                0.0
                            )
                        )
                    }
                }
            }

            if (ticket!!.traits.size > 0) {
                for (trait in ticket!!.traits) {
                    // Matching is by type, and only the first entry of each type receives the
                    // value.
                    val index = traits.indexOfFirst { t -> t.type == trait.type }
                    if (index > -1) {
                        traits[index].value = trait.value
                    }
                }
            }

            traitsAdapter.setAvailableTraits(traits)
            traitsAdapter.setCanEdit(
                GeneralHelper.Factory.user.grainInventoryEnabled() && !readOnly
            )
        } else {
            traitsAdapter.clearAvailableTraits()
        }
        traitsAdapter.notifyDataSetChanged()
    }

    fun createPdf() {

        // Builds a report of up to four tables, then notes and an optional disclaimer, between one
        // startNewPage and finishPage. It writes the report to a fixed file in the cache
        // directory, replacing any earlier export, and opens it through a FileProvider URI with
        // read permission granted to the viewer.
        if (ticket != null) {

            val pdfHelper = PdfHelper()
            val today = Date()

            pdfHelper.subscriberName = GeneralHelper.Factory.general.name
            if (ticket!!.number > 0) {
                pdfHelper.pageHeader = "Ingoing Ticket - " + ticket!!.buildIdentifier()
            } else {
                pdfHelper.pageHeader = "Ingoing Ticket"
            }
            pdfHelper.startNewPage()

            pdfHelper.addLineSpacing(5)

            pdfHelper.setFontSize(14)

            val tableData = arrayListOf<ArrayList<String>>()
            tableData.add(arrayListOf("Company", GeneralHelper.Factory.general.name))
            if (GeneralHelper.Factory.general.companyAbn.isNotEmpty()) {
                tableData.add(arrayListOf("ABN", GeneralHelper.Factory.general.companyAbn))
            }
            if (ticket!!.growerRegoId.isNotEmpty()) {
                tableData.add(arrayListOf("Grower Registration", ticket!!.growerRegoName))
                tableData.add(arrayListOf("Registration No.", ticket!!.growerRegoNumber))
            }
            tableData.add(arrayListOf("User", GeneralHelper.Factory.user.name()))
            tableData.add(
                arrayListOf(
                    "Date", DateFormat.getDateInstance(DateFormat.LONG).format(today)
                            + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(today)
                )
            )
            // Both two-column layouts used in this report have widths adding up to 530.
            pdfHelper.drawTable(
                "Exported by",
                tableData.size,
                2,
                20f,
                arrayListOf(100f, 430f),
                1f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableData
            )

            pdfHelper.addLineSpacing(20)

            tableData.clear()
            tableData.add(arrayListOf("ID", ticket!!.buildIdentifier()))
            tableData.add(arrayListOf("Creation ID", ticket!!.creationId))

            // The database key is printed only when the grain settings ask for it.
            if (GeneralHelper.Factory.grainSettings.showKeysInPdf) {
                tableData.add(arrayListOf("Key", ticket!!.id))
            }

            if (ticket!!.subType == TicketSubType.MultipleSilos) {
                tableData.add(arrayListOf("Silo", "Multiple Silos, see below"))
            } else {
                // The single silo line is the farm name, a separator and the silo name. Example: a
                // farm found with a name but no silo gives the farm name followed by "- Unknown
                // Silo", while no farm, or a nameless farm with no silo, gives "Unknown farm and
                // silo".
                var siloNames = ""
                val ticketFarm: Farm? = GeneralHelper.Factory.getTicketFarm(ticket!!, farms)
                if (ticketFarm != null) {
                    if (ticketFarm.name.isNotEmpty()) {
                        siloNames += ticketFarm.name + " - "
                    }
                    val ticketSilo: Silo? =
                        GeneralHelper.Factory.getTicketSilo(ticket!!, ticketFarm)
                    if (ticketSilo != null) {
                        siloNames += ticketSilo.name
                    } else if (siloNames.isNotEmpty()) {
                        siloNames += "Unknown Silo"
                    }
                }
                if (siloNames.isEmpty()) {
                    siloNames = "Unknown farm and silo"
                }
                tableData.add(arrayListOf("Silo", siloNames))
            }

            tableData.add(arrayListOf("Date/Time", ticket!!.dateString()))

            if (ticket!!.operators.isEmpty()) {
                tableData.add(arrayListOf("Operators", "None"))
            } else {
                val names = arrayListOf<String>()
                for (operator in ticket!!.operators) {
                    names.add(operator.name)
                }
                tableData.add(arrayListOf("Operators", names.joinToString()))
            }

            val cultivar: Cultivar? =
                GeneralHelper.Factory.getCultivar(
                    ticket!!.cultivarId,
                    GeneralHelper.Factory.cultivars
                )
            if (cultivar != null) {
                if (cultivar.name.isNotEmpty()) {
                    tableData.add(arrayListOf("Cultivar", cultivar.name))
                } else {
                    tableData.add(arrayListOf("Cultivar", "Name Not Specified"))
                }
            } else if (ticket!!.product.isNotEmpty()) {
                tableData.add(arrayListOf("Cultivar", ticket!!.product))
            } else {
                tableData.add(arrayListOf("Cultivar", "Not Specified"))
            }

            if (ticket!!.varieties.isNotEmpty()) {
                // Only the first variety row carries the header, which is singular for a single
                // variety. Later rows leave the header blank.
                var header = "Varieties"
                if (ticket!!.varieties.size == 1) {
                    header = "Variety"
                }
                for (variety in ticket!!.varieties) {
                    tableData.add(
                        arrayListOf(
                            header, variety.name + ", "
                                    + GeneralHelper.Factory.doubleToString(variety.amount) + variety.amountType.units()
                        )
                    )
                    header = ""
                }
            }

            // The crop year shows the display with the code in parentheses when a code exists, for
            // example display D and code C give "D (C)".
            if (ticket!!.cropYearDisplay.isNotEmpty()) {
                if (ticket!!.cropYearCode.isNotEmpty()) {
                    tableData.add(arrayListOf("Crop Year", "${ticket!!.cropYearDisplay} (${ticket!!.cropYearCode})"))
                } else {
                    tableData.add(arrayListOf("Crop Year", ticket!!.cropYearDisplay))
                }
            }

            if (ticket!!.traits.isNotEmpty()) {
                for (trait in ticket!!.traits) {
                    var traitValue = ""
                    // Trait values are cast by type, so a string trait must hold a String and a
                    // numeric trait a Double.
                    if (trait.type.valueIsString()) {
                        traitValue = trait.value as String
                    }else{
                        traitValue = GeneralHelper.Factory.doubleToString(trait.value as Double)
                    }
                    tableData.add(arrayListOf(trait.type.description(), traitValue))
                }
            }

            // The tare and gross rows appear only when above zero, while the Amount row is always
            // printed. All are labelled in tonnes.
            if (ticket!!.tareWeight > 0.0) {
                tableData.add(
                    arrayListOf(
                        "Tare Weight",
                        GeneralHelper.Factory.doubleToString(ticket!!.tareWeight) + " tonnes"
                    )
                )
            }
            if (ticket!!.grossWeight > 0.0) {
                tableData.add(
                    arrayListOf(
                        "Gross Weight",
                        GeneralHelper.Factory.doubleToString(ticket!!.grossWeight) + " tonnes"
                    )
                )
            }

            tableData.add(
                arrayListOf(
                    "Amount",
                    GeneralHelper.Factory.doubleToString(ticket!!.amount) + " tonnes"
                )
            )

            if (ticket!!.endPointAmount > 0.0) {
                tableData.add(
                    arrayListOf(
                        "End Point Amount",
                        GeneralHelper.Factory.doubleToString(ticket!!.endPointAmount) + " tonnes"
                    )
                )
            }

            // Each farm from getFarms gets a row of its paddock names. No ticket farms, or none
            // that resolve, give a single None row under the paddock nomenclature label.
            if (ticket!!.ticketFarms.isNotEmpty()) {
                val tmpFarms = ticket!!.getFarms(farms)
                if (tmpFarms.isEmpty()) {
                    tableData.add(
                        arrayListOf(
                            GeneralHelper.Factory.general.paddockNomenclature().strings(),
                            "None"
                        )
                    )
                } else {
                    for (farm in tmpFarms) {
                        val paddocks = arrayListOf<String>()
                        for (paddock in farm.paddocks) {
                            paddocks.add(paddock.name)
                        }
                        tableData.add(arrayListOf(farm.name, paddocks.joinToString()))
                    }
                }
            } else {
                tableData.add(
                    arrayListOf(
                        GeneralHelper.Factory.general.paddockNomenclature().strings(),
                        "None"
                    )
                )
            }

            pdfHelper.drawTable(
                "Ingoing Ticket Details", tableData.size, 2, 20f,
                arrayListOf(190f, 340f), 1f,
                arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK), false, tableData
            )

            pdfHelper.addLineSpacing(20)

            tableData.clear()

            if (ticket!!.transportCo.isEmpty()) {
                tableData.add(arrayListOf("Company", "Not Specified"))
            } else {
                tableData.add(arrayListOf("Company", ticket!!.transportCo))
            }

            if (ticket!!.driverName.isEmpty()) {
                tableData.add(arrayListOf("Truck Driver", "Not Specified"))
            } else {
                tableData.add(arrayListOf("Truck Driver", ticket!!.driverName))
            }

            if (ticket!!.rego.isEmpty()) {
                tableData.add(arrayListOf("Truck Rego", "Not Specified"))
            } else {
                tableData.add(arrayListOf("Truck Rego", ticket!!.rego))
            }

            if (ticket!!.externalDocketNo.isEmpty()) {
                tableData.add(arrayListOf("Ext. Docket No.", "Not Specified"))
            } else {
                tableData.add(arrayListOf("Ext. Docket No.", ticket!!.externalDocketNo))
            }

            pdfHelper.drawTable(
                "Transport Details",
                tableData.size,
                2,
                20f,
                arrayListOf(100f, 430f),
                1f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableData
            )

            pdfHelper.addLineSpacing(20)

            // The silo table exists only for multiple-silo tickets. It starts with a Silo/Amount
            // row and shows None when the ticket has no silos.
            if (ticket!!.subType == TicketSubType.MultipleSilos) {
                tableData.clear()

                tableData.add(arrayListOf("Silo", "Amount"))
                if (ticket!!.ticketSilos.isNotEmpty()) {
                    for (silo in ticket!!.ticketSilos) {
                        val foundSilo = GeneralHelper.Factory.getSiloIdSilo(silo.id, farms)
                        // Silos not found in the loaded farms are listed as Unknown Silo.
                        var siloName = "Unknown Silo"
                        if (foundSilo != null) {
                            siloName = foundSilo.name
                        }

                        val amount = silo.amount
                        var amountString = "${GeneralHelper.Factory.doubleToString(amount)}t"
                        // Percentage rows read "<amount>% (<tonnes>t)", with tonnes from
                        // actualAmount using getAmount().first; Actual rows read "<amount>t".
                        if (ticket!!.siloAmountsType != SiloAmountsType.Actual) {
                            val tonnes = silo.actualAmount(
                                ticket!!.siloAmountsType,
                                ticket!!.getAmount().first
                            )
                            amountString = "${GeneralHelper.Factory.doubleToString(amount)}% (${GeneralHelper.Factory.doubleToString(tonnes)}t)"
                        }

                        tableData.add(arrayListOf(siloName, amountString))
                    }
                } else {
                    tableData.add(arrayListOf("None", ""))
                }

                pdfHelper.drawTable("Silo Details", tableData.size, 2, 20f,
                    arrayListOf(190f, 340f), 1f, arrayListOf(0, 0),
                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                    arrayListOf(Color.BLACK, Color.BLACK), true, tableData)
                pdfHelper.addLineSpacing(20)
            }

            pdfHelper.setFontSize(14)
            if (ticket!!.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
            }

            if (GeneralHelper.Factory.grainSettings.ticketDisclaimer.isNotEmpty()) {
                pdfHelper.addLineSpacing(20)
                pdfHelper.addStandardTextWithHeader(
                    "Disclaimer",
                    GeneralHelper.Factory.grainSettings.ticketDisclaimer,
                    0
                )
            }

            // The file name is fixed, so each export overwrites the previous one in the cache
            // directory.
            val file = File(requireActivity().cacheDir, "Ingoing_Grain_Ticket.pdf")
            pdfHelper.finishPage()
            pdfHelper.writeToFile(file)

            // The authority is the package name plus ".fileprovider", and it must match the
            // provider the app declares.
            val path: Uri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider",
                file
            )
            // The viewer gets temporary read access to the URI, and the viewer activity is not
            // kept in the back stack.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(path, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    companion object {

        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Packs the ticket and the read-only flag under the keys that onCreate reads.
         */
        fun newInstance(ticket: Ticket, readOnly: Boolean): IngoingGrainDetailFragment {

            val fragment = IngoingGrainDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
