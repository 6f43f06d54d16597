/*
 * Shows a dialog in which the user picks one asset category for a job from a spinner, ticks
 * individual assets of that category, and writes the picks back onto the job when OK is pressed.
 * Choosing a spinner entry attaches Firebase child listeners whose onChildAdded callbacks turn
 * each record into a JobCategory row and drop it into a section of sectionedAdapter, one per farm
 * name or a single untitled one. Tapping a row reaches the listener field, which toggles the id in
 * selectedIds and pushes the new id list to every section. onStart sets selectedType before the
 * spinner's selection callback compares against it, and stores the RecyclerView that the scroll
 * helper dereferences.
 */
package com.milenia.farmsimple.jobs.jobs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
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
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelTankStatus
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.PaddockStatus
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.SiloStatus
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobCategory
import com.milenia.farmsimple.models.jobs.JobCategoryLink
import com.milenia.farmsimple.models.jobs.JobCategoryType
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Built through newInstance; the Job it edits arrives as a parcelable argument and is only changed
 * when OK is pressed.
 */
class SelectJobCategoryFragment : BaseDialogFragment() {
    /**
     * Stays null when no arguments were set, in which case nothing is restored in onStart and OK
     * does nothing.
     */
    private var job: Job? = null

    /**
     * Assigned in onStart; scrollToSelectedJobCategory requires it to be set because it uses it
     * with !!.
     */
    private var sectionedRecyclerView: RecyclerView? = null
    /**
     * Loaded from the job in onStart, overwritten with the tapped row's type on every toggle,
     * reset to None when the spinner returns to None, and passed to updateJobCategoryLinks on OK.
     */
    private var selectedType: JobCategoryType = JobCategoryType.None

    /**
     * Working copy of the chosen links, replaced by a fresh ArrayList in onStart so toggles leave
     * the job's own list alone until OK; ids stay unique because the listener removes an existing
     * id instead of adding it twice.
     */
    private var selectedIds = arrayListOf<JobCategoryLink>()

    /**
     * Handed to every JobCategorySection; a row tap reports its type, id and description here.
     */
    private var listener = object : OnFragmentInteractionListener {
        override fun onFragmentInteraction(type: JobCategoryType, id: String, description: String) {
            selectedType = type
            // Linear search for the tapped id; -1 means it is not yet selected.
            var index = -1
            for ((i, link) in selectedIds.withIndex()) {
                if (link.id == id) {
                    index = i
                    break
                }
            }
            // Toggle: with [A] selected, tapping B gives [A, B] and tapping A again then gives
            // [B].
            if (index > -1) {
                selectedIds.removeAt(index)
            } else {
                selectedIds.add(JobCategoryLink(id, description))
            }

            // Sections hold their own copy of the ids, so they must be refreshed here for the
            // ticks to change.
            updateSectionsSelectedJobCategoryId()
        }
    }

    /**
     * Holds one JobCategorySection per farm name, plus an untitled one for equipment and
     * livestock; its sectionsMap is cleared each time a category observer is set up.
     */
    val sectionedAdapter = FsSectionedRecyclerViewAdapter()

