/*
 * Shows a subscription's harvest records in a sectioned, searchable list and lets the user delete
 * or copy a record by swiping it. On start it listens to the farms, to each farm's paddocks and to
 * the 100 most recently updated harvests. The farms load, the harvests load and every farm's
 * paddocksInitialLoad must all clear in checkInitialLoadComplete before initialLoad is dropped and
 * reloadTable first draws the list. After that, each reload rebuilds the adapter's sections from
 * scratch through createSections and addRecordToSection. The rebuild uses the current sort tab,
 * the sort direction, the search state and the filter flags read from shared preferences. While
 * search is open, filteredHarvests replaces the full harvest list, and an id set in
 * factory.itemToOpenId opens that record once it has loaded.
 */
package com.milenia.farmsimple.paddockActivities.harvest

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
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogSortType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper.Factory as factory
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

class HarvestFragment : BaseFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; binding dereferences it with !!, so
     * using binding outside that window throws.
     */
    private var _binding: FragmentSpraylogListBinding? = null
    private val binding get() = _binding!!

    private val db = FirebaseDatabase.getInstance().reference
    /**
     * The adapter's sectionsMap holds the sections actually shown; createSections clears and
     * refills it on every reload.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Set in onAttach from the host context and cleared in onDetach; it is handed to each new
     * section and used to open the record named by itemToOpenId.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    /**
     * Direction for the current sort tab. The Latest tab starts descending and every other tab
     * ascending, and reselecting the active tab flips it.
     */
    private var sortAscending = true

    private val sections = ArrayList<HarvestSection>()
    /**
     * Every harvest received from the child listener, kept unique by id; filteredHarvests is the
     * subset matching the search text and is drawn only while searching is true.
     */
    private val harvests = ArrayList<Harvest>()
    private val filteredHarvests = ArrayList<Harvest>()
    /**
     * Decides both how records are grouped into sections in addRecordToSection and how sections
     * are ordered in sortRecords; Due is the sort used when the fragment is first created.
     */
    private var recordSortType = SprayLogSortType.Due

    private val farms = ArrayList<Farm>()
    /**
     * farmsInitialLoad and harvestsInitialLoad clear when each first snapshot arrives; initialLoad
     * clears only in checkInitialLoadComplete, and while it is true reloadTable and sortRecords
     * return without doing anything.
     */
    private var farmsInitialLoad = true
    private var harvestsInitialLoad = true
    private var initialLoad = true

    private var recyclerView: RecyclerView? = null

    /**
     * Filter flags read from shared preferences in onCreateView and refreshView; showUserFarmsOnly
     * is read only when factory.enterpriseAvailable() is true and otherwise keeps its last value,
     * which starts as false.
     */
    private var showYourRecords = false
    private var showCompletedRecords = false
    private var showUserFarmsOnly = false

    /**
     * True while the search view is open; it makes createSections use filteredHarvests and keeps
     * the FAB hidden during reloads.
     */
    private var searching = false

    /**
     * Implemented by the host activity, which receives the harvest record to open.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: Harvest)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Add this line so the call to onCreateOptionsMenu works and the menu is inflated
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // onDestroyView clears the binding, so a returning view inflates the layout afresh and
        // its tab listener is added once.
        if (_binding == null) {
            _binding = FragmentSpraylogListBinding.inflate(inflater, container, false)
        }

        // Defaults: own records only is off, completed records are shown, and own farms only is
        // on; refreshView reads the same keys with the same defaults.
        val sharedPref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = sharedPref.getBoolean("showYourHarvests", false)
        showCompletedRecords = sharedPref.getBoolean("showCompletedHarvests", true)
        if (factory.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPref.getBoolean("showYourFarmsOnly", true)
        }

        val tabs = binding.spraylogsTabLayout
        // Each tab picks a sort type by position, matching SprayLogSortType ordinals. It sets that
        // type's default direction, marks the tab text with ▲ or ▼, and rebuilds the sections so
        // the list is regrouped, not just reordered.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == SprayLogSortType.Latest.ordinal) {
                    recordSortType = SprayLogSortType.Latest
                    sortAscending = false
                    tab.text = "${SprayLogSortType.Latest.string()}▼"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Due.ordinal) {
                    recordSortType = SprayLogSortType.Due
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Due.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Status.ordinal) {
                    recordSortType = SprayLogSortType.Status
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Status.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Operators.ordinal) {
                    recordSortType = SprayLogSortType.Operators
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Operators.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SprayLogSortType.Contract.ordinal) {
                    recordSortType = SprayLogSortType.Contract
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Contract.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Removes the arrow by resetting the text to the plain name of the sort type at
                // this position; the !! throws if a tab position has no matching type.
                val sortBy = SprayLogSortType.valueOf(tab.position)!!
                tab.text = sortBy.string()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Only the active sort tab flips direction; for example, reselecting Due while
                // ascending turns its arrow to ▼ and rebuilds the sections in reverse date order.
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
        })
        // Uses recordSortType and sortAscending, which are fields of the fragment and so keep
        // their values when the view is rebuilt.
        selectSortTab(tabs.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        recyclerView = binding.sprayLogList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        // Swipe handling is attached to the new RecyclerView each time the view is built.
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // On the first build the lists are emptied, the progress view is shown and the FAB is
        // hidden until checkInitialLoadComplete clears initialLoad; a rebuilt view whose data has
        // already loaded is redrawn at once.
        if (initialLoad) {
            harvests.clear()
            filteredHarvests.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            farmsInitialLoad = true
            harvestsInitialLoad = true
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

        _binding = null
    }

    /**
     * The host activity must implement OnListFragmentInteractionListener; attaching to any other
     * context throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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
        // The observers are removed on stop, so each start loads the farms and harvests afresh
        farms.clear()
        harvests.clear()
        // Farms and their paddocks are requested before the harvests, but either can finish first;
        // checkInitialLoadComplete waits for both.
        setupFarmObservers()

        val harvestRef = db.child("subscribers/${factory.subscription.id}/harvest")
        val childListener = object : ChildEventListener {
            // A record already held is skipped by id, so it is never listed twice.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val id = snapshot.key!!
                val harvest = Harvest(id, snapshot)
                var exists = -1
                for ((arrayIndex, existing) in harvests.withIndex()) {
                    if (existing.id == harvest.id) {
                        exists = arrayIndex
                        break
                    }
                }
                if (exists == -1) {
                    harvests.add(harvest)
                    // The record is also put into a section here, but while initialLoad is true
                    // sortRecords and reloadTable return early; when loading ends, reloadTable
                    // clears and rebuilds every section anyway.
                    addRecordToSection(harvest)
                    sortRecords()
                    reloadTable()
                }
            }

            // A changed record replaces the held copy at the same index, so list order is kept; a
            // change for an id that is not held only triggers a reload.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {
                val id = snapshot.key!!
                val harvest = Harvest(id, snapshot)
                var index = -1
                for ((i, h) in harvests.withIndex()) {
                    if (h.id == harvest.id) {
                        index = i
                        break
                    }
                }
                if (index > -1) {
                    harvests[index] = harvest
                }
                reloadTable()
            }

            // The held record with that key is dropped and the list rebuilt; a delete made from
            // the swipe dialog also reaches the list this way.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                val id = snapshot.key!!
                var removeIndex = -1
                for ((index, harvest) in harvests.withIndex()) {
                    if (harvest.id == id) {
                        removeIndex = index
                        break
                    }
                }
                if (removeIndex > -1) {
                    harvests.removeAt(removeIndex)
                }
                reloadTable()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // The query keeps the 100 children with the highest lastUpdatedDate, so older harvest
        // records are not loaded into this list.
        harvestRef.orderByChild("lastUpdatedDate").limitToLast(100).addChildEventListener(childListener)
        appendChildFirebaseObserver(harvestRef, childListener)

        // Firebase delivers this value event once the query's initial data is in, which marks the
        // end of the harvests' first load. It fires once per onStart, so no listener is left
        // behind; later changes reach the table through the child listener.
        val observer = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                harvestsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        harvestRef.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(observer)
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    fun reloadTable() {
        // Does nothing until the first load finishes. After that it hides the progress view, shows
        // the list, regroups all records through createSections and redraws; the FAB returns only
        // when no search is open.
        if (!initialLoad) {
            try {
                requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()

                if (!searching) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (e: java.lang.Exception) {

            } catch (e: Throwable) {

            }
        } else {
            return
        }

        // This runs after every reload that gets past the initialLoad check, even if the try block
        // threw, until factory.itemToOpenId names a loaded harvest; the id is then cleared so the
        // record opens once.
        val itemID = factory.itemToOpenId
        val selectedRecord = harvests.firstOrNull { it.id == itemID }
        if (selectedRecord != null) {
            factory.setItemToOpenId("")
            mListener?.onListFragmentInteraction(selectedRecord)
        }
    }

    /**
     * Re-reads the filter flags and redraws; like reloadTable, it has no visible effect before the
     * first load completes.
     */
    fun refreshView() {
        val sharedPref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = sharedPref.getBoolean("showYourHarvests", false)
        showCompletedRecords = sharedPref.getBoolean("showCompletedHarvests", true)
        if (factory.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPref.getBoolean("showYourFarmsOnly", true)
        }

        reloadTable()
    }

    /**
     * Throws away every section and regroups all harvests or, while searching, only the filtered
     * ones. Each record goes through addRecordToSection, so the filters and the current sort type
     * apply on every rebuild, and sortRecords then orders the sections.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            for (harvest in harvests) {
                addRecordToSection(harvest)
            }
        } else {
            for (harvest in filteredHarvests) {
                addRecordToSection(harvest)
            }
        }

        sortRecords()
    }

    fun addRecordToSection(record: Harvest) {
        // Three filters decide whether a record is shown. With showYourRecords on, only records
        // where the current user is an operator pass; completed records pass only when
        // showCompletedRecords is on; and with showUserFarmsOnly on, the user must have access to
        // the record's farms. For example, with showYourRecords on, a record run by someone else
        // is hidden whatever the other flags say.
        var addRecord = false
        if (showYourRecords) {
            if (record.userIsOperator(factory.user.id)) {
                if (record.status() != PlantingStatus.Completed || showCompletedRecords) {
                    addRecord = true
                }
            }
        } else {
            if (record.status() != PlantingStatus.Completed || showCompletedRecords) {
                addRecord = true
            }
        }

        if (showUserFarmsOnly && !factory.user.hasAccessToFarms(record.farms)) {
            addRecord = false
        }

        if (addRecord) {
            // A matching section is looked up according to the sort type; if none matches, a new
            // one is created below with this record as its first item.
            var foundSection = false
            var sectionDate = Date()
            var sectionTitle = "BLANK"

            when (recordSortType) {
                SprayLogSortType.Latest -> {
                    // lastUpdatedDate holds seconds, so it is scaled to milliseconds. Records
                    // share a section when year and day of year match in the device's time zone,
                    // so two updates a few hours apart on the same local day fall into one
                    // section.
                    sectionDate = Date((record.lastUpdatedDate * 1000).toLong())
                    val calendar = Calendar.getInstance()
                    calendar.time = sectionDate

                    adapter.sectionsMap.entries.forEach {
                        val nextCompareCal = Calendar.getInstance()
                        nextCompareCal.time = (it.value as HarvestSection).date
                        if (calendar.get(Calendar.YEAR) == nextCompareCal.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == nextCompareCal.get(Calendar.DAY_OF_YEAR)) {
                            foundSection = true
                            addRecordToSection((it.value as HarvestSection).itemList, record)
                        }
                    }
                }
                SprayLogSortType.Due -> {
                    // scheduledDate is also in seconds but is cut to a whole number before
                    // scaling, which drops any fraction of a second; a record with scheduledDate
                    // 0, as copyHarvest writes, gets Date(0), which later becomes a section titled
                    // "NONE".
                    sectionDate = Date(record.scheduledDate.toLong() * 1000)
                    val calendar = Calendar.getInstance()
                    calendar.time = sectionDate
                    adapter.sectionsMap.entries.forEach {
                        val nextCompareCal = Calendar.getInstance()
                        nextCompareCal.time = (it.value as HarvestSection).date
                        if (calendar.get(Calendar.YEAR) == nextCompareCal.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == nextCompareCal.get(Calendar.DAY_OF_YEAR)) {
                            foundSection = true
                            addRecordToSection((it.value as HarvestSection).itemList, record)
                        }
                    }
                }
                SprayLogSortType.Status -> {
                    sectionDate = Date(record.scheduledDate.toLong() * 1000)
                    adapter.sectionsMap.entries.forEach {
                        // Status sections are matched by the status's display string, ignoring
                        // case; the section still gets the scheduled date, although sortRecords
                        // orders these sections by status.
                        if ((it.value as HarvestSection).title.equals(record.status().string(), true)) {
                            foundSection = true
                            addRecordToSection((it.value as HarvestSection).itemList, record)
                        }
                    }
                }
                SprayLogSortType.Operators -> {
                    adapter.sectionsMap.entries.forEach {
                        // Operators are grouped by the whole joined name string, so records that
                        // share one operator but have different operator sets land in different
                        // sections; records with no operator names join a section titled "none" in
                        // any case.
                        if ((it.value as HarvestSection).title.equals(record.getOperatorNames(), true) ||
                            ((it.value as HarvestSection).title.lowercase(Locale.ROOT) == "none" && record.getOperatorNames().isEmpty())) {
                            foundSection = true
                            addRecordToSection((it.value as HarvestSection).itemList, record)
                        }
                    }
                }
                SprayLogSortType.Contract -> {
                    sectionDate = Date(record.scheduledDate.toLong() * 1000)
                    // Contract grouping creates at most two sections, one for each value of
                    // record.contract.
                    val title = if (record.contract) "Contract" else "Non-Contract"
                    adapter.sectionsMap.entries.forEach {
                        if ((it.value as HarvestSection).title.equals(title, true)) {
                            foundSection = true
                            addRecordToSection((it.value as HarvestSection).itemList, record)
                        }
                    }
                }
                else -> {}
            }

            if (!foundSection) {
                val section = HarvestSection(mListener)
                when (recordSortType) {
                    // Date sections are titled in the device's medium date format, or "NONE" when
                    // the date is at or before the epoch; for example, scheduledDate 0 gives time
                    // 0 and the title "NONE". Operator sections keep sectionDate as the current
                    // time, because no date is taken from the record for them.
                    SprayLogSortType.Latest, SprayLogSortType.Due -> sectionTitle = if (sectionDate.time > 0) {
                        val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
                        df.format(sectionDate)
                    } else {
                        "NONE"
                    }
                    SprayLogSortType.Status -> sectionTitle = record.status().string()
                    SprayLogSortType.Operators -> sectionTitle = if (record.operators.size > 0) record.getOperatorNames() else "NONE"
                    SprayLogSortType.Contract -> sectionTitle = if (record.contract) "Contract" else "Non-Contract"
                    else -> sectionTitle = "NONE"
                }

                section.setSection(sectionDate, sectionTitle, farms)
                section.itemList.add(record)
                adapter.addSection(section)
            }
        }
    }

    /**
     * Adds the record to a section's list and keeps that list newest first by lastUpdatedDate; for
     * example, items updated at 10, 30 and 20 seconds end up as 30, 20, 10. The list is re-sorted
     * on every insert, and records with equal times keep their insertion order because sortWith is
     * stable.
     */
    private fun addRecordToSection(recordList: ArrayList<Harvest>, record: Harvest) {
        recordList.add(record)
        recordList.sortWith { rec1, rec2 ->
            when {
                rec1.lastUpdatedDate < rec2.lastUpdatedDate -> 1
                rec1.lastUpdatedDate > rec2.lastUpdatedDate -> -1
                else -> 0
            }
        }
    }

    /**
     * Orders the sections, not the records inside them, through the adapter; Latest and Due both
     * order by section date. It is skipped during the first load because reloadTable rebuilds and
     * sorts everything when that load ends.
     */
    fun sortRecords() {
        if (!initialLoad) {
            when (recordSortType) {
                SprayLogSortType.Latest, SprayLogSortType.Due -> if (sortAscending) adapter.sortByDateAscending() else adapter.sortByDateDescending()
                SprayLogSortType.Status -> adapter.sortByStatus(sortAscending)
                SprayLogSortType.Operators -> adapter.sortByName(sortAscending)
                SprayLogSortType.Contract -> adapter.sortByContract(sortAscending)
                else -> return
            }
        }
    }

    /**
     * The SearchView is wired to the activity's searchable configuration. Opening it hides the
     * tabs and FAB, every text change refilters, and closing it restores the tabs, the FAB and the
     * full list.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting is consumed with no further action; results already follow each text
                // change.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })
        searchView.setOnCloseListener(SearchView.OnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            // Returning false lets the SearchView carry out its normal close after the list has
            // been restored.
            return@OnCloseListener false
        })
    }

    private fun initSwipe() {
        // Swipes act only on record rows and only when factory.user.harvestEnabled() is true: a
        // left swipe offers deletion and a right swipe offers a copy.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (factory.user.harvestEnabled()) {
                    // View type 0 is a section header
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        // Redrawing at once puts the swiped row back in place; otherwise
                        // ItemTouchHelper leaves it swiped off screen while the dialog is open.
                        adapter.notifyDataSetChanged()
                        val holder = viewHolder as HarvestViewHolder
                        // If the holder has no item, nothing happens.
                        val harvest = holder.mItem ?: return

                        when (direction) {
                            ItemTouchHelper.LEFT -> {
                                val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                                builder.setTitle("Delete Record")

                                // A charged-out record gets only an explanation and a Cancel
                                // button, so it cannot be deleted from here.
                                if (harvest.chargedOut) {
                                    builder.setMessage("Cannot delete a record which has been charged out\n\nPlease contact Acme Agri if you think this is an error")

                                } else {
                                    builder.setMessage("Are you sure you wish to delete this harvest record?\n\nThis action cannot be undone")
                                    builder.setPositiveButton("Delete") { dialog, id ->
                                        factory.deleteStorageFolder(FirebaseStorageOrigin.Harvest, harvest.id)
                                        // The record's storage folder is removed first; removing
                                        // the database node then fires onChildRemoved on the
                                        // harvest listener, which takes the record off the list.
                                        db.child("subscribers/${factory.subscription.id}/harvest/${harvest.id}").removeValue()
                                        dialog.dismiss()
                                    }
                                }

                                builder.setNegativeButton("Cancel") { dialog, id ->
                                    dialog.dismiss()
                                }

                                val dialog = builder.create()
                                dialog.show()
                            }
                            ItemTouchHelper.RIGHT -> {
                                // Copying needs the PaddocksHarvest feature; if the feature is
                                // locked, the FAB is disabled and no dialog is shown.
                                if (!factory.checkIfFeatureUnlocked(Feature.PaddocksHarvest, context!!)) {
                                    (requireActivity() as MainActivity).setFabEnabled(false)
                                    return
                                }

                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("Copy Record")
                                builder.setMessage("Copy this harvest record?")
                                builder.setPositiveButton("Copy") { dialog, id ->
                                    copyHarvest(harvest)
                                    dialog.dismiss()
                                }

                                builder.setNeutralButton("Cancel") { dialog, id ->
                                    dialog.dismiss()
                                }

                                val dialog = builder.create()
                                dialog.show()
                            }
                        }
                    }
                }
            }

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                // Paints the area the swipe uncovers: the delete colour and icon behind a left
                // swipe, the copy colour and icon behind a right swipe. The row follows the finger
                // only when super.onChildDraw is called, so headers, users without harvest access
                // and right swipes that fail the feature check leave the row where it is.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        if (factory.user.harvestEnabled()) {

                            val itemView = viewHolder.itemView
                            // One third of the row height sets both the icon size and its inset;
                            // for example, a 90 px row gives a 30 px square icon placed 30 px in
                            // from the side edge and 30 px from the top and bottom.
                            val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                            val p = Paint()

                            if (dX < 0) {
                                p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                                // The background runs from the row's right edge back by dX, which
                                // is negative for a left swipe.
                                val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                                c.drawRect(background, p)

                                val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                                val iconDest = RectF(itemView.right.toFloat() - 2 * height, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height)
                                c.drawBitmap(icon, null, iconDest, p)

                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                            } else {
                                // The copy background and icon are drawn when the subscription
                                // status has not been checked or the JobTracker feature is
                                // unlocked.
                                if (!factory.subscriptionCheckedStatus() || factory.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                                    p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                                    val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left.toFloat() + dX, itemView.bottom.toFloat())
                                    c.drawRect(background, p)

                                    val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                                    val iconDest = RectF(itemView.left.toFloat() + height, itemView.top.toFloat() + height, itemView.left.toFloat() + 2 * height, itemView.bottom.toFloat() - height)
                                    c.drawBitmap(icon, null, iconDest, p)

                                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                }
                            }
                        }
                    }
                }
            }

            // Drag directions are 0 in the constructor, so rows are not dragged; returning false
            // also refuses any move.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            private fun copyHarvest(record: Harvest) {
                // Creates a new harvest under a fresh push key. Only the operators are taken from
                // the source record: dates, description and notes are blanked, status becomes
                // Scheduled, and both update times are set to now. Date().time / 1000.0 turns
                // milliseconds into fractional seconds, so 1500 ms would be stored as 1.5.
                val harvestRef = db.child("subscribers/${factory.subscription.id}/harvest").push()

                val values = hashMapOf<String, Any>(
                    "scheduledDate" to 0.0,
                    "description" to "",
                    "notes" to "",
                    "status" to PlantingStatus.Scheduled.ordinal,
                    "startedDate" to 0.0,
                    "completedDate" to 0.0,
                    "statusUpdatedDate" to Date().time / 1000.0,
                    "statusUpdatedUserName" to factory.user.name(),
                    "lastUpdatedDate" to Date().time / 1000.0
                )

                if (record.operators.size > 0) {
                    record.operators.forEach {
                        // Slash keys make updateChildren write each operator as a child of
                        // operators, keyed by id with the name as its value, within the same
                        // single update.
                        values["operators/${it.id}"] = it.name
                    }
                }

                // The new record reaches the list through the harvest listener's onChildAdded,
                // like any other added child.
                harvestRef.updateChildren(values)
            }
        }

        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    private fun setupFarmObservers() {
        // Loads the subscription's farms and, for each new farm, listens to the paddocks at that
        // farm's own URL; these paddocks provide the paddock names searched in filterRecords.
        val farmsRef = db.child("subscribers/${factory.subscription.id}/farms")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, key: String?) {
                val farmID = snapshot.key!!
                val farm = Farm(farmID, snapshot)
                var exists = -1

                // A farm already held is skipped by id, which also avoids attaching its paddock
                // listeners twice.
                for ((arrayIndex, existingFarm) in farms.withIndex()) {
                    if (existingFarm.id == farm.id) {
                        exists = arrayIndex
                        break
                    }
                }

                if (exists == -1) {
                    farms.add(farm)

                    val paddockRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                    val paddockListener = object : ChildEventListener {
                        override fun onChildAdded(snapshot: DataSnapshot, key: String?) {
                            farm.addPaddock(snapshot)
                        }

                        override fun onChildChanged(snapshot: DataSnapshot, key: String?) {
                        }

                        override fun onChildRemoved(snapshot: DataSnapshot) {
                        }

                        override fun onChildMoved(snapshot: DataSnapshot, key: String?) {
                        }

                        override fun onCancelled(error: DatabaseError) {
                        }
                    }
                    paddockRef.orderByChild("name").addChildEventListener(paddockListener)
                    appendChildFirebaseObserver(paddockRef, paddockListener)

                    val paddockObserver = object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // Marks this farm's paddocks as loaded. This listener stays attached,
                            // unlike the single farms and harvest loads, so each later paddock
                            // change reruns checkInitialLoadComplete and, once loading is over,
                            // reloads the table.
                            farm.paddocksInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(error: DatabaseError) {
                        }
                    }
                    paddockRef.addValueEventListener(paddockObserver)
                    appendValueFirebaseObserver(paddockRef, paddockObserver)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, key: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, key: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        farmsRef.orderByChild("name").addChildEventListener(childListener)
        appendChildFirebaseObserver(farmsRef, childListener)

        val observer = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // farmsInitialLoad clears when the first full farms snapshot arrives; Firebase then
        // detaches this single-event listener.
        farmsRef.addListenerForSingleValueEvent(observer)
    }

    fun checkInitialLoadComplete() {
        // The first load counts as done only when every known farm has its paddocks and both the
        // farms snapshot and the harvest snapshot have arrived. Each listener calls this, so
        // whichever finishes last triggers the first reloadTable; after that, any call simply
        // reloads again.
        for (farm in farms) {
            if (farm.paddocksInitialLoad) {
                return
            }
        }

        if (!farmsInitialLoad && !harvestsInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    private fun startSearch() {
        // Hides the sort tabs and makes createSections use filteredHarvests; startSearch itself
        // does not redraw the list.
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch() {
        // Shows the tabs again and redraws from the full harvest list; filteredHarvests keeps its
        // last contents.
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE
        searching = false
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    private fun filterRecords(query: String) {
        // An empty query matches every harvest. Otherwise a record matches when its description,
        // or the name of any paddock on its farms, contains the query, ignoring case; for example,
        // "north" matches a paddock named "North Field". The loops stop at the first matching
        // paddock.
        filteredHarvests.clear()

        if (query.isNotEmpty()) {
            for (record in harvests) {

                var matchFound = false
                if (record.description.contains(query, true)) {
                    matchFound = true
                } else {
                    for (farm in record.getFarms(farms)) {
                        for (paddock in farm.paddocks) {
                            if (paddock.name.contains(query, true)) {
                                matchFound = true
                                break
                            }
                        }

                        if (matchFound) {
                            break
                        }
                    }
                }

                if (matchFound) {
                    filteredHarvests.add(record)
                }
            }
        } else {
            filteredHarvests.addAll(harvests)
        }
        reloadTable()
    }

    companion object {

        /**
         * Creates the fragment with no arguments; its state is set up in onCreateView and onStart.
         */
        fun newInstance(): HarvestFragment {
            return HarvestFragment()
        }
    }
}
