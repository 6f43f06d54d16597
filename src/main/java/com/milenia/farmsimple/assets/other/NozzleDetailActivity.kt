/*
 * Shows one spray nozzle for viewing and editing, or creates a new one when the launching intent
 * carries no Nozzle parcelable. onCreate fills the name, operating pressure, pressure units and
 * droplet size views from the nozzle. It then either wires up editing listeners or, when the
 * user's assets feature is off, disables every field. For an existing nozzle each change goes
 * straight to Nozzle.update: the text fields on the keyboard Done action or on focus loss, and the
 * two enum fields from single-choice dialogs. In add mode the dialog choices stay in the local
 * Nozzle object until doneAction writes a whole record to the Firebase Realtime Database.
 */
package com.milenia.farmsimple.assets.other

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.DropletSizes
import com.milenia.farmsimple.models.assets.Nozzle
import com.milenia.farmsimple.models.assets.OperatingPressureUnits
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

class NozzleDetailActivity : BaseActivity() {

    // Vars
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Set once in onCreate and never null afterwards, which is why every later access uses the
     * non-null assertion.
     */
    private var nozzle: Nozzle? = null
    /**
     * Holds the EditText that currently has focus, so onStop can clear its focus and let the focus
     * listener save a pending edit.
     */
    private var activeField: EditText? = null
    /**
     * True when no nozzle was passed in and this screen is building a new one; it decides the
     * title, the Done menu, and whether dialog choices are written at once.
     */
    private var addNozzle: Boolean = false

    companion object {

        /**
         * The extra holds a whole Nozzle parcelable, not a bare id, since onCreate reads it with
         * getParcelable.
         */
        const val ARG_NOZZLE_ID = "nozzle_id"

    }


