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
import com.milenia.farmsimple.settings.GrainSettingsFragment
import com.milenia.farmsimple.settings.GrowerRegistrationsRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * Hosts a list of grower registrations and reports the chosen id to the listener when OK is
 * tapped. It reuses the grower registration layout and has no clear option.
 */
class SelectGrowerRegistrationDialogFragment(private var listener: OnGrowerRegistrationChangedListener? = null) : BaseDialogFragment() {

	interface OnGrowerRegistrationChangedListener {
		fun onGrowerRegistrationChanged(growerRegistrationId: String)
	}

	private var _binding: FragmentGrowerRegistrationBinding? = null
	private val binding get() = _binding!!
	private var registrationsRecyclerView: RecyclerView? = null
	/**
	 * An empty string means no registration is selected, and OK will report "".
	 */
	private var selectedGrowerRegId: String = ""

	private val registrationsAdapter =
		GrowerRegistrationsRecyclerViewAdapter(object : GrainSettingsFragment.OnRegistrationListInteractionListener {
			override fun onListInteractionListener(id: String) {
				// Selecting a row only records the id. The listener hears of it on OK, and Cancel
				// drops it.
				selectedGrowerRegId = id
			}
		})

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
			// A missing argument falls back to "".
			selectedGrowerRegId = requireArguments().getString(ARG_SELECTED_GROWER_REGISTRATION_ID) ?: ""
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		_binding = FragmentGrowerRegistrationBinding.inflate(layoutInflater)

		with (binding.settingsGrowerRegistrationsList) {
			registrationsRecyclerView = this
			layoutManager = LinearLayoutManager(activity)
			registrationsRecyclerView!!.adapter = registrationsAdapter
		}

		// Empty the adapter first so setupViewDetails rebuilds it from the current settings.
		registrationsAdapter.clearRegistrations()

		// Build dialog
		val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context)

		builder.setTitle("Grower Registration")
			.setView(binding.root)

		// Crate a view for us to extract textviews and such
		val view: View = binding.root

		// Now that we have the view set up and all listeners etc. lets fill in the data
		setupViewDetails(view)

		// Add action buttons
		builder.setPositiveButton("OK") { _, _ ->
			listener?.onGrowerRegistrationChanged(selectedGrowerRegId)
		}
			.setNegativeButton("Cancel") { dialog, _ ->
				dialog.dismiss()
			}

		// Create the AlertDialog object and return it
		return builder.create()
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The binding is released on dismiss, so the binding getter throws after this point.
		_binding = null
	}

	private fun setupViewDetails(view: View) {
		// Extract textviews and set values
		val defaultGrowerRegistrationText: TextView = view.findViewById(R.id.default_grower_registration_name_text_view)

		// Text explaining what the grower registration is used for
		val textExplanation = "Set Grower Registration to appear on grain ticket"

		// Get the setting default grower registration ID
		if (GeneralHelper.grainSettings.defaultRegistration.isNotEmpty()) {
			// The header always shows the settings default registration, not the one passed in. A
			// default id absent from the list shows the not-specified text.
			val registration = GeneralHelper.grainSettings.growerRegistrations.find {
				it.id == GeneralHelper.grainSettings.defaultRegistration
			}

			if (registration != null) {
				// Get the registration name from the list of registrations
				defaultGrowerRegistrationText.text = "${registration.regoName} (${registration.regoNumber})"
			} else {
				// Default registration not found in the list
				defaultGrowerRegistrationText.text = getString(R.string.not_specified)
			}

		} else {
			// No default registration set
			defaultGrowerRegistrationText.text = getString(R.string.not_specified)
		}

		// Get the tips image view and set up a click listener
		val growerRegInfoImage: ImageView = view.findViewById(R.id.default_grower_reg_info_image)
		growerRegInfoImage.setOnClickListener {
			GeneralHelper.displayAlert(requireContext(), "Grower Registrations", textExplanation)
		}


		// Load the rows and mark the selection before sorting, then refresh once.
		registrationsAdapter.setRegistrations(GeneralHelper.grainSettings.growerRegistrations)
		registrationsAdapter.setDefaultRegistration(selectedGrowerRegId)
		registrationsAdapter.setCanEdit(false)
		registrationsAdapter.setCanSelect(true)
		registrationsAdapter.sortRegistrations()
		registrationsAdapter.notifyDataSetChanged()
	}

	companion object {

		private const val ARG_SELECTED_GROWER_REGISTRATION_ID = "selected_grower_registration_id"

		/**
		 * The id is stored in the arguments. The listener is passed only through the constructor.
		 */
		fun newInstance(selectedGrowerRegistrationId: String, listener: OnGrowerRegistrationChangedListener?): SelectGrowerRegistrationDialogFragment {
			val fragment = SelectGrowerRegistrationDialogFragment(listener)
			val args = Bundle()
			args.putString(ARG_SELECTED_GROWER_REGISTRATION_ID, selectedGrowerRegistrationId)
			fragment.arguments = args
			return fragment
		}
	}
}
