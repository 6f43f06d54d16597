/*
 * Shows a dialog for adding a cultivar variety or renaming one, with the host context required to
 * implement the listener (`onAttach` throws otherwise). A null variety argument switches it to add
 * mode with a blank CultivarVariety. On OK an empty name is rejected; otherwise `doneClicked`
 * chooses the target from the cultivar URL and the variety id. An existing variety is updated
 * under "varieties/<id>", a new one for a stored cultivar goes to a pushed child, and for a
 * cultivar without a URL nothing is written and the listener receives the variety instead.
 */
package com.milenia.farmsimple.assets.cultivars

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
import com.milenia.farmsimple.models.assets.CultivarVariety
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

class CultivarVarietyDialogFragment : BaseDialogFragment() {

    private var mListener: OnFragmentInteractionListener? = null
    private var cultivarUrl: String = ""

    private var variety: CultivarVariety? = null
    private var addVariety = false

    private var dialogView: View? = null

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(variety: CultivarVariety)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            cultivarUrl = requireArguments().getString(ARG_CULTIVAR_URL) ?: ""
            // Null here means add mode, which `onCreateDialog` sets up.
            variety = requireArguments().getParcelable(ARG_VARIETY)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // Uses the shared single-name layout, whose field is `name_edit_text`.
        dialogView = inflater.inflate(R.layout.fragment_name, null)
        val builder = AlertDialog.Builder(activity)


        if (variety != null) {
            // Editing
            builder.setTitle("Edit Variety")
        } else {
            builder.setTitle("Add Variety")
            variety = CultivarVariety()
            addVariety = true
        }

        builder.setView(dialogView!!)
        setupVarietyDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { di, id -> di.dismiss() }
        // Left null so the show listener can install a handler that keeps the dialog open on an
        // empty name.
        builder.setPositiveButton("OK", null)

        val alertDialog = builder.create()

        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Read straight from the field, so text typed without Done or focus loss is still
                // used.
                val name = dialogView!!.findViewById<EditText>(R.id.name_edit_text).text.toString()

                if (name.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The variety name was not specified")
                } else {
                    doneClicked(name)
                    alertDialog.dismiss()
                }
            }
        }

        return alertDialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Widens the dialog to full width; the window exists once the dialog has started.
        dialog!!.window!!.setLayout(width, height)
    }

    private fun setupVarietyDetails(view: View) {
        val nameEditText = view.findViewById<EditText>(R.id.name_edit_text)

        nameEditText.setText(variety!!.name)

        // Writes edits into `variety`, although `doneClicked` takes the name from the field text.
        setupEditTextListeners(nameEditText, variety!!.name, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                variety!!.name = value
            }
        })
    }

    private fun doneClicked(nameText: String) {
        // With URL and id the stored variety is updated in place; with only a URL a new child is
        // pushed; with no URL the variety goes to the listener.
        if (cultivarUrl.isNotEmpty() && variety!!.id.isNotEmpty()) {
            // Already created in firebase
            variety!!.update(nameText, FirebaseDatabase.getInstance().getReferenceFromUrl(cultivarUrl).child("varieties/${variety!!.id}"))
        } else if (cultivarUrl.isNotEmpty()) {
            // This is an existing Cultivar
            variety!!.update(nameText, FirebaseDatabase.getInstance().getReferenceFromUrl(cultivarUrl).child("varieties").push())
        } else {
            // This is a new cultivar

            if (mListener != null) {
                // A `push()` key is generated on the client without writing anything, giving a new
                // variety an id before its cultivar is stored.
                val newKey = if (variety!!.id.isNotEmpty()) variety!!.id else FirebaseDatabase.getInstance().reference.push().key!!
                mListener!!.onFragmentInteraction(CultivarVariety(newKey, nameText))
            }
        }
    }

    /**
     * Compares each commit with the value the field started with, not the last one sent, so
     * replacing "Red" with "Blue", pressing Done and then leaving the field calls the listener
     * twice.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        editText.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                // Check if the name is empty
                val fieldValue = (textView as EditText).text
                if (fieldValue?.isNotEmpty() == true) {
                    val newValue = (textView as EditText).text.toString()

                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }

            false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val textValue = (view as EditText).text

                if (textValue?.isNotEmpty() == true) {
                    val newValue = (view as EditText).text.toString()
                    if (newValue != currentValue) {

                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    companion object {
        const val ARG_CULTIVAR_URL = "cultivar_url"
        const val ARG_VARIETY = "variety"

        /**
         * Pass a null variety for add mode and an empty cultivarUrl for a cultivar that has no
         * database location yet.
         */
        fun newInstance(cultivarUrl: String, variety: CultivarVariety?): CultivarVarietyDialogFragment =
            CultivarVarietyDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CULTIVAR_URL, cultivarUrl)
                    putParcelable(ARG_VARIETY, variety)
                }
            }
    }
}
