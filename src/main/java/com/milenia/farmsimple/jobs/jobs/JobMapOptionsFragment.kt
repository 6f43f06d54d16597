/*
 * Shows a dialog of five switches for job-map display options and reports the chosen values to a
 * listener only when DONE is pressed. The values start from the constructor arguments and are
 * copied into private fields, and each switch writes its own field when clicked. onCreateDialog
 * builds the dialog, then onStart finds the switches and wires them up. While editing mode is on,
 * the user-location option is kept on.
 */
package com.milenia.farmsimple.jobs.jobs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.widget.SwitchCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment

class JobMapOptionsFragment(private val mListener: OnMapOptionsChangeListener? = null, inShowPaddocks: Boolean = false, inShowLabels: Boolean = false, inShowUserLocation: Boolean = false, inShowCompleted: Boolean = false, inEditingMap: Boolean = false): BaseDialogFragment() {
    /**
     * These are working copies of the options. They change as switches are clicked, and DONE sends
     * them, so CANCEL leaves the listener's values untouched.
     */
    private var showMapLabels: Boolean = inShowLabels
    private var showPaddocks: Boolean = inShowPaddocks
    private var showUserLocation: Boolean = inShowUserLocation
    private var showCompleted: Boolean = inShowCompleted
    private var editingMap: Boolean = inEditingMap

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = requireActivity().layoutInflater.inflate(R.layout.fragment_job_map_options, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(v)
        // The listener is optional; with none set, DONE only closes the dialog.
        builder.setPositiveButton("DONE") { _, _ ->
            mListener?.onMapOptionsChange(showPaddocks, showMapLabels, showUserLocation, showCompleted, editingMap)
        }
        .setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

       return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // The switches are looked up through the created dialog, and dialog!! throws if no dialog
        // exists at this point.
        dialog!!.let {
            val alertDialog = it.findViewById<SwitchCompat>(R.id.map_options_show_paddocks) as SwitchCompat
            alertDialog.isChecked = showPaddocks
            alertDialog.setOnClickListener { showPaddocks = alertDialog.isChecked }

            val showMapLabelsSwitch = it.findViewById<SwitchCompat>(R.id.map_options_show_labels) as SwitchCompat
            showMapLabelsSwitch.isChecked = showMapLabels
            showMapLabelsSwitch.setOnClickListener { showMapLabels = showMapLabelsSwitch.isChecked }

            val showUserLocationSwitch = it.findViewById<SwitchCompat>(R.id.map_options_show_location) as SwitchCompat
            // While editing, user location is forced on and its switch is locked, so the field and
            // the switch agree before its checked state is set below. Example: inEditingMap true
            // and inShowUserLocation false give a checked, disabled switch and showUserLocation
            // true.
            if (editingMap) {
                showUserLocation = true
                showUserLocationSwitch.isEnabled = false
            } else {
                showUserLocationSwitch.isEnabled = true
            }

            showUserLocationSwitch.isChecked = showUserLocation
            showUserLocationSwitch.setOnClickListener { showUserLocation = showUserLocationSwitch.isChecked }

            val showCompletedSwitch = it.findViewById<SwitchCompat>(R.id.map_options_show_completed) as SwitchCompat
            showCompletedSwitch.isChecked = showCompleted
            showCompletedSwitch.setOnClickListener { showCompleted = showCompletedSwitch.isChecked }

            val editingMapSwitch = it.findViewById<SwitchCompat>(R.id.map_options_editing) as SwitchCompat
            editingMapSwitch.isChecked = editingMap
            // Setting isChecked from code does not fire the location switch's click listener, so
            // showUserLocation is also assigned directly. Turning editing off only re-enables the
            // switch, and location stays on until the user clears it.
            editingMapSwitch.setOnClickListener {
                editingMap = editingMapSwitch.isChecked
                if (editingMap) {
                    showUserLocationSwitch.isEnabled = false
                    showUserLocationSwitch.isChecked = true
                    showUserLocation = true
                } else {
                    showUserLocationSwitch.isEnabled = true
                }
            }
        }
    }

    /**
     * Receives all five values in one call, in the order paddocks, labels, user location,
     * completed, editing.
     */
    interface OnMapOptionsChangeListener {
        fun onMapOptionsChange(outShowPaddocks: Boolean, outMapLabels: Boolean, outUserLocation: Boolean, outShowCompleted: Boolean, outEditingMap: Boolean)
    }
}
