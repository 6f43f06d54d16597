/*
 * Shows a job's paddock outlines and map markers on a Google map inside a dialog, and lets the
 * user open, add and drag markers. onStart attaches Firebase listeners. A child listener keeps
 * mapItems in step with the job's mapItems node, a value listener on that node clears
 * markersInitialLoad, and one value listener per category link fills paddockMaps and counts down
 * to clear paddockMapsInitialLoad. Once both flags are false, checkInitialLoadComplete calls
 * showMap, which reveals the map view and requests a GoogleMap whenever map is null. onMapReady
 * then redraws everything from the current lists and option flags, so setting map to null before
 * calling showMap is how every change forces a full redraw.
 */
package com.milenia.farmsimple.jobs.jobs

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.assets.ActivityMapItem
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.assets.PaddockMapItemType
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobCategoryLink
import com.milenia.farmsimple.models.jobs.JobCategoryType
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.MapsHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * The same instance is passed to getMapAsync and registered as the GoogleMap's marker click and
 * drag listener, so these callbacks all read the fields below.
 */
class JobMapViewDialogFragment: BaseDialogFragment(), OnMapReadyCallback, OnMarkerClickListener,
    OnMarkerDragListener {

    /**
     * Inflated in onCreateDialog; every later use dereferences it with !!, so nothing here may run
     * before the dialog is created.
     */
    private var dialogView: View? = null

    /**
     * Set by the caller before the dialog starts; each link's id names a paddock map to load and
     * match against, and its description becomes that paddock's label.
     */
    var categoryLinks: ArrayList<JobCategoryLink> = arrayListOf()
    /**
     * Its id selects the mapItems path to listen to, and its url is the base for every marker
     * write and for the detail dialog.
     */
    var job: Job? = null
    /**
     * Becomes true the first time both load flags are cleared and is not reset afterwards, so from
     * then on each child add, change or removal redraws the map straight away.
     */
    private var initialLoadComplete = false

    /**
     * Option flags passed to JobMapOptionsFragment as its starting values and updated from its
     * callback; all of them are read during a redraw.
     */
    private var showMapLabels = false
    private var showUserLocation = false
    private var editingMap = false

    /**
     * Markers drawn on the map; onChildAdded skips ids already present, so each id appears at most
     * once.
     */
    private var mapItems = arrayListOf<ActivityMapItem>()
    /**
     * One entry per loaded paddock map, replaced in place by id when it is delivered again.
     */
    private var paddockMaps = arrayListOf<PaddockMap>()

    /**
     * Both load flags start true and are cleared by value events; a redraw starts from
     * checkInitialLoadComplete only after both are false.
     */
    private var paddockMapsInitialLoad = true
    private var markersInitialLoad = true

    private var showPaddocks: Boolean = true
    private var showCompletedMarkers = true

    /**
     * Null means no GoogleMap is held, and showMap only calls getMapAsync in that case; drawing
     * happens in onMapReady.
     */
    private var map: GoogleMap? = null
    private var locationPermissionGranted = false
    /**
     * Last known device location, read in setLocation and kept across recreation through
     * onSaveInstanceState; the add-marker button places new markers here when it is set.
     */
    private var userLocation: Location? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_job_map_view, null)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        if (savedInstanceState != null) {
            // From API 33 the typed getParcelable overload is used; older releases only offer the
            // untyped one.
            userLocation = if (Build.VERSION.SDK_INT >= 33) {
                savedInstanceState.getParcelable(KEY_LOCATION, Location::class.java)
            } else {
                savedInstanceState.getParcelable(KEY_LOCATION)
            }
        }

        val mapView = dialogView!!.findViewById<FsMapView>(R.id.paddocks_map_view)
        // MapView needs its lifecycle forwarded, starting with onCreate and the saved state,
        // before getMapAsync can deliver a map.
        mapView.onCreate(savedInstanceState)
        dialogMapView = mapView
        // Stays hidden until showMap finds at least one paddock map to draw.
        mapView.visibility = View.GONE

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        builder.setPositiveButton(
            "DONE"
        ) { dialog, _ -> dialog.dismiss() }
        // A null listener alone would let the OPTIONS button dismiss the dialog; the click
        // listener set in the show listener below replaces that, so the dialog stays open.
        builder.setNegativeButton("OPTIONS", null)
        val dialog : AlertDialog = builder.create()
        // Buttons exist only once the dialog is shown, so the listener can only be attached here.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            button.setOnClickListener {
                jobMapOptionsClicked()
            }
        }

        return dialog
    }

    companion object {
        private const val KEY_LOCATION = "user_location"
        private const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1
    }

    /**
     * The location is written only when one is known, so a restored dialog finds no key and keeps
     * userLocation null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        userLocation?.let { location ->
            outState.putParcelable(KEY_LOCATION, location)
        }
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("InflateParams")
    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Stretches the dialog to full screen width, which the map view needs to be usable.
        window!!.setLayout(width, height)

        val jobId = job?.id
        if (jobId?.isNotEmpty() == true) {
            // The listeners below replace those removed at the last stop and deliver every stored
            // item again, so items removed or changed meanwhile are not kept, and the map is
            // redrawn from the reloaded list.
            mapItems.clear()
            // Dropping the stored map makes the first showMap after this reload request a new
            // GoogleMap and draw from scratch.
            map = null
            val mapItemsRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/jobs/${job?.id}/mapItems")

            val jobMapItemsListener = object: ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    val currentItem = ActivityMapItem(snapshot.key.toString(), snapshot)

                    // A child already in mapItems is ignored and causes no redraw, so a delivery
                    // for a known id changes nothing.
                    var doAdd = true
                    for ((index, item) in mapItems.withIndex()) {
                        if (item.id == currentItem.id) {
                            doAdd = false
                            break
                        }
                    }

                    if (doAdd) {
                        mapItems.add(currentItem)
                    } else {
                        return
                    }

                    // reload map
                    if (initialLoadComplete) {
                        // Clearing map makes showMap call getMapAsync again, and onMapReady clears
                        // and redraws every shape from the updated list.
                        map = null
                        showMap()
                    }
                }

                // Replaces the stored item at its current index, keeping marker order; an id not
                // yet in mapItems is ignored rather than added.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    val id = snapshot.key!!
                    val currentItem = ActivityMapItem(id, snapshot)

                    var itemIndex = -1
                    for ((index, item) in mapItems.withIndex()) {
                        if (item.id == currentItem.id) {
                            itemIndex = index
                            break
                        }
                    }

                    if (itemIndex > -1) {
                        mapItems[itemIndex] = currentItem
                        // reload map
                        if (initialLoadComplete) {
                            map = null
                            showMap()
                        }
                    }
                }

                // Removes the first item whose id matches the removed key; an unknown key changes
                // nothing and triggers no redraw.
                override fun onChildRemoved(snapshot: DataSnapshot) {
                    val id = snapshot.key!!
                    var index = -1
                    for (i in mapItems.indices) {
                        if (mapItems[i].id == id) {
                            index = i
                            break
                        }
                    }
                    if (index > -1) {
                        mapItems.removeAt(index)
                        // reload map
                        if (initialLoadComplete) {
                            map = null
                            showMap()
                        }
                    }
                }

                // Errors are ignored, so a failed listener leaves mapItems as it is and the load
                // flags unchanged.
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }
            }
            mapItemsRef.addChildEventListener(jobMapItemsListener)
            appendChildFirebaseObserver(mapItemsRef, jobMapItemsListener)

            // Firebase raises this value event after it has delivered the node's existing
            // children, so clearing markersInitialLoad here means mapItems already holds the
            // initial items.
            val mapItemsValueListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    markersInitialLoad = false
                    checkInitialLoadComplete()
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            }
            mapItemsRef.addValueEventListener(mapItemsValueListener)
            appendValueFirebaseObserver(mapItemsRef, mapItemsValueListener)
        }

        // The counter is captured by all the listeners below and shared between them. For example,
        // with three linked ids it starts at 3 and reaches 0 after three deliveries, which clears
        // paddockMapsInitialLoad.
        var todos = categoryLinks.count{ c -> c.id.isNotEmpty()}
        if (todos > 0) {
            for (link in categoryLinks) {
                val paddockMapRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/paddockMaps/${link.id}")

                val paddockMapValueListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val map = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)
                        // A map delivered again (after a restart or a change) replaces its entry.
                        val index = paddockMaps.indexOfFirst { m -> m.id == map.id }
                        if (index > -1) paddockMaps[index] = map else paddockMaps.add(map)
                        // The guard keeps the counter at 0 when a paddock map changes later, so it
                        // never goes negative.
                        if (todos > 0) todos -= 1
                        if (todos == 0) {
                            paddockMapsInitialLoad = false
                        }
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                paddockMapRef.addValueEventListener(paddockMapValueListener)
                appendValueFirebaseObserver(paddockMapRef, paddockMapValueListener)
            }
        } else {
            dialogView!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            dialogView!!.findViewById<TextView>(R.id.no_paddock_maps_text_view).visibility = View.VISIBLE
        }
    }

    /**
     * Called on every value event, so once loading is complete each later value event calls
     * showMap again.
     */
    private fun checkInitialLoadComplete() {
        if (!paddockMapsInitialLoad && !markersInitialLoad) {
            initialLoadComplete = true
            showMap()
        }
    }

    @SuppressLint("PotentialBehaviorOverride")
    private fun showMap() {
        dialogView!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        if (paddockMaps.size > 0) {
            dialogView!!.findViewById<TextView>(R.id.no_paddock_maps_text_view).visibility = View.GONE
            val mapView = dialogView!!.findViewById<FsMapView>(R.id.paddocks_map_view)
            mapView.visibility = View.VISIBLE
            // The MapView is resumed each time it is shown, forwarding the lifecycle step it needs
            // to render.
            mapView.onResume()
            if (map == null) mapView.getMapAsync(this)
            val addMarkerBtn = dialogView!!.findViewById<FloatingActionButton>(R.id.add_map_marker_fab)
            if (editingMap) {
                addMarkerBtn.visibility = View.VISIBLE
                addMarkerBtn.setOnClickListener {
                    // add to firebase
                    val item = ActivityMapItem()
                    item.status = BasicStatus.Raised
                    item.type = PaddockMapItemType.Marker
                    if (userLocation != null) {
                        item.lat = userLocation!!.latitude
                        item.lng = userLocation!!.longitude
                    } else if (paddockMaps.isNotEmpty()) {
                        val mapCentre = paddockMaps[0].getMapCentre()
                        item.lat = mapCentre.lat
                        item.lng = mapCentre.lng
                    } else {
                        // fixed fallback position
                        item.lat = -29.1235
                        item.lng = 150.3089
                    }

                    // push() creates a new unique child key on the client without a server round
                    // trip. The item takes that key before the write so the path and the stored id
                    // match.
                    item.id = FirebaseDatabase.getInstance().getReferenceFromUrl(job!!.url).child("mapItems").push().key.toString()
                    // Status and type are stored as enum ordinals, so reordering BasicStatus or
                    // PaddockMapItemType constants would change what stored markers mean.
                    val hashMap = hashMapOf<String, Any?>(
                        "status" to item.status.ordinal,
                        "type" to item.type.ordinal,
                        "lat" to item.lat,
                        "lng" to item.lng,
                    )
                    item.update(hashMap, FirebaseDatabase.getInstance().getReferenceFromUrl(job!!.url).child("mapItems/${item.id}"))
                    // The redraw uses mapItems as it stands; the new marker joins that list
                    // through onChildAdded, which redraws again once loading is complete.
                    map = null
                    showMap()
                }
            } else {
                addMarkerBtn.visibility = View.GONE
            }

        } else {
            // With no paddock maps the add button is hidden, and the map view keeps whatever
            // visibility it already had.
            dialogView!!.findViewById<FloatingActionButton>(R.id.add_map_marker_fab).visibility = View.GONE
            dialogView!!.findViewById<TextView>(R.id.no_paddock_maps_text_view).visibility = View.VISIBLE
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
            map!!.setOnMapLoadedCallback {
                val cords = arrayListOf<LatLng>()
                // Removes the previous polygons, overlays and markers, so repeated redraws on the
                // same map do not stack shapes.
                map!!.clear()

                // Polygons are drawn only for jobs of the Paddock category type, and job must be
                // set by this point.
                if (categoryLinks.isNotEmpty() && job!!.categoryType() == JobCategoryType.Paddock) {
                    for (link in categoryLinks) {
                        val paddockMap = paddockMaps.firstOrNull{ map -> map.id == link.id }
                        if (paddockMap != null) {
                            val options = PolygonOptions()

                            // Points are added to cords even when showPaddocks is false, so the
                            // camera still frames hidden paddocks.
                            for (point in paddockMap.points) {
                                options.add(LatLng(point.lat, point.lng))
                                cords.add(LatLng(point.lat, point.lng))
                            }

                            if (showPaddocks) {
                                options.strokeWidth(4F)
                                options.strokeColor(ContextCompat.getColor(requireContext(), R.color.job_map_stroke))
                                options.fillColor(ContextCompat.getColor(requireContext(), R.color.job_map_fill))

                                val polygon = map!!.addPolygon(options)
                                polygon.isClickable = false

                                polygon.tag = link.id

                                if (showMapLabels) {
                                    // add map label to map
                                    val mapCentre = paddockMap.getMapCentre()
                                    // The label is rendered to a bitmap at text size 120, and the
                                    // overlay width given to position is in metres. A bitmap 300
                                    // px wide therefore spans 300 m, centred on the paddock.
                                    val bitMap = MapsHelper.textAsBitmap(link.description, 120F)
                                    val paddockOverlayOptions = GroundOverlayOptions().image(
                                        BitmapDescriptorFactory.fromBitmap(bitMap)).position(
                                        LatLng(mapCentre.lat, mapCentre.lng), bitMap.width.toFloat())
                                    // zIndex 10 keeps the label above the polygon fill, which uses
                                    // the default zIndex of 0.
                                    paddockOverlayOptions.zIndex(10F)
                                    map!!.addGroundOverlay(paddockOverlayOptions)
                                }
                            }
                        }
                    }
                }

                if (mapItems.isNotEmpty()) {
                    for (item in mapItems) {
                        // Hidden completed markers are also left out of cords, so they do not
                        // widen the camera bounds.
                        if (item.status.isCompleted() && !showCompletedMarkers) {
                            continue
                        }
                        val locationLatLng = LatLng(item.lat, item.lng)
                        cords.add(locationLatLng)
                        // Markers can be dragged only in editing mode, and their colour comes from
                        // the status hue.
                        val idleMarkerOptions = MarkerOptions().position(locationLatLng).draggable(editingMap).icon(
                            BitmapDescriptorFactory.defaultMarker(item.status.hue()))

                        val marker = map!!.addMarker(idleMarkerOptions)!!
                        // The item id tag is how onMarkerClick and onMarkerDragEnd find the
                        // matching item in mapItems.
                        marker.tag = item.id
                    }
                }

                if (cords.isNotEmpty()) {
                    val bounds = getPolygonLatLngBounds(cords)
                    // Fits every drawn point on screen with 100 px of padding; the isNotEmpty
                    // check matters because building bounds from no points throws.
                    map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                }

                map!!.setOnMarkerClickListener(this)

                if (editingMap) {
                    map!!.setOnMarkerDragListener(this)
                }

                // Prompt the user for permission and then user location
                if (showUserLocation) {
                    getLocationPermissions()
                    // Runs straight after the request, so a permission granted in the system
                    // prompt is applied only on a later redraw.
                    updateLocationUI()
                }
            }

        } catch (_: Throwable) {
        }
    }

    /**
     * Returns the smallest box containing every point; the caller must pass at least one point.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val builder = LatLngBounds.builder()
        for (latLng in polygon) builder.include(latLng)
        return builder.build()
    }

    /**
     * Either fine or coarse access counts as granted; otherwise only fine access is requested, and
     * the answer arrives in onRequestPermissionsResult under request code 1.
     */
    private fun getLocationPermissions() {
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { // If request is cancelled, the result arrays are empty.
        // Reset first, so a denial or any other request code leaves location access marked as not
        // granted. The map is not updated here.
        locationPermissionGranted = false
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    @SuppressLint("MissingPermission")
    private fun updateLocationUI() {
        val googleMap = map ?: return
        try {
            if (locationPermissionGranted) {
                googleMap.isMyLocationEnabled = true
                googleMap.uiSettings.isMyLocationButtonEnabled = true
            } else {
                googleMap.isMyLocationEnabled = false
                googleMap.uiSettings.isMyLocationButtonEnabled = false
                userLocation = null
                getLocationPermissions()
            }
        } catch (err: SecurityException) {
        }
    }

    @SuppressLint("MissingPermission")
    private fun setLocation() {
        try {
            if (locationPermissionGranted) {
                val locationResult: Task<Location> = fusedLocationClient.lastLocation
                locationResult.addOnCompleteListener(requireActivity()) { task ->
                    if (task.isSuccessful) {
                        userLocation = task.result
                        map?.isMyLocationEnabled = true
                    } else {
                        map?.isMyLocationEnabled = false
                    }
                }
            } else {
                map?.isMyLocationEnabled = false
            }
        } catch (_: SecurityException) {
        }
    }

    /**
     * Opens the options dialog with the current flags. A change to the user-location flag alone
     * only calls setLocation, while a change to any other flag stores all four flags and forces a
     * full redraw.
     */
    private fun jobMapOptionsClicked() {
        JobMapOptionsFragment(
            object : JobMapOptionsFragment.OnMapOptionsChangeListener {
                override fun onMapOptionsChange(
                    outShowPaddocks: Boolean,
                    outMapLabels: Boolean,
                    outUserLocation: Boolean,
                    outShowCompleted: Boolean,
                    outEditingMap: Boolean
                ) {
                    if (showUserLocation != outUserLocation) {
                        showUserLocation = outUserLocation
                        setLocation()
                    }

                    if (showPaddocks != outShowPaddocks
                        || showMapLabels != outMapLabels
                        || showCompletedMarkers != outShowCompleted
                        || editingMap != outEditingMap) {
                        showPaddocks = outShowPaddocks
                        showMapLabels = outMapLabels
                        showCompletedMarkers = outShowCompleted
                        editingMap = outEditingMap
                        // reload map
                        map = null
                        showMap()
                    }
                }
            }, showPaddocks, showMapLabels, showUserLocation, showCompletedMarkers, editingMap).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Assumes every marker tag is a String, which onMapReady guarantees. Returning true in every
     * case consumes the click, so the map's default info window and camera move do not happen.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val id: String = marker.tag as String
        if (id.isNotEmpty()) {
            val item = mapItems.firstOrNull{ m -> m.id == id }
            if (item != null) {
                MapItemDetailFragment.newInstance(job!!.url, item).show(requireActivity().supportFragmentManager, "dialog")
            }
            return true
        }
        return true
    }

    override fun onMarkerDrag(marker: Marker) {}

    /**
     * Writes only the new latitude and longitude to the item's path and does not redraw itself;
     * the change returns through onChildChanged.
     */
    override fun onMarkerDragEnd(marker: Marker) {
        val id: String = marker.tag as String
        if (id.isNotEmpty()) {
            val item = mapItems.firstOrNull{ m -> m.id == id }
            if (item != null) {

                val hashMap = hashMapOf<String, Any?>(
                    "lat" to marker.position.latitude,
                    "lng" to marker.position.longitude,
                )
                item.update(hashMap, FirebaseDatabase.getInstance().getReferenceFromUrl(job!!.url).child("mapItems/${item.id}"))
            }
        }
    }

    /**
     * This callback and onMarkerDrag are empty because the listener interface requires them; only
     * the final position is saved.
     */
    override fun onMarkerDragStart(marker: Marker) {}
}
