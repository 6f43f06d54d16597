/*
 * Shows and edits one grazing record in a dialog fragment, fed by several realtime database
 * listeners. The listeners keep the shared lists (farms, users, livestock, paddock maps) and the
 * record itself current. The form stays behind a progress bar until each listener has had its
 * first load, and then setupRecordDetails fills it from the record. Edits from text fields,
 * pickers and the start, finish and restart buttons are passed to record.update as maps of field
 * names to values. The record's node listener applies changed fields and renders the form again.
 * The record can also be exported to a PDF, with an optional map snapshot of its paddocks, and
 * opened in a viewer.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrazingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.general.MapViewDialogFragment
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.ActivityLivestock
import com.milenia.farmsimple.models.activities.FeedUnits
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectPaddocksFragment
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Acts as its own OnMapReadyCallback: createGrazingPdf hands this fragment to getMapAsync, and
 * onMapReady draws the paddocks, takes a snapshot and then calls createPdf.
 */
class GrazingDetailFragment : BaseDialogFragment(), OnMapReadyCallback {

    /**
     * Backing field for the view binding. It is created in onCreateView and set to null in
     * onDestroyView, so it only holds a value while the fragment has a view.
     */
    private var _binding: FragmentGrazingBinding? = null
    /**
     * Asserts that the binding exists. Database callbacks can arrive after the view is gone, which
     * is why checkInitialLoadComplete tests view != null before it uses the binding.
     */
    private val binding get() = _binding!!

    private lateinit var farmsRecyclerView: RecyclerView
    private lateinit var livestockRecyclerView: RecyclerView

    /**
     * The grazing record being shown, taken from the fragment arguments in onCreate and kept
     * current by the record listeners in onStart. Most methods dereference it with !!, so the
     * fragment must be built with a record, as newInstance does.
     */
    var record: Grazing? = null
    /**
     * When true, the status buttons are hidden and no swipe-to-delete is attached. Editing
     * controls are also disabled through userCanEditGrazing(readOnly, ...), and the activity title
     * changes.
     */
    private var readOnly = false

    /**
     * These six views are found in the host activity, not in this fragment's binding, so the
     * activity layout must contain them. The status-button code asserts them non-null.
     */
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    private var restartButton: Button? = null
    /**
     * Holds the EditText that has focus; the focus listener sets and clears it. onStop and
     * setupRecordDetails clear its focus so that the focus-loss branch saves the pending text.
     */
    private var focusedEditText: EditText? = null
    /**
     * Sum of every record paddock's area, converted to the subscriber's paddock units.
     * calcPaddocksTotalSize resets and recomputes it, and finishing the grazing writes it as
     * areaCovered.
     */
    private var totalSize = 0.0
    private var shortAnimationDuration: Int = 0

    /**
     * Assigned in onMapReady and only used there while the paddock polygons are drawn for the PDF.
     */
    private var map: GoogleMap? = null
    /**
     * Snapshot of the map for the PDF; when null, createPdf adds no map page. Each path into
     * createPdf first sets it, either to a snapshot or to null.
     */
    private var mapBitmap: Bitmap? = null

    /**
     * Tapping a livestock row opens GrazingLivestockDetailFragment for that entry, with the full
     * livestock list to choose from and the current readOnly flag.
     */
    private val livestockAdapter: GrazingLivestockRecyclerViewAdapter =
        GrazingLivestockRecyclerViewAdapter(object:
            GrazingLivestockRecyclerViewAdapter.OnLivestockListInteractionListener {
            override fun onListInteractionListener(activityLivestock: ActivityLivestock) {
                val fragment = GrazingLivestockDetailFragment.newInstance(activityLivestock,
                    livestock, readOnly, LivestockAdapterSelectionListener(this@GrazingDetailFragment))
                val manager = requireActivity().supportFragmentManager
                fragment.show(manager, "dialog")
            }
        })

