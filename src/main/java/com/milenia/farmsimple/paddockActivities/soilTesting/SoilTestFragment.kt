/*
 * Shows the subscription's soil tests in a sectioned, swipeable list grouped by sample day, status
 * or paddock, with a sort direction the user can toggle per tab. onStart attaches Firebase
 * listeners for farms (and each farm's paddocks), paddock maps and soil tests, and each one-off
 * value listener clears a load flag and calls checkInitialLoadComplete. Nothing is drawn until
 * farms, maps and tests have all loaded; after that every record event goes to reloadTable.
 * reloadTable rebuilds the sections from soilTests, or from filteredSoilTests while searching,
 * through createSections, addRecordToSection and sortRecords. The menu adds a text search and a
 * command that assigns paddocks to tests by point-in-polygon checks, and swiping a row left asks
 * to delete that test.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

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
import com.milenia.farmsimple.databinding.FragmentSoilTestListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.activities.SoilTest
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.MapPoint
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.jobs.BasicStatus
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

/**
 * The host context must implement OnListFragmentInteractionListener, because onAttach throws a
 * RuntimeException for any other context.
 */
class SoilTestFragment : BaseFragment() {

    /**
     * Set in onAttach and cleared in onDetach. It is handed to each new SoilTestSection and used
     * by reloadTable to open a requested record.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * True from the moment the search view opens until it closes. While true, createSections reads
     * filteredSoilTests instead of soilTests and reloadTable leaves the FAB hidden.
     */
    private var searching = false
    /**
     * When true, addRecordToSection skips records whose non-empty farm id the user cannot access.
     * Records with an empty farm id are always listed.
     */
    private var showUserFarmsOnly = false
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Created with the fragment rather than the view, so it outlives view recreation;
     * createSections clears its sectionsMap before refilling it.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()

    private var _binding: FragmentSoilTestListBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * through the !! operator.
     */
    private val binding get() = _binding!!

    /**
     * Whether sections are sorted ascending
     */
    private var sortAscending = false

    /**
     * The list of sections
     */
    private var sections : ArrayList<SoilTestSection> = ArrayList()

    // - Records
    private var soilTests : ArrayList<SoilTest> = ArrayList()
    /**
     * Filled by filterRecords with references to the same SoilTest objects held in soilTests.
     */
    private var filteredSoilTests : ArrayList<SoilTest> = ArrayList()
    /**
     * Its ordinal doubles as the tab index, so the tabs must be laid out in SoilTestSortType order
     * for the tab handlers to pick the right type.
     */
    private var recordSortType: SoilTestSortType = SoilTestSortType.SampleDate

    // - Farms
    private var farms: ArrayList<Farm> = ArrayList()

    // - Paddock Maps
    private var paddockMaps: ArrayList<PaddockMap> = ArrayList()

    /**
     * Each flag is cleared by its own one-off value listener. initialLoad becomes false only once
     * the other three are all false; until then reloadTable and sortRecords do nothing.
     */
    private var paddockMapsInitialLoad = true
    private var farmsInitialLoad = true
    private var soilTestsInitialLoad = true
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the search and compute-map items appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // onDestroyView nulls the binding, so each new view gets a fresh binding, while a binding
        // still present is reused.
        if (_binding == null) {
            _binding = FragmentSoilTestListBinding.inflate(inflater, container, false)
        }

