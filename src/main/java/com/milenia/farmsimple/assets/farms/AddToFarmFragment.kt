/*
 * Shows a dialog of buttons, each of which opens the detail activity for a new asset of one kind
 * on a given farm and then closes the dialog. newInstance stores the farm id in the arguments, and
 * onCreate reads it back. onCreateDialog builds a dialog with only a cancel button, and onResume
 * wires the option buttons once the dialog's views exist. The weather station and chemical depot
 * options are wired only when GeneralHelper reports them available, and their rows are hidden
 * otherwise.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A simple [Fragment] subclass.
 * Use the [AddToFarmFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddToFarmFragment : DialogFragment() {
    /**
     * Passed to every detail activity under the "farm_id" extra; it stays null when no arguments
     * were set.
     */
    private var farmId: String? = null
    private var mListener: OnFragmentInteractionListener? = null

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(authenticated: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are kept across fragment recreation, so the id is read from them here rather
        // than held only by newInstance.
        arguments?.let {
            farmId = it.getString(ARG_FARM_ID)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        // Pass null as the parent view because its going in the dialog layout
        val customTitleView = requireActivity()
            .layoutInflater
            .inflate(R.layout.fragment_add_to_farm, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Add to Farm")
        builder.setView(customTitleView)
            .setNegativeButton(
                "Cancel"
            ) { dialog, id ->
                mListener?.onFragmentInteraction(false)
                dialog.dismiss()
            }

        // Create the dialog
        val addMemberDialog = builder.create()

        // Only a cancel button is added; each option closes the dialog through its own handler in
        // onResume.
        return addMemberDialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // When the host does not implement the interface, mListener stays null and cancelling
        // notifies nobody.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        // The cast holds because onCreateDialog returns an AlertDialog, whose content views can be
        // found by the time onResume runs.
        val dialog = dialog as AlertDialog

        // Init button listeners
        dialog.findViewById<Button>(R.id.add_paddock_button).setOnClickListener {
            // Each handler starts its activity first and then dismisses this dialog so that it
            // does not remain open underneath.
            val intent =  Intent(dialog.context, PaddockDetailActivity::class.java)
            intent.putExtra("farm_id", farmId)
            startActivity(intent)
            dismiss()
        }
        dialog.findViewById<Button>(R.id.add_fuel_tank_button).setOnClickListener {
            val intent = Intent(dialog.context, FuelTankDetailActivity::class.java)
            intent.putExtra("farm_id", farmId)
            startActivity(intent)
            dismiss()
        }
        dialog.findViewById<Button>(R.id.add_silo_button).setOnClickListener {
            val intent = Intent(dialog.context, SiloDetailActivity::class.java)
            intent.putExtra("farm_id", farmId)
            startActivity(intent)
            dismiss()
        }
        dialog.findViewById<Button>(R.id.add_water_storage_button).setOnClickListener {
            val intent = Intent(dialog.context, WaterStorageDetailActivity::class.java)
            intent.putExtra("farm_id", farmId)
            startActivity(intent)
            dismiss()
        }
        // The weather station option depends on the PaddocksHarvest feature being unlocked for
        // this context.
        if (GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksHarvest, requireContext())) {
            dialog.findViewById<Button>(R.id.add_weather_station_button).setOnClickListener {
                val intent = Intent(dialog.context, WeatherStationDetailActivity::class.java)
                intent.putExtra("farm_id", farmId)
                startActivity(intent)
                dismiss()
            }
        } else {
            // Hide weather station option
            dialog.findViewById<LinearLayout>(R.id.add_weather_station_view)
                .visibility = View.GONE
        }
        // The chemical depot option is offered only when enterprise features are available.
        if (GeneralHelper.enterpriseAvailable()) {
            dialog.findViewById<Button>(R.id.add_chemical_depot_button).setOnClickListener {
                val intent = Intent(dialog.context, ChemicalDepotDetailActivity::class.java)
                intent.putExtra("farm_id", farmId)
                startActivity(intent)
                dismiss()
            }
        } else {
            // Hide chemical depot option
            dialog.findViewById<LinearLayout>(R.id.add_chemical_depot_view)
                .visibility = View.GONE
        }
    }

    companion object {
        /**
         * Also used as the extra name that the detail activities receive.
         */
        private const val ARG_FARM_ID = "farm_id"

        /**
         * param1 is the farm id that is stored in the arguments bundle.
         */
        fun newInstance(param1: String) =
            AddToFarmFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FARM_ID, param1)
                }
            }
    }
}
