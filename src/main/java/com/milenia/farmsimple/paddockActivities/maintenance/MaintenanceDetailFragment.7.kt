package com.milenia.farmsimple.paddockActivities.maintenance

import android.app.AlertDialog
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
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Shows a single maintenance record and lets the user swipe left to delete its equipment, its
 * conditions records or its fuel tickets. Each deletion asks for confirmation first.
 */
class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

    //region Private Vars

    private lateinit var db: DatabaseReference
    private var map : GoogleMap? = null

    /**
     * These adapters must be assigned before any swipe callback runs, since onSwiped uses them
     * without a check.
     */
    private lateinit var equipmentAdapter : ActivityEquipmentRecyclerViewAdapter
    private lateinit var conditionsAdapter : ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter : ActivityFuelTicketRecyclerViewAdapter

    private var maintenance: Maintenance? = null

    // UI Elements
    private var conditionsRecyclerView : RecyclerView? = null
    private var fuelTicketsRecyclerView : RecyclerView? = null
    private var equipmentRecyclerView : RecyclerView? = null
    private var restartButton : Button? = null
    private var buttonsView : LinearLayout? = null
    private var infoView : LinearLayout? = null
    private var infoTextView : TextView? = null

    //endregion

    //region Support Methods

    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean) {
        // A charged-out record shows its message first, whatever its active or edit state.
        when{
            chargedOut -> {
                buttonsView!!.visibility = View.GONE
                restartButton!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Maintenance charged out"
            }
            active -> {
                // An active task that the user cannot edit hides both the action buttons and the
                // restart button and says why.
                if(!canEdit){
                    buttonsView!!.visibility = View.GONE
                    restartButton!!.visibility = View.GONE
                    infoView!!.visibility = View.VISIBLE
                    infoTextView!!.text = "Task not assigned to you"
                }else{
                    buttonsView!!.visibility = View.VISIBLE
                    infoView!!.visibility = View.GONE
                }
            }
            else -> {
                // Any record that is neither charged out nor active is shown as completed.
                buttonsView!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Task Completed"
            }
        }
    }

    private fun setButtonEnabledState(button: Button, enabled: Boolean){
        button.isEnabled = enabled
        when (enabled) {
            true -> {
                button.setTextColor(Color.WHITE)
            }
            else -> {
                // Disabled buttons get mid grey text at alpha 180 of 255, so they stay readable
                // but look inactive. Enabled buttons get white text.
                button.setTextColor(Color.argb(180,128,128,128))
            }
        }
    }

    //endregion

    //region Recycler View Logic

    private fun initEquipmentSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ) : Boolean {
                    // Returning false means a move is never accepted, which matches the absence of
                    // drag directions.
                    return false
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

                        // The icon is a square whose side is one third of the row height, inset
                        // from the right edge by that same third and centred vertically. For
                        // example, a 90 px row gives a margin of 30: the icon spans right-60 to
                        // right-30 and top+30 to bottom-30.
                        val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()

                        if (dX < 0) {

                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete,null)
                            // The red background runs from the right edge leftward by the swipe
                            // distance, so it widens as the row is dragged further left.
                            c.drawRect(
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            val deleteIcon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(
                                deleteIcon,
                                null,
                                RectF(
                                    itemView.right.toFloat() - iconMarginVertical*2,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.right.toFloat() - iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                ),
                                p
                            )

                            // The row is only translated while it is being swiped left, after the
                            // background and icon are painted beneath it.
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

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    // Rebinding every row slides the swiped row back into place before the dialog
                    // opens. The row therefore stays visible whether the user cancels or confirms,
                    // and it only leaves the list once the data behind the adapter changes.
                    equipmentAdapter.notifyDataSetChanged()

                    // The cast holds only because this callback is attached solely to
                    // equipmentRecyclerView, whose holders come from the equipment adapter.
                    val item = (viewHolder as ActivityEquipmentRecyclerViewAdapter.ViewHolder).mItem

                    // A holder with no bound item is ignored and no dialog is shown.
                    if (item != null) {
                        // Delete
                        if (direction == 4) {
                            val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Equipment")
                            builder.setMessage("Are you sure you wish to delete this equipment?\n\nThis action cannot be undone")
                            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss()}
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${maintenance!!.id}/equipment/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(equipmentRecyclerView)
    }

    private fun initConditionsSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ) : Boolean {
                    return false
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

                        val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()

                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete,null)
                            c.drawRect(
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            val deleteIcon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(
                                deleteIcon,
                                null,
                                RectF(
                                    itemView.right.toFloat() - iconMarginVertical*2,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.right.toFloat() - iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                ),
                                p
                            )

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

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    conditionsAdapter.notifyDataSetChanged()

                    val item = (viewHolder as ActivityConditionsRecyclerViewAdapter.ViewHolder).mItem

                    if (item != null) {
                        // Delete
                        if (direction == 4) {
                            val builder = AlertDialog.Builder(context,R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Conditions Record")
                            builder.setMessage("Are you sure you wish to delete this conditions record?\n\nThis action cannot be undone")
                            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss()}
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${maintenance!!.id}/conditions/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(conditionsRecyclerView)
    }

    private fun initFuelTicketsSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ) : Boolean {
                    return false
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

                        val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()

                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete,null)
                            c.drawRect(
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            val deleteIcon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(
                                deleteIcon,
                                null,
                                RectF(
                                    itemView.right.toFloat() - iconMarginVertical*2,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.right.toFloat() - iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                ),
                                p
                            )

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

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    fuelTicketsAdapter.notifyDataSetChanged()

                    val item = (viewHolder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket

                    if (item != null) {
                        // Delete
                        if (direction == 4) {
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Delete or Remove Fuel Ticket Details")
                            builder.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
                            // Cancel is the neutral button because the negative slot holds
                            // De-Link.
                            builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss()}
                            // De-Link keeps the ticket and resets its link fields to NoLink with
                            // empty id and description, writing them at the ticket's own URL.
                            // Delete instead removes the ticket node under the subscriber. Both
                            // choices first drop the ticket from the local fuelTickets list.
                            builder.setNegativeButton("De-Link") { dialog, _ ->
                                val index = fuelTickets.indexOfFirst { ft -> ft.id == item.id }
                                // indexOfFirst returns -1 when no ticket has this id, so nothing
                                // is removed from the list in that case, but the database write
                                // below still runs.
                                if(index > -1) {
                                    fuelTickets.removeAt(index)
                                }
                                // Remove Link
                                val values = hashMapOf<String,Any>("linkType" to TicketLinkType.NoLink.ordinal,"linkId" to "","linkDescription" to "")
                                // The ticket may live at any database location, so it is reached
                                // through its stored URL rather than a path under db.
                                val dbTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(item.url)
                                dbTicket.updateChildren(values)
                                dialog.dismiss()
                            }
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                val index = fuelTickets.indexOfFirst { ft -> ft.id == item.id }
                                if(index > -1) {
                                    fuelTickets.removeAt(index)
                                }

                                // Delete
                                db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(fuelTicketsRecyclerView)
    }

    //endregion
}
