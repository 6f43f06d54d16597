/*
 * Shows an alert dialog for choosing one paddock of a shift and entering the area covered on it,
 * then hands the result to a listener. Callers set an existing ShiftPaddock and the job's paddock
 * list before the dialog is created. With no paddock set, a blank ShiftPaddock with the default
 * units is made, and every later edit writes into that one object. Tapping the name opens
 * SelectShiftPaddockFragment, whose choice is copied into the object, and the area field writes
 * into it when an edit is committed. DONE is wired in the show listener so the dialog stays open
 * while the paddock or the area is invalid.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.ShiftPaddock
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * When mListener is null, a valid DONE still closes the dialog but reports nothing.
 */
class ShiftLogPaddockDialogFragment(private val mListener: OnFragmentInteractionListener? = null): BaseDialogFragment() {
    /**
     * Edited in place by the selection callback and the area listener; it is non-null from
     * setupPaddockDetails onwards.
     */
    private var shiftPaddock: ShiftPaddock? = null
    private var dialogView: View? = null
    /**
     * Only passed through to SelectShiftPaddockFragment as its choice list.
     */
    private var paddocksInJob: ArrayList<ShiftPaddock>? = null
    private var alertDialog: AlertDialog? = null

    /**
     * Must be called before onCreateDialog, because the title and field contents are read only
     * when the dialog is built.
     */
    fun setShiftPaddock(shiftPaddock: ShiftPaddock) {
        this.shiftPaddock = shiftPaddock
    }

    fun setPaddockList(list: ArrayList<ShiftPaddock>) {
        this.paddocksInJob = list
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_shift_paddock, null)
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)

        // The title is shown only when editing a paddock that was passed in.
        if (shiftPaddock != null) {
            dialogBuilder.setTitle("Shift ${GeneralHelper.getGeneral().paddockNomenclature().string()}")
        }

        dialogBuilder.setView(dialogView)

        setupPaddockDetails(dialogView!!)

        dialogBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // A null listener here, replaced in the show listener, stops the button from dismissing
        // the dialog on every click.
        dialogBuilder.setPositiveButton("DONE", null)

        alertDialog = dialogBuilder.create()

        // getButton returns the button only after the dialog exists, so the click handler is
        // attached when it is shown.
        alertDialog?.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (shiftPaddock!!.id.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "${GeneralHelper.getGeneral().paddockNomenclature().string()} Not Specified")
                } else {
                    doneClicked(dialogView)
                    // A negative area, such as the unentered -1.0, means doneClicked showed an
                    // error and submitted nothing, so the dialog stays open.
                    if (shiftPaddock!!.areaCovered >= 0) {
                        alertDialog!!.dismiss()
                    }
                }
            }
        }

        return alertDialog!!
    }

    private fun setupPaddockDetails(view: View) {
        val namePaddock: TextView = view.findViewById(R.id.paddock_name_text_view)
        val areaPaddock: EditText = view.findViewById(R.id.paddock_coverage_edit_text)
        val area:TextView = view.findViewById(R.id.paddock_units_text_view)

        if (shiftPaddock != null) {
            namePaddock.text = shiftPaddock!!.name
            // -1.0 marks an area that has not been entered yet
            areaPaddock.setText(
                if (shiftPaddock!!.areaCovered == -1.0) {
                    ""
                } else {
                    GeneralHelper.doubleToString(shiftPaddock!!.areaCovered)
                }
            )
            area.text = shiftPaddock!!.areaUnits.short()
        } else {
            namePaddock.text = getString(R.string.select)
            areaPaddock.setText("")
            area.text = GeneralHelper.getGeneral().paddockUnits().short()
            // A blank object is created here so the selection and area listeners always have
            // something to write into.
            shiftPaddock = ShiftPaddock()
            shiftPaddock!!.areaUnits = GeneralHelper.getGeneral().paddockUnits()
        }

        namePaddock.setOnClickListener {
            paddockClicked()
        }

        // The start value is captured once. Later edits are compared against the latest value
        // entered, starting from it.
        setupEditTextListeners(areaPaddock, shiftPaddock!!.areaCovered, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                shiftPaddock!!.areaCovered = value
            }
        })
    }

    private fun paddockClicked() {
        // Fields are copied into the existing object rather than replacing it, so an area already
        // entered is kept. id is set to paddockId, which is the key the list adapter matches on.
        val myFragment = SelectShiftPaddockFragment(object : SelectShiftPaddockFragment.OnFragmentInteractionListener {
            override fun onShiftPaddockSelected(pad: ShiftPaddock) {
                shiftPaddock!!.id = pad.paddockId
                shiftPaddock!!.paddockId = pad.paddockId
                shiftPaddock!!.name = pad.name
                shiftPaddock!!.farmId = pad.farmId
                shiftPaddock!!.farmName = pad.farmName
                dialogView?.findViewById<TextView>(R.id.paddock_name_text_view)?.text = pad.name
            }
        })

        // Preselects the current paddock when one has been chosen.
        shiftPaddock?.let {
            if (it.paddockId.isNotEmpty()) {
                myFragment.selectedPaddockId = shiftPaddock!!.paddockId
            }
        }

        this.paddocksInJob?.let {
            myFragment.setPaddockList(this.paddocksInJob!!)
        }

        myFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * savedValue lives in this call and both listeners share it, so a value committed with Done is
     * not reported again on losing focus. Example: starting from -1.0, typing 12.5 then Done
     * reports 12.5, and a later blur reports nothing. Empty or unparsable text is ignored and the
     * previous value stays.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if ((view as EditText).text.isNotEmpty()) {
                    val newValue = view.text.toString().toDoubleOrNull()

                    if (newValue != null && newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }

            // Returning false leaves the keyboard's default Done handling in place.
            false
        }

        editText.setOnFocusChangeListener(
            fun(view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    if ((view as EditText).text.isNotEmpty()) {
                        val newValue = view.text.toString().toDoubleOrNull()

                        if (newValue != null && newValue != savedValue) {
                            savedValue = newValue
                            listener?.onValueChangeListener(newValue)
                        }
                    }
                }
            }
        )
    }

    private fun doneClicked(view: View?) {
        val editTextCoverage: EditText = view!!.findViewById(R.id.paddock_coverage_edit_text)

        // Clearing focus fires the focus listener, which commits a typed but unconfirmed area
        // before it is validated below.
        if (editTextCoverage.hasFocus()) {
            editTextCoverage.clearFocus()
        }

        if (shiftPaddock!!.id.isEmpty()) {
            GeneralHelper.displayErrorAlert(context, "${GeneralHelper.getGeneral().paddockNomenclature().string()} not specified")
        } else if (shiftPaddock!!.areaCovered < 0) {
            GeneralHelper.displayErrorAlert(context, "Area covered invalid")

        } else {
            mListener?.onShiftLogPaddockSubmitted(shiftPaddock!!)
        }
    }

    /**
     * Callback through which setupEditTextListeners passes each newly committed area.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Receives the edited ShiftPaddock once both the paddock and the area are valid.
     */
    interface OnFragmentInteractionListener {
        fun onShiftLogPaddockSubmitted(pad: ShiftPaddock)
    }

}
