/*
 * Displays one cultivar and, when the user's assets flag is on, lets the user edit it. The
 * editable values are the name, grain weight, map colour, a set of trait checkboxes and a
 * swipeable list of varieties. With no intent extras the activity runs in add mode on a fresh
 * Cultivar, and doneAction writes the whole record, with any varieties, under a newly pushed key.
 * Otherwise it edits the parcelled Cultivar, and each name, weight, colour or trait change is sent
 * through cultivar.update with a one-entry map. In edit mode, onStart mirrors the Firebase
 * varieties node into the adapter and onStop detaches it. Varieties come back from
 * CultivarVarietyDialogFragment through onFragmentInteraction.
 */
package com.milenia.farmsimple.assets.cultivars

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.CultivarTraitType
import com.milenia.farmsimple.models.assets.CultivarVariety
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.HashMap

/**
 * Implements the dialog's listener so that a variety created or edited in
 * CultivarVarietyDialogFragment is handed back to onFragmentInteraction.
 */
class CultivarDetailActivity : BaseActivity(), CultivarVarietyDialogFragment.OnFragmentInteractionListener {

    /**
     * Callback the varieties adapter is given so a tapped row can be reported back to this
     * activity.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(variety: CultivarVariety)
    }

    /**
     * Root database reference; every path below is built from it under subscribers/<subscription
     * id>.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Set in onCreate and then used with !! throughout, so no handler may run before onCreate
     * assigns it.
     */
    private var cultivar: Cultivar? = null
    /**
     * The EditText that currently has focus, tracked by the focus listeners so onStop can clear it
     * and flush a pending edit.
     */
    private var activeField: EditText? = null
    /**
     * True when the activity was opened without extras. It makes the activity skip the varieties
     * listeners, show the done menu and defer the required-field check to doneAction.
     */
    private var addCultivar = false

    private var varietiesRecyclerView: RecyclerView? = null
    /**
     * Built at field-initialisation time; the click lambda reads cultivar only when a row is
     * tapped, by which point onCreate has set it.
     */
    private var varietiesAdapter = CultivarVarietyRecyclerViewAdapter(object:
        OnListInteractionListener {
        override fun onListInteractionListener(variety: CultivarVariety) {
            // Taps are ignored without the assets flag; otherwise the dialog opens on the tapped
            // variety under the cultivar's url.
            if (GeneralHelper.user.assetsEnabled()) CultivarVarietyDialogFragment.newInstance(cultivar!!.url, variety).show(supportFragmentManager, "dialog")
        }
    })
    /**
     * Stays true until the first value event for the varieties node arrives, and holds back
     * reloadVarieties while the initial children are being added one by one.
     */
    private var varietyInitialLoad = true

