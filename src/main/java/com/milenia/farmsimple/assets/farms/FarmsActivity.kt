/*
 * Shows the subscriber's farms as a sectioned list and keeps it in step with three Firebase paths
 * under subscribers/<subscription id>: farms, chemicalDepots and waterStorage. onStart clears all
 * local state, then attaches a child listener and a value listener to each path. Child events edit
 * the local lists, and the first value event of a path clears that path's initial-load flag.
 * reloadData then attaches each depot and water storage site to the farm whose id equals its
 * farmId, rebuilds the adapter's sections and redraws the list. Swiping a row left offers to
 * delete the farm, swiping right offers to archive or restore it, and onStop removes the
 * listeners.
 */
package com.milenia.farmsimple.assets.farms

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
import com.milenia.farmsimple.databinding.ActivityFarmsBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FarmsActivity : BaseActivity() {
    private lateinit var binding: ActivityFarmsBinding
    private lateinit var recyclerView: RecyclerView

    /**
     * Handed to every FarmSection created in addFarmToSection. Tapping a farm opens FarmActivity
     * with the whole Farm object under the "item_id" extra, not just its id.
     */
    private val mListener = object : OnListInteractionListener{
        override fun onListInteractionListener(farm: Farm){
            val intent = Intent(this@FarmsActivity, FarmActivity::class.java)
            intent.putExtra("item_id", farm)
            startActivity(intent)
        }
    }

    /**
     * Sections are keyed by title. createSections empties and refills sectionsMap, so the sections
     * are rebuilt from farms on each reload rather than edited in place.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Root reference. Every path this screen reads or writes is built from it plus the current
     * subscription id.
     */
    private var db : DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Local copies of the three Firebase paths, filled by the child listeners and emptied in
     * onStart. reloadData also copies depots and water storage sites into each matching Farm.
     */
    private val farms = ArrayList<Farm>()
    private val chemicalDepots = ArrayList<ChemicalDepot>()
    private val waterStorageSites = ArrayList<WaterStorage>()

    /**
     * Each flag is cleared by the first onDataChange of its path. reloadData returns early while
     * the farms or chemical depot flag is still true, so the list is first drawn only after both
     * initial batches have arrived. The flags are never set back to true, so after onStop and
     * onStart every incoming child triggers a full reload.
     */
    private var farmsInitialLoad = true
    private var chemicalDepotsInitialLoad = true
    private var waterStorageSitesInitialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFarmsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()
        setActivityTitle("Farms")

        recyclerView = binding.equipmentList
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = this.adapter

        // Users without assets enabled get no add button and no swipe actions. Tapping a row still
        // opens the farm.
        if (GeneralHelper.user.assetsEnabled()) {
            initSwipe()

            binding.fab.visibility = View.VISIBLE
            binding.fab.setOnClickListener {
                val fragment = AddFarmFragment()
                fragment.show(supportFragmentManager, "dialog")
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    private fun initSwipe(){
        // No drag directions and both horizontal swipe directions. onMove returns false, so rows
        // cannot be reordered.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT){
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The swipe changes no data here. notifyDataSetChanged rebinds the swiped row so
                // it returns to its place while the dialog is open. Rows change only when the
                // listeners in onStart report a database change.
                val adapter : FsSectionedRecyclerViewAdapter = this@FarmsActivity.adapter
                adapter.notifyDataSetChanged()
                (viewHolder as? FarmViewHolder)?.item?.let {
                    when (direction) {
                        ItemTouchHelper.LEFT -> {
                            val builder = AlertDialog.Builder(this@FarmsActivity, R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Farm")
                            builder.setMessage("Are you sure you wish to delete this farm?\n\nThis action cannot be undone")
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                db.child("subscribers/${GeneralHelper.subscription.id}/farms/${it.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                        ItemTouchHelper.RIGHT -> {
                            val builder = AlertDialog.Builder(this@FarmsActivity)
                            // The right swipe toggles the archived flag through Farm.update. An
                            // archived farm is offered Restore, any other farm is offered Archive,
                            // and this matches the icon that onChildDraw shows.
                            if (it.archived){
                                builder.setTitle("Restore Farm")
                                builder.setMessage("Are you sure you wish to restore this farm?")
                                builder.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.setPositiveButton("Restore") { dialog, _ ->
                                    it.update(hashMapOf("archived" to false))
                                    dialog.dismiss()
                                }
                            } else {
                                builder.setTitle("Archive Farm")
                                builder.setMessage("Are you sure you wish to archive this farm?")
                                builder.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.setPositiveButton("Archive") { dialog, _ ->
                                    it.update(hashMapOf("archived" to true))
                                    dialog.dismiss()
                                }
                            }
                            builder.create().show()
                        }
                    }
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Only swipes get a backdrop. For headers, or for a row whose item is null,
                // super.onChildDraw is not called either, so those rows are not moved with the
                // finger.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // skip section headers
                    if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != FsSectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        (viewHolder as FarmViewHolder).item?.let { farm ->
                            val itemView = viewHolder.itemView
                            // The icon is a square one third of the row height, inset by one third
                            // of the height from the side edge, the top and the bottom. Example: a
                            // 90 px row gives width 30, so on a left swipe the icon spans right−60
                            // to right−30 across and top+30 to bottom−30 down.
                            val height = itemView.bottom - itemView.top
                            val width = height.toFloat() / 3

                            val p = Paint()
                            // A negative dX is a left swipe, which means delete. The swipe_delete
                            // colour fills from right + dX to the right edge, so it grows as the
                            // row slides left.
                            if (dX < 0) {
                                p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                                val background = RectF(
                                    itemView.right + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)

                                val bitmap = BitmapFactory.decodeResource(
                                    resources,
                                    R.drawable.ic_delete
                                )
                                val iconDest = RectF(
                                    itemView.right - width * 2,
                                    itemView.top + width,
                                    itemView.right - width,
                                    itemView.bottom - width
                                )
                                c.drawBitmap(bitmap, null, iconDest, p)

                                // Called after the backdrop is drawn. It translates the row by dX,
                                // and the backdrop shows in the space the row leaves uncovered.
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
                                // A zero or positive dX is treated as a right swipe. The backdrop
                                // fills from the left edge to left + dX, and the icon is restore
                                // for an archived farm and archive for any other.
                                p.color = ResourcesCompat.getColor(resources, R.color.swipe_archive, null)
                                val background = RectF(
                                    itemView.left.toFloat(),
                                    itemView.top.toFloat(),
                                    itemView.left + dX,
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)

                                val bitmap = if (farm.archived){
                                    BitmapFactory.decodeResource(
                                        resources,
                                        R.drawable.ic_restore
                                    )
                                } else {
                                    BitmapFactory.decodeResource(
                                        resources,
                                        R.drawable.ic_archive
                                    )
                                }

                                val iconDest = RectF(
                                    itemView.left + width,
                                    itemView.top + width,
                                    itemView.left + width * 2,
                                    itemView.bottom - width
                                )
                                c.drawBitmap(bitmap, null, iconDest, p)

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
        // Attaching the helper here means swipes exist only when initSwipe was called from
        // onCreate.
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow closes the screen. The event is still passed to super, and super's result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This runs on every start, so all lists and sections are cleared and then refilled from the
     * listeners' initial events. Without the clears, a restart would add every child a second
     * time.
     */
    override fun onStart() {
        super.onStart()

        farms.clear()
        chemicalDepots.clear()
        waterStorageSites.clear()
        adapter.sectionsMap.clear()

        val farmsReference = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val childEventListener = object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, prevChildKey: String?) {
                // Each snapshot becomes a new Farm. While the initial flags are still set,
                // reloadData returns at once, so during the first load farms only accumulates.
                val id = snapshot.key!!
                val farm = Farm(id, snapshot)
                farms.add(farm)
                reloadData()
            }

            // The farm is replaced by a new object built from the snapshot, which carries none of
            // the depots or sites attached earlier. reloadData attaches them again. A change for
            // an id that is not in farms is ignored.
            override fun onChildChanged(snapshot: DataSnapshot, prevChildKey: String?) {
                val id = snapshot.key!!
                val farm = Farm(id, snapshot)
                val index = farms.indexOfFirst { it.id == id }
                if (index > -1) {
                    farms[index] = farm
                }
                reloadData()
            }

            override fun onChildMoved(snapshot: DataSnapshot, prevChildKey: String?) {}

            // Removes the farm by id. Its depots and sites stay in their own lists and are no
            // longer shown, because no farm matches their farmId.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                val id = snapshot.key!!
                val index = farms.indexOfFirst { it.id == id }
                if (index > -1) {
                    farms.removeAt(index)
                }
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Children are requested ordered by name, so the initial onChildAdded calls arrive in that
        // order. Section order is set separately by sortByTitle.
        farmsReference.orderByChild("name").addChildEventListener(childEventListener)
        // The reference and listener are recorded through the BaseActivity helper, and onStop
        // calls removeAllFirebaseObservers.
        appendChildFirebaseObserver(farmsReference, childEventListener)

        val valueEventListener = object : ValueEventListener{
            // Fires for the whole path on the first load and again on every later change. The
            // first call clears the flag, and each call rebuilds the list.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        farmsReference.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(farmsReference, valueEventListener)

        val chemicalDepotReference = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots")

        val chemicalDepotChildEventListener = object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, prevChildKey: String?) {
                val id = snapshot.key!!
                val chemicalDepot = ChemicalDepot(id, snapshot)
                chemicalDepots.add(chemicalDepot)
                reloadData()
            }

            override fun onChildChanged(snapshot: DataSnapshot, prevChildKey: String?) {
                val id = snapshot.key!!
                val chemicalDepot = ChemicalDepot(id, snapshot)
                // A changed depot is only attached to a farm already loaded. If its farmId matches
                // no farm yet, reloadData attaches it once that farm loads.
                val depotIndex = chemicalDepots.indexOfFirst { depot -> depot.id == id }
                if (depotIndex > -1) {
                    chemicalDepots[depotIndex] = chemicalDepot
                }
                // Removing the depot from every farm first handles a changed farmId. Example: a
                // depot moved from farm A to farm B leaves A's list, and the updated copy is added
                // to B, found by its new farmId.
                for (f in farms) f.chemicalDepots.removeAll { depot -> depot.id == id }
                val farm = farms.find{ it.id == chemicalDepot.farmId }
                farm?.let {
                    it.addChemicalDepot(chemicalDepot)
                    // Only the adapter is refreshed. Sections are not rebuilt, because no farm was
                    // added or renamed.
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot, prevChildKey: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val id = snapshot.key!!
                // The removed snapshot still holds the depot's last data, so its farmId finds the
                // farm to detach it from. A depot whose farm is not loaded is only dropped from
                // chemicalDepots.
                val chemicalDepot = ChemicalDepot(id, snapshot)
                chemicalDepots.removeAll { depot -> depot.id == id }
                val farm = farms.find{ it.id == chemicalDepot.farmId }
                farm?.let {
                    val index = it.chemicalDepots.indexOfFirst { depot -> depot.id == id }
                    if (index > -1) {
                        it.chemicalDepots.removeAt(index)
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        chemicalDepotReference.orderByChild("farmId").addChildEventListener(chemicalDepotChildEventListener)
        appendChildFirebaseObserver(chemicalDepotReference, chemicalDepotChildEventListener)

        val chemicalDepotValueEventListener = object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clears the depot flag. This is the second condition reloadData waits for before
                // drawing anything.
                chemicalDepotsInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        chemicalDepotReference.addValueEventListener(chemicalDepotValueEventListener)
        appendValueFirebaseObserver(chemicalDepotReference, chemicalDepotValueEventListener)

        val waterStorageReference = db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage")

        val waterStorageChildEventListener = object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, prevChildKey: String?) {
                val id = snapshot.key!!
                val waterStorage = WaterStorage(id, snapshot)
                waterStorageSites.add(waterStorage)
                reloadData()
            }

            override fun onChildChanged(snapshot: DataSnapshot, prevChildKey: String?) {
                val id = snapshot.key!!
                val waterStorage = WaterStorage(id, snapshot)
                val siteIndex = waterStorageSites.indexOfFirst { storageSite -> storageSite.id == id }
                if (siteIndex > -1) {
                    waterStorageSites[siteIndex] = waterStorage
                }
                // The same move handling as for depots: the site is detached from every farm, then
                // added to the farm named by its current farmId.
                for (f in farms) f.waterStorageSites.removeAll { storageSite -> storageSite.id == id }
                val farm = farms.find{ it.id == waterStorage.farmId }
                farm?.let {
                    it.addWaterStorageSite(waterStorage)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot, prevChildKey: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val id = snapshot.key!!
                // As with depots, farmId is read from the removed snapshot to find the owning
                // farm.
                val waterStorage = WaterStorage(id, snapshot)
                waterStorageSites.removeAll { storageSite -> storageSite.id == id }
                val farm = farms.find{ it.id == waterStorage.farmId }
                farm?.let {
                    val index = it.waterStorageSites.indexOfFirst { storageSite -> storageSite.id == id }
                    if (index > -1) {
                        it.waterStorageSites.removeAt(index)
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        waterStorageReference.orderByChild("farmId").addChildEventListener(waterStorageChildEventListener)
        appendChildFirebaseObserver(waterStorageReference, waterStorageChildEventListener)

        val waterStorageValueEventListener = object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clears the water storage flag and reloads, so sites that arrived earlier get
                // attached to their farms.
                waterStorageSitesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        waterStorageReference.addValueEventListener(waterStorageValueEventListener)
        appendValueFirebaseObserver(waterStorageReference, waterStorageValueEventListener)
    }

    /**
     * Rebuilds every section from farms in their current order and then sorts by title. Depots and
     * sites must already be attached, so reloadData calls this after linking them.
     */
    fun createSections() {
        this.adapter.sectionsMap.clear()
        for (farm in this.farms) {
            this.addFarmToSection(farm)
        }
        this.adapter.sortByTitle()
    }

    /**
     * Groups farms by name. A farm joins each existing section whose title equals its name,
     * ignoring case. Otherwise it gets a new FarmSection titled with displayName(). Example: if a
     * section titled "North" exists, a farm named "north" is added to it rather than getting its
     * own section. Every section this method adds is a FarmSection, which the cast relies on.
     */
    private fun addFarmToSection(farm: Farm) {
        val map = this.adapter.sectionsMap
        var containsFarm = false
        for ((_, value) in map) {
            if ((value as FarmSection).title.equals(farm.name, ignoreCase = true)) {
                value.itemList.add(farm)
                containsFarm = true
            }
        }
        if (!containsFarm) {
            val section = FarmSection(mListener)
            val title = farm.displayName()
            section.setSection(title)
            section.itemList.add(farm)
            this.adapter.addSection(title, section)
        }
    }

    /**
     * Called after each child add of any path, each farm change or removal and each value event.
     * It links every depot and water storage site to the farm whose id equals its farmId, then
     * rebuilds sections and redraws the whole list. Items whose farmId matches no farm stay in
     * their lists and are attached on a later reload, once that farm arrives.
     */
    fun reloadData(){
        if(farmsInitialLoad || chemicalDepotsInitialLoad) { return }
        for (farm in farms) {
            for (chemicalDepot in this.chemicalDepots) {
                if (chemicalDepot.farmId == farm.id) {
                    farm.addChemicalDepot(chemicalDepot)
                }
            }
            for (waterStorage in this.waterStorageSites) {
                if (waterStorage.farmId == farm.id){
                    farm.addWaterStorageSite(waterStorage)
                }
            }
        }

        createSections()
        adapter.sortByTitle()
        adapter.notifyDataSetChanged()
    }

    /**
     * Listeners are removed here and attached again in onStart, so the list is kept live only
     * while the screen is visible.
     */
    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * Click callback passed to each FarmSection. mListener is its implementation in this class.
     */
    interface OnListInteractionListener{
        fun onListInteractionListener(farm: Farm)
    }
}
