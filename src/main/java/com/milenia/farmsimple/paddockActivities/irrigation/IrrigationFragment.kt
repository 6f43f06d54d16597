/*
 * Shows the subscription's irrigation records as a sectioned, swipeable list kept in step with the
 * Firebase Realtime Database. onStart attaches child listeners for the records, the farms and each
 * farm's paddocks, and single-value listeners clear one load flag per source.
 * checkInitialLoadComplete ends the initial load only when every flag is clear; until then
 * reloadTable and sortRecords do nothing. After that, database events, tab changes, preference
 * refreshes and search text all go through reloadTable, which rebuilds the sections with
 * createSections and orders them with sortRecords. Swiping left offers deletion and swiping right
 * offers a copy, both written to the database.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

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
import com.milenia.farmsimple.models.activities.Irrigation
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
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class IrrigationFragment : BaseFragment() {
    /**
     * The backing binding is non-null only between onCreateView and onDestroyView, and reading
     * binding outside that window throws.
     */
    private var _binding: FragmentSpraylogListBinding? = null
    private val binding get() = _binding!!

    /**
     * Set to the host in onAttach and cleared in onDetach. It opens a record and is handed to
     * every new section.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Chooses whether createSections reads the full or the filtered list, and keeps the FAB hidden
     * in reloadTable while true.
     */
    private var searching = false
    /**
     * The three display filters are read from shared preferences in onCreateView and refreshView.
     * showUserFarmsOnly is only read when the enterprise check passes; otherwise it keeps its
     * current value.
     */
    private var showCompletedRecords = false
    private var showUserFarmsOnly = false
    private var showYourRecords = false

    private val db = FirebaseDatabase.getInstance().reference

    private val adapter = FsSectionedRecyclerViewAdapter()
    private var sortAscending = true
    private val sections = arrayListOf<IrrigationSection>()
    /**
     * Holds every record received from the database, which is at most the 100 most recently
     * updated. filteredIrrigations holds the subset matching the current search text.
     */
    private val irrigations = arrayListOf<Irrigation>()
    private val filteredIrrigations = arrayListOf<Irrigation>()
    /**
     * Decides how records are grouped into sections as well as how the sections are ordered. Its
     * ordinal equals the index of its tab.
     */
    private var recordSortType: SprayLogSortType = SprayLogSortType.Due
    private val farms = arrayListOf<Farm>()

    /**
     * These three flags gate the first draw. farmsInitialLoad and irrigationInitialLoad are
     * cleared by single-value listeners, and initialLoad is cleared by checkInitialLoadComplete.
     */
    private var farmsInitialLoad = true
    private var irrigationInitialLoad = true
    private var initialLoad = true

    /**
     * Implemented by the host activity, which is given a record to open.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: Irrigation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // An existing binding is reused; after onDestroyView a fresh one is inflated.
        if (_binding == null)
            _binding = FragmentSpraylogListBinding.inflate(inflater, container, false)

        // Defaults: all users' records, completed ones shown, and only the user's farms when the
        // enterprise check passes.
        val sharedPreferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = sharedPreferences.getBoolean("showYourIrrigation",false)
        showCompletedRecords = sharedPreferences.getBoolean("showCompletedIrrigation",true)
        if (Factory.enterpriseAvailable())
            showUserFarmsOnly = sharedPreferences.getBoolean("showYourFarmsOnly",true)

        binding.spraylogsTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselecting the active tab flips the direction, shows ▲ for ascending and ▼ for
                // descending, and rebuilds.
                if (recordSortType.ordinal == tab!!.position) {
                    sortAscending = !sortAscending
                    if (sortAscending)
                        tab.text = "${recordSortType.string()}\u25B2"
                    else
                        tab.text = "${recordSortType.string()}\u25BC"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // valueOf(position) maps a tab index back to its sort type, so the tab order must
                // match the enum order.
                tab!!.text = SprayLogSortType.valueOf(tab.position)!!.string()
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Latest starts descending, so the newest changes come first; every other sort
                // starts ascending. Each branch rewrites the label arrow and rebuilds the
                // sections.
                if (tab!!.position == SprayLogSortType.Latest.ordinal) {
                    recordSortType = SprayLogSortType.Latest
                    sortAscending = false
                    tab.text = "${SprayLogSortType.Latest.string()}\u25BC"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Due.ordinal) {
                    recordSortType = SprayLogSortType.Due
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Due.string()}\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Status.ordinal) {
                    recordSortType = SprayLogSortType.Status
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Status.string()}\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Operators.ordinal) {
                    recordSortType = SprayLogSortType.Operators
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Operators.string()}\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == SprayLogSortType.Contract.ordinal) {
                    recordSortType = SprayLogSortType.Contract
                    sortAscending = true
                    tab.text = "${SprayLogSortType.Contract.string()}\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
        })

        // recordSortType and sortAscending live on the fragment, so a recreated view marks the
        // same tab and direction as before.
        selectSortTab(binding.spraylogsTabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        recyclerView = binding.sprayLogList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // While the first load is unfinished, the spinner is shown and the list and FAB are
        // hidden. Otherwise the records already held in the fields are drawn at once.
        if (initialLoad) {
            irrigations.clear()
            filteredIrrigations.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()

            farmsInitialLoad = true
            irrigationInitialLoad = true
            initialLoad = true

            binding.sprayLogsProgress.visibility = View.VISIBLE
            binding.sprayLogsListView.visibility = View.GONE

            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        else
            reloadTable()

        return binding.root
    }

    companion object {

        fun newInstance(): IrrigationFragment {
            return IrrigationFragment()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next onCreateView inflates a new binding.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The fragment can only be attached to a host that implements
        // OnListFragmentInteractionListener; any other host throws.
        if (context is OnListFragmentInteractionListener)
            mListener = context
        else
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // The observers are removed on stop, so each start loads the farms and records afresh
        farms.clear()
        irrigations.clear()
        setupFarmObservers()

        // Records live under the current subscription's id.
        val query = db.child("subscribers/${Factory.subscription.id}/irrigation")
        val irrigationListener = object : ChildEventListener {
            // Records are matched by id and duplicates are ignored.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val newItem = Irrigation(dataSnapshot.key!!, dataSnapshot)
                var foundIndex = -1
                for (record: Irrigation in irrigations) {
                    if (record.id == newItem.id) {
                        foundIndex = irrigations.indexOf(record)
                        break
                    }
                }
                if (foundIndex == -1) {
                    irrigations.add(newItem)
                    // During the initial load the record is placed in a section, but sortRecords
                    // and reloadTable return at once. The full rebuild happens when
                    // checkInitialLoadComplete ends the load.
                    addRecordToSection(newItem)

                    sortRecords()
                    reloadTable()
                }
            }

            // Replaces the stored record in place and ignores ids that are not held. The rebuild
            // in reloadTable regroups it under its new values.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val newItem = Irrigation(dataSnapshot.key!!, dataSnapshot)
                var foundIndex = -1
                for (record: Irrigation in irrigations) {
                    if (record.id == newItem.id) {
                        foundIndex = irrigations.indexOf(record)
                        break
                    }
                }
                if (foundIndex > -1) {
                    irrigations[foundIndex] = newItem
                }
                reloadTable()
            }

            // Matched by key only; the snapshot is parsed just to obtain the id.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val newItem = Irrigation(dataSnapshot.key!!, dataSnapshot)
                var foundIndex = -1
                for (record: Irrigation in irrigations) {
                    if (record.id == newItem.id) {
                        foundIndex = irrigations.indexOf(record)
                        break
                    }
                }
                if (foundIndex > -1)
                    irrigations.removeAt(foundIndex)

                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Nothing to do here
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Nothing to do here
            }
        }
        // Ordering by lastUpdatedDate and keeping the last 100 means older records never reach the
        // list or the search.
        val q = query.orderByChild("lastUpdatedDate").limitToLast(100)
        q.addChildEventListener(irrigationListener)
        appendChildFirebaseObserver(query, irrigationListener)

        //listen for initial load completion
        query.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(object: ValueEventListener {
            // A value event on a query fires after the child events for the same initial data, so
            // all initial records are in irrigations when this flag clears.
            override fun onDataChange(p0: DataSnapshot) {
                irrigationInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Detaches every listener registered through appendChildFirebaseObserver, so onStart must
        // attach them again.
        removeAllFirebaseObservers()
    }

    /**
     * Rebuilds and redraws the list, then opens a pending record if one is requested.
     */
    fun reloadTable() {
        //if this is the initial load, do not refresh the view after each event
        if (initialLoad)
            return

        //ensure view is setup, else skip
        try {
            // Views are looked up through requireView, which throws when there is no view; the
            // catch then skips the redraw.
            requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
            requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE
            createSections()
            adapter.notifyDataSetChanged()
            if (!searching)
                (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
        }
        catch (_: Throwable) {
        }

        // This runs even when the redraw was skipped. It opens the record whose id matches
        // Factory.itemToOpenId once that record is loaded, and clears the id so it opens once.
        val id = Factory.itemToOpenId
        val record = irrigations.firstOrNull { it.id==id }
        if (record != null) {
            Factory.setItemToOpenId("")
            mListener?.onListFragmentInteraction(record)
        }
    }

    /**
     * Rereads the three filter preferences and redraws so a changed filter takes effect.
     */
    fun refreshView() {
        val sharedPreferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = sharedPreferences.getBoolean("showYourIrrigation",false)
        showCompletedRecords = sharedPreferences.getBoolean("showCompletedIrrigation",true)
        if (Factory.enterpriseAvailable())
            showUserFarmsOnly = sharedPreferences.getBoolean("showYourFarmsOnly",true)

        reloadTable()
    }

    /**
     * Sections are rebuilt from scratch on each call, and addRecordToSection applies the filters,
     * so records hidden by a filter are skipped on every rebuild.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            // Add existing records to sections
            for (record in irrigations)
                addRecordToSection(record)
        }
        else {
            // Add filtered records to sections
            for (record in filteredIrrigations)
                addRecordToSection(record)
        }
        sortRecords()
    }

    /**
     * Example: with showYourRecords false and showCompletedRecords false, a completed record is
     * hidden and an incomplete one is shown. With showYourRecords true, the current user must also
     * be one of the record's operators.
     */
    fun addRecordToSection(record: Irrigation) {
        var foundSection = false
        val filterShowRecord = if (!showYourRecords)
            !record.isCompleted() || showCompletedRecords
        else {
            record.userIsOperator(Factory.user.id) && (!record.isCompleted() || showCompletedRecords)
        }

        // When showUserFarmsOnly is set, the user must have access to the record's farms.
        if ((!showUserFarmsOnly || Factory.user.hasAccessToFarms(record.farms)) && filterShowRecord) {
            // Defaults to now. The Operators branch never sets it, so an operator section takes
            // its creation time as its date.
            var date = Date()

            when (recordSortType) {
                SprayLogSortType.Latest -> {
                    // lastUpdatedDate holds seconds, so ×1000 gives milliseconds; 86400 becomes
                    // 86,400,000 ms, one day after the epoch.
                    date = Date((record.lastUpdatedDate*1000).toLong())
                    val compareCalendar = Calendar.getInstance()
                    compareCalendar.time = date
                    for (section in adapter.sectionsMap) {
                        val sectionCalendar = Calendar.getInstance()
                        sectionCalendar.time = (section.value as IrrigationSection).date
                        // Matching uses year and day of year in the device's default time zone, so
                        // records at 09:00 and 17:00 on the same day share a section.
                        if (compareCalendar.get(Calendar.YEAR)== sectionCalendar.get(Calendar.YEAR) &&
                            compareCalendar.get(Calendar.DAY_OF_YEAR)== sectionCalendar.get(Calendar.DAY_OF_YEAR)) {
                            addRecordToSection((section.value as IrrigationSection).itemList, record)
                            foundSection = true
                        }
                    }
                }
                SprayLogSortType.Due -> {
                    // A scheduledDate of 0 becomes Date(0); all such records fall on the same day
                    // and share the "NONE" section titled below.
                    date = Date(record.scheduledDate.toLong() * 1000)
                    val compareCalendar = Calendar.getInstance()
                    compareCalendar.time = date
                    for (section in adapter.sectionsMap) {
                        val sectionCalendar = Calendar.getInstance()
                        sectionCalendar.time = (section.value as IrrigationSection).date
                        if (compareCalendar.get(Calendar.YEAR)== sectionCalendar.get(Calendar.YEAR) &&
                            compareCalendar.get(Calendar.DAY_OF_YEAR)== sectionCalendar.get(Calendar.DAY_OF_YEAR)) {
                            addRecordToSection((section.value as IrrigationSection).itemList, record)
                            foundSection = true
                        }
                    }
                }
                SprayLogSortType.Status -> {
                    date = Date(record.scheduledDate.toLong() * 1000)
                    for (section in adapter.sectionsMap) {
                        // Status sections are matched by title, ignoring case.
                        if ((section.value as IrrigationSection).title.equals(record.status().string(), ignoreCase = true)) {
                            addRecordToSection((section.value as IrrigationSection).itemList, record)
                            foundSection = true
                        }
                    }
                }
                SprayLogSortType.Operators -> {
                    for (section in adapter.sectionsMap) {
                        // A record joins the section whose title equals its joined operator names,
                        // or the "none" section when it has no operator names.
                        if ((section.value as IrrigationSection).title.equals(record.getOperatorNames(), ignoreCase = true) ||
                            ((section.value as IrrigationSection).title.lowercase() == "none" && record.getOperatorNames().isEmpty())) {
                            addRecordToSection((section.value as IrrigationSection).itemList, record)
                            foundSection = true
                        }
                    }
                }
                SprayLogSortType.Contract -> {
                    date = Date(record.scheduledDate.toLong() * 1000)
                    val contractString = if (record.contract) "Contract" else "Non-Contract"
                    for (section in adapter.sectionsMap) {
                        if ((section.value as IrrigationSection).title.equals(contractString, ignoreCase = true)) {
                            addRecordToSection((section.value as IrrigationSection).itemList, record)
                            foundSection = true
                        }
                    }
                }
                else -> {}
            }

            // The first record of a group creates its section. Example: with Status sorting, the
            // first record whose status() string has no section yet creates one titled with that
            // string.
            if (!foundSection) {
                val newSection = IrrigationSection(mListener)
                var title = "NONE"

                when (recordSortType) {
                    SprayLogSortType.Latest, SprayLogSortType.Due -> {
                        // Only a positive time gets a formatted date title, so Date(0) from an
                        // unscheduled record is titled "NONE".
                        title = if (date.time > 0)
                            DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                        else
                            "NONE"
                    }
                    SprayLogSortType.Status -> {
                        title = record.status().string()
                    }
                    SprayLogSortType.Operators -> {
                        title = if (record.operators.size > 0)
                            record.getOperatorNames()
                        else
                            "NONE"
                    }
                    SprayLogSortType.Contract -> {
                        title = "Contract"
                        if (!record.contract)
                            title = "Non-Contract"
                    }
                    else -> {}
                }

                // Each section gets the current farms list along with its date and title.
                newSection.setSection(date, title, farms)
                newSection.itemList.add(record)
                adapter.addSection(newSection)
            }
        }
    }

    /**
     * Appends the record, then re-sorts the whole list newest lastUpdatedDate first. Example:
     * t1=200 and t2=100 gives -1, so t1 comes first; equal dates give 0.
     */
    private fun addRecordToSection(recordList: ArrayList<Irrigation>, record: Irrigation) {
        recordList.add(record)

        recordList.sortWith { t1, t2 ->
            var result = 0

            if (t1.lastUpdatedDate < t2.lastUpdatedDate)
                result = 1
            else if (t1.lastUpdatedDate > t2.lastUpdatedDate)
                result = -1

            result
        }
    }

    /**
     * Orders the sections in the adapter, not the records within them, and does nothing during the
     * initial load.
     */
    fun sortRecords() {
        if (!initialLoad) {
            when (recordSortType) {
                SprayLogSortType.Latest, SprayLogSortType.Due -> {
                    if (sortAscending)
                        adapter.sortByDateAscending()
                    else
                        adapter.sortByDateDescending()
                }
                SprayLogSortType.Status -> {
                    adapter.sortByStatus(sortAscending)
                }
                SprayLogSortType.Operators -> {
                    adapter.sortByName(sortAscending)
                }
                SprayLogSortType.Contract -> {
                    adapter.sortByContract(sortAscending)
                }
                else -> {}
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Opening search hides the tab row and the FAB. The filtered list is only filled once the
        // query text changes.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(p0: String?): Boolean {
                // Every keystroke refilters and redraws.
                searchQuery(p0!!)
                return true
            }

            override fun onQueryTextSubmit(p0: String?): Boolean {
                return true
            }
        })
        // Returning false lets SearchView run its default close behaviour after the search state
        // is reset.
        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        }
    }

    private fun initSwipe() {
        // Drag is disabled; rows can be swiped left or right.
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Rows cannot be reordered.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                //early exit if user doesn't have permission or is swiping a section
                if (!Factory.user.irrigationEnabled() || adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                    return

                // Redraws the list so the swiped row returns to place. Any change happens only if
                // the dialog is confirmed, and it comes back through the database listener.
                adapter.notifyDataSetChanged()

                // Non-header rows are assumed to be IrrigationViewHolder.
                val item = (viewHolder as IrrigationViewHolder).mItem

                if (item == null) {
                    return
                }
                else if (direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Record")
                    // A charged-out record gets only the message and Cancel, with no Delete
                    // button.
                    if (item.chargedOut) {
                        builder.setMessage("Cannot delete a record which has been charged out\n\nPlease contact Acreline if you think this is an error")
                    }
                    else {
                        builder.setMessage("Are you sure you wish to delete this irrigation record?\n\nThis action cannot be undone")
                        builder.setPositiveButton("Delete") { dialog, _ ->
                            Factory.deleteStorageFolder(FirebaseStorageOrigin.Irrigation, item.id)
                            db.child("subscribers/${Factory.subscription.id}/irrigation/${item.id}").removeValue()
                            dialog.dismiss()
                        }
                    }
                    builder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }

                    builder.create().show()
                }
                else if (direction == ItemTouchHelper.RIGHT) {
                    // The copy dialog appears only when the feature is unlocked; otherwise the FAB
                    // is disabled.
                    if (Factory.checkIfFeatureUnlocked(Feature.PaddocksIrrigation, context!!)) {
                        val builder = AlertDialog.Builder(context!!)
                        builder.setTitle("Copy Record")
                        builder.setMessage("Copy this irrigation record?")
                        builder.setPositiveButton("Copy") { dialog, _ ->
                            copyIrrigation(item)

                            dialog.dismiss()
                        }
                        builder.setNeutralButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }

                        builder.create().show()
                    }
                    else (requireActivity() as MainActivity).setFabEnabled(false)
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // The swipe background is drawn only for record rows and only when the user has
                // irrigation permission.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER &&
                    Factory.user.irrigationEnabled()) {

                    val itemView = viewHolder.itemView
                    val height = (itemView.bottom - itemView.top).toFloat()
                    // The icon is a square one third of the row height. For a 90 px row, width is
                    // 30.
                    val width = height / 3
                    val p = Paint()

                    //Draw delete swipe
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // For a 90 px row the icon spans right-60 to right-30 horizontally and
                        // top+30 to bottom-30 vertically, centred vertically.
                        val icon_dest = RectF(itemView.right - 2*width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                        c.drawBitmap(icon, null, icon_dest, p)

                        // super.onChildDraw is called only in the two drawing branches, so a row
                        // slides only when its background is drawn.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                    //Do not draw copy swipe if feature locked
                    else if (!Factory.subscriptionCheckedStatus() || Factory.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                        val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                        val icon_dest = RectF(itemView.left + width, itemView.top + width, itemView.left + 2*width, itemView.bottom - width)
                        c.drawBitmap(icon, null, icon_dest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            // Creates a new record under a key from push(). Only the operators are taken from the
            // source. Dates, text and status are reset to Scheduled, and both timestamps are now
            // in seconds as a Double.
            private fun copyIrrigation(item: Irrigation) {
                val newKey = db.child("subscribers/${Factory.subscription.id}/irrigation").push()
                val irrUpdate = hashMapOf<String, Any>(
                    "scheduledDate" to 0.0,
                    "description" to "",
                    "notes" to "",
                    "status" to PlantingStatus.Scheduled.ordinal,
                    "startedDate" to 0.0,
                    "completedDate" to 0.0,
                    "statusUpdatedDate" to ((Date().time).toDouble()/1000),
                    "statusUpdatedUserName" to Factory.user.name(),
                    "lastUpdatedDate" to (Date().time)/1000.0
                )

                //add operators
                if (item.operators.size > 0) {
                    for (operator in item.operators) {
                        // A slash path in updateChildren writes a nested child; an operator with
                        // id abc becomes operators/abc set to its name.
                        irrUpdate["operators/${operator.id}"] = operator.name
                    }
                }

                // The new record reaches the list through the irrigation listener's onChildAdded.
                newKey.updateChildren(irrUpdate)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Loads the farms and, for each new farm, its paddocks. The search uses the paddocks to match
     * paddock names.
     */
    private fun setupFarmObservers() {
        val query = db.child("subscribers/${Factory.subscription.id}/farms")
        val farmListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val newItem = Farm(dataSnapshot.key!!, dataSnapshot)
                var foundIndex = -1
                for (farm: Farm in farms) {
                    if (farm.id == newItem.id) {
                        foundIndex = farms.indexOf(farm)
                        break
                    }
                }
                // Each new farm gets its own paddock listeners, registered so onStop can remove
                // them.
                if (foundIndex == -1) {
                    farms.add(newItem)

                    //Listen for paddocks inside each farm
                    val paddockQuery = FirebaseDatabase.getInstance().getReferenceFromUrl(newItem.url).child("paddocks")
                    val paddockListener = object : ChildEventListener {
                        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            // Paddocks are only added; changes and removals are not applied to the
                            // farm.
                            newItem.addPaddock(dataSnapshot)
                        }

                        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    paddockQuery.orderByChild("name").addChildEventListener(paddockListener)
                    appendChildFirebaseObserver(paddockQuery, paddockListener)

                    //listen for initial load completion
                    paddockQuery.addListenerForSingleValueEvent(object: ValueEventListener {
                        // Each farm clears its own flag and then checks, so the first draw waits
                        // for the paddocks of every farm already held.
                        override fun onDataChange(p0: DataSnapshot) {
                            newItem.paddocksInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(p0: DatabaseError) {
                        }
                    })
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Nothing to do here
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Nothing to do here
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Nothing to do here
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Nothing to do here
            }
        }
        query.orderByChild("name").addChildEventListener(farmListener)
        appendChildFirebaseObserver(query, farmListener)

        //listen for initial load completion
        query.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })
    }

    fun checkInitialLoadComplete() {
        //abort if a farm paddock list hasn't populated yet
        for (farm in farms) {
            if (farm.paddocksInitialLoad)
                return
        }

        // initialLoad is never set back to true in this code, so after the first completion every
        // event redraws at once, including after later restarts.
        if (!farmsInitialLoad && !irrigationInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Hides the sort tabs while searching, since search results are drawn without a tab change.
     */
    private fun startSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE

        searching = true
    }

    /**
     * Shows the tabs again and redraws from the full list.
     */
    private fun stopSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE

        searching = false

        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    /**
     * A record fits when its description or any paddock name of its farms contains the query,
     * ignoring case. Example: "north" matches the description "North block" or the paddock
     * "Northfield". An empty query copies every record.
     */
    private fun filterRecords(query: String) {
        filteredIrrigations.clear()

        if (query.isNotEmpty()) {
            for (record in irrigations) {
                var fits = false
                if (record.description.contains(query, ignoreCase = true))
                    fits = true
                else {
                    // break leaves only the paddock loop; the remaining farms are still scanned,
                    // but fits stays true.
                    for (farm in record.getFarms(farms)) {
                        for (paddock in farm.paddocks) {
                            if (paddock.name.contains(query, ignoreCase = true)) {
                                fits = true
                                break
                            }
                        }
                    }
                }

                if (fits)
                    filteredIrrigations.add(record)
            }
        }
        else
            filteredIrrigations.addAll(irrigations)

        reloadTable()
    }
}
