package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.FuelUnits
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.Locale
import java.util.concurrent.Semaphore

/**
 * A fuel tank on a farm, stored at subscribers/<id>/farms/<farmId>/fuelTanks/<id>. The total held
 * is the stored "remaining" field in the tank's own units; the ticket lists only hold the tickets a
 * screen has loaded and do not change it.
 */
class FuelTank() : Parcelable, Comparable<FuelTank> {
    var id: String = ""
    var name: String = ""
    var capacity: Int = 0
    var remaining: Double = 0.0
    var units: Int = FuelUnits.Litres.ordinal
    var type: Int = FuelType.Diesel.ordinal
    var status: Int = FuelTankStatus.Normal.ordinal
    var lat: Double? = null
    var lng: Double? = null
    var url = ""

    private val ingoingTickets = ArrayList<FuelTicket>()
    private val outgoingTickets = ArrayList<FuelTicket>()
    private val transferTickets = ArrayList<FuelTicket>()
    private val stocktakeTickets = ArrayList<FuelTicket>()

    // Not reentrant: a locked method must not call another locked method.
    private val semaphore = Semaphore(1, true)

    /**
     * Read order must match writeToParcel. Ticket lists are not parcelled.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        capacity = parcel.readInt()
        remaining = parcel.readDouble()
        units = parcel.readInt()
        type = parcel.readInt()
        status = parcel.readInt()
        // 100.0 and 200.0 mark a null latitude and longitude.
        val tempLat = parcel.readDouble()
        if (tempLat != 100.0) lat = tempLat
        val tempLng = parcel.readDouble()
        if (tempLng != 200.0) lng = tempLng
        url = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(capacity)
        parcel.writeDouble(remaining)
        parcel.writeInt(units)
        parcel.writeInt(type)
        parcel.writeInt(status)
        parcel.writeDouble(lat ?: 100.0)
        parcel.writeDouble(lng ?: 200.0)
        parcel.writeString(url)
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        url = snapshot.ref.toString()

        val m = snapshot.value
        if (m is HashMap<*, *>) {
            val map = m as HashMap<String, Any>
            name = map["name"] as? String ?: ""
            capacity = GeneralHelper.getDateValue(map["capacity"]).toInt()
            remaining = GeneralHelper.getDateValue(map["remaining"])
            units = (map["units"] as? Long)?.toInt() ?: FuelUnits.Litres.ordinal
            type = (map["type"] as? Long)?.toInt() ?: FuelType.Diesel.ordinal
            status = (map["status"] as? Long)?.toInt() ?: FuelTankStatus.Normal.ordinal
            lat = (map["lat"] as? Number)?.toDouble()
            lng = (map["lng"] as? Number)?.toDouble()
        }
    }

    /**
     * Takes the whole tank map or a single child named by its key. Absent or mistyped values keep
     * the current field.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val m = snapshot.value
        val map: Map<*, *> = if (m is HashMap<*, *>) m else hashMapOf(snapshot.key to m)
        (map["name"] as? String)?.let { name = it }
        (map["capacity"] as? Number)?.let { capacity = it.toInt() }
        (map["remaining"] as? Number)?.let { remaining = it.toDouble() }
        (map["units"] as? Number)?.let { units = it.toInt() }
        (map["type"] as? Number)?.let { type = it.toInt() }
        (map["status"] as? Number)?.let { status = it.toInt() }
        (map["lat"] as? Number)?.let { lat = it.toDouble() }
        (map["lng"] as? Number)?.let { lng = it.toDouble() }
    }

    /**
     * Applies the values of matching type locally, then writes the whole map to the database when
     * the tank came from a snapshot.
     */
    fun update(updates: HashMap<String, Any>) {
        (updates["name"] as? String)?.let { name = it }
        (updates["capacity"] as? Int)?.let { capacity = it }
        (updates["remaining"] as? Number)?.let { remaining = it.toDouble() }
        (updates["units"] as? Int)?.let { units = it }
        (updates["type"] as? Int)?.let { type = it }
        (updates["status"] as? Int)?.let { status = it }
        (updates["lat"] as? Double)?.let { lat = it }
        (updates["lng"] as? Double)?.let { lng = it }

        if (url.isNotEmpty()) FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
    }