        val sharedPref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        // The preference is read only when enterprise is available; otherwise showUserFarmsOnly
        // keeps its previous value, false by default.
        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPref.getBoolean("showYourFarmsOnly", true)
        }

        val tabLayout = binding.jobsTabLayout

        // - Handle tab navigation
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Selecting a tab switches the grouping and resets the direction: sample date starts
            // descending (newest first), status and paddock start ascending. The arrow in the tab
            // title shows the direction, and sections are rebuilt at once.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == SoilTestSortType.SampleDate.ordinal){
                    recordSortType = SoilTestSortType.SampleDate
                    sortAscending = false
                    tab.text = "${recordSortType.string()}▼"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SoilTestSortType.Status.ordinal){
                    recordSortType = SoilTestSortType.Status
                    sortAscending = true
                    tab.text = "${recordSortType.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                } else if (tab.position == SoilTestSortType.Paddock.ordinal){
                    recordSortType = SoilTestSortType.Paddock
                    sortAscending = true
                    tab.text = "${recordSortType.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
            // Only the tab for the current sort type toggles; each reselection flips the
            // direction, updates the arrow and rebuilds the sections.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // - Allow sort direction to be toggled if tab already selected
                if (recordSortType.ordinal == tab!!.position){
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
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // The unselected tab drops its arrow, taking its plain title from the sort type at
                // that tab position.
                tab.text = SoilTestSortType.valueOf(tab.position)!!.string()
            }
        })

        // Marks the tab for the retained sort type and direction, so a recreated view shows the
        // state that was in use before.
        selectSortTab(tabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        val recycler = binding.jobList
        recyclerView = recycler

        recycler.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        // Must run after recyclerView is assigned, since initSwipe attaches its ItemTouchHelper to
        // that field.
        initSwipe()

        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)
        // While the initial load has not finished, the lists and sections are emptied and the FAB
        // hidden until checkInitialLoadComplete ends loading. A view recreated after loading
        // simply rebuilds the table from the data already held.
        if (initialLoad) {
            soilTests.clear()
            filteredSoilTests.clear()
            farms.clear()
            sections.clear()
            adapter.sectionsMap.clear()
            farmsInitialLoad = true
            soilTestsInitialLoad = true
            initialLoad = true
            binding.jobsProgress.visibility = (View.VISIBLE)
            binding.jobsProgress.visibility = (View.GONE)
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        } else {
            reloadTable()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment does not keep the destroyed view hierarchy.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time instead of later, when a record is opened or a section is
        // created.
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

        // The observers are removed on stop, so each start loads the farms, maps and soil tests
        // afresh
        farms.clear()
        paddockMaps.clear()
        soilTests.clear()
        // The order of these calls does not matter for completion, because
        // checkInitialLoadComplete waits for all three flags whatever order the listeners fire in.
        setupFarmObservers()

        setupPaddockMapObservers()

        // - Get the soil test records for updating
        val recordRef = db.child("subscribers/${GeneralHelper.subscription.id}/soilTests")

        // Keeps soilTests in step with the database by adding, replacing or removing records
        // matched by id, then reloading the table. Moves and cancellations are ignored.
        val recordCEL: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                // The id check keeps records from being duplicated when child events report
                // children that are already in the list.
                val key = data.key!!
                val test = SoilTest(key, data)
                var index = -1
                var i = 0
                for (record in soilTests)
                {
                    if (record.id == test.id)
                    {
                        index = i
                        break
                    }
                    i++
                }
                if (index == -1)
                {
                    soilTests.add(test)
                    // During the initial load, reloadTable and sortRecords return at once, so the
                    // section added here is what the adapter holds until the first full rebuild
                    // clears and refills it.
                    addRecordToSection(test)
                    sortRecords()

                    reloadTable()
                }
            }

            // A changed record replaces the old one at the same index. An id not in the list is
            // ignored, but the table is still reloaded.
            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {
                val key = data.key!!
                val test = SoilTest(key, data)
                var index = -1
                var i = 0
                for (record in soilTests)
                {
                    if (record.id == test.id)
                    {
                        index = i
                        break
                    }
                    i++
                }
                if (index > -1) soilTests[index] = test

                reloadTable()
            }

            // Matches the snapshot key against record ids. A key with no match leaves the list
            // unchanged before the reload.
            override fun onChildRemoved(data: DataSnapshot) {
                val key = data.key!!
                var index = -1
                var i = 0
                for (record in soilTests)
                {
                    if (record.id == key)
                    {
                        index = i
                        break
                    }
                    i++
                }
                if (index > -1) soilTests.removeAt(index)
                reloadTable()
            }

            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        recordRef.addChildEventListener(recordCEL)
        appendChildFirebaseObserver(recordRef, recordCEL)

        // Firebase delivers a value event after the child events for the same data, so the first
        // onDataChange means every existing soil test is already in soilTests. It fires once per
        // onStart, so no listener is left behind; later changes arrive through the child listener.
        recordRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {

                // - Notify view that initial soil test load has completed
                soilTestsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(e: DatabaseError) {}
        })

    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart: the listeners registered through appendChildFirebaseObserver are
        // removed here, and the next start registers them again.
        removeAllFirebaseObservers()
    }

    // - Methods
    fun reloadTable() {
        if (!initialLoad) {
            try {
                requireView().findViewById<View>(R.id.jobs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.jobs_list_view).visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()

                if (!searching) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (e: Throwable) {

            }

            // - Open the requested item
            val idToOpen = GeneralHelper.getItemToOpenId()
            // When the id returned by GeneralHelper.getItemToOpenId matches a loaded record, the
            // host is asked to open it. This check runs on every reload.
            val recordToOpen = soilTests.firstOrNull { record -> record.id == idToOpen }
            if (recordToOpen != null) {
                mListener?.onListFragmentInteraction(recordToOpen)
            }
        }
    }

    /**
     * Re-reads the show-your-farms-only preference before rebuilding, so a changed setting takes
     * effect without recreating the view.
     */
    fun refreshView() {
        val sharedPref = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)

        if (GeneralHelper.enterpriseAvailable()) {
            showUserFarmsOnly = sharedPref.getBoolean("showYourFarmsOnly", true)
        }

        reloadTable()
    }

    /**
     * Rebuilds every section from scratch. Records come from filteredSoilTests while searching,
     * otherwise from soilTests, and the section order is applied once at the end.
     */
    fun createSections() {
        sections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            for (record in soilTests) {
                addRecordToSection(record)
            }
        } else {
            for (record in filteredSoilTests) {
                addRecordToSection(record)
            }
        }
        sortRecords()
    }

    /**
     * Puts one record into the section matching the current sort key, or creates that section. For
     * example, under SampleDate two tests sampled at 09:00 and 15:00 on the same local day share
     * one section.
     */
    fun addRecordToSection(record: SoilTest) {

        if (showUserFarmsOnly && record.farmId.isNotEmpty() && !GeneralHelper.user.hasAccessToFarm(record.farmId)) {
            return
        }

        var sectionExists = false
        var sectionDate =  Date()
        when(recordSortType) {
            SoilTestSortType.SampleDate -> {
                // sampleDate is treated as seconds and scaled to milliseconds; for example, 86,400
                // becomes 86,400,000 ms.
                sectionDate = Date((record.sampleDate * 1000).toLong())
                val currentRecordDate = Calendar.getInstance()
                currentRecordDate.time = sectionDate

                // The loop does not stop at a match, but only one section per day can exist,
                // because a new section is made only when none matched.
                for (section in adapter.sectionsMap)
                {
                    val sectionCal = Calendar.getInstance()
                    sectionCal.time = (section.value as SoilTestSection).date

                    // Calendar.getInstance uses the device's default time zone, so day grouping
                    // follows local days rather than UTC.
                    if (currentRecordDate.get(Calendar.YEAR) == sectionCal.get(Calendar.YEAR) && currentRecordDate.get(Calendar.DAY_OF_YEAR) == sectionCal.get(Calendar.DAY_OF_YEAR))
                    {
                        sectionExists = true
                        addRecordToSection((section.value as SoilTestSection).itemList, record)
                    }
                }
            }
            SoilTestSortType.Status -> {
                // Status and paddock sections still record a date, taken from the record that
                // creates the section.
                sectionDate = Date(record.sampleDate.toLong() * 1000)
                for (section in adapter.sectionsMap)
                {
                    // Matched case-insensitively against the status text, which is also the title
                    // given to new status sections.
                    if ((section.value as SoilTestSection).title.equals(record.status.string(), true)) {
                        sectionExists = true
                        addRecordToSection((section.value as SoilTestSection).itemList, record)
                    }
                }
            }
            SoilTestSortType.Paddock -> {
                sectionDate = Date(record.sampleDate.toLong() * 1000)
                for (section in adapter.sectionsMap)
                {
                    if ((section.value as SoilTestSection).title.equals(record.paddockName(), true)) {
                        sectionExists = true
                        addRecordToSection((section.value as SoilTestSection).itemList, record)
                    }
                }
            }
        }

        // if the record doesn't have an equivalent section, make a new one
        if (!sectionExists) {
            val newSection = SoilTestSection(mListener)

            val sectionTitle = when (recordSortType) {
                // A non-positive sample time gives the title "NONE"; for example, a sampleDate of
                // 0 yields Date(0), whose time is 0.
                SoilTestSortType.SampleDate -> if (sectionDate.time > 0) {
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(sectionDate)
                } else {
                    "NONE"
                }
                SoilTestSortType.Status -> record.status.string()
                // Every test with an empty paddock name falls into a single "NONE" section.
                SoilTestSortType.Paddock -> if (record.paddockName.isNotEmpty()) {record.paddockName} else {"NONE"}
                else -> "NONE"
            }

            newSection.setSection(sectionDate, sectionTitle)
            newSection.itemList.add(record)
            adapter.addSection(newSection)
        }
    }

    /**
     * Appends the record, then re-sorts that section newest first: the comparator returns 1 when
     * the first test is older. For example, tests sampled at 100 and 200 end up ordered 200, then
     * 100.
     */
    private fun addRecordToSection(recordList: ArrayList<SoilTest>, record: SoilTest) {
        recordList.add(record)
        recordList.sortWith { t, t2 ->
            when {
                t.sampleDate < t2.sampleDate -> 1
                t.sampleDate > t2.sampleDate -> -1
                else -> 0
            }
        }
    }

    /**
     * Orders the sections themselves, not the items in them, which addRecordToSection keeps newest
     * first. It does nothing during the initial load.
     */
    fun sortRecords() {
        if (!initialLoad) {
            when (recordSortType) {
                SoilTestSortType.SampleDate -> {
                    if (sortAscending) {
                        adapter.sortByDateAscending()
                    } else {
                        adapter.sortByDateDescending()
                    }
                }
                SoilTestSortType.Status -> {
                    adapter.sortByStatus(sortAscending)
                }
                SoilTestSortType.Paddock -> {
                    adapter.sortByName(sortAscending)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // - Inflate the menu
        inflater.inflate(R.menu.main_soil_tests, menu)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))

        // Opening search hides the tab strip and the FAB, typing filters on each keystroke, and
        // closing restores the tabs and the full list.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting does nothing extra, because filtering has already happened as each
                // character was typed.
                return true
            }
        })
        searchView.setOnCloseListener {
            stopSearch()
            // Returning false leaves the SearchView's default close handling in place, which
            // clears the query and collapses the view.
            false
        }

        menu.findItem(R.id.feature_compute_map).setOnMenuItemClickListener {
            computePaddocksButtonTouch()
            true
        }
    }

    /**
     * Ignored until the initial load completes. After the user confirms, each test without a
     * paddock is checked against every loaded paddock map, and titles use the subscription's
     * paddock nomenclature.
     */
    private fun computePaddocksButtonTouch() {
        if (!initialLoad) {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
            alertDialog.setTitle("Check ${GeneralHelper.general.paddockNomenclature().strings()}")
            alertDialog.setMessage("Check if any soil tests are within a ${GeneralHelper.general.paddockNomenclature().string()}")
            alertDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            alertDialog.setPositiveButton("OK") { dialog, _ ->

                var updateCount = 0

                // Only tests with no paddock and both coordinates are checked. A test that lies
                // inside several overlapping maps gets one update per map, and updateCount counts
                // those updates, not distinct tests.
                for (test in soilTests)
                {
                    if (test.paddockId.isEmpty() && test.lat != null && test.lng != null)
                    {
                        for (map in paddockMaps) {
                            if (map.isPointInPolygon(MapPoint(0, test.lat!!, test.lng!!))) {

                                // paddockId is always set. farmId and paddockName are added only
                                // when a loaded farm owns a paddock with the map's id.
                                val updateMap = HashMap<String, Any>()
                                updateMap["paddockId"] = map.id

                                val farm = GeneralHelper.getPaddockIdFarm(map.id, farms)
                                if (farm != null) {
                                    val paddock = farm.paddocks.firstOrNull { it.id == map.id }
                                    updateMap["farmId"] = farm.id
                                    updateMap["paddockName"] = paddock!!.name
                                }

                                test.update(updateMap)
                                updateCount++
                            }
                        }
                    }
                }

                // The count is reported after the loop, so "Updated 0 soil tests" appears when no
                // test qualified.
                GeneralHelper.displayAlert(context, "Completed", "Updated $updateCount soil tests")

                dialog.dismiss()
            }
            alertDialog.create().show()
        }
    }

    /**
     * Registers a left-swipe-only gesture with no drag reordering, since onMove always returns
     * false.
     */
    private fun initSwipe() {

        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Swipes from users without assets enabled are ignored, as are swipes on section
                // headers.
                if (!GeneralHelper.user.assetsEnabled()) { return }

                // - View type 0 is a section header, which can't be swiped
                if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    return
                }

                // Redraws the list so the swiped row returns to its place while the dialog is
                // shown; nothing is removed locally.
                adapter.notifyDataSetChanged()

                val swipeViewHolder = viewHolder as SoilTestViewHolder
                val item = swipeViewHolder.mItem

                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Soil Test")

                        // A charged-out test gets only an explanatory message with Cancel, and no
                        // Delete button is added.
                        if (item.status == BasicStatus.ChargedOut) {
                            builder.setMessage("Cannot delete a soil test which has been locked\n\nPlease contact FarmSimple if you think this is an error")
                        } else {
                            builder.setMessage("Are you sure you wish to delete this Soil Test from FarmSimple?\n\nThis action cannot be undone")
                            // Removes the test's storage folder and its database node. The list
                            // then updates when the record listener receives onChildRemoved.
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.Harvest, item.id)
                                db.child("subscribers/${GeneralHelper.subscription.id}/soilTests/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                        }

                        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                        builder.create().show()
                    }
                }
            }

            // Paints the delete background behind a left swipe, growing with the swipe distance.
            // The icon is a square one third of the row height, inset one width from the right
            // edge. For a 90 px row, width is 30, so the icon spans right-60 to right-30 and
            // top+30 to bottom-30.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    // - View type 0 is a section header, which can't be swiped
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        return
                    }

                    if (!GeneralHelper.user.assetsEnabled()) { return }

                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val paint = Paint()

                    if (dX < 0) {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(icon, null, RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width), paint)
                        // super is called only for leftward drags, so headers, rows of users
                        // without assets enabled and rightward drags are neither painted nor
                        // moved.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Each newly added farm also gets a paddock listener, registered for removal in onStop, which
     * feeds its paddocks to the farm in name order. Once a farm's paddocks have loaded, its flag
     * is cleared and checkInitialLoadComplete runs, which after the initial load means a table
     * reload.
     */
    private fun setupFarmObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val cel: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                val key = data.key!!
                val farm = Farm(key, data)
                val index = farms.indexOfFirst { it.id == farm.id }
                if (index == -1) {
                    farms.add(farm)

                    // - Get the paddocks for the farm
                    val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")

                    val paddockCEL: ChildEventListener = object : ChildEventListener {
                        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                            farm.addPaddock(snapshot)
                        }
                        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onChildRemoved(snapshot: DataSnapshot) {}
                        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onCancelled(error: DatabaseError) {}
                    }
                    paddocksRef.orderByChild("name").addChildEventListener(paddockCEL)
                    appendChildFirebaseObserver(paddocksRef, paddockCEL)

                    paddocksRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            farm.paddocksInitialLoad = false
                            checkInitialLoadComplete()
                        }
                        override fun onCancelled(e: DatabaseError) {}
                    })
                }
            }
            // Farm edits and removals are not tracked here; onStart clears farms and loads them
            // afresh on the next start.
            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(data: DataSnapshot) {}
            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.orderByChild("name").addChildEventListener(cel)
        appendChildFirebaseObserver(ref, cel)

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(e: DatabaseError) {}
        })
    }

    /**
     * Tracks only additions to paddockMaps, skipping ids already present;
     * computePaddocksButtonTouch reads this list.
     */
    private fun setupPaddockMapObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")

        val cel: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                val key = data.key!!
                var index = -1
                var i = 0
                for (map in paddockMaps)
                {
                    if (map.id == key)
                    {
                        index = i
                        break
                    }
                    i++
                }
                if (index == -1) {
                    paddockMaps.add(PaddockMap(key, data))
                }
            }
            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(data: DataSnapshot) {}
            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addChildEventListener(cel)
        appendChildFirebaseObserver(ref, cel)

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                paddockMapsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(e: DatabaseError) {}
        })
    }

    /**
     * Before loading ends, this waits for all three flags. For example, if tests and maps arrive
     * first, nothing happens until the farms' value event clears the last flag, and that call
     * triggers the first reload. After that, every call reloads.
     */
    fun checkInitialLoadComplete() {
        if (initialLoad) {
            if (!farmsInitialLoad && !soilTestsInitialLoad && !paddockMapsInitialLoad) {
                initialLoad = false
                reloadTable()
            }
        } else {
            reloadTable()
        }
    }

    /**
     * Only hides the tabs and sets the flag; the list is not filtered again until the query text
     * changes.
     */
    private fun startSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.VISIBLE
        searching = false
        // Reloading with searching false restores the full list from soilTests.
        reloadTable()
    }

    fun searchQuery(query: String) {
        filterRecords(query)
    }

    /**
     * Keeps records whose sample id, farm name, point name or notes contain the query, ignoring
     * case; for example, "north" matches a farm named "North Block". An empty query keeps every
     * test.
     */
    private fun filterRecords(query: String) {
        filteredSoilTests.clear()
        if (query.isNotEmpty()) {
            for (record in soilTests) {
                if (record.sampleId.contains(query, true) ||
                        record.farmName.contains(query, true) ||
                        record.pointName.contains(query, true) ||
                        record.notes.contains(query, true)) {
                    filteredSoilTests.add(record)
                }
            }
        } else {
            filteredSoilTests.addAll(soilTests)
        }

        reloadTable()
    }

    // - Listener Interface
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: SoilTest?)
    }

    companion object {
        /**
         * Takes no arguments; all state is loaded from Firebase once the fragment starts.
         */
        fun newInstance() : SoilTestFragment {
            return SoilTestFragment()
        }
    }

}
