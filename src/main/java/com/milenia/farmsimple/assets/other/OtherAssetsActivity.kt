/*
 * Shows three live lists for the current subscription (nozzles, water licences and checklist
 * templates), each fed by a Firebase Realtime Database path of the form subscribers/<subscription
 * id>/<collection>. onStart clears each adapter and attaches a child listener ordered by name.
 * Every add, change or removal event updates the adapter, and the matching updateXList method then
 * switches between the list and its empty-state text. onStop calls removeAllFirebaseObservers, the
 * teardown for what onStart registers. When the user's assets are enabled, a left swipe on a row
 * asks for confirmation and deletes the node, and a tap on any row opens its detail screen.
 */
package com.milenia.farmsimple.assets.other

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityOtherAssetsBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.ChecklistTemplate
import com.milenia.farmsimple.models.assets.Nozzle
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class OtherAssetsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any view access; the update methods reached from Firebase
     * callbacks rely on it, which holds because onStart only runs after onCreate.
     */
    private lateinit var binding: ActivityOtherAssetsBinding
    /**
     * Root reference; every read and delete path in this class is built as a string under it,
     * starting with subscribers/ and the current subscription id.
     */
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Row tap opens NozzleDetailActivity with the tapped Nozzle object itself put as the extra,
     * not just its id, so the key "nozzle_id" must match what the detail screen reads.
     */
    private val adapter = NozzlesRecyclerViewAdapter(object : OnNozzleListInteractionListener {
        override fun onNozzleListInteractionListener(nozzle: Nozzle) {
            val detailIntent = Intent(applicationContext, NozzleDetailActivity::class.java)
            detailIntent.putExtra("nozzle_id", nozzle)
            startActivity(detailIntent)
        }
    })

    /**
     * Same pattern as the nozzle adapter: the tapped WaterLicence object goes into the intent
     * under "water_licence_id".
     */
    private val waterLicencesAdapter = WaterLicencesRecyclerViewAdapter(object : OnWaterLicencesListInteractionListener {
        override fun onWaterLicenceListInteractionListener(waterLicence: WaterLicence) {
            val detailIntent = Intent(applicationContext, WaterLicenceDetailActivity::class.java)
            detailIntent.putExtra("water_licence_id", waterLicence)
            startActivity(detailIntent)
        }
    })

    /**
     * Same pattern again: the tapped ChecklistTemplate object goes into the intent under
     * "checklist_template_id".
     */
    private val checklistTemplatesAdapter = ChecklistTemplatesRecyclerViewAdapter(object : OnChecklistTemplatesListInteractionListener {
        override fun onChecklistTemplateListInteractionListener(checklistTemplate: ChecklistTemplate) {
            val detailIntent = Intent(applicationContext, ChecklistTemplateDetailActivity::class.java)
            detailIntent.putExtra("checklist_template_id", checklistTemplate)
            startActivity(detailIntent)
        }
    })

    /**
     * Kept as fields so each onChildDraw can check it is painting its own list, and so the update
     * methods can toggle visibility.
     */
    private lateinit var nozzlesRecyclerView: RecyclerView
    private lateinit var waterLicencesRecyclerView: RecyclerView
    private lateinit var checklistTemplatesRecyclerView: RecyclerView

    /**
     * Read only in onCreate to choose the first visibility before any data arrives; after that,
     * visibility follows the adapter counts in the updateXList methods.
     */
    private var hasNozzles = false
    private var hasWaterLicences = false
    private var hasChecklistTemplates = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOtherAssetsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()

        setActivityTitle("Other")

        // With no extras all three flags stay false, so every section starts on its empty-state
        // text until its first onChildAdded event arrives.
        val extras = intent.extras
        if (extras != null) {
            hasNozzles = extras.getBoolean(ARG_HAS_NOZZLES_ID, false)
            hasWaterLicences = extras.getBoolean(ARG_HAS_WATER_LICENCES_ID, false)
            hasChecklistTemplates = extras.getBoolean(ARG_HAS_CHECKLIST_TEMPLATES_ID, false)
        }

        nozzlesRecyclerView = binding.nozzlesList
        nozzlesRecyclerView.layoutManager = LinearLayoutManager(this)
        nozzlesRecyclerView.adapter = adapter

        // Exactly one of the placeholder text and the list is visible at a time; updateNozzlesList
        // keeps the same rule later on.
        if (hasNozzles) {
            binding.noNozzlesTextView.visibility = View.GONE
            nozzlesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noNozzlesTextView.visibility = View.VISIBLE
            nozzlesRecyclerView.visibility = View.GONE
        }

        waterLicencesRecyclerView = binding.waterLicencesList
        waterLicencesRecyclerView.layoutManager = LinearLayoutManager(this)
        waterLicencesRecyclerView.adapter = waterLicencesAdapter

        if (hasWaterLicences) {
            binding.noWaterLicencesTextView.visibility = View.GONE
            waterLicencesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noWaterLicencesTextView.visibility = View.VISIBLE
            waterLicencesRecyclerView.visibility = View.GONE
        }

        checklistTemplatesRecyclerView = binding.checklistTemplatesList
        checklistTemplatesRecyclerView.layoutManager = LinearLayoutManager(this)
        checklistTemplatesRecyclerView.adapter = checklistTemplatesAdapter

        if (hasChecklistTemplates) {
            binding.noChecklistTemplatesTextView.visibility = View.GONE
            checklistTemplatesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noChecklistTemplatesTextView.visibility = View.VISIBLE
            checklistTemplatesRecyclerView.visibility = View.GONE
        }

        // Editing gate: when assetsEnabled() is false, no swipe helpers are attached and the add
        // button is hidden, but row taps still open the detail screens.
        if (GeneralHelper.user.assetsEnabled()) {
            initNozzlesSwipe()
            initWaterLicencesSwipe()
            initChecklistTemplatesSwipe()

            binding.fab.visibility = View.VISIBLE
            binding.fab.setOnClickListener {
                supportFragmentManager.let {
                    AddToOtherAssetsFragment.newInstance().show(it, "dialog")
                }
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    /**
     * Attaches swipe-to-delete to the nozzles list. A left swipe opens a confirm dialog; a right
     * swipe only snaps the row back. The red background and icon are drawn during the swipe.
     */
    private fun initNozzlesSwipe() {
        // Zero drag directions and both horizontal swipe directions; the right direction is
        // accepted by the helper, but onSwiped only acts on LEFT.
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Dragging is disabled, so rows are never reordered by touch.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (viewHolder is NozzlesRecyclerViewAdapter.ViewHolder) {
                    // The position is read before notifyDataSetChanged so the lookup matches the
                    // row that was swiped.
                    val position = viewHolder.absoluteAdapterPosition
                    val nozzle: Nozzle? = adapter.getNozzle(position)
                    // Nothing is removed locally, so this full refresh brings the swiped row back
                    // at once. The row only disappears once a confirmed delete makes Firebase fire
                    // onChildRemoved, and Cancel or a right swipe leaves it in place.
                    adapter.notifyDataSetChanged()

                    nozzle?.let {
                        // Only LEFT has a branch; RIGHT falls through with the row already
                        // restored above.
                        when (direction) {
                            ItemTouchHelper.LEFT -> {
                                val builder = AlertDialog.Builder(
                                    this@OtherAssetsActivity,
                                    R.style.SwipeDialogTheme
                                )
                                builder.setTitle("Delete Nozzle")
                                builder.setMessage(
                                    "Are you sure you wish to delete this nozzle?\n\nThis action cannot be undone"
                                )

                                builder.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }

                                // removeValue on subscribers/<id>/nozzles/<nozzle id> is not
                                // awaited here; the UI changes through the onChildRemoved listener
                                // added in onStart.
                                builder.setPositiveButton("Delete") { dialog, _ ->
                                    db.child("subscribers/" + GeneralHelper.subscription.id + "/nozzles/" + it.id)
                                        .removeValue()
                                    dialog.dismiss()
                                }

                                val dialog = builder.create()
                                dialog.show()
                            }
                        }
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
                // actionState 1 is ItemTouchHelper's swipe state, so drag and idle draws are
                // skipped, and the list check keeps this callback to its own RecyclerView. When dX
                // is 0 or positive nothing is painted and super is not called, so a right swipe
                // does not visibly move the row.
                if (actionState == 1 && recyclerView == nozzlesRecyclerView) {
                    val position = viewHolder.absoluteAdapterPosition
                    val nozzle: Nozzle? = adapter.getNozzle(position)
                    nozzle?.let {
                        val itemView = viewHolder.itemView
                        // height is one third of the row, and the icon is a square of that side
                        // inset by it from the top, bottom and right. For example, a 90 px row
                        // with right = 1080 gives height 30, placing the icon at x 1020..1050 in
                        // the middle 30 px.
                        val height = (itemView.bottom - itemView.top).toFloat() / 3
                        val paint = Paint()

                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            // dX is negative here, so the rectangle runs from right + dX to the
                            // right edge and widens as the finger moves; dX = -200 on right = 1080
                            // paints 880..1080.
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, paint)

                            val icon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(
                                itemView.right - 2 * height,
                                itemView.top + height,
                                itemView.right - height,
                                itemView.bottom - height
                            )
                            // A null source rect draws the whole decoded bitmap, scaled into
                            // iconDest.
                            c.drawBitmap(icon, null, iconDest, paint)

                            // The default implementation applies the dX translation to the row,
                            // sliding it left to reveal the painted background.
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
        }

        // The helper stays bound to this list for the activity's lifetime; it is only created when
        // assets are enabled.
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(nozzlesRecyclerView)
    }

    /**
     * Same swipe-to-delete flow as initNozzlesSwipe, except that a confirmed delete also clears
     * the licence's storage folder.
     */
    private fun initWaterLicencesSwipe() {
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (viewHolder is WaterLicencesRecyclerViewAdapter.ViewHolder) {
                    val position = viewHolder.absoluteAdapterPosition
                    val licence: WaterLicence? = waterLicencesAdapter.getLicence(position)
                    waterLicencesAdapter.notifyDataSetChanged()

                    licence?.let {
                        when (direction) {
                            ItemTouchHelper.LEFT -> {
                                val builder = AlertDialog.Builder(
                                    this@OtherAssetsActivity,
                                    R.style.SwipeDialogTheme
                                )
                                builder.setTitle("Delete Water Licence")
                                builder.setMessage(
                                    "Are you sure you wish to delete this water licence?\n\nThis action cannot be undone"
                                )

                                builder.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }

                                // The storage folder keyed by the licence id is deleted first,
                                // then the database node; neither call is awaited before the
                                // dialog closes.
                                builder.setPositiveButton("Delete") { dialog, _ ->
                                    GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.WaterLicence, licence.id)
                                    db.child("subscribers/" + GeneralHelper.subscription.id + "/waterLicences/" + it.id)
                                        .removeValue()
                                    dialog.dismiss()
                                }

                                val dialog = builder.create()
                                dialog.show()
                            }
                        }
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
                // Same guard as the nozzle list: swipe state only, and only when drawing the water
                // licences list.
                if (actionState == 1 && recyclerView == waterLicencesRecyclerView) {
                    val position = viewHolder.absoluteAdapterPosition
                    val licence: WaterLicence? = waterLicencesAdapter.getLicence(position)
                    licence?.let {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom - itemView.top).toFloat() / 3
                        val paint = Paint()

                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(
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
                            c.drawRect(background, paint)

                            val icon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(
                                itemView.right - 2 * height,
                                itemView.top + height,
                                itemView.right - height,
                                itemView.bottom - height
                            )
                            c.drawBitmap(icon, null, iconDest, paint)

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
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(waterLicencesRecyclerView)
    }

    /**
     * Same swipe-to-delete flow as initNozzlesSwipe, targeting
     * subscribers/<id>/checklistTemplates/<template id>.
     */
    private fun initChecklistTemplatesSwipe() {
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (viewHolder is ChecklistTemplatesRecyclerViewAdapter.ViewHolder) {
                    val position = viewHolder.absoluteAdapterPosition
                    val template: ChecklistTemplate? = checklistTemplatesAdapter.getTemplate(position)
                    checklistTemplatesAdapter.notifyDataSetChanged()

                    template?.let {
                        when (direction) {
                            ItemTouchHelper.LEFT -> {
                                val builder = AlertDialog.Builder(
                                    this@OtherAssetsActivity,
                                    R.style.SwipeDialogTheme
                                )
                                builder.setTitle("Delete Checklist Template")
                                builder.setMessage(
                                    "Are you sure you wish to delete this checklist template?\n\nThis action cannot be undone"
                                )

                                builder.setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                }

                                // Only the database node is removed here; the list updates when
                                // onChildRemoved fires for it.
                                builder.setPositiveButton("Delete") { dialog, _ ->
                                    db.child("subscribers/" + GeneralHelper.subscription.id + "/checklistTemplates/" + it.id)
                                        .removeValue()
                                    dialog.dismiss()
                                }

                                val dialog = builder.create()
                                dialog.show()
                            }
                        }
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
                // Same guard as the other lists: swipe state only, and only when drawing the
                // checklist templates list.
                if (actionState == 1 && recyclerView == checklistTemplatesRecyclerView) {
                    val position = viewHolder.absoluteAdapterPosition
                    val template: ChecklistTemplate? = checklistTemplatesAdapter.getTemplate(position)
                    template?.let {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom - itemView.top).toFloat() / 3
                        val paint = Paint()

                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(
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
                            c.drawRect(background, paint)

                            val icon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(
                                itemView.right - 2 * height,
                                itemView.top + height,
                                itemView.right - height,
                                itemView.bottom - height
                            )
                            c.drawBitmap(icon, null, iconDest, paint)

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
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(checklistTemplatesRecyclerView)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The Up button finishes the activity; every item still reaches super for the returned value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Attaches the three live listeners each time the activity becomes visible; onStop is the
     * matching teardown, so restarts re-subscribe cleanly.
     */
    override fun onStart() {
        super.onStart()

        // Firebase calls onChildAdded again for every existing child when a listener is attached.
        // Without this clear, each stop and start cycle would add the whole list a second time.
        adapter.clearNozzles()
        val nozzlesReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/nozzles")

        val nozzleListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Child snapshots always carry a key, so the non-null assertion holds for these
                // callbacks.
                val nozzle = Nozzle(dataSnapshot.key!!, dataSnapshot)
                adapter.addNozzle(nozzle)

                updateNozzlesList()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val nozzle = Nozzle(dataSnapshot.key!!, dataSnapshot)
                // updateNozzle receives a fresh model built from the changed snapshot; the list is
                // then refreshed and its visibility rechecked.
                adapter.updateNozzle(nozzle)

                updateNozzlesList()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val nozzle = Nozzle(dataSnapshot.key!!, dataSnapshot)
                // The removed snapshot still holds the child's key and last data, which is enough
                // to build the model passed to removeNozzle.
                adapter.removeNozzle(nozzle)

                updateNozzlesList()
            }

            // Move events are ignored, so a rename that changes the name order is not reflected by
            // reordering rows here.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            // Errors such as a denied read are ignored; the list keeps whatever it already shows.
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // orderByChild("name") makes the initial onChildAdded calls arrive sorted by the name
        // child; previousChildName is not used.
        nozzlesReference.orderByChild("name").addChildEventListener(nozzleListener)
        // The plain reference and the listener are registered with appendChildFirebaseObserver, so
        // removeAllFirebaseObservers in onStop can detach them.
        appendChildFirebaseObserver(nozzlesReference, nozzleListener)

        // Cleared for the same reason as the nozzles adapter: attaching the listener replays every
        // existing licence.
        waterLicencesAdapter.clearLicences()
        val waterLicencesReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/waterLicences")

        val waterLicenceListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Builds a WaterLicence from the key and snapshot, the same way the nozzle
                // listener builds its models.
                val licence = WaterLicence(dataSnapshot.key!!, dataSnapshot)
                waterLicencesAdapter.addLicence(licence)

                updateWaterLicencesList()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val licence = WaterLicence(dataSnapshot.key!!, dataSnapshot)
                waterLicencesAdapter.updateLicence(licence)

                updateWaterLicencesList()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val licence = WaterLicence(dataSnapshot.key!!, dataSnapshot)
                waterLicencesAdapter.removeLicence(licence)

                updateWaterLicencesList()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        waterLicencesReference.orderByChild("name").addChildEventListener(waterLicenceListener)
        appendChildFirebaseObserver(waterLicencesReference, waterLicenceListener)

        // Cleared before attaching, since every existing template is replayed through
        // onChildAdded.
        checklistTemplatesAdapter.clearTemplates()
        val checklistTemplatesReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/checklistTemplates")

        val checklistTemplateListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Each template event follows the nozzle pattern: build from key and snapshot,
                // update the adapter, then refresh.
                val template = ChecklistTemplate(dataSnapshot.key!!, dataSnapshot)
                checklistTemplatesAdapter.addTemplate(template)

                updateChecklistTemplatesList()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val template = ChecklistTemplate(dataSnapshot.key!!, dataSnapshot)
                checklistTemplatesAdapter.updateTemplate(template)

                updateChecklistTemplatesList()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val template = ChecklistTemplate(dataSnapshot.key!!, dataSnapshot)
                checklistTemplatesAdapter.removeTemplate(template)

                updateChecklistTemplatesList()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        checklistTemplatesReference.orderByChild("name").addChildEventListener(checklistTemplateListener)
        appendChildFirebaseObserver(checklistTemplatesReference, checklistTemplateListener)
    }

    /**
     * Runs after every nozzle event, so the placeholder shows again as soon as the last nozzle is
     * removed; the count comes from the adapter, not from hasNozzles. notifyDataSetChanged redraws
     * the whole list each time.
     */
    fun updateNozzlesList() {
        val nozzleCount = adapter.nozzlesCount()
        if (nozzleCount > 0) {
            binding.noNozzlesTextView.visibility = View.GONE
            nozzlesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noNozzlesTextView.visibility = View.VISIBLE
            nozzlesRecyclerView.visibility = View.GONE
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Same rule for water licences: a count above 0 shows the list, and 0 shows the placeholder
     * text.
     */
    fun updateWaterLicencesList() {
        val licenceCount = waterLicencesAdapter.licencesCount()
        if (licenceCount > 0) {
            binding.noWaterLicencesTextView.visibility = View.GONE
            waterLicencesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noWaterLicencesTextView.visibility = View.VISIBLE
            waterLicencesRecyclerView.visibility = View.GONE
        }
        waterLicencesAdapter.notifyDataSetChanged()
    }

    /**
     * Same rule for checklist templates, driven by templateCount().
     */
    fun updateChecklistTemplatesList() {
        val templateCount = checklistTemplatesAdapter.templateCount()
        if (templateCount > 0) {
            binding.noChecklistTemplatesTextView.visibility = View.GONE
            checklistTemplatesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.noChecklistTemplatesTextView.visibility = View.VISIBLE
            checklistTemplatesRecyclerView.visibility = View.GONE
        }
        checklistTemplatesAdapter.notifyDataSetChanged()
    }

    /**
     * Pairs with onStart: the listeners are dropped while the activity is not visible and
     * re-attached, after the adapters are cleared, on the next start.
     */
    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }

    /**
     * Tap callback for nozzle rows; the activity implements it in the adapter field to open the
     * detail screen.
     */
    interface OnNozzleListInteractionListener {
        fun onNozzleListInteractionListener(nozzle: Nozzle)
    }

    /**
     * Tap callback for water licence rows, implemented in waterLicencesAdapter's constructor
     * argument.
     */
    interface OnWaterLicencesListInteractionListener {
        fun onWaterLicenceListInteractionListener(waterLicence: WaterLicence)
    }

    /**
     * Tap callback for checklist template rows, implemented in checklistTemplatesAdapter's
     * constructor argument.
     */
    interface OnChecklistTemplatesListInteractionListener {
        fun onChecklistTemplateListInteractionListener(checklistTemplate: ChecklistTemplate)
    }

    /**
     * Intent extra keys for the three boolean flags read in onCreate; a caller that omits any of
     * them gets false for it.
     */
    companion object {
        const val ARG_HAS_NOZZLES_ID = "has_nozzles_id"
        const val ARG_HAS_WATER_LICENCES_ID = "has_water_licences_id"
        const val ARG_HAS_CHECKLIST_TEMPLATES_ID = "has_checklist_templates_id"
    }
}
