/*
 * Models one storage silo and keeps its fill level in step with the tickets that move grain in and
 * out of it. A silo is built from a Firebase snapshot, refreshed field by field from later
 * snapshots, written back to the database through update and clearLocation, and passed between
 * Android components as a Parcel. Ticket lists are filled by processExistingTickets, addTicket,
 * updateTicket and removeTicket. Each of these holds the semaphore and ends by calling
 * calcCurrentUsed, which rebuilds current and varieties from the lists. The display helpers then
 * read current and useAdj, converting between units through convertVolume.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.TicketUnits
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.Locale
import java.util.concurrent.Semaphore

/**
 * Natural ordering is by name, with numbers compared by value (see compareTo). Parcel round trips
 * go through the CREATOR companion and the Parcel constructor.
 */
class Silo() : Parcelable, Comparable<Silo> {
    /**
     * Database key of the silo. Ticket matching in processExistingTickets, updateTicket and
     * calcCurrentUsed compares against this value, so it must be set before any tickets are
     * processed.
     */
    var id: String = ""
    var name: String = ""
    /**
     * Stored as the ordinal of SiloUnits and turned back into the enum by units(). Capacity and
     * current are held in these units.
     */
    var units: Int = SiloUnits.Tonnes.ordinal
    /**
     * Ordinal of SiloStatus. The display helpers compare it against SiloStatus.Archived.ordinal.
     */
    var status: Int = SiloStatus.Normal.ordinal
    /**
     * Ordinal of TicketUnits, turned back into the enum by ticketUnits().
     */
    var ticketUnits: Int = TicketUnits.Tonnes.ordinal
    /**
     * Free-text contents. getContentsStr hides it while the silo holds nothing, and
     * getCultivarName falls back to it when no cultivar matches.
     */
    var contents: String = ""
    /**
     * Looked up among GeneralHelper.cultivars by getCultivarName, which handles the value
     * emptyCultivar as a special marker.
     */
    var cultivarId: String = ""
    var notes: String = ""
    /**
     * Absolute database URL of the silo, taken from the snapshot reference. When it is empty,
     * update and clearLocation change only the local fields.
     */
    var url = ""

    /**
     * Rebuilt from scratch by calcCurrentUsed from the ticket varieties, so entries added directly
     * are lost on the next recalculation.
     */
    var varieties = ArrayList<TicketCultivarVariety>()
    /**
     * Each ticket list holds at most one ticket per id, which every add path checks before
     * appending.
     */
    var ingoingTickets = ArrayList<Ticket>()
    var outgoingTickets = ArrayList<Ticket>()
    var transferTickets = ArrayList<Ticket>()

    /**
     * Single-permit fair semaphore around every change to the ticket lists, current and varieties.
     * It is not reentrant, so code that holds the permit must not call another method here that
     * acquires it, or the thread blocks itself.
     */
    private val semaphore = Semaphore(1, true)

    /**
     * Capacity in the silo's own units. calcUsedCapacity treats zero or less as unknown and
     * reports 0%.
     */
    var capacity: Int = 0
    /**
     * Manual adjustment held in tonnes. getCurrentUsed and calcUsedCapacity convert it from Tonnes
     * into the silo's units before adding it to current.
     */
    var useAdj: Double = 0.0
    /**
     * Amount in the silo's units. Every calcCurrentUsed run overwrites it, and archiveTickets sets
     * it to zero.
     */
    var current: Double = 0.0

    /**
     * Null means no location, and hasLocation needs both coordinates set.
     */
    var lat: Double? = null
    var lng: Double? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one method must be
     * mirrored in the other, or every later field is read from the wrong offset.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        capacity = parcel.readInt()
        useAdj = parcel.readDouble()
        current = parcel.readDouble()
        units = parcel.readInt()
        status = parcel.readInt()
        ticketUnits = parcel.readInt()
        contents = parcel.readString() ?: ""
        cultivarId = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""

        // A latitude of exactly 100.0 is the marker writeToParcel uses for a null lat, so it is
        // mapped back to null here; 200.0 plays the same role for lng. Both values lie outside
        // valid coordinate ranges.
        val tempLat = parcel.readDouble()
        if (tempLat != 100.0) lat = tempLat

        val tempLng = parcel.readDouble()
        if (tempLng != 200.0) lng = tempLng

        url = parcel.readString() ?: ""

        // Varieties, ingoing, outgoing, transfer tickets
        varieties = parcel.readArrayList(TicketCultivarVariety::class.java.classLoader) as ArrayList<TicketCultivarVariety>
        // readArrayList returns an untyped list. Each cast relies on writeToParcel having written
        // these four lists in this order with matching element types.
        ingoingTickets = parcel.readArrayList(Ticket::class.java.classLoader) as ArrayList<Ticket>
        outgoingTickets = parcel.readArrayList(Ticket::class.java.classLoader) as ArrayList<Ticket>
        transferTickets = parcel.readArrayList(Ticket::class.java.classLoader) as ArrayList<Ticket>
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. Nullable coordinates are
     * replaced by out-of-range markers, because a raw double cannot carry null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            it.writeString(id)
            it.writeString(name)
            it.writeInt(capacity)
            it.writeDouble(useAdj)
            it.writeDouble(current)
            it.writeInt(units)
            it.writeInt(status)
            it.writeInt(ticketUnits)
            it.writeString(contents)
            it.writeString(cultivarId)
            it.writeString(notes)

