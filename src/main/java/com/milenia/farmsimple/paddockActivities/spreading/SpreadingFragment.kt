/*
 * Lists the subscription's spreading records, which are stored under the fertilising path, in a
 * sectioned RecyclerView, and lets the user sort them, search them and swipe them. Each start
 * attaches Firebase listeners for farms, their paddocks and the 100 most recently updated records.
 * One-shot value listeners clear the initialLoad flags, and checkInitialLoadComplete then lets
 * reloadTable draw. Until then reloadTable and sortRecords do nothing. reloadTable rebuilds the
 * adapter's sections through createSections and addRecordToSection, using the sort tab, the
 * direction, the saved filter preferences and, while searching, the filtered list. Swipes open
 * delete or copy dialogs that write straight to the database, and the listeners bring those
 * changes back into the list.
 */
package com.milenia.farmsimple.paddockActivities.spreading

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
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogSortType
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

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Records are grouped by the selected SprayLogSortType. Sections are rebuilt from the in-memory
 * lists on every reload, not patched, so any state change only needs to be followed by
 * createSections or reloadTable.
 */
class SpreadingFragment : BaseFragment() {

    /**
     * Cleared in onDestroyView, so the binding getter below throws if it is used while the
     * fragment has no view.
     */
    private var _binding: FragmentSpraylogListBinding? = null
    private val binding get() = _binding!!

    /**
     * The host activity, set in onAttach. It receives records to open, both from reloadTable and
     * from each SpreadingSection built in addRecordToSection.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * While true, createSections reads filteredSpreadings instead of spreadings, and reloadTable
     * leaves the FAB hidden.
     */
    private var searching : Boolean = false
    /**
     * Root reference; every path used here is built under subscribers/<subscription id>.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * A field rather than part of the view, so its sections survive view recreation and
     * onCreateView can reattach it to the new RecyclerView.
     */
    private var adapter: FsSectionedRecyclerViewAdapter  = FsSectionedRecyclerViewAdapter()
    /**
     * Filter flags read from shared preferences in onCreateView and refreshView;
     * addRecordToSection applies them to every record.
     */
    private var showYourRecords = false
    private var showCompletedRecords = false
    private var showUserFarmsOnly = false
    /**
     * Direction for the current sort tab, toggled by reselecting the tab and reset whenever a tab
     * is selected.
     */
    private var sortAscending = true
    private var sections = ArrayList<SpreadingSection>()
    /**
     * Every record delivered by the child listener, deduplicated by id; filteredSpreadings is a
     * subset taken from it at search time.
     */
    private var spreadings = ArrayList<Spreading>()
    private var filteredSpreadings = ArrayList<Spreading>()
    /**
     * Its ordinal must equal the index of the matching tab, because the tab listeners map
     * positions to sort types by ordinal.
     */
    private var recordSortType = SprayLogSortType.Due
    private var farms = ArrayList<Farm>()
    /**
     * Both must become false, together with every farm's paddocksInitialLoad, before
     * checkInitialLoadComplete clears initialLoad. Nothing resets them on a later start, so once
     * the first load has finished, records are drawn as each one arrives.
     */
    private var farmsInitialLoad = true
    private var spreadingsInitialLoad = true
    private var initialLoad = true

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle to restore.
         */
        fun newInstance(): SpreadingFragment = SpreadingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu, and with it the search view, is never
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // An existing binding is reused. It is only null on the first creation or after
        // onDestroyView.
        if (_binding == null) _binding = FragmentSpraylogListBinding.inflate(inflater, container, false)

