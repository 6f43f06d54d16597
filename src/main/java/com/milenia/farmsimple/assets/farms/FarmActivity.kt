/*
 * Shows one farm and six live lists of its assets: paddocks, fuel tanks, silos, water storage,
 * weather stations and chemical depots. onCreate reads the Farm passed in the launching intent,
 * binds each list to its adapter and decides which sections, swipe gestures and add button appear.
 * onStart attaches Firebase listeners that fill the adapters as children arrive, change or vanish,
 * and each change recomputes that section's header text and running total. onStop detaches them
 * through BaseActivity, so every onStart begins with cleared adapters and a fresh set of
 * listeners. A left swipe asks for confirmation and deletes the database node, and the listeners
 * then remove the row.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityFarmBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelTankStatus
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.PaddockStatus
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.SiloStatus
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlin.math.floor

/**
 * Row taps open the matching detail activity, and swipe confirmations write deletions to the
 * subscriber's database tree; the lists change only when the database reports the change back.
 */
class FarmActivity : BaseActivity() {
    companion object {
        /**
         * One key serves both ways: the incoming intent carries the Farm under it, and every
         * detail activity started from here receives the tapped item under it.
         */
        const val ARG_ITEM_ID = "item_id"
    }

    /**
     * Assigned in onCreate before any view is touched; every header text view and list below is
     * reached through it.
     */
    private lateinit var binding: ActivityFarmBinding
    /**
     * Set from the intent in onCreate and replaced by a freshly parsed Farm each time the farm
     * node changes in onStart; its id builds every database path used here.
     */
    private lateinit var farm: Farm
    /**
     * Each list view is bound once in onCreate, and the swipe helpers attach to these same
     * instances.
     */
    private lateinit var paddocksRecyclerView: RecyclerView
    private lateinit var fuelTanksRecyclerView: RecyclerView
    private lateinit var silosRecyclerView: RecyclerView
    private lateinit var waterStorageRecyclerView: RecyclerView
    private lateinit var weatherStationRecyclerView: RecyclerView
    private lateinit var chemicalDepotsRecyclerView: RecyclerView

    /**
     * Sums of converted sizes or capacities, reset and rebuilt by the matching update method on
     * each list change, and sent to FarmDetailActivity when the farm header is tapped.
     */
    private var totalPaddocksSize = 0.0
    private var totalFuelTanksSize = 0.0
    private var totalSilosSize = 0.0
    private var totalWaterStorageSize = 0.0

    /**
     * Built at construction, before onCreate runs; farm is only read inside the callback when a
     * row is tapped, by which point onCreate has assigned it.
     */
    private var paddocksAdapter = PaddocksRecyclerViewAdapter(object : FarmActivity.OnPaddockListInteractionListener
    {
        override fun onListInteractionListener(paddock: Paddock) {
            val intent = Intent(applicationContext, PaddockDetailActivity::class.java)
            intent.putExtra("farm_id", farm.id)
            intent.putExtra(ARG_ITEM_ID, paddock)
            startActivity(intent)
        }
    })

    /**
     * Tapping a fuel tank row opens its detail screen with the farm id and the tapped tank as
     * extras.
     */
    private var fuelTanksAdapter = FuelTanksRecyclerViewAdapter(object : FarmActivity
        .OnFuelTankListInteractionListener
    {
        override fun onListInteractionListener(fuelTank: FuelTank) {
            val intent = Intent(applicationContext, FuelTankDetailActivity::class.java)
            intent.putExtra("farm_id", farm.id)
            intent.putExtra(ARG_ITEM_ID, fuelTank)
            startActivity(intent)
        }
    })

    /**
     * Tapping a silo row opens its detail screen with the farm id and the tapped silo as extras.
     */
    private var silosAdapter = SilosRecyclerViewAdapter(object : FarmActivity
        .OnSiloListInteractionListener
    {
        override fun onListInteractionListener(silo: Silo) {
            val intent = Intent(applicationContext, SiloDetailActivity::class.java)
            intent.putExtra("farm_id", farm.id)
            intent.putExtra(ARG_ITEM_ID, silo)
            startActivity(intent)
        }
    })

    /**
     * Tapping a water storage row opens its detail screen; the item itself sits under a
     * subscriber-level node, but the farm id is still passed along.
     */
    private var waterStorageAdapter = WaterStorageRecyclerViewAdapter(object : FarmActivity
    .OnWaterStorageListInteractionListener
    {
        override fun onListInteractionListener(waterStorage: WaterStorage) {
            val intent = Intent(applicationContext, WaterStorageDetailActivity::class.java)
            intent.putExtra("farm_id", farm.id)
            intent.putExtra(ARG_ITEM_ID, waterStorage)
            startActivity(intent)
        }
    })

    /**
     * Tapping a weather station row opens its detail screen with the farm id and the tapped
     * station.
     */
    private var weatherStationsAdapter = WeatherStationRecyclerViewAdapter(object : FarmActivity
    .OnWeatherStationListInteractionListener
    {
        override fun onListInteractionListener(weatherStation: WeatherStation) {
            val intent = Intent(applicationContext, WeatherStationDetailActivity::class.java)
            intent.putExtra("farm_id", farm.id)
            intent.putExtra(ARG_ITEM_ID, weatherStation)
            startActivity(intent)
        }
    })

    /**
     * Tapping a chemical depot row opens its detail screen; this list is only filled when the
     * enterprise check in onStart passes.
     */
    private var chemicalDepotsAdapter = ChemicalDepotsRecyclerViewAdapter(object : FarmActivity
    .OnChemicalDepotListInteractionListener
    {
        override fun onListInteractionListener(chemicalDepot: ChemicalDepot) {
            val intent = Intent(applicationContext, ChemicalDepotDetailActivity::class.java)
            intent.putExtra("farm_id", farm.id)
            intent.putExtra(ARG_ITEM_ID, chemicalDepot)
            startActivity(intent)
        }
    })

