package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * Shows a single harvest and keeps its users, linked fuel tickets and paddock maps in sync with
 * the subscription's database nodes.
 */
class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    private lateinit var db: DatabaseReference
    var users = ArrayList<FsUser>()
    var fuelTickets = ArrayList<FuelTicket>()
    private var harvest: Harvest? = null
    /**
     * This must be assigned before setupPaddockMapObservers runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var paddockMaps: ArrayList<PaddockMap>

    private var map: GoogleMap? = null
    private var paddockMapsInitialLoad = false


    private fun setupUserObservers() {
        // Clear users list
        users.clear()

        // load all users of the subscription
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")

        val childAddEvent: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val key = dataSnapshot.key
                val user = FsUser(key!!, dataSnapshot)

                // Only add users that are not in the list yet
                if (users.indexOfFirst { it.id == user.id } == -1) {
                    users.add(user)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addChildEventListener(childAddEvent)
        appendChildFirebaseObserver(ref, childAddEvent)


        // Firebase delivers a location's initial children to the child listener before the value
        // event fires, so by the time this runs every existing user has been added.
        val userEvent: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Check the initial load is complete
                usersInitialLoad = false
                checkInitialLoadComplete()
            }


            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addValueEventListener(userEvent)
        appendValueFirebaseObserver(ref, userEvent)

    }


    private fun setupFuelTicketsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")

        val childAddEvent: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val key = dataSnapshot.key
                val ticket = FuelTicket(key!!, dataSnapshot)

                // Only add tickets that are not in the list yet
                if (fuelTickets.indexOfFirst { it.id == ticket.id } == -1) {
                    fuelTickets.add(ticket)
                }

                // Keeps the list newest first after every add. A list of zero or one ticket needs
                // no sort.
                if (fuelTickets.size > 1) {
                    fuelTickets.sortByDescending { it.date }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key
                val ticket = FuelTicket(key!!, dataSnapshot)

                // A change for a ticket that was never added is ignored. Updates only replace
                // existing entries.
                val indexOfMatch = fuelTickets.indexOfFirst { it.id == ticket.id }
                if (indexOfMatch > -1) {
                    // A changed ticket that no longer links to this harvest is dropped from the
                    // list rather than updated in place.
                    if (ticket.linkId != harvest!!.id) {
                        fuelTickets.removeAt(indexOfMatch)
                        return
                    }
                    fuelTickets[indexOfMatch] = ticket
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val key = dataSnapshot.key
                val ticket = FuelTicket(key!!, dataSnapshot)

                val indexOfMatch = fuelTickets.indexOfFirst { it.id == ticket.id }
                if (indexOfMatch > -1) {
                    fuelTickets.removeAt(indexOfMatch)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        // Only tickets whose linkId equals this harvest's id are delivered, so harvest must be set
        // before this method runs or the !! throws.
        ref.orderByChild("linkId").equalTo(harvest!!.id).addChildEventListener(childAddEvent)
        appendChildFirebaseObserver(ref, childAddEvent)


        val userEvent: ValueEventListener = object : ValueEventListener {
            // This fires once the filtered initial tickets have all arrived, and again on later
            // changes, so checkInitialLoadComplete may run more than once.
            override fun onDataChange(snapshot: DataSnapshot) {
                // Check the initial load is complete
                fuelTicketsInitialLoad = false
                checkInitialLoadComplete()
            }


            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.orderByChild("linkId").equalTo(harvest!!.id).addValueEventListener(userEvent)
        appendValueFirebaseObserver(ref, userEvent)
    }


    private fun setupPaddockMapObservers() {

        // load all paddock maps of the subscription
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")

        val childAddEvent: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)

                // Only add maps that are not in the list yet
                if (paddockMaps.indexOfFirst { it.id == paddockMap.id } == -1) {
                    paddockMaps.add(paddockMap)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)

                // Changes for maps not already in the list are ignored rather than added.
                val index = paddockMaps.indexOfFirst { it.id == paddockMap.id }
                if (index > -1) {
                    paddockMaps[index] = paddockMap
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)

                val index = paddockMaps.indexOfFirst { it.id == paddockMap.id }
                if (index > -1) {
                    paddockMaps.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addChildEventListener(childAddEvent)
        appendChildFirebaseObserver(ref, childAddEvent)


        val userEvent: ValueEventListener = object : ValueEventListener {
            // Only the flag is cleared here. Paddock maps never call checkInitialLoadComplete, so
            // they do not hold back initial-load completion.
            override fun onDataChange(snapshot: DataSnapshot) {
                // Mark the initial load of paddock maps as done
                paddockMapsInitialLoad = false
            }


            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addValueEventListener(userEvent)
        appendValueFirebaseObserver(ref, userEvent)

    }


}
