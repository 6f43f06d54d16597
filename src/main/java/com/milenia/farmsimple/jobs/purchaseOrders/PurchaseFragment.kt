/*
 * Shows the subscription's purchase orders from Firebase Realtime Database as a sectioned,
 * swipeable list. A child listener started in onStart keeps `purchases` in step with the database,
 * and every change calls reloadTable. Once the first batch has arrived, reloadTable rebuilds all
 * sections through createSections, addRecordToSection and sortRecords, then notifies the shared
 * adapter. The selected tab picks how records are grouped and ordered: by day for Latest and Due,
 * by status, or by operator. Search swaps the source list to `filteredPurchases`. Swipes copy,
 * archive, restore or delete orders only by writing to the database, and the child listener then
 * brings each change back into the list.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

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
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.models.jobs.PurchaseStatus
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
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [PurchaseFragment.OnListFragmentInteractionListener] interface.
 */
class PurchaseFragment : BaseFragment() {
    /**
     * Set in onAttach from the host activity and cleared in onDetach. reloadTable uses it to open
     * a record, and every new PurchaseSection receives it, so a section created while the fragment
     * is detached gets null.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private lateinit var recyclerView : RecyclerView
    /**
     * Set to null in onDestroyView while the fragment instance lives on. `binding` throws if it is
     * read after that, so it is only usable between onCreateView and onDestroyView.
     */
    private var _binding: FragmentLivestockActivityListBinding? = null
    private val binding get() = _binding!!
    /**
     * Every read and write in this class goes under subscribers/<subscription id>/purchaseOrders
     * below this root reference.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Kept as a field so it outlives view recreation. Its sectionsMap is what addRecordToSection
     * searches and extends, and createSections empties it before each rebuild.
     */
    private val adapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()

    /**
     * Direction for the active sort tab. Selecting Latest sets it to false, selecting any other
     * tab sets it to true, and reselecting the active tab flips it.
     */
    private var sortAscending = true
    /**
     * Cleared together with adapter.sectionsMap whenever the list is rebuilt or a fresh load
     * starts.
     */
    @Suppress("PrivatePropertyName")
    private var sections = java.util.ArrayList<PurchaseSection>()


    /**
     * All orders received from the child listener, one entry per id in arrival order. This is the
     * section source when no search is open.
     */
    private var purchases  = ArrayList<PurchaseOrder>()
    /**
     * The orders that match the current search text. createSections reads this list instead of
     * `purchases` while `searching` is true.
     */
    private var filteredPurchases  = ArrayList<PurchaseOrder>()

