/*
 * Shows one livestock record with its activity history, or, when started without extras, a blank
 * form that creates a new record. onCreate fills the fields and, for owners and admins who did not
 * arrive from the map view, wires each field so that a finished edit is written straight back
 * through Livestock.update. onStart attaches Firebase listeners for the jobs, grazings and vet
 * treatments linked to the record. They all feed one shared adapter, and notifyDataSetChanged
 * waits for all three initial loads before it reveals the list. onStop clears focus, which runs
 * the focus-loss save of the active field, then removes the listeners, and onStart clears the
 * adapter before it attaches them again. In add mode the history is hidden, and doneAction pushes
 * a new child built from the form's values.
 */
package com.milenia.farmsimple.assets.livestock

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.AssetHistoryRecyclerViewAdapter
import com.milenia.farmsimple.assets.equipment.EquipmentDetailActivity
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.livestockActivities.grazing.GrazingDetailActivity
import com.milenia.farmsimple.livestockActivities.vet.VetDetailActivity
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.AssetHistoryObj
import com.milenia.farmsimple.models.assets.AssetHistoryType
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.assets.LivestockIcon
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LivestockDetailActivity : BaseActivity() {
    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }

    companion object {
        /**
         * Extra key for the Livestock parcelable read in onCreate; any extras bundle at all, even
         * one without this key, selects view mode rather than add mode.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * Extra key for a boolean that, when true, makes every field read-only whatever the user's
         * permissions are; it is false when absent.
         */
        const val ARG_FROM_MAP_VIEW = "from_map_view"
    }

    private var livestock: Livestock? = null
    /**
     * Set only in onCreate; it turns off history loading in onStart, enables the Done menu, and
     * stops the edit listeners from restoring an emptied required field.
     */
    private var addLivestock = false
    /**
     * The EditText that has focus, kept so onStop can clear its focus and so run the focus-loss
     * save in setupEditTextListeners before the activity stops.
     */
    private var activeField: EditText? = null
    private var fromMapView = false
    /**
     * One adapter holds jobs, grazings and vet treatments together; a tapped row opens the
     * matching detail activity in read-only mode, chosen by the runtime type of its obj, and a row
     * of any other type does nothing.
     */
    private val adapter = AssetHistoryRecyclerViewAdapter(object : EquipmentDetailActivity.OnListInteractionListener {
        override fun onListInteractionListener(item: AssetHistoryObj) {
            val obj = item.obj
            when (obj) {
                is Job -> {
                    val intent = Intent(this@LivestockDetailActivity, JobDetailActivity::class.java)

                    // Passing the job to the detail activity through intent extras
                    obj.let { intent.putExtra("job", it) }

                    // The view is opening in read-only mode
                    intent.putExtra("read_only", true)

                    startActivity(intent)
                }
                is Grazing -> {
                    // Grazing uses its own read-only extra key, grazing_record_readonly, not the
                    // read_only key that the job and vet screens receive.
                    val intent = Intent(this@LivestockDetailActivity, GrazingDetailActivity::class.java)

                    // Passing the grazing record to the detail activity through intent extras
                    obj.let { intent.putExtra("grazing_record", it) }

                    // The view is opening in read-only mode
                    intent.putExtra("grazing_record_readonly", true)

                    startActivity(intent)
                }
                is VetTreatment -> {
                    val intent = Intent(this@LivestockDetailActivity, VetDetailActivity::class.java)

                    // Passing the vet treatment to the detail activity through intent extras
                    obj.let { intent.putExtra("vet_treatment", it) }

                    // The view is opening in read-only mode
                    intent.putExtra("read_only", true)

                    startActivity(intent)
                }
            }
        }
    })
    private var recyclerView: RecyclerView? = null
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Current icon choice; Cattle applies only until onCreate reads the record's typeIcon, and
     * doneAction stores the ordinal of this value.
     */
    private var livestockIcon = LivestockIcon.Cattle
    /**
     * These three flags stay true from onStart until the matching value listener reports, and
     * notifyDataSetChanged shows nothing while any of them is true; add mode sets all of them to
     * false.
     */
    private var jobsInitialLoad = true
    private var grazingsInitialLoad = true
    private var vetTreatmentsInitialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_livestock_detail)

        // Getting the list view for the livestock history
        val jobHistoryRecyclerView = findViewById<RecyclerView>(R.id.livestock_job_history_list)

        // Checking if the activity was started with an existing livestock record
        if (this.intent.extras == null) { // The extras is null, so a livestock is being added
            // A fresh Livestock lets the shared field setup below run the same way in both modes.
            livestock = Livestock()
            addLivestock = true
            setActivityTitle("Add Livestock")

            // Hiding the job history list and labels, as these are only seen
            // when editing a livestock, rather than adding one
            findViewById<LinearLayout>(R.id.livestock_job_history_header).visibility = LinearLayout.GONE
            findViewById<TextView>(R.id.livestock_no_history_text_view).visibility = TextView.GONE
            jobHistoryRecyclerView.visibility = RecyclerView.GONE
        } else {
            // If the extra is missing, livestock stays null and the whole field setup below is
            // skipped, which leaves the form blank.
            livestock = this.intent.extras!!.getParcelable(ARG_ITEM_ID)
            fromMapView = this.intent.extras!!.getBoolean(ARG_FROM_MAP_VIEW, false)
            setActivityTitle("Livestock")
        }

        if (livestock != null) {
            // Name
            val nameTextView = findViewById<EditText>(R.id.livestock_name_edit_text)
            nameTextView.setText(livestock!!.name)

            // Type
            val typeTextView = findViewById<EditText>(R.id.livestock_type_edit_text)
            typeTextView.setText(livestock!!.type)

            // Livestock Icon
            livestockIcon = LivestockIcon.fromInt(livestock!!.typeIcon)
            val livestockIconImageButton = findViewById<ImageButton>(R.id.livestock_icon_image_button)
            livestockIconImageButton.setBackgroundResource(livestockIcon.icon())

            // Livestock Icon Button
            val livestockIconButton = findViewById<Button>(R.id.livestock_icon_button)
            livestockIconButton.text = livestockIcon.string()

            // Number
            val numberTextView = findViewById<EditText>(R.id.livestock_number_edit_text)
            var currentNumber = ""
            // Negative numbers count as unset: a stored -1 leaves the field empty and
            // currentNumber as an empty string, while 12 shows as 12 and becomes the baseline that
            // the number listener compares against.
            if (!addLivestock && livestock!!.number >= 0) {
                currentNumber = livestock!!.number.toString()
                numberTextView.setText(currentNumber)
            }

            // Notes
            val notesEditText = findViewById<EditText>(R.id.livestock_notes_edit_text)
            // Empty notes show grey placeholder text instead: plain users, who can never edit, see
            // the none text, and everyone else sees the empty-notes prompt, which the notes focus
            // listener swaps in and out.
            if (livestock!!.notes.isEmpty()) {
                if (GeneralHelper.user.permissions() == FsUserPermissions.User) {
                    notesEditText.setText(getText(R.string.none))
                } else {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                }

                notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                notesEditText.setText(livestock!!.notes)
            }

            // Half-transparent black underline tint, applied in every mode.
            notesEditText.backgroundTintList = ColorStateList.valueOf(0x80000000.toInt())

            // Setting the relevant user permissions
            if (fromMapView ||
                    GeneralHelper.user.permissions() != FsUserPermissions.Owner &&
                    GeneralHelper.user.permissions() != FsUserPermissions.Admin) {

                // The fields are read-only
                nameTextView.isEnabled = false
                // The condition above groups as fromMapView OR (neither Owner nor Admin), because
                // && binds tighter than ||, so an owner who arrives from the map view still gets
                // this read-only branch.
                nameTextView.setTextColor(Color.DKGRAY)
                typeTextView.isEnabled = false
                typeTextView.setTextColor(Color.DKGRAY)
                numberTextView.isEnabled = false
                numberTextView.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
                notesEditText.setTextColor(Color.DKGRAY)
                livestockIconImageButton.isEnabled = false
                livestockIconButton.isEnabled = false
                livestockIconButton.setTextColor(Color.DKGRAY)
            } else {
                // The user has owner or admin permissions
                setupEditTextListeners(nameTextView, EditTextType.String, "name", livestock!!.name, "name")
                // Only name passes a descriptor, which makes it the one required field; type,
                // number and notes may be cleared.
                setupEditTextListeners(typeTextView, EditTextType.String, "type", livestock!!.type, null)
                // The number is parsed with toInt when saved, and its baseline is currentNumber,
                // so an unset number starts as an empty string rather than -1.
                setupEditTextListeners(numberTextView, EditTextType.Decimal, "number", currentNumber, null)
                setupEditTextListeners(notesEditText, EditTextType.String, "notes", livestock!!.notes, null)

                // Tapping either the icon image or the button beside it opens the same picker.
                livestockIconImageButton.isEnabled = true
                livestockIconImageButton.setOnClickListener {
                    selectLivestockIcon()
                }

                livestockIconButton.isEnabled = true
                livestockIconButton.setTextColor(resources.getColor(R.color.button_blue))
                livestockIconButton.setOnClickListener {
                    selectLivestockIcon()
                }
            }
        }

        // Setting up the list view for the job log history
        recyclerView = jobHistoryRecyclerView
        if (recyclerView != null) {
            // Wired in both modes, though add mode has already hidden the list above.
            recyclerView!!.layoutManager = LinearLayoutManager(this)
            recyclerView!!.adapter = adapter
        }

        setupActionBar()
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus first runs the focus-loss listener of the focused field, so an edit the
        // user never confirmed is still written before the listeners are removed.
        activeField?.clearFocus()

        // Detaches the history listeners; onStart clears the adapter and adds them again, so each
        // start rebuilds the history from the start.
        removeAllFirebaseObservers()
    }

    /**
     * A non-null descriptor marks a required field. Comparisons use the last saved value, which
     * starts as currentValue.
     */
    private fun setupEditTextListeners(editText: EditText, type: EditTextType,
                                       key: String, currentValue: String, descriptor: String?) {
        // Captured per field by both listeners below and updated after each write, so the same
        // text is not written twice and a rejected empty value can be put back.
        var savedValue = currentValue

        // Handles the keyboard Done action; returning true consumes it, which happens only when
        // non-empty text was handled, while empty text returns false and is left to the focus-loss
        // listener.
        editText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val textField = view as EditText
                // Empty required field: while an existing record is being edited, the last saved
                // text is put back with a toast; in add mode the field stays empty for doneAction
                // to reject.
                if (textField.text.isEmpty() && descriptor != null) {
                    if (!addLivestock) {
                        textField.setText(savedValue)

                        Toast.makeText(applicationContext, "The livestock " + descriptor +
                                " must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (textField.text.isNotEmpty()) {
                        // Writes only a changed value, under the field's database key; for
                        // example, typing Herd B over a saved Herd A sends name as Herd B once,
                        // and pressing Done again sends nothing.
                        if (textField.text.toString() != savedValue) {
                            when (type) {
                                EditTextType.String -> {
                                    livestock!!.update(hashMapOf(key to textField.text.toString()))
                                }
                                // Decimal fields are sent as an Int, so the text 40 is stored as
                                // the number 40.
                                EditTextType.Decimal -> {
                                    if (textField.text.isNotEmpty()) {
                                        livestock!!.update(hashMapOf<String, Any>(key to textField.text.toString().toInt()))
                                    } else {
                                        livestock!!.update(hashMapOf<String, Any>(key to -1))
                                    }
                                }
                            }
                            savedValue = textField.text.toString()
                        }

                        return@setOnEditorActionListener true
                    }
                }
            }

            return@setOnEditorActionListener false
        }

        // Focus loss runs the same checks and write as the Done action, plus the notes placeholder
        // handling; focus gain only records the active field and clears the placeholder.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val textField = view as EditText

            if (!hasFocus) {
                activeField = null

                if (textField.text.isEmpty() && descriptor != null) {
                    if (!addLivestock) {
                        textField.setText(savedValue)

                        Toast.makeText(applicationContext,"The livestock " + descriptor +
                                " must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Unlike the Done path, empty text reaches this point for optional fields, so
                    // clearing the number writes -1 and clearing type or notes writes an empty
                    // string, after which savedValue is empty.
                    if (textField.text.toString() != savedValue) {
                        when (type) {
                            EditTextType.String -> {
                                livestock!!.update(hashMapOf(key to textField.text.toString()))
                            }
                            EditTextType.Decimal -> {
                                if (textField.text.isNotEmpty()) {
                                    livestock!!.update(hashMapOf<String, Any>(key to textField.text.toString().toInt()))
                                } else {
                                    livestock!!.update(hashMapOf<String, Any>(key to -1))
                                }
                            }
                        }
                        savedValue = textField.text.toString()
                    }

                    // Checks livestock.notes rather than the field to decide whether the grey
                    // prompt comes back after the write.
                    if (key == "notes") {
                        if (livestock!!.notes.isEmpty()) {
                            textField.setText(getString(R.string.notes_empty_message))
                            textField.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            } else {
                activeField = textField

                // Clears the grey prompt on entry, so the user types into an empty black field and
                // the prompt text does not reach the save path above.
                if (key == "notes") {
                    if (livestock!!.notes.isEmpty()) {
                        textField.setText("")
                        textField.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Shows a single-choice dialog of ten icons with the current one pre-selected; OK writes the
     * choice's ordinal as typeIcon and refreshes both icon views, while Cancel changes nothing.
     */
    private fun selectLivestockIcon() {
        val livestockIcons = arrayOf(LivestockIcon.Cattle, LivestockIcon.Bulls, LivestockIcon.Sheep,
                LivestockIcon.Horses, LivestockIcon.Chickens, LivestockIcon.Swine, LivestockIcon.Deer,
                LivestockIcon.Goats, LivestockIcon.Llamas, LivestockIcon.Bees)

        var stringArray = ArrayList<CharSequence>()
        // Stays 0, the first entry Cattle, if the current icon is not among the ten listed.
        var selectedItem = 0
        livestockIcons.forEachIndexed { index, livestockIcon ->
            if (livestockIcon == this.livestockIcon) {
                selectedItem = index
            }

            stringArray.add(livestockIcon.string())
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Type Icon")

        // The click only records the pending choice; nothing is saved until OK is pressed.
        alertDialogBuilder.setSingleChoiceItems(stringArray.toTypedArray(), selectedItem) { _, which ->
            selectedItem = which
        }

        alertDialogBuilder.setPositiveButton("OK") { dialog, _ ->
            livestockIcon = LivestockIcon.fromInt(livestockIcons[selectedItem].ordinal)
            // When a record is being created, doneAction reads livestockIcon and not this
            // Livestock object, so the choice still reaches the new record.
            livestock!!.update(hashMapOf("typeIcon" to (livestockIcon.ordinal)))

            val livestockIconImageButton = findViewById<ImageButton>(R.id.livestock_icon_image_button)
            livestockIconImageButton.setBackgroundResource(livestockIcon.icon())

            val livestockIconButton = findViewById<Button>(R.id.livestock_icon_button)
            livestockIconButton.text = livestockIcon.string()

            dialog.dismiss()
        }

        alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val alert = alertDialogBuilder.create()
        alert.show()
    }

    private fun setupActionBar() {
        // Enabling the action bar on the activity
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Done menu exists only in add mode; returning false shows no options menu while a
        // record is being viewed.
        return if (addLivestock) {
            val inflater: MenuInflater = menuInflater
            inflater.inflate(R.menu.main_done, menu)
            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up navigation just finishes the activity; super is still called for every item.
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on every start, including the return from a detail screen, so the history is loaded
     * again each time.
     */
    override fun onStart() {
        super.onStart()

        if (!addLivestock) {
            // Viewing an existing livestock record, so observe its history
            // Showing the job history progress bar, and hiding the list view and no history label
            val jobHistoryProgressBar = findViewById<ProgressBar>(R.id.history_progress_bar)
            val jobHistoryRecyclerView = findViewById<RecyclerView>(R.id.livestock_job_history_list)
            val taskHistoryLabelText = findViewById<TextView>(R.id.livestock_no_history_text_view)

            jobHistoryProgressBar.visibility = ProgressBar.VISIBLE
            taskHistoryLabelText.visibility = TextView.GONE
            jobHistoryRecyclerView.visibility = RecyclerView.GONE

            // Indicate that the initial load has not yet been performed
            jobsInitialLoad = true
            grazingsInitialLoad = true
            vetTreatmentsInitialLoad = true

            // Clears rows from an earlier start, because attaching a child listener again replays
            // every existing child through onChildAdded.
            adapter.clearItems()
            val taskObserver = object: ChildEventListener {
                // Each job that either query matches arrives here, including jobs already present
                // when the listener attaches; only completed ones become rows, dated by
                // completedDate.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val key = dataSnapshot.key!!
                    val job = Job(key, dataSnapshot)

                    // Only completed jobs are added to the history
                    if (job.status() == JobStatus.Completed) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Job
                        item.date = job.completedDate
                        item.description = job.description
                        item.obj = job
                        adapter.addItem(item)

                        // Notifying of a changed dataset, which will in turn update the list view
                        notifyDataSetChanged()

                        // Hiding the job history progress bar, as the data has arrived
                        jobHistoryProgressBar.visibility = ProgressBar.GONE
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

            // Jobs are linked in two ways, by a categoryId equal to the livestock id or by a true
            // flag under categoryLinks keyed by that id, and the same observer serves both
            // queries.
            val jobRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/jobs")
            jobRef.orderByChild("categoryId").equalTo(livestock!!.id).addChildEventListener(taskObserver)
            appendChildFirebaseObserver(jobRef, taskObserver)

            jobRef.orderByChild("categoryLinks/" + livestock!!.id).startAt(true).addChildEventListener(taskObserver)
            appendChildFirebaseObserver(jobRef, taskObserver)

            // Setting up the value event listeners for the initial data
            val initialJobEventListener = object: ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    jobsInitialLoad = false
                    notifyDataSetChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }

            jobRef.orderByChild("categoryLinks/" + livestock!!.id).startAt(true)
                    .addValueEventListener(initialJobEventListener)
            appendValueFirebaseObserver(jobRef, initialJobEventListener)


            // Loading grazings
            val grazingObserver = object: ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val key = dataSnapshot.key!!
                    val grazing = Grazing(key, dataSnapshot)

                    val item = AssetHistoryObj()
                    item.type = AssetHistoryType.Grazing
                    item.date = grazing.date()
                    item.description = grazing.description
                    item.statusColour = grazing.statusColour()
                    item.obj = grazing
                    adapter.addItem(item)

                    // Notifying of a changed dataset, which will in turn update the list view
                    notifyDataSetChanged()

                    // Hiding the job history progress bar, as the data has arrived
                    jobHistoryProgressBar.visibility = ProgressBar.GONE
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

            val grazingRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/grazing")
            grazingRef.orderByChild("livestock/" + livestock!!.id).startAt(true).addChildEventListener(grazingObserver)
            appendChildFirebaseObserver(grazingRef, grazingObserver)

            val initialGrazingEventListener = object: ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    grazingsInitialLoad = false
                    notifyDataSetChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }

            grazingRef.orderByChild("livestock/" + livestock!!.id).startAt(true)
                    .addValueEventListener(initialGrazingEventListener)
            appendValueFirebaseObserver(grazingRef, initialGrazingEventListener)


            // Loading vet treatments
            val vetTreatmentObserver = object: ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val key = dataSnapshot.key!!
                    val vetTreatment = VetTreatment(key, dataSnapshot)

                    val item = AssetHistoryObj()
                    item.type = AssetHistoryType.VetTreatment
                    item.date = vetTreatment.date()
                    item.description = vetTreatment.description
                    item.statusColour = vetTreatment.statusColour()
                    item.obj = vetTreatment
                    adapter.addItem(item)

                    // Notifying of a changed dataset, which will in turn update the list view
                    notifyDataSetChanged()

                    // Hiding the job history progress bar, as the data has arrived
                    jobHistoryProgressBar.visibility = ProgressBar.GONE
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

            val vetTreatmentRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/vetTreatments")
            vetTreatmentRef.orderByChild("livestock/" + livestock!!.id).startAt(true).addChildEventListener(vetTreatmentObserver)
            appendChildFirebaseObserver(vetTreatmentRef, vetTreatmentObserver)

            val initialVetTreatmentEventListener = object: ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    vetTreatmentsInitialLoad = false
                    notifyDataSetChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }

            vetTreatmentRef.orderByChild("livestock/" + livestock!!.id).startAt(true)
                    .addValueEventListener(initialVetTreatmentEventListener)
            appendValueFirebaseObserver(vetTreatmentRef, initialVetTreatmentEventListener)

        } else {
            // Hiding the job history progress bar, job history label, and job history list view
            val jobHistoryProgressBar = findViewById<ProgressBar>(R.id.history_progress_bar)
            val jobHistoryRecyclerView = findViewById<RecyclerView>(R.id.livestock_job_history_list)
            val equipmentHistoryLabelText = findViewById<TextView>(R.id.livestock_no_history_text_view)

            jobHistoryProgressBar.visibility = ProgressBar.GONE
            equipmentHistoryLabelText.visibility = TextView.GONE
            jobHistoryRecyclerView.visibility = RecyclerView.GONE

            // Add mode has no history; the flags are cleared here, but the addLivestock check in
            // notifyDataSetChanged still keeps it from doing anything.
            jobsInitialLoad = false
            grazingsInitialLoad = false
            vetTreatmentsInitialLoad = false
        }
    }

    /**
     * Called by each initial-load value listener and by the job, grazing and vet observers. It does
     * nothing until all three initial loads have reported, so items that arrive earlier are
     * collected but the list, or the no-history text, is shown only once. After that, every new
     * job, grazing or vet item re-sorts and redraws the whole list.
     */
    override fun notifyDataSetChanged() {
        // Example: once the grazing and vet loads have reported but jobs have not, new items still
        // go into the adapter, but the list stays hidden until the jobs value listener fires.
        if (!addLivestock && !jobsInitialLoad && !grazingsInitialLoad && !vetTreatmentsInitialLoad) {
            // Hiding the job history progress bar, as the data has arrived
            val jobHistoryProgressBar = findViewById<ProgressBar>(R.id.history_progress_bar)
            jobHistoryProgressBar.visibility = ProgressBar.GONE

            // Checking if any history item exists to determine whether to show the no history text or
            // the history list view
            if (adapter.itemCount > 0) {
                val recyclerView = findViewById<RecyclerView>(R.id.livestock_job_history_list)
                recyclerView.visibility = RecyclerView.VISIBLE
                findViewById<TextView>(R.id.livestock_no_history_text_view).visibility = TextView.GONE
            } else {
                // This branch leaves the list hidden, as onStart set it.
                val noHistoryTextView = findViewById<TextView>(R.id.livestock_no_history_text_view)
                noHistoryTextView.visibility = TextView.VISIBLE
            }

            // Sorting before the notify keeps the row order independent of which listener
            // delivered first.
            adapter.sortItems()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Checks only the name; the item parameter is not read.
     */
    fun doneAction(item: MenuItem) {
        // Checking if a livestock name was specified
        val nameEditText = findViewById<EditText>(R.id.livestock_name_edit_text)
        if (nameEditText.text.isEmpty()) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle("Error")
            alertDialogBuilder.setMessage("The livestock name was not specified")
            alertDialogBuilder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }

            val alert = alertDialogBuilder.create()
            alert.show()
        } else {
            val numberEditText = findViewById<EditText>(R.id.livestock_number_edit_text)
            val typeEditText = findViewById<EditText>(R.id.livestock_type_edit_text)
            val notesEditText = findViewById<EditText>(R.id.livestock_notes_edit_text)

            // An empty number is stored as null rather than the -1 that later edits write.
            val number = if (numberEditText.text.isNotEmpty()) {
                numberEditText.text.toString().toInt()
            } else {
                null
            }

            // Drops the grey prompt text so that it is not saved as the notes.
            val notes = if (notesEditText.text.isNotEmpty() &&
                    notesEditText.text.toString() != getString(R.string.notes_empty_message)) {
                notesEditText.text.toString()
            } else {
                ""
            }

            // push() creates a new unique child key locally without writing anything; the write
            // happens in updateChildren below.
            val livestockRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/livestock").push()
            val childValue = hashMapOf(
                    "name" to nameEditText.text.toString(),
                    "type" to typeEditText.text.toString(),
                    "typeIcon" to livestockIcon.ordinal,
                    "number" to number,
                    "notes" to notes)

            val childUpdate = HashMap<String, Any?>()
            // One updateChildren call at the full path, subscribers, then the subscription id,
            // livestock and the new key, sets the whole record at once; a null number leaves that
            // field out of the stored record.
            childUpdate["subscribers/" + GeneralHelper.subscription.id + "/livestock/" + livestockRef.key] = childValue
            db.updateChildren(childUpdate as Map<String, Any>)

            // Finishes without waiting for the write to complete.
            finish()
        }
    }
}
