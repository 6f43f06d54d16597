/*
 * Shows one paddock's details for viewing, editing or creating, and builds its completed-activity
 * history and map outline from Firebase. onCreate picks add mode when no Paddock extra is present
 * and edit mode otherwise. It fills the form, then either locks the fields or wires listeners that
 * pass each changed field to paddock.update. In edit mode onStart attaches child listeners for
 * jobs and seven activity collections, plus a value listener on the paddock's map node. Each
 * source clears its own InitialLoad flag, and notifyDataSetChanged reveals the sorted history and
 * the map only once every flag is false. onStop saves the focused field and removes the observers,
 * so onStart rebuilds the list each time, while in add mode doneAction validates the form and
 * writes the whole paddock under a newly pushed key.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.livestockActivities.grazing.GrazingDetailActivity
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.AssetHistoryObj
import com.milenia.farmsimple.models.assets.AssetHistoryType
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.assets.PaddockStatus
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailActivity
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailActivity
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailActivity
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailActivity
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailActivity
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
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

/**
 * Implements OnCultivarChangedListener so SelectCultivarDialogFragment can report a choice through
 * onCultivarChanged, and OnMapReadyCallback so showMap's getMapAsync(this) lands in onMapReady.
 */
class PaddockDetailActivity : BaseActivity(), SelectCultivarDialogFragment.OnCultivarChangedListener, OnMapReadyCallback {

    private var activityRecyclerView: RecyclerView? = null
    /**
     * Adapter for the history list. Tapping a row opens the detail screen matching the runtime
     * type of item.obj, passing the record under the extra key that screen reads plus a flag
     * asking for a read-only view. The key names differ per screen, for example fragment_record
     * for Irrigation and grazing_record_readonly for Grazing. A row whose obj is none of the eight
     * listed types does nothing.
     */
    private val activityAdapter = AssetHistoryRecyclerViewAdapter(object : EquipmentDetailActivity.OnListInteractionListener {
        override fun onListInteractionListener(item: AssetHistoryObj) {
            when (item.obj) {
                is Job -> {
                    val intent = Intent(this@PaddockDetailActivity, JobDetailActivity::class.java)
                    // Job detail takes the read_only flag, whereas the paddock-activity screens
                    // below take viewing_from_ticket.
                    intent.putExtra("job", item.obj as Job)
                    intent.putExtra("read_only", true)
                    startActivity(intent)
                }
                is SprayLog -> {
                    val intent = Intent(this@PaddockDetailActivity, SprayLogDetailActivity::class.java)
                    intent.putExtra("sprayLog", item.obj as SprayLog)
                    intent.putExtra("viewing_from_ticket", true)
                    startActivity(intent)
                }
                is Planting -> {
                    val intent = Intent(this@PaddockDetailActivity, PlantingDetailActivity::class.java)
                    intent.putExtra("planting_record", item.obj as Planting)
                    intent.putExtra("viewing_from_ticket", true)
                    startActivity(intent)
                }
                is Spreading -> {
                    val intent = Intent(this@PaddockDetailActivity, SpreadingDetailActivity::class.java)
                    intent.putExtra("spreading_record", item.obj as Spreading)
                    intent.putExtra("viewing_from_ticket", true)
                    startActivity(intent)
                }
                is Harvest -> {
                    val intent = Intent(this@PaddockDetailActivity, HarvestDetailActivity::class.java)
                    intent.putExtra("harvest_record", item.obj as Harvest)
                    intent.putExtra("viewing_from_ticket", true)
                    startActivity(intent)
                }
                is Maintenance -> {
                    val intent = Intent(this@PaddockDetailActivity, MaintenanceDetailActivity::class.java)
                    intent.putExtra("paddock_maintenance_record", item.obj as Maintenance)
                    intent.putExtra("viewing_from_ticket", true)
                    startActivity(intent)
                }
                is Irrigation -> {
                    val intent = Intent(this@PaddockDetailActivity, IrrigationDetailActivity::class.java)
                    intent.putExtra("fragment_record", item.obj as Irrigation)
                    intent.putExtra("viewing_from_ticket", true)
                    startActivity(intent)
                }
                is Grazing -> {
                    val intent = Intent(this@PaddockDetailActivity, GrazingDetailActivity::class.java)
                    intent.putExtra("grazing_record", item.obj as Grazing)
                    intent.putExtra("grazing_record_readonly", true)
                    startActivity(intent)
                }
            }
        }
    })

    /**
     * Set in onMapReady and used inside the map-loaded callback to draw the outline.
     */
    private var map: GoogleMap? = null
    
    /**
     * One flag per history source, true until that source's first value event arrives.
     * notifyDataSetChanged shows the history only when every flag is false, so a new source needs
     * its own flag, a reset in onStart, a clear in its value listener and a term in that check.
     */
    private var jobsInitialLoad = true
    private var sprayLogsInitialLoad = true
    private var plantingInitialLoad = true
    private var spreadingInitialLoad = true
    private var harvestInitialLoad = true
    private var maintenanceInitialLoad = true
    private var irrigationInitialLoad = true
    private var grazingInitialLoad = true
    /**
     * Cleared by the paddockMaps value listener; the map outline waits on the same gate as the
     * history.
     */
    private var paddockMapInitialLoad = true