    /**
     * True from the moment the search view opens until it closes. It switches createSections to
     * `filteredPurchases` and keeps reloadTable from showing the FAB.
     */
    private var searching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu is never called and the search menu never
        // appears.
        setHasOptionsMenu(true)
    }

    /**
     * Filter flags read from shared preferences. addRecordToSection tests showYourRecords,
     * showCompletedRecords and showArchivedRecords.
     */
    private var showYourRecords = false
    private var showCompletedRecords = false
    private var showArchivedRecords = false
    /**
     * Only read from preferences when GeneralHelper.enterpriseAvailable() is true; otherwise it
     * keeps its previous value, which starts as false.
     */
    private var showUserFarmsOnly = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A new binding is inflated only when none exists, so a view that has not been destroyed
        // is reused rather than inflated twice.
        if (_binding == null) {
            _binding = FragmentLivestockActivityListBinding.inflate(inflater, container, false)
        }

        // By default completed orders are shown, while own-only and archived are off. refreshView
        // re-reads the same keys with the same defaults.
        val sharedPref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = sharedPref.getBoolean("showYourPurchases", false)
        showCompletedRecords = sharedPref.getBoolean("showCompletedPurchases", true)
        showArchivedRecords = sharedPref.getBoolean("showArchivedPurchases", false)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPref.getBoolean("showYourFarmsOnly", true)
        }

        // Each tab index equals a SprayLogSortType ordinal. Selecting a tab sets the sort type and
        // direction, adds a direction character to the label and rebuilds every section, because
        // the grouping key changes between tabs.
        binding.spraylogsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Latest is the only tab that starts descending, shown with the 0x25BC suffix.
                    // Due, Status and Operators start ascending with 0x25B2, the same pairing
                    // onTabReselected uses.
                    if (tab.position == SprayLogSortType.Latest.ordinal) {
                        recordSortType = SprayLogSortType.Latest
                        sortAscending = false
                        tab.text = "${SprayLogSortType.Latest.string()}${Char(0x25BC)}"
                        createSections()
                        adapter.notifyDataSetChanged()
                    } else if (tab.position == SprayLogSortType.Due.ordinal) {
                        recordSortType = SprayLogSortType.Due
                        sortAscending = true
                        tab.text = "${SprayLogSortType.Due.string()}${Char(0x25B2)}"
                        createSections()
                        adapter.notifyDataSetChanged()
                    } else if (tab.position == SprayLogSortType.Status.ordinal) {
                        recordSortType = SprayLogSortType.Status
                        sortAscending = true
                        tab.text = "${SprayLogSortType.Status.string()}${Char(0x25B2)}"
                        createSections()
                        adapter.notifyDataSetChanged()
                    } else if (tab.position == SprayLogSortType.Operators.ordinal) {
                        recordSortType = SprayLogSortType.Operators
                        sortAscending = true
                        tab.text = "${SprayLogSortType.Operators.string()}${Char(0x25B2)}"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            // Drops the direction suffix by resetting the label to the plain string of the sort
            // type at that position. valueOf must return non-null for every tab index, or the
            // assertion throws.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab!!.text = SprayLogSortType.valueOf(tab.position)!!.string()
            }


            // Tapping the active tab again toggles the direction. For example, Due ascending with
            // 0x25B2 becomes descending with 0x25BC, and the sections are rebuilt and re-sorted in
            // reverse.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (recordSortType.ordinal == tab.position) {
                        sortAscending = !sortAscending

                        if (sortAscending) {
                            tab.text = "${recordSortType.string()}${Char(0x25B2)}"
                        } else {
                            tab.text = "${recordSortType.string()}${Char(0x25BC)}"
                        }
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })

        // Marks the tab for the current recordSortType and direction on every view creation, so a
        // recreated view shows the sort in use. On first creation that is Due, ascending.
        selectSortTab(binding.spraylogsTabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // Set the adapter
        recyclerView = binding.sprayLogList
        // Points the list at the fragment's adapter field, so sections built before the view was
        // recreated show at once.
        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@PurchaseFragment.context)
            adapter = this@PurchaseFragment.adapter
        }
        // initSwipe attaches its touch helper to `recyclerView`, so it must run after that field
        // is assigned above.
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // On first creation nothing has loaded yet: held data is reset, the progress indicator is
        // shown and the FAB hidden until checkInitialLoadComplete ends the load. On a later view
        // creation the data already in memory is shown through reloadTable.
        if (initialLoad) {
            purchases.clear()
            filteredPurchases.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            // Both flags are true here, so reloadTable and sortRecords do nothing until the
            // single-value listener registered in onStart reports the first batch.
            purchasesInitialLoad = true
            initialLoad = true

            binding.sprayLogsProgress.visibility = View.VISIBLE
            binding.sprayLogsListView.visibility = View.GONE

            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        } else {
            // initialLoad is already false on this path, so this rebuilds sections from the
            // records held in memory.
            reloadTable()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the destroyed view hierarchy. The next onCreateView then inflates a fresh
        // binding.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the callback interface. Any other host fails at attach time with
        // a RuntimeException that names the context.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnListFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // The path depends on GeneralHelper.subscription.id as it is at each start.
        val purchaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/purchaseOrders")

        // Keeps `purchases` in step with the database. Each handled event ends in reloadTable,
        // which only touches the UI after the initial load is complete.
        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!

                val newRecord = PurchaseOrder(id, dataSnapshot)

                // Searches for the id among held records. Listeners registered again on a later
                // onStart redeliver existing children, and this check stops those from being added
                // twice.
                var exists = false
                var index = 0
                for (record in purchases) {
                    if (record.id == newRecord.id) {
                        exists = true
                        break
                    }
                    index += 1
                }

                if (!exists) {
                    purchases.add(newRecord)
                    // Files the record at once. During the initial load reloadTable and
                    // sortRecords do nothing, so sections build up unsorted until
                    // checkInitialLoadComplete rebuilds them.
                    addRecordToSection(newRecord)
                    sortRecords()
                    reloadTable()
                }
            }

            // Replaces the held record that has the same id with a newly parsed one. A change for
            // an id that is not held adds nothing, but the table still reloads.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?){
                val id = dataSnapshot.key!!
                val newRecord = PurchaseOrder(id, dataSnapshot)

                val index = purchases.indexOfFirst { it.id == newRecord.id }

                if (index > -1) {
                    purchases[index] = newRecord
                }
                reloadTable()
            }

            // Removal is matched by id only. With limitToLast(100), Firebase also reports an order
            // as removed when it falls out of the newest-100 window, so it leaves `purchases` just
            // as a deleted order would.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                val removedRecord = PurchaseOrder(id, dataSnapshot)
                val index = purchases.indexOfFirst { it.id == removedRecord.id }
                if (index > -1) {
                    purchases.removeAt(index)
                }

                reloadTable()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                //Do nothing
            }

            override fun onCancelled(databaseError: DatabaseError) {
                //Do nothing
            }
        }

        // Sorting by lastUpdatedDate and keeping the last 100 means only the 100 most recently
        // updated orders are loaded, listed or searchable.
        val purchasesQuery: Query = purchaseReference.orderByChild("lastUpdatedDate").limitToLast(100)
        purchasesQuery.addChildEventListener(listener)
        // Passes the plain reference and the listener to appendChildFirebaseObserver from the base
        // fragment.
        appendChildFirebaseObserver(purchaseReference, listener)

        // When its single event arrives, it clears purchasesInitialLoad and lets
        // checkInitialLoadComplete end the loading state. onCancelled does nothing.
        val purchasesInitialLoadListener = object: ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                purchasesInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(p0: DatabaseError) {}
        }
        // A value event arrives once the initial batch of children has been delivered. It fires
        // once per onStart, so no listener is left behind; later changes reach the table through
        // the child listener.
        purchaseReference.orderByChild("lastUpdatedDate").limitToLast(100).addListenerForSingleValueEvent(purchasesInitialLoadListener)
    }

    /**
     * Redraws the list from current data: hides the progress indicator, shows the list, rebuilds
     * the sections and notifies the adapter. It then opens the order named by
     * GeneralHelper.getItemToOpenId if that order has loaded. Nothing happens while initialLoad is
     * true.
     */
    fun reloadTable() {
        if (!initialLoad) {
            // requireView and requireActivity throw once the view or activity is gone, as when a
            // database event arrives after onDestroyView. The empty catch swallows that, so the
            // listener callback ends quietly.
            try {
                requireView().findViewById<View>(R.id.spray_logs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.spray_logs_list_view).visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()

                // The FAB stays hidden while a search is open, because the search click handler
                // hid it.
                if (!searching) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }

            } catch (e: Throwable) {

            }

            // This runs on every reload. If the requested id has not arrived yet, a later reload
            // caused by onChildAdded checks again and opens it once found.
            val recordToOpenId = GeneralHelper.getItemToOpenId()
            val recordToOpen = purchases.find {it.id == recordToOpenId}

            if (recordToOpen != null) {
                mListener?.onListFragmentInteraction(recordToOpen)
            }
        }
    }

    /**
     * Call this after filter preferences change. It reloads the flags, then rebuilds the table so
     * the new filters apply.
     */
    fun refreshView() {
        val sharedPref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showYourRecords = sharedPref.getBoolean("showYourPurchases", false)
        showCompletedRecords = sharedPref.getBoolean("showCompletedPurchases", true)
        showArchivedRecords = sharedPref.getBoolean("showArchivedPurchases", false)
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPref.getBoolean("showYourFarmsOnly", true)
        }
        reloadTable()
    }

    //Interface that our Activity must implement
    interface OnListFragmentInteractionListener {
        /**
         * Receives an order to open. reloadTable calls it with the order named by
         * GeneralHelper.getItemToOpenId, and each PurchaseSection is constructed with this
         * listener.
         */
        fun onListFragmentInteraction(record: PurchaseOrder)
    }

    /**
     * Rebuilds the grouping from scratch. It empties both section stores, re-adds every record
     * from `purchases`, or from `filteredPurchases` while searching, then orders the sections for
     * the active tab. The clearing is required because addRecordToSection appends to whatever
     * sections already exist.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            for (record in purchases) {
                addRecordToSection(record)
            }
        } else {
            for (record in filteredPurchases) {
                addRecordToSection(record)
            }
        }

        sortRecords()
    }

    /**
     * Files one record under the section for the current sort type and creates that section when
     * none matches. A record passes only if completed orders are shown or it is not completed,
     * archived orders are shown or it is not archived, and own-only is off or the current user is
     * an operator. With the default preferences, an archived order is skipped and every other
     * order passes.
     */
    fun addRecordToSection(record: PurchaseOrder) {
        if ((showCompletedRecords || !record.status().isCompleted())
            && (showArchivedRecords || !record.archived)
            && (!showYourRecords || record.userIsOperator(GeneralHelper.user.id))
        ) {
            var alreadyInSection = false
            // Set to the record's date for Latest, Due and Status. For Operators it stays the
            // current time and is only stored on a newly created section.
            var recordDate = Date()
            when(recordSortType) {
                SprayLogSortType.Latest -> {
                    // lastUpdatedDate holds seconds that may be fractional, and multiplying before
                    // toLong keeps the milliseconds: 1000.25 s becomes 1000250 ms.
                    recordDate = Date((record.lastUpdatedDate * 1000).toLong())
                    val calRecordDate = Calendar.getInstance()
                    calRecordDate.time = recordDate

                    // Two records share a section when their dates have the same year and day of
                    // year in the default Calendar's time zone. For example, orders updated at
                    // 09:00 and 17:30 on one day land in one section.
                    for (section in adapter.sectionsMap) {
                        val calSectionDate = Calendar.getInstance()
                        calSectionDate.time = (section.value as PurchaseSection).date
                        if (calRecordDate[Calendar.YEAR] == calSectionDate[Calendar.YEAR] &&
                            calRecordDate[Calendar.DAY_OF_YEAR] == calSectionDate[Calendar.DAY_OF_YEAR]
                        ) {
                            addRecordToSection((section.value as PurchaseSection).itemList, record)
                            alreadyInSection = true
                        }
                    }
                }
                SprayLogSortType.Due -> {
                    // createdDate is cut to whole seconds before scaling, so 1000.9 s becomes
                    // 1000000 ms.
                    recordDate = Date(record.createdDate.toLong() * 1000)
                    val calRecordDate = Calendar.getInstance()
                    calRecordDate.time = recordDate

                    for (section in adapter.sectionsMap) {
                        val calSectionDate = Calendar.getInstance()
                        calSectionDate.time = (section.value as PurchaseSection).date
                        if (calRecordDate[Calendar.YEAR] == calSectionDate[Calendar.YEAR] &&
                            calRecordDate[Calendar.DAY_OF_YEAR] == calSectionDate[Calendar.DAY_OF_YEAR]
                        ) {
                            addRecordToSection((section.value as PurchaseSection).itemList, record)
                            alreadyInSection = true
                        }
                    }
                }
                // Status sections are matched by comparing the section title with statusTitle(),
                // ignoring case.
                SprayLogSortType.Status -> {
                    recordDate = Date(record.createdDate.toLong() * 1000)
                    for (section in adapter.sectionsMap) {
                        if ((section.value as PurchaseSection).title.equals(record.statusTitle(), true)) {
                            addRecordToSection((section.value as PurchaseSection).itemList, record)
                            alreadyInSection = true
                        }
                    }
                }
                // Operator sections are matched by comparing the title with the getOperatorNames()
                // string, ignoring case. An order whose names string is empty joins the section
                // titled none in any case.
                SprayLogSortType.Operators -> {
                    for (section in adapter.sectionsMap) {
                        if ((section.value as PurchaseSection).title.equals(record.getOperatorNames(), true)
                            || ((section.value as PurchaseSection).title.lowercase() == "none" && record.getOperatorNames().isEmpty())
                        ) {
                            addRecordToSection((section.value as PurchaseSection).itemList, record)
                            alreadyInSection = true
                        }
                    }
                }
                else -> {}
            }

            // No existing section matched, so a new one is made with this record as its first
            // item. Its title depends on the sort type.
            if (!alreadyInSection) {
                val section = PurchaseSection(mListener)

                val sectionDate = when (recordSortType) {
                    SprayLogSortType.Latest, SprayLogSortType.Due -> {
                        // A timestamp of zero or less gives the title NONE instead of a date. For
                        // example, createdDate 0 gives Date(0), whose time is not above 0.
                        if (recordDate.time > 0L) {
                            // Uses the default locale's medium date style, so records grouped by
                            // calendar day share one readable day label.
                            val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
                            df.format(recordDate)
                        } else {
                            "NONE"
                        }
                    }
                    SprayLogSortType.Status -> {
                        record.statusTitle()
                    }
                    SprayLogSortType.Operators -> {
                        // Orders with an empty operators list are titled NONE, the title the
                        // matching step above looks for when the names string is empty.
                        if (record.operators.size > 0) {
                            record.getOperatorNames()
                        } else {
                            "NONE"
                        }
                    }
                    else -> return
                }

                // The date is stored on the section, and later calls read it back through `date`
                // for same-day matching. The title is what the matching by name compares.
                section.setSection(recordDate, sectionDate)
                section.itemList.add(record)
                adapter.addSection(section)
            }
        }
    }

    /**
     * Appends the record, then re-sorts the section's list with the newest lastUpdatedDate first.
     * Adding a record updated at 500 to [900, 300] gives [900, 500, 300]. Kotlin's sortWith is
     * stable, so records with equal times keep their insertion order.
     */
    private fun addRecordToSection(recordList: ArrayList<PurchaseOrder>, record: PurchaseOrder) {
        recordList.add(record)

        recordList.sortWith { r1, r2 ->
            when {
                r1.lastUpdatedDate < r2.lastUpdatedDate -> 1
                r1.lastUpdatedDate > r2.lastUpdatedDate -> -1
                else -> 0
            }
        }
    }

    /**
     * Orders sections through the adapter's sort for the active tab: by date for Latest and Due,
     * by status for Status, by name for Operators. It is skipped during the initial load, and
     * createSections runs it again once loading ends.
     */
    fun sortRecords() {
        if (!initialLoad) {
            when (recordSortType) {
                SprayLogSortType.Latest, SprayLogSortType.Due -> {
                    if (sortAscending) {
                        adapter.sortByDateAscending()
                    } else {
                        adapter.sortByDateDescending()
                    }
                }
                SprayLogSortType.Status -> {
                    adapter.sortByStatus(sortAscending)
                }
                SprayLogSortType.Operators -> {
                    adapter.sortByName(sortAscending)
                }
                else -> {}
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The main_jobs menu must contain feature_search with a SearchView as its action view, or
        // this cast throws.
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening search hides the tabs and the FAB, and each text change filters the list.
        // Closing search shows them again and reloads the full list.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Submitting is consumed with no action, because filtering already runs on every text
            // change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The query text is asserted to be non-null before it is filtered.
                this@PurchaseFragment.searchQuery(newText!!)
                return true
            }
        })

        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            // Returning false lets the SearchView carry out its own close handling after the list
            // is restored.
            false
        }
    }

    private fun initSwipe() {
        // No drag directions and swipes both ways. A swipe only opens a dialog or changes the FAB,
        // and the row is put back by refreshing the adapter rather than removed.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Reordering is not supported, so every move request is refused.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Users without purchase-order access get no action here, and onChildDraw draws no
                // background for them.
                if (!GeneralHelper.user.purchaseOrdersEnabled()) { return }

                // View type 0 is a section header
                if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // Header rows never trigger an action. Notifying the adapter rebinds the
                    // swiped row so it slides back into place before any dialog opens, whatever
                    // the user then chooses.
                    adapter.notifyDataSetChanged()

                    // Only item rows reach this point, so the holder is a PurchaseViewHolder. A
                    // holder with no item does nothing.
                    val record = (viewHolder as PurchaseViewHolder).mItem
                    if (record != null) {
                        when (direction) {
                            ItemTouchHelper.RIGHT -> {
                                // Copying needs the PurchaseOrders feature unlocked. Otherwise no
                                // dialog is shown and the FAB is disabled instead.
                                if (GeneralHelper.checkIfFeatureUnlocked(
                                        Feature.PurchaseOrders,
                                        this@PurchaseFragment.context!!
                                    )
                                ) {
                                    val alertDialog = AlertDialog.Builder(this@PurchaseFragment.context)
                                    alertDialog.setTitle("Copy Order")
                                    alertDialog.setMessage("Copy this purchase order?")
                                    // The order is copied only on confirmation. Cancel just closes
                                    // the dialog.
                                    alertDialog.setPositiveButton("Copy") { dialog, _ ->
                                        copyPurchaseOrder(record)
                                        dialog.dismiss()
                                    }

                                    alertDialog.setNeutralButton("Cancel") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    alertDialog.create().show()
                                } else {
                                    (requireActivity() as MainActivity).setFabEnabled(false)
                                }
                            }
                            ItemTouchHelper.LEFT -> {
                                val alertDialog = AlertDialog.Builder(this@PurchaseFragment.context, R.style.SwipeDialogTheme)
                                // Charged-out orders are archived or restored instead of deleted,
                                // and only by users with charge-out permission. Every other status
                                // offers deletion.
                                if (record.status() == BasicStatus.ChargedOut) {
                                    if (GeneralHelper.user.purchaseOrderChargeOutEnabled()) {
                                        if (record.archived) {
                                            alertDialog.setTitle("Restore Archived")
                                            alertDialog.setMessage("Are you sure you wish to restore this archived purchase order?")
                                            // Writing the archived flag fires onChildChanged,
                                            // which reloads the table, so the order is hidden or
                                            // shown according to showArchivedRecords.
                                            alertDialog.setPositiveButton("Restore") { dialog, _ ->
                                                db.child("subscribers/${
                                                    GeneralHelper.subscription.id
                                                }/purchaseOrders/${record.id}")
                                                    .child("archived")
                                                    .setValue(false)
                                                dialog.dismiss()
                                            }
                                        } else {
                                            alertDialog.setTitle("Archive Purchase Order")
                                            alertDialog.setMessage("Are you sure you wish to archive this purchase order?")
                                            alertDialog.setPositiveButton("Archive") { dialog, _ ->
                                                db.child("subscribers/${
                                                    GeneralHelper.subscription.id
                                                }/purchaseOrders/${record.id}").child("archived")
                                                    .setValue(true)
                                                dialog.dismiss()
                                            }
                                        }
                                    } else {
                                        alertDialog.setTitle("Insufficient Permissions")
                                        alertDialog.setMessage("You have insufficient permissions to archive/restore charged out purchase orders")
                                        alertDialog.setPositiveButton("OK") { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                    }
                                } else {
                                    alertDialog.setTitle("Delete Record")
                                    alertDialog.setMessage("Are you sure you wish to delete this purchase order?\n\nThis action cannot be undone")
                                    // Deletes the order's storage folder, then its database node.
                                    // The removal reaches onChildRemoved, which drops the order
                                    // from `purchases` and reloads the list.
                                    alertDialog.setPositiveButton("Delete") { dialog, _ ->
                                        GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.PurchaseOrder, record.id)
                                        db.child("subscribers/${GeneralHelper.subscription.id}/purchaseOrders/${record.id}").removeValue()
                                        dialog.dismiss()
                                    }

                                    alertDialog.setNegativeButton("Cancel") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                }
                                // Every left-swipe branch has set up the builder by this point, so
                                // one dialog appears per left swipe on an item row.
                                alertDialog.create().show()
                            }
                            else -> { }
                        }
                    }
                }
            }

            // Paints a coloured strip and an icon behind a row that is being swiped. It returns
            // without calling super for header rows, for users without access and for a locked
            // copy feature, so those rows do not slide.
            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        if (!GeneralHelper.user.purchaseOrdersEnabled()) { return }

                        val record = (viewHolder as PurchaseViewHolder).mItem
                        if (record != null) {
                            val itemView = viewHolder.itemView
                            // The icon inset is a third of the row height. For a 90 px row the
                            // margin is 30, which makes the icon a 30 px square set 30 px in from
                            // the edge and centred vertically.
                            val iconMargin = (itemView.bottom - itemView.top).toFloat() / 3

                            val swipeFillPaint = Paint()

                            // dX is negative when sliding left, so the strip from right + dX to
                            // right is the area uncovered by the row, and it grows as the row
                            // moves.
                            if (dX < 0) { // Swiping left
                                if (record.status() == BasicStatus.ChargedOut) {
                                    swipeFillPaint.color = ResourcesCompat.getColor(resources, R.color.swipe_archive, null)

                                    c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(),
                                        itemView.right.toFloat(), itemView.bottom.toFloat()), swipeFillPaint)

                                    // The icon matches the dialog the swipe will open: restore for
                                    // archived orders and archive otherwise.
                                    val archivedIcon: Bitmap = if (record.archived) {
                                        BitmapFactory.decodeResource(resources, R.drawable.ic_restore)
                                    }
                                    else {
                                        BitmapFactory.decodeResource(resources, R.drawable.ic_archive)
                                    }
                                    c.drawBitmap(
                                        archivedIcon,
                                        null,
                                        RectF(
                                            itemView.right - 2 * iconMargin, itemView.top + iconMargin,
                                            itemView.right - iconMargin, itemView.bottom - iconMargin
                                        ), swipeFillPaint)
                                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                } else {
                                    swipeFillPaint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)

                                    c.drawRect(RectF(
                                        itemView.right + dX, itemView.top.toFloat(),
                                        itemView.right.toFloat(), itemView.bottom.toFloat()
                                    ), swipeFillPaint)

                                    val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                                    c.drawBitmap(
                                        deleteIcon,
                                        null,
                                        RectF(
                                            itemView.right - 2 * iconMargin, itemView.top + iconMargin,
                                            itemView.right - iconMargin, itemView.bottom - iconMargin
                                        ), swipeFillPaint)
                                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                                }
                            } else { // Swiping right
                                // The JobTracker unlock check applies only once
                                // subscriptionCheckedStatus() is true. If that feature is locked,
                                // the method returns before super, so the row does not move right.
                                if(GeneralHelper.subscriptionCheckedStatus()) {
                                    if (!GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, this@PurchaseFragment.context!!)) {
                                        return
                                    }
                                }

                                swipeFillPaint.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)

                                // For a right swipe dX is positive, so the strip runs from the
                                // left edge to left + dX.
                                c.drawRect(RectF(
                                    itemView.left.toFloat(), itemView.top.toFloat(),
                                    itemView.left + dX, itemView.bottom.toFloat()
                                ), swipeFillPaint)

                                val copyIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)

                                c.drawBitmap(
                                    copyIcon,
                                    null,
                                    RectF(
                                        itemView.left + iconMargin, itemView.top + iconMargin,
                                        itemView.left + 2 * iconMargin, itemView.bottom - iconMargin
                                    ), swipeFillPaint)
                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            }
                        }
                    }
                }
            }

            // Writes a new order built from the given one. It gets a new key from push(), the
            // current user as creator, a blank description and notes, the same supplier fields,
            // zeroed started and completed dates, creation and update times of now in seconds, and
            // Raised status.
            private fun copyPurchaseOrder(record: PurchaseOrder) {
                val newOrderReference = db.child("subscribers/${GeneralHelper.subscription.id}/purchaseOrders").push()

                val newOrderProperties = hashMapOf<String, Any>(
                    "creatorId" to GeneralHelper.user.id,
                    "creatorName" to GeneralHelper.user.name(),
                    "description" to "",
                    "notes" to "",
                    "supplierAddress" to record.supplierAddress,
                    "supplierName" to record.supplierName,
                    "supplierPhone" to record.supplierPhone,
                    "supplierPlaceId" to record.supplierPlaceId,
                    "completedDate" to 0.0,
                    "createdDate" to Date().time / 1000.toDouble(),
                    "lastUpdatedDate" to Date().time / 1000.toDouble(),
                    "startedDate" to 0.0,
                    "status" to BasicStatus.Raised.ordinal,
                )

                // Coordinates are copied only when hasLocation() is true, and the non-null
                // assertions rely on that check.
                if (record.hasLocation()) {
                    newOrderProperties["supplierLat"] = record.supplierLat!!
                    newOrderProperties["supplierLng"] = record.supplierLng!!
                }

                // Each item gets a fresh pushed key and is reset to PurchaseStatus.Raised, keeping
                // its name and amount. Items go into the same map as nested purchaseItems/<key>
                // paths.
                if (record.purchaseItems.isNotEmpty()) {
                    for (item in record.purchaseItems) {
                        val newItemReference = newOrderReference.child("purchaseItems").push()

                        val newPurchaseItemProperties = hashMapOf(
                            "name" to item.name,
                            "amount" to item.amount,
                            "status" to PurchaseStatus.Raised.ordinal
                        )

                        newOrderProperties["purchaseItems/${newItemReference.key}"] = newPurchaseItemProperties
                    }
                }

                // One updateChildren call writes the order fields and every item path together as
                // a single multi-path update. The child listener then brings the new order into
                // the list.
                newOrderReference.updateChildren(newOrderProperties)
            }
        }

        // Connects the swipe and draw callbacks to the list.
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    /**
     * These live on the fragment rather than the view, so they survive view recreation. The sort
     * starts at Due.
     */
    private var recordSortType = SprayLogSortType.Due
    /**
     * purchasesInitialLoad records whether the first batch has arrived. initialLoad keeps
     * reloadTable and sortRecords from doing anything until loading ends.
     */
    private var purchasesInitialLoad = true
    private var initialLoad = true
    /**
     * Once the first batch has arrived, this ends the loading state and builds the table for the
     * first time from everything gathered so far.
     */
    fun checkInitialLoadComplete() {
        if (!purchasesInitialLoad) {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Hides the sort tabs so the grouping cannot be changed mid-search. Setting `searching` makes
     * createSections read `filteredPurchases`.
     */
    private fun startSearch() {
        requireView().findViewById<View>(R.id.spray_logs_tab_view).visibility = View.GONE
        searching = true
    }

    /**
     * Shows the tabs again and rebuilds from the full `purchases` list.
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
     * Rebuilds `filteredPurchases` with a case-insensitive match on externalNumber, supplierName
     * or any item name. For example, the query fert matches a supplier named Fert Co or an item
     * named Fertiliser. The continue and break statements make sure each record is added only
     * once.
     */
    private fun filterRecords(query: String) {
        filteredPurchases.clear()

        if (query.isNotEmpty()) {
            for (record in purchases) {
                if (record.externalNumber.contains(query, true)
                    || record.supplierName.contains(query, true)
                ) {
                    filteredPurchases.add(record)
                    continue
                }

                for (purchaseItem in record.purchaseItems) {
                    if (purchaseItem.name.contains(query, true)) {
                        filteredPurchases.add(record)
                        break
                    }
                }
            }
        } else {
            // An empty query copies every order, so clearing the text shows the full list while
            // search stays open.
            filteredPurchases.addAll(purchases)
        }

        // While searching, reloadTable rebuilds the sections from `filteredPurchases`.
        reloadTable()
    }

    companion object {
        /**
         * Takes no arguments; all setup happens in the lifecycle methods.
         */
        fun newInstance(): PurchaseFragment {
            return PurchaseFragment()
        }
    }
}
