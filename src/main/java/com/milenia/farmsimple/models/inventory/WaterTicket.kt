/*
 * Keeps one water ticket as an in-memory record that can be filled from a realtime database
 * snapshot, a plain string-keyed map or an Android Parcel, and written back to the database. Each
 * source has its own reader, and each reader tolerates missing or wrongly typed values by keeping
 * or falling back to defaults. Child snapshots can be applied one key at a time through
 * updateFromSnapshot and removeFromSnapshot. The equipment and licence lists are kept free of
 * duplicate ids by addEquipment and addLicence. The url field connects the reading and writing
 * paths: update and commit write only when it is set, and in the code shown only the snapshot
 * constructor, copy and the Parcel constructor give it a value.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

import java.text.DateFormat
import java.util.Date

/**
 * The no-argument primary constructor yields a ticket with every field at its default, and each
 * secondary constructor calls it first and then overwrites fields, so a value absent from the
 * source keeps the default declared below.
 */
class WaterTicket() : Parcelable {

    // Properties
    var readOnly: Boolean = false
    /**
     * Database key of the ticket; the map constructors take it as an argument rather than reading
     * it from the data, and commit never writes it.
     */
    var id: String = ""
    var jobId: String = ""
    var jobDescription: String = ""
    var notes: String = ""
    var operatorId: String = ""
    var operatorName: String = ""
    var storageId: String = ""
    var storageName: String = ""
    var fromStorageId: String = ""
    var fromStorageName: String = ""
    var linkType: WaterLinkType = WaterLinkType.NoLink
    var status: TicketStatus = TicketStatus.Active
    var type: TicketType = TicketType.Ingoing
    var units: WaterUnits = WaterUnits.Megalitres
    var fromUnits: WaterUnits = WaterUnits.Megalitres
    var waterMeteringType: WaterMeteringType = WaterMeteringType.Unmetered
    var equipment: ArrayList<IrrigationEquipment> = arrayListOf()
    var licences: ArrayList<TicketWaterLicence> = arrayListOf()

    /**
     * Full location of the ticket in the database; an empty string stops update and commit from
     * writing anything, so a ticket built by the no-argument or map constructor stays local.
     */
    var url: String = ""
    /**
     * Sequence number shown by buildIdentifier; zero is read there as no number assigned.
     */
    var number: Int = 0
    var amount: Double = 0.0
    /**
     * Seconds since the epoch, which the formatting methods multiply by 1000 to get milliseconds;
     * zero is shown as "None".
     */
    var date: Double = 0.0

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a field must be done in both places or every later value is read from the wrong
     * offset.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        jobId = parcel.readString() ?: ""
        jobDescription = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        operatorId = parcel.readString() ?: ""
        operatorName = parcel.readString() ?: ""
        storageId = parcel.readString() ?: ""
        storageName = parcel.readString() ?: ""
        fromStorageId = parcel.readString() ?: ""
        fromStorageName = parcel.readString() ?: ""

        number = parcel.readInt()
        amount = parcel.readDouble()
        date = parcel.readDouble()

        // Enums are carried as ordinals, so this round trip gives back the same constants only
        // when each fromInt maps an ordinal to the constant that has it.
        linkType = WaterLinkType.fromInt(parcel.readInt())
        status = TicketStatus.fromInt(parcel.readInt())
        type = TicketType.fromInt(parcel.readInt())
        units = WaterUnits.fromInt(parcel.readInt())
        fromUnits = WaterUnits.fromInt(parcel.readInt())
        waterMeteringType = WaterMeteringType.fromInt(parcel.readInt())

