/*
 * Shows a subscriber's water inventory from Firebase Realtime Database in a tabbed, sectioned
 * list: storage sites grouped by farm, and ingoing, outgoing or transfer tickets grouped by day.
 * onStart attaches listeners on the farms, waterStorage and waterTickets paths. Child listeners
 * fill the in-memory lists, and each path's value listener clears its own initial-load flag, so
 * checkInitialLoadComplete does the first build only after all three paths have reported.
 * reloadTable then calls createSections, which empties the adapter and refills it from the full
 * lists, or from filteredItems while a search is open, before sorting the sections. Later changes
 * to storages or tickets call reloadTable again, and swipes on ingoing or outgoing ticket rows
 * open confirmation dialogs to copy or delete a ticket.
 */
package com.milenia.farmsimple.inventory.water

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
import com.milenia.farmsimple.databinding.FragmentWaterListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket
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

class WaterFragment : BaseFragment() {
    
    /**
     * Host that opens tickets and storage sites. It is set in onAttach, which throws if the host
     * does not implement the interface, and cleared in onDetach. Sections receive it when they are
     * created, so a section built while it is null holds null.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    
    private var _binding: FragmentWaterListBinding? = null
    /**
     * Non-null view of _binding. It is valid only between onCreateView and onDestroyView and
     * throws outside that window.
     */
    private val binding get() = _binding!!
    private var recyclerView: RecyclerView? = null
    /**
     * True while the SearchView is open. createSections then reads filteredItems instead of the
     * full lists, and the FAB stays hidden.
     */
    private var searching = false
    
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * A single adapter is kept for the fragment's lifetime, so its sections outlive view
     * recreation until createSections clears sectionsMap.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()
    private val waterStorageSections = java.util.ArrayList<WaterStorageSection>()
    private val ticketSections = java.util.ArrayList<WaterTicketSection>()
    /**
     * Holds every storage record from the waterStorage path in arrival order.
     * checkInitialLoadComplete adds each one to the farm whose id matches its farmId, and change
     * or removal events update both places.
     */
    private val waterStorage = java.util.ArrayList<WaterStorage>()
    /**
     * Tickets are split by TicketType as they arrive. A ticket whose type matches none of the
     * three branches in onChildAdded is not stored.
     */
    private val ingoingTickets = java.util.ArrayList<WaterTicket>()
    private val outgoingTickets = java.util.ArrayList<WaterTicket>()
    private val transferTickets = java.util.ArrayList<WaterTicket>()
    private val farms = java.util.ArrayList<Farm>()
    /**
     * The tab being shown. Its ordinal equals the tab's position in waterTabLayout; both the tab
     * listener and the restore in onCreateView rely on that.
     */
    private var selectedTab = WaterInventorySortType.WaterStorages
    /**
     * Per-path flags. Each stays true until that path's value listener fires, and
     * checkInitialLoadComplete waits until all three are false.
     */
    private var farmsInitialLoad = true
    private var waterStorageInitialLoad = true
    private var ticketsInitialLoad = true
    /**
     * True until checkInitialLoadComplete gets past its guard. reloadTable and sortRecords do
     * nothing while it is set.
     */
    private var initialLoad = true
    /**
     * Search results for the current tab: Farm copies on the storage tab and WaterTicket objects
     * on the ticket tabs. createSections casts the list by tab, which matches because the tabs are
     * hidden while searching.
     */
    private val filteredItems = ArrayList<Any>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required so that onCreateOptionsMenu is called to add the search item.
        setHasOptionsMenu(true)
    }
    
    /**
     * Reuses the binding if one exists, wires tab changes to rebuild the sections and restores the
     * previous tab. It then shows either a loading state, before the first complete load, or a
     * list redrawn from the data already in memory.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (_binding == null) {
            _binding = FragmentWaterListBinding.inflate(inflater, container, false)
        }
        
        val tabLayout = binding.waterTabLayout
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Positions map to types through the enum ordinals, so reordering either the tabs
                // or WaterInventorySortType changes which list a tab shows. Each branch rebuilds
                // the adapter from scratch.
                if (tab.position == WaterInventorySortType.WaterStorages.ordinal) {
                    selectedTab = WaterInventorySortType.WaterStorages
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == WaterInventorySortType.Ingoing.ordinal) {
                    selectedTab = WaterInventorySortType.Ingoing
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == WaterInventorySortType.Outgoing.ordinal) {
                    selectedTab = WaterInventorySortType.Outgoing
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == WaterInventorySortType.Transfer.ordinal) {
                    selectedTab = WaterInventorySortType.Transfer
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        
        // Selects the tab stored in selectedTab, so a recreated view opens on the same tab as
        // before.
        tabLayout.getTabAt(selectedTab.ordinal)?.select()
        
        recyclerView = binding.waterItemList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter
        
        // initSwipe attaches to the recyclerView field, so it has to run after recyclerView is
        // assigned above.
        initSwipe()
        
        // Set the fab color
        val main = requireActivity() as MainActivity
        main.setFabColour(R.color.water_colour)
        
        // Before the first complete load, the list is replaced by a progress indicator and the FAB
        // is hidden. reloadTable swaps the list back in once checkInitialLoadComplete succeeds.
        if (initialLoad) {
            farms.clear()
            waterStorageSections.clear()
            ticketSections.clear()
            adapter.sectionsMap.clear()
            filteredItems.clear()
            farmsInitialLoad = true
            ticketsInitialLoad = true
            initialLoad = true
            binding.waterProgress.visibility = View.VISIBLE
            binding.waterListView.visibility = View.GONE
            
            // Hide the FAB while loading
            val main = requireActivity() as MainActivity
            main.setFabVisibility(View.GONE)
        } else {
            // The data is already loaded, so the new view is filled right away from the in-memory
            // lists.
            reloadTable()
        }
        
        return binding.root
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Releases only the view binding. The adapter and the data lists stay with the fragment
        // instance.
        _binding = null
    }
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the interface. Any other context fails at attach time with a
        // RuntimeException.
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
    
   
    /**
     * Observers are attached on every start. The id checks in each onChildAdded stop records
     * already in memory from being added again when existing children are delivered once more.
     */
    override fun onStart() {
        super.onStart()
        setupFarmObservers()
        setupWaterStorageObservers()
        setupTicketObservers()
    }
    
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)
        // Ties the SearchView in the menu to the activity's searchable configuration.
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem = menu.findItem(R.id.feature_search)
        val searchView = menuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        
        // Opening the search hides the tab bar through startSearch, and hides the FAB as well.
        searchView.setOnSearchClickListener {
            startSearch()
            
            val main = requireActivity() as MainActivity
            main.setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
            
            // Every keystroke refilters and redraws. Submit does nothing more, because the results
            // are already up to date.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })
        
        // On close listener
        searchView.setOnCloseListener {
            // Closing restores the tabs and the full list. The FAB comes back only on the Transfer
            // tab, and only for users with water inventory enabled. Returning false keeps
            // SearchView's default close behaviour of clearing and dismissing the field.
            stopSearch()
            
            if (GeneralHelper.user.waterInventoryEnabled()) {
                if (selectedTab == WaterInventorySortType.Transfer) {
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.VISIBLE)
                }
            }
            
            return@setOnCloseListener false
        }
    }
    
    /**
     * Lets the host check whether the Transfer tab is showing.
     */
    fun showingTransferTickets(): Boolean {
        return selectedTab == WaterInventorySortType.Transfer
    }
    
    private fun startSearch() {
        // Hiding the tab bar keeps the tab fixed during a search, so filteredItems always matches
        // selectedTab.
        requireView().findViewById<View>(R.id.water_tab_view).visibility = View.GONE
        searching = true
    }
    
    private fun stopSearch() {
        requireView().findViewById<View>(R.id.water_tab_view).visibility = View.VISIBLE
        searching = false
        // Redraws from the full lists, since searching is now false.
        reloadTable()
    }
    
    fun searchQuery(query: String) {
        filterWater(query)
    }
    
    /**
     * Rebuilds filteredItems for the current tab and redraws. An empty query matches everything,
     * because contains("") is true, so the storage tab then shows every farm that has at least one
     * site.
     */
    private fun filterWater(query: String) {
        // Cleared on every query, then refilled for the selected tab.
        filteredItems.clear()
        
        if (selectedTab == WaterInventorySortType.WaterStorages) {
            filterWaterStorages(query)
        } else if (selectedTab == WaterInventorySortType.Ingoing || selectedTab == WaterInventorySortType.Outgoing || selectedTab == WaterInventorySortType.Transfer) {
            filterTickets(query)
        }
        
        reloadTable()
    }
    
    /**
     * A farm whose name matches keeps all of its sites. Otherwise only the sites whose names match
     * are kept, and a farm left with none is dropped. For the query "north", farm "North Hill"
     * with sites Tank and Dam keeps both, while farm "Valley" with sites "North Tank" and "Pond"
     * keeps only "North Tank".
     */
    private fun filterWaterStorages(query: String) {
        for (farm in farms) {
            val filteredFarm = farm.copy()
            
            // Check the farm name
            if (farm.name.contains(query, ignoreCase = true)) {
                // Add all children
                for (waterStorageSite in farm.waterStorageSites) {
                    filteredFarm.waterStorageSites.add(waterStorageSite)
                }
                if (filteredFarm.waterStorageSites.size > 0) {
                    filteredItems.add(filteredFarm)
                }
            } else {
                // Check the children
                for (waterStorageSite in farm.waterStorageSites) {
                    if (waterStorageSite.name.contains(query, ignoreCase = true)) {
                        filteredFarm.waterStorageSites.add(waterStorageSite)
                    }
                }
                if (filteredFarm.waterStorageSites.size > 0) {
                    filteredItems.add(filteredFarm)
                }
            }
        }
    }
    
    private fun filterTickets(query: String) {
        // filterWater calls this only for the ticket tabs, so the else branch is not reached
        // from there.
        val ticketList = when (selectedTab) {
            WaterInventorySortType.Ingoing -> ingoingTickets
            WaterInventorySortType.Outgoing -> outgoingTickets
            WaterInventorySortType.Transfer -> transferTickets
            else -> ArrayList()
        }
        
        // A ticket matches when the query appears in the storage or operator name its row shows.
        for (ticket in ticketList) {
            if (ticket.storageName.contains(query, ignoreCase = true) || ticket.operatorName.contains(query, ignoreCase = true)) {
                filteredItems.add(ticket)
            }
        }
    }
    
    /**
     * Redraws the list and then opens the record whose id equals GeneralHelper.itemToOpenId, if
     * that record is in the current tab. It also sets the FAB for that tab. It does nothing before
     * the first complete load.
     */
    fun reloadTable() {
        if (!initialLoad) {
            // Failures while getting the view or rebuilding the sections are printed and skipped,
            // for example when a database event arrives with no view attached (requireView
            // throws). The auto-open and FAB steps still run afterwards.
            try {
                requireView().findViewById<View>(R.id.water_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.water_list_view).visibility = View.VISIBLE
                
                createSections()
                adapter.notifyDataSetChanged()
            } catch (t: Throwable) {
                print(t.localizedMessage)
            }
            
            // Only the selected tab's list is searched, so a matching id that belongs to another
            // tab is ignored.
            val itemToOpen = GeneralHelper.itemToOpenId
            when (selectedTab) {
                WaterInventorySortType.Ingoing -> {
                    // Find the corresponding ingoing record
                    val ticket = ingoingTickets.firstOrNull { ticket -> ticket.id == itemToOpen }
                    if (ticket != null) {
                        // The ticket is handed to the host with readOnly false.
                        mListener?.onListFragmentInteraction(ticket, false)
                    }
                    
                    // Ensure the FAB is hidden
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.GONE)
                }
                WaterInventorySortType.Outgoing -> {
                    // Find the corresponding outgoing record
                    val ticket = outgoingTickets.firstOrNull { ticket -> ticket.id == itemToOpen }
                    if (ticket != null) {
                        mListener?.onListFragmentInteraction(ticket, false)
                    }
                    
                    // Ensure the FAB is hidden
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.GONE)
                }
                WaterInventorySortType.WaterStorages -> {
                    // Find the corresponding storage record
                    var waterStorage: WaterStorage? = null
                    var farm: Farm? = null
                    
                    // After checkInitialLoadComplete, storage sites live inside farms. The loop
                    // therefore walks the farms and keeps the owning farm, whose id and name the
                    // listener needs.
                    for (possibleFarm in farms) {
                        val site = possibleFarm.waterStorageSites.firstOrNull { storage -> storage.id == itemToOpen }
                        if (site != null) {
                            waterStorage = site
                            farm = possibleFarm
                            break
                        }
                    }
                    
                    if (waterStorage != null) {
                        // farm is assigned in the same step as waterStorage, so it is non-null
                        // here.
                        mListener?.onListFragmentInteraction(waterStorage, farm!!.id, farm.name)
                    }
                    
                    // Ensure the FAB is hidden
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.GONE)
                }
                WaterInventorySortType.Transfer -> {
                    // Find the corresponding transfer record
                    val ticket = transferTickets.firstOrNull { ticket -> ticket.id == itemToOpen }
                    if (ticket != null) {
                        mListener?.onListFragmentInteraction(ticket, false)
                    }
                    
                    // On Transfer the FAB shows only when no search is open and water inventory is
                    // enabled. Otherwise it is hidden.
                    if (!searching) {
                        if (GeneralHelper.user.waterInventoryEnabled()) {
                            // Show the FAB
                            val main = requireActivity() as MainActivity
                            main.setFabVisibility(View.VISIBLE)
                        } else {
                            // Ensure the FAB is hidden
                            val main = requireActivity() as MainActivity
                            main.setFabVisibility(View.GONE)
                        }
                    } else {
                        // Ensure the FAB is hidden
                        val main = requireActivity() as MainActivity
                        main.setFabVisibility(View.GONE)
                    }
                }
            }
        }
    }
    
    /**
     * Empties the adapter and refills it for selectedTab, from the full lists or, during a search,
     * from filteredItems, then sorts the sections. It also hides the FAB on the other tabs and
     * during a search, and shows it on Transfer for enabled users.
     */
    fun createSections() {
        // Clear existing sections
        waterStorageSections.clear()
        ticketSections.clear()
        adapter.sectionsMap.clear()
        
        if (!searching) {
            when (selectedTab) {
                WaterInventorySortType.WaterStorages -> {
                    // For each farm add sections
                    for (farm in farms) {
                        for (waterStorage in farm.waterStorageSites) {
                            addWaterStorageToSection(farm.name, waterStorage)
                        }
                    }
                    
                    // Ensure the FAB is hidden
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.GONE)
                }
                WaterInventorySortType.Ingoing -> {
                    for (ticket in ingoingTickets) {
                        addTicketToSection(ticket)
                    }
                    
                    // Ensure the FAB is hidden
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.GONE)
                }
                WaterInventorySortType.Outgoing -> {
                    for (ticket in outgoingTickets) {
                        addTicketToSection(ticket)
                    }
                    
                    // Ensure the FAB is hidden
                    val main = requireActivity() as MainActivity
                    main.setFabVisibility(View.GONE)
                }
                // Transfer tickets are added from the FAB, for users with water inventory enabled
                WaterInventorySortType.Transfer -> {
                    for (ticket in transferTickets) {
                        addTicketToSection(ticket)
                    }
                    
                    if (GeneralHelper.user.waterInventoryEnabled()) {
                        val main = requireActivity() as MainActivity
                        main.setFabVisibility(View.VISIBLE)
                    }
                }
            }
        } else {
            when (selectedTab) {
                WaterInventorySortType.WaterStorages -> {
                    // These are unchecked casts. filterWater filled filteredItems for this same
                    // tab, because the tab cannot change while searching.
                    for (farm in filteredItems as ArrayList<Farm>) {
                        for (waterStorage in farm.waterStorageSites) {
                            addWaterStorageToSection(farm.name, waterStorage)
                        }
                    }
                }
                WaterInventorySortType.Ingoing -> {
                    for (ticket in filteredItems as ArrayList<WaterTicket>) {
                        addTicketToSection(ticket)
                    }
                }
                WaterInventorySortType.Outgoing -> {
                    for (ticket in filteredItems as ArrayList<WaterTicket>) {
                        addTicketToSection(ticket)
                    }
                }
                WaterInventorySortType.Transfer -> {
                    for (ticket in filteredItems as ArrayList<WaterTicket>) {
                        addTicketToSection(ticket)
                    }
                }
            }
            
            // Ensure the FAB is hidden
            val main = requireActivity() as MainActivity
            main.setFabVisibility(View.GONE)
        }
        
        sortRecords()
    }
    
    
    /**
     * Adds the storage to the section titled with the farm name, creating that section if none
     * exists. Farms that share a name therefore share one section. The new section also receives
     * the full farms list.
     */
    private fun addWaterStorageToSection(farmName: String, waterStorage: WaterStorage) {
        // Iterate section list and add if found
        var found = false
        for (item in adapter.sectionsMap) {
            if (farmName == (item.value as WaterStorageSection).title) {
                addRecordToSection((item.value as WaterStorageSection).itemList, waterStorage)
                found = true
            }
        }
        
        // If we didn't find the section, we'll need to create a new one
        if (!found) {
            val waterStorageSection = WaterStorageSection(mListener)
            waterStorageSection.setSection(farmName, farms)
            waterStorageSection.itemList.add(waterStorage)
            adapter.addSection(waterStorageSection)
        }
    }
    
    /**
     * Appends the storage, then re-sorts the whole list by lowercase name in ascending order. For
     * example, "apple", "Barn" and "cistern" keep that order whatever their case. Equal names
     * compare as 0 and keep their relative order, because sortWith is stable.
     */
    private fun addRecordToSection(arr: ArrayList<WaterStorage>, waterStorage: WaterStorage) {
        arr.add(waterStorage)
        arr.sortWith { waterStorage1, waterStorage2 ->
            if (waterStorage1!!.name.lowercase(Locale.ROOT) > waterStorage2!!.name.lowercase(Locale.ROOT)) {
                1
            } else if (waterStorage1.name.lowercase(Locale.ROOT) < waterStorage2.name.lowercase(Locale.ROOT)) {
                -1
            } else {
                0
            }
        }
    }
    
    /**
     * Puts the ticket in the section for its calendar day, creating that section if needed. Ticket
     * dates are seconds since the epoch, so they are multiplied by 1000 to give milliseconds for
     * Date.
     */
    private fun addTicketToSection(waterTicket: WaterTicket) {
        // Get milliseconds
        val date = Date((waterTicket.date * 1000).toLong())
        
        // Create a calendar pointing to that date
        val cal = Calendar.getInstance()
        cal.time = date
        
        // Iterate section list and add if found
        var found = false
        // Sections match on year plus day of year in the default time zone. Tickets at 08:00 and
        // 21:30 on the same day share a section, while a ticket at 00:05 the next day gets its
        // own.
        for (item in adapter.sectionsMap) {
            val otherCal = Calendar.getInstance()
            otherCal.time = (item.value as WaterTicketSection).date
            
            if (cal[Calendar.YEAR] == otherCal[Calendar.YEAR]
                && cal[Calendar.DAY_OF_YEAR] == otherCal[Calendar.DAY_OF_YEAR]
            ) {
                addRecordToSection((item.value as WaterTicketSection).itemList, waterTicket)
                found = true
            }
        }
        
        if (!found) {
            val waterTicketSection = WaterTicketSection(mListener)
            // A zero or negative timestamp is labelled "NONE" instead of a formatted date. The
            // section still keeps that Date, so other tickets on the same day join it.
            val description = if (date.time > 0) {
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
            } else {
                "NONE"
            }
            waterTicketSection.setSection(date, description, farms)
            waterTicketSection.itemList.add(waterTicket)
            adapter.addSection(waterTicketSection)
        }
    }
    
    /**
     * Orders tickets newest first: the comparator returns 1 when the first ticket is older.
     * Tickets dated 100 and 200 therefore end up as 200, then 100.
     */
    private fun addRecordToSection(arr: ArrayList<WaterTicket>, waterTicket: WaterTicket) {
        arr.add(waterTicket)
        arr.sortWith { waterTicket1, waterTicket2 ->
            if (waterTicket1!!.date < waterTicket2!!.date) {
                1
            } else if (waterTicket1.date > waterTicket2.date) {
                -1
            } else {
                0
            }
        }
    }
    
    /**
     * Calls the adapter's sortByName on the storage tab and sortByDateDescending on the ticket
     * tabs. It is skipped until the initial load is complete.
     */
    private fun sortRecords() {
        if (!initialLoad) {
            if (selectedTab == WaterInventorySortType.WaterStorages) {
                adapter.sortByName()
            } else {
                adapter.sortByDateDescending()
            }
        }
    }
    
    
    // Firebase Methods
    
    private fun setupFarmObservers() {
        // Get reference to the current subscriber farms
        val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")
        
        // Setup child listener
        val farmListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Check we don't already have this farm record
                var alreadyExists = -1
                for ((counter, item) in farms.withIndex()) {
                    if (item.id == dataSnapshot.key) {
                        alreadyExists = counter
                        break
                    }
                }
                if (alreadyExists != -1) {
                    return
                }
                // The snapshot key becomes the farm id that each storage's farmId is matched
                // against.
                farms.add(Farm(dataSnapshot.key!!, dataSnapshot))
            }
            
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
            
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }
            
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Child events arrive ordered by name, so on first load the farms are appended in name
        // order. The value listener below is attached to the same path without ordering.
        ref.orderByChild("name").addChildEventListener(farmListener)
        appendChildFirebaseObserver(ref, farmListener)
        
        // Setup value listener
        val farmsValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Fires for the first snapshot and again on each later change. It marks farms as
                // loaded, which may trigger a full rebuild.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(ref, farmsValueListener)
    }
    
    private fun setupWaterStorageObservers() {
        // Get reference to the current subscriber water storage
        val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/waterStorage")
        
        // Setup child listener
        val waterStorageListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val waterStorageRecord = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                
                // Check we don't already have this water storage record
                var alreadyExists = -1
                for ((counter, item) in waterStorage.withIndex()) {
                    if (item.id != waterStorageRecord.id) {
                        continue
                    }
                    alreadyExists = counter
                    break
                }
                if (alreadyExists != -1) {
                    return
                }
                waterStorage.add(waterStorageRecord)
            }
            
            // Updates both the flat list and the copy of the site held in its farm, so both
            // sources show the new values. A record not already in waterStorage is ignored, but
            // the list still redraws.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val waterStorageRecord = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                
                // Replace the water storage record with the updated
                var found = -1
                for ((counter, item) in waterStorage.withIndex()) {
                    if (item.id == waterStorageRecord.id) {
                        found = counter
                        break
                    }
                }
                if (found > -1) {
                    waterStorage[found] = waterStorageRecord
                    for (farm in farms) {
                        val siteIndex = farm.waterStorageSites.indexOfFirst { site -> site.id == waterStorageRecord.id }
                        if (siteIndex > -1) {
                            farm.waterStorageSites[siteIndex] = waterStorageRecord
                        }
                    }
                }
                
                reloadTable()
            }
            
            // Removes the site from waterStorage and from every farm's site list, then redraws.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val waterStorageRecord = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                
                // Remove the corresponding record
                var found = -1
                for ((counter, item) in waterStorage.withIndex()) {
                    if (item.id == waterStorageRecord.id) {
                        found = counter
                        break
                    }
                }
                if (found > -1) {
                    waterStorage.removeAt(found)
                }
                for (farm in farms) {
                    farm.waterStorageSites.removeAll { site -> site.id == waterStorageRecord.id }
                }
                
                reloadTable()
            }
            
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Storage child events arrive ordered by name. Sections re-sort their contents anyway.
        ref.orderByChild("name").addChildEventListener(waterStorageListener)
        appendChildFirebaseObserver(ref, waterStorageListener)
        
        // Setup value listener
        val waterStorageValueListener: ValueEventListener = object : ValueEventListener {
            // Marks storages as loaded and rechecks whether all three paths have reported.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                waterStorageInitialLoad = false
                checkInitialLoadComplete()
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addValueEventListener(waterStorageValueListener)
        appendValueFirebaseObserver(ref, waterStorageValueListener)
    }
    
    private fun setupTicketObservers() {
        // Get reference to the current subscriber tickets
        val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/waterTickets")
        
        // Setup child listener
        val ticketListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val waterTicket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                
                // Sends the ticket to the list for its type, and skips it if a ticket with the
                // same id is already in that list.
                if (waterTicket.type === TicketType.Ingoing) {
                    // Check we don't already have this ticket record
                    var alreadyExists = -1
                    for ((counter, item) in ingoingTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        alreadyExists = counter
                        break
                    }
                    if (alreadyExists != -1) {
                        return
                    }
                    ingoingTickets.add(waterTicket)
                } else if (waterTicket.type === TicketType.Outgoing) {
                    // Check we don't already have this ticket record
                    var alreadyExists = -1
                    for ((counter, item) in outgoingTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        alreadyExists = counter
                        break
                    }
                    if (alreadyExists != -1) {
                        return
                    }
                    outgoingTickets.add(waterTicket)
                } else if (waterTicket.type === TicketType.Transfer) {
                    // Check we don't already have this ticket record
                    var alreadyExists = -1
                    for ((counter, item) in transferTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        alreadyExists = counter
                        break
                    }
                    if (alreadyExists != -1) {
                        return
                    }
                    transferTickets.add(waterTicket)
                }
            }
            
            // The type in the new snapshot chooses which list is searched, and the matching entry
            // is replaced in place.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val waterTicket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                
                // Replace the ticket record with the updated
                if (waterTicket.type === TicketType.Ingoing) {
                    var found = -1
                    for ((counter, item) in ingoingTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        found = counter
                        break
                    }
                    if (found > -1) {
                        ingoingTickets[found] = waterTicket
                    }
                } else if (waterTicket.type === TicketType.Outgoing) {
                    var found = -1
                    for ((counter, item) in outgoingTickets.withIndex()) {
                        if (item.id == waterTicket.id) {
                            found = counter
                            break
                        }
                    }
                    if (found > -1) {
                        outgoingTickets[found] = waterTicket
                    }
                } else if (waterTicket.type === TicketType.Transfer) {
                    var found = -1
                    for ((counter, item) in transferTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        found = counter
                        break
                    }
                    if (found > -1) {
                        transferTickets[found] = waterTicket
                    }
                }
                
                reloadTable()
            }
            
            // The type in the removed snapshot chooses which list loses the matching entry.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val waterTicket = WaterTicket(dataSnapshot.key!!, dataSnapshot)
                
                if (waterTicket.type === TicketType.Ingoing) {
                    // Remove the corresponding record
                    var found = -1
                    for ((counter, item) in ingoingTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        found = counter
                        break
                    }
                    if (found > -1) {
                        ingoingTickets.removeAt(found)
                    }
                } else if (waterTicket.type === TicketType.Outgoing) {
                    // Remove the corresponding record
                    var found = -1
                    for ((counter, item) in outgoingTickets.withIndex()) {
                        if (item.id == waterTicket.id) {
                            found = counter
                            break
                        }
                    }
                    if (found > -1) {
                        outgoingTickets.removeAt(found)
                    }
                } else if (waterTicket.type === TicketType.Transfer) {
                    // Remove the corresponding record
                    var found = -1
                    for ((counter, item) in transferTickets.withIndex()) {
                        if (item.id != waterTicket.id) {
                            continue
                        }
                        found = counter
                        break
                    }
                    if (found > -1) {
                        transferTickets.removeAt(found)
                    }
                }
                
                reloadTable()
            }
            
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Tickets arrive ordered by date, although addRecordToSection and sortRecords order them
        // again on each build.
        ref.orderByChild("date").addChildEventListener(ticketListener)
        appendChildFirebaseObserver(ref, ticketListener)
        
        // Setup value listener
        val ticketsValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ref.addValueEventListener(ticketsValueListener)
        appendValueFirebaseObserver(ref, ticketsValueListener)
    }
    
    /**
     * Runs on every value event from the three paths and returns until each path has reported
     * once. It then adds each storage to the first farm with a matching id; a storage with no such
     * farm is not shown on any tab. Because later value events call it again, this loop repeats on
     * each change.
     */
    fun checkInitialLoadComplete() {
        if (farmsInitialLoad || waterStorageInitialLoad || ticketsInitialLoad) {
            return
        }
        
        // Add to farms
        for (storage in waterStorage) {
            for (farm in farms) {
                if (storage.farmId == farm.id) {
                    farm.addWaterStorageSite(storage)
                    break
                }
            }
        }
        
        // Clearing initialLoad before the call lets reloadTable and sortRecords run.
        initialLoad = false
        reloadTable()
    }
    
    // Method for swipe
    private fun initSwipe() {
        // Rows can be swiped left or right but cannot be dragged.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            
            // Acts only on ticket rows in the Ingoing and Outgoing tabs, and only for users with
            // water inventory enabled. A right swipe asks to copy the ticket, and a left swipe
            // asks to delete it.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Skip headers (view type 0) and anything other than ingoing or outgoing tickets
                if (adapter.getSectionItemViewType(viewHolder.adapterPosition) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER || selectedTab == WaterInventorySortType.WaterStorages || selectedTab == WaterInventorySortType.Transfer) {
                    return
                }
                
                // User cannot adjust if they don't have Water Inventory enabled
                if (!GeneralHelper.user.waterInventoryEnabled()) {
                    return
                }
                
                // Check and adjust ticket records
                val mTicket = (viewHolder as TicketWaterHolder).mItem
                // Rebinds all rows so the swiped row is drawn in place again instead of staying
                // swiped away while the dialog is open.
                adapter.notifyDataSetChanged()
                if (mTicket != null) {
                    if (direction == ItemTouchHelper.RIGHT) {
                        // Copy
                        val builder = AlertDialog.Builder(context, R.style.SwipeCopyDialogTheme)
                        builder.setTitle("Copy Ticket")
                        builder.setMessage("Are you sure you wish to copy this ticket?")
                        builder.setPositiveButton("Copy") { dialog, which ->
                            val newTicket = mTicket.copy()
                            // The copy keeps every field but takes the current time in seconds,
                            // the same scale addTicketToSection multiplies by 1000, so it falls
                            // under today's section.
                            newTicket.date = Date().time.toDouble() / 1000
                            // push() creates a new unique child key, so the copy does not
                            // overwrite the original. The new reference's string form is stored in
                            // url before commit.
                            val newRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/waterTickets").push()
                            newTicket.url = newRef.toString()
                            newTicket.commit()
                            dialog.dismiss()
                        }
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        val dialog = builder.create()
                        dialog.show()
                    } else if (direction == ItemTouchHelper.LEFT) {
                        // Delete
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        if (mTicket.type === TicketType.Ingoing) {
                            builder.setTitle("Delete Ingoing Ticket")
                            builder.setMessage("Are you sure you wish to delete this ingoing ticket?\n\nThis action cannot be undone")
                        } else if (mTicket.type === TicketType.Outgoing) {
                            builder.setTitle("Delete Outgoing Ticket")
                            builder.setMessage("Are you sure you wish to delete this outgoing ticket?\n\nThis action cannot be undone")
                        } else if (mTicket.type === TicketType.Transfer) {
                            builder.setTitle("Delete Transfer Ticket")
                            builder.setMessage("Are you sure you wish to delete this transfer ticket?\n\nThis action cannot be undone")
                        }
                        // Removing the node fires the ticket listener's onChildRemoved, which
                        // drops the ticket from its list and redraws.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            db.child("subscribers/" + GeneralHelper.subscription.id + "/waterTickets/" + mTicket.id).removeValue()
                            dialog.dismiss()
                        }
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            }
            
            // Draws a coloured background and an icon behind the row as it slides. On the storage
            // tab, outside the swipe state or when water inventory is disabled, it returns without
            // calling super, so nothing is drawn for the swipe and the row does not move.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (selectedTab == WaterInventorySortType.WaterStorages || actionState != ItemTouchHelper.ACTION_STATE_SWIPE || !GeneralHelper.user.waterInventoryEnabled()) {
                    return
                    
                }
                val itemView = viewHolder.itemView
                val height = (itemView.bottom - itemView.top).toFloat()
                // The icon is a square a third of the row's height, inset by that same amount. For
                // a 90 px row it is 30 px square and starts 30 px below the row's top.
                val width = height / 3
                val paint = Paint()
                // A negative dX is a left swipe (delete). The background runs from the row's
                // shifted right edge to its original right edge. In the 90 px example the icon
                // sits between 60 and 30 px from the right.
                if (dX < 0) {
                    paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    var background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    c.drawRect(background, paint)
                    var icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    var bitmapRect = RectF(itemView.right - width * 2, itemView.top + width, itemView.right - width, itemView.bottom - width)
                    c.drawBitmap(icon, null, bitmapRect, paint)
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                } else {
                    // Check whether the user has active subscription
                    if (GeneralHelper.subscriptionCheckedStatus()) {
                        // When the subscription status is known and the water inventory feature is
                        // locked, the copy visuals are not drawn and the row does not move.
                        if (!GeneralHelper.checkIfFeatureUnlocked(Feature.InventoryWater, context!!)) {
                            return
                        }
                    }
                    
                    paint.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                    // The copy background grows from the left edge to left + dX as the row moves
                    // right.
                    var background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                    c.drawRect(background, paint)
                    var icon = BitmapFactory.decodeResource(resources, R.drawable.ic_copy)
                    var bitmapRect = RectF(itemView.left + width, itemView.top + width, itemView.left + width * 2, itemView.bottom - width)
                    c.drawBitmap(icon, null, bitmapRect, paint)
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }
    
    /**
     * Implemented by the host activity, which onAttach checks. The ticket overload takes a
     * readOnly flag, which this fragment always passes as false. The storage overload also takes
     * the owning farm's id and name.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(waterTicket: WaterTicket, readOnly: Boolean)
        fun onListFragmentInteraction(waterStorage: WaterStorage, farmId: String, farmName: String)
    }
    
    companion object {
        /**
         * Creates the fragment with no arguments; its data comes from GeneralHelper and the
         * database.
         */
        fun newInstance(): WaterFragment {
            val fragment = WaterFragment()
            return fragment
        }
    }
    
}
