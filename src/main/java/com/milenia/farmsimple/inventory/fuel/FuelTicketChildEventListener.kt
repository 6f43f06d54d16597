/*
 * Keeps the fragment's four ticket lists and its fuel tank in step with the ticket children of the
 * listened location. Each event builds a FuelTicket from the snapshot and keeps it only if it is
 * dated after lastYearTimestamp. It is then routed by type to the matching list: adds append
 * unseen active tickets, changes replace listed ones and removals delete listed ones. Each list
 * edit is mirrored on fragment.fuelTank.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FuelTicketChildEventListener(private val lastYearTimestamp: Double, private val fragment: FuelTankInventoryDetailFragment) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // The key is forced non-null with !!, so a snapshot without one throws before any ticket
        // is built.
        val key = dataSnapshot.key!!
        val ticket = FuelTicket(key, dataSnapshot)
        // The date test is strict: with lastYearTimestamp 1000.0, a ticket dated 1000.0 is skipped
        // and one dated 1000.5 is kept. Tickets that are not Active are never added.
        if (ticket.status == TicketStatus.Active && ticket.date > lastYearTimestamp) {
            // Tickets already present in their list are ignored
            if (ticket.type == TicketType.Ingoing) {
                // A match returns from the whole method, so neither the list nor the tank sees the
                // repeat. The scan is linear in the list size.
                for (i in fragment.ingoingTickets) {
                    if (i.id == ticket.id) return
                }
                fragment.ingoingTickets.add(ticket)
                // fragment.fuelTank must be set before ticket events arrive, or !! throws after
                // the ticket has already been appended to the list.
                val tank = fragment.fuelTank!!
                tank.addTicket(ticket)
                return
            }
            if (ticket.type == TicketType.Outgoing) {
                for (i in fragment.outgoingTickets) {
                    if (i.id == ticket.id) return
                }
                fragment.outgoingTickets.add(ticket)
                val tank = fragment.fuelTank!!
                tank.addTicket(ticket)
                return
            }
            if (ticket.type == TicketType.Stocktake) {
                for (i in fragment.stocktakeTickets) {
                    if (i.id == ticket.id) return
                }
                fragment.stocktakeTickets.add(ticket)
                val tank = fragment.fuelTank!!
                tank.addTicket(ticket)
                return
            }
            // Transfer is the last type handled. A ticket of any other type falls through all four
            // checks and changes nothing.
            if (ticket.type == TicketType.Transfer) {
                for (i in fragment.transferTickets) {
                    if (i.id == ticket.id) return
                }
                fragment.transferTickets.add(ticket)
                val tank = fragment.fuelTank!!
                tank.addTicket(ticket)
                return
            }
        }
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val key = dataSnapshot.key!!
        val ticket = FuelTicket(key, dataSnapshot)
        // Changes skip the status test, so a listed ticket that turns inactive is replaced in
        // place rather than dropped. A ticket that is not yet listed, for example one that was
        // inactive when added, is not added here.
        if (ticket.date > lastYearTimestamp) {
            if (ticket.type == TicketType.Ingoing) {
                // indexOfFirst gives -1 when no listed ticket has this id. The update is then
                // dropped, and the method still returns without trying the other types.
                val pos = fragment.ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    // Assigning by index keeps the ticket at its existing position in the list.
                    fragment.ingoingTickets[pos] = ticket
                    val tank = fragment.fuelTank!!
                    tank.updateTicket(ticket)
                }
                return
            }
            if (ticket.type == TicketType.Outgoing) {
                val pos = fragment.outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    fragment.outgoingTickets[pos] = ticket
                    val tank = fragment.fuelTank!!
                    tank.updateTicket(ticket)
                }
                return
            }
            if (ticket.type == TicketType.Stocktake) {
                val pos = fragment.stocktakeTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    fragment.stocktakeTickets[pos] = ticket
                    val tank = fragment.fuelTank!!
                    tank.updateTicket(ticket)
                }
                return
            }
            if (ticket.type == TicketType.Transfer) {
                val pos = fragment.transferTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    fragment.transferTickets[pos] = ticket
                    val tank = fragment.fuelTank!!
                    tank.updateTicket(ticket)
                }
                return
            }
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        val key = dataSnapshot.key!!
        // The removed snapshot still carries the ticket's last data, so its type and date choose
        // the list, and the same strict date cut-off applies.
        val ticket = FuelTicket(key, dataSnapshot)
        if (ticket.date > lastYearTimestamp) {
            if (ticket.type == TicketType.Ingoing) {
                val pos = fragment.ingoingTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    // Only the first match is removed. Adds never let two tickets with the same id
                    // into one list.
                    fragment.ingoingTickets.removeAt(pos)
                    val tank = fragment.fuelTank!!
                    tank.removeTicket(ticket)
                }
                return
            }
            if (ticket.type == TicketType.Outgoing) {
                val pos = fragment.outgoingTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    fragment.outgoingTickets.removeAt(pos)
                    val tank = fragment.fuelTank!!
                    tank.removeTicket(ticket)
                }
                return
            }
            if (ticket.type == TicketType.Stocktake) {
                val pos = fragment.stocktakeTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    fragment.stocktakeTickets.removeAt(pos)
                    val tank = fragment.fuelTank!!
                    tank.removeTicket(ticket)
                }
                return
            }
            if (ticket.type == TicketType.Transfer) {
                val pos = fragment.transferTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    fragment.transferTickets.removeAt(pos)
                    val tank = fragment.fuelTank!!
                    tank.removeTicket(ticket)
                }
                return
            }
        }
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Not Used Here
    }
    /**
     * Cancellation is ignored, and the lists and tank keep whatever they held.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
