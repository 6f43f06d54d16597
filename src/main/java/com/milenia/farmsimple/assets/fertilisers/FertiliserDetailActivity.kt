/*
 * Shows and edits one fertiliser: its name, form, inventory amount and units, nutrients, barcodes
 * and attached PDF files. onCreate reads the fertiliser and the list of all fertilisers from the
 * intent extras. With no fertiliser it builds an empty one and runs in add mode, where edits stay
 * in memory until doneAction writes a new record and, if an amount was entered, a stocktake
 * ticket. In edit mode, onStart listens to the fertiliser's nutrients node in the Realtime
 * Database and onStop removes those listeners, while field, form, unit, barcode and file changes
 * go straight to the fertiliser's update, commit or addFile calls. A left swipe on any of the
 * three lists asks for confirmation before deleting the row.
 */
package com.milenia.farmsimple.assets.fertilisers

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BarcodeDialogFragment
import com.milenia.farmsimple.general.BarcodesRecyclerViewAdapter
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.Form
import com.milenia.farmsimple.models.assets.Nutrient
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketFertiliser
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FileStorageType
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Implements the nutrient dialog's listener, so a nutrient added or edited in
 * NutrientDialogFragment comes back through onFragmentInteraction and is merged into the
 * fertiliser and the list.
 */
class FertiliserDetailActivity : BaseActivity(), NutrientDialogFragment.OnFragmentInteractionListener {

    /**
     * Intent extra keys. ARG_FERTILISER_PARAM carries the parcelable fertiliser to edit, and
     * leaving it out switches the screen to add mode. ARG_ALL_FERTILISERS_LIST carries the
     * fertilisers used for the duplicate barcode and duplicate name checks.
     */
    companion object {
        const val ARG_FERTILISER_PARAM = "fertiliser_param"
        const val ARG_ALL_FERTILISERS_LIST = "all_fertilisers_list"
    }

    /**
     * onCreate sets this to a non-null value before any view is wired, and the many !!
     * dereferences in this class rely on that.
     */
    var fertiliser: Fertiliser? = null
    /**
     * List of fertilisers passed in the intent. When it is null, the checks against other
     * fertiliser barcodes and names are skipped.
     */
    private var fertilisers: ArrayList<Fertiliser>? = null
    /**
     * True when no fertiliser came in the intent. In this mode the files section is hidden, the
     * inventory amount stays editable, nutrient deletes stay local and the Done menu is shown, so
     * nothing reaches the database until doneAction.
     */
    private var addFertiliser: Boolean = false
    /**
     * Edit text that currently has focus, tracked by the focus listener so that onStop can clear
     * its focus and make its pending edit save.
     */
    private var activeField: EditText? = null
    /**
     * Root of the Realtime Database. Every path built from it starts with subscribers/ and the
     * subscription id.
     */
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var nutrientsRecyclerView: RecyclerView? = null
    private var barcodesRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    /**
     * Stays true until the first value event for the nutrients node arrives. While it is true in
     * edit mode, reloadNutrients does nothing, so the burst of child events from the initial load
     * doesn't sort and redraw the list once per nutrient.
     */
    private var nutrientsInitialLoad: Boolean = true

    /**
     * Tapping a nutrient opens the nutrient dialog for the fertiliser's url with that nutrient,
     * and only for users with assets enabled. The edited nutrient comes back through
     * onFragmentInteraction.
     */
    private val nutrientsAdapter = NutrientsRecyclerViewAdapter(object : OnListInteractionListener {
        override fun onListInteractionListener(nutrient: Nutrient) {
            if (GeneralHelper.user.assetsEnabled()) {
                NutrientDialogFragment.newInstance(fertiliser!!.url, nutrient).show(supportFragmentManager, "dialog")
            }
        }
    })

