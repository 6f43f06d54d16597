/*
 * Shows one checklist template for viewing or editing: its name, the types it is the default for,
 * and its ordered list of items. With no template in the launch extras, it runs in add mode, keeps
 * every change in memory and saves the whole template only from doneAction. For an existing
 * template, onStart keeps the item list in sync with Firebase through a child listener and a value
 * listener, and onStop removes both. Name edits, the default-for-type picker, item dialogs, drag
 * reordering and swipe-to-delete all feed back into the same ChecklistTemplate and adapter.
 */
package com.milenia.farmsimple.assets.other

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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.ChecklistItem
import com.milenia.farmsimple.models.assets.ChecklistTemplate
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.BitSet

class ChecklistTemplateDetailActivity : BaseActivity(), ChecklistDefaultForTypeFragment.OnFragmentInteractionListener, ChecklistTemplateItemDialogFragment.OnFragmentInteractionListener, StartDragListener {
    /**
     * Root reference of the Firebase database; onStart builds the items path under the current
     * subscription from it.
     */
    private val db = FirebaseDatabase.getInstance().reference
    private var checklistTemplate: ChecklistTemplate? = null
    /**
     * True when no template arrived in the intent. It switches off the Firebase sync, shows the
     * done menu, and keeps item and default-for-type changes local until commit.
     */
    private var addChecklist = false
    /**
     * Stays true until the value listener first reports, so reloadChecklistItems skips its sort
     * and visibility work while the child events of the first load arrive one by one.
     */
    private var itemsInitialLoad = true
    /**
     * The name field while it has focus. onStop clears its focus so that the focus listener saves
     * any pending edit.
     */
    private var activeField: EditText? = null

    private var checklistItemsRecyclerView: RecyclerView? = null
    private var checklistItemTouchHelper: ItemTouchHelper? = null
    /**
     * Tapping a row opens the item dialog with the template url, the tapped item and its current
     * index, but only for users with assets enabled.
     */
    private val checklistItemsAdapter = ChecklistTemplateItemRecyclerViewAdapter(object: OnItemsListInteractionListener {
        override fun onListInteractionListener(selectedItem: ChecklistItem) {
            if (GeneralHelper.user.assetsEnabled()) {
                ChecklistTemplateItemDialogFragment.newInstance(checklistTemplate!!.url, selectedItem, selectedItem.index).show(supportFragmentManager, "dialog")
            }
        }
    })

    companion object {
        const val ARG_CHECKLIST_TEMPLATE_ID = "checklist_template_id"
    }

    interface OnItemsListInteractionListener {
        fun onListInteractionListener(selectedItem: ChecklistItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checklist_template_detail)
        // The template comes in as a Parcelable under ARG_CHECKLIST_TEMPLATE_ID. A missing extra
        // or missing key leaves it null and selects add mode below.
        if (intent.extras != null) {
            checklistTemplate = intent.extras!!.getParcelable(ARG_CHECKLIST_TEMPLATE_ID)
        }

        if (checklistTemplate == null) {
            checklistTemplate = ChecklistTemplate()
            addChecklist = true
            setActivityTitle("Add Checklist Template")
        } else {
            setActivityTitle("Checklist Template")
        }

        checklistItemsRecyclerView = findViewById(R.id.checklist_template_items_list)
        checklistItemsRecyclerView?.let {
            it.layoutManager = LinearLayoutManager(this)
            // This helper only drives drags started through requestDrag. Swipe deletion uses a
            // second helper attached in initItemsSwipe.
            val callback = ChecklistTemplateItemMoveCallback(checklistItemsAdapter)
            checklistItemTouchHelper = ItemTouchHelper(callback)
            checklistItemTouchHelper!!.attachToRecyclerView(checklistItemsRecyclerView)
            checklistItemsAdapter.setCanEdit(GeneralHelper.user.assetsEnabled())
            checklistItemsAdapter.setDragListener(this)
            it.adapter = checklistItemsAdapter
        }