    /**
     * Picks add or edit mode from the extras, wires the list, then fills the form;
     * setupCultivarDetails needs cultivar already assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cultivar_detail)

        // A missing extras bundle is the only signal for add mode; any bundle, even one without
        // ARG_ITEM_ID, selects edit mode.
        if (intent.extras == null) {

            this.cultivar = Cultivar()
            this.addCultivar = true
            setActivityTitle("Add Cultivar")

        } else {

            // If the bundle lacks this key, cultivar is null, setupCultivarDetails does nothing,
            // and onStart's cultivar!! would throw.
            this.cultivar = intent.extras!!.getParcelable(ARG_ITEM_ID)
            setActivityTitle("Cultivar")

        }

        varietiesRecyclerView = findViewById(R.id.cultivar_variety_list)
        if (varietiesRecyclerView != null) {
            varietiesRecyclerView!!.layoutManager = LinearLayoutManager(this)
            varietiesRecyclerView!!.adapter = varietiesAdapter
        }

        setupCultivarDetails()
        setupActionBar()
    }

    /**
     * Copies the cultivar into the form. With the assets flag it attaches the edit listeners and
     * swipe handling; without it, every input is disabled and greyed in dark grey.
     */
    private fun setupCultivarDetails() {
        if (this.cultivar != null) {

            val nameEditText = findViewById<EditText>(R.id.cultivar_name_edit_text)
            val grainWeightEditText = findViewById<EditText>(R.id.grain_weight_edit_text)
            val grainWeightPresetTextView = findViewById<TextView>(R.id.grain_weight_preset_text_view)
            val mapColorView = findViewById<View>(R.id.map_colour_view)
            val mapColorTextView =  findViewById<TextView>(R.id.change_map_colour_text_view)
            val addVarietyTextView = findViewById<TextView>(R.id.cultivar_add_variety_text_view)
            val defectiveGrainsCheckBox = findViewById<CheckBox>(R.id.cultivar_defective_grains_check_box)
            val foreignMaterialCheckBox = findViewById<CheckBox>(R.id.cultivar_foreign_material_check_box)
            val heatDamageCheckBox = findViewById<CheckBox>(R.id.cultivar_heat_damage_check_box)
            val impuritiesCheckBox = findViewById<CheckBox>(R.id.cultivar_impurities_check_box)
            val moistureCheckBox = findViewById<CheckBox>(R.id.cultivar_moisture_check_box)
            val oilCheckBox = findViewById<CheckBox>(R.id.cultivar_oil_check_box)
            val proteinCheckBox = findViewById<CheckBox>(R.id.cultivar_protein_check_box)
            val purityCheckBox = findViewById<CheckBox>(R.id.cultivar_purity_check_box)
            val screeningsCheckBox = findViewById<CheckBox>(R.id.cultivar_screenings_check_box)
            val testWeightCheckBox = findViewById<CheckBox>(R.id.cultivar_test_weight_check_box)
            val totalDamageCheckBox = findViewById<CheckBox>(R.id.cultivar_total_damage_check_box)
            val unmillableMaterialCheckBox = findViewById<CheckBox>(R.id.cultivar_umilliable_material_check_box)
            val vitreousKernelsCheckBox = findViewById<CheckBox>(R.id.cultivar_vitreous_kernels_check_box)
            val gradeCheckBox = findViewById<CheckBox>(R.id.cultivar_grade_check_box)
            val retentionCheckBox = findViewById<CheckBox>(R.id.cultivar_retention_check_box)
            val scaleReadingCheckBox = findViewById<CheckBox>(R.id.cultivar_scale_reading_check_box)

            nameEditText.setText(cultivar!!.name)
            // Zero or negative weights, including the -1 the listeners and the "None" preset
            // write, show as an empty field instead of a number.
            if (cultivar!!.grainWeight > 0) {
                grainWeightEditText.setText(GeneralHelper.doubleToString(cultivar!!.grainWeight))
            } else {
                grainWeightEditText.setText("")
            }
            // colourRgb is held without alpha, so it is printed as hex and padded to six digits;
            // for example, 0x00FF00 (65280) becomes "ff00", then "#00ff00".
            mapColorView.setBackgroundColor(Color.parseColor("#" + cultivar!!.colourRgb.toString(16).padStart(6, '0')))
            // Traits are read by enum ordinal, so the cultivar's traits list must hold an entry at
            // every ordinal used here or this indexing throws.
            defectiveGrainsCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.DefectiveGrains.ordinal].show
            foreignMaterialCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.ForeignMaterial.ordinal].show
            heatDamageCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.HeatDamage.ordinal].show
            impuritiesCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Impurities.ordinal].show
            moistureCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Moisture.ordinal].show
            oilCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Oil.ordinal].show
            proteinCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Protein.ordinal].show
            purityCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Purity.ordinal].show
            screeningsCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Screenings.ordinal].show
            testWeightCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.TestWeight.ordinal].show
            totalDamageCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.TotalDamage.ordinal].show
            unmillableMaterialCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.UnmillableMaterial.ordinal].show
            vitreousKernelsCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.VitreousKernels.ordinal].show
            gradeCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Grade.ordinal].show
            retentionCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.Retention.ordinal].show
            scaleReadingCheckBox.isChecked = cultivar!!.traits[CultivarTraitType.ScaleReading.ordinal].show

            // Listeners are attached only for users with the assets flag, so read-only users never
            // reach any update call.
            if (GeneralHelper.user.assetsEnabled()) {

                // Passing "name" as the validation string makes the name required; emptying it
                // restores the last written value, except in add mode.
                setupEditTextListeners(nameEditText, EditTextType.String, "name", cultivar!!.name,"name")
                // The keyValue here is grainWeight.toString(), e.g. "75.0" for 75.0. No validation
                // string is given, so the weight may be cleared, which writes -1.
                setupEditTextListeners(grainWeightEditText, EditTextType.Decimal, "grainWeight", cultivar!!.grainWeight.toString())

                grainWeightPresetTextView.visibility = View.VISIBLE
                grainWeightPresetTextView.setOnClickListener {
                    this.grainPresetClicked()
                }

                mapColorTextView.isEnabled = true
                mapColorTextView.setTextColor(getColor(R.color.text_link))
                mapColorTextView.setOnClickListener {
                    this.mapColourClicked()
                }

                setupCheckBoxListener(defectiveGrainsCheckBox, CultivarTraitType.DefectiveGrains.ordinal)
                setupCheckBoxListener(foreignMaterialCheckBox, CultivarTraitType.ForeignMaterial.ordinal)
                setupCheckBoxListener(heatDamageCheckBox, CultivarTraitType.HeatDamage.ordinal)
                setupCheckBoxListener(impuritiesCheckBox, CultivarTraitType.Impurities.ordinal)
                setupCheckBoxListener(moistureCheckBox, CultivarTraitType.Moisture.ordinal)
                setupCheckBoxListener(oilCheckBox, CultivarTraitType.Oil.ordinal)
                setupCheckBoxListener(proteinCheckBox, CultivarTraitType.Protein.ordinal)
                setupCheckBoxListener(purityCheckBox, CultivarTraitType.Purity.ordinal)
                setupCheckBoxListener(screeningsCheckBox, CultivarTraitType.Screenings.ordinal)
                setupCheckBoxListener(testWeightCheckBox, CultivarTraitType.TestWeight.ordinal)
                setupCheckBoxListener(totalDamageCheckBox, CultivarTraitType.TotalDamage.ordinal)
                setupCheckBoxListener(unmillableMaterialCheckBox, CultivarTraitType.UnmillableMaterial.ordinal)
                setupCheckBoxListener(vitreousKernelsCheckBox, CultivarTraitType.VitreousKernels.ordinal)
                setupCheckBoxListener(gradeCheckBox, CultivarTraitType.Grade.ordinal)
                setupCheckBoxListener(retentionCheckBox, CultivarTraitType.Retention.ordinal)
                setupCheckBoxListener(scaleReadingCheckBox, CultivarTraitType.ScaleReading.ordinal)

                addVarietyTextView.visibility = View.VISIBLE
                addVarietyTextView.setOnClickListener {
                    CultivarVarietyDialogFragment.newInstance(cultivar!!.url, null).show(supportFragmentManager, "dialog")
                }

                // Swipe-to-delete is installed only on this branch, so read-only users cannot
                // swipe rows away.
                initVarietySwipe()

            } else
            {

                // Read-only mode: the same views are disabled and their text greyed, and the
                // preset and add-variety links are hidden entirely.
                nameEditText.isEnabled = false
                nameEditText.setTextColor(Color.DKGRAY)
                grainWeightEditText.isEnabled = false
                grainWeightEditText.setTextColor(Color.DKGRAY)
                grainWeightPresetTextView.visibility = View.GONE
                mapColorTextView.isEnabled = false
                mapColorTextView.setTextColor(Color.DKGRAY)
                addVarietyTextView.visibility = View.GONE
                defectiveGrainsCheckBox.isEnabled = false
                defectiveGrainsCheckBox.setTextColor(Color.DKGRAY)
                foreignMaterialCheckBox.isEnabled = false
                foreignMaterialCheckBox.setTextColor(Color.DKGRAY)
                heatDamageCheckBox.isEnabled = false
                heatDamageCheckBox.setTextColor(Color.DKGRAY)
                impuritiesCheckBox.isEnabled = false
                impuritiesCheckBox.setTextColor(Color.DKGRAY)
                moistureCheckBox.isEnabled = false
                moistureCheckBox.setTextColor(Color.DKGRAY)
                oilCheckBox.isEnabled = false
                oilCheckBox.setTextColor(Color.DKGRAY)
                proteinCheckBox.isEnabled = false
                proteinCheckBox.setTextColor(Color.DKGRAY)
                purityCheckBox.isEnabled = false
                purityCheckBox.setTextColor(Color.DKGRAY)
                screeningsCheckBox.isEnabled = false
                screeningsCheckBox.setTextColor(Color.DKGRAY)
                testWeightCheckBox.isEnabled = false
                testWeightCheckBox.setTextColor(Color.DKGRAY)
                totalDamageCheckBox.isEnabled = false
                totalDamageCheckBox.setTextColor(Color.DKGRAY)
                unmillableMaterialCheckBox.isEnabled = false
                unmillableMaterialCheckBox.setTextColor(Color.DKGRAY)
                vitreousKernelsCheckBox.isEnabled = false
                vitreousKernelsCheckBox.setTextColor(Color.DKGRAY)
                gradeCheckBox.isEnabled = false
                gradeCheckBox.setTextColor(Color.DKGRAY)
                retentionCheckBox.isEnabled = false
                retentionCheckBox.setTextColor(Color.DKGRAY)
                scaleReadingCheckBox.isEnabled = false
                scaleReadingCheckBox.setTextColor(Color.DKGRAY)

            }

        }
    }

    /**
     * Attaches the varieties listeners each time the activity starts, but only in edit mode; a new
     * cultivar has no node to listen to yet.
     */
    override fun onStart() {
        super.onStart()

        if (!addCultivar) {

            // The child listener replays every existing child on attach, so the adapter is emptied
            // first to avoid duplicate rows after a stop and restart.
            varietiesAdapter.clearItems()

            // Listens on subscribers/<subscription id>/cultivars/<cultivar id>/varieties.
            val cultivarVarietiesQuery = db.child("subscribers/${GeneralHelper.subscription.id}/cultivars/${cultivar!!.id}/varieties")
            val cultivarVarietiesListener = object : ChildEventListener {
                // Each child is turned into a CultivarVariety keyed by its snapshot key; during
                // the initial load, reloadVarieties ignores these calls until the value listener
                // fires.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                    val variety = CultivarVariety(dataSnapshot.key!!, dataSnapshot)
                    varietiesAdapter.addItem(variety)
                    reloadVarieties()

                }

                // Replaces the adapter's entry with the same key via setItem.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                    val variety = CultivarVariety(dataSnapshot.key!!, dataSnapshot)
                    varietiesAdapter.setItem(variety)
                    reloadVarieties()

                }

                // A removal here is how a variety deleted by swipe in edit mode leaves the list,
                // since the swipe handler only deletes the database node.
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                    varietiesAdapter.removeItem(dataSnapshot.key!!)
                    reloadVarieties()

                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }
            // The listener is handed to appendChildFirebaseObserver together with its query;
            // onStop calls removeAllFirebaseObservers, so each start attaches a fresh pair.
            cultivarVarietiesQuery.addChildEventListener(cultivarVarietiesListener)
            appendChildFirebaseObserver(cultivarVarietiesQuery, cultivarVarietiesListener)

            // A value listener on the same query marks the end of the initial batch: Firebase
            // raises value events after the child events for the same data.
            val cultivarVarietiesValueListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // Clearing the flag before reloading lets this call and every later child
                    // event redraw the list; an empty node still gets here and shows the
                    // no-varieties text.
                    varietyInitialLoad = false
                    reloadVarieties()

                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }
            cultivarVarietiesQuery.addValueEventListener(cultivarVarietiesValueListener)
            appendValueFirebaseObserver(cultivarVarietiesQuery, cultivarVarietiesValueListener)

        }
    }

    /**
     * Clearing focus fires the field's focus-change listener, which writes any typed but unsaved
     * value before the activity goes to the background.
     */
    override fun onStop() {
        super.onStop()

        if (activeField != null) {
            (activeField as EditText).clearFocus()
        }

        // Detaches the varieties listeners added in onStart, so no adapter updates arrive while
        // stopped.
        removeAllFirebaseObservers()

    }

    /**
     * Shows either the sorted list or the no-varieties text, depending on the adapter's item
     * count.
     */
    private fun reloadVarieties() {

        // In edit mode this waits for the first value event; in add mode there is no listener, so
        // it always redraws.
        if (!varietyInitialLoad || addCultivar) {

            val cultivarVarietyList = findViewById<RecyclerView>(R.id.cultivar_variety_list)
            val cultivarNoVarietiesFound = findViewById<TextView>(R.id.cultivar_no_varieties_text_view)

            if (varietiesAdapter.itemCount > 0) {
                cultivarNoVarietiesFound.visibility = View.GONE
                cultivarVarietyList.visibility = View.VISIBLE
                // Sorting before notifyDataSetChanged keeps rows ordered, since addItem and
                // setItem are called in arrival order.
                varietiesAdapter.sortItems()
                varietiesAdapter.notifyDataSetChanged()
            } else {
                cultivarNoVarietiesFound.visibility = View.VISIBLE
                cultivarVarietyList.visibility = View.GONE
            }

        }

    }

    /**
     * keyValue is the value captured when the listeners are attached, and the "changed?"
     * comparisons start from it and follow each value written. A non-null validationString marks
     * the field as required: an emptied required field is restored to the last written value with
     * a toast, except in add mode, where doneAction does the check. Decimal input that is
     * unparseable or not above zero is stored as -1 and the field is cleared.
     */
    private fun setupEditTextListeners(editText: EditText, editTextType: EditTextType, keyName: String, keyValue: String, validationString: String? = null) {

        // Each closure gets its own lastValue, shared by the editor-action and focus listeners of
        // that one field.
        var lastValue = keyValue
        // Returning true consumes the Done action; returning false lets the keyboard's default
        // handling run.
        editText.setOnEditorActionListener { v, actionId, _ ->
            var result = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                // Empty and required: the field is restored in edit mode, result stays false, and
                // nothing is written.
                if ((v as EditText).text.isEmpty() && validationString != null) {

                    // In add mode the empty field is left as it is, and doneAction reports the
                    // missing name when Done is pressed in the menu.
                    if (!addCultivar) {
                        v.setText(lastValue)
                        Toast.makeText(applicationContext, "The cultivar $validationString must be specified", Toast.LENGTH_SHORT).show()
                    }

                } else {

                    if (v.text.isNotEmpty()) {

                        // Unchanged text is not written again, so pressing Done twice sends one
                        // update.
                        if (v.text.toString() != lastValue) {

                            when (editTextType) {

                                EditTextType.String -> {
                                    cultivar!!.update(hashMapOf(keyName to v.text.toString()))
                                }

                                // Only positive numbers are stored; for example, "12.5" writes
                                // 12.5, while "0", "-3" or "abc" fall to the -1 branch.
                                EditTextType.Decimal -> {
                                    val value = v.text.toString().toDoubleOrNull()
                                    if (value != null && value > 0.0) {
                                        cultivar!!.update(hashMapOf(keyName to value))
                                    } else {
                                        // -1 is written for invalid input and the field is
                                        // emptied, which setupCultivarDetails also shows as empty.
                                        cultivar!!.update(hashMapOf(keyName to -1))
                                        editText.setText("")
                                    }
                                }

                                else -> {}

                            }
                            // This is read after any setText("") above, so an invalid entry leaves
                            // lastValue as "", not the rejected text.
                            lastValue = v.text.toString()

                        }

                    } else {

                        // This reads the original keyValue, not lastValue: clearing a weight that
                        // started at 75.0 writes -1, while one that started at -1.0 writes nothing
                        // and falls to the return below.
                        if (editTextType == EditTextType.Decimal && keyValue.toDouble() > 0.0) {

                            cultivar!!.update(hashMapOf(keyName to -1))
                            lastValue = ""

                        } else {

                            // Leaves the listener with result false, so an empty field that needs
                            // no write does not consume the Done action.
                            return@setOnEditorActionListener result

                        }

                    }

                    // Reached after a write, after an unchanged non-empty entry, or after clearing
                    // a decimal field; the action is consumed in each case.
                    result = true

                }

            }
            result
        }
        // Losing focus repeats the Done logic. An emptied optional decimal field here has ""
        // differing from a non-empty lastValue, so it goes through the Decimal branch, parses as
        // null and writes -1.
        editText.setOnFocusChangeListener { v, hasFocus ->

            val et = v as EditText
            if (!hasFocus) {

                // activeField is cleared before any write, so onStop's clearFocus has no field
                // left to act on once focus has moved away.
                activeField = null
                if (et.text.isEmpty() && validationString != null) {

                    if (!addCultivar) {
                        et.setText(lastValue)
                        Toast.makeText(applicationContext, "The cultivar $validationString must be specified", Toast.LENGTH_SHORT).show()
                    }

                } else if (et.text.toString() != lastValue) {

                    // Same per-type write as the Done handler: strings are stored as typed, and
                    // decimals only when they parse above zero.
                    when (editTextType) {

                        EditTextType.String -> {
                            cultivar!!.update(hashMapOf(keyName to et.text.toString()))
                        }

                        EditTextType.Decimal -> {
                            val value = et.text.toString().toDoubleOrNull()
                            if (value != null && value > 0.0) {
                                cultivar!!.update(hashMapOf(keyName to value))
                            } else {
                                // For example, leaving the weight field with "0" in it stores -1
                                // and empties the field.
                                cultivar!!.update(hashMapOf(keyName to -1))
                                editText.setText("")
                            }
                        }

                        else -> {}

                    }
                    // Read after a possible setText(""), so lastValue matches what the field now
                    // shows.
                    lastValue = et.text.toString()

                }

            } else {

                // The field gaining focus becomes the one onStop will clear.
                activeField = et

            }
        }

    }

    /**
     * Writes a trait flag keyed by its ordinal as a string, e.g. ordinal 4 gives key "4", with the
     * checkbox's new state.
     */
    private fun setupCheckBoxListener(checkBox: CheckBox, traitIndex: Int) {

        checkBox.setOnClickListener {

            if (checkBox.isChecked) {

                // The write is skipped when the box already matches the cultivar's stored flag, so
                // only real changes are sent.
                if (!cultivar!!.traits[traitIndex].show) cultivar!!.update(hashMapOf(traitIndex.toString() to true))

            } else {

                if (cultivar!!.traits[traitIndex].show) cultivar!!.update(hashMapOf(traitIndex.toString() to false))

            }

        }

    }

    /**
     * Lets the user pick a standard grain weight; "None" maps to -1, which clears the field.
     */
    private fun grainPresetClicked() {

        val alternatives = arrayOf(
            Pair("None", -1),
            Pair("Barley (62 kg/hl)", 62),
            Pair("Canary Seed (70 kg/hl)", 70),
            Pair("Canola (70 kg/hl)", 70),
            Pair("Cereal Rye (71 kg/hl)", 71),
            Pair("Chickpea (75 kg/hl)", 75),
            Pair("Cowpea (75 kg/hl)", 75),
            Pair("Faba Bean (75 kg/hl)", 75),
            Pair("Field Pea (75 kg/hl)", 75),
            Pair("Grain Sorghum (72 kg/hl)", 72),
            Pair("Linseed (72 kg/hl)", 72),
            Pair("Lupin (75 kg/hl)", 75),
            Pair("Maize (72 kg/hl)", 72),
            Pair("Millet (62 kg/hl)", 62),
            Pair("Mungbean (75 kg/hl)", 75),
            Pair("Navy Bean (75 kg/hl)", 75),
            Pair("Oats (45 kg/hl)", 45),
            Pair("Pigeon Pea (75 kg/hl)", 75),
            Pair("Rice (56 kg/hl)", 56),
            Pair("Safflower (53 kg/hl)", 53),
            Pair("Soybean (75 kg/hl)", 75),
            Pair("Sunflower (40 kg/hl)", 40),
            Pair("Triticale (65 kg/hl)", 65),
            Pair("Vetch (75 kg/hl)", 75),
            Pair("Wheat (75 kg/hl)", 75)
        )
        // AlertDialog needs a CharSequence array, so the labels are copied out of the pairs in the
        // same order; a chosen index maps straight back to its pair.
        val names = Array<CharSequence?>(alternatives.size) { null }
        for (i in alternatives.indices) {
            names[i] = alternatives[i].first
        }
        // Starts on index 0, "None"; pressing OK without touching the list applies -1.
        var selectedItem = 0
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Preset Grain Weights")
        alertDialog.setSingleChoiceItems(names, selectedItem) { _, which -> selectedItem = which }
        // For example, choosing "Wheat (75 kg/hl)" sets grainWeight to 75.0 and shows "75" in the
        // field.
        alertDialog.setPositiveButton("OK") { _, _ ->
            val keyValue = alternatives[selectedItem].second
            // The local copy is updated in both modes; doneAction reads the field text rather than
            // this property.
            cultivar!!.grainWeight = keyValue.toDouble()
            // In edit mode the weight is also written at once; in add mode it waits for
            // doneAction.
            if (!addCultivar) {
                cultivar!!.update(hashMapOf("grainWeight" to keyValue.toDouble()))
            }
            // A negative preset shows as an empty field, in line with how setupCultivarDetails
            // displays weights of zero or below.
            findViewById<TextView>(R.id.grain_weight_edit_text).text = if (keyValue < 0) "" else keyValue.toString()
        }
        alertDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        val alert = alertDialog.create()
        alert.show()

    }

    private fun mapColourClicked() {

        // The picker needs an opaque ARGB colour, so 0xFF000000 is added to the stored RGB before
        // converting to Int; the Long-to-Int step gives the signed value Android colours use.
        ColorPickerDialogBuilder
            .with(this)
            .setTitle("Colour Picker")
            .initialColor((cultivar!!.colourRgb + 0xFF000000L).toInt())
            .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
            .density(12)
            .lightnessSliderOnly()
            .setPositiveButton("ok"
            ) { _, selectedColor, _ ->
                cultivar!!.colourRgb = selectedColor.and(0xFFFFFF)
                // In add mode the colour stays on the local cultivar, and doneAction writes it
                // with the rest of the record.
                if (!addCultivar) {
                    cultivar!!.update(hashMapOf("colourRgb" to cultivar!!.colourRgb))
                }
                val mapColorView = findViewById<View>(R.id.map_colour_view)
                // The swatch is repainted from the stored RGB the same way setupCultivarDetails
                // paints it, padded to six hex digits.
                mapColorView.setBackgroundColor(Color.parseColor("#" + cultivar!!.colourRgb.toString(16).padStart(6, '0')))
            }
            .setNegativeButton("cancel") { _, _ ->
            }
            .build()
            .show()

    }

    /**
     * Set up the [androidx.appcompat.app.ActionBar].
     */
    private fun setupActionBar() {
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The done menu appears only in add mode; returning false in edit mode shows no options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (addCultivar) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    /**
     * The Up button just closes the activity; edits have already been written as they were made.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Validates the form and writes the new cultivar; the MenuItem argument is not read.
     */
    fun doneAction(@Suppress("UNUSED_PARAMETER") item: MenuItem) {

        val cultivarName = findViewById<EditText>(R.id.cultivar_name_edit_text)
        val grainWeightStr = findViewById<EditText>(R.id.grain_weight_edit_text).text.toString()
        val grainWeight = grainWeightStr.toDoubleOrNull()

        // An empty name blocks the save with an error dialog, and the activity stays open.
        if (cultivarName.text.isEmpty()) {
            val alertBox = AlertDialog.Builder(this)
            alertBox.setTitle("Error")
            alertBox.setMessage("The cultivar name was not specified")
            alertBox.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = alertBox.create()
            dialog.show()
            return
        }

        // An empty or unparseable weight gives null and is allowed through. A parsed value of zero
        // or below, e.g. "0" or "-5", is rejected here.
        if (grainWeight != null && grainWeight <= 0.0) {
            val alertBox = AlertDialog.Builder(this)
            alertBox.setTitle("Error")
            alertBox.setMessage("Grain Weight cannot be set to zero")
            alertBox.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = alertBox.create()
            dialog.show()
            return
        }

        val defectiveGrainsCheckBox = findViewById<CheckBox>(R.id.cultivar_defective_grains_check_box)
        val foreignMaterialCheckBox = findViewById<CheckBox>(R.id.cultivar_foreign_material_check_box)
        val heatDamageCheckBox = findViewById<CheckBox>(R.id.cultivar_heat_damage_check_box)
        val impuritiesCheckBox = findViewById<CheckBox>(R.id.cultivar_impurities_check_box)
        val moistureCheckBox = findViewById<CheckBox>(R.id.cultivar_moisture_check_box)
        val oilCheckBox = findViewById<CheckBox>(R.id.cultivar_oil_check_box)
        val proteinCheckBox = findViewById<CheckBox>(R.id.cultivar_protein_check_box)
        val purityCheckBox = findViewById<CheckBox>(R.id.cultivar_purity_check_box)
        val screeningsCheckBox = findViewById<CheckBox>(R.id.cultivar_screenings_check_box)
        val testWeightCheckBox = findViewById<CheckBox>(R.id.cultivar_test_weight_check_box)
        val totalDamageCheckBox = findViewById<CheckBox>(R.id.cultivar_total_damage_check_box)
        val unmillableMaterialCheckBox = findViewById<CheckBox>(R.id.cultivar_umilliable_material_check_box)
        val vitreousKernelsCheckBox = findViewById<CheckBox>(R.id.cultivar_vitreous_kernels_check_box)
        val gradeCheckBox = findViewById<CheckBox>(R.id.cultivar_grade_check_box)
        val retentionCheckBox = findViewById<CheckBox>(R.id.cultivar_retention_check_box)
        val scaleReadingCheckBox = findViewById<CheckBox>(R.id.cultivar_scale_reading_check_box)

        // push() creates a new unique child key on the client, which names the new cultivar node.
        val newCultivarKey = db.child("subscribers/${GeneralHelper.subscription.id}/cultivars").push().key

        // The record is rebuilt from the widgets, not from cultivar, except colourRgb, which only
        // the colour picker changes. Trait flags use the same ordinal-string keys as
        // setupCheckBoxListener.
        val value = hashMapOf<String, Any?>(
            "name" to cultivarName.text.toString(),
            "grainWeight" to grainWeight,
            "colourRgb" to cultivar!!.colourRgb,
            CultivarTraitType.DefectiveGrains.ordinal.toString() to defectiveGrainsCheckBox.isChecked,
            CultivarTraitType.ForeignMaterial.ordinal.toString() to foreignMaterialCheckBox.isChecked,
            CultivarTraitType.HeatDamage.ordinal.toString() to heatDamageCheckBox.isChecked,
            CultivarTraitType.Impurities.ordinal.toString() to impuritiesCheckBox.isChecked,
            CultivarTraitType.Moisture.ordinal.toString() to moistureCheckBox.isChecked,
            CultivarTraitType.Oil.ordinal.toString() to oilCheckBox.isChecked,
            CultivarTraitType.Protein.ordinal.toString() to proteinCheckBox.isChecked,
            CultivarTraitType.Purity.ordinal.toString() to purityCheckBox.isChecked,
            CultivarTraitType.Screenings.ordinal.toString() to screeningsCheckBox.isChecked,
            CultivarTraitType.TestWeight.ordinal.toString() to testWeightCheckBox.isChecked,
            CultivarTraitType.TotalDamage.ordinal.toString() to totalDamageCheckBox.isChecked,
            CultivarTraitType.UnmillableMaterial.ordinal.toString() to unmillableMaterialCheckBox.isChecked,
            CultivarTraitType.VitreousKernels.ordinal.toString() to vitreousKernelsCheckBox.isChecked,
            CultivarTraitType.Grade.ordinal.toString() to gradeCheckBox.isChecked,
            CultivarTraitType.Retention.ordinal.toString() to retentionCheckBox.isChecked,
            CultivarTraitType.ScaleReading.ordinal.toString() to scaleReadingCheckBox.isChecked
        )
        // The path is a key in the updates map, so the whole map in value becomes the content of
        // the new cultivar node.
        val updates = HashMap<String, Any?>()

        updates["subscribers/${GeneralHelper.subscription.id}/cultivars/$newCultivarKey"] = value
        db.updateChildren(updates)

        // Varieties are written in a second update after the record, as an id-to-name map. Written
        // first, they would be replaced by the record write at the parent path.
        if (cultivar!!.varieties.size > 0) {
            val zoneVarValue = HashMap<String, String?>()
            for (z in cultivar!!.varieties) {
                zoneVarValue[z.id] = z.name
            }
            val zoneVarUpdates = HashMap<String, Any?>()
            val path = "subscribers/${GeneralHelper.subscription.id}/cultivars/$newCultivarKey/varieties"
            zoneVarUpdates[path] = zoneVarValue
            db.updateChildren(zoneVarUpdates)
        }

        // The activity closes straight after queuing the writes, without waiting for them to
        // complete.
        finish()

    }

    /**
     * Adds left-swipe deletion to the varieties list, with a confirmation dialog and a red
     * background drawn behind the row.
     */
    private fun initVarietySwipe() {

        // No drag directions and only LEFT swipes, so rows cannot be reordered.
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Redrawing the list at once puts the swiped row back, so cancelling the dialog
                // leaves the list as it was.
                varietiesAdapter.notifyDataSetChanged()
                val cvh = viewHolder as CultivarVarietyRecyclerViewAdapter.ViewHolder
                val variety = cvh.mItem
                if (variety != null) {
                    // Only left swipes are enabled, so this check matches every swipe that reaches
                    // it.
                    if (direction == ItemTouchHelper.LEFT) {

                        val deleteVariety = AlertDialog.Builder(this@CultivarDetailActivity, R.style.SwipeDialogTheme)
                        deleteVariety.setTitle("Delete Variety")
                        deleteVariety.setMessage("Are you sure you wish to delete this variety?\n\nThis action cannot be undone")
                        deleteVariety.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                        deleteVariety.setPositiveButton("Delete") { dialog, _ ->
                            if (addCultivar) {
                                // A new cultivar has no database node yet, so the variety is
                                // dropped from both the local list that doneAction writes and the
                                // adapter.
                                cultivar!!.varieties.remove(variety)
                                varietiesAdapter.removeItem(variety.id)
                                reloadVarieties()
                            } else {
                                // In edit mode only the database node is removed; the child
                                // listener's onChildRemoved then takes the row out of the adapter.
                                db.child("subscribers/${GeneralHelper.subscription.id}/cultivars/${cultivar!!.id}/varieties/${variety.id}").removeValue()
                            }
                            dialog.dismiss()
                        }
                        val alert = deleteVariety.create()
                        alert.show()

                    }
                }
            }

            // Draws only while swiping left; for other states or directions nothing is drawn and
            // the row is not moved.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) return

                val itemView: View = viewHolder.itemView
                // One third of the row height sets both the icon size and its inset; for example,
                // a 90 px row gives a 30 px icon whose right edge sits 30 px from the row's right
                // edge.
                val height = ((itemView.bottom.toFloat() - itemView.top.toFloat()) / 3)
                val p = Paint()

                if (dX < 0) {

                    p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    // The red area spans from the row's right edge back by the swipe distance, so
                    // it grows as the row slides left.
                    c.drawRect(RectF(itemView.right + dX,
                        itemView.top.toFloat(),
                        itemView.right.toFloat(),
                        itemView.bottom.toFloat()), p)
                    val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    // The icon box runs from right-2h to right-h across and top+h to bottom-h
                    // down, where h is that third.
                    c.drawBitmap(deleteIcon,
                        null,
                        RectF(itemView.right - 2 * height,
                            itemView.top + height,
                            itemView.right - height,
                            itemView.bottom - height),
                        p)
                    // The base class moves the row itself; it is called here only in the
                    // left-swipe case.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                }

            }
        }

        // Attaching to varietiesRecyclerView does nothing if that view was not found in onCreate.
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(varietiesRecyclerView)

    }

    /**
     * Merges a variety returned by the dialog by id: an existing entry is replaced in both
     * cultivar.varieties and the adapter, and a new one is appended to both.
     */
    override fun onFragmentInteraction(variety: CultivarVariety) {
        // The empty-list case skips the search and goes straight to appending.
        if (cultivar!!.varieties.size > 0) {
            var found = -1
            for (z in cultivar!!.varieties.withIndex()) {
                if (z.value.id == variety.id) {
                    found = z.index
                    break
                }
            }
            // For example, if ids [a, b] are held and b comes back, found is 1 and that entry is
            // replaced; an unknown id leaves found at -1 and the variety is appended.
            if (found > -1) {
                cultivar!!.varieties[found] = variety
                varietiesAdapter.setItem(variety)
            } else {
                cultivar!!.varieties.add(variety)
                varietiesAdapter.addItem(variety)
            }
        } else {
            cultivar!!.varieties.add(variety)
            varietiesAdapter.addItem(variety)
        }

        // In edit mode this redraw only shows once the initial load has finished; in add mode it
        // always runs.
        reloadVarieties()

    }

    companion object {
        /**
         * Intent extra key under which the Cultivar to edit is passed as a Parcelable.
         */
        const val ARG_ITEM_ID = "item_id"
    }
}
