/*
 * Shows a dialog that collects a farm name and counts of paddocks, fuel tanks and silos, then
 * writes a new farm with that many default child records to the Firebase Realtime Database.
 * onCreateDialog builds the AlertDialog with a positive button that has no listener. onResume runs
 * after the dialog's buttons exist and replaces that button's click handler, so failed validation
 * shows a toast and keeps the dialog open. On success every child record is gathered into one map
 * and sent with a single updateChildren call on the new farm node. The host is then told true,
 * while cancelling tells it false.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Dialog for adding a new farm with a number of paddocks, fuel tanks and silos.
 */
class AddFarmFragment : DialogFragment() {
    /**
     * Set in onAttach only when the host implements the interface; while it is null, both
     * callbacks are skipped.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Root of the default database; the farm path below it is built from the subscription id.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    interface OnFragmentInteractionListener {
        /**
         * Called with true after a farm write has been started and with false when the dialog is
         * cancelled.
         */
        fun onFragmentInteraction(authenticated: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        // Pass null as the parent view because its going in the dialog layout
        val activity = requireActivity()
        val inflater: LayoutInflater = activity.layoutInflater

        val dialogView = inflater.inflate(R.layout.fragment_add_farm, null)

        // Setup dialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("Add Farm")
        builder.setView(dialogView)
            .setNegativeButton(
                "Cancel"
            ) { dialog, id ->
                mListener?.onFragmentInteraction(false)
                dialog.dismiss()
            }
            .setPositiveButton("OK", null) // Make the listener null initially so that we can override the button and prevent it from dismissing the dialog

        // Create the dialog
        val farmDialog = builder.create()

        return farmDialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as? cast gives null instead of throwing when the host does not implement the
        // interface.
        mListener = context as? OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a detached host is never called back.
        mListener = null
    }

    override fun onResume() {
        super.onResume()

        // Override the default listener for the ok button
        val dialog = dialog as AlertDialog
        // AlertDialog only creates its buttons once it is shown, which is why the handler is
        // replaced here rather than in onCreateDialog.
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // This listener replaces the default one, so the dialog stays open unless dismiss() is
        // called at the end of the success path.
        okButton.setOnClickListener {
            // Get views
            val farmNameEditText = dialog.findViewById<EditText>(R.id.farm_name_edit_text)
            val numPaddocksEditText = dialog.findViewById<EditText>(R.id.num_paddocks_edit_text)
            val numFuelTanksEditText = dialog.findViewById<EditText>(R.id.num_fuel_tanks_edit_text)
            val numSilosEditText = dialog.findViewById<EditText>(R.id.num_silos_edit_text)

            // Validate values
            if (farmNameEditText.text.isEmpty()) {
                Toast.makeText(context,
                    "A farm name was not specified", Toast.LENGTH_SHORT)
                    .show()
            } else if (numPaddocksEditText.text.isEmpty()) {
                Toast.makeText(context,
                    "The number of ${GeneralHelper.general.paddockNomenclature().strings()} was not specified", Toast.LENGTH_SHORT)
                    .show()
            } else if (numFuelTanksEditText.text.isEmpty()) {
                Toast.makeText(context,
                    "The number of fuel tanks was not specified", Toast.LENGTH_SHORT)
                    .show()
            } else if (numSilosEditText.text.isEmpty()) {
                Toast.makeText(context,
                    "The number of silos was not specified", Toast.LENGTH_SHORT)
                    .show()
            } else {
                // Get values
                val numberPaddocks = numPaddocksEditText.text.toString().toInt()
                val numberFuelTanks = numFuelTanksEditText.text.toString().toInt()
                val numberSilos = numSilosEditText.text.toString().toInt()

                // Each count is capped at 50; for example, 51 paddocks shows the paddock limit
                // toast and nothing is written. A count of 0 passes, and the matching loop adds
                // nothing because 1..0 is empty.
                if (numberPaddocks > 50) {
                    Toast.makeText(context,
                        "Maximum number of ${GeneralHelper.general.paddockNomenclature().strings()} allowed is 50", Toast.LENGTH_SHORT)
                        .show()
                } else if (numberFuelTanks > 50) {
                    Toast.makeText(context,
                        "Maximum number of fuel tanks allowed is 50", Toast.LENGTH_SHORT)
                        .show()
                } else if (numberSilos > 50) {
                    Toast.makeText(context,
                        "Maximum number of silos allowed is 50", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Add a new farm with a generated key
                    val farmRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms").push()
                    // Keys are paths relative to farmRef, so an entry such as "paddocks/<key>"
                    // becomes a child of the new farm.
                    val farmUpdates = mutableMapOf<String, Any>(
                        "name" to farmNameEditText.text.toString()
                    )

                    // Add paddocks
                    val fallow = Cultivar.getFallowId()
                    // Names are numbered from 1; for example, 3 paddocks get the nomenclature
                    // string followed by 1, 2 and 3.
                    for (i in 1..numberPaddocks) {
                        // As with the farm, this only generates a key, and the record is added to
                        // farmUpdates instead of being written on its own.
                        val paddockRef = farmRef.child("paddocks").push()
                        val paddockData = hashMapOf(
                            "name" to "${GeneralHelper.general.paddockNomenclature().string()} $i",
                            "size" to 0,
                            "units" to GeneralHelper.general.paddockUnits,
                            "cultivarId" to fallow
                        )
                        farmUpdates["paddocks/${paddockRef.key}"] = paddockData
                    }

                    // Add fuel tanks
                    for (i in 1..numberFuelTanks) {
                        // Tanks start empty, with capacity and remaining both 0.
                        val fuelTankRef = farmRef.child("fuelTanks").push()
                        val fuelTankData = hashMapOf(
                            "name" to "Fuel Tank $i",
                            "capacity" to 0,
                            "remaining" to 0,
                            "units" to GeneralHelper.general.fuelUnits,
                            "type" to FuelType.Diesel.ordinal
                        )
                        farmUpdates["fuelTanks/${fuelTankRef.key}"] = fuelTankData
                    }

                    // Add silos
                    val empty = Cultivar.getEmptyId()
                    for (i in 1..numberSilos) {
                        val silosRef = farmRef.child("silos").push()
                        val silosData = hashMapOf(
                            "name" to "Silo $i",
                            "capacity" to 0,
                            "units" to GeneralHelper.general.siloUnits,
                            "cultivarId" to empty
                        )
                        farmUpdates["silos/${silosRef.key}"] = silosData
                    }

                    // Set all the data
                    farmRef.updateChildren(farmUpdates)

                    mListener?.onFragmentInteraction(true)

                    // Dismiss the dialog
                    dismiss()
                }
            }
        }
    }
}
