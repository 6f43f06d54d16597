/*
 * Shows the subscription's pump readings from the Firebase Realtime Database as a list grouped
 * into sections by day, equipment name or operator name, with each tab picking one grouping and
 * reselecting it flipping the order. A child listener keeps `records` in step with the last 100
 * readings by date, and a one-time value listener ends the initial load. Once loading ends,
 * `reloadTable` rebuilds every section from `records`, or from `filteredRecords` while searching.
 * Search text fills `filteredRecords`, and a left swipe asks before deleting a reading in the
 * database. The host activity must implement `OnListFragmentInteractionListener`, which receives
 * the reading whose id `GeneralHelper.getItemToOpenId()` returns.
 */
package com.milenia.farmsimple.jobs.pumpReadings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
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
import com.milenia.farmsimple.databinding.FragmentPumpReadingListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.jobs.PumpReading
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

/**
 * A fragment representing a list of pump readings.
 * Activities containing this fragment MUST implement the
 * [PumpReadingFragment.OnListFragmentInteractionListener] interface.
 */
class PumpReadingFragment : BaseFragment() {

    private var recyclerView: RecyclerView? = null
    /**
     * True while the search view is open. `createSections` then builds from `filteredRecords`
     * instead of `records`, and `reloadTable` leaves the FAB hidden.
     */
    private var searching = false
    private var _binding: FragmentPumpReadingListBinding? = null
    /**
     * Throws if used after `onDestroyView` clears `_binding`, so callbacks that arrive after the
     * view is gone must not reach it unguarded.
     */
    private val binding get() = _binding!!

    private var mListener: OnListFragmentInteractionListener? = null
    private var showUserFarmsOnly = false

    private var db = FirebaseDatabase.getInstance().reference
    private var adapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()
    /**
     * Sort direction for the current tab. The Date tab starts descending (newest day first), while
     * Equipment and Operator start ascending.
     */
    private var sortAscending: Boolean = false
    private var sections: ArrayList<PumpReadingSection> = ArrayList()
    /**
     * Every reading received from the child listener, with at most one entry per id, in arrival
     * order.
     */
    private var records: ArrayList<PumpReading> = ArrayList()
    /**
     * Search results taken from `records`. `filterRecords` refills it on each query change, and it
     * is only read while `searching` is true.
     */
    private var filteredRecords: ArrayList<PumpReading> = ArrayList()
    /**
     * The tab positions match this enum's ordinals, and the tab listener relies on that to map a
     * tab to a grouping.
     */
    private var recordSortType: PumpReadingSortType = PumpReadingSortType.Date

