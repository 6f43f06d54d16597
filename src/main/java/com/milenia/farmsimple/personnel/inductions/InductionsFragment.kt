/*
 * Shows the subscription's inductions as a sectioned, sortable and searchable list that stays in
 * step with the Firebase Realtime Database. A child listener added in onStart keeps records
 * matched to subscribers/{subscription id}/inductions. A one-time value listener then ends the
 * initial load, and after that reloadTable rebuilds the adapter's sections from records, or from
 * filteredRecords while searching. The selected tab picks the grouping (operator, induction
 * template, completed day or created day), and reselecting it flips the direction. Swiping a
 * record left asks for confirmation and deletes it from the database, and the removal comes back
 * through the child listener.
 */
package com.milenia.farmsimple.personnel.inductions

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
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentInductionListBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.personnel.Induction
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The record lists, adapter and sort state are fields of the fragment rather than the view, so
 * they outlast a view that is destroyed and rebuilt.
 */
class InductionsFragment : BaseFragment() {

    /**
     * Callback the host uses to open a record; it is handed to every InductionsSection and also
     * called by reloadTable when GeneralHelper.itemToOpenId matches a loaded record.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(record: Induction)
    }

    /**
     * Set to the host activity in onAttach and cleared in onDetach, so a section created while
     * detached receives null.
     */
    private var mListener: InductionsFragment.OnListFragmentInteractionListener? = null
    /**
     * Root reference; every path used below is built from GeneralHelper.subscription.id.
     */
    private val db = FirebaseDatabase.getInstance().reference
    private var _binding: FragmentInductionListBinding? = null
    @Suppress("RECEIVER_NULL_TO_NOT_NULL_TYPE_MISMATCH")
    private val binding get() = _binding!!
    private var recyclerView: RecyclerView? = null
    /**
     * Lives as long as the fragment, so its sections persist across view recreation until
     * createSections clears them.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Direction used by sortRecords; selecting a tab resets it to that sort type's default and
     * reselecting toggles it.
     */
    private var sortAscending = false
    /**
     * True while the SearchView is open; createSections then builds from filteredRecords and
     * reloadTable keeps the FAB hidden.
     */
    private var searching = false

    private val sections: ArrayList<InductionsSection> = ArrayList()

