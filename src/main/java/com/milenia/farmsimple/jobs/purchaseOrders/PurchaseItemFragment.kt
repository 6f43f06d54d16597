/*
 * Shows a dialog for creating or editing one item of a purchase order and hands the result to the
 * item's update with a Firebase Realtime Database reference. newInstance packs the order and an
 * item index into the arguments, and onCreate turns them into a working item: a new PurchaseItem
 * for index -1, otherwise a copy of the order's item at that index. setupPurchaseItemDetails fills
 * the form and wires the text fields, the category picker and the status picker so that they write
 * into that working item. The OK button first flushes the focused field, then checks name and
 * quantity, and only then calls doneClicked to write the item under the order's purchaseItems
 * node.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.jobs.PurchaseCategory
import com.milenia.farmsimple.models.jobs.PurchaseItem
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.models.jobs.PurchaseStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

class PurchaseItemFragment : BaseDialogFragment() {

    companion object {

        /**
         * Argument keys; newInstance writes them and onCreate reads them back.
         */
        const val ARG_PURCHASE_ORDER = "purchase_order"
        const val ARG_ITEM_INDEX = "item_index"

        /**
         * Pass -1 as itemIndex to create a new item; any other value must be a valid index into
         * purchaseOrder.purchaseItems.
         */
        fun newInstance(purchaseOrder: PurchaseOrder, itemIndex: Int): PurchaseItemFragment {
            val fragment = PurchaseItemFragment()
            val bundle = Bundle()

            bundle.putParcelable(ARG_PURCHASE_ORDER, purchaseOrder)
            bundle.putInt(ARG_ITEM_INDEX, itemIndex)

            fragment.arguments = bundle
            return fragment
        }
    }

    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null
    private var purchaseOrder: PurchaseOrder? = null
    /**
     * -1 means a new item, matching the value newInstance expects for creation.
     */
    private var itemIndex = -1

    /**
     * Working item that every field listener and picker edits and that doneClicked saves; it is
     * filled only in onCreate and stays null if no arguments were set.
     */
    private var purchaseItem: PurchaseItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // API 33 and above use the typed getParcelable overload; older versions use the
            // untyped one.
            purchaseOrder = if (Build.VERSION.SDK_INT >= 33) requireArguments().getParcelable(ARG_PURCHASE_ORDER, PurchaseOrder::class.java) else requireArguments().getParcelable(ARG_PURCHASE_ORDER)
            itemIndex = requireArguments().getInt(ARG_ITEM_INDEX)

            purchaseItem = if (itemIndex == -1) {
                PurchaseItem()
            } else {
                // Edits are made on the value returned by copy(), not on the list element that is
                // read from purchaseOrder.
                purchaseOrder!!.purchaseItems[itemIndex].copy()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragment = this
        // The root is null because the AlertDialog supplies the parent for the inflated layout.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_purchase_item_detail, null)

        val builder = AlertDialog.Builder(activity)

        // The title is set only when an order was passed, the same condition under which
        // setupPurchaseItemDetails fills the form.
        if (purchaseOrder != null) {
            builder.setTitle("Purchase Item")
        }

        builder.setView(dialogView)

        setupPurchaseItemDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // A null listener is passed here and the real handler is attached in the show listener.
        // Overriding the button's click this way keeps the dialog open when validation fails,
        // instead of it closing automatically.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        // getButton returns the button only after the dialog is shown, so the click handler is
        // attached in this listener.
        alertDialog!!.setOnShowListener { _ ->
            val buttonP: Button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonP.setOnClickListener { _ ->
                // clear focus to run their respective listeners
                if (focusedEditText != null) {
                    if (focusedEditText!!.hasFocus()) {
                        focusedEditText!!.clearFocus()
                    }
                }

                // These checks run after focus is cleared, so text still being typed in the
                // focused field has already been copied into purchaseItem.
                if (fragment.purchaseItem!!.name.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "Item was not specified")
                } else if (fragment.purchaseItem!!.amount.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "Quantity was not specified")
                } else if (fragment.doneClicked()) {
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog

        // Runs in onStart because the dialog's window exists by then; the dialog stretches to full
        // width and wraps its height.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Holds the EditText that currently has focus. The focus listeners in setupEditTextListeners
     * set and clear it, and the OK button reads it.
     */
    private var focusedEditText: EditText? = null

    private fun setupPurchaseItemDetails(view: View) {
        val fragment = this

        if (purchaseOrder != null) {
            val item_name_edit_text = view.findViewById<EditText>(R.id.item_name_edit_text)
            item_name_edit_text.setText(purchaseItem!!.name)
            setupEditTextListeners(item_name_edit_text, purchaseItem?.name
                    ?: "", object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    purchaseItem!!.name = value
                }
            })

            val item_quantity_edit_text = view.findViewById<EditText>(R.id.item_quantity_edit_text)
            item_quantity_edit_text.setText(purchaseItem!!.amount)
            setupEditTextListeners(item_quantity_edit_text, purchaseItem?.amount
                    ?: "", object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    purchaseItem!!.amount = value
                }
            })

            val category_title_text_view = view.findViewById<TextView>(R.id.category_title_text_view)
            // The category label and the equipment text are refreshed again by categoryClicked
            // when a new choice is made.
            category_title_text_view.text = purchaseItem!!.category.title()

            val textViewCategory = view.findViewById<TextView>(R.id.category_text_view)
            // An empty equipmentName shows the "select" prompt instead of a blank field.
            if (purchaseItem!!.equipmentName.isEmpty()) {
                textViewCategory.text = getString(R.string.select)
            } else {
                textViewCategory.text = purchaseItem!!.equipmentName
            }
            textViewCategory.setOnClickListener { _ -> fragment.categoryClicked() }

            val item_cost_code_edit_text = view.findViewById<EditText>(R.id.item_cost_code_edit_text)
            item_cost_code_edit_text.setText(purchaseItem!!.costCode)
            setupEditTextListeners(item_cost_code_edit_text, purchaseItem?.costCode
                    ?: "", object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    purchaseItem!!.costCode = value
                }
            })

            val status_image_view = view.findViewById<ImageView>(R.id.status_image_view)
            // Only the tint is set here from the status colour; statusClicked also changes the
            // icon image.
            ImageViewCompat.setImageTintList(status_image_view, ColorStateList.valueOf(ContextCompat.getColor(status_image_view.context, purchaseItem!!.status.colour())))

            val textViewStatus = view.findViewById<TextView>(R.id.textViewStatus)
            textViewStatus.text = purchaseItem!!.status.string()
            textViewStatus.setOnClickListener { _ -> fragment.statusClicked() }
        }
    }

    private fun categoryClicked() {
        val fragment = this
        // The picker gets the current item and this callback. On a choice, the callback stores the
        // category, equipment id and equipment name, then redraws both category views the same way
        // setup does.
        val purchaseItemCategoryDialogFragment = PurchaseItemCategoryDialogFragment(object : PurchaseItemCategoryDialogFragment.OnFragmentInteractionListener {
            override fun onFragmentInteraction(category: PurchaseCategory, id: String, name: String) {
                fragment.purchaseItem!!.category = category
                fragment.purchaseItem!!.equipmentId = id
                fragment.purchaseItem!!.equipmentName = name

                dialogView!!.findViewById<TextView>(R.id.category_title_text_view).text = category.title()

                val textViewCategory = dialogView!!.findViewById<TextView>(R.id.category_text_view)
                if (name.isEmpty()) {
                    textViewCategory.text = fragment.getString(R.string.select)
                } else {
                    textViewCategory.text = name
                }
            }
        }, fragment.purchaseItem)

        // Shown through the activity's support fragment manager rather than this fragment's child
        // manager.
        purchaseItemCategoryDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * savedValue is captured once per field and shared by its Done and focus listeners, so one
     * edit is reported only once. For example, the field opens with "Bolts" and the user types
     * "Nuts" and presses Done: "Nuts" is reported and saved, and the later focus loss finds no
     * change. Empty text is never reported, so clearing a field leaves the item's previous value
     * in place.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        val fragment = this
        var savedValue = currentValue

        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val _editText = v as EditText
                if (_editText.text.isNotEmpty()) {
                    val newValue = _editText.text.toString()
                    // Edits are compared with the value last reported, starting from the value
                    // shown when the dialog opened.
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returning false leaves the IME action unconsumed, so the default Done handling still
            // runs.
            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val _editText = v as EditText

            if (!hasFocus) {
                fragment.focusedEditText = null

                if (_editText.text.isNotEmpty()) {
                    val newValue = _editText.text.toString()
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            } else {
                fragment.focusedEditText = _editText
            }
        }
    }

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    private fun statusClicked() {
        val fragment = this
        val items = arrayOf<CharSequence>(
                PurchaseStatus.Raised.string(),
                PurchaseStatus.Ordered.string(),
                PurchaseStatus.PartDelivered.string(),
                PurchaseStatus.Completed.string())
        // The indexes must match the order of the items array above. The when covers every status,
        // so it needs no else branch.
        var chosenIndex = when (purchaseItem!!.status) {
            PurchaseStatus.Raised -> 0
            PurchaseStatus.Ordered -> 1
            PurchaseStatus.PartDelivered -> 2
            PurchaseStatus.Completed -> 3
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Status")
        // Tapping an option only moves chosenIndex; purchaseItem changes only when OK is pressed.
        builder.setSingleChoiceItems(items, chosenIndex) { _, which -> chosenIndex = which }
        builder.setPositiveButton("OK") { _, _ ->
            val status = when (chosenIndex) {
                0 -> PurchaseStatus.Raised
                1 -> PurchaseStatus.Ordered
                2 -> PurchaseStatus.PartDelivered
                else -> PurchaseStatus.Completed
            }

            // Only the working item changes here; nothing is saved until the main dialog's OK runs
            // doneClicked.
            fragment.purchaseItem!!.status = status

            // update status view immediately for user feedback on confirmation
            val purchase_icon = dialogView!!.findViewById<ImageView>(R.id.status_image_view)
            val purchase_status_text_view = dialogView!!.findViewById<TextView>(R.id.textViewStatus)
            ImageViewCompat.setImageTintList(purchase_icon, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), status.colour())))
            purchase_icon.setImageResource(status.icon())
            purchase_status_text_view.text = status.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }


    /**
     * Status and category are stored as enum ordinals, so reordering the constants of
     * PurchaseStatus or PurchaseCategory changes what the stored numbers mean.
     */
    private fun doneClicked(): Boolean {
        val args = hashMapOf<String, Any?>(
                "status" to purchaseItem!!.status.ordinal,
                "name" to purchaseItem!!.name,
                "amount" to purchaseItem!!.amount,
                "category" to purchaseItem!!.category.ordinal,
                "equipmentId" to purchaseItem!!.equipmentId,
                "equipmentName" to purchaseItem!!.equipmentName,
                "costCode" to purchaseItem!!.costCode)

        // A non-empty id means the item already exists, so its own child under purchaseItems is
        // addressed. Otherwise push() creates a new child with a generated key, and the creator
        // fields are added first.
        if (purchaseItem!!.id.isNotEmpty()) {
            purchaseItem!!.update(args, FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(purchaseOrder!!.url)
                    .child("purchaseItems/" + purchaseItem!!.id))
        } else {
            args["creatorId"] = GeneralHelper.user.id
            args["creatorName"] = GeneralHelper.user.name()

            purchaseItem!!.update(args, FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(purchaseOrder!!.url)
                    .child("purchaseItems")
                    .push())
        }

        // Always true; the outcome of update is not checked before the dialog is dismissed.
        return true
    }

}
