package com.milenia.farmsimple.assets.fertilisers

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Nutrient
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

/**
 * Dialog that adds or edits one Nutrient. With a fertiliser URL the result is written to Firebase;
 * without one it is handed to the host through OnFragmentInteractionListener.
 */
class NutrientDialogFragment : BaseDialogFragment() {

    // MARK: Properties

    private var mListener: OnFragmentInteractionListener? = null

    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    /**
     * Empty means the fertiliser has no Firebase location yet, so doneClicked passes the nutrient
     * to mListener instead of writing it.
     */
    private var fertiliserUrl: String = ""
    /**
     * Set to true only when the dialog opened without a nutrient (add mode).
     */
    private var addNutrient: Boolean = false
    private var nutrient: Nutrient? = null

    // MARK: Companion

    companion object {
        const val ARG_NUTRIENT = "nutrient"
        const val ARG_FERTILISER_URL = "fertiliser_url"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param nutrient An optional nutrient. If provided, the fragment is assumed to be in
         * "edit" mode. If null it is assumed to be in "add" mode.
         * @return A new instance of fragment NutrientDialogFragment.
         */
        fun newInstance(fertiliserUrl: String, nutrient: Nutrient?) =
            NutrientDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FERTILISER_URL, fertiliserUrl)
                    putParcelable(ARG_NUTRIENT, nutrient)
                }
            }
    }

    // MARK: Lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing URL falls back to "", which selects the listener path in doneClicked.
            fertiliserUrl = requireArguments().getString(ARG_FERTILISER_URL) ?: ""
            // Null here means add mode; onCreateDialog replaces it with a blank Nutrient.
            nutrient = requireArguments().getParcelable(ARG_NUTRIENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_nutrient, null /* root */)

        // Build the alert dialog with the nutrient view and some buttons
        val builder = AlertDialog.Builder(activity)
        // A blank Nutrient must exist before setupNutrientDetails runs, because that method
        // dereferences nutrient with !!.
        if (nutrient != null) {
            // Edit nutrient
            builder.setTitle("Edit Nutrient")
        } else {
            // Add nutrient
            builder.setTitle("Add Nutrient")
            // Create the nutrient object
            nutrient = Nutrient()
            addNutrient = true
        }
        builder.setView(dialogView)
        // Must run after nutrient is assigned above.
        setupNutrientDetails(dialogView!!)
        // NOTE: The positive button listener is set to null here, then overriden after the dialog is shown.
        // This is so that the dialog is not dismissed every time the button is clicked - the dialog
        // should remain visible if the fields are not completed, for example.
        builder.setNegativeButton("CANCEL",  { dialog, _ ->
            dialog.dismiss()
        })
        builder.setPositiveButton("OK",null)

        alertDialog = builder.create()

        // Set the onClick listener for the positive button once the dialog is shown
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val nameText = dialogView!!.findViewById<EditText>(R.id.name_edit_text).text.toString()
                val compositionText = dialogView!!.findViewById<EditText>(R.id.composition_edit_text).text.toString()

                // Validate inputted fields
                if (nameText.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The nutrient name was not specified")

                } else if (compositionText.isEmpty() || compositionText == ".") {
                    GeneralHelper.displayErrorAlert(context, "The composition was not specified")

                } else {
                    // Values are read straight from the fields, so text not yet committed by Done
                    // or focus loss is still saved.
                    doneClicked(nameText, compositionText)
                    alertDialog!!.dismiss()
                }

            }
        }

        // Once the setOnShowListener callback has been set, return the alertDialog object
        return alertDialog!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.apply {
            // Any host without the listener interface fails at attach time, not when OK is
            // pressed.
            mListener = context as? OnFragmentInteractionListener
                ?: throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to the screen width while its height follows the content.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // MARK: Setup

    private fun setupNutrientDetails(view: View) {

        // TODO: Move this repeated code to BaseDialogFragment?

        val nutrientNameEdit = view.findViewById<EditText>(R.id.name_edit_text)
        val nutrientCompositionEdit = view.findViewById<EditText>(R.id.composition_edit_text)

        // Populate nutrient name
        nutrientNameEdit.setText(nutrient!!.name)
        // currentValue is captured once here, so later edits are compared against the original
        // name, not the last saved one.
        setupEditTextListeners(nutrientNameEdit, nutrient!!.name, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                nutrient!!.name = value
            }
        })
        // Populate nutrient composition
        nutrientCompositionEdit.setText(GeneralHelper.doubleToString(nutrient!!.value))
        // Same as the name field, but the text is parsed as a Double before comparing.
        setupEditTextListeners(nutrientCompositionEdit, nutrient!!.value, object: OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                nutrient!!.value = value
            }
        })
    }

    // MARK: Callbacks

    private fun doneClicked(nameText: String, compositionText: String) {
        // Firebase field updates, e.g. name "N" and text "12.5" give {"name": "N", "value": 12.5}.
        val updates = hashMapOf<String, Any>(
            "name" to nameText,
            "value" to compositionText.toDouble())

        // Three paths: update an existing child, push a new child under "nutrients", or return the
        // result to the listener.
        if (fertiliserUrl.isNotEmpty()) {
            // Update a nutrient that exists in Firebase
            if (nutrient!!.id.isNotEmpty()) {
                // Update existing nutrient
                nutrient!!.update(
                    updates,
                    FirebaseDatabase.getInstance().getReferenceFromUrl(fertiliserUrl)
                        .child("nutrients/" + nutrient!!.id))
            } else {
                // Add new quantative nutrient to the fertiliser
                nutrient!!.update(
                    updates,
                    FirebaseDatabase.getInstance().getReferenceFromUrl(fertiliserUrl)
                        .child("nutrients").push())
            }
        } else {
            // Add nutrient but update the parent fragment manually. This is useful when not using
            // a generated firebase reference (i.e. for new fertiliser)
            if (mListener != null) {
                // Add a differently named firebase reference that is only used for array indexing
                // in the parent fragment
                val arrayNutrient = Nutrient(FirebaseDatabase.getInstance().reference.push().key!!, updates)
                // The push key is only used as a local id for the parent's list; nothing is
                // written to the database here.
                mListener!!.onFragmentInteraction(arrayNutrient)
            }
        }
    }

    // MARK: Interface

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(nutrient: Nutrient)
    }

    // MARK: Edit text listening

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Commits the text on keyboard Done or on focus loss. An empty field or unchanged text fires
     * no callback, so clearing the name keeps the old value.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        // Setup listeners to save the entered name when done editing
        editText.setOnEditorActionListener { view, id, _ ->
            // Editor action listener
            if (id == EditorInfo.IME_ACTION_DONE) {
                // Enter pressed/done button pressed on keyboard
                view as EditText
                if (view.text.isNotEmpty()) {
                    // Save string value
                    val value = view.text.toString()
                    if (value != currentValue && listener != null) {
                        listener.onValueChangeListener(value)
                    }
                }
            }
            // Returning false lets the default Done handling run, e.g. closing the keyboard.
            false
        }
        editText.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Focus change listener
                if (!hasFocus) {
                    view as EditText
                    if (view.text.isNotEmpty()) {
                        // Save string value
                        val value = view.text.toString()
                        if (value != currentValue && listener != null) {
                            listener.onValueChangeListener(value)
                        }
                    }
                }
            }
        })
    }

    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        // Setup listeners to save the entered name when done editing
        editText.setOnEditorActionListener { view, id, _ ->
            // Editor action listener
            if (id == EditorInfo.IME_ACTION_DONE) {
                // Enter pressed/done button pressed on keyboard
                view as EditText
                if (view.text.isNotEmpty()) {
                    // Save double value
                    val value = view.text.toString().toDoubleOrNull()
                    // Exact comparison, so "5" and "5.0" both match a current value of 5.0 and
                    // fire no callback.
                    if (value != null && value != currentValue && listener != null) {
                        listener.onValueChangeListener(value)
                    }
                }
            }
            false
        }
        editText.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Focus change listener
                if (!hasFocus) {
                    view as EditText
                    if (view.text.isNotEmpty()) {
                        // Save double value
                        val value = view.text.toString().toDoubleOrNull()
                        if (value != null && value != currentValue && listener != null) {
                            listener.onValueChangeListener(value)
                        }
                    }
                }
            }
        })
    }

}