    /**
     * Both flags stay true until the one-time value event for the query arrives. Until then
     * `reloadTable` and `sortRecords` do nothing, so the many `onChildAdded` calls of the first
     * load do not each redraw the list.
     */
    private var pumpReadingsInitialLoad = true//pump readings
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // `onDestroyView` sets `_binding` to null, so a new layout is inflated each time the view
        // is created again.
        if (_binding == null) {
            _binding = FragmentPumpReadingListBinding.inflate(inflater, container, false)
        }
        //Get filter setting
        val sp = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        // The stored farm filter is read only when enterprise is available, and it defaults to
        // true when no value is stored.
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sp.getBoolean("showYourFarmsOnly", true)
        }

        val tabLayout = binding.jobsTabLayout
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            @SuppressLint("SetTextI18n")
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Choosing a tab resets the direction to that grouping's default and rebuilds the
                // sections. The arrow appended to the title shows the direction: ▼ for descending,
                // ▲ for ascending.
                if (tab.position == PumpReadingSortType.Date.ordinal) {
                    recordSortType = PumpReadingSortType.Date
                    sortAscending = false
                    tab.text = PumpReadingSortType.Date.string() + "\u25BC"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == PumpReadingSortType.Equipment.ordinal) {
                    recordSortType = PumpReadingSortType.Equipment
                    sortAscending = true
                    tab.text = PumpReadingSortType.Equipment.string() + "\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == PumpReadingSortType.Operator.ordinal) {
                    recordSortType = PumpReadingSortType.Operator
                    sortAscending = true
                    tab.text = PumpReadingSortType.Operator.string() + "\u25B2"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            @SuppressLint("SetTextI18n")
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting the active tab toggles the direction without regrouping. For
                // example, the Date tab goes from ▼ to ▲, and `sortRecords` switches to
                // `sortByDateAscending`.
                if (recordSortType.ordinal == tab.position) {
                    sortAscending = !sortAscending
                    if (sortAscending) {
                        tab.text = recordSortType.string() + "\u25B2"
                    } else {
                        tab.text = recordSortType.string() + "\u25BC"
                    }
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Resets the tab title to the plain name, which removes the arrow added when the
                // tab was selected.
                val fileSortType = PumpReadingSortType.valueOf(tab.position)!!
                tab.text = fileSortType.string()
            }
        })
        selectSortTab(tabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        recyclerView = binding.jobList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.pump_reading_colour)

        // On the first creation the lists and adapter sections are emptied and a progress view
        // replaces the list until `checkInitialLoadComplete` runs. On a later creation the data is
        // already loaded, so the list is drawn at once.
        if (initialLoad) {
            records.clear()
            filteredRecords.clear()
            sections.clear()
            adapter.sectionsMap.clear()

            pumpReadingsInitialLoad = true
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
        // Attaching to a host that lacks the listener fails here instead of at the first item tap.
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

        // Readings are stored per subscription, so `GeneralHelper.subscription` must be set before
        // the fragment starts.
        val recordReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/pumpReadings")
        val recordChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val record = PumpReading(dataSnapshot.key!!, dataSnapshot)
                // Scans for an existing reading with the same id. If one is found, `index` stops
                // short of `records.size` and the snapshot is ignored, so repeated deliveries of
                // one child never add it twice.
                var index = 0
                for (loopRecord in records) {
                    if (loopRecord.id == record.id) {
                        break
                    }
                    index++
                }
                if (index != records.size) {
                    return
                }
                records.add(record)
                addRecordToSection(record)

                // During the initial load, `sortRecords` and `reloadTable` return without doing
                // anything. After that, each new reading is added to a section and the table is
                // rebuilt.
                sortRecords()

                reloadTable()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val record = PumpReading(dataSnapshot.key!!, dataSnapshot)
                var index = -1
                // Only the entry in `records` is replaced. A change to a reading that is not in
                // `records` is ignored apart from the reload.
                index = records.map { it.id }.indexOf(record.id)

                if (index > -1) {
                    records[index] = record
                }

                reloadTable()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val record = PumpReading(dataSnapshot.key!!, dataSnapshot)
                var index = -1
                index = records.map { it.id }.indexOf(record.id)

                if (index > -1) {
                    records.removeAt(index)
                }
                // Removes the reading from the search results too, so an open search stops showing
                // a deleted reading.
                filteredRecords.removeAll { it.id == dataSnapshot.key }
                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                //Not supported
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        //Limit to the last 100 records
        recordReference.orderByChild("date").limitToLast(100).addChildEventListener(recordChildListener)
        appendChildFirebaseObserver(recordReference, recordChildListener)

        // Value events for a query fire after the child events for the same data, so the first
        // call here comes once every initial child has been added, and the list is built in one
        // pass instead of once per record. Later changes reach the list through the child listener.
        recordReference.orderByChild("date").limitToLast(100).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only one flag needs clearing before `checkInitialLoadComplete` can end the load.
                pumpReadingsInitialLoad = false

                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
                context?.let { Toast.makeText(it, error.message, Toast.LENGTH_LONG).show() }
                // A failed load still ends the initial load, so the progress view gives way to
                // whatever list has been built, which may be empty.
                pumpReadingsInitialLoad = false
                checkInitialLoadComplete()
            }
        })
    }


    fun reloadTable() {
        // Before the initial load ends, nothing is drawn and no item is opened.
        if (!initialLoad) {
            try {
                binding.jobsProgress.visibility = View.GONE
                binding.jobsListView.visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()
                if (!searching) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (e: Throwable) {
                //This method is run from an asynchronous callback, if we move between views,
                //then we can get an invalid state exception
            }
            //Check if there is an item to open
            val itemId = GeneralHelper.getItemToOpenId()
            // This check runs on every reload after loading, outside the try block. The host is
            // therefore called each time a reload finds a matching id, even when the view update
            // failed.
            val itemToOpen = records.firstOrNull { item -> item.id == itemId }

            if (itemToOpen != null) {
                mListener?.onListFragmentInteraction(itemToOpen)
            }
        }
    }

    fun refreshView() {
        //Get filter setting
        val sp = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        // Re-reads the same stored setting as `onCreateView` before redrawing.
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sp.getBoolean("showYourFarmsOnly", true)
        }
        reloadTable()
    }

    fun createSections() {
        // Sections are rebuilt from scratch on each call. The source list depends on `searching`,
        // and the section order then follows `recordSortType` and `sortAscending`.
        sections.clear()
        adapter.sectionsMap.clear()
        if (!searching) {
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

    /**
     * Puts a reading into each existing section whose key matches the current grouping, or creates
     * a new section when none matches. Sections are only created here, so each day, equipment name
     * or operator name gets one section.
     */
    fun addRecordToSection(record: PumpReading) {
        var date = Date()
        var added = false
        when (recordSortType) {
            PumpReadingSortType.Date -> {

                // `record.date` is taken as seconds and converted to milliseconds. For example,
                // 86400 becomes 86,400,000 ms.
                date = Date((record.date * 1000).toLong())
                val recordCal = Calendar.getInstance()
                recordCal.time = date
                for (entry in adapter.sectionsMap) {
                    val sectionCal = Calendar.getInstance()
                    sectionCal.time = (entry.value as PumpReadingSection).date
                    // Two readings share a day section when year and day-of-year match in the
                    // device's default time zone, whatever the time of day.
                    if (recordCal[Calendar.YEAR] == sectionCal[Calendar.YEAR] && recordCal[Calendar.DAY_OF_YEAR] == sectionCal[Calendar.DAY_OF_YEAR]) {
                        addRecordToSection((entry.value as PumpReadingSection).itemList, record)
                        added = true
                    }
                }
            }
            PumpReadingSortType.Equipment -> {
                for (entry in adapter.sectionsMap) {
                    // `&&` binds tighter than `||`. A reading matches a section whose title equals
                    // its equipment name ignoring case, or, when its equipment name is empty, a
                    // section titled "none" in any case.
                    if ((entry.value as PumpReadingSection).title.equals(record.equipmentName, ignoreCase = true)
                        || (entry.value as PumpReadingSection).title.lowercase(Locale.ROOT) == "none"
                        && record.equipmentName.isEmpty()) {

                        addRecordToSection((entry.value as PumpReadingSection).itemList, record)
                        added = true
                    }
                }
            }
            PumpReadingSortType.Operator -> {
                for (entry in adapter.sectionsMap) {
                    if ((entry.value as PumpReadingSection).title.equals(record.operatorName, ignoreCase = true)
                        || (entry.value as PumpReadingSection).title.lowercase(Locale.ROOT) == "none"
                        && record.operatorName.isEmpty()) {

                        addRecordToSection((entry.value as PumpReadingSection).itemList, record)
                        added = true
                    }
                }
            }
        }
        // The first reading for a key creates the section. For Equipment and Operator sorts,
        // `date` is still the current time, so that becomes the section's date.
        if (!added) {
            val section = PumpReadingSection(mListener)

            val sectionId = when (recordSortType) {
                // A date of zero or earlier is grouped under "NONE" instead of a formatted day.
                PumpReadingSortType.Date -> if (date.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) else "NONE"
                PumpReadingSortType.Equipment -> record.equipmentName
                PumpReadingSortType.Operator -> record.operatorName
                else -> "NONE"
            }

            // An empty equipment or operator name produces a section with an empty title. Later
            // readings with an empty name match it through the `equals` test.
            section.setSection(date, sectionId)

            section.itemList.add(record)

            adapter.addSection(section)
        }
    }

    private fun addRecordToSection(recordList: ArrayList<PumpReading>, record: PumpReading) {
        //Add record, keeping the newest first
        recordList.add(record)
        // The comparator returns 1 when `record1` is older, which puts newer dates first. For
        // example, dates 5 and 9 end up ordered 9, 5, and equal dates keep their relative order.
        recordList.sortWith { record1, record2 -> if (record1.date < record2.date) 1 else if (record1.date > record2.date) -1 else 0
        }
    }

    fun sortRecords() {
        // Ignored until the initial load ends. Equipment and Operator both order sections by name
        // through `sortByName`.
        if (!initialLoad) {
            when (recordSortType) {
                PumpReadingSortType.Date -> if (sortAscending) {
                    adapter.sortByDateAscending()
                } else {
                    adapter.sortByDateDescending()
                }
                PumpReadingSortType.Equipment -> adapter.sortByName(sortAscending)
                PumpReadingSortType.Operator -> adapter.sortByName(sortAscending)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.main_jobs, menu)
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.feature_search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening the search hides the tabs and the FAB. The list keeps its current sections until
        // the first text change fills `filteredRecords`.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            // Each keystroke filters and redraws, so submitting the query has nothing left to do.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })

        // Returning false lets the `SearchView` run its own close handling after the full list and
        // FAB are restored.
        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        }
    }

    fun checkInitialLoadComplete() {
        // The initial load ends only after the value listener has cleared
        // `pumpReadingsInitialLoad`. From then on, every child event redraws the list.
        if (!pumpReadingsInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: PumpReading)
    }

    private fun initSwipe() {
        // Dragging is disabled and only left swipes are handled.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // For users without permission to add files, a swipe does nothing. Header rows are
                // skipped. For item rows, the adapter is refreshed before the dialog opens, so the
                // row slides back whether the user deletes or cancels.
                if (GeneralHelper.userCanAddFiles(GeneralHelper.user)) {
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                    //Return if it is a header
                        return

                    //Reset adapter incase user cancels swipe action
                    adapter.notifyDataSetChanged()

                    val record = (viewHolder as PumpReadingViewHolder).mItem ?: return
                    if (direction == ItemTouchHelper.LEFT) {//left
                        //Delete the record
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Reading")
                        builder.setMessage("Are you sure you wish to delete this pump reading?\n\nThis action cannot be undone")

                        // Only the database entry is removed here. The row then disappears when
                        // `onChildRemoved` delivers the deletion.
                        builder.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                            db.child("subscribers/" + GeneralHelper.subscription.id + "/pumpReadings/" + record.id).removeValue()//Delete reading in database
                            dialog.dismiss()
                        }

                        builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }
                        val alert = builder.create()
                        alert.show()
                        return
                    }
                }
            }

            // Draws the delete background and icon only for item rows, during a swipe, for users
            // allowed to add files, and only while the row moves left.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {


                //Disable delete swipe for header views
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                    && adapter.getSectionItemViewType(viewHolder.adapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER
                    && GeneralHelper.userCanAddFiles(GeneralHelper.user)) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    // The icon is a square a third of the row's height, set one icon width in from
                    // the right edge and from the top and bottom. For a 150 px row, it is 50×50
                    // px, spanning from right−100 to right−50.
                    val width = height / 3

                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val icon_dest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, icon_dest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun startSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.GONE
        // Hides the tab bar while searching, since sorting tabs do not apply to search results.
        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.VISIBLE
        // Closing the search restores the tabs and rebuilds the sections from all records.
        searching = false
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    private fun filterRecords(query: String) {
        filteredRecords.clear()
        // A query matches equipment name, operator name or notes, ignoring case. An empty query
        // copies every record, so clearing the text shows the full list again.
        if (query.isNotEmpty()) {
            for (record in records) {
                if (record.equipmentName.contains(query, ignoreCase = true)
                    || record.operatorName.contains(query, ignoreCase = true)
                    || record.notes.contains(query, ignoreCase = true)) {
                    filteredRecords.add(record)
                }
            }
        } else {
            filteredRecords.addAll(records)
        }
        reloadTable()
    }

    companion object {

        fun newInstance(): PumpReadingFragment {
            return PumpReadingFragment()
        }
    }
}
