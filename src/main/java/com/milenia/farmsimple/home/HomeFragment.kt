/*
 * Runs the home screen. Its buttons open the weather, actions list, farm activity and map screens,
 * and result codes coming back from those screens are routed to MainActivity navigation calls. On
 * each start it shows up to three emergency contacts from GeneralHelper.general, then registers
 * Firebase listeners under the current subscription. Child listeners keep counts of open jobs and
 * open spray logs, both in total and for the current user. Value listeners set the loaded flags
 * that let reloadJobsData and reloadSprayLogData write those counts to the screen, and replace
 * GeneralHelper's grain and timesheet settings whenever they change.
 */
package com.milenia.farmsimple.home

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentHomeBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.models.settings.GrainSettings
import com.milenia.farmsimple.models.settings.TimesheetSettings
import com.milenia.farmsimple.settings.GeneralSettingsActivity
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Extends BaseFragment, whose appendValueFirebaseObserver and appendChildFirebaseObserver receive
 * each reference and listener pair registered in onStart.
 */
class HomeFragment : BaseFragment() {
    /**
     * Root database reference. Every path read here is built as
     * subscribers/<GeneralHelper.subscription.id>/<node>.
     */
    private lateinit var db: DatabaseReference
    private var _binding: FragmentHomeBinding? = null
    /**
     * Non-null view of _binding that throws if read before onCreateView or after onDestroyView.
     * Code that can run outside that window, such as the reload methods, goes through requireView
     * inside a try instead.
     */
    private val binding get() = _binding!!

    /**
     * Number of jobs currently counted as open, meaning their status is anything but
     * JobStatus.Completed.
     */
    private var numOpenJobs = 0
    /**
     * Number of spray logs currently counted as open, meaning isCompleted() returned false.
     */
    private var numOpenSprayLogs = 0
    /**
     * Subset of numOpenJobs whose job has the current user assigned.
     */
    private var numUserOpenJobs = 0
    /**
     * Subset of numOpenSprayLogs whose log has the current user as operator.
     */
    private var numUserOpenSprayLogs = 0
    /**
     * Both flags stay false until the first value event for their node arrives. Until then the
     * reload methods leave the on-screen counts untouched instead of showing a partial tally.
     */
    private var jobsLoaded = false
    private var sprayLogsLoaded = false
    /**
     * Holds one key per job counted as open. The value records whether the current user was
     * assigned when it was counted, so onChildChanged can subtract exactly what was added before.
     * For example, an entry id→true means that job contributed 1 to both numOpenJobs and
     * numUserOpenJobs.
     */
    private val openJobAssignments = HashMap<String, Boolean>()
    /**
     * Same bookkeeping for spray logs: a key means the log is counted as open, and the value means
     * it also counted toward numUserOpenSprayLogs.
     */
    private val openSprayLogOperators = HashMap<String, Boolean>()

