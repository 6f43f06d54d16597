/*
 * Shows a subscription's users and contractors in two live lists backed by the Firebase Realtime
 * Database, and lets a user with edit rights add, archive, restore or delete entries. onCreate
 * wires each RecyclerView to its adapter. Only when editing is enabled does it attach swipe
 * handlers and show the add button. onStart empties both adapters and registers child listeners
 * under the subscription's users and contractors nodes, and every add, change or removal updates
 * the matching adapter. User swipes open confirmation dialogs that call cloud functions, while
 * contractor deletion removes the database node directly, so the lists change only when the
 * listeners report the change back.
 */
package com.milenia.farmsimple.assets.users

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityUsersBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Contractor
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctionsException

class UsersActivity : BaseActivity() {
    /**
     * Passed to UserRecyclerViewAdapter at construction. The implementation in userAdapter turns a
     * chosen FsUser into an edit request for UserDetailActivity.
     */
    interface OnUserListInteractionListener {
        fun onUserListInteractionListener(user: FsUser)
    }

    /**
     * Contractor counterpart of the user callback. The implementation in contractorAdapter opens
     * ContractorDetailActivity for the chosen contractor.
     */
    interface OnContractorListInteractionListener {
        fun onContractorListInteractionListener(contractor: Contractor)
    }

    // Database Reference
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * Latest result of userAdapter.getUserEmails(), rebuilt after every user add, change or
     * removal reported in onStart. It stays null until the first user arrives, and in that case
     * null is what both the edit and the add intents send as "current_user_emails".
     */
    private var currentEmails: ArrayList<String>? = null

    /**
     * Assigned in onCreate before any view is touched. Because onStart always follows onCreate,
     * the listeners that call updateContractorsList can rely on it being set.
     */
    private lateinit var binding: ActivityUsersBinding

    /**
     * Set once in onCreate and dereferenced with !! afterwards, so every use must come after
     * onCreate has run.
     */
    private var usersRecyclerView: RecyclerView? = null
    /**
     * Created with the activity, before onCreate, so the listener only reads applicationContext
     * and currentEmails when a row is actually chosen. By then the activity is attached and the
     * email list reflects the rows loaded so far.
     */
    private val userAdapter =
        UserRecyclerViewAdapter(object : OnUserListInteractionListener {
            override fun onUserListInteractionListener(user: FsUser) {
                // applicationContext only supplies the package for the component. startActivity is
                // called on the activity itself, so the new screen joins this task.
                val i = Intent(applicationContext, UserDetailActivity::class.java)
                i.putExtra("item_id", user)
                i.putExtra(
                    "current_user_emails",
                    currentEmails
                )
                startActivity(i)
            }
        })

    /**
     * Besides holding the list, this field is compared in the contractor onChildDraw to confirm
     * the drawing request belongs to this list.
     */
    private var contractorRecyclerView: RecyclerView? = null

