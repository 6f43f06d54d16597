/*
 * Shows the farm's measurement settings in a dialog and lets owner accounts change each one. The
 * layout is kept in rootView, so the dialog from onCreateDialog and the view from onCreateView can
 * be the same tree. setupDetails fills six text views from GeneralHelper.general and wires each
 * one to a select method. Each select method opens a single-choice picker and writes the choice
 * back through GeneralHelper.general.update under one key. It then re-reads the stored value to
 * refresh the matching row.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.FuelUnits
import com.milenia.farmsimple.models.PaddockNomenclature
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper

class UnitsSettingsFragment : BaseDialogFragment() {

    private var shortAnimationDuration: Int = 0
    /**
     * onCreateDialog always inflates a new layout here, while onCreateView inflates only when this
     * is still null. When the dialog is built first, both use one view, and the rows bound by
     * setupDetails are the ones on screen.
     */
    private var rootView: View? = null
    /**
     * Kept so the show listener can reach the dialog's positive button after creation.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        rootView = inflater.inflate(R.layout.fragment_unit_settings, null)
        val builder = AlertDialog.Builder(requireActivity())
        // The positive button gets a null listener here and its real handler in the show listener
        // below, because AlertDialog creates its buttons only when the dialog is shown.
        builder.setView(rootView)
            .setTitle("Unit Settings")
            .setPositiveButton("OK", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            val button = (alertDialog!!).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Focus is cleared before dismissing so a focused child gives it up while the
                // window is still attached. With no focused view, ?. skips the call.
                val view: View? = dialog!!.currentFocus
                view?.clearFocus()

                (alertDialog!!).dismiss()
            }
        }
        return alertDialog!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only when onCreateDialog has not already filled rootView, so one tree is shared
        // between the dialog and the fragment.
        if (rootView == null) {
            rootView = requireActivity().layoutInflater.inflate(R.layout.fragment_unit_settings, null)
        }
        // setupDetails runs on each onCreateView call, so the rows show the current settings every
        // time the view is created.
        rootView?.let {
            setupDetails(it)
            shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        }
        return rootView
    }

    /**
     * Shows each setting as its display string and decides editability from the user's
     * permissions. Only FsUserPermissions.Owner gets click listeners that open the pickers. Any
     * other permission leaves every row disabled with no listener. The root view is passed to each
     * picker so its OK handler can find and refresh its row.
     */
    private fun setupDetails(view: View) {

        val unitsTextView = view.findViewById<TextView>(R.id.units_text_view)
        unitsTextView.text = GeneralHelper.general.units().string()
        val paddockNomenclatureTextView = view.findViewById<TextView>(R.id.paddock_nomenclature_text_view)
        paddockNomenclatureTextView.text = GeneralHelper.general.paddockNomenclature().string()
        val paddockUnitsTextView = view.findViewById<TextView>(R.id.paddock_units_text_view)
        paddockUnitsTextView.text = GeneralHelper.general.paddockUnits().string()
        val fuelUnitsTextView = view.findViewById<TextView>(R.id.fuel_units_text_view)
        fuelUnitsTextView.text = GeneralHelper.general.fuelUnits().string()
        val siloUnitsTextView = view.findViewById<TextView>(R.id.silo_units_text_view)
        siloUnitsTextView.text = GeneralHelper.general.siloUnits().string()
        val waterUnitsTextView = view.findViewById<TextView>(R.id.water_units_text_view)
        waterUnitsTextView.text = GeneralHelper.general.waterUnits().string()

        if (GeneralHelper.user.permissions() == FsUserPermissions.Owner) {
            unitsTextView.setOnClickListener {
                selectUnits(view)
            }
            paddockNomenclatureTextView.setOnClickListener {
                selectPaddockNomenclature(view)
            }
            paddockUnitsTextView.setOnClickListener {
                selectPaddockUnits(view)
            }
            fuelUnitsTextView.setOnClickListener {
                selectFuelUnits(view)
            }
            siloUnitsTextView.setOnClickListener {
                selectSiloUnits(view)
            }
            waterUnitsTextView.setOnClickListener {
                selectWaterUnits(view)
            }
        }
        else {
            // The colour is set next to isEnabled so non-owners can see the rows are read-only.
            unitsTextView.apply {
                this.isEnabled = false
                this.setTextColor(Color.DKGRAY)
            }
            paddockNomenclatureTextView.apply {
                this.isEnabled = false
                this.setTextColor(Color.DKGRAY)
            }
            paddockUnitsTextView.apply {
                this.isEnabled = false
                this.setTextColor(Color.DKGRAY)
            }
            fuelUnitsTextView.apply {
                this.isEnabled = false
                this.setTextColor(Color.DKGRAY)
            }
            siloUnitsTextView.apply {
                this.isEnabled = false
                this.setTextColor(Color.DKGRAY)
            }
            waterUnitsTextView.apply {
                this.isEnabled = false
                this.setTextColor(Color.DKGRAY)
            }
        }
    }

    /**
     * Offers Metric, Imperial and Both. The preselected row comes from the current ordinal, and
     * the stored value is the picked index. So list position stands for the enum ordinal, and the
     * array order must match the Units declaration order. For example, if Imperial has ordinal 1,
     * picking the second row stores 1.
     */
    private fun selectUnits(view: View) {

        val units = arrayOf(Units.Metric.string(), Units.Imperial.string(), Units.Both.string())
        var checkedItem = GeneralHelper.general.units().ordinal

        (requireContext()).let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Units")
                .setSingleChoiceItems(units, checkedItem) { _, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    checkedItem = which
                }
                .setNegativeButton("OK") { dialog, _ ->
                    GeneralHelper.general.update(hashMapOf<String, Any>("units" to checkedItem))
                    // Re-reads the setting instead of using the picked label, so the row shows
                    // what GeneralHelper.general reports after update.
                    val tv = view.findViewById<TextView>(R.id.units_text_view)
                    tv.text = GeneralHelper.general.units().string()
                    dialog.dismiss()
                }
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and show it
            builder.create().show()
        }
    }

    /**
     * Uses the same index-as-stored-value scheme as selectUnits, with Paddock at index 0 and Field
     * at index 1, stored under the paddockNomenclature key.
     */
    private fun selectPaddockNomenclature(view: View) {

        val units = arrayOf(PaddockNomenclature.Paddock.string(), PaddockNomenclature.Field.string())
        var checkedItem = GeneralHelper.general.paddockNomenclature

        (requireContext()).let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Paddock Nomenclature")
                .setSingleChoiceItems(units, checkedItem) { _, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    checkedItem = which
                }
                .setNegativeButton("OK") { dialog, _ ->
                    GeneralHelper.general.update(hashMapOf<String, Any>("paddockNomenclature" to checkedItem))
                    val tv = view.findViewById<TextView>(R.id.paddock_nomenclature_text_view)
                    tv.text = GeneralHelper.general.paddockNomenclature().string()
                    dialog.dismiss()
                }
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and show it
            builder.create().show()
        }
    }

    /**
     * Builds the choices from the main Units setting. Acres and Hectares are always offered; Sqm
     * is added for Metric, SqFt for any other value, and both for Both. Because the list is
     * filtered, positions no longer match ordinals, so the OK handler maps the picked index back
     * to its enum and stores that ordinal. Example: under Imperial the list is Acres, Hectares,
     * SqFt, and picking index 2 stores SqFt.ordinal.
     */
    private fun selectPaddockUnits(view: View) {

        val commonUnits = arrayOf(PaddockUnits.Acres, PaddockUnits.Hectares)
        val metricUnits = arrayOf(PaddockUnits.Sqm)
        val imperialUnits = arrayOf(PaddockUnits.SqFt)
        val selectableUnits = ArrayList<PaddockUnits>().apply {
            addAll(commonUnits)
            when(GeneralHelper.general.units()) {
                Units.Both -> { addAll(metricUnits); addAll(imperialUnits) }
                Units.Metric -> addAll(metricUnits)
                else -> addAll(imperialUnits)
            }
        }
        val units = ArrayList<String>()
        // Stays -1 when the current unit is not in the filtered list, such as Sqm while Units is
        // Imperial. With -1 the picker opens with no row checked.
        var checkedItem = -1

        // Finds the current unit's position and collects the labels in one pass, so the label at
        // position i always names selectableUnits[i].
        selectableUnits.forEachIndexed { index, it ->
            if (it == GeneralHelper.general.paddockUnits()) {
                checkedItem = index
            }
            units.add(it.string())
        }

        (requireContext()).let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Paddock Units")
                .setSingleChoiceItems(units.toTypedArray(), checkedItem) { _, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    checkedItem = which
                }
                .setNegativeButton("OK") { dialog, _ ->
                    // Nothing is checked when the current unit is not offered
                    if (checkedItem >= 0) {
                        // The stored value is the enum ordinal, not the list index.
                        GeneralHelper.general.update(hashMapOf<String, Any>("paddockUnits" to selectableUnits[checkedItem].ordinal))
                    }
                    val tv = view.findViewById<TextView>(R.id.paddock_units_text_view)
                    tv.text = GeneralHelper.general.paddockUnits().string()
                    dialog.dismiss()
                }
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and show it
            builder.create().show()
        }
    }

    /**
     * Offers Litres for Metric and Gallons for any other Units value. Under Both it offers the two
     * with Litres first, so the list always has one or two entries. Picking index 1 under Both
     * stores Gallons.ordinal.
     */
    private fun selectFuelUnits(view: View) {

        val metricUnits = arrayOf(FuelUnits.Litres)
        val imperialUnits = arrayOf(FuelUnits.Gallons)
        val selectableUnits = ArrayList<FuelUnits>().apply {
            when(GeneralHelper.general.units()) {
                Units.Both -> { addAll(metricUnits); addAll(imperialUnits) }
                Units.Metric -> addAll(metricUnits)
                else -> addAll(imperialUnits)
            }
        }
        val units = ArrayList<String>()
        // -1 covers a fuel unit left outside the list after Units changed, such as Gallons while
        // Units is Metric.
        var checkedItem = -1

        selectableUnits.forEachIndexed { index, it ->
            if (it == GeneralHelper.general.fuelUnits()) {
                checkedItem = index
            }
            units.add(it.string())
        }

        (requireContext()).let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Fuel Units")
                .setSingleChoiceItems(units.toTypedArray(), checkedItem) { _, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    checkedItem = which
                }
                .setNegativeButton("OK") { dialog, _ ->
                    // Nothing is checked when the current unit is not offered
                    if (checkedItem >= 0) {
                        GeneralHelper.general.update(hashMapOf<String, Any>("fuelUnits" to selectableUnits[checkedItem].ordinal))
                    }
                    val tv = view.findViewById<TextView>(R.id.fuel_units_text_view)
                    tv.text = GeneralHelper.general.fuelUnits().string()
                    dialog.dismiss()
                }
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and show it
            builder.create().show()
        }
    }

    /**
     * Metric offers CubicMetres, Tonnes and WheatTonnes, and any other Units value offers only
     * CubicFeet. Both offers all four, with CubicFeet at index 3. The OK handler stores the chosen
     * enum's ordinal.
     */
    private fun selectSiloUnits(view: View) {

        val metricUnits = arrayOf(SiloUnits.CubicMetres, SiloUnits.Tonnes, SiloUnits.WheatTonnes)
        val imperialUnits = arrayOf(SiloUnits.CubicFeet)
        val selectableUnits = ArrayList<SiloUnits>().apply {
            when(GeneralHelper.general.units()) {
                Units.Both -> { addAll(metricUnits); addAll(imperialUnits) }
                Units.Metric -> addAll(metricUnits)
                else -> addAll(imperialUnits)
            }
        }
        val units = ArrayList<String>()
        var checkedItem = -1

        selectableUnits.forEachIndexed { index, it ->
            if (it == GeneralHelper.general.siloUnits()) {
                checkedItem = index
            }
            units.add(it.string())
        }

        (requireContext()).let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Silo Units")
                .setSingleChoiceItems(units.toTypedArray(), checkedItem) { _, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    checkedItem = which
                }
                .setNegativeButton("OK") { dialog, _ ->
                    // Nothing is checked when the current unit is not offered
                    if (checkedItem >= 0) {
                        GeneralHelper.general.update(hashMapOf<String, Any>("siloUnits" to selectableUnits[checkedItem].ordinal))
                    }
                    val tv = view.findViewById<TextView>(R.id.silo_units_text_view)
                    tv.text = GeneralHelper.general.siloUnits().string()
                    dialog.dismiss()
                }
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and show it
            builder.create().show()
        }
    }

    /**
     * Metric offers Litres, KiloLitres, Megalitres and CubicMetres, and any other Units value
     * offers Gallons, CubicFeet and CubicYards. Under Both the seven entries keep that order, so
     * indices 0 to 3 are metric and 4 to 6 imperial. Example: picking index 5 under Both stores
     * WaterUnits.CubicFeet.ordinal.
     */
    private fun selectWaterUnits(view: View) {

        val metricUnits = arrayOf(WaterUnits.Litres, WaterUnits.KiloLitres, WaterUnits.Megalitres, WaterUnits.CubicMetres)
        val imperialUnits = arrayOf(WaterUnits.Gallons, WaterUnits.CubicFeet, WaterUnits.CubicYards)
        val selectableUnits = ArrayList<WaterUnits>().apply {
            when(GeneralHelper.general.units()) {
                Units.Both -> { addAll(metricUnits); addAll(imperialUnits) }
                Units.Metric -> addAll(metricUnits)
                else -> addAll(imperialUnits)
            }
        }
        val units = ArrayList<String>()
        var checkedItem = -1

        selectableUnits.forEachIndexed { index, it ->
            if (it == GeneralHelper.general.waterUnits()) {
                checkedItem = index
            }
            units.add(it.string())
        }

        (requireContext()).let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Water Units")
                .setSingleChoiceItems(units.toTypedArray(), checkedItem) { _, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    checkedItem = which
                }
                .setNegativeButton("OK") { dialog, _ ->
                    // Nothing is checked when the current unit is not offered
                    if (checkedItem >= 0) {
                        // Indexing selectableUnits rather than the label list keeps the stored
                        // value tied to the enum entry the row was built from.
                        GeneralHelper.general.update(hashMapOf<String, Any>("waterUnits" to selectableUnits[checkedItem].ordinal))
                    }
                    val tv = view.findViewById<TextView>(R.id.water_units_text_view)
                    tv.text = GeneralHelper.general.waterUnits().string()
                    dialog.dismiss()
                }
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and show it
            builder.create().show()
        }
    }

}