    // Base Activity Overrides
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_nozzle_detail)

        val extras = intent.extras

        if (extras != null) {

            nozzle = intent.extras!!.getParcelable(ARG_NOZZLE_ID)

        }

        // A missing extra and an extra without this key both leave nozzle null, so both open the
        // screen in add mode with a default Nozzle.
        if (nozzle == null) {

            nozzle = Nozzle()
            addNozzle = true
            setActivityTitle("Add Nozzle")

        }
        else {

            setActivityTitle("Nozzle")

        }

        var nameEditText = findViewById<EditText>(R.id.nozzle_name_edit_text)
        nameEditText.setText(nozzle!!.name)

        var operatingPressureEditText = findViewById<EditText>(R.id.operating_pressure_edit_text)
        operatingPressureEditText.setText(GeneralHelper.doubleToString(nozzle!!.operatingPressure))

        var operatingPressureUnitsTextView = findViewById<TextView>(R.id.operating_pressure_units_text_view)
        operatingPressureUnitsTextView.text = nozzle!!.operatingPressureUnits.string()

        var dropletSizeTextView = findViewById<TextView>(R.id.droplet_size_text_view)
        dropletSizeTextView.text = nozzle!!.dropletSize.string()

        if (GeneralHelper.user.assetsEnabled()) {

            // currentValue is the value loaded at start; later edits are compared with the last
            // one saved.
            setupEditTextListeners(nameEditText, EditTextType.String, "name", nozzle!!.name, "name")
            // The initial saved value is the Double's toString, while the field shows
            // GeneralHelper.doubleToString of the same number, so a first Done can count as a
            // change even when the text is untouched.
            setupEditTextListeners(operatingPressureEditText, EditTextType.Decimal, "operating_pressure", nozzle!!.operatingPressure.toString(), "operating pressure")

            operatingPressureUnitsTextView.setOnClickListener { operatingPressureUnitsClicked() }
            dropletSizeTextView.setOnClickListener { dropletSizeClicked() }

        }
        else {  // No EditText Listeners - just disable all fields

            // Read-only mode also attaches no click listeners to the two dialog fields, so they
            // cannot open their pickers.
            nameEditText.apply {

                isEnabled = false
                setTextColor(Color.DKGRAY)

            }

            operatingPressureEditText.apply {

                isEnabled = false
                setTextColor(Color.DKGRAY)

            }

            operatingPressureUnitsTextView.apply {

                isEnabled = false
                setTextColor(Color.DKGRAY)

            }

            dropletSizeTextView.apply {

                isEnabled = false
                setTextColor(Color.DKGRAY)

            }

        }

        setupActionBar()

    }

    override fun onStop() {
        super.onStop()

        // Clearing focus first runs the focus-loss listener, which saves a changed field before
        // the observers are removed.
        activeField?.clearFocus()
        removeAllFirebaseObservers()

    }


    // EditText Listeners Setup
    private fun setupEditTextListeners(view: EditText, type: EditTextType, key: String, currentValue: String, descriptor: String?) {

        // Each field gets its own savedValue, captured by both listeners below, so Done and focus
        // loss compare against the same last-written text and never write the same value twice.
        var savedValue = currentValue

        view.setOnEditorActionListener { editTextView, actionId, _ ->

            var success = false

            // Only the Done action is handled; for any other action the listener returns false and
            // leaves it to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                val e = editTextView as EditText

                // An emptied field is restored with its last saved value and a toast only when
                // editing an existing nozzle. In add mode it stays empty, and doneAction checks
                // the name.
                if ((e.text.isEmpty()) && (descriptor != null)) {

                    // In add mode an emptied field stays empty and success stays false; doneAction
                    // later rejects an empty name.
                    if (!addNozzle) {

                        e.setText(savedValue)
                        Toast.makeText(applicationContext, "The nozzle $descriptor must be specified", Toast.LENGTH_SHORT).show()

                    }

                }
                else if (e.text.isNotEmpty()) {

                    // Text equal to the last saved value causes no write.
                    if (e.text.toString() != savedValue) {

                        // savedValue is updated before the write, so a Done followed by focus loss
                        // with the same text sends a single update.
                        savedValue = e.text.toString()

                        when (type) {

                            EditTextType.String -> {

                                nozzle!!.update(hashMapOf(key to e.text.toString()))

                            }

                            EditTextType.Decimal -> {

                                when (key) {

                                    "operating_pressure" -> {

                                        // Text that does not parse, such as a lone ".", is stored
                                        // as 0.0, while "2.5" is stored as 2.5.
                                        val d = e.text.toString().toDoubleOrNull()

                                        if (d != null) {

                                            nozzle!!.update(hashMapOf("operatingPressure" to d))

                                        } else {

                                            nozzle!!.update(hashMapOf("operatingPressure" to 0.0))

                                        }

                                    }

                                }

                            }

                            else -> Unit

                        }

                    }

                    // Returning true consumes the Done action for any non-empty text, whether or
                    // not it changed.
                    success = true

                }

            }

            return@setOnEditorActionListener success

        }

        // Repeats the Done logic on focus loss, so an edit left by tapping another field or
        // leaving the screen is still saved.
        view.setOnFocusChangeListener { v, focus ->

            val e = v as EditText

            if (!focus) {

                activeField = null

                // Unlike the Done path, a non-empty field here is only written when it differs
                // from savedValue; its parsing is the same, with unparsable text becoming 0.0.
                if ((e.text.isEmpty()) && (descriptor != null)) {

                    if (!addNozzle) {

                        e.setText(savedValue)
                        Toast.makeText(applicationContext, "The nozzle $descriptor must be specified", Toast.LENGTH_SHORT).show()

                    }

                }
                else if (e.text.toString() != savedValue) {

                    savedValue = e.text.toString()

                    when (type) {

                        EditTextType.String -> {

                            nozzle!!.update(hashMapOf(key to e.text.toString()))

                        }

                        EditTextType.Decimal -> {

                            when (key) {

                                "operating_pressure" -> {

                                    nozzle!!.update(hashMapOf("operatingPressure" to (e.text.toString().toDoubleOrNull() ?: 0.0)))

                                }

                            }

                        }

                        else -> Unit

                    }

                }

            }
            else {

                // Recorded on gaining focus and cleared on losing it, so onStop only touches a
                // field that is still focused.
                activeField = e

            }
        }

    }


    // Alert Methods
    private fun operatingPressureUnitsClicked() {

        // Create data source
        val items = arrayOf(OperatingPressureUnits.Psi.string(), OperatingPressureUnits.Bar.string())

        // Set default item
        var selectedItem = when (nozzle!!.operatingPressureUnits) {

            // The dialog rows are listed Psi then Bar, so these indices must match the order of
            // the items array.
            OperatingPressureUnits.Psi -> 0
            OperatingPressureUnits.Bar -> 1

        }

        // Create builder
        val builder = AlertDialog.Builder(this)

        // Set title, single choice items and listener to update selectedItem
        builder.setTitle("Operating Pressure Units")
        // selectedItem only changes on a row tap, so pressing OK without a tap keeps the current
        // units.
        builder.setSingleChoiceItems(items, selectedItem) { _, x -> selectedItem = x }

        // Set positive button
        builder.setPositiveButton("OK") { _, _ ->

            // Get selected item
            val units = if (selectedItem == 1) OperatingPressureUnits.Bar else OperatingPressureUnits.Psi

            // Update nozzle
            nozzle!!.operatingPressureUnits = units

            if (!addNozzle) {

                // The units are stored as the enum ordinal, so reordering OperatingPressureUnits
                // would change what stored values mean.
                nozzle!!.update(hashMapOf("operatingPressureUnits" to nozzle!!.operatingPressureUnits.ordinal))

            }

            // Update text view
            val view = findViewById<TextView>(R.id.operating_pressure_units_text_view)
            view.text = nozzle!!.operatingPressureUnits.string()

        }

        // Set negative button
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        // Show alert
        builder.create().show()

    }

    private fun dropletSizeClicked() {

        // Create data source
        val items = arrayOf(DropletSizes.None.string(),
            DropletSizes.ExtremelyFine.string(),
            DropletSizes.VeryFine.string(),
            DropletSizes.Fine.string(),
            DropletSizes.Medium.string(),
            DropletSizes.Coarse.string(),
            DropletSizes.VeryCoarse.string(),
            DropletSizes.ExtremelyCoarse.string(),
            DropletSizes.UltraCoarse.string())

        // Set default item
        var selectedItem = when (nozzle!!.dropletSize) {

            // These indices mirror the order of the items array above; adding a droplet size means
            // updating the array, this mapping and the reverse mapping together.
            DropletSizes.None               -> 0
            DropletSizes.ExtremelyFine      -> 1
            DropletSizes.VeryFine           -> 2
            DropletSizes.Fine               -> 3
            DropletSizes.Medium             -> 4
            DropletSizes.Coarse             -> 5
            DropletSizes.VeryCoarse         -> 6
            DropletSizes.ExtremelyCoarse    -> 7
            DropletSizes.UltraCoarse        -> 8

        }

        // Create builder
        val builder = AlertDialog.Builder(this)

        // Set title, single choice items and listener to update selectedItem
        builder.setTitle("Droplet Size")
        // As with the units dialog, OK without a tap keeps the nozzle's current droplet size.
        builder.setSingleChoiceItems(items, selectedItem) { _, x -> selectedItem = x }

        // Set positive button
        builder.setPositiveButton("OK") { _, _ ->

            // Get selected item
            val dropletSize = when (selectedItem) {

                0 -> DropletSizes.None
                1 -> DropletSizes.ExtremelyFine
                2 -> DropletSizes.VeryFine
                3 -> DropletSizes.Fine
                4 -> DropletSizes.Medium
                5 -> DropletSizes.Coarse
                6 -> DropletSizes.VeryCoarse
                7 -> DropletSizes.ExtremelyCoarse
                8 -> DropletSizes.UltraCoarse

                else -> DropletSizes.Medium

            }

            // Update nozzle
            nozzle!!.dropletSize = dropletSize

            // In add mode the choice only lives in the local nozzle, and doneAction writes its
            // ordinal with the other fields.
            if (!addNozzle) {

                nozzle!!.update(hashMapOf("dropletSize" to nozzle!!.dropletSize.ordinal))

            }

            // Update text view
            val view = findViewById<TextView>(R.id.droplet_size_text_view)
            view.text = nozzle!!.dropletSize.string()

        }

        // Set negative button
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        // Show alert
        builder.create().show()

    }

    // Navigation
    private fun setupActionBar() {

        // Back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }


    // Main Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // The Done menu exists only in add mode; returning false for an existing nozzle shows no
        // options menu.
        if (addNozzle) {

            menuInflater.inflate(R.menu.main_done, menu)
            return true

        }

        return false

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        when (item.itemId) {

            // The up button closes the screen without any save step of its own; edits to an
            // existing nozzle have already been written by the listeners.
            android.R.id.home -> {

                finish()

            }

        }

        // The result of super is returned even after finish, so the up action is also passed to
        // the base handling.
        return super.onOptionsItemSelected(item)

    }

    /**
     * Public and taking a MenuItem, the signature a menu item's onClick attribute calls; it
     * validates the name, then creates the nozzle record and closes the screen.
     */
    fun doneAction(item: MenuItem) {

        var nameEditText = findViewById<EditText>(R.id.nozzle_name_edit_text)
        var operatingPressureEditText = findViewById<EditText>(R.id.operating_pressure_edit_text)

        // Only the name is required; the pressure may be left empty.
        if (nameEditText.text.isEmpty()) {

            val builder = AlertDialog.Builder(this)

            builder.setTitle("Error")
            builder.setMessage("The nozzle name was not specified")
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

            builder.create().show()

        }
        else {

            // push().key gives a new unique child key under the subscription's nozzles node, which
            // becomes the new nozzle's id.
            val nozzleId = db.child("subscribers/${GeneralHelper.subscription.id}/nozzles").push().key

            val updates = hashMapOf<String, Any>(
                "name" to nameEditText.text.toString(),
                "operatingPressureUnits" to nozzle!!.operatingPressureUnits.ordinal,
                "dropletSize" to nozzle!!.dropletSize.ordinal
            )

            // An empty pressure field leaves operatingPressure out of the record, and non-numeric
            // text is stored as 0.0.
            if (operatingPressureEditText.text.isNotEmpty()) {

                updates["operatingPressure"] = operatingPressureEditText.text.toString().toDoubleOrNull() ?: 0.0

            }

            // A single updateChildren call with the full child path writes all fields of the new
            // nozzle together.
            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/nozzles/$nozzleId"] = updates
            db.updateChildren(childUpdates)

            // The activity closes right after starting the write, without waiting for it to finish
            // or checking whether it failed.
            finish()

        }

    }

}