    /**
     * Root of the Firebase database; every path below is built relative to it, starting with the
     * subscriber id from GeneralHelper.subscription.
     */
    private var db = FirebaseDatabase.getInstance().reference

    /**
     * Setup order matters: the binding must be inflated before the lists are wired, and the
     * adapters must be attached before the empty-state labels are computed from their counts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFarmBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()
        setActivityTitle("Farm")

        // get the farm data
        val extras: Bundle = intent.extras!!
        // The activity must be started with a Farm parcelable under ARG_ITEM_ID; when it is
        // missing, either !! throws and the screen cannot open.
        this.farm = extras.getParcelable<Farm>(ARG_ITEM_ID)!!

        // show the farm name in the textview
        findViewById<TextView>(R.id.farm_name_text_view).text = this.farm.name.uppercase()

        // set the listener for the farm details
        val farmGeneralLayout = findViewById<LinearLayout>(R.id.farm_general_layout)
        // The totals are read when the tap happens, not when the listener is set, so the detail
        // screen gets whatever the latest list update computed.
        farmGeneralLayout.setOnClickListener {
            val intent = Intent(applicationContext, FarmDetailActivity::class.java)
            intent.putExtra(ARG_ITEM_ID, this.farm)
            // Each total is in the unit chosen through GeneralHelper.general for that asset type,
            // as converted by the matching update method.
            intent.putExtra("paddocks_total_size_id", this.totalPaddocksSize)
            intent.putExtra("fuel_tanks_total_size_id", this.totalFuelTanksSize)
            intent.putExtra("silos_total_size_id", this.totalSilosSize)
            intent.putExtra("water_storage_total_size_id", this.totalWaterStorageSize)
            startActivity(intent)
        }

        // paddocks list
        paddocksRecyclerView = binding.paddockslist
        // Every list gets its own LinearLayoutManager; a layout manager cannot be shared between
        // RecyclerViews.
        paddocksRecyclerView.layoutManager = LinearLayoutManager(this)
        paddocksRecyclerView.adapter = paddocksAdapter
        // The adapters start empty here, and onStart clears them again before the listeners replay
        // the current children.
        paddocksAdapter.clearPaddocks()

        // fuel tanks list
        fuelTanksRecyclerView = binding.fuelTankslist
        fuelTanksRecyclerView.layoutManager = LinearLayoutManager(this)
        fuelTanksRecyclerView.adapter = fuelTanksAdapter
        fuelTanksAdapter.clearFuelTanks()

        // silos list
        silosRecyclerView = binding.siloslist
        silosRecyclerView.layoutManager = LinearLayoutManager(this)
        silosRecyclerView.adapter = silosAdapter
        silosAdapter.clearSilos()

        // water storage list
        waterStorageRecyclerView = binding.waterStorageList
        waterStorageRecyclerView.layoutManager = LinearLayoutManager(this)
        waterStorageRecyclerView.adapter = waterStorageAdapter
        waterStorageAdapter.clearWaterStorage()

        // weather stations list
        weatherStationRecyclerView = binding.weatherStationsList
        weatherStationRecyclerView.layoutManager = LinearLayoutManager(this)
        weatherStationRecyclerView.adapter = weatherStationsAdapter
        weatherStationsAdapter.clearWeatherStations()

        // chemical depots list
        chemicalDepotsRecyclerView = binding.chemicalDepotsList
        chemicalDepotsRecyclerView.layoutManager = LinearLayoutManager(this)
        chemicalDepotsRecyclerView.adapter = chemicalDepotsAdapter
        chemicalDepotsAdapter.clearChemicalDepots()

        // paddock size string
        if (this.farm.numPaddocks == 0) {
            // With zero paddocks, no onChildAdded will ever fire, so the empty-state text would
            // never be set; calling the update now writes it from the empty adapter. Farms with
            // paddocks get their label from the listeners instead.
            updateTotalPaddocksSize()
        }

        // fuel tank size string
        if (this.farm.numFuelTanks == 0) {
            updateTotalFuelTankSize()
        }

        // silos size string
        if (this.farm.numSilos == 0) {
            updateTotalSilosSize()
        }

        // water storage size string
        if (this.farm.waterStorageSites.size == 0) {
            // Water storage has no count field on the farm and uses the size of waterStorageSites,
            // the list that the onStart listener also adds to and removes from.
            updateTotalWaterStorageSize()
        }

        // weather stations size string
        if (this.farm.weatherStations.size == 0) {
            // Same reasoning as above: without stations no listener callback runs, so the empty
            // title has to be written now.
            updateWeatherStationsTitle()
        }

        // weather stations title is always visible
        binding.farmWeatherStationsHeader.visibility = View.VISIBLE
        // Both the header and the list stay visible even when empty, so the "no weather stations"
        // text can show.
        binding.weatherStationsList.visibility = View.VISIBLE

        // hide chemical depots if enterprise is not enabled
        if (GeneralHelper.enterpriseAvailable()) {
            // chemical depots size string
            if (this.farm.chemicalDepots.size == 0) {
                // Only reached when enterprise features are available; otherwise the whole
                // chemical depot section is hidden below and never filled.
                updateChemicalDepotsTitle()
            }
            // remove bottom padding from weather stations list
            binding.weatherStationsList.setPaddingRelative(0, 0, 0, 0)
        } else {
            // hide the chemicals depots header and list if not enterprise
            binding.farmChemicalDepotsHeader.visibility = View.GONE
            // The list is hidden as well as the header, and onStart skips attaching its listener
            // under the same check.
            binding.chemicalDepotsList.visibility = View.GONE
            // add bottom padding for weather stations list
            binding.weatherStationsList.setPaddingRelative(0, 0, 0, 200)
        }

        // initialize list swipes if assets enabled
        if (GeneralHelper.user.assetsEnabled()) {
            // Swipe-to-delete is only attached when the user has assets enabled; without it
            // swiping a row does nothing.
            initPaddocksSwipe()
            initFuelTanksSwipe()
            initSilosSwipe()
            initWaterStorageSwipe()
            initWeatherStationsSwipe()
            initChemicalDepotsSwipe()
            // show fab if assets enabled
            binding.farmFab.visibility = View.VISIBLE
            // show the dialog fragment for adding items
            binding.farmFab.setOnClickListener {
                // The add dialog only receives the farm id; anything it creates reaches these
                // lists through the database listeners in onStart.
                val addToFarmFragment = AddToFarmFragment.newInstance(farm.id)
                addToFarmFragment.show(supportFragmentManager, "dialog")
            }

        } else {
            // Without asset rights the floating button is hidden, so nothing can be added from
            // this screen.
            binding.farmFab.visibility = View.GONE
        }
    }

    /**
     * Attaches a left-swipe gesture to the paddock list whose confirmation deletes the paddock in
     * the database; the row itself disappears only when onChildRemoved fires.
     */
    private fun initPaddocksSwipe() {
        // initialize the swipe gesture
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT
            ) {
                // Dragging is disabled, so a move never happens.
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Drag directions are 0, so no drag starts and this answer is never acted on.
                    return false
                }