        // Defaults: only the user's own records off, completed records shown, and only the user's
        // farms on. The farm filter is read only when enterprise is available; otherwise
        // showUserFarmsOnly keeps its current value, which starts as false.
        requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE).let {
            showYourRecords = it.getBoolean("showYourSpreadings", false)
            showCompletedRecords = it.getBoolean("showCompletedSpreadings", true)
            if (GeneralHelper.enterpriseAvailable()) {
                showUserFarmsOnly = it.getBoolean("showYourFarmsOnly", true)
            }
        }

        binding.spraylogsTabLayout.also {
            it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    // Reselecting the tab of the current sort type flips the direction and the
                    // arrow. For example, reselecting the Due tab while ascending sets
                    // sortAscending to false, changes the label to its name followed by ▼, and
                    // rebuilds the sections.
                    if (recordSortType.ordinal == tab!!.position) {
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

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // Restores the plain label without an arrow. The !! requires that valueOf maps
                    // every tab position to a sort type.
                    val sortType = SprayLogSortType.valueOf(tab!!.position)!!
                    tab.text = sortType.string()
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val position = tab!!.position

                    when (position) {
                        // Latest starts newest first, so it is the only type that starts
                        // descending. Every other tab starts ascending, and every branch rebuilds
                        // the sections with the new type.
                        SprayLogSortType.Latest.ordinal -> {
                            recordSortType = SprayLogSortType.Latest
                            sortAscending = false
                            tab.text = "${recordSortType.string()}▼"
                            createSections()
                            adapter.notifyDataSetChanged()
                        }
                        SprayLogSortType.Due.ordinal -> {
                            recordSortType = SprayLogSortType.Due
                            sortAscending = true
                            tab.text = "${recordSortType.string()}▲"
                            createSections()
                            adapter.notifyDataSetChanged()
                        }
                        SprayLogSortType.Status.ordinal -> {
                            recordSortType = SprayLogSortType.Status
                            sortAscending = true
                            tab.text = "${recordSortType.string()}▲"
                            createSections()
                            adapter.notifyDataSetChanged()
                        }
                        SprayLogSortType.Operators.ordinal -> {
                            recordSortType = SprayLogSortType.Operators
                            sortAscending = true
                            tab.text = "${recordSortType.string()}▲"
                            createSections()
                            adapter.notifyDataSetChanged()
                        }
                        SprayLogSortType.Contract.ordinal -> {
                            recordSortType = SprayLogSortType.Contract
                            sortAscending = true
                            tab.text = "${recordSortType.string()}▲"
                            createSections()
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            })
            // Called after the listener is added, so the tab for the stored sort type (Due on a
            // fresh fragment) gets its label and arrow.
            selectSortTab(it.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)
        }

        recyclerView = binding.sprayLogList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        // Attaches the swipe handler to the RecyclerView assigned just above, so the order of
        // these steps matters.
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // Until the first load has finished, the list is cleared and a progress bar is shown. When
        // the view is recreated after that load, the held data is redrawn at once.
        if (initialLoad) {
            spreadings.clear()
            filteredSpreadings.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            farmsInitialLoad = true
            spreadingsInitialLoad = true
            initialLoad = true
            binding.sprayLogsProgress.visibility = View.VISIBLE
            binding.sprayLogsListView.visibility = View.GONE
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        } else {
            reloadTable()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the binding does not outlive the view; the adapter and data
        // fields stay.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the interface, or attaching fails with a RuntimeException.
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
        spreadings.clear()
        // Farm observers are attached first; record filtering and search both read the farms list
        // they fill.
        setupFarmObservers()
        db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilising")
                .also {
                    val observer = object : ChildEventListener {
                        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            val recordId = dataSnapshot.key
                            // Keys are required to be non-null here; the !! throws otherwise.
                            val record = Spreading(recordId!!, dataSnapshot)
                            var containsRecord = false
                            var recordIndex = 0
                            // Records are matched by id so that a record delivered again is not
                            // listed twice.
                            for (spreading in spreadings) {
                                if (spreading.id == record.id) {
                                    containsRecord = true
                                    break
                                }
                                recordIndex++
                            }
                            // When the record is new, it is put into the sections straight away
                            // and reloadTable then rebuilds everything. During the initial load
                            // reloadTable does nothing, and createSections later clears and
                            // refills the sections.
                            if (!containsRecord) {
                                spreadings.add(record)
                                addRecordToSection(record)
                                sortRecords()
                                reloadTable()
                            }
                        }

                        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            val spreadingId = dataSnapshot.key
                            val spreading = Spreading(spreadingId!!, dataSnapshot)

                            // A change for an id not in the list is ignored rather than added, but
                            // the table is still reloaded.
                            val recordIndex = spreadings.indexOfFirst { record -> record.id == spreading.id }
                            if (recordIndex > -1) {
                                spreadings[recordIndex] = spreading
                            }
                            reloadTable()
                        }

                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                            val spreadingId = dataSnapshot.key
                            val spreading = Spreading(spreadingId!!, dataSnapshot)

                            // Removal is matched by id; for example, a delete confirmed from the
                            // swipe dialog comes back here and disappears from the list.
                            val recordIndex = spreadings.indexOfFirst { record -> record.id == spreading.id }
                            if (recordIndex > -1) {
                                spreadings.removeAt(recordIndex)
                            }
                            reloadTable()
                        }

                        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    // Only the 100 records with the greatest lastUpdatedDate are listened to, so
                    // older records never appear in this list.
                    it.orderByChild("lastUpdatedDate").limitToLast(100).addChildEventListener(observer)
                    appendChildFirebaseObserver(it, observer)

                    val valueObserver = object : ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {
                            spreadingsInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    // This uses the same query as the child listener, so its value event marks the
                    // end of the initial batch of onChildAdded calls. It fires once per onStart, so
                    // no listener is left behind; later changes arrive through the child listener.
                    it.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(valueObserver)
                }
    }

    override fun onStop() {
        super.onStop()
        // Removes the listeners registered through appendChildFirebaseObserver; the one-shot value
        // listeners have already fired and are not registered.
        removeAllFirebaseObservers()
    }

    /**
     * Redraws only after the initial load. Each call recomputes every section from the current
     * lists and sort settings.
     */
    fun reloadTable() {
        if (!initialLoad) {
            // requireView throws IllegalStateException when the fragment has no view, and the
            // catch absorbs it. A listener callback arriving then skips only the UI update, and
            // the open-record check below still runs.
            try {
                requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()

                // The FAB stays hidden during a search, matching the search-open handler in
                // onCreateOptionsMenu.
                if (!searching) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (ex: Throwable) {

            }

            // This opens the record whose id is GeneralHelper.itemToOpenId as soon as it is in the
            // loaded list, and clears the id so it opens once. It runs on every reload, and
            // nothing opens when no loaded record has that id.
            val recordId = GeneralHelper.itemToOpenId
            var record: Spreading?
            record = spreadings.find { rec -> rec.id == recordId }

            if (record != null) {
                GeneralHelper.setItemToOpenId("")
                mListener?.onListFragmentInteraction(record)
            }
        }
    }

    /**
     * Called from outside after the filter preferences change. It re-reads the same keys with the
     * same defaults as onCreateView, then redraws.
     */
    fun refreshView() {
        requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE).let {
            showYourRecords = it.getBoolean("showYourSpreadings", false)
            showCompletedRecords = it.getBoolean("showCompletedSpreadings", true)
            if (GeneralHelper.enterpriseAvailable()) {
                showUserFarmsOnly = it.getBoolean("showYourFarmsOnly", true)
            }
        }
        reloadTable()
    }

    fun createSections() {
        // Both lists are emptied first, so a record never stays in a section from an earlier sort
        // type or filter.
        sections.clear()
        adapter.sectionsMap.clear()
        // When searching, the sections come from the snapshot made by filterRecords, so a database
        // change during a search does not show until the query changes or the search closes.
        if (!searching) {
            for (record in spreadings) {
                addRecordToSection(record)
            }
        } else {
            for (record in filteredSpreadings) {
                addRecordToSection(record)
            }
        }
        sortRecords()
    }

    fun addRecordToSection(record: Spreading) {
        var viewRecord = false
        // With showYourRecords false, only completion is checked. With it true, the user must also
        // be an operator. For example, a completed record with showCompletedRecords false is
        // hidden either way.
        viewRecord = if (!showYourRecords) {
            !record.isCompleted() || showCompletedRecords
        } else {
            record.userIsOperator(GeneralHelper.user.id) && (!record.isCompleted() || showCompletedRecords)
        }
        // The farm check applies only when showUserFarmsOnly is set; the record must pass both
        // checks to be placed.
        if ((!showUserFarmsOnly || GeneralHelper.user.hasAccessToFarms(record.farms)) && viewRecord) {
            // Starts as the current time and keeps that value for the Operators sort. A section
            // created then is dated now.
            var recordDate = Date()
            var matchingSectionFound = false
            when (recordSortType) {
                SprayLogSortType.Latest -> {
                    // Stored timestamps are in seconds and Date takes milliseconds; for example,
                    // 1500000000 seconds becomes 1500000000000 ms.
                    recordDate = Date((record.lastUpdatedDate * 1000).toLong())
                    val recordCal = Calendar.getInstance()
                    recordCal.setTime(recordDate)
                    for (section in adapter.sectionsMap) {
                        val sectionCal = Calendar.getInstance()
                        sectionCal.setTime((section.value as SpreadingSection).date)
                        // Records fall into the same section when they share calendar year and day
                        // of year in the device's default time zone. Two records at 09:00 and
                        // 17:00 on the same day share one section.
                        if (
                                recordCal.get(Calendar.YEAR) == sectionCal.get(Calendar.YEAR) &&
                                recordCal.get(Calendar.DAY_OF_YEAR) == sectionCal.get(Calendar.DAY_OF_YEAR)
                        ) {
                            addRecordToSection((section.value as SpreadingSection).itemList, record)
                            matchingSectionFound = true
                        }
                    }
                }
                SprayLogSortType.Due -> {
                    // Unlike Latest, this drops the fractional seconds before scaling. A
                    // scheduledDate of 0, as written by a copy, gives epoch 0, so all unscheduled
                    // records share one day section.
                    recordDate = Date(record.scheduledDate.toLong() * 1000)
                    val recordCal = Calendar.getInstance()
                    recordCal.setTime(recordDate)
                    for (section in adapter.sectionsMap) {
                        val sectionCal = Calendar.getInstance()
                        sectionCal.setTime((section.value as SpreadingSection).date)
                        if (
                                recordCal.get(Calendar.YEAR) == sectionCal.get(Calendar.YEAR) &&
                                recordCal.get(Calendar.DAY_OF_YEAR) == sectionCal.get(Calendar.DAY_OF_YEAR)
                        ) {
                            addRecordToSection((section.value as SpreadingSection).itemList, record)
                            matchingSectionFound = true
                        }
                    }
                }
                // Sections are matched by title, case-insensitively, against the status label. The
                // scheduled date is kept only as the date of any new section.
                SprayLogSortType.Status -> {
                    recordDate = Date(record.scheduledDate.toLong() * 1000)
                    for (section in adapter.sectionsMap) {
                        if (
                                (section.value as SpreadingSection).title.equals(record.status().string(), ignoreCase = true)
                        ) {
                            addRecordToSection((section.value as SpreadingSection).itemList, record)
                            matchingSectionFound = true
                        }
                    }
                }
                SprayLogSortType.Operators -> {
                    for (section in adapter.sectionsMap) {
                        // A record with no operator names matches the section titled NONE, which
                        // is the title a new Operators section gets for a record with no
                        // operators.
                        if (
                                (section.value as SpreadingSection).title.equals(record.getOperatorNames(), ignoreCase = true) ||
                                ((section.value as SpreadingSection).title.lowercase(Locale.ROOT) == "none" && record.getOperatorNames().isEmpty())
                        ) {
                            addRecordToSection((section.value as SpreadingSection).itemList, record)
                            matchingSectionFound = true
                        }
                    }
                }
                SprayLogSortType.Contract -> {
                    recordDate = Date(record.scheduledDate.toLong() * 1000)
                    // Uses the same two titles that a new Contract section is given below, so
                    // later records find the section.
                    val sectionTitle = if (record.contract) "Contract" else "Non-Contract"
                    for (section in adapter.sectionsMap) {
                        if (
                            (section.value as SpreadingSection).title.equals(sectionTitle, ignoreCase = true)
                        ) {
                            addRecordToSection((section.value as SpreadingSection).itemList, record)
                            matchingSectionFound = true
                        }
                    }
                }
            }

            // The loops above do not stop at the first match, so every matching section gets the
            // record. A new section is created only when none matched.
            if (!matchingSectionFound) {
                val section = SpreadingSection(mListener)
                section.setSection(recordDate, when (recordSortType) {
                    SprayLogSortType.Latest, SprayLogSortType.Due -> {
                        // A non-positive time, which happens for a scheduledDate of 0 on the Due
                        // sort, gets the title NONE instead of a formatted date. The date uses the
                        // locale's medium style.
                        if (recordDate.time > 0) {
                            val dateFormat = DateFormat.getDateInstance(
                                    DateFormat.MEDIUM
                            )
                            dateFormat.format(recordDate)
                        } else {
                            "NONE"
                        }
                    }
                    // Checks the operators list, while the matching above checks getOperatorNames.
                    // Both lead to NONE for a record without operators.
                    SprayLogSortType.Operators -> {
                        if (record.operators.size > 0) {
                            record.getOperatorNames()
                        } else {
                            "NONE"
                        }
                    }
                    SprayLogSortType.Status -> {
                        record.status().string()
                    }
                    SprayLogSortType.Contract -> {
                        if (record.contract) "Contract" else "Non-Contract"
                    }
                    else -> "NONE"
                }, farms)
                // The new section starts with this record; the SpreadingSection also gets the
                // listener and the farms list for its rows.
                section.itemList.add(record)

                // The adapter's sectionsMap is what the matching loops above search, so later
                // records can join this section.
                adapter.addSection(section)
            }
        }
    }

    /**
     * Adds the record and re-sorts the whole list by lastUpdatedDate, newest first. For example,
     * records updated at 100 and 200 end up ordered 200, 100.
     */
    private fun addRecordToSection(recordList: ArrayList<Spreading>, record: Spreading) {
        recordList.add(record)
        // The comparator returns 1 when the first record is older, so greater timestamps come
        // first.
        recordList.sortWith { recordOne, recordTwo ->
            when {
                recordOne.lastUpdatedDate < recordTwo.lastUpdatedDate -> 1
                recordOne.lastUpdatedDate > recordTwo.lastUpdatedDate -> -1
                else -> 0
            }
        }
    }

    fun sortRecords() {
        // Sections are not ordered during the initial load; the first reloadTable after the load
        // orders them through createSections.
        if (!initialLoad) {
            when (recordSortType) {
                // Both date sorts order by section date. The section date is the last-updated day
                // for Latest and the scheduled day for Due.
                SprayLogSortType.Latest, SprayLogSortType.Due -> {
                    if (sortAscending) {
                        adapter.sortByDateAscending()
                    } else {
                        adapter.sortByDateDescending()
                    }
                }
                // Operators sections are ordered by their names, and Status and Contract sections
                // by their own adapter orders, each in the current direction.
                SprayLogSortType.Operators -> {
                    adapter.sortByName(sortAscending)
                }
                SprayLogSortType.Status -> {
                    adapter.sortByStatus(sortAscending)
                }
                SprayLogSortType.Contract -> {
                    adapter.sortByContract(sortAscending)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening the search hides the sort tabs and the FAB. Sections are not rebuilt until the
        // first query text arrives.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke filters again and redraws. The !! requires the SearchView never
                // to pass null.
                searchQuery(newText!!)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting does nothing extra, because filtering already happens on every
                // change; returning true stops the default submit handling.
                return true
            }
        })

        // Closing shows the tabs and the FAB and redraws from the full list. Returning false keeps
        // SearchView's default close behaviour.
        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        }
    }

    private fun initSwipe() {
        // No drag directions, and swipes left and right only.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Returning false means rows can never be reordered by dragging.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Header rows and users without spreading enabled cannot act on a swipe. Their
                // rows are also not drawn moving in onChildDraw.
                if (GeneralHelper.user.spreadingEnabled() && adapter.getSectionItemViewType(viewHolder.adapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // The swiped row is not removed here; redrawing brings it back into place, and
                    // any deletion shows up later through onChildRemoved.
                    adapter.notifyDataSetChanged()

                    val spreading = (viewHolder as SpreadingViewHolder).mItem
                    if (spreading != null) {
                        if (direction == ItemTouchHelper.LEFT) {
                            val deleteBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            deleteBuilder.setTitle("Delete Record")

                            // Charged-out records get only the message and Cancel, with no Delete
                            // button, so they cannot be removed from this dialog.
                            if (spreading.chargedOut) {
                                deleteBuilder.setMessage("Cannot delete a record which has been charged out\n\nPlease contact FarmSimple if you think this is an error")
                            } else {
                                deleteBuilder.setMessage("Are you sure you wish to delete this spreading record?\n\nThis action cannot be undone")
                                // Deletes the record's storage folder and its database node. The
                                // list updates when the child listener reports the removal.
                                deleteBuilder.setPositiveButton("Delete") { deleteDialog, _ ->
                                    GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.Spreading, spreading.id)

                                    db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilising/" + spreading.id)
                                            .removeValue()

                                    deleteDialog.dismiss()
                                }
                            }
                            deleteBuilder.setNegativeButton("Cancel") { cancelDialog, _ ->
                                cancelDialog.dismiss()
                            }

                            val dialog = deleteBuilder.create()
                            dialog.show()
                        } else if (direction == ItemTouchHelper.RIGHT) {
                            // Copying requires the spreading feature to be unlocked; otherwise the
                            // swipe only disables the FAB.
                            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksSpreading, context!!)) {
                                val copyBuilder = AlertDialog.Builder(context)
                                copyBuilder.setTitle("Copy Record")
                                copyBuilder.setMessage("Copy this spreading record?")
                                copyBuilder.setPositiveButton("Copy") { copyDialog, _ ->
                                    copySpreading(spreading)
                                    copyDialog.dismiss()
                                }
                                copyBuilder.setNeutralButton("Cancel") { cancelDialog, _ ->
                                    cancelDialog.dismiss()
                                }

                                val dialog = copyBuilder.create()
                                dialog.show()
                            } else {
                                (requireActivity() as MainActivity).setFabEnabled(false)
                            }
                        }
                    }
                }
            }

            private fun copySpreading(spreading: Spreading) {
                // push() creates a new child with a generated key under the same fertilising path,
                // so the copy arrives back through onChildAdded.
                val recordRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilising").push()

                // Only these fields and the operators are written. The copy is scheduled,
                // unscheduled (date 0) and blank, and it carries no other field of the source.
                // Times are seconds as doubles; for example, 1700000000123 ms becomes
                // 1700000000.123.
                val recordUpdates = hashMapOf(
                        "scheduledDate" to 0.0,
                        "description" to "",
                        "notes" to "",
                        "status" to PlantingStatus.Scheduled.ordinal,
                        "startedDate" to 0.0,
                        "completedDate" to 0.0,
                        "statusUpdatedDate" to Date().time.toDouble() / 1000.0,
                        "statusUpdatedUserName" to GeneralHelper.user.name(),
                        "lastUpdatedDate" to Date().time / 1000.0
                )

                if (spreading.operators.size > 0) {
                    for (operator in spreading.operators) {
                        // Slash-separated keys make updateChildren write each operator as a nested
                        // child, operators/<id> to name.
                        recordUpdates["operators/" + operator.id] = operator.name
                    }
                }

                recordRef.updateChildren(recordUpdates as Map<String, Any>)
            }

            // Paints a swipe background and icon behind the row. Calling super is what moves the
            // row, so every path that returns early or skips super leaves the row drawn unmoved.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (adapter.getSectionItemViewType(viewHolder.adapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER && GeneralHelper.user.spreadingEnabled()) {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom - itemView.top).toFloat()
                        // The icon is a square one third of the row height. For a 150 px row,
                        // width is 50, and the icon is 50×50, centred vertically and 50 px in from
                        // the edge.
                        val width = height / 3
                        val paint = Paint()

                        // A negative dX is a left swipe, painted as delete from the right edge.
                        // Zero or positive dX takes the copy branch.
                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, paint)
                            val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(deleteIcon, null, RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width), paint)

                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        } else {
                            // When the subscription has been checked and JobTracker is locked,
                            // nothing is drawn and super is skipped, so the row does not follow a
                            // right swipe.
                            if (GeneralHelper.subscriptionCheckedStatus()) {
                                if (!GeneralHelper.checkIfFeatureUnlocked(
                                            Feature.JobTracker,
                                            context!!
                                    )) return
                            }

                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                            val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                            c.drawRect(background, paint)
                            val copyIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                            c.drawBitmap(copyIcon, null, RectF(itemView.left + width, itemView.top + width, itemView.left + 2 * width, itemView.bottom - width), paint)

                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        }
        // Uses the recyclerView field, so initSwipe must run after it is assigned in onCreateView.
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    /**
     * The host activity implements this to open a record; onAttach enforces it.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: Spreading)
    }

    /**
     * Fills the farms list and each farm's paddocks. The single-value listeners report when each
     * initial batch has been delivered, so checkInitialLoadComplete can wait for all of them.
     */
    private fun setupFarmObservers() {
        db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")
                .also { farmsRef ->
                    val childEventListener = object : ChildEventListener {
                        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            val farmId = dataSnapshot.key
                            val farm = Farm(farmId!!, dataSnapshot)
                            // A farm already in the list is skipped, along with its paddock
                            // listener, so a farm delivered again does not get duplicate
                            // listeners.
                            for (itr in farms) {
                                if (itr.id == farm.id) {
                                    return
                                }
                            }
                            farms.add(farm)

                            val farmRefUrl = farm.url
                            // Paddocks are read from the farm's own URL rather than from under the
                            // subscription path.
                            FirebaseDatabase.getInstance().getReferenceFromUrl(farmRefUrl)
                                    .child("paddocks")
                                    .also { paddocksRef ->

                                        val childEventListener = object : ChildEventListener {
                                            // Only additions are tracked; later paddock changes
                                            // and removals are ignored.
                                            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                                                farm.addPaddock(dataSnapshot)
                                            }

                                            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}

                                            override fun onChildRemoved(p0: DataSnapshot) {}

                                            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

                                            override fun onCancelled(p0: DatabaseError) {}
                                        }
                                        paddocksRef.orderByChild("name").addChildEventListener(childEventListener)
                                        appendChildFirebaseObserver(paddocksRef, childEventListener)

                                        paddocksRef.addListenerForSingleValueEvent(object : ValueEventListener {
                                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                                farm.paddocksInitialLoad = false
                                                checkInitialLoadComplete()
                                            }

                                            // A failed paddock read also clears the flag, so a
                                            // farm that cannot load paddocks does not hold back
                                            // the initial load.
                                            override fun onCancelled(databaseError: DatabaseError) {
                                                farm.paddocksInitialLoad = false
                                                checkInitialLoadComplete()
                                            }
                                        })
                                    }
                        }

                        override fun onChildChanged(p0: DataSnapshot, p1: String?) {}

                        override fun onChildRemoved(p0: DataSnapshot) {}

                        override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

                        override fun onCancelled(p0: DatabaseError) {}
                    }
                    // Farm changes, removals and moves are ignored; only additions update the
                    // list.
                    farmsRef.orderByChild("name").addChildEventListener(childEventListener)
                    appendChildFirebaseObserver(farmsRef, childEventListener)

                    // Marks the farms batch done. Unlike the paddocks, a cancelled farm read
                    // leaves farmsInitialLoad set, and the list keeps showing progress.
                    farmsRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            farmsInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
                }
    }

    fun checkInitialLoadComplete() {
        // Any farm still loading paddocks keeps the list waiting. With no farms at all, only the
        // two flags below matter.
        for (farm in farms) {
            if (farm.paddocksInitialLoad) {
                return
            }
        }

        // Runs from several listeners in any order; the last to finish draws the table. Later
        // calls just reload again.
        if (!farmsInitialLoad && !spreadingsInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    private fun startSearch() {
        // Hides the sort tabs because sorting does not change during a search; stopSearch shows
        // them again.
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE
        searching = false
        reloadTable()
    }

    /**
     * Public entry point for the query listener; delegates straight to filterRecords.
     */
    fun searchQuery(query: String) {
        filterRecords(query)
    }

    private fun filterRecords(query: String){
        filteredSpreadings.clear()
        var viewRecord = true
        // An empty query copies every record, so clearing the text shows the full list while still
        // in search mode.
        if (query.isNotEmpty()) {
            for (record in spreadings) {
                viewRecord = true
                // Matches case-insensitively on the description first, then on any paddock name of
                // the record's farms. For example, "north" matches the description "North block"
                // or a paddock named "Northfield".
                if (record.description.contains(query, ignoreCase = true)) {
                    viewRecord = true
                } else {
                    viewRecord = false
                    // Farms are resolved against the loaded farms list, so paddock matching needs
                    // the farm and paddock listeners to have delivered their data.
                    for (farm in record.getFarms(farms)) {
                        for (paddock in farm.paddocks) {
                            if (paddock.name.contains(query, ignoreCase = true)) {
                                viewRecord = true
                            }
                        }
                    }
                }

                if (viewRecord) {
                    filteredSpreadings.add(record)
                }
            }
        } else {
            filteredSpreadings.addAll(spreadings)
        }
        // Redraws with the new snapshot; createSections reads filteredSpreadings because searching
        // is set.
        reloadTable()
    }
}