        checklistTemplate?.let {
            val nameTextField = findViewById<EditText>(R.id.name_edit_text)
            nameTextField.setText(it.name)

            val defaultForTypeTextView = findViewById<TextView>(R.id.default_for_type_text_view)
            defaultForTypeTextView.text = it.defaultForTypeList()

            // Fills the list from the template's own items so something shows at once. For an
            // existing template, onStart clears this again and Firebase refills it.
            checklistItemsAdapter.clearItems()
            it.items.forEach { checklist -> checklistItemsAdapter.addItem(checklist) }
            checklistItemsAdapter.sortItems()
            checklistItemsAdapter.notifyDataSetChanged()

            val addChecklistItemTextView = findViewById<TextView>(R.id.addChecklistItem)

            if (GeneralHelper.user.assetsEnabled()) {
                // The starting value is the saved name, so the listeners below write only when the
                // text really differs from it.
                setupEditTextListeners(nameTextField, it.name)

                defaultForTypeTextView.setOnClickListener { _ ->
                    ChecklistDefaultForTypeFragment.newInstance(checklistTemplate!!).show(supportFragmentManager, "dialog")
                }

                addChecklistItemTextView.visibility = View.VISIBLE
                // A new item gets index items.size, which places it after every existing item.
                addChecklistItemTextView.setOnClickListener { _ ->
                    ChecklistTemplateItemDialogFragment.newInstance(checklistTemplate!!.url, null, checklistTemplate!!.items.size).show(supportFragmentManager, "dialog")
                }

                // Swipe-to-delete is attached only for users who may edit. Read-only users just
                // see greyed-out fields.
                initItemsSwipe()
            } else {
                nameTextField.isEnabled = false
                nameTextField.setTextColor(Color.DKGRAY)

                defaultForTypeTextView.isEnabled = false
                defaultForTypeTextView.setTextColor(Color.DKGRAY)

                addChecklistItemTextView.visibility = View.GONE
            }
        }

        setupActionBar()
    }

    override fun onStart() {
        super.onStart()

        if (!addChecklist) {
            // onStart runs again after every onStop, which removes the observers, so the adapter
            // is emptied first. The child-added events that follow then rebuild it without
            // duplicates.
            checklistItemsAdapter.clearItems()

            // Path: subscribers/<subscription id>/checklistTemplates/<template id>/items. Each
            // child key becomes the item id.
            val groupRef = db.child("subscribers/${GeneralHelper.subscription.id}/checklistTemplates/${checklistTemplate!!.id}/items")
            val checklistItemsListener = object: ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChild: String?) {
                    // Each event updates both the in-memory template and the adapter, so later
                    // index-based dialogs and drag commits see the same items the list shows.
                    val checklistItem = ChecklistItem(dataSnapshot.key!!, dataSnapshot)
                    checklistTemplate!!.updateItem(checklistItem)
                    checklistItemsAdapter.addItem(checklistItem)
                    reloadChecklistItems()
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChild: String?) {
                    val checklistItem = ChecklistItem(dataSnapshot.key!!, dataSnapshot)
                    checklistTemplate!!.updateItem(checklistItem)
                    checklistItemsAdapter.setItem(checklistItem)
                    reloadChecklistItems()
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val checklistItem = ChecklistItem(dataSnapshot.key!!, dataSnapshot)
                    checklistTemplate!!.removeItem(checklistItem, false)
                    checklistItemsAdapter.removeItem(checklistItem)
                    reloadChecklistItems()
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChild: String?) { }

                override fun onCancelled(databaseError: DatabaseError) { }
            }

            // Each listener is also registered with the base activity, so that
            // removeAllFirebaseObservers in onStop can detach it.
            groupRef.addChildEventListener(checklistItemsListener)
            appendChildFirebaseObserver(groupRef, checklistItemsListener)

