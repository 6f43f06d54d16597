/*
 * Shows a subscriber's fertilisers and their ingoing, outgoing and stocktake tickets in a
 * sectioned list, with one tab per list, a search box and swipe-left deletion of tickets. On
 * start, Firebase listeners fill local lists of fertilisers and tickets and collect the ids of
 * charged-out spray log, planting, fertilising and irrigation records. Each value callback goes
 * through checkInitialLoadComplete, which draws only once all six sources have reported. Drawing
 * runs createSections, which groups the active tab's list (or the search results) into adapter
 * sections by first letter or by ticket day, then sortRecords and notifyDataSetChanged. The
 * charged-out ids decide whether an outgoing ticket may be deleted.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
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
import com.milenia.farmsimple.databinding.FragmentFertilisersListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketType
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
 * The hosting context must implement OnListFragmentInteractionListener, and that listener is
 * handed to every section the fragment builds. The data lists and the adapter are fragment fields,
 * so they outlive a destroyed view and can be redrawn when a new view is created.
 */
class FertilisersFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws if it is read
     * outside that window, for instance from a Firebase callback after the view has gone.
     */
    private var _binding: FragmentFertilisersListBinding? = null
    private val binding get() = _binding!!

    /**
     * Passed into every new section so item taps reach the host; null after onDetach.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * True from opening the search box until closing it. While true, createSections reads
     * filteredItems instead of the full lists, and the tabs and fab stay hidden.
     */
    private var searching = false
    /**
     * Root database reference; every path used here is built under subscribers/<subscription id>.
     */
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Created once per fragment and reattached to each new RecyclerView, so its sectionsMap must
     * be cleared before every rebuild or old sections would remain.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()

    /**
     * Cleared on each rebuild; the sections actually shown are the ones held in
     * adapter.sectionsMap.
     */
    private val fertiliserSections = ArrayList<FertiliserInventorySection>()
    /**
     * Holds fertilisers in arrival order, leaving out archived ones unless the general setting
     * shows them. It is also used to resolve ticket fertiliser names and is handed to ticket
     * sections.
     */
    private val fertilisers = ArrayList<Fertiliser>()

    private val ticketSections = ArrayList<FertiliserTicketSection>()
    /**
     * Tickets are split by type as they arrive, and each list holds at most one entry per ticket
     * id.
     */
    private val ingoingTickets = ArrayList<FertiliserTicket>()
    private val outgoingTickets = ArrayList<FertiliserTicket>()
    private val stocktakeTickets = ArrayList<FertiliserTicket>()

    /**
     * Keys of the charged-out records from all four activity queries; an outgoing ticket counts as
     * charged out when its jobId is in here.
     */
    private val chargedOutIds = ArrayList<String>()
    /**
     * Each flag turns true on the first value callback of its charged-out query.
     */
    private var sprayLogsLoaded = false
    private var plantingsLoaded = false
    private var spreadingLoaded = false
    private var irrigationLoaded = false

    /**
     * The tab listener compares tab positions with this enum's ordinals, so the tab order in the
     * layout must match the enum order.
     */
    private var selectedInventoryTab: FertilisersInventorySortType = FertilisersInventorySortType.Fertilisers

    /**
     * The two per-source flags stay true until their first value callback. initialLoad stays true
     * until all six sources have reported, and while it is true, reloadTable and sortRecords do
     * nothing and outgoing tickets cannot be deleted.
     */
    private var fertilisersInitialLoad = true
    private var ticketsInitialLoad = true
    private var initialLoad = true

    /**
     * Holds Fertiliser or FertiliserTicket objects depending on the tab at filter time. searchText
     * is kept so that data updates during a search can rerun the same filter.
     */
    private val filteredItems = ArrayList<Any>()
    private var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which is where the search box is set up.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // After onDestroyView the binding is null, so a fresh one is inflated for each new view.
        if (_binding == null) _binding = FragmentFertilisersListBinding.inflate(inflater, container, false)

        // Every tab choice stores the new tab and rebuilds the sections from its list. If this
        // happens during the initial load, the sections are built but sortRecords skips sorting.
        binding.fertilisersTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == FertilisersInventorySortType.Fertilisers.ordinal) {
                    selectedInventoryTab = FertilisersInventorySortType.Fertilisers
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == FertilisersInventorySortType.Ingoing.ordinal) {
                    selectedInventoryTab = FertilisersInventorySortType.Ingoing
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == FertilisersInventorySortType.Outgoing.ordinal) {
                    selectedInventoryTab = FertilisersInventorySortType.Outgoing
                    createSections()
                    adapter.notifyDataSetChanged()
                }
                else if (tab.position == FertilisersInventorySortType.Stocktake.ordinal) {
                    selectedInventoryTab = FertilisersInventorySortType.Stocktake
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Restores the tab that was active before the view was recreated.
        val tab: TabLayout.Tab? = binding.fertilisersTabLayout.getTabAt(selectedInventoryTab.ordinal)
        if (tab != null) tab.select()

        // The layout manager and adapter are set on each new view, and initSwipe attaches a new
        // ItemTouchHelper to it.
        recyclerView = binding.fertilisersItemList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.fertiliser_colour)

        // On a fresh load the list is emptied and the spinner is shown until the observers started
        // in onStart report. Otherwise the data already held is drawn at once. onStart runs after
        // this, and setupActivityObservers sets initialLoad back to true.
        if (initialLoad) {
            fertilisers.clear()
            fertiliserSections.clear()

            ticketSections.clear()

            // Removes sections left over from an earlier load so they do not show under the
            // spinner.
            adapter.sectionsMap.clear()

            filteredItems.clear()

            fertilisersInitialLoad = true
            ticketsInitialLoad = true
            initialLoad = true

            // The spinner and list swap back in reloadTable once loading completes.
            binding.fertilisersProgress.visibility = View.VISIBLE
            binding.fertilisersListView.visibility = View.GONE
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        else reloadTable()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast if the host cannot receive list interactions, because every section needs
        // mListener.
        if (context is OnListFragmentInteractionListener) mListener = context
        else throw RuntimeException("$context must implement OnListFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()
        // Listeners are registered on every start. Ticket lists are never cleared here, so the add
        // callbacks skip ids they already hold.
        setupFertiliserObservers()
        setupTicketObservers()
        setupActivityObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The feature_search item's action view is used as the SearchView.
        inflater.inflate(R.menu.main_jobs, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Opening the search hides the tabs so the tab cannot change while filteredItems holds one
        // tab's type. It also hides the fab.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true means submit does nothing further; filtering already happens on every
            // text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })
        // Closing the search shows the tabs again and redraws the full list. The fab comes back
        // only on ticket tabs with fertiliser inventory enabled. Returning false keeps the
        // SearchView's default close behaviour.
        searchView.setOnCloseListener {
            stopSearch()
            if (GeneralHelper.user.fertiliserInventoryEnabled()) {
                if (selectedInventoryTab == FertilisersInventorySortType.Ingoing ||
                    selectedInventoryTab == FertilisersInventorySortType.Outgoing ||
                    selectedInventoryTab == FertilisersInventorySortType.Stocktake) (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            }
            false
        }
    }

    /**
     * True only while the Ingoing tab is selected.
     */
    fun showingIngoingTickets(): Boolean
    {
        return selectedInventoryTab == FertilisersInventorySortType.Ingoing
    }

    /**
     * True only while the Outgoing tab is selected.
     */
    fun showingOutgoingTickets(): Boolean
    {
        return selectedInventoryTab == FertilisersInventorySortType.Outgoing
    }

    /**
     * True only while the Stocktake tab is selected.
     */
    fun showingStocktakeTickets(): Boolean
    {
        return selectedInventoryTab == FertilisersInventorySortType.Stocktake
    }

    private fun startSearch() {
        binding.fertilisersTabView.visibility = View.GONE
        this.searching = true
    }

    private fun stopSearch() {
        binding.fertilisersTabView.visibility = View.VISIBLE
        this.searching = false
        // Redraws the unfiltered list if all loads are done; otherwise the load that finishes last
        // will draw it.
        checkInitialLoadComplete()
    }

    /**
     * Public entry for a search query; it filters the active tab's list in the same way as typing
     * in the search box.
     */
    fun searchQuery(query: String) {
        filterFertilisers(query)
    }

    /**
     * Rebuilds filteredItems from the active tab's list using case-insensitive substring matches;
     * an empty query keeps every item. For example, the query "ur" matches an ingoing ticket with
     * docketNo "UR-104".
     */
    private fun filterFertilisers(query: String) {
        searchText = query
        filteredItems.clear()
        when (selectedInventoryTab) {
            FertilisersInventorySortType.Fertilisers -> {
                for (fertiliser in fertilisers) {
                    if (query.isEmpty() || fertiliser.name.contains(query, true)) filteredItems.add(fertiliser)
                }
            }
            FertilisersInventorySortType.Ingoing -> {
                for (ticket in ingoingTickets) {
                    // Starts true for an empty query so every ticket passes. Checks stop at the
                    // first hit, and fertiliser names are only looked up when supplier and docket
                    // number both miss.
                    var containsQuery = query.isEmpty()
                    if (query.isNotEmpty()) {
                        if (ticket.supplier.contains(query, true)) containsQuery = true
                        else if (ticket.docketNo.contains(query, true)) containsQuery = true
                        else {
                            // Names come from GeneralHelper.getTicketFertiliserNames for this
                            // ticket and the current fertilisers list.
                            for (fertiliserName in GeneralHelper.getTicketFertiliserNames(ticket, fertilisers)) {
                                if (fertiliserName.contains(query, true)) {
                                    containsQuery = true
                                    break
                                }
                            }
                        }
                    }
                    if (containsQuery) filteredItems.add(ticket)
                }
            }
            FertilisersInventorySortType.Outgoing -> {
                for (ticket in outgoingTickets) {
                    var containsQuery = query.isEmpty()
                    if (query.isNotEmpty()) {
                        // Outgoing tickets are also matched on their job description, which is
                        // checked first.
                        if (ticket.jobDescription.contains(query, true)) containsQuery = true
                        else if (ticket.supplier.contains(query, true)) containsQuery = true
                        else if (ticket.docketNo.contains(query, true)) containsQuery = true
                        else {
                            for (fertiliserName in GeneralHelper.getTicketFertiliserNames(ticket, fertilisers)) {
                                if (fertiliserName.contains(query, true)) {
                                    containsQuery = true
                                    break
                                }
                            }
                        }
                    }
                    if (containsQuery) filteredItems.add(ticket)
                }
            }
            FertilisersInventorySortType.Stocktake -> {
                // Stocktake tickets are matched on fertiliser names only.
                for (ticket in stocktakeTickets) {
                    var containsQuery = query.isEmpty()
                    if (query.isNotEmpty()) {
                        for (fertiliserName in GeneralHelper.getTicketFertiliserNames(ticket, fertilisers)) {
                            if (fertiliserName.contains(query, true)) {
                                containsQuery = true
                                break
                            }
                        }
                    }
                    if (containsQuery) filteredItems.add(ticket)
                }
            }
        }
        // The filtered list is drawn only if the initial load has finished; before that, the call
        // does nothing visible.
        checkInitialLoadComplete()
    }

    /**
     * Does nothing while the initial load is running. After it, this swaps the spinner for the
     * list, rebuilds and sorts the sections and refreshes the adapter. The fab is shown on ticket
     * tabs only when not searching and inventory is enabled.
     */
    fun reloadTable() {
        if (!initialLoad) {
            try {
                binding.fertilisersProgress.visibility = View.GONE
                binding.fertilisersListView.visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()
                if (!searching && GeneralHelper.user.fertiliserInventoryEnabled()) {
                    if (selectedInventoryTab == FertilisersInventorySortType.Ingoing ||
                        selectedInventoryTab == FertilisersInventorySortType.Outgoing ||
                        selectedInventoryTab == FertilisersInventorySortType.Stocktake) (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            }
            catch (exception: Throwable) { // Throwable is superclass of Exception
                System.out.print(exception.localizedMessage)
            }
        }
    }

    /**
     * Clears every section, regroups the active tab's items, or the search results while
     * searching, and then sorts the sections.
     */
    fun createSections() {
        fertiliserSections.clear()
        ticketSections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            when (selectedInventoryTab) {
                FertilisersInventorySortType.Fertilisers -> {
                    for (fertiliser in fertilisers) {
                        // Fertilisers are grouped by their first character, uppercased in the root
                        // locale, so "urea" and "Urea granular" share section "U".
                        val firstLetter = fertiliser.name[0]
                        addFertiliserToSection(firstLetter.toString().uppercase(java.util.Locale.ROOT), fertiliser)
                    }
                    (requireActivity() as MainActivity).setFabVisibility(View.GONE)
                }
                FertilisersInventorySortType.Ingoing -> {
                    for (ticket in ingoingTickets) addTicketToSection(ticket)
                    if (GeneralHelper.user.fertiliserInventoryEnabled()) (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
                FertilisersInventorySortType.Outgoing -> {
                    for (ticket in outgoingTickets) addTicketToSection(ticket)
                    if (GeneralHelper.user.fertiliserInventoryEnabled()) (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
                FertilisersInventorySortType.Stocktake -> {
                    for (ticket in stocktakeTickets) addTicketToSection(ticket)
                    if (GeneralHelper.user.fertiliserInventoryEnabled()) (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            }

        }
        else {
            when (selectedInventoryTab) {
                FertilisersInventorySortType.Fertilisers -> {
                    // These unchecked casts rely on filteredItems having been built for this same
                    // tab, which holds because the tabs are hidden during a search.
                    for (fertiliser in filteredItems as ArrayList<Fertiliser>) {
                        val firstLetter = fertiliser.name[0]
                        addFertiliserToSection(firstLetter.toString().uppercase(java.util.Locale.ROOT), fertiliser)
                    }
                }
                FertilisersInventorySortType.Ingoing -> {
                    for (ticket in filteredItems as ArrayList<FertiliserTicket>) addTicketToSection(ticket)
                }
                FertilisersInventorySortType.Outgoing -> {
                    for (ticket in filteredItems as ArrayList<FertiliserTicket>) addTicketToSection(ticket)
                }
                FertilisersInventorySortType.Stocktake -> {
                    for (ticket in filteredItems as ArrayList<FertiliserTicket>) addTicketToSection(ticket)
                }
            }
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        // Orders the sections themselves; the items inside each section are already sorted as they
        // are added.
        sortRecords()
    }

    /**
     * Scans the existing sections for one whose title equals the letter and adds the fertiliser
     * there. If none matches, a new section is created, and it holds this fertiliser as its only
     * item.
     */
    private fun addFertiliserToSection(alpha: String, fertiliser: Fertiliser) {
        for (fertiliserSection in adapter.sectionsMap) {
            if (alpha == (fertiliserSection.value as FertiliserInventorySection).title) {
                addRecordToSection((fertiliserSection.value as FertiliserInventorySection).itemList, fertiliser)
                return
            }
        }
        // The new section gets the host listener so taps on its rows reach the activity.
        val section = FertiliserInventorySection(mListener)
        section.setSection(alpha)
        section.itemList.add(fertiliser)
        adapter.addSection(section)
    }

    /**
     * Adds the record, then re-sorts the whole list by lowercased name, so the list is in order
     * after every insert; for example, "apple" comes before "Avocado".
     */
    private fun addRecordToSection(itemList: ArrayList<Fertiliser>, record: Fertiliser) {
        itemList.add(record)
        itemList.sortWith { f1: Fertiliser, f2: Fertiliser ->
            when {
                // Sort in ascending alpha order
                f1.name.lowercase(java.util.Locale.ROOT) > f2.name.lowercase(java.util.Locale.ROOT) -> {
                    1
                }
                f1.name.lowercase(java.util.Locale.ROOT) < f2.name.lowercase(java.util.Locale.ROOT) -> {
                    -1
                }
                else -> {
                    0
                }
            }
        }
    }

    private fun addTicketToSection(ticket: FertiliserTicket) {
        // The ticket date is converted from seconds to milliseconds.
        val ticketDate = Date((ticket.date * 1000).toLong())
        val ticketCal = Calendar.getInstance()
        ticketCal.time = ticketDate

        // Tickets share a section when their year and day of year match in the device's default
        // calendar and time zone. So tickets at 23:00 and at 01:00 the next day go to different
        // sections.
        for (fertiliserTicketSection in adapter.sectionsMap) {
            val sectionCal = Calendar.getInstance()
            sectionCal.time = (fertiliserTicketSection.value as FertiliserTicketSection).date
            if (ticketCal[Calendar.YEAR] == sectionCal[Calendar.YEAR] &&
                ticketCal[Calendar.DAY_OF_YEAR] == sectionCal[Calendar.DAY_OF_YEAR]) {
                addRecordToSection((fertiliserTicketSection.value as FertiliserTicketSection).itemList, ticket)
                return
            }
        }

        val newSection = FertiliserTicketSection(mListener)
        // A ticket whose date is zero or earlier gets the title "NONE" instead of a formatted
        // date.
        val title = if (ticketDate.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(ticketDate) else "NONE"
        // The section keeps ticketDate, and later tickets are matched against it in the loop
        // above.
        newSection.setSection(ticketDate, title, fertilisers)
        newSection.itemList.add(ticket)
        adapter.addSection(newSection)
    }

    /**
     * Adds the ticket, then re-sorts the whole list newest first. sortWith is stable, so tickets
     * with equal dates keep their insertion order.
     */
    private fun addRecordToSection(ticketList: ArrayList<FertiliserTicket>, ticket: FertiliserTicket) {
        ticketList.add(ticket)
        ticketList.sortWith { t1: FertiliserTicket, t2: FertiliserTicket ->
            when {
                // Sort in descending date order
                t1.date < t2.date -> {
                    1
                }
                t1.date > t2.date -> {
                    -1
                }
                else -> {
                    0
                }
            }
        }
    }

    /**
     * Skipped during the initial load. After that, the fertiliser tab orders sections by name and
     * every ticket tab orders them by date, newest first.
     */
    private fun sortRecords() {
        if (!initialLoad) {
            when (selectedInventoryTab) {
                FertilisersInventorySortType.Fertilisers -> adapter.sortByName()
                else -> adapter.sortByDateDescending()
            }
        }
    }

    private fun setupFertiliserObservers() {
        // Every fertiliser under the subscriber's node is observed.
        val fertilisersReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilisers")
        val dbFertiliserListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A new Fertiliser has been created, add it to the displayed list
                val id = dataSnapshot.key
                // The id scan skips fertilisers already held, for example when the listeners are
                // registered again on a later start.
                var existingIndex = -1
                for (i in fertilisers.indices) {
                    if (fertilisers[i].id == dataSnapshot.key) {
                        existingIndex = i
                        break
                    }
                }
                if (existingIndex == -1) {
                    val fertiliser = Fertiliser(id!!, dataSnapshot)
                    // Archived fertilisers are kept out unless the general setting shows archived
                    // ones.
                    if (!fertiliser.archived || GeneralHelper.general.showArchivedFertilisers) fertilisers.add(fertiliser)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A Fertiliser has changed, use the key to determine if we are displaying this
                // Fertiliser and if so displayed the changed Fertiliser.
                var existingIndex = -1
                for (i in fertilisers.indices) {
                    if (fertilisers[i].id == dataSnapshot.key) {
                        existingIndex = i
                        break
                    }
                }
                // Only fertilisers already in the list are replaced; a record that was never
                // added, such as one skipped as archived, is not added here.
                if (existingIndex > -1) {
                    fertilisers[existingIndex] = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // A Fertiliser has been removed, use the key to determine if we are displaying this
                // Fertiliser and if so remove it.
                var itemIndex = -1
                for (i in fertilisers.indices) {
                    if (fertilisers[i].id == dataSnapshot.key) {
                        itemIndex = i
                        break
                    }
                }
                // A key that is not in the list is ignored.
                if (itemIndex > -1) {
                    fertilisers.removeAt(itemIndex)
                }
            }

            // Moves are ignored because the sections are re-sorted on every redraw.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Child events come from a name-ordered query, while the value listener below sits on the
        // plain reference.
        val query = fertilisersReference.orderByChild("name")
        query.addChildEventListener(dbFertiliserListener)
        appendChildFirebaseObserver(fertilisersReference, dbFertiliserListener)

        val dbFertiliserValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each value callback, on the first load and on every later change, clears the
                // flag and redraws. During a search the redraw reruns the current filter; the
                // child callbacks never redraw on their own.
                fertilisersInitialLoad = false
                if (searching) filterFertilisers(searchText) else checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        fertilisersReference.addValueEventListener(dbFertiliserValueListener)
        appendValueFirebaseObserver(fertilisersReference, dbFertiliserValueListener)
    }

    private fun setupTicketObservers() {
        // Every fertiliser ticket under the subscriber's node is observed.
        val fertiliserTicketsRef =
            db.child("subscribers/" + GeneralHelper.subscription.id + "/fertiliserTickets")
        val dbTicketListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A new FertiliserTicket has been created, add it to the displayed list
                val ticket = FertiliserTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    var existingIndex = -1
                    for (i in ingoingTickets.indices) {
                        if (ingoingTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex == -1) ingoingTickets.add(ticket)
                }
                else if (ticket.type == TicketType.Outgoing) {
                    var existingIndex = -1
                    for (i in outgoingTickets.indices) {
                        if (outgoingTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex == -1) outgoingTickets.add(ticket)
                }
                else if (ticket.type == TicketType.Stocktake) {
                    var existingIndex = -1
                    for (i in stocktakeTickets.indices) {
                        if (stocktakeTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex == -1) stocktakeTickets.add(ticket)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A FertiliserTicket has changed, use the key to determine if we are displaying this
                // FertiliserTicket and if so displayed the changed FertiliserTicket.
                val ticket = FertiliserTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    var existingIndex = -1
                    for (i in ingoingTickets.indices) {
                        if (ingoingTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex > -1) ingoingTickets[existingIndex] = ticket
                }
                else if (ticket.type == TicketType.Outgoing) {
                    var existingIndex = -1
                    for (i in outgoingTickets.indices) {
                        if (outgoingTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex > -1) outgoingTickets[existingIndex] = ticket
                }
                else if (ticket.type == TicketType.Stocktake) {
                    var existingIndex = -1
                    for (i in stocktakeTickets.indices) {
                        if (stocktakeTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex > -1) stocktakeTickets[existingIndex] = ticket
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // A FertiliserTicket has been removed, use the key to determine if we are displaying
                // this FertiliserTicket and if so remove it.
                val ticket = FertiliserTicket(dataSnapshot.key!!, dataSnapshot)
                if (ticket.type == TicketType.Ingoing) {
                    var existingIndex = -1
                    for (i in ingoingTickets.indices) {
                        if (ingoingTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex > -1) ingoingTickets.removeAt(existingIndex)
                }
                else if (ticket.type == TicketType.Outgoing) {
                    var existingIndex = -1
                    for (i in outgoingTickets.indices) {
                        if (outgoingTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex > -1) outgoingTickets.removeAt(existingIndex)
                }
                else if (ticket.type == TicketType.Stocktake) {
                    var existingIndex = -1
                    for (i in stocktakeTickets.indices) {
                        if (stocktakeTickets[i].id == ticket.id) {
                            existingIndex = i
                            break
                        }
                    }
                    if (existingIndex > -1) stocktakeTickets.removeAt(existingIndex)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Child events come from a date-ordered query, and redraws happen in the value listener
        // below.
        val query = fertiliserTicketsRef.orderByChild("date")
        query.addChildEventListener(dbTicketListener)
        appendChildFirebaseObserver(fertiliserTicketsRef, dbTicketListener)

        val dbTicketValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Same redraw path as the fertiliser value listener, so a removed or changed
                // ticket shows once this callback fires.
                ticketsInitialLoad = false
                if (searching) filterFertilisers(searchText) else checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        fertiliserTicketsRef.addValueEventListener(dbTicketValueListener)
        appendValueFirebaseObserver(fertiliserTicketsRef, dbTicketValueListener)
    }

    private fun setupActivityObservers() {
        // Clearing the ids and flags makes each onStart wait again for all four charged-out
        // queries before the table is drawn and before outgoing tickets can be deleted.
        initialLoad = true
        chargedOutIds.clear()

        sprayLogsLoaded = false
        // Each activity query keeps only the records whose chargedOut field is true.
        val sprayLogsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs")
        val dbSprayLogListener = object : ValueEventListener {
            // Each listener keeps its own loadedIds, so replaceChargedOutIds can tell which ids in
            // the shared list came from this query.
            private val loadedIds = ArrayList<String>()
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogsLoaded = true
                // The keys from this query's previous update are replaced by the current ones, so
                // an activity no longer charged out stops counting.
                replaceChargedOutIds(chargedOutIds, loadedIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val sprayLogChargedOutQuery = sprayLogsRef.orderByChild("chargedOut").equalTo(true)
        sprayLogChargedOutQuery.addValueEventListener(dbSprayLogListener)
        appendValueFirebaseObserver(sprayLogsRef, dbSprayLogListener)

        plantingsLoaded = false
        val plantingRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/planting")
        val dbPlantingListener = object : ValueEventListener {
            private val loadedIds = ArrayList<String>()
            // Same pattern as the spray log listener, for planting records.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                plantingsLoaded = true
                replaceChargedOutIds(chargedOutIds, loadedIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val plantingChargedOutQuery = plantingRef.orderByChild("chargedOut").equalTo(true)
        plantingChargedOutQuery.addValueEventListener(dbPlantingListener)
        appendValueFirebaseObserver(plantingRef, dbPlantingListener)

        spreadingLoaded = false
        val fertilisingRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertilising")
        val dbFertilisingListener = object : ValueEventListener {
            private val loadedIds = ArrayList<String>()
            // Same pattern as the spray log listener, for fertilising records.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                spreadingLoaded = true
                replaceChargedOutIds(chargedOutIds, loadedIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val fertilisingChargedOutQuery = fertilisingRef.orderByChild("chargedOut").equalTo(true)
        fertilisingChargedOutQuery.addValueEventListener(dbFertilisingListener)
        appendValueFirebaseObserver(fertilisingRef, dbFertilisingListener)

        irrigationLoaded = false
        val irrigationRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/irrigation")
        val dbIrrigationListener = object : ValueEventListener {
            private val loadedIds = ArrayList<String>()
            // Same pattern as the spray log listener, for irrigation records.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                irrigationLoaded = true
                replaceChargedOutIds(chargedOutIds, loadedIds, dataSnapshot)
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        val irrigationChargedOutQuery = irrigationRef.orderByChild("chargedOut").equalTo(true)
        irrigationChargedOutQuery.addValueEventListener(dbIrrigationListener)
        appendValueFirebaseObserver(irrigationRef, dbIrrigationListener)
    }

    /**
     * The table is drawn only once all six loads have reported: fertilisers, tickets and the four
     * charged-out activity queries. After that, initialLoad stays false until the next start, so
     * every later call redraws straight away.
     */
    fun checkInitialLoadComplete() {
        // For example, if fertilisers and tickets have reported but irrigation has not, nothing is
        // drawn and the spinner stays.
        if (!fertilisersInitialLoad && !ticketsInitialLoad &&
            sprayLogsLoaded && plantingsLoaded && spreadingLoaded && irrigationLoaded)
        {
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Rows can be swiped left or right but not dragged. Only ticket rows can be deleted, and only
     * when fertiliser inventory is enabled.
     */
    private fun initSwipe() {
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
                // Returning false means rows are never reordered by dragging.
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // View type 0 is a section header, which is not swipeable
                    if (adapter.getSectionItemViewType(viewHolder.adapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        // The swiped row is not removed locally, so redrawing puts it back. If the
                        // ticket is deleted, the removal arrives through the Firebase listeners.
                        adapter.notifyDataSetChanged()
                        if (selectedInventoryTab != FertilisersInventorySortType.Fertilisers &&
                            GeneralHelper.user.fertiliserInventoryEnabled()) {
                            // The cast holds only on ticket tabs, which the check above ensures.
                            val item = (viewHolder as FertiliserTicketHolder).mItem
                            adapter.notifyDataSetChanged()
                            // A right swipe only restores the row.
                            if (item != null && direction == ItemTouchHelper.LEFT) {
                                // LEFT is for delete
                                val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                                var canDelete = true
                                if (item.type == TicketType.Ingoing) {
                                    dialogBuilder.setTitle("Delete Ingoing Ticket")
                                    dialogBuilder.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                                }
                                else if (item.type == TicketType.Outgoing) {
                                    dialogBuilder.setTitle("Delete Outgoing Ticket")
                                    // While the charged-out ids are still loading, this also
                                    // returns true, so the delete is refused.
                                    if (linkedTicketActivityChargedOut(item)) {
                                        dialogBuilder.setMessage("Cannot delete a ticket linked to a ${item.linkType.string()} which has been charged out\n\nPlease contact AcreLedger if you think this is an error")
                                        canDelete = false
                                    }
                                    else dialogBuilder.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                                }
                                else {
                                    dialogBuilder.setTitle("Delete Stocktake Ticket")
                                    dialogBuilder.setMessage("Are you sure you wish to delete this stocktake ticket?\n\nThis action cannot be undone")
                                }
                                // Without a positive button, the dialog offers only Cancel.
                                if (canDelete) {
                                    dialogBuilder.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                                        val fertiliserTicketRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertiliserTickets/" + item.id)
                                        // Removing the node fires onChildRemoved, which drops the
                                        // ticket from its list, and the ticket value listener then
                                        // redraws the table.
                                        fertiliserTicketRef.removeValue()
                                        dialog.dismiss()
                                    }
                                }
                                dialogBuilder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                                    dialog.dismiss()
                                }
                                val deleteDialog = dialogBuilder.create()
                                deleteDialog.show()
                            }
                        }
                    }
                }

                override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                    // The red background is drawn only on ticket tabs, during a swipe, with
                    // inventory enabled.
                    if (selectedInventoryTab != FertilisersInventorySortType.Fertilisers &&
                        actionState == ItemTouchHelper.ACTION_STATE_SWIPE && GeneralHelper.user.fertiliserInventoryEnabled()) {
                        val itemView = viewHolder.itemView
                        // The icon is one third of the row height and sits one third in from the
                        // right edge. For example, in a 90 px row it spans right-60 to right-30
                        // across, and top+30 to bottom-30 down.
                        val height = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()
                        // Only drawing for swipes to the left, which are DELETE swipes
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right - 2 * height, itemView.top + height, itemView.right - height, itemView.bottom - height)
                            c.drawBitmap(icon, null, iconDest, p)
                            // The default drawing, which moves the row with the finger, is reached
                            // only from this left-swipe branch.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun linkedTicketActivityChargedOut(ticket: FertiliserTicket): Boolean {
        // Only outgoing tickets can be charged out. During the initial load every outgoing ticket
        // counts as charged out; afterwards the result is whether its jobId is in chargedOutIds.
        // Ingoing and stocktake tickets always give false.
        return if (ticket.type == TicketType.Outgoing) if (!initialLoad) chargedOutIds.contains(ticket.jobId) else true else false
    }

    /**
     * Implemented by the hosting activity. One method receives fertiliser taps, the other ticket
     * taps along with a read-only flag.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(fertiliser: Fertiliser)

        fun onListFragmentInteraction(ticket: FertiliserTicket, readOnly: Boolean)
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all its data comes from the Firebase listeners
         * started in onStart.
         */
        fun newInstance(): FertilisersFragment {
            return FertilisersFragment()
        }
    }
}
