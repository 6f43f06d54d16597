package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.utils.GeneralHelper

import kotlin.math.floor

/**
 * [RecyclerView.Adapter] that can display a [Silo].
 */
class SilosRecyclerViewAdapter (

    private val mListener: FarmActivity.OnSiloListInteractionListener?

) : RecyclerView.Adapter<SilosRecyclerViewAdapter.ViewHolder>() {

    // Private arraylist of silos
    private val silos = ArrayList<Silo>()


    // Function to get the number of silos in the adapter
    fun silosCount () : Int {

        // Always equal to getItemCount().
        return silos.size
    }


    // Function to add a silo to the adapter
    fun addSilo (silo : Silo) {

        // Add the silo
        silos.add(silo)

        // Ensure list is in the correct order
        silos.sort()
    }


    // Function to update a silo in the adapter
    fun updateSilo (silo: Silo) {

        // Search for the silo in the adapter
        var siloIndex = -1
        // Matches by id rather than by object, so an edited copy of a silo replaces the stored
        // one. The list is re-sorted because the new values may change its position.
        for (i in silos.indices) {

            // Check if the silo IDs match
            if (silos[i].id == silo.id) {

                // Store the index
                siloIndex = i
                // Stops at the first match, so if two silos shared an id only the earlier one
                // would be replaced or removed.
                break
            }
        }

        // Ensure a valid index was found
        if (siloIndex > -1) {

            // Update the silo
            silos[siloIndex] = silo

            // Ensure list is in the correct order
            silos.sort()
        }
    }


    // Function to remove a silo from the adapter
    fun removeSilo (silo: Silo) {

        // Search for the silo in the adapter
        var siloIndex = -1
        // A silo whose id is not present leaves the list unchanged. No re-sort is needed because
        // removing an element keeps the others in order.
        for (i in silos.indices) {

            // Check if the silo IDs match
            if (silos[i].id == silo.id) {

                // Store the index
                siloIndex = i
                break
            }
        }

        // Ensure a valid index was found
        if (siloIndex > -1) {

            // Remove the silo
            silos.removeAt(siloIndex)
        }
    }


    // Function to get a silo at a specific position
    fun getSilo (position : Int) : Silo? {

        // Ensure the position is valid
        if (position < silos.size) {

            // Return the silo object at the position
            return silos[position]

        } else {

            // Return null
            return null
        }
    }


    // Function to clear all silos from the adapter
    fun clearSilos () {

        // Clear the silo list
        silos.clear()
    }


    // Function to inflate the view holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Create the view from the icon two-line item layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline, parent, false)

        // Return the created view holder
        return ViewHolder(view)
    }


    // Function to bind items to the view holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Get the item at the specified position
        val silo = silos[position]

        // Update the icon colours
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context,
            silo.capacityIconColour(0.0))))
        // The tint list stays on the ImageView when the drawable changes, so setting it first
        // still colours this icon.
        holder.icon.setImageResource(R.drawable.ic_silos)

        // Update the name and text colours and values
        holder.name.text = silo.displayName()
        // The colour methods return resource ids, so they are resolved against the view's context
        // here.
        holder.name.setTextColor(ContextCompat.getColor(holder.name.context,
            silo.capacityTextColour(0.0)))

        // Get the cultivar
        val cultivar = GeneralHelper.getSiloCultivar(silo, GeneralHelper.cultivars)

        // Create the cultivar name string
        val cultivarName = if (cultivar != null) {

            // Check a name is included in the cultivar
            if (cultivar.name.isNotEmpty()) {

                // Set the cultivar name
                cultivar.name

            } else {

                // Set a default 'empty' name
                "Empty"
            }

        } else if (silo.getContentsStr().isNotEmpty()) {

            // Set the cultivar name to the contents string
            silo.getContentsStr()

        } else {

            // Set a default 'empty' name
            "Empty"
        }

        // Convert the capacity to the correct units
        val capacity = silo.convertCapacity(GeneralHelper.general.siloUnits())

        // Create the capacity value string
        val capacityValue = if (capacity == floor(capacity)) {

            // Create the capacity string without decimal
            var str = String.format("%.0f ", capacity)
            // Whole values drop the decimal: 12.0 becomes "12 " followed by the unit string.
            str += GeneralHelper.general.siloUnits().string()

            // Return the string
            str

        } else {

            // Create the capacity string with 1 decimal place
            var str = String.format("%.1f ", capacity)
            // Formats to one decimal place with rounding and the default locale, so 12.34 shows as
            // "12.3 " and 12.96 as "13.0 ", and the separator may be a comma.
            str += GeneralHelper.general.siloUnits().string()

            // Return the string
            str
        }

        // Create the details string
        holder.details.text = cultivarName + ", " + capacityValue

        // Add on click listener
        holder.mView.setOnClickListener {

            // Notify the listener of the selected silo
            mListener!!.onListInteractionListener(silo)

        }

    }


    // Function to get the number of items in the list
    override fun getItemCount(): Int {

        // Return the count of the items
        return silos.size
    }


    // View holder class
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        // Define all views
        val icon : ImageView = mView.findViewById(R.id.item_icon)
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        val name : TextView = mView.findViewById(R.id.item_name_text_view)
        val details : TextView = mView.findViewById(R.id.item_details_text_view)

    }
}
