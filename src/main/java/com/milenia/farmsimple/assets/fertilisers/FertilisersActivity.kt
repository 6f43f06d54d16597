/*
 * Shows a subscription's fertilisers in a list that stays in step with the realtime database, and
 * lets users with assets enabled add, archive, restore or delete them. onStart clears the adapter
 * and attaches a child listener, ordered by name, to the subscription's fertilisers node. Each
 * add, change or remove event builds a Fertiliser from the snapshot and edits the adapter's list,
 * and onStop removes the listeners. Tapping a row or the add button opens FertiliserDetailActivity
 * with the tapped item, if any, and the current list. Right swipes archive or restore and left
 * swipes delete, each behind a confirmation dialog, while onChildDraw paints a coloured band and
 * an icon under the moving row.
 */
package com.milenia.farmsimple.assets.fertilisers

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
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
import com.milenia.farmsimple.databinding.ActivityFertilisersBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

class FertilisersActivity : BaseActivity() {

    private lateinit var binding: ActivityFertilisersBinding
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter is created along with the activity, but this body only runs on a row tap after
     * onCreate. It sends the tapped item under "fertiliser_param" and the adapter's list under
     * "all_fertilisers_list", which is the same key the add button uses when it passes no
     * fertiliser.
     */
    private val adapter = FertilisersRecyclerViewAdapter(mListener = object : OnListInteractionListener {
        override fun onListInteractionListener(fertiliser: Fertiliser, fertiliserList: ArrayList<Fertiliser>?) {
            val intent = Intent(applicationContext, FertiliserDetailActivity::class.java)
            intent.putExtra("fertiliser_param", fertiliser)
            intent.putExtra("all_fertilisers_list", fertiliserList)
            startActivity(intent)
        }
    })
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * The adapter calls this from each row's click, passing the tapped item and its whole backing
     * list.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(fertiliser: Fertiliser, fertiliserList: ArrayList<Fertiliser>?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFertilisersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()
        setActivityTitle("Fertilisers")

        recyclerView = binding.fertiliserList
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Swipe actions and the add button are set up only when the user has assets enabled;
        // otherwise the list only opens details.
        if (GeneralHelper.user.assetsEnabled()) {
            initSwipe()
            binding.fab.visibility = View.VISIBLE

            binding.fab.setOnClickListener {
                val intent = Intent(this, FertiliserDetailActivity::class.java)
                intent.putExtra("all_fertilisers_list", adapter.allFertilisers())
                startActivity(intent)
            }
        } else {
            binding.fab.visibility = View.GONE
        }

    }

    private fun initSwipe() {

        // Drag directions are 0, so rows cannot be reordered; only left and right swipes are
        // handled.
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT.or(ItemTouchHelper.RIGHT)) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                val position = viewHolder.absoluteAdapterPosition
                val fertiliser = adapter.getFertiliser(position)
                // Refreshing straight away draws the swiped row back in place, so it stays visible
                // whether the dialog is confirmed or cancelled. The actual removal or archive
                // change reaches the list later through the database listener.
                adapter.notifyDataSetChanged()
                // This is null when the position is at or past the end of the list, for example if
                // the list shrank during the swipe.
                if (fertiliser == null) return

                if (direction == ItemTouchHelper.RIGHT) {

                    val dialog = AlertDialog.Builder(this@FertilisersActivity)
                    // The wording and the value written depend on the current state: an archived
                    // item is offered restore (archived=false), and any other item is offered
                    // archive (archived=true).
                    if (fertiliser.archived) {
                        dialog.setTitle("Restore Fertiliser")
                        dialog.setMessage("Are you sure you wish to restore this fertiliser?")
                        dialog.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                        dialog.setPositiveButton("Restore") { di, _ ->
                            fertiliser.update(hashMapOf("archived" to false))
                            di.dismiss()
                        }
                    } else {
                        dialog.setTitle("Archive Fertiliser")
                        dialog.setMessage("Are you sure you wish to archive this fertiliser?")
                        dialog.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                        dialog.setPositiveButton("Archive") { di, _ ->
                            fertiliser.update(hashMapOf("archived" to true))
                            di.dismiss()
                        }
                    }
                    dialog.create().show()

                } else if (direction == ItemTouchHelper.LEFT) {

                    val dialog = AlertDialog.Builder(this@FertilisersActivity, R.style.SwipeDialogTheme)
                    dialog.setTitle("Delete Fertiliser")
                    dialog.setMessage("Are you sure you wish to delete this fertiliser?\n\nThis action cannot be undone")
                    dialog.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                    // Deletes the item's storage folder and then its database node; onChildRemoved
                    // then drops the row from the list.
                    dialog.setPositiveButton("Delete") { di, _ ->
                        GeneralHelper.deleteStorageFolder(FirebaseStorageOrigin.Fertiliser, fertiliser.id)
                        db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers/${fertiliser.id}").removeValue()
                        di.dismiss()
                    }
                    dialog.create().show()

                }

            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val position = viewHolder.absoluteAdapterPosition
                    val fertiliser = adapter.getFertiliser(position) ?: return
                    val itemView = viewHolder.itemView
                    val height = (itemView.bottom - itemView.top).toFloat()
                    // The icon box side is a third of the row height. For example, a 90 px row
                    // gives 30, so the icon is a 30×30 square inset 30 px from the top, the bottom
                    // and the near edge.
                    val width: Float = height / 3
                    val p = Paint()

                    // A negative dX means a left (delete) swipe, so the band grows from the right
                    // edge by |dX|; a positive dX grows it from the left edge.
                    if (dX < 0) {

                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)
                        val drawable = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(drawable, null, RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width), p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                    } else {

                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_archive, null)
                        c.drawRect(RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat()), p)

                        // The icon matches the action the right swipe will offer: restore for
                        // archived items, archive otherwise.
                        val drawable: Bitmap = if (fertiliser.archived) {
                            BitmapFactory.decodeResource(resources, R.drawable.ic_restore)
                        } else {
                            BitmapFactory.decodeResource(resources, R.drawable.ic_archive)
                        }
                        c.drawBitmap(drawable, null, RectF(itemView.left + width, itemView.top + width, itemView.left + 2 * width, itemView.bottom - width), p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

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
            // The up arrow closes this screen.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Attaching a child listener replays onChildAdded for every existing child, so the list is
        // emptied first to avoid duplicates when the screen starts again.
        adapter.clearFertilisers()
        val query = db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fert = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                // Archived items are filtered here and again when an item changes.
                if (!fert.archived || GeneralHelper.general.showArchivedFertilisers) {
                    adapter.addFertiliser(fert)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fert = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                // When the showArchivedFertilisers setting hides archived items, an item that has
                // just become archived is removed; otherwise the stored copy is replaced by id.
                if (fert.archived && !GeneralHelper.general.showArchivedFertilisers) {
                    adapter.removeFertiliser(fert)
                } else {
                    adapter.updateFertiliser(fert)
                }
                adapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val fert = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                adapter.removeFertiliser(fert)
                adapter.notifyDataSetChanged()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Ordering by name makes the initial onChildAdded events arrive in name order, and the
        // adapter appends them in arrival order, so the list starts sorted by name.
        query.orderByChild("name").addChildEventListener(childEventListener)
        // Registers the query and listener with the base class, which pairs with
        // removeAllFirebaseObservers in onStop; each onStart attaches a new listener.
        appendChildFirebaseObserver(query, childEventListener)
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }
}
