/*
 * Shows one chemical record, lets permitted users edit it in place or create a new one, and runs
 * the related barcode, batch-number, depot and file lists on one screen. A Chemical Parcelable
 * from the launching Intent selects edit mode; without one, a blank Chemical is created and the
 * screen works in add mode. In edit mode each change is written straight away through the
 * Chemical's update or commit calls. In add mode most edits only change the local Chemical, and
 * doneAction writes the whole record at once. Depot rows come from Realtime Database listeners
 * added in onStart and dropped in onStop, and files are moved to and from Firebase Storage.
 */
package com.milenia.farmsimple.assets.chemicals

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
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
import com.milenia.farmsimple.inventory.chemicals.ChemicalDepotRecyclerViewAdapter
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.BatchNumber
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.TicketChemical
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File
import java.util.Date

/**
 * The mode is fixed once in onCreate by whether a Chemical arrived in the extras, and most later
 * handlers branch on addChemical, so the mode must not change after onCreate.
 */
class ChemicalDetailActivity : BaseActivity() {

    /**
     * Root of the Realtime Database. Depot listeners, push keys and the new-chemical write all
     * build their paths from here under "subscribers/<subscription id>".
     */
    var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * True only when no Chemical was passed in. It hides the depot and file sections, skips
     * per-field writes in the unit dialogs and enables the done menu that saves the new record.
     */
    internal var addChemical = false
    /**
     * The record on screen. onCreate always leaves it non-null, either from the extras or as a
     * fresh Chemical, which is why later code uses !! freely.
     */
    internal var chemical: Chemical? = null
    /**
     * Every chemical passed in by the caller. It is read only for duplicate checks: barcodes in
     * the scan result and the name in doneAction. When it is null, both checks are skipped.
     */
    private var chemicals: ArrayList<Chemical>? = null

    /**
     * The EditText that has focus, set and cleared by the focus listener. onStop clears its focus
     * so that the focus-loss branch runs and any pending edit is saved before the screen stops.
     */
    private var activeField: EditText? = null

    private var chemicalDepotsRecyclerView: RecyclerView? = null
    /**
     * Live depot snapshots keyed by id, kept up to date by the child listener. It is never
     * cleared, so the child listener must ignore ids it already holds.
     */
    private val chemicalDepots = ArrayList<ChemicalDepot>()
    private val chemicalDepotsAdapter = ChemicalDepotRecyclerViewAdapter()
    /**
     * Stays true until the first value event arrives, which keeps reloadTable from showing a
     * partial depot list during the first load. onStart sets it false straight away when no depot
     * listeners are added.
     */
    private var chemicalDepotsInitialLoad: Boolean = true

