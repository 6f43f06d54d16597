/*
 * Lists qualification records from the current subscriber's "qualifications" node in Firebase in a
 * grouped, sortable and searchable RecyclerView, and lets users with edit rights delete a record
 * by swiping it left. onStart attaches a child listener that keeps the local records list in step
 * with the database, plus a one-off value listener whose callback ends the initial load; until
 * then reloadTable and sortRecords do nothing and a progress view is shown. Each later reload
 * rebuilds the adapter's sections from records, or from filteredRecords while searching, grouped
 * by the sort type picked in the tabs, and then orders the sections in the chosen direction.
 * Deletions are written straight to the database, and the local lists change only when the removal
 * comes back through onChildRemoved.
 */
package com.milenia.farmsimple.personnel.qualifications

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
import com.milenia.farmsimple.databinding.FragmentQualificationsListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.personnel.Qualification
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
 * The host activity must implement OnListFragmentInteractionListener, otherwise onAttach throws.
 */
class QualificationsFragment : BaseFragment() {

    //region Fields
    private var _binding: FragmentQualificationsListBinding? = null
    /**
     * Non-null accessor that throws if used after onDestroyView has cleared _binding and before
     * onCreateView inflates a new one.
     */
    private val binding get() = _binding!!

    // Data Fields
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Stays true until the single value event has fired, and blocks both reloadTable and
     * sortRecords until then. It lives on the fragment, not the view, so a recreated view with
     * data already loaded goes straight to reloadTable.
     */
    private var initialLoad: Boolean = true
    /**
     * Cleared only by the value listener in onStart. checkInitialLoadComplete reads it to decide
     * when the first full render may happen.
     */
    private var inspectionsInitialLoad: Boolean = true
    /**
     * Picks whether createSections groups filteredRecords or records, and keeps the FAB hidden
     * during a reload while it is true.
     */
    private var searching: Boolean = false
    private var showUserFarmsOnly: Boolean = false

    // RecordList Fields
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Full local copy of the database children. onChildAdded keeps ids unique, because
     * re-attaching the listener replays every existing child.
     */
    private var records: ArrayList<Qualification> = ArrayList()
    private var filteredRecords: ArrayList<Qualification> = ArrayList()
    /**
     * Kept on the fragment so it survives view recreation. Its sectionsMap holds the sections
     * actually shown, and createSections clears it before every rebuild.
     */
    private var adapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()
    private var sections: ArrayList<QualificationsSection> = ArrayList()
    /**
     * The default is Operator in descending order, the same pair that onTabSelected sets for that
     * tab.
     */
    private var recordSortType: QualificationsSortType = QualificationsSortType.Operator
    private var sortAscending: Boolean = false

    // endregion

    // region Interface Methods
    interface OnListFragmentInteractionListener {
        /**
         * Called when a record should be opened. Each section gets this listener, and reloadTable
         * also calls it for GeneralHelper.itemToOpenId.
         */
        fun onListFragmentInteraction(record: Qualification)
    }

    // endregion

    // region Fragment Code

    // region Lifecycle Events
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the search action is added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // A new binding is inflated only while _binding is null. onDestroyView clears it, so each
        // new view gets a fresh layout.
        if (_binding == null) {
            _binding = FragmentQualificationsListBinding.inflate(inflater, container, false)
        }

        val sharedPreferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        if (GeneralHelper.enterpriseAvailable()) {
            // Defaults to true when the key is missing. Without enterprise support the field keeps
            // whatever value it already had.
            showUserFarmsOnly = sharedPreferences.getBoolean("showYourFarmsOnly", true)
        }

