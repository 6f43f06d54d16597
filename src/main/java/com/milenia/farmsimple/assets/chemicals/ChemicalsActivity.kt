/*
 * Shows the chemicals stored under the current subscription in Firebase Realtime Database as a
 * list, kept in step with the database while the activity is started. onStart clears
 * ChemicalsRecyclerViewAdapter and attaches a ChildEventListener that adds, replaces or drops rows
 * and then refreshes the list; onStop calls removeAllFirebaseObservers. Tapping a row, or the add
 * button, opens ChemicalDetailActivity with the adapter's whole list. When assets are enabled, a
 * left swipe deletes a chemical and a right swipe archives or restores it, each after a
 * confirmation dialog; the row then changes only when the database listener reports the change.
 */
package com.milenia.farmsimple.assets.chemicals

import android.app.AlertDialog
import android.content.DialogInterface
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
import com.milenia.farmsimple.databinding.ActivityChemicalsBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

class ChemicalsActivity : BaseActivity() {

    private lateinit var binding: ActivityChemicalsBinding

    private var recyclerView: RecyclerView? = null

    /**
     * Clicks from the adapter land here; the "chemical_id" extra carries the whole Chemical
     * object, not just its id, and "all_chemicals_list" carries the adapter's own list.
     */
    private var adapter = ChemicalsRecyclerViewAdapter(object : OnChemicalListInteractionListener {

        override fun onChemicalListInteractionListener(chemical: Chemical, chemicalList: ArrayList<Chemical>?) {
            val intent = Intent(applicationContext, ChemicalDetailActivity::class.java)
            intent.putExtra("chemical_id", chemical)
            intent.putExtra("all_chemicals_list", chemicalList)
            startActivity(intent)
        }
    })

    /**
     * Root reference; every path below it is built from GeneralHelper.subscription.id, so that
     * subscription must be set before onStart runs.
     */
    private var db = FirebaseDatabase.getInstance().reference