    // Contractor recycler view
    private val contractorAdapter =
        ContractorRecyclerViewAdapter(object :
            OnContractorListInteractionListener {
            override fun onContractorListInteractionListener(contractor: Contractor) {
                // Only the contractor is sent; unlike the user screen, no email list goes with it.
                val i = Intent(applicationContext, ContractorDetailActivity::class.java)
                i.putExtra("item_id", contractor)
                startActivity(i)
            }
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated and set as the content view before binding.usersList and
        // binding.contractorsList are read below.
        binding = ActivityUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()

        setActivityTitle("Users")

        usersRecyclerView = binding.usersList
        usersRecyclerView!!.layoutManager = LinearLayoutManager(this)
        // Each list gets its own vertical LinearLayoutManager; an adapter without a layout manager
        // would display nothing.
        usersRecyclerView!!.adapter = userAdapter

        contractorRecyclerView = binding.contractorsList
        contractorRecyclerView!!.layoutManager = LinearLayoutManager(this)
        contractorRecyclerView!!.adapter = contractorAdapter

        // Factory.user must be non-null here or the !! throws. When addEditUsersEnabled() is
        // false, no swipe helpers are attached and the button is hidden, which leaves both lists
        // read-only in this screen apart from tapping rows.
        if (Factory.user!!.addEditUsersEnabled()) {
            initUsersSwipe()
            initContractorsSwipe()

            binding.fab.visibility = View.VISIBLE
            binding.fab.setOnClickListener { view ->
                // Don't allow adding too many users if not enough subs
                if (userAdapter.usersCount() >= Factory.subscription!!.maxUsers!!) {
                    Snackbar.make(
                        view,
                        "You have already specified the maximum number of users for your subscription.",
                        Snackbar.LENGTH_LONG
                    )
                        .setAction("Action", null).show()
                } else {
                    val i = Intent(applicationContext, UserDetailActivity::class.java)
                    // The cast selects a single putExtra overload for the null value. An explicit
                    // null "item_id" separates this add request from the row-tap path, which
                    // passes an existing FsUser.
                    i.putExtra("item_id", null as Parcelable?)
                    i.putExtra(
                        "current_user_emails",
                        currentEmails
                    )
                    startActivity(i)
                }
            }
        } else {
            binding.fab.visibility = View.GONE
        }
    }

    /**
     * Builds a swipe-only ItemTouchHelper for the users list: drag flags are 0 and both horizontal
     * directions are enabled. onSwiped decides what a swipe means, and onChildDraw paints the hint
     * shown behind the row while it is dragged.
     */
    private fun initUsersSwipe() {
        // Swipe Actions
        val itemTouchHelper = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Dragging is disabled by the 0 drag flags, so no reorder is ever accepted.
                return false
            }

            // A swipe never removes the row by itself. The dialogs only ask a cloud function to
            // act, and the list changes later, when the onStart listener reports the database
            // change.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.bindingAdapterPosition
                val user = userAdapter.getUser(position)
                // Rebinding straight away snaps the swiped row back into place, whatever the user
                // chooses in the dialog. When getUser returns null, this redraw is the only effect
                // of the swipe.
                userAdapter.notifyDataSetChanged()
                if (user != null) {
                    // The left-swipe checks run in this order: owner blocked, the signed-in user
                    // blocked, an archived user deleted, anyone else archived. For example,
                    // swiping left on an active administrator asks to archive them. Swiping the
                    // same person left again once they show as archived asks to delete them, so
                    // deletion is always a two-step process.
                    if (direction == ItemTouchHelper.LEFT) {
                        // This test comes first, so an owner who swipes their own row sees the
                        // owner message rather than the self-deletion message.
                        if (user.permissions() == FsUserPermissions.Owner) {
                            val dialogBuilder = AlertDialog.Builder(this@UsersActivity)
                            dialogBuilder.setTitle("Delete Not Allowed")
                            dialogBuilder.setMessage("The FarmSimple owner cannot be deleted.\n\nPlease contact support if you wish to have this user deleted")
                            dialogBuilder.setNegativeButton(
                                "OK"
                            ) { dialog, _ -> dialog.dismiss() }
                            dialogBuilder.create().show()
                        } else if (user.id == Factory.user!!.id) {
                            val dialogBuilder = AlertDialog.Builder(this@UsersActivity)
                            dialogBuilder.setTitle("Delete Not Allowed")
                            dialogBuilder.setMessage("You cannot delete yourself as a user.\n\nOnly another user (as owner or administrator) can perform this action")
                            dialogBuilder.setNegativeButton(
                                "OK"
                            ) { dialog, _ -> dialog.dismiss() }
                            dialogBuilder.create().show()
                        } else if (user.archived) {
                            // Delete confirmations use R.style.SwipeDialogTheme, while the archive
                            // and restore dialogs use the default theme.
                            val dialogBuilder = AlertDialog.Builder(
                                this@UsersActivity,
                                R.style.SwipeDialogTheme
                            )
                            dialogBuilder.setTitle("Delete User")
                            dialogBuilder.setMessage("Are you sure you wish to delete this user?\n\nThis action cannot be undone")
                            dialogBuilder.setNegativeButton(
                                "Cancel"
                            ) { dialog, _ -> dialog.dismiss() }

                            // Sends user_id and the subscription id to "deleteUserInSub".
                            // Factory.subscription must still be non-null when the button is
                            // pressed. Nothing local is removed here.
                            dialogBuilder.setPositiveButton(
                                "Delete"
                            ) { dialog, _ ->
                                // Call the cloud function to delete the user from the project and the subscription
                                val data = hashMapOf<String, Any>(
                                    "user_id" to user.id,
                                    "subscriber_id" to Factory.subscription!!.id
                                )
                                Factory.sendHttpsCallable(
                                    "deleteUserInSub",
                                    data
                                )
                                    .addOnCompleteListener { task ->
                                        dialog.dismiss()
                                        // errorText starts as the exception's localized message,
                                        // or null when there is no exception. A
                                        // FirebaseFunctionsException replaces it with "code :
                                        // details". With no details the result is, for example,
                                        // "PERMISSION_DENIED : null", because Kotlin prints a null
                                        // as "null".
                                        if (!task.isSuccessful) {
                                            val e = task.exception
                                            var errorText = e?.localizedMessage
                                            if (e is FirebaseFunctionsException) {
                                                errorText =
                                                    e.code.toString() + " : " + e.details.toString()
                                                android.util.Log.d("deleteUserInSub:Exception", errorText)
                                            }
                                            // Function failed with the error code and details
                                            android.util.Log.w(
                                                "UsersActivity",
                                                "deleteUserInSub:onFailure",
                                                e
                                            )
                                            // Display Alert
                                            val errorDialog =
                                                AlertDialog.Builder(this@UsersActivity)
                                            // The completion listener runs on the main thread by
                                            // default, so the error dialog can be built here using
                                            // the activity as its context.
                                            errorDialog.setTitle("Error")
                                            errorDialog.setMessage(errorText)
                                            errorDialog.setPositiveButton(
                                                "OK"
                                            ) { dismissDialog, _ -> dismissDialog.dismiss() }
                                            errorDialog.create().show()
                                        } else {
                                            // Function succeeded
                                            android.util.Log.d(
                                                "UsersActivity:deleteUserInSub",
                                                task.result.toString()
                                            )
                                        }
                                    }
                            }

                            dialogBuilder.create().show()
                        } else {
                            // This is the default branch for a non-owner, non-self, active user.
                            // Archiving marks them so that a later left swipe offers deletion and
                            // a right swipe offers restore.
                            val dialogBuilder = AlertDialog.Builder(this@UsersActivity)
                            dialogBuilder.setTitle("Archive User")
                            dialogBuilder.setMessage("Are you sure you wish to archive this user?")
                            dialogBuilder.setNegativeButton(
                                "Cancel"
                            ) { dialog, _ -> dialog.dismiss() }

                            dialogBuilder.setPositiveButton(
                                "Archive"
                            ) { dialog, _ ->
                                // Call the cloud function to archive the user from the project and the subscription
                                val data = hashMapOf<String, Any>(
                                    "user_id" to user.id,
                                    "subscriber_id" to Factory.subscription!!.id
                                )
                                // Sends the same payload as the delete call, to
                                // "archiveUserInSub".
                                Factory.sendHttpsCallable(
                                    "archiveUserInSub",
                                    data
                                )
                                    .addOnCompleteListener { task ->
                                        dialog.dismiss()
                                        // Uses the same error formatting as the delete path: the
                                        // functions error code and details when available,
                                        // otherwise the localized message.
                                        if (!task.isSuccessful) {
                                            val e = task.exception
                                            var errorText = e?.localizedMessage
                                            if (e is FirebaseFunctionsException) {
                                                errorText =
                                                    e.code.toString() + " : " + e.details.toString()
                                                android.util.Log.d("archiveUserInSub:Exception", errorText)
                                            }
                                            // Function failed with the error code and details
                                            android.util.Log.w(
                                                "UsersActivity",
                                                "archiveUserInSub:onFailure",
                                                e
                                            )
                                            // Display Alert
                                            val errorDialog =
                                                AlertDialog.Builder(this@UsersActivity)
                                            errorDialog.setTitle("Error")
                                            errorDialog.setMessage(errorText)
                                            errorDialog.setPositiveButton(
                                                "OK"
                                            ) { dismissDialog, _ -> dismissDialog.dismiss() }
                                            errorDialog.create().show()
                                        } else {
                                            // Function result
                                            android.util.Log.d(
                                                "UsersActivity:archiveUserInSub",
                                                task.result.toString()
                                            )
                                        }
                                    }
                            }

                            dialogBuilder.create().show()
                        }
                    } else if (direction == ItemTouchHelper.RIGHT && user.archived) {
                        val dialogBuilder = AlertDialog.Builder(this@UsersActivity)
                        dialogBuilder.setTitle("Restore User")
                        dialogBuilder.setMessage("Are you sure you wish to restore this user?")
                        dialogBuilder.setNegativeButton(
                            "Cancel"
                        ) { dialog, _ -> dialog.dismiss() }

                        // The restore payload adds "subscriber_name" from Factory.general, which
                        // must be non-null at this point or the !! throws.
                        dialogBuilder.setPositiveButton(
                            "Restore"
                        ) { dialog, _ ->
                            // Call the cloud function to restore the user in the subscription
                            val data = hashMapOf<String, Any>(
                                "user_id" to user.id,
                                "subscriber_id" to Factory.subscription!!.id,
                                "subscriber_name" to Factory.general!!.name
                            )
                            Factory.sendHttpsCallable(
                                "restoreUserInSub",
                                data
                            )
                                .addOnCompleteListener { task ->
                                    dialog.dismiss()
                                    // Failures are formatted, logged and shown just as in the
                                    // delete and archive paths.
                                    if (!task.isSuccessful) {
                                        val e = task.exception
                                        var errorText = e?.localizedMessage
                                        if (e is FirebaseFunctionsException) {
                                            errorText =
                                                e.code.toString() + " : " + e.details.toString()
                                            android.util.Log.d("restoreUserInSub:Exception", errorText)
                                        }
                                        // Function failed with the error code and details
                                        android.util.Log.w(
                                            "UsersActivity",
                                            "restoreUserInSub:onFailure",
                                            e
                                        )
                                        // Display Alert
                                        val errorDialog =
                                            AlertDialog.Builder(this@UsersActivity)
                                        errorDialog.setTitle("Error")
                                        errorDialog.setMessage(errorText)
                                        errorDialog.setPositiveButton(
                                            "OK"
                                        ) { dismissDialog, _ -> dismissDialog.dismiss() }
                                        errorDialog.create().show()
                                    } else {
                                        // Function result
                                        android.util.Log.d(
                                            "UsersActivity:restoreUserInSub",
                                            task.result.toString()
                                        )
                                    }
                                }
                        }

                        dialogBuilder.create().show()
                    }
                }
            }

