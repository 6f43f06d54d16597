/*
 * Handles transfer tickets arriving through a second ticket listener, with the same date, status
 * and duplicate rules as FuelTicketChildEventListener but only for TicketType.Transfer. It writes
 * into the same fragment.transferTickets list and fuelTank. Because of the id check, a transfer
 * reported by both listeners is listed and added to the tank only once.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class FuelTicketFromChildEventListener(private val lastYearTimestamp: Double, private val fragment: FuelTankInventoryDetailFragment) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val key = dataSnapshot.key!!
        val ticket = FuelTicket(key, dataSnapshot)
        if (ticket.status == TicketStatus.Active && ticket.date > lastYearTimestamp) {
            // Tickets of every other type are ignored here, whatever their status or date.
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
        // Updates skip the status check and only replace transfers already listed. An unlisted
        // one, such as an inactive transfer skipped on add, stays out.
        if (ticket.date > lastYearTimestamp) {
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
        val ticket = FuelTicket(key, dataSnapshot)
        if (ticket.date > lastYearTimestamp) {
            if (ticket.type == TicketType.Transfer) {
                val pos = fragment.transferTickets.indexOfFirst { it.id == ticket.id }
                if (pos > -1) {
                    // Whichever listener reports the removal first takes the transfer out. A later
                    // report finds pos -1 and leaves the tank alone.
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
     * Cancellation leaves transferTickets and the tank as they were.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
