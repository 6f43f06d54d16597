package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.database.DatabaseReference

class SprayLogDetailFragment: BaseFragment(),
        OnMapReadyCallback {

    var sprayLog: SprayLog? = null
    private lateinit var db: DatabaseReference
    private var farms = ArrayList<Farm>()
    private var paddockMaps = ArrayList<PaddockMap>()

    private lateinit var shiftLogRecyclerView: RecyclerView
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter

    private var totalSprayed = 0.0
    private var totalSize = 0.0

    private lateinit var filesRecyclerView: RecyclerView
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    private var paddockMapsInitialLoad = false

    private var mapBitmap: Bitmap? = null
    private var map: GoogleMap? = null

    private fun initShiftLogSwipe() {
        // Drag flags are 0 and only a left swipe is enabled, so rows can be swiped but never
        // reordered.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Refreshing at once puts the swiped row back in place. Nothing is removed unless
                // Delete is confirmed.
                shiftLogsAdapter.notifyDataSetChanged()
                val swipedSprayLog = (viewHolder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem

                if(swipedSprayLog != null && direction == ItemTouchHelper.LEFT) {
                    val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                    alertBuilder.setTitle("Delete Shift Log")
                    alertBuilder.setMessage("Are you sure you wish to delete this shift log?\n\nThis action cannot be undone")
                    alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    alertBuilder.setPositiveButton("Delete") { dialog, _ ->
                        // Delete the shift log from firebase
                        db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs/" + sprayLog!!.id + "/shifts/" + swipedSprayLog.id).removeValue()
                        dialog.dismiss()
                    }
                    alertBuilder.create().show()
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
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView

                        // A third of the row height sets the icon size and its margin. For a 90 px
                        // row that is 30, so the icon fills right-60 to right-30 across and top+30
                        // to bottom-30 down: a centred square one icon-width from the right edge.
                        val height = (itemView.bottom.toFloat() - itemView.top) / 3
                        val p = Paint()

                        if(dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                            val iconDest = RectF(itemView.right.toFloat() - 2 * height, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height)

                            c.drawBitmap(icon, null, iconDest, p)

                            // The background and icon are drawn on the canvas first, and the call
                            // to super then applies the dX offset to the row.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(shiftLogRecyclerView)
    }

    private fun initFilesSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()
                val swipedSprayLog = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem

                if(swipedSprayLog != null && direction == ItemTouchHelper.LEFT) {
                    val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                    alertBuilder.setTitle("Delete File")
                    alertBuilder.setMessage("Are you sure you wish to delete this file (" + swipedSprayLog.fileName + ")?\n\nThis action cannot be undone")
                    alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    alertBuilder.setPositiveButton("Delete") { dialog, _ ->
                        // Get and delete the file from firebase storage
                        swipedSprayLog.reloadFileReference(sprayLog!!.id)
                        swipedSprayLog.fileRef!!.delete()

                        // Remove item from the spray log's files and the adapter
                        sprayLog!!.files.remove(swipedSprayLog)
                        filesAdapter.removeFile(swipedSprayLog)
                        // Notify DataSetChanged
                        filesAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                    }
                    alertBuilder.create().show()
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
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView

                    val height = (itemView.bottom.toFloat() - itemView.top) / 3
                    val p = Paint()

                    if(dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDest = RectF(itemView.right.toFloat() - 2 * height, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height)

                        c.drawBitmap(icon, null, iconDest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    private fun calcPaddocksTotalSize() {
        // Both totals are reset first, so repeat calls recompute them rather than add to earlier
        // sums.
        totalSize = 0.0
        totalSprayed = 0.0
        if (sprayLog != null) {
            if (sprayLog!!.sprayFarms.size > 0) {
                // Paddocks carrying a farm name are summed directly, otherwise sizes come from the farms
                if(sprayLog!!.sprayFarms[0].paddocks[0].farmName.isNotEmpty()) {
                    for (farm in sprayLog!!.sprayFarms) {
                        for (paddock in farm.paddocks) {
                            val convert = paddock.convert(GeneralHelper.general.paddockUnits())
                            totalSize += convert
                            if(paddock.status().isCompleted) {
                                totalSprayed += convert
                            }
                        }
                    }
                } else {
                    // In this path nothing is added to totalSprayed, so it stays 0.
                    for (farm in sprayLog!!.getFarms(farms)) {
                        if (farm.paddocks.size > 0) {
                            for (paddock in farm.paddocks) {
                                totalSize += paddock.convert(GeneralHelper.general.paddockUnits())
                            }
                        }
                    }
                }
            }
        }
    }

    fun createSprayLogPdf() {
        // When paddockMapsInitialLoad is true, the PDF is built straight away without a map and
        // the question is skipped.
        if (!paddockMapsInitialLoad) {
            val alertBuilder = AlertDialog.Builder(context)
            alertBuilder.setTitle("Include Map")
            alertBuilder.setMessage(
                "Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} map in the PDF?"
            )

            alertBuilder.setPositiveButton("YES") { dialog, _ ->
                requireActivity().findViewById<FsMapView>(R.id.map_view).apply {
                    visibility = View.VISIBLE
                    onResume()

                    // Draw the paddocks once the map is ready
                    getMapAsync(this@SprayLogDetailFragment)
                }
                dialog.dismiss()
            }
            alertBuilder.setNegativeButton("NO") { dialog, _ ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            }
            alertBuilder.create().show()
        } else {
            mapBitmap = null
            createPdf()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Any failure is swallowed. No PDF is then created, and the map view is not hidden again.
        try {
            map = googleMap
            // Set to hybrid (satellite with labels)
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

            val polygonPoints = ArrayList<LatLng>()
            // Add paddocks to the map
            map!!.clear()

            // Add in spray log paddocks
            for(farm in sprayLog!!.sprayFarms) {
                for (paddock in farm.paddocks) {
                    // Get the geolocation for the paddock
                    var geoLocation: PaddockMap? = null
                    // This is a linear search by id. A paddock with no matching PaddockMap is not
                    // drawn and adds nothing to the camera bounds.
                    for(paddockGeolocation in paddockMaps) {
                        if (paddockGeolocation.id == paddock.id) {
                            geoLocation = paddockGeolocation
                            break
                        }
                    }
                    if (geoLocation != null) {
                        val polygonOptions = PolygonOptions()
                        for (coordinate in geoLocation.points) {
                            polygonOptions.add(
                                LatLng(
                                    coordinate.lat,
                                    coordinate.lng
                                )
                            )
                            polygonPoints.add(LatLng(coordinate.lat, coordinate.lng))
                        }

                        // Get a colour per paddock status
                        polygonOptions.strokeWidth(4f)
                        polygonOptions.strokeColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        paddock.statusColour()
                                )
                        )
                        polygonOptions.fillColor(
                                ContextCompat.getColor(requireContext(), paddock.statusColour()) + 0x66000000
                        )

                        val polygon = map!!.addPolygon(polygonOptions)
                        polygon.isClickable = false
                        // Each polygon is tagged with its paddock id so it can be matched back to
                        // the paddock.
                        polygon.tag = paddock.id
                    }
                }
            }

            // Bounds need at least one point, since LatLngBounds.Builder.build throws on an empty
            // set. With no mapped paddocks the PDF is made without a map.
            if(polygonPoints.isNotEmpty()) {
                // Move the camera to the paddock bounds
                val paddockBounds = getPolygonLatLngBounds(polygonPoints)
                map!!
                        .moveCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                        paddockBounds,
                                        100
                                )
                        )

                // The snapshot waits until the map has loaded, so the tiles are rendered. The map
                // view is then hidden and the PDF built with the image.
                map!!.setOnMapLoadedCallback {
                    // After the map is loaded, get the snapshot
                    map!!.snapshot { snapshot ->
                        requireActivity().findViewById<FsMapView>(R.id.map_view).apply {
                            visibility = View.GONE
                        }
                        mapBitmap = snapshot
                        createPdf()
                    }

                }
            } else {
                mapBitmap = null
                createPdf()
            }
        } catch (e: Throwable) {
            // Nothing to do
        }
    }

    /**
     * The caller must pass a non-empty list, because the builder cannot build bounds from no
     * points.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.builder()
        for (point in polygon) {
            centerBuilder.include(point)
        }
        return centerBuilder.build()
    }
}