            // Paints a coloured strip and an icon behind the row, then lets the base class move
            // the row by dX. super.onChildDraw is called only inside the branches, so an owner
            // row, or a right drag of an active user, gets no background and is not shifted while
            // dragged.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val position = viewHolder.bindingAdapterPosition
                    val user = userAdapter.getUser(position)
                    // The owner test here compares the raw permissions value with the Owner
                    // ordinal, while onSwiped uses permissions(). Both must agree for an owner row
                    // to stay unpainted and also be refused on swipe.
                    if (user != null && user.permissions != FsUserPermissions.Owner.ordinal) {
                        val itemView = viewHolder.itemView
                        // The icon side equals a third of the row height. For a 120 px row, width
                        // is 40, so the icon fills a 40 by 40 square that is 40 px from the top
                        // and bottom and 40 px in from the right edge.
                        val height = itemView.bottom.toFloat() - itemView.top
                        val width = height / 3

                        val p = Paint()
                        when {
                            dX < 0 -> {
                                p.color = ResourcesCompat.getColor(
                                    resources,
                                    R.color.swipe_delete,
                                    null
                                )

                                // dX is negative when dragging left, so right + dX to right covers
                                // exactly the exposed area. A drag of -200 gives a 200 px strip.
                                val background = RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)

                                // The icon matches what onSwiped will offer: delete for an
                                // archived user, archive otherwise. A row for the signed-in user
                                // still shows archive even though the swipe will be refused.
                                val icon_bmp = if (user.archived)
                                    BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                                else
                                    BitmapFactory.decodeResource(resources, R.drawable.ic_archive)
                                val icon_dest = RectF(
                                    itemView.right.toFloat() - 2 * width,
                                    itemView.top.toFloat() + width,
                                    itemView.right.toFloat() - width,
                                    itemView.bottom.toFloat() - width
                                )
                                c.drawBitmap(icon_bmp, null, icon_dest, p)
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
                            // This branch is reached when dX is 0 or positive, and only for
                            // archived users. At dX equal to 0 the rectangle has zero width and
                            // nothing visible is painted.
                            user.archived -> {
                                // Only allow undo if user is an archived user (to be restored)
                                p.color =
                                    ResourcesCompat.getColor(resources, R.color.swipe_archive, null)
                                val background = RectF(
                                    itemView.left.toFloat(),
                                    itemView.top.toFloat(),
                                    itemView.left + dX,
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)

                                val icon_bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_restore)
                                // Mirrors the left-swipe geometry from the left edge: the icon
                                // sits between left + width and left + 2 × width.
                                val icon_dest = RectF(
                                    itemView.left + width,
                                    itemView.top.toFloat() + width,
                                    itemView.left + 2 * width,
                                    itemView.bottom.toFloat() - width
                                )
                                c.drawBitmap(icon_bmp, null, icon_dest, p)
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
        }

        val itemTouchHelperCallback = ItemTouchHelper(itemTouchHelper)
        // usersRecyclerView has already been assigned in onCreate, so the helper attaches to the
        // real list.
        itemTouchHelperCallback.attachToRecyclerView(usersRecyclerView)
    }