    /**
     * Uses the class-typed getParcelable on API 33 and newer and the older untyped overload below
     * that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                job = requireArguments().getParcelable(ARG_JOB, Job::class.java)
            }
            else {
                job = requireArguments().getParcelable(ARG_JOB)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val view = inflater.inflate(R.layout.fragment_select_job_category, null)

        val spinner: Spinner = view.findViewById(R.id.jobCategorySpinner)

        // Each spinner position is compared with JobCategoryType ordinals, so the string array has
        // to list its entries in the same order as the enum constants.
        val adapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(requireContext(), R.array.job_categories_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Runs on every selection, before the branch below attaches new listeners through
                // appendChildFirebaseObserver.
                removeAllFirebaseObservers()
                // Ids chosen under another category do not carry over to the new one.
                if (position != JobCategoryType.None.ordinal && position != selectedType.ordinal) {
                    selectedIds.clear()
                }
                // None hides the list and drops all picks; the sections built for the previous
                // category stay in the adapter until another observer clears them.
                if (position == JobCategoryType.None.ordinal) {
                    val sectionedListView = dialog!!.findViewById<RecyclerView>(R.id.job_category_sectioned_list)
                    sectionedListView.visibility = View.GONE
                    selectedType = JobCategoryType.None
                    selectedIds.clear()
                }
                else if (position == JobCategoryType.Equipment.ordinal) {
                    setupEquipmentObserver()
                }
                else if (position == JobCategoryType.Paddock.ordinal) {
                    // Paddocks, fuel tanks and silos are all listed per farm, so they share
                    // setupFarmObserver and the type only picks which child node is read.
                    setupFarmObserver(JobCategoryType.Paddock)
                }
                else if (position == JobCategoryType.FuelTank.ordinal) {
                    setupFarmObserver(JobCategoryType.FuelTank)
                }
                else if (position == JobCategoryType.Silo.ordinal) {
                    setupFarmObserver(JobCategoryType.Silo)
                }
                else if (position == JobCategoryType.Livestock.ordinal) {
                    setupLivestockObserver()
                }
            }
            // Nothing to do; the list keeps whatever the last selection built.
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        builder.setTitle("Select Job Category")
        builder.setView(view)
        // selectedIds is handed over as is, with the type of the last toggled item or the job's
        // saved type.
        builder.setPositiveButton("OK") { _, _ ->
            job?.updateJobCategoryLinks(selectedType, selectedIds)
        }
        // Cancel leaves the job untouched; the toggles in selectedIds are simply discarded.
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Runs after onCreateDialog has built the dialog and again whenever the dialog restarts, each
     * time reloading selectedIds from the job and so dropping toggles that were not confirmed.
     */
    override fun onStart() {
        super.onStart()

        // The cast holds because onCreateDialog returns the dialog created by an
        // AlertDialog.Builder.
        val dialog = dialog!! as AlertDialog

        job?.let {
            val copy = it.categoryLinks
            selectedIds = ArrayList(copy!!)
            // Set before the spinner selection so onItemSelected sees the same type and does not
            // clear the restored links.
            selectedType = it.categoryType()
            // A job with no category leaves the spinner at its default entry.
            if (it.categoryType() != JobCategoryType.None) {
                val jobCategorySpinner: Spinner = dialog.findViewById(R.id.jobCategorySpinner)
                // When this changes the spinner's position, the resulting onItemSelected call
                // attaches the observer for the job's category, so the list fills without the user
                // touching the spinner.
                jobCategorySpinner.setSelection(it.categoryType().ordinal)
            }
        }

        // Setup sectioned table
        val sectionedRecyclerView: RecyclerView? = dialog.findViewById(R.id.job_category_sectioned_list)
        // Kept in the field for scrollToSelectedJobCategory.
        this.sectionedRecyclerView = sectionedRecyclerView
        sectionedRecyclerView?.layoutManager = LinearLayoutManager(context)
        sectionedRecyclerView?.adapter = sectionedAdapter
    }

    /**
     * Lists the subscription's equipment in one untitled section.
     */
    fun setupEquipmentObserver() {
        val dialog = dialog!!
        val sectionedListView = dialog.findViewById<RecyclerView>(R.id.job_category_sectioned_list)
        sectionedListView.visibility = View.VISIBLE

        // Clear the sectionsMap
        sectionedAdapter.sectionsMap.clear()

        // Fetch Equipment
        val ref = db.child("subscribers/${Factory.subscription.id}/equipment")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Firebase calls this once for each existing child as the node loads and again for
                // each later addition; archived equipment is skipped.
                val equipment = Equipment(snapshot.key!!, snapshot)
                if (!equipment.archived) {
                    val jobCategory = JobCategory()
                    jobCategory.id = equipment.id
                    jobCategory.name = equipment.description()
                    jobCategory.details = equipment.type
                    jobCategory.type = JobCategoryType.Equipment
                    jobCategory.icon = equipment.equipmentType().icon()
                    // A null farm puts the row in the untitled section.
                    addJobCategoryToSection(null, jobCategory)
                    // Re-sorting and redrawing after every single row keeps the list ordered while
                    // records arrive one at a time.
                    sectionedAdapter.sortByTitle()
                    sectionedAdapter.notifyDataSetChanged()

                    // Each arrival may bring a selected row into the list, so the scroll is
                    // retried every time.
                    scrollToSelectedJobCategory()
                }
            }

