package com.milenia.farmsimple.inventory.grain

import android.view.ViewGroup
import com.milenia.farmsimple.databinding.FragmentGrainOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

@Suppress("SameParameterValue", "UNUSED_ANONYMOUS_PARAMETER", "unused")
class OutgoingGrainDetailFragment: BaseDialogFragment() {

    // region Private Properties
    private var _binding: FragmentGrainOutgoingBinding? = null

    private var contracts: ArrayList<Contract> = ArrayList()
    private var farms: ArrayList<Farm> = ArrayList()
    private var users: ArrayList<FsUser> = ArrayList()
    private var outgoingTickets: ArrayList<Ticket> = ArrayList()

    private var contractsInitialLoad = true
    private var farmsInitialLoad = true
    private var outgoingInitialLoad = true

    private var ticketInitialLoad = true
    private var usersInitialLoad = true
    private var initialLoad = true
    private var isDialog = false
    // endregion

    // region Internal Properties
    internal var ticket: Ticket? = null
    // endregion

    // region Lifecycle
    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released with the view so the fragment does not keep old views alive.
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // A dialog is widened to full width. This needs a dialog, which `!!` requires when
        // isDialog is set.
        if (this.isDialog) {
           dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        this.setupTicketObservers()
        this.setupContractObservers()
        this.setupFarmObservers()
        this.setupUserObservers()

        val db = this.getDb()
        // The ticket must be assigned before onStart runs, since its id is read with `!!` to build
        // this path.
        val ticketReference = db.child("subscribers/${GeneralHelper.subscription.id}/tickets/${ticket!!.id}")
        // This listener sees the ticket's individual fields, not whole tickets, so each event
        // updates a single field on the held ticket.
        val ticketListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Fields delivered during the first load are already in the ticket, so adds only
                // apply once the ticket's value event has cleared the initial-load flag.
                if (!getTicketInitialLoad()) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                    if (this@OutgoingGrainDetailFragment.view != null) {
                        setupTicketDetails(this@OutgoingGrainDetailFragment.view!!)
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Changes apply even during the initial load.
                ticket!!.updateFromSnapshot(dataSnapshot)
                if (this@OutgoingGrainDetailFragment.view != null) {
                    setupTicketDetails(this@OutgoingGrainDetailFragment.view!!)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!getTicketInitialLoad()) {
                    ticket!!.removeFromSnapshot(dataSnapshot)
                    if (this@OutgoingGrainDetailFragment.view != null) {
                        setupTicketDetails(this@OutgoingGrainDetailFragment.view!!)
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }

            override fun onCancelled(databaseError: DatabaseError) { }
        }

        ticketReference.addChildEventListener(ticketListener)
        this.appendChildFirebaseObserver(ticketReference, ticketListener)

        // Firebase delivers a location's value event after its child events, so clearing the flag
        // here means every field of the first load has already passed through the child listener.
        ticketReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(error: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.setTicketInitialLoad(false)
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        })
    }

    override fun onStop() {

        // Changes are written back only when shown as a full screen, not as a dialog.
        if (!isDialog && this.ticket != null) {
            // Trait values are gathered into the ticket before commit, so the commit includes
            // them.
            this.processTraitValues()
            this.ticket!!.commit()
        }

        // The commit runs before the parent's onStop.
        super.onStop()
    }
    // endregion

