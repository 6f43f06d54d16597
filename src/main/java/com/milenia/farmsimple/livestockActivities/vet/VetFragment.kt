/*
 * Shows the subscription's vet treatments from the Firebase Realtime Database as a sectioned list,
 * grouped by the sort tab picked (last update day, due day, status or operators), with search,
 * swipe-to-delete and swipe-to-copy. onStart attaches a child listener on the newest 100 records
 * by lastUpdatedDate; it keeps `records` in step with the database. A single value event then
 * clears the load flags through checkInitialLoadComplete. From then on reloadTable rebuilds every
 * section through createSections, addRecordToSection and sortRecords, and notifies the adapter.
 * The listeners, tabs, search view and swipe callbacks all share `records`, `filteredRecords`, the
 * `searching` flag, the sort type and direction, and the adapter's sectionsMap.
 */
package com.milenia.farmsimple.livestockActivities.vet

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
import com.milenia.farmsimple.databinding.FragmentLivestockActivityListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.livestockActivities.grazing.LivestockActivitySortType
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.VetTreatment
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

class VetFragment : BaseFragment() {
    /**
     * Host activity set in onAttach; it is passed to each new VetSection and is used to open the
     * record named by GeneralHelper.itemToOpenId.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * While true, createSections builds from filteredRecords instead of records, and reloadTable
     * leaves the FAB hidden.
     */
    private var searching: Boolean = false
    /**
     * Both flags come from shared preferences and decide which records addRecordToSection skips.
     */
    private var showCompletedRecords: Boolean = false
    private var showYourRecords: Boolean = false
    private var db = FirebaseDatabase.getInstance().reference
    private var adapter = FsSectionedRecyclerViewAdapter()
    private var sortAscending = true
    private var sections = ArrayList<VetSection>()
    /**
     * Every loaded treatment, unique by id, kept in step by the child listener.
     */
    private var records = ArrayList<VetTreatment>()
    /**
     * Records matching the current search text; rebuilt by filterRecords, and trimmed by
     * onChildRemoved.
     */
    private var filteredRecords = ArrayList<VetTreatment>()
    /**
     * Its ordinal must equal the tab position, because the tab listener maps positions to sort
     * types by ordinal.
     */
    private var recordSortType = LivestockActivitySortType.Due
    /**
     * Cleared by the single value event in onStart; checkInitialLoadComplete then clears
     * initialLoad.
     */
    private var vetTreatmentsInitialLoad = true
    /**
     * While true, reloadTable and sortRecords do nothing, so the many onChildAdded calls of the
     * first load do not redraw the list one by one.
     */
    private var initialLoad = true

    private var _binding: FragmentLivestockActivityListBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onDestroyView nulls the binding, so a recreated view normally inflates a fresh layout
        // here.
        if (_binding == null)
            _binding = FragmentLivestockActivityListBinding.inflate(inflater, container, false)

        // The same file and keys are read again in refreshView, and defaults apply when a key is
        // absent.
        val preferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        showYourRecords = preferences.getBoolean("showYourVetTreatments", false)
        showCompletedRecords = preferences.getBoolean("showCompletedVetTreatments", true)

        val spraylogsTabLayout = binding.spraylogsTabLayout

