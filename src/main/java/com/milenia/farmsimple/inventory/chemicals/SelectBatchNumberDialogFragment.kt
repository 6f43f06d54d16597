/*
 * A dialog lists a chemical's batch numbers, each with a checkbox, followed by an "Add New" row,
 * and reports the chosen batch to a listener when OK is pressed. newInstance stores the starting
 * batch id and the chemical as arguments, which onCreate reads. onCreateDialog builds the adapter,
 * onStart fills it through resetBatchNumberDisplay, and onResume attaches the OK handler.
 * selectedBatchId is shared state: checkbox clicks set or clear it, and the OK handler reads it.
 * The Add New row opens EditBatchNumberDialogFragment, whose callback saves the new batch remotely
 * when the chemical has a URL, adds it to the local chemical, and refills the list.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.chemicals.EditBatchNumberDialogFragment
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.BatchNumber
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

/**
 * A listener passed to the constructor takes precedence; when it is null, onAttach takes the host
 * context as the listener instead.
 */
class SelectBatchNumberDialogFragment(private var mListener: OnBatchNumberChangedListener? = null) : BaseDialogFragment() {
    interface OnBatchNumberChangedListener {
        fun onBatchNumberChanged(prevBatchId: String, batchNumber: BatchNumber)
    }
    private var adapter: ArrayAdapter<BatchNumber?>? = null
    var chemical: Chemical? = null
    var position = -1
    /**
     * Batch id the dialog opened with; the OK handler compares it with selectedBatchId to decide
     * whether anything changed.
     */
    var batchId = ""
    /**
     * Id of the batch that is currently checked, or "" when no batch is checked.
     */
    var selectedBatchId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing key yields "", so the dialog starts with nothing selected.
            batchId = requireArguments().getString(ARG_BATCH_ID) ?: ""
            selectedBatchId = batchId
            chemical = requireArguments().getParcelable(ARG_CHEMICAL)
        } else {
            // Without arguments, the selection starts from whatever batchId was assigned directly,
            // and chemical keeps any value set on the field.
            selectedBatchId = batchId
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Batch")
        // Items are nullable so that the null appended by resetBatchNumberDisplay can stand for
        // the Add New row.
        adapter = object : ArrayAdapter<BatchNumber?>(requireContext(), android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Views are recycled between batch rows and the Add New row, so each branch resets
                // visibility, text, colour and click handling rather than relying on the inflated
                // defaults.
                var convertView = convertView
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_icon_twoline_checkbox, parent, false)
                }
                val item = getItem(position)
                val icon = convertView!!.findViewById<ImageView>(R.id.item_icon)
                val checkBox = convertView.findViewById<CheckBox>(R.id.item_check_box)
                val titleTextView = convertView.findViewById<TextView>(R.id.item_title)
                val subtitleTextView = convertView.findViewById<TextView>(R.id.item_subtitle)
                if (item != null) {
                    icon.visibility = View.VISIBLE
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(
                            ContextCompat.getColor(icon.context, item.iconColour())))
                    icon.setImageResource(item.icon())
                    titleTextView.visibility = View.VISIBLE
                    titleTextView.text = item.name
                    // Clears a title click handler left behind if this view was last used as the
                    // Add New row.
                    titleTextView.setOnClickListener(null)
                    titleTextView.isClickable = false
                    titleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.text_title))
                    subtitleTextView.visibility = View.VISIBLE
                    subtitleTextView.text = "DOM: " + item.dom
                    checkBox.visibility = View.VISIBLE
                    // Only the row whose id equals selectedBatchId is checked, which makes the
                    // list single-select.
                    checkBox.isChecked = item.id == selectedBatchId
                    checkBox.setOnClickListener { view: View ->
                        val isChecked = (view as CheckBox).isChecked
                        // Checking batch "b2" sets selectedBatchId to "b2", and unchecking it sets
                        // "". Redrawing the list then unchecks any row that was checked before.
                        selectedBatchId = if (isChecked) item.id else ""
                        adapter!!.notifyDataSetChanged()
                    }
                } else {
                    // A null entry is rendered as the "Add New" row
                    icon.visibility = View.GONE
                    checkBox.visibility = View.GONE
                    subtitleTextView.visibility = View.GONE
                    titleTextView.visibility = View.VISIBLE
                    titleTextView.text = "Add New"
                    titleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.text_link))
                    titleTextView.setOnClickListener {
                        val dialog: EditBatchNumberDialogFragment =
                            EditBatchNumberDialogFragment.newInstance(
                                object : EditBatchNumberDialogFragment.OnFragmentInteractionListener {
                                    override fun onFragmentInteraction(
                                        batchNumber: BatchNumber, isCurrent: Boolean
                                    ) {
                                        // A batch with no id gets a push key generated under the
                                        // subscriber's chemicals path. Only the key is used; the
                                        // push itself writes nothing.
                                        if (batchNumber.id.isEmpty()) {
                                            batchNumber.id =
                                                this@SelectBatchNumberDialogFragment.db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
                                                    .push().key.toString()
                                        }
                                        // updatedDate is stored in seconds as a Double; for
                                        // example, 1700000000123 ms becomes 1700000000.123.
                                        val data = hashMapOf<String, Any>(
                                            "name" to batchNumber.name,
                                            "dom" to batchNumber.dom,
                                            "updatedDate" to Date().time.toDouble() / 1000
                                        )
                                        // The remote write happens only when the chemical has a
                                        // URL; updateChildren merges these three fields under
                                        // batchNumbers/<id>.
                                        if (this@SelectBatchNumberDialogFragment.chemical!!.url.isNotEmpty()) {
                                            FirebaseDatabase.getInstance().getReferenceFromUrl(this@SelectBatchNumberDialogFragment.chemical!!.url)
                                                .child("batchNumbers/${batchNumber.id}").updateChildren(data)
                                        }
                                        // The local copy is updated in every case, so the
                                        // refreshed list shows the new batch even when nothing was
                                        // written remotely.
                                        this@SelectBatchNumberDialogFragment.chemical!!.addBatchNumber(batchNumber)
                                        // Only a batch marked current is pushed to the chemical as
                                        // currentBatchId and currentBatchNo.
                                        if (isCurrent) {
                                            this@SelectBatchNumberDialogFragment.chemical!!.update(
                                                hashMapOf(
                                                    "currentBatchId" to batchNumber.id,
                                                    "currentBatchNo" to batchNumber.name
                                                )
                                            )
                                        }
                                        this@SelectBatchNumberDialogFragment.resetBatchNumberDisplay()
                                    }
                                }, null, this@SelectBatchNumberDialogFragment.chemical!!.currentBatchId
                            )
                        dialog.show(this@SelectBatchNumberDialogFragment.requireActivity().supportFragmentManager, "dialog")
                    }
                }
                return convertView
            }
        }
        // Item clicks are ignored because selection goes through the checkboxes. OK gets no
        // listener here because onResume installs its own handler on the button.
        builder.setAdapter(adapter) { _: DialogInterface?, _: Int -> }
            .setPositiveButton("OK", null)
            .setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
        return builder.create()
    }

    /**
     * Throws when neither a constructor listener nor a host implementing
     * OnBatchNumberChangedListener is available.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mListener == null) {
            mListener = if (context is OnBatchNumberChangedListener) {
                context
            } else {
                throw RuntimeException("$context must implement OnBatchNumberChangedListener")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The adapter is created in onCreateDialog, which runs before onStart, so it exists when
        // the list is filled here.
        resetBatchNumberDisplay()
    }

    override fun onResume() {
        super.onResume()
        // Setting the button's click listener directly replaces the dialog's automatic dismiss, so
        // an empty selection shows an error while the dialog stays open.
        val alertDialog = dialog as AlertDialog
        val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener { _: View? ->
            if (selectedBatchId.isEmpty()) {
                GeneralHelper.displayErrorAlert(context, "A batch number must be selected")
                return@setOnClickListener
            } else if (selectedBatchId != batchId && chemical != null) {
                val batchNumber = chemical!!.batchNumbers.firstOrNull{ b -> b.id == selectedBatchId }
                if (mListener != null && batchNumber != null) {
                    mListener!!.onBatchNumberChanged(batchId, batchNumber)
                }
            }
            dismiss()
        }
    }

    fun resetBatchNumberDisplay() {
        // Rebuilds the list as all of the chemical's batches followed by a null Add New entry.
        // With no chemical, the list stays empty and has no Add New row.
        adapter!!.clear()
        if (chemical != null) {
            adapter!!.addAll(chemical!!.batchNumbers)
            adapter!!.add(null)
        }
        adapter!!.notifyDataSetChanged()
    }

    companion object {
        private const val ARG_BATCH_ID = "batch_id"
        private const val ARG_CHEMICAL = "chemical_item"

        /**
         * The listener goes to the constructor, while the batch id and chemical travel in the
         * arguments bundle that onCreate reads.
         */
        fun newInstance(
            batchId: String, chemical: Chemical, listener: OnBatchNumberChangedListener?
        ): SelectBatchNumberDialogFragment {
            val fragment = SelectBatchNumberDialogFragment(listener)
            val args = Bundle()
            args.putString(ARG_BATCH_ID, batchId)
            args.putParcelable(ARG_CHEMICAL, chemical)
            fragment.arguments = args
            return fragment
        }
    }
}
