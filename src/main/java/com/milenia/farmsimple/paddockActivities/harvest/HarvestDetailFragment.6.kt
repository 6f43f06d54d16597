package com.milenia.farmsimple.paddockActivities.harvest

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_SWIPE
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.Conditions
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.DatabaseReference

class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * Must be set before the view's listeners or configureStatusButtons run, since every use
     * dereferences it with !!.
     */
    var harvest: Harvest? = null
    private lateinit var db: DatabaseReference

    private lateinit var finishButton: Button
    private lateinit var startButton: Button
    private lateinit var restartButton: Button
    private lateinit var buttonsView: LinearLayout
    private lateinit var infoView: LinearLayout
    private lateinit var infoTextView: TextView

    private lateinit var equipmentRecyclerView: RecyclerView
    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter

    private lateinit var conditionsRecyclerView: RecyclerView
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter

    private var focusedEditText: EditText? = null

    private fun setupEditTextListeners(
        et: EditText,
        dbField: String,
        databaseString: String
    ) {
        et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty text is never saved from the Done key; it falls through to false so the
                // keyboard's default Done handling still runs.
                if (v.text.isNotEmpty()) {
                    if (v.text.toString() != databaseString) {
                        // Compared with the value passed in at setup, not the current field on
                        // harvest, so a value equal to that snapshot is never written from this
                        // action.
                        harvest!!.update(hashMapOf(dbField to v.text.toString()))
                    }
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        et.setOnFocusChangeListener { v, hasFocus ->
            v as EditText
            if (!hasFocus) {
                focusedEditText = null
                // Only "description" and "notes" get focus-out saving and placeholder handling;
                // any other field is saved through the Done key alone.
                if (dbField == "description") {
                    // A changed value is always written first. The grey placeholder comes back
                    // only when the text already matches the stored value and that value is empty.
                    if (et.text.toString() != harvest!!.description) {
                        harvest!!.update(hashMapOf(dbField to et.text.toString()))
                    } else if (et.text.isEmpty()) {
                        et.setText(getString(R.string.description_empty_message))
                        et.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else if (dbField == "notes") {
                    if (et.text.toString() != harvest!!.notes) {
                        harvest!!.update(hashMapOf(dbField to et.text.toString()))
                    } else if (et.text.isEmpty()) {
                        et.setText(getString(R.string.notes_empty_message))
                        et.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                focusedEditText = et
                if (dbField == "description") {
                    // Clears the placeholder only when nothing is stored, so a real stored value
                    // stays in the box for editing.
                    if (harvest!!.description.isEmpty()) {
                        et.setText("")
                        et.setTextColor(Color.BLACK)
                    }
                } else if (dbField == "notes") {
                    if (harvest!!.notes.isEmpty()) {
                        et.setText("")
                        et.setTextColor(Color.BLACK)
                    }
                }

            }
        }
    }

    fun configureStatusButtons() {
        // Order matters: charged out beats every other state, then the assignment check, then
        // status.
        if(harvest!!.chargedOut){
            configStatusButtonsView(false,false, true)
        }else {
            // Completed harvests skip this check, so anyone sees the completed view; open ones
            // need the user to be the operator or have harvest enabled.
            if (!(harvest!!.isCompleted()) && !(harvest!!.userIsOperator(Factory.user.id) || Factory.user.harvestEnabled())) {
                configStatusButtonsView(true,false)
                return
            }
            if(harvest!!.status() == PlantingStatus.Scheduled) {
                setButtonEnabledState(startButton, enabled = true)
                setButtonEnabledState(finishButton, enabled = false)
                configStatusButtonsView(true, true)
            }else if(harvest!!.status() == PlantingStatus.InProgress){
                setButtonEnabledState(startButton, enabled = false)
                setButtonEnabledState(finishButton, enabled = true)
                configStatusButtonsView(true, true)
            }else if(harvest!!.isCompleted()) {
                configStatusButtonsView(false,true)
                // Restart stays visible but disabled until the PaddocksHarvest feature is
                // unlocked.
                if (!Factory.checkIfFeatureUnlocked(Feature.PaddocksHarvest, requireContext())) setButtonEnabledState(restartButton, enabled = false)
                else setButtonEnabledState(restartButton, enabled = true)
            }
        }
    }

    private fun configStatusButtonsView(isActive: Boolean, canEdit: Boolean, chargedOut : Boolean = false) {
        // chargedOut overrides both other flags; it defaults to false so existing callers need not
        // pass it.
        if(chargedOut){
            buttonsView.visibility = View.GONE
            restartButton.visibility = View.GONE
            infoView.visibility = View.VISIBLE
            infoTextView.text = "Harvest charged out"
        }else if (isActive) {
            if(!canEdit){
                buttonsView.visibility = View.GONE
                restartButton.visibility = View.GONE
                infoView.visibility = View.VISIBLE
                infoTextView.text = "Task not assigned to you"
            }else {
                // restartButton visibility is left as it was in this branch and the completed
                // branch.
                buttonsView.visibility = View.VISIBLE
                infoView.visibility = View.GONE
            }
        } else {
            buttonsView.visibility = View.GONE
            infoView.visibility = View.VISIBLE
            infoTextView.text = "Task Completed"
        }
    }

    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // Disabled buttons are drawn grey at alpha 180 so they read as inactive.
        if (enabled) button.setTextColor(Color.WHITE)
        else button.setTextColor(Color.argb(180, 128, 128, 128))
    }

    /**
     * Left swipe on an equipment row asks for confirmation before removing it from the database.
     */
    private fun initEquipmentSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Redraws the swiped row back into place; nothing is removed locally, so
                    // Cancel needs no undo.
                    equipmentAdapter.notifyDataSetChanged()
                    val holder = viewHolder as ActivityEquipmentRecyclerViewAdapter.ViewHolder
                    // A holder with no item only gets the redraw above.
                    if (holder.mItem != null) {
                        if (direction == LEFT) {
                            val plantingEq: PlantingEquipment = holder.mItem!!
                            val dialogClickListener =
                                DialogInterface.OnClickListener { dialog, which ->
                                    //no button callback
                                    dialog.dismiss()
                                }
                            //yes button callback
                            val dialogYesCallback =
                                DialogInterface.OnClickListener { dialog, which ->
                                    db.child("subscribers/${Factory.subscription.id}/harvest/${harvest!!.id}/equipment/${plantingEq.id}").removeValue()
                                    dialog.dismiss()
                                }

                            //Dialog Builder w/callbacks
                            val builder =
                                AlertDialog.Builder(context, R.style.SwipeDialogTheme).apply {
                                    setTitle("Delete Equipment")
                                    setMessage("Are you sure you wish to delete this equipment?" + "\n\nThis action cannot be undone")
                                    setNegativeButton("Cancel", dialogClickListener)

                                    setPositiveButton("Delete", dialogYesCallback)
                                }

                            val dialog = builder.create()
                            dialog.show()


                        }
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
                    if (actionState == ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        // The icon is a square one third of the row height. For a 90px row: width
                        // 30, icon from right-60 to right-30 and top+30 to bottom-30, so 30x30,
                        // centred vertically and one icon-width from the right edge.
                        val width = height / 3

                        val p = Paint()
                        //Draw delete
                        if (dX < 0) {   //Swiping left.
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            // dX is negative here, so the red area grows from the right edge as
                            // the row moves left.
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            c.drawBitmap(icon, null, iconDest, p)

                            // The row is only offset by dX after the background and icon are
                            // drawn, so it slides over them.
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

            }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(equipmentRecyclerView)
    }

    /**
     * Same swipe-to-delete behaviour as equipment, for conditions records.
     */
    private fun initConditionsSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Restores the swiped row; the record is only removed when Delete is
                    // confirmed.
                    conditionsAdapter.notifyDataSetChanged()
                    val holder = viewHolder as ActivityConditionsRecyclerViewAdapter.ViewHolder
                    if (holder.mItem != null) {
                        if (direction == LEFT) {
                            val conditions: Conditions = holder.mItem!!
                            val dialogClickListener =
                                DialogInterface.OnClickListener { dialog, which ->
                                    //no button callback
                                    dialog.dismiss()
                                }
                            //yes button callback
                            val dialogYesCallback =
                                DialogInterface.OnClickListener { dialog, which ->
                                    db.child("subscribers/${Factory.subscription.id}/harvest/${harvest!!.id}/conditions/${conditions.id}")
                                        .removeValue()
                                    dialog.dismiss()
                                }

                            //Dialog Builder w/callbacks
                            val builder =
                                AlertDialog.Builder(context, R.style.SwipeDialogTheme).apply {
                                    setTitle("Delete Conditions Record")
                                    setMessage("Are you sure you wish to delete this conditions record?" + "\n\nThis action cannot be undone")
                                    setNegativeButton("Cancel", dialogClickListener)

                                    setPositiveButton("Delete", dialogYesCallback)
                                }

                            val dialog = builder.create()
                            dialog.show()

                        }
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
                    if (actionState == ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        // Same one-third sizing as the equipment icon: a 90px row gets a 30x30
                        // icon.
                        val width = height / 3

                        val p = Paint()
                        //Draw delete
                        if (dX < 0) {   //Swiping left.
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            c.drawBitmap(icon, null, iconDest, p)

                            // Called after drawing so the row is drawn on top of the delete
                            // background.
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

            }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(conditionsRecyclerView)
    }

}
