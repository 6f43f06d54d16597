/*
 * Shows one day's timesheet for a user and lets the owner edit it: onCreate reads a workday, date,
 * status, user and edit flag from the launching intent, then fills the date header, the entry
 * list, the notes field and an optional submitter panel with a map. Entry dialogs and
 * swipe-to-delete change only the in-memory workday. The done action checks the entries and sends
 * one updateChildren map to Firebase, with null values for entries that were in the loaded copy
 * but are gone now. When the signed-in user views their own day and a location provider is on,
 * onStart looks up a location fix, and the save records it on a newly created workday.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityNewWorkdayDetailBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.DayEntry
import com.milenia.farmsimple.models.personnel.NewWorkday
import com.milenia.farmsimple.models.personnel.TimesheetEntryType
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.FirebaseDatabase

import java.util.Date
import java.util.TimeZone

class NewWorkdayDetailActivity: BaseActivity(), OnMapReadyCallback {
    /**
     * Set when the FAB adds the very first entry; refreshWorkdayEntries reads it to offer the
     * work-break prompt once, then clears it.
     */
    private var firstEntry = false
    private lateinit var binding: ActivityNewWorkdayDetailBinding
    /**
     * Snapshot of the workday as it was loaded; doneAction compares its entry ids with the edited
     * workday to find entries that must be deleted.
     */
    private var orgWorkday: NewWorkday = NewWorkday()
    var workday: NewWorkday = NewWorkday()
    /**
     * Raw status value from the intent; it is turned into a TimesheetStatus for display and passed
     * unchanged to every WorkEntryDialogFragment.
     */
    var status = 0
    var canEdit = false
    /**
     * Epoch milliseconds from the intent; it is shown as a UTC date and, divided by 1000, becomes
     * the id of a workday that has none yet.
     */
    var date = 0L
    var user: FsUser? = null

    /**
     * Holds the loaded description and is replaced from the notes field in doneAction only when
     * descriptionEdited is true.
     */
    var description: String = ""

    private val db = FirebaseDatabase.getInstance().reference
    private var hasLocation = false
    /**
     * True only when the feature is unlocked, the viewed user is the signed-in user and the GPS or
     * network provider is on; onStart checks it before asking for a location.
     */
    private var locationEnabled: Boolean = false
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created on the first fix request and reused afterwards; onStop removes it so updates stop
     * while the screen is hidden.
     */
    var locationCallback: LocationCallback? = null
    /**
     * Latest fix, read by doneAction when it creates a new workday; if no fix has arrived by then,
     * the workday is saved without coordinates.
     */
    var userLocation: Location? = null
    private var marker: Marker? = null
    private var map: GoogleMap? = null

    /**
     * Becomes true the first time the notes field gains focus; until then the field may hold
     * placeholder text, and doneAction must not save that as the description.
     */
    private var descriptionEdited = false

    private var recyclerView: RecyclerView? = null
    /**
     * Tapping an entry opens its dialog with the activity's date and status; when the dialog
     * finishes, the returned entry replaces the one with the same id in workday.entries.
     */
    private val adapter =
        WorkEntryRecyclerViewAdapter(object :
            OnWorkEntryListFragmentInteractionListener {
            override fun onWorkEntryListFragmentInteraction(
                entry: DayEntry,
                canEdit: Boolean
            ) {
                WorkEntryDialogFragment.newInstance(
                    date,
                    status,
                    entry.type,
                    entry,
                    canEdit,
                    object : WorkEntryDialogFragment.OnDoneListener {
                        override fun onDoneListener(workEntry: DayEntry) {
                            // The entry is found by id rather than by list position, so the
                            // replacement lands on the right entry in workday.entries whatever
                            // order the list shows. If no id matches, nothing changes and the list
                            // is not refreshed.
                            for (i in 0 until workday.entries.size) {
                                if (workday.entries[i].id == workEntry.id) {
                                    workday.entries[i] = workEntry
                                    refreshWorkdayEntries()
                                    break
                                }
                            }
                        }
                    }
                ).show(supportFragmentManager, "dialog")
            }
        })

    /**
     * Must run before onStart, because it sets locationEnabled and fusedLocationClient, which
     * onStart and getUserLocation depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewWorkdayDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setActivityTitle("Workday")

        val intent = this.intent
        date = intent.getLongExtra(ARG_DATE, 0)
        status = intent.getIntExtra(ARG_STATUS, 0)
        // A missing workday extra makes the !! throw, so the screen cannot open without one; the
        // copy is what all edits apply to.
        workday = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_WORKDAY, NewWorkday::class.java)?.copy()!!
        } else {
            @Suppress("DEPRECATION")
            (intent.getParcelableExtra<Parcelable>(ARG_WORKDAY) as NewWorkday?)?.copy()!!
        }
        orgWorkday = workday.copy()
        canEdit = intent.getBooleanExtra(ARG_CAN_EDIT, false)
        user = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_USER, FsUser::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_USER)
        }

        // If PersonnelTimeSheets is not unlocked, the screen is read-only whatever ARG_CAN_EDIT
        // said, and no location setup is done.
        if (!GeneralHelper.Factory.checkIfFeatureUnlocked(
                Feature.PersonnelTimeSheets,
                this
            )
        ) {
            canEdit = false
        } else {
            // Location is only prepared when the viewed timesheet belongs to the signed-in user;
            // user must be non-null here or the !! throws.
            if (user!!.id == GeneralHelper.Factory.user.id) {
                val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager?
                locationEnabled = if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER
                )
                ) {
                    Toast.makeText(this, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
                    false
                } else {
                    true
                }
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            }
        }

        // The calendar uses UTC, so the header shows the UTC day of date and does not move when
        // the device time zone changes.
        val calendar = GeneralHelper.Factory.calendarIso8601
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.time = Date(date)

        // An unknown status value yields null, and the !! on the next use then throws.
        val statusObj: TimesheetStatus? =
            TimesheetStatus.valueOf(status)
        binding.workdayDate.text = DateFormat.format("EEEE dd MMM, yyyy", calendar)

        // The dot character takes the status colour and sits next to the status name.
        binding.workdayStatusIndicator.text = "\u25CF"
        binding.workdayStatusIndicator.setTextColor(
            ContextCompat.getColor(
                this,
                statusObj!!.colour()
            )
        )
        binding.workdayStatus.text = statusObj.string()
        binding.workdayStatus.setTextColor(
            ContextCompat.getColor(
                this,
                statusObj.colour()
            )
        )

        recyclerView = binding.workDetailsItemList

        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = adapter
        // This must run after the adapter is attached, because refreshWorkdayEntries pushes the
        // entries into that adapter.
        refreshWorkdayEntries()

        initSwipe()

        description = workday.description
        descriptionEdited = false
        val editText = findViewById<EditText>(R.id.workday_notes)
        setupEditTextListeners(editText, "description", workday.description)
        // An editable empty description gets grey placeholder text that the focus listener clears;
        // a read-only one shows the "none" text in a disabled field.
        if (description.isEmpty()) {
            if (canEdit) {
                editText.setText(getString(R.string.description_empty_message))
                editText.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                editText.setText(getText(R.string.none))
                editText.setTextColor(Color.GRAY)
                editText.isEnabled = false
            }
        } else {
            editText.setText(description)
            if (!canEdit) {
                editText.setTextColor(Color.GRAY)
                editText.isEnabled = false
            }
        }

        // The submitter panel is shown only when the signed-in user has payroll enabled; it
        // describes the viewed user and marks them "(you)" when the ids match.
        if (GeneralHelper.Factory.user.payrollEnabled()) {
            val userView = findViewById<View>(R.id.user_view)
            userView.visibility = View.VISIBLE
            val image = findViewById<ImageView>(R.id.userImage)
            ImageViewCompat.setImageTintList(
                image,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        image.context,
                        user!!.colour()
                    )
                )
            )
            image.setImageResource(user!!.icon())

            val name = findViewById<TextView>(R.id.userName)
            name.text = user!!.name()
            findViewById<TextView>(R.id.userPermissions).text =
            if (user!!.id == GeneralHelper.Factory.user.id) {
                "${user!!.permissions().string()} (you)"
            } else {
                user!!.permissions().string()
            }

            val infoField: LinearLayout = findViewById(R.id.workday_submission_details)
            // A createdDate above zero means the workday was submitted before. The map view gets
            // onCreate with the saved state here, before showMap calls onResume.
            if (workday.createdDate > 0) {
                infoField.visibility = View.VISIBLE
                findViewById<TextView>(R.id.submission_date_text_view)
                    .text = GeneralHelper.Factory.getDateTimeZoneString(workday.createdDate)
                //Map View
                findViewById<FsMapView>(R.id.submission_map_view).onCreate(savedInstanceState)
                if (workday.hasLocation()) {
                    hasLocation = true
                    showMap()
                } else {
                    hasLocation = false
                    hideMap()
                }
            } else {
                infoField.visibility = View.GONE
            }
        } else {
            findViewById<View>(R.id.user_view).visibility = View.GONE
        }

        // In read-only mode the FAB is disabled and greyed, so no entries can be added.
        if (canEdit) {
            binding.fab.isEnabled = true
            ViewCompat.setBackgroundTintList(binding.fab, ColorStateList.valueOf(getColor(R.color.button_blue)))

            binding.fab.setOnClickListener {
                // With no entries the first one is always manual work, and firstEntry triggers the
                // break prompt after it is added; otherwise AddToWorkdayFragment lets the user
                // pick the entry type first.
                if (workday.entries.size == 0) {
                    firstEntry = true
                    WorkEntryDialogFragment.newInstance(
                        date,
                        status,
                        TimesheetEntryType.WorkManual.ordinal,
                        null,
                        true,
                        object : WorkEntryDialogFragment.OnDoneListener {
                            override fun onDoneListener(workEntry: DayEntry) {
                                workday.entries.add(workEntry)
                                refreshWorkdayEntries()
                            }
                        }
                    ).show(supportFragmentManager, "dialog")
                } else {
                    firstEntry = false
                    val addToWorkdayFragment = AddToWorkdayFragment(
                        object : AddToWorkdayFragment.OnFragmentInteractionListener {
                            override fun onFragmentInteraction(workdayEntryType: TimesheetEntryType) {
                                WorkEntryDialogFragment.newInstance(
                                    date,
                                    status,
                                    workdayEntryType.ordinal,
                                    null,
                                    true,
                                    object : WorkEntryDialogFragment.OnDoneListener {
                                        override fun onDoneListener(workEntry: DayEntry) {
                                            workday.entries.add(workEntry)
                                            refreshWorkdayEntries()
                                        }
                                    }
                                ).show(supportFragmentManager, "dialog")
                            }
                        })
                    addToWorkdayFragment.show(supportFragmentManager, "dialog")
                }
            }
        } else {
            binding.fab.isEnabled = false
            ViewCompat.setBackgroundTintList(binding.fab, ColorStateList.valueOf(Color.LTGRAY))
        }

        setupActionBar()
    }

    override fun onStart() {
        super.onStart()
        // The fix is requested again on every start; onStop removes any running update callback.
        if (locationEnabled) {
            getUserLocation()
        }
    }

    override fun onStop() {
        super.onStop()
        // locationCallback is only assigned inside getUserLocation, which uses fusedLocationClient
        // first.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }

    /**
     * Called after every add, edit and delete. It pushes workday.entries into the adapter,
     * switches between the list and the empty message, and recomputes the total hours.
     */
    internal fun refreshWorkdayEntries() {
        if (workday.entries.size > 0) {
            findViewById<TextView>(R.id.no_work_entries_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.work_details_item_list).visibility = View.VISIBLE
            adapter.setCanEdit(canEdit)
            adapter.addDayEntries(workday.entries)
            adapter.sortDayEntries()
            adapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.total_hours_text_view).text =
                GeneralHelper.Factory.doubleToString(workday.hoursTotal())
            // firstEntry is cleared before the prompt opens, so the refresh that follows adding a
            // break does not show the prompt again.
            if (firstEntry) {
                firstEntry = false
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Do you wish to add a work break?")
                builder.setPositiveButton("Add a Break") { dialog, _ ->
                    WorkEntryDialogFragment.newInstance(
                        date,
                        status,
                        TimesheetEntryType.WorkBreak.ordinal,
                        null,
                        true,
                        object : WorkEntryDialogFragment.OnDoneListener {
                            override fun onDoneListener(workEntry: DayEntry) {
                                workday.entries.add(workEntry)
                                refreshWorkdayEntries()
                            }
                        }
                    ).show(supportFragmentManager, "dialog")
                    dialog.dismiss()
                }
                builder.setNegativeButton("No Breaks") { dialog, _ ->
                    dialog.dismiss()
                }
                val alert = builder.create()
                alert.show()
            }
        } else {
            findViewById<TextView>(R.id.no_work_entries_text_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.work_details_item_list).visibility = View.GONE
        }
    }

    private fun setupActionBar() { supportActionBar?.setDisplayHomeAsUpEnabled(true) }

    /**
     * Returning false shows no done item, which keeps read-only screens from saving.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (canEdit) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation finishes without saving, so any unsaved entry or description changes are
        // dropped.
        if (item.itemId == android.R.id.home) { finish() }
        return super.onOptionsItemSelected(item)
    }

    /**
     * areAllEntriesValid returns a pair: a pass flag and a message. On a pass, every change goes
     * into one map of relative paths, so updateChildren applies the fields, entries and deletions
     * in a single write.
     */
    @Suppress("UNUSED_PARAMETER")
    fun doneAction(item: MenuItem) {
        val dr =  workday.areAllEntriesValid()
        if (dr.first) {
            var newWorkday = false
            // A workday without an id gets the seconds value of date as its id; for example, date
            // 86400000 gives 86400.0 before doubleToString formats it. It counts as new only if it
            // was also never created.
            if (workday.id.isEmpty()) {
                workday.id = GeneralHelper.Factory.doubleToString((date / 1000).toDouble())
                if (workday.createdDate == 0.0) { newWorkday = true }
            }

            // Every save from this screen stores the workday as not leave.
            workday.isLeave = false
            // If the notes field never gained focus, the stored description is kept and
            // placeholder text is never written.
            if (descriptionEdited) {
                description = findViewById<EditText>(R.id.workday_notes).text.toString()
                workday.description = description
            }
            // The path is built from the subscription id and the signed-in user's id, with the
            // workday id as the last key.
            val keyUpdates = db.child("subscribers/${GeneralHelper.Factory.subscription.id}/newTimesheets/${GeneralHelper.Factory.user.id}/${workday.id}")
            val map = hashMapOf<String, Any?>(
                "description" to description,
                "isLeave" to workday.isLeave,
                "status" to workday.status
            )
            if (newWorkday) {
                // createdDate is stored in seconds as a double, matching the division by 1000 used
                // for the id.
                workday.createdDate = (Date().time.toDouble())/1000
                map["createdDate"] = workday.createdDate
                // Coordinates are written only when the location setting is on and a fix exists;
                // otherwise no createdLat or createdLng keys are sent.
                if (GeneralHelper.Factory.general.locationInTimesheets) {
                    if (userLocation != null) {
                        workday.createdLat = userLocation!!.latitude
                        workday.createdLng = userLocation!!.longitude
                        map["createdLat"] = workday.createdLat
                        map["createdLng"] = workday.createdLng
                    }
                }
            }
            if (workday.entries.isNotEmpty()) {
                for (entry in workday.entries) {
                    // A new entry gets a push key for its node, but entry.id in memory is not
                    // updated with it.
                    val entryId = if (entry.id.isNotEmpty()) {
                        entry.id
                    } else {
                        keyUpdates.child("entries").push().key
                    }
                    // The work-type keys default to null, so when an entry loses its work type,
                    // updateChildren removes those three children.
                    val entryMap = hashMapOf<String, Any?>(
                        "description" to entry.description,
                        "endTime" to entry.endTime,
                        "nextDay" to entry.nextDay,
                        "prevDay" to entry.prevDay,
                        "startTime" to entry.startTime,
                        "leaveType" to entry.leaveType,
                        "type" to entry.type,
                        "workTypeId" to null,
                        "workTypeName" to null,
                        "workTypeCode" to null
                    )
                    if (entry.workTypeId.isNotEmpty()) {
                        entryMap["workTypeId"] = entry.workTypeId
                        entryMap["workTypeName"] = entry.workTypeName
                        entryMap["workTypeCode"] = entry.workTypeCode
                    }
                    // The farm list becomes a map of id to true, so a duplicate id collapses into
                    // one key; a null id throws on the !!.
                    val assignedFarms = hashMapOf<String, Boolean>()
                    for (farm in entry.assignedFarms) {
                        assignedFarms[farm!!] = true
                    }
                    entryMap["assignedFarms"] = assignedFarms
                    // Because the key is the entry's own path, the whole entry node is replaced by
                    // entryMap.
                    map["entries/$entryId"] = entryMap
                }
            }

            //Looking for deleted entries
            if (orgWorkday.entries.size > 0) {
                for (originalEntry in orgWorkday.entries) {
                    var delete = true
                    for (entry in workday.entries) {
                        if (originalEntry.id == entry.id) {
                            delete = false
                            break
                        }
                    }
                    if (delete) {
                        map["entries/${originalEntry.id}"] = null
                    }
                }
            }

            // The activity finishes right away and does not wait for the write to complete or
            // check whether it failed.
            keyUpdates.updateChildren(map)
            finish()
        }  else {
            // If validation fails, the message from the pair is shown and the activity stays open
            // with its edits.
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Warning")
            builder.setMessage(dr.second)
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val alert: AlertDialog? = builder.create()
            alert?.show()
        }
    }

    //EditText focus listener
    private fun setupEditTextListeners(
        editText: EditText,
        property: String,
        currentValue: String,
    ) {
        editText.let {
            it.onFocusChangeListener =
                View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                    val editText = v as EditText
                    if (hasFocus) {
                        // The placeholder is cleared on the first focus only when there is no
                        // stored description, and the text returns to black for typing.
                        if (description.isEmpty() && !descriptionEdited) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 0, 0, 0))
                        }
                        // The flag is set on any focus gain, even with no typing, and from then on
                        // doneAction reads the field's text.
                        descriptionEdited = true
                    }
                }
        }
    }

    /**
     * A left swipe, when the feature is unlocked, asks whether to delete the entry; a right swipe,
     * a Cancel or a locked feature just redraws the list and restores the row.
     */
    private fun initSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean { //Do not want to do anything here
                    return false
                }

                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int,
                ) {
                    if (viewHolder is WorkEntryRecyclerViewAdapter.DayEntryViewHolder) {
                        // The position is read before notifyDataSetChanged rebinds the rows, and
                        // the Delete button later removes that index from workday.entries.
                        val position = viewHolder.absoluteAdapterPosition
                        adapter.notifyDataSetChanged()
                        if (direction == ItemTouchHelper.LEFT && GeneralHelper.Factory.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, this@NewWorkdayDetailActivity)) {
                            val builder = AlertDialog.Builder(this@NewWorkdayDetailActivity)
                            builder.setTitle("Delete Entry")
                            builder.setMessage("Are you sure you wish to delete this timesheet entry?")
                            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                            builder.setPositiveButton("Delete") { _, _ ->
                                workday.entries.removeAt(position)
                                refreshWorkdayEntries()
                            }
                            val alert = builder.create()
                            alert.show()
                        }
                    }
                }

                // Paints a red strip from the row's right edge to the swipe offset and draws
                // "Delete" centred in the rightmost 200 px. For example, with right at 1080 the
                // text centres at x 980. super, which moves the row, runs only for entry rows in
                // the swipe state.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean,
                ) {
                    if (viewHolder is WorkEntryRecyclerViewAdapter.DayEntryViewHolder) {
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            val itemView = viewHolder.itemView
                            val p = Paint()
                            if (dX < 0) {
                                val deleteButton = RectF(
                                    itemView.right.toFloat(),
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat() - 200,
                                    itemView.bottom.toFloat()
                                )
                                p.color =
                                    ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                                c.drawRect(
                                    RectF(
                                        itemView.right + dX,
                                        itemView.top.toFloat(),
                                        itemView.right.toFloat(),
                                        itemView.bottom.toFloat()
                                    ), p
                                )
                                drawText("Delete", c, deleteButton, p)
                            }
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
        val itemTouchhelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchhelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Centres the text horizontally by its measured width and puts the baseline half the text size
     * below the centre (25 px for the 50 px size). It also changes the colour of the shared paint.
     */
    private fun drawText(text: String, c: Canvas, button: RectF, p: Paint) {
        val textSize = 50f
        p.color = Color.WHITE
        p.textSize = textSize
        val textWidth = p.measureText(text)
        c.drawText(text, button.centerX() - textWidth / 2, button.centerY() + textSize / 2, p)
    }

    /**
     * Any request code with a first result of granted starts the location lookup again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        }
    }

    /**
     * Without the fine-location permission, it asks for it and continues from
     * onRequestPermissionsResult. With the permission, it uses the last known location; if that is
     * null, it requests high-accuracy updates every 1000 ms and removes them after the first
     * result, so only one fix is taken.
     */
    private fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                51
            )
        } else {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if (null == location) {
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 1000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (locationCallback == null) {
                        locationCallback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                super.onLocationResult(locationResult)
                                val locationList =
                                    locationResult.locations
                                fusedLocationClient.removeLocationUpdates(
                                    locationCallback!!
                                )
                                // Only the first location in the delivered batch is kept.
                                userLocation = locationList[0]
                            }
                        }
                    }
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest, locationCallback!!,
                        Looper.getMainLooper()
                    )
                } else {
                    userLocation = location
                }
            }
        }
    }

    /**
     * getMapAsync is called only while no map is stored yet; onMapReady stores it.
     */
    private fun showMap() {
        val mapView = findViewById<FsMapView>(R.id.submission_map_view)
        mapView.visibility = View.VISIBLE
        mapView.onResume()
        if (map == null) { mapView.getMapAsync(this) }
    }

    /**
     * Stops the map view and hides it when the workday has no location.
     */
    private fun hideMap() {
        val mapView = findViewById<FsMapView>(R.id.submission_map_view)
        mapView.visibility = View.GONE
        mapView.onStop()
    }

    /**
     * Shows the map in hybrid mode and, once it has loaded, puts a marker on the workday's created
     * coordinates at zoom 16. Any throwable, including a null coordinate hitting !!, is swallowed
     * and leaves the map without a marker.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
            map!!.setOnMapLoadedCallback {
                val builder = LatLngBounds.Builder()
                val location = LatLng(workday.createdLat!!, workday.createdLng!!)
                val markerOptions = MarkerOptions().position(location)
                builder.include(markerOptions.position)
                marker = map!!.addMarker(markerOptions)
                val cu = CameraUpdateFactory.newLatLngZoom(location, 16F)
                map!!.moveCamera(cu)
            }
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Implemented by the activity's adapter callback, which opens the entry dialog for the tapped
     * entry.
     */
    interface OnWorkEntryListFragmentInteractionListener {
        fun onWorkEntryListFragmentInteraction(entry: DayEntry, canEdit: Boolean)
    }

    /**
     * Intent extra keys read in onCreate; a caller must use these same names.
     */
    companion object {
        const val ARG_STATUS = "status"
        const val ARG_DATE = "date"
        const val ARG_WORKDAY = "workday"
        const val ARG_USER = "user"
        const val ARG_CAN_EDIT = "can_edit"
    }
}
