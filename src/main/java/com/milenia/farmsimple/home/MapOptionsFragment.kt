/*
 * Dialog that lets the user toggle map labels, user location and archived items, and pick one map
 * filter. The constructor values seed private fields. onCreateDialog builds the AlertDialog shell
 * with DONE and CANCEL buttons, and onStart then binds the three switches and the filter list to
 * those fields. Switch clicks and adapter selections only update the fields. The listener hears
 * the values only when DONE is pressed, so CANCEL discards every edit.
 */
package com.milenia.farmsimple.home

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment

class MapOptionsFragment(listener: OnMapOptionsChangeListener?, inShowLabels: Boolean, inShowUserLocation: Boolean, inShowArchived: Boolean, currentFilter: MapFilterSelection) : BaseDialogFragment() {
    interface OnMapOptionsChangeListener { fun onMapOptionsChange(outMapLabels: Boolean, outUserLocation: Boolean, outShowArchived: Boolean, selectedFilter: MapFilterSelection) }
    interface OnMapOptionInteractionListener { fun onMapOptionInteractionListener(selection: MapFilterSelection) }

    private val mListener = listener
    private var showMapLabels = inShowLabels
    private var showUserLocation = inShowUserLocation
    private var showArchived = inShowArchived

    private var selectedFilter = currentFilter
    /**
     * The adapter's callback writes the picked filter back into selectedFilter, so DONE reports
     * the latest choice.
     */
    private val viewAdapter = MapFilterRecyclerViewAdapter(object: OnMapOptionInteractionListener {
        override fun onMapOptionInteractionListener(selection: MapFilterSelection) {
            selectedFilter = selection
        }
    })
    private var recyclerView: RecyclerView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_map_options, null)
        builder.setView(view)

        builder.setPositiveButton("DONE") { _, _ ->
            mListener?.onMapOptionsChange(showMapLabels, showUserLocation, showArchived, selectedFilter)
        }
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // The switches are found on the shown dialog. Each one reads isChecked inside its click
        // listener, so its field takes the state the switch has just toggled to.
        with (getDialog()!!.findViewById<SwitchCompat>(R.id.map_options_show_labels) as SwitchCompat) {
            isChecked = showMapLabels

            setOnClickListener {
                showMapLabels = isChecked
            }

        }

        with (getDialog()!!.findViewById<SwitchCompat>(R.id.map_options_show_location) as SwitchCompat) {
            isChecked = showUserLocation

            setOnClickListener {
                showUserLocation = isChecked
            }

        }

        with (getDialog()!!.findViewById<SwitchCompat>(R.id.map_options_show_archived) as SwitchCompat) {
            isChecked = showArchived

            setOnClickListener {
                showArchived = isChecked
            }

        }

        // The adapter gets the current filter before it is attached, so its first bind already
        // marks that filter.
        viewAdapter.setCurrentFilter(selectedFilter)

        recyclerView = getDialog()!!.findViewById(R.id.map_options_list)

        // If the list view is not found, the filter simply cannot be changed, while the switches
        // still work.
        if (recyclerView != null) {
            recyclerView!!.layoutManager = LinearLayoutManager(context)
            recyclerView!!.adapter = viewAdapter
        }
    }
}
