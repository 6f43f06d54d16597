/*
 * Shows a list of ten asset categories, each labelled with live counts read from the active
 * subscription's Firebase data, and opens the matching category screen when a row is tapped or
 * when a launch flag asks for it. onCreate reads the direct-navigation flags and attaches a
 * FsSectionedRecyclerViewAdapter to the list. onStart attaches twelve value listeners whose
 * callbacks store a count, rebuild every section through createSections and refresh the adapter.
 * onResume acts on at most one pending navigation flag per call, and onSaveInstanceState writes
 * the flags back so a recreated activity does not repeat a navigation already made. The counts are
 * shared state: besides labelling rows, the work type, nozzle and water licence counts become
 * boolean extras for the screens opened from the last two rows.
 */
package com.milenia.farmsimple.assets

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.chemicals.ChemicalsActivity
import com.milenia.farmsimple.assets.cultivars.CultivarsActivity
import com.milenia.farmsimple.assets.equipment.EquipmentActivity
import com.milenia.farmsimple.assets.farms.FarmsActivity
import com.milenia.farmsimple.assets.fertilisers.FertilisersActivity
import com.milenia.farmsimple.assets.humanResources.HumanResourcesAssetsActivity
import com.milenia.farmsimple.assets.livestock.LivestockActivity
import com.milenia.farmsimple.assets.other.OtherAssetsActivity
import com.milenia.farmsimple.assets.rain.RainActivity
import com.milenia.farmsimple.assets.users.UsersActivity
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class AssetsActivity : BaseActivity() {

    /**
     * Pending direct-navigation requests, one per category. Each is set from a nav_to_ key in
     * onCreate, cleared by onResume just before its screen is started, and written out in
     * onSaveInstanceState, so a true value means that navigation has not happened yet.
     */
    private var navigateDirectlyToFarms : Boolean = false
    private var navigateDirectlyToRain : Boolean = false
    private var navigateDirectlyToCultivars : Boolean = false
    private var navigateDirectlyToLivestock : Boolean = false
    private var navigateDirectlyToEquipment : Boolean = false
    private var navigateDirectlyToChemicals : Boolean = false
    private var navigateDirectlyToFertilisers : Boolean = false
    private var navigateDirectlyToUsers : Boolean = false
    private var navigateDirectlyToHumanResources : Boolean = false
    private var navigateDirectlyToOtherAssets : Boolean = false

    /**
     * Latest child counts, one per database list watched in onStart. Each starts at 0 and changes
     * only when its listener delivers a snapshot. createSections turns them into row text, and
     * numWorkTypes, numNozzles and numWaterLicences also decide the boolean extras passed to the
     * human resources and other assets screens.
     */
    private var numFarms : Long = 0
    private var numRainGauges : Long = 0
    private var numCultivars : Long = 0
    private var numLivestock : Long = 0
    /**
     * Has no row of its own: createSections shows it as the second text of the Livestock row.
     */
    private var numVetProducts : Long = 0
    private var numEquipment : Long = 0
    private var numChemicals : Long = 0
    private var numFertilisers : Long = 0
    private var numUsers : Long = 0
    private var numWorkTypes : Long = 0
    private var numNozzles : Long = 0
    private var numWaterLicences : Long = 0

    /**
     * Callback from AssetSection to this activity carrying a position; mListener below is its
     * implementation here.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(position: Int)
    }

    /**
     * Maps a position to a category screen. Positions 0 to 9 follow the same order in which
     * onCreate and createSections add sections, so reordering sections means reordering these
     * branches as well; any other position matches no branch and nothing starts.
     */
    private var mListener = object : OnListInteractionListener {
        override fun onListInteractionListener(position: Int) {
            when (position) {
                0 -> startActivity(Intent(this@AssetsActivity, FarmsActivity::class.java))
                1 -> startActivity(Intent(this@AssetsActivity, RainActivity::class.java))
                2 -> startActivity(Intent(this@AssetsActivity, CultivarsActivity::class.java))
                3 -> startActivity(Intent(this@AssetsActivity, LivestockActivity::class.java))
                4 -> startActivity(Intent(this@AssetsActivity, EquipmentActivity::class.java))
                5 -> startActivity(Intent(this@AssetsActivity, ChemicalsActivity::class.java))
                6 -> startActivity(Intent(this@AssetsActivity, FertilisersActivity::class.java))
                7 -> startActivity(Intent(this@AssetsActivity, UsersActivity::class.java))
                8 -> startActivity(Intent(this@AssetsActivity, HumanResourcesAssetsActivity::class.java).apply {
                    // Computed at tap time from the count delivered so far: numWorkTypes 3 sends
                    // true, 0 sends false.
                    putExtra("has_work_types_id", numWorkTypes > 0L)
                })
                9 -> startActivity(Intent(this@AssetsActivity, OtherAssetsActivity::class.java).apply {
                    // Two independent flags, each true only when its own list has at least one
                    // child.
                    putExtra("has_nozzles_id", numNozzles > 0L)
                    putExtra("has_water_licences_id", numWaterLicences > 0L)
                })
            }
        }
    }

    /**
     * One adapter instance shared by the RecyclerView, createSections and every listener callback.
     */
    private val adapter = FsSectionedRecyclerViewAdapter()
    /**
     * Root reference of the default database; every path watched in onStart is a child of it.
     */
    private var db : DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assets)
        setupActionBar()
        setActivityTitle("Assets")

        // See if there's an intent to navigate directly into a nested activity, or, when
        // recreated, which of those flags were still pending
        val navSource = savedInstanceState ?: intent.extras
        // getBoolean falls back to false for an absent key and the elvis covers a null navSource,
        // so an activity started without extras and without saved state has every flag false.
        navigateDirectlyToFarms = navSource?.getBoolean("nav_to_farms", false) ?: false
        navigateDirectlyToRain = navSource?.getBoolean("nav_to_rain", false) ?: false
        navigateDirectlyToCultivars = navSource?.getBoolean("nav_to_cultivars", false) ?: false
        navigateDirectlyToLivestock = navSource?.getBoolean("nav_to_livestock", false) ?: false
        navigateDirectlyToEquipment = navSource?.getBoolean("nav_to_equipment", false) ?: false
        navigateDirectlyToChemicals = navSource?.getBoolean("nav_to_chemicals", false) ?: false
        navigateDirectlyToFertilisers = navSource?.getBoolean("nav_to_fertilisers", false) ?: false
        navigateDirectlyToUsers = navSource?.getBoolean("nav_to_users", false) ?: false
        navigateDirectlyToHumanResources = navSource?.getBoolean("nav_to_hr_assets", false) ?: false
        navigateDirectlyToOtherAssets = navSource?.getBoolean("nav_to_other_assets", false) ?: false

        // If the layout has no assetsList view, this whole block is skipped, but createSections
        // below still runs against the adapter.
        findViewById<RecyclerView>(R.id.assetsList)?.let {
            with(it) {
                layoutManager = LinearLayoutManager(applicationContext)
                var section: AssetSection

                // These first sections get empty titles; createSections, called at the end of
                // onCreate, clears the adapter's sectionsMap and adds a new set carrying count
                // text.
                section = AssetSection(mListener)
                section.setSection("", AssetType.Farms)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Rain)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Cultivars)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Livestock)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Equipment)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Chemicals)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Fertilisers)
                this@AssetsActivity.adapter.addSection(section)
                section = AssetSection(mListener)
                section.setSection("", AssetType.Users)
                this@AssetsActivity.adapter.addSection(section)

                section = AssetSection(mListener)
                section.setSection("", AssetType.HumanResources)
                this@AssetsActivity.adapter.addSection(section)

                section = AssetSection(mListener)
                section.setSection("", AssetType.OtherAssets)
                this@AssetsActivity.adapter.addSection(section)

                // Inside with(it) the bare adapter is the RecyclerView property, so this attaches
                // the activity's shared adapter field to the list.
                this.adapter = this@AssetsActivity.adapter
            }
        }

        // Runs before any listener has fired, so every count is still 0 and rows read No Farms, No
        // Rain Gauges and so on, except the Users row, which reads 0 Users.
        createSections()
    }

    override fun onStart() {
        super.onStart()

        // All paths are scoped under subscribers/<subscription id>, so counts come only from the
        // active subscription. Each listener stays registered until onStop and fires again on
        // every update.
        val farmsDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        // Each callback replaces one count and then rebuilds all ten sections rather than just the
        // row it affects, followed by notifyDataSetChanged so the list redraws with the new text.
        val farmsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // childrenCount counts only direct children of the farms node, so an empty or
                // missing node gives 0.
                numFarms = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            // On cancellation the count keeps its last value and the list is not rebuilt.
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        // The listener is attached here and also handed, with its reference, to
        // appendValueFirebaseObserver; onStop calls removeAllFirebaseObservers. Each of the eleven
        // listeners below repeats this pair of calls.
        farmsDatabaseReference.addValueEventListener(farmsListener)
        appendValueFirebaseObserver(farmsDatabaseReference, farmsListener)

        val rainGaugesDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/rainGauges")
        val rainGaugesListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numRainGauges = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        rainGaugesDatabaseReference.addValueEventListener(rainGaugesListener)
        appendValueFirebaseObserver(rainGaugesDatabaseReference, rainGaugesListener)

        val cultivarsDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/cultivars")
        val cultivarsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numCultivars = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        cultivarsDatabaseReference.addValueEventListener(cultivarsListener)
        appendValueFirebaseObserver(cultivarsDatabaseReference, cultivarsListener)

        val livestockDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/livestock")
        val livestockListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numLivestock = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        livestockDatabaseReference.addValueEventListener(livestockListener)
        appendValueFirebaseObserver(livestockDatabaseReference, livestockListener)

        // Feeds the second text of the Livestock row, not a row of its own.
        val vetProductsDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/vetProducts")
        val vetProductsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numVetProducts = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        vetProductsDatabaseReference.addValueEventListener(vetProductsListener)
        appendValueFirebaseObserver(vetProductsDatabaseReference, vetProductsListener)

        val equipmentDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/equipment")
        val equipmentListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numEquipment = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        equipmentDatabaseReference.addValueEventListener(equipmentListener)
        appendValueFirebaseObserver(equipmentDatabaseReference, equipmentListener)

        val chemicalsDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val chemicalsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numChemicals = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        chemicalsDatabaseReference.addValueEventListener(chemicalsListener)
        appendValueFirebaseObserver(chemicalsDatabaseReference, chemicalsListener)

        val fertilisersDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val fertilisersListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numFertilisers = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        fertilisersDatabaseReference.addValueEventListener(fertilisersListener)
        appendValueFirebaseObserver(fertilisersDatabaseReference, fertilisersListener)

        val usersDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val usersListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numUsers = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        usersDatabaseReference.addValueEventListener(usersListener)
        appendValueFirebaseObserver(usersDatabaseReference, usersListener)

        // This count labels the human resources row and decides the has_work_types_id extra.
        val workTypesDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/workTypes")
        val workTypesListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numWorkTypes = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        workTypesDatabaseReference.addValueEventListener(workTypesListener)
        appendValueFirebaseObserver(workTypesDatabaseReference, workTypesListener)

        // Nozzles and water licences share the other assets row, one per text, and each decides
        // its own extra.
        val nozzlesDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/nozzles")
        val nozzlesListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numNozzles = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        nozzlesDatabaseReference.addValueEventListener(nozzlesListener)
        appendValueFirebaseObserver(nozzlesDatabaseReference, nozzlesListener)

        val waterLicencesDatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/waterLicences")
        val waterLicencesListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                numWaterLicences = dataSnapshot.childrenCount
                createSections()
                adapter.notifyDataSetChanged()
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        waterLicencesDatabaseReference.addValueEventListener(waterLicencesListener)
        appendValueFirebaseObserver(waterLicencesDatabaseReference, waterLicencesListener)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the listeners attached in every onStart.
        removeAllFirebaseObservers()
    }

    /**
     * The else-if chain starts at most one screen per resume, checked in a fixed order from farms
     * to other assets. If nav_to_farms and nav_to_rain were both true, the first resume opens the
     * farms screen; coming back resumes this activity again, and only then does the rain screen
     * open.
     */
    override fun onResume() {
        super.onResume()
        if (navigateDirectlyToFarms) {
            // Cleared before startActivity, so later resumes and the state saved in
            // onSaveInstanceState no longer see this request.
            navigateDirectlyToFarms = false
            startActivity(Intent(this, FarmsActivity::class.java))
        }
        else if (navigateDirectlyToRain) {
            navigateDirectlyToRain = false
            startActivity(Intent(this, RainActivity::class.java))
        }
        else if (navigateDirectlyToCultivars) {
            navigateDirectlyToCultivars = false
            startActivity(Intent(this, CultivarsActivity::class.java))
        }
        else if (navigateDirectlyToLivestock) {
            navigateDirectlyToLivestock = false
            startActivity(Intent(this, LivestockActivity::class.java))
        }
        else if (navigateDirectlyToEquipment) {
            navigateDirectlyToEquipment = false
            startActivity(Intent(this, EquipmentActivity::class.java))
        }
        else if (navigateDirectlyToChemicals) {
            navigateDirectlyToChemicals = false
            startActivity(Intent(this, ChemicalsActivity::class.java))
        }
        else if (navigateDirectlyToFertilisers) {
            navigateDirectlyToFertilisers = false
            startActivity(Intent(this, FertilisersActivity::class.java))
        }
        else if (navigateDirectlyToUsers) {
            navigateDirectlyToUsers = false
            startActivity(Intent(this, UsersActivity::class.java))
        }
        else if (navigateDirectlyToHumanResources) {
            navigateDirectlyToHumanResources = false
            // The count is read at this moment; if the workTypes listener has not delivered yet,
            // numWorkTypes is still 0 and the extra is false.
            startActivity(Intent(this, HumanResourcesAssetsActivity::class.java).apply {
                putExtra("has_work_types_id", numWorkTypes > 0L)
            })
        }
        else if (navigateDirectlyToOtherAssets) {
            navigateDirectlyToOtherAssets = false
            startActivity(Intent(this, OtherAssetsActivity::class.java).apply {
                // Same rule as the tap path: each extra is true only when its count is above 0 at
                // the moment of navigation.
                putExtra("has_nozzles_id", numNozzles > 0L)
                putExtra("has_water_licences_id", numWaterLicences > 0L)
            })
        }
    }

    /**
     * Saves the flags as they stand now. Started with nav_to_rain true, the activity clears that
     * flag in onResume before opening the rain screen; a later recreation reads this bundle
     * instead of the intent extras, finds false and does not open the rain screen again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("nav_to_farms", navigateDirectlyToFarms)
        outState.putBoolean("nav_to_rain", navigateDirectlyToRain)
        outState.putBoolean("nav_to_cultivars", navigateDirectlyToCultivars)
        outState.putBoolean("nav_to_livestock", navigateDirectlyToLivestock)
        outState.putBoolean("nav_to_equipment", navigateDirectlyToEquipment)
        outState.putBoolean("nav_to_chemicals", navigateDirectlyToChemicals)
        outState.putBoolean("nav_to_fertilisers", navigateDirectlyToFertilisers)
        outState.putBoolean("nav_to_users", navigateDirectlyToUsers)
        outState.putBoolean("nav_to_hr_assets", navigateDirectlyToHumanResources)
        outState.putBoolean("nav_to_other_assets", navigateDirectlyToOtherAssets)
    }

    /**
     * Rebuilds every row's text from the current counts, using No for 0, a singular form for
     * exactly 1 and the number otherwise; numCultivars 0, 1 and 4 give No Cultivars, 1 Cultivar
     * and 4 Cultivars. It clears the adapter's sectionsMap first and is called on every listener
     * callback as well as once from onCreate.
     */
    private fun createSections() {
        adapter.sectionsMap.clear()
        var section: AssetSection = AssetSection(mListener)
        section.setSection(
            when {
                numFarms == 0L -> {
                    "No Farms"
                }
                numFarms == 1L -> {
                    "1 Farm"
                }
                else -> {
                    "$numFarms Farms"
                }
            }, AssetType.Farms)
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                numRainGauges == 0L -> {
                    "No Rain Gauges"
                }
                numRainGauges == 1L -> {
                    "1 Rain Gauge"
                }
                else -> {
                    "$numRainGauges Rain Gauges"
                }
            }, AssetType.Rain)
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                numCultivars == 0L -> {
                    "No Cultivars"
                }
                numCultivars == 1L -> {
                    "1 Cultivar"
                }
                else -> {
                    "$numCultivars Cultivars"
                }
            }, AssetType.Cultivars)
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                // Livestock has no singular branch: 1 gives 1 Livestock and 5 gives 5 Livestock.
                numLivestock == 0L -> {
                    "No Livestock"
                }
                else -> {
                    "$numLivestock Livestock"
                }
            }, AssetType.Livestock)
        // Second text on the same section object, set after setSection, from numVetProducts.
        section.setSectionAsset2(
            when {
                numVetProducts == 0L -> {
                    "No Vet Products"
                }
                numVetProducts == 1L -> {
                    "1 Vet Product"
                }
                else -> {
                    "$numVetProducts Vet Products"
                }
            })
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                // Like Livestock, only zero is special here: 1 gives 1 Equipment.
                numEquipment == 0L -> {
                    "No Equipment"
                }
                else -> {
                    "$numEquipment Equipment"
                }
            }, AssetType.Equipment)
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                numChemicals == 0L -> {
                    "No Chemicals"
                }
                numChemicals == 1L -> {
                    "1 Chemical"
                }
                else -> {
                    "$numChemicals Chemicals"
                }
            }, AssetType.Chemicals)
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                numFertilisers == 0L -> {
                    "No Fertilisers"
                }
                numFertilisers == 1L -> {
                    "1 Fertiliser"
                }
                else -> {
                    "$numFertilisers Fertilisers"
                }
            }, AssetType.Fertilisers)
        adapter.addSection(section)
        section = AssetSection(mListener)
        section.setSection(
            when {
                // Users has no zero branch: 0 falls through to else and reads 0 Users, while 1
                // reads 1 User.
                numUsers == 1L -> {
                    "1 User"
                }
                else -> {
                    "$numUsers Users"
                }
            }, AssetType.Users)
        adapter.addSection(section)
        section = AssetSection(mListener)
        // The human resources row shows the work type count.
        section.setSection(
            when {
                numWorkTypes == 0L -> {
                    "No Work Types"
                }
                numWorkTypes == 1L -> {
                    "1 Work Type"
                }
                else -> {
                    "$numWorkTypes Work Types"
                }
            }, AssetType.HumanResources)
        adapter.addSection(section)
        section = AssetSection(mListener)
        // The other assets row shows nozzles on its first text and water licences on its second,
        // the same two counts that decide the extras for OtherAssetsActivity.
        section.setSection(
            when {
                numNozzles == 0L -> {
                    "No Nozzles"
                }
                numNozzles == 1L -> {
                    "1 Nozzle"
                }
                else -> {
                    "$numNozzles Nozzles"
                }
            }, AssetType.OtherAssets)
        section.setSectionAsset2(
            when {
                numWaterLicences == 0L -> {
                    "No Water Licences"
                }
                numWaterLicences == 1L -> {
                    "1 Water Licence"
                }
                else -> {
                    "$numWaterLicences Water Licences"
                }
            })
        adapter.addSection(section)
    }

    /**
     * Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home; with no
     * action bar the call does nothing.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up finishes this activity yet still passes the item to super, and super's result is returned
     * for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