    /**
     * Sets up swipes for the contractors list: only a left swipe does anything, and it offers
     * deletion with no archive step. A right swipe only rebinds the row.
     */
    private fun initContractorsSwipe() {
        // Swipe Actions
        val itemTouchHelper = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The type check limits this handler to contractor rows. The position is taken
                // before notifyDataSetChanged rebinds the list.
                if (viewHolder is ContractorRecyclerViewAdapter.ViewHolder) {
                    val position = viewHolder.absoluteAdapterPosition
                    // Despite the name, getUser on this adapter returns a Contractor. A null
                    // result means the swipe only triggers the redraw.
                    val user = contractorAdapter.getUser(position)
                    contractorAdapter.notifyDataSetChanged()
                    if (user != null) {
                        if (direction == ItemTouchHelper.LEFT) {
                            val dialogBuilder = AlertDialog.Builder(
                                this@UsersActivity,
                                R.style.SwipeDialogTheme
                            )
                            dialogBuilder.setTitle("Delete Contractor")
                            dialogBuilder.setMessage("Are you sure you wish to delete this contractor?\n\nThis action cannot be undone")
                            dialogBuilder.setNegativeButton(
                                "Cancel"
                            ) { dialog, _ -> dialog.dismiss() }

                            // Unlike users, a contractor is removed by deleting its node at
                            // subscribers/<subscription id>/contractors/<contractor id> directly.
                            // The removeValue result is not observed, and the row disappears only
                            // when onChildRemoved fires and updateContractorsList runs.
                            dialogBuilder.setPositiveButton(
                                "Delete"
                            ) { dialog, _ ->
                                val databaseRef = db
                                    .child("subscribers/${Factory.subscription!!.id}/contractors/${user.id}")
                                databaseRef.removeValue()

                                dialog.dismiss()
                            }

                            dialogBuilder.create().show()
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
                // Only left drags (dX below 0) are painted. Right drags match no branch, so super
                // is not called and the row is not shifted.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && recyclerView == contractorRecyclerView) {
                    val position = viewHolder.absoluteAdapterPosition
                    val contractor = contractorAdapter.getUser(position)
                    if (contractor != null) {
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top
                        val width = height / 3

                        val p = Paint()
                        when {
                            dX < 0 -> {
                                p.color = ResourcesCompat.getColor(
                                    resources,
                                    R.color.swipe_delete,
                                    null
                                )

                                val background = RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)

                                val icon_bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                                // Uses the same geometry as the users list: a square one third of
                                // the row height, inset by that amount from the right, top and
                                // bottom edges.
                                val icon_dest = RectF(
                                    itemView.right.toFloat() - 2 * width,
                                    itemView.top.toFloat() + width,
                                    itemView.right.toFloat() - width,
                                    itemView.bottom.toFloat() - width
                                )
                                c.drawBitmap(icon_bmp, null, icon_dest, p)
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
        }

        val itemTouchHelperCallback = ItemTouchHelper(itemTouchHelper)
        itemTouchHelperCallback.attachToRecyclerView(contractorRecyclerView)
    }

    /**
     * Shows the up arrow; pressing it is handled in onOptionsItemSelected.
     */
    private fun setupActionBar() {

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up simply finishes this activity. The event is still passed on to super, and its result
        // is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Listeners are registered here rather than in onCreate because onStop removes them. After a
     * restart, a new listener receives onChildAdded for every existing child, so both adapters are
     * cleared first to avoid duplicate rows.
     */
    override fun onStart() {
        super.onStart()

        userAdapter.clearUsers()
        val usersRef = db
            .child("subscribers/${Factory.subscription!!.id}/users")
        val userChildEventListener = object : ChildEventListener {
            override fun onChildAdded(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                // A child snapshot always has a key, so the !! holds. The key becomes the FsUser
                // id that onSwiped compares with the signed-in user.
                val userId = dataSnapshot.key!!
                val user = FsUser(userId, dataSnapshot)
                userAdapter.addUser(user)

                // The email list is rebuilt on every event. After three users load, for example,
                // currentEmails holds three addresses, which the next intent sends to the detail
                // screen.
                currentEmails = userAdapter.getUserEmails()
                userAdapter.notifyDataSetChanged()
            }

            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                val userId = dataSnapshot.key!!
                val user =  FsUser(userId, dataSnapshot)
                userAdapter.updateUser(user)

                currentEmails = userAdapter.getUserEmails()
                userAdapter.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val userId = dataSnapshot.key!!
                // The removed user is rebuilt from the removed snapshot and handed to removeUser,
                // which decides which row to drop.
                val user = FsUser(userId, dataSnapshot)
                userAdapter.removeUser(user)

                currentEmails = userAdapter.getUserEmails()
                userAdapter.notifyDataSetChanged()
            }

            // Moves and cancellations are ignored, so a cancelled listener leaves the list as it
            // was last loaded.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Initial children arrive in "lastName" order. previousChildName is never used, so row
        // placement is left to addUser and updateUser.
        usersRef.orderByChild("lastName").addChildEventListener(userChildEventListener)
        // Add to array of observers
        appendChildFirebaseObserver(usersRef, userChildEventListener)

        contractorAdapter.clearUsers()
        val contractorsRef = db
            .child("subscribers/${Factory.subscription!!.id}/contractors")
        val contractorChildEventListener = object : ChildEventListener {
            override fun onChildAdded(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                val contractorId = dataSnapshot.key!!
                val contractor = Contractor(contractorId, dataSnapshot)
                contractorAdapter.addUser(contractor)

                // Each contractor event refreshes the empty-state views as well as the list.
                updateContractorsList()
            }

            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                val contractorId = dataSnapshot.key!!
                val contractor = Contractor(contractorId, dataSnapshot)
                contractorAdapter.updateUser(contractor)

                updateContractorsList()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val contractorId = dataSnapshot.key!!
                val contractor = Contractor(contractorId, dataSnapshot)
                contractorAdapter.removeUser(contractor)

                updateContractorsList()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The contractor query orders by a child named "lastname".
        contractorsRef.orderByChild("lastname").addChildEventListener(contractorChildEventListener)
        // Add to array of observers
        appendChildFirebaseObserver(contractorsRef, contractorChildEventListener)
    }

    /**
     * Listeners stay registered only while the activity is started; onStart adds them again after
     * clearing both adapters.
     */
    override fun onStop() {
        super.onStop()

        // Remove the listener when the Activity is stopped
        removeAllFirebaseObservers()
    }

    /**
     * Called after every contractor add, change or removal. When the last contractor is removed,
     * the count becomes 0, so the placeholder text is shown and the list hidden. The users list
     * has no such empty state.
     */
    fun updateContractorsList() {
        if (contractorAdapter.usersCount() > 0) {
            binding.noContractorsTextView.visibility = View.GONE
            contractorRecyclerView!!.visibility = View.VISIBLE
        } else {
            binding.noContractorsTextView.visibility = View.VISIBLE
            contractorRecyclerView!!.visibility = View.GONE
        }

        contractorAdapter.notifyDataSetChanged()
    }
}
