/*
 * Shows equipment inspection records from the subscriber's Firebase Realtime Database path as a
 * sectioned list that can be sorted, searched and swiped to delete. In onStart, a child listener
 * on the 100 records with the highest `date` keeps `records` and `filteredRecords` in step with
 * the database. A single-value listener on the same query clears the load flags. Until both flags
 * clear, reloadTable and sortRecords do nothing. Tabs set `recordSortType` and `sortAscending`.
 * createSections then rebuilds the adapter's sections from `records`, or from `filteredRecords`
 * while searching, and sortRecords orders them.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentEquipmentInspectionListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.jobs.EquipmentInspection
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The record lists and sort state are fields of the fragment, not of the binding, so they outlive
 * onDestroyView; onCreateView relies on this to redraw existing data without reloading it.
 */
class EquipmentInspectionFragment: BaseFragment() {

    companion object {

        /**
         * No arguments bundle is set, so the fragment needs no arguments to start.
         */
        fun newInstance(): EquipmentInspectionFragment {
            val fragment = EquipmentInspectionFragment()

            return fragment
        }
    }

    private var _binding: FragmentEquipmentInspectionListBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, when `_binding` is null.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is never invoked, and the search item is never
        // added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {
        // onDestroyView nulls the binding, so a fresh layout is inflated on every view creation.
        if (this._binding == null) {
            _binding = FragmentEquipmentInspectionListBinding.inflate(inflater, container, false)
        }

