/*
 * Shows the current subscription's grazing records from Firebase in a sectioned list, grouped by
 * the selected tab: day of last update, day due, status or operator names. onStart attaches child
 * listeners for farms (and each farm's paddocks) and for the 100 most recently updated grazing
 * records, which fill farms and records. Value events clear farmsInitialLoad, grazingsInitialLoad
 * and each farm's paddocksInitialLoad, and checkInitialLoadComplete turns off initialLoad once all
 * are clear. Until then reloadTable and sortRecords do nothing and a progress view shows; after
 * that every change rebuilds the sections through createSections and addRecordToSection, filtered
 * by saved preferences and the search text. Swiping a row copies or deletes the record in the
 * database, and the listeners then update the list.
 */
package com.milenia.farmsimple.livestockActivities.grazing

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
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentLivestockActivityListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.github.luizgrp.sectionedrecyclerviewadapter.Section

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The host activity must implement OnListFragmentInteractionListener, or onAttach throws.
 */
class GrazingFragment : BaseFragment()
{ 
    /**
     * Set in onAttach and cleared in onDetach; handed to every new GrazingSection and used by
     * reloadTable to open a record.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * When true, createSections builds from filteredRecords instead of records.
     */
    private var searching = false
    /**
     * These three flags come from shared preferences in onCreateView and refreshView and drive the
     * filters in addRecordToSection; showUserFarmsOnly stays false unless enterprise is available.
     */
    private var showCompletedRecords = false
    private var showUserFarmsOnly = false
    private var showYourRecords = false

    private var _binding: FragmentLivestockActivityListBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * One adapter lives for the whole fragment, so it outlives view recreation; createSections
     * empties and refills its sectionsMap.
     */
    private val adapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()
    /**
     * Flipped by reselecting the active tab and reset to a per-tab default when another tab is
     * selected.
     */
    private var sortAscending: Boolean = true
    private var sections: ArrayList<GrazingSection> = ArrayList()
    /**
     * Every grazing record delivered by the child listener, kept unique by id.
     */
    private var records: ArrayList<Grazing> = ArrayList()
    /**
     * Records matching the current search text; filled by filterRecords.
     */
    private var filteredRecords: ArrayList<Grazing> = ArrayList()
    /**
     * Its ordinal doubles as the tab position, which the tab listener relies on when comparing
     * against tab.position.
     */
    private var recordSortType: LivestockActivitySortType = LivestockActivitySortType.Due
    /**
     * Farms from the farm listener, unique by id; passed to each new section and checked for
     * paddock loading.
     */
    private var farms: ArrayList<Farm> = ArrayList()
    /**
     * farmsInitialLoad and grazingsInitialLoad are cleared by single value events; initialLoad is
     * cleared only by checkInitialLoadComplete and gates sortRecords and reloadTable.
     */
    private var farmsInitialLoad: Boolean = true
    private var grazingsInitialLoad: Boolean = true
    private var initialLoad: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu runs and the search menu appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // onDestroyView nulls the binding, so a recreated view is inflated afresh here.
        if (_binding == null)
            _binding = FragmentLivestockActivityListBinding.inflate(inflater, container, false)

        // Defaults: own records off, completed records shown, and own farms only on when
        // enterprise is available.
        val prefs = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = prefs.getBoolean("showYourGrazings", false)
        showCompletedRecords = prefs.getBoolean("showCompletedGrazings", true)
        if (GeneralHelper.enterpriseAvailable())
            showUserFarmsOnly = prefs.getBoolean("showYourFarmsOnly", true)

