package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A simple [BaseDialogFragment] subclass.
 * Use the [CalcDeltaTFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CalcDeltaTFragment(mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {
    private val mListener: OnFragmentInteractionListener? = mListener

    /**
     * -1 means no pressure was passed in, so onCreateDialog leaves the text field as the layout
     * defines it.
     */
    private var atmosphericPressure: Int = -1

    private var alertDialog: AlertDialog? = null

    // Approximate atmospheric pressures (hPa) by altitude: 0m, 200m, 500m, 1000m, 1500m
    private var appxAtmosphericPressures: Array<Int> = arrayOf(
        1013,
        989,
        955,
        899,
        846,
    )

    companion object {
        // the fragment initialization parameters
        const val ARG_ATMOSPHERIC_PRESSURE = "atmospheric_pressure"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment CalcDeltaTFragment.
         */
        fun newInstance(mListener: OnFragmentInteractionListener?,
                        atmosphericPressure: Int): CalcDeltaTFragment {
            val fragment = CalcDeltaTFragment(mListener)
            val args = Bundle()
            args.putInt(ARG_ATMOSPHERIC_PRESSURE, atmosphericPressure)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // Arguments come from newInstance. Without them the field keeps -1.
            atmosphericPressure = getInt(ARG_ATMOSPHERIC_PRESSURE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_calc_delta_t, null)

        if (atmosphericPressure != -1) {
            view.findViewById<EditText>(R.id.atmospheric_pressure_edit_text).setText(atmosphericPressure.toString())
        }

        // The N/A choice leaves whatever pressure is already in the field.
        view.findViewById<RadioButton>(R.id.appx_altitude_na).setOnClickListener {
        }

        view.findViewById<RadioButton>(R.id.appx_altitude_0m).setOnClickListener {
            // Choosing 0m puts "1013" in the field. The other altitude buttons do the same with
            // their array entry.
            view.findViewById<EditText>(R.id.atmospheric_pressure_edit_text).setText(appxAtmosphericPressures[0].toString())
        }
        view.findViewById<RadioButton>(R.id.appx_altitude_200m).setOnClickListener {
            view.findViewById<EditText>(R.id.atmospheric_pressure_edit_text).setText(appxAtmosphericPressures[1].toString())
        }
        view.findViewById<RadioButton>(R.id.appx_altitude_500m).setOnClickListener {
            view.findViewById<EditText>(R.id.atmospheric_pressure_edit_text).setText(appxAtmosphericPressures[2].toString())
        }
        view.findViewById<RadioButton>(R.id.appx_altitude_1500m).setOnClickListener {
            view.findViewById<EditText>(R.id.atmospheric_pressure_edit_text).setText(appxAtmosphericPressures[4].toString())
        }

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle("Calculate Delta T")
        dialogBuilder.setView(view)
        dialogBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // A null handler here. The real click handler is attached once the dialog is shown,
        // because a builder-supplied handler always dismisses the dialog after it runs.
        dialogBuilder.setPositiveButton("OK", null)
        alertDialog = dialogBuilder.create()
        // Override the positive button so the dialog stays open when validation fails
        alertDialog!!.setOnShowListener {
            // getButton only returns the button after the dialog has been shown, so it cannot be
            // fetched right after create().
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener { onButtonOk(view) }
        }

        return alertDialog!!
    }

    private fun onButtonOk(view: View) {
        val atmosphericPressureTxt = view.findViewById<EditText>(R.id.atmospheric_pressure_edit_text).text.toString()
        // Empty input, or a lone ".", shows an error and returns, keeping the dialog open without
        // calling the listener.
        if (atmosphericPressureTxt.isEmpty() || atmosphericPressureTxt == ".") {
            GeneralHelper.displayErrorAlert(alertDialog!!.context, "The atmospheric pressure was not specified")
            return
        }
        // With a null listener the value is dropped, but the dialog still closes.
        mListener?.atmosphericPressureListener(atmosphericPressureTxt.toInt())
        alertDialog!!.dismiss()
    }

    /**
     * Receives the atmospheric pressure confirmed in this dialog.
     */
    interface OnFragmentInteractionListener {
        fun atmosphericPressureListener(atmosphericPressure: Int)
    }
}
