/*
 * Shows the subscription's planting records as a sectioned, swipeable list that is fed live from
 * Firebase. Child listeners keep the farms (with their paddocks) and the 100 most recently updated
 * plantings in memory. One-shot value listeners clear load flags, and checkInitialLoadComplete
 * clears initialLoad once farms, every farm's paddocks and plantings have all reported. After
 * that, each reloadTable rebuilds the sections through createSections, addRecordToSection and
 * sortRecords. The tabs pick the grouping and its direction, search swaps in a filtered list, and
 * swiping a row deletes or copies its record.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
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
import com.milenia.farmsimple.databinding.FragmentSpraylogListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogSortType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Requires a host activity that implements OnListFragmentInteractionListener and is a
 * MainActivity, because FAB calls cast requireActivity() to MainActivity.
 */
class PlantingFragment : BaseFragment() {

    private var _binding: FragmentSpraylogListBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * Set in onAttach and cleared in onDetach. It receives a tapped or auto-opened planting, and
     * every new PlantingSection is given it.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null

    /**
     * While true, createSections reads filteredPlantings instead of plantings, and reloadTable
     * leaves the FAB hidden.
     */
    private var searching = false

    /**
     * These three filters are read from shared preferences in onCreateView and refreshView, and
     * addRecordToSection applies them each time sections are rebuilt.
     */
    private var showCompletedRecords: Boolean = false
    private var showUserFarmsOnly: Boolean = false
    private var showYourRecords: Boolean = false

    /**
     * Root database reference; every path used here is built under "subscribers/<subscription
     * id>/".
     */
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * Holds the displayed sections in sectionsMap, keyed by the adapter. addRecordToSection
     * searches those sections to find where a record belongs.
     */
    private val adapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()
    /**
     * Direction of the current sort. It is passed to the adapter's sort calls and decides whether
     * the tab shows ▲ or ▼.
     */
    private var sortAscending: Boolean = true
    private val sections = ArrayList<PlantingSection>()
    /**
     * Every planting received from the child listener, one entry per Firebase key. Duplicates are
     * rejected in onChildAdded.
     */
    private val plantings: ArrayList<Planting> = ArrayList<Planting>()
    /**
     * Subset of plantings that matches the last search query; it is only shown while searching is
     * true.
     */
    private val filteredPlantings: ArrayList<Planting> = ArrayList<Planting>()
    /**
     * The active grouping. Its ordinal must equal the tab position, because tab events map
     * positions to SprayLogSortType ordinals.
     */
    private var recordSortType = SprayLogSortType.Due
    /**
     * Farms loaded by setupFarmObservers. The same list instance is handed to each section and
     * searched for paddock names in filterRecords.
     */
    private val farms = ArrayList<Farm>()

    /**
     * True until the farms node's one-shot value event has fired.
     */
    private var farmsInitialLoad: Boolean = true
    private var plantingInitialLoad: Boolean = true
    /**
     * While true, sortRecords and reloadTable do nothing, so the list is not drawn from partly
     * loaded data. checkInitialLoadComplete is the only place that sets it to false.
     */
    private var initialLoad: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The binding is nulled in onDestroyView, so a fresh layout is inflated each time the view
        // is recreated.
        if (_binding == null) {
            _binding = FragmentSpraylogListBinding.inflate(inflater, container, false)
        }

        val sharedPreferences = requireContext().getSharedPreferences(
            "com.milenia.farmsimple",
            Context.MODE_PRIVATE
        )

        // Defaults: only the user's own plantings off, completed plantings shown. The farms-only
        // filter is read only when enterprise is available; otherwise it keeps its current value,
        // which starts as false.
        showYourRecords = sharedPreferences!!.getBoolean("showYourPlantings", false)
        showCompletedRecords = sharedPreferences!!.getBoolean("showCompletedPlantings", true)
        if (Factory.enterpriseAvailable()){
            showUserFarmsOnly = sharedPreferences!!.getBoolean("showYourFarmsOnly", true)
        }
        val tabLayout = binding.spraylogsTabLayout