    /**
     * Takes two callbacks: a farm tap opens SelectPaddocksFragment focused on that farm, and a
     * paddock tap opens PaddockDetailsDialogFragment for that paddock.
     */
    private val farmsAdapter: ActivityFarmRecyclerViewAdapter =
        ActivityFarmRecyclerViewAdapter(object:
            GrazingDetailFragment.OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                val fragment = SelectPaddocksFragment.newInstance(grazing = record!!, selectedFarmId = farm.id)
                val manager = requireActivity().supportFragmentManager
                fragment.show(manager, "dialog")
            }
        }, object:
            GrazingDetailFragment.OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                val fragment = PaddockDetailsDialogFragment.newInstance(
                    PaddockDetailsUpdateListener(this@GrazingDetailFragment), paddock)
                val manager = requireActivity().supportFragmentManager
                fragment.show(manager, "dialog")
            }
        })

    /**
     * Subscriber-wide lists filled by the database listeners set up in onStart. The add handlers
     * skip ids already in a list, so a child delivered a second time, for example after onStart
     * runs again, is not added twice.
     */
    var farms = ArrayList<Farm>()
    var users = ArrayList<FsUser>()
    var livestock = ArrayList<Livestock>()
    /**
     * Each flag starts true and is cleared by the first value event of its listener.
     * checkInitialLoadComplete shows the form only when all four are false and every farm has
     * loaded its paddocks.
     */
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var livestockInitialLoad = true
    var grazingInitialLoad = true

    /**
     * showPaddocksDetail chooses between the farms adapter's details mode and overview mode. Each
     * render forces it on while the record is in progress, and the paddock details link toggles
     * it.
     */
    var initialLoad = true
    var showPaddocksDetail = false

    /**
     * Reads the record and the read-only flag from the arguments that newInstance writes. A
     * missing key leaves the field at its default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                var r: Grazing? = null
                // API 33 added the typed getParcelable overload. Older versions use the untyped
                // call, which is deprecated from 33 on.
                if (Build.VERSION.SDK_INT >= 33) {
                    r = it.getParcelable(ARG_ITEM_ID, Grazing::class.java)
                } else {
                    r = it.getParcelable(ARG_ITEM_ID)
                }
                // A null parcel leaves record unchanged, which is null for a fresh instance;
                // onCreateView would then fail on record!!.
                if (r != null) {
                    // Load the content specified by the fragment arguments
                    record = r
                }
            }

            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Builds the view and wires the adapters and listeners, but shows only the progress bar.
     * checkInitialLoadComplete fills the form later, once the database listeners report their
     * first load.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is only inflated the first time or after onDestroyView has cleared it;
        // otherwise the existing binding is reused.
        if (_binding == null) _binding = FragmentGrazingBinding.inflate(inflater, container, false)

        // Set the livestock adapter
        livestockRecyclerView = binding.activityLivestockList
        with(livestockRecyclerView) {
            layoutManager = LinearLayoutManager(activity)
            adapter = livestockAdapter
        }

        // Set the farm adapter
        farmsRecyclerView = binding.activityFarmList
        with(farmsRecyclerView) {
            layoutManager = LinearLayoutManager(activity)
            adapter = farmsAdapter
        }
        // Empties the farms adapter so that a re-created view does not show farms from an earlier
        // render before the first load completes.
        farmsAdapter.clearSprayLogFarms()
        farmsAdapter.clearFarms()

        // The detail view stays hidden until checkInitialLoadComplete swaps these two
        // visibilities.
        binding.detailProgressBar.visibility = View.VISIBLE
        binding.grazingDetailView.visibility = View.GONE

        // The operators and due-date links open their dialogs; setupRecordDetails enables or
        // disables them for each render.
        binding.textViewOperators.setOnClickListener {operatorsClicked()}
        binding.textViewDue.setOnClickListener{scheduledDateClicked()}

        // The initial strings are captured now, so the Done action compares typed text with the
        // values at view creation. Feed values are compared as Double.toString text, so a feedIn
        // of 0.0 is held as 0.0 in text form.
        setupEditTextListeners(binding.editTextDescription, "description", record!!.description)
        setupEditTextListeners(binding.feedInEditText, "feedIn", record!!.feedIn.toString())
        setupEditTextListeners(binding.feedOutEditText, "feedOut", record!!.feedOut.toString())
        setupEditTextListeners(binding.editTextNotes, "notes", record!!.notes)

        binding.editTextDescription.clearFocus()

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime);

        var mapView = binding.mapView
        // MapView needs its lifecycle calls forwarded by hand. This onCreate pairs with the
        // onDestroy in onDestroyView.
        mapView.onCreate(savedInstanceState)

        // The status controls live in the host activity layout. configureStatusButtons needs all
        // six to be found, because it asserts them non-null.
        startButton = requireActivity().findViewById(R.id.grazingStartButton)
        finishButton = requireActivity().findViewById(R.id.grazingFinishButton)
        buttonsView = requireActivity().findViewById(R.id.grazing_buttons_view)
        infoView = requireActivity().findViewById(R.id.grazing_info_view)
        infoTextView = requireActivity().findViewById(R.id.grazing_info_text_view)
        restartButton = requireActivity().findViewById(R.id.grazing_restart_button)
        configureStatusButtons()

        // Swipe-to-delete is attached only if the record is editable when the view is created.
        // Later permission changes neither attach nor detach it.
        if (!readOnly) {
            if (GeneralHelper.Factory.userCanEditGrazing(false, record)) {
                initLivestockSwipe()
            }
            startButton!!.setOnClickListener { startButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
        } else {
            requireActivity().findViewById<LinearLayout>(R.id.grazing_buttons).visibility =
                View.GONE
            infoView?.visibility = View.GONE
        }

        if (readOnly) {
            // The activity title changes only in read-only mode; otherwise it is left as it is.
            requireActivity().title = "Grazing History"
        }

        return binding.root

    }

    /**
     * The MapView is destroyed while the binding still exists. The binding is then released, so
     * later callbacks see view == null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding?.mapView?.onDestroy()
        _binding = null
    }

    /**
     * Registers the database listeners each time the fragment starts: farms with their per-farm
     * paddocks, users, paddock maps, livestock and the record's own node. Each listener is also
     * passed, with its reference, to appendChildFirebaseObserver or appendValueFirebaseObserver.
     */
    override fun onStart() {
        super.onStart()

        farmsAdapter.clearFarms()
        setupFarmObservers()
        setupUserObservers()
        setupPaddockMapObservers()

        // Setup an observer to load livestock from the DB
        val dbLiveStockRef = db.child("subscribers/"+GeneralHelper.Factory.subscription.id+"/livestock")

        // Keeps the livestock list in step with the subscriber's livestock node. These updates do
        // not render the form again by themselves.
        val liveStockListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // A linear scan for an equal id: a match sets index to -1 and stops, so only
                // unseen ids are appended. For ids [a, b] and a new c, index ends at 2 and c is
                // added; a second delivery of b is ignored.
                val itemId = dataSnapshot.key!!
                val l = Livestock(itemId, dataSnapshot)
                // Check this not already in the list
                var index = 0
                for (livestock in livestock) {
                    if (livestock.id == l.id) {
                        index = -1
                        break
                    }
                    index++
                }
                if (index > -1) {
                    livestock.add(l)
                }
            }

            // Replaces the entry with the same id. A changed child whose id is not in the list is
            // ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val itemId = dataSnapshot.key!!
                val l = Livestock(itemId, dataSnapshot)
                val index = livestock.indexOfFirst { it.id == l.id }
                if (index > -1) {
                    livestock[index] = l
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val itemId = dataSnapshot.key!!
                // The Livestock is built only to read its id, which is the snapshot key.
                val l = Livestock(itemId, dataSnapshot)
                val index = livestock.indexOfFirst { it.id == l.id }
                if (index > -1) {
                    livestock.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                return
            }

            override fun onCancelled(databaseError: DatabaseError) {
                return
            }
        }
        // The child query is ordered by name, so the first load delivers children in name order.
        // Later additions are appended at the end and the list is never re-sorted.
        dbLiveStockRef.orderByChild("name").addChildEventListener(liveStockListener)
        appendChildFirebaseObserver(dbLiveStockRef, liveStockListener)

        // The first value event marks livestock as loaded. Later value events fire on any change
        // under the node, and they also call checkInitialLoadComplete, which renders the form
        // again once everything is loaded.
        val valueListener : ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                livestockInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // DO NOTHING
            }
        }
        dbLiveStockRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(dbLiveStockRef, valueListener)

        // Setup an observer to receive updates from the DB

        val dbRef = db.child("subscribers/"+GeneralHelper.Factory.subscription.id+"/grazing/"+record!!.id)

        // Listens to the record's own node, so each child event carries one field of the record.
        // The field is applied through updateFromSnapshot or removeFromSnapshot.
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Added-child events are skipped until the record's first value event, because
                // those fields already came with the parcelled record. After that, a newly added
                // field is applied and the form is rendered again.
                if (!grazingInitialLoad) {
                    record!!.updateFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupRecordDetails(requireView())
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // Changed fields are applied even during the initial load. They also re-run
                // configureStatusButtons, so a status change updates the start, finish and restart
                // controls.
                record!!.updateFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupRecordDetails(requireView())

                    if (!readOnly) {
                        configureStatusButtons()
                    }
                }
            }

            // Removed fields are ignored until the first value event, in the same way as added
            // ones.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                if (!grazingInitialLoad) {
                    record!!.removeFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupRecordDetails(requireView())
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                return
            }

            override fun onCancelled(databaseError: DatabaseError) {
                return
            }
        }

        dbRef.addChildEventListener(childListener)
        appendChildFirebaseObserver(dbRef, childListener)

        // Its first value event clears grazingInitialLoad, after which added and removed fields
        // are applied. Any later change under the record also re-runs checkInitialLoadComplete and
        // so renders the form again.
        val recordValueListener : ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                grazingInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // DO NOTHING
            }
        }
        dbRef.addValueEventListener(recordValueListener)
        appendValueFirebaseObserver(dbRef, recordValueListener)
    }

    /**
     * Clearing focus fires the focus-change listener from setupEditTextListeners. Its focus-loss
     * branch saves any typed description, feed or notes value before the fragment stops.
     */
    override fun onStop() {
        super.onStop()

        if (focusedEditText != null && focusedEditText!!.hasFocus()) {
            focusedEditText!!.clearFocus()
        }
    }

    /**
     * Sets the activity's status controls from the record. A charged-out record shows only an info
     * message. Otherwise, if the record is completed, the user is an operator or the user has
     * grazing enabled, the buttons follow the status: Scheduled enables Start, InProgress enables
     * Finish, and completed shows the info message with Restart. Anyone else sees a not-assigned
     * message. A status that matches none of the three branches changes nothing.
     */
    fun configureStatusButtons() {

        val r = record!!

        if (r.chargedOut) {
            configStatusButtonsView(active = false, canEdit = false, chargedOut = true)
        } else if (r.isCompleted() || r.userIsOperator(GeneralHelper.Factory.user.id) ||
            GeneralHelper.Factory.user.grazingEnabled()) {
            if (r.status == PlantingStatus.Scheduled) {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)
                configStatusButtonsView(active = true, canEdit = true)
            } else if (r.status == PlantingStatus.InProgress) {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)
                configStatusButtonsView(active = true, canEdit = true)
            } else if (r.isCompleted()) {
                configStatusButtonsView(active = false, canEdit = true)

                val requiredFeature = Feature.LivestockGrazing
                if (!GeneralHelper.checkIfFeatureUnlocked(requiredFeature, requireContext())) {
                    setButtonEnabledState(restartButton!!, false)
                } else {
                    setButtonEnabledState(restartButton!!, true)
                }
            }
        } else {
            configStatusButtonsView(active = true, canEdit = false)
        }
    }

    /**
     * Maps the three cases to visibility. Charged out, and active but not editable, both hide the
     * buttons and Restart and show a message. Active and editable shows the buttons and hides the
     * message. Inactive shows the completed message. The last two branches leave Restart's
     * visibility as it was.
     */
    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean = false) {

        if (chargedOut) {
            buttonsView!!.visibility = View.GONE
            restartButton!!.visibility = View.GONE
            infoView!!.visibility = View.VISIBLE
            infoTextView!!.text = "Grazing charged out"
        } else if (active) {
            if (!canEdit) {
                buttonsView!!.visibility = View.GONE
                restartButton!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Task not assigned to you"
            } else {
                buttonsView!!.visibility = View.VISIBLE
                infoView!!.visibility = View.GONE
            }
        } else {
            buttonsView!!.visibility = View.GONE
            infoView!!.visibility = View.VISIBLE
            infoTextView!!.text = "Task Completed"
        }
    }

    /**
     * Gate for the first render. It returns early until farms, users, livestock and the record
     * have each had their first value event and every loaded farm reports its paddocks loaded.
     * Once past the gate, every call, including those from later value events, renders the form
     * again and refreshes both adapters.
     */
    internal fun checkInitialLoadComplete()  {

        if (farmsInitialLoad || usersInitialLoad || livestockInitialLoad || grazingInitialLoad) {
            return
        }

        // Check the farm paddock initial load complete
        for (farm in farms) {
            // Each farm added in setupFarmObservers carries its own paddock load flag, so one farm
            // still loading its paddocks holds back the whole form. With no farms, this loop
            // passes at once.
            if (farm.paddocksInitialLoad) {
                return
            }
        }

        initialLoad = false

        // Value events can arrive after onDestroyView; this check keeps the binding from being
        // read while it is null.
        if (view != null) {
            binding.detailProgressBar.visibility = View.GONE
            binding.grazingDetailView.visibility = View.VISIBLE

            setupRecordDetails(requireView())
            livestockAdapter.notifyDataSetChanged()
            farmsAdapter.notifyDataSetChanged()
        }
    }

    private fun setupFarmObservers() {
        // Setup an observer to load farms from the DB
        val dbFarmsRef = db.child("subscribers/"+GeneralHelper.Factory.subscription.id+"/farms")

        // Tracks the subscriber's farms. Each newly seen farm gets its own paddock listeners on
        // the database location given by the farm's url.
        val childListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val itemId = dataSnapshot.key!!
                val f = Farm(itemId, dataSnapshot)
                // Check this not already in the list
                var index = 0
                // The same duplicate scan as for livestock: only a farm whose id is not yet
                // present is appended and given listeners, so a repeated delivery does not
                // register a second set of paddock listeners.
                for (farm in farms) {
                    if (farm.id == f.id) {
                        index = -1
                        break
                    }
                    index++
                }
                if (index > -1) {
                    farms.add(f)
                    // getReferenceFromUrl resolves the farm's stored url to a reference in the
                    // default database instance, and the paddocks child beneath it is listened to.
                    val dbPaddocksRef =
                        FirebaseDatabase.getInstance().getReferenceFromUrl(f.url).child("paddocks")

                    val childPaddocksListener = FarmPaddockChildListener(f)
                    dbPaddocksRef.orderByChild("name").addChildEventListener(childPaddocksListener)
                    appendChildFirebaseObserver(dbPaddocksRef, childPaddocksListener)

                    // FarmInitialLoadListener is given the farm and this fragment.
                    // checkInitialLoadComplete is internal, so classes in the same module can call
                    // it.
                    val valuePaddocksListener = FarmInitialLoadListener(f, this@GrazingDetailFragment)
                    dbPaddocksRef.addValueEventListener(valuePaddocksListener)
                    appendValueFirebaseObserver(dbPaddocksRef, valuePaddocksListener)
                }
            }

            // Farm changes and removals are ignored, so the farms list only grows while the
            // fragment runs.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                return
            }

            override fun onCancelled(databaseError: DatabaseError) {
                return
            }
        }
        val farmsQuery: Query = dbFarmsRef.orderByChild("name")
        // The child listener runs on the name-ordered query. The value listener below and both
        // registration helpers use the plain farms reference.
        farmsQuery.addChildEventListener(childListener)
        appendChildFirebaseObserver(dbFarmsRef, childListener)

        // The first value event marks farms as loaded; later ones re-run the load check, like the
        // other value listeners.
        val valueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // DO NOTHING
            }
        }
        dbFarmsRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(dbFarmsRef, valueListener)
    }

    private fun setupUserObservers() {

        // The user list is emptied before the listeners are registered again, unlike farms and
        // livestock, so each start rebuilds it from the initial child events.
        users.clear()

        // Setup an observer to load users from the DB
        val dbUsersRef = db.child("subscribers/" + GeneralHelper.Factory.subscription.id + "/users")

        val childListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val itemId = dataSnapshot.key!!
                val u = FsUser(itemId, dataSnapshot)
                // Check this not already in the list
                var index = 0
                for (user in users) {
                    if (user.id == u.id) {
                        index = -1
                        break
                    }
                    index++
                }
                if (index > -1) {
                    users.add(u)
                }
            }

            // Only additions are tracked for users; changed or removed users stay as they were
            // first loaded.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                return
            }

            override fun onCancelled(databaseError: DatabaseError) {
                return
            }
        }

        dbUsersRef.addChildEventListener(childListener)
        appendChildFirebaseObserver(dbUsersRef, childListener)

        val valueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // DO NOTHING
            }
        }
        dbUsersRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(dbUsersRef, valueListener)
    }

    /**
     * Paddock outlines for the subscriber, matched to record paddocks by id in onMapReady. Their
     * load flag is not part of checkInitialLoadComplete; createGrazingPdf only uses it to decide
     * whether to offer the map.
     */
    private var paddockMaps = ArrayList<PaddockMap>()
    private var paddockMapsInitialLoad = true

    private fun setupPaddockMapObservers() {
        // Setup an observer to load paddock maps from the DB
        val dbPaddockMapsRef = db.child("subscribers/"+GeneralHelper.Factory.subscription.id+"/paddockMaps")

        val childListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // Uses key.toString() where the other handlers assert the key with !!. The
                // resulting id goes through the same duplicate scan.
                val itemId = dataSnapshot.key.toString()
                val p = PaddockMap(itemId, dataSnapshot)
                // Check this not already in the list
                var index = 0
                for (pad in paddockMaps) {
                    if (pad.id == p.id) {
                        index = -1
                        break
                    }
                    index++
                }
                if (index > -1) {
                    paddockMaps.add(p)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val itemId = dataSnapshot.key!!
                val p = PaddockMap(itemId, dataSnapshot)
                val index = paddockMaps.indexOfFirst { it.id == p.id }
                if (index > -1) {
                    paddockMaps[index] = p
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val itemId = dataSnapshot.key!!
                val p = PaddockMap(itemId, dataSnapshot)
                val index = paddockMaps.indexOfFirst { it.id == p.id }
                if (index > -1) {
                    paddockMaps.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                return
            }

            override fun onCancelled(databaseError: DatabaseError) {
                return
            }
        }
        dbPaddockMapsRef.addChildEventListener(childListener)
        appendChildFirebaseObserver(dbPaddockMapsRef, childListener)

        val valueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only the flag is cleared; changes to paddock maps do not render the form again.
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // DO NOTHING
            }
        }
        dbPaddockMapsRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(dbPaddockMapsRef, valueListener)
    }

    /**
     * Rebuilds every part of the form from record: operators, dates, status, description,
     * livestock, farms with totals, feed and notes. It runs after the initial load, on later value
     * events, on changes to record fields and after finishing. It returns at once if record is
     * null.
     */
    private fun setupRecordDetails(v: View) {

        val r = record ?: return

        // Clear any edit text fields focus
        if (focusedEditText != null && focusedEditText!!.hasFocus() ) {
            // Clearing focus first lets the focus listener save any pending text before the
            // setText calls below overwrite the field.
            focusedEditText!!.clearFocus()
        }

        // Set up the values
        val operatorsTextView = v.findViewById<TextView>(R.id.textViewOperators)
        // Operators, scheduled date, description and Add Farm are editable only when the user has
        // grazing enabled and userCanEditGrazing(readOnly, r) allows it. Livestock, feed and notes
        // check only the second condition.
        if (!GeneralHelper.Factory.user.grazingEnabled() || !GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            if (r.operators.size == 0) {
                operatorsTextView.text = getString(R.string.none)
            } else {
                operatorsTextView.text = r.getOperatorNames()
            }
            operatorsTextView.setTextColor(Color.DKGRAY)
            operatorsTextView.isEnabled = false
        } else {
            if (r.operators.size == 0) {
                operatorsTextView.text = getString(R.string.select)
            } else {
                operatorsTextView.text = r.getOperatorNames()
            }
            operatorsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            operatorsTextView.isEnabled = true
        }
        val scheduledDateTextView = v.findViewById<TextView>(R.id.textViewDue)
        scheduledDateTextView.text = r.scheduledDateString()
        if (!GeneralHelper.Factory.user.grazingEnabled() || !GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            scheduledDateTextView.setTextColor(Color.DKGRAY)
            scheduledDateTextView.isEnabled = false
        } else {
            scheduledDateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            scheduledDateTextView.isEnabled = true
        }
        val startDateTextView: TextView = v.findViewById(R.id.textViewStarted)
        val startTimeTextView: TextView = v.findViewById(R.id.started_time_text_view)
        // A startedDate of 0 means not started: the date shows the none string and the time view
        // is hidden.
        if (r.startedDate > 0) {
            startDateTextView.text = r.startedDateString()
            startTimeTextView.text = r.startedTimeString()
            startDateTextView.visibility = View.VISIBLE
            startTimeTextView.visibility = View.VISIBLE
            // Only an Owner outside read-only mode can change the start date and time, and only
            // while the record is not charged out. Both views open the same date-and-time picker.
            if (GeneralHelper.Factory.user.permissions() == FsUserPermissions.Owner && !readOnly) {
                if (!r.chargedOut) {
                    startDateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    startTimeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    startDateTextView.isEnabled = true
                    startTimeTextView.isEnabled = true
                    startDateTextView.setOnClickListener { startedDateClicked() }
                    startTimeTextView.setOnClickListener { startedDateClicked() }
                } else {
                    startDateTextView.isEnabled = false
                    startTimeTextView.isEnabled = false
                }
            } else {
                startDateTextView.isEnabled = false
                startTimeTextView.isEnabled = false
            }
        } else {
            startDateTextView.text = getString(R.string.none)
            startTimeTextView.visibility = View.GONE
        }
        val completedDateTextView: TextView = v.findViewById(R.id.textViewCompleted)
        val completedTimeTextView: TextView = v.findViewById(R.id.completed_time_text_view)
        // The completed date follows the same rules as the started date: 0 shows none, and only an
        // Owner in edit mode can tap to change it, on a record that is not charged out.
        if (r.completedDate > 0) {
            completedDateTextView.text = r.completedDateString()
            completedTimeTextView.text = r.completedTimeString()
            completedDateTextView.visibility = View.VISIBLE
            completedTimeTextView.visibility = View.VISIBLE
            if (GeneralHelper.Factory.user.permissions() == FsUserPermissions.Owner && !readOnly) {
                if (!r.chargedOut) {
                    completedDateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    completedTimeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    completedDateTextView.isEnabled = true
                    completedTimeTextView.isEnabled = true
                    completedDateTextView.setOnClickListener { completedDateClicked() }
                    completedTimeTextView.setOnClickListener { completedDateClicked() }
                } else {
                    completedDateTextView.isEnabled = false
                    completedTimeTextView.isEnabled = false
                }
            } else {
                completedDateTextView.isEnabled = false
                completedTimeTextView.isEnabled = false
            }
        } else {
            completedDateTextView.text = getString(R.string.none)
            completedTimeTextView.visibility = View.GONE
        }
        val statusImageView = v.findViewById<ImageView>(R.id.status_image_view)
        val ctx = statusImageView.context
        // The tint and icon come from the record, and the label and its colour from the status, so
        // all four follow status changes.
        ImageViewCompat.setImageTintList(statusImageView,
            ColorStateList.valueOf(ContextCompat.getColor(ctx, r.statusColour())))
        statusImageView.setImageResource(r.statusIcon())
        val statusTextView = v.findViewById<TextView>(R.id.textViewStatus)
        statusTextView.text = r.status.string()
        statusTextView.setTextColor(ContextCompat.getColor(requireContext(), r.status.colour()))

        val descriptionEditText: EditText = v.findViewById(R.id.editTextDescription)
        if (!GeneralHelper.Factory.user.grazingEnabled() || !GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            descriptionEditText.setText(r.description)
            descriptionEditText.isEnabled = false
            descriptionEditText.setTextColor(Color.DKGRAY)
        } else {
            // An empty description shows a grey placeholder unless the field has focus, so text
            // being typed is not overwritten. The focus listener clears the placeholder when the
            // field gains focus.
            descriptionEditText.isEnabled = true
            if (r.description.isEmpty() ) {
                if (!descriptionEditText.hasFocus()) {
                    descriptionEditText.setText("Leave your description here")
                    descriptionEditText.setTextColor(Color.argb(255,128,128,128))
                }
            } else {
                descriptionEditText.setText(r.description)
                descriptionEditText.setTextColor(Color.BLACK)
            }
        }
        // Livestock
        livestockAdapter.clearLivestock()
        // The livestock adapter is emptied, refilled from the record and sorted on each render. A
        // livestock removed through record.removeLivestock therefore disappears from the list at
        // the next render.
        if (r.livestock.size > 0) {
            for (livestock in r.livestock) {
                livestockAdapter.addLivestock(livestock)
            }
            livestockAdapter.sortLivestock()
        }
        val addLivestockView = v.findViewById<TextView>(R.id.addLivestock)
        // Add opens the livestock detail dialog with no existing entry, and
        // RecordLivestockSelectionListener is handed this fragment. When the record is not
        // editable, the link is blank and disabled.
        if (GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            addLivestockView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            addLivestockView.isEnabled = true
            addLivestockView.text = getString(R.string.add)
            addLivestockView.setOnClickListener {
                val fragment = GrazingLivestockDetailFragment.newInstance(null,
                    livestock, readOnly, RecordLivestockSelectionListener(this))
                val manager = requireActivity().supportFragmentManager
                fragment.show(manager, "dialog")
            }
        } else {
            addLivestockView.setTextColor(Color.DKGRAY)
            addLivestockView.isEnabled = false
            addLivestockView.text = ""
        }

        val addFarmTextView = v.findViewById<TextView>(R.id.addFarm)
        if (!GeneralHelper.Factory.user.grazingEnabled() || !GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            addFarmTextView.isEnabled = false
            addFarmTextView.visibility = View.GONE
        } else {
            addFarmTextView.isEnabled = true
            addFarmTextView.visibility = View.VISIBLE
            addFarmTextView.setOnClickListener {
                // Check all farms not already in a paddock added to the record
                var found = false
                // Looks for a subscriber farm that is not yet on the record; found ends true only
                // when one is missing. For farms [A, B] and record farms [A], A matches and found
                // resets to false, then B has no match, so found becomes true and the picker
                // opens. With no farms, or with every farm already on the record, found ends false
                // and an alert is shown.
                for (farm in farms) {
                    for (recordFarm in r.farms) {
                        if (recordFarm.id == farm.id) {
                            found = true
                            break
                        }
                    } // End of record farm loop
                    if (found) {
                        // Found on record farms, continue loop
                        found = false
                    } else {
                        // This farm not found, continue
                        found = true
                        break
                    }
                } // End of farms loop

                if (found) {
                    val fragment = SelectPaddocksFragment.newInstance(grazing = r)
                    val manager = requireActivity().supportFragmentManager
                    fragment.show(manager, "dialog")
                } else {
                    GeneralHelper.Factory.displayAlert(context, "Add Farm / " +
                            GeneralHelper.Factory.general.paddockNomenclature().string(), "All farms are currently specified")
                }
            }
        }
        // Farms
        val paddocksDetailTextView = v.findViewById<TextView>(R.id.paddock_details)
        // An in-progress record starts in details mode and hides Add Farm. Any other status starts
        // in overview mode and shows Add Farm if it is enabled. With no farms, the link and the
        // paddock map row are hidden.
        if (r.farms.size > 0) {
            paddocksDetailTextView.visibility = View.VISIBLE

            if (r.status == PlantingStatus.InProgress) {
                showPaddocksDetail = true
                paddocksDetailTextView.text = getString(R.string.overview)
                addFarmTextView.visibility = View.GONE
            } else {
                showPaddocksDetail = false
                paddocksDetailTextView.text = getString(R.string.details)
                if (addFarmTextView.isEnabled) {
                    addFarmTextView.visibility = View.VISIBLE
                }
            }
        } else {
            paddocksDetailTextView.visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.paddocks_map_view).visibility = View.GONE
        }
        // The link toggles between the two adapter modes and keeps showPaddocksDetail in step.
        // Each render resets the mode from the status, so a choice made here lasts only until the
        // next render.
        paddocksDetailTextView.setOnClickListener {
            if (!showPaddocksDetail) {
                showPaddocksDetail = true
                farmsAdapter.showDetails()
                farmsAdapter.notifyDataSetChanged()
                paddocksDetailTextView.text = getString(R.string.overview)
                addFarmTextView.visibility = View.GONE
            } else {
                showPaddocksDetail = false
                farmsAdapter.showOverview()
                farmsAdapter.notifyDataSetChanged()
                paddocksDetailTextView.text = getString(R.string.details)
                if (addFarmTextView.isEnabled) {
                    addFarmTextView.visibility = View.VISIBLE
                }
            }
        }
        val paddocksTextView = v.findViewById<TextView>(R.id.paddocks_map_text_view)
        // Both the text and the image open the map dialog for the record's farms.
        paddocksTextView.setOnClickListener { showMapClicked() }
        val paddocksImage = v.findViewById<ImageView>(R.id.paddocks_map_image_view)
        paddocksImage.setOnClickListener { showMapClicked() }

        if (r.farms.size > 0) {
            val paddockTotalTextView = v.findViewById<TextView>(R.id.paddockTotal)
            // Re calculate the total size
            calcPaddocksTotalSize()

            // An areaCovered above zero, which finishing writes, is shown as the actual total in
            // its own stored units. Otherwise the freshly computed totalSize is shown in the
            // subscriber's current paddock units.
            val areaCovered = r.areaCovered
            if (areaCovered > 0.0) {
                val t = "Actual Total: " + GeneralHelper.Factory.doubleToString(areaCovered) + " " +
                        r.areaCoveredUnits.string()
                paddockTotalTextView.text = t
            } else {
                val t = "Total: " + GeneralHelper.Factory.doubleToString(totalSize) + " " +
                        GeneralHelper.Factory.general.paddockUnits().string()
                paddockTotalTextView.text = t
            }
            paddockTotalTextView.setTypeface(Typeface.DEFAULT_BOLD)

            // The adapter gets the record's farms, the subscriber's farms and an edit flag built
            // from the same two checks as the other farm controls, and is then sorted.
            farmsAdapter.setSprayLogFarms(r.farms)
            farmsAdapter.setFarms(farms)
            farmsAdapter.setCanEdit(GeneralHelper.Factory.user.grazingEnabled() &&
                    GeneralHelper.Factory.userCanEditGrazing(readOnly, r))
            farmsAdapter.sortSprayLogFarms()
        } else {
            val paddockTotalTextView = v.findViewById<TextView>(R.id.paddockTotal)
            paddockTotalTextView.text = "No Farms / " + GeneralHelper.Factory.general.paddockNomenclature().strings()

            paddockTotalTextView.setTypeface(Typeface.DEFAULT)
        }

        // Applies the mode chosen above, even when the record has no farms.
        if (!showPaddocksDetail) {
            farmsAdapter.showOverview()
        } else {
            farmsAdapter.showDetails()
        }

        // Feed In
        val feedInEditText = v.findViewById<EditText>(R.id.feed_in_edit_text)
        // Feed values are rewritten from the record on every render. When editable, the unit label
        // opens the shared feed unit picker.
        feedInEditText.setText(GeneralHelper.Factory.doubleToString(r.feedIn))
        val feedInUnitsTextView = v.findViewById<TextView>(R.id.feed_in_units_text_view)
        feedInUnitsTextView.text = r.feedUnits.string()

        if (GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            feedInEditText.setTextColor(Color.BLACK)
            feedInEditText.isEnabled = true
            feedInUnitsTextView.isEnabled = true
            feedInUnitsTextView.setOnClickListener { feedUnitsClicked() }
        } else {
            feedInEditText.setTextColor(Color.DKGRAY)
            feedInEditText.isEnabled = false
            feedInUnitsTextView.isEnabled = false
        }
        // Feed Out
        val feedOutEditText = v.findViewById<EditText>(R.id.feed_out_edit_text)
        feedOutEditText.setText(GeneralHelper.Factory.doubleToString(r.feedOut))
        val feedOutUnitsTextView = v.findViewById<TextView>(R.id.feed_out_units_text_view)
        feedOutUnitsTextView.text = r.feedUnits.string()

        if (GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
            feedOutEditText.setTextColor(Color.BLACK)
            feedOutEditText.isEnabled = true
            feedOutUnitsTextView.isEnabled = true
            feedOutUnitsTextView.setOnClickListener { feedUnitsClicked() }
        } else {
            feedOutEditText.setTextColor(Color.DKGRAY)
            feedOutEditText.isEnabled = false
            feedOutUnitsTextView.isEnabled = false
        }
        // Notes
        val notesEditText: EditText = v.findViewById(R.id.editTextNotes)
        // Notes show a grey placeholder when they are empty, editable and unfocused. They show the
        // none string when empty and not editable, and the stored text otherwise.
        if (r.notes.isEmpty() ) {
            if (GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
                if (!notesEditText.hasFocus()) {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                    notesEditText.setTextColor(Color.argb(255,128,128,128))
                }
            } else {
                notesEditText.setText(getString(R.string.none))
                notesEditText.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
            }
        } else {
            notesEditText.setText(r.notes)
            if (GeneralHelper.Factory.userCanEditGrazing(readOnly, r)) {
                notesEditText.isEnabled = true
            } else {
                notesEditText.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
            }
        }
    }

    private fun operatorsClicked() {
        // The operators and scheduled-date dialogs receive the record itself and handle the change
        // there.
        val fragment = OperatorsDialogFragment.newInstance(grazing = record!!)
        val manager = requireActivity().supportFragmentManager
        fragment.show(manager, "dialog")
    }

    private fun scheduledDateClicked() {
        val fragment = ActivityDueDateFragment.newInstance(grazing = record!!)
        val manager = requireActivity().supportFragmentManager
        fragment.show(manager, "dialog")
    }

    private fun startedDateClicked() {
        // Opens the date-and-time picker at the current started date and writes startedDate only
        // when the picked value differs. The record's change listener then renders the form again.
        val d = record!!.startedDate
        val listener: DateAndTimeFragment.OnDateAndTimeChangeListener = object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != record!!.startedDate) {
                    record!!.update(hashMapOf("startedDate" to date))
                }
            }
        }
        val fragment = DateAndTimeFragment(d, listener)
        val manager = requireActivity().supportFragmentManager
        fragment.show(manager, "dialog")
    }

    private fun completedDateClicked() {
        // Works the same way as startedDateClicked, but for completedDate.
        val d = record!!.completedDate
        val listener: DateAndTimeFragment.OnDateAndTimeChangeListener = object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != record!!.completedDate) {
                    record!!.update(hashMapOf("completedDate" to date))
                }
            }
        }
        val fragment = DateAndTimeFragment(d, listener)
        val manager = requireActivity().supportFragmentManager
        fragment.show(manager, "dialog")
    }

    private fun showMapClicked() {
        // The dialog gets the subscriber's farms list and the record's farms.
        val fragment: MapViewDialogFragment = MapViewDialogFragment()
        fragment.farms = farms
        fragment.activityFarms = record!!.farms
        val manager = requireActivity().supportFragmentManager
        fragment.show(manager, "dialog")

    }

    private fun feedUnitsClicked() {
        // A single-choice dialog for feed units. Positions 0 and 1 match KgDmHa and LbsDmAc, and
        // the record's current unit is preselected.
        val units = arrayOf<CharSequence>(FeedUnits.KgDmHa.string(), FeedUnits.LbsDmAc.string())
        val r = record!!

        var checkedItem = 0
        when (r.feedUnits) {
            FeedUnits.KgDmHa -> checkedItem = 0
            FeedUnits.LbsDmAc -> checkedItem = 1
        }
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Feed Units")
        // A selection only records the index; nothing is saved until OK.
        builder.setSingleChoiceItems(units, checkedItem) { _, which ->
            checkedItem = which
        }

        // Maps the index back to a unit, with KgDmHa as the default. It sets the unit on the local
        // record, saves its ordinal and updates both unit labels at once, since feed in and feed
        // out share the single feedUnits field.
        builder.setPositiveButton("OK") { dialog, _ ->
            var fu = FeedUnits.KgDmHa
            when(checkedItem) {
                0 -> fu = FeedUnits.KgDmHa
                1 -> fu = FeedUnits.LbsDmAc
            }
            r.feedUnits = fu
            r.update(hashMapOf("feedUnits" to fu.ordinal))

            val feedInUnitsTextView = requireView().findViewById<TextView>(R.id.feed_in_units_text_view)
            feedInUnitsTextView.text = fu.string()

            val feedOutUnitsTextView = requireView().findViewById<TextView>(R.id.feed_out_units_text_view)
            feedOutUnitsTextView.text = fu.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        // Create and show the AlertDialog
        builder.create().show()
    }

    /**
     * Starts the grazing with a single update: status InProgress and startedDate as seconds since
     * the epoch. When no operator is set, the current user becomes the only operator under users.
     * For example, 1500 ms is stored as 1.5.
     */
    private fun startButtonClicked() {
        val r = record ?: return

        // Update the record
        val map = HashMap<String, Any>()
        map["status"] = PlantingStatus.InProgress.ordinal
        map["startedDate"] = ((System.currentTimeMillis().toDouble()) / 1000)
        // Check for nobody specified as an operator
        if (r.operators.size == 0) {
            map["users"] = hashMapOf(GeneralHelper.Factory.user.id to GeneralHelper.Factory.user.name())
        }
        r.update(map)
    }

    /**
     * Asks for confirmation, then completes the record with status Completed, a completedDate of
     * now in seconds, and areaCovered with the subscriber's paddock units.
     */
    private fun finishButtonClicked() {
        if (record == null) return

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Finish Grazing")
        builder.setMessage("Please confirm you have finished this grazing record")

        builder.setPositiveButton("OK") { dialog, _ ->
            // Calculate the totalSize
            if (totalSize == 0.0) {
                // Recomputes only when totalSize is 0.0, for example before any render has run
                // calcPaddocksTotalSize. Otherwise the value from the last render is used.
                calcPaddocksTotalSize()
            }
            // Update the record
            val map = hashMapOf<String, Any>()
            map["areaCovered"] = totalSize
            map["areaCoveredUnits"] = GeneralHelper.Factory.general.paddockUnits
            map["status"] = PlantingStatus.Completed.ordinal
            map["completedDate"] = ((System.currentTimeMillis().toDouble()) / 1000)
            record!!.update(map)

            // Redraw the details so the editing buttons hide
            setupRecordDetails(requireView())
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Re-opens a completed record after confirmation. The status goes back to InProgress and
     * completedDate to 0.0, which the render then shows as none; areaCovered is left as stored.
     */
    private fun restartButtonClicked() {
        if (record == null) return

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Re-Start Grazing")
        builder.setMessage("Are you sure you wish to re-start this completed grazing record?")

        builder.setPositiveButton("OK") { dialog, _ ->
            // Update the record
            val map = hashMapOf<String, Any>()
            map["status"] = PlantingStatus.InProgress.ordinal
            map["completedDate"] = 0.0
            record!!.update(map)

            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        // Create and show the AlertDialog
        builder.create().show()
    }

    /**
     * Connects one field to one record field by tag: description, feedIn, feedOut or notes. Done
     * saves from the keyboard, focus loss saves on leaving, and focus gain clears a placeholder.
     * Any other tag does nothing.
     */
    private fun setupEditTextListeners(editText: EditText, tag: String, initialString: String) {

        editText.setOnEditorActionListener(OnEditorActionListener { v, actionId, _ ->
            var handled = false
            when (actionId) {
                // Done acts only on non-empty text and writes only when the text differs from the
                // initialString captured at setup; it then reports the action as handled. Done on
                // an empty field returns false and leaves the default handling in place.
                EditorInfo.IME_ACTION_DONE -> if (v.text.isNotEmpty()) {
                    if (v.text.toString() != initialString) {
                        when(tag) {
                            "description" -> record!!.update(hashMapOf(tag to v.text.toString()))
                            "feedIn" -> {
                                // Feed text is parsed as a Double; unparsable, zero or negative
                                // input is stored as 0.0 and the field is blanked. For example,
                                // 12.5 saves 12.5, while -3 or abc saves 0.0 and clears the text.
                                var re = v.text.toString().toDoubleOrNull()
                                if (re == null || re <= 0.0) re = 0.0
                                if (re > 0.0) {
                                    record!!.update(hashMapOf(tag to re))
                                } else {
                                    record!!.update(hashMapOf(tag to 0.0))
                                    v.text = ""
                                }
                            }
                            "feedOut" -> {
                                var re = v.text.toString().toDoubleOrNull()
                                if (re == null || re <= 0.0) re = 0.0
                                if (re > 0.0) {
                                    record!!.update(hashMapOf(tag to re))
                                } else {
                                    record!!.update(hashMapOf(tag to 0.0))
                                    v.text = ""
                                }
                            }
                            "notes" -> record!!.update(hashMapOf(tag to v.text.toString()))
                            else -> {}
                        }
                    }
                    handled = true
                }
                else -> {}
            }
            handled
        })
        editText.onFocusChangeListener = OnFocusChangeListener { v: View, hasFocus: Boolean ->
            val et = v as EditText
            // On focus loss the field is saved. Description and notes are written only when they
            // differ from the record, and the placeholder returns if they are unchanged and empty.
            // Feed values are always written, with the same parsing as Done.
            if (!hasFocus) {
                focusedEditText = null
                when(tag) {
                    "description" -> {
                        if (et.text.toString() != record!!.description) {
                            // Update the record
                            record!!.update(hashMapOf(tag to et.text.toString()))
                        } else {
                            if (et.text.isEmpty()) {
                                et.setText(getString(R.string.description_empty_message))
                                et.setTextColor(Color.argb(255,128,128,128))
                            }
                        }
                    }
                    "feedIn" -> {
                        var re = et.text.toString().toDoubleOrNull()
                        if (re == null || re <= 0.0) re = 0.0
                        if (re > 0.0) {
                            record!!.update(hashMapOf(tag to re))
                        } else {
                            record!!.update(hashMapOf(tag to 0.0))
                            et.setText("")
                        }
                    }
                    "feedOut" -> {
                        var re = et.text.toString().toDoubleOrNull()
                        if (re == null || re <= 0.0) re = 0.0
                        if (re > 0.0) {
                            record!!.update(hashMapOf(tag to re))
                        } else {
                            record!!.update(hashMapOf(tag to 0.0))
                            et.setText("")
                        }
                    }
                    "notes" -> {
                        if (et.text.toString() != record!!.notes) {
                            // Update the record
                            record!!.update(hashMapOf(tag to et.text.toString()))
                        } else {
                            if (et.text.isEmpty()) {
                                et.setText(getString(R.string.notes_empty_message))
                                et.setTextColor(Color.argb(255,128,128,128))
                            }
                        }
                    }
                    else -> {}
                }
            } else {
                // Store a reference to this edit text so focus can be cleared on stop
                focusedEditText = et
                // On focus gain the placeholder is removed when the record value is empty or 0.0,
                // so the user starts from a blank field with black text.
                when (tag) {
                    "description" -> {
                        if (record!!.description.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                    "feedIn" -> {
                        if (record!!.feedIn == 0.0) {
                            et.setText("")
                        }
                    }
                    "feedOut" -> {
                        if (record!!.feedOut == 0.0) {
                            et.setText("")
                        }
                    }
                    "notes" -> {
                        if (record!!.notes.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Enabled buttons get white text and disabled ones a translucent grey, so the state can be
     * seen as well as enforced.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.setTextColor(Color.WHITE)
        } else {
            button.setTextColor(Color.argb(180,128,128,128))
        }
    }

    /**
     * Resets totalSize to 0.0 first, so a null record or a record with no farms leaves 0.0.
     * paddock.convert turns each paddock's area into the subscriber's paddock units before it is
     * added.
     */
    private fun calcPaddocksTotalSize() {
        totalSize = 0.0
        val r = record ?: return
        if (r.farms.size > 0) {
            for (farm in r.farms) {
                for (paddock in farm.paddocks) {
                    totalSize += paddock.convert(GeneralHelper.Factory.general.paddockUnits())
                }
            }
        }
    }

    /**
     * Attaches swipe handling to the livestock list. Both directions are accepted, but only a left
     * swipe by a user with grazing enabled asks to remove the entry.
     */
    private fun initLivestockSwipe() {
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                if (!GeneralHelper.Factory.user.grazingEnabled()) {
                    return
                }
                // notifyDataSetChanged redraws the swiped row in place before any dialog, so a
                // cancelled swipe or a right swipe leaves the list unchanged. Deletion happens
                // only through record.removeLivestock after confirmation.
                val position = viewHolder.adapterPosition
                val livestock: ActivityLivestock? = livestockAdapter.getLivestock(position)
                livestockAdapter.notifyDataSetChanged()
                when(direction) {
                    ItemTouchHelper.LEFT -> {
                        // User wants to remove a livestock
                        if (livestock != null) {
                            val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            builder.setTitle("Remove Livestock")
                            builder.setMessage("Are you sure you wish to remove this livestock?")
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                record!!.removeLivestock(livestock)
                                dialog.dismiss()
                            }
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }

            // Paints a delete background and icon behind a left swipe. The default onChildDraw,
            // which moves the row, is only called in that branch, so right swipes, and users
            // without grazing enabled, show no movement.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                     actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && GeneralHelper.Factory.user.grazingEnabled()) {

                    val itemView = viewHolder.itemView
                    // The icon is a square a third of the row height wide, inset by that same
                    // amount from the right edge, top and bottom. For a 90 px row, offset is 30,
                    // so the icon spans right-60 to right-30 and top+30 to bottom-30.
                    val height = (itemView.bottom - itemView.top).toFloat()
                    val offset = height / 3

                    val p = Paint()
                    if (dX < 0) { // Swiping to the left
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(),
                            itemView.right.toFloat(), itemView.bottom.toFloat())

                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right - 2 * offset, itemView.top + offset,
                            itemView.right - offset, itemView.bottom - offset)

                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                            actionState, isCurrentlyActive)
                    }
                }
            }

            // Dragging to reorder is turned off; SimpleCallback was also built with no drag
            // directions.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                return false
            }
        })
        itemTouchHelper.attachToRecyclerView(livestockRecyclerView)
    }

    /**
     * Starting point for the PDF export. If the paddock maps have loaded, it asks whether to
     * include a map: YES goes through getMapAsync and onMapReady, while NO builds the PDF at once.
     * If they have not loaded yet, the PDF is built without a map and no question is asked.
     */
    fun createGrazingPdf() {

        if (!paddockMapsInitialLoad) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Include Map")
            builder.setMessage("Did you wish to include a " +
                    GeneralHelper.Factory.general.paddockNomenclature().string() + " Map in the PDF?")
            builder.setPositiveButton("YES") { dialog, _ ->

                // Add the map view, then generate the PDF from the onMapReady callback
                val mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
                // The map used for the snapshot is R.id.map_view in the activity layout, not this
                // fragment's binding.mapView. It is made visible and resumed so it can render, and
                // onMapReady hides and pauses it again.
                mapView.visibility = View.VISIBLE
                mapView.onResume()
                mapView.getMapAsync(this)
                dialog.dismiss()
            }
            builder.setNegativeButton("NO") { dialog, _ ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            }
            builder.create().show()
        } else {
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Builds the map image for the PDF. Each record paddock with a matching outline is drawn as a
     * polygon, and the camera is fitted to all their points. Once the map has loaded, a snapshot
     * is taken and createPdf is called. With no matching outlines, the PDF is built without a map.
     * Any exception thrown in this block is caught and ignored.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        try {
            map = googleMap

            // Changes the map type to a satellite image
            map!!.setMapType(GoogleMap.MAP_TYPE_HYBRID)

            // Points used to build the boundary
            val points = ArrayList<LatLng>()

            // Removes polygons left from an earlier export on the same map before drawing.
            map!!.clear()

            // Plot the record farm paddocks as polygons
            for (farm in record!!.farms) {

                for (activityPaddock in farm.paddocks) {

                    // Outlines are matched by paddock id. Paddocks without an outline are skipped
                    // and add no points to the bounds.
                    val paddockMap = paddockMaps.firstOrNull { it.id == activityPaddock.id }

                    if (paddockMap != null) {
                        // Add a polygon to the map
                        val polylineOptions = PolygonOptions()
                        for (point in paddockMap.points) {
                            polylineOptions.add(LatLng(point.lat, point.lng))
                            points.add(LatLng(point.lat, point.lng))
                        }
                        polylineOptions.strokeWidth(4.0f)
                        polylineOptions.strokeColor(
                            ContextCompat.getColor(
                                requireContext(),
                                activityPaddock.statusColour()
                            )
                        )
                        // Stroke and fill both start from the paddock's status colour; the fill
                        // adds a constant to the packed colour value, so it differs from the
                        // stroke.
                        polylineOptions.fillColor(
                            ContextCompat.getColor(
                                requireContext(),
                                activityPaddock.statusColour()
                            ) + 0x66000000
                        )
                        val polygon = map!!.addPolygon(polylineOptions)
                        polygon.isClickable = false
                        polygon.tag = activityPaddock.id
                    }
                }
            }

            if (points.isNotEmpty()) {
                // Setup the camera move to show all polygons with 100px padding
                val currentPolygon = getPolygonLatLngBounds(points)
                // 100 is the padding in pixels around the bounds. The snapshot waits for the
                // map-loaded callback, so the camera move and the tiles are rendered first.
                map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(currentPolygon, 100))
                map!!.setOnMapLoadedCallback {
                    map!!.snapshot {
                        // After the snapshot the view is hidden and paused, the bitmap is stored
                        // and the PDF is built with a map page.
                        var mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
                        mapView.visibility = View.GONE
                        mapView.onPause()
                        mapBitmap = it
                        createPdf()
                    }
                }
            } else {
                // An empty point list means no outline matched, so the map view is paused and the
                // PDF is built without a map.
                activity?.findViewById<FsMapView>(R.id.map_view)?.onPause()
                mapBitmap = null
                createPdf()
            }
        } catch (ex: Throwable) {
            // DO Nothing
        }
    }

    /**
     * Builds the smallest bounds that contain every point. LatLngBounds.Builder.build throws when
     * no point was included; onMapReady calls this only when points is non-empty.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.builder()
        for (point in polygon) {
            centerBuilder.include(point)
        }
        return centerBuilder.build()
    }

    /**
     * Builds the PDF from record and mapBitmap, then opens it in a viewer. The first page holds
     * the exporter, grazing details, livestock and farms tables, followed by notes; a map, if
     * present, goes on its own second page.
     */
    fun createPdf() {

        val r = record ?: return

        // Exporting a Completed record also moves it to CompletedAndExported with an exportedDate
        // in seconds. Other statuses are left alone, so a second export does not change the date.
        if (r.status == PlantingStatus.Completed) {
            // Update the status to exported
            val map = hashMapOf<String, Any>()
            map["status"] = PlantingStatus.CompletedAndExported.ordinal
            map["exportedDate"] = (System.currentTimeMillis().toDouble()) / 1000
            r.update(map)
        }

        val pdfHelper = PdfHelper()
        val date = Date()

        pdfHelper.subscriberName = GeneralHelper.Factory.general.name
        // The header uses the identifier when the record's number is above 0. Otherwise it uses
        // the description, or plain Grazing when the description is empty.
        pdfHelper.pageHeader = (if (r.number > 0) {
            "Grazing - " + r.buildIdentifier()
        } else {
            if (r.description.isNotEmpty()) "Grazing - " + r.description else "Grazing"
        })
        pdfHelper.startNewPage()
        pdfHelper.addLineSpacing(5)
        pdfHelper.setFontSize(14)

        // Build the subscriber details

        var tableRows = arrayListOf<ArrayList<String>>()
        // Each row is a label and a value. Most tables use column widths 100 and 430, while
        // Livestock splits the same 530 into two columns of 265.
        tableRows.add(arrayListOf("Subscriber", GeneralHelper.Factory.general.name))
        tableRows.add(arrayListOf("User", GeneralHelper.Factory.user.name()))
        val dateString = DateFormat.getDateInstance(DateFormat.LONG).format(date) + " at " +
                DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        tableRows.add(arrayListOf("Date", dateString))

        pdfHelper.drawTable("Exported by", 3, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f,
            arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK), false, tableRows)
        pdfHelper.addLineSpacing(20)

        tableRows.clear()

        if (r.number > 0) {
            tableRows.add(arrayListOf("Identifier", r.buildIdentifier()))
        }

        tableRows.add(arrayListOf("Description", r.description))
        if (r.operators.size == 0) {
            tableRows.add(arrayListOf("Operators", "None"))
        } else {
            // Operators are numbered from 1 with one row each, for example Operator 1 and Operator
            // 2; an empty list gives a single None row.
            var index = 1
            for (operator in r.operators) {
                tableRows.add(arrayListOf("Operator " + index,  operator.name))
                index++
            }
        }
        tableRows.add(arrayListOf("Scheduled", r.scheduledDateString()))

        if (r.startedDate > 0.0) {
            tableRows.add(arrayListOf("Started", r.startedDateString() + ", " +
                    r.startedTimeString()))
        } else {
            tableRows.add(arrayListOf("Started", "None"))
        }
        if (r.completedDate > 0.0) {
            tableRows.add(arrayListOf("Completed", r.completedDateString()
                    + ", " + r.completedTimeString()))
        } else {
            tableRows.add(arrayListOf("Completed", "None"))
        }
        tableRows.add(arrayListOf("Status",  r.status.string()))

        pdfHelper.drawTable("Grazing Details", tableRows.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f,
            arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK), false, tableRows)
        pdfHelper.addLineSpacing(20)

        tableRows.clear()
        if (r.livestock.size > 0) {
            for (livestock in r.livestock) {
                tableRows.add(arrayListOf(livestock.name, livestock.type + " (" + livestock.number + ")"))
            }
        } else {
            tableRows.add(arrayListOf("None", ""))
        }

        pdfHelper.drawTable("Livestock", tableRows.size, 2, 20.0f, arrayListOf(265.0f, 265.0f), 1.0f,
            arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK), false, tableRows)
        pdfHelper.addLineSpacing(20)

        tableRows.clear()

        // Each paddock gives two rows. The first has the farm name and an identifier, such as P1
        // (Oats) when neither rotation nor year is set. The second is a status line with its
        // update time, the actual area and the unit abbreviation.
        if (r.farms.size > 0) {
            var areaTotal = 0.0
            for (farm in r.farms) {
                for (paddock in farm.paddocks) {
                    var identifier: String = paddock.name + " (" + paddock.cultivarName
                    if (paddock.rotation != Rotation.None.ordinal) {
                        val rotation = Rotation.valueOf(paddock.rotation)!!
                        identifier += ", " + rotation.string()
                    }
                    if (paddock.year > 0) {
                        identifier += ", " + paddock.year
                    }
                    identifier += ")"
                    tableRows.add(arrayListOf(paddock.farmName,  identifier))
                    var statusString: String = paddock.status().string()
                    if (paddock.statusUpdatedDate > 0) {
                        statusString += ", " + GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)
                    }
                    val sizeString = GeneralHelper.doubleToString(paddock.actualArea)
                    val pu = PaddockUnits.valueOf(paddock.actualUnits)!!
                    tableRows.add(arrayListOf("",  "$statusString; $sizeString ${pu.short()}"))
                    // Like calcPaddocksTotalSize, the total converts each paddock to the
                    // subscriber's paddock units. Each row still shows the paddock's own actual
                    // area and units.
                    areaTotal += paddock.convert(GeneralHelper.Factory.general.paddockUnits())
                }
            }
            tableRows.add(arrayListOf("Total Size", GeneralHelper.doubleToString(areaTotal) + " " +
                    GeneralHelper.Factory.general.paddockUnits().string()))
            // Area Covered is listed only when it is above zero, which finishing sets.
            if (r.areaCovered > 0.0) {
                tableRows.add(arrayListOf("Area Covered", r.areaCovered.toString() + " " +
                        r.areaCoveredUnits.string()))
            }
        } else {
            tableRows.add(arrayListOf("None", ""))
        }

        // Feed rows appear only when feedIn is non-zero; feedOut is then listed even if it is 0.
        if (r.feedIn != 0.0) {
            tableRows.add(arrayListOf("Feed Start", GeneralHelper.Factory.doubleToString(r.feedIn) +
                    " " + r.feedUnits.string()))
            tableRows.add(arrayListOf("Feed End", GeneralHelper.Factory.doubleToString(r.feedOut) +
                    " " + r.feedUnits.string()))
        }

        pdfHelper.drawTable("Farms/" + GeneralHelper.Factory.general.paddockNomenclature().strings(),
            tableRows.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f,
            arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
            arrayListOf(Color.BLACK, Color.BLACK), false, tableRows)
        pdfHelper.addLineSpacing(20)

        if (r.notes.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
        } else {
            pdfHelper.addStandardTextWithHeader("Notes", r.notes, 20)
        }

        // A map bitmap starts a new page, so the image sits alone on the second page.
        if (mapBitmap != null) {
            pdfHelper.finishPage()
            pdfHelper.startNewPage()
            pdfHelper.addImage(mapBitmap!!, Layout.Alignment.ALIGN_CENTER)
        }
        // Write the summary PDF to the cache then send an intent to open the pdf
        val fl = File(requireActivity().cacheDir, "Grazing.pdf")
        // The file is always named Grazing.pdf in the app cache directory, so every export writes
        // to the same path.
        pdfHelper.finishPage()
        pdfHelper.writeToFile(fl)

        // FileProvider exposes the cache file as a content URI under an authority made of the
        // package name plus .fileprovider, which must match a provider declared for the app.
        var uri = FileProvider.getUriForFile(requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider", fl)

        // The grant flag gives the viewer read access to the URI. NO_HISTORY keeps the viewer
        // activity out of the back stack once the user leaves it.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    companion object {

        // Fragment argument represents the record
        const val ARG_ITEM_ID = "item_id"
        /**
         * Argument keys that onCreate reads back; newInstance sets both.
         */
        const val ARG_READ_ONLY = "read_only"

        /**
         * Packs the record as a Parcelable together with the read-only flag; onCreate reads both
         * back.
         */
        fun newInstance(grazing: Grazing, readOnly: Boolean): GrazingDetailFragment {
            val fragment = GrazingDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, grazing)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Callback for a tapped livestock entry. The livestock adapter above is built with the
     * adapter's own interface, which has the same method.
     */
    interface OnLivestockListInteractionListener {
        fun onListInteractionListener(activityLivestock: ActivityLivestock)
    }

    /**
     * The farms adapter's callbacks for a tapped farm and a tapped paddock; farmsAdapter
     * implements both, to open the paddock picker or the paddock details dialog.
     */
    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: SprayLogFarm)
    }

    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }
}
