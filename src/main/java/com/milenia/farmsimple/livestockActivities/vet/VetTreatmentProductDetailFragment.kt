/*
 * Shows one vet product from a treatment activity, either as an alert dialog or embedded as a
 * view, and returns the edited product through an optional listener. newInstance packs the
 * product, the list of selectable products and a read-only flag into arguments, and onCreate
 * unpacks them into fields. The binding is inflated in onCreateDialog or onCreateView, and
 * setupVetProductDetails then redraws every field and the batch list from activityVetProduct. It
 * runs again after each change from the product picker, the batch editor or a swipe-to-delete, so
 * activityVetProduct is the shared state that every path writes to before it redraws. Field
 * editing needs both the user's vet-treatment permission and a non-read-only fragment, while batch
 * adding and swiping depend on read-only alone.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrazingVetProductBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.ActivityVetProduct
import com.milenia.farmsimple.models.activities.BatchAndExpiry
import com.milenia.farmsimple.models.assets.VetProduct
import com.milenia.farmsimple.utils.GeneralHelper

import java.util.Locale

/**
 * mListener gets the product when OK passes validation. It is held only by this constructor, so a
 * fragment rebuilt through the no-argument constructor reports to nobody.
 */
class VetTreatmentProductDetailFragment(private val mListener: OnVetProductSelectedListener? = null) :
    BaseDialogFragment() {

    // Used by the system when it recreates the fragment; no listener is attached then.
    constructor() : this(null)

    // Binding
    private var _binding: FragmentGrazingVetProductBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    /**
     * Kept so the show listener can reach the positive button and dismiss the dialog itself once
     * validation passes.
     */
    private var alertDialog: AlertDialog? = null

    // Global Variables
    private var shortAnimationDuration = 0
    /**
     * Set only in onCreateDialog, so onStart resizes a window only when the fragment is shown as a
     * dialog.
     */
    private var isDialog = false
    /**
     * Products offered in the picker. The only source is ARG_VET_PRODUCTS, and vetProductClicked
     * needs it to be non-null.
     */
    private var vetProducts: ArrayList<VetProduct>? = null
    /**
     * Working model for the whole fragment: every redraw reads it and every edit writes to it
     * before the listener receives it.
     */
    var activityVetProduct = ActivityVetProduct()
    /**
     * When true, swipe handling is not installed, the add link is disabled and blanked, and batch
     * editors are opened read-only.
     */
    private var readOnly = false
    private var batchAndExpiryRecyclerView: RecyclerView? = null
    /**
     * Built at field initialisation so it exists before any view. Tapping a row opens the batch
     * editor on that row's batch.
     */
    private var batchAndExpiryAdapter: BatchAndExpiryRecyclerViewAdapter =
        BatchAndExpiryRecyclerViewAdapter(object :
            BatchAndExpiryRecyclerViewAdapter.OnBatchAndExpiryListInteractionListener {
            override fun onListInteractionListener(batchAndExpiry: BatchAndExpiry) {
                BatchAndExpiryDetailFragment.newInstance(
                    batchAndExpiry, readOnly,
                    object : BatchAndExpiryDetailFragment.OnBatchAndExpirySelectedListener {
                        override fun onBatchAndExpirySelected(batchAndExpiry: BatchAndExpiry) {
                            // Batches match by id: a known id is replaced in place, otherwise the
                            // batch is appended. With ids [a, b], an edited b replaces index 1,
                            // while a returned c becomes the third entry.
                            val indexToReplace = activityVetProduct.batchList.indexOfFirst { it.id == batchAndExpiry.id }
                            if (indexToReplace >= 0) {
                                activityVetProduct.batchList[indexToReplace] = batchAndExpiry
                            } else {
                                activityVetProduct.batchList.add(batchAndExpiry)
                            }
                            // Redraws through binding, so the fragment's binding must still be set
                            // when the editor reports back.
                            setupVetProductDetails(binding.root)
                        }
                    }).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys keep the defaults: an empty ActivityVetProduct, null vetProducts and
        // readOnly false.
        arguments?.let { bundle ->
            if (bundle.containsKey(ARG_ITEM_ID)) {
                // The typed getParcelable overload exists from API 33. Older releases use the
                // untyped form.
                val vetProduct = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable(ARG_ITEM_ID, ActivityVetProduct::class.java)
                } else {
                    bundle.getParcelable<ActivityVetProduct>(ARG_ITEM_ID)
                }
                // newInstance accepts a null product, which lands here as a fresh
                // ActivityVetProduct with an empty id, and that selects the "Add" title.
                activityVetProduct = vetProduct?.copy() ?: ActivityVetProduct()
            }
            if (bundle.containsKey(ARG_VET_PRODUCTS)) {
                vetProducts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelableArrayList(
                        ARG_VET_PRODUCTS,
                        VetProduct::class.java
                    )
                } else {
                    bundle.getParcelableArrayList(ARG_VET_PRODUCTS)
                }
            }
            if (bundle.containsKey(ARG_READ_ONLY)) {
                readOnly = bundle.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated before onCreateView runs. onCreateView only inflates when _binding is null, so
        // both use this same binding.
        _binding = FragmentGrazingVetProductBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        // An empty id marks a product not yet saved.
        if (activityVetProduct.id.isEmpty()) {
            builder.setTitle("Add Vet Product")
        } else {
            builder.setTitle("Vet Product")
        }
        builder.setNegativeButton("CANCEL") { anInterface: DialogInterface, _: Int ->
            anInterface.dismiss()
        }
        // No click handler here, because builder buttons close the dialog on any click. The real
        // handler is attached in the show listener so a failed check leaves the dialog open.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()
        // Dialog buttons exist only once the dialog is shown, so the positive button is looked up
        // here.
        alertDialog!!.setOnShowListener {
            val b = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {
                val name = binding.nameTextView.text
                val actives = binding.activesEditText.text
                val rate = binding.rateEditText.text
                val withholding = binding.withholdingEditText.text

                // Rejects an empty name, or the placeholder compared in lower case with "select",
                // so "Select" and "SELECT" both fail.
                if (name.isEmpty() || name.toString().lowercase(Locale.getDefault()) == "select") {
                    GeneralHelper.displayErrorAlert(context, "Vet Product not selected")
                } else {
                    // The four typed fields are copied into the model only at this point. Batch
                    // changes were written into batchList as they happened.
                    activityVetProduct.name = name.toString()
                    activityVetProduct.actives = actives.toString()
                    activityVetProduct.rate = rate.toString()
                    activityVetProduct.withholding = withholding.toString()
                    // The listener is told before the dialog closes, and alertDialog is then
                    // dismissed by hand.
                    doneClicked()
                    alertDialog!!.dismiss()
                }
            }
        }
        isDialog = true
        return alertDialog!!
    }

    /**
     * When shown as a dialog, the binding is released on dismissal as well as in onDestroyView.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (_binding == null) {
            _binding = FragmentGrazingVetProductBinding.inflate(inflater, container, false)
        }

        // Layout manager and adapter are attached again each time a view is created.
        batchAndExpiryRecyclerView = binding.batchNoAndExpiryList
        batchAndExpiryRecyclerView?.layoutManager = LinearLayoutManager(activity)
        batchAndExpiryRecyclerView?.adapter = batchAndExpiryAdapter

        // Swipe-to-delete is attached only to editable fragments.
        if (!readOnly) {
            initSwipe()
        }

        // Fills the fields before the click listener opens the picker.
        setupVetProductDetails(binding.root)
        binding.nameTextView.setOnClickListener {
            vetProductClicked()
        }

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // An embedded fragment has no dialog window to size.
        if (isDialog) {
            // Make the dialog as wide as the screen
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Int)
    }

    interface OnVetProductSelectedListener {
        fun onVetProductSelected(activityVetProduct: ActivityVetProduct)
    }

    /**
     * Looks views up by id inside the given view, and callers pass binding.root. Each call
     * rewrites the texts, colours, enabled states and the whole batch list from
     * activityVetProduct.
     */
    internal fun setupVetProductDetails(view: View) {
        // For example, a user with vet treatments enabled but readOnly true gets dark-grey,
        // disabled fields.
        val isEnabled = GeneralHelper.getUser().vetTreatmentsEnabled() && !readOnly
        // Set UI
        val nameTextView = view.findViewById<TextView>(R.id.name_text_view)
        // When editable, an unset name shows the select placeholder in link colour and opens the
        // picker. Otherwise it shows the none text in dark grey and cannot be tapped.
        if (isEnabled) {
            val name = if (activityVetProduct.name.isNotEmpty()) {
                activityVetProduct.name
            } else {
                getString(R.string.select)
            }
            nameTextView.text = name
            nameTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_link
                )
            )
            nameTextView.isEnabled = true
        } else {
            val name = if (activityVetProduct.name.isNotEmpty()) {
                activityVetProduct.name
            } else {
                getString(R.string.none)
            }
            nameTextView.text = name
            nameTextView.setTextColor(Color.DKGRAY)
            nameTextView.isEnabled = false
        }

        val activesTextView = view.findViewById<EditText>(R.id.actives_edit_text)
        // Each redraw reloads these fields from the model, which only takes typed values when OK
        // is pressed.
        activesTextView.setText(activityVetProduct.actives)
        if (isEnabled) {
            activesTextView.setTextColor(Color.BLACK)
            activesTextView.isEnabled = true
        } else {
            activesTextView.setTextColor(Color.DKGRAY)
            activesTextView.isEnabled = false
        }

        val rateTextView = view.findViewById<EditText>(R.id.rate_edit_text)
        rateTextView.setText(activityVetProduct.rate)
        if (isEnabled) {
            rateTextView.setTextColor(Color.BLACK)
            rateTextView.isEnabled = true
        } else {
            rateTextView.setTextColor(Color.DKGRAY)
            rateTextView.isEnabled = false
        }

        val withholdingTextView = view.findViewById<EditText>(R.id.withholding_edit_text)
        withholdingTextView.setText(activityVetProduct.withholding)
        if (isEnabled) {
            withholdingTextView.setTextColor(Color.BLACK)
            withholdingTextView.isEnabled = true
        } else {
            withholdingTextView.setTextColor(Color.DKGRAY)
            withholdingTextView.isEnabled = false
        }

        // The adapter is rebuilt from batchList on every call: it is cleared, each batch is added,
        // the items are sorted, and a full refresh follows.
        batchAndExpiryAdapter.clearItems()
        if (activityVetProduct.batchList.size > 0) {
            for (bae in activityVetProduct.batchList) {
                batchAndExpiryAdapter.addItem(bae)
            }
            batchAndExpiryAdapter.sortItems()
        } else {
            batchAndExpiryAdapter.clearItems()
        }

        batchAndExpiryAdapter.notifyDataSetChanged()

        val addTextView = view.findViewById<TextView>(R.id.add)
        // The add link depends only on readOnly, not on the user permission that governs the
        // fields above.
        if (!readOnly) {
            addTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_link
                )
            )
            addTextView.isEnabled = true
            addTextView.text = getString(R.string.add)
            // Opens an empty batch editor. Whatever it returns is appended without any id check.
            addTextView.setOnClickListener {
                BatchAndExpiryDetailFragment.newInstance(
                    null, readOnly,
                    object : BatchAndExpiryDetailFragment.OnBatchAndExpirySelectedListener {
                        override fun onBatchAndExpirySelected(batchAndExpiry: BatchAndExpiry) {
                            activityVetProduct.batchList.add(batchAndExpiry)
                            setupVetProductDetails(binding.root)
                        }
                    }).show(requireActivity().supportFragmentManager, "dialog")
            }
        } else {
            addTextView.setTextColor(Color.DKGRAY)
            addTextView.isEnabled = false
            addTextView.text = ""
        }
    }

    /**
     * A picked product overwrites the name, actives, rate and withholding, and the existing batch
     * list is kept.
     */
    private fun vetProductClicked() {

        // Show alert for vet Product Detail
        VetProductDialogFragment.newInstance(
            object : OnVetProductListInteractionListener {
                override fun onListInteractionListener(selectedVetProduct: VetProduct) {
                    activityVetProduct.name = selectedVetProduct.name
                    activityVetProduct.actives = selectedVetProduct.actives
                    activityVetProduct.rate = selectedVetProduct.rate
                    activityVetProduct.withholding = selectedVetProduct.withholding
                    setupVetProductDetails(binding.root)
                }

            }, activityVetProduct.name, vetProducts!!
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Does nothing when the fragment has no listener.
     */
    private fun doneClicked() {
        mListener?.onVetProductSelected(activityVetProduct)
    }


    private fun initSwipe() {
        // Registers swipes in both directions and no drag directions.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Returning false means rows are never reordered.
                    return false
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // Draw the delete background while swiping left
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && GeneralHelper.getUser()
                            .grazingEnabled()
                    ) {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom - itemView.top).toFloat()
                        // The icon is a square of side height/3, one third in from the right edge.
                        // A row 90 high gives width 30, so the icon spans right-60 to right-30
                        // horizontally and top+30 to bottom-30 vertically.
                        val width = height / 3
                        val p = Paint()
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            c.drawRect(
                                RectF(
                                    itemView.right + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            // Delete icon
                            val bitmap = BitmapFactory.decodeResource(
                                this@VetTreatmentProductDetailFragment.resources,
                                R.drawable.ic_delete
                            )
                            c.drawBitmap(
                                bitmap, null, RectF(
                                    itemView.right - 2 * width,
                                    itemView.top + width,
                                    itemView.right - width,
                                    itemView.bottom - width
                                ), p
                            )
                            // The row's own translation is drawn only here, inside the left-swipe
                            // branch.
                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }
                    }
                }

                // In ItemTouchHelper the second argument carries the swipe direction, not a list
                // position.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    if (!readOnly) {
                        val p: Int = viewHolder.adapterPosition
                        val bae: BatchAndExpiry? = batchAndExpiryAdapter.getItem(p)
                        // Refreshing puts the swiped row back in place, so cancelling the
                        // confirmation leaves the list unchanged.
                        batchAndExpiryAdapter.notifyDataSetChanged()
                        // Only a left swipe on an existing batch asks for confirmation.
                        if (bae != null && position == ItemTouchHelper.LEFT) {
                            val alertDialogBuilder = AlertDialog.Builder(
                                context,
                                R.style.SwipeDialogTheme
                            )
                            alertDialogBuilder.setTitle("Remove Batch")
                            alertDialogBuilder
                                .setMessage("Are you sure you wish to remove this Batch No. and Expiry?")
                                .setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                                    for ((i, item) in activityVetProduct.batchList.withIndex()) {
                                        if (item.id == bae.id) {
                                            activityVetProduct.batchList.removeAt(i)
                                            break
                                        }
                                    }
                                    // The redraw rebuilds the adapter so the removed batch leaves
                                    // the screen.
                                    setupVetProductDetails(binding.root)
                                    dialog.dismiss()
                                }
                                .setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                                    dialog.dismiss()
                                }
                            // The confirmation is a separate dialog, so the batch stays in the
                            // model until Delete is pressed.
                            alertDialogBuilder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(batchAndExpiryRecyclerView)
    }

    interface OnVetProductListInteractionListener {
        fun onListInteractionListener(selectedVetProduct: VetProduct)
    }

    companion object {
        /**
         * Argument keys written by newInstance and read back in onCreate.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_VET_PRODUCTS = "vet_products"
        const val ARG_READ_ONLY = "read_only"

        /**
         * The listener is passed to the constructor because it is not stored in the arguments. The
         * product, product list and read-only flag are stored there, so they survive recreation.
         */
        fun newInstance(
            activityVetProduct: ActivityVetProduct?, vetProducts: ArrayList<VetProduct>,
            readOnly: Boolean, listener: OnVetProductSelectedListener?
        ) = VetTreatmentProductDetailFragment(listener).apply {
            arguments = Bundle().apply {
                putParcelable(ARG_ITEM_ID, activityVetProduct)
                putParcelableArrayList(ARG_VET_PRODUCTS, vetProducts)
                putBoolean(ARG_READ_ONLY, readOnly)
            }
        }
    }
}