        // Every tab selection sets recordSortType, resets the direction (Latest starts descending,
        // the others ascending), puts the arrow on the tab text, and rebuilds the sections.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                when (position) {
                    // Selecting Latest sorts descending, so the most recently updated day comes
                    // first. For example, tapping it sets sortAscending to false and the label
                    // ends in ▼.
                    SprayLogSortType.Latest.ordinal -> {
                        recordSortType = SprayLogSortType.Latest
                        sortAscending = false
                        tab.text = SprayLogSortType.Latest.string() + "▼"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    SprayLogSortType.Due.ordinal -> {
                        recordSortType = SprayLogSortType.Due
                        sortAscending = true
                        tab.text = SprayLogSortType.Due.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    SprayLogSortType.Status.ordinal -> {
                        recordSortType = SprayLogSortType.Status
                        sortAscending = true
                        tab.text = SprayLogSortType.Status.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    SprayLogSortType.Operators.ordinal -> {
                        recordSortType = SprayLogSortType.Operators
                        sortAscending = true
                        tab.text = SprayLogSortType.Operators.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    SprayLogSortType.Contract.ordinal -> {
                        recordSortType = SprayLogSortType.Contract
                        sortAscending = true
                        tab.text = SprayLogSortType.Contract.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            // Strips the arrow from the tab being left. SprayLogSortType.valueOf takes the tab
            // position, so positions must match ordinals.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val type = SprayLogSortType.valueOf(tab.position)!!
                tab.text = type.string()
            }

            // Tapping the current tab again flips the direction. For example, Due ▲ becomes Due ▼,
            // and the sections are rebuilt and re-sorted.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val position = recordSortType.ordinal
                if (position == tab.position) {
                    sortAscending = !sortAscending

                    if (sortAscending) {
                        tab.text = recordSortType.string() + "▲"
                    } else {
                        tab.text = recordSortType.string() + "▼"
                    }
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
        })

        // Draws the starting tab from recordSortType and sortAscending. These are fields, so a
        // recreated view keeps the sort that was last chosen.
        selectSortTab(tabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // Set the adapter
        recyclerView = binding.sprayLogList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter
        // Attaches the swipe handler to the recycler view assigned just above, so it has to run
        // after that assignment.
        initSwipe()
        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)
        // On first display, all cached data is cleared and a progress indicator is shown with the
        // list and FAB hidden, until checkInitialLoadComplete reports that loading is done.
        if (initialLoad) {
            plantings.clear()
            filteredPlantings.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            farmsInitialLoad = true
            plantingInitialLoad = true
            initialLoad = true
            binding.sprayLogsProgress.setVisibility(View.VISIBLE)
            binding.sprayLogsListView.setVisibility(View.GONE)
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        } else {
            // Data already loaded (initialLoad false) is drawn straight into the new view.
            reloadTable()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment cannot work without a listener, so a host that does not implement it fails
        // immediately with a RuntimeException.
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

        // The observers are removed on stop, so each start loads the farms and plantings afresh
        farms.clear()
        plantings.clear()
        // Farm listeners are registered before the planting listeners. Both sets must report
        // before initialLoad can clear.
        setupFarmObservers()

        // Plantings live under the subscription's "planting" node. The same path plus a record id
        // is used for deleting.
        val subscriberRef =
            db.child("subscribers/" + Factory.subscription.id + "/planting")
        val childEventListener = object : ChildEventListener {
            override fun onCancelled(p0: DatabaseError) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

            // A new planting is added only if its id is not already in the list. During the
            // initial load, sortRecords and reloadTable return early, so the section built here
            // only lasts until the first full rebuild.
            override fun onChildAdded(p0: DataSnapshot, prevChild: String?) {
                val id = p0.key!!
                val record = Planting(id, p0)
                var fail = -1
                val it = plantings.iterator()
                // A linear search by id over plantings. The first match's index is kept, and -1
                // means no match.
                for ((index, r) in it.withIndex()) {
                    if (r.id == record.id) {
                        fail = index
                        break
                    }
                }
                // A record whose id is already present is ignored, so a repeated add event cannot
                // show a duplicate row.
                if (fail == -1) {
                    plantings.add(record)
                    addRecordToSection(record)
                    sortRecords()
                    reloadTable()
                }
            }

            // Replaces the cached planting that has the same id. An unknown id leaves the list
            // unchanged, but the table is still reloaded.
            override fun onChildChanged(p0: DataSnapshot, p1: String?) {
                val id = p0.key!!
                val record = Planting(id, p0)
                var success = -1
                val it = plantings.iterator()
                for ((index, r) in it.withIndex()) {
                    if (r.id == record.id) {
                        success = index
                        break
                    }
                }
                // Only the backing list is updated here; the sections reflect the change when
                // reloadTable rebuilds them.
                if (success > -1) plantings.set(success, record)
                reloadTable()
            }

            // The snapshot is turned into a Planting only to read its id. The matching entry, if
            // any, is removed and the table rebuilt.
            override fun onChildRemoved(p0: DataSnapshot) {
                val id = p0.key!!
                val record = Planting(id, p0)
                var success = -1
                val it = plantings.iterator()
                for ((index, r) in it.withIndex()) {
                    if (r.id == record.id) {
                        success = index
                        break
                    }
                }
                if (success > -1) plantings.removeAt(success)
                reloadTable()
            }
        }
        // Ordering by lastUpdatedDate and keeping the last 100 loads only the 100 most recently
        // updated plantings. A record that drops out of that window raises onChildRemoved.
        var query =
            subscriberRef.orderByChild("lastUpdatedDate")
                .limitToLast(100)
        query.addChildEventListener(childEventListener)
        // Records the listener against subscriberRef so that removeAllFirebaseObservers in onStop
        // can detach it.
        appendChildFirebaseObserver(subscriberRef, childEventListener)
        // This value listener uses the same ordered, limited query as the child listener. Firebase
        // raises the value event after the child events for the same data, so the first batch of
        // plantings is already in the list when plantingInitialLoad is cleared. It fires once per
        // onStart, so no listener is left behind; later changes arrive through the child listener.
        subscriberRef.orderByChild("lastUpdatedDate")
            .limitToLast(100).addListenerForSingleValueEvent(object:
                ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    plantingInitialLoad = false
                    checkInitialLoadComplete()
                }

                override fun onCancelled(p0: DatabaseError) {

                }
            }
            )
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    fun reloadTable() {
        // Nothing is drawn until initialLoad has cleared. Every data callback ends up here, so the
        // whole list is rebuilt on each change.
        if (!initialLoad) {
            // requireView throws if the view is gone, for example when a Firebase callback arrives
            // after onDestroyView. The catch lets the pending-item check below still run.
            try {
                requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()
                if (!searching) (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            } catch (t: Throwable) {
            }

            // On every reload, if a loaded planting has the id held in Factory.itemToOpenId, the id
            // is cleared and the planting passed to the listener to be opened, once.
            var searchTaskId = Factory.itemToOpenId

            // Factory.itemToOpenId is compared with every loaded id. If nothing matches, the id
            // stays set and is checked again on the next reload.
            val planting = plantings.firstOrNull { r -> r.id == searchTaskId }
            if (planting != null) {
                Factory.setItemToOpenId("")
                mListener?.onListFragmentInteraction(planting)
            }
            return
        }
    }

    /**
     * Re-reads the three filter preferences with the same keys and defaults as onCreateView, then
     * redraws the list with them.
     */
    fun refreshView(){
        val sharedPreferences = requireContext().getSharedPreferences(
            "com.milenia.farmsimple",
            Context.MODE_PRIVATE
        )

        showYourRecords = sharedPreferences!!.getBoolean("showYourPlantings", false)
        showCompletedRecords = sharedPreferences!!.getBoolean("showCompletedPlantings", true)
        if (Factory.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPreferences!!.getBoolean("showYourFarmsOnly", true)
        }
        reloadTable()
    }

    /**
     * Rebuilds every section from scratch. Clearing sectionsMap first means addRecordToSection
     * never matches a stale section.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()
        // While searching, only filteredPlantings is grouped, so the filter results and the normal
        // list never mix.
        if (!searching) {
            plantings.forEach { r ->
                addRecordToSection(r)
            }
        } else {
            filteredPlantings.forEach { r ->
                addRecordToSection(r)
            }
        }
        // Sorts the finished sections; it does nothing while initialLoad is true.
        sortRecords()
    }

    /**
     * Places one planting into a section of the adapter, creating the section when none matches.
     * Records that fail the preference filters are skipped entirely.
     */
    fun addRecordToSection(record: Planting) {
        // A completed record is shown only when showCompletedRecords is true. When showYourRecords
        // is set, the current user must also be one of the operators. For example, with
        // showCompletedRecords false, a completed record is hidden either way.
        val enabled = if (!showYourRecords) {
            !record.isCompleted() || showCompletedRecords
        } else {
            record.userIsOperator(Factory.user.id) && (!record.isCompleted() || showCompletedRecords)
        }
        // With showUserFarmsOnly set, the user must have access to the record's farms. date starts
        // as the current time, and only the Operators case leaves it that way.
        if ((!showUserFarmsOnly || Factory.user.hasAccessToFarms(record.farms)) && enabled) {
            var date = Date()
            var found = false
            // Each case looks for existing sections that the record belongs to. Every matching
            // section receives the record and sets found.
            when (recordSortType) {
                SprayLogSortType.Latest -> {
                    // lastUpdatedDate is in seconds and Date takes milliseconds. For example, 90
                    // seconds becomes 90000 ms.
                    date = Date((record.lastUpdatedDate * 1000).toLong())
                    val calendarDate = Calendar.getInstance()
                    calendarDate.setTime(date)
                    adapter.sectionsMap.forEach { p ->
                        val sectionDate = Calendar.getInstance()
                        sectionDate.setTime((p.value as PlantingSection).date)
                        // Two dates share a section when the year and day-of-year match in the
                        // device's default time zone, so times on the same local day group
                        // together.
                        if (calendarDate.get(Calendar.YEAR) == sectionDate.get(Calendar.YEAR) && calendarDate.get(
                                Calendar.DAY_OF_YEAR
                            )
                            == sectionDate.get(
                                Calendar.DAY_OF_YEAR
                            )
                        ) {
                            addRecordToSection((p.value as PlantingSection).itemList, record)
                            found = true
                        }
                    }
                }

                SprayLogSortType.Due -> {
                    // Due groups by scheduled day, using the same seconds-to-milliseconds
                    // conversion as Latest. A scheduled date of 0 gives Date(0).
                    date = Date(record.scheduledDate.toLong() * 1000)
                    val calendarDate = Calendar.getInstance()
                    calendarDate.setTime(date)
                    adapter.sectionsMap.forEach { p ->
                        val sectionDate = Calendar.getInstance()
                        sectionDate.setTime((p.value as PlantingSection).date)
                        if (calendarDate.get(Calendar.YEAR) == sectionDate.get(Calendar.YEAR) && calendarDate.get(
                                Calendar.DAY_OF_YEAR
                            )
                            == sectionDate.get(
                                Calendar.DAY_OF_YEAR
                            )
                        ) {
                            addRecordToSection((p.value as PlantingSection).itemList, record)
                            found = true
                        }
                    }
                }

                // Matches the section title against the status string, ignoring case. date still
                // takes the scheduled time, and it is used only if a new section is made.
                SprayLogSortType.Status -> {
                    date = Date(record.scheduledDate.toLong() * 1000)
                    adapter.sectionsMap.forEach { p ->
                        if ((p.value as PlantingSection).title.equals(record.status().string(), true)) {
                            addRecordToSection((p.value as PlantingSection).itemList, record)
                            found = true
                        }
                    }
                }

                // Matches on the joined operator names, ignoring case. A record with an empty name
                // string joins a section titled "none" in any case.
                SprayLogSortType.Operators -> {
                    adapter.sectionsMap.forEach { p ->
                        if ((p.value as PlantingSection).title.equals(record.getOperatorNames(), true) || ((p.value as PlantingSection).title.lowercase(
                                Locale.ROOT
                            ) == "none" && record.getOperatorNames().count() == 0)
                        ) {
                            addRecordToSection((p.value as PlantingSection).itemList, record)
                            found = true
                        }
                    }
                }

                SprayLogSortType.Contract -> {
                    date = Date(record.scheduledDate.toLong() * 1000)
                    // Uses the same "Contract"/"Non-Contract" titles that the new-section branch
                    // below creates, so later records find the section.
                    val title = if (record.contract) "Contract" else "Non-Contract"
                    adapter.sectionsMap.forEach { p ->
                        if ((p.value as PlantingSection).title.equals(title, true)) {
                            addRecordToSection((p.value as PlantingSection).itemList, record)
                            found = true
                        }
                    }
                }
            }
            // No section matched, so a new one is titled from the record and seeded with it.
            if (!found) {
                val section = PlantingSection(mListener)
                val value = when (recordSortType) {
                    SprayLogSortType.Latest, SprayLogSortType.Due -> {
                        // A zero date gives the title "NONE". For example, an unscheduled record
                        // (scheduledDate 0) under Due lands in a NONE section instead of one dated
                        // at the epoch.
                        if (date.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(date) else "NONE"
                    }

                    SprayLogSortType.Status -> record.status().string()
                    SprayLogSortType.Operators -> {
                        if (record.operators.count() > 0) record.getOperatorNames() else "NONE"
                    }

                    SprayLogSortType.Contract -> {
                        if (record.contract) "Contract" else "Non-Contract"
                    }
                    else -> "NONE"
                }
                // The section keeps the grouping date, which the adapter's date sorts rely on,
                // along with the shared farms list.
                section.setSection(
                    date,
                    value,
                    farms
                )
                // The first item goes straight into the list; later ones go through the private
                // overload, which keeps the list ordered.
                section.itemList.add(record)
                adapter.addSection(section)
            }
        }
    }

    /**
     * Appends a record to an existing section and re-sorts that section so its newest-updated
     * record comes first, whatever direction the tab shows.
     */
    private fun addRecordToSection(recordList: ArrayList<Planting>, record: Planting)
    {
        recordList.add(record)
        // Sorting after every insert keeps each section ordered, at the cost of a full sort for
        // each record added.
        recordList.sortByDescending { p->p.lastUpdatedDate }
    }

    /**
     * Orders the sections themselves, leaving the records inside them alone. It is skipped until
     * the initial load completes, because createSections calls it again then.
     */
    fun sortRecords() {
        if (initialLoad) return
        when (recordSortType) {
            // Latest and Due share the date sort, since both set the section date. Their only
            // difference is which record timestamp filled that date.
            SprayLogSortType.Latest, SprayLogSortType.Due -> {
                if (sortAscending) {
                    adapter.sortByDateAscending()
                } else {
                    adapter.sortByDateDescending()
                }
            }

            SprayLogSortType.Status -> adapter.sortByStatus(sortAscending)
            SprayLogSortType.Operators -> adapter.sortByName(sortAscending)
            SprayLogSortType.Contract -> adapter.sortByContract(sortAscending)
            else -> {

            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The R.menu.main_jobs resource must contain the R.id.feature_search item, or the cast
        // below fails.
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager =
            requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView =
            menu.findItem(R.id.feature_search).actionView as SearchView
        // Connects the SearchView to the activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening search hides the tabs and FAB. The list is not filtered until text is typed.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            // Filters on every keystroke, and returning true marks the change as handled.
            // Submitting does nothing extra because filtering has already happened.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })

        // Closing search shows the tabs again, rebuilds the list from all plantings, and shows the
        // FAB again.
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                stopSearch()
                (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                // Returning false lets SearchView carry out its own close handling as well.
                return false
            }
        })
    }

    /**
     * Swiping left offers deletion and swiping right offers a copy. Both only act on record rows,
     * not section headers, and only when the user has planting enabled.
     */
    private fun initSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                // Drag-to-move is turned off, because the drag flags passed above are 0.
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                // A swipe on a header row, or by a user without planting enabled, does nothing.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    if (Factory.user.plantingEnabled()) {
                        // The adapter position decides whether the swiped row is a section header.
                        if (adapter.getSectionItemViewType(viewHolder.getAdapterPosition()) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                            // Redraws the list before any dialog so the swiped row is shown again.
                            // A confirmed delete removes the node in Firebase, and onChildRemoved
                            // then drops the row.
                            adapter.notifyDataSetChanged()
                            // Rows that have no bound planting return here without opening a
                            // dialog.
                            val record: Planting = (viewHolder as PlantingViewHolder).mItem ?: return
                            when (direction) {
                                ItemTouchHelper.LEFT -> {
                                    // delete
                                    val builder = AlertDialog.Builder(
                                        context,
                                        R.style.SwipeDialogTheme
                                    )
                                    builder.setTitle("Delete Record")
                                    // A charged-out record gets only an explanation and a Cancel
                                    // button, so it cannot be deleted from here.
                                    if (record.chargedOut) {
                                        builder.setMessage("Cannot delete a record which has been charged out\n\nPlease contact FarmSimple if you think this is an error")
                                    } else {
                                        builder.setMessage("Are you sure you wish to delete this planting record?\n\nThis action cannot be undone")
                                        // Deletion removes the record's stored files first, then
                                        // its database node. The list updates through the child
                                        // listener, not locally.
                                        builder.setPositiveButton("Delete") { dialog, which ->
                                            Factory.deleteStorageFolder(
                                                FirebaseStorageOrigin.Planting,
                                                record.id
                                            )
                                            db.child("subscribers/" + Factory.subscription.id + "/planting/" + record.id)
                                                .removeValue()
                                            dialog.dismiss()
                                        }
                                    }
                                    builder.setNegativeButton("Cancel") { dialog, which ->
                                        dialog.dismiss()
                                    }
                                    builder.create().show()
                                }

                                // When the planting feature is locked, no dialog appears and the
                                // FAB is disabled instead.
                                ItemTouchHelper.RIGHT -> {
                                    // copy to new
                                    if (Factory.checkIfFeatureUnlocked(
                                            Feature.PaddocksPlanting,
                                            context!!
                                        )
                                    ) {
                                        val builder = AlertDialog.Builder(context)
                                        builder.setTitle("Copy Record")
                                        builder.setMessage("Copy this planting record?")
                                        builder.setPositiveButton("Copy") { dialog, which ->
                                            copyPlanting(record)
                                            dialog.dismiss()
                                        }
                                        builder.setNeutralButton("Cancel") { dialog, which ->
                                            dialog.dismiss()
                                        }
                                        builder.create().show()
                                    } else {
                                        (requireActivity() as MainActivity).setFabEnabled(false)
                                    }
                                }
                            }
                        }
                    }
                }

                // Paints a coloured background and an icon behind the row being swiped: red with a
                // delete icon on the right for left swipes, and the copy colour with a copy icon
                // on the left for right swipes.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // Only swipe drags are painted. Header rows and users without planting enabled
                    // get no background, and their rows are not moved by super.onChildDraw.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        if (adapter.getSectionItemViewType(viewHolder.getAdapterPosition()) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER && Factory.user.plantingEnabled()
                        ) {
                            val itemView = viewHolder.itemView
                            // The icon margin is a third of the row height, so the icon is a
                            // square one third of the height across. For example, a 90px row gives
                            // a 30px margin and a 30×30 icon.
                            val iconMargin = (itemView.bottom.toFloat() - itemView.top) / 3
                            val p = Paint()
                            // A negative dX means a swipe to the left, and the background grows in
                            // from the right edge.
                            if (dX < 0) {
                                // delete
                                p.color = ResourcesCompat.getColor(
                                    resources,
                                    R.color.swipe_delete,
                                    null
                                )
                                // The background runs from the right edge back by the swipe
                                // distance, since dX is negative, over the full row height.
                                val background = RectF(
                                    itemView.right
                                        .toFloat() + dX,
                                    itemView.top
                                        .toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)
                                val icon = BitmapFactory.decodeResource(
                                    resources,
                                    R.drawable.ic_delete
                                )
                                // Places the icon one margin in from the right edge, one margin
                                // wide, and vertically centred.
                                val iconDest = RectF(
                                    itemView.right
                                        .toFloat() - 2 * iconMargin,
                                    itemView.top
                                        .toFloat() + iconMargin,
                                    itemView.right
                                        .toFloat() - iconMargin,
                                    itemView.bottom.toFloat() - iconMargin
                                )
                                c.drawBitmap(icon, null, iconDest, p)
                                super.onChildDraw(
                                    c,
                                    recyclerView,
                                    viewHolder,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive
                                )
                            } else {
                                // copy to new
                                if (Factory.subscriptionCheckedStatus()) {
                                    if (!Factory.checkIfFeatureUnlocked(
                                            Feature.JobTracker,
                                            context!!
                                        )
                                    ) return
                                }

                                // When the subscription status has been checked and the JobTracker
                                // feature is locked, the method has already returned, so nothing
                                // is drawn and the row does not move.
                                p.color = ResourcesCompat.getColor(
                                    resources,
                                    R.color.swipe_copy,
                                    null
                                )
                                // The background runs from the left edge out by the positive swipe
                                // distance dX, over the full row height.
                                val background = RectF(
                                    itemView.left
                                        .toFloat(),
                                    itemView.top
                                        .toFloat(),
                                    itemView.left
                                        .toFloat() + dX,
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)
                                val icon = BitmapFactory.decodeResource(
                                    resources,
                                    R.drawable.ic_copy
                                )
                                // Places the icon one margin in from the left edge, one margin
                                // wide, and vertically centred.
                                val iconDest = RectF(
                                    itemView.left
                                        .toFloat() + iconMargin,
                                    itemView.top
                                        .toFloat() + iconMargin,
                                    itemView.left
                                        .toFloat() + 2 * iconMargin,
                                    itemView.bottom.toFloat() - iconMargin
                                )
                                c.drawBitmap(icon, null, iconDest, p)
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
                }

                // Creates a new planting under a fresh push key. Dates, description and notes are
                // reset and the status is set to Scheduled; only the operators are carried over
                // from the source record.
                private fun copyPlanting(record: Planting) {
                    val ref = db.child("subscribers/" + Factory.subscription.id + "/planting")
                    // push() makes a new unique child key, so the copy never overwrites an
                    // existing record.
                    val plantingRef = ref.push()

                    // Timestamps are stored as seconds in doubles, matching the
                    // seconds-to-milliseconds conversion used when grouping by date.
                    val newRecord = hashMapOf(
                        "scheduledDate" to 0.0,
                        "description" to "",
                        "notes" to "",
                        "status" to PlantingStatus.Scheduled.ordinal,
                        "startedDate" to 0.0,
                        "completedDate" to 0.0,
                        "statusUpdatedDate" to Date().time / 1000.0,
                        "statusUpdatedUserName" to Factory.user.name(),
                        "lastUpdatedDate" to Date().time / 1000.0
                    ) as MutableMap<String, Any>

                    // Keys of the form "operators/<id>" make updateChildren write each operator as
                    // a nested child under the new record.
                    if (record.operators.count() > 0) {
                        record.operators.forEach { operator ->
                            newRecord.set("operators/${operator.id}", operator.name)
                        }
                    }
                    // The write reaches the list through the planting child listener's
                    // onChildAdded, as long as the copy falls inside the 100 most recently
                    // updated.
                    plantingRef.updateChildren(newRecord)
                }
            }

        // The helper must be attached after the recycler view is assigned in onCreateView.
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Called with the planting a user taps, or with the record whose id matches
         * Factory.itemToOpenId during reloadTable.
         */
        fun onListFragmentInteraction(record: Planting)
    }