    /**
     * True when opened from a map screen: the form is read-only and showMap never shows the
     * embedded map.
     */
    private var fromMapView = false

    /**
     * The EditText holding focus, tracked by the focus listener so onStop can clear focus and run
     * the save-on-blur path before observers are removed.
     */
    private var activeField: EditText? = null

    /**
     * Null only before onCreate runs; onCreate assigns either the Paddock from the intent or a
     * blank one for add mode, which is why later code dereferences it with !!.
     */
    private var paddock: Paddock? = null
    /**
     * True when no Paddock came in the intent. It switches the screen to create mode: history
     * hidden, Done menu shown, empty required fields left empty rather than restored, and the
     * record written in one batch by doneAction.
     */
    private var addPaddock = false
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Farm key from the intent, defaulting to an empty string; used in the
     * paddocks/<farm>/<paddock> query path and in doneAction's write path.
     */
    private var farmId = ""
    /**
     * Replaced from the paddockMaps snapshot in onStart; showMap and onMapReady read its points,
     * and an empty point list means no map is shown.
     */
    private var paddockMap = PaddockMap()

    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }

    /**
     * Intent extra keys. ARG_ITEM_ID carries the Parcelable Paddock itself, not an id string;
     * ARG_FROM_MAP_VIEW is read with a default of false.
     */
    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_FARM_ID = "farm_id"
        const val ARG_FROM_MAP_VIEW = "from_map_view"
    }

    /**
     * Builds the form once. It needs an extras Bundle, since extras!! throws without one. Existing
     * paddocks get their stored values and, if editable, per-field listeners; new ones get blank
     * fields. History loading is left to onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paddock_detail)

        val activityList = findViewById<RecyclerView>(R.id.paddock_activity_history_list)
        val noActivities = findViewById<TextView>(R.id.paddock_no_activity_history_text_view)

        // The word for a paddock comes from GeneralHelper's nomenclature setting, and the same
        // lookup is used in titles, toasts and error dialogs throughout this screen.
        noActivities.text = "This ${GeneralHelper.general.paddockNomenclature().string()} has no activity history"

        farmId = intent.extras!!.getString(ARG_FARM_ID)?: ""
        paddock = intent.extras!!.getParcelable(ARG_ITEM_ID)
        fromMapView = intent.extras!!.getBoolean(ARG_FROM_MAP_VIEW, false)

        // A missing Paddock extra means create mode: a blank Paddock is edited locally and the
        // history section is hidden, since there is nothing to list yet.
        if (paddock == null) {
            paddock = Paddock()
            addPaddock = true
            activityTitle = "Add ${GeneralHelper.general.paddockNomenclature().string()}"

            findViewById<LinearLayout>(R.id.paddock_activity_history_header).visibility = View.GONE
            noActivities.visibility = View.GONE
            activityList.visibility = View.GONE
        } else {
            activityTitle = GeneralHelper.general.paddockNomenclature().string()
        }

        // Always true here, since the block above assigns a Paddock when none was passed.
        if (paddock != null) {
            // Cultivar list used to resolve the paddock's cultivarId to a name and variety list;
            // the same list is captured by the varieties click handler below.
            val cultivars = Cultivar.getCultivars(false, true)

            val paddockName = findViewById<EditText>(R.id.paddock_name_edit_text)
            paddockName.setText(paddock!!.name)

            val paddockSizeLabel = findViewById<TextView>(R.id.paddock_size_label_text_view)
            paddockSizeLabel.text = "SIZE (${GeneralHelper.general.paddockUnits().string()})"

            val paddockSize = findViewById<EditText>(R.id.paddock_size_edit_text)
            val paddockCultivar = findViewById<TextView>(R.id.paddock_cultivar_text_view)
            val paddockRotation = findViewById<TextView>(R.id.paddock_rotation_text_view)
            val paddockYear = findViewById<EditText>(R.id.paddock_year_edit_text)
            val paddockStatus = findViewById<TextView>(R.id.paddock_status_text_view)
            val paddockVarietyLayout = findViewById<LinearLayout>(R.id.cultivar_variety_layout)
            val paddockVarieties = findViewById<TextView>(R.id.paddock_varieties_text_view)
            val notes = findViewById<EditText>(R.id.notes_edit_text)

            // Stored size converted into the currently selected display units, so it matches the
            // SIZE label above. The string also seeds the size listener's savedText, so an
            // unchanged value is not written back.
            val size = paddock!!.convert(GeneralHelper.general.paddockUnits()).toString()

            // Edit mode fills fields from the stored paddock; add mode below leaves them blank
            // with Select and None labels.
            if (!addPaddock) {
                paddockSize.setText(size)

                val cultivar = GeneralHelper.getPaddockCultivar(paddock!!, cultivars)
                if (cultivar != null) {
                    paddockCultivar.text = cultivar.name
                    // The variety row is hidden only when neither the cultivar offers varieties
                    // nor the paddock already has some, so existing varieties stay visible even if
                    // the cultivar lists none.
                    if (cultivar.varieties.isEmpty() && paddock!!.varieties.isEmpty()) {
                        paddockVarietyLayout.visibility = View.GONE
                    } else {
                        paddockVarieties.text = paddock!!.varietyNames()
                        paddockVarietyLayout.visibility = View.VISIBLE
                    }
                } else {
                    paddockCultivar.text = getString(R.string.select)
                    paddockVarietyLayout.visibility = View.GONE
                }

                paddockRotation.text = paddock!!.rotation().string()

                // A year of 0 or less is treated as not set and shown as an empty field.
                if (paddock!!.year > 0) {
                    paddockYear.setText(paddock!!.year.toString())
                } else {
                    paddockYear.setText("")
                }

                notes.setText(paddock!!.notes)

            } else {
                paddockSize.setText("")

                paddockCultivar.text = getString(R.string.select)
                paddockVarietyLayout.visibility = View.GONE

                paddockRotation.text = getString(R.string.none)

                paddockYear.setText("")

                notes.setText("")
            }

            // Status is shown in both modes; for a new paddock this is whatever a blank Paddock
            // reports.
            paddockStatus.text = paddock!!.status().string()

            val mapView = findViewById<FsMapView>(R.id.map_view)
            // MapView must receive onCreate before use; the forwards in onResume, onPause,
            // onDestroy and showMap rely on this call.
            mapView.onCreate(savedInstanceState)

            // Read-only when opened from a map screen or when GeneralHelper.user.assetsEnabled()
            // is false. Fields are disabled and greyed and no listeners are attached, so nothing
            // on this path calls paddock.update.
            if (fromMapView || !GeneralHelper.user.assetsEnabled()) {
                paddockName.isEnabled = false
                paddockName.setTextColor(Color.DKGRAY)

                paddockSize.isEnabled = false
                paddockSize.setTextColor(Color.DKGRAY)

                paddockCultivar.isEnabled = false
                paddockCultivar.setTextColor(Color.DKGRAY)

                paddockVarieties.isEnabled = false
                paddockVarieties.setTextColor(Color.DKGRAY)

                paddockRotation.isEnabled = false
                paddockRotation.setTextColor(Color.DKGRAY)

                paddockYear.isEnabled = false
                paddockYear.setTextColor(Color.DKGRAY)

                paddockStatus.isEnabled = false
                paddockStatus.setTextColor(Color.DKGRAY)

                notes.isEnabled = false
                notes.setTextColor(Color.DKGRAY)
            } else {
                // Name and size are required (non-null fieldLabel): emptying them on an existing
                // paddock restores the last saved text. Size takes the Decimal path, which also
                // writes the units ordinal.
                setupEditTextListeners(paddockName, EditTextType.String, "name", paddock!!.name, "name")
                setupEditTextListeners(paddockSize, EditTextType.Decimal, "size", size, "size")

                // The cultivar dialog reports back through onCultivarChanged, which also clears
                // the paddock's varieties.
                paddockCultivar.setOnClickListener {
                    val dialogFragment = SelectCultivarDialogFragment()
                    dialogFragment.paddock = paddock!!
                    dialogFragment.show(supportFragmentManager, "dialog")
                }

                // Tapping varieties does nothing until the cultivar resolves. The fragment
                // receives the current varieties, the cultivar and the paddock size; a null result
                // clears all varieties, otherwise the selection is committed, and the label is
                // refreshed either way.
                paddockVarieties.setOnClickListener {
                    val cultivar = GeneralHelper.getPaddockCultivar(paddock!!, cultivars)
                    if (cultivar != null) {
                        val fragment: TicketCultivarVarietiesFragment = TicketCultivarVarietiesFragment.newInstance(
                            paddock!!.varieties, cultivar, false, paddock!!.size,
                            object : TicketCultivarVarietiesFragment.OnDoneListener {
                                override fun onDoneListener(selectedVarieties: ArrayList<TicketCultivarVariety>?) {
                                    if (selectedVarieties == null) {
                                        paddock!!.removeAllVarieties()
                                    } else {
                                        paddock!!.commitVarieties(selectedVarieties)
                                    }

                                    paddockVarieties.text = paddock!!.varietyNames()
                                }
                            })
                        fragment.show(supportFragmentManager, "dialog")
                    }
                }

                paddockRotation.setOnClickListener {
                    selectRotation()
                }

                // Year is optional (null fieldLabel): empty is allowed, and on focus loss an empty
                // year is written as 0. Though marked Decimal, its text is parsed with toInt.
                if (paddock!!.year > 0) {
                    setupEditTextListeners(paddockYear, EditTextType.Decimal, "year", paddock!!.year.toString(), null)
                } else {
                    setupEditTextListeners(paddockYear, EditTextType.Decimal, "year", "", null)
                }

                paddockStatus.setOnClickListener {
                    selectPaddockStatus()
                }

                // Notes are optional; the focus listener swaps in a grey placeholder when notes
                // are empty and removes it on focus.
                setupEditTextListeners(notes, EditTextType.String, "notes", paddock!!.notes, null)
            }
        }

        // The adapter is attached in every mode; in add mode the list simply stays hidden.
        activityRecyclerView = activityList
        if (activityRecyclerView != null) {
            val layoutManager = LinearLayoutManager(this)
            activityRecyclerView!!.layoutManager = layoutManager
            activityRecyclerView!!.adapter = activityAdapter
        }

        setupActionBar()
    }

    /**
     * Clearing focus first fires the focus-loss listener, which saves any pending edit, before the
     * Firebase observers are removed; onStart registers them again.
     */
    override fun onStop() {
        super.onStop()

        if (activeField != null) {
            activeField!!.clearFocus()
        }

        removeAllFirebaseObservers()
    }

    /**
     * showMap forwards onResume itself when it reveals the map, so here the map is resumed only if
     * it is already visible.
     */
    override fun onResume() {
        super.onResume()

        val mapView = findViewById<FsMapView>(R.id.map_view)
        if (mapView.visibility == View.VISIBLE) {
            mapView.onResume()
        }
    }

    /**
     * Pause and destroy are forwarded whether or not the map is visible, since onCreate always
     * forwarded onCreate to it.
     */
    override fun onPause() {
        findViewById<FsMapView>(R.id.map_view).onPause()
        super.onPause()
    }

    override fun onDestroy() {
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    /**
     * Wires Done-key and focus-loss saving for one field. firebaseField is the key sent to
     * paddock.update, and type picks String, Double or Int conversion. Both handlers share
     * savedText, so a value saved by Done is not resent on blur. Example: name saved as "North";
     * the user types "North 2" and presses Done, update receives name "North 2" and savedText
     * becomes "North 2", so the later blur writes nothing.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        type: EditTextType,
        firebaseField: String,
        fieldText: String,
        fieldLabel: String?) {

        // fieldText is the value captured when this listener was set up. A change is detected
        // against savedText, the latest value saved. A null fieldLabel marks an
        // optional field that may be left empty.
        var savedText = fieldText
        // Handles only IME_ACTION_DONE; any other action returns false and gets the framework's
        // default handling.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // A required field left empty on an existing paddock is put back to its last saved
                // value, and a notice is shown. While adding, the field stays empty and doneAction
                // reports it.
                if (((v as EditText).text.isEmpty() || (type == EditTextType.Decimal && v.text.toString() == ".")) && fieldLabel != null) {
                    if (!addPaddock) {
                        editText.setText(savedText)

                        Toast.makeText(applicationContext, "The ${GeneralHelper.general.paddockNomenclature().string()} $fieldLabel must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else if ((v as EditText).text.isNotEmpty()) {
                    // Only a value that differs from savedText is sent to paddock.update.
                    if (editText.text.toString() != savedText) {
                        when (type) {
                            EditTextType.String -> paddock!!.update(hashMapOf(Pair(firebaseField, editText.text.toString())))
                            EditTextType.Decimal -> {
                                // Size is sent together with the current units ordinal so the
                                // stored number and its unit stay paired; for example "12.5"
                                // becomes size 12.5 alongside paddockUnits().ordinal.
                                if (firebaseField == "size") {
                                    paddock!!.update(hashMapOf(Pair("size", editText.text.toString().toDouble()), Pair("units", GeneralHelper.general.paddockUnits().ordinal)))
                                } else {
                                    // Other Decimal fields, here only year, are stored as whole
                                    // numbers.
                                    paddock!!.update(hashMapOf(Pair(firebaseField, editText.text.toString().toInt())))
                                }
                            }
                            else -> { }
                        }
                        // Recording the saved text lets the focus listener skip an identical
                        // second write.
                        savedText = editText.text.toString()
                    }

                    // Returning true marks Done as handled, so the framework skips its own Done
                    // handling; empty fields, required or optional, fall through to false.
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }

        // Focus loss runs the same validation and save as Done, plus two extras: an empty optional
        // year is written as 0, and an empty notes field shows its placeholder. Gaining focus
        // records activeField and clears the notes placeholder.
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Cleared on blur so onStop only clears focus on a field that actually holds it.
                activeField = null

                if (((v as EditText).text.isEmpty() || (type == EditTextType.Decimal && v.text.toString() == ".")) && fieldLabel != null) {
                    if (!addPaddock) {
                        editText.setText(savedText)

                        Toast.makeText(applicationContext, "The ${GeneralHelper.general.paddockNomenclature().string()} $fieldLabel must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Unlike the Done handler, this branch also runs for empty optional fields,
                    // since it has no isNotEmpty check.
                    if (editText.text.toString() != savedText) {
                        when (type) {
                            EditTextType.String -> paddock!!.update(hashMapOf(Pair(firebaseField, editText.text.toString())))
                            EditTextType.Decimal -> {
                                if (firebaseField == "size") {
                                    paddock!!.update(hashMapOf(Pair("size", editText.text.toString().toDouble()), Pair("units", GeneralHelper.general.paddockUnits().ordinal)))
                                } else if (editText.text.isEmpty() && fieldLabel == null) {
                                    paddock!!.update(hashMapOf(Pair(firebaseField, 0)))
                                } else {
                                    paddock!!.update(hashMapOf(Pair(firebaseField, editText.text.toString().toInt())))
                                }
                            }
                            else -> { }
                        }
                        savedText = editText.text.toString()
                    }

                    // The placeholder is placed as the field's real text, which is why doneAction
                    // filters notes_empty_message out before saving. The emptiness check reads
                    // paddock.notes, not the field.
                    if (firebaseField == "notes" && paddock!!.notes.isEmpty()) {
                        editText.setText(getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // Remembers the focused field for onStop.
                activeField = editText as EditText

                // Removes the placeholder so typing starts in an empty field in normal colour.
                if (firebaseField == "notes" && paddock!!.notes.isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Shows a single-choice dialog of rotations in fixed order and, on OK, sends the chosen enum's
     * ordinal as rotation. The preselected row is the index of paddock.rotation() in
     * rotationValues, or 0 (None) if it is not listed; for example a DoubleCrop paddock opens with
     * row 2 checked.
     */
    private fun selectRotation() {
        val rotationValues = arrayOf(Rotation.None, Rotation.Normal, Rotation.DoubleCrop, Rotation.LongFallow,
            Rotation.ShortFallow, Rotation.Irrigated, Rotation.SemiIrrigated, Rotation.Dryland, Rotation.AfterPulse)

        val paddockRotation = findViewById<TextView>(R.id.paddock_rotation_text_view)

        var selected = 0
        // Placeholder labels are overwritten in the loop below; the array only needs the right
        // length.
        val rotations = Array<CharSequence>(rotationValues.size) { "it = $it" }

        rotationValues.forEachIndexed { index, rotation ->
            if (rotation == paddock!!.rotation()) {
                selected = index
            }

            rotations[index] = rotation.string()
        }

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Rotation")

        // Tapping a row only updates selected; nothing is saved until OK, and Cancel discards the
        // choice.
        dialogBuilder.setSingleChoiceItems(rotations, selected) { dialog, item ->
            selected = item
        }

        // Rotation is stored as the enum ordinal, so the stored number depends on the declaration
        // order of Rotation constants. The label is then reread from paddock.rotation().
        dialogBuilder.setPositiveButton("OK") { dialog, _ ->
            paddock!!.update(hashMapOf(Pair("rotation", rotationValues[selected].ordinal)))

            paddockRotation.text = paddock!!.rotation().string()

            dialog.dismiss()
        }

        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Same single-choice pattern as selectRotation, over Cropping, Pasture and Archived. If the
     * current status is not one of these three, row 0 (Cropping) is preselected. OK sends status
     * as its ordinal and sets the label from the chosen enum directly rather than rereading the
     * paddock.
     */
    private fun selectPaddockStatus() {
        val statusValues = arrayOf(PaddockStatus.Cropping, PaddockStatus.Pasture, PaddockStatus.Archived)

        var selected = 0
        val statuses = Array<CharSequence>(statusValues.size) { "it = $it" }

        statusValues.forEachIndexed { index, status ->
            if (status == paddock!!.status()) {
                selected = index
            }

            statuses[index] = status.string()
        }

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("${GeneralHelper.general.paddockNomenclature().string()} Status")

        dialogBuilder.setSingleChoiceItems(statuses, selected) { _, item ->
            selected = item
        }

        dialogBuilder.setPositiveButton("OK") { dialog, _ ->
            val status = statusValues[selected]
            paddock!!.update(hashMapOf(Pair("status", status.ordinal)))

            findViewById<TextView>(R.id.paddock_status_text_view).text = status.string()

            dialog.dismiss()
        }

        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = dialogBuilder.create()
        dialog.show()
    }

    private fun setupActionBar() {
        (supportActionBar)?.run {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The Done menu exists only in add mode; returning false in edit mode shows no options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if (addPaddock) {
            menuInflater.inflate(R.menu.main_done, menu)

            true
        } else {
            false
        }
    }

    /**
     * Up finishes the activity; the event is still passed on to super afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on every start, after onStop removed the observers. In edit mode it shows the spinner,
     * hides the history, resets the load flags and clears the adapter, then registers every
     * listener again. New registrations replay all existing children through onChildAdded, so
     * without clearItems each restart would list every record a second time.
     */
    override fun onStart() {
        super.onStart()

        if (addPaddock) {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.paddock_activity_history_header).visibility = View.GONE
            findViewById<TextView>(R.id.paddock_no_activity_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.paddock_activity_history_list).visibility = View.GONE

            // In add mode nothing is loaded; notifyDataSetChanged returns early anyway because
            // addPaddock is true.
            jobsInitialLoad = false
            sprayLogsInitialLoad = false
            plantingInitialLoad = false
            spreadingInitialLoad = false
            harvestInitialLoad = false
            maintenanceInitialLoad = false
            grazingInitialLoad = false
            paddockMapInitialLoad = false
        } else {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.paddock_activity_history_header).visibility = View.GONE
            findViewById<TextView>(R.id.paddock_no_activity_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.paddock_activity_history_list).visibility = View.GONE

            jobsInitialLoad = true
            sprayLogsInitialLoad = true
            plantingInitialLoad = true
            spreadingInitialLoad = true
            harvestInitialLoad = true
            maintenanceInitialLoad = true
            irrigationInitialLoad = true
            grazingInitialLoad = true
            paddockMapInitialLoad = true

            activityAdapter.clearItems()

            // Nested path the activity queries order by, for example farm f1 and paddock p7 give
            // paddocks/f1/p7; a record matches when it holds a qualifying value at this path.
            val paddockPath = "paddocks/${farmId}/${paddock?.id}"

            val jobsRef = db.child("subscribers/${GeneralHelper.subscription.id}/jobs")
            // First job source: jobs whose categoryId equals this paddock's id.
            val jobs = jobsRef.orderByChild("categoryId").equalTo(paddock!!.id)
            val jobsListener = object : ChildEventListener {
                // Only completed jobs become history rows, dated by completedDate. The
                // notifyDataSetChanged call has no visible effect until all initial loads finish,
                // but afterwards it re-sorts and shows jobs added later.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val job = Job(id, dataSnapshot)

                    if (job.status() == JobStatus.Completed) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Job
                        item.date = job.completedDate
                        item.description = job.description
                        item.obj = job
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                // Changes, removals and moves are not handled: an edited or deleted record stays
                // as first added until onStart rebuilds the list.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            jobs.addChildEventListener(jobsListener)

            appendChildFirebaseObserver(jobsRef, jobsListener)

            // Second job source: jobs whose categoryLinks map has an entry for this paddock.
            // Firebase orders false before true and true before numbers, strings and objects, so
            // startAt(true) leaves out jobs where the link is missing or false.
            jobsRef.orderByChild("categoryLinks/${paddock!!.id}").startAt(true).addChildEventListener(jobsListener)
            appendChildFirebaseObserver(jobsRef, jobsListener)

            // Only the categoryLinks query has a value listener, so jobsInitialLoad clears when
            // that query's first data arrives; Firebase raises a query's value event after its
            // child events for the same data.
            addValueObserver(jobsRef, jobsRef.orderByChild("categoryLinks/${paddock!!.id}").startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    jobsInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            val sprayLogsRef = db.child("subscribers/${GeneralHelper.subscription.id}/sprayLogs")
            // Spray logs linked to this paddock, using the same startAt(true) filter on the nested
            // paddocks/<farm>/<paddock> value. The collections below follow this pattern with
            // their own model class, history type and flag.
            val sprayLogsQuery = sprayLogsRef.orderByChild(paddockPath).startAt(true)
            val sprayLogsListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val sprayLog = SprayLog(id, dataSnapshot)

                    // Spray log rows use the crop as description, whereas the other sources use
                    // their description field.
                    if (sprayLog.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.SprayLog
                        item.date = sprayLog.completedDate
                        item.description = sprayLog.crop
                        item.obj = sprayLog
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            sprayLogsQuery.addChildEventListener(sprayLogsListener)
            appendChildFirebaseObserver(sprayLogsRef, sprayLogsListener)

            // The value listener runs on an identical query built separately, and its first
            // callback marks the spray log initial load as done.
            addValueObserver(sprayLogsRef, sprayLogsRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    sprayLogsInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            val plantingRef = db.child("subscribers/${GeneralHelper.subscription.id}/planting")
            val plantingQuery = plantingRef.orderByChild(paddockPath).startAt(true)
            val plantingListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val planting = Planting(id, dataSnapshot)

                    if (planting.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Planting
                        item.date = planting.completedDate
                        item.description = planting.description
                        item.obj = planting
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            plantingQuery.addChildEventListener(plantingListener)
            appendChildFirebaseObserver(plantingRef, plantingListener)

            addValueObserver(plantingRef, plantingRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    plantingInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            // Spreading records are read from the fertilising node.
            val spreadingRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertilising")
            val spreadingQuery =spreadingRef.orderByChild(paddockPath).startAt(true)
            val spreadingListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val spreading = Spreading(id, dataSnapshot)

                    if (spreading.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Spreading
                        item.date = spreading.completedDate
                        item.description = spreading.description
                        item.obj = spreading
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            spreadingQuery.addChildEventListener(spreadingListener)
            appendChildFirebaseObserver(spreadingRef, spreadingListener)

            addValueObserver(spreadingRef, spreadingRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    spreadingInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            val harvestRef = db.child("subscribers/${GeneralHelper.subscription.id}/harvest")
            val harvestQuery = harvestRef.orderByChild(paddockPath).startAt(true)
            val harvestListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val harvest = Harvest(id, dataSnapshot)

                    if (harvest.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Harvest
                        item.date = harvest.completedDate
                        item.description = harvest.description
                        item.obj = harvest
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            harvestQuery.addChildEventListener(harvestListener)
            appendChildFirebaseObserver(harvestRef, harvestListener)

            addValueObserver(harvestRef, harvestRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    harvestInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            // Maintenance records are read from the paddockMaintenance node.
            val maintenanceRef = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance")
            val maintenanceQuery = maintenanceRef.orderByChild(paddockPath).startAt(true)
            val maintenanceListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val maintenance = Maintenance(id, dataSnapshot)

                    if (maintenance.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Maintenance
                        item.date = maintenance.completedDate
                        item.description = maintenance.description
                        item.obj = maintenance
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            maintenanceQuery.addChildEventListener(maintenanceListener)
            appendChildFirebaseObserver(maintenanceRef, maintenanceListener)

            addValueObserver(maintenanceRef, maintenanceRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    maintenanceInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            val irrigationRef = db.child("subscribers/${GeneralHelper.subscription.id}/irrigation")
            val irrigationQuery = irrigationRef.orderByChild(paddockPath).startAt(true)
            val irrigationListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val irrigation = Irrigation(id, dataSnapshot)

                    if (irrigation.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Irrigation
                        item.date = irrigation.completedDate
                        item.description = irrigation.description
                        item.obj = irrigation
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            irrigationQuery.addChildEventListener(irrigationListener)
            appendChildFirebaseObserver(irrigationRef, irrigationListener)

            addValueObserver(irrigationRef, irrigationRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    irrigationInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            val grazingRef = db.child("subscribers/${GeneralHelper.subscription.id}/grazing")
            val grazingQuery = grazingRef.orderByChild(paddockPath).startAt(true)
            val grazingListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val id = dataSnapshot.key!!
                    val grazing = Grazing(id, dataSnapshot)

                    if (grazing.isCompleted()) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Grazing
                        item.date = grazing.completedDate
                        item.description = grazing.description
                        item.obj = grazing
                        activityAdapter.addItem(item)
                        notifyDataSetChanged()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }
            grazingQuery.addChildEventListener(grazingListener)
            appendChildFirebaseObserver(grazingRef, grazingListener)

            addValueObserver(grazingRef, grazingRef.orderByChild(paddockPath).startAt(true), object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    grazingInitialLoad = false
                    notifyDataSetChanged()
                }
            })

            // The outline is read directly from paddockMaps/<paddock id> rather than through a
            // query. Any later change to that node replaces paddockMap and runs
            // notifyDataSetChanged again, which calls showMap.
            val paddockMapRef = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps/${paddock!!.id}")
            addValueObserver(paddockMapRef, paddockMapRef, object: ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // dataSnapshot.key is this paddock's id, since the listener sits on the
                    // paddock's own node.
                    paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)
                    paddockMapInitialLoad = false
                    notifyDataSetChanged()
                }

            })
        }
    }

    /**
     * Gate that waits for every source. Each listener calls it, but it does nothing in add mode or
     * while any InitialLoad flag is true. Once all are clear it hides the spinner, shows the
     * header plus either the list or the empty message, sorts and refreshes the adapter, and calls
     * showMap. Each later child event or map change then passes the gate again.
     */
    override fun notifyDataSetChanged() {
        if (!addPaddock &&
            jobsInitialLoad == false &&
            sprayLogsInitialLoad == false &&
            plantingInitialLoad == false &&
            spreadingInitialLoad == false &&
            harvestInitialLoad == false &&
            maintenanceInitialLoad == false &&
            irrigationInitialLoad == false &&
            grazingInitialLoad == false &&
            paddockMapInitialLoad == false) {

            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.paddock_activity_history_header).visibility = View.VISIBLE

            // With no completed records the empty-state text is shown instead of the list.
            if (activityAdapter.itemCount > 0) {
                findViewById<RecyclerView>(R.id.paddock_activity_history_list).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.paddock_no_activity_history_text_view).visibility = View.VISIBLE
            }

            // Rows are added in whatever order each source delivers them, so the adapter sorts
            // them once they are in.
            activityAdapter.sortItems()
            activityAdapter.notifyDataSetChanged()

            showMap()
        }
    }

    /**
     * Shows the map only when not opened from a map screen and the outline has at least one point.
     * Revealing it forwards onResume, which onResume skipped while the map was hidden, then
     * requests the GoogleMap, which arrives in onMapReady.
     */
    private fun showMap() {
        val mapHeaderLayout = findViewById<LinearLayout>(R.id.map_view_header)
        val mapView = findViewById<FsMapView>(R.id.map_view)

        if (!fromMapView && paddockMap.points.size > 0) {
            mapHeaderLayout.visibility = View.VISIBLE
            mapView.visibility = View.VISIBLE

            mapView.onResume()
            mapView.getMapAsync(this)
        } else {
            mapHeaderLayout.visibility = View.GONE
            mapView.visibility = View.GONE
        }
    }

    /**
     * Saves a new paddock in one write. Validation stops at the first failure, checking name, then
     * size, then cultivar, and shows one error dialog. Size accepts any text except empty or a
     * lone ".".
     */
    fun doneAction(item: MenuItem) {
        var hasError = false

        val paddockName = findViewById<EditText>(R.id.paddock_name_edit_text)
        val paddockSize = findViewById<EditText>(R.id.paddock_size_edit_text)
        val paddockYear = findViewById<EditText>(R.id.paddock_year_edit_text)

        if (paddockName.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The ${GeneralHelper.general.paddockNomenclature().string()} name was not specified")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()
            hasError = true
        } else if (paddockSize.text.isEmpty() || paddockSize.text.toString() == ".") {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The ${GeneralHelper.general.paddockNomenclature().string()} size was not specified")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()
            hasError = true
        } else if (paddock!!.cultivarId.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The ${GeneralHelper.general.paddockNomenclature().string()} cultivar was not specified")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()
            hasError = true
        }

        if (!hasError) {
            val notes = findViewById<EditText>(R.id.notes_edit_text)
            // Notes equal to the placeholder text count as empty.
            val paddockNotes = if (notes.text.isNotEmpty() && notes.text.toString() != getString(R.string.notes_empty_message)) {
                notes.text.toString()
            } else {
                ""
            }

            // push().key makes a new unique child key on the client; nothing is written at this
            // point.
            val key = db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farmId}/paddocks").push().key
            // use, rotation and status come from the in-memory Paddock rather than from form
            // fields, and units records the current unit alongside the entered size.
            val paddockData = hashMapOf<String, Any?>(
                Pair("name", paddockName.text.toString()),
                Pair("size", paddockSize.text.toString().toDouble()),
                Pair("cultivarId", paddock!!.cultivarId),
                Pair("notes", paddockNotes),
                Pair("use", paddock!!.use),
                Pair("units", GeneralHelper.general.paddockUnits().ordinal),
                Pair("rotation", paddock!!.rotation),
                Pair("status", paddock!!.status))

            // Year is optional and stored only when positive; 0 or an empty field adds no year
            // key.
            if (paddockYear.text.isNotEmpty()) {
                val year = paddockYear.text.toString().toInt()
                if (year > 0) {
                    paddockData["year"] = year
                }
            }

            // Varieties are written as a map keyed by variety id, each holding name, amount and
            // the amountType ordinal; with no varieties the key is left out.
            if (paddock!!.varieties.isNotEmpty()) {
                val varietyList = HashMap<String, Any>()
                paddock!!.varieties.forEach {
                    val variety = hashMapOf(
                        Pair("name", it.name),
                        Pair("amount", it.amount),
                        Pair("amountType", it.amountType.ordinal))

                    varietyList[it.id] = variety
                }

                paddockData["varieties"] = varietyList
            }

            // One updateChildren call with the full path writes the paddock under
            // farms/<farm>/paddocks/<key> as a single update. finish() runs straight away without
            // waiting for the write to complete.
            val data = HashMap<String, Any>()
            data["subscribers/${GeneralHelper.subscription.id}/farms/$farmId/paddocks/$key"] = paddockData
            db.updateChildren(data)

            finish()
        }
    }

    /**
     * Called by SelectCultivarDialogFragment. The new cultivarId is set on the Paddock, and the
     * label and variety row follow the resolved cultivar. use becomes the cultivar's name, or
     * "Unknown" when the id resolves to nothing. Varieties are cleared on every change, whichever
     * cultivar is chosen.
     */
    override fun onCultivarChanged(cultivarId: String) {
        paddock!!.cultivarId = cultivarId

        val paddockCultivar = findViewById<TextView>(R.id.paddock_cultivar_text_view)
        val cultivarVarietyLayout = findViewById<LinearLayout>(R.id.cultivar_variety_layout)
        val paddockVarieties = findViewById<TextView>(R.id.paddock_varieties_text_view)

        val cultivar = GeneralHelper.getPaddockCultivar(paddock!!, Cultivar.getCultivars(false, true))
        if (cultivar != null) {
            paddockCultivar.text = cultivar.name
            paddock!!.update(hashMapOf(Pair("use", cultivar.name)))

            if (cultivar.varieties.isEmpty()) {
                cultivarVarietyLayout.visibility = View.GONE
            } else {
                cultivarVarietyLayout.visibility = View.VISIBLE
            }

            // Requests the map again so the outline can be drawn in the new cultivar's colour;
            // showMap still hides it when there are no points.
            showMap()
        } else {
            paddockCultivar.text = getString(R.string.select)
            // Assigned directly rather than through paddock.update.
            paddock!!.use = "Unknown"
            cultivarVarietyLayout.visibility = View.GONE
        }

        paddock!!.removeAllVarieties()

        paddockVarieties.text = paddock!!.varietyNames()
    }

    /**
     * Prepares the map for the paddock outline, using hybrid imagery; the drawing itself waits for
     * the map-loaded callback.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

            // The cultivar is resolved again here, so the colour reflects any change made through
            // onCultivarChanged. The polygon takes paddockMap's points in their stored order.
            map!!.setOnMapLoadedCallback {
                val cultivars = Cultivar.getCultivars(false, true)
                val cultivar = GeneralHelper.getPaddockCultivar(paddock!!, cultivars)
                val polygonOptions = PolygonOptions()
                paddockMap.points.forEach {
                    polygonOptions.add(LatLng(it.lat, it.lng))
                }
                polygonOptions.strokeWidth(4f)

                if (cultivar != null) {
                    // When a cultivar resolves, adding 0xFF000000 puts a full alpha byte on its
                    // RGB value for the stroke and 0x66000000 a partial one for the fill, so
                    // 0x00FF00 gives stroke 0xFF00FF00 and fill 0x6600FF00. Without a cultivar the
                    // colours stored with the map are used.
                    polygonOptions.strokeColor((cultivar.colourRgb + 0xFF000000).toInt())
                    polygonOptions.fillColor(cultivar.colourRgb + 0x66000000)
                } else {
                    polygonOptions.strokeColor(paddockMap.strokeColour)
                    polygonOptions.fillColor(paddockMap.fillColour)
                }

                val p = polygonOptions.points
                val bounds = getPolygonLatLngBounds(p)
                // Clearing first leaves a single outline when the map is drawn again; the camera
                // then fits the outline's bounds with 100 pixels of padding.
                map!!.clear()
                map!!.addPolygon(polygonOptions)
                map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            }
        } catch(ex: Throwable) {
        }
    }

    /**
     * Smallest bounds containing all points. LatLngBounds.Builder.build throws when no point was
     * included; showMap requests the map only when paddockMap has points.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val builder = LatLngBounds.builder()
        for (point in polygon) {
            builder.include(point)
        }
        return builder.build()
    }

    /**
     * Attaches listener to query but records it under ref, so callers pass the base reference the
     * query was built from.
     */
    private fun addValueObserver(ref: DatabaseReference, query: Query, listener: ValueEventListener) {
        query.addValueEventListener(listener)
        appendValueFirebaseObserver(ref, listener)
    }
}