        // readArrayList needs a class loader that can load the element type, hence one taken from
        // each element class; the unchecked cast relies on writeToParcel having written a list of
        // that type.
        equipment = parcel.readArrayList(IrrigationEquipment::class.java.classLoader) as ArrayList<IrrigationEquipment>
        licences = parcel.readArrayList(TicketWaterLicence::class.java.classLoader) as ArrayList<TicketWaterLicence>
        // url is read last because writeToParcel writes it last, after both lists; readOnly is
        // neither written nor read, so a ticket rebuilt from a Parcel has readOnly false.
        url = parcel.readString() ?: ""
    }

    /**
     * Strings first, then number, amount and date, then six enum ordinals, then the two lists and
     * finally url; the Parcel constructor reads back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(jobId)
        parcel.writeString(jobDescription)
        parcel.writeString(notes)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)
        parcel.writeString(storageId)
        parcel.writeString(storageName)
        parcel.writeString(fromStorageId)
        parcel.writeString(fromStorageName)
        parcel.writeInt(number)
        parcel.writeDouble(amount)
        parcel.writeDouble(date)
        // Writing the ordinal ties the parcelled value to the order of constants in each enum, so
        // reordering an enum changes what a parcelled ticket decodes to.
        parcel.writeInt(linkType.ordinal)
        parcel.writeInt(status.ordinal)
        parcel.writeInt(type.ordinal)
        parcel.writeInt(units.ordinal)
        parcel.writeInt(fromUnits.ordinal)
        parcel.writeInt(waterMeteringType.ordinal)
        parcel.writeList(equipment)
        parcel.writeList(licences)
        parcel.writeString(url)
    }

    /**
     * Zero reports no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Snapshot constructor
    constructor(id: String, snapshot: DataSnapshot) : this() {
        // Builds a ticket from a whole-ticket snapshot: every field is set, falling back to the
        // same defaults as the declarations when a key is missing or has an unexpected type, and a
        // snapshot whose value is not a map leaves everything but id and url at defaults.
        this.id = id
        // The reference's string form is the full location, which update and commit later turn
        // back into a reference with getReferenceFromUrl.
        url = snapshot.ref.toString()
        val value: Any? = snapshot.value
        // The database client returns child maps as HashMap, with integers as Long and fractional
        // numbers as Double, which is why the numeric reads below accept more than one boxed type.
        if (value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST") val data = value as HashMap<String, Any?>
            // The apply block runs with the looked-up value as this, so the outer ticket has to be
            // named with this@WaterTicket; a missing key gives null, which fails the String check
            // and yields "".
            data["jobId"].apply { this@WaterTicket.jobId = if (this is String) this else "" }
            data["jobDescription"].apply { this@WaterTicket.jobDescription = if (this is String) this else "" }
            data["notes"].apply { this@WaterTicket.notes = if (this is String) this else "" }
            data["operatorId"].apply { this@WaterTicket.operatorId = if (this is String) this else "" }
            data["operatorName"].apply { this@WaterTicket.operatorName = if (this is String) this else "" }
            data["storageId"].apply { this@WaterTicket.storageId = if (this is String) this else "" }
            data["storageName"].apply { this@WaterTicket.storageName = if (this is String) this else "" }
            data["fromStorageId"].apply { this@WaterTicket.fromStorageId = if (this is String) this else "" }
            data["fromStorageName"].apply { this@WaterTicket.fromStorageName = if (this is String) this else "" }
            // Accepts Int, Double or Long; a Double is truncated toward zero, so 12.9 becomes 12,
            // and any other type gives 0.
            data["number"].apply { this@WaterTicket.number = when (this) { is Int -> this; is Double -> this.toInt(); is Long -> this.toInt(); else -> 0 } }
            // A whole number such as 5 comes back from the database as Long 5 and is widened to
            // 5.0; Int is not accepted here and falls to 0.0.
            data["amount"].apply { this@WaterTicket.amount = when (this) { is Double -> this; is Long -> this.toDouble(); else -> 0.0 } }
            data["date"].apply { this@WaterTicket.date = when (this) { is Double -> this; is Long -> this.toDouble(); else -> 0.0 } }
            // Enums arrive as stored ordinals, normally Long from the database; a missing or
            // non-integer value gives the declared default constant.
            data["linkType"].apply { this@WaterTicket.linkType = when (this) { is Int -> WaterLinkType.fromInt(this); is Long -> WaterLinkType.fromInt(this.toInt()); else -> WaterLinkType.NoLink } }
            data["status"].apply { this@WaterTicket.status = when (this) { is Int -> TicketStatus.fromInt(this); is Long -> TicketStatus.fromInt(this.toInt()); else -> TicketStatus.Active } }
            data["type"].apply { this@WaterTicket.type = when (this) { is Int -> TicketType.fromInt(this); is Long -> TicketType.fromInt(this.toInt()); else -> TicketType.Ingoing } }
            data["units"].apply { this@WaterTicket.units = when (this) { is Int -> WaterUnits.fromInt(this); is Long -> WaterUnits.fromInt(this.toInt()); else -> WaterUnits.Megalitres } }
            data["fromUnits"].apply { this@WaterTicket.fromUnits = when (this) { is Int -> WaterUnits.fromInt(this); is Long -> WaterUnits.fromInt(this.toInt()); else -> WaterUnits.Megalitres } }
            data["waterMeteringType"].apply { this@WaterTicket.waterMeteringType = when (this) { is Int -> WaterMeteringType.fromInt(this); is Long -> WaterMeteringType.fromInt(this.toInt()); else -> WaterMeteringType.Unmetered } }
            // Equipment is stored as a map from equipment id to that item's field map; entries
            // whose value is not a map are skipped.
            data["equipment"].apply {
                if (this is HashMap<*, *>) {
                    // Clearing first makes the list mirror the snapshot exactly, dropping any item
                    // the snapshot no longer holds.
                    equipment.clear()
                    @Suppress("UNCHECKED_CAST") val equipmentMap = this as HashMap<String, HashMap<String, Any>>
                    for ((key, value) in equipmentMap.iterator()) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST") addEquipment(key, value as HashMap<String,Any>)
                        }
                    }
                    // Sorting by name gives a stable display order, since map iteration order does
                    // not follow insertion or key order; lists of zero or one item are left as
                    // they are.
                    if (equipment.size > 1) {
                        equipment.sortBy { it.name }
                    }
                }
            }
            data["licences"].apply {
                if (this is HashMap<*,*>) {
                    licences.clear()
                    @Suppress("UNCHECKED_CAST") val licenceMap = this as HashMap<String, Any>
                    for ((key, value) in licenceMap.iterator()) {
                        if (key is String && value is HashMap<*,*>) {
                            @Suppress("UNCHECKED_CAST") addLicence(key, value as HashMap<String,Any>)
                        }
                    }
                    if (licences.size > 1) {
                        licences.sortBy { it.name }
                    }
                }
            }
        }
    }

    // String Map constructor
    constructor(inputId: String, data: HashMap<String,Any>) : this() {
        // Builds a ticket from an in-memory map; only values already of the exact expected type
        // are taken, and anything else leaves the declared default in place.
        id = inputId
        // Unlike the snapshot constructor there is no conversion from other types, so a key with
        // the wrong type or no entry simply keeps the default.
        data["jobId"].apply { if (this is String) jobId = this }
        data["jobDescription"].apply { if (this is String) jobDescription = this }
        data["notes"].apply { if (this is String) notes = this }
        data["operatorId"].apply { if (this is String) operatorId = this }
        data["operatorName"].apply { if (this is String) operatorName = this }
        data["storageId"].apply { if (this is String) storageId = this }
        data["storageName"].apply { if (this is String) storageName = this }
        data["fromStorageId"].apply { if (this is String) fromStorageId = this }
        data["fromStorageName"].apply { if (this is String) fromStorageName = this }
        // Only Int is accepted for number and enum codes and only Double for amount and date, so a
        // map carrying Long values, as database maps do, leaves these fields at their defaults.
        data["number"].apply { if (this is Int) number = this }
        data["amount"].apply { if (this is Double) amount = this }
        data["date"].apply { if (this is Double) date = this }
        data["linkType"].apply { if (this is Int) linkType = WaterLinkType.fromInt(this) }
        data["status"].apply { if (this is Int) status = TicketStatus.fromInt(this) }
        data["type"].apply { if (this is Int) type = TicketType.fromInt(this) }
        data["units"].apply { if (this is Int) units = WaterUnits.fromInt(this) }
        data["fromUnits"].apply { if (this is Int) fromUnits = WaterUnits.fromInt(this) }
        data["waterMeteringType"].apply { if (this is Int) waterMeteringType = WaterMeteringType.fromInt(this) }
        // Items are merged through addEquipment onto an empty list and not sorted, so their order
        // follows the map's iteration order.
        data["equipment"].apply {
            if (this is HashMap<*, *>) {
                @Suppress("UNCHECKED_CAST") val equipmentMap = this as HashMap<String, HashMap<String, Any>>
                for ((key, value) in equipmentMap.iterator()) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST") addEquipment(key, value as HashMap<String,Any>)
                    }
                }
            }
        }
        data["licences"].apply {
            if (this is HashMap<*, *>) {
                @Suppress("UNCHECKED_CAST") val licenceMap = this as HashMap<String, HashMap<String, Any>>
                for ((key, value) in licenceMap.iterator()) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST") addLicence(key, value as HashMap<String,Any>)
                    }
                }
            }
        }
    }

    // Apply the updates locally, then push them to the ticket's url when one is set
    fun update(updates: HashMap<String, out Any?>) {
        // An empty map changes nothing locally, but the write below still runs whenever url is
        // set.
        if (updates.isNotEmpty()) {
            updates["jobId"].apply { if (this is String) this@WaterTicket.jobId = this }
            updates["jobDescription"].apply { if (this is String) this@WaterTicket.jobDescription = this }
            updates["notes"].apply { if (this is String) this@WaterTicket.notes = this }
            updates["operatorId"].apply { if (this is String) this@WaterTicket.operatorId = this }
            updates["operatorName"].apply { if (this is String) this@WaterTicket.operatorName = this }
            updates["storageId"].apply { if (this is String) this@WaterTicket.storageId = this }
            updates["storageName"].apply { if (this is String) this@WaterTicket.storageName = this }
            updates["fromStorageId"].apply { if (this is String) this@WaterTicket.fromStorageId = this }
            updates["fromStorageName"].apply { if (this is String) this@WaterTicket.fromStorageName = this }
            // Number accepts Int or Long, while amount accepts Double or Long; a key absent from
            // updates leaves its field unchanged rather than resetting it.
            updates["number"].apply { when (this) { is Int -> this@WaterTicket.number = this; is Long -> this@WaterTicket.number = this.toInt() } }
            updates["amount"].apply { when (this) { is Double -> this@WaterTicket.amount = this; is Long -> this@WaterTicket.amount = this.toDouble() } }
            // The date is normalised locally through GeneralHelper.getDateValue, but the unchanged
            // raw value is what the write below sends.
            updates["date"].apply { if (this is Double || this is Long) this@WaterTicket.date = GeneralHelper.getDateValue(this) }
            updates["linkType"].apply { if (this is Int) this@WaterTicket.linkType = WaterLinkType.fromInt(this) }
            updates["status"].apply { if (this is Int) this@WaterTicket.status = TicketStatus.fromInt(this) }
            updates["type"].apply { if (this is Int) this@WaterTicket.type = TicketType.fromInt(this) }
            updates["units"].apply { if (this is Int) this@WaterTicket.units = WaterUnits.fromInt(this) }
            updates["fromUnits"].apply { if (this is Int) this@WaterTicket.fromUnits = WaterUnits.fromInt(this) }
            updates["waterMeteringType"].apply { if (this is Int) this@WaterTicket.waterMeteringType = WaterMeteringType.fromInt(this) }
            // Equipment and licence entries are merged by id through addEquipment and addLicence:
            // matching items are replaced and new ones appended, nothing is removed, and the lists
            // are not re-sorted.
            updates["equipment"].apply {
                if (this is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST") val equipmentMap = this as HashMap<String, HashMap<String, Any>>
                    for ((key, value) in equipmentMap.iterator()) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST") addEquipment(key, value as HashMap<String,Any>)
                        }
                    }
                }
            }
            updates["licences"].apply {
                if (this is HashMap<*,*>) {
                    @Suppress("UNCHECKED_CAST") val licenceMap = this as HashMap<String, Any>
                    for ((key, value) in licenceMap.iterator()) {
                        if (key is String && value is HashMap<*,*>) {
                            @Suppress("UNCHECKED_CAST") addLicence(key, value as HashMap<String, Any>)
                        }
                    }
                }
            }
        }
        // The same map is sent as given, so keys this method does not apply locally are still
        // written to the database, and a null value there removes that child.
        if (url.count() > 0) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Applies a snapshot either of the whole ticket or of one child of it, as told apart by the
     * shape of its value and its key; fields not present in the snapshot keep their current
     * values.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val value: Any? = snapshot.value
        // A map value covers two cases: a whole-ticket snapshot, whose top-level keys set the
        // scalar fields, and a snapshot of the equipment or licences child, whose key selects the
        // list rebuild further down.
        if (value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST") val data = value as HashMap<String, Any>
            data["jobId"].apply { if (this is String) this@WaterTicket.jobId = this }
            data["jobDescription"].apply { if (this is String) this@WaterTicket.jobDescription = this }
            data["notes"].apply { if (this is String) this@WaterTicket.notes = this }
            data["operatorId"].apply { if (this is String) this@WaterTicket.operatorId = this }
            data["operatorName"].apply { if (this is String) this@WaterTicket.operatorName = this }
            data["storageId"].apply { if (this is String) this@WaterTicket.storageId = this }
            data["storageName"].apply { if (this is String) this@WaterTicket.storageName = this }
            data["fromStorageId"].apply { if (this is String) this@WaterTicket.fromStorageId = this }
            data["fromStorageName"].apply { if (this is String) this@WaterTicket.fromStorageName = this }
            // Accepts Long, Double or Int, with a Double truncated toward zero, for example 3.7
            // becomes 3; any other type leaves number unchanged.
            data["number"].apply { if (this is Long) this@WaterTicket.number = this.toInt() else if (this is Double) this@WaterTicket.number = this.toInt() else  if (this is Int) this@WaterTicket.number = this }
            data["amount"].apply { if (this is Long) this@WaterTicket.amount = this.toDouble() else if (this is Double) this@WaterTicket.amount = this }
            data["date"].apply { if (this is Double || this is Long) this@WaterTicket.date = GeneralHelper.getDateValue(this) }
            data["linkType"].apply { if (this is Long) this@WaterTicket.linkType = WaterLinkType.fromInt(this.toInt()) else if (this is Int) this@WaterTicket.linkType = WaterLinkType.fromInt(this) }
            data["status"].apply { if (this is Long) this@WaterTicket.status = TicketStatus.fromInt(this.toInt()) else if (this is Int) this@WaterTicket.status = TicketStatus.fromInt(this) }
            data["type"].apply { if (this is Long) this@WaterTicket.type = TicketType.fromInt(this.toInt()) else if (this is Int) this@WaterTicket.type = TicketType.fromInt(this) }
            data["units"].apply { if (this is Long) this@WaterTicket.units = WaterUnits.fromInt(this.toInt()) else if (this is Int) this@WaterTicket.units = WaterUnits.fromInt(this) }
            data["fromUnits"].apply { if (this is Long) this@WaterTicket.fromUnits = WaterUnits.fromInt(this.toInt()) else if (this is Int) this@WaterTicket.fromUnits = WaterUnits.fromInt(this) }
            data["waterMeteringType"].apply { if (this is Long) this@WaterTicket.waterMeteringType = WaterMeteringType.fromInt(this.toInt()) else if (this is Int) this@WaterTicket.waterMeteringType = WaterMeteringType.fromInt(this) }
            // Only a snapshot of the equipment child itself rebuilds the list; a whole-ticket
            // snapshot has a different key and leaves equipment and licences untouched here.
            if (snapshot.key == "equipment") {
                equipment.clear()
                @Suppress("UNCHECKED_CAST") val equipmentMap = value as HashMap<String, HashMap<String, Any>>
                for ((key, value) in equipmentMap.iterator()) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST") addEquipment(key, value as HashMap<String,Any>)
                    }
                }
                if (equipment.size > 1) {
                    equipment.sortBy { it.name }
                }
            }
            // Rebuilt the same way as equipment: cleared, refilled from each child map keyed by
            // licence id, then sorted by name when there are two or more.
            if (snapshot.key == "licences") {
                licences.clear()
                @Suppress("UNCHECKED_CAST") val licenceMap = value as HashMap<String, Any>
                for ((key, value) in licenceMap.iterator()) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST") addLicence(key, value as HashMap<String, Any>)
                    }
                }
                if (licences.size > 1) {
                    licences.sortBy { it.name }
                }
            }
        } else {
            // A snapshot that is not a map is a single field; its key names the field, and a value
            // of the wrong type is ignored.
            if (snapshot.key == "jobId") { if (value is String) this.jobId = value }
            if (snapshot.key == "jobDescription") { if (value is String) this.jobDescription = value }
            if (snapshot.key == "notes") { if (value is String) this.notes = value }
            if (snapshot.key == "operatorId") { if (value is String) this.operatorId = value }
            if (snapshot.key == "operatorName") { if (value is String) this.operatorName = value }
            if (snapshot.key == "storageId") { if (value is String) this.storageId = value }
            if (snapshot.key == "storageName") { if (value is String) this.storageName = value }
            if (snapshot.key == "fromStorageId") { if (value is String) this.fromStorageId = value }
            if (snapshot.key == "fromStorageName") { if (value is String) this.fromStorageName = value }
            // The same numeric rules as in the map branch above: Long, Double or Int for number,
            // and Long or Double for amount.
            if (snapshot.key == "number") {
                if (value is Long) this.number = value.toInt() else if (value is Double) this.number = value.toInt() else if (value is Int) this.number = value }
            if (snapshot.key == "amount") {
                if (value is Long) this.amount = value.toDouble() else if (value is Double) this.amount = value }
            if (snapshot.key == "date") { if (value is Double || value is Long) this.date = GeneralHelper.getDateValue(value) }
            if (snapshot.key == "linkType") {
                if (value is Int) this.linkType = WaterLinkType.fromInt(value) else if (value is Long) this.linkType = WaterLinkType.fromInt(value.toInt()) }
            if (snapshot.key == "status") {
                if (value is Int) this.status = TicketStatus.fromInt(value) else if (value is Long) this.status = TicketStatus.fromInt(value.toInt()) }
            if (snapshot.key == "type") {
                if (value is Int) this.type = TicketType.fromInt(value) else if (value is Long) this.type = TicketType.fromInt(value.toInt()) }
            if (snapshot.key == "units") {
                if (value is Int) this.units = WaterUnits.fromInt(value) else if (value is Long) this.units = WaterUnits.fromInt(value.toInt()) }
            if (snapshot.key == "fromUnits") {
                if (value is Int) this.fromUnits = WaterUnits.fromInt(value) else if (value is Long) this.fromUnits = WaterUnits.fromInt(value.toInt()) }
            if (snapshot.key == "waterMeteringType") {
                if (value is Int) this.waterMeteringType = WaterMeteringType.fromInt(value) else if (value is Long) this.waterMeteringType = WaterMeteringType.fromInt(value.toInt()) }
        }
    }

    /**
     * Removes the items listed in a snapshot of the equipment or licences child, matching on the
     * child keys as ids; a snapshot of any other key or with a non-map value changes nothing.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val value: Any? = snapshot.value
        if (value is HashMap<*,*>) {
            // Each child key in the snapshot removes at most one item, the first with that id; ids
            // not in the list are ignored.
            if (snapshot.key == "equipment") {
                @Suppress("UNCHECKED_CAST") val equipmentMap = value as HashMap<String, HashMap<String, Any>>
                for ((key, value) in equipmentMap.iterator()) {
                    if (key is String && value is HashMap<*, *>) {
                        // The loop stops with break straight after removing, because continuing to
                        // iterate a list changed under the iterator would throw a
                        // ConcurrentModificationException.
                        for (equip in this.equipment) {
                            if (equip.id == key) {
                                this.equipment.remove(equip)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "licences") {
                @Suppress("UNCHECKED_CAST") val licenceMap = value as HashMap<String, Any>
                for ((key, value) in licenceMap.iterator()) {
                    if (key is String && value is HashMap<*, *>) {
                        for (licence in this.licences) {
                            if (licence.id == key) {
                                this.licences.remove(licence)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts or replaces by id: if an item with inId exists it is replaced in the same position
     * by one built from data, otherwise a new item is appended, so ids stay unique in the list.
     */
    fun addEquipment(inId: String, data: HashMap<String,Any>) {
        // indexOfFirst returns -1 when nothing matches, which is the append case below.
        val idx = equipment.indexOfFirst { it.id == inId }
        if (idx > -1) {
            equipment[idx] = IrrigationEquipment(inId, data)
        } else {
            equipment.add(IrrigationEquipment(inId, data))
        }
    }

    /**
     * Removes only the first item whose id matches; an unknown id leaves the list unchanged.
     */
    fun removeEquipment(id: String) {
        val idx = equipment.indexOfFirst { it.id == id }
        if (idx > -1) {
            equipment.removeAt(idx)
        }
    }

    /**
     * Same insert-or-replace rule as addEquipment, keyed on the licence id.
     */
    fun addLicence(inId: String, data: HashMap<String,Any>) {
        val idx = licences.indexOfFirst { it.id == inId }
        if (idx > -1) {
            licences[idx] = TicketWaterLicence(inId, data)
        } else {
            licences.add(TicketWaterLicence(inId, data))
        }
    }

    /**
     * Removes the first licence with this id and does nothing when there is none.
     */
    fun removeLicence(id: String) {
        val idx = licences.indexOfFirst { it.id == id }
        if (idx > -1) {
            licences.removeAt(idx)
        }
    }

    /**
     * Writes the ticket's current state back to its url as one updateChildren call; with an empty
     * url the map is built but nothing is written.
     */
    fun commit() {
        // Enums are written as ordinals and date as raw seconds, matching what the snapshot
        // readers expect.
        val updates = HashMap<String, Any?>().apply {
            put("type", type.ordinal)
            put("number", number)
            put("date", date)
            put("storageId", storageId)
            put("storageName", storageName)
            put("amount", amount)
            put("units", units.ordinal)
            put("notes", notes)
            put("status", status.ordinal)
            put("operatorId", operatorId)
            put("operatorName", operatorName)
            put("linkType", linkType.ordinal)
            put("waterMeteringType", waterMeteringType.ordinal)
            put("jobId", jobId)
            put("jobDescription", jobDescription)
            // Source storage fields are written only for transfers; for other types these keys are
            // left out, so whatever is already stored under them stays.
            if (type == TicketType.Transfer) {
                put("fromStorageId", fromStorageId)
                put("fromStorageName", fromStorageName)
                put("fromUnits", fromUnits.ordinal)
            }
            // When there is no equipment the key is left out entirely, so the stored equipment
            // node is left as it was; otherwise the map written here replaces that whole node.
            if (equipment.size > 0) {
                val equipmentMap = HashMap<String, Any?>()
                for (equip in equipment) {
                    // Items with an empty id are skipped, because the id becomes the map key under
                    // equipment.
                    if (equip.id.count() > 0) {
                        val equipObject =
                            HashMap<String, Any?>().apply {
                                put("equipmentId", equip.equipmentId)
                                put("name", equip.name)
                                // Readings start as null and are filled in only when set; writing
                                // null through updateChildren removes that child from the stored
                                // item.
                                put("startHours", null)
                                put("finishHours", null)
                                put("startMilage", null)
                                put("finishMilage", null)
                                put("startMeter", null)
                                put("finishMeter", null)
                                put("equipmentType", equip.equipmentType)
                                put("meterUnits", equip.meterUnits)
                                put("milageUnits", equip.milageUnits)
                                // -1.0 marks an unset reading, so for example a startHours of
                                // 120.0 is written while -1.0 leaves the key null and it is
                                // removed.
                                if (equip.startHours != -1.0) {
                                    this["startHours"] = equip.startHours
                                }
                                if (equip.finishHours != -1.0) {
                                    this["finishHours"] = equip.finishHours
                                }
                                if (equip.startMilage != -1.0) {
                                    this["startMilage"] = equip.startMilage
                                }
                                if (equip.finishMilage != -1.0) {
                                    this["finishMilage"] = equip.finishMilage
                                }
                                if (equip.startMeter != -1.0) {
                                    this["startMeter"] = equip.startMeter
                                }
                                if (equip.finishMeter != -1.0) {
                                    this["finishMeter"] = equip.finishMeter
                                }
                            }
                        equipmentMap[equip.id] = equipObject
                    }
                }
                put("equipment", equipmentMap)
            }
            // Licences follow the same pattern as equipment: omitted when the list is empty,
            // otherwise replaced as a whole map keyed by licence id, skipping empty ids.
            if (licences.size > 0) {
                val licenceMap  = HashMap<String, Any?>()
                for (licence in licences) {
                    // An empty id cannot serve as a map key in the database path, so such licences
                    // are not written.
                    if (licence.id.count() > 0) {
                        val licenceObject = HashMap<String, Any>().apply {
                            put("name", licence.name)
                            put("licenceNumber", licence.licenceNumber)
                            put("amount", licence.amount)
                            put("units", licence.units.ordinal)
                        }
                        licenceMap[licence.id] = licenceObject
                    }
                }
                put("licences", licenceMap)
            }
        }
        // The write is handed to the database client without waiting for a result; completion and
        // errors are not observed here.
        if (url.count() > 0) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Scales seconds to milliseconds before truncating, so a fractional second is kept, for
     * example 90.5 seconds gives 90500 ms; the medium style follows the device locale.
     */
    fun dateString(): String {
        return if (date == 0.0) { "None" } else { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((date * 1000).toLong())) }
    }

    fun timeString(): String {
        if (date == 0.0) { return "None" }
        // Here the fractional seconds are dropped before scaling, so 90.5 seconds gives 90000 ms.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(date.toLong() * 1000))
    }

    fun dateTimeString(): String {
        if (date == 0.0) { return "None" }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(date.toLong() * 1000))
    }

    /**
     * Plain string equality, so an empty operatorId matches an empty inId.
     */
    fun userIsOperator(inId: String): Boolean {
        return (this.operatorId == inId)
    }

    /**
     * Returns "" when no number is set; otherwise a type prefix plus the number padded to at least
     * four digits, for example Transfer with 7 gives "WTT-0007" and 12345 gives "WTT-12345".
     */
    fun buildIdentifier(): String {
        return if (this.number == 0) {
            ""
        } else {
            when (type) {
                // The when is used as an expression with no else branch, so it must cover every
                // TicketType constant for the code to compile.
                TicketType.Ingoing -> "WTI-${String.format("%04d", number)}"
                TicketType.Outgoing -> "WTO-${String.format("%04d", number)}"
                TicketType.Stocktake -> "WTS-${String.format("%04d", number)}"
                TicketType.Transfer -> "WTT-${String.format("%04d", number)}"
            }
        }
    }

    /**
     * Copies the scalar fields and url into a new ticket with new lists, so adding or removing
     * items on the copy leaves this ticket's lists unchanged; readOnly is not copied and stays
     * false.
     */
    fun copy(): WaterTicket {
        val copy = WaterTicket()
        copy.id = id
        copy.jobId = jobId
        copy.jobDescription = jobDescription
        copy.notes = notes
        copy.operatorId = operatorId
        copy.operatorName = operatorName
        copy.storageId = storageId
        copy.storageName = storageName
        copy.fromStorageId = fromStorageId
        copy.fromStorageName = fromStorageName
        copy.amount = amount
        copy.number = number
        copy.date = date
        copy.linkType = linkType
        copy.status = status
        copy.type = type
        copy.units = units
        copy.fromUnits = fromUnits
        copy.waterMeteringType = waterMeteringType
        copy.url = url
        // The lists themselves are new, but they hold the same element objects, so changing a
        // field of an item through the copy also changes it in this ticket.
        if (!equipment.isEmpty()) {
            for (e in equipment) {
                copy.equipment.add(e)
            }
        }
        if (!licences.isEmpty()) {
            for (l in licences) {
                copy.licences.add(l)
            }
        }
        return copy
    }

    /**
     * Naming the companion object CREATOR makes Kotlin expose it as the static CREATOR field that
     * Android's Parcelable machinery looks up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<WaterTicket> {
        override fun createFromParcel(parcel: Parcel): WaterTicket {
            return WaterTicket(parcel)
        }

        /**
         * Gives an array of the requested size filled with nulls, which the framework then fills
         * from the Parcel.
         */
        override fun newArray(size: Int): Array<WaterTicket?> {
            return arrayOfNulls(size)
        }
    }
}
