/*
 * Lets the user pick a water storage for an irrigation activity and record its water use, then
 * hands the edited IrrigationStorage back through OnFragmentInteractionListener when DONE is
 * pressed. newInstance packs the record, metering type and finalisation flag into the arguments.
 * onCreate unpacks them, and onCreateDialog builds the form through setupIrrigationStorageDetails.
 * On every onStart the fragment listens to the subscriber's waterStorage node, and the first value
 * event clears the loading flags and rebuilds the form so the storage picker becomes clickable.
 * Height fields appear only for the StorageHeightChange metering type, where calculateTotalUsage
 * derives the total from surface area, height drop and slope factor; -1.0 marks an empty numeric
 * value throughout.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.BoomHeightUnits
import com.milenia.farmsimple.models.activities.IrrigationStorage
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.inventory.WaterMeteringType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import java.util.Locale

/**
 * The interaction listener arrives only through the constructor and is not written into the
 * arguments bundle; newInstance is the path that also fills in the arguments.
 */
class IrrigationWaterStorageDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Kept so the DONE handler, attached after the dialog is shown, can fetch the positive button
     * and dismiss the dialog itself.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Inflated once in onCreateDialog; every later lookup and rebuild uses it, so the methods that
     * dereference it with !! assume onCreateDialog has already run.
     */
    private var dialogView: View? = null
    /**
     * The working record edited in place by every field listener; null until onCreate receives one
     * or setupIrrigationStorageDetails creates a blank record.
     */
    private var irrigationStorage: IrrigationStorage? = null
    /**
     * When true the storage name stays locked, so the chosen storage cannot be changed.
     */
    private var showingFinalisation = false
    /**
     * Stays FlowMeter when no arguments were supplied.
     */
    private var meteringType = WaterMeteringType.FlowMeter
    /**
     * Filled from child events with at most one entry per storage id.
     */
    private var waterStorages = arrayListOf<WaterStorage>()
    private var storagesInitialLoad = true
    /**
     * Both flags start true: storagesInitialLoad clears on the first value event, and initialLoad
     * clears in checkInitialLoadComplete; while initialLoad is true the storage name cannot be
     * tapped.
     */
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments the defaults above stay and irrigationStorage stays null, which
        // selects the add title.
        if (arguments != null) {
            val irrigationStorage = requireArguments().getParcelable<IrrigationStorage>(ARG_IRRIGATION_STORAGE)
            // newInstance stores the metering type as its ordinal; when the lookup yields null the
            // type falls back to FlowMeter.
            meteringType = WaterMeteringType.valueOf(requireArguments().getInt(ARG_METERING_TYPE)) ?: WaterMeteringType.FlowMeter
            showingFinalisation = requireArguments().getBoolean(ARG_SHOWING_FINALISATION)

            if (irrigationStorage != null) {
                this.irrigationStorage = irrigationStorage.copy()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_irrigation_water_storage, null)

        val alertDialogBuilder = AlertDialog.Builder(activity)
        // The title is chosen before setup runs, because setupIrrigationStorageDetails replaces a
        // null record with a blank one.
        if (irrigationStorage != null) {
            alertDialogBuilder.setTitle("Water Storage")
        } else {
            alertDialogBuilder.setTitle("Add Water Storage")
        }
        alertDialogBuilder.setView(dialogView)

        setupIrrigationStorageDetails(dialogView!!)

        alertDialogBuilder.setNegativeButton("CANCEL") { dialog, which -> dialog.dismiss() }
        // The DONE listener is left null here and attached in the show listener instead, because a
        // builder listener dismisses the dialog automatically, while the handler below keeps it
        // open when no storage is selected.
        alertDialogBuilder.setPositiveButton("DONE", null)

        alertDialog = alertDialogBuilder.create()
        alertDialog!!.setOnShowListener {

            // getButton only returns the button once the dialog is showing, which is why this
            // wiring sits inside the show listener.
            val b = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener(View.OnClickListener {
                val storageName = dialogView!!.findViewById<TextView>(R.id.name_text_view).text.toString().lowercase(Locale.ROOT)
                // The label's lowercased text is compared with this literal;
                // setupIrrigationStorageDetails shows R.string.select on the label whenever
                // storageId is empty.
                if (storageName == "select") {
                    GeneralHelper.displayErrorAlert(context, "Water Storage not selected")
                } else {

                    // The fields are read again here instead of relying on the listener values,
                    // since a field that still has focus has not yet reported its last edit; empty
                    // or unparseable text is stored as -1.0.
                    val startHeight = dialogView!!.findViewById<TextView>(R.id.start_height_edit_text).text
                    if (startHeight.isNotEmpty()) {
                        irrigationStorage!!.startHeight = startHeight.toString().toDoubleOrNull() ?: -1.0
                    } else {
                        irrigationStorage!!.startHeight = -1.0
                    }
                    val finishHeight = dialogView!!.findViewById<TextView>(R.id.finish_height_edit_text).text
                    if (finishHeight.isNotEmpty()) {
                        irrigationStorage!!.finishHeight = finishHeight.toString().toDoubleOrNull() ?: -1.0
                    } else {
                        irrigationStorage!!.finishHeight = -1.0
                    }

                    val totalEstimate = dialogView!!.findViewById<TextView>(R.id.estimated_total_edit_text).text
                    if (totalEstimate.isNotEmpty()) {
                        irrigationStorage!!.totalUsage = totalEstimate.toString().toDoubleOrNull() ?: -1.0
                    } else {
                        irrigationStorage!!.totalUsage = -1.0
                    }

                    // The result is reported before dismissal, while irrigationStorage still holds
                    // the final values.
                    doneClicked()

                    alertDialog!!.dismiss()
                }
            })
        }

        return alertDialog!!
    }

    private fun setupIrrigationStorageDetails(view: View) {
        if (irrigationStorage == null) {
            // A missing record becomes a blank one, and an empty storageId is what marks "nothing
            // selected" in every check below.
            irrigationStorage = IrrigationStorage()
        }

        val storageName = view.findViewById<TextView>(R.id.name_text_view)
        if (irrigationStorage!!.storageId.isEmpty()) {
            storageName.text = getString(R.string.select)
        } else {
            storageName.text = irrigationStorage!!.name
        }
        // The name stays locked during finalisation and until storages have loaded; the rebuild
        // from checkInitialLoadComplete then enables it and attaches the click handler.
        if (showingFinalisation || initialLoad) {
            storageName.setTextColor(Color.DKGRAY)
            storageName.isEnabled = false
        } else {
            storageName.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            storageName.isEnabled = true
            storageName.setOnClickListener {
                storageClicked()
            }
        }

        val areaView = view.findViewById<TextView>(R.id.surface_area_text_view)
        // Shown only when positive, with the record's own area units; the value is read-only here
        // and changes only when another storage is chosen.
        if (irrigationStorage!!.surfaceArea > 0.0) {
            areaView.text = "${GeneralHelper.doubleToString(irrigationStorage!!.surfaceArea)} ${irrigationStorage!!.surfaceAreaUnits().short()}"
        } else {
            areaView.text = "-"
        }
        areaView.setTextColor(Color.DKGRAY)

        val slopeFactor = view.findViewById<TextView>(R.id.slope_factor_text_view)
        // Same rule as the area: a non-positive slope factor shows "-", which calculateTotalUsage
        // also treats as missing.
        if (irrigationStorage!!.slopeFactor > 0.0) {
            slopeFactor.text = irrigationStorage!!.slopeFactor.toString()
        } else {
            slopeFactor.text = "-"
        }
        slopeFactor.setTextColor(Color.DKGRAY)

        // Only the storage-height-change metering type shows the height rows and the calculate
        // link.
        if (meteringType == WaterMeteringType.StorageHeightChange) {
            val startHeightEditText = view.findViewById<EditText>(R.id.start_height_edit_text)
            startHeightEditText.visibility = View.VISIBLE
            // A record with no storage selected always starts with blank heights; otherwise any
            // height above the -1.0 marker is shown, including zero.
            if (irrigationStorage!!.storageId.isEmpty()) {
                startHeightEditText.setText("")
            } else {
                if (irrigationStorage!!.startHeight > -1.0) {
                    startHeightEditText.setText(GeneralHelper.doubleToString(irrigationStorage!!.startHeight))
                } else {
                    startHeightEditText.setText("")
                }
            }
            // The listener's starting comparison value maps the -1.0 marker to 0.0; each committed
            // edit is written straight into the record.
            setupEditTextListeners(startHeightEditText, if (irrigationStorage!!.startHeight == -1.0) 0.0 else irrigationStorage!!.startHeight, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    irrigationStorage!!.startHeight = value
                }
            })
            val startUnits = view.findViewById<TextView>(R.id.start_height_units_text_view)
            startUnits.text = irrigationStorage!!.heightUnits().string()
            // Both unit labels open the same chooser, and its OK handler updates both labels, so
            // start and finish heights always share one unit.
            startUnits.setOnClickListener {
                heightUnitsClicked()
            }


            val finishHeightEditText = view.findViewById<EditText>(R.id.finish_height_edit_text)
            finishHeightEditText.visibility = View.VISIBLE
            if (irrigationStorage!!.storageId.isEmpty()) {
                finishHeightEditText.setText("")
            } else {
                if (irrigationStorage!!.finishHeight > -1.0) {
                    finishHeightEditText.setText(GeneralHelper.doubleToString(irrigationStorage!!.finishHeight))
                } else {
                    finishHeightEditText.setText("")
                }
            }
            setupEditTextListeners(finishHeightEditText, if (irrigationStorage!!.finishHeight == -1.0) 0.0 else irrigationStorage!!.finishHeight, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    irrigationStorage!!.finishHeight = value
                }
            })
            val finishUnits = view.findViewById<TextView>(R.id.finish_height_units_text_view)
            finishUnits.text = irrigationStorage!!.heightUnits().string()

            finishUnits.setOnClickListener {
                heightUnitsClicked()
            }

            // Lets the user fill the total from the height drop instead of typing it.
            view.findViewById<TextView>(R.id.calculate_estimated_total_text_view).setOnClickListener {
                calculateTotalUsage()
            }
        } else {
            // Hides the whole height rows and the calculate link, not just the edit fields.
            view.findViewById<View>(R.id.start_height_view).visibility = View.GONE
            view.findViewById<View>(R.id.finish_height_view).visibility = View.GONE
            view.findViewById<View>(R.id.calculate_estimated_total_text_view).visibility = View.GONE
        }

        val estimatedTotalEditText = view.findViewById<EditText>(R.id.estimated_total_edit_text)
        // As with the heights, a record without a storage shows a blank total, and -1.0 also shows
        // as blank.
        if (irrigationStorage!!.storageId.isEmpty()) {
            estimatedTotalEditText.setText("")
        } else {
            if (irrigationStorage!!.totalUsage == -1.0) {
                estimatedTotalEditText.setText("")
            } else {
                estimatedTotalEditText.setText(GeneralHelper.doubleToString(irrigationStorage!!.totalUsage))
            }
        }
        // The total field is wired in every metering mode, so a typed total is committed by the
        // same DONE or focus-loss rules.
        setupEditTextListeners(estimatedTotalEditText, if (irrigationStorage!!.totalUsage == -1.0) 0.0 else irrigationStorage!!.totalUsage, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                irrigationStorage!!.totalUsage = value
            }
        })
        val estimatedUnits = view.findViewById<TextView>(R.id.estimated_total_units_text_view)
        estimatedUnits.text = irrigationStorage!!.totalUsageUnits().string()

        // Total units are read-only here; they come from the selected storage's currentUnits.
        estimatedUnits.isEnabled = false
        estimatedUnits.setTextColor(Color.DKGRAY)

    }

    //  ---------------------------------------------------------------------------------------------------

    override fun onStart() {
        super.onStart()

        // Runs on every start, so a fresh pair of listeners is attached each time the fragment
        // starts.
        setupWaterStorageObservers()
    }

    private fun setupWaterStorageObservers() {
        // The node path is built from the current subscription id.
        val dbWaterStorage = db.child("subscribers/" + GeneralHelper.subscription.id + "/waterStorage")

        val waterStorageListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val waterStorage = WaterStorage(dataSnapshot.key!!, dataSnapshot)

                // A storage already in the list, such as one delivered again to a listener
                // attached on a later start, is not added twice.
                val matched = waterStorages.find { it.id == waterStorage.id } != null

                if (!matched) {
                    waterStorages.add(waterStorage)
                }

            }
            // Changes, removals and moves are ignored, so the list keeps the first version seen of
            // each storage.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }
            override fun onCancelled(error: DatabaseError) {

            }
        }
        dbWaterStorage.addChildEventListener(waterStorageListener)
        appendChildFirebaseObserver(dbWaterStorage, waterStorageListener)

        val valueStorageListener = object : ValueEventListener {
            // This fires once the initial data is available and again on every later change under
            // the node, and each time it triggers a form rebuild.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                storagesInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        dbWaterStorage.addValueEventListener(valueStorageListener)
        appendValueFirebaseObserver(dbWaterStorage, valueStorageListener)

    }

    private fun checkInitialLoadComplete() {
        // Nothing happens until the storages have loaded at least once.
        if (storagesInitialLoad) {
            return
        }

        initialLoad = false

        // A rebuild refills every field from irrigationStorage, so text typed but not yet
        // committed by DONE or focus loss is replaced.
        if (dialogView != null) {
            setupIrrigationStorageDetails(dialogView!!)
        }
    }

    /**
     * currentValue is captured when the listeners are attached. Each edit is compared against the
     * latest value the listener reported, starting from that value. Text that is not a number, such
     * as a lone ".", is ignored. The field is re-bound on every call to setupIrrigationStorageDetails.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        // savedValue lives in the closures and is shared by this field's editor-action and focus
        // listeners, so a value committed by DONE is not reported again when focus later leaves.
        var savedValue = currentValue

        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == 6) { // IME_ACTION_DONE
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString().toDoubleOrNull() ?: return@setOnEditorActionListener false
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                } else {
                    // Clearing a field reports the -1.0 marker, but only if the saved value was
                    // not already empty.
                    if (savedValue != -1.0) {
                        savedValue = -1.0
                        listener?.onValueChangeListener(-1.0)
                    }
                }
            }
            // Returning false leaves the editor action unconsumed, so the default handling still
            // runs.
            false
        }

        // Losing focus commits the text under the same rules as the DONE action.
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString().toDoubleOrNull() ?: return@setOnFocusChangeListener
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                } else {
                    if (savedValue != -1.0) {
                        savedValue = -1.0
                        listener?.onValueChangeListener(-1.0)
                    }
                }
            }
        }

    }

    //  ---------------------------------------------------------------------------------------------------

    private fun storageClicked() {
        // Choosing a storage copies its identity, area, slope and units into the record and
        // rebuilds the form; heights and total are kept as they were.
        val selectStorageFragment = SelectWaterStorageDialogFragment(object : SelectWaterStorageDialogFragment.OnFragmentInteractionListener {
            override fun onWaterStorageSelected(waterStorage: WaterStorage) {
                irrigationStorage!!.farmId = waterStorage.farmId
                irrigationStorage!!.name = waterStorage.name
                irrigationStorage!!.storageId = waterStorage.id
                irrigationStorage!!.surfaceArea = waterStorage.surfaceArea
                irrigationStorage!!.surfaceAreaUnits = waterStorage.surfaceAreaUnits
                irrigationStorage!!.slopeFactor = waterStorage.slopeFactor
                irrigationStorage!!.storageInventoryUnits = waterStorage.units
                irrigationStorage!!.totalUsageUnits = waterStorage.currentUnits
                setupIrrigationStorageDetails(dialogView!!)
            }
        })

        // Preselects the current storage; a new record passes its empty id.
        selectStorageFragment.selectedId = irrigationStorage!!.storageId

        selectStorageFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun heightUnitsClicked() {

        val heightUnitsMetric = arrayOf(
            BoomHeightUnits.Millimetres.string(),
            BoomHeightUnits.Centimetres.string(),
            BoomHeightUnits.Metres.string()
        )
        val heightUnitsImperial = arrayOf(
            BoomHeightUnits.Feet.string(),
            BoomHeightUnits.Inches.string(),
            BoomHeightUnits.Yards.string()
        )

        var heightUnits: Array<String> = arrayOf()
        var selectedUnitsIndex = 0

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Height Units")

        // The list depends on the user's unit setting; any setting other than Metric or Imperial
        // lists all six units, metric first.
        if (GeneralHelper.general.units() == Units.Metric) {
            heightUnits = heightUnitsMetric
            // A current unit from the other system is not in this list, so the selection falls
            // back to index 0.
            selectedUnitsIndex = when (irrigationStorage!!.heightUnits()) {
                BoomHeightUnits.Millimetres -> 0
                BoomHeightUnits.Centimetres -> 1
                BoomHeightUnits.Metres -> 2
                else -> 0
            }
        } else if (GeneralHelper.general.units() == Units.Imperial) {
            heightUnits = heightUnitsImperial
            selectedUnitsIndex = when (irrigationStorage!!.heightUnits()) {
                BoomHeightUnits.Feet -> 0
                BoomHeightUnits.Inches -> 1
                BoomHeightUnits.Yards -> 2
                else -> 0
            }
        } else {
            heightUnits = heightUnitsMetric + heightUnitsImperial
            // This when has no else and is still exhaustive, which means these six cases cover
            // every BoomHeightUnits value.
            selectedUnitsIndex = when (irrigationStorage!!.heightUnits()) {
                BoomHeightUnits.Millimetres -> 0
                BoomHeightUnits.Centimetres -> 1
                BoomHeightUnits.Metres -> 2
                BoomHeightUnits.Feet -> 3
                BoomHeightUnits.Inches -> 4
                BoomHeightUnits.Yards -> 5
            }
        }

        // Tapping an item only records its index; nothing is applied until OK.
        builder.setSingleChoiceItems(heightUnits, selectedUnitsIndex) { dialog, which -> selectedUnitsIndex = which }

        builder.setPositiveButton("OK") { dialog, which ->
            val selectedUnits: BoomHeightUnits = if (GeneralHelper.general.units() == Units.Metric) {
                when (selectedUnitsIndex) {
                    0 -> BoomHeightUnits.Millimetres
                    1 -> BoomHeightUnits.Centimetres
                    2 -> BoomHeightUnits.Metres
                    else -> BoomHeightUnits.Millimetres
                }
            } else if (GeneralHelper.general.units() == Units.Imperial) {
                when (selectedUnitsIndex) {
                    0 -> BoomHeightUnits.Feet
                    1 -> BoomHeightUnits.Inches
                    2 -> BoomHeightUnits.Yards
                    else -> BoomHeightUnits.Feet
                }
            } else {
                when (selectedUnitsIndex) {
                    0 -> BoomHeightUnits.Millimetres
                    1 -> BoomHeightUnits.Centimetres
                    2 -> BoomHeightUnits.Metres
                    3 -> BoomHeightUnits.Feet
                    4 -> BoomHeightUnits.Inches
                    5 -> BoomHeightUnits.Yards
                    else -> BoomHeightUnits.Millimetres
                }
            }

            // Only the unit is changed and stored as its ordinal; the height values already
            // entered are kept as they are, not converted.
            irrigationStorage!!.heightUnits = selectedUnits.ordinal
            dialogView!!.findViewById<TextView>(R.id.start_height_units_text_view).text = selectedUnits.string()
            dialogView!!.findViewById<TextView>(R.id.finish_height_units_text_view).text = selectedUnits.string()
        }
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }

        val alert = builder.create()
        alert.show()

    }

    //  ---------------------------------------------------------------------------------------------------

    private fun calculateTotalUsage() {
        // Uses the same literal check on the name label as the DONE handler.
        val storageName = dialogView!!.findViewById<TextView>(R.id.name_text_view).text.toString().lowercase(Locale.ROOT)
        if (storageName == "select") {
            GeneralHelper.displayErrorAlert(context, "Water Storage not selected")
        } else {
            val startHeight = dialogView!!.findViewById<TextView>(R.id.start_height_edit_text).text
            // Empty or non-numeric fields leave the stored heights unchanged here, unlike the DONE
            // handler, which writes -1.0.
            if (startHeight.isNotEmpty()) {
                irrigationStorage!!.startHeight = startHeight.toString().toDoubleOrNull() ?: irrigationStorage!!.startHeight
            }
            val finishHeight = dialogView!!.findViewById<TextView>(R.id.finish_height_edit_text).text
            if (finishHeight.isNotEmpty()) {
                irrigationStorage!!.finishHeight = finishHeight.toString().toDoubleOrNull() ?: irrigationStorage!!.finishHeight
            }

            // The estimate needs both a positive surface area and a positive slope factor from the
            // selected storage.
            if (irrigationStorage!!.surfaceArea > 0.0 && irrigationStorage!!.slopeFactor > 0.0) {
                // Both heights must be above the -1.0 marker and the start must be strictly
                // higher, so equal heights are rejected as well.
                if (irrigationStorage!!.startHeight > -1.0 && irrigationStorage!!.finishHeight > -1.0 && irrigationStorage!!.startHeight > irrigationStorage!!.finishHeight) {
                    // Example: an area of 1000 square metres, heights of 2.0 and 1.5 metres and a
                    // slope factor of 0.9 give 1000 x 0.5 x 0.9 = 450 cubic metres before unit
                    // conversion.
                    val startMetres = irrigationStorage!!.surfaceAreaUnits().convertToSqm(irrigationStorage!!.surfaceArea)
                    val heightsMetres = startMetres * irrigationStorage!!.heightUnits().convertValue(
                        irrigationStorage!!.startHeight - irrigationStorage!!.finishHeight,
                        BoomHeightUnits.Metres
                    )

                    val slopeFactoredMetres = heightsMetres * irrigationStorage!!.slopeFactor
                    // The volume is worked out in cubic metres and then converted into the
                    // record's total usage units.
                    val estimatedTotalUsage = WaterUnits.CubicMetres.convertValue(slopeFactoredMetres, irrigationStorage!!.totalUsageUnits())
                    irrigationStorage!!.totalUsage = estimatedTotalUsage

                    // The record is updated directly as well, because setting the text in code
                    // does not pass through the field's DONE or focus listeners.
                    dialogView!!.findViewById<TextView>(R.id.estimated_total_edit_text).text = GeneralHelper.doubleToString(estimatedTotalUsage)
                } else {
                    GeneralHelper.displayErrorAlert(context, "Invalid height details\nEither heights missing or finish height greater than starting height")
                }
            } else {
                GeneralHelper.displayErrorAlert(context, "Storage not setup for height computations\nMissing Surface Area and/or Slope Factor")
            }
        }
    }

    //  ---------------------------------------------------------------------------------------------------

    private fun doneClicked() {
        // Hands the dialog's working record to the listener; with no listener the result is simply
        // dropped.
        mListener?.onIrrigationStorageSelected(irrigationStorage!!)
    }

    //  ---------------------------------------------------------------------------------------------------

    interface OnFragmentInteractionListener {
        /**
         * Called once per DONE press that passes the storage-selected check.
         */
        fun onIrrigationStorageSelected(irrigationStorage: IrrigationStorage)
    }

    interface OnEditTextValueChange {
        /**
         * Receives the parsed number, or -1.0 when the field was cleared.
         */
        fun onValueChangeListener(value: Double)
    }

    companion object {
        // the fragment initialization parameters
        const val ARG_SHOWING_FINALISATION = "showing_finalisation"
        const val ARG_IRRIGATION_STORAGE = "irrigation_storage"
        const val ARG_METERING_TYPE = "metering_type"

        /**
         * Passing a null irrigationStorage opens the dialog in add mode with a blank record.
         */
        fun newInstance(mListener: OnFragmentInteractionListener?, showingFinalisation: Boolean, irrigationStorage: IrrigationStorage?, meteringType: WaterMeteringType): IrrigationWaterStorageDialogFragment {
            val fragment = IrrigationWaterStorageDialogFragment(mListener)
            val args = Bundle()
            args.putBoolean(ARG_SHOWING_FINALISATION, showingFinalisation)
            args.putParcelable(ARG_IRRIGATION_STORAGE, irrigationStorage)
            // Stored as the ordinal, which onCreate turns back into a WaterMeteringType.
            args.putInt(ARG_METERING_TYPE, meteringType.ordinal)
            fragment.arguments = args
            return fragment
        }
    }
}