    // region Observers
    private fun setupFarmObservers() {
        val db = this.getDb()
        val farmReference = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmListener: ChildEventListener = object: ChildEventListener {

            override fun onCancelled(error: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(snapshot.key!!, snapshot)

                /** make sure this is not an existing value */
                for (t in this@OutgoingGrainDetailFragment.getFarms()) {
                    if (t.id != farm.id) continue
                    return
                }

                this@OutgoingGrainDetailFragment.getFarms().add(farm)

                // Paddocks and silos are read from the farm's own URL rather than under the
                // subscriber path. One pair of listeners is attached per farm the first time its
                // id is seen.
                val paddockReference = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val paddockListener = PaddockChildListener(farm)
                // Child events arrive ordered by name.
                paddockReference.orderByChild("name").addChildEventListener(paddockListener)
                this@OutgoingGrainDetailFragment.appendChildFirebaseObserver(paddockReference, paddockListener)

                paddockReference.addValueEventListener(PaddockValueListener(farm, this@OutgoingGrainDetailFragment))

                val siloReference = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")
                val siloListener = SiloChildListener(farm)
                siloReference.orderByChild("name").addChildEventListener(siloListener)
                this@OutgoingGrainDetailFragment.appendChildFirebaseObserver(siloReference, siloListener)

                siloReference.addValueEventListener(SiloValueListener(farm, this@OutgoingGrainDetailFragment))
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(snapshot: DataSnapshot) { }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }

        }

        farmReference.orderByChild("name").addChildEventListener(farmListener)
        this.appendChildFirebaseObserver(farmReference, farmListener)

        farmReference.addValueEventListener(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.setFarmsInitialLoad(false)
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        })
    }

    private fun setupUserObservers() {

        // Only the user list is emptied before its listener is attached. The other lists rely on
        // the id check alone.
        this.users.clear()
        val db = this.getDb()
        val userReference = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val userListener = object: ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(snapshot.key!!, snapshot)

                for (t in this@OutgoingGrainDetailFragment.getUsers()) {
                    if (t.id != user.id) continue
                    return
                }

                this@OutgoingGrainDetailFragment.getUsers().add(user)
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }

        userReference.addChildEventListener(userListener)
        this.appendChildFirebaseObserver(userReference, userListener)

        userReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.setUsersInitialLoad(false)
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        })
    }

    private fun setupContractObservers() {
        val db = this.getDb()
        val contractReference = db.child("subscribers/${GeneralHelper.subscription.id}/contracts")

        val contractListener: ChildEventListener = object: ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val contract = Contract(snapshot.key!!, snapshot)

                for (t in this@OutgoingGrainDetailFragment.getContracts()) {
                    if (t.id != contract.id) continue
                    return
                }

                this@OutgoingGrainDetailFragment.getContracts().add(contract)
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }

        contractReference.addChildEventListener(contractListener)
        this.appendChildFirebaseObserver(contractReference, contractListener)

        contractReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.setContractsInitialLoad(false)
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        })
    }

    private fun setupTicketObservers() {
        val db = this.getDb()
        val ticketReference = db.child("subscribers/${GeneralHelper.subscription.id}/tickets")

        val ticketListener = object: ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                val t = Ticket(snapshot.key!!, snapshot)

                // Only outgoing tickets are kept; every other type is ignored.
                when (t.type) {
                    TicketType.Outgoing -> {

                        outgoingTickets.also { tickets ->
                            for (ticket in tickets) {
                                if (ticket.id != t.id) continue
                                return
                            }

                            tickets.add(t)
                        }
                    }
                    else -> return
                }
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }

        ticketReference.addChildEventListener(ticketListener)
        this.appendChildFirebaseObserver(ticketReference, ticketListener)

        ticketReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.setOutgoingInitialLoad(false)
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        })
    }

    internal fun checkInitialLoadComplete() {
        // All five top-level loads must be done before anything is derived. Each value listener
        // calls this, so whichever finishes last triggers the work.
        if (!this.contractsInitialLoad && !this.farmsInitialLoad && !this.outgoingInitialLoad && !this.ticketInitialLoad && !this.usersInitialLoad) {
            // Each farm loads its paddocks and silos separately; if any farm still has either
            // pending, this returns and waits for a later call. With no farms the check passes at
            // once.
            for (f in farms) {
                if (!f.paddocksInitialLoad && !f.silosInitialLoad) continue
                else return
            }

            // Contracts are matched against outgoing tickets only after both lists are fully
            // loaded, so no ticket is missed.
            for (c in contracts) {
                c.processExistingTickets(this.outgoingTickets)
            }

            this.initialLoad = false
            // The view may already be gone when a late database event arrives, so details are
            // drawn only while it exists.
            if (this.view != null) this.setupTicketDetails(requireView())
        }
    }
    // endregion
}