        // Set Up the Record Tabs
        val jobsTabView = binding.jobsTabLayout
        jobsTabView.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    // Tab positions are compared with enum ordinals, so the tab order in the
                    // layout must follow the declaration order of QualificationsSortType.
                    QualificationsSortType.Operator.ordinal -> {
                        recordSortType = QualificationsSortType.Operator
                        sortAscending = false
                        tab.text = QualificationsSortType.Operator.string() + "\u25bc"
                        // Sections are rebuilt, not just re-sorted, because the grouping key
                        // changes with the sort type. Operator starts descending and marks its tab
                        // with a down arrow, while the other three start ascending with an up
                        // arrow.
                        createSections(); adapter.notifyDataSetChanged()
                    }
                    QualificationsSortType.Name.ordinal -> {
                        recordSortType = QualificationsSortType.Name
                        sortAscending = true
                        tab.text = QualificationsSortType.Name.string() + "\u25b2"
                        createSections(); adapter.notifyDataSetChanged()
                    }
                    QualificationsSortType.Issued.ordinal -> {
                        recordSortType = QualificationsSortType.Issued
                        sortAscending = true
                        tab.text = QualificationsSortType.Issued.string() + "\u25b2"
                        createSections(); adapter.notifyDataSetChanged()
                    }
                    QualificationsSortType.Expiry.ordinal -> {
                        recordSortType = QualificationsSortType.Expiry
                        sortAscending = true
                        tab.text = QualificationsSortType.Expiry.string() + "\u25b2"
                        createSections(); adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Looks up the sort type for the tab's position and puts back its title without
                // the arrow. The !! throws if a position has no matching type.
                val tabSortType = QualificationsSortType.valueOf(tab.position)!!
                tab.text = tabSortType.string()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Re-tapping the active tab only flips the direction. The groups stay the same, so
                // the existing sections are re-sorted instead of rebuilt.
                if (recordSortType.ordinal == tab.position) {
                    sortAscending = !sortAscending
                    tab.text = if (sortAscending) {
                        recordSortType.string() + "\u25b2"
                    } else {
                        recordSortType.string() + "\u25bc"
                    }

                    sortRecords()
                    adapter.notifyDataSetChanged()
                }
            }

        })

        // Uses the stored sort type and direction, so a recreated view shows the tab and arrow
        // that were last chosen.
        selectSortTab(jobsTabView.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // Set the adapter
        recyclerView = binding.jobList

        // The adapter instance is shared between views, so any sections built before the view was
        // recreated show up at once.
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        // Set up the Left Swipe Gesture for deleting records
        initSwipe()

        // Set FAB Colour
        (requireActivity() as MainActivity).setFabColour(R.color.qualifications_colour)

        // On first display, all lists are emptied and the progress view is shown until the value
        // listener reports the end of the initial load. After that, the data already held is
        // redrawn at once.
        if (initialLoad) {
            // Clear Everything
            records.clear()
            filteredRecords.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            inspectionsInitialLoad = true
            initialLoad = true

            // Show loader
            binding.jobsProgress.visibility = View.VISIBLE
            binding.jobsListView.visibility = View.GONE

            // Hide the FAB
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)

        } else {
            // Refresh the Data
            reloadTable()
        }

        return binding.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding while the fragment itself, with its lists and adapter, stays
        // alive.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity itself is stored as the listener, and onDetach drops the reference again.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // Load up the Records
        val rootRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/qualifications")

        // Attached once per onStart on the path built from the subscription id. Adding a
        // ChildEventListener makes Firebase deliver every existing child through onChildAdded
        // first, and then every later change.
        val rootListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // Each snapshot's key becomes the record id, which is how every callback below
                // matches records.
                val key = dataSnapshot.key as String
                val qualification = Qualification(key, dataSnapshot)

                // Check to make sure we don't already have this item locally
                var indexInArray: Int = -1
                for ((i, qq) in records.withIndex()) {
                    if (qq.id == qualification.id) {
                        indexInArray = i
                        break
                    }
                }

                // Records that are already present are skipped, so reattaching the listener after
                // onStop does not create duplicates.
                if (indexInArray == -1) {
                    records.add(qualification)
                    // During the initial load, sortRecords and reloadTable do nothing, so the
                    // sections are built here one record at a time. After that, reloadTable
                    // rebuilds all sections, which makes this incremental add redundant but
                    // harmless.
                    addRecordToSection(qualification)
                    sortRecords()
                    reloadTable()
                }

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key as String
                val qualification = Qualification(key, dataSnapshot)

                // Copy the Record to the Local Table
                var indexInArray = records.indexOfFirst { it.id == qualification.id }
                // A change for an id that is not held locally is ignored and not added.
                if (indexInArray > -1) {
                    records[indexInArray] = qualification
                }

                // While searching, the rebuild draws from filteredRecords, which is only refreshed
                // when the query text changes.
                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                var indexInArray: Int = -1
                for ((i, f) in records.withIndex()) {
                    if (f.id == dataSnapshot.key!!) {
                        indexInArray = i
                        break
                    }
                }
                if (indexInArray > -1) {
                    records.removeAt(indexInArray)
                }
                // Also removed from the search results, so an active filter stops showing a
                // deleted record.
                filteredRecords.removeAll { it.id == dataSnapshot.key }
                reloadTable()
            }

            // Child order is set by sortRecords and not by the database, so moves need no
            // handling.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}

        }
        rootRef.addChildEventListener(rootListener)
        // The reference and listener are handed to appendChildFirebaseObserver from BaseFragment.
        appendChildFirebaseObserver(rootRef, rootListener)

        val valueListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This fires once per onStart, so no listener is left behind; later changes
                // reach the table through the child listener.
                inspectionsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}

        }
        // Firebase raises the value event after the child events for the same data, so by the time
        // it fires, records holds every existing qualification.
        rootRef.addListenerForSingleValueEvent(valueListener)

    }

    fun reloadTable() {
        // Nothing is drawn until checkInitialLoadComplete clears initialLoad.
        if (!initialLoad) {
            // requireView and requireActivity throw if the fragment has no view or is detached
            // when a database callback arrives. The catch drops that error so the callback does
            // not crash.
            try {
                requireView().findViewById<View>(R.id.jobs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.jobs_list_view).visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()

                if (!searching) {
                    // Show the FAB
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (e: Throwable) {
            } finally {
                // The finally block runs even when the view update failed. Whenever
                // GeneralHelper.itemToOpenId matches a loaded record, the host is asked to open
                // it.
                val idToOpen = GeneralHelper.itemToOpenId
                val recordToOpen = records.firstOrNull { it.id == idToOpen }
                if (recordToOpen != null) {
                    mListener?.onListFragmentInteraction(recordToOpen)
                }
            }
        }
    }

    /**
     * Public entry point that re-reads the farms preference in the same way as onCreateView and
     * then redraws.
     */
    fun refreshView() {
        val sharedPreferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPreferences.getBoolean("showYourFarmsOnly", true)
        }

        reloadTable()
    }

    // endregion

    // region List Code
    fun createSections() {

        // Clear the current sections
        sections.clear()
        // Every section is dropped and rebuilt, so a grouping or filter change never leaves stale
        // sections behind.
        adapter.sectionsMap.clear()

        if (!searching) {
            for (job in records) {
                addRecordToSection(job)
            }
        } else {
            for (job in filteredRecords) {
                addRecordToSection(job)
            }
        }
        // Sections are built in arrival order, so they must be sorted afterwards, and only once
        // the initial load has finished.
        sortRecords()

    }

    /**
     * Puts a record into the first existing section whose key matches it under the current sort
     * type, or creates a new section for it. Section titles are unique because a new one is made
     * only when nothing matched, so a record normally lands in just one section.
     */
    fun addRecordToSection(record: Qualification) {

        var added = false
        // Stays as the current time for Operator and Name, which is the date those sections are
        // given.
        var date = Date()

        when (recordSortType) {

            QualificationsSortType.Operator -> {
                for (section in adapter.sectionsMap.values) {
                    section as QualificationsSection
                    // Titles match ignoring case, so operators "Crew A" and "crew a" share one
                    // section. An empty operator name joins the section titled "Not Set".
                    if (section.title.equals(record.operatorName, true) || (section.title.lowercase() == "not set" && record.operatorName.isEmpty())) {
                        addRecordToSection(section.itemList, record)
                        added = true
                    }
                }
            }

            QualificationsSortType.Name -> {
                for (section in adapter.sectionsMap.values) {
                    section as QualificationsSection
                    // Same rule as Operator but keyed on the record name, with empty names grouped
                    // under "None".
                    if (section.title.equals(record.name, true) || (section.title.lowercase() == "none" && record.name.isEmpty())) {
                        addRecordToSection(section.itemList, record)
                        added = true
                    }
                }
            }

            QualificationsSortType.Issued -> {

                // The stored value is treated as seconds and converted to milliseconds. For
                // example, 86400 becomes 86,400,000 ms, which is 2 January 1970 in UTC.
                date = Date((record.issuedDate * 1000).toLong())
                val employeeCal = Calendar.getInstance()
                employeeCal.time = date

                for (section in adapter.sectionsMap.values) {
                    val sectionCal = Calendar.getInstance()
                    section as QualificationsSection
                    sectionCal.time = section.date
                    // Two dates share a section when year and day of year match in the device's
                    // default time zone, so records issued at different times on the same day are
                    // grouped together.
                    if (employeeCal.get(Calendar.YEAR) == sectionCal.get(Calendar.YEAR) && employeeCal.get(Calendar.DAY_OF_YEAR) == sectionCal.get(Calendar.DAY_OF_YEAR)) {
                        addRecordToSection(section.itemList, record)
                        added = true
                    }
                }

            }

            QualificationsSortType.Expiry -> {

                date = Date((record.expiryDate * 1000).toLong())
                val employeeCal = Calendar.getInstance()
                employeeCal.time = date

                for (section in adapter.sectionsMap.values) {
                    val sectionCal = Calendar.getInstance()
                    section as QualificationsSection
                    sectionCal.time = section.date
                    if (employeeCal.get(Calendar.YEAR) == sectionCal.get(Calendar.YEAR) && employeeCal.get(Calendar.DAY_OF_YEAR) == sectionCal.get(Calendar.DAY_OF_YEAR)) {
                        addRecordToSection(section.itemList, record)
                        added = true
                    }
                }

            }

        }

        // No section matched, so a new one is created with the record as its only item and
        // registered with the adapter.
        if (!added) {
            // Need to add a new one
            val newSection = QualificationsSection(mListener)
            when (recordSortType) {

                QualificationsSortType.Operator -> {
                    // The title is the operator name as it appears on the first record in the
                    // group, or "Not Set" when the name is empty.
                    newSection.setSection(date, if (record.operatorName.isEmpty()) "Not Set" else record.operatorName, recordSortType)
                }

                QualificationsSortType.Name -> {
                    newSection.setSection(date, if (record.name.isEmpty()) "None" else record.name, recordSortType)
                }

                QualificationsSortType.Issued -> {
                    var dateString = "NONE"
                    // A zero or negative timestamp gets the title "NONE". Those records still
                    // share one section, because they all fall on the same calendar day.
                    if (date.time > 0) {
                        dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                    }
                    newSection.setSection(date, dateString, recordSortType)
                }

                QualificationsSortType.Expiry -> {
                    var dateString = "NONE"
                    if (date.time > 0) {
                        dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                    }
                    newSection.setSection(date, dateString, recordSortType)
                }

            }

            newSection.itemList.add(record)
            adapter.addSection(newSection)
        }
    }

    /**
     * Within every section, records are kept newest issued first whatever the sort type. For
     * example, issued values 100 and 200 are listed as 200, then 100.
     */
    private fun addRecordToSection(recordList: ArrayList<Qualification>, record: Qualification) {
        recordList.add(record)
        recordList.sortWith { recordA, recordB ->
            when {
                recordA.issuedDate < recordB.issuedDate -> 1
                recordA.issuedDate > recordB.issuedDate -> -1
                else -> 0
            }
        }

    }

    /**
     * Orders the sections, not the records inside them. Operator and Name both sort by section
     * name, and Issued and Expiry both sort by section date.
     */
    fun sortRecords() {
        if (!initialLoad) {
            when (recordSortType) {
                QualificationsSortType.Operator -> adapter.sortByName(sortAscending)
                QualificationsSortType.Name -> adapter.sortByName(sortAscending)
                QualificationsSortType.Issued -> {
                    if (sortAscending) adapter.sortByDateAscending()
                    else adapter.sortByDateDescending()
                }
                QualificationsSortType.Expiry -> {
                    if (sortAscending) adapter.sortByDateAscending()
                    else adapter.sortByDateDescending()
                }
            }
        }
    }


    // endregion

    // region Options Menu Code

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        // The search view is tied to the activity's searchable configuration from the system
        // SearchManager.
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening search hides the sort tabs and switches reloads over to filteredRecords.
        searchView.setOnSearchClickListener {
            // Show the filter text view
            startSearch()

            // Hide the FAB
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true marks the submit as handled. Filtering already happens as the user
            // types.
            override fun onQueryTextSubmit(s: String): Boolean {
                return true
            }

            // Each keystroke filters the records again and redraws.
            override fun onQueryTextChange(s: String): Boolean {
                searchQuery(s)
                return true
            }
        })

        searchView.setOnCloseListener {
            // Hide the filter text view
            stopSearch()

            // Show the FAB
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)

            // Returning false lets SearchView carry on with its default behaviour of clearing and
            // closing itself.
            false
        }

    }

    // endregion

    // region Swipe Code
    private fun initSwipe() {
        // A drag direction of 0 turns off reordering, and only left swipes are reported.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // Without edit rights, or on a section header, the swipe does nothing. Otherwise the
            // table is redrawn so the swiped row slides back, and deletion waits for the dialog.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // Make sure the user actually has edit permissions
                if (GeneralHelper.user.addEditUsersEnabled()) {

                    // View type 0 is a section header
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        // Reload the Table Data to Hide any Item
                        adapter.notifyDataSetChanged()

                        val selectedQualification = (viewHolder as QualificationsViewHolder).mItem

                        // Confirming removes the record's node in Firebase. The list changes only
                        // once onChildRemoved receives the removal, and cancelling only closes the
                        // dialog because the row is already back.
                        if (selectedQualification != null && direction == ItemTouchHelper.LEFT) {
                            val dialogBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            dialogBuilder.setTitle("Delete Qualification")
                            dialogBuilder.setMessage("Are you sure you wish to delete this employee qualification?\n\nThis action cannot be undone")

                            dialogBuilder.setPositiveButton("Delete") { dialog, _ ->
                                // Delete Qualification from Firebase
                                val deleteRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/qualifications/" + selectedQualification.id)
                                deleteRef.removeValue()
                                dialog.dismiss()
                            }

                            dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }

                            val alertDialog = dialogBuilder.create()
                            alertDialog.show()
                        }
                    }
                }

            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Custom drawing happens only for a swipe on an item row that the user is allowed
                // to delete.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    // Check if its the correct view holder type
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER && GeneralHelper.user.addEditUsersEnabled()) {

                        val itemView = viewHolder.itemView

                        // A third of the row height is used both as the margin and as the icon
                        // size. For a 150 px row, the margin is 50, so the icon fills right-100 to
                        // right-50 horizontally and top+50 to bottom-50 vertically.
                        val iconMargin = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3

                        val p = Paint()
                        if (dX < 0) {

                            // Left Swipe
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            // dX is negative during a left swipe, so the red area runs from the
                            // row's moved right edge back to its original right edge, growing as
                            // the row slides.
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)

                            val iconDestination = RectF(itemView.right - 2 * iconMargin, itemView.top.toFloat() + iconMargin, itemView.right - iconMargin, itemView.bottom.toFloat() - iconMargin)
                            val mBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(mBitmap, null, iconDestination, p)

                            // The row's offset by dX is applied here, after the background and
                            // icon are painted.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }

        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)

        // Attaches to the RecyclerView of the current view. It is called on each onCreateView, so
        // every new view gets its own helper.
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    // endregion

    // region Status Methods

    fun checkInitialLoadComplete() {
        // Runs when the value listener has fired, and ends the initial load with the first full
        // rebuild of the table.
        if (!inspectionsInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    // endregion

    // region Search Methods

    private fun startSearch() {
        // The tabs are hidden while searching, so the sort type cannot change while the filter is
        // active.
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.VISIBLE
        searching = false
        // Redraws from the full records list, because searching is now false.
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    private fun filterRecords(query: String) {

        // Rebuilt from scratch on every query, so results never build up across keystrokes.
        filteredRecords.clear()

        // An empty query copies every record, so clearing the text shows the full list while
        // search stays open.
        if (query.isNotEmpty()) {

            for (job in records) {

                // Matches a substring ignoring case in any of five fields. For example, the query
                // "aid" matches a record named "First Aid".
                if (
                        job.name.contains(query, true) ||
                        job.provider.contains(query, true) ||
                        job.referenceNo.contains(query, true) ||
                        job.operatorName.contains(query, true) ||
                        job.notes.contains(query, true)
                ) {
                    filteredRecords.add(job)
                }

            }

        } else {
            filteredRecords.addAll(records)
        }

        reloadTable()
    }

    // endregion

    // endregion

    companion object {
        /**
         * Factory method. The fragment takes no arguments.
         */
        fun newInstance(): QualificationsFragment {
            return QualificationsFragment()
        }
    }
}