                // Runs once the swipe passes the threshold; the dialog decides whether anything is
                // actually deleted.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // bindingAdapterPosition is the row's index in this adapter, which is what
                    // getPaddock expects.
                    val position = viewHolder.bindingAdapterPosition
                    val item = paddocksAdapter.getPaddock(position)
                    // The swiped row has been slid off screen but is still in the adapter; a full
                    // refresh redraws it in place so that cancelling leaves the list unchanged.
                    paddocksAdapter.notifyDataSetChanged()
                    // If no paddock is found for the position, no dialog is shown and the swipe
                    // has no effect.
                    item?.let {
                        val activity = this@FarmActivity
                        // create the dialog builder
                        val builder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        // set the title
                        builder.setTitle("Delete ${GeneralHelper.general.paddockNomenclature().string()}")
                        // set the message
                        builder.setMessage("Are you sure you wish to delete this ${GeneralHelper.general.paddockNomenclature().string()}?\n\nThis action cannot be undone")
                        // Cancelling only closes the dialog; the row was already redrawn above.
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            // cancel
                            dialog.dismiss()
                        }
                        // Two nodes are removed: the paddock map keyed by the paddock id at
                        // subscriber level, and the paddock under this farm; removing the second
                        // one fires onChildRemoved, which drops the row and updates the total.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // delete the paddock and associated paddock map
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps/${item.id}").removeValue()
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/farms/${activity.farm.id}/paddocks/${item.id}").removeValue()
                            // dismiss the dialog
                            dialog.dismiss()
                        }
                        // show the dialog
                        builder.create().show()
                    }
                }

                // Paints a red-style strip and a delete icon behind the row during the swipe, then
                // lets the base class move the row itself.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // Only swipes are painted; idle and drag states fall through to the default
                    // drawing.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom - itemView.top
                        // The icon size is a third of the row height: for a 90 px row, width is
                        // 30.
                        val width = height / 3f
                        // define colour
                        val p = Paint()
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // dX is negative while swiping left, so with dX = -120 the strip spans
                        // from 120 px left of the right edge to the right edge, growing as the row
                        // slides.
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // The icon box sits one icon width in from the right edge and one width in
                        // from top and bottom: with a 90 px row it spans right-60 to right-30
                        // horizontally and top+30 to bottom-30 vertically, a 30 by 30 square.
                        val iconDst = RectF(
                            itemView.right - 2 * width,
                            itemView.top + width,
                            itemView.right - width,
                            itemView.bottom - width
                        )
                        // A null source rectangle draws the whole bitmap scaled into iconDst.
                        c.drawBitmap(icon, null, iconDst, p)
                    }
                    // The base implementation translates the row by dX and dY; without this call
                    // the row would not move with the finger.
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
        // attach the swipe to the recyclerview
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Binding the helper to this RecyclerView is what makes the callback above receive swipes
        // from the paddock list.
        itemTouchHelper.attachToRecyclerView(paddocksRecyclerView)
    }

    /**
     * Same swipe and confirmation flow as for paddocks, applied to fuel tanks; only the one fuel
     * tank node under the farm is deleted.
     */
    private fun initFuelTanksSwipe() {
        // initialize the swipe gesture
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.bindingAdapterPosition
                    // The position is read before the refresh, while the holder still refers to
                    // the swiped row.
                    val item = fuelTanksAdapter.getFuelTank(position)
                    // Redraws the swiped row back into place; the row leaves only when the
                    // database deletion comes back through onChildRemoved.
                    fuelTanksAdapter.notifyDataSetChanged()
                    item?.let {
                        val activity = this@FarmActivity
                        // create the dialog builder
                        val builder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        // set the title
                        builder.setTitle("Delete Fuel Tank")
                        // set the message
                        builder.setMessage("Are you sure you wish to delete this fuel tank?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            // cancel
                            dialog.dismiss()
                        }
                        // Deleting farms/{farm}/fuelTanks/{id} triggers the fuel tank
                        // onChildRemoved in onStart, which drops the row and recomputes the
                        // capacity total.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // delete the fuel tank
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/farms/${activity.farm.id}/fuelTanks/${item.id}").removeValue()
                            // dismiss the dialog
                            dialog.dismiss()
                        }
                        // show the dialog
                        builder.create().show()
                    }
                }

                // Draws the same strip and icon as the paddock swipe, sized from the row height.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // Painting happens only in the swipe state; other states use the default
                    // drawing.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom - itemView.top
                        val width = height / 3f
                        // define colour
                        val p = Paint()
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDst = RectF(
                            itemView.right - 2 * width,
                            itemView.top + width,
                            itemView.right - width,
                            itemView.bottom - width
                        )
                        // The icon is scaled into the computed square box.
                        c.drawBitmap(icon, null, iconDst, p)
                    }
                    // The base class performs the actual translation of the row.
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
        // attach the swipe to the recyclerview
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Attaches the fuel tank swipe callback to the fuel tank list only.
        itemTouchHelper.attachToRecyclerView(fuelTanksRecyclerView)
    }

    /**
     * Same swipe and confirmation flow, applied to silos stored under the farm node.
     */
    private fun initSilosSwipe() {
    // initialize the swipe gesture
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.bindingAdapterPosition
                    // getSilo returns a nullable item; the dialog only opens for a non-null one.
                    val item = silosAdapter.getSilo(position)
                    // Redraws the slid-out row; nothing is removed locally.
                    silosAdapter.notifyDataSetChanged()
                    item?.let {
                        val activity = this@FarmActivity
                        // create the dialog builder
                        val builder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        // set the title
                        builder.setTitle("Delete Silo")
                        // set the message
                        builder.setMessage("Are you sure you wish to delete this silo?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            // cancel
                            dialog.dismiss()
                        }
                        // Removing the silo node fires onChildRemoved for the silo listener, which
                        // updates the list and the capacity total.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // delete the silo
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/farms/${activity.farm.id}/silos/${item.id}").removeValue()
                            // dismiss the dialog
                            dialog.dismiss()
                        }
                        // show the dialog
                        builder.create().show()
                    }
                }

                // Same painting of strip and icon as the other lists.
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
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom - itemView.top
                        val width = height / 3f
                        // define colour
                        val p = Paint()
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDst = RectF(
                            itemView.right - 2 * width,
                            itemView.top + width,
                            itemView.right - width,
                            itemView.bottom - width
                        )
                        // The bitmap is scaled into the computed square.
                        c.drawBitmap(icon, null, iconDst, p)
                    }
                    // The base class moves the row with the swipe.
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
        // attach the swipe to the recyclerview
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Binds the silo swipe callback to the silo list.
        itemTouchHelper.attachToRecyclerView(silosRecyclerView)
    }

    /**
     * Swipe deletion for water storage, whose records live under a subscriber-wide node rather
     * than under the farm.
     */
    private fun initWaterStorageSwipe() {
        // initialize the swipe gesture
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.bindingAdapterPosition
                    // getWaterStorage returns a nullable item; the dialog only opens for a
                    // non-null one.
                    val item = waterStorageAdapter.getWaterStorage(position)
                    // Redraws the row so that a cancelled dialog leaves the list unchanged.
                    waterStorageAdapter.notifyDataSetChanged()
                    item?.let {
                        val activity = this@FarmActivity
                        val builder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Water Storage")
                        builder.setMessage("Are you sure you wish to delete this water storage?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        // Deletes waterStorage/{id} at subscriber level; the listener in onStart,
                        // filtered by farmId, then removes it from the adapter and from
                        // farm.waterStorageSites.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // delete the water storage
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage/${item.id}").removeValue()
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }

                // Same painting of strip and icon as the other lists.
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
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom - itemView.top
                        val width = height / 3f
                        // define colour
                        val p = Paint()
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDst = RectF(
                            itemView.right - 2 * width,
                            itemView.top + width,
                            itemView.right - width,
                            itemView.bottom - width
                        )
                        // The bitmap is scaled into the computed square.
                        c.drawBitmap(icon, null, iconDst, p)
                    }
                    // The base class moves the row with the swipe.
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
        // attach the swipe to the recyclerview
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Binds the water storage swipe callback to its list.
        itemTouchHelper.attachToRecyclerView(waterStorageRecyclerView)
    }

    /**
     * Swipe deletion for weather stations, also stored in a subscriber-wide node keyed by station
     * id.
     */
    private fun initWeatherStationsSwipe() {
        // initialize the swipe gesture
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.bindingAdapterPosition
                    // getWeatherStation returns a nullable item; the dialog only opens for a
                    // non-null one.
                    val item = weatherStationsAdapter.getWeatherStation(position)
                    // Redraws the row; the station stays listed until the database reports its
                    // removal.
                    weatherStationsAdapter.notifyDataSetChanged()
                    item?.let {
                        val activity = this@FarmActivity
                        val builder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Weather Station")
                        builder.setMessage("Are you sure you wish to delete this weather station?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        // Removing weatherStations/{id} fires the station listener's
                        // onChildRemoved, which updates the adapter, farm.weatherStations and the
                        // section title.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // delete the weather station
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/weatherStations/${item.id}").removeValue()
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }

                // Same painting of strip and icon as the other lists.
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
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom - itemView.top
                        val width = height / 3f
                        // define colour
                        val p = Paint()
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDst = RectF(
                            itemView.right - 2 * width,
                            itemView.top + width,
                            itemView.right - width,
                            itemView.bottom - width
                        )
                        // The bitmap is scaled into the computed square.
                        c.drawBitmap(icon, null, iconDst, p)
                    }
                    // The base class moves the row with the swipe.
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
        // attach the swipe to the recyclerview
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Binds the weather station swipe callback to its list.
        itemTouchHelper.attachToRecyclerView(weatherStationRecyclerView)
    }

    /**
     * Swipe deletion for chemical depots; it is attached whenever assets are enabled, even when
     * the enterprise check has hidden this list.
     */
    private fun initChemicalDepotsSwipe() {
        // initialize the swipe gesture
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.bindingAdapterPosition
                    // getChemicalDepot returns a nullable item; the dialog only opens for a
                    // non-null one.
                    val item = chemicalDepotsAdapter.getChemicalDepot(position)
                    // Redraws the row so that a cancelled dialog leaves the list unchanged.
                    chemicalDepotsAdapter.notifyDataSetChanged()
                    item?.let {
                        val activity = this@FarmActivity
                        val builder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Chemical Depot")
                        builder.setMessage("Are you sure you wish to delete this chemical depot?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        // Deletes chemicalDepots/{id} at subscriber level; the listener in onStart
                        // then removes it from the adapter and farm.chemicalDepots and re-sorts.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            // delete the chemical depot
                            activity.db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots/${item.id}").removeValue()
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }

                // Same painting of strip and icon as the other lists.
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
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom - itemView.top
                        val width = height / 3f
                        // define colour
                        val p = Paint()
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDst = RectF(
                            itemView.right - 2 * width,
                            itemView.top + width,
                            itemView.right - width,
                            itemView.bottom - width
                        )
                        // The bitmap is scaled into the computed square.
                        c.drawBitmap(icon, null, iconDst, p)
                    }
                    // The base class moves the row with the swipe.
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
        // attach the swipe to the recyclerview
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        // Binds the chemical depot swipe callback to its list.
        itemTouchHelper.attachToRecyclerView(chemicalDepotsRecyclerView)
    }

    /**
     * Called from onCreate after setContentView; when the theme provides no action bar, no up
     * button is shown.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            // show the up button
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The up arrow closes this screen and returns to whatever started it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // The base class is still asked after finish(), so its own menu handling runs for every
        // item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every listener is attached here and detached in onStop, so data flows only while the screen
     * is visible; adapters are cleared first because a new child listener reports every existing
     * child through onChildAdded again.
     */
    override fun onStart() {
        super.onStart()

        // observe the farm reference
        val firebaseReference =
            db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farm.id}")
        // Watches the whole farm node so that renames made elsewhere show up here.
        val farmListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Replaces the farm object wholesale; the paths built below already used the id
                // read when onStart ran.
                farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // show the farm name in the textview
                findViewById<TextView>(R.id.farm_name_text_view).text = farm.name.uppercase()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // A value listener fires once with the current data on attach and again on every change
        // below the farm node.
        firebaseReference.addValueEventListener(farmListener)
        // The same reference and listener are passed to BaseActivity, whose
        // removeAllFirebaseObservers is called in onStop.
        appendValueFirebaseObserver(firebaseReference, farmListener)

        // observe paddocks node in database, add and remove as child nodes change
        paddocksAdapter.clearPaddocks()
        val paddocksFirebaseReference =
            db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farm.id}/paddocks")
        // Each callback rebuilds a Paddock from the snapshot, applies it to the adapter, refreshes
        // the whole list and recomputes the total, so the header always matches the adapter's
        // contents.
        val paddocksListener = object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // updatePaddock receives a Paddock parsed from the changed child, carrying its key
                // as id.
                val item = Paddock(dataSnapshot.key!!, dataSnapshot)
                paddocksAdapter.updatePaddock(item)
                paddocksAdapter.notifyDataSetChanged()
                updateTotalPaddocksSize()
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = Paddock(dataSnapshot.key!!, dataSnapshot)
                // On attach this runs once per existing paddock, in the name order set by the
                // query below, then once for each new one.
                paddocksAdapter.addPaddock(item)
                paddocksAdapter.notifyDataSetChanged()
                updateTotalPaddocksSize()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The snapshot passed on removal still holds the removed child's key and data, so
                // the Paddock built from it identifies the row to drop.
                val item = Paddock(dataSnapshot.key!!, dataSnapshot)
                paddocksAdapter.removePaddock(item)
                paddocksAdapter.notifyDataSetChanged()
                updateTotalPaddocksSize()
            }

            // Position changes caused by a renamed paddock arrive here and are not acted on; the
            // changed content is still applied through onChildChanged.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        // Ordering by the name child makes the initial onChildAdded calls arrive alphabetically.
        val paddocksQuery = paddocksFirebaseReference.orderByChild("name")
        paddocksQuery.addChildEventListener(paddocksListener)
        // The reference, not the query, is registered with BaseActivity alongside the listener.
        appendChildFirebaseObserver(paddocksFirebaseReference, paddocksListener)

        // observe fuel tanks node in database, add and remove as child nodes change
        fuelTanksAdapter.clearFuelTanks()
        // Fuel tanks live under the farm node, like paddocks and silos.
        val fuelTanksFirebaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farm.id}/fuelTanks")
        // Each callback parses a FuelTank, applies it to the adapter, refreshes the list and
        // recomputes the capacity total.
        val fuelTanksListener = object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = FuelTank(dataSnapshot.key!!, dataSnapshot)
                fuelTanksAdapter.updateFuelTank(item)
                fuelTanksAdapter.notifyDataSetChanged()
                updateTotalFuelTankSize()
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = FuelTank(dataSnapshot.key!!, dataSnapshot)
                fuelTanksAdapter.addFuelTank(item)
                fuelTanksAdapter.notifyDataSetChanged()
                updateTotalFuelTankSize()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The removal snapshot still carries the tank's key and data, which is what
                // removeFuelTank is given.
                val item = FuelTank(dataSnapshot.key!!, dataSnapshot)
                fuelTanksAdapter.removeFuelTank(item)
                fuelTanksAdapter.notifyDataSetChanged()
                updateTotalFuelTankSize()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        // Ordering by name makes the initial onChildAdded calls arrive alphabetically.
        val fuelTanksQuery = fuelTanksFirebaseReference.orderByChild("name")
        fuelTanksQuery.addChildEventListener(fuelTanksListener)
        appendChildFirebaseObserver(fuelTanksFirebaseReference, fuelTanksListener)

        // observe silos node in database, add and remove as child nodes change
        silosAdapter.clearSilos()
        // Silos live under the farm node as well.
        val silosFirebaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farm.id}/silos")
        // Each callback parses a Silo, applies it to the adapter, refreshes the list and
        // recomputes the capacity total.
        val silosListener = object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = Silo(dataSnapshot.key!!, dataSnapshot)
                silosAdapter.updateSilo(item)
                silosAdapter.notifyDataSetChanged()
                updateTotalSilosSize()
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = Silo(dataSnapshot.key!!, dataSnapshot)
                silosAdapter.addSilo(item)
                silosAdapter.notifyDataSetChanged()
                updateTotalSilosSize()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The removal snapshot still carries the silo's key and data, which is what
                // removeSilo is given.
                val item = Silo(dataSnapshot.key!!, dataSnapshot)
                silosAdapter.removeSilo(item)
                silosAdapter.notifyDataSetChanged()
                updateTotalSilosSize()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        // Ordering by name makes the initial onChildAdded calls arrive alphabetically.
        val silosQuery = silosFirebaseReference.orderByChild("name")
        silosQuery.addChildEventListener(silosListener)
        appendChildFirebaseObserver(silosFirebaseReference, silosListener)

        // observe water storage node in database, add and remove as child nodes change
        waterStorageAdapter.clearWaterStorage()
        // Water storage is stored per subscriber, not per farm; the query below narrows it to this
        // farm through each record's farmId.
        val waterStorageFirebaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage")
        // Unlike the farm-level lists, this listener also keeps farm.waterStorageSites in step
        // with the adapter, adding on onChildAdded and removing on onChildRemoved.
        val waterStorageListener = object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val waterStorage = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                waterStorageAdapter.updateWaterStorage(waterStorage)
                waterStorageAdapter.notifyDataSetChanged()
                // Only the adapter entry is updated on change; the matching entry in
                // farm.waterStorageSites is left as it was.
                updateTotalWaterStorageSize() // this also updates the labels

            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Each water storage record whose farmId equals this farm's id arrives here, once
                // per existing match on attach and again for each new one.
                val waterStorage = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                // add water storage item to the adapter
                waterStorageAdapter.addWaterStorage(waterStorage)
                // add the water storage site to the farm
                farm.addWaterStorageSite(waterStorage)
                // The refresh follows both the adapter and the farm list changes, so the redraw
                // sees the new item.
                waterStorageAdapter.notifyDataSetChanged()
                // update the textview
                updateTotalWaterStorageSize()
            }

            // Also fires when a record's farmId changes away from this farm, because it then
            // leaves the query's results.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val waterStorage = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                // remove water storage item from the adapter
                waterStorageAdapter.removeWaterStorage(waterStorage)
                // remove water storage from the farm's water storage sites
                for ((index, item) in farm.waterStorageSites.withIndex()) {
                    // Matching is by id, since the WaterStorage parsed from the snapshot is a new
                    // object.
                    if (item.id == waterStorage.id) {
                        farm.waterStorageSites.removeAt(index)
                        // Breaking right after removeAt ends the loop before the iterator would
                        // see the list change under it, which would otherwise throw
                        // ConcurrentModificationException.
                        break
                    }
                }
                // Refreshing after both removals keeps the list and the totals in step.
                waterStorageAdapter.notifyDataSetChanged()
                // update the textview
                updateTotalWaterStorageSize()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }
        }
        // equalTo on farmId keeps only this farm's sites; sites with no farmId or another farm's
        // id never reach the listener.
        val waterStorageQuery = waterStorageFirebaseReference.orderByChild("farmId").equalTo(farm.id)
        waterStorageQuery.addChildEventListener(waterStorageListener)
        // The unfiltered reference is registered with BaseActivity together with the listener.
        appendChildFirebaseObserver(waterStorageFirebaseReference, waterStorageListener)

        // observe weather stations node in database, add and remove as child nodes change
        weatherStationsAdapter.clearWeatherStations()
        // Weather stations are also stored per subscriber and narrowed to this farm by farmId
        // below.
        val weatherStationsFirebaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/weatherStations")
        // Each callback keeps the adapter and farm.weatherStations in step and rewrites the
        // section title; no size total is kept for stations.
        val weatherStationsListener = object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val weatherStation = WeatherStation(dataSnapshot.key!!, dataSnapshot)
                weatherStationsAdapter.updateWeatherStation(weatherStation)
                weatherStationsAdapter.notifyDataSetChanged()
                // Only the adapter entry is updated on change; farm.weatherStations is left as it
                // was.
                updateWeatherStationsTitle() // this also updates the labels

            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Fires once per existing station of this farm on attach, and again for each new
                // one.
                val weatherStation = WeatherStation(dataSnapshot.key!!, dataSnapshot)
                // add weather station item to the adapter
                weatherStationsAdapter.addWeatherStation(weatherStation)
                // add the weather station to the farm
                farm.addWeatherStation(weatherStation)
                weatherStationsAdapter.notifyDataSetChanged()
                // update the textview
                updateWeatherStationsTitle()
            }

            // Also fires when a station is reassigned to another farm, since it then drops out of
            // the filtered query.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val weatherStation = WeatherStation(dataSnapshot.key!!, dataSnapshot)
                // remove weather station item from the adapter
                weatherStationsAdapter.removeWeatherStation(weatherStation)
                // remove weather station from the weather stations list
                val index = farm.weatherStations.indexOfFirst { it.id == weatherStation.id }
                // indexOfFirst gives -1 when no station with that id is on the farm, and then
                // nothing is removed.
                if (index > -1) {
                    farm.weatherStations.removeAt(index)
                }
                // Refreshing after both removals keeps the list and the title in step.
                weatherStationsAdapter.notifyDataSetChanged()
                // update the textview
                updateWeatherStationsTitle()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }
        }
        // Only stations whose farmId equals this farm's id are delivered.
        val weatherStationsQuery = weatherStationsFirebaseReference.orderByChild("farmId").equalTo(farm.id)
        weatherStationsQuery.addChildEventListener(weatherStationsListener)
        // The unfiltered reference is registered with BaseActivity together with the listener.
        appendChildFirebaseObserver(weatherStationsFirebaseReference, weatherStationsListener)

        // observe chemical depots node in database, add and remove as child nodes change
        if (GeneralHelper.enterpriseAvailable()) {
            // The whole chemical depot observation is skipped when enterprise features are
            // unavailable, matching the hidden section from onCreate.
            chemicalDepotsAdapter.clearChemicalDepots()
            // Depots are stored per subscriber and narrowed to this farm by farmId below.
            val chemicalDepotsFirebaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots")
            // Each callback keeps the adapter and farm.chemicalDepots in step, re-sorts and
            // rewrites the title.
            val chemicalDepotsListener = object : ChildEventListener {
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val chemicalDepot = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                    chemicalDepotsAdapter.updateChemicalDepot(chemicalDepot)
                    // The query orders by farmId, which is the same for every delivered depot, so
                    // the adapter's own sortItems sets the display order after each change.
                    chemicalDepotsAdapter.sortItems()
                    chemicalDepotsAdapter.notifyDataSetChanged()
                    updateChemicalDepotsTitle() // this also updates the labels

                }

                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    // Fires once per existing depot of this farm on attach, and again for each new
                    // one.
                    val chemicalDepot = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                    // add chemical depot item to the adapter
                    chemicalDepotsAdapter.addChemicalDepot(chemicalDepot)
                    // add the chemical depot to the farm
                    farm.addChemicalDepot(chemicalDepot)
                    // Sorting after the add places the new depot by the adapter's ordering rather
                    // than by arrival.
                    chemicalDepotsAdapter.sortItems()
                    chemicalDepotsAdapter.notifyDataSetChanged()
                    // update the textview
                    updateChemicalDepotsTitle()
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    // The removal snapshot still holds the depot's key, which both removals match
                    // on.
                    val chemicalDepot = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                    // remove chemical depot item from the adapter
                    chemicalDepotsAdapter.removeChemicalDepot(chemicalDepot)
                    // remove chemical depot from the farm's chemical depots list
                    for ((index, item) in farm.chemicalDepots.withIndex()) {
                        // Matching is by id, since the ChemicalDepot parsed from the snapshot is a
                        // new object.
                        if (item.id == chemicalDepot.id) {
                            farm.chemicalDepots.removeAt(index)
                            // Leaving the loop right after removeAt stops the iterator before it
                            // sees the changed list.
                            break
                        }
                    }
                    // Sorting is repeated after removal, as after every change.
                    chemicalDepotsAdapter.sortItems()
                    chemicalDepotsAdapter.notifyDataSetChanged()
                    // update the textview
                    updateChemicalDepotsTitle()
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

                }
            }
            // Only depots whose farmId equals this farm's id are delivered.
            val chemicalDepotsQuery = chemicalDepotsFirebaseReference.orderByChild("farmId").equalTo(farm.id)
            chemicalDepotsQuery.addChildEventListener(chemicalDepotsListener)
            appendChildFirebaseObserver(chemicalDepotsFirebaseReference, chemicalDepotsListener)
        }
    }

    /**
     * Pairs with onStart: the listeners are dropped here, and onStart clears the adapters and
     * attaches new ones.
     */
    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * Sums every paddock not marked Archived, converted to the user's paddock unit, and writes the
     * header; with an empty adapter it writes the no-paddocks text instead.
     */
    fun updateTotalPaddocksSize() {
        // Reset first so that repeated calls from every listener callback do not keep adding to
        // the old sum.
        totalPaddocksSize = 0.0
        val count = paddocksAdapter.paddocksCount()
        if (count > 0) {
            // update total size of paddocks in farm
            for (i: Int in 0 until count) {
                val paddock = paddocksAdapter.getPaddock(i)
                paddock?.let {
                    // Archived paddocks stay in the list but add nothing to the total.
                    if (it.status() != PaddockStatus.Archived) {
                        this.totalPaddocksSize += it.convert(GeneralHelper.general.paddockUnits())
                    }
                }
            }
            // Whole sums print with no decimals and others with one: 12.0 prints as 12, while 12.5
            // prints as 12.5, followed by the unit name.
            if (this.totalPaddocksSize == floor(this.totalPaddocksSize)) {
                binding.paddocksTotalSizeTextView.text = String.format(
                    "${GeneralHelper.general.paddockNomenclature().strings().uppercase()}: %.0f ",
                    this.totalPaddocksSize
                ) + GeneralHelper.general.paddockUnits().string()
            } else {
                // The one-decimal branch rounds the sum to one place for display only; the stored
                // total keeps full precision.
                binding.paddocksTotalSizeTextView.text = String.format(
                    "${GeneralHelper.general.paddockNomenclature().strings().uppercase()}: %.1f ",
                    this.totalPaddocksSize
                ) + GeneralHelper.general.paddockUnits().string()
            }
        } else {
            // no paddocks in farm
            binding.paddocksTotalSizeTextView.text =
                "THIS FARM HAS NO ${GeneralHelper.general.paddockNomenclature().strings().uppercase()}"
        }
    }

    /**
     * Same scheme as the paddock total, for fuel tank capacities in the user's fuel unit, leaving
     * out archived tanks.
     */
    fun updateTotalFuelTankSize() {
        // Reset before summing, since every fuel tank callback calls this again.
        totalFuelTanksSize = 0.0
        val count = fuelTanksAdapter.fuelTanksCount()
        if (count > 0) {
            // update total size of fuel tank in farm
            for (i: Int in 0 until count) {
                val fuelTank = fuelTanksAdapter.getFuelTank(i)
                fuelTank?.let {
                    // Archived tanks stay listed but add no capacity.
                    if (it.status() != FuelTankStatus.Archived) {
                        this.totalFuelTanksSize += it.convertCapacity(GeneralHelper.general.fuelUnits())
                    }
                }
            }
            // A whole total such as 5000.0 prints as 5000, and a fractional one such as 2500.5
            // prints as 2500.5.
            if (this.totalFuelTanksSize == floor(this.totalFuelTanksSize)) {
                binding.fuelTanksTotalSizeTextView.text = String.format(
                    "FUEL TANKS: %.0f ",
                    this.totalFuelTanksSize
                ) + GeneralHelper.general.fuelUnits().string()
            } else {
                binding.fuelTanksTotalSizeTextView.text = String.format(
                    "FUEL TANKS: %.1f ",
                    this.totalFuelTanksSize
                ) + GeneralHelper.general.fuelUnits().string()
            }
        } else {
            // no fuel tanks in farm
            binding.fuelTanksTotalSizeTextView.text = "THIS FARM HAS NO FUEL TANKS"
        }
    }

    /**
     * Same scheme for silo capacities in the user's silo unit, leaving out archived silos.
     */
    fun updateTotalSilosSize() {
        // Reset before summing, since every silo callback calls this again.
        totalSilosSize = 0.0
        val count = silosAdapter.silosCount()
        if (count > 0) {
            // update total size of silos in farm
            for (i: Int in 0 until count) {
                val silo = silosAdapter.getSilo(i)
                silo?.let {
                    // Archived silos stay listed but add no capacity.
                    if (it.status() != SiloStatus.Archived) {
                        this.totalSilosSize += it.convertCapacity(GeneralHelper.general.siloUnits())
                    }
                }
            }
            // A whole total prints with no decimals and any other with one, followed by the unit
            // name.
            if (this.totalSilosSize == floor(this.totalSilosSize)) {
                binding.silosTotalSizeTextView.text = String.format(
                    "SILOS: %.0f ",
                    this.totalSilosSize
                ) + GeneralHelper.general.siloUnits().string()
            } else {
                binding.silosTotalSizeTextView.text = String.format(
                    "SILOS: %.1f ",
                    this.totalSilosSize
                ) + GeneralHelper.general.siloUnits().string()
            }
        } else {
            // no silos in farm
            binding.silosTotalSizeTextView.text = "THIS FARM HAS NO SILOS"
        }
    }

    /**
     * Sums every water storage capacity in the user's water unit; there is no status filter here,
     * so each listed site counts.
     */
    fun updateTotalWaterStorageSize() {
        // Reset before summing, since every water storage callback calls this again.
        totalWaterStorageSize = 0.0
        val count = waterStorageAdapter.waterStorageCount()
        if (count > 0) {
            // update total size of water storage in farm
            for (i: Int in 0 until count) {
                val waterStorage = waterStorageAdapter.getWaterStorage(i)
                waterStorage?.let {
                    // Each item is converted to the selected unit before adding, so sites stored
                    // in different units can be summed.
                    totalWaterStorageSize += it.convertCapacity(GeneralHelper.general.waterUnits())
                }
            }
            // Formatting of the number is left to GeneralHelper.doubleToString rather than the
            // whole-or-one-decimal rule used for the other totals.
            binding.waterStorageTotalSizeTextView.text =
                "WATER STORAGE: ${GeneralHelper.doubleToString(totalWaterStorageSize)} ${GeneralHelper.general.waterUnits().string()}"
        } else {
            // no water storage in farm
            binding.waterStorageTotalSizeTextView.text = "THIS FARM HAS NO WATER STORAGE"
        }
    }

    /**
     * Weather stations have no total; only the title switches between the heading and the
     * empty-state text, based on the adapter count.
     */
    fun updateWeatherStationsTitle() {
        val count = weatherStationsAdapter.weatherStationCount()
        if (count > 0) {
            // weather stations in farm
            binding.weatherStationsTextView.text = "WEATHER STATIONS"
        } else {
            // no weather stations in farm
            binding.weatherStationsTextView.text = "THIS FARM HAS NO WEATHER STATIONS"
        }
    }

    /**
     * Chemical depots have no total either; the title switches on the adapter count alone.
     */
    fun updateChemicalDepotsTitle() {
        val count = chemicalDepotsAdapter.chemicalDepotsCount()
        if (count > 0) {
            // chemical depots in farm
            binding.chemicalDepotsTextView.text = "CHEMICAL DEPOTS"
        } else {
            // no chemical depots in farm
            binding.chemicalDepotsTextView.text = "THIS FARM HAS NO CHEMICAL DEPOTS"
        }
    }

    /**
     * Implemented by the anonymous listener behind paddocksAdapter, which opens the detail screen
     * for the paddock handed in.
     */
    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: Paddock)
    }

    /**
     * Implemented by the listener behind fuelTanksAdapter to open the tapped tank's detail screen.
     */
    interface OnFuelTankListInteractionListener {
        fun onListInteractionListener(fuelTank: FuelTank)
    }

    /**
     * Implemented by the listener behind silosAdapter to open the tapped silo's detail screen.
     */
    interface OnSiloListInteractionListener {
        fun onListInteractionListener(silo: Silo)
    }

    /**
     * Implemented by the listener behind waterStorageAdapter to open the tapped site's detail
     * screen.
     */
    interface OnWaterStorageListInteractionListener {
        fun onListInteractionListener(waterStorage: WaterStorage)
    }

    /**
     * Implemented by the listener behind weatherStationsAdapter to open the tapped station's
     * detail screen.
     */
    interface OnWeatherStationListInteractionListener {
        fun onListInteractionListener(weatherStation: WeatherStation)
    }

    /**
     * Implemented by the listener behind chemicalDepotsAdapter to open the tapped depot's detail
     * screen.
     */
    interface OnChemicalDepotListInteractionListener {
        fun onListInteractionListener(chemicalDepot: ChemicalDepot)
    }
}
