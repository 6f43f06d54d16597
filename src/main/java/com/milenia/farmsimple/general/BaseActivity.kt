/*
 * Keeps the shared subscription, cultivar and equipment caches in step with the Realtime Database
 * for each screen, and shows the connection state in the action bar. onCreate sends the user to
 * the login screen when Firebase is not set up, and resets the per-screen state. onStart then
 * attaches the listeners and records each one, with its reference, in parallel lists that
 * removeAllFirebaseObservers walks to detach them. Child listeners edit the Factory lists in
 * place, while value listeners on the same nodes clear the initial-load flags and call
 * notifyDataSetChanged, which subclasses override.
 */
package com.milenia.farmsimple.general

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

open class BaseActivity : AppCompatActivity() {
    var ref = FirebaseDatabase.getInstance().reference
    /**
     * Root reference from which the per-subscriber cultivar and equipment paths are built.
     */
    private var db = FirebaseDatabase.getInstance().reference

    var activityTitle = ""
    var feature = Feature.None
    /**
     * Parallel lists: the reference at index i is the one the listener at index i was attached to,
     * so each pair of lists must always be added to and cleared together.
     */
    private val firebaseValueRefs = ArrayList<DatabaseReference>()
    private val firebaseValueHandles = ArrayList<ValueEventListener>()
    private val firebaseChildRefs = ArrayList<DatabaseReference>()
    private val firebaseChildHandles = ArrayList<ChildEventListener>()

    /**
     * These become false on the first value event for their node, which only happens when onStart
     * found a subscription reference.
     */
    var cultivarsInitialLoad = true
    var equipmentInitialLoad = true

    interface OnSubscriptionListener {
        fun onSubscriptionListener();
    }

    var subscriptionListener: OnSubscriptionListener? = null
    /**
     * Set to true only in onChildAdded, once both the expiry flag and the product id flag below
     * are true.
     */
    var subscriptionCanBeChecked = false
    var subscriptionExpiryUpdated = false
    var subscriptionProductIdUpdated = false

    var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When Firebase has not been initialised, the login screen is opened and this one
        // finished; the rest of onCreate still runs.
        if (!Factory.firebaseInitialised) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // Resetting here means the arrival flags start false before onStart attaches the
        // subscription listener.
        firebaseValueRefs.clear()
        firebaseValueHandles.clear()
        firebaseChildRefs.clear()
        firebaseChildHandles.clear()

        activityTitle = ""

        initialLoad = true

