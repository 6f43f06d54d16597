/*
 * Shows a dialog where the user picks one planting input (a cultivar, with or without a variety, a
 * chemical or a fertiliser) and hands it back through mListener. newInstance stores the
 * PlantingInput in the arguments, and onCreate reads it back. onCreateDialog builds the type
 * spinner; picking a type clears any earlier observers and calls one of the setup methods. Each
 * setup method fills the shared inputAdapter from the subscriber's node in the Firebase Realtime
 * Database. Row taps write the selected fields, and OK copies those fields into plantingInput
 * before calling mListener. initialLoad keeps the list hidden until a category's first full load
 * has arrived.
 */
package com.milenia.farmsimple.paddockActivities.planting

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
import com.milenia.farmsimple.models.activities.PlantingInput
import com.milenia.farmsimple.models.activities.PlantingType
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.CultivarVariety
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/*
 * Select one item
 */
class SelectPlantingInputFragment(
    private val mListener: PlantingInputFragment.OnInputCategoryInteractionListener? = null
) : BaseDialogFragment() {
    /**
     * Read from the arguments in onCreate. OK changes this object in place and passes the same
     * instance to mListener. If it is null, OK does nothing and onStart seeds nothing.
     */
    private var plantingInput : PlantingInput? = null
    private var inputRecyclerView : RecyclerView? = null
    /**
     * Working selection: onStart seeds it from plantingInput, row taps overwrite it and choosing
     * None on the spinner resets it.
     */
    private var selectedCategory : InputCategory = InputCategory.None
    private var selectedCategoryId : String = ""
    private var selectedVarietyId : String = ""
    private var selectedName : String = ""
    /**
     * Given to the adapter so row taps update the working selection. A null varietyId is stored as
     * "", which keeps it comparable with plantingInput.varietyId when OK is pressed.
     */
    private var listener: OnFragmentInteractionListener =
        object : OnFragmentInteractionListener {
            override fun onFragmentInteraction(type: InputCategory, id: String, description: String, varietyId: String?) {
                selectedCategory = type
                selectedCategoryId = id
                selectedName = description
                selectedVarietyId = varietyId ?: ""
            }
        }
    /**
     * One adapter serves every category; each setup method clears it and sets its category before
     * adding rows.
     */
    private var inputAdapter = SelectInputCategoryRecyclerViewAdapter(listener)
    // First time observer loads we don't show fragment so we first load all data to the adapter
    // and then append the listener after the initial data load
    private var initialLoad: Boolean = true
    // Set once the stored selection has been copied, so a later onStart keeps the user's choice
    private var selectionLoaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than offer inputs it cannot hand back.
        if (savedInstanceState != null) dismiss()
        // Runs even after the dismiss above has been requested, so plantingInput is still set on a
        // recreated copy.
        arguments?.let {
            plantingInput = it.getParcelable(ARG_PLANTING)
        }
    }

    /**
     * The view is inflated with no parent because AlertDialog.Builder.setView supplies the
     * container.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val viewInflated: View = inflater.inflate(R.layout.fragment_planting_input_selection, null)

        // Spinner for choosing the input type
        val spinner: Spinner = viewInflated.findViewById(R.id.inputTypeSpinner)
        // Create an ArrayAdapter using the string array and a default spinner layout
        val adapter = ArrayAdapter.createFromResource(
            requireContext(),
            R.array.planting_inputs_array, android.R.layout.simple_spinner_item
        )
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        spinner.adapter = adapter

        // Spinner positions are compared with InputCategory ordinals, so the entries of
        // planting_inputs_array must be in the same order as the enum.
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?, position: Int, id: Long) {
                // Clears the listeners that the setup methods register through
                // appendChildFirebaseObserver before a new category attaches its own.
                removeAllFirebaseObservers()
                when(position) {
                    InputCategory.None.ordinal -> {
                        // None hides the list and clears the selection. Pressing OK then compares
                        // empty ids against the stored ones.
                        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
                        selectedCategory = InputCategory.None
                        selectedCategoryId = ""
                        selectedName = ""
                        selectedVarietyId = ""
                    }
                    InputCategory.Cultivar.ordinal -> {
                        setupCultivarObserver()
                    }
                    InputCategory.Chemical.ordinal -> {
                        setupChemicalObserver()
                    }
                    InputCategory.Fertiliser.ordinal -> {
                        setupFertiliserObserver()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
                /* do nothing */
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Input Type")
        builder.setView(viewInflated)
        // The listener is only called when the category id or the variety id differs from the
        // stored one. For example, with stored cultivar "c1" and no variety, tapping variety "v2"
        // of c1 changes only varietyId, yet it still triggers the update; tapping the same row
        // again does not.
        builder.setPositiveButton("OK") { dialog, _ ->
            if (plantingInput != null) {
                // Only action update if selection has changed
                if (selectedCategoryId != plantingInput!!.categoryId
                    || selectedVarietyId != plantingInput!!.varietyId) {
                    plantingInput!!.category = selectedCategory
                    plantingInput!!.categoryId = selectedCategoryId
                    plantingInput!!.varietyId = selectedVarietyId
                    plantingInput!!.name = selectedName
                    // Update activity input calling parent
                    mListener?.onInputCategoryInteractionListener(plantingInput!!)
                    dialog.dismiss()
                }
            }
        }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    /**
     * onStart can run more than once for one dialog. selectionLoaded makes the seeding happen only
     * the first time, while the adapter is reattached every time.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        // Set selected item based on current selected item
        if (plantingInput != null && !selectionLoaded) {
            selectionLoaded = true
            selectedCategoryId = plantingInput!!.categoryId
            selectedVarietyId = plantingInput!!.varietyId

            if (plantingInput!!.category != InputCategory.None) {
                val spinner : Spinner = dialog.findViewById(R.id.inputTypeSpinner)
                // Moving the spinner to the stored category fires onItemSelected, which loads that
                // category's list. A stored None leaves the spinner at its first position.
                spinner.setSelection(plantingInput!!.category.ordinal)
            }
        }
        inputRecyclerView = dialog.findViewById(R.id.inputs_list)
        inputRecyclerView?.let {
            // Set the adapter
            with(it) {
                layoutManager = LinearLayoutManager(this@SelectPlantingInputFragment.context)
                adapter = inputAdapter
                // The adapter's category is only overwritten when a real category is selected; the
                // ids are always passed through.
                if (selectedCategory != InputCategory.None) inputAdapter.category = selectedCategory
                inputAdapter.selectedId = selectedCategoryId
                inputAdapter.varietyId = selectedVarietyId
            }
        }
    }

    /**
     * Hides the list and sets initialLoad so that the per-child reloadInputs calls make no change
     * until the value event below arrives.
     */
    fun setupCultivarObserver() {
        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
        initialLoad = true
        inputAdapter.clearItems()
        inputAdapter.category = InputCategory.Cultivar

        // Cultivars are read from the current subscription's node; the subscription id comes from
        // GeneralHelper.Factory.
        val inputsRef = db.child("subscribers/${GeneralHelper.Factory.subscription.id}/cultivars")
        val inputListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val cultivar = Cultivar(dataSnapshot.key!!, dataSnapshot)

                // Cultivar without variety
                val cultivarType = PlantingType()
                // An empty varietyId marks the row that stands for the cultivar alone.
                cultivarType.id = cultivar.id
                cultivarType.varietyId = ""
                cultivarType.name = cultivar.name
                cultivarType.details = ""
                cultivarType.type = InputCategory.Cultivar
                inputAdapter.addItem(cultivarType)

                // For example, a cultivar Wheat with varieties B and A adds the rows Wheat,
                // Wheat/A and Wheat/B in that order.
                if (cultivar.varieties.size > 0) {
                    // This is the cultivar's own list, so sortBy reorders cultivar.varieties in
                    // place, and the loop below sees the sorted order.
                    val varieties : MutableList<CultivarVariety> = cultivar.varieties
                    if (varieties.size > 1) {
                        // Sort varieties by name to ensure they display in order in the selection list
                        varieties.sortBy { it.name }
                    }
                    for (variety in cultivar.varieties) {
                        val varietyType = PlantingType()
                        varietyType.id = cultivar.id
                        varietyType.varietyId = variety.id
                        varietyType.name = cultivar.name
                        varietyType.details = variety.name
                        varietyType.type = InputCategory.Cultivar
                        inputAdapter.addItem(varietyType)
                    }
                }

                // Does nothing until initialLoad is cleared. After that, each newly added cultivar
                // re-sorts the list and redraws it.
                reloadInputs()
            }

            // Left empty: edits, removals and moves after the first load leave the list unchanged,
            // and only additions show up.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }

        inputsRef.addChildEventListener(inputListener)
        // Append to master list so this observer is removed when this dialog closes
        appendChildFirebaseObserver(inputsRef, inputListener)

        // initially load data to adapter quietly without display, then append observer and display
        inputsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // The value callback follows the initial child callbacks, so clearing initialLoad here
            // shows the list once, with every row already loaded. The listener is removed after
            // this first call.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                initialLoad = false
                reloadInputs()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Works like setupCultivarObserver but adds one row per chemical. Archived chemicals are
     * filtered as noted below.
     */
    fun setupChemicalObserver() {
        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
        initialLoad = true
        inputAdapter.clearItems()
        inputAdapter.category = InputCategory.Chemical

        val inputsRef = db.child("subscribers/${GeneralHelper.Factory.subscription.id}/chemicals")
        val inputListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val chemical = Chemical(dataSnapshot.key!!, dataSnapshot)
                if (chemical.archived) {
                    // Only show chemicals that are archived and were previously assigned
                    if (chemical.id == selectedCategoryId) {
                        val chemicalType = PlantingType()
                        chemicalType.id = chemical.id
                        chemicalType.name = chemical.name
                        if (chemical.resistanceGroup.isNotEmpty()) {
                            // A chemical named X in resistance group 3 is listed as "X (3)". With
                            // an empty group, the name is used as it is.
                            chemicalType.name += " (" + chemical.resistanceGroup + ")"
                        }
                        // The chemical's actives are shown as the row details.
                        chemicalType.details = chemical.actives
                        chemicalType.type = InputCategory.Chemical
                        inputAdapter.addItem(chemicalType)

                        reloadInputs()
                    }
                } else {
                    val chemicalType = PlantingType()
                    chemicalType.id = chemical.id
                    chemicalType.name = chemical.name
                    if (chemical.resistanceGroup.isNotEmpty()) {
                        chemicalType.name += " (" + chemical.resistanceGroup + ")"
                    }
                    chemicalType.details = chemical.actives
                    chemicalType.type = InputCategory.Chemical
                    inputAdapter.addItem(chemicalType)

                    reloadInputs()
                }
            }

            // Left empty: after the first load, only additions change the list.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }

        inputsRef.addChildEventListener(inputListener)
        // Append to master list so this observer is removed when this dialog closes
        appendChildFirebaseObserver(inputsRef, inputListener)

        // initially load data to adapter quietly without display, then append observer and display
        inputsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // As in the cultivar case, this shows the list once the initial children have been
            // added.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                initialLoad = false
                reloadInputs()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Same flow as the chemical observer, including the archived filter, but the row details are
     * the text from the fertiliser's form.
     */
    fun setupFertiliserObserver() {
        dialog!!.findViewById<View>(R.id.inputs_list).visibility = View.GONE
        initialLoad = true
        inputAdapter.clearItems()
        inputAdapter.category = InputCategory.Fertiliser

        val inputsRef = db.child("subscribers/${GeneralHelper.Factory.subscription.id}/fertilisers")
        val inputsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val fertiliser = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                // As with chemicals, an archived fertiliser only gets a row when its id equals the
                // current selectedCategoryId.
                if (fertiliser.archived) {
                    // Only show fertilisers that are archived and were previously assigned
                    if (fertiliser.id == selectedCategoryId) {
                        val fertiliserType = PlantingType()
                        fertiliserType.id = fertiliser.id
                        fertiliserType.name = fertiliser.name
                        fertiliserType.details = fertiliser.form.string()
                        fertiliserType.type = InputCategory.Fertiliser
                        inputAdapter.addItem(fertiliserType)

                        reloadInputs()
                    }
                } else {
                    val fertiliserType = PlantingType()
                    fertiliserType.id = fertiliser.id
                    fertiliserType.name = fertiliser.name
                    fertiliserType.details = fertiliser.form.string()
                    fertiliserType.type = InputCategory.Fertiliser
                    inputAdapter.addItem(fertiliserType)

                    reloadInputs()
                }
            }

            // Left empty: after the first load, only additions change the list.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }

        inputsRef.addChildEventListener(inputsListener)
        // Append to master list so this observer is removed when this dialog closes
        appendChildFirebaseObserver(inputsRef, inputsListener)

        // initially load data to adapter quietly without display, then append observer and display
        inputsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // Clears initialLoad so that this and later reloadInputs calls show the list.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                initialLoad = false
                reloadInputs()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * The setup methods call this once per added child and once from the value event. The dialog
     * check covers callbacks that arrive once no dialog exists.
     */
    private fun reloadInputs() {
        // So we only show the dialog if and when its view is created.
        if (!initialLoad && this.dialog != null) {
            val view: RecyclerView = dialog!!.findViewById(R.id.inputs_list)
            // An empty result keeps the list hidden. An example is a chemical node where
            // everything is archived and nothing matches the selection.
            if (inputAdapter.itemCount > 0) {
                view.visibility = View.VISIBLE
                // Sorts and redraws the whole list on each call rather than inserting the single
                // new row.
                inputAdapter.sortItems()
                inputAdapter.notifyDataSetChanged()
            } else {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Callback used by rows of SelectInputCategoryRecyclerViewAdapter. The fragment's own
     * implementation turns a null varietyId into "".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(type: InputCategory, id: String, description: String, varietyId: String? = "")
    }

    companion object {
        private const val ARG_PLANTING = "planting"
        /**
         * The listener goes through the constructor and the PlantingInput through the arguments
         * bundle. Only the bundle survives recreation, which is why onCreate dismisses recreated
         * copies.
         */
        fun newInstance(pInput: PlantingInput, listener: PlantingInputFragment.OnInputCategoryInteractionListener?) =
            SelectPlantingInputFragment(listener).apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PLANTING, pInput)
                }
            }
    }

}
