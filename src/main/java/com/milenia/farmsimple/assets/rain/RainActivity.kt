/*
 * Shows a subscriber's rain gauges and rain records from Firebase Realtime Database in a sectioned
 * list, with a tab choosing which of the two is displayed. onStart attaches a child listener and a
 * value listener to each of the two database paths. The child listeners keep rainGauges and
 * rainRecords current, and each value listener marks its list as loaded and calls
 * checkInitialLoadComplete. Once both lists have loaded, initialLoad turns false, and from then on
 * reloadTable rebuilds the adapter's sections through createSections after every value event; a
 * tab change rebuilds them directly. Tapping a row opens a detail screen through mListener, and
 * swiping a row left asks for confirmation before deleting its database node, which the listeners
 * then drop from the list.
 */
package com.milenia.farmsimple.assets.rain

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityRainBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.RainGauge
import com.milenia.farmsimple.models.assets.RainRecord
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class RainActivity : BaseActivity() {

    private lateinit var binding: ActivityRainBinding
    private var recyclerView: RecyclerView? = null
    /**
     * Routes row taps to detail screens. The extras named rain_gauge_id and rain_record_id carry
     * the whole RainGauge or RainRecord object, not just its id, and the record screen also
     * receives the gauge list as it stands at the moment of the tap.
     */
    private var mListener: OnListInteractionListener = object : OnListInteractionListener {
        override fun onListInteractionListener(rainGauge: RainGauge) {
            val intent = Intent(this@RainActivity, RainGaugeDetailActivity::class.java)
            intent.putExtra("rain_gauge_id", rainGauge)
            startActivity(intent)
        }

        override fun onListInteractionListener(rainRecord: RainRecord) {
            val intent = Intent(this@RainActivity, RainRecordDetailActivity::class.java)
            intent.putExtra("rain_record_id", rainRecord)
            intent.putExtra("rain_gauge_list", rainGauges)
            startActivity(intent)
        }
    }
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var adapter = FsSectionedRecyclerViewAdapter()
    private var rainGaugeSections = ArrayList<RainGaugeSection>()
    private var rainRecordSections = ArrayList<RainRecordSection>()
    /**
     * Local copies of the database children, kept in step by the child listeners set up in
     * onStart. They outlive onStop and onStart, and are emptied wholesale only in onCreate while
     * initialLoad is set.
     */
    private var rainGauges = ArrayList<RainGauge>()
    private var rainRecords = ArrayList<RainRecord>()
    /**
     * The tab listener compares tab positions with RainSortType ordinals, so this value's ordinal
     * doubles as the index of its tab.
     */
    private var selectedRainTab = RainSortType.RainRecord
    /**
     * Each flag stays true until the matching value listener first fires; checkInitialLoadComplete
     * waits for both to be false.
     */
    private var rainGaugesInitialLoad = true
    private var rainRecordsInitialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()
        setActivityTitle("Rain")

        // Because positions are matched against enum ordinals, the tab order in the layout has to
        // follow the RainSortType order. A position that matches neither leaves the table
        // unchanged.
        binding.rainTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab!!.position) {
                    RainSortType.RainGauge.ordinal -> {
                        selectedRainTab = RainSortType.RainGauge
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                    RainSortType.RainRecord.ordinal -> {
                        selectedRainTab = RainSortType.RainRecord
                        createSections()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // Selects the tab for the starting selectedRainTab so that the highlighted tab agrees with
        // the list shown.
        binding.rainTabLayout.getTabAt(selectedRainTab.ordinal)?.select()

        recyclerView = binding.rainItemList
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = adapter
        // The swipe helper attaches to recyclerView, so this call has to come after recyclerView
        // is assigned.
        initSwipe()

        // While initialLoad is set, everything local is emptied and the FAB is hidden, so the
        // table stays blank until both value listeners have fired. Otherwise reloadTable builds
        // the table from whatever the lists hold, and the listeners attached in onStart fill them
        // in.
        if (initialLoad) {
            rainGauges.clear()
            rainRecords.clear()
            rainGaugeSections.clear()
            rainRecordSections.clear()
            adapter.getSectionsMap().clear()
            rainGaugesInitialLoad = true
            rainRecordsInitialLoad = true
            initialLoad = true
            binding.fab.visibility = View.GONE
        } else {
            reloadTable()
        }
    }

    /**
     * Both value listeners call this on every data change, not just the first. Until both lists
     * have loaded it does nothing; for example, it returns early when only the gauges have
     * arrived. After that, each call runs removeAllRecords on every gauge, clears initialLoad and
     * rebuilds the table.
     */
    fun checkInitialLoadComplete() {
        if (!rainGaugesInitialLoad && !rainRecordsInitialLoad) {
            for (gauge in rainGauges) {
                gauge.removeAllRecords()
            }
            initialLoad = false
            reloadTable()
        }
    }

    /**
     * Does nothing while initialLoad is set. Otherwise it rebuilds the sections for the current
     * tab and shows the FAB. If GeneralHelper.getItemToOpenId then matches the id of an item in
     * the current tab's list, it opens that item's detail screen just as a tap would.
     */
    fun reloadTable() {
        if (!initialLoad) {
            try {
                createSections()
                adapter.notifyDataSetChanged()
                binding.fab.visibility = View.VISIBLE
            } catch (e: Throwable) {}

            val itemToOpenId = GeneralHelper.getItemToOpenId()
            when (selectedRainTab) {
                RainSortType.RainGauge -> {
                    var itemToOpen: RainGauge? = null
                    for (item in rainGauges) {
                        if (item.id == itemToOpenId) {
                            itemToOpen = item
                            break
                        }
                    }
                    if (itemToOpen != null) {
                        mListener?.onListInteractionListener(itemToOpen)
                    }
                }
                RainSortType.RainRecord -> {
                    var itemToOpen: RainRecord? = null
                    for (item in rainRecords) {
                        if (item.id == itemToOpenId) {
                            itemToOpen = item
                            break
                        }
                    }
                    if (itemToOpen != null) {
                        mListener?.onListInteractionListener(itemToOpen)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Rebuilds the adapter's sections from scratch for the current tab. Gauges go into one
     * section, records are grouped by date string, and the FAB is rewired to create an item of
     * that tab's kind. The sections map has to be cleared first, because addRainGaugeToSection and
     * addRainRecordToSection both inspect what it already holds.
     */
    fun createSections() {
        rainGaugeSections.clear()
        rainRecordSections.clear()
        adapter.getSectionsMap().clear()
        when (selectedRainTab) {
            RainSortType.RainGauge -> {
                for (gauge in rainGauges) {
                    addRainGaugeToSection(gauge)
                }

                val activity = this
                // New gauges can be added only when the user's assetsEnabled() is true; the gauge
                // FAB opens the detail screen with no gauge extra.
                if (GeneralHelper.user.assetsEnabled()) {
                    binding.fab.visibility = View.VISIBLE
                    binding.fab.setOnClickListener {
                        activity.startActivity(Intent(activity, RainGaugeDetailActivity::class.java))
                    }
                } else {
                    binding.fab.visibility = View.GONE
                }
            }
            RainSortType.RainRecord -> {
                for (record in rainRecords) {
                    addRainRecordToSection(record)
                }
                binding.fab.visibility = View.VISIBLE

                val activity = this
                // Records can always be added, and the new-record screen is given the current
                // gauge list.
                binding.fab.setOnClickListener {
                    val intent = Intent(activity, RainRecordDetailActivity::class.java)
                    intent.putExtra("rain_gauge_list", rainGauges)
                    activity.startActivity(intent)
                }
            }
            else -> {}
        }
        sortRecords()
    }

    /**
     * Keeps all gauges in a single section. The first call creates it, and later calls append to
     * whichever section comes first in the map, which is that same section because createSections
     * cleared the map beforehand.
     */
    private fun addRainGaugeToSection(rainGauge: RainGauge) {
        if (adapter.getSectionsMap().isEmpty()) {
            val section = RainGaugeSection(mListener)
            section.setSection()
            section.itemList.add(rainGauge)
            adapter.addSection(section)
        } else {
            val key = adapter.getSectionsMap().keys.first()
            val section = adapter.getSection(key) as RainGaugeSection
            section.itemList.add(rainGauge)
        }
    }

    /**
     * Groups records by record.dateString(). A new section is made only when no title matches, so
     * titles stay unique and at most one section takes the record. The cast of each entry to
     * RainRecordSection holds because only record sections are added on this tab after the clear.
     * Two records with equal dateString values share one section; a record with a new string
     * starts its own section, seeded with its dateDouble and the gauge list.
     */
    private fun addRainRecordToSection(record: RainRecord) {
        val sectionName = record.dateString()

        var sectionFound = false
        for (entry in adapter.getSectionsMap().entries) {
            val section = entry.value as RainRecordSection
            if (section.title == sectionName) {
                addToSection(section.itemList, record)
                sectionFound = true
            }
        }

        if (!sectionFound) {
            val section = RainRecordSection(mListener)
            section.setSection(sectionName, record.dateDouble(), rainGauges)
            section.itemList.add(record)
            adapter.addSection(section)
        }
    }

    /**
     * Appends the record, then re-sorts the section newest first. The comparator returns 1 when
     * rec1.date is smaller, which places rec1 later. Example: adding a record dated 5 to a section
     * holding 9 and 3 gives 9, 5, 3.
     */
    private fun addToSection(recordList: ArrayList<RainRecord>, record: RainRecord) {
        recordList.add(record)
        recordList.sortWith { rec1, rec2 ->
            when {
                rec1.date < rec2.date -> 1
                rec1.date > rec2.date -> -1
                else -> 0
            }
        }
    }

    /**
     * Orders the sections themselves: by name on the gauge tab and newest date first on the record
     * tab. Sorting is skipped while initialLoad is set, because createSections can still run then
     * from a tab change.
     */
    private fun sortRecords() {
        if (!initialLoad) {
            if (selectedRainTab == RainSortType.RainGauge) {
                adapter.sortByName()
            } else {
                adapter.sortByDateDescending()
            }
        }
    }

    private fun initSwipe(){
        // Only left swipes are enabled and drag moves are refused, so each row supports
        // swipe-to-delete and nothing else.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.absoluteAdapterPosition
                val sectionType = adapter.getSectionItemViewType(position)
                // view type 0 is a section header, which cannot be deleted
                if (sectionType != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    if (selectedRainTab == RainSortType.RainGauge) {
                        // On the gauge tab a swipe has no effect unless assetsEnabled() is true.
                        if (GeneralHelper.user.assetsEnabled()) {
                            val item = (viewHolder as RainGaugeViewHolder).mItem
                            // Redraws the list so the swiped-away row comes back while the dialog
                            // is open. Nothing is removed locally here; deletion happens only if
                            // Delete is chosen.
                            adapter.notifyDataSetChanged()
                            if (item != null && direction == ItemTouchHelper.LEFT) {
                                val builder = AlertDialog.Builder(this@RainActivity, R.style.SwipeDialogTheme)
                                builder.setTitle("Delete Rain Gauge")
                                builder.setMessage("Are you sure you wish to delete this rain gauge?\n\nThis action cannot be undone")
                                builder.setPositiveButton("Delete") { dialog, _ ->
                                    db.child("subscribers/" + GeneralHelper.subscription.id + "/rainGauges/" + item.id).removeValue()
                                    dialog.dismiss()
                                }
                                builder.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.create().show()
                            }
                        }
                    } else if (selectedRainTab == RainSortType.RainRecord) {
                        // The cast relies on every non-header row on this tab being a
                        // RainRecordViewHolder.
                        val item = (viewHolder as RainRecordViewHolder).mItem
                        adapter.notifyDataSetChanged()
                        if (item != null && direction == ItemTouchHelper.LEFT) {
                            val builder = AlertDialog.Builder(this@RainActivity, R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Rain Record")
                            builder.setMessage("Are you sure you wish to delete this rain record?\n\nThis action cannot be undone")
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                db.child("subscribers/" + GeneralHelper.subscription.id + "/rainRecords/" + item.id).removeValue()
                                dialog.dismiss()
                            }
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // On the gauge tab with assetsEnabled() false, nothing is drawn and super is not
                // called, so the row does not follow the finger.
                if (selectedRainTab == RainSortType.RainRecord || GeneralHelper.user.assetsEnabled()) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        // The icon is a square of side height/3, inset by that same distance from
                        // the right, top and bottom edges. Example: a 150-pixel row gives a
                        // 50-pixel icon that spans from 100 to 50 pixels left of the right edge
                        // and from 50 to 100 pixels below the top.
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        val width = height / 3
                        val paint = Paint()
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // dX is negative during a left swipe, so the red rectangle runs from the
                        // row's right edge back to the point the row has slid to.
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)
                        val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val icon = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                        c.drawBitmap(deleteIcon, null, icon, paint)
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow closes the screen, and the event is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Listeners are attached on every start, and onStop calls removeAllFirebaseObservers. On
     * return, the database replays all current children into lists that may still hold entries
     * from before.
     */
    override fun onStart() {
        super.onStart()

        val rainGaugesRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/rainGauges")
        val rainGaugesListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Upserts by key instead of always appending, because children replayed after a
                // restart can already be in the list; a plain append would show them twice.
                var index = -1
                for (i in 0 until rainGauges.count()) {
                    if (rainGauges[i].id == dataSnapshot.key!!) {
                        index = i
                        break
                    }
                }
                if (index == -1) {
                    rainGauges.add(RainGauge(dataSnapshot.key!!, dataSnapshot))
                } else {
                    rainGauges[index] = RainGauge(dataSnapshot.key!!, dataSnapshot)
                }
            }

            // Changes to keys that are not in the list are ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var index = -1
                for (i in 0 until rainGauges.count()) {
                    if (rainGauges[i].id == dataSnapshot.key!!) {
                        index = i
                        break
                    }
                }
                if (index > -1) {
                    rainGauges[index] = RainGauge(dataSnapshot.key!!, dataSnapshot)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                var index = -1
                for (i in 0 until rainGauges.count()) {
                    if (rainGauges[i].id == dataSnapshot.key!!) {
                        index = i
                        break
                    }
                }
                if (index > -1) {
                    rainGauges.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The query orders children by their name field, which only decides the order in which new
        // gauges are appended to rainGauges; the displayed order comes from the adapter's sort.
        rainGaugesRef.orderByChild("name").addChildEventListener(rainGaugesListener)
        // Each listener is handed to an append call together with the reference it watches, and
        // onStop calls removeAllFirebaseObservers.
        appendChildFirebaseObserver(rainGaugesRef, rainGaugesListener)

        val rainGaugesValueListener = object : ValueEventListener {
            // This fires after the child listener has delivered the initial children, and again on
            // every later change. Each call drops entries deleted while the screen was stopped and
            // ends in checkInitialLoadComplete, which rebuilds the table; the child listeners
            // update the lists.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Example: local gauges with ids a, b and c against snapshot children a and c
                // leaves only a and c.
                rainGauges.removeAll { gauge -> dataSnapshot.children.none { it.key == gauge.id } }
                rainGaugesInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        rainGaugesRef.addValueEventListener(rainGaugesValueListener)
        appendValueFirebaseObserver(rainGaugesRef, rainGaugesValueListener)

        val rainRecordsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/rainRecords")
        val rainRecordsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var index = -1
                for (i in 0 until rainRecords.count()) {
                    if (rainRecords[i].id == dataSnapshot.key!!) {
                        index = i
                        break
                    }
                }
                if (index == -1) {
                    rainRecords.add(RainRecord(dataSnapshot.key!!, dataSnapshot))
                } else {
                    rainRecords[index] = RainRecord(dataSnapshot.key!!, dataSnapshot)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var index = -1
                for (i in 0 until rainRecords.count()) {
                    if (rainRecords[i].id == dataSnapshot.key!!) {
                        index = i
                        break
                    }
                }
                if (index > -1) {
                    rainRecords[index] = RainRecord(dataSnapshot.key!!, dataSnapshot)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                var index = -1
                for (i in 0 until rainRecords.count()) {
                    if (rainRecords[i].id == dataSnapshot.key!!) {
                        index = i
                        break
                    }
                }
                if (index > -1) {
                    rainRecords.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Records arrive ordered by their date field. As with gauges, this only affects the order
        // in which they are appended to rainRecords.
        rainRecordsRef.orderByChild("date").addChildEventListener(rainRecordsListener)
        appendChildFirebaseObserver(rainRecordsRef, rainRecordsListener)

        val rainRecordsValueListener = object : ValueEventListener {
            // Plays the same role as the gauge value listener: it prunes records missing from the
            // snapshot, marks records as loaded, and lets checkInitialLoadComplete rebuild once
            // the gauges have loaded too.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                rainRecords.removeAll { record -> dataSnapshot.children.none { it.key == record.id } }
                rainRecordsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        rainRecordsRef.addValueEventListener(rainRecordsValueListener)
        appendValueFirebaseObserver(rainRecordsRef, rainRecordsValueListener)
    }

    /**
     * This is the counterpart of the listeners registered in onStart. onStart adds a new set on
     * every start, so without this call each restart would stack another set of callbacks.
     */
    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * Two overloads let one listener object serve both gauge and record sections, and mListener
     * picks the detail screen by argument type.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(rainGauge: RainGauge)
        fun onListInteractionListener(rainRecord: RainRecord)
    }
}
