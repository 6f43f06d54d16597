/*
 * Shows a dialog where the user picks an irrigation input type (none, chemical or fertiliser) from
 * a spinner, and then a specific item from a list filled from the subscriber's Firebase data. The
 * input passed in through the arguments seeds the starting choice in onStart. Changing the spinner
 * calls removeAllFirebaseObservers and then one of the setup*Observer methods. That method
 * attaches a child listener that fills the adapter and a single-value listener that ends the
 * initial load, and reloadInputs then shows and sorts the list. Rows report the user's pick
 * through the private listener into the selected* fields, and the OK button writes those fields
 * back into the input and passes it to mListener.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.InputCategory
import com.milenia.farmsimple.models.activities.IrrigationInput
import com.milenia.farmsimple.models.activities.IrrigationInputCategory
import com.milenia.farmsimple.models.activities.PlantingType
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * A simple [Fragment] subclass.
 */
class SelectIrrigationInputFragment(
    private val mListener: IrrigationInputDialogFragment.OnInputCategoryInteractionListener? = null
) : BaseDialogFragment() {
    /**
     * The adapter reports the chosen item through this callback, which only stores it. Nothing is
     * applied until OK reads these three fields.
     */
    private var listener: OnFragmentInteractionListener = object : OnFragmentInteractionListener {
        override fun onFragmentInteraction(type: IrrigationInputCategory, id: String, description: String) {
            selectedCategory = type
            selectedCategoryId = id
            selectedName = description
        }
    }

    private var inputRecyclerView: RecyclerView? = null
    /**
     * This must stay below listener, because property initializers run in declaration order and
     * the adapter needs the listener when it is built.
     */
    private var inputAdapter: SelectIrrigationInputCategoryRecyclerViewAdapter = SelectIrrigationInputCategoryRecyclerViewAdapter(listener)
    private var selectedCategory: IrrigationInputCategory = IrrigationInputCategory.None
    /**
     * An empty id means nothing is chosen. It also lets the archived filter keep the currently
     * chosen item.
     */
    private var selectedCategoryId = ""
    private var selectedName = ""
    private var irrigationInput: IrrigationInput? = null
    /**
     * While this is true, reloadInputs does nothing. Each category load sets it to true, and that
     * category's single-value event clears it once the existing children have arrived.
     */
    private var initialLoad = true
    /**
     * onStart can run more than once for the same dialog, so the existing input is copied into the
     * selection only the first time.
     */
    private var selectionSeeded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The input is put here by newInstance. Without it, OK never applies anything.
            irrigationInput = requireArguments().getParcelable(ARG_IRRIGATION_INPUT)
        }
    }

    /**
     * Creates the alert dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.fragment_planting_input_selection, null)!!

        // Set up spinner
        val spinner: Spinner = view.findViewById(R.id.inputTypeSpinner)
        // Spinner positions are matched against IrrigationInputCategory ordinals, so the array
        // resource must list the entries in enum order.
        val adapter = ArrayAdapter.createFromResource(requireContext(), R.array.irrigation_inputs_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Listeners left from the previous category are dropped first, so items from two
                // categories never mix in the adapter.
                removeAllFirebaseObservers()
                when (position) {
                    IrrigationInputCategory.None.ordinal -> {
                        // Choosing None hides the list and clears the selection. With a stored id
                        // such as "abc", OK then sees "" as a change and saves None.
                        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
                        selectedCategory = IrrigationInputCategory.None
                        selectedCategoryId = ""
                        selectedName = ""
                    }
                    IrrigationInputCategory.Chemical.ordinal -> setupChemicalObserver()
                    IrrigationInputCategory.Fertiliser.ordinal -> setupFertiliserObserver()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Input Type")
        builder.setView(view)
            .setPositiveButton("OK") { dialog, _ ->
                if (irrigationInput != null && selectedCategoryId != irrigationInput!!.categoryId) {
                    // The category is stored as the enum ordinal, the same int that onStart passes
                    // to setSelection.
                    irrigationInput!!.category = selectedCategory.ordinal
                    irrigationInput!!.categoryId = selectedCategoryId
                    irrigationInput!!.name = selectedName
                    mListener?.onInputCategoryInteractionListener(irrigationInput!!)
                    dialog.dismiss()
                }
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
        return builder.create()
    }

    /**
     * Can only call findViewById here once view is generated
     */
    override fun onStart() {
        super.onStart()
        val alertDialog = dialog as AlertDialog
        // The stored id is copied before the spinner changes, so the observer set up next keeps
        // that item even if it is archived.
        if (irrigationInput != null && !selectionSeeded) {
            selectionSeeded = true
            selectedCategoryId = irrigationInput!!.categoryId
            if (irrigationInput!!.category() != IrrigationInputCategory.None) {
                // setSelection fires onItemSelected, which starts loading the matching category. A
                // stored None leaves the spinner where it is.
                alertDialog.findViewById<Spinner>(R.id.inputTypeSpinner).setSelection(irrigationInput!!.category)
            }
        }

        val view = alertDialog.findViewById<RecyclerView>(R.id.inputs_list)
        inputRecyclerView = view
        if (inputRecyclerView != null) {
            inputRecyclerView!!.layoutManager = LinearLayoutManager(context)
            inputRecyclerView!!.adapter = inputAdapter
            // This restores the adapter's category when the dialog starts again. For None it is
            // skipped, and the adapter keeps whatever it had.
            if (selectedCategory != IrrigationInputCategory.None) inputAdapter.category = selectedCategory
            // The adapter gets the current id on every start, including the stored id after
            // seeding.
            inputAdapter.selectedId = selectedCategoryId
        }
    }

    /**
     * Set up Chemical Observer
     */
    fun setupChemicalObserver() {
        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
        // The initial-load gate is reset, so the list stays hidden until the new category's full
        // first batch is in.
        initialLoad = true
        inputAdapter.clearItems()
        inputAdapter.category = IrrigationInputCategory.Chemical
        // Items are read from the current subscription's chemicals node.
        val ref: DatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val chemicalChildEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val chemical = Chemical(dataSnapshot.key!!, dataSnapshot)
                // Archived chemicals are skipped unless one is the current choice. For example, an
                // archived chemical whose id equals selectedCategoryId is still listed.
                if (!chemical.archived || chemical.id == selectedCategoryId) {
                    val plantingType = PlantingType().apply {
                        id = chemical.id
                        name = chemical.name
                        // A resistance group is added after the name, so "Name" with group "A"
                        // shows as "Name (A)".
                        if (chemical.resistanceGroup.isNotEmpty()) {
                            name += " (${chemical.resistanceGroup})"
                        }
                        details = chemical.actives
                        type = InputCategory.Chemical
                    }
                    inputAdapter.addItem(plantingType)
                    // During the initial load this call returns at once. After that, each new
                    // chemical re-sorts and refreshes the list.
                    reloadInputs()
                }
            }

            // Removed, changed and moved children are ignored, so those updates do not reach an
            // open list.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(chemicalChildEventListener)
        appendChildFirebaseObserver(ref, chemicalChildEventListener)

        // Observe any data changes
        val chemicalValueEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Firebase delivers the child events for existing data before this value event, so
                // by now the adapter holds the full first batch and can be sorted once.
                initialLoad = false
                reloadInputs()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addListenerForSingleValueEvent(chemicalValueEventListener)
    }

    /**
     * Set up Fertiliser Observer
     */
    fun setupFertiliserObserver() {
        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
        initialLoad = true
        inputAdapter.clearItems()
        inputAdapter.category = IrrigationInputCategory.Fertiliser
        // Fertilisers come from the same subscriber node, under fertilisers.
        val ref: DatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val fertiliserChildEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fert = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                // The same archived rule applies as for chemicals: archived items are hidden
                // unless one is the current choice.
                if (!fert.archived || fert.id == selectedCategoryId) {
                    val plantingType = PlantingType().apply {
                        id = fert.id
                        name = fert.name
                        // For fertilisers, the details line shows the fertiliser's form instead of
                        // active ingredients.
                        details = fert.form.string()
                        type = InputCategory.Fertiliser
                    }
                    inputAdapter.addItem(plantingType)
                    reloadInputs()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(fertiliserChildEventListener)
        appendChildFirebaseObserver(ref, fertiliserChildEventListener)

        // Observe any data changes
        val fertiliserValueEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This ends this category's initial load and shows the list for the first time.
                initialLoad = false
                reloadInputs()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addListenerForSingleValueEvent(fertiliserValueEventListener)
    }

    /**
     * Reloads all the Chemicals and Fertilisers into the list at the end of insertion
     */
    private fun reloadInputs() {
        // Callbacks can arrive after the dialog is gone, so a null dialog is skipped along with
        // the initial-load phase.
        if (initialLoad || dialog == null) return
        val inputs = dialog!!.findViewById<RecyclerView>(R.id.inputs_list)
        // An empty category keeps the list hidden rather than showing a blank area.
        if (inputAdapter.itemCount > 0) {
            inputs.visibility = View.VISIBLE
            inputAdapter.sortItems()
            inputAdapter.notifyDataSetChanged()
        } else inputs.visibility = View.GONE
    }

    /**
     * The adapter calls this with the row's category, id and display name.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(type: IrrigationInputCategory, id: String, description: String)
    }

    companion object {
        private const val ARG_IRRIGATION_INPUT = "irrigation_input"

        /**
         * Only the input goes into the arguments bundle. The listener is handed to the constructor
         * instead.
         */
        fun newInstance(irrigationInput: IrrigationInput, listener: IrrigationInputDialogFragment.OnInputCategoryInteractionListener?): SelectIrrigationInputFragment {
            val fragment = SelectIrrigationInputFragment(listener)
            val args = Bundle()
            args.putParcelable(ARG_IRRIGATION_INPUT, irrigationInput)
            fragment.arguments = args
            return fragment
        }
    }
}
