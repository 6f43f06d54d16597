/*
 * Shows the current subscription's livestock and veterinary products as two Firebase-backed lists.
 * onStart empties both adapters and attaches child listeners on the name-ordered subscriber paths,
 * which refill the adapters, and value listeners that switch each list with its empty-state text.
 * onStop detaches those listeners through BaseActivity. When assets are enabled, swipes open
 * confirmation dialogs that delete, archive or restore records only in the database; the adapters
 * then change when the listeners report the write. A toolbar filter decides whether the livestock
 * adapter shows archived entries.
 */
package com.milenia.farmsimple.assets.livestock

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityLivestockBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.assets.VetProduct
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LivestockActivity : BaseActivity() {

    private lateinit var binding: ActivityLivestockBinding
    private lateinit var livestockRecyclerView: RecyclerView
    /**
     * Built when the activity object is created, before onCreate. Tapping a row puts the whole
     * Livestock object into the intent under "item_id", not just its id.
     */
    private var livestockAdapter = LivestockRecyclerViewAdapter(
        object : OnListInteractionListener {
            override fun onListInteractionListener(livestock: Livestock) {
                val intent = Intent(applicationContext, LivestockDetailActivity::class.java)
                intent.putExtra("item_id", livestock)
                startActivity(intent)
            }
        })
    private lateinit var vetProductsRecyclerView: RecyclerView
    /**
     * Forwards the tapped product plus whatever list the adapter supplies, which may be null, to
     * the detail screen under two separate keys.
     */
    private var vetProductsAdapter = VetProductsRecyclerViewAdapter(
        object : OnVetProductsListInteractionListener {
            override fun onVetProductsListInteractionListener(vetProduct: VetProduct, vetProductList: ArrayList<VetProduct>?) {
                val intent = Intent(applicationContext, VetProductDetailActivity::class.java)
                intent.putExtra("vet_product_id", vetProduct)
                intent.putExtra("all_vet_products_list", vetProductList)
                startActivity(intent)
            }
        })
    /**
     * Root reference of the database; every path below is built as "subscribers/<subscription
     * id>/..." from GeneralHelper.subscription.
     */
    private var db = FirebaseDatabase.getInstance().reference
    /**
     * Mirrors the adapter's archived filter. It only changes when OK is pressed in the filter
     * dialog, and it preselects that dialog's option.
     */
    private var showArchivedLivestock: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLivestockBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()
        setActivityTitle("Livestock")

        livestockRecyclerView = binding.livestockList
        livestockRecyclerView.layoutManager = LinearLayoutManager(this)
        livestockRecyclerView.adapter = livestockAdapter

        vetProductsRecyclerView = binding.vetProductsList
        vetProductsRecyclerView.layoutManager = LinearLayoutManager(this)
        vetProductsRecyclerView.adapter = vetProductsAdapter

        // Swiping and the add button exist only when the user has assets enabled; otherwise both
        // lists are read-only, though tapping a row still opens its detail screen.
        if (GeneralHelper.user.assetsEnabled()) {
            initLivestockSwipe()
            initVetProductsSwipe()
            binding.fab.visibility = View.VISIBLE
            binding.fab.setOnClickListener {
                val bottomSheetFragment = AddToLivestockAssetsFragment.newInstance()
                // The product list is read from the adapter at click time, so it holds whatever
                // the vet products listener has loaded so far.
                bottomSheetFragment.vetProducts = vetProductsAdapter.allProducts()
                bottomSheetFragment.show(supportFragmentManager, "dialog")
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    private fun initLivestockSwipe() {

        // Drag flags are 0 and onMove returns false, so rows cannot be reordered; a left swipe
        // means delete and a right swipe means archive or restore.
        val livestockSwipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // absoluteAdapterPosition can be RecyclerView.NO_POSITION (-1); getLivestock
                // returns a nullable value, and the let below skips everything when it is null.
                val position = viewHolder.absoluteAdapterPosition
                val livestock = livestockAdapter.getLivestock(position)
                // The swiped row is still in the adapter, so a full rebind slides it back into
                // view. It only disappears later, when the database change reaches the child
                // listener, and pressing Cancel leaves the list as it was.
                livestockAdapter.notifyDataSetChanged()

                livestock?.let {
                    if (direction == ItemTouchHelper.LEFT) {
                        val deleteAlertBuilder = AlertDialog.Builder(this@LivestockActivity, R.style.SwipeDialogTheme)
                        deleteAlertBuilder.setTitle("Delete Livestock")
                        deleteAlertBuilder.setMessage("Are you sure you wish to delete this livestock?\n\nThis action cannot be undone")
                        deleteAlertBuilder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                        deleteAlertBuilder.setPositiveButton("Delete") { dialog, which ->
                            db.child("subscribers/" + GeneralHelper.subscription.id + "/livestock/" + livestock.id).removeValue()
                            dialog.dismiss()
                        }
                        deleteAlertBuilder.create().show()

                    } else if (direction == ItemTouchHelper.RIGHT) {
                        val archiveAlertBuilder = AlertDialog.Builder(this@LivestockActivity, R.style.SwipeDialogTheme)

                        // The dialog follows the item's current flag: an archived item is offered
                        // Restore, which writes archived=false, and any other item is offered
                        // Archive, which writes archived=true.
                        if (livestock.archived) {
                            archiveAlertBuilder.setTitle("Restore Livestock")
                            archiveAlertBuilder.setMessage("Are you sure you wish to restore this livestock?")
                            archiveAlertBuilder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                            archiveAlertBuilder.setPositiveButton("Restore") { dialog, which ->
                                livestock.update(hashMapOf("archived" to false))
                                dialog.dismiss()
                            }
                        } else {
                            archiveAlertBuilder.setTitle("Archive Livestock")
                            archiveAlertBuilder.setMessage("Are you sure you wish to archive this livestock?")
                            archiveAlertBuilder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                            archiveAlertBuilder.setPositiveButton("Archive") { dialog, which ->
                                livestock.update(hashMapOf("archived" to true))
                                dialog.dismiss()
                            }
                        }
                        archiveAlertBuilder.create().show()
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon side is a third of the row height. For example, a 90 px row gives
                    // width 30, so the icon fills a 30×30 square inset 30 px from the top and
                    // bottom, sitting 30–60 px in from the swiped edge.
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()
                    // A negative dX is a left swipe: the red strip runs from right+dX to the right
                    // edge, so it grows with the swipe. dX of 0 falls to the else branch, which
                    // draws a zero-width archive strip.
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        // Called after the background is painted so the translated row is drawn
                        // over the strip it uncovers. In this callback super runs only while the
                        // action state is swipe.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    } else {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_archive, null)
                        // Mirror of the delete case: the strip runs from the left edge to left+dX,
                        // and dX is positive here.
                        val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left.toFloat() + dX, itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_archive)
                        val iconDest = RectF(itemView.left.toFloat() + width, itemView.top.toFloat() + width, itemView.left.toFloat() + 2 * width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        ItemTouchHelper(livestockSwipeCallback).attachToRecyclerView(livestockRecyclerView)
    }

    private fun initVetProductsSwipe() {
        // Only LEFT is enabled, so products can be deleted by swipe but never archived.
        val vetProductsSwipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Same NO_POSITION guard as the livestock swipe: getProduct yields null and the
                // let does nothing.
                val position = viewHolder.absoluteAdapterPosition
                val vetProduct = vetProductsAdapter.getProduct(position)
                vetProductsAdapter.notifyDataSetChanged()

                vetProduct?.let {
                    val deleteAlertBuilder = AlertDialog.Builder(this@LivestockActivity, R.style.SwipeDialogTheme)
                    deleteAlertBuilder.setTitle("Delete Veterinary Product")
                    deleteAlertBuilder.setMessage("Are you sure you wish to delete this veterinary product?\n\nThis action cannot be undone")
                    deleteAlertBuilder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                    deleteAlertBuilder.setPositiveButton("Delete") { dialog, which ->
                        db.child("subscribers/" + GeneralHelper.subscription.id + "/vetProducts/" + vetProduct.id).removeValue()
                        dialog.dismiss()
                    }
                    deleteAlertBuilder.create().show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3
                    val p = Paint()
                    p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    c.drawRect(background, p)
                    val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                    c.drawBitmap(icon, null, iconDest, p)
                }
                // Unlike the livestock callback, super runs for every action state here, not only
                // while swiping.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        ItemTouchHelper(vetProductsSwipeCallback).attachToRecyclerView(vetProductsRecyclerView)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /*****
     * Toolbar Menu Config
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only feature_filter gets a click listener. Because that listener returns true, the click
        // is consumed and never reaches onOptionsItemSelected.
        menuInflater.inflate(R.menu.main_filter, menu)

        val item = menu.findItem(R.id.feature_filter)
        item.setOnMenuItemClickListener {
            livestockFilterClicked()
            true
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in setupActionBar. The call still falls
        // through to super afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun livestockFilterClicked() {
        val options = arrayOf<CharSequence>("Show Archived", "Hide Archived")
        // Index 0 is "Show Archived" and 1 is "Hide Archived". With the default flag false, option
        // 1 is preselected.
        var selectedItem = if (showArchivedLivestock) 0 else 1

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Display Options")
        // The choice stays in this local until OK. Cancel discards it, so neither the flag nor the
        // adapter changes.
        builder.setSingleChoiceItems(options, selectedItem) { dialog, item -> selectedItem = item }
        builder.setPositiveButton("OK") { dialog, which ->
            showArchivedLivestock = selectedItem == 0
            livestockAdapter.setShowArchived(showArchivedLivestock)
            livestockAdapter.notifyDataSetChanged()
        }
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
        builder.create().show()
    }

    /*****
     * Listener Config
     */
    override fun onStart() {
        super.onStart()

        // Runs after every onStop, and a newly attached child listener calls onChildAdded for each
        // existing child. Without clearing first, every item would appear twice after the screen
        // returns.
        livestockAdapter.clearLivestock()
        val livestockPath = db.child("subscribers/" + GeneralHelper.subscription.id + "/livestock")
        val livestockChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Each event builds a fresh Livestock from the snapshot key and data, and the
                // adapter is rebuilt in full after each one.
                val livestock = Livestock(dataSnapshot.key!!, dataSnapshot)
                livestockAdapter.addLivestock(livestock)
                livestockAdapter.notifyDataSetChanged()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val livestock = Livestock(dataSnapshot.key!!, dataSnapshot)
                livestockAdapter.updateLivestock(livestock)
                livestockAdapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // On removal the snapshot still holds the deleted child's key and last data, which
                // is enough to build the object the adapter removes.
                val livestock = Livestock(dataSnapshot.key!!, dataSnapshot)
                livestockAdapter.removeLivestock(livestock)
                livestockAdapter.notifyDataSetChanged()
            }

            // Errors and moves are ignored, so a failed read leaves the list as it was.
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        }

        // Attaching to the name-ordered query makes the initial onChildAdded calls arrive sorted
        // by "name". Recording the listener with the path lets removeAllFirebaseObservers detach
        // it in onStop.
        livestockPath.orderByChild("name").addChildEventListener(livestockChildListener)
        appendChildFirebaseObserver(livestockPath, livestockChildListener)

        // addValueEventListener returns the listener, so a single expression both registers it and
        // records it for removal. The empty check uses the adapter's count, not the snapshot, so
        // visibility follows what the list actually holds.
        appendValueFirebaseObserver(livestockPath, livestockPath.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (livestockAdapter.livestockCount() > 0) {
                    // With at least one item loaded, the placeholder text is hidden and the list
                    // shown; at zero items this is reversed.
                    findViewById<TextView>(R.id.no_livestock_text_view).visibility = View.GONE
                    livestockRecyclerView.visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.no_livestock_text_view).visibility = View.VISIBLE
                    livestockRecyclerView.visibility = View.GONE
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }))

        // Same clear, attach and record sequence as livestock, for the vetProducts path, and for
        // the same duplicate-avoiding reason.
        vetProductsAdapter.clearProducts()
        val vetProductsPath = db.child("subscribers/" + GeneralHelper.subscription.id + "/vetProducts")
        val vetProductsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val vetProduct = VetProduct(dataSnapshot.key!!, dataSnapshot)
                vetProductsAdapter.addProduct(vetProduct)
                vetProductsAdapter.notifyDataSetChanged()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val vetProduct = VetProduct(dataSnapshot.key!!, dataSnapshot)
                vetProductsAdapter.updateProduct(vetProduct)
                vetProductsAdapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val vetProduct = VetProduct(dataSnapshot.key!!, dataSnapshot)
                vetProductsAdapter.removeProduct(vetProduct)
                vetProductsAdapter.notifyDataSetChanged()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        }

        // Name order governs the initial load, and the listener is recorded so onStop can detach
        // it.
        vetProductsPath.orderByChild("name").addChildEventListener(vetProductsChildListener)
        appendChildFirebaseObserver(vetProductsPath, vetProductsChildListener)

        // Toggles the products list against its own placeholder text, based on the product
        // adapter's count.
        appendValueFirebaseObserver(vetProductsPath, vetProductsPath.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (vetProductsAdapter.productsCount() > 0) {
                    findViewById<TextView>(R.id.no_vet_products_text_view).visibility = View.GONE
                    vetProductsRecyclerView.visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.no_vet_products_text_view).visibility = View.VISIBLE
                    vetProductsRecyclerView.visibility = View.GONE
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        }))
    }

    /**
     * Detaches the listeners while the screen is hidden, and onStart rebuilds both lists
     * from scratch.
     */
    override fun onStop() {
        super.onStop()
        // Covers the listeners recorded through the append calls in onStart.
        removeAllFirebaseObservers()
    }

    /**
     * Lets the livestock adapter report a tapped row without starting activities itself; it is
     * implemented inline in the adapter property above.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(livestock: Livestock)
    }

    /**
     * The second argument is nullable and is forwarded unchanged into the detail intent, including
     * null.
     */
    interface OnVetProductsListInteractionListener {
        fun onVetProductsListInteractionListener(vetProduct: VetProduct, vetProductList: ArrayList<VetProduct>?)
    }
}
