/*
 * Shows a subscriber's paddock maintenance records as a sectioned, swipeable list that is kept in
 * sync with the Firebase Realtime Database. onStart attaches listeners for farms, each farm's
 * paddocks and the 100 most recently updated maintenance records. Nothing is drawn until
 * checkInitialLoadComplete sees that all three have finished their first load. After that, every
 * data, preference, tab or search change goes through reloadTable, which rebuilds the sections
 * with createSections (filter, group, then sort) and refreshes the adapter. Swiping a row left
 * deletes its record and swiping right copies it; the list itself only changes when the database
 * echoes the change back through the child listener.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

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
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogSortType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MaintenanceFragment : BaseFragment() {
    /**
     * Host activity captured in onAttach. Section rows receive it so a tap can open a record, and
     * reloadTable uses it to open a requested record.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    // Global view elements
    private var recyclerView : RecyclerView? = null
    // Firebase references
    private var db = FirebaseDatabase.getInstance().reference
    // Adapter
    private var adapter = FsSectionedRecyclerViewAdapter()

    /**
     * Direction of the current tab's sort. Selecting a tab resets it (descending for Latest,
     * ascending for the others), and reselecting the same tab flips it.
     */
    private var sortAscending = true
    private var sections = arrayListOf<MaintenanceSection>()
    private var records = arrayListOf<Maintenance>()

    /**
     * While true, createSections groups filteredRecords instead of records. The FAB is also kept
     * hidden.
     */
    private var searching = false
    private var filteredRecords = arrayListOf<Maintenance>()

    /**
     * The grouping and sort key. Its ordinal must equal the position of the matching tab, because
     * the tab listener maps positions to values by comparing ordinals.
     */
    private var recordSortType = SprayLogSortType.Due
    private var farms = arrayListOf<Farm>()
    /**
     * Each flag is cleared by the first value event of its own listener. initialLoad is cleared
     * only when both are false and every farm has loaded its paddocks; it is never set back to
     * true.
     */
    private var farmsInitialLoad = true
    private var maintenanceInitialLoad = true
    private var initialLoad = true
    /**
     * Filter switches read from shared preferences in onCreateView and refreshView, and applied
     * per record in addRecordToSection.
     */
    private var showYourRecords = false
    private var showCompletedRecords = false
    private var showUserFarmsOnly = false

    // View binding
    private var _binding: FragmentSpraylogListBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Outside that window the `!!` throws.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the search action appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onDestroyView nulls the binding, so in practice a fresh layout is inflated each time the
        // view is created.
        if (_binding == null) {
            _binding = FragmentSpraylogListBinding.inflate(inflater, container, false)
        }

        // Retrieve preferences
        val preferences = requireContext().getSharedPreferences("com.milenia.farmsimple", 0)
        // Defaults: all operators' records and completed records are shown. The farm restriction
        // is read only when the enterprise check passes; otherwise showUserFarmsOnly keeps its
        // last value, which starts as false.
        showYourRecords = preferences.getBoolean("showYourMaintenance", false)
        showCompletedRecords = preferences.getBoolean("showCompletedMaintenance", true)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = preferences.getBoolean("showYourFarmsOnly", true)
        }

        // Init the tab view
        val tabLayout: TabLayout = binding.spraylogsTabLayout
        // Every branch sets the sort type and its default direction, writes an arrow into the tab
        // label (▲ ascending, ▼ descending), then regroups and redraws.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == SprayLogSortType.Latest.ordinal) {
                    recordSortType = SprayLogSortType.Latest
                    sortAscending = false
                    tab.text = SprayLogSortType.Latest.string() + "▼"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Due.ordinal) {
                    recordSortType = SprayLogSortType.Due
                    sortAscending = true
                    tab.text = SprayLogSortType.Due.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Status.ordinal) {
                    recordSortType = SprayLogSortType.Status
                    sortAscending = true
                    tab.text = SprayLogSortType.Status.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Operators.ordinal) {
                    recordSortType = SprayLogSortType.Operators
                    sortAscending = true
                    tab.text = SprayLogSortType.Operators.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Contract.ordinal) {
                    recordSortType = SprayLogSortType.Contract
                    sortAscending = true
                    tab.text = SprayLogSortType.Contract.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            // Tapping the active tab again toggles the direction. The ordinal check makes sure the
            // tap is on the tab that matches recordSortType.
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Check that we're on correct tab for re-ordering
                if (recordSortType.ordinal == tab.position) {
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

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Strips the arrow from the tab being left. The `!!` throws if the position has no
                // matching sort type.
                val sortType = SprayLogSortType.valueOf(tab.position)!!
                tab.text = sortType.string()
            }
        })

        // Marks the tab for the current sort type, so the label and arrow match recordSortType and
        // sortAscending when the view is created.
        selectSortTab(tabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // View Variable creation
        recyclerView = binding.sprayLogList

        // Set the adapter
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        // Attaches the swipe-to-delete and swipe-to-copy handling to the list. This must come
        // after recyclerView is assigned.
        initSwipe()
        val currentActivity = requireActivity() as MainActivity
        currentActivity.setFabColour(R.color.colorPrimary)

        // Before the first complete load, the spinner is shown and the list and FAB are hidden.
        // reloadTable reveals them once checkInitialLoadComplete clears initialLoad.
        if (initialLoad) {
            // Force a reload the first time the fragment is created
            records.clear()
            filteredRecords.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            farmsInitialLoad = true
            maintenanceInitialLoad = true
            initialLoad = true

            binding.sprayLogsProgress.visibility = View.VISIBLE
            binding.sprayLogsListView.visibility = View.GONE
            val currentActivity = requireActivity() as MainActivity
            currentActivity.setFabVisibility(View.GONE)
        } else {
            // The view is being recreated after data has already loaded, so the sections can be
            // rebuilt from the lists held in memory.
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
        // The host activity must implement the interaction interface; any other host fails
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

        // The observers are removed on stop, so each start loads the farms and records afresh
        farms.clear()
        records.clear()
        // Create all Farm Observers
        setupFarmObservers()

        // Create Maintenance Observer
        val maintenanceRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/paddockMaintenance")
        // Turns database child events into changes to records, then redraws. Events arriving
        // before the initial load completes only update the list, because reloadTable and
        // sortRecords do nothing while initialLoad is true.
        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val record = Maintenance(dataSnapshot.key!!, dataSnapshot)

                // Check record doesn't already exist
                for (item in records) {
                    if (item.id == record.id) {
                        return
                    }
                }
                // Only new ids are added. reloadTable then rebuilds every section from records, so
                // this record ends up grouped twice over but shown once.
                records.add(record)
                addRecordToSection(record)
                sortRecords()
                reloadTable()
            }

            // Replaces the stored record in place. An id that is not in the list is ignored, apart
            // from the redraw.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val record = Maintenance(dataSnapshot.key!!, dataSnapshot)

                // Find record and update
                var itemIndex = -1
                for ((index, item) in records.withIndex()) {
                    if (item.id == record.id) {
                        itemIndex = index
                        break
                    }
                }

                // Updates only records, not filteredRecords. While searching, the filtered list
                // keeps the old copy until the query changes.
                if (itemIndex > -1) {
                    records[itemIndex] = record
                }
                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Firebase also sends this event when a record drops out of the 100-item window
                // because newer records were added.
                val record = Maintenance(dataSnapshot.key!!, dataSnapshot)

                // Find record and remove it
                var itemIndex = -1
                for ((index, item) in records.withIndex()) {
                    if (item.id == record.id) {
                        itemIndex = index
                        break
                    }
                }

                if (itemIndex > -1) {
                    records.removeAt(itemIndex)
                }
                // Removed from both lists so an active search stops showing the deleted record.
                filteredRecords.removeAll { it.id == dataSnapshot.key }
                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // limitToLast on lastUpdatedDate keeps the 100 records with the highest update times. The
        // listener is registered with BaseFragment so onStop can detach it.
        maintenanceRef.orderByChild("lastUpdatedDate").limitToLast(100).addChildEventListener(childEventListener)
        appendChildFirebaseObserver(maintenanceRef, childEventListener)


        // Listen for Maintenance Initial Load complete
        val maintenanceInitialLoadListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                maintenanceInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Firebase fires value events after the child events for the same data. When this fires,
        // the initial records are already in the list. It fires once per onStart, so no listener is
        // left behind; later changes reach the table through the child listener.
        maintenanceRef.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(maintenanceInitialLoadListener)
    }

    /**
     * Detaches every registered listener. onStart clears farms and records and attaches new
     * listeners, so the next start reloads everything.
     */
    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * The only path that draws the list. It does nothing until the initial load is complete; after
     * that it rebuilds and redraws the sections, and opens any pending record.
     */
    fun reloadTable() {
        if (!initialLoad) {
            // requireView throws once the view is gone (for example, a listener firing after
            // onDestroyView). The catch skips the redraw in that case, and the record-opening step
            // below still runs.
            try {
                requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()
                if (!searching) {
                    val currentActivity = requireActivity() as MainActivity
                    currentActivity.setFabVisibility(View.VISIBLE)
                }
            } catch (e: Throwable){}

            // Open a specific record if one was requested, once
            val itemToOpenId = GeneralHelper.itemToOpenId
            // Looks in the full record list, not the filtered one. A pending id is kept until its
            // record arrives in a later reload.
            val itemToOpen = records.firstOrNull { it.id == itemToOpenId }
            if (itemToOpen != null && mListener != null) {
                // Cleared before the callback, so later reloads do not open the same record again.
                GeneralHelper.setItemToOpenId("")
                mListener!!.onListFragmentInteraction(itemToOpen)
            }
        }
    }

    /**
     * Re-reads the three filter preferences and redraws with the same defaults used in
     * onCreateView.
     */
    fun refreshView() {
        // Retrieve preferences
        val preferences = requireContext().getSharedPreferences("com.milenia.farmsimple", 0)
        showYourRecords = preferences.getBoolean("showYourMaintenance", false)
        showCompletedRecords = preferences.getBoolean("showCompletedMaintenance", true)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = preferences.getBoolean("showYourFarmsOnly", true)
        }

        reloadTable()
    }

    /**
     * Rebuilds all sections from scratch: clear, regroup each visible record, then sort sections.
     * The caller must still notify the adapter.
     */
    fun createSections() {
        adapter.sectionsMap.clear()
        sections.clear()

        // Create Sections based on selected sort type
        if (!searching) {
            for (record in records) {
                addRecordToSection(record)
            }
        } else {
            for (record in filteredRecords) {
                addRecordToSection(record)
            }
        }

        // Sections are sorted only after all of them exist. The order of items inside each section
        // is set while records are added.
        sortRecords()
    }

    /**
     * Applies the visibility filters, then puts the record into the existing section whose key
     * matches, or creates a new section for it.
     */
    fun addRecordToSection(record: Maintenance) {
        // Check user only has access to record if not showing all
        var userHasAccess = true
        // With "your records" on, completed records appear only when the user is an operator and
        // completed records are shown, and open records appear only when the user is an operator.
        // For example, a completed record the user operates is hidden if showCompletedRecords is
        // false.
        if (showYourRecords) {
            userHasAccess = if (record.isCompleted()) {
                if (record.userIsOperator(GeneralHelper.user.id)) {
                    !record.isCompleted() || showCompletedRecords
                } else {
                    false
                }
            } else {
                record.userIsOperator(GeneralHelper.user.id)
            }
        } else if (record.isCompleted() && !showCompletedRecords) {
            userHasAccess = false
        }

        // If limiting to user farms only check whether user has access
        if (showUserFarmsOnly && !GeneralHelper.user.hasAccessToFarms(record.farms)) {
            userHasAccess = false
        }

        // Check if user has access to record
        if (!userHasAccess){
            return
        }

        // Get the focused date
        var focusedDate = Date()
        var addedRecord = false
        when (recordSortType) {
            SprayLogSortType.Latest -> {
                // lastUpdatedDate is in seconds, so it is multiplied by 1000 for Date. Two records
                // updated at 3,600 s and 7,200 s after the same local midnight share a section.
                focusedDate = Date((record.lastUpdatedDate * 1000).toLong())
                val calendar = Calendar.getInstance()
                calendar.time = focusedDate

                for (section in adapter.sectionsMap) {
                    val recordCalendar = Calendar.getInstance()
                    recordCalendar.time = (section.value as MaintenanceSection).date
                    // Sections are matched by local calendar year and day-of-year, not by exact
                    // time, so every record from one day shares a section.
                    if (calendar.get(Calendar.YEAR) == recordCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == recordCalendar.get(Calendar.DAY_OF_YEAR)) {
                        addRecordToSection((section.value as MaintenanceSection).itemList, record)
                        addedRecord = true
                    }
                }
            }

            SprayLogSortType.Due -> {
                // scheduledDate is also in seconds. An unscheduled value of 0 gives the epoch, and
                // those records all fall into one "NONE" section.
                focusedDate = Date(record.scheduledDate.toLong() * 1000)
                val calendar = Calendar.getInstance()
                calendar.time = focusedDate

                for (section in adapter.sectionsMap) {
                    val recordCalendar = Calendar.getInstance()
                    recordCalendar.time = (section.value as MaintenanceSection).date
                    if (calendar.get(Calendar.YEAR) == recordCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == recordCalendar.get(Calendar.DAY_OF_YEAR)) {
                        addRecordToSection((section.value as MaintenanceSection).itemList, record)
                        addedRecord = true
                    }
                }
            }

            SprayLogSortType.Status -> {
                focusedDate = Date(record.scheduledDate.toLong() * 1000)

                for (section in adapter.sectionsMap) {
                    if ((section.value as MaintenanceSection).title.equals(
                            record.status().string(),
                            ignoreCase = true
                        )
                    ) {
                        addRecordToSection((section.value as MaintenanceSection).itemList, record)
                        addedRecord = true
                    }
                }
            }

            // Matches on the joined operator names ignoring case. A record with no operator names
            // joins a section titled "none", which is the title the creation step gives such
            // records.
            SprayLogSortType.Operators -> {
                for (section in adapter.sectionsMap) {
                    if ((section.value as MaintenanceSection).title.equals(
                            record.getOperatorNames(),
                            ignoreCase = true
                        ) || ((section.value as MaintenanceSection).title.lowercase(Locale.ROOT) == "none" && record.getOperatorNames().isEmpty())
                    ) {
                        addRecordToSection((section.value as MaintenanceSection).itemList, record)
                        addedRecord = true
                    }
                }
            }

            // Records are split into two groups by the contract flag. The titles here must match
            // the titles used when a section is created below.
            SprayLogSortType.Contract -> {
                focusedDate = Date(record.scheduledDate.toLong() * 1000)
                var title = "Contract"

                if (!record.contract) {
                    title = "Non-Contract"
                }

                for (section in adapter.sectionsMap) {
                    if ((section.value as MaintenanceSection).title.equals(
                            title,
                            ignoreCase = true
                        )
                    ) {
                        addRecordToSection((section.value as MaintenanceSection).itemList, record)
                        addedRecord = true
                    }
                }
            }
        }

        // If record didn't get added to a section, create a new one
        if (!addedRecord) {
            // The title is the grouping key that later records compare against, so each branch
            // must produce the same text the matching loop above checks for.
            val section = MaintenanceSection(mListener)
            var title = "NONE"
            when (recordSortType) {
                // A date of 0 or earlier (an unset time) gets the title "NONE" instead of a
                // formatted date, so records without a date group together.
                SprayLogSortType.Latest, SprayLogSortType.Due -> title =
                    if ((focusedDate.time > 0)) DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(focusedDate) else "NONE"
                SprayLogSortType.Status -> title = record.status().string()
                SprayLogSortType.Operators -> title = if (record.operators.size > 0) record.getOperatorNames() else "NONE"
                SprayLogSortType.Contract -> {
                    title = "Contract"

                    // Update title if not a contract record
                    if (!record.contract) {
                        title = "Non-Contract"
                    }
                }
            }
            // The date is stored with the section so later records can be matched by day and the
            // adapter can sort sections by date.
            section.setSection(focusedDate, title, farms)
            section.itemList.add(record)
            adapter.addSection(section)
        }
    }

    /**
     * Inserts the record and then re-sorts the whole list, newest lastUpdatedDate first. For
     * example, items at 300 and 100 s plus a new one at 200 s become 300, 200, 100. Ties keep
     * their insertion order because the sort is stable.
     */
    private fun addRecordToSection(recordList: ArrayList<Maintenance>, record: Maintenance) {
        recordList.add(record)
        recordList.sortWith { t1, t2 ->
            // Put newest jobs at the top
            if (t1.lastUpdatedDate < t2.lastUpdatedDate) {
                return@sortWith 1
            }
            if (t1.lastUpdatedDate > t2.lastUpdatedDate) {
                return@sortWith -1
            }
            0
        }
    }

    /**
     * Orders sections, not items. It does nothing until the initial load is complete, so early
     * child events do not sort partial data.
     */
    fun sortRecords() {
        if (!initialLoad) {
            when (recordSortType) {
                // Latest and Due both sort by section date. They differ only in which record date
                // built the sections.
                SprayLogSortType.Latest, SprayLogSortType.Due -> if (sortAscending) {
                    adapter.sortByDateAscending()
                } else {
                    adapter.sortByDateDescending()
                }
                SprayLogSortType.Status -> adapter.sortByStatus(sortAscending)
                SprayLogSortType.Operators -> adapter.sortByName(sortAscending)
                SprayLogSortType.Contract -> adapter.sortByContract(sortAscending)
            }

        }
    }

    /**
     * The search view drives filtering. Opening it hides the tabs and FAB, each keystroke
     * refilters, and closing it restores the full list.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.feature_search)
        val searchView = searchItem.actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        searchView.setOnSearchClickListener {
            startSearch()
            val currentActivity = requireActivity() as MainActivity
            currentActivity.setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Filters on every keystroke; submitting the query adds nothing more.
                    searchQuery(newText)
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }
            }
        )
        searchView.setOnCloseListener {
            stopSearch()
            val currentActivity = requireActivity() as MainActivity
            currentActivity.setFabVisibility(View.VISIBLE)
            // Returning false lets the SearchView run its default close behaviour as well.
            false
        }
    }

    /**
     * Rows can be swiped both ways but not dragged. Swipe handling and drawing only apply to item
     * rows, and only for users with paddock maintenance enabled.
     */
    private fun initSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, (ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT)) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Unused
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // View type 0 is a section header
                if (GeneralHelper.user.paddockMaintenanceEnabled() && adapter.getSectionItemViewType(viewHolder.getAdapterPosition()) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // Puts the swiped row back in place. The list changes only when the database
                    // reports the delete or the new copy.
                    adapter.notifyDataSetChanged()
                    val item = (viewHolder as MaintenanceViewHolder).mItem
                    if (item != null) {
                        if (direction == ItemTouchHelper.LEFT) {
                            // Delete item
                            // Open Alert
                            val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Record")
                            // Charged-out records get an explanatory message with only a Cancel
                            // button, so they cannot be deleted from here.
                            if (item.chargedOut) {
                                builder.setMessage("Cannot delete a record which has been charged out\n\nPlease contact FarmSimple if you think this is an error")
                            } else {
                                builder.setMessage("Are you sure you wish to delete this paddock maintenance record?\n\nThis action cannot be undone")
                                builder.setPositiveButton("Delete") { dialog, which ->
                                    // Remove the record's storage folder
                                    GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.Maintenance, item.id)
                                    db.child("subscribers/" + GeneralHelper.subscription.id + "/paddockMaintenance/" + item.id)
                                        .removeValue()
                                    dialog.dismiss()
                                }
                            }
                            builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                            builder.create().show()
                        } else if (direction == ItemTouchHelper.RIGHT) {
                            // Copy item
                            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksMaintenance, context!!)) {

                                // Open Alert
                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("Copy Record")
                                builder.setMessage("Copy this paddock maintenance record?")
                                builder.setPositiveButton("Copy") { dialog, which ->
                                    copyMaintenanceRecord(item)
                                    dialog.dismiss()
                                }
                                builder.setNeutralButton("Cancel") { dialog, which -> dialog.dismiss() }
                                builder.create().show()
                            } else {
                                val currentActivity = requireActivity() as MainActivity
                                currentActivity.setFabEnabled(false)
                            }

                        }
                    }
                }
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
                // super.onChildDraw, which moves the row with the finger, is only called inside
                // this branch. Header rows and users without maintenance access therefore see no
                // movement.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && adapter.getSectionItemViewType(viewHolder.getAdapterPosition()) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER && GeneralHelper.user.paddockMaintenanceEnabled()) {
                    val itemView: View = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    // The icon is a square one third of the row height. For a 90 px row the offset
                    // is 30, so the delete icon covers right-60 to right-30 and top+30 to
                    // bottom-30.
                    val offset = height / 3.0f
                    val paint = Paint()
                    if (dX < 0) {
                        // Swiping to the left
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)

                        // Set image
                        val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDestination = RectF(itemView.right - 2 * offset, itemView.top + offset,itemView.right - offset,itemView.bottom - offset)
                        c.drawBitmap(deleteIcon, null, iconDestination, paint)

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
                        // Swiping to the right
                        if (GeneralHelper.subscriptionCheckedStatus() && !GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                            // Do nothing feature isn't unlocked
                            return
                        }
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                        val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                        c.drawRect(background, paint)

                        // Set image
                        val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                        val iconDestination = RectF(itemView.left + offset, itemView.top + offset,itemView.left + 2 * offset,itemView.bottom - offset)
                        c.drawBitmap(deleteIcon, null, iconDestination, paint)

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

            private fun copyMaintenanceRecord(record: Maintenance) {
                // push() creates a new child with a unique, time-ordered key, so the copy never
                // overwrites the source record.
                val maintenanceRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/paddockMaintenance").push()

                // Only operators are taken from the source record. The schedule, text and status
                // are reset. Times are seconds with a fraction (1,234,567 ms becomes 1234.567),
                // and the current lastUpdatedDate puts the copy inside the 100-record window.
                val postValues: MutableMap<String, Any> = hashMapOf(
                    // Maintenance fields
                    "scheduledDate" to 0.0,
                    "description" to "",
                    "notes" to "",
                    "status" to PlantingStatus.Scheduled.ordinal,

                    // Status log
                    "startedDate" to 0.0,
                    "completedDate" to 0.0,
                    "statusUpdatedDate" to Date().time / 1000.0,
                    "statusUpdatedUserName" to GeneralHelper.user.name(),
                    "lastUpdatedDate" to Date().time / 1000.0
                )

                // Add the operators
                if (record.operators.size > 0) {
                    for (operator in record.operators) {
                        // Slash-separated keys in updateChildren write nested children, so
                        // operators are stored as a map from operator id to name.
                        postValues["operators/" + operator.id] = operator.name
                    }
                }

                maintenanceRef.updateChildren(postValues)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Loads farms and, for each farm, its paddocks. The farm objects are shared with sections
     * (through setSection) and with the paddock-name search.
     */
    private fun setupFarmObservers() {
        val farmsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")
        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Farms already loaded are skipped, so a farm's paddock listeners are attached
                // only once per start.
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)

                // Check this isn't a repeat farm
                for (item in farms) {
                    if (item.id == farm.id) {
                        return
                    }
                }
                farms.add(farm)

                // Create paddock observers
                val paddockRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val childEventListener: ChildEventListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.addPaddock(dataSnapshot)
                    }
                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                // Only added paddocks are applied; edits and removals of paddocks are not
                // reflected until the next start.
                paddockRef.orderByChild("name").addChildEventListener(childEventListener)
                appendChildFirebaseObserver(paddockRef, childEventListener)

                // Listen for Initial Load complete
                val initialLoadListener: ValueEventListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        farm.paddocksInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                // This listener stays attached until onStop. It fires again on any paddock change,
                // which re-runs checkInitialLoadComplete and so redraws the table.
                paddockRef.addValueEventListener(initialLoadListener)
                appendValueFirebaseObserver(paddockRef, initialLoadListener)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        farmsRef.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(farmsRef, childEventListener)

        // Listen for Farms Initial Load complete
        val farmsInitialLoadListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Value events follow the child events for the same data. When this fires, every farm is
        // in the list and its paddock listeners exist, so checkInitialLoadComplete waits on the
        // right set of farms.
        farmsRef.addListenerForSingleValueEvent(farmsInitialLoadListener)
    }

    /**
     * Called from every load listener. It clears initialLoad and draws the table only when no farm
     * is still loading paddocks and both the farm and maintenance first loads are done. With no
     * farms, only the two flags matter.
     */
    fun checkInitialLoadComplete() {
        // Check Farms Initial Load complete
        for (farm in farms) {
            if (farm.paddocksInitialLoad) {
                // At least one farm hasn't finished loading paddocks
                return
            }
        }

        // All farms loaded paddocks
        if (!farmsInitialLoad && !maintenanceInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Hides the sort tabs because search results are grouped by whatever sort type was active.
     */
    private fun startSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE
        searching = false

        // Reset tables
        reloadTable()
    }

    /**
     * Filters the records against the query and redraws the list.
     */
    fun searchQuery(query: String) {
        filterRecords(query)
    }

    private fun filterRecords(query: String) {
        filteredRecords.clear()

        // A record matches if its description or any paddock name in the farms linked to it
        // contains the query, ignoring case. For example, "north" matches a paddock named "North
        // Flat".
        if (query.isNotEmpty()) {
            for (record in records) {
                var includeRecord = false

                // Check the description
                if (record.description.contains(query, ignoreCase = true)) {
                    includeRecord = true
                } else {
                    // Check the paddock names
                    for (farm in record.getFarms(farms)) {
                        for (paddock in farm.paddocks) {
                            if (paddock.name.contains(query, ignoreCase = true)) {
                                includeRecord = true
                            }
                        }
                    }
                }

                // If record meets search query add to list
                if (includeRecord) {
                    filteredRecords.add(record)
                }
            }
        } else {
            // Empty query - display all records
            filteredRecords.addAll(records)
        }
        reloadTable()
    }

    /**
     * Implemented by the host activity. It receives a record when a row is tapped or when a
     * pending record is opened in reloadTable.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Maintenance)
    }

    companion object {
        /**
         * Takes no arguments. All state is loaded from Firebase and preferences once the fragment
         * starts.
         */
        fun newInstance(): MaintenanceFragment {
            return MaintenanceFragment()
        }
    }
}
