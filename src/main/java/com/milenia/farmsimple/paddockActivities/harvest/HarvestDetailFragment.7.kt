package com.milenia.farmsimple.paddockActivities.harvest

import android.app.AlertDialog
import android.content.DialogInterface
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
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.MapPoint
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.ArrayList

/**
 * Shows one harvest record. Fuel tickets, shift logs and files can be deleted by swiping left, and
 * a PDF can be built with an optional paddock map snapshot.
 */
class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    private lateinit var db : DatabaseReference

    var harvest: Harvest? = null


    private lateinit var farms : ArrayList<Farm>


    private lateinit var paddockMaps : ArrayList<PaddockMap>
    private var paddockMapsInitialLoad = false

    private lateinit var shiftLogsAdapter : ShiftLogRecyclerViewAdapter
    private lateinit var shiftLogRecyclerView : RecyclerView

    private lateinit var filesAdapter: FilesRecyclerViewAdapter
    private var filesRecyclerView : RecyclerView? = null
    private var fuelTicketsRecyclerView : RecyclerView? = null
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter


    private var mapBitmap : Bitmap? = null

    private var totalSize : Double = 0.0



    private var map : GoogleMap? = null


    private fun initFuelTicketsSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon margin is a third of the row height, so the icon is a square one
                    // third high. Example: a 90 px row gives a margin of 30, and the icon spans
                    // right-60 to right-30 and top+30 to bottom-30.
                    val iconMarginVertical = (viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() / 3

                    val p = Paint()

                    if (dX < 0){
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // dX is negative for a left swipe, so the coloured background grows from
                        // the right edge as the row moves.
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDst = RectF(itemView.right - 2 * iconMarginVertical, itemView.top + iconMarginVertical, itemView.right - iconMarginVertical, itemView.bottom - iconMarginVertical)
                        c.drawBitmap(icon, null, iconDst, p)

                        // super is only called for leftward offsets, so the row itself moves only
                        // in that case.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            // Dragging is disabled; the callback is built with no drag directions and only handles
            // left swipes.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Refreshing first brings the swiped row back into view; nothing is removed unless
                // the user confirms in the dialog.
                fuelTicketsAdapter.notifyDataSetChanged()

                // The cast relies on this helper being attached only to the fuel tickets list.
                val fuelTicketHolder: ActivityFuelTicketRecyclerViewAdapter.ViewHolder = viewHolder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder
                val fuelTicket = fuelTicketHolder.fuelTicket

                if (fuelTicket != null){
                    if (direction == ItemTouchHelper.LEFT){

                        val alert = AlertDialog.Builder(context)

                        alert.setTitle("Delete or Remove Fuel Ticket Details")
                        alert.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")

                        alert.setNeutralButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })

                        alert.setNegativeButton("De-Link", DialogInterface.OnClickListener { dialog, whichButton ->
                            val index = fuelTickets.indexOfFirst { f -> f.id == fuelTicket.id }

                            if (index > -1){
                                fuelTickets.removeAt(index)
                            }

                            // De-link writes to the ticket's own URL rather than a path under db,
                            // and keeps the ticket; only the three link fields are overwritten.
                            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fuelTicket.url)

                            // linkType is stored as the enum ordinal, so reordering TicketLinkType
                            // would change what existing stored values mean.
                            val update : HashMap<String, Any> = hashMapOf(
                                    "linkType" to TicketLinkType.NoLink.ordinal,
                                    "linkId" to "",
                                    "linkDescription" to ""
                            )

                            ref.updateChildren(update)

                            dialog.dismiss()
                        })

                        alert.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, whichButton ->
                            val index = fuelTickets.indexOfFirst { f -> f.id == fuelTicket.id }

                            if (index > -1){
                                fuelTickets.removeAt(index)
                            }

                            // Delete removes the whole ticket node under the current subscription,
                            // not only its link to this harvest.
                            db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${fuelTicket.id}").removeValue()

                            dialog.dismiss()
                        })

                        alert.create().show()
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(fuelTicketsRecyclerView)
    }

    private fun initShiftLogSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val iconMarginVertical = (viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() / 3

                    val p = Paint()

                    if (dX < 0){
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDst = RectF(itemView.right - 2 * iconMarginVertical, itemView.top + iconMarginVertical, itemView.right - iconMarginVertical, itemView.bottom - iconMarginVertical)
                        c.drawBitmap(icon, null, iconDst, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                shiftLogsAdapter.notifyDataSetChanged()

                val shiftLogHolder: ShiftLogRecyclerViewAdapter.ViewHolder = viewHolder as ShiftLogRecyclerViewAdapter.ViewHolder
                val shiftLog = shiftLogHolder.mItem

                if (shiftLog != null){
                    if (direction == ItemTouchHelper.LEFT){
                        val alert = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                        alert.setTitle("Delete Shift Log")
                        alert.setMessage("Are you sure you wish to delete this shift log?\n\nThis action cannot be undone")

                        alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })

                        alert.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, whichButton ->
                            db.child("subscribers/${GeneralHelper.subscription.id}/harvest/${harvest!!.id}/shifts/${shiftLog.id}").removeValue()

                            dialog.dismiss()
                        })

                        alert.create().show()
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(shiftLogRecyclerView)
    }

    private fun initFilesSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val iconMarginVertical = (viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() / 3

                    val p = Paint()

                    if (dX < 0){
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDst = RectF(itemView.right - 2 * iconMarginVertical, itemView.top + iconMarginVertical, itemView.right - iconMarginVertical, itemView.bottom - iconMarginVertical)
                        c.drawBitmap(icon, null, iconDst, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()
                
                val fileHolder: FilesRecyclerViewAdapter.ViewHolder = viewHolder as FilesRecyclerViewAdapter.ViewHolder
                val pdf = fileHolder.mItem

                if (pdf != null){
                    if (direction == ItemTouchHelper.LEFT){
                        val alert = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                        alert.setTitle("Delete File")
                        alert.setMessage("Are you sure you wish to delete this file (${pdf.fileName})?\n\nThis action cannot be undone")

                        alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })

                        alert.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, whichButton ->

                            pdf.reloadFileReference(harvest!!.id)

                            pdf.fileRef!!.delete()

                            // The file is dropped from the harvest and the adapter after the
                            // delete call is made, not after it finishes.
                            harvest!!.files.remove(pdf)

                            filesAdapter.removeFile(pdf)

                            filesAdapter.notifyDataSetChanged()

                            dialog.dismiss()
                        })

                        alert.create().show()
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Rebuilds totalSize from zero, in the user's chosen paddock units; with no harvest or no
     * farms it stays 0.0.
     */
    private fun calcPaddocksTotalSize(){
        totalSize = 0.0

        if (harvest != null){
            if (harvest!!.farms.size > 0){
                // If the stored paddocks carry a farm name, they are summed as stored; otherwise
                // the farms are resolved through the loaded farms list. This reads paddocks[0] of
                // the first farm.
                if ((harvest!!.farms[0] as SprayLogFarm).paddocks[0].farmName.length > 0){
                    for (farm: SprayLogFarm in harvest!!.farms){
                        for (paddock in farm.paddocks){
                            totalSize += paddock.convert(GeneralHelper.general.paddockUnits())
                        }
                    }
                }
                else{
                    for (farm in harvest!!.getFarms(farms)){
                        if (farm.paddocks.size > 0){
                            for (paddock in farm.paddocks){
                                totalSize += paddock.convert(GeneralHelper.general.paddockUnits())
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * LatLngBounds.Builder.build throws when no point was included, so callers must pass at least
     * one point; onMapReady checks the count first.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.Builder()
        for (point in polygon) {
            centerBuilder.include(point)
        }
        return centerBuilder.build()
    }

    /**
     * While paddockMapsInitialLoad is false the user is asked whether to include a map. YES shows
     * the map view and waits for onMapReady to build the PDF; NO builds it without a map.
     */
    fun createHarvestPdf(){
        if (!paddockMapsInitialLoad){
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Include Map")
            alert.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} Map in the PDF?")
            alert.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, whichButton ->
                val mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
                mapView.visibility = View.VISIBLE
                mapView.onResume()
                mapView.getMapAsync(this@HarvestDetailFragment)
                dialog.dismiss()
            })
            alert.setNegativeButton("NO", DialogInterface.OnClickListener { dialog, whichButton ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            })
            alert.create().show()
        }
        else{
            // mapBitmap is cleared so a snapshot from an earlier run is not put into this PDF.
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws every paddock that has a PaddockMap with a matching id and gathers all their points to
     * frame the camera. Paddocks without a map are skipped.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap

            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID

            val points = arrayListOf<LatLng>()

            // Clearing removes polygons from an earlier run so they do not stack.
            map!!.clear()

            // Draw Paddocks
            for (farm: SprayLogFarm in harvest!!.farms){
                for (paddock in farm.paddocks){
                    var map2: PaddockMap? = paddockMaps.firstOrNull { m -> m.id == paddock.id }

                    if (map2 != null){
                        val polygonOptions = PolygonOptions()

                        for (p: MapPoint in map2.points){
                            polygonOptions.add(LatLng(p.lat, p.lng))
                            points.add(LatLng(p.lat, p.lng))
                        }

                        polygonOptions.strokeWidth(4f)

                        polygonOptions.strokeColor(ContextCompat.getColor(requireContext(), paddock.statusColour()))
                        // The fill comes from the same status colour as the stroke, shifted by a
                        // fixed constant so the two differ.
                        polygonOptions.fillColor(ContextCompat.getColor(requireContext(), paddock.statusColour()) + 1711276032)

                        val polygon: Polygon = map!!.addPolygon(polygonOptions)

                        polygon.isClickable = false
                        // The paddock id is kept on the polygon so it can be matched back to its
                        // paddock.
                        polygon.tag = paddock.id
                    }
                }

            }

            if (points.count() > 0){
                val bounds = getPolygonLatLngBounds(points)
                // The camera fits all paddock points with 100 px of padding.
                map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))

                // The snapshot waits until the map has finished loading so the tiles appear in the
                // image. The map view is then hidden and the PDF is built with the bitmap.
                map!!.setOnMapLoadedCallback {
                    map!!.snapshot { mapBitmap ->
                        val m = requireActivity().findViewById<FsMapView>(R.id.map_view)
                        m.visibility = View.GONE

                        this@HarvestDetailFragment.mapBitmap = mapBitmap

                        createPdf()
                    }
                }
            }
            else{
                // With no mapped paddocks, the PDF is built without a map image.
                mapBitmap = null
                createPdf()
            }
        } catch (ex: Throwable){

        }
    }
}