            val itemsListener = object: ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The first report marks the initial load finished. From then on every child
                    // event refreshes the list at once.
                    itemsInitialLoad = false
                    reloadChecklistItems()
                }

                override fun onCancelled(databaseError: DatabaseError) { }
            }
            groupRef.addValueEventListener(itemsListener)
            appendValueFirebaseObserver(groupRef, itemsListener)
        }
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus here triggers the focus listener's save before the activity stops.
        activeField?.clearFocus()
        removeAllFirebaseObservers()
    }

    private fun reloadChecklistItems() {
        // Add mode has no Firebase load, so it always refreshes. An existing template refreshes
        // only after its first value event.
        if (!itemsInitialLoad || addChecklist) {
            val noItemsTextView = findViewById<TextView>(R.id.no_checklist_items_text_view)
            val checklistItemsRecyclerView = findViewById<RecyclerView>(R.id.checklist_template_items_list)

            // A sort is needed because Firebase child order need not match item index order. An
            // empty adapter swaps the list for the no-items message instead.
            if (checklistItemsAdapter.itemCount > 0) {
                noItemsTextView.visibility = View.GONE
                checklistItemsRecyclerView.visibility = View.VISIBLE
                checklistItemsAdapter.sortItems()
                checklistItemsAdapter.notifyDataSetChanged()
            } else {
                noItemsTextView.visibility = View.VISIBLE
                checklistItemsRecyclerView.visibility = View.GONE
            }
        }
    }

    /**
     * Two listeners share lastValue through this closure: the keyboard Done action and losing
     * focus. Whichever saves first updates lastValue, so the other does not write the same name
     * again.
     */
    private fun setupEditTextListeners(textField: EditText, oldValue: String) {
        var lastValue = oldValue
        textField.setOnEditorActionListener { v, actionId, _ ->
            var handled = false

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val viewTextField = (v as EditText)
                // An empty name is put back to the last saved value only for an existing template.
                // In add mode, it is left empty and doneAction rejects it.
                if (viewTextField.text.isEmpty()) {
                    if (!addChecklist) {
                        viewTextField.setText(lastValue)
                        Toast.makeText(applicationContext, "The checklist template name must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Only a changed name is written, as a single "name" child update. For
                    // example, typing "Barn" over a saved "Barn" writes nothing.
                    if (viewTextField.text.toString() != lastValue) {
                        val childValues = HashMap<String, Any>()
                        childValues["name"] = viewTextField.text.toString()
                        checklistTemplate!!.update(childValues)
                        lastValue = viewTextField.text.toString()
                    }
                    handled = true
                }
            }

            handled
        }
        // Losing focus applies the same empty-name and changed-name rules as Done. Gaining focus
        // records the field for onStop.
        textField.setOnFocusChangeListener { v, hasFocus ->
            val viewTextField = (v as EditText)

            if (!hasFocus) {
                activeField = null

                if (viewTextField.text.isEmpty()) {
                    if (!addChecklist) {
                        viewTextField.setText(lastValue)
                        Toast.makeText(applicationContext, "The checklist template name must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (viewTextField.text.toString() != lastValue) {
                        val childValues = HashMap<String, Any>()
                        childValues["name"] = viewTextField.text.toString()
                        checklistTemplate!!.update(childValues)
                        lastValue = viewTextField.text.toString()
                    }
                }
            } else {
                activeField = viewTextField
            }
        }
    }

    private fun setupActionBar() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only add mode gets the done menu. Returning false for an existing template shows no
        // options menu at all, because its edits are saved as they happen.
        if (addChecklist) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation just closes the screen. In add mode this drops the unsaved template.
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun doneAction(item: MenuItem) {
        val nameTextField = findViewById<EditText>(R.id.name_edit_text)

        // An empty name blocks saving with a dialog. The template is not committed and the screen
        // stays open.
        if (nameTextField.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The checklist template name was not specified")
            builder.setPositiveButton("OK"
            ) { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        } else {
            // The name is read from the field again here, because in add mode the edit listeners
            // may not have copied it into the template.
            checklistTemplate!!.name = nameTextField.text.toString()
            checklistTemplate!!.commit()
            finish()
        }
    }

    /**
     * Only leftward swipes are enabled (swipe directions LEFT, no drag directions). onMove
     * returning false keeps this helper from reordering anything.
     */
    private fun initItemsSwipe() {
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                // The full refresh redraws the swiped row in place, so it is still shown if the
                // user cancels the dialog.
                checklistItemsAdapter.notifyDataSetChanged()
                val mItem = (viewHolder as ChecklistTemplateItemRecyclerViewAdapter.ViewHolder).mItem
                if (mItem != null) {
                    if (swipeDir == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(this@ChecklistTemplateDetailActivity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Item")
                        builder.setMessage("Are you sure you wish to delete this item (${mItem.description})?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel"
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }
                        // On confirm, the item is removed and the remaining items are re-indexed.
                        // The adapter is then rebuilt from the template's items so that rows and
                        // indexes stay in step.
                        builder.setPositiveButton("Delete"
                        ) { dialog, _ ->
                            checklistTemplate!!.removeItem(mItem)
                            checklistTemplate!!.reIndexItems()

                            checklistItemsAdapter.clearItems()
                            checklistTemplate!!.items.forEach { checklistItemsAdapter.addItem(it) }
                            checklistItemsAdapter.sortItems()
                            checklistItemsAdapter.notifyDataSetChanged()

                            dialog.dismiss()
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // Paints a delete background and icon behind a row while it is swiped left. The
            // default row movement is applied only when dX is negative.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    // The icon is a square one third of the row height, inset one third from the
                    // top, bottom and right edges. For a 90px row it covers right-60 to right-30
                    // and top+30 to bottom-30.
                    val width = height / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDst = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                        c.drawBitmap(icon, null, iconDst ,p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(checklistItemsRecyclerView)
    }

    /**
     * The picked types are always stored on the template and shown at once. Only an existing
     * template also writes them to Firebase.
     */
    override fun onFragmentInteraction(defaultForType: BitSet) {
        checklistTemplate!!.defaultForType = defaultForType

        if (!addChecklist) {
            val childValues = HashMap<String, Any>()
            // Only the first 64 bits of the BitSet are stored, as one long. Bits 0 and 2 set give
            // 5, and an empty BitSet has no words, so 0 is stored.
            childValues["defaultForType"] = defaultForType.toLongArray().firstOrNull() ?: 0.toLong()
            checklistTemplate!!.update(childValues)
        }

        val defaultForTypeTextView = findViewById<TextView>(R.id.default_for_type_text_view)
        defaultForTypeTextView.text = checklistTemplate!!.defaultForTypeList()
    }

    override fun onFragmentInteraction(checklist: ChecklistItem) {
        // Only add mode changes state here. For an existing template, the list then updates only
        // through the Firebase child listener from onStart.
        if (addChecklist) {
            val checklistItems = checklistTemplate!!.items
            if (checklistItems.isNotEmpty()) {
                // An item whose id is already present replaces that entry in place. Any other item
                // is appended to both the template and the adapter.
                val checklistIndex = checklistItems.indexOfFirst { it.id == checklist.id }
                if (checklistIndex > -1) {
                    checklistTemplate!!.items[checklistIndex] = checklist
                    checklistItemsAdapter.setItem(checklist)
                } else {
                    checklistTemplate!!.items.add(checklist)
                    checklistItemsAdapter.addItem(checklist)
                }
            } else {
                checklistTemplate!!.items.add(checklist)
                checklistItemsAdapter.addItem(checklist)
            }

            reloadChecklistItems()
        }
    }

    /**
     * Called by the adapter to start dragging a row with the move-callback helper. A null holder
     * is ignored.
     */
    override fun requestDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            checklistItemTouchHelper?.startDrag(viewHolder)
        }
    }

    /**
     * After a drag, each item passed in is updated on the template, and the items are then
     * committed together.
     */
    override fun dragComplete(items: ArrayList<ChecklistItem>) {
        items.forEach { checklistTemplate?.updateItem(it) }
        checklistTemplate?.commitItems()
    }
}
