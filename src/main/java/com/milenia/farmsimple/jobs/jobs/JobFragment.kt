/*
 * Shows the subscription's jobs as a sectioned list, where the selected sort tab decides both the
 * grouping and the order, with search, a category filter, and swipe-to-copy or swipe-to-delete.
 * Jobs arrive through JobChildEventListener, which edits `jobs` and calls reloadTable; reloadTable
 * then rebuilds all sections through createSections from `jobs`, or from `filteredJobs` while
 * searching. Until the one-off value read started in onStart returns, initialLoad keeps the
 * spinner up and reloadTable does nothing. Saved preferences decide whether only assigned or
 * created jobs are shown and whether completed jobs are shown. The fields searching, filtering,
 * scope and filterQuery decide which list feeds the sections.
 */
package com.milenia.farmsimple.jobs.jobs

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
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentJobListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.general.SearchFilterRecyclerViewAdapter
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobCategoryType
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class JobFragment : BaseFragment() {
    private var _binding: FragmentJobListBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because of the `!!`.
     */
    private val binding get() = _binding!!
    private var mListener: OnListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    private var searchFilterRecyclerView: RecyclerView? = null
    /**
     * These three flags are loaded from shared preferences in onCreateView and refreshView, and
     * addJobToSection reads them each time it places a job.
     */
    private var showAssignedJobs = false
    private var showCreatedJobs = false
    private var showCompletedJobs = false
    /**
     * The root reference. Every path read or written here is built under
     * "subscribers/<subscription id>".
     */
    private var db = FirebaseDatabase.getInstance().reference
    private var adapter = FsSectionedRecyclerViewAdapter()
    /**
     * The direction for the active sort tab. Reselecting the tab flips it, and choosing Latest
     * sets it to false so the newest come first.
     */
    private var sortAscending = true
    var sections = ArrayList<JobSection>()
    /**
     * The full job list. JobChildEventListener adds, replaces and removes its entries directly.
     */
    var jobs = ArrayList<Job>()
    /**
     * Rebuilt by filterJobs on each query or filter change, and used for sections only while
     * `searching` is true.
     */
    private var filteredJobs = ArrayList<Job>()
    var jobSortType = JobSortType.Due
    /**
     * True from startSearch until stopSearch. It makes createSections read filteredJobs, and it
     * stops reloadTable from showing the FAB.
     */
    private var searching = false

    /**
     * The filter list acts as a toggle. A tap while a filter is active restores the full list of
     * choices with scope All and hides the results. A tap while no filter is active narrows the
     * list to the tapped type and filters at once with the current query.
     */
    private var searchFilterAdapter = SearchFilterRecyclerViewAdapter(object : SearchFilterRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteraction(type: Int) {
            if (filtering) {
                // All
                scope = JobFilterType.All
                resetJobFilter()
                recyclerView!!.visibility = View.GONE
                filtering = false
            } else {
                // The type arrives as an ordinal, as registered in resetJobFilter and
                // setJobFilter; if valueOf finds no match, the tap does nothing.
                val filterType = JobFilterType.valueOf(type)
                if (filterType != null) {
                    scope = filterType
                    setJobFilter(scope)
                    recyclerView!!.visibility = View.VISIBLE
                    // Apply filter to jobs
                    filterJobs(filterQuery)
                    filtering = true
                }
            }
        }
    })
    private var scope = JobFilterType.All
    private var filtering = false
    private var filterQuery = ""
    /**
     * The field lives on the fragment rather than on its view, so when the view is recreated after
     * loading has finished, onCreateView redraws at once instead of showing the spinner again.
     */
    private var initialLoad = true

    /**
     * Lists All plus the five category types, each keyed by its ordinal. That ordinal is what
     * onListInteraction receives back and turns into a JobFilterType.
     */
    fun resetJobFilter() {
        requireView().findViewById<TextView>(R.id.search_filter_header_text).text = "Filter search by"
        searchFilterAdapter.clearFilterItems()
        searchFilterAdapter.addFilterItem(JobFilterType.All.ordinal,JobFilterType.All.image(),JobFilterType.All.string(),JobFilterType.All.colour())
        searchFilterAdapter.addFilterItem(JobFilterType.Equipment.ordinal,JobFilterType.Equipment.image(),JobFilterType.Equipment.string(),JobFilterType.Equipment.colour())
        searchFilterAdapter.addFilterItem(JobFilterType.Paddock.ordinal,JobFilterType.Paddock.image(),JobFilterType.Paddock.string(),JobFilterType.Paddock.colour())
        searchFilterAdapter.addFilterItem(JobFilterType.Fuel.ordinal,JobFilterType.Fuel.image(),JobFilterType.Fuel.string(),JobFilterType.Fuel.colour())
        searchFilterAdapter.addFilterItem(JobFilterType.Silo.ordinal,JobFilterType.Silo.image(),JobFilterType.Silo.string(),JobFilterType.Silo.colour())
        searchFilterAdapter.addFilterItem(JobFilterType.Livestock.ordinal,JobFilterType.Livestock.image(),JobFilterType.Livestock.string(),JobFilterType.Livestock.colour())
        searchFilterAdapter.notifyDataSetChanged()
    }

    /**
     * Leaves just the chosen type in the list, so the next tap on it falls into the reset branch
     * of the filter listener.
     */
    fun setJobFilter(type : JobFilterType) {
        requireView().findViewById<TextView>(R.id.search_filter_header_text).text = "Search filtered by"
        searchFilterAdapter.clearFilterItems()
        searchFilterAdapter.addFilterItem(type.ordinal,type.image(),type.string(),type.colour())
        searchFilterAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called and the search view gets set up.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated only when no binding is held; onDestroyView clears the binding,
        // so each new view gets a fresh one.
        if (_binding == null) {
            _binding = FragmentJobListBinding.inflate(inflater, container, false)
        }

        // Get user job filter prefs
        val sp = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showAssignedJobs = sp.getBoolean("showAssignedJobs", false)
        showCreatedJobs = sp.getBoolean("showCreatedJobs", false)
        // With no saved preferences, both assignment flags are false and completed jobs are shown,
        // so addJobToSection lets every job through.
        showCompletedJobs = sp.getBoolean("showCompletedJobs", true)

        // Set up Job Sort Tab Layout
        val jobsTabLayout = binding.jobsTabLayout

        jobsTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Tab positions are mapped to sort types by ordinal. Each choice sets the
                // direction and the arrow shown on the tab, then rebuilds the sections. Latest
                // alone starts descending (▼); every other type starts ascending (▲).
                when (tab!!.position) {
                    JobSortType.Latest.ordinal -> {
                        jobSortType = JobSortType.Latest
                        sortAscending = false
                        tab.text = JobSortType.Latest.string() + "▼"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    JobSortType.Due.ordinal -> {
                        jobSortType = JobSortType.Due
                        sortAscending = true
                        tab.text = JobSortType.Due.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    JobSortType.Category.ordinal -> {
                        jobSortType = JobSortType.Category
                        sortAscending = true
                        tab.text = JobSortType.Category.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    JobSortType.Priority.ordinal -> {
                        jobSortType = JobSortType.Priority
                        sortAscending = true
                        tab.text = JobSortType.Priority.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    JobSortType.Status.ordinal -> {
                        jobSortType = JobSortType.Status
                        sortAscending = true
                        tab.text = JobSortType.Status.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    JobSortType.Creator.ordinal -> {
                        jobSortType = JobSortType.Creator
                        sortAscending = true
                        tab.text = JobSortType.Creator.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }

                    JobSortType.Assigned.ordinal -> {
                        jobSortType = JobSortType.Assigned
                        sortAscending = true
                        tab.text = JobSortType.Assigned.string() + "▲"
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                }

            }

            // Only the active sort tab reacts to a reselect: it flips the direction, swaps the
            // arrow, and regroups so the new order shows.
            override fun onTabReselected(tab: TabLayout.Tab?) {

                if (jobSortType.ordinal == tab!!.position) {
                    sortAscending = !sortAscending
                    if (sortAscending) {
                        tab.text = jobSortType.string() + "▲"
                    } else {
                        tab.text = jobSortType.string() + "▼"
                    }
                    createSections()
                    adapter.notifyDataSetChanged()
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

                // Removes the arrow from the tab being left. The `!!` throws if a tab position has
                // no matching JobSortType.
                tab!!.text = JobSortType.valueOf(tab.position)!!.string()
            }

        })
        // Tab positions must equal JobSortType ordinals, since every handler maps a position back
        // to a type. The listener is added first so that this select sets the label and direction.
        selectSortTab(jobsTabLayout.getTabAt(jobSortType.ordinal), jobSortType.string(), sortAscending)

        // Set the adapter
        val mainRecyclerView = binding.jobList
        // Stored for initSwipe and the search toggles. initSwipe attaches its touch helper to this
        // field, so the field must be set before initSwipe runs.
        recyclerView = mainRecyclerView
        with(mainRecyclerView) {
            layoutManager = LinearLayoutManager(this@JobFragment.context)
            adapter = this@JobFragment.adapter
        }

        // Init search filter recycler view
        val searchRecyclerView = binding.searchFilterList
        searchFilterRecyclerView = searchRecyclerView
        with(searchRecyclerView) {
            layoutManager = LinearLayoutManager(this@JobFragment.context)
            adapter = searchFilterAdapter
        }
        // The filter chooser stays hidden until startSearch shows it.
        searchFilterRecyclerView!!.visibility = View.GONE

        // Use primary colour for FAB
        initSwipe()
        (requireActivity() as MainActivity).setFabColour(R.color.colorPrimary)

        // On a first view, any leftover state is cleared and the spinner and empty list are shown
        // until the value read in onStart returns. On a later view the jobs are already loaded, so
        // the table is simply redrawn.
        if (initialLoad) {
            jobs.clear()
            filteredJobs.clear()
            sections.clear()
            adapter.sectionsMap.clear()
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
        // Releases the view binding so that no views are held after the fragment's view is
        // destroyed.
        _binding = null
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        // Associate searchable configuration with the SearchView
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Opening the search view enters search mode and hides the FAB. Each text change filters
        // the list again, and closing the search restores the full list and the FAB.
        val searchView = menu.findItem(R.id.feature_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning true marks the submit as handled; the results already follow each text
                // change.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }
        })
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                stopSearch()
                (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                // Returning false lets the SearchView run its default close behaviour.
                return false
            }
        })
    }

    private fun initSwipe() {
        // Swipes work in both directions and dragging is off, because drag directions are 0 and
        // onMove refuses every move.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // View type 0 is a section header
                if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // The row is redrawn back into place, because nothing is removed locally; a
                    // delete reaches the list only through the database's child-removed event.
                    adapter.notifyDataSetChanged()
                    // Any row that is not a header is assumed to be a JobViewHolder.
                    val job = (viewHolder as JobViewHolder).mItem
                    if (job != null) {
                        when (direction) {
                            ItemTouchHelper.RIGHT -> {
                                // Copy job remotely
                                if (GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                                    val builder: AlertDialog.Builder =
                                        AlertDialog.Builder(context)
                                    builder.setTitle("Copy Job")
                                    builder.setMessage("Copy this job?")
                                    builder.setNegativeButton(
                                        "Cancel",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, id: Int) {
                                                // Dismiss dialog
                                                dialog.dismiss()
                                            }
                                        })
                                    builder.setPositiveButton(
                                        "Copy",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, id: Int) {
                                                // Copy job to new job record
                                                val newJobId = db.child(
                                                    "subscribers/" + GeneralHelper.subscription.id + "/jobs"
                                                ).push().key
                                                // The copy keeps the category, description, notes,
                                                // priority and links. It resets status to Raised and
                                                // the due, started and completed dates to 0.0, and
                                                // takes the current user as creator. lastUpdatedDate
                                                // is the current time in seconds, for example 5,500
                                                // ms becomes 5.5. A due date of 0 places the copy in
                                                // the "NONE" section under the Due sort.
                                                val jobData = hashMapOf<String, Any?>(
                                                    "creatorId" to GeneralHelper.user.id,
                                                    "creatorName" to GeneralHelper.user.name(),
                                                    "dueDate" to 0.0, // Reset due date
                                                    "category" to job.categoryType,
                                                    "description" to job.description,
                                                    "notes" to job.notes,
                                                    "status" to JobStatus.Raised.ordinal, // Reset job status
                                                    "priority" to job.priority,
                                                    "startedDate" to 0.0, // Reset started date
                                                    "completedDate" to 0.0, // Reset completed date
                                                    "lastUpdatedDate" to Date().time.toDouble() / 1000, // Set last updated date to now
                                                )
                                                // Copy category links
                                                val categoryLinks = hashMapOf<String, Any?>()
                                                // Links are stored as a map from link id to
                                                // description.
                                                for (link in job.categoryLinks) {
                                                    categoryLinks.put(
                                                        link.id,
                                                        link.description
                                                    )
                                                }
                                                jobData.put("categoryLinks", categoryLinks)

                                                // Init update data
                                                val updates = hashMapOf<String, Any>(
                                                    "subscribers/" + GeneralHelper.subscription.id + "/jobs/" + newJobId to jobData
                                                )
                                                // The whole new record is written in a single
                                                // multi-path update, and the new job then arrives
                                                // through the child listener's onChildAdded.
                                                db.updateChildren(updates)

                                                // Dismiss dialog
                                                dialog.dismiss()
                                            }
                                        })
                                    builder.create().show()
                                }
                                else {
                                    val mainActivity = requireActivity() as MainActivity
                                    mainActivity.setFabEnabled(false)
                                }
                            }
                            ItemTouchHelper.LEFT -> {
                                // Delete job and associated photos remotely
                                val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                                builder.setTitle("Delete Job")
                                builder.setMessage("Are you sure you wish to delete this job?\n\nThis action cannot be undone")
                                builder.setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, id: Int) {
                                        // Dismiss dialog
                                        dialog.dismiss()
                                    }
                                })
                                builder.setPositiveButton("Delete", object: DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, id: Int) {
                                        // Remove job from database and photos
                                        db.child("subscribers/" + GeneralHelper.subscription.id + "/jobs/" + job.id).removeValue()
                                        db.child("subscribers/" + GeneralHelper.subscription.id + "/photos/" + job.id).removeValue()
                                        // Dismiss dialog
                                        dialog.dismiss()
                                    }
                                })
                                val alertDialog: AlertDialog = builder.create()
                                alertDialog.show()
                            }
                        }
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // View type 0 is a section header
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        val itemView = viewHolder.itemView
                        // The icon inset is a third of the row height, which gives a square icon
                        // one third of the row high. For example, a 150 px row gets a 50 px margin
                        // and a 50×50 icon.
                        val iconMarginVertical = (viewHolder.itemView.height) / 3.toFloat()

                        // A negative dX is a left (delete) swipe. The red area runs from the right
                        // edge inward by |dX|, and the icon sits one margin in from the right.
                        if (dX < 0) {
                            // Draw red delete background
                            val p = Paint()
                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete, null)
                            val background =
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                            c.drawRect(background, p)
                            // Draw delete icon
                            val icon: Bitmap = BitmapFactory.decodeResource(
                                resources,
                                R.drawable.ic_delete
                            )
                            val rect = RectF(
                                itemView.right.toFloat() - 2 * iconMarginVertical,
                                itemView.top.toFloat() + iconMarginVertical,
                                itemView.right.toFloat() - iconMarginVertical,
                                itemView.bottom.toFloat() - iconMarginVertical
                            )
                            c.drawBitmap(icon, null, rect, p)
                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        } else {
                            // When the subscription has been checked and JobTracker is locked,
                            // nothing is drawn and super.onChildDraw is skipped. The default
                            // drawing therefore never moves the row to the right.
                            if (GeneralHelper.subscriptionCheckedStatus() &&
                                !GeneralHelper.checkIfFeatureUnlocked(Feature.JobTracker, context!!)) {
                                // Do nothing
                            } else {
                                // Draw green copy background
                                val p = Paint()
                                p.color = ResourcesCompat.getColor(resources, R.color.swipe_copy, null)
                                // For a right swipe dX is positive, so the green area grows from
                                // the left edge to left + dX.
                                val background = RectF(
                                    itemView.left.toFloat(),
                                    itemView.top.toFloat(),
                                    itemView.left.toFloat() + dX,
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)
                                // Draw copy icon
                                val icon: Bitmap = BitmapFactory.decodeResource(
                                    resources, R.drawable.ic_copy
                                )
                                val rect = RectF(
                                    itemView.left.toFloat() + iconMarginVertical,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.left.toFloat() + 2 * iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                )
                                c.drawBitmap(icon, null, rect, p)
                                super.onChildDraw(
                                    c,
                                    recyclerView,
                                    viewHolder,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive
                                )
                            }
                        }
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // Attaches to the main job list, which onCreateView assigns before calling this method.
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Reads the assignment and completed-job preferences again and rebuilds the sections, so
     * changed settings take effect without reloading data.
     */
    fun refreshView() {

        // Get user job filter prefs
        val sp = requireContext().getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        showAssignedJobs = sp.getBoolean("showAssignedJobs", false)
        showCreatedJobs = sp.getBoolean("showCreatedJobs", false)
        showCompletedJobs = sp.getBoolean("showCompletedJobs", true)

        reloadTable()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            // The hosting context must implement the listener. It is passed to each section and
            // used by reloadTable to open a requested job.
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

        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -1)
        // The cutoff is one calendar month before now, in seconds, the same unit as
        // lastUpdatedDate. JobChildEventListener uses it to skip completed jobs older than that.
        val lastMonthTimestamp = (cal.timeInMillis / 1000).toDouble()
        val jobsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/jobs")

        // Append Observer for Job-specific events
        val jobObserver = JobChildEventListener(lastMonthTimestamp, this)
        // A child listener is added on each start. A job that is reported again is not duplicated,
        // because onChildAdded checks ids first.
        jobsRef.addChildEventListener(jobObserver)
        appendChildFirebaseObserver(jobsRef, jobObserver)

        // Append value event listener for initial observer load
        val observer = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clear initial load flag
                initialLoad = false

                // Display tables
                reloadTable()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // The one-off value read covers jobs updated in the last month. Its callback is
        // what clears initialLoad, so the list, spinner and FAB stay in their loading state until
        // it fires, even if child events arrive earlier.
        jobsRef.orderByChild("lastUpdatedDate").startAt(lastMonthTimestamp).addListenerForSingleValueEvent(observer)
    }

    fun reloadTable() {
        // During the initial load this method does nothing, so child events that arrive early do
        // not reveal a partial list.
        if (!initialLoad) {
            // requireView throws when no view exists, for example when an event arrives after
            // onDestroyView. The catch stops that from ending the reload, and the lookup for an
            // item to open still runs.
            try {
                requireView().findViewById<View>(R.id.jobs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.jobs_list_view).visibility = View.VISIBLE
                createSections()
                adapter.notifyDataSetChanged()
                if (!searching) {
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (e: Throwable) {
                // Ignore
            }

            // Check if we need to open a specific item
            val id = GeneralHelper.getItemToOpenId()
            val jobToOpen = jobs.firstOrNull {
                it.id == id
            }
            if (jobToOpen != null) {
                mListener?.onListFragmentInteraction(jobToOpen)
            }
        }
    }

    /**
     * Regrouping starts from empty each time. Every job from the active list passes through the
     * public addJobToSection, which applies the preference filters, and the sections are then
     * ordered for the current sort type.
     */
    fun createSections() {

        // Clear existing sections
        sections.clear()
        adapter.sectionsMap.clear()

        if (!searching) {
            // Sort Jobs into sections
            for (job in jobs) {
                addJobToSection(job)
            }
        }
        else {
            // Sort Jobs into sections
            for (job in filteredJobs) {
                addJobToSection(job)
            }
        }

        // Sort sections and Jobs by current sort type
        sortJobs()
    }

    /**
     * Places one job into the adapter's sections for the current sort type, creating a section
     * when none matches. First it applies the preference filters. For example, with
     * showAssignedJobs on and showCreatedJobs off, a job the user created but is not assigned to
     * is dropped. With both flags off, only the completed-job check applies.
     */
    fun addJobToSection(job: Job) {
        // Check if should add job based on assign and completed filters
        var assigned = false
        if (showAssignedJobs || showCreatedJobs) {
            // Check if assigned to current user
            assigned = showAssignedJobs && job.userIsAssigned(GeneralHelper.user.id)
            if (assigned) {
                // Check if show completed jobs flag
                if (job.status() == JobStatus.Completed && !showCompletedJobs) {
                    return
                }
            } else {
                // Check if created by current user
                val created = showCreatedJobs && job.creatorId == GeneralHelper.user.id
                if (created) {
                    // Check if show completed jobs flag
                    if (job.status() == JobStatus.Completed && !showCompletedJobs) {
                        return
                    }
                } else {
                    return
                }
            }
        } else {
            if (job.status() == JobStatus.Completed && !showCompletedJobs) {
                return
            }
        }

        // Variable to check whether the Job was added to any section
        var jobAddedToSection = false

        // Starts as now but is overwritten in every branch. It becomes the section date for a new
        // section, and the Latest and Due titles are built from it.
        var date = Date()
        when (jobSortType) {
            JobSortType.Latest -> {
                // lastUpdatedDate is in seconds, so it is scaled to milliseconds; for example, 1.5
                // becomes 1500 ms.
                date = Date((job.lastUpdatedDate*1000).toLong())
                val jobDate = Calendar.getInstance()
                jobDate.time = date
                for (map in adapter.sectionsMap) {
                    val sectionDate = Calendar.getInstance()
                    sectionDate.time = (map.value as JobSection).date
                    // Sections match on the same year and day of year in the device's default time
                    // zone. A job goes into every section that matches, and normally only one
                    // does, because a section is created only when none matches.
                    if ((jobDate.get(Calendar.YEAR) == sectionDate.get(Calendar.YEAR)) &&
                        (jobDate.get(Calendar.DAY_OF_YEAR) == sectionDate.get(Calendar.DAY_OF_YEAR))) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
            JobSortType.Due -> {
                // Find section for job's due date
                date = Date((job.dueDate*1000).toLong())
                val jobDate = Calendar.getInstance()
                jobDate.time = date
                for (map in adapter.sectionsMap) {
                    val sectionDate = Calendar.getInstance()
                    sectionDate.time = (map.value as JobSection).date
                    if ((jobDate.get(Calendar.YEAR) == sectionDate.get(Calendar.YEAR)) &&
                        (jobDate.get(Calendar.DAY_OF_YEAR) == sectionDate.get(Calendar.DAY_OF_YEAR))) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
            JobSortType.Category -> {
                // Find existing category to section
                date = Date((job.dueDate*1000).toLong())
                for (map in adapter.sectionsMap) {
                    // For every sort except Latest and Due, sections match on their title compared
                    // without case, and the section date comes from the due date.
                    if ((map.value as JobSection).title.equals(job.categoryType().string(), ignoreCase = true)) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
            JobSortType.Priority -> {
                // Find existing priority to section
                date = Date((job.dueDate*1000).toLong())
                for (map in adapter.sectionsMap) {
                    if ((map.value as JobSection).title.equals(job.priority().string(), ignoreCase = true)) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
            JobSortType.Status -> {
                // Find existing status to section
                date = Date((job.dueDate*1000).toLong())
                for (map in adapter.sectionsMap) {
                    if ((map.value as JobSection).title.equals(job.status().string(), ignoreCase = true)) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
            JobSortType.Creator -> {
                // Find existing creator to section
                date = Date((job.dueDate*1000).toLong())
                for (map in adapter.sectionsMap) {
                    if ((map.value as JobSection).title.equals(job.creatorName, ignoreCase = true)) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
            JobSortType.Assigned -> {
                // Find existing assigned users to section
                date = Date((job.dueDate*1000).toLong())
                for (map in adapter.sectionsMap) {
                    // A job with no assigned users gives an empty names string, so it joins the
                    // section titled "NONE", the title that a new section receives in that case
                    // below.
                    if ((map.value as JobSection).title.equals(job.getAssignedUserNames(), ignoreCase = true) ||
                        (((map.value as JobSection).title.lowercase() == "none") && (job.getAssignedUserNames().length == 0))) {
                        // Found matching Section, add Job
                        addJobToSection((map.value as JobSection).itemList, job)
                        jobAddedToSection = true
                    }
                }
            }
        }

        if (!jobAddedToSection) {
            // Dates at or before the epoch get the title "NONE"; for example, a dueDate of 0.0, as
            // set on a copied job, gives "NONE" under the Due sort.
            val jobSection = JobSection(mListener=mListener)
            // Set title based on sort order
            var title = when (jobSortType) {
                JobSortType.Latest -> { if (date.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) else "NONE" }
                JobSortType.Due -> { if (date.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) else "NONE" }
                JobSortType.Category -> { job.categoryType().string() }
                JobSortType.Priority -> { job.priority().string() }
                JobSortType.Status -> { job.status().string() }
                JobSortType.Creator -> { job.creatorName }
                JobSortType.Assigned -> { if (job.assignedUsers.size > 0) job.getAssignedUserNames() else "NONE" }
            }
            jobSection.setSection(date, title)
            jobSection.itemList.add(job)
            adapter.addSection(jobSection)
        }
    }

    /**
     * Inside a section, jobs are always ordered by lastUpdatedDate with the newest first, whatever
     * sortAscending says. sortAscending orders only the sections.
     */
    private fun addJobToSection(jobsList: ArrayList<Job>, job: Job) {
        jobsList.add(job)
        jobsList.sortWith { a, b ->
            if (a.lastUpdatedDate < b.lastUpdatedDate) 1
            else if (a.lastUpdatedDate > b.lastUpdatedDate) -1
            else 0
        }
    }

    /**
     * Orders the adapter's sections for the current sort type and direction. Latest and Due sort
     * by section date; Creator and Assigned both use sortByName.
     */
    fun sortJobs() {

        when (jobSortType) {
            JobSortType.Latest,
            JobSortType.Due -> {
                if (sortAscending) {
                    adapter.sortByDateAscending()
                } else {
                    adapter.sortByDateDescending()
                }
            }

            JobSortType.Category -> {
                adapter.sortByCategory(sortAscending)
            }

            JobSortType.Priority -> {
                adapter.sortByPriority(sortAscending)
            }

            JobSortType.Status -> {
                adapter.sortByStatus(sortAscending)
            }

            JobSortType.Creator -> {
                adapter.sortByName(sortAscending)
            }

            JobSortType.Assigned -> {
                adapter.sortByName(sortAscending)
            }
        }

    }

    /**
     * Hides the tabs and the results and shows the filter chooser with all choices. Scope and
     * filtering are reset, so results appear only after a query is typed or a filter is tapped.
     */
    fun startSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.GONE
        recyclerView!!.visibility = View.GONE
        requireView().findViewById<View>(R.id.search_filter_header).visibility = View.VISIBLE
        resetJobFilter()
        searchFilterRecyclerView!!.visibility = View.VISIBLE
        searchFilterAdapter.notifyDataSetChanged()
        scope = JobFilterType.All
        filtering = false
        searching = true
    }

    /**
     * reloadTable rebuilds from the full `jobs` list, because `searching` is now false.
     */
    fun stopSearch() {
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.VISIBLE
        recyclerView!!.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.search_filter_header).visibility = View.GONE
        searchFilterRecyclerView!!.visibility = View.GONE
        searching = false
        reloadTable()
    }

    /**
     * The first keystroke collapses the chooser to the current scope, so a later tap there resets
     * the filter.
     */
    fun searchQuery(query: String) {
        if (!filtering) {
            setJobFilter(scope)
            filtering = true
        }
        filterQuery = query
        // Apply filter to jobs
        filterJobs(filterQuery)
        recyclerView!!.visibility = View.VISIBLE
    }

    /**
     * A job matches when its description or its short category description contains the query,
     * ignoring case. In category scopes the job's category type must match as well; for example,
     * Fuel maps to JobCategoryType.FuelTank. An empty query keeps every job in scope.
     */
    fun filterJobs(query: String) {
        filteredJobs.clear()
        when (scope) {
            JobFilterType.All -> {
                if (query.length > 0) {
                    for (j in jobs) {
                        if (j.description.contains(query, ignoreCase = true) || j.categoryDescriptionShort().contains(query, ignoreCase = true)) {
                            filteredJobs.add(j)
                        }
                    }
                } else {
                    filteredJobs.addAll(jobs)
                }
            }
            else -> {
                val jct = when (scope) {
                    JobFilterType.Equipment -> {JobCategoryType.Equipment}
                    JobFilterType.Paddock -> {JobCategoryType.Paddock}
                    JobFilterType.Fuel -> {JobCategoryType.FuelTank}
                    JobFilterType.Silo -> {JobCategoryType.Silo}
                    JobFilterType.Livestock -> {JobCategoryType.Livestock}
                    else -> {JobCategoryType.None}
                }
                if (query.length > 0) {
                    for (j in jobs) {
                        if (j.categoryType() == jct) {
                            if (j.description.contains(query, ignoreCase = true) || j.categoryDescriptionShort().contains(query, ignoreCase = true)) {
                                filteredJobs.add(j)
                            }
                        }
                    }
                } else {
                    for (j in jobs) {
                        if (j.categoryType() == jct) {
                            filteredJobs.add(j)
                        }
                    }
                }
            }
        }
        // createSections reads filteredJobs here, because searching is true whenever this method
        // is reached.
        reloadTable()
    }

    /**
     * Holds the header_id TextView of a section header row.
     */
    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var headerTitle = itemView.findViewById<View>(R.id.header_id) as TextView
    }

    interface OnListFragmentInteractionListener {
        /**
         * Implemented by the hosting context and called with the job that should be opened.
         */
        fun onListFragmentInteraction(item: Job?)
    }

    companion object {
        fun newInstance(): JobFragment {
            return JobFragment()
        }
    }


}
