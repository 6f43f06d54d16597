/*
 * Shows every cultivar in a check-box list inside an AlertDialog and reports the ticked IDs to
 * OnCultivarsChangedListener when OK is pressed. Ticks change a working copy of the IDs passed in,
 * so the caller's list is untouched until OK. onCreateDialog builds the adapter, onStart fills it,
 * and onResume rewires the OK button, so onCreateDialog must run before the other two use the
 * shared adapter.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Cultivar

class SelectMultiCultivarsDialogFragment (private val currentCultivarIds: ArrayList<String> = arrayListOf(), private val mListener: OnCultivarsChangedListener? = null) : BaseDialogFragment () {

	interface OnCultivarsChangedListener {
		fun onCultivarsChanged(cultivarIds: ArrayList<String>)
	}

	private var selectedCultivarIds = arrayListOf<String>()
	private var adapter: ArrayAdapter<Cultivar>? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

		// Build dialog
		val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context)

		builder.setTitle("Select Cultivars")

		// Cloned so that ticking boxes and then cancelling leaves currentCultivarIds as it was.
		selectedCultivarIds = currentCultivarIds.clone() as ArrayList<String>

		adapter = object : ArrayAdapter<Cultivar>(context!!, android.R.layout.simple_list_item_1) {

			override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
				var view: View? = convertView
				if (view == null) {
					view = layoutInflater.inflate(R.layout.item_cultivar, parent, false)
				}

				val description: TextView = view!!.findViewById(R.id.cultivar_description_text_view)
				val cultivar = getItem(position)!!

				description.text = cultivar.name

				val cultivarSelectedCheck: CheckBox = view.findViewById(R.id.cultivar_check_box)
				// The tick is set again from selectedCultivarIds on every bind, because a recycled
				// convertView still shows the previous row's state.
				cultivarSelectedCheck.isChecked = selectedCultivarIds.contains(cultivar.id)

				// Handle the check box for selecting cultivars
				val cultivarCheck: CheckBox = view.findViewById(R.id.cultivar_check_box)
				cultivarCheck.setOnClickListener {
					if ((it as CheckBox).isChecked) {
						// The contains check keeps each ID in the list at most once.
						if (!selectedCultivarIds.contains(cultivar.id)) {
							selectedCultivarIds.add(cultivar.id)
						}
					} else {
						selectedCultivarIds.remove(cultivar.id)
					}
					adapter!!.notifyDataSetChanged()
				}

				val cultivarIcon: ImageView = view.findViewById(R.id.cultivar_image_view)
				ImageViewCompat.setImageTintList(
					cultivarIcon,
					ColorStateList.valueOf(
						ContextCompat.getColor(
							cultivarIcon.context,
							R.color.cultivar_colour
						)
					)
				)
				cultivarIcon.setImageResource(R.drawable.ic_cultivars)
				return view
			}
		}

		// Row clicks do nothing, so selection changes only through the check boxes. OK gets a null
		// handler here because onResume replaces it.
		builder.setAdapter(adapter) { _, _ -> }
			.setPositiveButton("OK", null)
			.setNegativeButton("Cancel") { dialog, _ ->
				dialog.dismiss()
			}

		// Create the AlertDialog object and return it
		return builder.create()
	}

	override fun onStart() {
		super.onStart()
		// Cleared before addAll so restarting the dialog does not list each cultivar twice.
		adapter!!.clear()
		adapter!!.addAll(Cultivar.getCultivars(false, false))
		adapter!!.notifyDataSetChanged()
	}

	override fun onResume() {
		super.onResume()

		// Override OK button behaviour
		val dialog = dialog as AlertDialog?
		val positiveButton = dialog!!.getButton(Dialog.BUTTON_POSITIVE)
		// This replaces the button's own click listener, which skips AlertDialog's automatic
		// dismiss, so dismiss is called by hand. The listener receives the working list itself,
		// not a copy.
		positiveButton.setOnClickListener {

			mListener?.onCultivarsChanged(selectedCultivarIds)

			// Close the dialog
			dismiss()
		}
	}
}
