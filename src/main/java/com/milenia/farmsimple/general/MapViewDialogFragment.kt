/*
 * Shows the map outlines of the paddocks listed in activityFarms inside an alert dialog. onStart
 * attaches one database listener per paddock id, and each callback stores its snapshot in
 * paddockMaps. A shared countdown decides when the first round of data is in, and after that
 * showMap reveals the map view and requests the GoogleMap. onMapReady waits for the map to load,
 * draws every stored outline coloured by its paddock's status, and fits the camera to all points.
 * activityFarms must be filled before the dialog starts.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.MapsHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class MapViewDialogFragment : BaseDialogFragment(), OnMapReadyCallback {

    var farms = ArrayList<Farm>()
    var activityFarms = ArrayList<SprayLogFarm>()

    private var dialogView: View? = null
    private var map: GoogleMap? = null
    private val paddockMaps: ArrayList<PaddockMap> = ArrayList()
    private var paddockMapsInitialLoad: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_map_view, null)
        val mapView = dialogView!!.findViewById<FsMapView>(R.id.paddocks_map_view)
        // The MapView lifecycle must begin here, before showMap forwards onResume or asks for the
        // map.
        mapView.onCreate(savedInstanceState)
        dialogMapView = mapView
        mapView.visibility = View.GONE

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
            .setPositiveButton("DONE") { dialog, _ ->
                dialog.dismiss()
            }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Counts paddocks with a non-empty id across all farms, which equals the number of
        // listeners attached below; a paddock listed twice is counted and listened to twice.
        var numPaddocks = 0
        activityFarms.forEach { farm ->
            farm.paddocks.forEach { paddockMap ->
                if (paddockMap.id.isNotEmpty()) numPaddocks ++
            }
        }

        if (numPaddocks > 0) {
            activityFarms.forEach { farm ->
                farm.paddocks.filter { it.id.isNotEmpty() }.forEach {
                    val path = "subscribers/" + GeneralHelper.subscription.id + "/paddockMaps/" + it.id
                    val paddockMapRef: DatabaseReference = db.child(path)
                    // This listener stays attached until the dialog stops and fires again on
                    // every later change. Each call replaces that map's entry in paddockMaps, or
                    // appends it the first time.
                    val paddockMapValueListener = object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            val paddockMap = PaddockMap(snapshot.key.toString(), snapshot)
                            val index = paddockMaps.indexOfFirst { m -> m.id == paddockMap.id }
                            if (index > -1) paddockMaps[index] = paddockMap else paddockMaps.add(paddockMap)
                            // numPaddocks is captured by every listener, so it works as one shared
                            // countdown that each callback lowers, never below zero. With three
                            // paddocks, the third callback to arrive takes it from 1 to 0 and
                            // clears paddockMapsInitialLoad. After that, every later callback
                            // calls showMap again.
                            if (numPaddocks > 0) numPaddocks --
                            if (numPaddocks == 0) paddockMapsInitialLoad = false
                            checkInitialLoadComplete()
                        }
                        override fun onCancelled(error: DatabaseError) {
                        }
                    }
                    paddockMapRef.addValueEventListener(paddockMapValueListener)
                    appendValueFirebaseObserver(paddockMapRef, paddockMapValueListener)
                }
            }
        } else {
            // With no paddock ids there is nothing to load, so the spinner is swapped for the
            // empty message straight away.
            dialogView!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            dialogView!!.findViewById<TextView>(R.id.no_paddock_maps_text_view).visibility = View.VISIBLE
        }
    }

    private fun checkInitialLoadComplete() {
        // Until the countdown ends this does nothing, so the map is not shown while only some
        // outlines are stored.
        if (!paddockMapsInitialLoad) {
            showMap()
        }
    }

    private fun showMap() {
        dialogView!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

        if (paddockMaps.size > 0) {
            dialogView!!.findViewById<TextView>(R.id.no_paddock_maps_text_view).visibility = View.GONE
            val mapView = dialogView!!.findViewById<FsMapView>(R.id.paddocks_map_view)
            mapView.visibility = View.VISIBLE
            // getMapAsync is only called while map is still null, so later data updates reuse the
            // map already received.
            mapView.onResume()
            if (map == null) mapView.getMapAsync(this)
        } else {
            dialogView!!.findViewById<TextView>(R.id.no_paddock_maps_text_view).visibility = View.VISIBLE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID

            // Drawing and the camera move wait for the map to load, because newLatLngBounds needs
            // the map's size. This callback runs later, outside the surrounding try.
            map!!.setOnMapLoadedCallback {

                val boundPoints: ArrayList<LatLng> = ArrayList()

                // Clearing first removes polygons and labels from an earlier draw so they are not
                // stacked.
                map!!.clear()

                paddockMaps.forEach { paddockMap ->
                    val rectOptions = PolygonOptions()

                    paddockMap.points.forEach { point ->
                        rectOptions.add(LatLng(point.lat, point.lng))
                        boundPoints.add(LatLng(point.lat, point.lng))
                    }

                    rectOptions.strokeWidth(4f)

                    // find matching paddock to retrieve status
                    var paddock: ActivityPaddock? = null
                    // The break leaves only the current farm's loop, so if the id appears in more
                    // than one farm, the last farm's paddock is used.
                    activityFarms.forEach { farm ->
                        for (p in farm.paddocks) {
                            if (p.id == paddockMap.id) {
                                paddock = p
                                break
                            }
                        }
                    }

                    if (paddock != null) {
                        rectOptions.strokeColor(ContextCompat.getColor(requireContext(), paddock!!.statusColour()))
                        // Adding 0x66 shl 24 to an opaque colour wraps the alpha byte: 0xFF4CAF50
                        // + 0x66000000 becomes 0x654CAF50, an alpha of 0x65.
                        rectOptions.fillColor(ContextCompat.getColor(requireContext(), paddock!!.statusColour()) + (0x66 shl 24)) // semi-transparent fill
                    } else {
                        rectOptions.strokeColor(paddockMap.strokeColour)
                        rectOptions.fillColor(paddockMap.fillColour)
                    }

                    val polygon: Polygon = map!!.addPolygon(rectOptions)
                    polygon.isClickable = true

                    // tag polygon with the paddock id
                    if (paddock != null) {
                        polygon.tag = paddock!!.id

                        if (GeneralHelper.general.showMapLabels) {
                            // add paddock name as text, position at paddock map centre
                            val mapCenter = paddockMap.getMapCentre()
                            // An empty name is rendered as a single space, so textAsBitmap always
                            // gets some text.
                            val text = if (paddock!!.name.isNotEmpty()) paddock!!.name else " "
                            val txtBitmap = MapsHelper.textAsBitmap(text, 120f)
                            val paddockLabelOptions: GroundOverlayOptions =
                                GroundOverlayOptions()
                                    .image(BitmapDescriptorFactory.fromBitmap(txtBitmap))
                                    .position(LatLng(mapCenter.lat, mapCenter.lng), txtBitmap.width.toFloat())
                            // A z-index of 10 keeps the label above the polygons, which keep the
                            // default of 0.
                            paddockLabelOptions.zIndex(10f)
                            map!!.addGroundOverlay(paddockLabelOptions)
                        }
                    }
                }

                // A paddock with no map drawn gives no points, and build() throws with none.
                if (boundPoints.isNotEmpty()) {
                    val latLonBounds = getPolygonLatLngBounds(boundPoints)
                    // 100 is the padding in pixels between the outlines and the map edge.
                    map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBounds, 100))
                }

            }
        } catch (e: Throwable) {
            // errors while setting up the map are ignored
        }
    }

    /**
     * Returns the smallest box holding every point; for (-30, 150) and (-31, 151) it runs from
     * south-west (-31, 150) to north-east (-30, 151).
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.builder()
        for (point in polygon) {
            centerBuilder.include(point)
        }
        return centerBuilder.build()
    }

}
