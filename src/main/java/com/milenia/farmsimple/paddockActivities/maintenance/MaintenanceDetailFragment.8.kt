package com.milenia.farmsimple.paddockActivities.maintenance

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
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.activities.Maintenance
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

class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {
    private lateinit var filesRecyclerView: RecyclerView
    /**
     * This must be set before a swipe delete or map export runs, since both dereference it with
     * !!.
     */
    var maintenance: Maintenance? = null
    private var map: GoogleMap? = null
    private var mapBitmap: Bitmap? = null
    private lateinit var shiftLogRecyclerView: RecyclerView

    /**
     * This is the sum of paddock sizes in the user's chosen paddock units.
     */
    private var totalSize = 0.0
    private lateinit var db: DatabaseReference
    private lateinit var farms: ArrayList<Farm>
    private lateinit var paddockMaps: ArrayList<PaddockMap>
    private var paddockMapsInitialLoad = false

    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    private fun initShiftLogSwipe() {
        // Drag directions are 0 and only LEFT swipes are enabled, so rows can be swiped away but
        // never reordered.
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                // Redrawing the list first puts the swiped row back in place. It stays there if
                // Cancel is chosen. The shift log is not removed locally here; only the database
                // node is deleted on confirmation.
                shiftLogsAdapter.notifyDataSetChanged()
                val item = (viewHolder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Shift Log")
                        builder.setMessage("Are you sure you wish to delete this shift log?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { di, _ ->
                            di.dismiss()
                        }
                        builder.setPositiveButton("Delete") { di, _ ->
                            db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${maintenance!!.id}/shifts/${item.id}")
                                .removeValue()
                            di.dismiss()
                        }
                        builder.create().show()
                    }

                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top
                    val p = Paint()
                    if (dX < 0) {
                        val deleteIcon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        p.color = ResourcesCompat.getColor(
                            resources,
                            R.color.swipe_delete,
                            null
                        )
                        // The red strip grows from the right edge leftwards by |dX|, uncovering as
                        // the row slides.
                        val background = RectF(
                            itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        // The icon is a square a third of the row height, inset a third from the
                        // right edge. For a 90 px row it spans right-60 to right-30 and top+30 to
                        // bottom-30.
                        val iconDest = RectF(
                            itemView.right.toFloat() - 2 * itemHeight.toFloat() / 3,
                            itemView.top.toFloat() + itemHeight.toFloat() / 3,
                            itemView.right.toFloat() - itemHeight.toFloat() / 3,
                            itemView.bottom.toFloat() - itemHeight.toFloat() / 3
                        )
                        c.drawBitmap(deleteIcon, null, iconDest, p)
                        // super translates the row. It is called only for a leftward swipe,
                        // matching the LEFT-only swipe direction.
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

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder
            ): Boolean {
                // Reordering is not supported; drag is disabled above.
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(shiftLogRecyclerView)
    }

    private fun initFilesSwipe() {
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                // Redrawing the list first restores the swiped row, so cancelling leaves the file
                // visible and unchanged.
                filesAdapter.notifyDataSetChanged()
                val item = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete File")
                        builder.setMessage("Are you sure you wish to delete this file (${item.fileName})?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { di, _ ->
                            di.dismiss()
                        }
                        builder.setPositiveButton("Delete") { di, _ ->
                            item.reloadFileReference(maintenance!!.id)
                            item.fileRef!!.delete()
                            maintenance!!.files.remove(item)
                            filesAdapter.removeFile(item)
                            filesAdapter.notifyDataSetChanged()
                            di.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top
                    val p = Paint()
                    if (dX < 0) {
                        val deleteIcon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        p.color = ResourcesCompat.getColor(
                            resources,
                            R.color.swipe_delete,
                            null
                        )
                        val background = RectF(
                            itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val iconDest = RectF(
                            itemView.right.toFloat() - 2 * itemHeight.toFloat() / 3,
                            itemView.top.toFloat() + itemHeight.toFloat() / 3,
                            itemView.right.toFloat() - itemHeight.toFloat() / 3,
                            itemView.bottom.toFloat() - itemHeight.toFloat() / 3
                        )
                        c.drawBitmap(deleteIcon, null, iconDest, p)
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

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder
            ): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    private fun calcPaddocksTotalSize() {
        // Resetting prevents repeated calls from accumulating onto the previous total.
        totalSize = 0.0
        if (maintenance != null && maintenance!!.farms.size > 0) {
            // The first farm's first paddock decides the source. A non-empty farmName means the
            // paddocks already carry their own data; otherwise getFarms is given the loaded farms
            // list. At least one paddock is expected on the first farm.
            if (maintenance!!.farms[0].paddocks[0].farmName.isNotEmpty()) {
                maintenance!!.farms.forEach { farm ->
                    farm.paddocks.forEach { paddock ->
                        totalSize += (paddock.convert(to = GeneralHelper.general.paddockUnits())).toDouble()
                    }
                }
            } else {
                maintenance!!.getFarms(farms).forEach { farm ->
                    if (farm.paddocks.size > 0) {
                        farm.paddocks.forEach { paddock ->
                            totalSize += (paddock.convert(to = GeneralHelper.general.paddockUnits())).toDouble()
                        }
                    }
                }
            }
        }
    }

    fun createMaintenancePdf() {
        // The map prompt is offered only while paddockMapsInitialLoad is false; otherwise the PDF
        // is always built without a map.
        if (!paddockMapsInitialLoad) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Include Map")
            builder.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} Map in the PDF?")
            builder.setPositiveButton("YES") { di, _ ->
                requireActivity().findViewById<FsMapView>(R.id.map_view).let {
                    it.visibility = View.VISIBLE
                    it.onResume()
                    it.getMapAsync(this)
                }
                di.dismiss()
            }
            builder.setNegativeButton("NO") { di, _ ->
                mapBitmap = null
                createPdf()
                di.dismiss()
            }
            builder.create().show()
        } else {
            mapBitmap = null
            createPdf()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            val coords: MutableList<LatLng> = mutableListOf()
            // Clearing removes polygons from an earlier export, so repeated exports don't stack
            // outlines.
            map!!.clear()
            maintenance!!.farms.forEach {
                it.paddocks.forEach { paddock ->
                    paddockMaps.find { map -> map.id == paddock.id }
                        ?.let { paddockMap ->
                            val polygonOptions = PolygonOptions()
                            paddockMap.points.forEach { point ->
                                polygonOptions.add(LatLng(point.lat, point.lng))
                                coords.add(LatLng(point.lat, point.lng))
                            }
                            polygonOptions.strokeWidth(4f)
                            polygonOptions.strokeColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    paddock.statusColour()
                                )
                            )
                            polygonOptions.fillColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    paddock.statusColour()
                                ) + 0x66000000
                            )
                            val polygon = map!!.addPolygon(polygonOptions)
                            polygon.isClickable = false
                            // The tag links the polygon back to its paddock id; the polygon itself
                            // is not clickable.
                            polygon.tag = paddock.id
                        }
                }
            }
            // When no paddock has a matching outline, there is nothing to frame, so the PDF is
            // built without a map.
            if (coords.isNotEmpty()) {
                val bounds = getPolygonLatLngBounds(coords)
                // newLatLngBounds without an explicit size needs the map view to be laid out. If
                // it throws, the catch below swallows it and createPdf is not reached.
                map!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        100
                    )
                )
                // The snapshot waits until the map has finished loading, so the captured image
                // includes tiles and polygons. The map view is hidden again only after capture.
                map!!.setOnMapLoadedCallback {
                    map!!.snapshot { bmp ->
                        val fsMapView =
                            requireActivity().findViewById<FsMapView>(R.id.map_view)
                        fsMapView.visibility = View.GONE
                        mapBitmap = bmp
                        createPdf()
                    }
                }
            } else {
                mapBitmap = null
                createPdf()
            }
        } catch (e: Throwable) {
            // Failures while drawing the map are ignored
        }
    }

    /**
     * LatLngBounds.Builder.build throws on an empty list, which is why the caller checks coords
     * first.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.builder()
        for (point in polygon) centerBuilder.include(point)
        return centerBuilder.build()
    }

}
