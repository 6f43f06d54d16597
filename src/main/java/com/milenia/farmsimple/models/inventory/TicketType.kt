/*
 * Maps each of the four ticket kinds to a short and a long label, a colour resource id, and an
 * icon drawable id for each inventory category. Every method is an exhaustive when over the
 * constants, so a new constant will not compile until each mapping handles it. A kind is rebuilt
 * from its ordinal by fromInt, so the order of the constants is part of how a kind is stored.
 */
package com.milenia.farmsimple.models.inventory

import com.milenia.farmsimple.R

enum class TicketType {
    Ingoing,
    Outgoing,
    Stocktake,
    Transfer;

    fun string() : String {
        return when(this) {
            Ingoing -> "Ingoing"
            Outgoing -> "Outgoing"
            Stocktake -> "Stocktake"
            Transfer -> "Transfer"
        }
    }

    fun longString() : String {
        return when(this) {
            Ingoing -> "Ingoing Ticket"
            Outgoing -> "Outgoing Ticket"
            Stocktake -> "Stocktake Ticket"
            Transfer -> "Transfer Ticket"
        }
    }

    /**
     * Returns a resource id from R.color, not a colour value, so it must be resolved through a
     * Context before drawing.
     */
    fun colour() : Int {
        return when(this) {
            Ingoing -> R.color.ingoing_ticket_colour
            Outgoing -> R.color.outgoing_ticket_colour
            Stocktake -> R.color.stocktake_ticket_colour
            Transfer -> R.color.transfer_ticket_colour
        }
    }

    /**
     * Each category's icon method below follows the same constant-to-drawable pattern with its own
     * drawables.
     */
    fun icon() : Int {
        return when(this) {
            Ingoing -> R.drawable.ic_grain_ticket_ingoing
            Outgoing -> R.drawable.ic_grain_ticket_outgoing
            Stocktake -> R.drawable.ic_grain_ticket_stocktake
            Transfer -> R.drawable.ic_grain_ticket_transfer
        }
    }

    fun chemicalIcon() : Int {
        return when(this) {
            Ingoing -> R.drawable.ic_chemical_ticket_ingoing
            Outgoing -> R.drawable.ic_chemical_ticket_outgoing
            Stocktake -> R.drawable.ic_chemical_ticket_stocktake
            Transfer -> R.drawable.ic_chemical_ticket_transfer
        }
    }

    fun fertiliserIcon() : Int {
        return when(this) {
            Ingoing -> R.drawable.ic_fertiliser_ticket_ingoing
            Outgoing -> R.drawable.ic_fertiliser_ticket_outgoing
            Stocktake -> R.drawable.ic_fertiliser_ticket_stocktake
            Transfer -> R.drawable.ic_fertiliser_ticket_transfer
        }
    }

    fun fuelIcon() : Int {
        return when(this) {
            Ingoing -> R.drawable.ic_fuel_ticket_ingoing
            Outgoing -> R.drawable.ic_fuel_ticket_outgoing
            Stocktake -> R.drawable.ic_fuel_ticket_stocktake
            Transfer -> R.drawable.ic_fuel_ticket_transfer
        }
    }

    fun waterIcon() : Int {
        return when(this) {
            Ingoing -> R.drawable.ic_water_ticket_ingoing
            Outgoing -> R.drawable.ic_water_ticket_outgoing
            Stocktake -> R.drawable.ic_water_ticket_transfer
            Transfer -> R.drawable.ic_water_ticket_transfer
        }
    }

    companion object {
        private val map = values()
        /**
         * Indexes the cached values array directly, so an Int outside 0..3 throws
         * ArrayIndexOutOfBoundsException; unlike the other enums here there is no valueOf that
         * returns null.
         */
        fun fromInt(type: Int): TicketType = map[type]
    }
}