    fun clearLocation() {
        lat = null
        lng = null
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("lat").removeValue()
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("lng").removeValue()
        }
    }

    fun hasLocation() = lat != null && lng != null

    fun units(): FuelUnits = FuelUnits.valueOf(units) ?: FuelUnits.Litres

    fun type(): FuelType = FuelType.valueOf(type) ?: FuelType.Diesel

    fun status(): FuelTankStatus = FuelTankStatus.valueOf(status) ?: FuelTankStatus.Normal

    /**
     * Gallons are US gallons of 3.78541 litres.
     */
    private fun convert(value: Double, fromUnits: FuelUnits, toUnits: FuelUnits): Double {
        return when {
            fromUnits == toUnits -> value
            fromUnits == FuelUnits.Litres -> value / 3.78541
            else -> value * 3.78541
        }
    }

    fun convertCapacity(fuelUnits: FuelUnits): Double = convert(capacity.toDouble(), units(), fuelUnits)

    fun convertTotal(fuelUnits: FuelUnits): Double = convert(remaining, units(), fuelUnits)

    fun getCurrentUsed(fuelUnits: FuelUnits): Double {
        val used = convertTotal(fuelUnits)
        // Replaces a negative zero with 0.0.
        return if (used == 0.0) 0.0 else used
    }

    /**
     * Percentage full, clamped to 0..100. A capacity of zero or less gives 0.
     */
    fun calcUsedCapacity(): Double {
        if (capacity <= 0) return 0.0
        return calcUsedCapacityNoChecks().coerceIn(0.0, 100.0)
    }

    /**
     * Percentage full; can fall below 0 or exceed 100 so colour() can flag it.
     */
    fun calcUsedCapacityNoChecks(): Double {
        if (capacity <= 0) return 0.0
        return (remaining / capacity.toDouble()) * 100.0
    }

    /**
     * The amount is in the app-wide fuel units, as entered on a ticket.
     */
    fun willAddAmountGoOverCapacity(add: Double): Boolean {
        val fuelUnits = GeneralHelper.general.fuelUnits()
        return convertTotal(fuelUnits) + add > convertCapacity(fuelUnits)
    }

    fun willSubtractAmountGoNegative(subtract: Double): Boolean {
        return convertTotal(GeneralHelper.general.fuelUnits()) - subtract < 0.0
    }

    private fun ticketList(ticket: FuelTicket): ArrayList<FuelTicket> {
        return when (ticket.type) {
            TicketType.Ingoing -> ingoingTickets
            TicketType.Outgoing -> outgoingTickets
            TicketType.Transfer -> transferTickets
            TicketType.Stocktake -> stocktakeTickets
        }
    }

    /**
     * A ticket whose id is already in the list for its type is ignored.
     */
    fun addTicket(ticket: FuelTicket) {
        semaphore.acquire()
        val list = ticketList(ticket)
        if (list.none { it.id == ticket.id }) list.add(ticket)
        semaphore.release()
    }

    /**
     * Replaces the ticket with the same id in the list for its type; unknown ids are ignored.
     */
    fun updateTicket(ticket: FuelTicket): Boolean {
        semaphore.acquire()
        val list = ticketList(ticket)
        val index = list.indexOfFirst { it.id == ticket.id }
        if (index > -1) list[index] = ticket
        semaphore.release()
        return index > -1
    }

    fun removeTicket(ticket: FuelTicket) {
        semaphore.acquire()
        ticketList(ticket).removeAll { it.id == ticket.id }
        semaphore.release()
    }

    fun removeAllTickets() {
        semaphore.acquire()
        ingoingTickets.clear()
        outgoingTickets.clear()
        transferTickets.clear()
        stocktakeTickets.clear()
        semaphore.release()
    }

    fun getIngoingTickets(): List<FuelTicket> = ingoingTickets

    fun getOutgoingTickets(): List<FuelTicket> = outgoingTickets

    fun getTransferTickets(): List<FuelTicket> = transferTickets

    fun getStocktakeTickets(): List<FuelTicket> = stocktakeTickets

    @DrawableRes
    fun icon(): Int = R.drawable.ic_fuel_drum

    /**
     * Colour for the amount: out of range (below empty or over capacity) shows as negative.
     */
    @ColorRes
    fun colour(): Int {
        val ratio = calcUsedCapacityNoChecks()
        return if (ratio < 0.0 || ratio > 100.0) R.color.inventory_negative else R.color.fuel_colour
    }

    /**
     * A colour value, not a resource: red when out of range, otherwise black.
     */
    fun textColour(): Int {
        val ratio = calcUsedCapacityNoChecks()
        return if (ratio < 0.0 || ratio > 100.0) -65536 else -16777216
    }

    /**
     * Colour in the farm's asset list: archived tanks are greyed.
     */
    @ColorRes
    fun colourAsset(): Int {
        return if (status() == FuelTankStatus.Archived) R.color.med_grey else R.color.fuel_colour
    }

    fun displayName(): String {
        var n = name
        if (n.isEmpty()) n = "No description"
        if (status() != FuelTankStatus.Normal) n += " (${status().string()})"
        return n
    }

    /**
     * Capacity in the app-wide fuel units, e.g. "1000 litres".
     */
    fun capacityString(): String {
        val fuelUnits = GeneralHelper.general.fuelUnits()
        return GeneralHelper.doubleToString(convertCapacity(fuelUnits)) + " " + fuelUnits.string()
    }

    fun capacityDisplay(): String = type().string() + ", " + capacityString()

    /**
     * Contents in the app-wide fuel units, e.g. "Diesel, 450 litres".
     */
    fun totalDisplay(): String {
        val fuelUnits = GeneralHelper.general.fuelUnits()
        return type().string() + ", " + GeneralHelper.doubleToString(getCurrentUsed(fuelUnits)) + " " + fuelUnits.string()
    }

    /**
     * Orders by name, ignoring case.
     */
    fun compareFuelTanks(other: FuelTank): Int {
        return name.lowercase(Locale.ROOT).compareTo(other.name.lowercase(Locale.ROOT))
    }

    override fun compareTo(other: FuelTank): Int = compareFuelTanks(other)

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FuelTank> {
        override fun createFromParcel(parcel: Parcel): FuelTank {
            return FuelTank(parcel)
        }

        override fun newArray(size: Int): Array<FuelTank?> {
            return arrayOfNulls(size)
        }
    }
}