            // Edits, moves and deletions after the first load are not reflected in the list.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // The query ordering only decides arrival order; every arrival is followed by sortByTitle.
        val query = ref.orderByChild("brand")
        query.addChildEventListener(childEventListener)
        // The listener is recorded against ref, the reference the query was built from.
        appendChildFirebaseObserver(ref, childEventListener)

    }

    /**
     * Reads the subscription's farms and, for each non-archived one, attaches a second listener on
     * its paddocks, fuelTanks or silos node, grouping rows under a section titled with the farm's
     * name.
     */
    fun setupFarmObserver(categoryType: JobCategoryType) {
        val dialog = dialog!!
        val sectionedListView = dialog.findViewById<RecyclerView>(R.id.job_category_sectioned_list)
        sectionedListView.visibility = View.VISIBLE

        // Clear the sectionsMap
        sectionedAdapter.sectionsMap.clear()

        val ref = db.child("subscribers/${Factory.subscription.id}/farms")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(snapshot.key!!, snapshot)
                // Archived farms get no child listener, so their assets never appear.
                if (farm.archived) return
                when (categoryType) {
                    JobCategoryType.Paddock -> {
                        // The child node is located from the farm record's url rather than from
                        // the subscriber path.
                        val paddock_ref = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                        val childEventListener = object : ChildEventListener {
                            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                                val paddock = Paddock(snapshot.key!!, snapshot)
                                // Status is stored as an ordinal, so archived entries are those
                                // whose status equals PaddockStatus.Archived.ordinal.
                                if (paddock.status != PaddockStatus.Archived.ordinal) {
                                    val jobCategory = JobCategory()
                                    jobCategory.id = paddock.id
                                    jobCategory.name = paddock.name
                                    // Area is converted to the user's chosen units and rounded, so
                                    // 12.6 in those units shows as 13 followed by a space and the
                                    // unit text.
                                    jobCategory.details = "${paddock.convert(Factory.general.paddockUnits()).roundToInt()} ${Factory.general.paddockUnits()}"
                                    jobCategory.type = JobCategoryType.Paddock
                                    jobCategory.icon = R.drawable.ic_paddocks
                                    addJobCategoryToSection(farm, jobCategory)
                                    sectionedAdapter.sortByTitle()
                                    sectionedAdapter.notifyDataSetChanged()

                                    scrollToSelectedJobCategory()
                                }
                            }

                            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                            override fun onChildRemoved(snapshot: DataSnapshot) {}
                            override fun onCancelled(error: DatabaseError) {}
                        }
                        val query = paddock_ref.orderByChild("name")
                        query.addChildEventListener(childEventListener)
                        // Each per-farm listener is recorded as well, so one farm query can
                        // register one extra listener per non-archived farm.
                        appendChildFirebaseObserver(paddock_ref, childEventListener)
                    }
                    JobCategoryType.FuelTank -> {
                        val fuelTank_ref = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                        val childEventListener = object : ChildEventListener {
                            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                                val tank = FuelTank(snapshot.key!!, snapshot)
                                if (tank.status != FuelTankStatus.Archived.ordinal) {
                                    val jobCategory = JobCategory()
                                    jobCategory.id = tank.id
                                    jobCategory.name = tank.name
                                    jobCategory.details = tank.type().string()
                                    jobCategory.type = JobCategoryType.FuelTank
                                    jobCategory.icon = tank.icon()
                                    addJobCategoryToSection(farm, jobCategory)
                                    sectionedAdapter.sortByTitle()
                                    sectionedAdapter.notifyDataSetChanged()

                                    scrollToSelectedJobCategory()
                                }
                            }

                            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                            override fun onChildRemoved(snapshot: DataSnapshot) {}
                            override fun onCancelled(error: DatabaseError) {}
                        }
                        val query = fuelTank_ref.orderByChild("name")
                        query.addChildEventListener(childEventListener)
                        appendChildFirebaseObserver(fuelTank_ref, childEventListener)
                    }
                    else -> {
                        // Reached for Silo and for any other type passed in.
                        val silo_ref = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")
                        val childEventListener = object : ChildEventListener {
                            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                                val silo = Silo(snapshot.key!!, snapshot)
                                if (silo.status != SiloStatus.Archived.ordinal) {
                                    val jobCategory = JobCategory()
                                    jobCategory.id = silo.id
                                    jobCategory.name = silo.name
                                    // Capacity is shown like paddock area, rounded to a whole
                                    // number in the user's silo units.
                                    jobCategory.details = "${silo.convertCapacity(Factory.general.siloUnits()).roundToInt()} ${Factory.general.siloUnits()}"
                                    jobCategory.type = JobCategoryType.Silo
                                    jobCategory.icon = silo.icon()
                                    addJobCategoryToSection(farm, jobCategory)
                                    sectionedAdapter.sortByTitle()
                                    sectionedAdapter.notifyDataSetChanged()

                                    scrollToSelectedJobCategory()
                                }
                            }

                            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                            override fun onChildRemoved(snapshot: DataSnapshot) {}
                            override fun onCancelled(error: DatabaseError) {}
                        }
                        val query = silo_ref.orderByChild("name")
                        query.addChildEventListener(childEventListener)
                        appendChildFirebaseObserver(silo_ref, childEventListener)
                    }
                }
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        val query = ref.orderByChild("name")
        query.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
    }

    /**
     * Lists livestock records in the untitled section; unlike the other observers there is no
     * archive check.
     */
    fun setupLivestockObserver() {
        val dialog = dialog!!
        val sectionedListView = dialog.findViewById<RecyclerView>(R.id.job_category_sectioned_list)
        sectionedListView.visibility = View.VISIBLE

        // Clear the sectionsMap
        sectionedAdapter.sectionsMap.clear()

        val ref = db.child("subscribers/${Factory.subscription.id}/livestock")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val livestock = Livestock(snapshot.key!!, snapshot)
                val jobCategory = JobCategory()
                jobCategory.id = livestock.id
                jobCategory.name = livestock.name
                // Type Cattle with number 5 gives "Cattle (5)"; a negative number leaves "Cattle "
                // with its trailing space, and an empty type appends the count to whatever details
                // the new JobCategory already held.
                if (livestock.type.isNotEmpty()) jobCategory.details = "${livestock.type} "
                if (livestock.number >= 0) jobCategory.details += "(${livestock.number})"
                jobCategory.type = JobCategoryType.Livestock
                jobCategory.icon = livestock.typeIcon().icon()
                addJobCategoryToSection(null, jobCategory)
                sectionedAdapter.sortByTitle()
                sectionedAdapter.notifyDataSetChanged()

                scrollToSelectedJobCategory()
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        val query = ref.orderByChild("name")
        query.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
    }

    /**
     * Appends a row to the section whose title matches the farm name ignoring case, creating that
     * section if none matches.
     */
    fun addJobCategoryToSection(farm: Farm?, jobCategory: JobCategory) {
        // Rows with no farm share the section whose title comes from this fallback.
        val name = farm?.name ?: ""
        sectionedAdapter.sectionsMap.entries.forEach {
            // Titles are stored upper-cased, so the comparison has to ignore case; two farms whose
            // names differ only in case land in one section.
            if ((it.value as JobCategorySection).getTitle().equals(name, true)) {
                (it.value as JobCategorySection).getItemList().add(jobCategory)
                // Non-local return from the inline forEach, ending the whole function once the row
                // is placed.
                return
            }
        }
        val section = JobCategorySection(listener)
        // The new section gets a snapshot of the ids selected right now; later toggles reach it
        // through updateSectionsSelectedJobCategoryId.
        section.setSection(name.uppercase(Locale.ROOT), farm, selectedIds.map { it.id } as ArrayList<String>)
        section.getItemList().add(jobCategory)
        sectionedAdapter.addSection(section)
    }

    /**
     * Pushes a fresh copy of the selected ids into every section, then redraws the whole list,
     * since any row in any section may have changed state.
     */
    fun updateSectionsSelectedJobCategoryId() {
        sectionedAdapter.sectionsMap.entries.forEach {
            val section = it.value as JobCategorySection
            section.setSelectedIds(selectedIds.map { it.id } as ArrayList<String>)
        }
        sectionedAdapter.notifyDataSetChanged()
    }

    /**
     * For each section, finds the first row whose id is selected and smooth-scrolls to its adapter
     * position; since every section with a match issues its own scroll call, several calls can be
     * made in one pass.
     */
    fun scrollToSelectedJobCategory() {
        // Scroll to the first selected category in each section, then move on to the next section
        sectionedAdapter.sectionsMap.entries.forEach {
            val section = it.value as JobCategorySection
            // Advanced only past unselected rows, so at a match it equals that row's index: a
            // match on the third row scrolls to section position 2.
            var positionInSection = 0
            section.getItemList().forEach jobCategory@ {
                // Inside this lambda, it is the row from the labelled item loop, because
                // forEachIndexed names its own parameters index and link.
                selectedIds.forEachIndexed { index, link ->
                    if (link.id == it.id) {
                        if (index > -1) {
                            sectionedRecyclerView!!.smoothScrollToPosition(sectionedAdapter.getPositionInAdapter(section, positionInSection))
                            // The item loop carries the explicit label jobCategory, so this label
                            // refers to the outer sections loop: the rest of this section is
                            // skipped and the next section begins.
                            return@forEach
                        }
                    }
                }
                positionInSection++
            }
        }
    }

    companion object {
        private const val ARG_JOB = "job"

        /**
         * Stores the job under ARG_JOB, where onCreate reads it back.
         */
        fun newInstance(job: Job) =
            SelectJobCategoryFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_JOB, job)
                }
            }
    }

    /**
     * Contract through which the rows of a JobCategorySection report a tap to this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(type: JobCategoryType, id: String, description: String)
    }
}
