/*
 * Shows the subscriber's spray logs in a sectioned list, with tabs that set the grouping and sort
 * order, a search box and swipe gestures to delete or copy a log. onStart attaches Firebase
 * Realtime Database listeners for the farms, each farm's paddocks and the 100 most recently
 * updated spray logs. Value listeners clear the load flags, and checkInitialLoadComplete lowers
 * initialLoad once every flag is clear; until then reloadTable and sortSprayLogs do nothing and a
 * progress view is shown. Each reload rebuilds the adapter's sections from sprayLogs, or from
 * filteredSprayLogs while searching, through addSprayLogToSection, which applies the preference
 * filters and groups by the selected tab. The adapter then sorts the sections, and listeners
 * registered through the base class helpers are removed in onStop.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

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
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The hosting context must implement OnListFragmentInteractionListener, because onAttach throws
 * otherwise.
 */
class SprayLogFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding getter below throws if it
     * is used while no view exists.
     */
    private var _binding : FragmentSpraylogListBinding? = null

    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView : RecyclerView? = null
    /**
     * While true, createSections reads filteredSprayLogs instead of sprayLogs, and reloadTable
     * leaves the floating action button hidden.
     */
    private var searching = false
    /**
     * The three show flags are read from shared preferences in onCreateView and refreshView and
     * are checked for every log in addSprayLogToSection.
     */
    private var showCompletedSprayLogs = false
    private var showUserFarmsOnly = false
    private var showYourSprayLogs = false

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var adapter : FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()
    /**
     * Sort direction for the current tab: selecting Latest sets it to false and every other tab
     * sets it to true, and reselecting the current tab flips it.
     */
    private var sortAscending : Boolean = true
    private var sections = ArrayList<SprayLogSection>()
    /**
     * Every log delivered by the child listener, kept unique by id; it is the source for both the
     * section rebuild and the search filter.
     */
    private var sprayLogs = ArrayList<SprayLog>()
    /**
     * Search results, refilled from sprayLogs on each query change.
     */
    private var filteredSprayLogs = ArrayList<SprayLog>()
    /**
     * The ordinal of this type doubles as the tab position, both when a tab is selected and when
     * the stored tab is reselected on view creation.
     */
    private var sprayLogSortType : SprayLogSortType = SprayLogSortType.Due
    private var farms = ArrayList<Farm>()
    /**
     * Three load flags: the farms flag and the spray logs flag are cleared by their value
     * listeners. initialLoad is set false only in checkInitialLoadComplete and lives as long as
     * the fragment instance, so a recreated view skips the loading state.
     */
    private var farmsInitialLoad = true
    private var sprayLogsInitialLoad = true
    private var initialLoad = true

    /**
     * Non-null access to _binding; valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so that onCreateOptionsMenu is called and the search item is added to the menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View
    {
        // The binding is reused if it still exists; onDestroyView nulls it, so a recreated view
        // inflates a fresh one.
        if (_binding == null) {
            _binding = FragmentSpraylogListBinding.inflate(inflater, container, false)
        }

        // These are the same preference file, keys and defaults as in refreshView.
        // showUserFarmsOnly is read only when enterprise is available; otherwise it keeps its
        // current value, which starts as false.
        val pref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourSprayLogs = pref.getBoolean("showYourSprayLogs", false)
        showCompletedSprayLogs = pref.getBoolean("showCompletedSprayLogs", true)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = pref.getBoolean("showYourFarmsOnly", true)
        }

        // Each branch stores the sort type, sets its default direction and marks the tab text with
        // a triangle (up for ascending, down for descending). It then rebuilds the sections and
        // redraws the list.
        binding.spraylogsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Matching is by tab position against the enum ordinal, so the tab order in the
                // layout must follow the declaration order of SprayLogSortType.
                if (tab.position == SprayLogSortType.Latest.ordinal) {
                    sprayLogSortType = SprayLogSortType.Latest
                    // Latest starts descending, so the most recently updated day comes first; the
                    // other types start ascending.
                    sortAscending = false
                    tab.text = SprayLogSortType.Latest.string() + "\u25BC"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Due.ordinal) {
                    sprayLogSortType = SprayLogSortType.Due
                    sortAscending = true
                    tab.text = SprayLogSortType.Due.string()  + "\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Status.ordinal) {
                    sprayLogSortType = SprayLogSortType.Status
                    sortAscending = true
                    tab.text = SprayLogSortType.Status.string() + "\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Operators.ordinal) {
                    sprayLogSortType = SprayLogSortType.Operators
                    sortAscending = true
                    tab.text = SprayLogSortType.Operators.string() + "\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Contract.ordinal) {
                    sprayLogSortType = SprayLogSortType.Contract
                    sortAscending = true
                    tab.text = SprayLogSortType.Contract.string() + "\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Clears the arrow from the tab being left. The !! throws if valueOf returns null
                // for this position.
                val type = SprayLogSortType.valueOf(tab.position)
                tab.text = type!!.string()
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The direction flips only when the reselected tab belongs to the current sort
                // type. For example, reselecting Due while it is ascending turns it descending and
                // shows the down triangle.
                if (sprayLogSortType.ordinal == tab!!.position) {
                    sortAscending = !sortAscending
                    if (sortAscending) {
                        tab.text = sprayLogSortType.string() + "\u25B2"
                    }
                    else {
                        tab.text = sprayLogSortType.string() + "\u25BC"
                    }
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
        })
        // Shows the stored sort type and direction on the tab bar of a newly created view, so
        // returning to the fragment keeps the earlier choice.
        selectSortTab(binding.spraylogsTabLayout.getTabAt(sprayLogSortType.ordinal), sprayLogSortType.string(), sortAscending)

        val rView: RecyclerView = binding.sprayLogList
        recyclerView = rView
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter
        // Must run after the adapter is set, because the swipe callback looks up row types through
        // the adapter.
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // While data is still loading, all lists and the adapter's sections are emptied and the
        // progress view replaces the list. Once loading has finished, the already held data is
        // redrawn at once.
        if (initialLoad) {
            sprayLogs.clear()
            filteredSprayLogs.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            farmsInitialLoad = true
            sprayLogsInitialLoad = true
            initialLoad = true

            // Stays visible until checkInitialLoadComplete calls reloadTable, which swaps the
            // progress view for the list.
            binding.sprayLogsProgress.visibility = View.VISIBLE
            binding.sprayLogsListView.visibility = View.GONE
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        else {
            reloadTable()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // After this point the binding getter throws, so later code that reaches the view goes
        // through requireView instead.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeps the host as the listener that receives taps and the item-to-open callback.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // reloadTable checks this for null before opening an item.
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // The observers are removed on stop, so each start loads the farms and spray logs afresh
        farms.clear()
        // Combined with the id check in onChildAdded, this prevents a log from being listed twice
        // when the listener replays the existing children.
        sprayLogs.clear()
        setupFarmObservers()

        // Get spray logs
        val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs")

        // Each callback updates sprayLogs by id and then calls reloadTable, which rebuilds every
        // section once the initial load is done.
        val getDataListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Get SprayLog Object and use the values to update the UI
                val sprayLog = SprayLog(dataSnapshot.key!!, dataSnapshot)
                // A log already seen by id is skipped instead of being listed twice.
                for (value in sprayLogs) {
                    if (value.id == sprayLog.id) {
                        return
                    }
                }
                // During the initial load, sortSprayLogs and reloadTable return at once, so only
                // this direct insert into a section takes effect. Afterwards, reloadTable clears
                // the sections and rebuilds them from sprayLogs.
                sprayLogs.add(sprayLog)

                addSprayLogToSection(sprayLog)
                sortSprayLogs()
                reloadTable()
            }

            // The log is replaced in place by id; a changed log that is not in the list leaves the
            // list unchanged.
            override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?) {
                // A SprayLog has changed, use the key to determine if we are displaying this
                // SprayLog and if so displayed the changed SprayLog.
                val sprayLog = SprayLog(dataSnapshot.key!!, dataSnapshot)

                for ((index, value) in sprayLogs.withIndex()) {
                    if (value.id != sprayLog.id) {
                        continue
                    }

                    sprayLogs[index] = sprayLog
                    break
                }

                reloadTable()
            }

            // Only the key of the snapshot is needed to find the log to remove.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // A SprayLog has been removed, use the key to determine if we are displaying this
                // SprayLog and if so remove it.
                val sprayLog = SprayLog(dataSnapshot.key!!, dataSnapshot)

                for ((index, value) in sprayLogs.withIndex()) {
                    if (value.id != sprayLog.id) {
                        continue
                    }

                    // The break that follows is required, because continuing the for loop over the
                    // list after removeAt could throw a ConcurrentModificationException.
                    sprayLogs.removeAt(index)
                    break
                }

                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Ordering by lastUpdatedDate and taking the last 100 gives the 100 logs with the greatest
        // lastUpdatedDate; older logs never reach sprayLogs.
        val query = ref.orderByChild("lastUpdatedDate").limitToLast(100)
        query.addChildEventListener(getDataListener)
        appendChildFirebaseObserver(ref, getDataListener)

        val valueListener = object : ValueEventListener
        {
            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                sprayLogsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError)
            {
            }
        }

        // This value listener uses the same last-100 query as the child listener. Its first
        // callback comes after the initial child events, so clearing sprayLogsInitialLoad here
        // means every existing log is already in sprayLogs. It fires once per onStart, so no
        // listener is left behind; later changes reach the table through the child listener.
        ref.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(valueListener)
    }

    override fun onStop() {
        super.onStop()
        // This removes the observers registered through appendChildFirebaseObserver and
        // appendValueFirebaseObserver; onStart clears the lists and attaches them again.
        removeAllFirebaseObservers()
    }

    /**
     * Does nothing until the initial load completes, so the many child events during loading do
     * not each rebuild the table.
     */
    fun reloadTable() {
        if (initialLoad) {
            return
        }

        // requireView and requireActivity throw when the fragment has no view or activity. The
        // catch swallows that, so the list update is skipped but the item-to-open check below
        // still runs.
        try {
            requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
            requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE

            createSections()
            adapter.notifyDataSetChanged()

            // The button stays hidden during a search, matching the search-open handler that hid
            // it.
            if (searching == false) {
                (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            }
        }
        catch (e: Throwable) {
        }

        // Navigate to spray log if this was ID passed in
        val itemToOpen = GeneralHelper.itemToOpenId
        // This runs on every reload until the log is loaded; the id is then cleared so later
        // reloads do not open it again.
        val openItem = sprayLogs.firstOrNull {
            it.id == itemToOpen
        }

        if (openItem != null && mListener != null) {
            GeneralHelper.setItemToOpenId("")
            mListener!!.onListFragmentInteraction(openItem)
        }
    }

    /**
     * Re-reads the filter preferences with the same keys and defaults as onCreateView, then
     * rebuilds; nothing is redrawn before the initial load has finished.
     */
    fun refreshView() {
        val pref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourSprayLogs = pref.getBoolean("showYourSprayLogs", false)
        showCompletedSprayLogs = pref.getBoolean("showCompletedSprayLogs", true)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = pref.getBoolean("showYourFarmsOnly", true)
        }
        reloadTable()
    }

    /**
     * Rebuilds every section from scratch, so the section count and contents always follow the
     * current list, filter flags and sort type; an empty list leaves no sections.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()

        if (searching == false) {
            for (sprayLog in sprayLogs) {
                addSprayLogToSection(sprayLog)
            }
        }
        else {
            for (sprayLog in filteredSprayLogs) {
                addSprayLogToSection(sprayLog)
            }
        }

        sortSprayLogs()
    }

    /**
     * Decides whether a log is shown, then either appends it to an existing section that matches
     * under the current sort type or creates a new section for it.
     */
    fun addSprayLogToSection(sprayLog : SprayLog) {
        var canAddSlog = false

        // Check if this spray log should be displayed according to user spray log filter settings
        if (!showYourSprayLogs) {
            // For example, with showCompletedSprayLogs false a completed log is hidden and an open
            // one is shown. With showYourSprayLogs true, the log must also list the current user
            // as an operator.
            canAddSlog = !sprayLog.isCompleted() || showCompletedSprayLogs
        }
        else {
            canAddSlog = sprayLog.userIsOperator(GeneralHelper.user.id) && (!sprayLog.isCompleted() || (showCompletedSprayLogs))
        }

        // If the user only wants to see their own farms then we also need to check that they have access to
        // this Spray Log's farms.
        if (showUserFarmsOnly && !GeneralHelper.user.hasAccessToFarms(sprayLog.sprayFarms)) {
            canAddSlog = false
        }

        // Display spray log
        if (canAddSlog) {
            // These are defaults; every case in the section-creation block below overwrites the
            // name. The date stays at the current time for Operators.
            var sectionDate : Date = Date()
            var sectionName : String = "Contract"
            var sectionExists = false

            when (sprayLogSortType) {
                SprayLogSortType.Latest -> {
                    // Use the spray log's last updated date
                    sectionDate = Date((sprayLog.lastUpdatedDate * 1000).toLong())
                    val searchDate : Calendar = Calendar.getInstance()
                    searchDate.time = sectionDate

                    // Check if any sections exist on the same day
                    for ((key, value) in adapter.sectionsMap) {
                        val calendar : Calendar = Calendar.getInstance()
                        val sectionDate : Date = (value as SprayLogSection).date
                        calendar.time = sectionDate
                        if (searchDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                                && searchDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                            addSprayLogToSection(value.itemList, sprayLog)
                            sectionExists = true
                        }
                    }
                }
                SprayLogSortType.Due -> {
                    // Use the spray log's due date
                    sectionDate = Date(sprayLog.dueDate.toLong() * 1000)
                    val searchDate : Calendar = Calendar.getInstance()
                    searchDate.time = sectionDate

                    // Check if any sections exist on the same day
                    for ((key, value) in adapter.sectionsMap) {
                        val calendar : Calendar = Calendar.getInstance()
                        val sectionDate : Date = (value as SprayLogSection).date
                        calendar.time = sectionDate
                        if (searchDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                                && searchDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                            addSprayLogToSection(value.itemList, sprayLog)
                            sectionExists = true
                        }
                    }
                }
                // The title is compared with the status string ignoring case. The due date is
                // still kept as the date of any section created for the log.
                SprayLogSortType.Status -> {
                    // Use the spray log's due date
                    sectionDate = Date(sprayLog.dueDate.toLong() * 1000)

                    // Check if any sections exist with the same status
                    for ((key, value) in adapter.sectionsMap) {
                        if ((value as SprayLogSection).title.equals(sprayLog.status().string(), true)) {
                            addSprayLogToSection(value.itemList, sprayLog)
                            sectionExists = true
                        }
                    }
                }
                // A log with no operator names joins the section titled NONE, which is the title
                // given when a section is created for a log with no operators.
                SprayLogSortType.Operators -> {
                    // Check if any sections exist with the same operators
                    for ((key, value) in adapter.sectionsMap) {
                        if ((value as SprayLogSection).title.equals(sprayLog.getOperatorNames(), true)
                            || value.title.lowercase() == "none" && sprayLog.getOperatorNames().length == 0) {
                            addSprayLogToSection(value.itemList, sprayLog)
                            sectionExists = true
                        }
                    }
                }
                SprayLogSortType.Contract -> {
                    // Use the spray log's due date
                    sectionDate = Date(sprayLog.dueDate.toLong() * 1000)

                    // Check if any sections exist with the same contract type
                    val title : String = if (sprayLog.contract) "Contract" else "Non-Contract"
                    for ((key, value) in adapter.sectionsMap) {
                        if ((value as SprayLogSection).title.equals(title, true)) {
                            addSprayLogToSection(value.itemList, sprayLog)
                            sectionExists = true
                        }
                    }
                }
                else -> {}
            }

            // The title chosen here must equal the one compared in the matching loops above;
            // otherwise each matching log would create a duplicate section.
            if (!sectionExists) {
                // Create a new section
                val section = SprayLogSection(mListener)
                when (sprayLogSortType) {
                    SprayLogSortType.Latest, SprayLogSortType.Due -> {
                        // A zero date, such as the 0.0 due date written by copySprayLog, gives
                        // epoch time 0, so the log goes under NONE instead of a formatted day.
                        if (sectionDate.time > 0) {
                            val formatter = DateFormat.getDateInstance(DateFormat.MEDIUM)
                            sectionName = formatter.format(sectionDate)
                        }
                        else {
                            sectionName = "NONE"
                        }
                    }
                    SprayLogSortType.Contract -> { sectionName = if (sprayLog.contract) "Contract" else "Non-Contract" }
                    SprayLogSortType.Status -> { sectionName = sprayLog.status().string() }
                    SprayLogSortType.Operators -> {
                        // Creation checks the size of the operators list, while matching checks
                        // the length of the joined names; both send a log with no operators to
                        // NONE.
                        if (sprayLog.operators.size > 0) {
                            sectionName = sprayLog.getOperatorNames()
                        }
                        else {
                            sectionName = "NONE"
                        }
                    }
                    else -> { sectionName = "NONE" }
                }

                section.setSection(sectionDate, sectionName, farms)
                section.itemList.add(sprayLog)

                // The adapter keeps its sections in sectionsMap, which the matching loops above
                // iterate over and createSections clears.
                adapter.addSection(section)
            }
        }
    }

    /**
     * Appends the log and re-sorts the list by lastUpdatedDate, newest first. For example, adding
     * 200 to [300, 100] gives [300, 200, 100].
     */
    private fun addSprayLogToSection(sprayLogsList: ArrayList<SprayLog>, sprayLog : SprayLog)
    {
        sprayLogsList.add(sprayLog)
        sprayLogsList.sortWith { p0, p1 ->
            when {
                p0.lastUpdatedDate < p1.lastUpdatedDate -> 1
                p0.lastUpdatedDate > p1.lastUpdatedDate -> -1
                else -> 0
            }
        }
    }

    /**
     * Orders the sections through the adapter, using the comparison that matches the current sort
     * type and direction; it is skipped during the initial load.
     */
    fun sortSprayLogs() {
        if (initialLoad) {
            return
        }

        when (sprayLogSortType) {
            SprayLogSortType.Due, SprayLogSortType.Latest -> {
                if (sortAscending) {
                    adapter.sortByDateAscending()
                }
                else {
                    adapter.sortByDateDescending()
                }
            }
            SprayLogSortType.Status -> { adapter.sortByStatus(sortAscending) }
            SprayLogSortType.Operators -> { adapter.sortByName(sortAscending) }
            SprayLogSortType.Contract -> { adapter.sortByContract(sortAscending) }
            else -> {}
        }
    }

    companion object {
        fun newInstance(): SprayLogFragment = SprayLogFragment()
    }

    /**
     * Inflates the menu and wires its SearchView: opening the view starts a search, each text
     * change filters and redraws the list, and closing restores the full list.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // startSearch hides the tab bar and sets searching, so later reloads build sections from
        // filteredSprayLogs.
        searchView?.setOnSearchClickListener {
            startSearch()

            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering runs on every keystroke, so there is nothing left to do on submit, which
            // only reports the event as handled.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })

        searchView?.setOnCloseListener {
            stopSearch()

            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)

            // Returning false lets the SearchView run its default close behaviour after this
            // listener.
            false
        }
    }

    /**
     * Sets up swipes on list rows: swiping left draws a delete background and asks to confirm
     * deletion, and swiping right draws a copy background and offers to copy the log.
     */
    private fun initSwipe(){
        // No drag directions are given and both horizontal swipe directions are enabled, so rows
        // can be swiped but not reordered.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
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
                // Backgrounds are drawn only for item rows, not section headers, and only when the
                // user has spray logs enabled.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon is a square one third of the row height, inset by that size. For a
                    // 90 px row, icSize is 30, so the icon spans 30 to 60 px vertically and lies
                    // 30 to 60 px in from the edge.
                    val icSize: Float = (itemView.bottom.toFloat() - (itemView.top.toFloat())) / 3

                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER && GeneralHelper.user.sprayLogEnabled() ) {
                        val p = Paint()
                        // A negative dX means a left swipe; the red strip covers the revealed area
                        // from the right edge plus dX to the right edge.
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            c.drawRect(RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)

                            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(bitmap, null,
                                RectF(itemView.right.toFloat() - 2*icSize, itemView.top.toFloat() + icSize,    itemView.right.toFloat() - icSize, itemView.bottom.toFloat() - icSize),
                                p)

                            // The super call is made only in the branches that draw a background,
                            // so in the other cases this method does not move the row.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                        else {
                            // The copy background is drawn when the subscription status has not
                            // been checked or the job tracker feature is unlocked.
                            if (!GeneralHelper.subscriptionCheckedStatus() || GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                                p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                                c.drawRect(RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat()), p)

                                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                                c.drawBitmap(bitmap, null,
                                    RectF(itemView.left.toFloat() + icSize, itemView.top.toFloat() + icSize, itemView.left.toFloat() + 2*icSize, itemView.bottom.toFloat() - icSize),
                                    p)

                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            }
                        }
                    }
                }
            }

            // Header rows and users without spray logs enabled cannot delete or copy through a
            // swipe.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (!GeneralHelper.user.sprayLogEnabled() || adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    return
                }

                // The swipe itself removes nothing, so redrawing puts the swiped row back. A
                // deleted log leaves the list later through the child-removed listener.
                adapter.notifyDataSetChanged()

                val item = (viewHolder as SprayLogViewHolder).mItem ?: return

                if (direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Spray Log")

                    // A log that has been charged out gets only an explanation and Cancel, with no
                    // Delete button.
                    if (item.chargedOut) {
                        val message = "Cannot delete a record which has been charged out\n\nPlease contact FarmSimple if you think this is an error"
                        builder.setMessage(message)
                    }
                    else {
                        val message = "Are you sure you wish to delete this spray log?\n\nThis action cannot be undone"
                        builder.setMessage(message)
                        // The storage folder is deleted first, then the database node is removed;
                        // the onChildRemoved listener then takes the log out of the list.
                        builder.setPositiveButton("Delete") { dialog, _ ->
                            // Delete storage folder
                            GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.SprayLog, item.id)

                            // Delete spraylog
                            db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs/" + item.id).removeValue()

                            dialog.dismiss()
                        }
                    }
                    builder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }

                    builder.create().show()
                }
                else if (direction == ItemTouchHelper.RIGHT) {
                    // Copying needs the paddocks spraying feature; without it, the floating action
                    // button is disabled instead.
                    if (GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksSpraying, context!!)) {
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Copy Spray Log")

                        val message = "Copy this spray log?"
                        builder.setMessage(message)
                        builder.setPositiveButton("Copy with Chemicals") { dialog, _ ->
                            copySprayLog(item, true)

                            dialog.dismiss()
                        }
                        builder.setNegativeButton("Copy without Chemicals") { dialog, _ ->
                            copySprayLog(item, false)

                            dialog.dismiss()
                        }
                        builder.setNeutralButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }

                        builder.create().show()
                    }
                    else {
                        (requireActivity() as MainActivity).setFabEnabled(false)
                    }
                }
            }

            // Writes a new log under a freshly pushed key. The log keeps the equipment, nozzle,
            // pressure, boom, tank and water settings, while the dates are reset to zero, the crop
            // and notes are blanked and the status is set to Raised. The status and last-updated
            // times are set to now in seconds.
            private fun copySprayLog(sprayLog: SprayLog, withChemicals: Boolean) {
                val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs").push()

                var incorrectChemicalsLinked = false

                val createSprayLog = hashMapOf<String, Any>(
                    "dueDate" to 0.0,
                    "crop" to "",
                    "equipmentId" to sprayLog.equipmentId,
                    "nozzle" to sprayLog.nozzle,
                    "operatingPressure" to sprayLog.operatingPressure,
                    "operatingPressureUnits" to sprayLog.operatingPressureUnits.ordinal,
                    "boomHeight" to sprayLog.boomHeight,
                    "boomHeightUnits" to sprayLog.boomHeightUnits.ordinal,
                    "totalWaterInTank" to sprayLog.totalWaterInTank,
                    "tankUnits" to sprayLog.tankUnits,
                    "waterRate" to sprayLog.waterRate,
                    "waterRateUnits" to sprayLog.waterRateUnits,
                    "notes" to "",
                    "status" to SprayLogStatus.Raised.ordinal,
                    "startedDate" to 0.0,
                    "completedDate" to 0.0,
                    "statusUpdatedDate" to Date().time.toDouble() / 1000,
                    "lastUpdatedDate" to Date().time.toDouble() / 1000
                )

                // Add Operators
                if (sprayLog.operators.size > 0) {
                    for (operator in sprayLog.operators) {
                        createSprayLog["operators/${operator.id}"] = operator.name
                    }
                }

                // Add Nozzle List
                if (sprayLog.nozzles.size > 0) {
                    for (nozzle in sprayLog.nozzles) {
                        createSprayLog["nozzles/${nozzle.id}"] = nozzle.name
                    }
                }

                // Include chemicals?
                if (withChemicals) {
                    // Add Chemicals
                    for (chemical in sprayLog.chemicals) {
                        // A chemical with an empty chemId is still copied; it only triggers the
                        // warning shown after the write.
                        if (chemical.chemId.isEmpty()) {
                            incorrectChemicalsLinked = true
                        }

                        // push here only generates a key for the chemical; the data is written
                        // through the parent map under "chemicals/<key>".
                        val chemRef = ref.child("chemicals").push()
                        val sprayLogChemical = hashMapOf<String, Any?>(
                            "chemId" to chemical.chemId,
                            "name" to chemical.name,
                            "resistanceGroup" to chemical.resistanceGroup,
                            "applicationRate" to chemical.applicationRate,
                            "applicationRateUnits" to chemical.applicationRateUnits.ordinal,
                            "totalInTank" to chemical.totalInTank,
                            "tankUnits" to chemical.tankUnits.ordinal,
                        )
                        // Only batch entries with a non-empty id are copied, and they are keyed by
                        // that id.
                        if (chemical.batchNos.isNotEmpty()) {
                            val batchNoList = HashMap<String, Any>()
                            for (batchNoObj in chemical.batchNos) {
                                if (batchNoObj.id.isNotEmpty()) {
                                    val pairOfBatchNo = hashMapOf(
                                        "chemId" to batchNoObj.chemId,
                                        "batchNo" to batchNoObj.batchNo,
                                        "dom" to batchNoObj.dom,
                                    )
                                    batchNoList[batchNoObj.id] = pairOfBatchNo
                                }
                            }
                            sprayLogChemical["batchNos"] = batchNoList
                        }
                        createSprayLog["chemicals/${chemRef.key}"] = sprayLogChemical
                    }
                }

                // All fields go in one multi-path update, and the spray log child listener then
                // adds the new log to the list.
                ref.updateChildren(createSprayLog)

                // The warning is shown straight after the write call, without waiting for it to
                // finish.
                if (incorrectChemicalsLinked) {
                    GeneralHelper.displayWarningAlert(context, "One or more chemicals are not linked to an asset. Please review chemical list and link unassigned chemicals (indicated as red) to an asset.")
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Loads the farms, and for each farm its paddocks, so that sections and paddock search have
     * the data they need. Each value callback clears a load flag and then calls
     * checkInitialLoadComplete.
     */
    private fun setupFarmObservers() {
        // Get farms
        val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")

        // Only onChildAdded acts: it stores the farm and starts watching its paddocks.
        val getDataListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, p1: String?)
            {
                // New farm added, use the data to populate the UI

                // Get Farm Object and use the values to update the UI
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // Farms are matched by id for the same reason as spray logs.
                for (existingFarm in farms)
                {
                    if (existingFarm.id == farm.id)
                    {
                        return
                    }
                }
                farms.add(farm)

                // Get any paddocks associated with this farm
                val paddockRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")

                // New paddock added, store it against the farm
                val getDataListener = object : ChildEventListener
                {
                    override fun onChildAdded(paddockData: DataSnapshot, p1: String?)
                    {
                        // Paddocks are stored on the farm object, where filterSprayLogs searches
                        // their names.
                        farm.addPaddock(paddockData)
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?)
                    {
                    }

                    override fun onChildRemoved(paddockData: DataSnapshot)
                    {
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?)
                    {
                    }

                    override fun onCancelled(databaseError: DatabaseError)
                    {
                    }
                }
                val query = paddockRef.orderByChild("name")
                query.addChildEventListener(getDataListener)
                appendChildFirebaseObserver(paddockRef, getDataListener)

                val valueListener = object : ValueEventListener
                {
                    override fun onDataChange(dataSnapshot: DataSnapshot)
                    {
                        farm.paddocksInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError)
                    {
                    }
                }

                // Unlike the farm and spray log value listeners, this one stays attached, so it is
                // registered for removal in onStop. Each callback clears the farm's
                // paddocksInitialLoad flag.
                paddockRef.addValueEventListener(valueListener)
                appendValueFirebaseObserver(paddockRef, valueListener)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?)
            {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot)
            {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        val query = ref.orderByChild("name")
        query.addChildEventListener(getDataListener)
        appendChildFirebaseObserver(ref, getDataListener)

        val valueListener = object : ValueEventListener
        {
            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError)
            {
            }
        }
        // Fires once, after the initial farm children, so every existing farm is in farms before
        // farmsInitialLoad is cleared.
        ref.addListenerForSingleValueEvent(valueListener)
    }

    /**
     * Loading counts as complete only when every known farm has its paddocks, the farm list has
     * loaded and the spray logs have loaded. For example, if one farm still has
     * paddocksInitialLoad true, the method returns and the progress view stays.
     */
    fun checkInitialLoadComplete() {
        // Check if all Farms have completed initial load
        for (farm in farms) {
            if (farm.paddocksInitialLoad)
            {
                return
            }
        }

        if (farmsInitialLoad || sprayLogsInitialLoad)
        {
            return
        }

        // From here on, initialLoad stays false for this fragment instance, and this first
        // reloadTable call builds the sections.
        initialLoad = false
        reloadTable()
    }

    private fun startSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    /**
     * Restores the tabs and rebuilds from the full sprayLogs list.
     */
    private fun stopSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE
        searching = false

        reloadTable()
    }

    fun searchQuery(query: String) {
        filterSprayLogs(query)
    }

    /**
     * Keeps the logs whose crop, paddock names on their farms or chemical names contain the text,
     * ignoring case. For example, "wheat" matches the crop "Winter Wheat"; empty text keeps every
     * log.
     */
    private fun filterSprayLogs(text: String)
    {
        filteredSprayLogs.clear()
        if (text.isNotEmpty())
        {
            for (sprayLog in sprayLogs)
            {
                var addItem = false

                if (sprayLog.crop.contains(text, true)) {
                    filteredSprayLogs.add(sprayLog)
                    continue
                }

                // Check farm listing
                for (farm in sprayLog.getFarms(farms))
                {
                    for (paddock in farm.paddocks)
                    {
                        if (paddock.name.contains(text, true)) {
                            addItem = true
                        }
                    }
                }

                // Chemicals are checked only when no paddock name matched, because one match is
                // enough.
                if (!addItem) {
                    // Check chemical listing
                    for (chemical in sprayLog.chemicals)
                    {
                        if (chemical.name.contains(text, true)) {
                            addItem = true
                        }
                    }
                }

                if (addItem) {
                    filteredSprayLogs.add(sprayLog)
                }
            }
        }
        else
        {
            filteredSprayLogs.addAll(sprayLogs)
        }

        // While searching, this rebuild reads filteredSprayLogs, so the list shows only the
        // matches.
        reloadTable()
    }

    /**
     * Implemented by the host activity; reloadTable calls it to open the pending item, and it is
     * passed to every SprayLogSection.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(sprayLog: SprayLog)
    }
}