        binding.spraylogsTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener
        {
            override fun onTabReselected(p0: TabLayout.Tab?) {
                // Only the tab of the current sort type toggles direction; for example reselecting
                // "Due▲" turns it into "Due▼" and rebuilds the sections in descending date order.
                if (recordSortType.ordinal == p0!!.position)
                {
                    sortAscending = !sortAscending
                    if (sortAscending)
                    {
                        p0.text = recordSortType.string() + "▲"
                    } else
                    {
                        p0.text = recordSortType.string() + "▼"
                    }

                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?)
            {
                // Each tab sets its own starting direction: Latest begins descending so the newest
                // day comes first, the others ascending.
                if (tab!!.position == LivestockActivitySortType.Latest.ordinal)
                {
                    recordSortType = LivestockActivitySortType.Latest
                    sortAscending = false
                    tab.text = LivestockActivitySortType.Latest.string() + "▼"

                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == LivestockActivitySortType.Due.ordinal)
                {
                    recordSortType = LivestockActivitySortType.Due
                    sortAscending = true
                    tab.text = LivestockActivitySortType.Due.string() + "▲"

                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == LivestockActivitySortType.Status.ordinal)
                {
                    recordSortType = LivestockActivitySortType.Status
                    sortAscending = true
                    tab.text = LivestockActivitySortType.Status.string() + "▲"

                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == LivestockActivitySortType.Operators.ordinal)
                {
                    recordSortType = LivestockActivitySortType.Operators
                    sortAscending = true
                    tab.text = LivestockActivitySortType.Operators.string() + "▲"

                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?)
            {
                // Drops the arrow from the tab being left.
                val sortType = LivestockActivitySortType.valueOf(tab!!.position)!!
                tab.text = sortType.string()
            }
        })
        // Gives selectSortTab the tab whose position equals the current sort type's ordinal, with
        // its label and direction, so a recreated view keeps the previous sort.
        selectSortTab(binding.spraylogsTabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // Set the adapter
        val recyclerView_ = binding.sprayLogList
        recyclerView = recyclerView_
        if (recyclerView_ is RecyclerView)
        {
            recyclerView_.layoutManager = LinearLayoutManager(context)
            recyclerView_.adapter = adapter

            // initSwipe attaches to the recyclerView field, so it has to come after that field is
            // assigned.
            initSwipe()
        }

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)
        // On the first view, all lists and sections are emptied and the progress view stays up
        // until checkInitialLoadComplete runs; a later view reuses the loaded records and rebuilds
        // at once.
        if (initialLoad) {
            records.clear()
            filteredRecords.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()

            farmsInitialLoad = true
            grazingsInitialLoad = true
            initialLoad = true

            // List and FAB stay hidden until loading finishes and reloadTable swaps them in.
            binding.sprayLogsProgress.visibility = View.VISIBLE
            binding.sprayLogsListView.visibility = View.GONE
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        else{
            reloadTable()
        }

        return binding.root
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Drops the binding so the destroyed view is no longer referenced; binding must not be
        // read until the next onCreateView.
        _binding = null
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach()
    {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // Farm listeners are started before the grazing ones, so farms can fill in while records
        // arrive.
        setupFarmObservers()

        val grazingRef = db.child("subscribers/${GeneralHelper.subscription.id}/grazing")
        val grazingListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val record = Grazing(dataSnapshot.key!!, dataSnapshot)

                // A record whose id is already held is skipped, so listeners re-delivering
                // existing children after a later onStart do not duplicate entries.
                var exists: Boolean = false
                for ((index, rec) in records.withIndex()) {
                    if (rec.id.equals(record.id)) {
                        exists = true
                        break
                    }
                }
                if (exists == false) {
                    records.add(record)
                    // Adds the record's section straight away; once loaded, reloadTable then
                    // rebuilds every section, and before that sortRecords and reloadTable do
                    // nothing.
                    addRecordToSection(record)
                    sortRecords()
                    reloadTable()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val record = Grazing(dataSnapshot.key!!, dataSnapshot)

                // Replaces the held record at the same index; an unknown id stores nothing but the
                // table is still rebuilt.
                var updateIndex: Int = -1
                for ((index, rec) in records.withIndex()) {
                    if (rec.id.equals(record.id)) {
                        updateIndex = index
                        break
                    }
                }

                if (updateIndex > -1) {
                    records.set(updateIndex, record)
                }

                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val record = Grazing(dataSnapshot.key!!, dataSnapshot)

                // The record is removed from both lists so an open search stops showing it too.
                var deletedIndex: Int = -1
                for ((index, rec) in records.withIndex()) {
                    if (rec.id.equals(record.id)) {
                        deletedIndex = index
                        break
                    }
                }

                if (deletedIndex > -1) {
                    records.removeAt(deletedIndex)
                }
                filteredRecords.removeAll { it.id == dataSnapshot.key }

                reloadTable()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Not needed
            }
        }
        // Ordering by lastUpdatedDate and taking the last 100 loads only the 100 records with the
        // largest update times.
        grazingRef.orderByChild("lastUpdatedDate").limitToLast(100).addChildEventListener(grazingListener)
        appendChildFirebaseObserver(grazingRef,grazingListener)

        // A value event on the same query fires after the child events for that data, so when it
        // arrives the first batch is already in records. It fires once per onStart, so no
        // listener is left behind; later changes reach the table through the child listener.
        grazingRef.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(object: ValueEventListener {
            // A failed load still clears its flag, so the progress view does not wait forever; the
            // error is shown only if the fragment still has a context.
            override fun onCancelled(databaseError: DatabaseError) {
                grazingsInitialLoad = false
                checkInitialLoadComplete()
                context?.let { Toast.makeText(it, databaseError.message, Toast.LENGTH_LONG).show() }
            }

            override fun onDataChange(p0: DataSnapshot) {
                grazingsInitialLoad = false
                checkInitialLoadComplete()
            }
        })
    }

    /**
     * Does nothing until the initial load is complete; afterwards swaps progress for the list,
     * rebuilds and redraws the sections, and shows the FAB unless a search is open.
     */
    fun reloadTable(){
        if (!initialLoad) {
            try {
                // Failures in this block are caught, so the item-to-open check below still runs
                // when no view is available.
                var view_ = requireView()
                view_.findViewById<View>(R.id.spray_logs_progress).visibility =
                    View.GONE
                view_.findViewById<View>(R.id.spray_logs_list_view).visibility =
                    View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()
                if (searching == false)
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            } catch (e: Throwable) {
            }

            // On every reload past the gate, a record whose id matches GeneralHelper's item to
            // open is passed to the listener.
            var itemToOpenId = GeneralHelper.getItemToOpenId();
            var recordToOpen = records.find { record ->
                record.id.equals(itemToOpenId)
            }
            if (recordToOpen != null && mListener != null) {
                mListener!!.onListFragmentInteraction(recordToOpen)
            }
        }
    }

    /**
     * Re-reads the same preferences as onCreateView and rebuilds so changed filter settings take
     * effect.
     */
    fun refreshView(){
        val prefs = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = prefs.getBoolean("showYourGrazings", false)
        showCompletedRecords = prefs.getBoolean("showCompletedGrazings", true)
        if (GeneralHelper.enterpriseAvailable())
            showUserFarmsOnly = prefs.getBoolean("showYourFarmsOnly", true)

        reloadTable()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView: SearchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening search hides the sort tabs and the FAB; the list itself is filtered as text is
        // typed.
        searchView.setOnSearchClickListener { v: View? ->
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(text: String?): Boolean {
                // Every keystroke refilters and rebuilds; clearing the text puts all records back
                // into filteredRecords.
                searchQuery(text!!)
                return true
            }

            override fun onQueryTextSubmit(text: String?): Boolean {
                // Submitting needs no work since filtering already happened on each change.
                return true
            }
        });

        // Closing restores the tabs and FAB and rebuilds from all records; returning false lets
        // the SearchView handle closing as usual.
        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        }

    }

    /**
     * Rebuilds all sections from scratch, feeding each record through addRecordToSection so the
     * filters and grouping apply, then orders the sections.
     */
    fun createSections()
    {
        sections.clear()
        adapter.sectionsMap.clear()

        if (searching == false) {
            for (record in records) {
                addRecordToSection(record)
            }
        }
        else{
            for (record in filteredRecords) {
                addRecordToSection(record)
            }
        }

        sortRecords()
    }

    /**
     * Puts one record into the section matching its key for the current sort type, or makes a new
     * section. Filters first: with showYourRecords on and showCompletedRecords off, a record is
     * kept only when the user is an operator and it is not completed; with showYourRecords off,
     * only completed records can be dropped.
     */
    fun addRecordToSection(record: Grazing)
    {
        var added = false
        // Starts as the current time; Operators sorting never changes it, so operator sections
        // carry the current time as their date.
        var dateRecorded = Date()

        var completedOk: Boolean = false
        if (!showYourRecords) {
            completedOk = if (!record.isCompleted()) true else if (showCompletedRecords) true else false
        }
        else {
            completedOk = if (record.userIsOperator(GeneralHelper.user.id) && !record.isCompleted()) true else if (showCompletedRecords && record.userIsOperator(GeneralHelper.user.id)) true else false
        }
        // The farm check applies only when showUserFarmsOnly is set; otherwise every record passes
        // it.
        var farmOk: Boolean = false
        if (showUserFarmsOnly) {
            farmOk =
                GeneralHelper.user.hasAccessToFarms(record.farms)
        }
        else {
            farmOk = true;
        }
        if (farmOk && completedOk) {
            when (recordSortType)
            {
                LivestockActivitySortType.Latest ->
                {
                    // lastUpdatedDate is in seconds and is scaled before truncating, so a value of
                    // 12.5 gives 12,500 ms.
                    dateRecorded = Date((record.lastUpdatedDate * 1000).toLong())
                    val recordCalendar = Calendar.getInstance()
                    recordCalendar.time = dateRecorded

                    for ((k, section) in adapter.sectionsMap.entries)
                    {
                        val cal = Calendar.getInstance()
                        cal.time = (section as GrazingSection).date
                        // Same calendar day means equal year and day of year in the device's
                        // default time zone.
                        if (recordCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && recordCalendar.get(
                                Calendar.DAY_OF_YEAR
                            ) == cal.get(Calendar.DAY_OF_YEAR)
                        ) {
                            addRecordToSection(section.itemList, record)
                            added = true
                        }
                    }
                }

                LivestockActivitySortType.Due ->
                {
                    // scheduledDate is truncated to whole seconds before scaling; a zero value, as
                    // written by copyRecord, gives time 0 and later keeps the "NONE" title.
                    dateRecorded = Date(record.scheduledDate.toLong() * 1000 )
                    val recordCalendar = Calendar.getInstance()
                    recordCalendar.time = dateRecorded

                    for ((k, section) in adapter.sectionsMap.entries)
                    {
                        val cal = Calendar.getInstance()
                        cal.time = (section as GrazingSection).date
                        if (recordCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && recordCalendar.get(
                                Calendar.DAY_OF_YEAR
                            ) == cal.get(Calendar.DAY_OF_YEAR)
                        ) {
                            addRecordToSection(section.itemList, record)
                            added = true
                        }
                    }
                }

                LivestockActivitySortType.Status ->
                {
                    // Status sections match by status text, ignoring case; the section date still
                    // comes from scheduledDate.
                    dateRecorded = Date(record.scheduledDate.toLong() * 1000 )
                    for ((k, v) in adapter.sectionsMap.entries)
                    {
                        if ((v as GrazingSection).title.equals(record.status.string(), ignoreCase = true)
                        ) {
                            addRecordToSection(v.itemList, record)
                            added = true
                        }
                    }
                }

                LivestockActivitySortType.Operators ->
                {
                    // Matches the joined operator names ignoring case; a record with no operator
                    // names joins a section titled "none" in any case, which matches the "NONE"
                    // title new sections get.
                    for ((k, v) in adapter.sectionsMap.entries)
                    {
                        if ((v as GrazingSection).title.equals(
                                record.getOperatorNames(),
                                ignoreCase = true
                            )
                            ||
                            v.title.lowercase(
                                Locale.ROOT
                            ).equals("none") && record.getOperatorNames().length == 0
                        ) {
                            addRecordToSection(v.itemList, record)
                            added = true
                        }
                    }
                }
                else -> {}
            }

            // No existing section matched, so a new one is made with the title "NONE" unless the
            // sort type supplies one.
            if (added == false) {
                val section = GrazingSection(mListener)
                var sectionTitle = "NONE"
                when (recordSortType)
                {
                    LivestockActivitySortType.Latest, LivestockActivitySortType.Due ->
                    {
                        // A zero or negative time keeps the "NONE" title instead of a formatted
                        // date.
                        if (dateRecorded.time > 0)
                            sectionTitle =
                                DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateRecorded)
                    }
                    LivestockActivitySortType.Status -> {
                        sectionTitle = record.status.string()
                    }
                    LivestockActivitySortType.Operators ->
                    {
                        if (record.operators.size > 0) {
                            sectionTitle = record.getOperatorNames()
                        }
                    }
                    else -> {}
                }
                section.setSection(dateRecorded, sectionTitle, farms)
                section.itemList.add(record)
                // Adding to the adapter puts the section into sectionsMap, where later records in
                // this pass will find it.
                adapter.addSection(section as Section)
            }
        }
    }

    /**
     * Appends the record and re-sorts the section by lastUpdatedDate, largest first: adding 200 to
     * [300, 100] gives [300, 200, 100].
     */
    private fun addRecordToSection(recordList: ArrayList<Grazing>, record: Grazing)
    {
        recordList.add(record)

        recordList.sortWith(Comparator<Grazing> { spl0, spl1 ->
            if (spl0.lastUpdatedDate < spl1.lastUpdatedDate) 1 else if (spl0.lastUpdatedDate > spl1.lastUpdatedDate) -1 else 0
        })
    }

    /**
     * Orders sections rather than records, and only once the initial load is done; Latest and Due
     * both sort by section date.
     */
    fun sortRecords(){
        if (!initialLoad) {
            when (recordSortType) {
                LivestockActivitySortType.Latest, LivestockActivitySortType.Due -> {
                    if (sortAscending == true) {
                        adapter.sortByDateAscending()
                    } else {
                        adapter.sortByDateDescending()
                    }
                }

                LivestockActivitySortType.Status -> {
                    adapter.sortByStatus(sortAscending)
                }

                LivestockActivitySortType.Operators -> {
                    adapter.sortByName(sortAscending)
                }
                else -> {}
            }
        }
    }

    /**
     * Any listener may call this; it returns until every farm held so far has its paddocks loaded
     * and both the farm and grazing loads have finished, so only the last of these calls gets
     * past.
     */
    fun checkInitialLoadComplete(){
        for (farm in farms){
            if (farm.paddocksInitialLoad)
                return
        }

        if (farmsInitialLoad || grazingsInitialLoad)
            return

        // Clearing initialLoad here lets reloadTable and sortRecords run from now on.
        initialLoad = false
        reloadTable()
    }

    private fun initSwipe() {
        // No drag directions are allowed; rows can be swiped left or right.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onMove(rv: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Returning false means rows are never reordered.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // view type 0 is a section header
                if (!GeneralHelper.user.grazingEnabled() || adapter.getSectionItemViewType(viewHolder.adapterPosition) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // swipe not enabled
                    return
                }
                // The redraw returns the swiped row to place; the list only changes later through
                // the database listeners.
                adapter.notifyDataSetChanged()

                val itemHolder = viewHolder as GrazingViewHolder
                val record = itemHolder.mItem
                if (record != null) {
                    // A right swipe offers a copy when the LivestockGrazing feature is unlocked;
                    // otherwise it disables the FAB.
                    if (direction == ItemTouchHelper.RIGHT) // right
                    {
                        if (GeneralHelper.checkIfFeatureUnlocked(Feature.LivestockGrazing, context!!)) {
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Copy Record")
                            builder.setMessage("Copy this grazing record?")
                            builder.setPositiveButton("Copy") { dialog, which ->
                                copyRecord(record)
                                dialog.dismiss()
                            }
                            builder.setNeutralButton("Cancel") { dialog, which ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                        else {
                            (requireActivity() as MainActivity).setFabEnabled(false)
                        }
                    } else if (direction == ItemTouchHelper.LEFT) // left
                    {
                        // A left swipe offers deletion; a charged-out record gets a message with
                        // no Delete button, and a deleted record leaves the list through
                        // onChildRemoved.
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Record")
                        if (record.chargedOut) {
                            builder.setMessage("Cannot delete a record which has been charged out\n\nPlease contact Meadowline if you think this is an error")
                        } else {
                            builder.setMessage("Are you sure you wish to delete this grazing record?\n\nThis action cannot be undone")
                            builder.setPositiveButton("Delete") { dialog, which ->
                                db.child("subscribers/${GeneralHelper.subscription.id}/grazing/${record.id}")
                                    .removeValue()
                                dialog.dismiss()
                            }
                        }
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            // Paints a coloured background and icon behind a swiped item row; header rows and
            // users without grazing enabled get nothing drawn and skip the base call that moves
            // the row.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int,isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE &&
                    adapter.getSectionItemViewType(viewHolder.adapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER &&
                    GeneralHelper.user.grazingEnabled()) {

                    val itemView = viewHolder.itemView
                    // The icon box is one third of the row height: a 120 px row gives a 40 px
                    // square set 40 px in from the edge and 40 px from top and bottom.
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF (
                            itemView.right + dX,
                            itemView.top.toFloat(), itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // The delete icon sits one icon width in from the right edge, inside the
                        // revealed red area.
                        val iconDest = RectF (
                            itemView.right - 2 * width,
                            itemView.top.toFloat() + width,
                            itemView.right - width,
                            itemView.bottom.toFloat() - width
                        )
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                    else if (GeneralHelper.subscriptionCheckedStatus() && !GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                        return
                    }
                    else {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                        // The copy background grows from the left edge out to the swipe distance
                        // dX.
                        val background = RectF(
                            itemView.left.toFloat(), itemView.top.toFloat(),
                            itemView.left + dX,
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                        val iconDest = RectF(
                            itemView.left + width,
                            itemView.top.toFloat() + width,
                            itemView.left + 2 * width,
                            itemView.bottom.toFloat() - width
                        )
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            // Creates a new record under a pushed key, keeping only the operators and resetting
            // dates, text and status to Scheduled; lastUpdatedDate is now, so the copy falls
            // within the 100 records loaded and arrives through onChildAdded.
            private fun copyRecord(record: Grazing){
                val copyRef = db.child("subscribers/${GeneralHelper.subscription.id}/grazing").push()

                // Seconds since the epoch with a fractional part, matching how the record times
                // are read back.
                val now = Date().time / 1000.0
                val map = HashMap<String, Any>()
                map["scheduledDate"] = 0.0
                map["description"] = ""
                map["notes"] = ""
                map["status"] = PlantingStatus.Scheduled.ordinal
                map["startedDate"] = 0.0
                map["completedDate"] = 0.0
                map["statusUpdatedDate"] = Date().time / 1000.0
                map["statusUpdatedUserName"] = GeneralHelper.user.name()
                map["lastUpdatedDate"] = now

                if (record.operators.size > 0) {
                    for (operator in record.operators) {
                        // Slash keys make updateChildren write each operator as a child under
                        // operators, keyed by operator id with the name as value.
                        map["operators/${operator.id}"] = operator.name
                    }
                }

                copyRef.updateChildren(map)
            }

        }
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    /**
     * For each new farm, attaches a paddock child listener that fills the farm and a lasting value
     * listener that clears the farm's paddocksInitialLoad; that listener calls
     * checkInitialLoadComplete again on every paddock change, which reloads the table once loading
     * is over.
     */
    private fun setupFarmObservers(){
        val farmRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmListener = object : ChildEventListener {
            override fun onChildAdded(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)

                // A farm already held is skipped, so its paddock listeners are attached only once
                // per farm.
                var exists: Boolean = false
                for ((index, fm) in farms.withIndex()) {
                    if (fm.id.equals(farm.id)) {
                        exists = true
                        break
                    }
                }
                if (exists == false) {
                    farms.add(farm)

                    // Paddocks are read from the child of the farm's own url rather than under the
                    // subscription path.
                    val paddockRef =
                        FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(farm.url).child("paddocks")
                    val paddockListener = object : ChildEventListener {
                        override fun onChildAdded(
                            dataSnapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                            farm.addPaddock(dataSnapshot)
                        }

                        override fun onChildChanged(
                            dataSnapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                            // Not needed
                        }

                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                            // Not needed
                        }

                        override fun onChildMoved(
                            dataSnapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                            // Not needed
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                        }
                    }
                    paddockRef.orderByChild(
                        "name"
                    ).addChildEventListener(paddockListener)
                    appendChildFirebaseObserver(paddockRef, paddockListener)

                    val paddockValueListener = object: ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            farm.paddocksInitialLoad = false
                            checkInitialLoadComplete()
                        }
                    }
                    // A value listener, unlike the single events above, stays attached; it is
                    // registered with appendValueFirebaseObserver alongside the child listeners.
                    paddockRef.addValueEventListener(paddockValueListener)
                    appendValueFirebaseObserver(paddockRef, paddockValueListener)
                }
            }

            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) { // Not needed
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) { // Not needed
            }

            override fun onChildMoved(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) { // Not needed
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Farms are listened to in name order.
        farmRef.orderByChild("name").addChildEventListener(farmListener)
        appendChildFirebaseObserver(farmRef,farmListener)

        // Fires once per onStart, like the grazing value event above.
        farmRef.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
        })
    }

    /**
     * Hides the sort tabs and switches createSections to filteredRecords; the list changes on the
     * next reload.
     */
    private fun startSearch(){
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    /**
     * Restores the tabs and rebuilds from all records.
     */
    private fun stopSearch(){
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE
        searching = false
        reloadTable()
    }

    fun searchQuery(text:String){
        filterRecords(text)
    }

    /**
     * Keeps records whose description, or any paddock name of any of their farms, contains the
     * text ignoring case; "north" would match a paddock named "Northfield". Empty text copies
     * every record.
     */
    private fun filterRecords(text: String){
        filteredRecords.clear()
        if (text.isNotEmpty()){
            for (record in records){
                var valid: Boolean = false
                if (record.description.contains(text, true)){
                    valid=true
                }
                else {
                    for (farm in record.farms){
                        for (paddock in farm.paddocks){
                            if (paddock.name.contains(text, true))
                                valid = true
                        }
                    }
                }

                if (valid){
                    filteredRecords.add(record)
                }
            }
        }
        else {
            filteredRecords.addAll(records)
        }
        reloadTable()

    }

    /**
     * Implemented by the host activity; receives the record to open.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: Grazing?)
    }

    companion object {
        fun newInstance(): GrazingFragment {
            return GrazingFragment()
        }
    }
}
