/*
 * Shows and edits one induction template: its name, its attach-files switch and its list of items.
 * onCreate either takes a template passed in the intent or creates a blank one in add mode, and
 * fills the list adapter from it. In edit mode, onStart subscribes to the template's items in
 * Firebase Realtime Database and mirrors each child add, change or remove into both the template
 * model and the adapter; onStop clears focus and detaches those observers. Users with assets
 * enabled can rename the template, add or edit items through a dialog fragment that reports back
 * via onFragmentInteraction, swipe left to delete, and drag to reorder. In add mode nothing is
 * stored until doneAction commits the whole template.
 */
package com.milenia.farmsimple.assets.humanResources

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.InductionItem
import com.milenia.farmsimple.models.assets.InductionTemplate
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Acts as the item dialog's callback target and as the drag listener handed to the adapter, so
 * both item edits and reorders come back through this activity.
 */
class InductionTemplateDetailActivity : BaseActivity(),
    InductionTemplateItemDialogFragment.OnFragmentInteractionListener,
    StartDragListener {

    /**
     * Callback the items adapter uses to report a tapped item; the adapter property below
     * implements it to open the item dialog.
     */
    interface OnItemsListInteractionListener {
        fun onListInteractionListener(selectedItem: InductionItem)
    }

    private var db = FirebaseDatabase.getInstance().reference
    private var inductionTemplate: InductionTemplate? = null
    /**
     * The name field while it has focus; onStop clears its focus so the focus listener can save a
     * pending edit.
     */
    private var activeField: EditText? = null
    /**
     * Stays true until the first value event arrives, so the child events for existing items do
     * not each re-sort and redraw the list.
     */
    private var itemsInitialLoad = true
    /**
     * True when no template came in the intent, meaning a new template that has no stored items to
     * subscribe to.
     */
    private var addInduction = false
    private var inductionItemsRecyclerView: RecyclerView? = null
    /**
     * Drag-only helper; swipe-to-delete uses a second helper attached in initItemsSwipe.
     */
    private var inductionItemTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_induction_template_detail)

        if (intent.extras != null) {
            inductionTemplate = intent.extras?.getParcelable(ARG_INDUCTION_TEMPLATE_ID)
        }

        // With no template supplied, a blank one is created and the activity works in add mode.
        if (inductionTemplate == null) {
            inductionTemplate = InductionTemplate()
            addInduction = true
            setActivityTitle("Add Induction Template")
        } else {
            setActivityTitle("Induction Template")
        }

        // Check for empty recycler view
        inductionItemsRecyclerView = findViewById(R.id.induction_template_items_list)
        if (inductionItemsRecyclerView != null) {
            inductionItemsRecyclerView!!.layoutManager = LinearLayoutManager(this)

            // The adapter property is initialised when the activity is constructed, so it is ready
            // here even though it is declared further down.
            val itemTouchHelperCallback = InductionTemplateItemMoveCallback(inductionItemsAdapter)
            inductionItemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
            inductionItemTouchHelper!!.attachToRecyclerView(inductionItemsRecyclerView)
            // Only users with assets enabled may edit items in the adapter.
            inductionItemsAdapter.canEdit = GeneralHelper.user.assetsEnabled()
            inductionItemsAdapter.setDragListener(this)

            inductionItemsRecyclerView!!.adapter = inductionItemsAdapter
        }

        if (inductionTemplate != null) {
            val nameTextView = findViewById<EditText>(R.id.name_edit_text)
            nameTextView.setText(inductionTemplate!!.name)

            val canAttachFiles = findViewById<SwitchCompat>(R.id.attach_files_edit_switch)
            canAttachFiles.isChecked = inductionTemplate!!.canAttachFiles

            // Fills the list from the template's own item copy so it shows before any database
            // data; in edit mode onStart clears and refills it.
            inductionItemsAdapter.clearItems()
            for (item in inductionTemplate!!.items) {
                inductionItemsAdapter.addItem(item)
            }
            inductionItemsAdapter.sortItems()
            inductionItemsAdapter.notifyDataSetChanged()

            val addInductionItem = findViewById<TextView>(R.id.addInductionItem)
            if (GeneralHelper.user.assetsEnabled()) {
                setupEditTextListeners(nameTextView, inductionTemplate!!.name)
                addInductionItem.visibility = View.VISIBLE
                addInductionItem.setOnClickListener {
                    // A new item is opened with no existing item and the current item count as its
                    // index, e.g. three existing items give index 3.
                    InductionTemplateItemDialogFragment.newInstance(
                        inductionTemplate!!.url, null, inductionTemplate!!.items.size
                    ).show(this@InductionTemplateDetailActivity.supportFragmentManager, "dialog")
                }

                // Enable swipe on items list
                initItemsSwipe()
            } else {
                // Read-only users get a disabled, greyed name field and no add button.
                nameTextView.isEnabled = false
                nameTextView.setTextColor(Color.DKGRAY)
                addInductionItem.visibility = View.GONE
            }
        }

        setupActionBar()
    }

    override fun onStart() {
        super.onStart()

        // Only an existing template has an id to listen on.
        if (!addInduction) {
            // Cleared because attaching the child listener delivers every existing child again
            // through onChildAdded.
            inductionItemsAdapter.clearItems()
            val ref = db.child("subscribers/${GeneralHelper.subscription.id}/inductionTemplates/${inductionTemplate!!.id}/items")
            val childEventListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    // Each event updates the template model as well as the adapter, so later
                    // edits, deletes and drag commits work from current items.
                    val inductionItem = InductionItem(dataSnapshot.key!!, dataSnapshot)
                    inductionTemplate!!.updateItem(inductionItem)
                    inductionItemsAdapter.addItem(inductionItem)
                    reloadInductionItems()
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val inductionItem = InductionItem(dataSnapshot.key!!, dataSnapshot)
                    inductionTemplate!!.updateItem(inductionItem)
                    inductionItemsAdapter.setItem(inductionItem)
                    reloadInductionItems()
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val inductionItem = InductionItem(dataSnapshot.key!!, dataSnapshot)
                    inductionTemplate!!.removeItem(inductionItem, false)
                    inductionItemsAdapter.removeItem(inductionItem)
                    reloadInductionItems()
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            ref.addChildEventListener(childEventListener)
            // Registered with the base activity so removeAllFirebaseObservers in onStop detaches
            // it; each onStart attaches new listeners.
            appendChildFirebaseObserver(ref, childEventListener)

            val valueEventListener = object : ValueEventListener {
                // Runs after the child events for the initial data, so this is the first point
                // where the whole list is loaded and can be sorted and shown once.
                override fun onDataChange(p0: DataSnapshot) {
                    itemsInitialLoad = false
                    reloadInductionItems()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            ref.addValueEventListener(valueEventListener)
            appendValueFirebaseObserver(ref, valueEventListener)
        }
    }

    override fun onStop() {
        super.onStop()

        // Clear focus on active field to force save
        if (activeField != null) {
            // Dropping focus fires the focus listener, which saves a changed name before the
            // activity stops.
            activeField!!.clearFocus()
        }

        removeAllFirebaseObservers()
    }

    private fun reloadInductionItems() {
        // In edit mode, reloads are skipped during the initial load; in add mode there is no load
        // to wait for.
        if (!itemsInitialLoad || addInduction) {
            // Check for empty induction items
            val emptyView = findViewById(R.id.no_induction_items_text_view) as TextView
            val inductionItems = findViewById(R.id.induction_template_items_list) as RecyclerView
            // Toggles between the list and the empty-state text, sorting only when there are
            // items.
            if (inductionItemsAdapter.itemCount > 0) {
                emptyView.visibility = View.GONE
                inductionItems.visibility = View.VISIBLE

                inductionItemsAdapter.sortItems()
                inductionItemsAdapter.notifyDataSetChanged()
            } else {
                emptyView.visibility = View.VISIBLE
                inductionItems.visibility = View.GONE
            }
        }
    }

    private fun setupEditTextListeners(editText: EditText, currentValue: String) {
        // Last value written for the name, shared by both listeners so an unchanged name is never
        // written twice.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editTextView = v as EditText
                // An empty name reverts to the saved value with a message in edit mode; in add
                // mode it is left empty and the action is not consumed.
                if (editTextView.text.isEmpty()) {
                    if (!addInduction) {
                        editTextView.setText(savedValue)
                        Toast.makeText(
                            applicationContext,
                            "The induction template name must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Writes only a changed name through the template's update.
                    if (editTextView.text.toString() != savedValue) {
                        inductionTemplate!!.update(hashMapOf("name" to editTextView.text.toString()))
                        savedValue = editTextView.text.toString()
                    }

                    // Returning true consumes the Done action.
                    handled = true
                }
            }
            handled
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val editTextView = v as EditText
            // Losing focus applies the same empty check and save as the Done action.
            if (!hasFocus) {
                activeField = null
                if (editTextView.text.isEmpty()) {
                    if (!addInduction) {
                        editTextView.setText(savedValue)
                        Toast.makeText(
                            applicationContext,
                            "The induction template name must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (editTextView.text.toString() != savedValue) {
                    inductionTemplate!!.update(
                        hashMapOf(
                            "name" to editTextView.text.toString()
                        )
                    )
                    savedValue = editTextView.text.toString()
                }
            } else {
                activeField = editTextView
            }
        }
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Done menu appears only in add mode; returning false shows no menu otherwise.
        if (addInduction) {
            // Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button closes the activity without saving anything further.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Refuses an empty name with a dialog; otherwise stores the name on the template, commits it
     * and closes.
     */
    fun doneAction(item: MenuItem) {
        val nameEditText = findViewById<EditText>(R.id.name_edit_text)

        if (nameEditText.text.isEmpty()) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Error")
            alert.setMessage("The induction template name was not specified")
            alert.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            alert.create().show()
        } else {
            inductionTemplate!!.name = nameEditText.text.toString()
            inductionTemplate!!.commit()
            finish()
        }
    }

    /**
     * A second touch helper on the same list handles left swipes only, with no drag directions.
     */
    private fun initItemsSwipe() {
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {

            // The redraw first puts the swiped row back in place, whether or not the deletion is
            // confirmed.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Reset item swiped
                inductionItemsAdapter.notifyDataSetChanged()

                val holder = viewHolder as InductionTemplateItemRecyclerViewAdapter.ViewHolder
                // A row with no bound item is ignored.
                val item = holder.mItem ?: return

                if (direction == ItemTouchHelper.LEFT) {
                    val alert = AlertDialog.Builder(
                        this@InductionTemplateDetailActivity,
                        R.style.SwipeDialogTheme
                    )
                    alert.setTitle("Delete Item")
                    alert.setMessage(
                        "Are you sure you wish to delete this item (${item.description})?\n\n" +
                                "This action cannot be undone"
                    )
                    alert.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    alert.setPositiveButton(
                        "Delete",
                        { dialog, _ ->
                            inductionTemplate!!.removeItem(item)
                            // After removal the template reindexes its items, then the adapter is
                            // rebuilt from the template's list in sorted order.
                            inductionTemplate!!.reIndexItems()

                            inductionItemsAdapter.clearItems()
                            for (nextItem in inductionTemplate!!.items) {
                                inductionItemsAdapter.addItem(nextItem)
                            }
                            inductionItemsAdapter.sortItems()
                            inductionItemsAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        })
                    alert.create().show()
                }
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Moves are refused here; reordering goes through the drag helper.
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
                // Only swipe motion gets a custom background.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon margin is a third of the row height: a 90 px row gives a 30 px
                    // margin, so the icon fills a 30 x 30 px square ending 30 px from the right
                    // edge.
                    val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3

                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(
                            this@InductionTemplateDetailActivity.resources,
                            R.color.swipe_delete,
                            null
                        )
                        // The coloured area spans from the right edge back by the swipe distance,
                        // since dX is negative for a left swipe, and grows as the row slides.
                        c.drawRect(
                            RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            ),
                            p
                        )

                        var bitmap = BitmapFactory.decodeResource(
                            this@InductionTemplateDetailActivity.resources,
                            R.drawable.ic_delete
                        )
                        c.drawBitmap(
                            bitmap, null,
                            RectF(
                                itemView.right - iconMarginVertical * 2.toFloat(),
                                itemView.top + iconMarginVertical.toFloat(),
                                itemView.right - iconMarginVertical.toFloat(),
                                itemView.bottom - iconMarginVertical.toFloat()
                            ),
                            p
                        )
                        // Super moves the row by dX after the background and icon are drawn
                        // beneath it.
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

        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(inductionItemsRecyclerView)
    }

    /**
     * Created when the activity is constructed; tapping an item opens the item dialog with that
     * item and its index, but only for users with assets enabled.
     */
    private val inductionItemsAdapter: InductionTemplateItemRecyclerViewAdapter =
                InductionTemplateItemRecyclerViewAdapter(
                    object :
                        InductionTemplateDetailActivity.OnItemsListInteractionListener {
                        override fun onListInteractionListener(selectedItem: InductionItem) {
                            if (GeneralHelper.user.assetsEnabled()) {
                                InductionTemplateItemDialogFragment.newInstance(
                                    inductionTemplate!!.url,
                                    selectedItem,
                                    selectedItem.index
                                )
                                    .show(
                                        this@InductionTemplateDetailActivity.supportFragmentManager,
                                        "dialog"
                                    )
                            }
                        }
                    })

    /**
     * Only add mode changes the local list here; in edit mode this method leaves both the template
     * and the adapter untouched.
     */
    override fun onFragmentInteraction(inductionItem: InductionItem) {
        if (addInduction) {
            if (!inductionTemplate!!.items.isEmpty()) {
                // An item with a matching id replaces the existing one; otherwise it is appended,
                // which is also what happens when the list is empty.
                val i = inductionTemplate!!.items.indexOfFirst { it.id == inductionItem.id }

                if (i > -1) {
                    inductionTemplate!!.items[i] = inductionItem
                    inductionItemsAdapter.setItem(inductionItem)
                } else {
                    inductionTemplate!!.items.add(inductionItem)
                    inductionItemsAdapter.addItem(inductionItem)
                }
            } else {
                inductionTemplate!!.items.add(inductionItem)
                inductionItemsAdapter.addItem(inductionItem)
            }

            reloadInductionItems()
        }
    }

    companion object {
        /**
         * Intent extra key under which the template is passed as a Parcelable.
         */
        const val ARG_INDUCTION_TEMPLATE_ID = "induction_template_id"
    }

    /**
     * Starts a drag on the drag-only helper when the adapter asks for one.
     */
    override fun requestDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            inductionItemTouchHelper?.startDrag(viewHolder)
        }
    }

    /**
     * Applies each item from the reordered list to the template, then commits all items in one
     * call.
     */
    override fun dragComplete(items: ArrayList<InductionItem>) {
        for (item in items) {
            inductionTemplate?.updateItem(item)
        }
        inductionTemplate?.commitItems()
    }
}