            if (lat != null) it.writeDouble(lat!!)
            else it.writeDouble(100.0) // Temporary 'invalid' lat lng
            if (lng != null) it.writeDouble(lng!!)
            else it.writeDouble(200.0) // Temporary 'invalid' lat lng

            it.writeString(url)

            // Varieties, ingoing, outgoing, transfer tickets lists
            it.writeList(varieties)
            // The lists go through writeList, so each Ticket and variety must itself be writable
            // to a Parcel.
            it.writeList(ingoingTickets)
            it.writeList(outgoingTickets)
            it.writeList(transferTickets)
        }
    }

    /**
     * Builds a silo from a database snapshot whose value is a map of field names. Firebase returns
     * whole numbers as Long and fractions as Double, so each numeric field accepts both forms. A
     * missing or mistyped key falls back to the field's default. A non-map value leaves every
     * field at its default except id and url.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // The reference's string form is its absolute URL, which update and clearLocation later
        // pass to getReferenceFromUrl.
        url = snapshot.ref.toString()

        val m = snapshot.value

        if (m is HashMap<*, *>) {
            val map = m as HashMap<String, Any>

            name = map["name"] as? String ?: ""
            // A stored capacity of 500 arrives as Long 500L and becomes 500. A fractional capacity
            // is not accepted here and gives 0.
            capacity = if (map["capacity"] is Long) (map["capacity"] as Long).toInt()
            else if (map["capacity"] is Int) (map["capacity"] as Int) else 0
            useAdj = if (map["useAdj"] is Double) map["useAdj"] as Double
            else if (map["useAdj"] is Long) (map["useAdj"] as Long).toDouble() else 0.0
            // Coordinates stay null unless the key holds a number, so a silo without a saved
            // location reports hasLocation false.
            lat = if (map["lat"] is Double) map["lat"] as Double
            else if (map["lat"] is Long) (map["lat"] as Long).toDouble() else null
            lng = if (map["lng"] is Double) map["lng"] as Double
            else if (map["lng"] is Long) (map["lng"] as Long).toDouble() else null
            contents = map["contents"] as? String ?: ""
            cultivarId = map["cultivarId"] as? String ?: ""
            notes = map["notes"] as? String ?: ""
            units = if (map["units"] is Long) (map["units"] as Long).toInt()
            else if (map["units"] is Int) (map["units"] as Int) else SiloUnits.Tonnes.ordinal
            status = if (map["status"] is Long) (map["status"] as Long).toInt()
            else if (map["status"] is Int) (map["status"] as Int) else SiloStatus.Normal.ordinal
            ticketUnits = if (map["ticketUnits"] is Long) (map["ticketUnits"] as Long).toInt()
            else if (map["ticketUnits"] is Int) (map["ticketUnits"] as Int) else TicketUnits.Tonnes.ordinal
        }
    }

    /**
     * Applies a later change event. A map value is treated as the whole silo object; any other
     * value is treated as one child, named by snapshot.key. Unlike the snapshot constructor, a key
     * that is missing or has an unexpected type leaves the field unchanged rather than resetting
     * it, and this method never clears lat or lng.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val m = snapshot.value

        if (m is HashMap<*, *>) {
            val map = m as HashMap<String, Any>

            if (map["name"] is String)
                name = map["name"] as String
            if (map["capacity"] is Long)
                capacity = (map["capacity"] as Long).toInt()
            else if (map["capacity"] is Double)
                capacity = (map["capacity"] as Double).toInt()
            else if (map["capacity"] is Int)
                capacity = (map["capacity"] as Int)
            if (map["useAdj"] is Long)
                useAdj = (map["useAdj"] as Long).toDouble()
            else if (map["useAdj"] is Double)
                useAdj = (map["useAdj"] as Double)
            if (map["lat"] is Long)
                lat = (map["lat"] as Long).toDouble()
            else if (map["lat"] is Double)
                lat = (map["lat"] as Double)
            if (map["lng"] is Long)
                lng = (map["lng"] as Long).toDouble()
            else if (map["lng"] is Double)
                lng = (map["lng"] as Double)
            if (map["contents"] is String)
                contents = map["contents"] as String
            if (map["cultivarId"] is String)
                cultivarId = map["cultivarId"] as String
            if (map["notes"] is String)
                notes = map["notes"] as String
            if (map["units"] is Long)
                units = (map["units"] as Long).toInt()
            else if (map["units"] is Int)
                units = (map["units"] as Int)
            if (map["status"] is Long)
                status = (map["status"] as Long).toInt()
            else if (map["status"] is Int)
                status = (map["status"] as Int)
            if (map["ticketUnits"] is Long)
                ticketUnits = (map["ticketUnits"] as Long).toInt()
            else if (map["ticketUnits"] is Int)
                ticketUnits = (map["ticketUnits"] as Int)

        } else {

            // A single-child event, such as key capacity with value 600L, updates only that field.
            // Keys not listed below are ignored.
            if (snapshot.key == "name" && m is String)
                name = m
            if (snapshot.key == "capacity") {
                if (m is Long)
                    capacity = m.toInt()
                else if (m is Double)
                    capacity = m.toInt()
                else if (m is Int)
                    capacity = m
            }
            if (snapshot.key == "useAdj") {
                if (m is Long)
                    useAdj = m.toDouble()
                else if (m is Double)
                    useAdj = m
            }
            if (snapshot.key == "lat") {
                if (m is Long)
                    lat = m.toDouble()
                else if (m is Double)
                    lat = m
            }
            if (snapshot.key == "lng") {
                if (m is Long)
                    lng = m.toDouble()
                else if (m is Double)
                    lng = m
            }
            if (snapshot.key == "contents" && m is String)
                contents = m
            if (snapshot.key == "cultivarId" && m is String)
                cultivarId = m
            if (snapshot.key == "notes" && m is String)
                notes = m
            if (snapshot.key == "units") {
                if (m is Long)
                    units = m.toInt()
                else if (m is Int)
                    units = m
            }
            if (snapshot.key == "status") {
                if (m is Long)
                    status = m.toInt()
                else if (m is Int)
                    status = m
            }
            if (snapshot.key == "ticketUnits") {
                if (m is Long)
                    ticketUnits = m.toInt()
                else if (m is Int)
                    ticketUnits = m
            }
        }
    }

    /**
     * Applies the recognised keys to the local fields, then sends the whole map to the database
     * with updateChildren. A local value changes only when its entry has the exact type checked:
     * capacity, units, status and ticketUnits need Int, and lat and lng need Double. A Long
     * capacity, or any key not listed, still reaches the database but leaves the local object
     * unchanged. The database write is not awaited.
     */
    fun update(updates: HashMap<String, Any>) {
        val dbUpdates = updates

        // Update the local variables.
        if ((dbUpdates).isNotEmpty()) {
            if (dbUpdates["name"] is String)
                name = updates["name"] as String
            if (dbUpdates["capacity"] is Int) {
                capacity = updates["capacity"] as Int
            }
            if (dbUpdates["units"] is Int)
                units = updates["units"] as Int
            if (dbUpdates["status"] is Int)
                status = updates["status"] as Int
            if (dbUpdates["ticketUnits"] is Int)
                ticketUnits = updates["ticketUnits"] as Int
            if (dbUpdates["contents"] is String)
                contents = updates["contents"] as String
            if (dbUpdates["cultivarId"] is String)
                cultivarId = updates["cultivarId"] as String
            if (dbUpdates["notes"] is String)
                notes = updates["notes"] as String

            if (dbUpdates["lat"] is Double)
                lat = updates["lat"] as Double
            if (dbUpdates["lng"] is Double)
                lng = updates["lng"] as Double
        }

        // Update the firebase object.
        if (url.isNotEmpty()) FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(url)
                .updateChildren(dbUpdates)
    }

    /**
     * Clears the coordinates locally. When a URL is known, it also removes the lat and lng
     * children from the database as two separate writes.
     */
    fun clearLocation() {
        lat = null
        lng = null

        if (url.isNotEmpty()) {
            FirebaseDatabase
                    .getInstance()
                    .getReferenceFromUrl(url)
                    .child("lat")
                    .removeValue()
            FirebaseDatabase
                    .getInstance()
                    .getReferenceFromUrl(url)
                    .child("lng")
                    .removeValue()
        }
    }

    /**
     * Maps the stored ordinal back to the enum, using CubicMetres when valueOf returns null.
     */
    fun units(): SiloUnits {
        return SiloUnits.valueOf(units) ?: SiloUnits.CubicMetres
    }

    /**
     * Maps the stored ordinal back to the enum, using Normal when valueOf returns null.
     */
    fun status(): SiloStatus {
        return SiloStatus.valueOf(status) ?: SiloStatus.Normal
    }

    /**
     * Maps the stored ordinal back to the enum, using Tonnes when valueOf returns null.
     */
    fun ticketUnits(): TicketUnits {
        return TicketUnits.valueOf(ticketUnits) ?: TicketUnits.Tonnes
    }

    /**
     * Adds the stored current and useAdj directly, without converting useAdj from tonnes. A
     * negative total also counts as empty.
     */
    fun isEmpty() = (current + useAdj) <= 0.0

    /**
     * Uses the same test as isEmpty, so the contents text is shown only while the silo holds
     * something.
     */
    fun getContentsStr(): String {
        return if (current + useAdj <= 0.0) return ""
        else contents
    }

    /**
     * Converts capacity from the silo's units into siloUnits at the default rate of 0.8. For
     * example, 100 Tonnes to CubicMetres gives 125.
     */
    fun convertCapacity(siloUnits: SiloUnits): Double {
        return convertVolume(capacity.toDouble(), units(), siloUnits)
    }

    /**
     * Same conversion with a rate chosen by the caller. The rate affects only steps between a
     * volume unit and Tonnes.
     */
    fun convertCapacity(siloUnits: SiloUnits, conversionRate: Double = 0.8): Double {
        return convertVolume(capacity.toDouble(), units(), siloUnits, conversionRate)
    }

    /**
     * Converts with a single multiplier or divisor chosen from the pair of units. WheatTonnes
     * conversions use a fixed 0.8, Tonnes conversions use conversionRate, and WheatTonnes and
     * Tonnes pass through unchanged between each other. For example, 10 CubicMetres to CubicFeet
     * gives 353.147, and 8 Tonnes to CubicMetres at the default rate gives 10. A conversionRate of
     * zero makes Tonnes-to-volume results infinite or NaN under Double arithmetic.
     */
    fun convertVolume(volume: Double, fromUnits: SiloUnits, toUnits: SiloUnits, conversionRate: Double = 0.8): Double {
        var v = volume

        when (fromUnits) {
            SiloUnits.CubicMetres -> {
                when (toUnits) {
                    SiloUnits.CubicMetres -> {}
                    SiloUnits.CubicFeet -> v *= 35.31470000
                    SiloUnits.WheatTonnes -> v *= 0.8
                    SiloUnits.Tonnes -> v *= conversionRate
                }
            }
            SiloUnits.CubicFeet -> {
                when (toUnits) {
                    SiloUnits.CubicMetres -> v *= 0.0283100000
                    SiloUnits.CubicFeet -> {}
                    SiloUnits.WheatTonnes -> v *= 0.0226480000
                    // Goes through cubic metres: 100 cubic feet is 2.831 cubic metres, or 2.2648
                    // tonnes at the default rate.
                    SiloUnits.Tonnes -> v *= (0.0283100000 * conversionRate)
                }
            }
            SiloUnits.WheatTonnes -> {
                when (toUnits) {
                    SiloUnits.CubicMetres -> v /= 0.8
                    SiloUnits.CubicFeet -> v *= 44.143375 // (35.3147 / 0.8)
                    SiloUnits.WheatTonnes -> {}
                    SiloUnits.Tonnes -> {}
                }
            }
            SiloUnits.Tonnes -> {
                when (toUnits) {
                    SiloUnits.CubicMetres -> v /= conversionRate
                    // At the default rate, 8 tonnes gives 8 × 44.143375 = 353.147 cubic feet, the
                    // same result as going through cubic metres.
                    SiloUnits.CubicFeet -> v *= (35.3147 / conversionRate)
                    SiloUnits.WheatTonnes -> {}
                    SiloUnits.Tonnes -> {}
                }
            }
        }

        // Return the result
        return v
    }

    /**
     * Converts volume from siloUnits into this silo's own units. getCurrentUsed, calcUsedCapacity
     * and calcCurrentUsed call it with Tonnes, so ticket amounts and useAdj are read as tonnes.
     */
    private fun convertVolume(volume: Double, siloUnits: SiloUnits, conversionRate: Double = 0.8): Double {
        return convertVolume(volume, siloUnits, units(), conversionRate)
    }

    /**
     * Adds useAdj, converted from tonnes into the silo's units, to current, then converts the
     * total into siloUnits. For a CubicMetres silo with current 50 and useAdj 8, the total is 50 +
     * 10 = 60 cubic metres, or 48 when asked for Tonnes.
     */
    fun getCurrentUsed(siloUnits: SiloUnits): Double {
        var used = current + convertVolume(useAdj, SiloUnits.Tonnes)
        // A negative zero compares equal to 0.0, so this line replaces it with positive zero
        // before the result is converted and shown.
        if (used == 0.0) used = 0.0

        return convertVolume(used, units(), siloUnits)
    }

    /**
     * Returns the fill as a percentage of capacity. For a Tonnes silo with capacity 200, current
     * 150 and useAdj 10, the result is 80. The value can fall below 0 or rise above 100, which the
     * colour helpers flag.
     */
    fun calcUsedCapacity(): Double {
        if (capacity > 0)
            return ((current + convertVolume(useAdj, SiloUnits.Tonnes)) / capacity.toDouble()) * 100.0
        else
            return 0.0
    }

    /**
     * Clears all of this silo's tickets and varieties and recalculates the current amount.
     */
    fun removeAllTickets() {
        // The permit is held across the clear and the recalculation, so no other method sees
        // emptied lists with a stale current.
        semaphore.acquire()
        varieties.clear()
        ingoingTickets.clear()
        outgoingTickets.clear()
        transferTickets.clear()

        // With every list empty, this sets current to 0 and leaves varieties empty. useAdj is
        // kept.
        calcCurrentUsed()
        semaphore.release()
    }

    /**
     * Adds list of existing tickets to the existing silo.
     */
    fun processExistingTickets(tickets: ArrayList<Ticket>) {
        semaphore.acquire()
        // Only active tickets are taken. A MultipleSilos ticket counts when this silo appears in
        // ticketSilos and canEditSilo allows it, and only as Ingoing or Outgoing. Other tickets
        // count by siloId, and transfers also by fromSiloId. A ticket whose id is already in the
        // list is skipped, and the earlier object is kept.
        for (ticket in tickets) {
            // Check if the ticket is active and belongs to this silo.
            if (ticket.status == TicketStatus.Active) {
                if (ticket.subType == TicketSubType.MultipleSilos) {
                    var silosIndex = 0
                    // Scans the ticket's silo entries for this id and stops at the first match,
                    // whether or not the ticket is then added.
                    for (i in ticket.ticketSilos) {
                        if (i.id == id) {
                            // Check if this silo is not archived.
                            if (silosIndex > -1 && ticket.canEditSilo(id)) {
                                // Ticket is ingoing.
                                if (ticket.type == TicketType.Ingoing) {
                                    // Add the ticket if it does not already exist.
                                    var ticketIndex = 0
                                    // When no id matches, the loop leaves ticketIndex at the list
                                    // size; a duplicate sets it to -1. Only -1 blocks the add.
                                    for (j in ingoingTickets) {
                                        if (j.id == ticket.id) {
                                            ticketIndex = -1
                                            break
                                        }
                                        ticketIndex++
                                    }
                                    if (ticketIndex != -1) ingoingTickets.add(ticket)
                                }
                                // Ticket is outgoing
                                else if (ticket.type == TicketType.Outgoing) {
                                    // Add the ticket delivery if it does not already exist.
                                    var ticketIndex = 0
                                    for (j in outgoingTickets) {
                                        if (j.id == ticket.id) {
                                            ticketIndex = -1
                                            break
                                        }
                                        ticketIndex++
                                    }
                                    if (ticketIndex != -1) outgoingTickets.add(ticket)
                                }
                            }
                            break
                        }
                        silosIndex++
                    }
                }
                // Ticket is a transfer
                else if (ticket.type == TicketType.Transfer) {
                    // Add the ticket if it does not already exist.
                    if ((ticket.siloId == id || ticket.fromSiloId == id) && ticket.canEditSilo(id)) {
                        // A transfer is matched when this silo is at either end, so the same
                        // transfer ticket can be held by both silos it links.
                        var ticketIndex = 0
                        for (j in transferTickets) {
                            if (j.id == ticket.id) {
                                ticketIndex = -1
                                break
                            }
                            ticketIndex++
                        }
                        if (ticketIndex != -1) transferTickets.add(ticket)
                    }
                } else {
                    // Ticket belongs to this silo.
                    if (ticket.siloId == id) {
                        // Single-silo tickets are added without a canEditSilo check.
                        if (ticket.type == TicketType.Ingoing) {
                            // Add the ticket if it does not already exist.
                            var ticketIndex = 0
                            for (j in ingoingTickets) {
                                if (j.id == ticket.id) {
                                    ticketIndex = -1
                                    break
                                }
                                ticketIndex++
                            }
                            if (ticketIndex != -1) ingoingTickets.add(ticket)
                        }
                        // Ticket is outgoing
                        else if (ticket.type == TicketType.Outgoing) {
                            // Add the ticket delivery if it does not already exist.
                            var ticketIndex = 0
                            for (j in outgoingTickets) {
                                if (j.id == ticket.id) {
                                    ticketIndex = -1
                                    break
                                }
                                ticketIndex++
                            }
                            if (ticketIndex != -1) outgoingTickets.add(ticket)
                        }
                    }
                }
            }
        }

        // Recalculates once after the whole batch rather than once per ticket.
        calcCurrentUsed()
        semaphore.release()
    }

    /**
     * Adds an active ticket to the list for its type and skips an id already present. The ticket
     * is not checked against this silo's id or canEditSilo, so callers must pass only tickets that
     * belong here. Inactive tickets are ignored, but current and varieties are still recalculated.
     */
    fun addTicket(ticket: Ticket) {
        semaphore.acquire()
        if (ticket.status == TicketStatus.Active) {
            if (ticket.type == TicketType.Ingoing) {
                // Add the ticket if it does not already exist.
                var ticketIndex = 0
                for (j in ingoingTickets) {
                    if (j.id == ticket.id) {
                        ticketIndex = -1
                        break
                    }
                    ticketIndex++
                }
                if (ticketIndex != -1) ingoingTickets.add(ticket)
            } else if (ticket.type == TicketType.Outgoing) {
                // Add the ticket delivery if it does not already exist.
                var ticketIndex = 0
                for (j in outgoingTickets) {
                    if (j.id == ticket.id) {
                        ticketIndex = -1
                        break
                    }
                    ticketIndex++
                }
                if (ticketIndex != -1) outgoingTickets.add(ticket)
            } else if (ticket.type == TicketType.Transfer) {
                // Add the ticket delivery if it does not already exist.
                var ticketIndex = 0
                for (j in transferTickets) {
                    if (j.id == ticket.id) {
                        ticketIndex = -1
                        break
                    }
                    ticketIndex++
                }
                if (ticketIndex != -1) transferTickets.add(ticket)
            }
        }

        calcCurrentUsed()
        semaphore.release()
    }

    /**
     * Replaces the stored ticket with the same id in the list for the new ticket's type. The
     * ticket is removed instead when it is archived, or when canEditSilo no longer allows this
     * silo; that second test covers MultipleSilos tickets and every transfer. Returns true only
     * when a matching id was found. A ticket not yet held, or one whose type changed, gives false
     * and is not added. Current is recalculated either way.
     */
    fun updateTicket(ticket: Ticket): Boolean {
        var result = false

        semaphore.acquire()
        if (ticket.type == TicketType.Ingoing) {
            var ticketIndex = -1
            for (i in ingoingTickets.indices) {
                if (ingoingTickets[i].id == ticket.id) {
                    ticketIndex = i
                    break
                }
            }
            if (ticketIndex > -1) {
                // Remove the ticket if its status is set to "Archived".
                if (ticket.status == TicketStatus.Archived || (ticket.subType == TicketSubType.MultipleSilos && !ticket.canEditSilo(id)))
                    ingoingTickets.removeAt(ticketIndex)
                else ingoingTickets[ticketIndex] = ticket
                result = true
            }
        } else if (ticket.type == TicketType.Outgoing) {
            var ticketIndex = -1
            for (i in outgoingTickets.indices) {
                if (outgoingTickets[i].id == ticket.id) {
                    ticketIndex = i
                    break
                }
            }
            if (ticketIndex > -1) {
                // Remove the ticket if its status is set to "Archived".
                if (ticket.status == TicketStatus.Archived || (ticket.subType == TicketSubType.MultipleSilos && !ticket.canEditSilo(id)))
                    outgoingTickets.removeAt(ticketIndex)
                else outgoingTickets[ticketIndex] = ticket
                result = true
            }
        } else if (ticket.type == TicketType.Transfer) {
            var ticketIndex = -1
            for (i in transferTickets.indices) {
                if (transferTickets[i].id == ticket.id) {
                    ticketIndex = i
                    break
                }
            }
            if (ticketIndex > -1) {
                // Remove the ticket if its status is set to "Archived".
                if (ticket.status == TicketStatus.Archived || !ticket.canEditSilo(id))
                    transferTickets.removeAt(ticketIndex)
                else transferTickets[ticketIndex] = ticket
                result = true
            }
        }

        calcCurrentUsed()

        semaphore.release()
        return result
    }

    /**
     * Removes by id from the list for the ticket's type. An unknown id leaves the lists unchanged,
     * and the totals are recalculated in every case.
     */
    fun removeTicket(ticket: Ticket) {
        semaphore.acquire()

        if (ticket.type == TicketType.Ingoing) {
            var ticketIndex = -1
            for (i in ingoingTickets.indices) {
                if (ingoingTickets[i].id == ticket.id) {
                    ticketIndex = i
                    break
                }
            }
            if (ticketIndex > -1) {
                ingoingTickets.removeAt(ticketIndex)
            }
        } else if (ticket.type == TicketType.Outgoing) {
            var ticketIndex = -1
            for (i in outgoingTickets.indices) {
                if (outgoingTickets[i].id == ticket.id) {
                    ticketIndex = i
                    break
                }
            }
            if (ticketIndex > -1) {
                outgoingTickets.removeAt(ticketIndex)
            }
        } else if (ticket.type == TicketType.Transfer) {
            var ticketIndex = -1
            for (i in transferTickets.indices) {
                if (transferTickets[i].id == ticket.id) {
                    ticketIndex = i
                    break
                }
            }
            if (ticketIndex > -1) {
                transferTickets.removeAt(ticketIndex)
            }
        }

        calcCurrentUsed()

        semaphore.release()
    }

    /**
     * Calls the archive ticket function on all of the silo's tickets in preparation for archiving.
     */
    fun archiveTickets() {
        semaphore.acquire()

        // A MultipleSilos ticket gets this silo appended to its archived silos and saved through
        // updateArchivedSilos. Other ingoing and outgoing tickets are updated with status
        // Archived. Transfers always take the archived-silo route.
        for (ticket in ingoingTickets) {
            if (ticket.subType == TicketSubType.MultipleSilos) {
                ticket.appendArchivedSilo(id)
                ticket.updateArchivedSilos()
            } else {
                ticket.update(hashMapOf("status" to TicketStatus.Archived.ordinal))
            }
        }
        // Clearing after the loop, not inside it, keeps the iteration from changing the list it
        // walks.
        ingoingTickets.clear()

        for (ticket in outgoingTickets) {
            if (ticket.subType == TicketSubType.MultipleSilos) {
                ticket.appendArchivedSilo(id)
                ticket.updateArchivedSilos()
            } else {
                ticket.update(hashMapOf("status" to TicketStatus.Archived.ordinal))
            }
        }
        outgoingTickets.clear()

        for (ticket in transferTickets) {
            ticket.appendArchivedSilo(id)
            ticket.updateArchivedSilos()
        }
        transferTickets.clear()

        // The totals are zeroed directly instead of recalculated, and varieties is left unchanged.
        useAdj = 0.0
        current = 0.0
        semaphore.release()
    }

    /**
     * Merges by variety id: a match has its amount increased by variety.amount, and otherwise the
     * passed object itself is stored. calcCurrentUsed passes copies, because a stored object is
     * later changed by addAmount and subAmount. This method does not take the semaphore; within
     * this class it is called from calcCurrentUsed, which already holds it.
     */
    fun addVariety(variety: TicketCultivarVariety) {
        var index = -1
        for (i in varieties.indices) {
            if (varieties[i].id == variety.id) {
                index = i
                break
            }
        }

        if (index > -1) varieties[index].addAmount(variety.amount)
        else varieties.add(variety)
    }

    /**
     * Subtracts from the matching held variety and drops it once its amount reaches zero or below.
     * A variety this silo does not hold is ignored. The passed object is only read.
     */
    fun subVariety(variety: TicketCultivarVariety) {
        var index = -1
        for (i in varieties.indices) {
            if (varieties[i].id == variety.id) {
                index = i
                break
            }
        }

        if (index > -1) {
            varieties[index].subAmount(variety.amount)
            if (varieties[index].amount <= 0.0) varieties.removeAt(index)
        }
    }

    /**
     * Rebuilds current and varieties from the three ticket lists, and callers must hold the
     * semaphore. Ingoing tickets are applied first, then outgoing ones, then transfers. The order
     * matters because subVariety reduces only varieties already present, so an outgoing variety
     * met before its ingoing one would be ignored.
     */
    private fun calcCurrentUsed() {
        // Add up the ingoing ticket amounts.
        current = 0.0
        varieties.clear()

        // Ingoing tickets
        for (ticket in ingoingTickets) {
            // Increase the current amount for the silo.
            val amountPair = ticket.getAmountForSilo(id)
            // getAmountForSilo gives this silo's share of the ticket, which is converted here from
            // tonnes into the silo's units. The Boolean half of the pair is read only for
            // transfers.
            current += convertVolume(amountPair.first, SiloUnits.Tonnes)

            // Adjust the varieties as well.
            if (ticket.varieties.isNotEmpty()) {
                if (ticket.subType == TicketSubType.MultipleSilos) {
                    // Percentages become actual amounts from the full ticket amount and are then
                    // cut to this silo's share. A 40 t ticket with a 25% variety and a 50% share
                    // for this silo adds 40 × 0.25 × 0.5 = 5 t of that variety. Variety amounts
                    // are not converted into the silo's units.
                    val pct = ticket.getPercentageForSilo(id) / 100.0

                    for (variety in ticket.varieties) {
                        if (variety.amountType == SiloAmountsType.Actual) {
                            // The copy keeps the ticket's own variety object from being changed
                            // when addVariety stores it or increases it.
                            val v = variety.copy()
                            v.amount *= pct
                            addVariety(v)
                        } else {
                            val v = variety.copy()
                            v.amountType = SiloAmountsType.Actual
                            v.amount /= 100.0
                            v.amount *= ticket.getAmount().first
                            v.amount *= pct
                            addVariety(v)
                        }
                    }
                } else {
                    for (variety in ticket.varieties) {
                        // A single-silo ticket puts its whole amount in this silo, so percentage
                        // varieties scale by the full ticket amount: 30% of a 20 t ticket adds 6
                        // t.
                        if (variety.amountType == SiloAmountsType.Actual) addVariety(variety.copy())
                        else {
                            val v = variety.copy()
                            v.amountType = SiloAmountsType.Actual
                            v.amount /= 100
                            v.amount *= ticket.getAmount().first
                            addVariety(v)
                        }
                    }
                }
            }
        }

        // Outgoing tickets
        for (ticket in outgoingTickets) {
            // Decrease the current amount for the silo.
            val amountPair = ticket.getAmountForSilo(id)
            current -= convertVolume(amountPair.first, SiloUnits.Tonnes)

            // Adjust the varieties as well.
            if (ticket.varieties.isNotEmpty()) {
                // Only varieties this silo already holds are kept, each as a percentage of the
                // ticket amount. They are then rescaled to sum to 100% and spread over this silo's
                // share of the ticket. For example, with a 30 t ticket taken all from this silo, A
                // given as 10 t (33.3%) and B as 50%, the sum is 83.3%. A then takes 12 and B
                // takes 18; with a 15 t share, 6 and 9. If only A is held, A takes the whole share.
                if (ticket.subType == TicketSubType.MultipleSilos) {
                    val newVarieties = ArrayList<TicketCultivarVariety>()
                    val amount = ticket.getAmount().first
                    for (ticketVariety in ticket.varieties) {
                        var foundVariety : TicketCultivarVariety? = null
                        for (silosVariety in varieties) {
                            if (silosVariety.id == ticketVariety.id) {
                                foundVariety = silosVariety
                                break
                            }
                        }
                        // A ticket variety that this silo does not hold is left out, so its share
                        // is spread over the varieties that remain.
                        if (foundVariety != null) {
                            if (ticketVariety.amountType == SiloAmountsType.Actual) {
                                val percentageVariety = ticketVariety.copy()
                                percentageVariety.amountType = SiloAmountsType.Percentage
                                // A zero ticket amount would divide by zero, so the variety is
                                // given 0% instead.
                                if (amount > 0.0) percentageVariety.amount /= amount
                                else percentageVariety.amount = 0.0
                                percentageVariety.amount *= 100.0
                                newVarieties.add(percentageVariety)
                            } else {
                                newVarieties.add(ticketVariety)
                            }
                        }
                    }

                    var sum = 0.0
                    for (newVariety in newVarieties)
                        sum += newVariety.amount

                    for (newVariety in newVarieties) {
                        val v = newVariety.copy()
                        v.amountType = SiloAmountsType.Actual
                        // If the kept varieties sum to zero, each subtracts nothing. Otherwise
                        // each variety takes its fraction of this silo's share, amountPair.first.
                        if (sum > 0.0) v.amount /= sum
                        else v.amount = 0.0
                        v.amount *= amountPair.first

                        subVariety(v)
                    }
                } else {
                    for (variety in ticket.varieties) {
                        // Single-silo outgoing varieties are subtracted as given. Percentages are
                        // scaled by the full ticket amount, so 50% of a 12 t ticket takes 6 t.
                        if (variety.amountType == SiloAmountsType.Actual) subVariety(variety)
                        else {
                            val v = variety.copy()
                            v.amountType = SiloAmountsType.Actual
                            v.amount /= 100
                            v.amount *= ticket.getAmount().first
                            subVariety(v)
                        }
                    }
                }
            }
        }

        // Transfer tickets
        for (ticket in transferTickets) {
            // Transfer tickets have the ability to increase or decrease a silo's amount.
            val amountPair = ticket.getAmountForSilo(id)
            // The Boolean half of the pair decides the direction. Both directions scale percentage
            // varieties by the whole ticket amount, not by this silo's share.
            if (amountPair.second) {
                // Increase the current amount for the silo.
                current += convertVolume(amountPair.first, SiloUnits.Tonnes)

                // Adjust the varieties as well.
                if (ticket.varieties.isNotEmpty()) {
                    for (variety in ticket.varieties) {
                        if (variety.amountType == SiloAmountsType.Actual) addVariety(variety.copy())
                        else {
                            val v = variety.copy()
                            v.amountType = SiloAmountsType.Actual
                            v.amount /= 100
                            v.amount *= ticket.getAmount().first
                            addVariety(v)
                        }
                    }
                }
            } else {
                // Decrease the current amount for the silo.
                current -= convertVolume(amountPair.first, SiloUnits.Tonnes)

                // Adjust the varieties as well.
                if (ticket.varieties.isNotEmpty()) {
                    for (variety in ticket.varieties) {
                        if (variety.amountType == SiloAmountsType.Actual) subVariety(variety)
                        else {
                            val v = variety.copy()
                            v.amountType = SiloAmountsType.Actual
                            v.amount /= 100
                            v.amount *= ticket.getAmount().first
                            subVariety(v)
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats capacity in the app-wide silo units from GeneralHelper.general. A 100 t silo shown
     * in CubicMetres becomes doubleToString of 125 followed by the unit string.
     */
    fun capacityString(): String {
        val cap = convertCapacity(GeneralHelper.general.siloUnits())
        return GeneralHelper.doubleToString(cap) + " " + GeneralHelper.general.siloUnits().string()
    }

    /**
     * Checks the emptyCultivar marker first, then the cultivar list, then the free-text contents,
     * and returns Unknown when all three give nothing.
     */
    fun getCultivarName(): String {
        return if (cultivarId == "emptyCultivar") "Empty"
        else {
            val cultivar = GeneralHelper.getCultivar(cultivarId, GeneralHelper.cultivars)
            if (cultivar != null) cultivar.name
            else if (contents.isNotEmpty()) contents
            else "Unknown"
        }
    }

    /**
     * Uses the filled icon when current plus useAdj is above zero, the same raw sum that isEmpty
     * tests.
     */
    @DrawableRes
    fun icon(): Int {
        return if (current + useAdj > 0) R.drawable.ic_silos_filled
        else R.drawable.ic_silos
    }

    /**
     * Archived silos are grey whatever the value. Otherwise a used percentage below 0 or above
     * 100, as calcUsedCapacity can return, is flagged, while exactly 0 and exactly 100 count as
     * normal.
     */
    @ColorRes
    fun capacityIconColour(used: Double): Int {
        return when {
            status == SiloStatus.Archived.ordinal -> R.color.med_grey
            used < 0.0 || used > 100.0 -> R.color.inventory_negative
            else -> R.color.silo_colour
        }
    }

    /**
     * Uses the same thresholds as capacityIconColour and differs only in the normal colour.
     */
    @ColorRes
    fun capacityTextColour(used: Double): Int {
        return when {
            status == SiloStatus.Archived.ordinal -> R.color.med_grey
            used < 0.0 || used > 100.0 -> R.color.inventory_negative
            else -> R.color.colourFsBlack
        }
    }

    /**
     * An empty name becomes No description, and archived silos get a suffix, so an unnamed
     * archived silo shows No description (Archived).
     */
    fun displayName(): String {
        var n = name
        if (n.isEmpty()) n = "No description"

        if (status == SiloStatus.Archived.ordinal) n += " (Archived)"

        return n
    }

    fun hasLocation() = lat != null && lng != null

    /**
     * Sorts numbers inside names by value when both names contain digits. Both names are
     * lowercased and split on digit runs, then compared by the text before the first number. If
     * that ties, the first number in each is compared as an Int, and a tie there falls back to
     * plain string order. For example, silo 2 sorts before silo 10, because the prefixes match and
     * 2 minus 10 is negative, whereas plain order would put silo 10 first.
     */
    override fun compareTo(other: Silo): Int {
        val string1 = name.lowercase(Locale.ROOT)
        val string2 = other.name.lowercase(Locale.ROOT)
        val regex = """\d+""".toRegex()

        // Splitting on digit runs gives a single piece when a name has no digits, so such names
        // skip to the plain comparison at the end.
        val split1 = string1.split(regex)
        val split2 = string2.split(regex)

        if (split1.isNotEmpty() && split2.isNotEmpty() && split1.size != 1 && split2.size != 1) {
            val start = split1[0].compareTo(split2[0])
            if (start != 0) return start

            // Non-digits become spaces, the result is trimmed, and everything after the first
            // space is cut away, leaving the first digit run: silo 12 b 3 gives 12. A digit run
            // too long for Int makes toInt throw NumberFormatException.
            val trimmed1 = """\D""".toRegex().replace(string1, " ").trim().replaceAfter(" ", "").trim()
            val trimmed2 = """\D""".toRegex().replace(string2, " ").trim().replaceAfter(" ", "").trim()

            val end = trimmed1.toInt() - trimmed2.toInt()

            return if (end != 0) end
            else string1.compareTo(string2)
        }

        return string1.compareTo(string2)
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the static CREATOR field, which this companion object
     * provides under that name.
     */
    companion object CREATOR : Parcelable.Creator<Silo> {
        override fun createFromParcel(parcel: Parcel): Silo {
            return Silo(parcel)
        }

        override fun newArray(size: Int): Array<Silo?> {
            return arrayOfNulls<Silo>(size)
        }
    }
}
