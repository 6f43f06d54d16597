/*
 * Shows an AlertDialog for adding or editing one checklist template item: a description field plus
 * an input type picked from a nested single-choice dialog. onCreate reads the arguments set by
 * newInstance, and onCreateDialog fills the views. Once the dialog is shown, its own OK handler is
 * attached, so an empty description keeps the dialog open. doneClicked either writes the item
 * under the template's "items" node in Firebase Realtime Database, when a template URL was given,
 * or only builds a ChecklistItem for the host. In both cases the host activity, which must
 * implement OnFragmentInteractionListener, receives the result.
 */
package com.milenia.farmsimple.assets.other

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.ChecklistItem
import com.milenia.farmsimple.models.assets.ChecklistItemType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

/**
 * A dialog for adding or editing an item of a checklist template.
 *
 */
class ChecklistTemplateItemDialogFragment : BaseDialogFragment() {
    /**
     * An empty value means there is no template in the database, so doneClicked writes nothing and
     * only reports to the listener.
     */
    private var templateUrl: String = ""
    private var checklistItem: ChecklistItem? = null
    /**
     * Saved as the "index" field of the item data; it stays 0 when the arguments lack it.
     */
    private var itemIndex: Int = 0
    private var addItem: Boolean = false
    private var mListener: OnFragmentInteractionListener? = null
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            templateUrl = requireArguments().getString(ARG_CHECKLIST_TEMPLATE_URL) ?: ""
            // Null when no item was passed, which onCreateDialog treats as add mode.
            checklistItem = requireArguments().getParcelable(ARG_CHECKLIST_ITEM)
            itemIndex = requireArguments().getInt(ARG_ITEM_INDEX)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_checklist_template_item, null)
        val builder = AlertDialog.Builder(activity)
        // In add mode an empty ChecklistItem is created here, so every later checklistItem!! in
        // this class relies on this step having run.
        if (checklistItem != null) {
            builder.setTitle("Edit Item")
        } else {
            builder.setTitle("Add Item")
            checklistItem = ChecklistItem()
            addItem = true
        }

        builder.setView(dialogView)
        // Must come after checklistItem is set above, because it dereferences that item.
        setupChecklistItemDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.dismiss() }

        // No handler is given here, because a builder handler would dismiss the dialog even when
        // validation fails; the real handler is attached in the show listener below.
        builder.setPositiveButton("OK", null)

        // Create the AlertDialog object and return it
        alertDialog = builder.create()

        // getButton only returns the button once the dialog is shown, which is why the click
        // handler is replaced inside this listener.
        alertDialog!!.setOnShowListener{
            val b = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {

                // The field text is read directly, because the edit listeners only copy text into
                // checklistItem on the IME done action or on focus loss.
                val nameText = (dialogView!!.findViewById<View>(R.id.description_edit_text) as EditText).text.toString()
                if (nameText.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "The description was not specified")
                } else {
                    // The type comes from checklistItem, which inputTypeClicked updates when the
                    // user picks a different type.
                    doneClicked(nameText, checklistItem!!.type)
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws when the host does not implement the interface, so mListener is non-null while
        // the fragment is attached.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog window to the full screen width; the window exists by the time onStart
        // runs.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setupChecklistItemDetails(dialogView: View) {
        // Description
        val descriptionEditText = dialogView.findViewById<View>(R.id.description_edit_text) as EditText
        descriptionEditText.setText(checklistItem!!.description)
        // currentValue is captured once as the initial description, so later edits are compared
        // with that value and not with the last committed one.
        setupEditTextListeners(descriptionEditText, checklistItem!!.description, object: OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                checklistItem!!.description = value
            }
        })

        val inputTypeTextView = dialogView.findViewById<View>(R.id.input_type_text_view) as TextView
        inputTypeTextView.text = checklistItem!!.type().string()
        inputTypeTextView.setOnClickListener { inputTypeClicked() }
    }

    private fun doneClicked(nameText: String, inputType: Int) {
        // The same map feeds both the database update and the ChecklistItem constructor for the
        // listener.
        val data: HashMap<String, Any?> = hashMapOf(
                "description" to nameText,
                "type" to inputType,
                "index" to itemIndex
        )
        if (templateUrl.isNotEmpty()) {
            // An existing id overwrites items/<id>; otherwise push() makes a fresh child key under
            // "items".
            if (checklistItem!!.id.isNotEmpty()) {
                val itemRef = FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl)
                        .child("items/${checklistItem!!.id}")
                checklistItem!!.update(data, itemRef)
            } else {
                val itemRef = FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl).child("items").push()
                checklistItem!!.update(data, itemRef)
            }
            if (mListener != null) {
                mListener!!.onFragmentInteraction(checklistItem!!)
            }
        } else if (mListener != null) {
            if (checklistItem!!.id.isEmpty()) {
                val itemRef = FirebaseDatabase.getInstance().reference.push()
                mListener!!.onFragmentInteraction(ChecklistItem(itemRef.key!!, data))
            } else {
                mListener!!.onFragmentInteraction(ChecklistItem(checklistItem!!.id, data))
            }
        }
    }

    /**
     * Both listeners report a change only when the text is non-empty and differs from
     * currentValue, so clearing the field never reaches the listener.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        editText.setOnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    val newValue = v.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the default IME handling still
            // runs.
            false
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val newValue = editText.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    private fun inputTypeClicked() {
        val strArr = ChecklistItemType.getStringArray()
        // The current type is used as the checked position, so type values must be valid indices
        // into strArr.
        var selected = checklistItem!!.type
        val userTypeBuilder = AlertDialog.Builder(context)
        userTypeBuilder.setTitle("Input Type")
        userTypeBuilder.setSingleChoiceItems(strArr, selected) { _: DialogInterface?, item: Int -> selected = item }
        userTypeBuilder.setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
            if (selected != checklistItem!!.type) {
                checklistItem!!.type = selected
                val userType = dialogView!!.findViewById<View>(R.id.input_type_text_view) as TextView
                userType.text = checklistItem!!.type().string()
                dialog.dismiss()
            }
        }
        userTypeBuilder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        val dialog = userTypeBuilder.create()
        dialog.show()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(checklistItem: ChecklistItem)
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreate.
         */
        const val ARG_CHECKLIST_TEMPLATE_URL = "checklist_template_url"
        const val ARG_CHECKLIST_ITEM = "checklist_item_obj"
        const val ARG_ITEM_INDEX = "checklist_item_index"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ChecklistTemplateItemDialogFragment.
         */
        fun newInstance(checklistUrl: String, checklistItem: ChecklistItem?, itemIndex: Int): ChecklistTemplateItemDialogFragment {
            val fragment = ChecklistTemplateItemDialogFragment()
            val args = Bundle()
            args.putString(ARG_CHECKLIST_TEMPLATE_URL, checklistUrl)
            args.putParcelable(ARG_CHECKLIST_ITEM, checklistItem)
            args.putInt(ARG_ITEM_INDEX, itemIndex)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Receives committed text from the description field's editor-action and focus listeners.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }
}