    companion object {
        // Creates the fragment without arguments; all of its state comes from GeneralHelper and
        // Firebase.
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    init {
        // Takes the root reference when the fragment object is constructed, so db is set before
        // any lifecycle callback uses it.
        this.db = FirebaseDatabase.getInstance().reference
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks the host to include this fragment in options menu callbacks.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only when no binding is held. Because onDestroyView clears it, each new view
        // lifetime gets a freshly inflated layout.
        if (this._binding == null) {
            this._binding = FragmentHomeBinding.inflate(inflater, container, false)
        }

        this.binding.currentWeatherButton.setOnClickListener {
            startActivity(Intent(context, CurrentWeatherActivity::class.java))
        }

        this.binding.actionsListButton.setOnClickListener {
            // The actions list returns with request code 1, so onActivityResult reads its result
            // codes as ActionType.
            startActivityForResult(Intent(context, ActionsListActivity::class.java), 1)
        }

        this.binding.farmActivityButton.setOnClickListener {
            // Request code 2 marks the farm activity screen, which is the only request code
            // onActivityResult treats differently.
            startActivityForResult(Intent(context, FarmActivityActivity::class.java), 2)
        }

        this.binding.mapViewButton.setOnClickListener {
            // The map screen shares request code 1 with the actions list, so its results are
            // decoded the same way.
            startActivityForResult(Intent(context, MapViewActivity::class.java), 1)
        }

        return this.binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold the old view hierarchy after it is
        // destroyed.
        this._binding = null
    }

    /**
     * Every branch below casts activity to MainActivity, which throws if the fragment is hosted by
     * any other activity or is detached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so only positive custom result codes
        // are routed. The farm activity screen uses request code 2; its result codes overlap
        // ActionType's, so they are read as FarmActivityActionType.
        if (resultCode > 0) {
            // valueOf returns null for a code ActionType does not know.
            val type = if (requestCode == 2) null else ActionType.valueOf(resultCode)
            // A null type, whether forced by request code 2 or returned by valueOf, sends the same
            // result code on to FarmActivityActionType.
            if (type != null) {
                when(type) {
                    // Each ActionType maps to one MainActivity navigation call. Values not listed
                    // fall into the empty else branch and do nothing.
                    ActionType.Jobs -> {
                        (activity as MainActivity).navigateToJobTracker()
                    }
                    ActionType.EquipmentInspection -> {
                        (activity as MainActivity).navigateToEquipmentInspection()
                    }
                    ActionType.PumpReading -> {
                        (activity as MainActivity).navigateToPumpReading()
                    }
                    ActionType.PurchaseOrders -> {
                        (activity as MainActivity).navigateToPurchaseOrders()
                    }
                    ActionType.Spraying -> {
                        (activity as MainActivity).navigateToSprayLogs()
                    }
                    ActionType.Planting -> {
                        (activity as MainActivity).navigateToPlantings()
                    }
                    ActionType.Spreading -> {
                        (activity as MainActivity).navigateToSpreadingRecords()
                    }
                    ActionType.Harvest -> {
                        (activity as MainActivity).navigateToHarvests()
                    }
                    ActionType.Maintenance -> {
                        (activity as MainActivity).navigateToMaintenanceRecords()
                    }
                    ActionType.Irrigation -> {
                        (activity as MainActivity).navigateToIrrigationRecords()
                    }
                    ActionType.SoilTest -> {
                        (activity as MainActivity).navigateToSoilTestRecords()
                    }
                    ActionType.Grazing -> {
                        (activity as MainActivity).navigateToLivestockGrazing()
                    }
                    ActionType.Vet -> {
                        (activity as MainActivity).navigateToLivestockVetRecords()
                    }
                    ActionType.Grain -> {
                        (activity as MainActivity).navigateToGrainInventory()
                    }
                    ActionType.Chemicals -> {
                        (activity as MainActivity).navigateToChemicalsInventory()
                    }
                    ActionType.Fertilisers -> {
                        (activity as MainActivity).navigateToFertiliserInventory()
                    }
                    ActionType.Fuel -> {
                        (activity as MainActivity).navigateToFuelInventory()
                    }
                    ActionType.Water -> {
                        (activity as MainActivity).navigateToWaterInventory()
                    }
                    ActionType.Timesheets -> {
                        (activity as MainActivity).navigateToTimesheets()
                    }
                    ActionType.Inductions -> {
                        (activity as MainActivity).navigateToInductions()
                    }
                    ActionType.Qualifications -> {
                        (activity as MainActivity).navigateToQualifications()
                    }
                    ActionType.ToolboxMeetings -> {
                        (activity as MainActivity).navigateToToolboxMeetings()
                    }
                    else -> { }
                }
            } else {
                // Results from the farm activity screen use their own set of codes
                val farmActivityType = FarmActivityActionType.valueOf(resultCode)
                // A code unknown to both enums ends here with no navigation.
                if (farmActivityType != null) {
                    when(farmActivityType) {
                        // Several farm activity types reach the same screens as ActionType values;
                        // Job and SprayLog, for example, match ActionType.Jobs and
                        // ActionType.Spraying.
                        FarmActivityActionType.Job -> {
                            (activity as MainActivity).navigateToJobTracker()
                        }
                        FarmActivityActionType.SprayLog -> {
                            (activity as MainActivity).navigateToSprayLogs()
                        }
                        FarmActivityActionType.Planting -> {
                            (activity as MainActivity).navigateToPlantings()
                        }
                        FarmActivityActionType.Spreading -> {
                            (activity as MainActivity).navigateToSpreadingRecords()
                        }
                        FarmActivityActionType.Harvest -> {
                            (activity as MainActivity).navigateToHarvests()
                        }
                        FarmActivityActionType.Maintenance -> {
                            (activity as MainActivity).navigateToMaintenanceRecords()
                        }
                        FarmActivityActionType.Irrigation -> {
                            (activity as MainActivity).navigateToIrrigationRecords()
                        }
                        FarmActivityActionType.Grazing -> {
                            (activity as MainActivity).navigateToLivestockGrazing()
                        }
                        FarmActivityActionType.VetTreatment -> {
                            (activity as MainActivity).navigateToLivestockVetRecords()
                        }
                        else -> { }
                    }
                }
            }
        }
    }

    override fun onStart() {
        // Runs on every start, so both the contact rows and the Firebase listeners are rebuilt
        // each time the fragment becomes visible.
        super.onStart()

        // The per-contact branch is taken when at least one of the three contact names is
        // non-empty. Only when all three are empty does the else branch show a "None specified"
        // placeholder.
        if (GeneralHelper.general.emergencyContact1Name.isNotEmpty() || GeneralHelper.general.emergencyContact2Name.isNotEmpty() || GeneralHelper.general.emergencyContact3Name.isNotEmpty()) {
            // Contact 1 is shown only when it has a name. Its phone button then shows the number,
            // or "SET" for anyone whose permissions are not FsUserPermissions.User, or a grey "No
            // Number" for plain users.
            if (GeneralHelper.general.emergencyContact1Name.isNotEmpty()) {
                this.requireView().findViewById<View>(R.id.emergency_contact1_view).visibility = View.VISIBLE
                this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).visibility = View.VISIBLE
                // Contact 1's name is set through the binding, while contacts 2 and 3 look up
                // their views by id.
                this.binding.emergencyContact1NameText.text = GeneralHelper.general.emergencyContact1Name
                if (GeneralHelper.general.emergencyContact1PhoneNumber.isNotEmpty()) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).text = GeneralHelper.general.emergencyContact1PhoneNumber
                } else if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).text = "SET"
                } else {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).text = "No Number"
                    this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).setTextColor(Color.DKGRAY)
                }

                // Only users with permissions other than FsUserPermissions.User get a click
                // action, so for plain users the phone button does nothing when tapped.
                if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).setOnClickListener {
                        // The number is read again at click time, so the tap uses whatever
                        // GeneralHelper holds at that moment rather than the label text.
                        if (GeneralHelper.general.emergencyContact1PhoneNumber.isNotEmpty()) {
                            val callIntent = Intent(Intent.ACTION_DIAL)
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call. trim strips surrounding spaces, so " 555 " becomes
                            // tel:555.
                            callIntent.data = Uri.parse("tel:" + GeneralHelper.general.emergencyContact1PhoneNumber.trim())
                            ContextCompat.startActivity(this.requireView().context, callIntent, null)
                        } else {
                            // With no number stored, the same tap opens the general settings
                            // screen so one can be entered.
                            startActivity(Intent(context, GeneralSettingsActivity::class.java))
                        }
                    }
                }
            } else {
                // Hides contact 1's row when it has no name but another contact does.
                this.requireView().findViewById<View>(R.id.emergency_contact1_view).visibility = View.GONE
            }

            // Contact 2 follows the same display, permission and click rules as contact 1.
            if (GeneralHelper.general.emergencyContact2Name.isNotEmpty()) {
                this.requireView().findViewById<View>(R.id.emergency_contact2_view).visibility = View.VISIBLE
                this.requireView().findViewById<TextView>(R.id.emergency_contact2_name_text).text = GeneralHelper.general.emergencyContact2Name
                if (GeneralHelper.general.emergencyContact2PhoneNumber.isNotEmpty()) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact2_phone_button).text = GeneralHelper.general.emergencyContact2PhoneNumber
                } else if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact2_phone_button).text = "SET"
                } else {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact2_phone_button).text = "No Number"
                    this.requireView().findViewById<TextView>(R.id.emergency_contact2_phone_button).setTextColor(Color.DKGRAY)
                }

                if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact2_phone_button).setOnClickListener {
                        if (GeneralHelper.general.emergencyContact2PhoneNumber.isNotEmpty()) {
                            val callIntent = Intent(Intent.ACTION_DIAL)
                            callIntent.data = Uri.parse("tel:" + GeneralHelper.general.emergencyContact2PhoneNumber.trim())
                            ContextCompat.startActivity(this.requireView().context, callIntent, null)
                        } else {
                            startActivity(Intent(context, GeneralSettingsActivity::class.java))
                        }
                    }
                }
            } else {
                this.requireView().findViewById<View>(R.id.emergency_contact2_view).visibility = View.GONE
            }

            // Contact 3 follows the same rules as contacts 1 and 2.
            if (GeneralHelper.general.emergencyContact3Name.isNotEmpty()) {
                this.requireView().findViewById<View>(R.id.emergency_contact3_view).visibility = View.VISIBLE
                this.requireView().findViewById<TextView>(R.id.emergency_contact3_name_text).text = GeneralHelper.general.emergencyContact3Name
                if (GeneralHelper.general.emergencyContact3PhoneNumber.isNotEmpty()) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact3_phone_button).text = GeneralHelper.general.emergencyContact3PhoneNumber
                } else if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact3_phone_button).text = "SET"
                } else {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact3_phone_button).text = "No Number"
                    this.requireView().findViewById<TextView>(R.id.emergency_contact3_phone_button).setTextColor(Color.DKGRAY)
                }

                if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                    this.requireView().findViewById<TextView>(R.id.emergency_contact3_phone_button).setOnClickListener {
                        if (GeneralHelper.general.emergencyContact3PhoneNumber.isNotEmpty()) {
                            val callIntent = Intent(Intent.ACTION_DIAL)
                            callIntent.data = Uri.parse("tel:" + GeneralHelper.general.emergencyContact3PhoneNumber.trim())
                            ContextCompat.startActivity(this.requireView().context, callIntent, null)
                        } else {
                            startActivity(Intent(context, GeneralSettingsActivity::class.java))
                        }
                    }
                }
            } else {
                this.requireView().findViewById<View>(R.id.emergency_contact3_view).visibility = View.GONE
            }
        } else {
            // Reuses contact 1's row as the placeholder, while the rows for contacts 2 and 3 are
            // hidden below.
            this.requireView().findViewById<TextView>(R.id.emergency_contact1_name_text).text = "None specified"
            if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).text = "SET"
            } else {
                // Plain users get no button at all, since they could neither dial nor set a
                // number.
                this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).visibility = View.GONE
            }
            this.requireView().findViewById<View>(R.id.emergency_contact2_view).visibility = View.GONE
            this.requireView().findViewById<View>(R.id.emergency_contact3_view).visibility = View.GONE
            // For other users, the "SET" button always opens settings, because there is no number
            // to dial.
            if (GeneralHelper.user.permissions() != FsUserPermissions.User) {
                this.requireView().findViewById<TextView>(R.id.emergency_contact1_phone_button).setOnClickListener {
                    startActivity(Intent(context, GeneralSettingsActivity::class.java))
                }
            }
        }

        // Counters, flags and maps are cleared before the listeners are added, because a new child
        // listener reports every existing child through onChildAdded again. Without the reset,
        // each restart would add the same jobs and logs a second time.
        this.numOpenJobs = 0
        this.numOpenSprayLogs = 0
        this.numUserOpenJobs = 0
        this.numUserOpenSprayLogs = 0
        this.jobsLoaded = false
        this.sprayLogsLoaded = false
        this.openJobAssignments.clear()
        this.openSprayLogOperators.clear()
        // Jobs and spray logs register independently, and each keeps its own counters and loaded
        // flag.
        setupOpenJobObservers()
        this.setupOpenSprayLogObservers()

        val grainSettingsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A null value means the path does not exist yet: empty settings that write there.
                // Errors in onCancelled keep the previous GeneralHelper.grainSettings.
                GeneralHelper.grainSettings = GrainSettings(dataSnapshot)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Settings are read at subscribers/<subscription id>/grainSettings.
        // GeneralHelper.grainSettings is replaced with a new object on every change, so other code
        // sees the latest values.
        val grainSettingsReference = this.db.child("subscribers/" + GeneralHelper.subscription.id + "/grainSettings")
        grainSettingsReference.addValueEventListener(grainSettingsListener)
        // The reference and listener are passed to BaseFragment together, alongside the listener
        // registered just above.
        this.appendValueFirebaseObserver(grainSettingsReference, grainSettingsListener)

        val timesheetSettingsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // As with grain settings, a missing path gives empty settings that write there.
                GeneralHelper.timesheetSettings = TimesheetSettings(dataSnapshot)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val timesheetSettingsReference = this.db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheetSettings")
        // Same pattern as grain settings, but for the timesheetSettings node and
        // GeneralHelper.timesheetSettings.
        timesheetSettingsReference.addValueEventListener(timesheetSettingsListener)
        this.appendValueFirebaseObserver(timesheetSettingsReference, timesheetSettingsListener)
    }

    /**
     * Registers two listeners on the jobs node. The child listener adjusts the counts one job at a
     * time, and the value listener marks the initial load as done and refreshes the display.
     */
    private fun setupOpenJobObservers() {
        val jobsReference = this.db.child("subscribers/" + GeneralHelper.subscription.id + "/jobs")

        val jobsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Child snapshots under a node always have a key, so the non-null assertion holds
                // here.
                val id = dataSnapshot.key!!
                val job = Job(id, dataSnapshot)
                // Completed jobs are neither counted nor entered in openJobAssignments, so later
                // callbacks treat them as never having been open.
                if (job.status() != JobStatus.Completed) {
                    numOpenJobs++
                    openJobAssignments[id] = job.userIsAssigned(GeneralHelper.user.id)
                    // Both the map entry and this counter are driven by userIsAssigned for the
                    // current user id, so they stay in step.
                    if (job.userIsAssigned(GeneralHelper.user.id)) {
                        numUserOpenJobs++
                    }
                    reloadJobsData()
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val job = Job(id, dataSnapshot)
                // remove returns the earlier assignment flag, or null when the job was not
                // counted. Its old contribution is subtracted first and the new state added after.
                // For example, with 3 open and 1 yours, completing your job gives 2 and 0, while
                // reopening a completed job only adds.
                val wasAssigned = openJobAssignments.remove(id)
                if (wasAssigned != null) {
                    numOpenJobs--
                    if (wasAssigned) {
                        numUserOpenJobs--
                    }
                }
                // The job is re-counted from its new data, so a change of assignee moves it in or
                // out of numUserOpenJobs.
                if (job.status() != JobStatus.Completed) {
                    numOpenJobs++
                    val assigned = job.userIsAssigned(GeneralHelper.user.id)
                    if (assigned) {
                        numUserOpenJobs++
                    }
                    openJobAssignments[id] = assigned
                }
                // Refreshes on every change, even when the counts ended up the same.
                reloadJobsData()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                val job = Job(id, dataSnapshot)
                // The removed job's last data decides what to subtract. Completed jobs were never
                // counted, so nothing changes for them.
                if (job.status() != JobStatus.Completed) {
                    openJobAssignments.remove(id)
                    numOpenJobs--
                    if (job.userIsAssigned(GeneralHelper.user.id)) {
                        numUserOpenJobs--
                    }
                    reloadJobsData()
                }
            }

            // Reordering does not affect open counts, and errors are ignored, which leaves the
            // last shown counts in place.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        jobsReference.addChildEventListener(jobsListener)
        this.appendChildFirebaseObserver(jobsReference, jobsListener)

        val jobsValueListener = object :
            ValueEventListener {
            // Fires after the node's current data is delivered and again on later changes. Setting
            // jobsLoaded here lets reloadJobsData start showing the counts.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                jobsLoaded = true
                reloadJobsData()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        jobsReference.addValueEventListener(jobsValueListener)
        this.appendValueFirebaseObserver(jobsReference, jobsValueListener)
    }

    /**
     * Mirrors setupOpenJobObservers for the sprayLogs node, using isCompleted for the open test,
     * userIsOperator for the user test and openSprayLogOperators as the map.
     */
    private fun setupOpenSprayLogObservers() {
        val sprayLogsReference = this.db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs")

        val sprayLogsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val sprayLog = SprayLog(id, dataSnapshot)
                // Logs already completed when added are skipped, so they are not present in
                // openSprayLogOperators.
                if (!sprayLog.isCompleted()) {
                    numOpenSprayLogs++
                    openSprayLogOperators[id] = sprayLog.userIsOperator(GeneralHelper.user.id)
                    if (sprayLog.userIsOperator(GeneralHelper.user.id)) {
                        numUserOpenSprayLogs++
                    }
                    reloadSprayLogData()
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val sprayLog = SprayLog(id, dataSnapshot)
                // A null result means the log was not counted as open before, so nothing is
                // subtracted. For example, a completed log being reopened only adds 1.
                val wasOperator = openSprayLogOperators.remove(id)
                if (wasOperator != null) {
                    numOpenSprayLogs--
                    if (wasOperator) {
                        numUserOpenSprayLogs--
                    }
                }
                // The log is counted again from its new data, so an operator change moves it in or
                // out of numUserOpenSprayLogs.
                if (!sprayLog.isCompleted()) {
                    numOpenSprayLogs++
                    val operator = sprayLog.userIsOperator(GeneralHelper.user.id)
                    if (operator) {
                        numUserOpenSprayLogs++
                    }
                    openSprayLogOperators[id] = operator
                }
                reloadSprayLogData()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                val sprayLog = SprayLog(id, dataSnapshot)
                // Only logs that were open in their last data are subtracted from the counts and
                // removed from the map.
                if (!sprayLog.isCompleted()) {
                    openSprayLogOperators.remove(id)
                    numOpenSprayLogs--
                    if (sprayLog.userIsOperator(GeneralHelper.user.id)) {
                        numUserOpenSprayLogs--
                    }
                    reloadSprayLogData()
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        sprayLogsReference.addChildEventListener(sprayLogsListener)
        this.appendChildFirebaseObserver(sprayLogsReference, sprayLogsListener)

        val sprayLogsValueListener = object :
            ValueEventListener {
            // Setting sprayLogsLoaded lets reloadSprayLogData write counts once the node's data
            // has been delivered.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogsLoaded = true
                reloadSprayLogData()
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        sprayLogsReference.addValueEventListener(sprayLogsValueListener)
        this.appendValueFirebaseObserver(sprayLogsReference, sprayLogsValueListener)
    }

    /**
     * Writes the job counts into their text views, and is called from each listener after the
     * counts are updated.
     */
    fun reloadJobsData() {
        // Listener callbacks can arrive while the fragment has no view, and requireView then
        // throws. The catch ignores that, so those updates are simply not shown until the next
        // callback.
        try {
            // Before the first value event the text views keep their current contents.
            if (jobsLoaded) {
                this.requireView().findViewById<TextView>(R.id.jobs_open_text)
                    .text = numOpenJobs.toString()
                this.requireView().findViewById<TextView>(R.id.jobs_assigned_to_you_text)
                    .text = numUserOpenJobs.toString()
            }
        } catch (e: Throwable) { }
    }

    /**
     * Same as reloadJobsData, but for the spray log counts and the sprayLogsLoaded flag.
     */
    fun reloadSprayLogData() {
        try {
            // The open and user counts are written together, so both views always show values from
            // the same callback.
            if (sprayLogsLoaded) {
                this.requireView().findViewById<TextView>(R.id.spray_logs_open_text)
                    .text = numOpenSprayLogs.toString()
                this.requireView().findViewById<TextView>(R.id.spray_logs_assigned_to_you_text)
                    .text = numUserOpenSprayLogs.toString()
            }
        } catch (e: Throwable) { }
    }
}
