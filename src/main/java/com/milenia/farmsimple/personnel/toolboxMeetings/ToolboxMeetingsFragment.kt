/*
 * Shows the subscription's toolbox meetings as a sectioned, sortable, searchable list kept in step
 * with the Firebase Realtime Database. In onStart a child listener fills records, and a one-shot
 * value listener ends the loading state through checkInitialLoadComplete; until then reloadTable
 * and sortRecords do nothing. Each reload rebuilds every section from records, or from
 * filteredRecords while searching, grouping by the sort type chosen in the tabs and then ordering
 * the sections. Swiping a row left asks for confirmation and deletes it in the database, and the
 * removal returns through onChildRemoved.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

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
import com.milenia.farmsimple.databinding.FragmentToolboxMeetingListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.personnel.ToolboxMeeting
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.util.Calendar
import java.util.Date

class ToolboxMeetingsFragment : BaseFragment() {

    private var _binding: FragmentToolboxMeetingListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only code running while the
     * view exists may use it.
     */
    private val binding get() = _binding!!
    private var recyclerView: RecyclerView? = null

    // Firebase
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    // Async event handlers for RecyclerView
    private var mListener: OnListFragmentInteractionListener? = null

    // Data
    private var adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Direction for the section order; Date starts descending and the other sort types start
     * ascending when their tab is selected.
     */
    private var sortAscending = false
    private var sections = ArrayList<ToolboxMeetingsSection>()

    /**
     * Every meeting received from the database, with at most one entry per id; filteredRecords
     * holds the subset matching the current search query.
     */
    private var records = ArrayList<ToolboxMeeting>()
    private var filteredRecords = ArrayList<ToolboxMeeting>()
    private var searching = false
    private var showUserFarmsOnly = false
    private var recordSortType = ToolboxMeetingsSortType.Date
    /**
     * Cleared once the value listener confirms that every existing meeting has been delivered; it
     * is the only condition checkInitialLoadComplete tests before ending initialLoad.
     */
    private var toolboxMeetingsInitialLoad = true
    /**
     * While true, reloadTable and sortRecords return at once, so the many child events of the
     * first load build no table until loading ends.
     */
    private var initialLoad = true

    companion object {
        fun newInstance(): ToolboxMeetingsFragment {
            return ToolboxMeetingsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Reuses the binding if one is still set; onDestroyView clears it, so each new view gets a
        // fresh inflation.
        if (_binding == null)
            _binding = FragmentToolboxMeetingListBinding.inflate(inflater, container, false)

        // Get state restoration data
        val prefs = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        if (GeneralHelper.enterpriseAvailable())
            showUserFarmsOnly = prefs.getBoolean("showYourFarmsOnly", true)

        // Tabbed Navigation
        val tl = binding.jobsTabLayout
        // Tab positions are compared with the sort type ordinals, so the tab order must match the
        // order of ToolboxMeetingsSortType.
        tl.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabType = tab!!.position

                if (tabType == ToolboxMeetingsSortType.Date.ordinal) {
                    recordSortType = ToolboxMeetingsSortType.Date
                    sortAscending = false
                    tab.text = recordSortType.string() + "▼"
                    // Sections are rebuilt, not just reordered, because the grouping key changes
                    // with the sort type.
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tabType == ToolboxMeetingsSortType.Farm.ordinal) {
                    recordSortType = ToolboxMeetingsSortType.Farm
                    sortAscending = true
                    tab.text = recordSortType.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tabType == ToolboxMeetingsSortType.Creator.ordinal) {
                    recordSortType = ToolboxMeetingsSortType.Creator
                    sortAscending = true
                    tab.text = recordSortType.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tabType == ToolboxMeetingsSortType.Description.ordinal) {
                    recordSortType = ToolboxMeetingsSortType.Description
                    sortAscending = true
                    tab.text = recordSortType.string() + "▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // valueOf here takes the tab position and its result is force-unwrapped, so every
                // tab position needs a matching sort type.
                val tabType = ToolboxMeetingsSortType.valueOf(tab!!.position)!!
                tab.text = tabType.string()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Tapping the selected tab again reverses the direction; only the section order
                // changes, so sortRecords suffices without rebuilding sections.
                if (recordSortType.ordinal == tab!!.position) {
                    sortAscending = !sortAscending
                    if (sortAscending)
                        tab.text = recordSortType.string() + "▲"
                    else
                        tab.text = recordSortType.string() + "▼"

                    sortRecords()
                    adapter.notifyDataSetChanged()
                }
            }
        })

        // The sort type and direction are fields, so after the view is recreated the same tab and
        // arrow are shown again.
        selectSortTab(tl.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // List View
        recyclerView = binding.jobList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter
        initSwipe()

        // Set FAB colour
        (requireActivity() as MainActivity).setFabColour(R.color.toolbox_meeting_colour)

        // First creation clears all data and shows the progress view until the database load
        // finishes; a recreated view with data already loaded is redrawn at once.
        if (initialLoad) {
            records.clear()
            filteredRecords.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            toolboxMeetingsInitialLoad = true
            initialLoad = true
            binding.jobsProgress.visibility = View.VISIBLE
            binding.jobsListView.visibility = View.GONE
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the interface; otherwise attaching fails at once with
        // this exception.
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

        // Database handler
        val reference = db.child("subscribers/" + GeneralHelper.subscription.id + "/toolboxMeetings")

        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // Each child key becomes the record id, which the duplicate checks and the delete
                // path both use.
                val id = dataSnapshot.key!!
                val record = ToolboxMeeting(id, dataSnapshot)

                // Check that the record doesn't already exist
                val idx = records.indexOfFirst { it.id == record.id }

                // A new listener replays every existing child, so when onStart runs again, records
                // that are already loaded arrive again and are skipped here.
                if (idx != -1)
                    return

                records.add(record)
                // During the initial load this builds sections incrementally while sortRecords and
                // reloadTable are still no-ops; after it, reloadTable rebuilds every section
                // anyway.
                addRecordToSection(record)
                sortRecords()
                reloadTable()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val record = ToolboxMeeting(id, dataSnapshot)

                // Locate the record and update its value
                val idx = records.indexOfFirst { it.id == record.id }

                // The record is replaced in records only; reloadTable rebuilds the sections so the
                // new values appear.
                if (idx > -1)
                    records[idx] = record

                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                val idx = records.indexOfFirst { it.id == dataSnapshot.key!! }

                // Removed from both lists so an active search no longer shows the deleted meeting.
                if (idx > -1)
                    records.removeAt(idx)
                filteredRecords.removeAll { it.id == dataSnapshot.key }

                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        reference.addChildEventListener(listener)
        appendChildFirebaseObserver(reference, listener)
        // Firebase delivers a value event only after the child events for the same initial data,
        // so this callback marks the moment every existing meeting has been added and the list can
        // leave its loading state. It fires once per onStart, so no listener is left behind; later
        // changes reach the table through the child listener.
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            // Marks the initial snapshot as fully delivered and, through checkInitialLoadComplete,
            // shows the table for the first time.
            override fun onDataChange(snapshot: DataSnapshot) {
                toolboxMeetingsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }

        })
    }

    fun reloadTable() {
        // Does nothing until the first load completes, so early child events don't flash a partial
        // list.
        if (!initialLoad) {
            try {
                // requireView throws once the view is gone, for example when a database event
                // arrives after onDestroyView; the catch swallows that so the callback does not
                // crash.
                requireView().findViewById<View>(R.id.jobs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.jobs_list_view).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()

                if (!searching)
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            } catch (ignore: Throwable) {
            }

            // Open the specified record, if any
            val idToOpen = GeneralHelper.itemToOpenId
            // On each reload in which the id in GeneralHelper.itemToOpenId matches a loaded
            // record, that record is passed to the listener to be opened.
            val record = records.firstOrNull { it.id == idToOpen }
            if (record != null)
                mListener?.onListFragmentInteraction(record)
        }
    }

    fun refreshView() {
        // Just update the config
        val prefs = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        // Re-reads the farm-filter preference on demand, then redraws with the current data.
        if (GeneralHelper.enterpriseAvailable())
            showUserFarmsOnly = prefs.getBoolean("showYourFarmsOnly", true)

        reloadTable()
    }

    fun createSections() {

        // Starts from empty each time, so sections never hold stale or removed records.
        sections.clear()
        adapter.sectionsMap.clear()

        // While searching, only records matching the query are grouped.
        if (!searching) {
            for (entry in records)
                addRecordToSection(entry)
        } else {
            for (entry in filteredRecords)
                addRecordToSection(entry)
        }

        sortRecords()
    }

    fun addRecordToSection(record: ToolboxMeeting) {

        // Cycle through all the sections and add the record to the matching one
        var sectionExists = false

        // Work out the date of the record
        var addDate = Date()

        // Based on what we're sorting by we'll put the record in the correct section
        // or if it doesn't exist we'll add a new section
        when (recordSortType) {
            ToolboxMeetingsSortType.Date -> {
                // meetingDate is treated as seconds and scaled to milliseconds, so 1,700,000,000
                // becomes 1,700,000,000,000 ms.
                addDate = Date((record.meetingDate * 1000).toLong())
                val recordDate = Calendar.getInstance()
                recordDate.time = addDate

                for (sect in adapter.sectionsMap.values) {
                    val sectionDate = Calendar.getInstance()
                    sectionDate.time = (sect as ToolboxMeetingsSection).date

                    // Same-day test uses the year and day of year in the device's default time
                    // zone; two meetings at 09:00 and 17:30 on one local day share a section.
                    if (recordDate[Calendar.YEAR] == sectionDate[Calendar.YEAR]
                        && recordDate[Calendar.DAY_OF_YEAR] == sectionDate[Calendar.DAY_OF_YEAR]
                    ) {
                        addRecordToSection(sect.itemList, record)
                        sectionExists = true
                    }
                }
            }
            ToolboxMeetingsSortType.Farm -> {
                for (section in adapter.sectionsMap.values) {
                    val weatherSection = section as ToolboxMeetingsSection
                    // Farm titles match case-insensitively, so "north" and "North" share one
                    // section; a record with an empty farm name joins the "None" section.
                    if (weatherSection.title.equals(record.farmName, ignoreCase = true)
                        || (weatherSection.title.lowercase() == "none" && record.farmName.isEmpty())
                    ) {
                        addRecordToSection(weatherSection.itemList, record)
                        sectionExists = true
                    }
                }
            }
            ToolboxMeetingsSortType.Creator -> {
                for (section in adapter.sectionsMap.values) {
                    val weatherSection = section as ToolboxMeetingsSection
                    // Creator titles match case-insensitively, and an empty creator name falls
                    // under "Not Set", the same label used below when the section is created.
                    if (weatherSection.title.equals(record.creatorName, ignoreCase = true)
                        || (weatherSection.title.lowercase() == "not set" && record.creatorName.isEmpty())
                    ) {
                        addRecordToSection(weatherSection.itemList, record)
                        sectionExists = true
                    }
                }
            }
            ToolboxMeetingsSortType.Description -> {
                for (section in adapter.sectionsMap.values) {
                    val weatherSection = section as ToolboxMeetingsSection
                    // Description sections follow the same rule, with empty descriptions grouped
                    // under "Not Set".
                    if (weatherSection.title.equals(record.description, ignoreCase = true)
                        || (weatherSection.title.lowercase() == "not set" && record.description.isEmpty())
                    ) {
                        addRecordToSection(weatherSection.itemList, record)
                        sectionExists = true
                    }
                }
            }
        }

        // For non-date sorts, addDate still holds the current time when passed to setSection; only
        // the Date sort sets it from the meeting.
        if (!sectionExists) {
            // New section required, add the record
            val section = ToolboxMeetingsSection(mListener)
            section.setSection(
                addDate, when (recordSortType) {
                    ToolboxMeetingsSortType.Date -> record.meetingDateString()
                    // These fallback labels must match the lowercase checks above, or each record
                    // with an empty value would start another section.
                    ToolboxMeetingsSortType.Farm -> record.farmName.ifEmpty { "None" }
                    ToolboxMeetingsSortType.Creator -> record.creatorName.ifEmpty { "Not Set" }
                    ToolboxMeetingsSortType.Description -> record.description.ifEmpty { "Not Set" }
                }, recordSortType
            )

            section.itemList.add(record)
            adapter.addSection(section)
        }
    }

    /**
     * Appends the record, then re-sorts the whole list newest first. For example, with meetingDate
     * values 100 and 200, the record with 200 comes first.
     */
    private fun addRecordToSection(
        recordList: ArrayList<ToolboxMeeting>,
        record: ToolboxMeeting
    ) {
        recordList.add(record)
        // The comparator returns 1 when r1 is older, which puts larger meetingDate values earlier.
        recordList.sortWith { r1, r2 ->
            if (r1.meetingDate < r2.meetingDate)
                1
            else if (r1.meetingDate > r2.meetingDate)
                -1
            else
                0
        }
    }

    fun sortRecords() {
        // During the first load the sections are still being built one record at a time, so
        // ordering waits for reloadTable.
        if (initialLoad)
            return

        when (recordSortType) {
            // Date sorting uses the adapter's date order; the other sort types order the sections
            // by their titles.
            ToolboxMeetingsSortType.Date -> if (sortAscending)
                adapter.sortByDateAscending()
            else
                adapter.sortByDateDescending()
            ToolboxMeetingsSortType.Farm -> adapter.sortByName(sortAscending)
            ToolboxMeetingsSortType.Creator -> adapter.sortByName(sortAscending)
            ToolboxMeetingsSortType.Description -> adapter.sortByName(sortAscending)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        // The search action filters on each keystroke; submit does nothing extra because the list
        // is already filtered.
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // startSearch hides the sort tabs and sets searching, so later reloads group
        // filteredRecords.
        searchView.setOnSearchClickListener {
            // Hide the tabs and the FAB while searching
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(s: String?): Boolean {
                // The force unwrap expects the SearchView never to pass a null query.
                searchQuery(s!!)
                return true
            }
        })

        // Returning false lets the SearchView also run its own close handling after the full list
        // is restored.
        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        }
    }

    private fun initSwipe() {

        // Only left swipes are enabled, and onMove returns false, so rows can't be dragged to
        // reorder.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(listView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                // Only draw for swipes on items, not section headers
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                    // Section headers get no delete background, and leaving before
                    // super.onChildDraw keeps them from moving.
                    return

                // Users without this permission see no swipe feedback because the row is neither
                // painted nor moved.
                if (!GeneralHelper.user.addEditUsersEnabled())
                    return

                val itemView = viewHolder.itemView
                val itemHeight = itemView.bottom.toFloat() - itemView.top
                val paint = Paint()
                var deleteIcon: Bitmap

                // Swipe Left
                if (dX < 0) {
                    // Set the colour for the background
                    paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)

                    // The background spans from the row's right edge leftward by the swipe
                    // distance, since dX is negative for a left swipe.
                    val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    c.drawRect(background, paint)

                    // Set the image icon for the background
                    deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    // The icon is a square one third of the row height, inset one third from the
                    // right, top and bottom. For a row 90 px high it spans right-60 to right-30
                    // and top+30 to bottom-30.
                    c.drawBitmap(deleteIcon, null, RectF(itemView.right - 2 * (itemHeight / 3), itemView.top + itemHeight / 3, itemView.right - itemHeight / 3, itemView.bottom - itemHeight / 3), paint)

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // The same permission check as in onChildDraw, so a swipe by a user without it
                // does nothing.
                if (!GeneralHelper.user.addEditUsersEnabled())
                    return

                // Do nothing if a section
                if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                    return

                // Refresh the data so the swiped item is redrawn
                adapter.notifyDataSetChanged()

                // Only item rows carry a ToolboxMeetingsViewHolder with a record; if mItem is
                // null, nothing happens.
                val record = (viewHolder as ToolboxMeetingsViewHolder).mItem ?: return

                // Handle the directions
                if (direction == ItemTouchHelper.LEFT) {
                    val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                    alertBuilder.setTitle("Delete Toolbox Meeting")
                    alertBuilder.setMessage("Are you sure you wish to delete this toolbox meeting?\n\nThis action cannot be undone")

                    // Add the buttons
                    alertBuilder.setPositiveButton("Delete") { dialog, _ ->
                        // User wants to delete the toolbox meeting
                        db.child("subscribers/" + GeneralHelper.subscription.id + "/toolboxMeetings/" + record.id).removeValue()
                        // Only the database entry is removed here; onChildRemoved then drops it
                        // from both lists and rebuilds the table.
                        dialog.dismiss()
                    }
                    alertBuilder.setNegativeButton("Cancel") { dialog, _ ->
                        // User doesn't want to delete the toolbox meeting
                        dialog.dismiss()
                    }

                    // Display the alert
                    alertBuilder.create().show()
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // Attaches to the list assigned in onCreateView, so initSwipe must run after recyclerView
        // is set.
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    fun checkInitialLoadComplete() {
        // A single gate now, since only one data source has to finish loading.
        if (!toolboxMeetingsInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    //region Search
    private fun startSearch() {
        // Hiding the sort tabs stops the sort type from changing while filteredRecords is shown.
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.VISIBLE
        searching = false
        // Clearing searching first makes the reload group the full records list again.
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    private fun filterRecords(query: String) {
        filteredRecords.clear()

        // An empty query shows every record, so clearing the search box restores the whole list.
        if (query.isNotEmpty()) {
            for (wf in records) {
                // Matching is a case-insensitive substring test on four fields; "north" matches a
                // farmName of "North Field" or notes containing "northern".
                if (wf.farmName.contains(query, ignoreCase = true)
                    || wf.creatorName.contains(query, ignoreCase = true)
                    || wf.description.contains(query, ignoreCase = true)
                    || wf.notes.contains(query, ignoreCase = true)) {
                    filteredRecords.add(wf)
                }
            }
        } else {
            filteredRecords.addAll(records)
        }

        reloadTable()
    }
    //endregion

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: ToolboxMeeting?)
    }
}