    /**
     * Tapping a barcode row shows that barcode in a dialog. A null barcode is ignored.
     */
    private val barcodesAdapter = BarcodesRecyclerViewAdapter(object : BarcodesRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteraction(barcode: String?) {
            barcode?.let {
                BarcodeDialogFragment.newInstance(it).show(supportFragmentManager, "dialog")
            }
        }
    })

    /**
     * Set while an upload or a download is running. The Add file link and new downloads in
     * openFile are ignored while it is true, so only one transfer runs at a time.
     */
    var downloadingFile: Boolean = false

    /**
     * Whether the Add file link is active. onCreate decides it from the subscription, feature and
     * user checks.
     */
    private var canAddFiles: Boolean = false
    /**
     * Tapping a file row opens it through openFile, which uses a cached copy or downloads the file
     * first.
     */
    var filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })

    /**
     * Handles a scan result. A cancelled scan gives null contents and is ignored. A barcode
     * already on this fertiliser, or on any fertiliser in the passed list, is reported in a dialog
     * and not added. Otherwise it is added to the fertiliser and committed, and the visible list
     * is rebuilt from the fertiliser's barcodes.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            if (fertiliser!!.barcodes.contains(result.contents)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Duplicate Barcode")
                builder.setMessage("Barcode already assigned to this fertiliser" +
                        "\n(${result.contents})")
                builder.setPositiveButton("OK") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                builder.create().show()
            } else {
                // Looks in the passed list for a fertiliser that already holds this barcode. The
                // result stays null when the list is null or nothing matches.
                var fert: Fertiliser? = null
                fertilisers?.let { list ->
                    fert = list.firstOrNull { it -> it.barcodes.contains(result.contents) }
                }

                if (fert != null) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Duplicate Barcode")
                    builder.setMessage("Barcode already assigned to ${fert!!.name}" +
                            "\n(${result.contents})")
                    builder.setPositiveButton("OK") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    builder.create().show()
                } else {
                    fertiliser!!.addBarcode(result.contents!!)
                    fertiliser!!.commit()

                    // Rebuilds the adapter from scratch so that it mirrors the fertiliser's
                    // barcode list, now including the new one.
                    barcodesAdapter.clearBarcodes()
                    fertiliser!!.barcodes.forEach {
                        barcodesAdapter.addBarcode(it)
                    }
                    barcodesAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The order here matters. The fertiliser must be resolved from the extras before
     * setupFertiliserDetails reads it, and the adapters are attached to their lists before they
     * are filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fertiliser_detail)

        // If subscriptionCheckedStatus reports true, the PurchaseOrders feature must also be
        // unlocked before the user's file permission is consulted. In any other case, including
        // null, only the user's permission decides.
        if (GeneralHelper.subscriptionCheckedStatus() == true) {
            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, this)) {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        } else {
            canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }

        // The fertiliser is read only when its key is present. The list is read whenever there are
        // extras, and it is null if its key is absent.
        if (intent.extras != null) {
            if (intent.extras!!.containsKey(ARG_FERTILISER_PARAM)) {
                fertiliser = intent.extras!!.getParcelable(ARG_FERTILISER_PARAM)
            }
            fertilisers = intent.extras!!.getParcelableArrayList(ARG_ALL_FERTILISERS_LIST)
        }

        // No fertiliser means a new one is being created. The empty Fertiliser collects the form,
        // units and nutrients until doneAction writes them.
        if (fertiliser == null) {
            fertiliser = Fertiliser()
            addFertiliser = true
            setActivityTitle("Add Fertiliser")
        } else {
            setActivityTitle("Fertiliser")
        }

        // Each of the three lists gets a vertical linear layout and its adapter. findViewById may
        // return null, hence the let.
        nutrientsRecyclerView = findViewById(R.id.fertiliser_nutrients_list)
        nutrientsRecyclerView?.let {
            with(it) {
                layoutManager = LinearLayoutManager(context)
                adapter = nutrientsAdapter
            }
        }

        barcodesRecyclerView = findViewById(R.id.barcodes_list)
        barcodesRecyclerView?.let {
            with(it) {
                layoutManager = LinearLayoutManager(context)
                adapter = barcodesAdapter
            }
        }

        filesRecyclerView = findViewById(R.id.files_list)
        filesRecyclerView?.let {
            with(it) {
                layoutManager = LinearLayoutManager(context)
                adapter = filesAdapter
            }
        }
        // Starts the files list empty. setupFertiliserDetails refills it only for an existing
        // fertiliser.
        filesAdapter.clearFileItems()

        setupFertiliserDetails()
        setupActionBar()

    }

    /**
     * Fills the views from the fertiliser and wires the edit controls. Users with assets enabled
     * get the editors, swipe deletes and scan button. All other users get every field disabled and
     * greyed, with the add links hidden.
     */
    private fun setupFertiliserDetails() {
        if (fertiliser != null) {

            val fertiliserAddNutrientTextView: TextView = findViewById(R.id.fertiliser_add_nutrient_text_view)
            val fertiliserNameEditText: EditText = findViewById(R.id.fertiliser_name_edit_text)
            fertiliserNameEditText.setText(fertiliser!!.name)
            val fertiliserFormTextView: TextView = findViewById(R.id.form_text_view)
            fertiliserFormTextView.text = fertiliser!!.form.string()

            val fertiliserInventoryEditText: EditText = findViewById(R.id.inventory_edit_text)
            val fertiliserInventoryUnitsTextView: TextView = findViewById(R.id.inventory_units_text_view)
            val addBarcode: TextView = findViewById(R.id.add_barcode)

            // Inventory is stored in inventoryUnits but shown in currentInventoryUnits. For
            // example, with stored units Litres and current units Kilograms, the amount goes
            // through Litres.convertAmount(amount, Kilograms) and the label reads Kilograms. When
            // both units match, the stored amount is shown unchanged.
            var units = fertiliser!!.inventoryUnits
            var amount = fertiliser!!.inventory
            if (units != fertiliser!!.currentInventoryUnits) {
                amount = units.convertAmount(amount, fertiliser!!.currentInventoryUnits)
                units = fertiliser!!.currentInventoryUnits
            }

            fertiliserInventoryEditText.setText(GeneralHelper.doubleToString(amount))
            fertiliserInventoryUnitsTextView.text = units.string()

            // Loads the barcode list from the fertiliser. Clearing first keeps the list from
            // doubling if this runs again.
            barcodesAdapter.clearBarcodes()
            fertiliser!!.barcodes.forEach {
                barcodesAdapter.addBarcode(it)
            }
            barcodesAdapter.notifyDataSetChanged()

            // The files section appears only for an existing fertiliser. In add mode it is hidden.
            if (!addFertiliser) {
                findViewById<LinearLayout>(R.id.fertiliser_files_view).visibility = LinearLayout.VISIBLE

                // Sets the layout manager and adapter again, as onCreate does, and then refills
                // the list from the fertiliser's files. An empty files list leaves the adapter
                // cleared.
                filesRecyclerView?.let {
                    with(it) {
                        layoutManager = LinearLayoutManager(context)
                        adapter = filesAdapter
                    }
                }
                filesAdapter.clearFileItems()
                if (fertiliser!!.files.isNotEmpty()) {
                    filesAdapter.setFileItems(fertiliser!!.files)
                }
                filesAdapter.notifyDataSetChanged()

            } else {
                findViewById<LinearLayout>(R.id.fertiliser_files_view).visibility = LinearLayout.GONE
            }

            if (GeneralHelper.user.assetsEnabled()) {
                // The name saves through setupEditTextListeners on Done or on losing focus.
                // Passing "name" as the descriptor makes it required.
                setupEditTextListeners(fertiliserNameEditText, EditTextType.String, "name", fertiliser!!.name, "name")
                // The form and units labels open choice dialogs instead of taking typed text.
                fertiliserFormTextView.setOnClickListener(this::formClicked)
                fertiliserInventoryUnitsTextView.setOnClickListener(this::inventoryUnitsClicked)
                fertiliserAddNutrientTextView.visibility = TextView.VISIBLE
                // The add link opens the nutrient dialog with no nutrient, for a new entry against
                // the fertiliser's url.
                fertiliserAddNutrientTextView.setOnClickListener {
                    NutrientDialogFragment.newInstance(fertiliser!!.url, null).show(supportFragmentManager, "dialog")
                }
                initNutrientSwipe()
                addBarcode.setOnClickListener {
                    barcodeLauncher.launch(ScanOptions())
                }
                initBarcodeSwipe()

                // For an existing fertiliser the amount is read-only and only its units can
                // change, and files can be deleted by swipe. In add mode the amount stays editable
                // because doneAction reads it as the opening stock.
                if (!addFertiliser) {
                    fertiliserInventoryEditText.isEnabled = false
                    fertiliserInventoryEditText.setTextColor(Color.DKGRAY)
                    initFilesSwipe()
                }
            } else {
                fertiliserNameEditText.isEnabled = false
                fertiliserNameEditText.setTextColor(Color.DKGRAY)

                fertiliserFormTextView.isEnabled = false
                fertiliserFormTextView.setTextColor(Color.DKGRAY)

                fertiliserInventoryEditText.isEnabled = false
                fertiliserInventoryEditText.setTextColor(Color.DKGRAY)

                fertiliserInventoryUnitsTextView.isEnabled = false
                fertiliserInventoryUnitsTextView.setTextColor(Color.DKGRAY)

                fertiliserAddNutrientTextView.visibility = TextView.GONE
                addBarcode.visibility = TextView.GONE
            }

            // When files can be added, the link is styled as an active Add link. Otherwise it is
            // greyed and disabled, showing the no-files text when there are none and blank text
            // when files exist.
            val addFile: TextView = findViewById(R.id.addFile)
            if (canAddFiles) {
                addFile.setTextColor(ContextCompat.getColor(applicationContext, R.color.text_link))
                addFile.isEnabled = true
                addFile.text = getString(R.string.add)
                addFile.setOnClickListener {
                    // A tap during an upload or download is ignored.
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }
            } else {
                addFile.setTextColor(Color.DKGRAY)
                addFile.isEnabled = false
                if (fertiliser!!.files.isEmpty()) {
                    addFile.text = getString(R.string.no_files)
                } else {
                    addFile.text = ""
                }
            }

        }



    }

    /**
     * In edit mode this puts two listeners on the same nutrients reference. The child listener
     * keeps the adapter in step one nutrient at a time. The database raises the value event after
     * the child events for the same data, so clearing nutrientsInitialLoad there lets
     * reloadNutrients sort and show the whole initial set once. Both listeners are handed to the
     * base class so onStop can remove them.
     */
    override fun onStart() {
        super.onStart()

        if (!addFertiliser) {


            // The list is cleared first because onStart runs again after every onStop, and the new
            // child listener delivers every existing nutrient again.
            nutrientsAdapter.clearItems()
            val ref = db.child("subscribers/${ GeneralHelper.subscription!!.id }/fertilisers/${ fertiliser!!.id }/nutrients")

            val childListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    // The snapshot key is the nutrient id. Change and remove events use the same
                    // key to find the adapter item.
                    val key = dataSnapshot.key!!
                    val nutrient = Nutrient(key, dataSnapshot)
                    nutrientsAdapter.addItem(nutrient)
                    reloadNutrients()
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val key = dataSnapshot.key!!
                    val nutrient = Nutrient(key, dataSnapshot)
                    nutrientsAdapter.setItem(nutrient)
                    reloadNutrients()
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val key = dataSnapshot.key!!
                    nutrientsAdapter.removeItem(key)
                    reloadNutrients()
                }

                // Moves and cancellations are ignored. The display order comes from sortItems, not
                // from database order.
                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }
            ref.addChildEventListener(childListener)
            appendChildFirebaseObserver(ref, childListener)

            val valueListener = object : ValueEventListener {
                // Fires after the initial load and again after every later change. From then on
                // each child event also redraws the list.
                override fun onDataChange(p0: DataSnapshot) {
                    nutrientsInitialLoad = false
                    reloadNutrients()
                }

                override fun onCancelled(p0: DatabaseError) {
                }

            }
            ref.addValueEventListener(valueListener)
            appendValueFirebaseObserver(ref, valueListener)
        }

    }

    /**
     * Clearing focus first makes the active field's focus listener save its edit. Only then are
     * the database listeners removed.
     */
    override fun onStop() {
        super.onStop()

        activeField?.clearFocus()
        removeAllFirebaseObservers()

    }

    /**
     * Shows either the sorted nutrient list or the no-nutrients text. In add mode nutrients change
     * only locally, so it always runs. In edit mode it waits for the first value event.
     */
    private fun reloadNutrients() {

        // reload nutrients - must sort after every change
        // only do when ready

        if (!nutrientsInitialLoad || addFertiliser) {
            val noNutrients: TextView = findViewById(R.id.fertiliser_no_nutrients_text_view)
            val nutrients: RecyclerView = findViewById(R.id.fertiliser_nutrients_list)

            // With at least one nutrient the list is sorted and shown and the placeholder hidden.
            // With none, the placeholder replaces the list.
            if (nutrientsAdapter.itemCount > 0) {
                noNutrients.visibility = TextView.GONE
                nutrients.visibility = RecyclerView.VISIBLE
                nutrientsAdapter.sortItems()
                nutrientsAdapter.notifyDataSetChanged()
            } else {
                noNutrients.visibility = TextView.VISIBLE
                nutrients.visibility = RecyclerView.GONE
            }
        }
    }

    /**
     * Saves an edit text when Done is pressed or when the field loses focus. savedValue is
     * captured per call and updated on each save, so only text that differs from the last saved
     * text is sent. A non-null descriptor makes the field required: an empty field is reset to
     * currentValue, the value at setup time, with a toast in edit mode, and left empty in add mode
     * for doneAction to catch.
     */
    private fun setupEditTextListeners(editText: EditText, type: EditTextType, key: String, currentValue: String, descriptor: String?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText
                // On Done, an empty required field returns false so the default action still runs.
                // A non-empty field returns true whether or not it changed.
                if (editText.text.isEmpty() && descriptor != null) {
                    if (!addFertiliser) {
                        editText.setText(currentValue)
                        Toast.makeText(applicationContext, "The fertiliser $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (editText.text.isNotEmpty()) {
                        if (editText.text.toString() != savedValue) {
                            savedValue = editText.text.toString()
                            // String values are sent as text. Decimal values are parsed first, as
                            // an Int for the withholdingPeriod key and as a Double for any other
                            // key. Other edit text types are not sent.
                            when(type) {
                                EditTextType.String -> { fertiliser!!.update(hashMapOf(key to editText.text.toString())) }
                                EditTextType.Decimal -> {
                                    when(key) {
                                        "withholdingPeriod" -> { fertiliser!!.update(hashMapOf(key to editText.text.toString().toInt())) }
                                        else -> { fertiliser!!.update(hashMapOf(key to editText.text.toString().toDouble())) }
                                    }
                                }
                                else -> { }
                            }
                        }
                        handled = true
                    }
                }
            }
            handled
        }

        // Leaving the field applies the same required check and save as Done, so moving to another
        // field or stopping the screen also saves.
        editText.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            if (!hasFocus) {
                activeField = null
                if (editText.text.isEmpty() && descriptor != null) {
                    // Field is required
                    if (!addFertiliser) {
                        editText.setText(currentValue)
                        Toast.makeText(applicationContext, "The chemical $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else if (editText.text.toString() != savedValue) {
                    savedValue = editText.text.toString()
                    when(type) {
                        EditTextType.String -> { fertiliser!!.update(hashMapOf(key to editText.text.toString())) }
                        EditTextType.Decimal -> {
                            when(key) {
                                "withholdingPeriod" -> { fertiliser!!.update(hashMapOf(key to editText.text.toString().toInt())) }
                                else -> { fertiliser!!.update(hashMapOf(key to editText.text.toString().toDouble())) }
                            }
                        }
                        else -> { }
                    }
                }
            } else {
                // Records the focused field so onStop can clear its focus.
                activeField = editText
            }
        }
    }

    /**
     * Offers the Form values as a single choice list with the current form's ordinal checked,
     * which assumes the list index equals the ordinal. On OK, a changed choice is set on the
     * fertiliser and its label, and in edit mode the ordinal is also sent to update under "form".
     * In add mode the form is kept for doneAction.
     */
    private fun formClicked(v: View) {
        val strings: Array<String> = Form.getStringArray()
        var selected: Int = fertiliser!!.form.ordinal

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Fertiliser Form")
        builder.setSingleChoiceItems(strings, selected) { _, i ->
            selected = i
        }
        builder.setPositiveButton("OK") { dialogInterface, _ ->
            if (selected != fertiliser!!.form.ordinal) {
                fertiliser!!.form = Form.fromInt(selected)
                if (!addFertiliser) {
                    fertiliser!!.update(hashMapOf("form" to selected))
                }
                val formTextView: TextView = findViewById(R.id.form_text_view)
                formTextView.text = Form.fromInt(selected).string()
                dialogInterface.dismiss()
            }
        }
        builder.setNegativeButton("Cancel", { dialogInterface, _ ->
            dialogInterface.dismiss()
        })
        builder.create().show()
    }

    /**
     * The list depends on the general units setting. Metric offers Litres, Kilograms and Tonnes,
     * Imperial offers Gallons and Pounds, and any other setting offers all five with the imperial
     * ones appended. The same index mapping is written twice, once to preselect the current units
     * and once to turn the chosen index back into TankUnits, so both must change together.
     */
    private fun inventoryUnitsClicked(v: View) {
        var unitChoices: Array<CharSequence> = arrayOf(TankUnits.Litres.string(), TankUnits.Kilograms.string(), TankUnits.Tonnes.string())
        val imperialUnits: Array<CharSequence> = arrayOf(TankUnits.Gallons.string(), TankUnits.Pounds.string())

        var selected = 0
        // For example, with Imperial and current units Pounds, index 1 is preselected. With the
        // mixed list, Pounds is index 4. Units missing from the list fall back to index 0.
        when (GeneralHelper.general.units()) {
            Units.Metric -> {
                selected = when (fertiliser!!.currentInventoryUnits) {
                    TankUnits.Litres -> { 0 }
                    TankUnits.Kilograms -> { 1 }
                    TankUnits.Tonnes -> { 2 }
                    else -> { 0 }
                }
            }
            Units.Imperial -> {
                selected = when (fertiliser!!.currentInventoryUnits) {
                    TankUnits.Gallons -> { 0 }
                    TankUnits.Pounds -> { 1 }
                    else -> { 0 }
                }
                unitChoices = imperialUnits
            }
            else -> {
                unitChoices += imperialUnits
                selected = when (fertiliser!!.currentInventoryUnits) {
                    TankUnits.Litres -> { 0 }
                    TankUnits.Kilograms -> { 1 }
                    TankUnits.Tonnes -> { 2 }
                    TankUnits.Gallons -> { 3 }
                    TankUnits.Pounds -> { 4 }
                    else -> { 0 }
                }
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Inventory Units")
        builder.setSingleChoiceItems(unitChoices, selected) { _, i -> selected = i }
        // OK gets a null listener and its click handler is set after show(), because getButton
        // returns the button only once the dialog is shown. A handler set this way does not
        // dismiss the dialog by itself, so the dialog stays open when the chosen units are
        // rejected.
        builder.setPositiveButton("OK", null)
        val dialog = builder.create()
        dialog.show()

        val okButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.setOnClickListener {

            val newUnits: TankUnits = when (GeneralHelper.general.units())  {
                Units.Metric -> {
                    when (selected) {
                        0 -> { TankUnits.Litres }
                        1 -> { TankUnits.Kilograms }
                        2 -> { TankUnits.Tonnes }
                        else -> { TankUnits.Litres }
                    }
                }
                Units.Imperial -> {
                    when (selected) {
                        0 -> { TankUnits.Gallons }
                        1 -> { TankUnits.Pounds }
                        else -> { TankUnits.Gallons }
                    }
                }
                else -> {
                    when (selected) {
                        0 -> { TankUnits.Litres }
                        1 -> { TankUnits.Kilograms }
                        2 -> { TankUnits.Tonnes }
                        3 -> { TankUnits.Gallons }
                        4 -> { TankUnits.Pounds }
                        else -> { TankUnits.Litres }
                    }
                }
            }

            // In edit mode, units that currentInventoryUnits cannot convert to are rejected with a
            // dialog, and the units dialog stays open.
            if (!addFertiliser) {
                if (!fertiliser!!.currentInventoryUnits.isConvertible(newUnits)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Invalid Units")
                    builder.setMessage("Cannot change units from ${ fertiliser!!.currentInventoryUnits.string() } to ${ newUnits.string() }")
                    builder.setPositiveButton("OK") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    builder.create().show()
                } else {
                    var amount: Double = fertiliser!!.inventory
                    // For a different unit, the stored amount is converted from inventoryUnits
                    // into the new unit for display only. Only currentInventoryUnits is sent to
                    // update, and the stored amount and inventoryUnits are left as they are.
                    // Choosing the same units just closes the dialog.
                    if (fertiliser!!.currentInventoryUnits != newUnits) {
                        amount = fertiliser!!.inventoryUnits.convertAmount(amount, newUnits)

                        val fertiliserInventoryEditText: EditText = findViewById(R.id.inventory_edit_text)
                        fertiliserInventoryEditText.setText(GeneralHelper.doubleToString(amount))

                        val fertiliserInventoryUnitsTextView: TextView = findViewById(R.id.inventory_units_text_view)
                        fertiliserInventoryUnitsTextView.text = newUnits.string()
                        fertiliser!!.currentInventoryUnits = newUnits
                        fertiliser!!.update(hashMapOf("currentInventoryUnits" to fertiliser!!.currentInventoryUnits.ordinal))
                    }
                    dialog.dismiss()
                }
            } else {
                // In add mode the choice is only kept on the fertiliser and shown. doneAction
                // later writes it as both inventoryUnits and currentInventoryUnits.
                val fertiliserInventoryUnitsTextView: TextView = findViewById(R.id.inventory_units_text_view)
                fertiliserInventoryUnitsTextView.text = newUnits.string()
                fertiliser!!.currentInventoryUnits = newUnits
                dialog.dismiss()
            }
        }
    }

    /**
     * Lets the user pick a local file and uploads it to Storage under the subscription id, the
     * fertiliser origin folder and the fertiliser id, named after the local file. downloadingFile
     * is held for the whole upload. On success, the file is recorded on the fertiliser under the
     * current time in milliseconds as key, typed as PDF, and the list is refreshed. On failure,
     * the error message is shown in a dialog.
     */
    private fun addFileClicked() {
        val selectFileDialogFragment = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(selected: File) {

                downloadingFile = true

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val filesRef: StorageReference = storageRef.child("/${GeneralHelper.subscription!!.id}/${FirebaseStorageOrigin.Fertiliser.databaseString()}/${fertiliser!!.id}")
                val fileRef: StorageReference = filesRef.child(selected.name)

                // The file is handed over as a content URI from the app's FileProvider, whose
                // authority is the package name plus .fileprovider.
                val uri: Uri = FileProvider.getUriForFile(this@FertiliserDetailActivity,"${packageName}.fileprovider", selected)

                // The progress bar runs from 0 to 100 and is hidden again on both success and
                // failure.
                val progressBar: ProgressBar = findViewById(R.id.add_file_progress_bar)
                with(progressBar) {
                    progress = 0
                    max = 100
                    visibility = ProgressBar.VISIBLE
                }

                val uploadTask = fileRef.putFile(uri)
                uploadTask.addOnFailureListener {
                    downloadingFile = false
                    progressBar.visibility = ProgressBar.GONE
                    val builder = AlertDialog.Builder(this@FertiliserDetailActivity)
                    builder.setTitle("Error")
                    builder.setMessage(it.localizedMessage)
                    builder.setPositiveButton("OK") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    builder.create().show()
                }.addOnSuccessListener {
                    downloadingFile = false
                    progressBar.visibility = ProgressBar.GONE
                    val fileStorage = hashMapOf<String, Any>(
                            "fileName" to selected.name,
                            "fileType" to FileStorageType.Pdf.ordinal,
                    )
                    fertiliser!!.addFile(Date().time.toString(), fileStorage)

                    filesAdapter.setFileItems(fertiliser!!.files)
                    filesAdapter.notifyDataSetChanged()
                }.addOnProgressListener {
                    // Percent of bytes sent, guarded against a zero total. For example, 512 of
                    // 2048 bytes gives 512*100/2048 = 25. Multiplying before the integer division
                    // keeps the result from truncating to 0.
                    val progressCurrent: Long = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
                    progressBar.progress = progressCurrent.toInt()
                }
            }
        })
        selectFileDialogFragment.show(supportFragmentManager, "dialog")
    }

    /**
     * A cached copy opens even while another transfer runs. A new download starts only when none
     * is running, and its progress is shown on the tapped row, whose index is taken before the
     * download starts.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // Downloads are cached in the app's external files directory by fertiliser id and file
        // name. An existing local copy opens without downloading.
        val mFile = File(this.applicationContext.getExternalFilesDir(null), "${fertiliser!!.id}_${selectedFile.fileName}")
        if (mFile.exists()) {
            showFile(mFile)
        } else {
            if (!downloadingFile) {
                downloadingFile = true
                val index = filesAdapter.getFileIndex(selectedFile)
                // The storage reference is rebuilt from the fertiliser id before the download
                // reads it.
                selectedFile.reloadFileReference(fertiliser!!.id)
                selectedFile.fileRef?.let { ref ->
                    ref.getFile(mFile)?.addOnSuccessListener {
                        showFile(mFile)

                        // -1 clears the row's progress display once the download ends.
                        filesAdapter.setProgress(-1, index)
                        downloadingFile = false
                    }?.addOnFailureListener { exception ->
                        println(exception.message)
                        // The partial local file is deleted, so a later tap doesn't take it for a
                        // cached copy and open it.
                        mFile.delete()
                        Toast.makeText(applicationContext, "The file could not be downloaded", Toast.LENGTH_LONG).show()

                        filesAdapter.setProgress(-1, index)
                        downloadingFile = false
                    }?.addOnProgressListener {
                        // Same percentage as the upload, shown on the row at the saved index.
                        val progressCurrent: Long = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
                        filesAdapter.setProgress(progressCurrent.toInt(), index)
                    }
                }
            }
        }
    }

    /**
     * Opens the file in an external PDF viewer through a FileProvider content URI. The URI is set
     * both as data and as ClipData, and read and write grants are added so the receiving app may
     * open it. With no app able to handle the intent, a toast is shown instead.
     */
    private fun showFile(mFile: File) {
        val path: Uri =  FileProvider.getUriForFile(applicationContext, "${applicationContext.packageName}.fileprovider", mFile)
        val pdfOpenIntent = Intent(Intent.ACTION_VIEW)
        pdfOpenIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        pdfOpenIntent.clipData = ClipData.newRawUri("", path)
        pdfOpenIntent.setDataAndType(path, "application/pdf")
        pdfOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivity(pdfOpenIntent)
        }
        catch(e: ActivityNotFoundException) {
            Toast.makeText(applicationContext,"There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupActionBar() {
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The Done menu appears only in add mode. In edit mode changes are saved as they are made, so
     * returning false shows no menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if(addFertiliser) {
            val inflater = menuInflater
            inflater.inflate(R.menu.main_done, menu)
            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up in the action bar closes the screen. The item is still passed to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates the new fertiliser in add mode. It requires a name not already used, ignoring case,
     * by a fertiliser in the passed list. It then pushes a new key and writes the name, the form,
     * an inventory of 0 and the chosen units as both inventoryUnits and currentInventoryUnits,
     * followed by any opening stock and the nutrients, and then closes the screen.
     */
    fun doneAction(item: MenuItem) {
        val nameEditText: EditText = findViewById(R.id.fertiliser_name_edit_text)
        val inventoryEditText: EditText = findViewById(R.id.inventory_edit_text)

        if (nameEditText.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Name Required")
            builder.setMessage("The fertiliser name was not specified")
            builder.setPositiveButton("OK") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.create().show()
        } else {
            val name = nameEditText.text.toString()

            // Compares names in lower case, so "Urea" matches an existing "UREA". A match shows a
            // dialog and returns without saving anything.
            if (fertilisers != null) {
                for ((index, fert) in fertilisers!!.withIndex()) {
                    if (fert.name.lowercase() == name.lowercase()) {
                        // Duplicate name
                        if (index > -1) {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Duplicate Name")
                            builder.setMessage("Fertiliser name already assigned to another fertiliser")
                            builder.setPositiveButton("OK") { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }
                            builder.create().show()
                            return
                        }
                        break
                    }
                }
            }

            // Amount text that doesn't parse as a number, including an empty field, counts as 0.
            val amount = inventoryEditText.text.toString().toDoubleOrNull() ?: 0.0

            // push().key makes a new unique child key on the client without writing anything. The
            // record is written by updateChildren below.
            val newID = db.child("subscribers/${GeneralHelper.subscription!!.id}/fertilisers").push().key

            val postValues = hashMapOf<String,Any>(
                    "name" to name,
                    "form" to fertiliser!!.form.ordinal,
                    "inventory" to 0.0,
                    "inventoryUnits" to fertiliser!!.currentInventoryUnits.ordinal,
                    "currentInventoryUnits" to fertiliser!!.currentInventoryUnits.ordinal
            )
            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription!!.id}/fertilisers/$newID"] = postValues
            db.updateChildren(childUpdates)

            // A non-zero opening amount is not written into the record. It becomes a stocktake
            // ticket for the new id, with the amount in both the fertilisers and reportedTotals
            // lists, dated in seconds since the epoch (milliseconds divided by 1000). Its url is
            // the full URL string of a freshly pushed node under fertiliserTickets.
            if (amount != 0.0) {
                val ticket = FertiliserTicket()
                ticket.type = TicketType.Stocktake
                ticket.date = Date().time.toDouble() / 1000
                ticket.operatorId = GeneralHelper.user.id
                ticket.operatorName = GeneralHelper.user.name()
                ticket.fertilisers.add(TicketFertiliser(newID!!, amount))
                ticket.reportedTotals.add(TicketFertiliser(newID, amount))
                ticket.url = db.child("subscribers/${GeneralHelper.subscription!!.id}/fertiliserTickets").push().toString()
                ticket.commit()

                fertiliser?.inventory = amount
            }

            // Nutrients added in add mode were held only on the local fertiliser. They are written
            // by their own ids under the new record's nutrients node in a second update.
            if (fertiliser!!.nutrients.size > 0) {
                var nutrientValues = HashMap<String, Any>()
                for (nutrient: Nutrient in fertiliser!!.nutrients) {
                    nutrientValues[nutrient.id] = hashMapOf<String, Any>(
                            "name" to nutrient.name,
                            "value" to nutrient.value
                    )
                }
                var childUpdates = HashMap<String, Any>()
                childUpdates["subscribers/${GeneralHelper.subscription!!.id}/fertilisers/$newID/nutrients"] = nutrientValues
                db.updateChildren(childUpdates)
            }

            finish()
        }
    }

    /**
     * Only a left swipe is enabled. notifyDataSetChanged runs first and redraws the swiped row in
     * place, so cancelling leaves the list unchanged. In add mode a confirmed delete removes the
     * nutrient locally. In edit mode it removes the database node, and the child listener's
     * onChildRemoved then updates the list.
     */
    private fun initNutrientSwipe() {
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                nutrientsAdapter.notifyDataSetChanged()
                val swipedNutrient: Nutrient? = (viewHolder as NutrientsRecyclerViewAdapter.ViewHolder).mItem
                swipedNutrient?.let {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(this@FertiliserDetailActivity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Nutrient")
                        builder.setMessage("Are you sure you wish to delete this nutrient?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        builder.setPositiveButton("Delete") { dialogInterface, _ ->
                            if (addFertiliser) {
                                fertiliser!!.nutrients.remove(swipedNutrient)
                                nutrientsAdapter.removeItem(swipedNutrient.id)
                                reloadNutrients()
                            } else {
                                db.child("subscribers/${GeneralHelper.subscription!!.id}/fertilisers/${fertiliser!!.id}/nutrients/${swipedNutrient.id}").removeValue()
                            }
                            dialogInterface.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            // Draws the delete background and icon behind a row sliding left. The icon sits in a
            // square one third of the row height, inset one third from the right: for a 90 px row
            // it spans right-60 to right-30 and top+30 to bottom-30. super is called only when dX
            // < 0, so the row moves only to the left.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val scale = height / 3
                    val paint = Paint()

                    if (dX < 0)
                    {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)

                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * scale, itemView.top.toFloat() + scale, itemView.right.toFloat() - scale, itemView.bottom.toFloat() - scale)
                        c.drawBitmap(icon, null, iconDest, paint)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

        })
        itemTouchHelper.attachToRecyclerView(nutrientsRecyclerView)
    }

    /**
     * Both swipe directions are enabled, but only a left swipe asks to delete, and a right swipe
     * just redraws the row. The barcode is looked up by adapter position before the redraw.
     * Confirming removes it from the fertiliser, commits the fertiliser and removes it from the
     * adapter.
     */
    private fun initBarcodeSwipe() {
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapterPosition = viewHolder.absoluteAdapterPosition
                val swipedBarcode: String? = barcodesAdapter.getBarcode(adapterPosition)

                barcodesAdapter.notifyDataSetChanged()
                swipedBarcode?.let {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(this@FertiliserDetailActivity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Barcode")
                        builder.setMessage("Are you sure you wish to delete this barcode?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        builder.setPositiveButton("Delete") { dialogInterface, _ ->
                            fertiliser!!.removeBarcode(swipedBarcode)
                            fertiliser!!.commit()

                            barcodesAdapter.removeBarcode(swipedBarcode)
                            barcodesAdapter.notifyDataSetChanged()

                            dialogInterface.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            // Draws only while a barcode exists at the row's position. The geometry is the same as
            // the nutrient swipe.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val adapterPosition = viewHolder.absoluteAdapterPosition
                    val swipedBarcode: String? = barcodesAdapter.getBarcode(adapterPosition)
                    swipedBarcode?.let {

                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        val scale = height / 3
                        val paint = Paint()

                        if (dX < 0)
                        {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, paint)

                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right.toFloat() - 2 * scale, itemView.top.toFloat() + scale, itemView.right.toFloat() - scale, itemView.bottom.toFloat() - scale)
                            c.drawBitmap(icon, null, iconDest, paint)

                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }

        })
        itemTouchHelper.attachToRecyclerView(barcodesRecyclerView)
    }

    /**
     * Attached only for an existing fertiliser with assets enabled. Confirming rebuilds the file's
     * storage reference, asks Storage to delete the file, and then drops the file from the
     * fertiliser's files list and the adapter.
     */
    private fun initFilesSwipe() {
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                filesAdapter.notifyDataSetChanged()
                val swipedFile: ActivityFileStorage? = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                swipedFile?.let {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(this@FertiliserDetailActivity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete File")
                        builder.setMessage("Are you sure you wish to delete this file (${swipedFile.fileName})?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        builder.setPositiveButton("Delete") { dialogInterface, _ ->
                            swipedFile.reloadFileReference(fertiliser!!.id)
                            swipedFile.fileRef!!.delete()
                            fertiliser!!.files.remove(swipedFile)
                            filesAdapter.removeFile(swipedFile)
                            filesAdapter.notifyDataSetChanged()
                            dialogInterface.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            // Same background and icon drawing as the other lists, for a left swipe only.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val scale = height / 3
                    val paint = Paint()

                    if (dX < 0)
                    {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)

                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * scale, itemView.top.toFloat() + scale, itemView.right.toFloat() - scale, itemView.bottom.toFloat() - scale)
                        c.drawBitmap(icon, null, iconDest, paint)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

        })
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Receives a nutrient from the dialog. A nutrient whose id is already in the fertiliser's list
     * replaces that entry, and any other is appended. The adapter gets the matching set or add,
     * and the list is re-sorted.
     */
    override fun onFragmentInteraction(nutrient: Nutrient) {
        var index = -1
        // indexOfFirst gives -1 when no id matches, so the size check only skips the search when
        // the list is empty.
        if (fertiliser!!.nutrients.size > 0) {
            index = fertiliser!!.nutrients.indexOfFirst { it.id == nutrient.id }
        }

        if (index > -1) {
            fertiliser!!.nutrients[index] = nutrient
            nutrientsAdapter.setItem(nutrient)
        } else {
            fertiliser!!.nutrients.add(nutrient)
            nutrientsAdapter.addItem(nutrient)
        }
        reloadNutrients()
    }

    /**
     * Callback that NutrientsRecyclerViewAdapter invokes when a nutrient row is tapped.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(nutrient: Nutrient)
    }

    /**
     * Callback that FilesRecyclerViewAdapter invokes when a file row is tapped.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

}
