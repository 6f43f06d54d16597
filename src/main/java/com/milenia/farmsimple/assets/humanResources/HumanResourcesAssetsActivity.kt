/*
 * Shows two lists for the current subscriber, induction templates and work types, each kept live
 * from Firebase and paired with an empty-state text view. onCreate sets which view starts visible
 * from two boolean intent extras and binds adapters whose item listeners open a detail activity
 * with the tapped object. If the user has assets enabled, it also adds swipe handling and shows
 * the FAB. onStart clears both adapters and registers child listeners that feed adds, changes and
 * removals into them, and onStop calls removeAllFirebaseObservers. A confirmed left swipe deletes
 * the database node, and the list then drops the item when the listener reports the removal.
 */
package com.milenia.farmsimple.assets.humanResources

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityHumanResourcesAssetsBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.InductionTemplate
import com.milenia.farmsimple.models.assets.WorkType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class HumanResourcesAssetsActivity : BaseActivity() {
    private lateinit var binding: ActivityHumanResourcesAssetsBinding

    /**
     * Read once in onCreate and used only for the first visibility state, before any Firebase data
     * arrives; after that, updateInductionTemplatesList decides visibility from the adapter's real
     * count.
     */
    private var hasInductionTemplates = false
    private var hasWorkTypes = false

    // Firebase
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    // RecyclerViews
    private val inductionTemplatesAdapter = InductionTemplatesRecyclerViewAdapter(object: OnInductionTemplatesListInteractionListener {
        // Called by the adapter when a row is used; the extra carries the InductionTemplate object
        // itself, cast to Parcelable, so the detail activity must read a Parcelable under the same
        // key.
        override fun onInductionTemplateListInteractionListener(inductionTemplate: InductionTemplate) {
            val intent = Intent(applicationContext, InductionTemplateDetailActivity::class.java)
            intent.putExtra("induction_template_id", inductionTemplate as Parcelable)
            startActivity(intent)
        }
    })
    private lateinit var inductionTemplatesRecyclerView: RecyclerView

    /**
     * Same pattern as the templates adapter, but for work types and WorkTypeDetailActivity, with
     * the object passed under "work_type_id".
     */
    private val workTypesAdapter = WorkTypesRecyclerViewAdapter(object: OnWorkTypesListInteractionListener {
        override fun onWorkTypesListInteractionListener(workType: WorkType) {
            val intent = Intent(applicationContext, WorkTypeDetailActivity::class.java)
            intent.putExtra("work_type_id", workType as Parcelable)
            startActivity(intent)
        }
    })
    private lateinit var workTypesRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up binding
        binding = ActivityHumanResourcesAssetsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setupActionBar()
        setActivityTitle("Human Resources")
        // With no extras at all, both flags stay false, so both lists start hidden and both
        // empty-state texts show until the listeners report children.
        if (intent.extras != null) {
            hasInductionTemplates = intent.extras!!.getBoolean(ARG_HAS_INDUCTION_TEMPLATES_ID, false)
            hasWorkTypes = intent.extras!!.getBoolean(ARG_HAS_WORK_TYPES_ID, false)
        }

        // Setup induction templates list
        inductionTemplatesRecyclerView = binding.inductionTemplatesList
        inductionTemplatesRecyclerView.layoutManager = LinearLayoutManager(this)
        inductionTemplatesRecyclerView.adapter = inductionTemplatesAdapter

        // This only sets the starting state; the first listener callback from onStart replaces it
        // with a decision based on the adapter's actual count.
        if (hasInductionTemplates) {
            binding.noInductionTemplatesTextView.visibility = View.GONE
            inductionTemplatesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noInductionTemplatesTextView.visibility = View.VISIBLE
            inductionTemplatesRecyclerView.visibility = View.GONE
        }

        // Setup work types list
        workTypesRecyclerView = binding.workTypesList
        workTypesRecyclerView.layoutManager = LinearLayoutManager(this)
        workTypesRecyclerView.adapter = workTypesAdapter

        // Same starting-state choice for the work types list, driven by hasWorkTypes.
        if (hasWorkTypes) {
            binding.noWorkTypesTextView.visibility = View.GONE
            workTypesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noWorkTypesTextView.visibility = View.VISIBLE
            workTypesRecyclerView.visibility = View.GONE
        }

        // Setup FAB
        if (GeneralHelper.user.assetsEnabled()) {
            initInductionTemplatesSwipe()
            initWorkTypesSwipe()
            binding.fab.visibility = View.VISIBLE
            binding.fab.setOnClickListener {
                // Shows the add dialog fragment under the tag "dialog" through this activity's
                // fragment manager.
                AddToHumanResourcesAssetsFragments.newInstance()
                    .show(supportFragmentManager, "dialog")
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    /**
     * Builds an ItemTouchHelper for the templates list that allows no drag directions (0) and
     * swipes both left and right. It must be attached after the RecyclerView is set in onCreate.
     */
    private fun initInductionTemplatesSwipe() {
        // Init list swipe functionality
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            // Returning false means a drag never reorders rows; since drag directions are 0, this
            // is not reached by dragging.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int
            ) {
                if (viewHolder is InductionTemplatesRecyclerViewAdapter.ViewHolder) {
                    // The swiped row's position is looked up in the adapter; getTemplate may
                    // return null, which the check below handles by doing nothing further.
                    val adapterPosition = viewHolder.absoluteAdapterPosition
                    val inductionTemplate =
                        inductionTemplatesAdapter.getTemplate(adapterPosition)
                    // After a swipe, ItemTouchHelper leaves the row swiped off screen. Rebinding
                    // every row puts it back whether the user confirms, cancels or swiped right.
                    // The row only disappears later, through the listener's onChildRemoved.
                    inductionTemplatesAdapter.notifyDataSetChanged() // Needed to ensure that the item re-appears

                    // Confirm dialog if swiping to LEFT to delete
                    if (inductionTemplate != null && direction == ItemTouchHelper.LEFT) {
                        val dialogBuilder = AlertDialog.Builder(
                            this@HumanResourcesAssetsActivity,
                            R.style.SwipeDialogTheme
                        )

                        dialogBuilder.setTitle("Delete Induction Template")
                        dialogBuilder.setMessage("Are you sure you wish to delete this induction template?\n\nThis action cannot be undone")

                        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }

                        // Deletes only the database node
                        // subscribers/<subscription>/inductionTemplates/<id>; the adapter is not
                        // touched here. The returned task is not observed, so no message is shown
                        // if the removal fails.
                        dialogBuilder.setPositiveButton("Delete") { dialog, _ ->

                            // Remove induction template
                            db.child("subscribers/${GeneralHelper.subscription.id}/inductionTemplates/${inductionTemplate.id}").removeValue()
                            dialog.dismiss()
                        }

                        val deleteDialog = dialogBuilder.create()
                        deleteDialog.show()
                    }
                }
            }

            // Draws a coloured strip with a delete icon behind a row being swiped left, and only
            // for rows of this list that resolve to a template.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Only a leftward swipe on an existing template is drawn
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && recyclerView == inductionTemplatesRecyclerView) {
                    // The template lookup skips drawing for positions the adapter cannot resolve,
                    // for example while rows are being rebound after a data change.
                    val itemPosition = viewHolder.absoluteAdapterPosition
                    val inductionTemplate =
                        inductionTemplatesAdapter.getTemplate(itemPosition)
                    if (inductionTemplate != null) {
                        val itemView = viewHolder.itemView
                        // One third of the row height, used as both icon size and margin. For a
                        // 90px row this gives 30, so the icon box spans right-60 to right-30
                        // across and top+30 to bottom-30 down, a 30×30 square inset 30 from the
                        // right edge.
                        val height = (itemView.bottom.toFloat() - itemView.top) / 3
                        val p = Paint()
                        // super.onChildDraw, which translates the row by dX, is called only inside
                        // this branch. So a rightward swipe still reaches onSwiped, but the row is
                        // not moved on screen while dragging.
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            // dX is negative here, so the strip grows from the right edge inward.
                            // With right=1080 and dX=-300, it covers x 780 to 1080 for the row's
                            // full height.
                            val background = RectF(
                                itemView.right.toFloat() + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            // The delete icon is decoded from resources on every draw call during
                            // the swipe.
                            val icon: Bitmap = BitmapFactory.decodeResource(
                                resources,
                                R.drawable.ic_delete
                            )
                            val icon_dest = RectF(
                                itemView.right.toFloat() - 2 * height,
                                itemView.top.toFloat() + height,
                                itemView.right.toFloat() - height,
                                itemView.bottom.toFloat() - height
                            )
                            // A null source rect draws the whole bitmap scaled into icon_dest, so
                            // the icon size follows the row height rather than the bitmap's own
                            // size.
                            c.drawBitmap(icon,
                                null,
                                icon_dest,
                                p
                            )
                            // Called after the background and icon are drawn, so the row is drawn
                            // over the strip and the strip shows only in the area the row has
                            // moved away from.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(inductionTemplatesRecyclerView)
    }

    /**
     * Same swipe behaviour as initInductionTemplatesSwipe, but bound to workTypesAdapter,
     * workTypesRecyclerView and the workTypes database path.
     */
    private fun initWorkTypesSwipe() {
        // Init list swipe functionality
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int
            ) {
                if (viewHolder is WorkTypesRecyclerViewAdapter.ViewHolder) {
                    val adapterPosition = viewHolder.absoluteAdapterPosition
                    val workType =
                        workTypesAdapter.getWorkType(adapterPosition)
                    // Rebinding restores the swiped work type row; it is removed only when the
                    // work types listener gets onChildRemoved.
                    workTypesAdapter.notifyDataSetChanged() // Needed to ensure that the item re-appears

                    // Confirm dialog if swiping to LEFT to delete
                    if (workType != null && direction == ItemTouchHelper.LEFT) {
                        val dialogBuilder = AlertDialog.Builder(
                            this@HumanResourcesAssetsActivity,
                            R.style.SwipeDialogTheme
                        )

                        dialogBuilder.setTitle("Delete Work Type")
                        dialogBuilder.setMessage("Are you sure you wish to delete this work type?\n\nThis action cannot be undone")

                        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }

                        dialogBuilder.setPositiveButton("Delete") { dialog, _ ->

                            // Delete work type
                            db.child("subscribers/${GeneralHelper.subscription.id}/workTypes/${workType.id}").removeValue()
                            dialog.dismiss()
                        }

                        val deleteDialog = dialogBuilder.create()
                        deleteDialog.show()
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
                // Only a leftward swipe on an existing work type is drawn
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && recyclerView == workTypesRecyclerView) {
                    // As for templates, drawing is skipped when getWorkType returns null for the
                    // row's position.
                    val itemPosition = viewHolder.absoluteAdapterPosition
                    val workType =
                        workTypesAdapter.getWorkType(itemPosition)
                    if (workType != null) {
                        val itemView = viewHolder.itemView
                        // Same one-third sizing as the templates list. For a 120px row the icon is
                        // 40×40, inset 40 from the top, bottom and right edge.
                        val height = (itemView.bottom.toFloat() - itemView.top) / 3
                        val p = Paint()
                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(
                                itemView.right.toFloat() + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(
                                resources,
                                R.drawable.ic_delete
                            )
                            val icon_dest = RectF(
                                itemView.right.toFloat() - 2 * height,
                                itemView.top.toFloat() + height,
                                itemView.right.toFloat() - height,
                                itemView.bottom.toFloat() - height
                            )
                            c.drawBitmap(icon,
                                null,
                                icon_dest,
                                p
                            )
                            // Reached only for leftward swipes, so only those move the row on
                            // screen.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(workTypesRecyclerView)
    }

    /**
     * Enables the up arrow when an action bar exists; with no action bar the call is skipped.
     */
    private fun setupActionBar() {
        supportActionBar?.also { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The up arrow closes this activity; the return value is still taken from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The adapters are cleared first because adding a ChildEventListener makes Firebase report
     * every existing child through onChildAdded. Each onStart therefore rebuilds both lists from
     * that replay, including after returning from a detail activity.
     */
    override fun onStart() {
        super.onStart()

        inductionTemplatesAdapter.clearTemplates()

        // Get induction templates
        val resourcesRef = db.child("subscribers/${GeneralHelper.subscription.id}/inductionTemplates")
        val resourcesListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?
            ) {
                // A child snapshot always has a key, so the !! holds here. The model is built from
                // the key plus the snapshot's data.
                val model = InductionTemplate(
                    dataSnapshot.key!!,
                    dataSnapshot
                )
                inductionTemplatesAdapter.addTemplate(model)
                updateInductionTemplatesList()
            }
            // Matching the changed template to an existing row is left to updateTemplate; the
            // sibling key argument is unused.
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?
            ) {
                val model = InductionTemplate(
                    dataSnapshot.key!!,
                    dataSnapshot
                )
                inductionTemplatesAdapter.updateTemplate(model)
                updateInductionTemplatesList()
            }

            // The removed snapshot still holds the child's key and last data, which is enough to
            // build the model passed to removeTemplate.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val model = InductionTemplate(
                    dataSnapshot.key!!,
                    dataSnapshot
                )
                inductionTemplatesAdapter.removeTemplate(model)
                updateInductionTemplatesList()
            }

            // Move events are ignored, so an item's position after its name changes depends only
            // on how the adapter handles updateTemplate.
            override fun onChildMoved(
                dataSnapshot: DataSnapshot,
                s: String?
            ) {}
            // Reached if the read is refused or cancelled, for example by database rules; the list
            // keeps whatever it already had and a long toast shows the error.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(
                    this@HumanResourcesAssetsActivity,
                    "Could not load induction templates: ${databaseError.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Ordering by "name" makes the first batch of onChildAdded calls arrive sorted by name.
        // The ref and listener are then registered with BaseActivity's observer list, which onStop
        // clears.
        resourcesRef.orderByChild("name").addChildEventListener(resourcesListener)
        appendChildFirebaseObserver(resourcesRef, resourcesListener)

        // Cleared for the same reason as the templates adapter: the new listener replays every
        // existing work type as an add.
        workTypesAdapter.clearWorkTypes()

        // Get work types
        val workTypesRef = db.child("subscribers/${GeneralHelper.subscription.id}/workTypes")
        val workTypesListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?
            ) {
                // Built the same way as InductionTemplate, from the child key and the snapshot.
                val model = WorkType(
                    dataSnapshot.key!!,
                    dataSnapshot
                )
                workTypesAdapter.addWorkType(model)
                updateWorkTypesList()
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?
            ) {
                val model = WorkType(
                    dataSnapshot.key!!,
                    dataSnapshot
                )
                // Matching the changed work type to its row is left to updateWorkTypes in the
                // adapter.
                workTypesAdapter.updateWorkType(model)
                updateWorkTypesList()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val model = WorkType(
                    dataSnapshot.key!!,
                    dataSnapshot
                )
                // The removal event is what actually takes a deleted work type off screen after a
                // confirmed swipe.
                workTypesAdapter.removeWorkType(model)
                updateWorkTypesList()
            }

            override fun onChildMoved(
                dataSnapshot: DataSnapshot,
                s: String?
            ) {}
            // Shows a long toast with the database error; existing rows are left as they are.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(
                    this@HumanResourcesAssetsActivity,
                    "Could not load work types: ${databaseError.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Ordered by "name" like the templates, and registered for removal in onStop.
        workTypesRef.orderByChild("name").addChildEventListener(workTypesListener)
        appendChildFirebaseObserver(workTypesRef, workTypesListener)
    }

    /**
     * Runs after every listener event. A count of 0 shows the empty-state text and hides the list,
     * and any positive count does the reverse. It then rebinds all rows, so every add, change or
     * removal redraws the whole list.
     */
    fun updateInductionTemplatesList() {
        val count = inductionTemplatesAdapter.templateCount()
        if (count > 0) {
            binding.noInductionTemplatesTextView.visibility = View.GONE
            inductionTemplatesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noInductionTemplatesTextView.visibility = View.VISIBLE
            inductionTemplatesRecyclerView.visibility = View.GONE
        }
        inductionTemplatesAdapter.notifyDataSetChanged()
    }

    /**
     * Same empty-state toggle and full rebind for work types, driven by workTypeCount.
     */
    fun updateWorkTypesList() {
        val count = workTypesAdapter.workTypeCount()
        if (count > 0) {
            binding.noWorkTypesTextView.visibility = View.GONE
            workTypesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noWorkTypesTextView.visibility = View.VISIBLE
            workTypesRecyclerView.visibility = View.GONE
        }
        workTypesAdapter.notifyDataSetChanged()
    }

    /**
     * Removing the observers stops adapter updates while the activity is hidden. onStart then
     * clears and re-registers, so the two methods must stay paired.
     */
    override fun onStop() {
        super.onStop()

        removeAllFirebaseObservers()
    }

    /**
     * Implemented inline by the field initialisers above. The adapter calls it with the
     * InductionTemplate of the row that was used.
     */
    interface OnInductionTemplatesListInteractionListener {
        fun onInductionTemplateListInteractionListener(inductionTemplate: InductionTemplate)
    }

    /**
     * The work types counterpart of the callback above, implemented inline by workTypesAdapter's
     * initialiser.
     */
    interface OnWorkTypesListInteractionListener {
        fun onWorkTypesListInteractionListener(workType: WorkType)
    }

    companion object {
        /**
         * Intent extra keys a caller uses to pass booleans. They only decide which view of each
         * list is shown before data loads.
         */
        const val ARG_HAS_INDUCTION_TEMPLATES_ID = "has_induction_templates_id"
        const val ARG_HAS_WORK_TYPES_ID = "has_work_types_id"
    }
}
