/*
 * Shows a dialog for adding or editing one item of an induction template: the item's description
 * is typed in, and its input type is picked from a second, single-choice dialog. newInstance packs
 * the template URL, the optional item and its index into the arguments, onCreate reads them back,
 * and onCreateDialog builds the view; when no item was passed it switches to add mode with a fresh
 * InductionItem. The OK handler is attached only once the dialog shows, so that an empty
 * description can keep the dialog open. On OK, doneClicked either hands the values and a database
 * reference under the template's items node to the item's update, or, with no template URL, builds
 * a new InductionItem from the values and reports it to the host activity.
 */
package com.milenia.farmsimple.assets.humanResources

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.InductionItem
import com.milenia.farmsimple.models.assets.InductionItemType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

class InductionTemplateItemDialogFragment : BaseDialogFragment() {
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * An empty URL means no template location was given, and doneClicked then skips the database
     * references and only reports to the listener.
     */
    private var templateUrl = ""
    private var inductionItem: InductionItem? = null
    /**
     * Stored as the "index" value on save; it stays 0 when no arguments were supplied.
     */
    private var itemIndex = 0
    private var addItem = false
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // getString can return null for a missing key, so the empty string is used as the
            // fallback.
            templateUrl = requireArguments().getString(ARG_INDUCTION_TEMPLATE_URL) ?: ""
            inductionItem = requireArguments().getParcelable(ARG_INDUCTION_ITEM)
            itemIndex = requireArguments().getInt(ARG_INDUCTION_ITEM_INDEX)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_induction_template_item, null)
        val dialogBuilder = AlertDialog.Builder(activity)
        // Add mode replaces the missing item with a new one, so every later inductionItem!! in
        // this class finds a value.
        if (inductionItem != null) {
            dialogBuilder.setTitle("Edit Item")
        } else {
            dialogBuilder.setTitle("Add Item")
            inductionItem = InductionItem()
            addItem = true
        }
        dialogBuilder.setView(dialogView)
        // Must run after the add-mode branch above, because it dereferences inductionItem with !!.
        setupInductionItemDetails(dialogView!!)
        dialogBuilder.setNegativeButton("CANCEL") { di: DialogInterface, whichButton: Int -> di.dismiss() }
        // A null listener still creates the button. The real click handler is set in the show
        // listener because AlertDialog's own handler would dismiss the dialog even when the
        // description is empty.
        dialogBuilder.setPositiveButton("OK", null)
        alertDialog = dialogBuilder.create()
        alertDialog!!.setOnShowListener {
            val b = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {
                // Reads the field directly rather than inductionItem.description, since the
                // description only updates on Done or on focus loss.
                val d = dialogView!!.findViewById<EditText>(R.id.description_edit_text).text.toString()
                if (d.isEmpty()) {
                    GeneralHelper.Factory.displayErrorAlert(context, "The description was not specified")
                } else {
                    // The type passed is the Int on the item, which invokeTypeClicked may have
                    // changed while this dialog was open.
                    doneClicked(d, inductionItem!!.type)
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // The host activity must implement the listener; attaching to any other context fails
            // at once.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so the width can be stretched to the parent here.
        val window = dialog!!.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setupInductionItemDetails(view: View) {
        val vi = view.findViewById<EditText>(R.id.description_edit_text)
        vi.setText(inductionItem!!.description)
        // TextView items get a multi-line field of up to 2000 characters and all other types a
        // single line of up to 100. invokeTypeClicked repeats these rules, so both places must
        // change together.
        if (inductionItem!!.type() == InductionItemType.TextView) {
            vi.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            vi.isSingleLine = false
            vi.filters = arrayOf(InputFilter.LengthFilter(2000))
        } else {
            vi.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
            vi.isSingleLine = true
            vi.filters = arrayOf(InputFilter.LengthFilter(100))
        }
        // currentValue is captured once, so later edits are compared with the description as it
        // was at setup, not with the last reported value.
        setupEditTextListeners(vi, inductionItem!!.description, object : InductionTemplateItemDialogFragment.OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                inductionItem!!.description = value
            }
        })
        val typeText = view.findViewById<TextView>(R.id.input_type_text_view)
        typeText.text = inductionItem!!.type().string()
        typeText.setOnClickListener { invokeTypeClicked() }
    }

    private fun doneClicked(nameText: String, inputType: Int) {
        // For example, description "Safety briefing", type 0 and itemIndex 3 give the map
        // {description=Safety briefing, type=0, index=3}.
        val valuesMap = hashMapOf<String, Any>("description" to nameText, "type" to inputType, "index" to itemIndex)
        if (templateUrl.isNotEmpty()) {
            // An item with an id targets items/<id> under the template; otherwise push() creates a
            // new child key under items.
            if (inductionItem!!.id.isNotEmpty()) {
                val itemRef = FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl).child("items/" + inductionItem!!.id)
                inductionItem!!.update(valuesMap, itemRef)
            } else {
                val templateRef = FirebaseDatabase.getInstance().getReferenceFromUrl(templateUrl)
                val refItems = templateRef.child("items")
                val ref = refItems.push()
                inductionItem!!.update(valuesMap, ref)
            }
            // The listener receives the same item object that was just given to update.
            mListener?.onFragmentInteraction(inductionItem!!)
        } else {
            // Without a template URL and without a listener, OK does nothing beyond closing the
            // dialog.
            if (mListener != null) {
                if (inductionItem!!.id.isEmpty()) {
                    // push() on the root only generates a unique key here; no value is set on that
                    // reference in this method.
                    val rootRef = FirebaseDatabase.getInstance().reference
                    val ref = rootRef.push()
                    mListener?.onFragmentInteraction(InductionItem(ref.key!!, valuesMap))
                } else {
                    mListener?.onFragmentInteraction(InductionItem(inductionItem!!.id, valuesMap))
                }
            }
        }
    }

    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        // Done with non-empty text that differs from currentValue reports the new text. Returning
        // false leaves the action unconsumed, so default IME handling continues.
        editText.setOnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editTxtView = v as EditText
                if (editTxtView.text.isNotEmpty()) {
                    val newValue = v.text.toString()
                    if (newValue != currentValue && listener != null) listener.onValueChangeListener(newValue)
                }
            }
            false
        }
        // Losing focus applies the same non-empty and changed checks as the Done action.
        editText.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                val editTxtView = v as EditText
                if (editTxtView.text.isNotEmpty()) {
                    val newValue = editTxtView.text.toString()
                    if (newValue != currentValue && listener != null) listener.onValueChangeListener(newValue)
                }
            }
        }
    }

    private fun invokeTypeClicked() {
        val stringOptions = InductionItemType.getStringArray()
        // The current type is used as the checked index, so it must be a valid position in
        // getStringArray.
        var option = inductionItem!!.type
        // setup dialog
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setTitle("Input Type")
        // A tap only records the choice; nothing is applied until OK.
        mBuilder.setSingleChoiceItems(stringOptions, option) { _: DialogInterface, which: Int -> option = which }
        mBuilder.setPositiveButton("OK") { di: DialogInterface, _: Int ->
            if (option != inductionItem!!.type) {
                val descEditText = dialogView!!.findViewById<EditText>(R.id.description_edit_text)
                // The type Int is compared with the enum ordinal, so a stored type is an
                // InductionItemType ordinal.
                if (option == InductionItemType.TextView.ordinal) {
                    descEditText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    descEditText.isSingleLine = false
                    descEditText.filters = arrayOf(InputFilter.LengthFilter(2000))
                } else {
                    descEditText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    descEditText.isSingleLine = true
                    descEditText.filters = arrayOf(InputFilter.LengthFilter(100))
                }
                inductionItem!!.type = option
                val typeText = dialogView!!.findViewById<TextView>(R.id.input_type_text_view)
                typeText.text = inductionItem!!.type().string()
                di.dismiss()
            }
        }
        mBuilder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        val mDialog = mBuilder.create()
        mDialog.show()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Called with the saved or newly built item after the description passes the empty check.
         */
        fun onFragmentInteraction(inductionItem: InductionItem)
    }

    /**
     * Lets setupEditTextListeners push an edited description back into the item being edited.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    companion object {
        const val ARG_INDUCTION_TEMPLATE_URL = "induction_template_url"
        const val ARG_INDUCTION_ITEM = "induction_item_obj"
        const val ARG_INDUCTION_ITEM_INDEX = "induction_item_index"

        /**
         * Passing a null item opens the dialog in add mode with an "Add Item" title.
         */
        fun newInstance(inductionUrl: String, inductionItem: InductionItem?, itemIndex: Int): InductionTemplateItemDialogFragment {
            val fragment = InductionTemplateItemDialogFragment()
            val args = Bundle()
            args.putString(ARG_INDUCTION_TEMPLATE_URL, inductionUrl)
            args.putParcelable(ARG_INDUCTION_ITEM, inductionItem)
            args.putInt(ARG_INDUCTION_ITEM_INDEX, itemIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