        val sharedPreferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPreferences.getBoolean("showYourFarmsOnly", true)
        }

        // Tabs

        binding.jobsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tapping the active tab flips the direction and swaps the arrow (▲ ascending, ▼
            // descending). For example, the Date tab showing ▼ becomes ▲, and the sections are
            // rebuilt oldest-first.
            override fun onTabReselected(tab: TabLayout.Tab) {
                if (recordSortType.ordinal == tab.position) {
                    sortAscending = !sortAscending

                    if (sortAscending) {
                        tab.text = "${recordSortType.string()}▲"
                    } else {
                        tab.text = "${recordSortType.string()}▼"
                    }

                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Drops the arrow from the tab being left. The `!!` assumes every tab position
                // maps to a sort type.
                var type = EquipmentInspectionSortType.valueOf(tab.position)!!
                tab.text = type.string()
            }

            // Tab positions must match the sort type ordinals in order. Date starts newest-first,
            // while Equipment and Operator start ascending.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == EquipmentInspectionSortType.Date.ordinal) {
                    recordSortType = EquipmentInspectionSortType.Date
                    sortAscending = false
                    tab.text = "${EquipmentInspectionSortType.Date.string()}▼"
                    createSections()
                    adapter.notifyDataSetChanged()

                } else if (tab.position == EquipmentInspectionSortType.Equipment.ordinal) {
                    recordSortType = EquipmentInspectionSortType.Equipment
                    sortAscending = true
                    tab.text = "${EquipmentInspectionSortType.Equipment.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()

                } else if (tab.position == EquipmentInspectionSortType.Operator.ordinal) {
                    recordSortType = EquipmentInspectionSortType.Operator
                    sortAscending = true
                    tab.text = "${EquipmentInspectionSortType.Operator.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
        })

        // Uses the persisted sort type and direction, so a recreated view shows the same tab and
        // arrow as before.
        selectSortTab(binding.jobsTabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // RecyclerView init

        this.recyclerView = binding.jobList
        // initSwipe attaches to `recyclerView`, so it must run after the adapter and layout
        // manager are set here.
        this.recyclerView!!.layoutManager = LinearLayoutManager(context)
        this.recyclerView!!.adapter = adapter
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.equipment_inspection_colour)

        // While the first Firebase load is pending, all collections are emptied before onStart's
        // listener repopulates them. The progress bar and hidden FAB stay until
        // checkInitialLoadComplete runs. After that first load, the existing data is drawn at
        // once.
        if (initialLoad) {
            this.records.clear()
            this.filteredRecords.clear()
            this.sections.clear()
            this.adapter.sectionsMap.clear()
            this.inspectionsInitialLoad = true
            this.initialLoad = true

            binding.jobsProgress.visibility = View.VISIBLE
            binding.jobsListView.visibility = View.GONE

            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        else {
            reloadTable()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the view hierarchy so the fragment does not hold views after they are
        // destroyed.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, or attaching fails with a RuntimeException. The
        // listener opens records and is handed to every section.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // Every read and the delete in onSwiped use this path under the current subscription id.
        val reference = db.child("subscribers/${ GeneralHelper.subscription.id}/equipmentInspections")

        // Jobs Observer

        val childListener = object: ChildEventListener {
            // Records whose id is already held are ignored. During the initial load, sortRecords
            // and reloadTable return early, so the record is only stored until
            // checkInitialLoadComplete rebuilds the list.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val inspection = EquipmentInspection(dataSnapshot.key!!, dataSnapshot)

                var targetIndex = -1
                for ((index, match) in records.withIndex()) {
                    if (match.id != inspection.id) { continue }
                    targetIndex = index
                    break
                }

                if (targetIndex != -1) {
                    return
                }

                records.add(inspection)
                addRecordToSection(inspection)
                sortRecords()
                reloadTable()
            }

            // Replaces the record at its existing index in both lists. An id not already held is
            // not inserted. reloadTable rebuilds the sections, so a changed date or name moves the
            // record to its new section.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val inspection = EquipmentInspection(dataSnapshot.key!!, dataSnapshot)

                var targetIndex = -1
                for ((index, match) in records.withIndex()) {
                    if (match.id != inspection.id) { continue }
                    targetIndex = index
                    break
                }

                if (targetIndex > -1) {
                    records[targetIndex] = inspection
                }

                val filteredIndex = filteredRecords.indexOfFirst { it.id == inspection.id }
                if (filteredIndex > -1) {
                    filteredRecords[filteredIndex] = inspection
                }

                reloadTable()
            }

            // Matches on the snapshot key and removes the record from both lists, so the search
            // results drop it too.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                var targetIndex = -1
                for ((index, match) in records.withIndex()) {
                    if (match.id != dataSnapshot.key!!) { continue }
                    targetIndex = index
                    break
                }

                if (targetIndex > -1) {
                    records.removeAt(targetIndex)
                }
                filteredRecords.removeAll { it.id == dataSnapshot.key }

                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }

        // orderByChild plus limitToLast keeps only the 100 entries with the largest `date` values.
        reference.orderByChild("date").limitToLast(100).addChildEventListener(childListener)
        this.appendChildFirebaseObserver(reference, childListener)

        // Jobs Initial load status

        reference.orderByChild("date").limitToLast(100).addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                inspectionsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {
                inspectionsInitialLoad = false
                checkInitialLoadComplete()
            }
        })
    }

    /** Reloads the recyclerview to display any changes to the data */
    fun reloadTable() {
        // Nothing is drawn until checkInitialLoadComplete has cleared `initialLoad`.
        if (this.initialLoad) { return }

        // requireView and requireActivity throw when a listener fires while there is no view or
        // the fragment is detached. The catch swallows that and any other error. The open-item
        // check below still runs either way.
        try {
            requireView().findViewById<View>(R.id.jobs_progress).setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.jobs_list_view).setVisibility(View.VISIBLE)
            createSections()
            adapter.notifyDataSetChanged()

            if (!searching) {
                (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            }
        } catch (e: Throwable) { }

        // After every reload, a record whose id matches GeneralHelper's pending id is handed to
        // the host. The id can arrive before or after the record loads.
        val idToOpen = GeneralHelper.getItemToOpenId()
        val itemToOpen = records.find {it.id == idToOpen }

        if (itemToOpen != null && mListener != null) {
            mListener?.onListFragmentInteraction(itemToOpen)
        }
    }

    /** Refreshes the view from the settings of the selected farm/account */
    fun refreshView() {
        // Rereads the stored preference for the selected farm or account and redraws.
        val sharedPreferences = requireContext().getSharedPreferences(
            "com.milenia.farmsimple",
            Context.MODE_PRIVATE
        )

        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPreferences.getBoolean("showYourFarmsOnly", true)
        }

        reloadTable()
    }

    /**
     * While true, createSections draws from `filteredRecords` instead of `records`.
     */
    private var searching = false
    private var showUserFarmsOnly: Boolean = false

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var mListener: OnListFragmentInteractionListener? = null
    /**
     * Starts false to match the Date tab's default newest-first order.
     */
    private var sortAscending = false

    private var recyclerView: RecyclerView? = null
    private var adapter = FsSectionedRecyclerViewAdapter()
    private var sections = ArrayList<EquipmentInspectionSection>()
    /**
     * Every inspection received from the listener, in arrival order; sections are built from this
     * list.
     */
    private var records = ArrayList<EquipmentInspection>()
    private var filteredRecords = ArrayList<EquipmentInspection>()
    private var recordSortType = EquipmentInspectionSortType.Date
    /**
     * Cleared by the single-value listener. `initialLoad` is cleared only afterwards, in
     * checkInitialLoadComplete.
     */
    private var inspectionsInitialLoad: Boolean = true
    private var initialLoad: Boolean = true

    /** Creates sections for the recyclerview */
    fun createSections() {
        // Clears the adapter's map because addRecordToSection finds existing sections through
        // `sectionsMap`, and stale sections would collect duplicates.
        this.sections.clear()
        this.adapter.sectionsMap.clear()

        if (!this.searching) {
            for (record in records) {
                addRecordToSection(record)
            }

        } else {
            for (record in filteredRecords) {
                addRecordToSection(record)
            }
        }

        sortRecords()
    }

    /** Adds an EquipmentInspection to a certain section of the recycler view */
    fun addRecordToSection(record: EquipmentInspection) {
        // Looks for sections whose key matches the record and adds the record to each one. Only if
        // none matches does it create a new section.
        var targetSection: EquipmentInspectionSection?
        var date = Date()
        var dateStr = ""
        var addedSection = false

        when (recordSortType) {
            EquipmentInspectionSortType.Date -> {
                // `record.date` is in seconds. For example, 86400 becomes 86,400,000 ms. Sections
                // match on the same year and day of year in the device's default time zone.
                date = Date((record.date * 1000).toLong())

                val calendarRecord = Calendar.getInstance()
                calendarRecord.time = date

                for ((_, value) in this.adapter.sectionsMap) {
                    val calendarSection = Calendar.getInstance()
                    calendarSection.time = (value as EquipmentInspectionSection).date

                    if (calendarRecord.get(Calendar.YEAR) == calendarSection.get(Calendar.YEAR)
                        && calendarRecord.get(Calendar.DAY_OF_YEAR) == calendarSection.get(Calendar.DAY_OF_YEAR)
                    ) {
                        targetSection = value
                        addRecordToSection(targetSection.itemList, record)
                        addedSection = true
                    }
                }
            }
            EquipmentInspectionSortType.Equipment -> {
                for ((_, value) in this.adapter.sectionsMap) {
                    // Matching ignores case. An empty equipment name also matches a section titled
                    // "none" in any case.
                    if ((value as EquipmentInspectionSection).title.equals(record.equipmentName, true) ||
                        (value.title.lowercase() == "none" && record.equipmentName.isEmpty())) {
                        targetSection = value
                        addRecordToSection(targetSection.itemList, record)
                        addedSection = true
                    }
                }
            }
            EquipmentInspectionSortType.Operator -> {
                for ((_, value) in this.adapter.sectionsMap) {
                    if ((value as EquipmentInspectionSection).title.equals(record.operatorName, true) ||
                        (value.title.lowercase() == "none"  && record.operatorName.isEmpty())) {
                        targetSection = value
                        addRecordToSection(targetSection.itemList, record)
                        addedSection = true
                    }
                }
            }
        }

        if (!addedSection) {
            // For Equipment and Operator, `date` is still the current time, since only the Date
            // branch assigns it. A date of 0 or less gets the title "NONE". An empty name gives an
            // empty title.
            var section = EquipmentInspectionSection(this.mListener)

            when (recordSortType) {
                EquipmentInspectionSortType.Date -> {
                    dateStr = if (date.time > 0) {
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                    } else {
                        "NONE"
                    }
                }
                EquipmentInspectionSortType.Equipment -> dateStr = record.equipmentName
                EquipmentInspectionSortType.Operator -> dateStr = record.operatorName
            }

            section.setSection(date, dateStr, recordSortType)
            section.itemList.add(record)
            this.adapter.addSection(section)
        }
    }

    /**
     * Keeps each section newest-first: the comparator returns 1 when `a` is older. Dates 5 and 9
     * end up as [9, 5].
     */
    private fun addRecordToSection(recordList: ArrayList<EquipmentInspection>, record: EquipmentInspection) {
        recordList.add(record)
        recordList.sortWith { a, b ->
            if (a.date < b.date) {
                1
            } else if (a.date > b.date) {
                -1
            } else {
                0
            }
        }
    }

    /** Sorts the sections by the current sort type */
    fun sortRecords() {
        // Skipped during the initial load because no sections are shown yet. Name sorts take the
        // direction as a parameter, while date sorts use separate adapter methods.
        if (this.initialLoad) { return }

        when (recordSortType) {
            EquipmentInspectionSortType.Date -> {
                if (sortAscending) {
                    adapter.sortByDateAscending()
                } else {
                    adapter.sortByDateDescending()
                }
            }
            EquipmentInspectionSortType.Equipment, EquipmentInspectionSortType.Operator -> {
                adapter.sortByName(sortAscending)
            }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The `feature_search` item in `main_jobs` must use a SearchView action view, or this cast
        // fails.
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        searchView.setOnSearchClickListener {
            // Hides the sort tabs and switches createSections to `filteredRecords`.
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {return true }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Refilters and redraws on every keystroke. Submit does nothing extra because the
                // list is already filtered.
                searchQuery(newText!!)
                return true
            }
        })

        // Returning false lets SearchView run its default close, which clears and collapses it.
        // stopSearch restores the full list and the tabs.
        searchView.setOnCloseListener(SearchView.OnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        })
    }

    private fun initSwipe() {
        // Drag flags are 0 and the only swipe direction is left, so rows can't be reordered or
        // swiped right.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Headers and users without file-adding rights get no background.
                // super.onChildDraw runs only inside this branch, so those rows are not moved
                // either.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER && GeneralHelper.userCanAddFiles(GeneralHelper.user)) {
                    val itemView = viewHolder.itemView

                    val h = itemView.bottom.toFloat()- itemView.top
                    // The icon is a square one third of the row height. For a 90px row, w = 30, so
                    // the icon spans right−60 to right−30 and top+30 to bottom−30.
                    val w = h / 3

                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)

                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)

                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(icon, null, RectF(itemView.right - w * 2, itemView.top + w, itemView.right - w, itemView.bottom - w), p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (GeneralHelper.userCanAddFiles(GeneralHelper.user) && adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // Redraws so the swiped row returns to place. Deletion happens only on
                    // confirmation; the database delete then reaches onChildRemoved, which updates
                    // the list.
                    adapter.notifyDataSetChanged()
                    // Non-header rows are assumed to use EquipmentInspectionViewHolder.
                    val item = (viewHolder as EquipmentInspectionViewHolder).mItem
                    if (item != null && direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context,
                            R.style.SwipeDialogTheme
                        )
                        builder.setTitle("Delete Reading")
                        builder.setMessage("Are you sure you wish to delete this equipment inspection?\n\nThis action cannot be undone")
                        builder.setPositiveButton("Delete") { dialog, m ->
                            db.child("subscribers/${GeneralHelper.subscription.id}/equipmentInspections/${item.id}").removeValue()
                            dialog.dismiss()
                        }
                        builder.setNegativeButton("Cancel") { dialog, m ->
                            dialog.dismiss()
                        }

                        builder.create().show()
                    }
                }
            }
        }

        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    /** Ends the initial load once the inspections have loaded from firebase */
    fun checkInitialLoadComplete() {
        if (!this.inspectionsInitialLoad) {
            this.initialLoad = false
            this.reloadTable()
        }
    }

    private fun startSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).setVisibility(View.GONE)
        searching = true
    }

    private fun stopSearch() {
        // Leaving search restores the tabs and redraws from `records`.
        requireView().findViewById<View>(R.id.jobs_tab_view).setVisibility(View.VISIBLE)
        searching = false
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    /**
     * Matches a case-insensitive substring in the equipment name, operator name or notes. For
     * example, "pump" matches "Water Pump". An empty query copies every record.
     */
    private fun filterRecords(query: String) {
        this.filteredRecords.clear()

        if (query.isNotEmpty()) {
            for (record in this.records) {
                if (record.equipmentName.contains(query, true) ||
                    record.operatorName.contains(query, true) ||
                    record.notes.contains(query, true)) {

                    this.filteredRecords.add(record)
                }
            }
        } else {
            this.filteredRecords.addAll(this.records)
        }

        reloadTable()
    }

    //// INTERFACES

    interface OnListFragmentInteractionListener {
        /**
         * Called from reloadTable for the record whose id GeneralHelper reports as pending. Also
         * given to each section.
         */
        fun onListFragmentInteraction(record: EquipmentInspection)
    }
}
