/*
 * Lists the current user's subscriptions from the Realtime Database and lets them switch to
 * another one. onStart empties the adapter and attaches a child listener under users_subs/<user
 * id>, so each existing and new child arrives as a SubscriptionListItem. A tapped row reaches the
 * listener object given to the adapter. The current subscription just closes the screen. Any other
 * asks for confirmation, then calls the switchSub callable with the chosen id. On success it opens
 * LoginActivity and finishes; on failure it shows the error in a dialog.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.models.SubscriptionListItem
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctionsException

class SwitchClientActivity : BaseActivity() {
    /**
     * Callback the adapter calls when a row is tapped; the adapter only wires clicks when its
     * listener implements this.
     */
    interface OnClientsListInteractionListener {
        fun onListInteractionListener(item: SubscriptionListItem)
    }

    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var clientsRecyclerView: RecyclerView? = null
    /**
     * The adapter is built when the field initialises, so it exists before onCreate attaches it to
     * the RecyclerView and before onStart fills it.
     */
    private val clientsAdapter = SwitchClientRecyclerViewAdapter(object : OnClientsListInteractionListener {
        override fun onListInteractionListener(item: SubscriptionListItem) {
            // Choosing the subscription that is already active needs no server call, so the screen
            // simply closes.
            if (item.id == GeneralHelper.subscription.id) {
                finish()
            } else {
                val alertDialogBuilder = AlertDialog.Builder(this@SwitchClientActivity)
                alertDialogBuilder.setTitle("Change Client")
                alertDialogBuilder.setMessage("Are you sure you wish to switch clients?\n\nPlease note you must be connected online")
                alertDialogBuilder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
                alertDialogBuilder.setPositiveButton("Yes") { dialog, _ ->
                    val data = hashMapOf("subscriber_id" to item.id) as HashMap<String, Any>
                    GeneralHelper.sendHttpsCallable("switchSub", data).addOnCompleteListener { task ->
                        dialog.dismiss()
                        if (!task.isSuccessful) {
                            var thrownMessage :String? = task.exception?.localizedMessage
                            val e = task.exception
                            // Function errors carry a code and details, which replace the
                            // localized message shown to the user; other exceptions keep their
                            // localized message, which may be null.
                            if (e is FirebaseFunctionsException) {
                                val code = e.code
                                val details = e.details
                                thrownMessage = "$code : $details"
                                Log.d("switchSub:Exception", thrownMessage)
                            }
                            Log.w("SwitchClientActivity", "switchSub:onFailure", task.exception)
                            val builder = AlertDialog.Builder(this@SwitchClientActivity)
                            builder.setTitle("Error")
                            builder.setMessage(thrownMessage)
                            builder.setPositiveButton("OK") { errorDialog, _ -> errorDialog.dismiss() }
                            builder.create().show()
                        } else {
                            // After a successful switch the app goes back through LoginActivity
                            // and this screen finishes, rather than updating the list in place.
                            startActivity(Intent(this@SwitchClientActivity.applicationContext, LoginActivity::class.java))
                            finish()
                        }
                        // A failed task has no result to read
                        if (task.isSuccessful) {
                            val result = task.result as HashMap<String, Any>
                            Log.d("SwitchClientActivity:switchSub", result.toString())
                        }
                    }
                }
                alertDialogBuilder.create().show()
            }
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_client)

        // Setup the toolbar
        setupActionBar()
        setActivityTitle("Switch Client")

        clientsRecyclerView = findViewById(R.id.clients_list)
        // If the layout has no clients_list view, the adapter is never attached.
        if (clientsRecyclerView != null) {
            clientsRecyclerView!!.layoutManager = LinearLayoutManager(this)
            clientsRecyclerView!!.adapter = clientsAdapter
        }
    }

    /**
     *  This adds back button functionality when pressed
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar up arrow, enabled in setupActionBar, closes this screen.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Clearing first stops rows from being duplicated when the activity restarts, since the
        // newly attached listener replays every existing child.
        clientsAdapter.clearItems()

        val myRef = db.child("users_subs/" + GeneralHelper.user.id)

        val listener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Each child's key becomes the item id and its value, expected to be a string,
                // becomes the item name.
                val subscription = SubscriptionListItem(dataSnapshot.key!!, dataSnapshot.value as String)
                clientsAdapter.addItem(subscription)
                // A full refresh also replaces the placeholder row shown while the list was empty.
                clientsAdapter.notifyDataSetChanged()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }
        }
        myRef.addChildEventListener(listener)

        // Register the listener so it can be removed later
        appendChildFirebaseObserver(myRef, listener)
    }
}
