/*
 * Applies a water storage picked in the dialog to the source or destination side of the water
 * transfer ticket, chosen by fromStorage. It passes the storage's id, name and units to the
 * ticket. It then labels the matching text view with the farm name and storage name, when the
 * fragment's lists can resolve them.
 */
package com.milenia.farmsimple.inventory.water

import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.paddockActivities.irrigation.SelectWaterStorageDialogFragment

class WaterStorageSelectedListener(private val fromStorage: Boolean, private val fragment: TransferWaterTicketFragment): SelectWaterStorageDialogFragment.OnFragmentInteractionListener {
    override fun onWaterStorageSelected(waterStorage: WaterStorage) {
        var textView: TextView
        if (fromStorage) {
            fragment.ticket!!.update(hashMapOf("fromStorageId" to waterStorage.id, "fromStorageName" to waterStorage.name, "fromUnits" to waterStorage.units))
            textView = fragment.binding.fromWaterStorageTextView
        } else {
            fragment.ticket!!.update(hashMapOf("storageId" to waterStorage.id, "storageName" to waterStorage.name, "units" to waterStorage.units))
            textView = fragment.binding.toWaterStorageTextView
            // Only the destination side updates the units label.
            fragment.binding.waterUnitsTextView.text = waterStorage.units().string()
        }
        if (waterStorage.id.isNotEmpty()) {
            // The storage is looked up in the fragment's own list to get its farmId, which then
            // selects the farm.
            val storage = fragment.waterStorages.find { storage -> storage.id == waterStorage.id }
            var farmName = ""
            if (storage != null) {
                val farm = fragment.farms.find { farm -> farm.id == storage.farmId }
                farmName = farm?.name ?: ""
            }
            // With no matching storage or farm, or a farm with an empty name, the label is the
            // storage name alone. For example, farm North and storage Dam 1 give "North - Dam 1".
            if (farmName.isNotEmpty()) {
                textView.text = "$farmName - ${waterStorage.name}"
            } else {
                textView.text = waterStorage.name
            }
        } else {
            // An empty id still reaches the ticket above; only the label falls back to the select
            // prompt.
            textView.text = fragment.getString(R.string.select)
        }
    }
}
