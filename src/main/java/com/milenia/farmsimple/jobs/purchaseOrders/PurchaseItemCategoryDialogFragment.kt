/*
 * Shows a dialog where the user picks what a purchase item relates to: a category from a spinner,
 * then one entry of that category from a sectioned list. Picking a spinner entry resets the
 * observers and the list. Equipment and livestock rows are then streamed from the subscriber's
 * database node, and cultivar rows are built from GeneralHelper.cultivars. Row taps come back
 * through the private listener, which updates the shared selection fields. Pressing OK hands the
 * final category, id and name to the caller's listener.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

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
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.jobs.PurchaseCategory
import com.milenia.farmsimple.models.jobs.PurchaseCategorySelector
import com.milenia.farmsimple.models.jobs.PurchaseItem
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/**
 * mListener receives the final choice only when OK is pressed. When purchaseItem is given, its
 * category, id and name preselect the dialog in onStart.
 */
class PurchaseItemCategoryDialogFragment(private val mListener: OnFragmentInteractionListener? = null, private val purchaseItem: PurchaseItem? = null): BaseDialogFragment() {

    interface OnFragmentInteractionListener {
        /**
         * Called with the chosen category plus the id and display name of the picked entry; for
         * None both strings are blank.
         */
        fun onFragmentInteraction(category: PurchaseCategory, id: String, name: String)
    }

    private var sectionedRecyclerView: RecyclerView? = null

    /**
     * Current selection, changed by the spinner, by row taps and by purchaseItem in onStart, and
     * read by the OK button.
     */
    private var selectedCategory: PurchaseCategory = PurchaseCategory.Equipment
    private var selectedId: String = ""
    private var selectedName: String = ""

    /**
     * One adapter is reused for every category; each setup method clears its sections map before
     * refilling it.
     */
    private var sectionedAdapter = FsSectionedRecyclerViewAdapter()

    /**
     * Handed to every PurchaseCategorySection, so a tapped row updates the selection here and
     * pushes the new id to all sections, rather than reaching mListener directly.
     */
    private var listener: OnFragmentInteractionListener = object : OnFragmentInteractionListener {
        override fun onFragmentInteraction (category: PurchaseCategory, id: String, name: String) {
            selectedCategory = category
            selectedId = id
            selectedName = name
            updateSectionsSelectedCategoryId()
        }
    }

