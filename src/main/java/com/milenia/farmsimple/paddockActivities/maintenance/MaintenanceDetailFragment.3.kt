package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.assets.Farm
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
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Shows one maintenance record. The map and details depend on the farms, users, fuel tickets and
 * paddock maps loaded from the subscriber's database node.
 */
class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

    var maintenance: Maintenance? = null
    private var map: GoogleMap? = null
    private lateinit var db: DatabaseReference
    private lateinit var users: ArrayList<FsUser>
    private lateinit var farms: ArrayList<Farm>
    private var paddockMapsInitialLoad: Boolean = false
    private lateinit var paddockMaps: ArrayList<PaddockMap>
    private var fuelTicketsInitialLoad: Boolean = false

    private var farmsInitialLoad: Boolean = false
    private var usersInitialLoad: Boolean = false

    private var maintenanceInitialLoad: Boolean = false
    private var initialLoad: Boolean = false

    private lateinit var fuelTickets: ArrayList<FuelTicket>

    /**
     * Farms arrive ordered by name during the first load. Later additions are appended at the end,
     * and changes and removals are not applied.
     */
    private fun setupFarmObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        ref.orderByChild("name")
            .addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    // Snapshots from a child event always have a key, so !! does not throw here.
                    val id = snapshot.key!!
                    val model = Farm(id,snapshot)

                    var found = -1
                    for ((i, m) in farms.withIndex()) {
                        if (m.id == model.id) {
                            found = i
                            break
                        }
                    }
                    // Skipping a farm already in the list keeps a second set of paddock and fuel
                    // tank listeners from being attached for it.
                    if (found == -1) {
                        farms.add(model)

                        // Each newly seen farm gets its own paddock and fuel tank observers
                        val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(model.url)
                            .child("paddocks")
                        paddocksRef.orderByChild("name").addChildEventListener(FarmPaddocksChildListener(model))
                            .also { childListenerItem ->
                                appendChildFirebaseObserver(
                                    paddocksRef,
                                    childListenerItem
                                )
                            }
                        paddocksRef.addValueEventListener(FarmPaddocksValueListener(model,this@MaintenanceDetailFragment))
                            .also { valueListenerItem ->
                                appendValueFirebaseObserver(paddocksRef, valueListenerItem)
                            }

                        // getReferenceFromUrl needs the farm url to point into this same database,
                        // or it throws.
                        val fuelTanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(model.url)
                            .child("fuelTanks")
                        fuelTanksRef.orderByChild("name")
                            .addChildEventListener(FarmFuelTanksChildListener(model))
                            .also { childListenerItem ->
                                appendChildFirebaseObserver(
                                    fuelTanksRef,
                                    childListenerItem
                                )
                            }
                        fuelTanksRef.addValueEventListener(FarmFuelTanksValueListener(model,this@MaintenanceDetailFragment))
                            .also { valueListenerItem ->
                                appendValueFirebaseObserver(fuelTanksRef, valueListenerItem)
                            }
                    }
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onChildRemoved(snapshot: DataSnapshot) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onCancelled(databaseError: DatabaseError) {}

            })
            .also { childListenerItem ->
                appendChildFirebaseObserver(ref, childListenerItem)
            }

        // For the same location, this value event comes after the initial child events, so the
        // farm list holds every initial farm by the time the flag is cleared.
        ref.addValueEventListener(object: ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    farmsInitialLoad = false

                    checkInitialLoadComplete()
                }

                override fun onCancelled(databaseError: DatabaseError) {}

            })
            .also { valueListenerItem ->
                appendValueFirebaseObserver(ref, valueListenerItem)
            }
    }

    /**
     * Clearing first drops users left from an earlier call, so the duplicate check below only
     * guards against repeats within this listener.
     */
    private fun setupUserObservers() {
        users.clear()

        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")

        ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val id = snapshot.key!!
                val model = FsUser(id, snapshot)

                var found = -1
                for ((i, m) in users.withIndex()) {
                    if (m.id == model.id) {
                        found = i
                        break
                    }
                }
                if (found == -1) {
                    users.add(model)
                }

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}

        })
            .also { childListenerItem ->
                appendChildFirebaseObserver(ref, childListenerItem)
            }

        ref.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}

        }).also { valueListenerItem ->
            appendValueFirebaseObserver(ref, valueListenerItem)
        }

    }

    /**
     * maintenance must be set before this is called, since both queries read its id with !!.
     */
    private fun setupFuelTicketsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        ref.orderByChild("linkId")
            .equalTo(maintenance!!.id)
            .addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                    val key = dataSnapshot.key!!
                    val item = FuelTicket(key, dataSnapshot)
                    var foundIndex = -1
                    for ((i, mapItem) in fuelTickets.withIndex()) {
                        if (mapItem.id == item.id) {
                            foundIndex = i
                            break
                        }
                    }
                    if (foundIndex == -1) {
                        fuelTickets.add(item)
                    }
                    // Sorting is skipped for zero or one ticket. Otherwise the list is re-sorted
                    // with FuelTicketDescendingComparator after every add.
                    if (fuelTickets.size > 1) {
                        fuelTickets.sortWith(FuelTicketDescendingComparator())
                    }

                }

                // Changes replace a ticket in place without re-sorting, so the order stays as of
                // the last add. Ids not in the list are ignored.
                override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                    val key = dataSnapshot.key!!
                    val item = FuelTicket(key, dataSnapshot)
                    var foundIndex = -1
                    for ((i, mapItem) in fuelTickets.withIndex()) {
                        if (mapItem.id == item.id) {
                            foundIndex = i
                            break
                        }
                    }
                    if (foundIndex > -1) {
                        // A ticket moved to another activity no longer belongs to this list
                        if (item.linkId != maintenance!!.id) {
                            fuelTickets.removeAt(foundIndex)
                        } else {
                            fuelTickets[foundIndex] = item
                        }

                    }

                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val key = dataSnapshot.key!!
                    // The removed snapshot is parsed only to get its id for the lookup.
                    val item = FuelTicket(key, dataSnapshot)
                    var foundIndex = -1
                    for ((i, mapItem) in fuelTickets.withIndex()) {
                        if (mapItem.id == item.id) {
                            foundIndex = i
                            break
                        }
                    }
                    if (foundIndex > -1) {
                        fuelTickets.removeAt(foundIndex)
                    }

                }

                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
            }).also { childListenerItem ->
                appendChildFirebaseObserver(ref, childListenerItem)
            }

        // This uses the same linkId filter as the child listener, so the flag clears only once the
        // matching tickets have arrived.
        ref.orderByChild("linkId")
            .equalTo(maintenance!!.id)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    fuelTicketsInitialLoad = false

                    checkInitialLoadComplete()

                }

                override fun onCancelled(databaseError: DatabaseError) {}
            }).also { valueListenerItem ->
            appendValueFirebaseObserver(ref, valueListenerItem)
        }

    }

    /**
     * Keeps paddockMaps in step with the server: adds skip known ids, changes replace in place,
     * and removals drop by id.
     */
    private fun setupPaddockMapObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")

        ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                val item = PaddockMap(dataSnapshot.key.toString(),dataSnapshot)
                var foundIndex = -1
                for ((i, mapItem) in paddockMaps.withIndex()) {
                    if (mapItem.id == item.id) {
                        foundIndex = i
                        break
                    }
                }
                if (foundIndex == -1) {
                    paddockMaps.add(item)
                }

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                val key = dataSnapshot.key!!
                val item = PaddockMap(key, dataSnapshot)
                var foundIndex = -1
                for ((i, mapItem) in paddockMaps.withIndex()) {
                    if (mapItem.id == item.id) {
                        foundIndex = i
                        break
                    }
                }
                if (foundIndex > -1) {
                    paddockMaps[foundIndex] = item

                }

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val key = dataSnapshot.key!!
                val item = PaddockMap(key, dataSnapshot)
                var foundIndex = -1
                for ((i, mapItem) in paddockMaps.withIndex()) {
                    if (mapItem.id == item.id) {
                        foundIndex = i
                        break
                    }
                }
                if (foundIndex > -1) {
                    paddockMaps.removeAt(foundIndex)
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }
        }).also { childListenerItem ->
            appendChildFirebaseObserver(ref, childListenerItem)
        }

        // Unlike the other value listeners, this one does not call checkInitialLoadComplete.
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }).also { valueListenerItem ->
            appendValueFirebaseObserver(ref, valueListenerItem)
        }

    }
    /**
     * Runs after each value event, so it can fire many times. Details are set up only when the
     * farm, user, fuel ticket and maintenance flags are all false and every farm has cleared its
     * own paddock and fuel tank flags. Paddock maps are not part of this check.
     */
    fun checkInitialLoadComplete() {
        if (!farmsInitialLoad &&
            !usersInitialLoad &&
            !fuelTicketsInitialLoad &&
            !maintenanceInitialLoad) {
            // Wait until every farm has loaded its paddocks and fuel tanks too
            for (farm in farms) {
                // One farm still loading is enough to wait. An empty farm list passes straight
                // through.
                if (farm.paddocksInitialLoad || farm.fuelTanksInitialLoad) {
                    return
                }
            }

            // This is reached on every later value event too, so the details setup below can run
            // repeatedly.
            initialLoad = false

            // Listeners can fire before the view exists or after it is gone, and requireView would
            // throw then.
            if (view != null) {
                setupPaddockMaintenanceDetails(requireView())
            }
        }
    }
}
