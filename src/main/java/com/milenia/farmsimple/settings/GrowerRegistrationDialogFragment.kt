/*
 * A dialog that shows, adds or edits a grower registration with a name, a number and a default
 * flag. newInstance packs the read-only flag, registration and default id into arguments, and
 * onCreate unpacks them into a copy of the registration, or a new one when none was passed. Unless
 * read-only, focus and IME listeners write field edits into that copy. DONE clears focus so the
 * last edit lands, requires a non-empty name and number, then passes the copy and the switch state
 * to the listener.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A simple [BaseDialogFragment] subclass.
 * Use the [GrowerRegistrationDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class GrowerRegistrationDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {
    /**
     * A copy, so field edits change only this dialog's object until DONE passes it on.
     */
    private var registration: GrowerRegistration? = null
    private var alertDialog: AlertDialog? = null
    private var readOnly: Boolean = false
    /**
     * True when no registration was passed; it only picks the title.
     */
    private var addRegistration: Boolean = false
    private var defaultRegistrationId: String = ""

    private lateinit var dialogView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val parcelable = it.getParcelable<GrowerRegistration>(ARG_GROWER_REGISTRATION)
            addRegistration = parcelable == null
            registration = parcelable?.copy() ?: GrowerRegistration()
            // getBoolean gives false when the key is absent, so the dialog is editable by default.
            readOnly = it.getBoolean(ARG_READ_ONLY)
            defaultRegistrationId = it.getString(ARG_DEFAULT_REGISTRATION_ID) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflate the dialog layout
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_grower_registration_detail, null)

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        if (!addRegistration) {
            builder.setTitle("Grower Registration")
        } else {
            builder.setTitle("Add Grower Registration")
        }
        builder.setView(dialogView)

        // Runs before create, so the fields are filled and wired before the dialog is shown.
        setupRegistrationDetails(dialogView)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        builder.setPositiveButton("DONE", null)
        // Create the AlertDialog object and return it
        alertDialog = builder.create()
        alertDialog?.setOnShowListener {
            val button = (alertDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                registration?.let { mSelected ->
                    val focusedChild = this.dialog!!.currentFocus
                    focusedChild?.clearFocus()
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(dialogView.windowToken, 0)
                    // Example: an empty name shows "Name was not Specified" and the dialog stays
                    // open; both fields filled reports the registration and closes it.
                    when {
                        mSelected.regoName.isEmpty() -> {
                            GeneralHelper.displayErrorAlert(context, "Name was not Specified")
                        }
                        mSelected.regoNumber.isEmpty() -> {
                            GeneralHelper.displayErrorAlert(context, "Number was not Specified")
                        }
                        else -> {
                            doneClicked(dialogView)
                            (alertDialog as AlertDialog).dismiss()
                        }
                    }
                } ?: (alertDialog as AlertDialog).dismiss()
            }
        }
        return alertDialog!!
    }

    private fun setupRegistrationDetails(view: View) {
        val nameEditText = view.findViewById<EditText>(R.id.name_edit_text)
        val codeEditText = view.findViewById<EditText>(R.id.code_edit_text)
        val defaultSwitch = view.findViewById<SwitchCompat>(R.id.default_switch)

        registration?.let {
            nameEditText.setText(it.regoName)
            codeEditText.setText(it.regoNumber)
            // The switch starts unchecked unless this registration's id equals the default id
            // passed in.
            if (it.id == defaultRegistrationId) {
                defaultSwitch.isChecked = true
            }
        }

        // In read-only mode no listeners are set, so typed text never reaches registration and
        // DONE reports the values as they were loaded.
        if (!readOnly) {
            setupEditTextListeners(nameEditText, registration!!.regoName, object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    registration!!.regoName = value
                }
            })

            setupEditTextListeners(codeEditText, registration!!.regoNumber, object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    registration!!.regoNumber = value
                }
            })
        }

    }

    /**
     * Reports values that differ from the value last reported, starting from the value present at
     * setup. IME Done skips empty text; losing focus reports it.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view as EditText
                if (view.text.isNotEmpty()) {
                    val value = editText.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
            false
        }

        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // A cleared field is reported too, so DONE refuses it instead of keeping the old
                // value.
                val value = editText.text.toString()
                if (value != savedValue) {
                    savedValue = value
                    listener?.onValueChangeListener(value)
                }
            }
        }
    }

    /**
     * With no listener nothing is reported, though the dialog still closes.
     */
    private fun doneClicked(view: View) {
        if (mListener != null) {
            // The default flag is read from the switch at this moment and is not stored in
            // registration.
            mListener.onGrowerRegistrationSelected(registration!!,
                    view.findViewById<SwitchCompat>(R.id.default_switch).isChecked)
        }
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    interface OnFragmentInteractionListener {
        fun onGrowerRegistrationSelected(registration: GrowerRegistration, isDefault: Boolean)
    }

    companion object {
        const val ARG_GROWER_REGISTRATION = "grower_registration"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_DEFAULT_REGISTRATION_ID = "default_registration_id"

        /**
         * Only the read-only flag, the registration and the default id go into arguments; the
         * listener is held through the constructor.
         */
        fun newInstance(mListener: OnFragmentInteractionListener?,
                        readOnly: Boolean,
                        registration: GrowerRegistration?,
                        defaultRegistrationId: String) =
                GrowerRegistrationDialogFragment(mListener).apply {
                    arguments = Bundle().apply {
                        putBoolean(ARG_READ_ONLY, readOnly)
                        // A null registration is stored as null, which onCreate treats as adding a
                        // new one.
                        putParcelable(ARG_GROWER_REGISTRATION, registration)
                        putString(ARG_DEFAULT_REGISTRATION_ID, defaultRegistrationId)
                    }
                }
    }
}
