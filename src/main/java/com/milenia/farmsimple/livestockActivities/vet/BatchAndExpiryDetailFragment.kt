/*
 * Shows one batch number and expiry pair in an alert dialog for viewing or editing, and passes the
 * edited object back to a listener. newInstance packs the item and a read-only flag into the
 * arguments, and onCreate unpacks them. onCreateDialog inflates the layout and wires up the OK
 * validation, and onCreateView fills and locks that same inflated view through setupDetails. The
 * rootView field is shared between the dialog and view callbacks, and batchAndExpiry is changed in
 * place before the listener receives it.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.BatchAndExpiry
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener is held only through the constructor and not in the arguments bundle.
 */
class BatchAndExpiryDetailFragment(private val mListener: OnBatchAndExpirySelectedListener? = null) : BaseDialogFragment() {

    private var batchAndExpiry: BatchAndExpiry? = null
    private var readOnly = false
    /**
     * Set once onCreateDialog runs, so onStart only resizes a window when a dialog was actually
     * built.
     */
    private var isDialog = false

    private var rootView: View? = null
    private var alertDialog: AlertDialog? = null

    // Animation
    private var shortAnimationDuration: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // A missing parcel, as when newInstance was given null, falls back to a default
                // BatchAndExpiry instead of leaving the field null.
                batchAndExpiry = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, BatchAndExpiry::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID)
                } ?: BatchAndExpiry()
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = requireActivity().layoutInflater.inflate(R.layout.fragment_vet_product_batch_and_expiry, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(rootView as View)

        // An empty id marks an item not yet saved, so the dialog is titled for adding.
        if (batchAndExpiry!!.id.isEmpty()) {
            builder.setTitle("Add Batch & Expiry")
        } else {
            builder.setTitle("Batch & Expiry")
        }
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // Passing null here and setting the click listener in the show listener keeps the dialog
        // open when validation fails, because a listener given to the builder would dismiss it on
        // every click.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            val closeDialogButton = (alertDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            closeDialogButton.setOnClickListener {
                val batchNo = rootView!!.findViewById<EditText>(R.id.batch_no_edit_text).text
                val expiry = rootView!!.findViewById<EditText>(R.id.expiry_edit_text).text

                // Batch is checked before expiry, so with both fields empty only the batch error
                // is shown; the dialog closes only after both pass and the listener is notified.
                when {
                    batchNo.isEmpty() -> GeneralHelper.displayErrorAlert(context, "Batch No not specified")
                    expiry.isEmpty() -> GeneralHelper.displayErrorAlert(context, "Expiry not specified")
                    else -> {
                        batchAndExpiry!!.batchNo = batchNo.toString()
                        batchAndExpiry!!.expiry = expiry.toString()
                        doneClicked()
                        alertDialog!!.dismiss()
                    }
                }
            }
        }

        isDialog = true

        return alertDialog as AlertDialog
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // When shown as a dialog, onCreateDialog has already inflated rootView, so reusing it
        // means setupDetails fills the fields the dialog displays and the OK handler reads.
        if (rootView == null) {
            rootView = requireActivity().layoutInflater.inflate(R.layout.fragment_vet_product_batch_and_expiry, null)
        }

        rootView?.apply {
            setupDetails(this)

            // Retrieve and cache the system's default "short" animation time.
            shortAnimationDuration = this@BatchAndExpiryDetailFragment.resources.getInteger(android.R.integer.config_shortAnimTime)
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        if (isDialog) {
            // Widens the dialog to the full screen width while its height still wraps the content.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Setup the batch and expiry fields
     */
    private fun setupDetails(rootView: View) {

        // Fields are editable only when the user has vet treatments enabled and the fragment was
        // not opened read-only; otherwise both are greyed and disabled.
        val isAdmin = GeneralHelper.user.vetTreatmentsEnabled() && !readOnly

        // Batch
        val batchText: EditText = rootView.findViewById(R.id.batch_no_edit_text)
        batchText.setText(batchAndExpiry!!.batchNo)

        if (isAdmin) {
            batchText.setTextColor(Color.BLACK)
            batchText.isEnabled = true
        } else {
            batchText.setTextColor(Color.DKGRAY)
            batchText.isEnabled = false
        }

        // Expiry
        val expiryText: EditText = rootView.findViewById(R.id.expiry_edit_text)
        expiryText.setText(batchAndExpiry!!.expiry)

        if (isAdmin) {
            expiryText.setTextColor(Color.BLACK)
            expiryText.isEnabled = true
        } else {
            expiryText.setTextColor(Color.DKGRAY)
            expiryText.isEnabled = false
        }

    }

    /**
     * Hands over the same object that was edited in place, so the listener sees the new batch
     * number and expiry.
     */
    private fun doneClicked() {
        mListener?.onBatchAndExpirySelected(batchAndExpiry!!)
    }

    // **********
    //  Classes
    // **********

    interface OnBatchAndExpirySelectedListener {
        fun onBatchAndExpirySelected(batchAndExpiry: BatchAndExpiry)
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Int)
    }

    // ***********
    // Companion
    // ***********

    companion object {
        /**
         * The fragment argument representing the item that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * The fragment argument telling whether the fields are read-only.
         */
        const val ARG_READ_ONLY = "read_only"

        /**
         * The item may be null because the key is always put into the bundle; onCreate then
         * substitutes a default instance.
         */
        fun newInstance(batchAndExpiry: BatchAndExpiry?, readOnly: Boolean, listener: OnBatchAndExpirySelectedListener?): BatchAndExpiryDetailFragment {
            val fragment = BatchAndExpiryDetailFragment(listener)
            val bundle = Bundle()
            bundle.putParcelable(ARG_ITEM_ID, batchAndExpiry)
            bundle.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = bundle
            return fragment
        }
    }

}
