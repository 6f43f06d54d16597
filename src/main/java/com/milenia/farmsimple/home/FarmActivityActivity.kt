/*
 * Shows one list of recent farm records: jobs, spray logs, planting, spreading, harvest,
 * maintenance, irrigation, grazing and vet treatments from the past month, plus inventory tickets
 * from the past week. onStart attaches a child listener and a value listener to each Realtime
 * Database query. Child listeners add or refresh ActivityObj rows in the adapter, and each value
 * listener clears its own initial-load flag and calls checkInitialLoad. Farms, chemicals and
 * fertilisers are kept in local lists, each farm also gets silo and fuel tank listeners, and all
 * three lists are handed to the adapter. Only when every flag and every farm's silo and fuel tank
 * flags are clear does checkInitialLoad reveal the list, sort it and clear initialLoad; from then
 * on notifyDataSetChanged re-sorts and redraws on each change.
 */
package com.milenia.farmsimple.home

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.ActivityObj
import com.milenia.farmsimple.models.ActivityType
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar
import java.util.Date

/**
 * Screen that gathers records from many database paths into a single adapter. It returns to its
 * caller through a result code plus GeneralHelper.itemToOpenId rather than opening any record
 * itself.
 */
class FarmActivityActivity: BaseActivity() {

    /**
     * Guards activityAdapter.checkItems so it runs only on the first pass through checkInitialLoad
     * that reaches the reveal step, even if that method is entered again later.
     */
    private var activityObjectsChecked = false