    interface OnChemicalListInteractionListener {
        fun onChemicalListInteractionListener(chemical: Chemical, chemicalList: ArrayList<Chemical>?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChemicalsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()
        setActivityTitle("Chemicals")

        recyclerView = binding.chemicalsList
        recyclerView!!.layoutManager = LinearLayoutManager(this)

        with(recyclerView) {
            this!!.adapter = this@ChemicalsActivity.adapter
        }

        // Swiping and the add button exist only for users with assets enabled; other users can
        // still tap rows to open details.
        if (GeneralHelper.user.assetsEnabled()) {
            initSwipe()
            binding.fab.visibility = View.VISIBLE
            binding.fab.setOnClickListener {
                val intent = Intent(this, ChemicalDetailActivity::class.java)
                // The list passed here is the adapter's live list, with no chemical selected.
                intent.putExtra("all_chemicals_list", adapter.allChemicals())
                startActivity(intent)
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    private fun initSwipe() {
        // The 0 means no drag directions; swipes are accepted both left and right.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.absoluteAdapterPosition
                val chemical = adapter.getChemical(position)
                // Refreshing at once puts the swiped row back in place whether the dialog is
                // confirmed or cancelled. A deleted row leaves only when onChildRemoved fires for
                // it.
                adapter.notifyDataSetChanged()

                if (chemical != null) {
                    when (direction) {
                        ItemTouchHelper.LEFT -> {
                            val alert = AlertDialog.Builder(this@ChemicalsActivity, R.style.SwipeDialogTheme)
                            alert.setTitle("Delete Chemical")
                            alert.setMessage("Are you sure you wish to delete this chemical?\n\nThis action cannot be undone")
                            alert.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                            // The storage folder and the database node are both keyed by
                            // chemical.id, so the id must be read before either is removed.
                            alert.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->

                                // Delete storage folder
                                GeneralHelper.deleteStorageFolder(
                                        FirebaseStorageOrigin.Chemical,
                                        chemical.id)

                                // Delete database
                                db.child("subscribers/${GeneralHelper.subscription.id}/chemicals/${chemical.id}").removeValue()
                                dialog.dismiss()
                            }
                            alert.create().show()
                        }
                        ItemTouchHelper.RIGHT -> {
                            val alert = AlertDialog.Builder(this@ChemicalsActivity)
                            // The right-swipe action toggles the archived flag. The resulting
                            // onChildChanged either drops the row, when archived chemicals are
                            // hidden, or replaces it in place.
                            if (chemical.archived) {
                                alert.setTitle("Restore Chemical")
                                alert.setMessage("Are you sure you wish to restore this chemical?")
                                alert.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                                alert.setPositiveButton("Restore") { dialog: DialogInterface, _: Int ->
                                    chemical.update(hashMapOf("archived" to false))
                                    dialog.dismiss()
                                }
                            } else {
                                alert.setTitle("Archive Chemical")
                                alert.setMessage("Are you sure you wish to archive this chemical?")
                                alert.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                                alert.setPositiveButton("Archive") { dialog: DialogInterface, _: Int ->
                                    chemical.update(hashMapOf("archived" to true))
                                    dialog.dismiss()
                                }
                            }
                            alert.create().show()
                        }
                    }
                }
            }

            // Paints a coloured strip and an icon in the space the row uncovers as it slides;
            // super.onChildDraw then moves the row itself. Nothing is drawn for drags or for
            // positions that getChemical rejects.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    // Get the swiped chemical
                    val position = viewHolder.absoluteAdapterPosition
                    val chemical = adapter.getChemical(position)
                    if (chemical != null) {

                        // Draw background
                        val itemView = viewHolder.itemView
                        val bounds = itemView.bottom - itemView.top
                        // The icon is a square of side one third of the row height, inset one
                        // third from the top, bottom and swiped edge. For a 150 px row,
                        // offsetBound is 50, so the icon spans top+50 to bottom-50, and right-100
                        // to right-50 on a left swipe.
                        val offsetBound = bounds.toFloat() / 3
                        val paint = Paint()

                        if (dX < 0) {
                            // Right to left swipe
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            // dX is negative here, so right + dX is the left edge of the uncovered
                            // area, and the strip widens as the swipe goes further.
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, paint)

                            // Draw image
                            val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconSource = RectF(
                                    itemView.right - 2 * offsetBound,
                                    itemView.top + offsetBound,
                                    itemView.right - offsetBound,
                                    itemView.bottom - offsetBound)
                            c.drawBitmap(deleteIcon, null, iconSource, paint)
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                        } else {
                            // Left to right swipe
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_archive, null)
                            val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat())
                            c.drawRect(background, paint)

                            // Draw image
                            val archiveIcon = if (chemical.archived) {
                                BitmapFactory.decodeResource(resources, R.drawable.ic_restore)
                            } else {
                                BitmapFactory.decodeResource(resources, R.drawable.ic_archive)
                            }
                            val iconSource = RectF(
                                    itemView.left + offsetBound,
                                    itemView.top + offsetBound,
                                    itemView.left + 2 * offsetBound,
                                    itemView.bottom - offsetBound)
                            c.drawBitmap(archiveIcon, null, iconSource, paint)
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the activity; the item still goes on to the superclass handler.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // Attaching a child listener replays onChildAdded for every existing child, so without
        // this clear, each return to onStart would duplicate every row.
        adapter.clearChemicals()

        val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")

        val listener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A new Chemical is built from each snapshot, so the adapter matches rows by id
                // rather than by reference.
                val chemical = Chemical(dataSnapshot.key!!, dataSnapshot)
                // Archived chemicals are skipped unless showArchivedChemicals is on. This filter
                // is applied here and again when a chemical changes.
                if (!chemical.archived || GeneralHelper.general.showArchivedChemicals) {
                    adapter.addChemical(chemical)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val chemical = Chemical(dataSnapshot.key!!, dataSnapshot)
                // A chemical that has just become archived is dropped when archived chemicals are
                // hidden. In every other case updateChemical replaces the row with the same id and
                // does nothing if no row has that id.
                if (chemical.archived && !GeneralHelper.general.showArchivedChemicals) {
                    adapter.removeChemical(chemical)
                } else {
                    adapter.updateChemical(chemical)
                }
                adapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val chemical = Chemical(dataSnapshot.key!!, dataSnapshot)
                adapter.removeChemical(chemical)
                adapter.notifyDataSetChanged()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // The server orders by "name", but the adapter re-sorts by lowercase name on each add
        // anyway. The listener is attached to the query, while dbRef is the reference handed to
        // appendChildFirebaseObserver, which pairs with removeAllFirebaseObservers in onStop.
        val orderedQuery = dbRef.orderByChild("name")
        orderedQuery.addChildEventListener(listener)
        appendChildFirebaseObserver(dbRef, listener)
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }
}
