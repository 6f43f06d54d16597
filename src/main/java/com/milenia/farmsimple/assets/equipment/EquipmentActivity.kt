/*
 * Lists a subscriber's equipment from the Firebase Realtime Database in a sectioned RecyclerView,
 * with one section per first letter of the brand, and lets the user open, add, archive, restore or
 * delete items. onStart attaches a child listener whose add, change and remove callbacks edit the
 * equipment list and then call createSections. createSections rebuilds every section from that
 * list and the archived filter before the adapter is notified. Swipe actions and the filter dialog
 * never edit the list directly: swipes write to the database and wait for the listener to report
 * the change, while the filter only changes showArchivedEquipment and rebuilds. onStop detaches
 * the listener, so onStart must begin from empty collections.
 */
package com.milenia.farmsimple.assets.equipment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityEquipmentBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.util.Locale

class EquipmentActivity : BaseActivity() {
    private lateinit var binding: ActivityEquipmentBinding
    private lateinit var recyclerView: RecyclerView
    /**
     * Controls whether archived items get sections. It is seeded from GeneralHelper.general on
     * create, and afterwards only the filter dialog in this activity changes it.
     */
    private var showArchivedEquipment = false
    /**
     * Row tap handler shared by every EquipmentSection. It opens the detail screen with the tapped
     * item passed as a Parcelable under the "item_id" extra.
     */
    private val mListener: OnListInteractionListener = object : OnListInteractionListener {
        override fun onListInteractionListener(equipment: Equipment) {
            val intent = Intent(this@EquipmentActivity, EquipmentDetailActivity::class.java)
            intent.putExtra("item_id", equipment as Parcelable)
            startActivity(intent)
        }
    }
    private val adapter = FsSectionedRecyclerViewAdapter()
    private var db = FirebaseDatabase.getInstance().reference
    /**
     * Holds every child received under the subscriber's equipment node, archived ones included.
     * Sections are derived from this list and are never edited on their own.
     */
    var equipment = ArrayList<Equipment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEquipmentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()
        setActivityTitle("Equipment")
        showArchivedEquipment = GeneralHelper.general.showArchivedEquipment
        recyclerView = binding.equipmentList
        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@EquipmentActivity)
            setAdapter(this@EquipmentActivity.adapter)
        }
        // Swipe actions and the add button exist only for users with assets enabled. Other users
        // get a list that still opens details on tap.
        if (GeneralHelper.user.assetsEnabled()) {
            initSwipe()
            binding.fab.visibility = View.VISIBLE
            // Starts the detail activity without an "item_id" extra, unlike the row tap.
            binding.fab.setOnClickListener(View.OnClickListener { startActivity(Intent(this@EquipmentActivity, EquipmentDetailActivity::class.java)) })
        } else binding.fab.visibility = View.GONE
    }

    private fun initSwipe() {
        // Both swipe directions are enabled and dragging is disabled: onMove returns false, so
        // rows cannot be reordered.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // Left swipe deletes, right swipe archives or restores
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Header rows carry no Equipment, so swipes on them trigger nothing.
                if (adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    // The swiped row is not removed here. Refreshing the adapter redraws it in
                    // place while the dialog asks for confirmation, and the list changes only if
                    // the database later reports a change.
                    adapter.notifyDataSetChanged()
                    val secondVH = viewHolder as EquipmentViewHolder
                    val equipment = secondVH.item
                    if (equipment != null) {
                        when (direction) {
                            ItemTouchHelper.RIGHT -> {
                                val builder = AlertDialog.Builder(this@EquipmentActivity)
                                // The same right swipe toggles the archived flag, so the dialog
                                // text and button follow the item's current state.
                                if (equipment.archived) {
                                    builder.setTitle("Restore Equipment")
                                    builder.setMessage("Are you sure you wish to restore this equipment?")
                                    builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                                    // The map holds only the archived key. The local row updates
                                    // when onChildChanged delivers the new snapshot.
                                    builder.setPositiveButton("Restore") { dialog: DialogInterface, _: Int ->
                                        equipment.update(hashMapOf<String, Any>(Pair<String, Any>("archived", false)))
                                        dialog.dismiss()
                                    }
                                } else {
                                    builder.setTitle("Archive Equipment")
                                    builder.setMessage("Are you sure you wish to archive this equipment?")
                                    builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                                    builder.setPositiveButton("Archive") { dialog: DialogInterface, _: Int ->
                                        equipment.update(hashMapOf<String, Any>(Pair<String, Any>("archived", true)))
                                        dialog.dismiss()
                                    }
                                }
                                builder.create().show()
                            }
                            ItemTouchHelper.LEFT -> {
                                val builder = AlertDialog.Builder(this@EquipmentActivity, R.style.SwipeDialogTheme)
                                builder.setTitle("Delete Equipment")
                                builder.setMessage("Are you sure you wish to delete this equipment?\n\nThis action cannot be undone")
                                builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                                // Removes the item's storage folder and then its database node.
                                // The row disappears when onChildRemoved fires, not here.
                                builder.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                                    GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.Equipment, equipment.id)
                                    db.child("subscribers/${GeneralHelper.subscription.id}/equipment/${equipment.id}").removeValue()
                                    dialog.dismiss()
                                }
                                builder.create().show()
                            }
                        }
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && adapter.getSectionItemViewType(viewHolder.absoluteAdapterPosition) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    val secondVH = viewHolder as EquipmentViewHolder
                    val equipment = secondVH.item
                    if (equipment != null) {
                        val itemView = viewHolder.itemView
                        // One third of the row height sets both the icon size and its margin. For
                        // a 90 px row, height is 30, so the icon is a 30 px square placed 30 px
                        // from the edge and centred vertically.
                        val height = (itemView.bottom - itemView.top).toFloat() / 3
                        val paint = Paint()
                        // dX is negative on a left (delete) swipe and positive on a right one.
                        // Zero falls to the archive branch, which draws an empty background.
                        if (dX < 0f) {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            // The coloured strip spans from the row's right edge back by the size
                            // of dX, so it widens as the row slides. For example, dX = -120 fills
                            // the last 120 px.
                            c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), paint)
                            val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(deleteIcon, null, RectF(itemView.right - 2 * height, itemView.top + height, itemView.right - height, itemView.bottom - height), paint)
                            // Background and icon are drawn before super translates the row by dX.
                            // The row is drawn after this decoration, so it uncovers them as it
                            // moves.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        } else {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_archive, null)
                            c.drawRect(RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat()), paint)
                            // The icon matches what a confirmed right swipe will do: restore for
                            // archived items, archive otherwise.
                            val archiveIcon = if (equipment.archived) BitmapFactory.decodeResource(resources, R.drawable.ic_restore) else BitmapFactory.decodeResource(resources, R.drawable.ic_archive)
                            c.drawBitmap(archiveIcon, null, RectF(itemView.left + height, itemView.top + height, itemView.left + 2 * height, itemView.bottom - height), paint)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_filter, menu)
        // The filter menu item opens the archived display dialog. Returning true marks the click
        // as handled.
        menu.findItem(R.id.feature_filter).setOnMenuItemClickListener {
            equipmentFilterClicked()
            return@setOnMenuItemClickListener true
        }
        return true
    }

    private fun equipmentFilterClicked() {
        val options = arrayOf<CharSequence>("Show Archived", "Hide Archived")
        // Index 0 is "Show Archived" and index 1 is "Hide Archived", so the preselection mirrors
        // the current flag.
        var selectedItem = if (showArchivedEquipment) 0 else 1

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Display Options")
        // The selection is only recorded here. Nothing is applied until OK, so Cancel leaves the
        // flag and the sections unchanged.
        builder.setSingleChoiceItems(options, selectedItem) { _, i -> selectedItem = i }

        builder.setPositiveButton("OK") { _, _ ->
            showArchivedEquipment = selectedItem == 0
            // Rebuilding from the full equipment list is enough, because archived items stay in it
            // even while hidden.
            createSections()
            adapter.notifyDataSetChanged()
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home  -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Child listeners replay onChildAdded for every existing child when attached, so both
        // collections are cleared first. Without this, each stop and start would duplicate every
        // item.
        adapter.sectionsMap.clear()
        equipment.clear()
        val query = db.child("subscribers/${GeneralHelper.subscription.id}/equipment")
        val childEventListener = object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@EquipmentActivity, error.message, Toast.LENGTH_LONG).show()
            }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            // Every add rebuilds all sections from scratch, so n initial children cause n full
            // rebuilds.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key!!
                val e = Equipment(key, snapshot)
                equipment.add(e)
                createSections()
                adapter.notifyDataSetChanged()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key!!
                val e = Equipment(key, snapshot)
                // Linear search by id. A snapshot whose id is not in the list is ignored.
                var found = -1
                for ((index, eq) in equipment.withIndex()) {
                    if (eq.id == e.id) {
                        found = index
                        break
                    }
                }
                if (found > -1) {
                    equipment[found] = e
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val key = snapshot.key!!
                // The removed snapshot is parsed only to get its id for the lookup below.
                val e = Equipment(key, snapshot)
                var found = -1
                for ((index, eq) in equipment.withIndex()) {
                    if (eq.id == e.id) {
                        found = index
                        break
                    }
                }
                if (found > -1) {
                    equipment.removeAt(found)
                    createSections()
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Ordering by brand makes the initial onChildAdded calls arrive brand-sorted. Because
        // items are appended, that is also their order inside each section.
        query.orderByChild("brand").addChildEventListener(childEventListener)
        // Hands the query and listener to the base activity; onStop later calls
        // removeAllFirebaseObservers.
        appendChildFirebaseObserver(query, childEventListener)
    }

    /**
     * Drops every section and regroups the whole list, skipping archived items while they are
     * hidden. sortByTitle runs after each rebuild, because sections are added in the order their
     * first brand letter appears.
     */
    fun createSections() {
        adapter.sectionsMap.clear()
        for (e in equipment) {
            if (e.archived && !showArchivedEquipment) continue
            addEquipmentToSection(e)
        }
        adapter.sortByTitle()
    }

    private fun addEquipmentToSection(equipment: Equipment) {
        val map = adapter.sectionsMap
        for (entry in map) {
            // The match is case-insensitive on the brand's first character, so brands "alpha" and
            // "Alpha" both land in the section titled "A".
            if ((entry.value as EquipmentSection).title.lowercase(Locale.ROOT) == equipment.brand[0].lowercaseChar().toString()) {
                (entry.value as EquipmentSection).itemList.add(equipment)
                return
            }
        }
        // No section exists for this letter yet, so one is created, titled with the upper-cased
        // first character and registered under that same string as its key.
        val section = EquipmentSection(mListener)
        val firstLetter = equipment.brand[0].uppercaseChar().toString()
        // setSection clears itemList, so it must come before the item is added.
        section.setSection(firstLetter)
        section.itemList.add(equipment)
        adapter.addSection(firstLetter, section)
    }

    override fun onStop() {
        super.onStop()
        // Detaching here pairs with the clearing of both collections in onStart.
        removeAllFirebaseObservers()
    }

    interface OnListInteractionListener {
        fun onListInteractionListener(equipment: Equipment)
    }
}