    // Recycler view
    private var activityRecyclerView: RecyclerView? = null
    /**
     * The adapter is built at field-initialisation time with an anonymous listener. That listener
     * can call setResult, intent and finish directly because it is created inside the activity
     * instance.
     */
    private val activityAdapter = FarmActivityRecyclerViewAdapter(object: OnActivityListInteractionListener {

        // Handles a tap on a row. Each record type writes the row id to the shared
        // GeneralHelper.itemToOpenId, sets the matching FarmActivityActionType raw value as the
        // result code and closes the screen, so the caller must read both values to know what to
        // open.
        override fun onActivityListInteractionListener(activity: ActivityObj) {
            // Only the nine record types listed here react to a tap. Ticket rows such as
            // GrainTicket or FuelTicket fall into the empty else branch, so tapping them does
            // nothing and the screen stays open.
            when (activity.type) {
                ActivityType.Job -> {
                    // The id is stored globally before finish so that it is already set when the
                    // caller receives the result.
                    GeneralHelper.itemToOpenId = activity.id
                    // The activity's own launching intent is passed back unchanged. The result
                    // code alone carries the record type.
                    setResult(FarmActivityActionType.Job.raw, intent)
                    finish()
                }
                // This branch and every branch below repeat the job branch: store the id, set the
                // type-specific result code, then finish.
                ActivityType.SprayLog -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.SprayLog.raw, intent)
                    finish()
                }
                ActivityType.Planting -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.Planting.raw, intent)
                    finish()
                }
                ActivityType.Spreading -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.Spreading.raw, intent)
                    finish()
                }
                ActivityType.Harvest -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.Harvest.raw, intent)
                    finish()
                }
                ActivityType.Maintenance -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.Maintenance.raw, intent)
                    finish()
                }
                ActivityType.Irrigation -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.Irrigation.raw, intent)
                    finish()
                }
                ActivityType.Grazing -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.Grazing.raw, intent)
                    finish()
                }
                ActivityType.VetTreatment -> {
                    GeneralHelper.itemToOpenId = activity.id
                    setResult(FarmActivityActionType.VetTreatment.raw, intent)
                    finish()
                }
                else -> {}
            }
        }

    })

    // Firebase
    private val db = FirebaseDatabase.getInstance().reference

    // List variables
    private val farms = arrayListOf<Farm>()
    /**
     * The chemical and fertiliser lists are filled by their child listeners. They go to the
     * adapter in full, either once at the end of the initial load or again after each later add,
     * change or removal.
     */
    private val chemicals = arrayListOf<Chemical>()
    /**
     * Fertilisers follow the same rules as chemicals: entries are unique by id, and the list is
     * pushed to the adapter only once initialLoad is clear.
     */
    private val fertilisers = arrayListOf<Fertiliser>()

    // Observer initial load flags
    private var jobsInitialLoad = true
    /**
     * Like jobsInitialLoad above, this flag and each one below starts true. Each is set to false
     * once by the first onDataChange of its query's value listener, and checkInitialLoad waits
     * until all of them are false.
     */
    private var sprayLogsInitialLoad = true
    private var plantingInitialLoad = true
    private var spreadingInitialLoad = true
    private var harvestInitialLoad = true
    private var maintenanceInitialLoad = true
    private var irrigationInitialLoad = true
    private var grazingInitialLoad = true
    private var vetTreatmentInitialLoad = true
    /**
     * The five ticket flags are also cleared straight away without any query when the user lacks
     * view permission for that inventory, so the screen never waits on data it will not load.
     */
    private var grainTicketsInitialLoad = true
    private var fuelTicketsInitialLoad = true
    private var chemicalTicketsInitialLoad = true
    private var fertiliserTicketsInitialLoad = true
    private var waterTicketsInitialLoad = true
    /**
     * farmsInitialLoad tracks only the farms list itself. The silo and fuel tank loads of each
     * farm are checked separately through the Farm objects in checkInitialLoad.
     */
    private var farmsInitialLoad = true
    private var chemicalsInitialLoad = true
    private var fertilisersInitialLoad = true

    //endregion

    //region Activity lifecycle methods
    /**
     * Activity method
     * Initial setup
     *
     * @param savedInstanceState - activity state information
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Layout and adapter wiring happen here once. Listeners are attached later in onStart.
        super.onCreate(savedInstanceState)

        // The layout must contain farm_activities_list, farm_activity_progress_bar and
        // farm_activity_view, because they are looked up by id here and again in checkInitialLoad.
        setContentView(R.layout.activity_farm_activity)

        // Setup action bar
        setupActionBar()
        // The title is a fixed string rather than a string resource.
        setActivityTitle("Farm Activity")

        // Configure list view
        activityRecyclerView = findViewById(R.id.farm_activities_list)
        // Inside with(view), this refers to the RecyclerView. That is why the layout manager is
        // given this@FarmActivityActivity as its context.
        activityRecyclerView?.let { view ->
            with (view) {
                layoutManager = LinearLayoutManager(this@FarmActivityActivity)
                adapter = activityAdapter
            }
        }

        // Starts from an empty list, so rows only come from the listeners attached in onStart.
        activityAdapter.clearItems()

        // Show progress bar, hide view
        findViewById<ProgressBar>(R.id.farm_activity_progress_bar).visibility = View.VISIBLE
        // The list container stays hidden until checkInitialLoad finds every source loaded. Until
        // then only the progress bar shows.
        findViewById<LinearLayout>(R.id.farm_activity_view).visibility = View.GONE

    }

    /**
     * Lifecycle method
     * Method for configuring firebase observers
     */
    override fun onStart() {
        // Every setup call below attaches listeners and registers each one through
        // appendChildFirebaseObserver or appendValueFirebaseObserver. The order does not matter
        // for correctness, because checkInitialLoad waits for all flags whichever query answers
        // first.
        super.onStart()

        // Set up activity observers
        setupActivityObservers()

        // Set up ticket observers
        setupTicketObservers()

        // Set up site observers
        setupFarmObservers()

        // Set up chemical observers
        setupChemicalObservers()

        // Set up fertiliser observers
        setupFertiliserObservers()

    }

    /**
     * Lifecycle method
     * Method for removing firebase observers. They are kept while the screen is stopped, as each
     * farm's silo and fuel tank observers are only set up when the farm is first added.
     */
    override fun onDestroy() {
        // Listeners added in onStart are handed over for removal here, at the end of the
        // activity's life, rather than in onStop.
        super.onDestroy()
        // Covers the activity, ticket, farm, silo, fuel tank, chemical and fertiliser listeners,
        // since each one was passed to an append call when it was attached.
        removeAllFirebaseObservers()
    }

    //endregion

    //region Action bar
    /**
     * Configure the action bar
     */
    private fun setupActionBar() {
        // enable back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Listener for when a menu item is selected
     *
     * @param item - selected menu item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        when (item.itemId) {
            // Up simply finishes without setResult. The caller then gets the default cancelled
            // result and itemToOpenId is not touched.
            android.R.id.home -> finish()
        }

        // Falls through to the superclass for every item, including home after finish has been
        // requested.
        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region Data setup
    /**
     * Method for setting up observers for all activities
     */
    private fun setupActivityObservers() {
        // Last month
        val oneMonthAgoCalendar = Calendar.getInstance()
        // Calendar.add moves back one calendar month from now, rolling the year back when needed
        // and clamping the day to the shorter month.
        oneMonthAgoCalendar.add(Calendar.MONTH, -1)
        // The database stores these timestamps in seconds, so milliseconds are divided by 1000
        // with integer division. For example, 1,000,000,500 ms becomes a query bound of 1,000,000.
        val time = oneMonthAgoCalendar.timeInMillis / 1000

        //region Jobs
        val jobsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/jobs")
        // Database callbacks arrive on the main thread, so the listener updates the adapter
        // directly. The query below delivers one onChildAdded for each job already inside the
        // window at attach time, then one for each job that later enters it.
        val jobListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // A child snapshot always has a key, so the cast only turns String? into String.
                val key = snapshot.key as String

                // The snapshot is parsed into a Job using the key as its id. This listener treats
                // job.id and key as the same value.
                val job = Job(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                // Looking up by key first means a repeated onChildAdded for the same job refreshes
                // the existing row instead of adding a duplicate.
                if (activity != null) {
                    // The date is recomputed from the new snapshot, so a row can move when the
                    // list is next sorted.
                    activity.date = getJobActivityDate(job)
                    activity.valid = true
                    activity.obj = job
                    // Otherwise, create
                } else {
                    // A new row carries the record type used by the tap handler, the id used for
                    // lookups and the parsed object used by the adapter.
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Job
                    newActivity.date = getJobActivityDate(job)
                    newActivity.valid = true
                    newActivity.id = job.id
                    newActivity.obj = job
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            // Only additions are handled. Edits, removals and moves of jobs already in the list
            // leave their rows unchanged.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Keeps only jobs whose statusUpdatedDate is at least one month old in seconds or newer.
        // Children lacking that field sort before all numbers and so fall outside startAt.
        jobsReference.orderByChild("statusUpdatedDate").startAt(time.toDouble()).addChildEventListener(jobListener)
        // Registered against the plain reference rather than the ordered query. The same pairing
        // is used for every listener in this class.
        appendChildFirebaseObserver(jobsReference, jobListener)
        // Attached to the same query as the child listener. Its first onDataChange marks the end
        // of the jobs' initial batch; later calls still run checkInitialLoad, which does nothing
        // once initialLoad is clear.
        val jobsInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Set before the check so that this query counts as loaded even if other flags are
                // still pending.
                jobsInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        // Uses the same ordering and bound as the child listener, so both describe the same set of
        // jobs.
        jobsReference.orderByChild("statusUpdatedDate").startAt(time.toDouble()).addValueEventListener(jobsInitialLoadListener)
        // Registered for removal in onDestroy like the child listener.
        appendValueFirebaseObserver(jobsReference, jobsInitialLoadListener)
        //endregion

        //region SprayLogs
        val sprayLogsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs")
        // Spray logs follow the job pattern. They are windowed by lastUpdatedDate, while the row
        // date comes from getSprayLogActivityDate, which prefers statusUpdatedDate.
        val sprayLogListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val sprayLog = SprayLog(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    // Refreshes an existing row with the same key rather than appending a second
                    // one.
                    activity.date = getSprayLogActivityDate(sprayLog)
                    activity.valid = true
                    activity.obj = sprayLog
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.SprayLog
                    newActivity.date = getSprayLogActivityDate(sprayLog)
                    newActivity.valid = true
                    newActivity.id = sprayLog.id
                    newActivity.obj = sprayLog
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Children whose lastUpdatedDate is older than one month in seconds are never delivered,
        // so they never appear in the list.
        sprayLogsReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(sprayLogListener)
        appendChildFirebaseObserver(sprayLogsReference, sprayLogListener)
        // Clears sprayLogsInitialLoad on the first value event for the spray log query.
        val sprayLogsInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                sprayLogsInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        sprayLogsReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(sprayLogsInitialLoadListener)
        appendValueFirebaseObserver(sprayLogsReference, sprayLogsInitialLoadListener)
        //endregion

        //region Planting
        val plantingReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/planting")
        // Planting records come from the planting path. Their row date comes from
        // getPlantingActivityDate.
        val plantingListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val planting = Planting(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getPlantingActivityDate(planting)
                    activity.valid = true
                    activity.obj = planting
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Planting
                    newActivity.date = getPlantingActivityDate(planting)
                    newActivity.valid = true
                    newActivity.id = planting.id
                    newActivity.obj = planting
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Same one-month lastUpdatedDate window as spray logs.
        plantingReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(plantingListener)
        appendChildFirebaseObserver(plantingReference, plantingListener)
        val plantingInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                plantingInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        plantingReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(plantingInitialLoadListener)
        appendValueFirebaseObserver(plantingReference, plantingInitialLoadListener)
        //endregion

        //region Spreading
        val spreadingReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilising")
        // The path is fertilising, but records are parsed as Spreading and shown with
        // ActivityType.Spreading.
        val spreadingListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val spreading = Spreading(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getSpreadingActivityDate(spreading)
                    activity.valid = true
                    activity.obj = spreading
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Spreading
                    newActivity.date = getSpreadingActivityDate(spreading)
                    newActivity.valid = true
                    newActivity.id = spreading.id
                    newActivity.obj = spreading
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // The window uses lastUpdatedDate on the fertilising path.
        spreadingReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(spreadingListener)
        appendChildFirebaseObserver(spreadingReference, spreadingListener)
        val spreadingInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                spreadingInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        spreadingReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(spreadingInitialLoadListener)
        appendValueFirebaseObserver(spreadingReference, spreadingInitialLoadListener)
        //endregion

        //region Harvest
        val harvestReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/harvest")
        // Harvest records follow the same add-or-refresh pattern, keyed by the snapshot key.
        val harvestListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val harvest = Harvest(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getHarvestActivityDate(harvest)
                    activity.valid = true
                    activity.obj = harvest
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Harvest
                    newActivity.date = getHarvestActivityDate(harvest)
                    newActivity.valid = true
                    newActivity.id = harvest.id
                    newActivity.obj = harvest
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Same one-month lastUpdatedDate window.
        harvestReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(harvestListener)
        appendChildFirebaseObserver(harvestReference, harvestListener)
        val harvestInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                harvestInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        harvestReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(harvestInitialLoadListener)
        appendValueFirebaseObserver(harvestReference, harvestInitialLoadListener)
        //endregion

        //region Maintenance
        val maintenanceReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/paddockMaintenance")
        // Records under paddockMaintenance become Maintenance rows.
        val maintenanceListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val maintenance = Maintenance(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getMaintenanceActivityDate(maintenance)
                    activity.valid = true
                    activity.obj = maintenance
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Maintenance
                    newActivity.date = getMaintenanceActivityDate(maintenance)
                    newActivity.valid = true
                    newActivity.id = maintenance.id
                    newActivity.obj = maintenance
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Same one-month lastUpdatedDate window.
        maintenanceReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(maintenanceListener)
        appendChildFirebaseObserver(maintenanceReference, maintenanceListener)
        val maintenanceInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                maintenanceInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        maintenanceReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(maintenanceInitialLoadListener)
        appendValueFirebaseObserver(maintenanceReference, maintenanceInitialLoadListener)
        //endregion

        //region Irrigation
        val irrigationReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/irrigation")
        // Irrigation records follow the same pattern. Their dates come from
        // getIrrigationActivityDate.
        val irrigationListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val irrigation = Irrigation(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getIrrigationActivityDate(irrigation)
                    activity.valid = true
                    activity.obj = irrigation
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Irrigation
                    newActivity.date = getIrrigationActivityDate(irrigation)
                    newActivity.valid = true
                    newActivity.id = irrigation.id
                    newActivity.obj = irrigation
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Same one-month lastUpdatedDate window.
        irrigationReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(irrigationListener)
        appendChildFirebaseObserver(irrigationReference, irrigationListener)
        val irrigationInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                irrigationInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        irrigationReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(irrigationInitialLoadListener)
        appendValueFirebaseObserver(irrigationReference, irrigationInitialLoadListener)
        //endregion

        //region Grazing
        val grazingReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/grazing")
        // Grazing records follow the same pattern. Their dates come from getGrazingActivityDate.
        val grazingListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val grazing = Grazing(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getGrazingActivityDate(grazing)
                    activity.valid = true
                    activity.obj = grazing
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.Grazing
                    newActivity.date = getGrazingActivityDate(grazing)
                    newActivity.valid = true
                    newActivity.id = grazing.id
                    newActivity.obj = grazing
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Same one-month lastUpdatedDate window.
        grazingReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(grazingListener)
        appendChildFirebaseObserver(grazingReference, grazingListener)
        val grazingInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                grazingInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        grazingReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(grazingInitialLoadListener)
        appendValueFirebaseObserver(grazingReference, grazingInitialLoadListener)
        //endregion

        //region Vet
        val vetTreatmentReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/vetTreatments")
        // Records under vetTreatments become VetTreatment rows.
        val vetTreatmentListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                val treatment = VetTreatment(key, snapshot)

                // For data integrity check, see if activity object already exists
                val activity = activityAdapter.getItem(key)
                if (activity != null) {
                    activity.date = getVetTreatmentActivityDate(treatment)
                    activity.valid = true
                    activity.obj = treatment
                    // Otherwise, create
                } else {
                    val newActivity = ActivityObj()
                    newActivity.type = ActivityType.VetTreatment
                    newActivity.date = getVetTreatmentActivityDate(treatment)
                    newActivity.valid = true
                    newActivity.id = treatment.id
                    newActivity.obj = treatment
                    activityAdapter.addItem(newActivity)
                }

                // Reload list
                notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Same one-month lastUpdatedDate window.
        vetTreatmentReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addChildEventListener(vetTreatmentListener)
        appendChildFirebaseObserver(vetTreatmentReference, vetTreatmentListener)
        val vetTreatmentInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                vetTreatmentInitialLoad = false
                checkInitialLoad()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        // This is the last activity value listener. Its flag joins the others checked in
        // checkInitialLoad.
        vetTreatmentReference.orderByChild("lastUpdatedDate").startAt(time.toDouble()).addValueEventListener(vetTreatmentInitialLoadListener)
        appendValueFirebaseObserver(vetTreatmentReference, vetTreatmentInitialLoadListener)
        //endregion

    }

    /**
     * Method for setting up observers for all ticket types
     */
    private fun setupTicketObservers() {
        // Last week
        val oneWeekAgoCalendar = Calendar.getInstance()
        // Subtracting one WEEK_OF_YEAR moves back seven days, so tickets use a shorter window than
        // the one-month window for activities.
        oneWeekAgoCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        // Converted to seconds the same way as the activity bound.
        val time = oneWeekAgoCalendar.timeInMillis / 1000

        //region Grain Tickets
        if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.GrainInventory)) {
            // The grain ticket query is only attached when the user may view grain inventory.
            val ticketsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/tickets")
            val ticketListener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val key = snapshot.key as String
                    val ticket = Ticket(key, snapshot)

                    // For data integrity check, see if activity object already exists
                    val activity = activityAdapter.getItem(key)
                    if (activity != null) {
                        // A ticket's row date is its own date field in seconds, with no status
                        // fallback. For example, 1500.75 becomes 1500 and then Date(1,500,000 ms).
                        activity.date = Date(ticket.date.toLong() * 1000)
                        activity.valid = true
                        activity.obj = ticket
                        // Otherwise, create
                    } else {
                        val newActivity = ActivityObj()
                        // Ticket rows get a ticket ActivityType, which the tap handler ignores.
                        newActivity.type = ActivityType.GrainTicket
                        newActivity.date = Date(ticket.date.toLong() * 1000)
                        newActivity.valid = true
                        newActivity.id = ticket.id
                        newActivity.obj = ticket
                        activityAdapter.addItem(newActivity)
                    }

                    // Reload list
                    notifyDataSetChanged()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(snapshot: DataSnapshot) {}
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(error: DatabaseError) {}
            }
            // Tickets are ordered and windowed by their date field, the same field used for the
            // row date.
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addChildEventListener(ticketListener)
            appendChildFirebaseObserver(ticketsReference, ticketListener)
            val ticketsInitialLoadListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    grainTicketsInitialLoad = false
                    checkInitialLoad()
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addValueEventListener(ticketsInitialLoadListener)
            appendValueFirebaseObserver(ticketsReference, ticketsInitialLoadListener)
        } else {
            // Without permission no listener is attached, so the flag is cleared here. Otherwise
            // checkInitialLoad would wait for it forever.
            grainTicketsInitialLoad = false
        }
        //endregion

        //region Fuel Tickets
        if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.FuelInventory)) {
            // Fuel tickets follow the grain ticket pattern on the fuelTickets path, gated by the
            // fuel inventory permission.
            val ticketsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fuelTickets")
            val ticketListener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val key = snapshot.key as String
                    val ticket = FuelTicket(key, snapshot)

                    // For data integrity check, see if activity object already exists
                    val activity = activityAdapter.getItem(key)
                    if (activity != null) {
                        // As with grain tickets, the row date is the ticket's date in seconds
                        // times 1000.
                        activity.date = Date(ticket.date.toLong() * 1000)
                        activity.valid = true
                        activity.obj = ticket
                        // Otherwise, create
                    } else {
                        val newActivity = ActivityObj()
                        newActivity.type = ActivityType.FuelTicket
                        newActivity.date = Date(ticket.date.toLong() * 1000)
                        newActivity.valid = true
                        newActivity.id = ticket.id
                        newActivity.obj = ticket
                        activityAdapter.addItem(newActivity)
                    }

                    // Reload list
                    notifyDataSetChanged()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(snapshot: DataSnapshot) {}
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addChildEventListener(ticketListener)
            appendChildFirebaseObserver(ticketsReference, ticketListener)
            val ticketsInitialLoadListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    fuelTicketsInitialLoad = false
                    checkInitialLoad()
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addValueEventListener(ticketsInitialLoadListener)
            appendValueFirebaseObserver(ticketsReference, ticketsInitialLoadListener)
        } else {
            // No permission means no query, so the flag is cleared immediately.
            fuelTicketsInitialLoad = false
        }
        //endregion

        //region Chemical Tickets
        if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.ChemicalInventory)) {
            // Chemical tickets follow the same pattern on chemicalTickets, gated by the chemical
            // inventory permission.
            val ticketsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicalTickets")
            val ticketListener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val key = snapshot.key as String
                    val ticket = ChemicalTicket(key, snapshot)

                    // For data integrity check, see if activity object already exists
                    val activity = activityAdapter.getItem(key)
                    if (activity != null) {
                        activity.date = Date(ticket.date.toLong() * 1000)
                        activity.valid = true
                        activity.obj = ticket
                        // Otherwise, create
                    } else {
                        val newActivity = ActivityObj()
                        newActivity.type = ActivityType.ChemicalTicket
                        newActivity.date = Date(ticket.date.toLong() * 1000)
                        newActivity.valid = true
                        newActivity.id = ticket.id
                        newActivity.obj = ticket
                        activityAdapter.addItem(newActivity)
                    }

                    // Reload list
                    notifyDataSetChanged()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(snapshot: DataSnapshot) {}
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addChildEventListener(ticketListener)
            appendChildFirebaseObserver(ticketsReference, ticketListener)
            val ticketsInitialLoadListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    chemicalTicketsInitialLoad = false
                    checkInitialLoad()
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addValueEventListener(ticketsInitialLoadListener)
            appendValueFirebaseObserver(ticketsReference, ticketsInitialLoadListener)
        } else {
            // Cleared without a query when the user cannot view chemical inventory.
            chemicalTicketsInitialLoad = false
        }
        //endregion

        //region Fertiliser Tickets
        if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.FertiliserInventory)) {
            // Fertiliser tickets follow the same pattern on fertiliserTickets, gated by the
            // fertiliser inventory permission.
            val ticketsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertiliserTickets")
            val ticketListener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val key = snapshot.key as String
                    val ticket = FertiliserTicket(key, snapshot)

                    // For data integrity check, see if activity object already exists
                    val activity = activityAdapter.getItem(key)
                    if (activity != null) {
                        activity.date = Date(ticket.date.toLong() * 1000)
                        activity.valid = true
                        activity.obj = ticket
                        // Otherwise, create
                    } else {
                        val newActivity = ActivityObj()
                        newActivity.type = ActivityType.FertiliserTicket
                        newActivity.date = Date(ticket.date.toLong() * 1000)
                        newActivity.valid = true
                        newActivity.id = ticket.id
                        newActivity.obj = ticket
                        activityAdapter.addItem(newActivity)
                    }

                    // Reload list
                    notifyDataSetChanged()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(snapshot: DataSnapshot) {}
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addChildEventListener(ticketListener)
            appendChildFirebaseObserver(ticketsReference, ticketListener)
            val ticketsInitialLoadListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    fertiliserTicketsInitialLoad = false
                    checkInitialLoad()
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addValueEventListener(ticketsInitialLoadListener)
            appendValueFirebaseObserver(ticketsReference, ticketsInitialLoadListener)
        } else {
            // Cleared without a query when the user cannot view fertiliser inventory.
            fertiliserTicketsInitialLoad = false
        }
        //endregion

        //region Water Tickets
        if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.WaterInventory)) {
            // Water tickets follow the same pattern on waterTickets, gated by the water inventory
            // permission.
            val ticketsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/waterTickets")
            val ticketListener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val key = snapshot.key as String
                    val ticket = WaterTicket(key, snapshot)

                    // For data integrity check, see if activity object already exists
                    val activity = activityAdapter.getItem(key)
                    if (activity != null) {
                        activity.date = Date(ticket.date.toLong() * 1000)
                        activity.valid = true
                        activity.obj = ticket
                        // Otherwise, create
                    } else {
                        val newActivity = ActivityObj()
                        newActivity.type = ActivityType.WaterTicket
                        newActivity.date = Date(ticket.date.toLong() * 1000)
                        newActivity.valid = true
                        newActivity.id = ticket.id
                        newActivity.obj = ticket
                        activityAdapter.addItem(newActivity)
                    }

                    // Reload list
                    notifyDataSetChanged()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onChildRemoved(snapshot: DataSnapshot) {}
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addChildEventListener(ticketListener)
            appendChildFirebaseObserver(ticketsReference, ticketListener)
            val ticketsInitialLoadListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    waterTicketsInitialLoad = false
                    checkInitialLoad()
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            ticketsReference.orderByChild("date").startAt(time.toDouble()).addValueEventListener(ticketsInitialLoadListener)
            appendValueFirebaseObserver(ticketsReference, ticketsInitialLoadListener)
        } else {
            // Cleared without a query when the user cannot view water inventory.
            waterTicketsInitialLoad = false
        }
        //endregion

    }

    /**
     * Method for setting up observers for all sites
     * Setup additional observers for silos and fuel tanks under each site
     */
    private fun setupFarmObservers() {
        // Farms are not shown as rows. They are collected for the adapter, and each one gets its
        // own silo and fuel tank listeners.
        val farmsReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")
        // Only additions are handled, so a farm stays in the list with its listeners attached
        // until the activity is destroyed.
        val farmListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String
                // The farm is parsed first so its id can be compared with those already held.
                val farm = Farm(key, snapshot)


                // If this farm exists, return
                for (i in 0 until farms.size) {
                    // This return leaves onChildAdded itself, not only the loop, so a repeated
                    // farm id attaches no second set of silo or fuel tank listeners.
                    if (farms[i].id == farm.id) {
                        return
                    }
                }
                // Add site to the list
                farms.add(farm)

                //region Configure silo observers
                // Firebase
                val siloDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url)
                // The silo listeners use farm.url as a database location, so each farm's silos are
                // read from under that URL rather than under the subscriber path.
                val silosRef = siloDatabase.child("silos")
                // Listener
                val siloListener = SiloChildListener(farm)
                // Set up listener
                silosRef.orderByChild("name").addChildEventListener(siloListener)
                // Append listener for cleanup
                appendChildFirebaseObserver(silosRef, siloListener)
                // Initial load listener
                val siloListenerValue = SiloInitialLoadListener(farm, this@FarmActivityActivity)
                // The silo value listener receives both the farm and this activity.
                // checkInitialLoad reads the farm's silosInitialLoad flag before it reveals the
                // list.
                silosRef.addValueEventListener(siloListenerValue)
                appendValueFirebaseObserver(silosRef, siloListenerValue)

                //endregion

                //region Configure fuel tank observers
                // Firebase
                val fuelTankDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url)
                // The fuel tanks are read from under the same farm URL as the silos.
                val fuelTanksRef = fuelTankDatabase.child("fuelTanks")
                // Listener
                val fuelTankListener = FuelTankChildListener(farm)
                // Set up listener
                fuelTanksRef.orderByChild("name").addChildEventListener(fuelTankListener)
                // Append listener for cleanup
                appendChildFirebaseObserver(fuelTanksRef, fuelTankListener)
                // Initial load listener
                val fuelTankListenerValue = FuelTankInitialLoadListener(farm, this@FarmActivityActivity)
                // Paired like the silo listeners. checkInitialLoad also waits on the farm's
                // fuelTanksInitialLoad.
                fuelTanksRef.addValueEventListener(fuelTankListenerValue)
                appendValueFirebaseObserver(fuelTanksRef, fuelTankListenerValue)

                //endregion

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Farms are ordered by name, so the farms list fills in name order as children are added.
        farmsReference.orderByChild("name").addChildEventListener(farmListener)
        appendChildFirebaseObserver(farmsReference, farmListener)
        // addValueEventListener returns the listener it was given, so it can be registered for
        // removal in the same expression.
        appendValueFirebaseObserver(farmsReference, farmsReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // This is cleared once the farms query has answered, even though the silo and fuel
                // tank loads it started may still be pending.
                farmsInitialLoad = false
                checkInitialLoad()
                // Before the initial load finishes this call does nothing. Afterwards each change
                // under farms re-sorts and redraws the list.
                notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {}
        }))

    }

    /**
     * Method for setting up observers for all chemicals
     */
    private fun setupChemicalObservers() {
        // Chemicals are not windowed. Every child under the subscriber's chemicals path is loaded
        // and kept in sync, including changes and removals.
        val chemicalsDb = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicals")
        // Keeps chemicals unique by id and mirrors changes and removals in place, pushing the
        // whole list to the adapter only after the initial load.
        val chemListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String

                // If this chemical exists, return
                for (i in 0 until chemicals.size) {
                    // An already-known id makes onChildAdded return without replacing the stored
                    // entry.
                    if (chemicals[i].id == key) {return}
                }
                // Add chemical to the list
                chemicals.add(Chemical(key, snapshot))

                // If initial load is complete, update data adapters
                if (!initialLoad) {
                    // While initialLoad is set, the list is not passed here; checkInitialLoad
                    // hands it over in one call when loading finishes.
                    activityAdapter.setChemicals(chemicals)
                }
            }
            // Replaces the matching entry in place, so its position in the list does not change.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String

                // Iterate through list, find chemical and update
                val idx = chemicals.indexOfFirst { it.id == key }
                // indexOfFirst gives -1 when no entry has this id. An unknown chemical is then
                // ignored rather than added.
                if (idx > -1) {
                    // Update obj data
                    chemicals[idx] = Chemical(key, snapshot)

                    // If initial load is complete, update data adapters
                    if (!initialLoad) {
                        activityAdapter.setChemicals(chemicals)
                    }
                }
            }
            // Removes the matching entry by index. An unknown id leaves the list untouched.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                val key = snapshot.key as String

                // Iterate through list, find chemical and remove
                val idx = chemicals.indexOfFirst { it.id == key }
                // Only a found index is removed, so removeAt never receives -1.
                if (idx > -1) {
                    // Remove from master list
                    chemicals.removeAt(idx)

                    // If initial load is complete, update data adapters
                    if (!initialLoad) {
                        activityAdapter.setChemicals(chemicals)
                    }
                }
            }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // No ordering or bound is applied, so all chemicals are delivered in key order.
        chemicalsDb.addChildEventListener(chemListener)
        appendChildFirebaseObserver(chemicalsDb, chemListener)
        // Clears chemicalsInitialLoad on the first value event, then re-sorts and redraws on every
        // later change under chemicals.
        appendValueFirebaseObserver(chemicalsDb, chemicalsDb.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                chemicalsInitialLoad = false
                checkInitialLoad()
                // Adapter updates for chemical edits reach the screen through this reload.
                notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {}
        }))

    }

    /**
     * Method for setting up observers for all fertilisers
     */
    private fun setupFertiliserObservers() {
        // Fertilisers mirror the chemical handling on the subscriber's fertilisers path.
        val fertiliserDb = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilisers")
        val fertListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String

                // If this fertiliser exists, return
                for (i in 0 until fertilisers.size) {
                    // A known id returns early, so the first stored entry for that id is kept.
                    if (fertilisers[i].id == key) {return}
                }
                // Add fertiliser to the list
                fertilisers.add(Fertiliser(key, snapshot))

                // If initial load is complete, update data adapters
                if (!initialLoad) {
                    // Pushed to the adapter only once the initial load has finished.
                    activityAdapter.setFertilisers(fertilisers)
                }
            }
            // Replaces the entry with a new Fertiliser parsed from the changed snapshot. An
            // unknown id is ignored.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key as String

                // Iterate through list, find fertiliser and update
                val idx = fertilisers.indexOfFirst { it.id == key }
                if (idx > -1) {
                    // Update obj data
                    fertilisers[idx] = Fertiliser(key, snapshot)

                    // If initial load is complete, update data adapters
                    if (!initialLoad) {
                        activityAdapter.setFertilisers(fertilisers)
                    }
                }
            }
            // Drops the entry with the removed key if present.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                val key = snapshot.key as String

                // Iterate through list, find fertiliser and remove
                val idx = fertilisers.indexOfFirst { it.id == key }
                if (idx > -1) {
                    // Remove from master list
                    fertilisers.removeAt(idx)

                    // If initial load is complete, update data adapters
                    if (!initialLoad) {
                        activityAdapter.setFertilisers(fertilisers)
                    }
                }
            }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        fertiliserDb.addChildEventListener(fertListener)
        appendChildFirebaseObserver(fertiliserDb, fertListener)
        // Clears fertilisersInitialLoad on the first value event, then triggers re-sort and redraw
        // on later changes.
        appendValueFirebaseObserver(fertiliserDb, fertiliserDb.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                fertilisersInitialLoad = false
                checkInitialLoad()
                notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {}
        }))

    }

    //endregion

    //region Activity date methods
    /**
     * Method for retrieving the most pertinent date associated with a job
     *
     * @param job - job object
     * @return Job activity date
     */
    fun getJobActivityDate(job: Job): Date {
        // A non-zero statusUpdatedDate always wins. Only when it is exactly 0.0 does the status
        // decide which timestamp to use. For example, status InProgress with startedDate 2000.0
        // gives Date(2,000,000 ms).
        return if (job.statusUpdatedDate == 0.0) {
            // Starts as the current time. A job whose status is none of the four handled below
            // keeps this value.
            var date = Date()

            // Raised and OnHold jobs have no start or completion time, so their last update time
            // is used.
            if (job.status() == JobStatus.Raised || job.status() == JobStatus.OnHold) {
                date = Date(job.lastUpdatedDate.toLong() * 1000)

            } else if (job.status() == JobStatus.InProgress) {
                // A job in progress is dated by when it started.
                date = Date(job.startedDate.toLong() * 1000)

            } else if (job.status() == JobStatus.Completed) {
                // A completed job is dated by its completion time.
                date = Date(job.completedDate.toLong() * 1000)

            }

            date

        } else {
            // toLong drops any fraction of a second before the value is turned into milliseconds.
            Date(job.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a spray log
     *
     * @param sprayLog - spray log object
     * @return Spray log activity date
     */
    fun getSprayLogActivityDate(sprayLog: SprayLog): Date {
        // Same rule as for jobs. Spray logs add a CompletedAndExported status dated by
        // exportedDate.
        return if (sprayLog.statusUpdatedDate == 0.0) {
            // Stays the current time for any status the chain below does not list.
            var date = Date()

            // Raised and OnHold use lastUpdatedDate, matching the job rule.
            if (sprayLog.status() == SprayLogStatus.Raised || sprayLog.status() == SprayLogStatus.OnHold) {
                date = Date(sprayLog.lastUpdatedDate.toLong() * 1000)

            } else if (sprayLog.status() == SprayLogStatus.InProgress) {
                date = Date(sprayLog.startedDate.toLong() * 1000)

            } else if (sprayLog.status() == SprayLogStatus.Completed) {
                date = Date(sprayLog.completedDate.toLong() * 1000)

            } else if (sprayLog.status() == SprayLogStatus.CompletedAndExported) {
                // Exported logs are dated by the export time rather than the completion time.
                date = Date(sprayLog.exportedDate.toLong() * 1000)

            }

            date

        } else {
            // A non-zero statusUpdatedDate is used whatever the status.
            Date(sprayLog.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a planting record
     *
     * @param record - planting log object
     * @return Planting activity date
     */
    fun getPlantingActivityDate(record: Planting): Date {
        // Planting uses a when over PlantingStatus with no else branch. Every status maps to a
        // timestamp, so there is no fallback to the current time as there is for jobs.
        return if (record.statusUpdatedDate == 0.0) {
            // Scheduled uses lastUpdatedDate and InProgress uses startedDate.
            when (record.status()) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                // Both completed states share completedDate. Unlike spray logs, exporting does not
                // change a planting record's date.
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a spread fertiliser record
     *
     * @param record - fertiliser spread object
     * @return fertiliser spread activity date
     */
    fun getSpreadingActivityDate(record: Spreading): Date {
        // Spreading records also report a PlantingStatus, so they follow the same mapping as
        // planting.
        return if (record.statusUpdatedDate == 0.0) {
            when (record.status()) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a harvest record
     *
     * @param record - harvest object
     * @return harvest activity date
     */
    fun getHarvestActivityDate(record: Harvest): Date {
        // Harvest uses the PlantingStatus mapping: the non-zero statusUpdatedDate first, otherwise
        // a date chosen by status.
        return if (record.statusUpdatedDate == 0.0) {
            when (record.status()) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a maintenance record
     *
     * @param record - maintenance object
     * @return maintenance activity date
     */
    fun getMaintenanceActivityDate(record: Maintenance): Date {
        // Maintenance follows the same PlantingStatus-based rule.
        return if (record.statusUpdatedDate == 0.0) {
            when (record.status()) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with an irrigation record
     *
     * @param record - irrigation object
     * @return irrigation activity date
     */
    fun getIrrigationActivityDate(record: Irrigation): Date {
        // Irrigation follows the same PlantingStatus-based rule.
        return if (record.statusUpdatedDate == 0.0) {
            when (record.status()) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a grazing record
     *
     * @param record - grazing object
     * @return grazing activity date
     */
    fun getGrazingActivityDate(record: Grazing): Date {
        return if (record.statusUpdatedDate == 0.0) {
            // Grazing exposes status as a property rather than a status() call. The mapping is
            // otherwise the same.
            when (record.status) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    /**
     * Method for retrieving the most pertinent date associated with a vet treatment record
     *
     * @param record - vet treatment object
     * @return vet treatment activity date
     */
    fun getVetTreatmentActivityDate(record: VetTreatment): Date {
        // Vet treatments follow the same PlantingStatus-based rule.
        return if (record.statusUpdatedDate == 0.0) {
            when (record.status()) {
                PlantingStatus.Scheduled -> Date(record.lastUpdatedDate.toLong() * 1000)
                PlantingStatus.InProgress -> Date(record.startedDate.toLong() * 1000)
                PlantingStatus.Completed,
                PlantingStatus.CompletedAndExported -> Date(record.completedDate.toLong() * 1000)
            }

        } else {
            Date(record.statusUpdatedDate.toLong() * 1000)

        }
    }

    //endregion

    //region Initial load methods
    /**
     * Method to call when observers are complete loading
     */
    fun checkInitialLoad() {
        // If all observers have completed their initial load, setup complete
        if (initialLoad &&
            !jobsInitialLoad && !sprayLogsInitialLoad && !plantingInitialLoad && !spreadingInitialLoad &&
            !harvestInitialLoad && !maintenanceInitialLoad && !irrigationInitialLoad && !grazingInitialLoad && !vetTreatmentInitialLoad &&
            !grainTicketsInitialLoad && !fuelTicketsInitialLoad && !chemicalTicketsInitialLoad && !fertiliserTicketsInitialLoad && !waterTicketsInitialLoad &&
            !farmsInitialLoad && !chemicalsInitialLoad && !fertilisersInitialLoad && !cultivarsInitialLoad) {

            // Reached only while initialLoad is still set and every data flag, including
            // cultivarsInitialLoad, is clear. It then also waits until no farm in farms still
            // reports a pending silo or fuel tank load.
            farms.forEach {
                // This return leaves checkInitialLoad itself. A later call, when the last farm's
                // flags clear, gets past this loop.
                if (it.silosInitialLoad || it.fuelTanksInitialLoad) {return}
            }

            // Hide progress bar, show view
            findViewById<ProgressBar>(R.id.farm_activity_progress_bar).visibility = View.GONE
            // From here the list is shown. This block runs at most once, because initialLoad is
            // cleared at its end.
            findViewById<LinearLayout>(R.id.farm_activity_view).visibility = View.VISIBLE

            // Match activity objects
            if (!activityObjectsChecked) {
                // Set before the call, so even a re-entry cannot run checkItems twice.
                activityObjectsChecked = true
                // Runs after all sources have delivered their initial children, so it sees the
                // complete first set of rows.
                activityAdapter.checkItems()
            }

            // Sort items
            activityAdapter.sortItems()

            // Pass the loaded lists to the adapter
            activityAdapter.setFarms(farms)
            // Farms, chemicals and fertilisers are passed here because their listeners held back
            // adapter updates during the initial load.
            activityAdapter.setChemicals(chemicals)
            activityAdapter.setFertilisers(fertilisers)

            // Reload list
            activityAdapter.notifyDataSetChanged()

            // Disable initial load flag
            initialLoad = false

        }

    }

    /**
     * Sort the items and reload data
     */
    override fun notifyDataSetChanged() {
        // If initial load is complete, sort and reload
        if (!initialLoad) {
            // During the initial load, additions pile up unsorted and unseen. After it, every call
            // sorts and fully redraws the list.
            activityAdapter.sortItems()
            // This is a full reload rather than an item-level notification, so each new row
            // redraws the whole list.
            activityAdapter.notifyDataSetChanged()
        }

    }

    //endregion

    //region List interaction listener
    /**
     * Interaction interface
     */
    interface OnActivityListInteractionListener {

        /**
         * Called by FarmActivityRecyclerViewAdapter with the tapped row's ActivityObj. The
         * activity's implementation chooses the result by its type.
         */
        fun onActivityListInteractionListener(activity: ActivityObj)

    }

    //endregion

}