    /**
     * Every induction this user may see, in arrival order; onChildAdded rejects ids already
     * present.
     */
    private val records = ArrayList<Induction>()
    /**
     * Search subset of records, rebuilt by filterRecords on each query change.
     */
    private val filteredRecords = ArrayList<Induction>()
    /**
     * Grouping in use; the listeners below treat its ordinal as equal to the tab position.
     */
    private var recordSortType = InductionsSortType.Operator
    /**
     * Cleared when the single value event fires, that is once Firebase has delivered the existing
     * children.
     */
    private var inductionsInitialLoad: Boolean = true
    /**
     * While true, reloadTable and sortRecords do nothing, so the list isn't redrawn for each child
     * during the first load; checkInitialLoadComplete clears it.
     */
    private var initialLoad: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search view is never set up.
        setHasOptionsMenu(true)
    }

    companion object {
        fun newInstance() = InductionsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A binding is reused only if one still exists; after onDestroyView it is null and the
        // layout is inflated again.
        if (_binding == null) {
            _binding = FragmentInductionListBinding.inflate(inflater, container, false)
        }

        val tabLayout = binding.jobsTabLayout
        // A newly selected tab switches to the sort type with the same ordinal and shows its
        // default direction as an arrow in the label.
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == InductionsSortType.Operator.ordinal){
                    recordSortType = InductionsSortType.Operator
                    // default descending
                    sortAscending = false
                    tab.text = "${recordSortType.string()}▼"
                    // Sections must be rebuilt, not just resorted, because the grouping key has
                    // changed.
                    createSections()
                    adapter.notifyDataSetChanged()
                }else if (tab.position == InductionsSortType.Induction.ordinal){
                    recordSortType = InductionsSortType.Induction
                    // default ascending
                    sortAscending = true
                    tab.text = "${recordSortType.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }else if (tab.position == InductionsSortType.Completed.ordinal){
                    recordSortType = InductionsSortType.Completed
                    // default ascending
                    sortAscending = true
                    tab.text = "${recordSortType.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }else if (tab.position == InductionsSortType.Created.ordinal){
                    recordSortType = InductionsSortType.Created
                    // default ascending
                    sortAscending = true
                    tab.text = "${recordSortType.string()}▲"
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Restores the plain label to remove the arrow; the !! assumes every tab position
                // maps to a sort type.
                tab.text = InductionsSortType.valueOf(tab.position)!!.string()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Only the tab of the current grouping toggles direction; the grouping is
                // unchanged, so sections are resorted rather than rebuilt.
                if (recordSortType.ordinal == tab.position){
                    sortAscending = !sortAscending
                    if (sortAscending) {
                        tab.text = "${recordSortType.string()}▲"
                    }else{
                        tab.text = "${recordSortType.string()}▼"
                    }
                    sortRecords()
                    adapter.notifyDataSetChanged()
                }
            }
        })

        // Passes the tab for the kept recordSortType with its label and direction, so a recreated
        // view starts on the grouping chosen before.
        selectSortTab(tabLayout.getTabAt(recordSortType.ordinal), recordSortType.string(), sortAscending)

        // Set the adapter
        recyclerView = binding.jobList
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter

        // Attaches swipe handling to recyclerView, so it must come after the assignment above.
        initSwipe()

        // Set FAB Colour
        (requireActivity() as MainActivity).setFabColour(R.color.induction_colour)

        // On first creation the lists start empty and the spinner shows until
        // checkInitialLoadComplete runs; on a later view the kept records are redrawn at once.
        if (initialLoad) {
            records.clear()
            filteredRecords.clear()
            sections.clear()
            adapter.sectionsMap.clear()

            inductionsInitialLoad = true
            initialLoad = true

            binding.jobsProgress.visibility = View.VISIBLE
            binding.jobsListView.visibility = View.GONE
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }else {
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
        // Any host that does not implement the interaction listener fails immediately with a
        // RuntimeException.
        if (context is InductionsFragment.OnListFragmentInteractionListener) {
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

        // when first loading the form, the record may be loaded locally before we've added the listener
        // so lets look in our local list for the info
        val query = db.child("subscribers/${GeneralHelper.subscription.id}/inductions")
        // Each onStart registers a new listener, and Firebase first delivers every existing child
        // to it; the id check below stops those replays from duplicating records.
        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                for (item in records){
                    if (item.id == id) return
                }


                val record = Induction(dataSnapshot.key!!, dataSnapshot)

                // Users with user management rights see every induction; others only their own sent ones
                if (GeneralHelper.user.addEditUsersEnabled() || (record.operatorId == GeneralHelper.user.id && record.hasBeenSent())) {
                    records.add(record)
                    addRecordToSection(record)
                    // During the initial load, sortRecords and reloadTable are no-ops, so records
                    // are only collected; after it ends, each arrival redraws the list.
                    sortRecords()
                    reloadTable()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val record = Induction(id, dataSnapshot)

                // A changed record that is not already in records, for example one excluded by the
                // rights check in onChildAdded, is ignored.
                val index = records.indexOfFirst { it.id == record.id }
                if (index > -1) {
                    records[index] = record
                    reloadTable()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                val recordToDelete = records.indexOfFirst { it.id == dataSnapshot.key!! }

                // A swipe delete also ends here, which is how the deleted row leaves the list.
                if (recordToDelete > -1) {
                    records.removeAt(recordToDelete)
                    filteredRecords.removeAll { it.id == dataSnapshot.key }
                    reloadTable()
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        query.addChildEventListener(listener)

        // Add child observer to be removed when no longer needed
        appendChildFirebaseObserver(query, listener)

        // fires once the initial data has been delivered, ending the initial load
        // Firebase delivers a value event on this location only after the initial child events.
        // That marks the point where all existing inductions have been added and the list can
        // first be drawn.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // This fires once per onStart, so no listener is left behind; later changes reach
                // the table through the child listener.
                inductionsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {
            }
        })

    }

    /**
     * Rebuilds every section from scratch. Then, if GeneralHelper.itemToOpenId names a loaded
     * record, it asks the host to open it; this check repeats on each reload.
     */
    fun reloadTable(){
        if (!initialLoad) {
            // requireView throws once the view is gone, for example when a database event arrives
            // after onDestroyView; the catch drops that redraw and the open-record check below
            // still runs.
            try {
                requireView().findViewById<View>(R.id.jobs_progress).visibility = View.GONE
                requireView().findViewById<View>(R.id.jobs_list_view).visibility = View.VISIBLE

                createSections()
                adapter.notifyDataSetChanged()

                if (!searching){
                    (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
                }
            } catch (e: Throwable) {
            }

            val itemToOpenId = GeneralHelper.itemToOpenId

            // An id that matches no record leaves record null, and nothing is opened.
            val record = records.find { it.id == itemToOpenId }
            if (record != null)
            {
                mListener?.onListFragmentInteraction(record)
            }
        }
    }

    /**
     * Create the sections of the recycler adapter
     */
    fun createSections(){
        sections.clear()
        adapter.sectionsMap.clear()
        // While searching, only the filtered subset is grouped; after an empty query,
        // filteredRecords holds every record and the full list shows.
        if (!searching){
            for (record in records){
                addRecordToSection(record)
            }
        }else{
            for (record in filteredRecords){
                addRecordToSection(record)
            }
        }
        // Sections are appended in the order records are met, so sortRecords sets their final
        // order.
        sortRecords()
    }

    /**
     * Adds the record to each existing section whose key matches it under the current grouping; if
     * none matches, a new section titled from that key is created.
     */
    fun addRecordToSection(record: Induction) {
        var hasAddedToSection = false

        // For the name groupings this stays at the current time and only fills the section's date
        // field.
        var date = Date()
        when (recordSortType) {
            InductionsSortType.Operator -> {
                // check if any sections already exist with the given title
                for (i in adapter.sectionsMap) {
                    // Titles compare case-insensitively, so Smith and SMITH share a section; a
                    // section titled none in any case also takes records with an empty name.
                    if ((i.value as InductionsSection).title.equals(record.operatorName, ignoreCase = true) ||
                        ((i.value as InductionsSection).title.lowercase() == "none" && record.operatorName.isEmpty())
                    ) {
                        addRecordToSection((i.value as InductionsSection).itemList, record)
                        hasAddedToSection = true
                    }
                }
            }
            InductionsSortType.Induction -> {
                // check if any sections already exist with the given title
                for (i in adapter.sectionsMap) {
                    if ((i.value as InductionsSection).title.equals(record.templateName, ignoreCase = true) ||
                        ((i.value as InductionsSection).title.lowercase() == "none" && record.templateName.isEmpty())
                    ) {
                        addRecordToSection((i.value as InductionsSection).itemList, record)
                        hasAddedToSection = true
                    }
                }
            }
            InductionsSortType.Completed -> {
                // In this branch the condition is always true, so the day comes from
                // completedDate; the value is treated as seconds and scaled to milliseconds, so
                // 90000 becomes 90,000,000 ms.
                date = if (recordSortType == InductionsSortType.Completed) {
                    Date((record.completedDate * 1000).toLong())
                } else {
                    Date((record.createdDate * 1000).toLong())
                }
                val cal = Calendar.getInstance()
                cal.time = date

                // find section for the job
                for (i in adapter.sectionsMap) {
                    val suspectDate = Calendar.getInstance()
                    suspectDate.time = (i.value as InductionsSection).date
                    // Matching uses calendar year and day of year in the device's default time
                    // zone, so two records from the same day at different times share a section.
                    if (cal[Calendar.YEAR] == suspectDate[Calendar.YEAR] && cal[Calendar.DAY_OF_YEAR] == suspectDate[Calendar.DAY_OF_YEAR]) {
                        addRecordToSection((i.value as InductionsSection).itemList, record)
                        hasAddedToSection = true
                    }
                }
            }
            InductionsSortType.Created -> {
                // In this branch the condition is always false, so the day comes from createdDate.
                date = if (recordSortType == InductionsSortType.Completed) {
                    Date((record.completedDate * 1000).toLong())
                } else {
                    Date((record.createdDate * 1000).toLong())
                }
                val cal = Calendar.getInstance()
                cal.time = date

                // find section for the job
                for (i in adapter.sectionsMap) {
                    val suspectDate = Calendar.getInstance()
                    suspectDate.time = (i.value as InductionsSection).date
                    if (cal[Calendar.YEAR] == suspectDate[Calendar.YEAR] && cal[Calendar.DAY_OF_YEAR] == suspectDate[Calendar.DAY_OF_YEAR]) {
                        addRecordToSection((i.value as InductionsSection).itemList, record)
                        hasAddedToSection = true
                    }
                }
            }
        }

        if (!hasAddedToSection) {
            // create new section for the record
            val newSection = InductionsSection(mListener)

                // section title depends on the sort type
                val title = when(recordSortType){
                    InductionsSortType.Operator -> record.operatorName
                    InductionsSortType.Induction -> record.templateName
                    // A time of zero or less, such as a completedDate of 0, gives the title NONE
                    // instead of a formatted date.
                    InductionsSortType.Completed -> if (date.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) else "NONE"
                    InductionsSortType.Created -> if (date.time > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) else "NONE"
                }

                // setSection receives the record's day for the date groupings and the current time
                // for the name groupings.
                newSection.setSection(date, title, recordSortType)
                newSection.itemList.add(record)

                adapter.addSection(newSection)
        }
    }

    /**
     * Keeps each section's rows newest-created first by sorting again after every insert; for
     * example, with 300 and 100 present, adding 200 gives 300, 200, 100. Equal createdDate values
     * keep their order because the list sort is stable.
     */
    private fun addRecordToSection(recordList: ArrayList<Induction>, record: Induction)
    {
        // newest created first
        recordList.add(record)
        recordList.sortWith { record1: Induction, record2: Induction ->
            if (record1.createdDate < record2.createdDate) 1
            else if (record1.createdDate > record2.createdDate) -1
            else 0
        }
    }

    /**
     * Sort records
     */
    fun sortRecords(){
        // Skipped during the initial load; when loading ends, reloadTable reaches this through
        // createSections.
        if (!initialLoad) {
            when (recordSortType) {
                // Name groupings hand ordering to the adapter's sortByName, and date groupings to
                // its date sorts; the direction comes from sortAscending.
                InductionsSortType.Operator,
                InductionsSortType.Induction -> adapter.sortByName(sortAscending)
                InductionsSortType.Completed,
                InductionsSortType.Created -> if (sortAscending) adapter.sortByDateAscending() else adapter.sortByDateDescending()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_jobs, menu)

        // Associate searchable configuration with the SearchView
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem : MenuItem = menu.findItem(R.id.feature_search)
        val searchView = menuItem.actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Opening the search hides the tabs and the FAB but doesn't redraw, so the current list
        // stays until the query text first changes.
        searchView.setOnSearchClickListener {
            startSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.GONE)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Every text change refilters and redraws; submit is consumed with no further action.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })

        searchView.setOnCloseListener {
            stopSearch()
            (requireActivity() as MainActivity).setFabVisibility(View.VISIBLE)
            // Returning false lets the SearchView do its own close handling after the search state
            // is reset.
            false
        }
    }

    private fun initSwipe() {
        // Only left swipes are enabled, and dragging is off.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Ask for confirmation before deleting the swiped record

                if (GeneralHelper.userCanAddFiles(GeneralHelper.user)) {

                    // Adapter positions include header rows, and a swiped header is ignored.
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {

                        // The redraw brings the swiped row back into place; it stays in the list
                        // until the database removal comes back through onChildRemoved.
                        adapter.notifyDataSetChanged()

                        // The cast assumes every non-header row is an InductionViewHolder.
                        val record = (viewHolder as InductionViewHolder).mItem

                        if (record != null && direction == ItemTouchHelper.LEFT) {
                            // get confirmation from user to delete the record
                            // Builds a dialog box
                            val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Induction")
                            builder.setMessage("Are you sure you wish to delete this induction?\n\nThis action cannot be undone")
                            // Only the database node is removed here; the local lists change when
                            // onChildRemoved fires.
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                // remove item from database
                                db.child("subscribers/${GeneralHelper.subscription.id}/inductions/${record.id}").removeValue()
                                dialog.dismiss()
                            }
                            // cancel button
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            // show dialog
                            builder.create().show()
                        }
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                // Draw the delete background and icon while swiping
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){

                    // the swipe is a swipe action, not a drag and drop. Check that the user is correct
                    // and swiping a record not a header
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER || !GeneralHelper.userCanAddFiles(GeneralHelper.user)){
                        // Returning before super means a header row, or a row swiped by a user
                        // without file rights, is not moved.
                        return
                    }

                    val itemView = viewHolder.itemView
                    // icon inset: a third of the item height
                    val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3

                    val paint = Paint()
                    // Draw Rect with varying left side, equal to displacement dX
                    if (dX < 0) {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // dX is negative for a left swipe, so the coloured area grows leftwards
                        // from the right edge by the swipe distance.
                        c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), paint)
                        val img: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // For an item 90 px tall, height is 30, so the icon fills a 30 by 30
                        // square from 60 to 30 px left of the right edge, inset 30 px from the top
                        // and bottom.
                        c.drawBitmap(img, null, RectF(itemView.right - 2 * height, itemView.top + height, itemView.right - height, itemView.bottom - height), paint)
                        // super is called only for leftward offsets and moves the row over the
                        // background drawn above.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    fun checkInitialLoadComplete(){
        // Only the inductions load decides when loading ends; once it has finished, the table is
        // drawn for the first time.
        if (!inductionsInitialLoad ){
            initialLoad = false
            reloadTable()
        }
    }

    private fun startSearch(){
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.GONE
        searching = true
    }

    private fun stopSearch(){
        requireView().findViewById<View>(R.id.jobs_tab_view).visibility = View.VISIBLE
        // Closing the search makes createSections use the full records list again and redraws it.
        searching = false
        reloadTable()
    }

    fun searchQuery(query: String){
        filterRecords(query)
    }

    /**
     * Matches case-insensitive substrings in the template name, operator name or notes; for
     * example, fence matches a template named Fence Safety. An empty query copies every record.
     */
    private fun filterRecords(query: String){
        filteredRecords.clear()
        if (query.isNotEmpty()) {
            for (record in records) {
                if (record.templateName.contains(query, true) ||
                    record.operatorName.contains(query, true) ||
                    record.notes.contains(query, true)
                ) {
                    filteredRecords.add(record)
                }
            }
        } else {
            filteredRecords.addAll(records)
        }

        reloadTable()
    }

}