    private var barcodesRecyclerView: RecyclerView? = null
    /**
     * Tapping a barcode row opens a dialog for that barcode; null rows are ignored.
     */
    private val barcodesAdapter = BarcodesRecyclerViewAdapter(object : BarcodesRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteraction(barcode: String?) {
            if (barcode != null) {
                val dialog = BarcodeDialogFragment.newInstance(barcode)
                dialog.show(supportFragmentManager, "dialog")
            }
        }
    })

    private var batchNumbersRecyclerView: RecyclerView? = null
    /**
     * Tapping a batch row opens the edit dialog for that batch, together with the chemical's
     * current batch id, so the dialog can show or change which batch is current.
     */
    private val batchNumbersAdapter = BatchNumbersRecyclerViewAdapter(object : BatchNumbersRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteraction(batchNumber: BatchNumber?) {
            if (batchNumber != null) {
                val listener = AdapterBatchNumberInteractionListener(this@ChemicalDetailActivity)
                val dialog = EditBatchNumberDialogFragment.newInstance(listener, batchNumber, chemical!!.currentBatchId)
                dialog.show(supportFragmentManager, "dialog")
            }
        }
    })

    private var filesRecyclerView: RecyclerView? = null
    /**
     * Internal so that the upload-complete handler, which receives this activity, can reach the
     * adapter; a tap on a row goes to openFile.
     */
    internal val filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })

    /**
     * Worked out once in onCreate from subscription, feature and user checks; it decides whether
     * the add-file link is active.
     */
    private var canAddFiles = false
    /**
     * A single flag guards every transfer, uploads included. While it is true, both a second
     * download and the add-file link are ignored. Each transfer path must reset it on success and
     * on failure.
     */
    internal var downloadingFile = false

    /**
     * Callback contract that takes a Job.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }

    /**
     * Contract that FilesRecyclerViewAdapter uses to report which stored file row was tapped.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * Binds every view from the chemical, then chooses between editable and read-only controls by
     * admin permission, and finally sets up the add-file link. In add mode the depot and file
     * lists are never bound, so later code only touches them when addChemical is false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chemical_detail)

        // Once the subscription has been checked, files can only be added if the PurchaseOrders
        // feature is unlocked as well as the user being permitted. Before that check has run, the
        // user permission alone decides.
        if (GeneralHelper.subscriptionCheckedStatus()) {
            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, this)) {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        }
        else {
            canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }

        // The chemical itself travels under ARG_CHEMICAL_ID as a Parcelable, while the full list
        // is read whenever any extras exist, even in add mode.
        if (intent.extras != null) {
            if (intent.extras!!.containsKey(ARG_CHEMICAL_ID)) {
                chemical = intent.extras!!.getParcelable(ARG_CHEMICAL_ID)
            }
            chemicals = intent.extras!!.getParcelableArrayList(ARG_ALL_CHEMICALS_LIST)
        }

        // With no chemical supplied, the screen becomes an add form backed by a blank Chemical;
        // the title and later branches follow addChemical.
        if (chemical == null) {
            chemical = Chemical()
            addChemical = true
            setActivityTitle("Add Chemical")
        }
        else {
            setActivityTitle("Chemical")
        }

        // The depot list needs enterprise availability as well as an existing chemical; the file
        // list needs only an existing chemical.
        if (!addChemical) {
            if (GeneralHelper.enterpriseAvailable()) {
                chemicalDepotsRecyclerView = findViewById<RecyclerView>(R.id.depots_list)
                if (chemicalDepotsRecyclerView != null) {
                    chemicalDepotsRecyclerView?.layoutManager = LinearLayoutManager(this)
                    chemicalDepotsRecyclerView?.adapter = chemicalDepotsAdapter
                }
                chemicalDepotsAdapter.clearChemicalDepots()
            }

            filesRecyclerView = findViewById<RecyclerView>(R.id.files_list)
            if (filesRecyclerView != null) {
                filesRecyclerView?.layoutManager = LinearLayoutManager(this)
                filesRecyclerView?.adapter = filesAdapter
            }
            filesAdapter.clearFileItems()
        }

        val editTextName = findViewById<EditText>(R.id.chemical_name_edit_text)
        editTextName.setText(chemical!!.name)

        val editTextActives = findViewById<EditText>(R.id.actives_edit_text)
        editTextActives.setText(chemical!!.actives)

        val editTextResistanceGroup = findViewById<EditText>(R.id.resistance_group_edit_text)
        editTextResistanceGroup.setText(chemical!!.resistanceGroup)

        val editTextDefaultApplicationRate = findViewById<EditText>(R.id.default_application_rate_edit_text)
        // A rate that is zero or negative counts as unset and shows as an empty field. The editors
        // write -1 to mark a cleared rate, so it also shows blank.
        if (chemical!!.defaultApplicationRate > 0) {
            editTextDefaultApplicationRate.setText(GeneralHelper.doubleToString(chemical!!.defaultApplicationRate))
        }
        else {
            editTextDefaultApplicationRate.setText("")
        }

        val defaultApplicationRateUnitsView = findViewById<TextView>(R.id.default_application_rate_units_text_view)
        defaultApplicationRateUnitsView.text = chemical!!.defaultApplicationRateUnits().string()

        val editTextWithholdingPeriod = findViewById<EditText>(R.id.withholding_period_edit_text)
        editTextWithholdingPeriod.setText(chemical!!.withholdingPeriod.toString())

        val editTextWithholdingPeriodGrazing = findViewById<EditText>(R.id.withholding_period_grazing_edit_text)
        editTextWithholdingPeriodGrazing.setText(chemical!!.withholdingPeriodGrazing.toString())

        val editTextInventory = findViewById<EditText>(R.id.inventory_edit_text)
        val inventoryUnitsView = findViewById<TextView>(R.id.inventory_units_text_view)

        // Inventory is held in inventoryUnits() but shown in currentInventoryUnits(). For example,
        // a value stored in Litres with Gallons as the current unit is converted for display only,
        // and the stored figure is left unchanged.
        var inventoryUnits = chemical!!.inventoryUnits()
        var amount = chemical!!.inventory
        if (inventoryUnits != chemical!!.currentInventoryUnits()) {
            amount = inventoryUnits.convertAmount(amount, chemical!!.currentInventoryUnits())
            inventoryUnits = chemical!!.currentInventoryUnits()
        }
        editTextInventory.setText(GeneralHelper.doubleToString(amount))
        inventoryUnitsView.text = inventoryUnits.string()

        barcodesRecyclerView = findViewById<RecyclerView>(R.id.barcodes_list)
        if (barcodesRecyclerView != null) {
            barcodesRecyclerView?.layoutManager = LinearLayoutManager(this)
            barcodesRecyclerView?.adapter = barcodesAdapter
        }
        // The adapter is rebuilt from chemical.barcodes so that its rows match the model; the
        // barcode scanner and swipe delete keep it in step afterwards.
        barcodesAdapter.clearBarcodes()
        for (barcode in chemical!!.barcodes) {
            barcodesAdapter.addBarcode(barcode)
        }
        barcodesAdapter.notifyDataSetChanged()

        batchNumbersRecyclerView = findViewById<RecyclerView>(R.id.batch_number_list)
        if (batchNumbersRecyclerView != null) {
            batchNumbersRecyclerView?.layoutManager = LinearLayoutManager(this)
            batchNumbersRecyclerView?.adapter = batchNumbersAdapter
        }
        // The selected id marks the current batch in the list; resetBatchNumberDisplay repeats
        // these steps after batch edits.
        batchNumbersAdapter.clearItems()
        batchNumbersAdapter.setItems(chemical!!.batchNumbers)
        batchNumbersAdapter.setSelectedId(chemical!!.currentBatchId)
        batchNumbersAdapter.notifyDataSetChanged()

        // In edit mode the depot section opens with only the spinner visible, and reloadTable
        // later swaps in the list or the empty message. Add mode hides both the depot and file
        // sections.
        if (!addChemical) {
            if (GeneralHelper.enterpriseAvailable()) {
                val chemicalDepotsView = findViewById<LinearLayout>(R.id.chemical_depots_view)
                chemicalDepotsView.visibility = View.VISIBLE

                val depotsProgressBar = findViewById<ProgressBar>(R.id.depots_progress_bar)
                depotsProgressBar.visibility = View.VISIBLE

                val noDepotsTextView = findViewById<TextView>(R.id.no_depots_text_view)
                noDepotsTextView.visibility = View.GONE

                val chemicalDepotsListView = findViewById<RecyclerView>(R.id.depots_list)
                chemicalDepotsListView.visibility = View.GONE
            } else {
                val chemicalDepotsView = findViewById<LinearLayout>(R.id.chemical_depots_view)
                chemicalDepotsView.visibility = View.GONE
            }

            val chemicalFilesView = findViewById<LinearLayout>(R.id.chemical_files_view)
            chemicalFilesView.visibility = View.VISIBLE
        }
        else {
            val chemicalDepotsView = findViewById<LinearLayout>(R.id.chemical_depots_view)
            chemicalDepotsView.visibility = View.GONE

            val chemicalFilesView = findViewById<LinearLayout>(R.id.chemical_files_view)
            chemicalFilesView.visibility = View.GONE
        }

        // Existing files are loaded only when there are some; notifyDataSetChanged runs either way
        // so the list reflects the earlier clear.
        if (chemical!!.files.isNotEmpty()) {
            filesAdapter.setFileItems(chemical!!.files)
        }
        filesAdapter.notifyDataSetChanged()

        // Only admins get listeners and tap handlers. Everyone else sees every field disabled and
        // greyed, and the add links for barcodes and batch numbers are hidden.
        if (GeneralHelper.user.permissions().adminPermissions()) {
            // Only the name passes a descriptor, so it alone is refused when emptied on an
            // existing chemical; the other fields may be left blank.
            setupEditTextListeners(editTextName, EditTextType.String, "name", chemical!!.name, "name")
            setupEditTextListeners(editTextActives, EditTextType.String, "actives", chemical!!.actives, null)
            setupEditTextListeners(editTextResistanceGroup, EditTextType.String, "resistanceGroup", chemical!!.resistanceGroup, null)
            // The rate's starting text is the raw double. The cleared-field branch of the editor
            // listener parses it again to see whether a positive rate existed before.
            setupEditTextListeners(editTextDefaultApplicationRate, EditTextType.Decimal, "defaultApplicationRate", chemical!!.defaultApplicationRate.toString(), null)
            setupEditTextListeners(editTextWithholdingPeriod, EditTextType.Decimal, "withholdingPeriod", chemical!!.withholdingPeriod.toString(), null)
            setupEditTextListeners(editTextWithholdingPeriodGrazing, EditTextType.Decimal, "withholdingPeriodGrazing", chemical!!.withholdingPeriodGrazing.toString(), null)

            // Make it possible to change default application rate units
            defaultApplicationRateUnitsView.setOnClickListener {
                defaultApplicationRateUnitsClicked()
            }

            inventoryUnitsView.setOnClickListener {
                inventoryUnitsClicked()
            }

            val barcodeView = findViewById<TextView>(R.id.add_barcode)
            barcodeView.setOnClickListener {
                // Starts the scanner; the result is handled by barcodeLauncher, which also rejects
                // duplicates.
                barcodeLauncher.launch(ScanOptions())
            }
            // Swipe-to-delete on the barcode, batch and file lists is only attached for admins.
            initBarcodesSwipe()

            val batchNumberView = findViewById<TextView>(R.id.add_batch_number)
            batchNumberView.setOnClickListener {
                // A null batch number tells the dialog to create a new batch instead of editing
                // one.
                val listener = CreateBatchNumberInteractionListener(this)
                val dialog = EditBatchNumberDialogFragment.newInstance(listener, null, chemical!!.currentBatchId)
                dialog.show(supportFragmentManager, "dialog")
            }
            initBatchNumberSwipe()

            initFilesSwipe()

            // Admins can enter a starting inventory only while adding; for an existing chemical
            // the field stays read-only.
            if (!addChemical) {
                editTextInventory.isEnabled = false
                editTextInventory.setTextColor(Color.DKGRAY)
            }
        }
        else {
            editTextName.isEnabled = false
            editTextName.setTextColor(Color.DKGRAY)

            editTextActives.isEnabled = false
            editTextActives.setTextColor(Color.DKGRAY)

            editTextResistanceGroup.isEnabled = false
            editTextResistanceGroup.setTextColor(Color.DKGRAY)

            editTextDefaultApplicationRate.isEnabled = false
            editTextDefaultApplicationRate.setTextColor(Color.DKGRAY)

            defaultApplicationRateUnitsView.isEnabled = false
            defaultApplicationRateUnitsView.setTextColor(Color.DKGRAY)

            editTextWithholdingPeriod.isEnabled = false
            editTextWithholdingPeriod.setTextColor(Color.DKGRAY)

            editTextWithholdingPeriodGrazing.isEnabled = false
            editTextWithholdingPeriodGrazing.setTextColor(Color.DKGRAY)

            editTextInventory.isEnabled = false
            editTextInventory.setTextColor(Color.DKGRAY)

            inventoryUnitsView.isEnabled = false
            inventoryUnitsView.setTextColor(Color.DKGRAY)

            val addBarcodeView = findViewById<TextView>(R.id.add_barcode)
            addBarcodeView.visibility = View.GONE

            val addBatchNumberView = findViewById<TextView>(R.id.add_batch_number)
            addBatchNumberView.visibility = View.GONE
        }

        // When files cannot be added, the link becomes a greyed label. It reads "no files" if none
        // exist and is blank otherwise, so it never appears above a list that has rows.
        val addFileView = findViewById<TextView>(R.id.addFile)
        if (canAddFiles) {
            addFileView.setTextColor(ContextCompat.getColor(applicationContext, R.color.text_link))
            addFileView.isEnabled = true
            addFileView.text = getString(R.string.add)
            addFileView.setOnClickListener {
                // Taps are ignored while a transfer is running, because uploads and downloads
                // share one flag.
                if (!downloadingFile) {
                    addFileClicked()
                }
            }
        } else {
            addFileView.setTextColor(Color.DKGRAY)
            addFileView.isEnabled = false
            if (chemical!!.files.isEmpty()) {
                addFileView.text = getString(R.string.no_files)
            }
            else {
                addFileView.text = ""
            }
        }

        setupActionBar()
    }

    /**
     * Depot listeners are added on every start to match their removal in onStop. In every other
     * case the initial-load flag is cleared at once, so nothing waits for depot data.
     */
    override fun onStart() {
        super.onStart()

        if (!addChemical && GeneralHelper.enterpriseAvailable()) {
            setupChemicalDepotsObservers()
        } else {
            chemicalDepotsInitialLoad = false
        }
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus fires the focus-loss branch of setupEditTextListeners, which saves an
        // edit still in progress before the listeners are removed.
        activeField?.clearFocus()
        removeAllFirebaseObservers()
    }

    /**
     * Scan results arrive here. A null content, such as a cancelled scan, is ignored, and a
     * barcode already on this chemical or on any other chemical in the list is refused with an
     * alert.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            if (chemical!!.barcodes.contains(result.contents)) {
                val alert = AlertDialog.Builder(this)
                alert.setTitle("Duplicate Barcode")
                alert.setMessage("Barcode already assigned to this chemical\n(" + result.contents + ")")
                alert.setPositiveButton("OK") { d, _ -> d.dismiss() }
                alert.create().show()
            }
            else {
                // The labelled return leaves the whole result lambda, not just this forEach step,
                // because forEach is inline. As a result, the add below is skipped as soon as any
                // other chemical already owns the code.
                chemicals?.forEach { assignedChemical ->
                    if (assignedChemical.barcodes.contains(result.contents)) {
                        val alert = AlertDialog.Builder(this)
                        alert.setTitle("Duplicate Barcode")
                        alert.setMessage("Barcode already assigned to " + assignedChemical.name + "\n(" + result.contents + ")")
                        alert.setPositiveButton("OK") { d, _ -> d.dismiss() }
                        alert.create().show()

                        return@registerForActivityResult
                    }
                }

                // The barcode is committed at once, even in add mode, and the adapter is then
                // rebuilt from the model so the list order follows chemical.barcodes.
                chemical!!.addBarcode(result.contents!!)
                chemical!!.commit()

                barcodesAdapter.clearBarcodes()
                for (barcode in chemical!!.barcodes) {
                    barcodesAdapter.addBarcode(barcode)
                }
                barcodesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Re-reads the batch list and the current batch id from the chemical. It is internal so that
     * code in the same module can refresh the list after a batch is created or edited, and it does
     * nothing when chemical is null.
     */
    internal fun resetBatchNumberDisplay() {
        chemical?.let {
            batchNumbersAdapter.setItems(it.batchNumbers)
            batchNumbersAdapter.setSelectedId(it.currentBatchId)
            batchNumbersAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Two listeners share one path. The child listener keeps chemicalDepots in step and never
     * redraws. The value listener fires after the child events of each snapshot, so it lowers the
     * initial-load flag and redraws the table once per change instead of once per child.
     */
    private fun setupChemicalDepotsObservers() {
        val dbRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicalDepots")

        val childEventListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val newDepot = ChemicalDepot(id, dataSnapshot)
                // Because onStart can add listeners again while chemicalDepots keeps its old
                // entries, a child that is delivered again with a known id is dropped and the
                // first copy is kept.
                chemicalDepots.indexOfFirst { it.id == newDepot.id }.let {
                    if (it != -1) {
                        return
                    }
                }

                chemicalDepots.add(newDepot)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val index = chemicalDepots.indexOfFirst { it.id == id }
                if (index != -1) {
                    // The depot at the same index is replaced with a fresh snapshot; an id that is
                    // not known here is ignored rather than added.
                    chemicalDepots[index] = ChemicalDepot(id, dataSnapshot)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                chemicalDepots.removeAll { it.id == dataSnapshot.key }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        dbRef.addChildEventListener(childEventListener)
        // Each listener is also passed to the matching append call; onStop then calls
        // removeAllFirebaseObservers.
        appendChildFirebaseObserver(dbRef, childEventListener)

        // The first value event means the initial children have arrived. Each later event follows
        // a change, so the table is redrawn through checkInitialDepotLoadComplete on every change.
        val eventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                chemicalDepotsInitialLoad = false
                checkInitialDepotLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        dbRef.addValueEventListener(eventListener)
        appendValueFirebaseObserver(dbRef, eventListener)
    }

    /**
     * The guard keeps the table hidden behind its spinner until the first full value snapshot has
     * arrived.
     */
    private fun checkInitialDepotLoadComplete() {
        if (!chemicalDepotsInitialLoad) {
            reloadTable()
        }
    }

    /**
     * Rebuilds the depot rows from chemicalDepots, passes in the chemical (so the adapter has this
     * chemical alongside each depot) and sorts them. It then hides the spinner and shows either
     * the list or the grey "no depots" text, depending on the adapter's item count.
     */
    fun reloadTable() {
        chemicalDepotsAdapter.clearChemicalDepots()
        chemicalDepotsAdapter.setChemicalDepots(chemicalDepots)
        chemicalDepotsAdapter.setChemical(chemical!!)
        chemicalDepotsAdapter.sortChemicalDepots()
        chemicalDepotsAdapter.notifyDataSetChanged()

        val depotsProgressBar = findViewById<ProgressBar>(R.id.depots_progress_bar)
        depotsProgressBar.visibility = View.GONE

        if (chemicalDepotsAdapter.itemCount > 0) {
            val chemicalDepotsListView = findViewById<RecyclerView>(R.id.depots_list)
            chemicalDepotsListView.visibility = View.VISIBLE

            val noDepotsTextView = findViewById<TextView>(R.id.no_depots_text_view)
            noDepotsTextView.visibility = View.GONE
        }
        else {
            val chemicalDepotsListView = findViewById<RecyclerView>(R.id.depots_list)
            chemicalDepotsListView.visibility = View.GONE

            val noDepotsTextView = findViewById<TextView>(R.id.no_depots_text_view)
            noDepotsTextView.visibility = View.VISIBLE
            noDepotsTextView.setTextColor(Color.DKGRAY)
        }
    }

    /**
     * Adds two save paths to one field, the keyboard Done action and focus loss. Both compare the
     * text against savedValue, which is shared, so the same text is never written twice. For
     * example, pressing Done and then leaving the field writes only once.
     */
    private fun setupEditTextListeners(editText: EditText, type: EditTextType, key: String, currentValue: String, descriptor: String?) {
        // Captured by both lambdas, so each field keeps its own last-written text. currentValue
        // itself never changes and is what the descriptor checks put back.
        var savedValue = currentValue
        editText.setOnEditorActionListener { textView, actionId, _ ->
            var actionConsumed = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val view = textView as EditText
                // An empty required field on an existing chemical is reset to its starting text
                // with a toast, and nothing is written. In add mode the field stays empty, and
                // doneAction checks the name later.
                if (view.text.isEmpty() && descriptor != null) {
                    if (!addChemical) {
                        view.setText(currentValue)
                        Toast.makeText(applicationContext, "The chemical $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                }
                else {
                    if (view.text.isNotEmpty()) {
                        // Nothing is written when the text still equals the last value saved.
                        if (view.text.toString() != savedValue) {
                            savedValue = view.text.toString()
                            // Strings are written as they are. The two withholding periods are
                            // written as whole numbers, and the rate goes through its own positive
                            // check.
                            when (type) {
                                EditTextType.String -> chemical!!.update(hashMapOf(key to view.text.toString()))
                                EditTextType.Decimal -> {
                                    when (key) {
                                        "withholdingPeriodGrazing" -> chemical!!.update(hashMapOf(key to view.text.toString().toInt()))
                                        "withholdingPeriod" -> chemical!!.update(hashMapOf(key to view.text.toString().toInt()))
                                        "defaultApplicationRate" -> {
                                            // Only a positive number is kept. For example, "0" or
                                            // "abc" writes -1 and empties the field, while "2.5"
                                            // writes 2.5.
                                            val amount = view.text.toString().toDoubleOrNull()
                                            if (amount != null && amount > 0.0) {
                                                chemical!!.update(hashMapOf(key to amount))
                                            }
                                            else {
                                                chemical!!.update(hashMapOf(key to -1))
                                                editText.setText("")
                                            }
                                        }
                                        else -> chemical!!.update(hashMapOf(key to view.text.toString().toDouble()))
                                    }
                                }
                            }
                        }
                        // Done is consumed whenever the field had text, even if nothing changed,
                        // so the keyboard does not act on it again.
                        actionConsumed = true
                    }
                    else {
                        // Clearing the rate and pressing Done writes -1 only if a positive rate
                        // was there when the screen opened. For example, starting at 2.5 gives -1,
                        // while starting at 0.0 writes nothing.
                        if (key == "defaultApplicationRate" && type == EditTextType.Decimal && currentValue.toDouble() > 0.0) {
                            chemical!!.update(hashMapOf(key to -1))
                            actionConsumed = true
                        }
                    }
                }
            }
            // Returning false lets the system treat the Done action in its usual way.
            actionConsumed
        }

        // Tracks the focused field for onStop and, when focus is lost, saves in the same way as
        // the Done path.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val thisView = view as EditText
            if (hasFocus) {
                activeField = thisView
            }
            else {
                activeField = null
                // On focus loss an emptied optional field still reaches the write branch below.
                // The withholding periods then write nothing, because toIntOrNull gives null; an
                // empty rate writes -1; an empty string field writes "".
                if (thisView.text.isEmpty() && descriptor != null) {
                    if (!addChemical) {
                        thisView.setText(currentValue)
                        Toast.makeText(applicationContext, "The chemical $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                }
                else {
                    if (thisView.text.toString() != savedValue) {
                        savedValue = thisView.text.toString()
                        when (type) {
                            EditTextType.String -> chemical!!.update(hashMapOf(key to thisView.text.toString()))
                            EditTextType.Decimal -> {
                                when (key) {
                                    "withholdingPeriodGrazing" -> thisView.text.toString().toIntOrNull()?.let { chemical!!.update(hashMapOf(key to it)) }
                                    "withholdingPeriod" -> thisView.text.toString().toIntOrNull()?.let { chemical!!.update(hashMapOf(key to it)) }
                                    "defaultApplicationRate" -> {
                                        // Same rule as the Done path: a missing or non-positive
                                        // rate is stored as -1 and the field is blanked.
                                        val amount = thisView.text.toString().toDoubleOrNull()
                                        if (amount != null && amount > 0.0) {
                                            chemical!!.update(hashMapOf(key to amount))
                                        }
                                        else {
                                            chemical!!.update(hashMapOf(key to -1))
                                            editText.setText("")
                                        }
                                    }
                                    else -> chemical!!.update(hashMapOf(key to thisView.text.toString().toDouble()))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Offers the rate units that suit the general unit system. Index 0 is always percentage of
     * water, followed by the metric list, the imperial list or both. The same index table is used
     * to preselect the current unit and to map the chosen row back.
     */
    private fun defaultApplicationRateUnitsClicked() {
        val percentageOfWaterUnit = arrayOf(ApplicationRateUnits.percentageOfWater.string())
        val metricUnits = arrayOf(ApplicationRateUnits.mlHa.string(), ApplicationRateUnits.lHa.string(), ApplicationRateUnits.gAc.string(), ApplicationRateUnits.gHa.string(), ApplicationRateUnits.kgHa.string(), ApplicationRateUnits.ml100L.string(), ApplicationRateUnits.L1000L.string(), ApplicationRateUnits.kg1000L.string())
        val imperialUnits = arrayOf(ApplicationRateUnits.flozAc.string(), ApplicationRateUnits.qtAc.string(), ApplicationRateUnits.ptAc.string(), ApplicationRateUnits.ozAc.string(), ApplicationRateUnits.ozHa.string(), ApplicationRateUnits.lbAc.string(), ApplicationRateUnits.lbHa.string())

        var items: Array<String>
        var selectedItem = 0
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Application Rate Units")

        // Worked mapping: in metric mode lHa sits at index 2 and kg1000L at 8. In mixed mode the
        // imperial entries follow the eight metric ones, so flozAc is 9 and lbHa is 15. Any unit
        // not in the shown list preselects row 0.
        when (GeneralHelper.general.units()) {
            Units.Imperial -> {
                items = percentageOfWaterUnit + imperialUnits
                when (chemical!!.defaultApplicationRateUnits()) {
                    ApplicationRateUnits.flozAc -> selectedItem = 1
                    ApplicationRateUnits.qtAc -> selectedItem = 2
                    ApplicationRateUnits.ptAc -> selectedItem = 3
                    ApplicationRateUnits.ozAc -> selectedItem = 4
                    ApplicationRateUnits.ozHa -> selectedItem = 5
                    ApplicationRateUnits.lbAc -> selectedItem = 6
                    ApplicationRateUnits.lbHa -> selectedItem = 7
                    else -> {}
                }
            }
            Units.Metric -> {
                items = percentageOfWaterUnit + metricUnits
                when (chemical!!.defaultApplicationRateUnits()) {
                    ApplicationRateUnits.mlHa -> selectedItem = 1
                    ApplicationRateUnits.lHa -> selectedItem = 2
                    ApplicationRateUnits.gAc -> selectedItem = 3
                    ApplicationRateUnits.gHa -> selectedItem = 4
                    ApplicationRateUnits.kgHa -> selectedItem = 5
                    ApplicationRateUnits.ml100L -> selectedItem = 6
                    ApplicationRateUnits.L1000L -> selectedItem = 7
                    ApplicationRateUnits.kg1000L -> selectedItem = 8
                    else -> {}
                }
            }
            else -> {
                items = percentageOfWaterUnit + metricUnits + imperialUnits
                when (chemical!!.defaultApplicationRateUnits()) {
                    ApplicationRateUnits.mlHa -> selectedItem = 1
                    ApplicationRateUnits.lHa -> selectedItem = 2
                    ApplicationRateUnits.gAc -> selectedItem = 3
                    ApplicationRateUnits.gHa -> selectedItem = 4
                    ApplicationRateUnits.kgHa -> selectedItem = 5
                    ApplicationRateUnits.ml100L -> selectedItem = 6
                    ApplicationRateUnits.L1000L -> selectedItem = 7
                    ApplicationRateUnits.kg1000L -> selectedItem = 8
                    ApplicationRateUnits.flozAc -> selectedItem = 9
                    ApplicationRateUnits.qtAc -> selectedItem = 10
                    ApplicationRateUnits.ptAc -> selectedItem = 11
                    ApplicationRateUnits.ozAc -> selectedItem = 12
                    ApplicationRateUnits.ozHa -> selectedItem = 13
                    ApplicationRateUnits.lbAc -> selectedItem = 14
                    ApplicationRateUnits.lbHa -> selectedItem = 15
                    else -> {}
                }
            }
        }

        // The click handler only records the chosen row, and nothing is applied until OK.
        alert.setSingleChoiceItems(items, selectedItem) { _, selected ->
            selectedItem = selected
        }

        // Turns the chosen row back into a unit using the same table. Any index that does not
        // match, row 0 included, becomes percentage of water.
        alert.setPositiveButton("OK") { _, _ ->
            var units = ApplicationRateUnits.percentageOfWater
            when (GeneralHelper.general.units()) {
                Units.Imperial -> {
                    units = when (selectedItem) {
                        1 -> ApplicationRateUnits.flozAc
                        2 -> ApplicationRateUnits.qtAc
                        3 -> ApplicationRateUnits.ptAc
                        4 -> ApplicationRateUnits.ozAc
                        5 -> ApplicationRateUnits.ozHa
                        6 -> ApplicationRateUnits.lbAc
                        7 -> ApplicationRateUnits.lbHa
                        else -> ApplicationRateUnits.percentageOfWater
                    }
                }
                Units.Metric -> {
                    units = when (selectedItem) {
                        1 -> ApplicationRateUnits.mlHa
                        2 -> ApplicationRateUnits.lHa
                        3 -> ApplicationRateUnits.gAc
                        4 -> ApplicationRateUnits.gHa
                        5 -> ApplicationRateUnits.kgHa
                        6 -> ApplicationRateUnits.ml100L
                        7 -> ApplicationRateUnits.L1000L
                        8 -> ApplicationRateUnits.kg1000L
                        else -> ApplicationRateUnits.percentageOfWater
                    }
                }
                else -> {
                    units = when (selectedItem) {
                        1 -> ApplicationRateUnits.mlHa
                        2 -> ApplicationRateUnits.lHa
                        3 -> ApplicationRateUnits.gAc
                        4 -> ApplicationRateUnits.gHa
                        5 -> ApplicationRateUnits.kgHa
                        6 -> ApplicationRateUnits.ml100L
                        7 -> ApplicationRateUnits.L1000L
                        8 -> ApplicationRateUnits.kg1000L
                        9 -> ApplicationRateUnits.flozAc
                        10 -> ApplicationRateUnits.qtAc
                        11 -> ApplicationRateUnits.ptAc
                        12 -> ApplicationRateUnits.ozAc
                        13 -> ApplicationRateUnits.ozHa
                        14 -> ApplicationRateUnits.lbAc
                        15 -> ApplicationRateUnits.lbHa
                        else -> ApplicationRateUnits.percentageOfWater
                    }
                }
            }

            // For an existing chemical the new rate unit must pass isRateValid against the current
            // inventory unit before it is written. In add mode doneAction runs this check instead.
            if (!addChemical) {
                if (!units.isRateValid(chemical!!.currentInventoryUnits())) {
                    val error = AlertDialog.Builder(this)
                    error.setTitle("Invalid Rate")
                    error.setMessage("Cannot set rate to " + units.string() + " as it is not convertible to chemical's inventory of " + chemical!!.currentInventoryUnits().string())
                    error.setPositiveButton("OK") { d, _ ->
                        d.dismiss()
                    }
                    error.create().show()
                    return@setPositiveButton
                }

                chemical!!.update(hashMapOf("defaultApplicationRateUnits" to units.ordinal))
            }
            // The local copy is updated in both modes, so doneAction and later dialogs see the new
            // choice; the label is refreshed to match.
            chemical!!.defaultApplicationRateUnits = units.ordinal

            val defaultApplicationRateUnitsView = findViewById<TextView>(R.id.default_application_rate_units_text_view)
            defaultApplicationRateUnitsView.text = units.string()
        }

        alert.create().show()
    }

    /**
     * Picks the displayed inventory unit. Metric offers Litres, Grams and Kilograms; imperial
     * offers Gallons, Ounces and Pounds; other settings offer all six, with the metric entries
     * first.
     */
    private fun inventoryUnitsClicked() {
        var items = arrayOf(TankUnits.Litres.string(), TankUnits.Grams.string(), TankUnits.Kilograms.string())
        val imperialUnits = arrayOf(TankUnits.Gallons.string(), TankUnits.Ounces.string(), TankUnits.Pounds.string())
        var selectedItem = 0

        val alert = AlertDialog.Builder(this)
        alert.setTitle("Inventory Units")

        // In imperial mode Gallons, or any unit not on that list, preselects row 0. In mixed mode
        // Gallons is row 3, after the three metric entries.
        when (GeneralHelper.general.units()) {
            Units.Imperial -> {
                items = imperialUnits
                when (chemical!!.currentInventoryUnits()) {
                    TankUnits.Ounces -> selectedItem = 1
                    TankUnits.Pounds -> selectedItem = 2
                    else -> {}
                }
            }
            Units.Metric -> {
                when (chemical!!.currentInventoryUnits()) {
                    TankUnits.Grams -> selectedItem = 1
                    TankUnits.Kilograms -> selectedItem = 2
                    else -> {}
                }
            }
            else -> {
                items = items + imperialUnits
                when (chemical!!.currentInventoryUnits()) {
                    TankUnits.Grams -> selectedItem = 1
                    TankUnits.Kilograms -> selectedItem = 2
                    TankUnits.Gallons -> selectedItem = 3
                    TankUnits.Ounces -> selectedItem = 4
                    TankUnits.Pounds -> selectedItem = 5
                    else -> {}
                }
            }
        }

        alert.setSingleChoiceItems(items, selectedItem) { _, selected ->
            selectedItem = selected
        }

        // Row 0 means Gallons in imperial mode and Litres otherwise, and any index that does not
        // match falls back to the same unit.
        alert.setPositiveButton("OK") { _, _ ->
            var units = TankUnits.Litres
            when (GeneralHelper.general.units()) {
                Units.Imperial -> {
                    units = when (selectedItem) {
                        1 -> TankUnits.Ounces
                        2 -> TankUnits.Pounds
                        else -> TankUnits.Gallons
                    }
                }
                Units.Metric -> {
                    units = when (selectedItem) {
                        1 -> TankUnits.Grams
                        2 -> TankUnits.Kilograms
                        else -> TankUnits.Litres
                    }
                }
                else -> {
                    units = when (selectedItem) {
                        1 -> TankUnits.Grams
                        2 -> TankUnits.Kilograms
                        3 -> TankUnits.Gallons
                        4 -> TankUnits.Ounces
                        5 -> TankUnits.Pounds
                        else -> TankUnits.Litres
                    }
                }
            }

            // For an existing chemical the change is refused unless the current unit can convert
            // to the new one.
            if (!addChemical) {
                if (!chemical!!.currentInventoryUnits().isConvertible(units)) {
                    val error = AlertDialog.Builder(this)
                    error.setTitle("Invalid Units")
                    error.setMessage("Cannot change units from " + chemical!!.currentInventoryUnits().string() + " to " + units.string())
                    error.setPositiveButton("OK") { d, _ ->
                        d.dismiss()
                    }
                    error.create().show()

                    return@setPositiveButton
                }

                // The shown amount is converted from the stored units, not from the previous
                // display unit. Only currentInventoryUnits is written, so the stored inventory and
                // its units are never rewritten here. Choosing the unit already in use does
                // nothing.
                val inventory = chemical!!.inventory
                if (chemical!!.currentInventoryUnits() != units) {
                    val inv = chemical!!.inventoryUnits().convertAmount(inventory, units)

                    val editTextInventory = findViewById<EditText>(R.id.inventory_edit_text)
                    editTextInventory.setText(GeneralHelper.doubleToString(inv))

                    val inventoryUnitsView = findViewById<TextView>(R.id.inventory_units_text_view)
                    inventoryUnitsView.text = units.string()

                    chemical!!.currentInventoryUnits = units.ordinal
                    chemical!!.update(hashMapOf("currentInventoryUnits" to chemical!!.currentInventoryUnits))
                }
            }
            else {
                // In add mode only the label and the local field change; doneAction stores this
                // unit as both inventoryUnits and currentInventoryUnits.
                val inventoryUnitsView = findViewById<TextView>(R.id.inventory_units_text_view)
                inventoryUnitsView.text = units.string()

                chemical!!.currentInventoryUnits = units.ordinal
            }
        }

        alert.create().show()
    }

    /**
     * Lets the user pick a local file and uploads it under the chemical in Firebase Storage. The
     * shared transfer flag is raised before the upload starts.
     */
    private fun addFileClicked() {
        val fileDialog = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(selected: File) {
                downloadingFile = true
                val storageRef = FirebaseStorage.getInstance().reference
                // Storage path: the subscription id, then the chemical origin segment, then the
                // chemical id, then the picked file's name. An upload with a name already used
                // under this chemical goes to the same path.
                val fileRef = storageRef.child("/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.Chemical.databaseString() + "/" + chemical!!.id).child(selected.name)

                // The upload reads the file through this app's FileProvider authority, which is
                // the package name plus ".fileprovider".
                val fileUri = FileProvider.getUriForFile(this@ChemicalDetailActivity, packageName + ".fileprovider", selected)
                val uploadTask = fileRef.putFile(fileUri)
                val progressBar = findViewById<ProgressBar>(R.id.add_file_progress_bar)
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE

                // On failure the flag is reset, the progress bar is hidden and the error message
                // is shown. Success and progress are handed to separate handler objects, which
                // receive the activity, the progress bar and the file.
                uploadTask.addOnFailureListener {
                    downloadingFile = false
                    progressBar.visibility = View.GONE

                    val error = AlertDialog.Builder(this@ChemicalDetailActivity)
                    error.setTitle("Error")
                    error.setMessage(it.localizedMessage)
                    error.setPositiveButton("OK") { d, _ -> d.dismiss() }
                    error.create().show()
                }.addOnSuccessListener(ChemicalFileUploadCompleteHandler(this@ChemicalDetailActivity, progressBar, selected))
                    .addOnProgressListener(FileUploadProgressHandler(progressBar))
            }
        })
        fileDialog.show(supportFragmentManager, "dialog")
    }

    fun openFile(selectedFile: ActivityFileStorage) {
        val localFile = File(applicationContext.getExternalFilesDir(null), "${chemical!!.id}_${selectedFile.fileName}")
        if (localFile.exists()) {
            showFile(localFile)
        }
        else {
            // Only one download runs at a time; a tap during any transfer on a file that is not
            // cached does nothing.
            if (!downloadingFile) {
                downloadingFile = true
                // The row index is taken before the download, so progress updates go to the row
                // that was tapped.
                val index = filesAdapter.getFileIndex(selectedFile)

                // The storage reference is rebuilt for this chemical first; if fileRef is still
                // null afterwards, the safe calls skip the download but leave the flag set.
                selectedFile.reloadFileReference(chemical!!.id)

                val downloadFileRef = selectedFile.fileRef?.getFile(localFile)
                // Both success and failure clear the row's progress by setting it to -1 and lower
                // the flag. A failed download deletes the partial local file, so the cache check
                // never opens a broken copy.
                downloadFileRef?.addOnSuccessListener {
                    showFile(localFile)
                    filesAdapter.setProgress(-1, index)
                    downloadingFile = false
                }
                ?.addOnFailureListener { e ->
                    localFile.delete()
                    Toast.makeText(applicationContext, e.localizedMessage ?: "The file could not be downloaded", Toast.LENGTH_LONG).show()
                    filesAdapter.setProgress(-1, index)
                    downloadingFile = false
                }
                ?.addOnProgressListener { a ->
                    val percentage = 100.0 * a.bytesTransferred / a.totalByteCount
                    // Progress is a whole percentage. For example, 512 of 2048 bytes gives 100.0 *
                    // 512 / 2048 = 25.
                    filesAdapter.setProgress(percentage.toInt(), index)
                }
            }
        }
    }

    /**
     * Hands the file to an external viewer as a PDF, whatever its real type. The FileProvider URI
     * is both the data and the ClipData, so the read and write grant flags reach the viewer.
     */
    private fun showFile(file: File) {
        val uri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".fileprovider", file)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.clipData = ClipData.newRawUri("", uri)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        try {
            // If no app can handle the PDF intent, the user gets a toast instead of a crash.
            startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The done menu appears only while adding; an existing chemical shows no options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (addChemical) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up navigation simply finishes. In edit mode the fields have already been saved one
            // by one.
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks the add form and, if it is valid, writes the new chemical in a single update and then
     * finishes. The checks run in this order: name present, rate not zero or negative, rate unit
     * valid for the inventory unit, name not already used. Each failing check shows an alert and
     * returns without writing anything. The MenuItem argument is not read.
     */
    fun doneAction(item: MenuItem) {
        val editTextName = findViewById<EditText>(R.id.chemical_name_edit_text)
        val editTextActives = findViewById<EditText>(R.id.actives_edit_text)
        val editTextResistanceGroup = findViewById<EditText>(R.id.resistance_group_edit_text)
        val editTextDefaultApplicationRate = findViewById<EditText>(R.id.default_application_rate_edit_text)
        val editTextWithholdingPeriod = findViewById<EditText>(R.id.withholding_period_edit_text)
        val editTextWithholdingPeriodGrazing = findViewById<EditText>(R.id.withholding_period_grazing_edit_text)
        val editTextInventory = findViewById<EditText>(R.id.inventory_edit_text)

        // A blank or non-numeric rate gives null and passes the check; only a parsed value of 0 or
        // below is refused.
        val rateAmount = editTextDefaultApplicationRate.text.toString().toDoubleOrNull()
        if (editTextName.text.isEmpty()) {
            val error = AlertDialog.Builder(this)
            error.setTitle("Name Required")
            error.setMessage("The chemical name was not specified")
            error.setPositiveButton("OK") { d, _ -> d.dismiss() }
            error.create().show()
        }
        else if (rateAmount != null && rateAmount <= 0.0) {
            val error = AlertDialog.Builder(this)
            error.setTitle("Invalid Rate")
            error.setMessage("Default application rate cannot be set to zero")
            error.setPositiveButton("OK") { d, _ -> d.dismiss() }
            error.create().show()
        }
        else if (!chemical!!.defaultApplicationRateUnits().isRateValid(chemical!!.currentInventoryUnits())) {
            val error = AlertDialog.Builder(this)
            error.setTitle("Invalid Rate Units")
            error.setMessage("Cannot change default rate units to " + chemical!!.defaultApplicationRateUnits().string() + " as it is not convertible to chemical's inventory of " + chemical!!.currentInventoryUnits().string())
            error.setPositiveButton("OK") { d, _ -> d.dismiss() }
            error.create().show()
        }
        else {
            val name = editTextName.text.toString()
            // Names are compared case-insensitively, so "Roundup" and "roundup" clash. The return
            // leaves doneAction, and nothing is written.
            chemicals?.indexOfFirst { it.name.lowercase() == name.lowercase() }?.let {
                if (it != -1) {
                    val error = AlertDialog.Builder(this)
                    error.setTitle("Duplicate Name")
                    error.setMessage("Chemical name already assigned to another chemical")
                    error.setPositiveButton("OK") { d, _ -> d.dismiss() }
                    error.create().show()
                    return
                }
            }

            // Text that cannot be parsed counts as a starting inventory of 0, which means no
            // stocktake ticket.
            val inventory = editTextInventory.text.toString().toDoubleOrNull() ?: 0.0
            // The new chemical's key comes from push(). The same key is used for the chemical path
            // and for the stocktake ticket line.
            val key = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicals").push().key

            // The inventory is always written as 0.0, and any starting amount is recorded only
            // through the stocktake ticket below. The chosen display unit is written as both the
            // stored and the current unit.
            val chemMap = hashMapOf<String, Any?>(
                "name" to editTextName.text.toString(),
                "actives" to editTextActives.text.toString(),
                "resistanceGroup" to editTextResistanceGroup.text.toString(),
                "defaultApplicationRate" to rateAmount,
                "defaultApplicationRateUnits" to chemical!!.defaultApplicationRateUnits,
                "inventory" to 0.0,
                "inventoryUnits" to chemical!!.currentInventoryUnits,
                "currentInventoryUnits" to chemical!!.currentInventoryUnits,
                "currentBatchNo" to chemical!!.currentBatchNo,
                "currentBatchId" to chemical!!.currentBatchId)

            // Withholding periods are added only when typed, as whole numbers; otherwise the keys
            // are left out of the map.
            if (editTextWithholdingPeriod.text.isNotEmpty())
                chemMap["withholdingPeriod"] = editTextWithholdingPeriod.text.toString().toInt()
            if (editTextWithholdingPeriodGrazing.text.isNotEmpty())
                chemMap["withholdingPeriodGrazing"] = editTextWithholdingPeriodGrazing.text.toString().toInt()
            // Barcodes are stored as a map from each code to true, so the codes themselves are the
            // child keys.
            if (chemical!!.barcodes.size > 0) {
                val chemBarcodesMap = hashMapOf<String, Any?>()
                for (barcode in chemical!!.barcodes) {
                    chemBarcodesMap[barcode] = true
                }
                chemMap["barcodes"] = chemBarcodesMap
            }

            if (chemical!!.batchNumbers.size > 0) {
                val chemBatchNumbersMap = hashMapOf<String, Any?>()
                for (batchNumber in chemical!!.batchNumbers) {
                    // Batch numbers without an id are left out, because the id is the child key
                    // under batchNumbers.
                    if (batchNumber.id.isNotEmpty()) {
                        val chemBatchNumberMap = hashMapOf(
                            "name" to batchNumber.name,
                            "dom" to batchNumber.dom,
                            "updatedDate" to batchNumber.updatedDate)
                        chemBatchNumbersMap[batchNumber.id] = chemBatchNumberMap
                    }
                }
                chemMap["batchNumbers"] = chemBatchNumbersMap
            }

            // The whole record goes under one full path in a single updateChildren call.
            val map = HashMap<String, Any?>()
            map["subscribers/" + GeneralHelper.subscription.id + "/chemicals/" + key] = chemMap
            db.updateChildren(map)

            if (inventory != 0.0) {
                val chemicalTicket = ChemicalTicket()
                chemicalTicket.type = TicketType.Stocktake
                // Ticket time is in seconds: Date().time gives milliseconds, so 1500 ms becomes
                // 1.5.
                chemicalTicket.date = Date().time.toDouble() / 1000
                chemicalTicket.operatorId = GeneralHelper.user.id
                chemicalTicket.operatorName = GeneralHelper.user.name()

                // The same key and amount go into both the chemicals and the reportedTotals lists
                // of the ticket.
                val tc = TicketChemical(key!!, inventory)
                chemicalTicket.chemicals.add(tc)
                chemicalTicket.reportedTotals.add(TicketChemical(key, inventory))

                // The ticket is given a fresh pushed location, and its url field holds that
                // reference's string form before commit.
                val dbRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/chemicalTickets").push()
                chemicalTicket.url = dbRef.toString()
                chemicalTicket.commit()

                chemical?.inventory = inventory
            }

            finish()
        }
    }

    /**
     * Swiping a barcode row left asks for confirmation before deleting it. A right swipe only
     * redraws the list, so the row comes back.
     */
    private fun initBarcodesSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // The barcode is read before the redraw. Redrawing first puts the swiped row back, so
            // a cancelled dialog leaves the list unchanged.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.absoluteAdapterPosition
                val barcode = barcodesAdapter.getBarcode(position)

                barcodesAdapter.notifyDataSetChanged()

                if (barcode != null && direction == ItemTouchHelper.LEFT) {
                    val deleteAlert = AlertDialog.Builder(this@ChemicalDetailActivity, R.style.SwipeDialogTheme)
                    deleteAlert.setTitle("Delete Barcode")
                    deleteAlert.setMessage("Are you sure you wish to delete this barcode?\n\nThis action cannot be undone")
                    deleteAlert.setNegativeButton("Cancel") { d, _ ->
                        d.dismiss()
                    }
                    // Once confirmed, the barcode is removed from the model and committed, then
                    // removed from the adapter.
                    deleteAlert.setPositiveButton("Delete") { d, _ ->
                        chemical!!.removeBarcode(barcode)
                        chemical!!.commit()

                        barcodesAdapter.removeBarcode(barcode)
                        barcodesAdapter.notifyDataSetChanged()
                        d.dismiss()
                    }
                    deleteAlert.create().show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Drawing is customised only while swiping, which is ItemTouchHelper's swipe
                // action state of 1. Rows with no barcode are not drawn.
                if (actionState == 1) {
                    val position = viewHolder.absoluteAdapterPosition
                    val barcode = barcodesAdapter.getBarcode(position)
                    if (barcode != null) {
                        val itemView = viewHolder.itemView

                        // Behind a left swipe, a delete-coloured block fills the gap from the
                        // right edge, and a square icon one third of the row height is drawn
                        // inside it. For example, a 90 px row gets an icon from right-60 to
                        // right-30 and from top+30 to bottom-30.
                        val itemHeight = itemView.bottom - itemView.top
                        val p = Paint()
                        if (dX < 0.0f) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            c.drawRect(RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)

                            val bitMap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(bitMap, null, RectF(itemView.right.toFloat() - 2.0f * (itemHeight.toFloat() / 3.0f), itemView.top.toFloat() + itemHeight.toFloat() / 3.0f, itemView.right.toFloat() - itemHeight.toFloat() / 3.0f, itemView.bottom.toFloat() - itemHeight.toFloat() / 3.0f), p)
                            // The super call, which moves the row, runs only for leftward drags,
                            // so a right swipe does not visibly move the row.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        }
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(barcodesRecyclerView)
    }

    /**
     * Same swipe-to-delete pattern as the barcode list, applied to batch numbers.
     */
    private fun initBatchNumberSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.absoluteAdapterPosition
                val batchNumber = batchNumbersAdapter.getItem(position)

                batchNumbersAdapter.notifyDataSetChanged()

                if (batchNumber != null && direction == ItemTouchHelper.LEFT) {
                    val deleteAlert = AlertDialog.Builder(this@ChemicalDetailActivity, R.style.SwipeDialogTheme)
                    deleteAlert.setTitle("Delete Batch Number")
                    deleteAlert.setMessage("Are you sure you wish to delete this batch number?\n\nThis action cannot be undone")
                    deleteAlert.setNegativeButton("Cancel") { d, _ ->
                        d.dismiss()
                    }
                    // Once confirmed, the batch is removed from the chemical and committed, then
                    // removed from the adapter. Only the listed batch is removed.
                    deleteAlert.setPositiveButton("Delete") { d, _ ->
                        chemical!!.removeBatchNumber(batchNumber)
                        chemical!!.commit()

                        batchNumbersAdapter.removeItem(batchNumber)
                        batchNumbersAdapter.notifyDataSetChanged()
                        d.dismiss()
                    }
                    deleteAlert.create().show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == 1) {
                    val position = viewHolder.absoluteAdapterPosition
                    val batchNumber = batchNumbersAdapter.getItem(position)
                    if (batchNumber != null) {
                        val itemView = viewHolder.itemView

                        val itemHeight = itemView.bottom - itemView.top
                        val p = Paint()
                        if (dX < 0.0f) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            c.drawRect(RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)

                            val bitMap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(bitMap, null, RectF(itemView.right.toFloat() - 2.0f * (itemHeight.toFloat() / 3.0f), itemView.top.toFloat() + itemHeight.toFloat() / 3.0f, itemView.right.toFloat() - itemHeight.toFloat() / 3.0f, itemView.bottom.toFloat() - itemHeight.toFloat() / 3.0f), p)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        }
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(batchNumbersRecyclerView)
    }

    /**
     * Swipe-to-delete for stored files; only left swipes are enabled here.
     */
    private fun initFilesSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()

                // The file comes from the row's view holder rather than from the position, so the
                // cast assumes this adapter's ViewHolder type.
                val file = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                if (file != null && direction == ItemTouchHelper.LEFT) {
                    val deleteAlert = AlertDialog.Builder(this@ChemicalDetailActivity, R.style.SwipeDialogTheme)
                    deleteAlert.setTitle("Delete File")
                    deleteAlert.setMessage("Are you sure you wish to delete this file (" + file.fileName + ")?\n\nThis action cannot be undone")
                    deleteAlert.setNegativeButton("Cancel") { d, _ ->
                        d.dismiss()
                    }
                    // The storage reference is rebuilt for this chemical before the storage delete
                    // is issued. The file is then removed from the local chemical and the adapter
                    // without waiting for the delete to finish.
                    deleteAlert.setPositiveButton("Delete") { d, _ ->
                        file.reloadFileReference(chemical!!.id)
                        file.fileRef!!.delete()

                        chemical!!.files.remove(file)
                        filesAdapter.removeFile(file)
                        filesAdapter.notifyDataSetChanged()
                        d.dismiss()
                    }
                    deleteAlert.create().show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Same drawing as the other lists, except that it does not check for an item
                // before painting.
                if (actionState == 1) {
                    val itemView = viewHolder.itemView

                    val itemHeight = itemView.bottom - itemView.top
                    val p = Paint()
                    if (dX < 0.0f) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        c.drawRect(RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)

                        val bitMap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(bitMap, null, RectF(itemView.right.toFloat() - 2.0f * (itemHeight.toFloat() / 3.0f), itemView.top.toFloat() + itemHeight.toFloat() / 3.0f, itemView.right.toFloat() - itemHeight.toFloat() / 3.0f, itemView.bottom.toFloat() - itemHeight.toFloat() / 3.0f), p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Keys for the Intent extras. ARG_CHEMICAL_ID holds the Chemical Parcelable, and
     * ARG_ALL_CHEMICALS_LIST holds the ArrayList used for duplicate checks.
     */
    companion object {
        const val ARG_CHEMICAL_ID = "chemical_id"
        const val ARG_ALL_CHEMICALS_LIST = "all_chemicals_list"
    }
}