        subscriptionCanBeChecked = false
        subscriptionExpiryUpdated = false
        subscriptionProductIdUpdated = false
    }

    override fun onStart() {
        super.onStart()

        // Shows whatever title was stored before start, when the screen has an action bar.
        supportActionBar?.title = activityTitle

        // The subscription, cultivar and equipment listeners are attached only when a subscription
        // reference is known; the connection listener below is attached either way.
        if (Factory.subscription.snapshotRef != null) {
            val rLocal = Factory.subscription.snapshotRef!!
            val listener = object: ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, p1: String?) {
                    Factory.subscription.update(snapshot)

                    // Keys are compared lower-cased. Example: children expiry then productId
                    // arrive; after the second, both flags are true and subscriptionCanBeChecked
                    // turns true before the callback runs.
                    if (snapshot.key!!.lowercase(Locale.ROOT) == "expiry") {
                        subscriptionExpiryUpdated = true
                    }

                    if (snapshot.key!!.lowercase(Locale.ROOT) == "productid") {
                        subscriptionProductIdUpdated = true
                    }

                    // the subscription can only be checked once both expiry and product id have arrived
                    if (subscriptionExpiryUpdated && subscriptionProductIdUpdated) {
                        subscriptionCanBeChecked = true
                    }

                    // Runs for every added child, so the callback can fire while
                    // subscriptionCanBeChecked is still false.
                    subscriptionListener?.onSubscriptionListener()
                }
                // Changes refresh the subscription and notify, but leave the arrival flags as they
                // are.
                override fun onChildChanged(snapshot: DataSnapshot, p1: String?) {
                    Factory.subscription.update(snapshot)
                    subscriptionListener?.onSubscriptionListener()
                }
                override fun onChildRemoved(snapshot: DataSnapshot) {}
                override fun onChildMoved(snapshot: DataSnapshot, p1: String?) {}
                override fun onCancelled(error: DatabaseError) {}
            }
            rLocal.addChildEventListener(listener)
            appendChildFirebaseObserver(rLocal, listener)

            setupCultivarObservers()
            setupEquipmentObservers()
        }

        // connection state
        val connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected")
        // .info/connected is the database client's own boolean flag, updated as its connection to
        // the server comes up or drops.
        val localValueHandle = connectedRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null) {
                    // The subtitle is rewritten only when the state changes. Example: the first
                    // true moves Unknown to Online and sets it, and a repeated true does nothing.
                    val prev = connectedState
                    connectedState = if (snapshot.value as Boolean) ConnectedState.Online else ConnectedState.Offline
                    if (prev != connectedState) {
                        supportActionBar?.subtitle = connectedState.string()
                        supportActionBar?.subtitle = HtmlCompat.fromHtml("<font color='#a6b012'>${connectedState.string()}</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w("BaseActivity", "onCancelled", error.toException())
            }
        })
        appendValueFirebaseObserver(connectedRef, localValueHandle)
    }

    /**
     * Starts as Unknown for each instance, so the first non-null connection event always differs
     * and sets the subtitle.
     */
    var connectedState = ConnectedState.Unknown

    /**
     * The JVM name keeps this from clashing with the generated Java setter of activityTitle, which
     * has the same signature.
     */
    @JvmName("applyActivityTitle")
    fun setActivityTitle(title: String) {
        activityTitle = title
        supportActionBar?.title = title
    }

    /**
     * Renamed on the JVM for the same reason, because the property subscriptionListener already
     * generates setSubscriptionListener.
     */
    @JvmName("listenForSubscription")
    fun setSubscriptionListener(listener: OnSubscriptionListener) {
        subscriptionListener = listener
    }

    /**
     * Records a listener that is already attached to ref, so that removeAllFirebaseObservers can
     * detach it later.
     */
    fun appendValueFirebaseObserver(ref: DatabaseReference, handle: ValueEventListener) {
        firebaseValueRefs.add(ref)
        firebaseValueHandles.add(handle)
    }

    fun appendChildFirebaseObserver(ref: DatabaseReference, handle: ChildEventListener) {
        firebaseChildRefs.add(ref)
        firebaseChildHandles.add(handle)
    }

    /**
     * Detaches each recorded listener from the reference it was stored with, then empties all four
     * lists, so a second call does nothing.
     */
    fun removeAllFirebaseObservers() {
        for (i in firebaseValueHandles.indices)
            firebaseValueRefs[i].removeEventListener(firebaseValueHandles[i])

        for (i in firebaseChildHandles.indices)
            firebaseChildRefs[i].removeEventListener(firebaseChildHandles[i])

        firebaseValueRefs.clear()
        firebaseValueHandles.clear()
        firebaseChildRefs.clear()
        firebaseChildHandles.clear()
    }

    private fun setupCultivarObservers() {
        // The path is built from Factory.subscription.id as it stands when onStart runs.
        val cultivars = db.child("subscribers/${Factory.subscription.id}/cultivars")
        val childEventListener = object : ChildEventListener {
            // Linear search by key: a cultivar that is already in the shared list is left as it
            // is, so attaching again after a restart adds no duplicates. Example: with ids a and b
            // held, an added b finds index 1 and is skipped, while c is appended.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                var index = -1
                var counter = 0

                while (counter < Factory.cultivars.size) {
                    if (Factory.cultivars[counter].id == id) {
                        index = counter
                        break
                    }
                    counter += 1
                }

                if (index == -1) {
                    Factory.cultivars.add(Cultivar(id, dataSnapshot))
                }
            }

            // Replaces the matching entry in place; a change for an id that is not in the list is
            // ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                var index = -1
                var counter = 0

                while (counter < Factory.cultivars.size) {
                    if (Factory.cultivars[counter].id == id) {
                        index = counter
                        break
                    }
                    counter += 1
                }

                if (index != -1) {
                    Factory.cultivars[index] = Cultivar(id, dataSnapshot)
                }
            }

            // Drops the first entry with this id; a removal for an unknown id does nothing.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                var index = -1
                var counter = 0

                while (counter < Factory.cultivars.size) {
                    if (Factory.cultivars[counter].id == id) {
                        index = counter
                        break
                    }
                    counter += 1
                }

                if (index != -1) {
                    Factory.cultivars.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Added events arrive in name order, so when the list starts empty the cultivars are
        // appended sorted by name.
        cultivars
            .orderByChild("name")
            .addChildEventListener(childEventListener)
        appendChildFirebaseObserver(cultivars, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Fires once the node has loaded and again after each change; the flag only ever
                // goes from true to false here.
                cultivarsInitialLoad = false

                notifyDataSetChanged()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        cultivars.orderByChild("name").addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(cultivars, valueEventListener)
    }

    private fun setupEquipmentObservers() {
        val equipment = db.child("subscribers/${Factory.subscription.id}/equipment")
        val childEventListener = object : ChildEventListener {
            // Same search-then-append rule as the cultivars, keyed by the equipment id.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                var index = -1
                var counter = 0

                while (counter < Factory.equipment.size) {
                    if (Factory.equipment[counter].id == id) {
                        index = counter
                        break
                    }
                    counter += 1
                }

                if (index == -1) {
                    Factory.equipment.add(Equipment(id, dataSnapshot))
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                var index = -1
                var counter = 0

                while (counter < Factory.equipment.size) {
                    if (Factory.equipment[counter].id == id) {
                        index = counter
                        break
                    }
                    counter += 1
                }

                // index > -1 is the same test as the != -1 used in the cultivar listener.
                if (index > -1) {
                    Factory.equipment[index] = Equipment(id, dataSnapshot)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                var index = -1
                var counter = 0

                while (counter < Factory.equipment.size) {
                    if (Factory.equipment[counter].id == id) {
                        index = counter
                        break
                    }
                    counter += 1
                }

                if (index > -1) {
                    Factory.equipment.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Added events arrive in brand order, so an empty list fills sorted by brand.
        equipment
            .orderByChild("brand")
            .addChildEventListener(childEventListener)
        appendChildFirebaseObserver(equipment, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Runs after the initial load and on each later change to the equipment node.
                equipmentInitialLoad = false
                notifyDataSetChanged()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        equipment.orderByChild("brand").addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(equipment, valueEventListener)
    }

    /**
     * Empty hook called by both value listeners after the Factory lists change; subclasses
     * override it to refresh what they show.
     */
    open fun notifyDataSetChanged() {

    }

}
