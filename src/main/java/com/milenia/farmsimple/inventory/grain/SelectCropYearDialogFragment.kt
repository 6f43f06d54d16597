package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrowerRegistrationBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.settings.CropYearsRecyclerViewAdapter
import com.milenia.farmsimple.settings.GrainSettingsFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * Hosts a list of crop years and reports the chosen id to the listener when OK is tapped. The
 * listener is held only in this field and is not in the arguments bundle.
 */
class SelectCropYearDialogFragment(private var listener: OnCropYearChangedListener? = null) : BaseDialogFragment () {

	interface OnCropYearChangedListener {
		fun onCropYearChanged(cropYearId: String)
	}

	private var _binding: FragmentGrowerRegistrationBinding? = null
	private val binding get() = _binding!!
	private var cropYearsRecyclerView: RecyclerView? = null
	/**
	 * An empty string means no crop year is selected. OK passes it to the listener unchanged.
	 */
	private var selectedCropYearId: String = ""
	private var clearable: Boolean = false

	private val cropYearsAdapter =
		CropYearsRecyclerViewAdapter(object : GrainSettingsFragment.OnCropYearListInteractionListener {
			override fun onListInteractionListener(id: String) {
				// Tapping a row only updates the pending selection. The listener hears of it on
				// OK, and Cancel drops it.
				selectedCropYearId = id
			}
		})

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
			// A missing argument falls back to "", which is the same as no selection.
			selectedCropYearId = requireArguments().getString(ARG_SELECTED_CROP_YEAR_ID) ?: ""
			clearable = requireArguments().getBoolean(ARG_CROP_YEAR_CLEARABLE)
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		_binding = FragmentGrowerRegistrationBinding.inflate(layoutInflater)

		with (binding.settingsGrowerRegistrationsList) {
			cropYearsRecyclerView = this
			layoutManager = LinearLayoutManager(activity)
			cropYearsRecyclerView!!.adapter = cropYearsAdapter
		}

		// Start from an empty list so that setupViewDetails fills it from the current settings
		// each time the dialog is built.
		cropYearsAdapter.clearCropYears()

		// Build dialog
		val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context)

		builder.setTitle("Crop Year")
			.setView(binding.root)

		// Crate a view for us to extract textviews and such
		val view: View = binding.root

		// Now that we have the view set up and all listeners etc. lets fill in the data
		setupViewDetails(view)

		// Add action buttons
		builder.setPositiveButton("OK") { _, _ ->
			listener?.onCropYearChanged(selectedCropYearId)
		}
		.setNegativeButton("Cancel") { dialog, _ ->
			dialog.dismiss()
		}

		// Create the AlertDialog object and return it
		return builder.create()
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The binding is released here, so the binding getter throws if it is used after
		// dismissal.
		_binding = null
	}

	private fun setupViewDetails(view: View) {
		// Extract textviews and set values
		val defaultGrowerRegistrationText: TextView = view.findViewById(R.id.default_grower_registration_name_text_view)

		// Text explaining what the crop year is used for
		val textExplanation = "Set Crop Year for grain ticket or contract"

		// Get the setting default crop year ID
		if (GeneralHelper.grainSettings.defaultCropYear.isNotEmpty()) {
			// The header always shows the settings default, not the id passed in. An unknown
			// default id shows the not-specified text.
			val cropYear = GeneralHelper.grainSettings.cropYears.find {
				it.id == GeneralHelper.grainSettings.defaultCropYear
			}

			if (cropYear != null) {
				// Get the crop year name from the list of crop years
				defaultGrowerRegistrationText.text = "${cropYear.display} (${cropYear.code})"
			} else {
				// Default crop year not found in the list
				defaultGrowerRegistrationText.text = getString(R.string.not_specified)
			}

		} else {
			// No default crop year set
			defaultGrowerRegistrationText.text = getString(R.string.not_specified)
		}

		// Get the crop year image view and set up a click listener
		val cropYearInfoImage: ImageView = view.findViewById(R.id.default_grower_reg_info_image)
		cropYearInfoImage.setOnClickListener {
			GeneralHelper.displayAlert(requireContext(), "Crop Years", textExplanation)
		}

		val clearSelectionText: TextView = view.findViewById(R.id.clear_selection_text_view)
		if (clearable) {
			// Get the clear selection button and set up a click listener
			clearSelectionText.setOnClickListener {
				// Reset both the pending id and the adapter's highlight so the list matches what
				// OK will report, which is "".
				selectedCropYearId = ""
				cropYearsAdapter.setDefaultCropYear("")
				cropYearsAdapter.notifyDataSetChanged()
			}
			clearSelectionText.visibility = View.VISIBLE
		} else {
			clearSelectionText.visibility = View.GONE
		}


		// Load the rows and mark the selection before sorting, then refresh once at the end. The
		// list is read-only but selectable.
		cropYearsAdapter.setCropYears(GeneralHelper.grainSettings.cropYears)
		cropYearsAdapter.setDefaultCropYear(selectedCropYearId)
		cropYearsAdapter.setCanEdit(false)
		cropYearsAdapter.setCanSelect(true)
		cropYearsAdapter.sortCropYears()
		cropYearsAdapter.notifyDataSetChanged()
	}

	companion object {

		private const val ARG_SELECTED_CROP_YEAR_ID = "selected_crop_year_id"
		private const val ARG_CROP_YEAR_CLEARABLE = "crop_year_clearable_flag"

		/**
		 * The id and the clearable flag travel in the arguments. The listener goes only through
		 * the constructor.
		 */
		fun newInstance(selectedCropYearId: String, cropYearClearable: Boolean, listener: OnCropYearChangedListener?): SelectCropYearDialogFragment {
			val fragment = SelectCropYearDialogFragment(listener)
			val args = Bundle()
			args.putString(ARG_SELECTED_CROP_YEAR_ID, selectedCropYearId)
			args.putBoolean(ARG_CROP_YEAR_CLEARABLE, cropYearClearable)
			fragment.arguments = args
			return fragment
		}
	}
}
