/*
 * Shows the current subscription's cultivars from a Firebase child listener that is attached in
 * onStart and detached in onStop, so the list updates only while the screen is visible. Each add,
 * change or remove event builds a Cultivar from the snapshot, edits the adapter and redraws the
 * whole list. A confirmed swipe deletes the database node, and the row then disappears through the
 * listener's remove event.
 */
package com.milenia.farmsimple.assets.cultivars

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
import com.milenia.farmsimple.databinding.ActivityCultivarsBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

/**
 * Lists the subscription's cultivars live from the database. Tapping a row opens its detail
 * screen, the add button opens the detail screen in add mode, and swiping left deletes.
 */
class CultivarsActivity : BaseActivity() {

    /**
     * This is the row-click contract the adapter calls. The activity's own implementation opens
     * the detail screen.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(cultivar: Cultivar)
    }

    private lateinit var binding: ActivityCultivarsBinding
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter is built during construction. applicationContext is used only when a row is
     * tapped, by which time the activity has been created. The tapped Cultivar travels as the
     * ARG_ITEM_ID extra.
     */
    private val adapter = CultivarRecyclerViewAdapter(object : OnListInteractionListener {
        override fun onListInteractionListener(cultivar: Cultivar) {
            val intent = Intent(applicationContext, CultivarDetailActivity::class.java)
            intent.putExtra(CultivarDetailActivity.ARG_ITEM_ID, cultivar)
            startActivity(intent)
        }
    })
    /**
     * Every path used for reading and deleting here is built from this root reference plus the
     * subscription id.
     */
    private val db = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCultivarsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActivityTitle("Cultivars")

        recyclerView = binding.cultivarsList
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Without assets enabled the list is read-only.
        if (GeneralHelper.user.assetsEnabled()) {
            initSwipe()
            binding.fab.visibility = View.VISIBLE
            // No extras puts the detail screen in add mode.
            binding.fab.setOnClickListener {
                startActivity(Intent(this, CultivarDetailActivity::class.java))
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    private fun initSwipe() {
        // The drag flags are 0 and the swipe flag is LEFT only, so rows cannot be reordered and
        // only leftward swipes reach onSwiped.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The row slides back; it leaves the list only through onChildRemoved.
                val cultivar = adapter.getCultivar(viewHolder.absoluteAdapterPosition)
                adapter.notifyDataSetChanged()
                // If no cultivar is found for the swiped position, the method stops here and no
                // dialog appears.
                if (cultivar == null) return

                val dialog = AlertDialog.Builder(this@CultivarsActivity, R.style.SwipeDialogTheme)
                dialog.setTitle("Delete Cultivar")
                dialog.setMessage("Are you sure you wish to delete this cultivar?\n\nThis action cannot be undone")
                dialog.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                // Delete removes the whole cultivar node for this subscription. Cancel changes no
                // data, because the row was already restored by the notify above.
                dialog.setPositiveButton("Delete") { di, _ ->
                    db.child("subscribers/${GeneralHelper.subscription.id}/cultivars/${cultivar.id}").removeValue()
                    di.dismiss()
                }
                dialog.create().show()
            }

            // Paints the delete background and icon behind a leftward swipe. width is a third of
            // the row height. For a 90 px row, width is 30, so the icon fills a 30 by 30 box from
            // right-60 to right-30 and from top+30 to bottom-30. The red area runs from right+dX
            // to the right edge and grows as dX becomes more negative.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                    val itemView = viewHolder.itemView
                    val width = (itemView.bottom - itemView.top).toFloat() / 3
                    val p = Paint()
                    p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)
                    val drawable = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    c.drawBitmap(drawable, null, RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width), p)
                }
                // super translates the row by dX, which reveals the area painted above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow closes the screen. The super result is still returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Every existing child is delivered again on attach, so the list is cleared first.
        adapter.clearCultivars()
        adapter.notifyDataSetChanged()
        // Delete uses this same path, so a swipe deletion comes back here as onChildRemoved.
        val query = db.child("subscribers/${GeneralHelper.subscription.id}/cultivars")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Because of orderByChild("name") below, children arrive in name order on the
                // first load.
                adapter.addCultivar(Cultivar(dataSnapshot.key!!, dataSnapshot))
                adapter.notifyDataSetChanged()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                adapter.updateCultivar(Cultivar(dataSnapshot.key!!, dataSnapshot))
                adapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                adapter.removeCultivar(Cultivar(dataSnapshot.key!!, dataSnapshot))
                adapter.notifyDataSetChanged()
            }

            // Move and cancel events are ignored. After a cancellation the list stays as it was
            // last loaded.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        query.orderByChild("name").addChildEventListener(childEventListener)
        // Recording the listener with the base activity lets removeAllFirebaseObservers in onStop
        // detach it. Each onStart attaches a new listener.
        appendChildFirebaseObserver(query, childEventListener)
    }

    override fun onStop() {
        super.onStop()
        removeAllFirebaseObservers()
    }
}