        // Each tab selects a sort type; reselecting a tab flips the sort direction
        spraylogsTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting the active tab only flips direction: ▲ marks ascending and ▼
                // descending, and the sections are rebuilt in the new order.
                if (recordSortType.ordinal == tab.position) {
                    sortAscending = !sortAscending

                    if (sortAscending) {
                        tab.text = "${recordSortType.string()}\u25B2"
                    } else {
                        tab.text = "${recordSortType.string()}\u25BC"
                    }

                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Puts back the plain label so that only the selected tab shows an arrow.
                val type = LivestockActivitySortType.valueOf(tab.position)!!
                tab.text = type.string()
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                when (position) {
                    // Latest starts descending so the newest updates come first; every other type
                    // starts ascending.
                    LivestockActivitySortType.Latest.ordinal -> {
                        recordSortType = LivestockActivitySortType.Latest
                        sortAscending = false
                        tab.text = "${LivestockActivitySortType.Latest.string()}\u25BC"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    LivestockActivitySortType.Due.ordinal -> {
                        recordSortType = LivestockActivitySortType.Due
                        sortAscending = true
                        tab.text = "${LivestockActivitySortType.Due.string()}\u25B2"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    LivestockActivitySortType.Status.ordinal -> {
                        recordSortType = LivestockActivitySortType.Status
                        sortAscending = true
                        tab.text = "${LivestockActivitySortType.Status.string()}\u25B2"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    LivestockActivitySortType.Operators.ordinal -> {
                        recordSortType = LivestockActivitySortType.Operators
                        sortAscending = true
                        tab.text = "${LivestockActivitySortType.Operators.string()}\u25B2"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })

        // The listener is attached first so that this selection applies its sort.
        selectSortTab(spraylogsTabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // The list view must be set before initSwipe, which attaches the touch helper to it.
        recyclerView = binding.sprayLogList

        // Set the adapter
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // On a first load everything is cleared and a spinner is shown until the initial data
        // arrives. On a recreated view the retained records are drawn at once.
        if (initialLoad) {
            records.clear()
            filteredRecords.clear()
            sections.clear()
            adapter.sectionsMap.clear()

            // Both flags are set so the table stays hidden until onStart's single value event ends
            // the load.
            vetTreatmentsInitialLoad = true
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the interface, or attaching fails with a
        // RuntimeException.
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

        // All reads, deletes and copies in this fragment use this subscription-scoped path.
        val recordsRef = db.child("subscribers/${GeneralHelper.subscription.id}/vetTreatments")

        val childListener = object: ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key!!
                val record = VetTreatment(key, snapshot)

                // A record whose id is already listed, for example from an earlier onStart, is
                // skipped so records stay unique.
                val index = records.indexOfFirst { i -> i.id == record.id}
                if (index > -1)
                    return

                records.add(record)
                // During the first load this fills the adapter's sections directly. After it,
                // reloadTable rebuilds them all from records anyway.
                addRecordToSection(record)
                sortRecords()
                reloadTable()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key!!
                val record = VetTreatment(key, snapshot)

                // Only records already listed are replaced; a changed child with an unknown id is
                // not added.
                val index = records.indexOfFirst { i -> i.id == record.id}
                if (index > -1) {
                    records[index] = record
                }

                reloadTable()
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val key = snapshot.key!!
                val record = VetTreatment(key, snapshot)

                val index = records.indexOfFirst { i -> i.id == record.id}
                if (index > -1) {
                    records.removeAt(index)
                }
                // Also dropped from the search results so an active search no longer shows it.
                filteredRecords.removeAll { it.id == snapshot.key }

                reloadTable()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}

        }

        // Only the 100 records with the highest lastUpdatedDate are loaded; older ones never
        // appear in the list.
        recordsRef.orderByChild("lastUpdatedDate").limitToLast(100).addChildEventListener(childListener)
        // Passes the reference and listener to the base fragment's appendChildFirebaseObserver.
        appendChildFirebaseObserver(recordsRef, childListener)

        val vetTreatmentInitialLoadListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Ends the wait started in onCreateView; this is the only place this flag is
                // cleared.
                vetTreatmentsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {}

        }

        // Firebase raises the value event after the child events for the same initial data. By the
        // time this fires every initial onChildAdded has run, so the table is shown once instead
        // of once per record. It fires once per onStart, so no listener is left behind; later
        // changes reach the table through the child listener.
        recordsRef.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(
            vetTreatmentInitialLoadListener
        )
    }

    /**
     * Does nothing until the initial load is done. The view work sits in try because requireView
     * throws once the view is gone, for instance when a database callback arrives after
     * onDestroyView.
     */
    fun reloadTable() {
        if(!initialLoad) {
            try {
                requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()

                if (!searching)
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            } catch (e: Throwable) {}

            // After each rebuild, a record whose id equals GeneralHelper.itemToOpenId is handed to
            // the host activity. The return only leaves reloadTable.
            val openId = GeneralHelper.itemToOpenId
            val record = records.firstOrNull { i -> i.id == openId }
            if (record != null) {
                mListener?.let {
                    mListener?.onListFragmentInteraction(record)
                    return
                }
            }
        }
    }

    /**
     * Re-reads the display preferences, so changes made elsewhere take effect on the next rebuild.
     */
    fun refreshView() {
        val preferences = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        showYourRecords = preferences.getBoolean("showYourVetTreatments", false)
        showCompletedRecords = preferences.getBoolean("showCompletedVetTreatments", true)

        reloadTable()
    }

    /**
     * Rebuilds all sections from scratch each time, so changes to records, filters or sort type
     * never leave stale sections behind.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            for (record in records)
                addRecordToSection(record)
        } else {
            for (record in filteredRecords)
                addRecordToSection(record)
        }

        sortRecords()
    }

    fun addRecordToSection(record: VetTreatment) {
        // Completed records are hidden when showCompletedRecords is false. With showYourRecords
        // on, records where the current user is not an operator are hidden too. Example: both
        // flags true and a completed record the user operates is shown.
        val ignore = if (!showYourRecords) {
            (record.isCompleted() && !showCompletedRecords)
        } else {
            !record.userIsOperator(GeneralHelper.user.id) || (record.isCompleted() && !showCompletedRecords)
        }

        if(ignore)
            return

        var added = false
        // Stays at the current time for Operators sections, which are never ordered by date.
        var date =  java.util.Date()
        when(recordSortType) {
            LivestockActivitySortType.Latest -> {
                // Stored times are seconds. lastUpdatedDate is scaled before truncation but
                // scheduledDate after, so 1.5 gives 1500 ms here and 1000 ms below.
                date = java.util.Date((record.lastUpdatedDate * 1000).toLong())
                val calDate: Calendar = Calendar.getInstance()
                calDate.time = date
                // Matches an existing section by calendar year and day of year in the device's
                // default time zone, so updates on the same local day share a section.
                for (i in adapter.sectionsMap) {
                    val searchCal: Calendar = Calendar.getInstance()
                    searchCal.time = (i.value as VetSection).date
                    if(calDate.get(Calendar.YEAR) == searchCal.get(Calendar.YEAR)
                        && calDate.get(Calendar.DAY_OF_YEAR) == searchCal.get(Calendar.DAY_OF_YEAR)
                    ) {
                        addRecordToSection((i.value as VetSection).itemList, record)
                        added = true
                    }
                }
            }
            LivestockActivitySortType.Due -> {
                date = java.util.Date((record.scheduledDate.toLong() * 1000))
                val calDate: Calendar = Calendar.getInstance()
                calDate.time = date
                for (i in adapter.sectionsMap) {
                    val searchCal: Calendar = Calendar.getInstance()
                    searchCal.time = (i.value as VetSection).date
                    if(calDate.get(Calendar.YEAR) == searchCal.get(Calendar.YEAR)
                        && calDate.get(Calendar.DAY_OF_YEAR) == searchCal.get(Calendar.DAY_OF_YEAR)
                    ) {
                        addRecordToSection((i.value as VetSection).itemList, record)
                        added = true
                    }
                }
            }
            // Status sections match on the status label, ignoring case; the scheduled date is
            // stored only as the new section's date.
            LivestockActivitySortType.Status -> {
                date = java.util.Date((record.scheduledDate.toLong() * 1000))
                for (i in adapter.sectionsMap) {
                    if ((i.value as VetSection).title.equals(record.status().string(), true)) {
                        addRecordToSection((i.value as VetSection).itemList, record)
                        added = true
                    }
                }
            }
            // A record with no operator names joins the section titled NONE, in any case;
            // otherwise the section title must equal its operator names.
            LivestockActivitySortType.Operators -> {
                for (i in adapter.sectionsMap) {
                    if ((i.value as VetSection).title.equals(record.getOperatorNames(), true)
                        || ((i.value as VetSection).title.lowercase() == "none"
                                && record.getOperatorNames().isEmpty())
                    ) {
                        addRecordToSection((i.value as VetSection).itemList, record)
                        added = true
                    }
                }
            }
            else -> {}
        }

        // No section matched, so one is made with this record as its first item.
        if(!added) {
            // The section does not exist. Creating it.
            val s = VetSection(mListener)

            val title =  when(recordSortType) {
                LivestockActivitySortType.Latest -> {
                    // A stored time of 0, such as the scheduledDate that copyRecord writes, gives
                    // 0 ms and lands in the NONE section instead of a 1970 date.
                    if (date.time > 0) {
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                    } else {
                        "NONE"
                    }
                }
                LivestockActivitySortType.Due -> {
                    if (date.time > 0) {
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                    } else {
                        "NONE"
                    }
                }
                LivestockActivitySortType.Status -> {
                    record.status().string()
                }
                LivestockActivitySortType.Operators -> {
                    if (record.operators.size > 0)
                        record.getOperatorNames()
                    else
                        "NONE"
                }
                else -> {
                    "NONE"
                }
            }

            // The date is what sortByDateAscending and sortByDateDescending order by; for
            // Operators it is just the current time.
            s.setSection(date, title)

            s.itemList.add(record)
            adapter.addSection(s)
        }
    }

    /**
     * Appends the record, then re-sorts the whole section by lastUpdatedDate, newest first. This
     * order inside a section ignores the tab's direction, and ties keep their insertion order.
     */
    private fun addRecordToSection(recordList: ArrayList<VetTreatment>, record: VetTreatment) {
        recordList.add(record)
        recordList.sortWith { i, k ->
            if(i.lastUpdatedDate < k.lastUpdatedDate)
                1
            else if(i.lastUpdatedDate > k.lastUpdatedDate)
                -1
            else
                0
        }
    }

    /**
     * Orders the sections, not the rows within them, through the adapter. It is skipped during the
     * first load because createSections calls it again once loading ends.
     */
    fun sortRecords() {
        if(!initialLoad) {
            when(recordSortType) {
                LivestockActivitySortType.Latest, LivestockActivitySortType.Due -> {
                    if (sortAscending) {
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

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager!!.getSearchableInfo(requireActivity().componentName))
        // Opening search hides the sort tabs and switches createSections to filteredRecords.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        // Filtering runs on every keystroke; submitting does nothing more, as the list is already
        // filtered.
        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(s: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    searchQuery(newText)
                    return true
                }
            })

        // Returning false lets the SearchView carry out its own close after the list is restored
        // to all records.
        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            false
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: VetTreatment)
    }

    /**
     * Left swipe offers deletion and right swipe offers a copy; dragging is off because no drag
     * directions are given.
     */
    private fun initSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition

                // Headers and users without harvestEnabled get no action; the row just snaps back.
                if (!GeneralHelper.user.harvestEnabled() || adapter.getSectionItemViewType(position) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    return
                }

                // Redraws the list so the swiped row returns to place. It leaves only once the
                // delete reaches the database and onChildRemoved reloads the table.
                adapter.notifyDataSetChanged()

                val vh = (viewHolder as VetViewHolder)
                val item = vh.mItem ?: return

                when (direction) {
                    ItemTouchHelper.LEFT -> {
                        val alertDialogBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        alertDialogBuilder.setTitle("Delete Vet Treatment")

                        // A charged-out treatment gets an explanation and only the Cancel button,
                        // so it cannot be deleted from here.
                        if(item.chargedOut) {
                            alertDialogBuilder.setMessage("Cannot delete a vet treatment which has " +
                                    "been charged out\n\nPlease contact FarmSimple if you think this is an error")
                        } else {
                            alertDialogBuilder.setMessage("Are you sure you wish to delete this vet treatment?\n\nThis " +
                                    "action cannot be undone")

                            alertDialogBuilder.setPositiveButton(
                                "Delete"
                            ) {dialog, _ ->
                                GeneralHelper.deleteStorageFolder(
                                    FirebaseStorageOrigin.VetTreatment, item.id
                                )

                                // Removing the node triggers onChildRemoved, which updates records
                                // and the table.
                                db.child("subscribers/${GeneralHelper.subscription.id}/vetTreatments/${item.id}").removeValue()

                                dialog.dismiss()
                            }
                        }

                        alertDialogBuilder.setNegativeButton(
                            "Cancel"
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }

                        // create alert dialog
                        val alertDialog = alertDialogBuilder.create()

                        // show it
                        alertDialog.show()

                    }
                    ItemTouchHelper.RIGHT -> {
                        // Copying needs the LivestockVet feature; without it the dialog is not
                        // shown.
                        if(GeneralHelper.checkIfFeatureUnlocked(Feature.LivestockVet, context!!)) {
                            val alertDialogBuilder = AlertDialog.Builder(context)
                            alertDialogBuilder.setTitle("Copy Vet Treatment")
                            alertDialogBuilder.setMessage("Copy this vet treatment?")

                            alertDialogBuilder.setPositiveButton(
                                "Copy"
                            ) {dialog, _ ->
                                copyRecord(item)
                                dialog.dismiss()
                            }

                            alertDialogBuilder.setNeutralButton(
                                "Cancel"
                            ) { dialog, _ ->
                                dialog.dismiss()
                            }

                            // create alert dialog
                            val alertDialog = alertDialogBuilder.create()

                            // show it
                            alertDialog.show()
                        } else {
                            (requireActivity() as MainActivity).setFabEnabled(false)
                        }
                    }
                    else -> {}
                }
            }

            // Paints a coloured strip with an icon behind the row as it slides. The icon is a
            // square one third of the row height, inset by that same amount. Example: a 90 px row
            // gives width 30, so a delete icon spans right−60 to right−30 and top+30 to bottom−30.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE &&
                    adapter.getSectionItemViewType(viewHolder.bindingAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER &&
                    GeneralHelper.user.harvestEnabled()) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()

                    // A negative dX means a left swipe, so the strip runs from the row's moving
                    // right edge back to the view's right side.
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                                itemView.right.toFloat() + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width,
                                itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    } else {
                        // Returning here skips super.onChildDraw, so the row is not moved with the
                        // finger.
                        if (GeneralHelper.subscriptionCheckedStatus() && !GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, context!!))
                            return

                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                        val background = RectF(
                                itemView.left.toFloat(),
                                itemView.top.toFloat(),
                                itemView.left.toFloat() + dX,
                                itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                        val iconDest = RectF(itemView.left.toFloat() + width, itemView.top.toFloat() + width,
                                itemView.left.toFloat() + 2 * width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            // Writes a new record under a fresh push key. It keeps the operators, livestock and
            // products but resets dates, text and status to Scheduled. The new child then arrives
            // through onChildAdded.
            private fun copyRecord(record: VetTreatment) {
                val copyRef = db.child("subscribers/${GeneralHelper.subscription.id}/vetTreatments").push()

                val updateHashMap = hashMapOf<String, Any>(
                    "scheduledDate" to 0.0,
                    "description" to "",
                    "notes" to "",
                    "status" to PlantingStatus.Scheduled.ordinal,
                    "startedDate" to 0.0,
                    "completedDate" to 0.0,
                    "statusUpdatedDate" to Date().time.toDouble() / 1000,
                    "statusUpdatedUserName" to GeneralHelper.user.name(),
                    "lastUpdatedDate" to Date().time.toDouble() / 1000
                )

                if (record.operators.size > 0) {
                    for (operator in record.operators) {
                        // A slash in the key makes updateChildren write each operator as a child
                        // of operators, keyed by id.
                        updateHashMap["operators/${operator.id}"] = operator.name
                    }
                }

                if (record.livestock.size > 0) {
                    val livestockHM = HashMap<String, Any>()
                    for (livestock in record.livestock) {
                        val livestockDetails = hashMapOf<String, Any>(
                            "name" to livestock.name,
                            "number" to livestock.number,
                            "type" to livestock.type
                        )
                        livestockHM[livestock.id] = livestockDetails
                    }

                    updateHashMap["livestock"] = livestockHM
                }

                if (record.products.size > 0) {
                    val productsHM = HashMap<String, Any>()
                    for (product in record.products) {
                        val productDetails = hashMapOf<String, Any>(
                            "actives" to product.actives,
                            "name" to product.name,
                            "rate" to product.rate,
                            "withholding" to product.withholding
                        )
                        productsHM[product.id] = productDetails
                    }

                    updateHashMap["products"] = productsHM
                }

                // One updateChildren call writes all these fields in a single update.
                copyRef.updateChildren(updateHashMap)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Only one load flag is tracked; once it is cleared the table is drawn for the first time.
     */
    fun checkInitialLoadComplete() {
        if(!vetTreatmentsInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    private fun startSearch() {
        // Hiding the tabs stops the sort from being changed while results are filtered.
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE

        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.VISIBLE

        searching = false
        // Rebuilding here brings back the full list, since createSections switches back to
        // records.
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    /**
     * A record matches when its description, a livestock name or a product name contains the
     * query, ignoring case. The continue stops a record from being added twice. An empty query
     * shows all records.
     */
    private fun filterRecords(query: String) {
        filteredRecords.clear()

        if(query.isNotEmpty()) {
            for (farmView in records) {
                if (farmView.description.contains(query, true) ||
                    farmView.livestock.any { i -> i.name.contains(query, true) }) {
                    filteredRecords.add(farmView)
                    continue
                }

                if (farmView.products.any { i -> i.name.contains(query, true)}) {
                    filteredRecords.add(farmView)
                }
            }
        } else {
            filteredRecords.addAll(records)
        }

        reloadTable()
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all of its state comes from preferences and the
         * database.
         */
        fun newInstance(): VetFragment {
            return VetFragment()
        }
    }
}