    companion object {
        fun newInstance() = PlantingFragment()
    }

    /**
     * Loads the subscription's farms. For each new farm it also listens to that farm's paddocks,
     * located by the farm's own url, so filtering and sections can use paddock data.
     */
    private fun setupFarmObservers()
    {
        val ref = db.child("subscribers/" + Factory.subscription.id + "/farms")
        val farmChildEventListener = object : ChildEventListener {
            override fun onChildAdded(
                p0: DataSnapshot,
                p1: String?
            ) {
                val id = p0.key!!
                val farm = Farm(id, p0)
                var fail = false
                // return@forEach only skips to the next farm, but fail stays true once a duplicate
                // id is seen.
                farms.forEach { f ->
                    if (f.id == farm.id) {
                        fail = true
                        return@forEach
                    }
                }
                // Paddock listeners are attached once per farm, the first time its id is added.
                if (!fail) {
                    farms.add(farm)
                    // Each farm's paddocks are read from the farm's own database url, not from the
                    // subscription node.
                    val paddockEventParent =
                        FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                    val paddockChildEventListener = object: ChildEventListener {
                        override fun onCancelled(p0: DatabaseError) {}
                        override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

                        override fun onChildAdded(p0: DataSnapshot, prevChild: String?) {
                            farm.addPaddock(p0)
                        }

                        override fun onChildChanged(p0: DataSnapshot, p1: String?) {

                        }

                        override fun onChildRemoved(p0: DataSnapshot) {

                        }
                    }
                    // Paddocks arrive in name order, and each one is added to its farm. Changes
                    // and removals are ignored.
                    var query = paddockEventParent.orderByChild("name")
                    query.addChildEventListener(paddockChildEventListener)
                    appendChildFirebaseObserver(paddockEventParent, paddockChildEventListener)
                    // Each farm reports its own paddock load through paddocksInitialLoad, and
                    // checkInitialLoadComplete waits for every farm.
                    paddockEventParent.addListenerForSingleValueEvent(object:
                        ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {
                            farm.paddocksInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(p0: DatabaseError) {

                        }
                    }
                    )
                }
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onCancelled(p0: DatabaseError) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }
        // Farm additions are the only events handled; farm changes and removals do nothing here.
        var query = ref.orderByChild("name")
        query.addChildEventListener(farmChildEventListener)
        appendChildFirebaseObserver(ref, farmChildEventListener)

        // One-shot read of the farms node. It marks the farm list as loaded and then checks
        // whether everything else has finished.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    /**
     * Called from each one-shot value listener, and it finishes the initial load only when the
     * last of them has reported.
     */
    fun checkInitialLoadComplete() {
        // The return is a non-local return from checkInitialLoadComplete. For example, with two
        // farms and one still loading paddocks, the function stops here, and that farm's value
        // event calls it again later.
        farms.forEach { f ->
            if (f.paddocksInitialLoad) return
        }
        // Both the farms node and the plantings node must have reported. Clearing initialLoad lets
        // reloadTable and sortRecords draw for the first time.
        if (!farmsInitialLoad && !plantingInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Hiding the sort tabs makes the search results appear without the grouping controls.
     */
    private fun startSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    /**
     * Restores the tabs and turns off filtering; the reload shows the full plantings list again.
     */
    private fun stopSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE
        searching = false
        reloadTable()
    }

    /**
     * Public entry point for the search text, called on each query change.
     */
    fun searchQuery(query: String) {
        filterRecords(query)
    }

    /**
     * Rebuilds filteredPlantings from plantings for the given query and redraws the list.
     */
    private fun filterRecords(query: String) {
        filteredPlantings?.clear()
        // A planting matches when its description, or the name of any paddock on any of its farms,
        // contains the query, ignoring case. For example, "north" matches a paddock named "North
        // Flat".
        if (query.count() > 0) {
            plantings.forEach { r ->
                if (r.description.contains(query, true) || r.getFarms(farms)
                        .any { f -> f.paddocks.any { p -> p.name.contains(query, true) } }
                ) {
                    filteredPlantings?.add(r)
                }
            }
        } else {
            // An empty query shows every loaded planting, so clearing the text keeps search mode
            // open with nothing filtered out.
            filteredPlantings?.addAll(plantings)
        }
        reloadTable()
    }
}
