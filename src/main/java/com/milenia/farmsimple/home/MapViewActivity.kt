/*
 * Shows the subscriber's farm data on a hybrid Google map in one of three modes: paddock outlines
 * coloured by cultivar, silo markers, or paddocks under in-progress grazing coloured per livestock
 * item. onStart registers Firebase Realtime Database listeners on the farms, paddockMaps,
 * livestock and grazing nodes, plus paddock and silo listeners for each farm. These listeners fill
 * in-memory lists and clear loading flags, and onStop calls removeAllFirebaseObservers. Once every
 * flag is clear, checkInitialLoadComplete reveals the map view and requests the map, and
 * onMapReady redraws everything from the lists after the map has loaded. The options dialog
 * changes mode, labels, archive visibility and location and forces a redraw, and the menu can
 * export a snapshot of the map as a PDF.
 */
package com.milenia.farmsimple.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Layout
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.PaddockDetailActivity
import com.milenia.farmsimple.assets.livestock.LivestockDetailActivity
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.assets.PaddockStatus
import com.milenia.farmsimple.models.assets.SiloStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.MapsHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File

/**
 * Passed to getMapAsync in showMap, so onMapReady runs again each time showMap finds map null.
 */
class MapViewActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Null until onMapReady stores it, and set back to null when map options change so that
     * showMap requests it again.
     */
    private var map: GoogleMap? = null
    /**
     * When false, archived farms, paddocks and silos are skipped while drawing; Livestock mode
     * does not consult it.
     */
    private var showArchived: Boolean = false
    /**
     * Changed only through the options dialog; setLocation turns the map's my-location layer on or
     * off to match it.
     */
    private var showUserLocation: Boolean = false
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * The four lists are filled only by child-added listeners and are never cleared.
     * Re-registering in onStart replays onChildAdded for every existing child, so each listener
     * checks ids before adding.
     */
    private var farms: ArrayList<Farm> = ArrayList()
    private var paddockMaps: ArrayList<PaddockMap> = ArrayList()
    private var livestock: ArrayList<Livestock> = ArrayList()
    /**
     * Holds only grazing records whose status is InProgress.
     */
    private var grazingRecords: ArrayList<Grazing> = ArrayList()
    /**
     * Each flag stays true until the value listener for its node first fires;
     * checkInitialLoadComplete waits for all four and for every farm's paddock and silo flags.
     */
    private var farmsInitialLoad: Boolean = true
    private var paddockMapsInitialLoad: Boolean = true
    private var livestockInitialLoad: Boolean = true
    private var grazingRecordsInitialLoad: Boolean = true
    /**
     * Reloaded from the general settings on every onStart, so a label choice made in the dialog
     * lasts only until the activity restarts.
     */
    private var showMapLabels: Boolean = true
    /**
     * Chooses which branch of the loaded callback draws, and how the polygon click listener reads
     * each polygon's tag.
     */
    private var mapFilterSelection: MapFilterSelection = MapFilterSelection.Paddocks
    /**
     * Set false by an options change so the next redraw keeps the current camera; the loaded
     * callback sets it back to true after that one draw.
     */
    private var moveMap: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_view)
        setupActionBar()
        setActivityTitle("Map View")
        // The map view gets onCreate here but stays hidden until showMap reveals it and hides the
        // progress bar after the data has loaded.
        val mapView = findViewById<FsMapView>(R.id.map_view)
        mapView.onCreate(savedInstanceState)
        mapView.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        val mapView = findViewById<FsMapView>(R.id.map_view)
        // Resuming is skipped while the view is hidden because showMap calls onResume itself when
        // it first makes the view visible.
        if (mapView.visibility == View.VISIBLE) {
            mapView.onResume()
        }
    }

    override fun onPause() {
        findViewById<FsMapView>(R.id.map_view).onPause()
        super.onPause()
    }

    override fun onStop() {
        findViewById<FsMapView>(R.id.map_view).onStop()
        super.onStop()
        // removeAllFirebaseObservers runs on every stop and onStart registers fresh listeners, so
        // the lists follow the database only while the activity is started.
        removeAllFirebaseObservers()
    }

    override fun onDestroy() {
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        findViewById<FsMapView>(R.id.map_view).onStart()

        // Setting initialLoad true makes checkInitialLoadComplete check the loading flags again
        // before showing the map, and blocks the filter and PDF actions until then.
        initialLoad = true
        showMapLabels = GeneralHelper.general.showMapLabels

        // The four setups only register listeners, so their order does not matter; drawing waits
        // for checkInitialLoadComplete.
        setupFarmObservers()
        setupPaddockMapObservers()
        setupLivestockObservers()
        setupGrazingObservers()
    }

    /**
     * The my-location layer needs fine or coarse location permission, so without either the user
     * only gets a toast and the layer is left as it was. Turning the layer off needs no check, and
     * no permission request is made here.
     */
    private fun setLocation() {
        if (showUserLocation) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Enable location services to show your location on the map", Toast.LENGTH_SHORT).show()
                return
            }
            map!!.isMyLocationEnabled = true
        } else {
            map!!.isMyLocationEnabled = false
        }
    }

    private fun mapFilterClicked() {

        // Does nothing until the initial load is complete, so the dialog cannot change settings
        // while data is still arriving.
        if (!initialLoad) {

            val mapOptionsFragment = MapOptionsFragment(object : MapOptionsFragment.OnMapOptionsChangeListener {
                override fun onMapOptionsChange(outMapLabels: Boolean, outUserLocation: Boolean, outShowArchived: Boolean, selectedFilter: MapFilterSelection) {

                    // Location is applied directly to the existing map without a redraw.
                    if (showUserLocation != outUserLocation) {
                        showUserLocation = outUserLocation
                        setLocation()
                    }

                    // Any change to labels, archive visibility or mode needs a full redraw.
                    // Clearing map makes showMap call getMapAsync again, and moveMap false keeps
                    // the camera where the user left it. Example: toggling only location skips
                    // this block entirely.
                    if (showMapLabels != outMapLabels || showArchived != outShowArchived || mapFilterSelection != selectedFilter) {
                        showMapLabels = outMapLabels
                        showArchived = outShowArchived
                        mapFilterSelection = selectedFilter
                        this@MapViewActivity.moveMap = false
                        map = null // will force map to refresh
                        showMap()
                    }
                }
            }, showMapLabels, showUserLocation, showArchived, mapFilterSelection)
            mapOptionsFragment.show(supportFragmentManager, "dialog")
        }
    }

    private fun createMapPdf() {
        // snapshot delivers the bitmap asynchronously, and a null bitmap produces no PDF. The
        // single page goes to the cache directory under a fixed name, so each export overwrites
        // the previous one before it is handed to a PDF viewer.
        if (!initialLoad) {
            map!!.snapshot { bitmap ->
                if (bitmap != null) {
                    val pdf = PdfHelper()
                    pdf.subscriberName = GeneralHelper.general.name
                    pdf.pageHeader = "Farm Map"
                    pdf.startNewPage()
                    pdf.addImage(bitmap, Layout.Alignment.ALIGN_CENTER)
                    val file = File(this@MapViewActivity.cacheDir, "Farm Map.pdf")
                    pdf.finishPage()
                    pdf.writeToFile(file)
                    // The authority must match a FileProvider declared for the app or
                    // getUriForFile throws; the read-permission flag lets the viewer open the
                    // content URI.
                    val uri = FileProvider.getUriForFile(this@MapViewActivity, applicationContext.packageName + ".fileprovider", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/pdf")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    this@MapViewActivity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Each new farm gets its own paddock and silo listeners, which fill that farm and clear its
     * two loading flags. These are registered inside onChildAdded, and Firebase raises a node's
     * value event after its initial child events. So every farm already has its flags in place
     * when farmsInitialLoad clears, and checkInitialLoadComplete waits for them.
     */
    private fun setupFarmObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val childEventListener = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)

                // A farm already in the list is skipped entirely, including registration of its
                // paddock and silo listeners.
                var itemFound = false // add the item if not found in the array already
                for (item in farms) {
                    if (item.id == farm.id) {
                        itemFound = true
                        break
                    }
                }
                if (itemFound) {
                    return
                }

                farms.add(farm)

                // getReferenceFromUrl requires farm.url to be an absolute URL within this
                // database, otherwise it throws.
                val paddockRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")

                val childEventListener = object: ChildEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        // Paddock changes and removals are ignored; only additions reach the farm.
                        farm.addPaddock(dataSnapshot)
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    }
                }
                paddockRef.orderByChild("name").addChildEventListener(childEventListener)
                this@MapViewActivity.appendChildFirebaseObserver(paddockRef, childEventListener)


                val valueEventListener = object: ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // This value event follows the initial paddock children, so the farm's
                        // paddocks are complete for the first draw once this flag clears.
                        farm.paddocksInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                }
                paddockRef.addValueEventListener(valueEventListener)

                this@MapViewActivity.appendValueFirebaseObserver(paddockRef, valueEventListener)

                val siloRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")

                val siloChildEventListener = object: ChildEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.addSilo(dataSnapshot)
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    }
                }
                // Silos follow the same pattern as paddocks and clear silosInitialLoad on their
                // first value event.
                siloRef.orderByChild("name").addChildEventListener(siloChildEventListener)
                this@MapViewActivity.appendChildFirebaseObserver(siloRef, siloChildEventListener)

                val siloValueEventListener = object: ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        farm.silosInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                }
                siloRef.addValueEventListener(siloValueEventListener)

                this@MapViewActivity.appendValueFirebaseObserver(siloRef, siloValueEventListener)
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }
        }

        // Initial farms arrive in name order, so they are listed and drawn in that order.
        ref.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                this@MapViewActivity.farmsInitialLoad = false
                checkInitialLoadComplete()
            }
        }

        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    private fun setupPaddockMapObservers() {
        // Each paddock map is keyed by paddock id, which the drawing code matches against farm
        // paddocks and grazing paddock ids.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, p1: String?) {
                val paddockId = dataSnapshot.key!!

                var itemFound = false // add the item if not found in the array already
                for (item in paddockMaps) {
                    if (item.id == paddockId) {
                        itemFound = true
                        break
                    }
                }
                if (itemFound) {
                    return
                }

                val paddockMap = PaddockMap(paddockId, dataSnapshot)
                paddockMaps.add(paddockMap)
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}

            override fun onChildRemoved(p0: DataSnapshot) {}

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

            override fun onCancelled(p0: DatabaseError) {}
        }
        ref.addChildEventListener(childEventListener)

        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                this@MapViewActivity.paddockMapsInitialLoad = false
                checkInitialLoadComplete()
                notifyDataSetChanged()
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    private fun setupLivestockObservers() {

        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/livestock")

        val childEventListener = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!

                var itemFound = false // add the item if not found in the array already
                for (item in livestock) {
                    if (item.id == id) {
                        itemFound = true
                        break
                    }
                }
                if (itemFound) {
                    return
                }

                livestock.add(Livestock(id, dataSnapshot))
                // Unlike the farm listener, each new livestock item also calls
                // checkInitialLoadComplete; during the initial load this returns early, and
                // afterwards it reaches showMap.
                this@MapViewActivity.checkInitialLoadComplete()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }
        }

        // Name order here also fixes which chart colour each livestock item gets in Livestock
        // mode, because colours are assigned by list position.
        ref.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                this@MapViewActivity.livestockInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    private fun setupGrazingObservers()
    {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/grazing")

        val childEventListener = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!

                var itemFound = false // add the item if not found in the array already
                for (item in grazingRecords) {
                    if (item.id == id) {
                        itemFound = true
                        break
                    }
                }
                if (itemFound) {
                    return
                }

                val grazing = Grazing(id, dataSnapshot)
                // Records in any other status are dropped, so Livestock mode reflects only
                // in-progress grazing.
                if (grazing.status == PlantingStatus.InProgress) {
                    grazingRecords.add(grazing)
                    this@MapViewActivity.checkInitialLoadComplete()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }
        }

        // The query asks only for children whose status equals 1.0, and the InProgress check above
        // filters the parsed record again.
        val query = ref.orderByChild("status").equalTo(1.0)
        query.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                this@MapViewActivity.grazingRecordsInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        // The value listener watches the whole grazing node rather than the query, so it fires for
        // any grazing change and calls checkInitialLoadComplete each time.
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * While initialLoad is set, returns until all four node flags and every farm's paddock and
     * silo flags are false; the call that finds them all clear ends the initial load. From then on
     * every call goes straight to showMap. Example: with two farms, the map appears only after
     * eight value events have fired: four node events plus both farms' paddock and silo events.
     */
    fun checkInitialLoadComplete() {

        if (initialLoad) {

            if (farmsInitialLoad || paddockMapsInitialLoad || livestockInitialLoad || grazingRecordsInitialLoad) {
                return
            }
            else {
                for (farm in farms) {
                    if (farm.paddocksInitialLoad || farm.silosInitialLoad) {
                        return
                    }
                }
            }
            initialLoad = false
        }
        showMap()
    }

    /**
     * Can be called many times. The view is shown and resumed on each call, but a new map is
     * requested only when map is null, so later data events do not redraw an existing map.
     */
    private fun showMap() {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        val mapView = findViewById<FsMapView>(R.id.map_view)
        mapView.visibility = View.VISIBLE
        mapView.onResume()
        if (map == null) {
            mapView.getMapAsync(this)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {

        try {

            map = googleMap
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
            // Drawing waits until the map has loaded, because newLatLngBounds without a size needs
            // the map to have been laid out.
            map!!.setOnMapLoadedCallback {
                val coordinates = ArrayList<LatLng>()
                val mapLabels = ArrayList<MapLabelItem>()

                // Clears earlier polygons, markers and overlays so a redraw does not stack on the
                // previous one.
                map!!.clear()

                when (mapFilterSelection) {

                    MapFilterSelection.Paddocks -> {
                        val cultivars = Cultivar.getCultivars(withEmpty = false, withFallow = false)

                        for (farm in farms) {
                            if (!showArchived && farm.archived) { continue }

                            for (paddock in farm.paddocks) {

                                if (!showArchived && (paddock.status() == PaddockStatus.Archived)) { continue }

                                // singleOrNull gives null both when no map matches and when
                                // several do, and either way the paddock is not drawn; the id
                                // checks in setupPaddockMapObservers keep duplicates out.
                                val paddockMap: PaddockMap? = paddockMaps.singleOrNull { it.id == paddock.id }

                                if (paddockMap != null) {
                                    val paddockCoordinates = PolygonOptions()
                                    for (point in paddockMap.points) {
                                        paddockCoordinates.add(LatLng(point.lat, point.lng))
                                        // Every drawn vertex is also collected so the camera can
                                        // be fitted around all shapes.
                                        coordinates.add(LatLng(point.lat, point.lng))
                                    }
                                    paddockCoordinates.strokeWidth(4f)

                                    // Cultivar colours are used as RGB only: adding 0xFF000000
                                    // gives alpha 0xFF, and adding 0x66000000 gives alpha 0x66,
                                    // about 40 percent. Example: colourRgb 0x336699 yields outline
                                    // 0xFF336699 and fill 0x66336699. Paddocks without a cultivar
                                    // use the colours stored with the map.
                                    val cultivar = GeneralHelper.getPaddockCultivar(paddock, cultivars)
                                    if (cultivar != null) {
                                        // opaque outline, translucent fill
                                        paddockCoordinates.strokeColor((cultivar.colourRgb + 0xFF000000).toInt())
                                        paddockCoordinates.fillColor(cultivar.colourRgb + 0x66000000)
                                    }
                                    else {
                                        paddockCoordinates.strokeColor(paddockMap.strokeColour)
                                        paddockCoordinates.fillColor(paddockMap.fillColour)
                                    }

                                    val polygon = map!!.addPolygon(paddockCoordinates)
                                    polygon.isClickable = true
                                    // The tag carries the paddock id for the click listener below.
                                    polygon.tag = paddock.id

                                    if (showMapLabels) {
                                        // Labels are collected now and drawn after the camera
                                        // move, at the centre reported by the paddock map.
                                        mapLabels.add(MapLabelItem(paddock.name, LatLng(paddockMap.getMapCentre().lat, paddockMap.getMapCentre().lng)))
                                    }
                                }
                            }
                        }
                    }

                    MapFilterSelection.Silos -> {
                        for (farm in farms) {
                            if (!showArchived && farm.archived) { continue }

                            for (silo in farm.silos) {

                                if (!showArchived && silo.status() == SiloStatus.Archived) { continue  }
                                // Silos without a location are left off the map and out of the
                                // camera bounds.
                                if (!silo.hasLocation()) { continue }

                                val boundsBuilder = LatLngBounds.Builder()
                                val location = LatLng(silo.lat!!, silo.lng!!)
                                coordinates.add(location)
                                boundsBuilder.include(MarkerOptions().position(location).position)
                                // The silo name becomes the marker title.
                                val marker = map!!.addMarker(MarkerOptions().position(location))!!
                                marker.title = silo.name
                            }
                        }
                    }

                    MapFilterSelection.Livestock -> {

                        val livestockMapItems = ArrayList<LivestockMapItem>()
                        var index = 0
                        for (livestockItem in livestock) {

                            // Colours cycle through chartColours by list position, so with index %
                            // 12 the 1st and 13th livestock items share a colour. Each paddock id
                            // of each in-progress grazing record that includes the item adds one
                            // entry, so a paddock can collect entries from several items.
                            val colour = ContextCompat.getColor(baseContext, GeneralHelper.chartColours[index % 12])
                            for (grazing in grazingRecords) {
                                if (grazing.livestock.any { l -> l.id == livestockItem.id }) {
                                    for (paddockId in grazing.allPaddockIds()) {
                                        livestockMapItems.add(LivestockMapItem(paddockId!!, livestockItem.id, livestockItem.name, colour))
                                    }
                                }
                            }
                            index += 1
                        }

                        // Unlike Paddocks mode, every paddock map is drawn here, with no farm or
                        // archive filter.
                        for (paddockMap in paddockMaps) {
                            val paddockCoordinates = PolygonOptions()
                            for (point in paddockMap.points) {
                                paddockCoordinates.add(LatLng(point.lat, point.lng))
                                coordinates.add(LatLng(point.lat, point.lng))
                            }
                            paddockCoordinates.strokeWidth(4f)

                            // When several livestock items grazed the same paddock, firstOrNull
                            // takes the earliest entry, so the colour, tag and label come from the
                            // item earliest in livestock list order.
                            val item = livestockMapItems.firstOrNull { it.paddockId == paddockMap.id }

                            if (item != null) {
                                paddockCoordinates.strokeColor(item.colour)
                                paddockCoordinates.fillColor(item.colour + 0x66000000)
                                val polygon = map!!.addPolygon(paddockCoordinates)
                                polygon.isClickable = true
                                polygon.tag = item.livestockId

                                if (showMapLabels) {
                                    mapLabels.add(MapLabelItem(item.livestockName, LatLng(paddockMap.getMapCentre().lat, paddockMap.getMapCentre().lng)))
                                }
                            }
                            else {
                                // Paddocks without in-progress grazing get a fixed outline, no
                                // fill, no click handling and an empty tag, which the click
                                // listener ignores.
                                paddockCoordinates.strokeColor(0xFFFF9966.toInt())
                                paddockCoordinates.fillColor(Color.TRANSPARENT)
                                val polygon = map!!.addPolygon(paddockCoordinates)
                                polygon.isClickable = false
                                polygon.tag = ""
                            }
                        }
                    }
                }

                // The camera is fitted to all collected points with 200 pixels of padding, except
                // on the single redraw after an options change, which uses up the false flag.
                if (moveMap) {
                    // bounds cannot be built without any points
                    if (coordinates.isNotEmpty()) {
                        val bounds = getPolygonLatLngBounds(coordinates)
                        map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200))
                    }
                }
                else {
                    moveMap = true
                }
                if (mapLabels.isNotEmpty()) {
                    for (item in mapLabels) {

                        // The overlay width is given in metres and equals the bitmap's pixel
                        // width, so labels scale with zoom like the shapes. Example: a 300 pixel
                        // wide label spans 300 m. zIndex 10 puts labels above the polygons, which
                        // keep the default of 0.
                        val bitmap = MapsHelper.textAsBitmap(item.name, 120f)
                        val groundOverlayOptions = GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .position(item.latLng, bitmap.width.toFloat())
                        groundOverlayOptions.zIndex(10f)

                        map!!.addGroundOverlay(groundOverlayOptions)
                    }
                }
            }

            // Tags are read according to the current mode; Silos mode draws no polygons, so this
            // listener does nothing there.
            map!!.setOnPolygonClickListener { polygon ->
                if (mapFilterSelection == MapFilterSelection.Livestock) {
                    val livestockId = polygon.tag as String
                    if (livestockId.isNotEmpty()) {
                        val livestockItem = livestock.firstOrNull { it.id == livestockId }
                        if (livestockItem != null) {
                            val intent = Intent(this, LivestockDetailActivity::class.java)
                            // The livestock object itself, not only its id, is passed under
                            // item_id.
                            intent.putExtra("item_id", livestockItem)
                            intent.putExtra("from_map_view", true)
                            startActivity(intent)
                        }
                    }
                }
                else if (mapFilterSelection == MapFilterSelection.Paddocks) {
                    var farmId = ""
                    var paddock: Paddock? = null

                    val paddockId = polygon.tag as String
                    if (paddockId.isNotEmpty()) {
                        // break leaves only the inner loop, so later farms are still scanned and a
                        // repeated paddock id would take the last match.
                        for (farm in farms) {
                            for (paddockItem in farm.paddocks) {
                                if (paddockItem.id == paddockId) {
                                    farmId = farm.id
                                    paddock = paddockItem
                                    break
                                }
                            }
                        }

                        if (paddock != null) {
                            val intent = Intent(this, PaddockDetailActivity::class.java)
                            intent.putExtra("farm_id", farmId)
                            intent.putExtra("item_id", paddock)
                            intent.putExtra("from_map_view", true)
                            startActivity(intent)
                        }
                    }
                }
            }
        }
        catch (e: Throwable) {
            // Exceptions while storing the map or registering the callbacks are caught and only
            // their message is printed. The loaded callback and click listener run later, outside
            // this try.
            System.out.print(e.localizedMessage)
        }
    }

    /**
     * Includes every vertex in a builder, giving the smallest box that holds all drawn shapes;
     * callers must pass at least one point.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val builder = LatLngBounds.builder()
        for (point in polygon) {
            builder.include(point)
        }
        return builder.build()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.main_pdf_filter, menu)

        // Both items have their own listeners that return true and consume the click, so
        // onOptionsItemSelected only sees other items such as Up.
        menu.findItem(R.id.feature_pdf).setOnMenuItemClickListener {
            createMapPdf()
            true
        }
        menu.findItem(R.id.feature_filter).setOnMenuItemClickListener {
            mapFilterClicked()
            true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in setupActionBar simply finishes this activity.
        if (item.itemId == android.R.id.home) {
            this.finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