    /**
     * Builds the dialog body and its spinner; the RecyclerView is wired later in onStart, once the
     * dialog's views exist.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val body = requireActivity().layoutInflater.inflate(R.layout.fragment_select_job_category, null)

        val spinner: Spinner = body.findViewById(R.id.jobCategorySpinner)
        ArrayAdapter.createFromResource(requireContext(), R.array.purchase_item_categories_array, android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
        }

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Observers registered through appendChildFirebaseObserver are cleared first, so
                // switching categories starts from a fresh listener.
                removeAllFirebaseObservers()

                // The spinner position is compared with the enum ordinal, so this relies on the
                // array resource listing categories in the same order as PurchaseCategory.
                if (position == PurchaseCategory.None.ordinal) { // None
                    dialog!!.findViewById<View>(R.id.job_category_sectioned_list).visibility = View.GONE
                    selectedCategory = PurchaseCategory.None
                    selectedId = ""
                    selectedName = ""
                }

                if (position == PurchaseCategory.Equipment.ordinal) {
                    selectedCategory = PurchaseCategory.Equipment
                    setupEquipmentObserver()
                }

                if (position == PurchaseCategory.Livestock.ordinal) {
                    selectedCategory = PurchaseCategory.Livestock
                    setupLivestockObserver()
                }

                if (position == PurchaseCategory.Cultivar.ordinal) {
                    selectedCategory = PurchaseCategory.Cultivar
                    // With no id chosen, the name defaults to Fallow, matching the Fallow row,
                    // which also has a blank id.
                    if (selectedId == "") {
                        selectedName = "Fallow"
                    }
                    setupCultivarsObserver()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        // OK reports whatever the selection fields hold at that moment; Cancel only dismisses, so
        // mListener is never called.
        builder.setTitle("Select Category")
            .setView(body)
            .setPositiveButton("OK"
            ) { _, _ -> mListener?.onFragmentInteraction(
                selectedCategory,
                selectedId,
                selectedName
            ) }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                dialog.dismiss()
            }
        return builder.create()
    }

    @Suppress("DEPRECATION")
    override fun onStart() {
        super.onStart()

        val dialog = dialog as AlertDialog

        // The id and name are copied before the spinner is moved, so the rows built by the
        // selected category can be matched and scrolled to.
        if (purchaseItem != null) {
            selectedId = purchaseItem.equipmentId
            selectedName = purchaseItem.equipmentName
            // For None the spinner is not moved and keeps its current position.
            if (purchaseItem.category != PurchaseCategory.None) {
                dialog.findViewById<Spinner>(R.id.jobCategorySpinner).setSelection(purchaseItem.category.ordinal)
            }
        }

        // Looked up from the created dialog; if the view is missing, no layout manager or adapter
        // is attached.
        sectionedRecyclerView = dialog.findViewById(R.id.job_category_sectioned_list)
        if (sectionedRecyclerView != null) {
            sectionedRecyclerView!!.layoutManager = LinearLayoutManager(context)
            sectionedRecyclerView!!.adapter = sectionedAdapter
        }
    }

    // This sets up a listener that will populate the data from the at app server.
    fun setupEquipmentObserver() {
        dialog!!.findViewById<View>(R.id.job_category_sectioned_list).visibility = View.VISIBLE
        // Clearing the sections map drops rows from the previous category; the next
        // addCategoryToSection then creates a fresh section.
        sectionedAdapter.getSectionsMap().clear()

        db.child("subscribers/${GeneralHelper.getSubscription().id}/equipment")
            .let {
                val childEventListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        val id: String = dataSnapshot.key!!
                        val equipment = Equipment(id, dataSnapshot)
                        // Archived equipment never gets a row, so it cannot be picked here.
                        if (!equipment.archived) {
                            val purchaseCategory = PurchaseCategorySelector()
                            purchaseCategory.id = equipment.id
                            purchaseCategory.name = equipment.description()
                            purchaseCategory.details = equipment.type
                            purchaseCategory.type = PurchaseCategory.Equipment
                            addCategoryToSection(purchaseCategory)
                            // Each added child re-sorts and refreshes the whole adapter, then
                            // retries the scroll, so the selected row can be reached once it
                            // arrives.
                            sectionedAdapter.sortByTitle()
                            sectionedAdapter.notifyDataSetChanged()
                            scrollToSelectedCategory()
                        }
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                // The query is ordered by brand, and the reference plus listener are recorded so
                // removeAllFirebaseObservers can detach them later.
                it.orderByChild("brand").addChildEventListener(childEventListener)
                appendChildFirebaseObserver(it, childEventListener)
            }
    }


    // This sets up a listener that will populate the data from the at app server.
    fun setupLivestockObserver() {
        dialog!!.findViewById<View>(R.id.job_category_sectioned_list).visibility = View.VISIBLE
        sectionedAdapter.getSectionsMap().clear()

        db.child("subscribers/${GeneralHelper.getSubscription().id}/livestock")
            .let {
                val childEventListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        val id: String = dataSnapshot.key!!
                        val livestock = Livestock(id, dataSnapshot)
                        val purchaseCategory = PurchaseCategorySelector()
                        purchaseCategory.id = livestock.id
                        purchaseCategory.name = livestock.name
                        // Details combine the type and the head count; for example, type Cattle
                        // with number 12 gives "Cattle (12)".
                        if (livestock.type.isNotEmpty()) {
                            purchaseCategory.details = "${livestock.type} "
                        }
                        if (livestock.number >= 0) {
                            purchaseCategory.details += "(${livestock.number})"
                        }
                        purchaseCategory.type = PurchaseCategory.Livestock
                        addCategoryToSection(purchaseCategory)
                        sectionedAdapter.sortByTitle()
                        sectionedAdapter.notifyDataSetChanged()
                        scrollToSelectedCategory()
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                it.orderByChild("name").addChildEventListener(childEventListener)
                appendChildFirebaseObserver(it, childEventListener)
            }
    }

    // Fills the list with a "Fallow" entry followed by the known cultivars.
    fun setupCultivarsObserver() {
        dialog!!.findViewById<View>(R.id.job_category_sectioned_list).visibility = View.VISIBLE
        sectionedAdapter.getSectionsMap().clear()

        // The Fallow row is added before the loop, so it is always present even when
        // GeneralHelper.cultivars is empty.
        var purchaseCategory = PurchaseCategorySelector()
        purchaseCategory.id = ""
        purchaseCategory.name = "Fallow"
        purchaseCategory.type = PurchaseCategory.Cultivar
        purchaseCategory.details = ""
        addCategoryToSection(purchaseCategory)

        for (cultivar in GeneralHelper.cultivars) {
            purchaseCategory = PurchaseCategorySelector()
            purchaseCategory.id = cultivar.id
            purchaseCategory.name = cultivar.name
            purchaseCategory.type = PurchaseCategory.Cultivar
            // A cultivar with no varieties shows the fixed text No varieties instead of a name
            // list.
            if (cultivar.varieties.isNotEmpty()) {
                purchaseCategory.details = cultivar.getVarietyNames()
            } else {
                purchaseCategory.details = "No varieties"
            }
            addCategoryToSection(purchaseCategory)
        }
        sectionedAdapter.sortByTitle()
        sectionedAdapter.notifyDataSetChanged()
        scrollToSelectedCategory()
    }

    /**
     * Every row goes into the first section of the map, so all rows of a category share one
     * untitled section.
     */
    fun addCategoryToSection(jobCategory: PurchaseCategorySelector) {
        var section: PurchaseCategorySection

        // if there is already a section use that, otherwise use a blank section.
        if (sectionedAdapter.getSectionsMap().isNotEmpty() &&
            (sectionedAdapter.getSectionsMap().entries.iterator().next()).value != null) {

            section = sectionedAdapter.getSectionsMap().entries.iterator().next().value as PurchaseCategorySection
        } else {
            // Create an empty section
            section = PurchaseCategorySection(listener)
            // The section starts with the selectedId current at creation; later changes reach it
            // through updateSectionsSelectedCategoryId.
            section.setSection("", selectedId)

            // Add the category and the empty section.
            section.itemList.add(jobCategory)
            sectionedAdapter.addSection(section)
            return
        }

        // Add the category to the existing section.
        section.itemList.add(jobCategory)
    }

    @Suppress("DEPRECATION")
    fun updateSectionsSelectedCategoryId() {
        val sections = sectionedAdapter.getSectionsMap()
        for (section in sections) {
            (section.value as PurchaseCategorySection).selectedId = selectedId
        }
        sectionedAdapter.notifyDataSetChanged()
    }

    /**
     * Scrolls to the first row whose id equals selectedId; if none matches, nothing happens.
     */
    fun scrollToSelectedCategory() {
        for (section in sectionedAdapter.getSectionsMap().values) {
            // The index is within that section's itemList; for example, ids [a, b, c] with
            // selectedId b give 1, which getPositionInAdapter turns into an adapter position.
            val sectionIndex = (section as PurchaseCategorySection).itemList.indexOfFirst{ it.id == selectedId }
            if (sectionIndex > -1) {
                sectionedRecyclerView!!.smoothScrollToPosition(
                    sectionedAdapter.getPositionInAdapter(section, sectionIndex)
                )
                return
            }
        }
    }
}
