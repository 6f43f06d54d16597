package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.assets.Chemical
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
 * Detail screen for one spray log. It mirrors farms, chemicals, users, this log's fuel tickets and
 * paddock maps from the current subscription into local lists, with one set of listeners per list.
 */
class SprayLogDetailFragment: BaseFragment(), OnMapReadyCallback {

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var sprayLog: SprayLog? = null
    var users = ArrayList<FsUser>()
    var fuelTickets = ArrayList<FuelTicket>()
    private var paddockMaps = ArrayList<PaddockMap>()
    private var paddockMapsInitialLoad = false
    private lateinit var map: GoogleMap

    private fun setupFarmObservers() {
        val db = this.db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val childListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                var doAdd = true
                // Farm ids are unique in the list, so each farm gets its paddock and fuel tank
                // listeners only once, even if onChildAdded repeats for the same key.
                for (currenfarm in farms) {
                    if (currenfarm.id == farm.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    farms.add(farm)

                    // paddock listeners
                    val paddockDb = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                    val paddockChildListener = FarmPaddocksChildListener(farm)
                    // Child events arrive in name order, but the value listener below is on the
                    // unordered reference. It only signals that the current paddock data has been
                    // delivered.
                    paddockDb.orderByChild("name").addChildEventListener(paddockChildListener)
                    appendChildFirebaseObserver(paddockDb, paddockChildListener)
                    val paddocksValueListener = FarmPaddocksValueListener(farm, this@SprayLogDetailFragment)
                    paddockDb.addValueEventListener(paddocksValueListener)

                    // Fuel Tanks
                    val fuelTankDb = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                    val fuelTankChildListener = FarmFuelTanksChildListener(farm)
                    fuelTankDb.orderByChild("name").addChildEventListener(fuelTankChildListener)
                    this@SprayLogDetailFragment.appendChildFirebaseObserver(fuelTankDb, fuelTankChildListener)
                    val fuelTanksValueListener = FarmFuelTanksValueListener(farm, this@SprayLogDetailFragment)
                    fuelTankDb.addValueEventListener(fuelTanksValueListener)

                }
            }

            // Removals, changes and moves are ignored, so the farms list only grows while the
            // listener is attached.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Child events for the initial data are delivered before the value event on the same
        // location. So when onDataChange runs, the farms already present have been added.
        db.orderByChild("name").addChildEventListener(childListener)
        appendChildFirebaseObserver(db, childListener)
        val valueListener = object: ValueEventListener{
            // This runs on every later change too, not just the first. The flag stays false and
            // checkInitialLoadComplete is called again each time.
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        db.addValueEventListener(valueListener)
    }
    private fun setupChemicalsObservers() {
        val referencechemicals = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val chemicalListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key
                val chemical = Chemical(id!!, dataSnapshot)
                var doAdd = true
                for (currentChemical in this@SprayLogDetailFragment.chemicals) {
                    if (currentChemical.id == chemical.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    this@SprayLogDetailFragment.chemicals.add(chemical)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        referencechemicals.addChildEventListener(chemicalListener)
        appendChildFirebaseObserver(referencechemicals, chemicalListener)
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.chemicalInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        referencechemicals.addValueEventListener(valueEventListener)
    }

    private fun setupUserObservers() {
        // Starts from an empty list, so a repeated setup does not keep users from an earlier run.
        // The id check below still guards against repeated adds.
        this.users.clear()
        val db = this.db.child("subscribers/${GeneralHelper.subscription.id}/users")
        // Attach a listener to read the data at our users reference
        val childListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fsUser = FsUser(dataSnapshot.key!!, dataSnapshot)
                var doAdd = true
                for (currentfsUser in this@SprayLogDetailFragment.users) {
                    if (currentfsUser.id == fsUser.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    this@SprayLogDetailFragment.users.add(fsUser)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        db.addChildEventListener(childListener)
        appendChildFirebaseObserver(db, childListener)
        val valueEventListener = object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {            }

            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.usersInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        db.addValueEventListener(valueEventListener)
    }

    private fun setupFuelTicketsObservers() {
        val referencefuelTickets = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        val ticketListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                var doAdd = true
                for (currentTicket in fuelTickets) {
                    if (currentTicket.id == ticket.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    fuelTickets.add(ticket)
                }
                // sort the fuel tickets
                if (fuelTickets.size > 1) {
                    fuelTickets.sortWith(FuelTicketDescendingComparator())
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                // A changed ticket that is not in the list (pos -1) is ignored.
                val pos = fuelTickets.indexOfFirst {currTkt -> currTkt.id == ticket.id }
                if (pos > -1) {
                    // A ticket whose linkId no longer matches this spray log is dropped. Otherwise
                    // it is replaced at the same index without re-sorting.
                    if (ticket.linkId != sprayLog!!.id) {
                        fuelTickets.removeAt(pos)
                    }
                    else {
                        fuelTickets[pos] = ticket
                    }
                }

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                val pos = fuelTickets.indexOfFirst {currTkt -> currTkt.id == ticket.id }
                if (pos > -1) {
                    fuelTickets.removeAt(pos)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Requires sprayLog to be set before this runs, otherwise the !! throws. Only tickets
        // whose linkId equals this log's id are delivered.
        referencefuelTickets.orderByChild("linkId").equalTo(sprayLog!!.id).addChildEventListener(ticketListener)
        // Recorded against the unfiltered fuelTickets reference, not against the linkId query the
        // listener is attached to.
        appendChildFirebaseObserver(referencefuelTickets, ticketListener)
        val loadListener = object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.fuelTicketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // A second query with the same filter, so the load flag reflects only this log's tickets
        // rather than the whole fuelTickets node.
        referencefuelTickets.orderByChild("linkId").equalTo(sprayLog!!.id).addValueEventListener(loadListener)
        appendValueFirebaseObserver(referencefuelTickets, loadListener)
    }

    private fun setupPaddockMapObservers() {
        val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")
        val dbObserver = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val currentPaddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                // update in paddock maps list
                var pos = -1
                for (paddockMap in this@SprayLogDetailFragment.paddockMaps) {
                    if (paddockMap.id == currentPaddockMap.id) {
                        pos = this@SprayLogDetailFragment.paddockMaps.indexOf(paddockMap)
                        break
                    }
                }
                if (pos > -1) {
                    this@SprayLogDetailFragment.paddockMaps[pos] = currentPaddockMap
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Unlike the other handlers, this uses toString instead of !!. A null key becomes
                // the text "null" instead of throwing.
                val paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)
                var doAdd = true
                for (currPaddockMapIndex in this@SprayLogDetailFragment.paddockMaps) {
                    if (currPaddockMapIndex.id == paddockMap.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    this@SprayLogDetailFragment.paddockMaps.add(paddockMap)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                var doDelete: Boolean = false
                // The initial 0 is never used as a position, because removeAt only runs when a
                // matching id set doDelete.
                var pos = 0
                for (currPaddockMap in this@SprayLogDetailFragment.paddockMaps) {
                    if (currPaddockMap.id == paddockMap.id) {
                        pos = this@SprayLogDetailFragment.paddockMaps.indexOf(currPaddockMap)
                        doDelete =true
                        break
                    }
                }
                if (doDelete) {
                    this@SprayLogDetailFragment.paddockMaps.removeAt(pos)
                }
            }
        }
        dbRef.addChildEventListener(dbObserver)
        appendChildFirebaseObserver(dbRef, dbObserver)
        val valueObserver = object: ValueEventListener{
            // Only clears the flag. Unlike the other loaders it does not call
            // checkInitialLoadComplete.
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        dbRef.addValueEventListener(valueObserver)
        this@SprayLogDetailFragment.appendValueFirebaseObserver(dbRef, valueObserver)
    }

}
