package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.SprayApplication
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogChemical
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * A fragment representing a spray log detail screen.
 */
class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {

    internal var sprayLog: SprayLog? = null

    private lateinit var db: DatabaseReference

    private var map: GoogleMap? = null
    private lateinit var chemicalsRecyclerView: RecyclerView
    private lateinit var applicationsRecyclerView: RecyclerView
    private lateinit var fuelTicketsRecyclerView: RecyclerView
    private lateinit var chemicalsAdapter: SprayLogChemicalRecyclerViewAdapter
    private lateinit var applicationsAdapter: SprayLogApplicationRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter

    private var buttonsView: LinearLayout? = null
    private var approvalView: LinearLayout? = null
    private var approveToStartButton: Button? = null
    private var approvalInfoTextView: TextView? = null
    private var infoView: LinearLayout? = null
    private var restartButton: Button? = null
    private var infoTextView: TextView? = null

    /**
     * Flags are checked in order of precedence: chargedOut, then notApproved, then active, then
     * completed. All bound views must be non-null before this is called.
     */
    private fun configSprayLogButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean = false, notApproved: Boolean = false) {
        if (chargedOut) {
            this.buttonsView!!.visibility = View.GONE
            this.approvalView!!.visibility = View.GONE
            this.restartButton!!.visibility = View.GONE
            this.infoView!!.visibility = View.VISIBLE
            this.infoTextView!!.text = "Spray Log charged out"
        } else if (notApproved) {
            this.buttonsView!!.visibility = View.GONE
            this.infoView!!.visibility = View.GONE
            this.approvalView!!.visibility = View.VISIBLE

            // An unapproved log shows the approve button while active and only the approval info
            // text otherwise.
            if (active) {
                this.approvalInfoTextView!!.visibility = View.GONE
                this.approveToStartButton!!.visibility = View.VISIBLE
            } else {
                this.approvalInfoTextView!!.visibility = View.VISIBLE
                this.approveToStartButton!!.visibility = View.GONE
            }
        } else if (active) {
            this.approvalView!!.visibility = View.GONE // Hide approval view

            // Users who cannot edit see an explanation instead of the action buttons.
            if (!canEdit) {
                this.buttonsView!!.visibility = View.GONE
                this.restartButton!!.visibility = View.GONE
                this.infoView!!.visibility = View.VISIBLE
                this.infoTextView!!.text = "Spray Log not assigned to you"
            } else {
                this.buttonsView!!.visibility = View.VISIBLE
                this.infoView!!.visibility = View.GONE
            }

        } else {
            this.buttonsView!!.visibility = View.GONE
            this.approvalView!!.visibility = View.GONE
            this.infoView!!.visibility = View.VISIBLE
            this.infoTextView!!.text = "Spray Log Completed"
        }
    }

    /**
     * Text colour follows the enabled state so a disabled button reads as inactive.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.setTextColor(Color.WHITE)
        } else {
            // Greyed-out text for disabled buttons
            button.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    private fun initSprayChemicalSwipe() {
        // Drag flags of 0 turn off reordering, so only a left swipe starts a delete.
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Rows cannot be moved.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Redraws the swiped row back in place, because the list is not changed here. If
                // the dialog is cancelled, the row stays as it was. After a confirmed delete, only
                // the database record is removed.
                chemicalsAdapter.notifyDataSetChanged()
                val chemical = (viewHolder as SprayLogChemicalRecyclerViewAdapter.ViewHolder).mItem
                if (chemical != null && direction == ItemTouchHelper.LEFT){
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Chemical/Additive")
                    builder.setMessage("Are you sure you wish to delete this chemical/additive?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel") {
                        di, i ->
                        di.dismiss()
                    }
                    builder.setPositiveButton("Delete") {
                        di, i ->
                        db.child("subscribers/${Factory.subscription.id}/sprayLogs/${sprayLog!!.id}/chemicals/${chemical.id}").removeValue()
                        di.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top

                    val paint = Paint()
                    val icon: Bitmap
                    // Only left swipes are enabled, so an active swipe always has a negative dX.
                    if(dX < 0){
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // The red band runs from the row's sliding right edge to the view's right
                        // edge, so it widens as the row moves. With dX = -120 it is 120 px wide.
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background,paint)
                        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // The icon is a square one third of the row height, inset one third from
                        // the right edge and centred vertically. For a 90 px row it spans right-60
                        // to right-30 and top+30 to bottom-30.
                        val iconDest = RectF(itemView.right - 2 * itemHeight.toFloat()/3, itemView.top.toFloat()+ itemHeight.toFloat()/3, itemView.right.toFloat()- itemHeight.toFloat()/3, itemView.bottom.toFloat()- itemHeight.toFloat()/3)
                        c.drawBitmap(icon,null,iconDest,paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(this.chemicalsRecyclerView)
    }

    private fun initSprayApplicationsSwipe() {
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Same as the chemical list: restores the swiped row, since deletion happens only
                // in the database.
                applicationsAdapter.notifyDataSetChanged()
                val application = (viewHolder as SprayLogApplicationRecyclerViewAdapter.ViewHolder).mItem
                if (application != null && direction == ItemTouchHelper.LEFT){
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Spray Application")
                    builder.setMessage("Are you sure you wish to delete this spray application?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel") {
                        di, i ->
                        di.dismiss()
                    }
                    builder.setPositiveButton("Delete") {
                        di, i ->
                        db.child("subscribers/${Factory.subscription.id}/sprayLogs/${sprayLog!!.id}/applications/${application.id}").removeValue()
                        di.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top

                    val paint = Paint()
                    val icon: Bitmap
                    if(dX < 0){
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background,paint)
                        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // Same geometry as the chemical row: an icon of a third of the row height,
                        // with a third-of-height margin.
                        val iconDest = RectF(itemView.right - 2 * itemHeight.toFloat()/3, itemView.top.toFloat()+ itemHeight.toFloat()/3, itemView.right.toFloat()- itemHeight.toFloat()/3, itemView.bottom.toFloat()- itemHeight.toFloat()/3)
                        c.drawBitmap(icon,null,iconDest,paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(this.applicationsRecyclerView)
    }

    private fun initFuelTicketsSwipe() {
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Restores the swiped row before asking what to do with the ticket.
                fuelTicketsAdapter.notifyDataSetChanged()
                val fuelTicket = (viewHolder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket
                if (fuelTicket != null && direction == ItemTouchHelper.LEFT){
                    // This dialog has three choices: neutral cancels, negative de-links and
                    // positive deletes.
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Delete or Remove Fuel Ticket Details")
                    builder.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
                    builder.setNeutralButton("Cancel") {
                        di, i ->
                        di.dismiss()
                    }
                    // De-linking keeps the fuel ticket but clears its link fields, so it no longer
                    // points at this spray log. It is written through the ticket's own url rather
                    // than a path under db.
                    builder.setNegativeButton("De-Link") {
                        di, i ->
                        val index = getFuelTickets().indexOfFirst { t -> t.id == fuelTicket.id }
                        if (index > -1) {
                            getFuelTickets().removeAt(index)
                        }
                        val values = hashMapOf<String, Any?>()
                        // Link type is stored by its ordinal, so reordering TicketLinkType changes
                        // what stored values mean.
                        values["linkType"] = TicketLinkType.NoLink.ordinal
                        values["linkId"] = ""
                        values["linkDescription"] = ""
                        FirebaseDatabase.getInstance().getReferenceFromUrl(fuelTicket.url).updateChildren(values)
                        di.dismiss()
                    }
                    builder.setPositiveButton("Delete") {
                        di, i ->
                        val index = getFuelTickets().indexOfFirst { t -> t.id == fuelTicket.id }
                        if (index > -1) {
                            getFuelTickets().removeAt(index)
                        }
                        // Deleting removes the ticket record itself, not just its link to this
                        // log.
                        db.child("subscribers/${Factory.subscription.id}/fuelTickets/${fuelTicket.id}").removeValue()
                        di.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top

                    val paint = Paint()
                    val icon: Bitmap
                    if(dX < 0){
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background,paint)
                        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        // Same icon placement as the other swipe lists.
                        val iconDest = RectF(itemView.right - 2 * itemHeight.toFloat()/3, itemView.top.toFloat()+ itemHeight.toFloat()/3, itemView.right.toFloat()- itemHeight.toFloat()/3, itemView.bottom.toFloat()- itemHeight.toFloat()/3)
                        c.drawBitmap(icon,null,iconDest,paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(this.fuelTicketsRecyclerView)
    }
}
