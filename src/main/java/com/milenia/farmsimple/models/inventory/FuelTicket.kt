/*
 * FuelTicket is one fuel ticket record, which can be an ingoing delivery, an outgoing issue to
 * equipment, a stocktake or a transfer between tanks. Instances are built from a Firebase Realtime
 * Database snapshot, from a plain HashMap or from an Android Parcel, and updateFromSnapshot keeps
 * a loaded instance in step with later changes to its node or to one of its child fields. Changes
 * go back to the database through update, commit and updateArchived, which all locate the node
 * from url, so an instance with an empty url never writes. Parcel reads must follow the same order
 * as the parcel writes. Archive changes are made with appendArchived and only reach the database
 * when updateArchived is called.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.FuelUnits
import com.milenia.farmsimple.models.MilageUnits
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The primary constructor leaves every property at the default declared below. Each secondary
 * constructor starts from these defaults and then overwrites only what its source supplies.
 */
class FuelTicket() : Parcelable {
    var readOnly = false
    /**
     * Key of the ticket's database node; updateArchived does nothing while this is empty.
     */
    var id = ""
    /**
     * Chooses which type-specific children commit writes, which prefix buildIdentifier uses, and
     * whether allArchived can ever be true (Transfer only).
     */
    var type = TicketType.Ingoing
    /**
     * Zero is treated as "no number yet", and buildIdentifier then returns an empty string.
     */
    var number = 0
    var farmId = ""
    var fuelTankId = ""
    var fromFarmId = ""
    var fromFuelTankId = ""
    /**
     * Seconds since the epoch, as the string methods multiply it by 1000 to get milliseconds for
     * Date; 0.0 means no date and formats as "None".
     */
    var date = 0.0
    var fuelType = FuelType.Diesel
    var amount = 0.0
    var units = FuelUnits.Litres
    var supplier = ""
    var docketNo = ""
    var equipmentId = ""
    var hours = 0.0
    var milage = 0.0
    var milageUnits = MilageUnits.Kms
    var notes = ""
    var status = TicketStatus.Active
    var operatorId = ""
    var operatorName = ""
    /**
     * -1.0 is the default here and when a snapshot lacks the key; only Stocktake tickets write
     * this value in commit.
     */
    var reportedTotal = -1.0
    var linkType = TicketLinkType.NoLink
    var linkId = ""
    var linkDescription = ""
    /**
     * Full reference URL of the ticket's database node, taken from snapshot.ref; update, commit
     * and updateArchived resolve it with getReferenceFromUrl and skip writing when it is empty.
     */
    var url = ""
    /**
     * Fuel tank ids held in memory as a list and stored in the database as a map from each id to
     * true. canEditFuelTank refuses any id in this list.
     */
    var archivedFuelTanks = arrayListOf<String>()
    /**
     * Defaults to 0.0 here and in the HashMap constructor, but the snapshot constructor uses -1.0
     * when the key is absent or not numeric.
     */
    var finishedMeter = 0.0

    /**
     * A Parcel carries no field names, so every read here must match the type and position of the
     * write in writeToParcel. Two swapped reads of the same type would quietly exchange values,
     * and a type mismatch would misread every field after it. Enum fields arrive as ordinals and
     * are turned back by each enum's fromInt.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        type = TicketType.fromInt(parcel.readInt())
        number = parcel.readInt()
        date = parcel.readDouble()
        farmId = parcel.readString() ?: ""
        fuelTankId = parcel.readString() ?: ""
        fromFarmId = parcel.readString() ?: ""
        fromFuelTankId = parcel.readString() ?: ""
        fuelType = FuelType.fromInt(parcel.readInt())
        amount = parcel.readDouble()
        units = FuelUnits.fromInt(parcel.readInt())
        supplier = parcel.readString() ?: ""
        docketNo = parcel.readString() ?: ""
        equipmentId = parcel.readString() ?: ""
        hours = parcel.readDouble()
        milage= parcel.readDouble()
        milageUnits = MilageUnits.fromInt(parcel.readInt())
        notes= parcel.readString() ?: ""
        status = TicketStatus.fromInt(parcel.readInt())
        operatorId = parcel.readString() ?: ""
        operatorName = parcel.readString() ?: ""
        reportedTotal = parcel.readDouble()
        linkType= TicketLinkType.fromInt(parcel.readInt())
        linkId = parcel.readString() ?: ""
        linkDescription = parcel.readString() ?: ""
        // finishedMeter comes before url here because writeToParcel writes them in that order.
        finishedMeter = parcel.readDouble()
        url= parcel.readString() ?: ""
        // Reads the list written by writeStringList at the end of writeToParcel.
        archivedFuelTanks = parcel.createStringArrayList()!!
    }

    /**
     * Enums are written as ordinal, so reordering the constants of TicketType, FuelType,
     * FuelUnits, MilageUnits, TicketStatus or TicketLinkType changes what an already written
     * parcel decodes to.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(type.ordinal)
        parcel.writeInt(number)
        parcel.writeDouble(date)
        parcel.writeString(farmId)
        parcel.writeString(fuelTankId)
        parcel.writeString(fromFarmId)
        parcel.writeString(fromFuelTankId)
        parcel.writeInt(fuelType.ordinal)
        parcel.writeDouble(amount)
        parcel.writeInt(units.ordinal)
        parcel.writeString(supplier)
        parcel.writeString(docketNo)
        parcel.writeString(equipmentId)
        parcel.writeDouble(hours)
        parcel.writeDouble(milage)
        parcel.writeInt(milageUnits.ordinal)
        parcel.writeString(notes)
        parcel.writeInt(status.ordinal)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)
        parcel.writeDouble(reportedTotal)
        parcel.writeInt(linkType.ordinal)
        parcel.writeString(linkId)
        parcel.writeString(linkDescription)
        parcel.writeDouble(finishedMeter)
        parcel.writeString(url)
        parcel.writeStringList(archivedFuelTanks)
    }

    /**
     * No file descriptors are written into the parcel, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }


    /**
     * Builds a full ticket from a node snapshot. Each field is set from the map when its value has
     * an accepted type, and otherwise takes a fixed default, so stale values cannot survive. The
     * Realtime Database hands whole numbers back as Long and fractional ones as Double, which is
     * why the numeric fields test for both.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // Stores the node's own URL so that later update, commit and updateArchived calls write
        // back to this same node.
        this.url = snapshot.ref.toString()

        var map = snapshot.value
        // When the node is missing or holds a scalar, value is not a map and the ticket keeps
        // every default, with only id and url set.
        if (map is HashMap<*, *>) {
            map as MutableMap<String, Any?>

            // An absent key or a value of any other type gives an empty string, the same as the
            // declared default.
            if (map["docketNo"] is String) {
                this.docketNo = map["docketNo"] as String
            } else {
                this.docketNo = ""
            }
            if (map["equipmentId"] is String) {
                this.equipmentId = map["equipmentId"] as String
            } else {
                this.equipmentId = ""
            }
            if (map["farmId"] is String) {
                this.farmId = map["farmId"] as String
            } else {
                this.farmId = ""
            }
            if (map["fuelTankId"] is String) {
                this.fuelTankId = map["fuelTankId"] as String
            } else {
                this.fuelTankId = ""
            }
            if (map["fromFarmId"] is String) {
                this.fromFarmId = map["fromFarmId"] as String
            } else {
                this.fromFarmId = ""
            }
            if (map["fromFuelTankId"] is String) {
                this.fromFuelTankId = map["fromFuelTankId"] as String
            } else {
                this.fromFuelTankId = ""
            }
            if (map["linkDescription"] is String) {
                this.linkDescription = map["linkDescription"] as String
            } else {
                this.linkDescription = ""
            }
            if (map["linkId"] is String) {
                this.linkId = map["linkId"] as String
            } else {
                this.linkId = ""
            }
            if (map["notes"] is String) {
                this.notes = map["notes"] as String
            } else {
                this.notes = ""
            }
            if (map["operatorId"] is String) {
                this.operatorId = map["operatorId"] as String
            } else {
                this.operatorId = ""
            }
            if (map["operatorName"] is String) {
                this.operatorName = map["operatorName"] as String
            } else {
                this.operatorName = ""
            }
            if (map["supplier"] is String) {
                this.supplier = map["supplier"] as String
            } else {
                this.supplier = ""
            }
            // Accepts Long, Double or Int, so 42L gives 42 and 3.9 is truncated to 3 by toInt;
            // anything else gives 0.
            this.number = when (map["number"]) {
                is Long -> (map["number"] as Long).toInt()
                is Double -> (map["number"] as Double).toInt()
                is Int -> map["number"] as Int
                else -> 0
            }
            // A stored 12L becomes 12.0 and a stored 12.5 stays 12.5; a missing or non-numeric
            // amount gives 0.0.
            this.amount = when (map["amount"]) {
                is Long -> (map["amount"] as Long).toDouble()
                is Double -> map["amount"] as Double
                else -> 0.0
            }
            // Unlike the declared default of 0.0, a missing finishedMeter here becomes -1.0.
            this.finishedMeter = when (map["finishedMeter"]) {
                is Long -> (map["finishedMeter"] as Long).toDouble()
                is Double -> map["finishedMeter"] as Double
                else -> -1.0
            }
            // The raw value, of whatever type or null, goes to GeneralHelper.getDateValue, which
            // decides how it becomes seconds.
            this.date = GeneralHelper.getDateValue(map["date"])
            this.hours = when (map["hours"]) {
                is Long -> (map["hours"] as Long).toDouble()
                is Double -> map["hours"] as Double
                else -> 0.0
            }
            this.milage = when (map["milage"]) {
                is Long -> (map["milage"] as Long).toDouble()
                is Double -> map["milage"] as Double
                else -> 0.0
            }
            // A missing reportedTotal stays at -1.0, the same value the property declares.
            this.reportedTotal = when (map["reportedTotal"]) {
                is Long -> (map["reportedTotal"] as Long).toDouble()
                is Double -> map["reportedTotal"] as Double
                else -> -1.0
            }
            // Enums are stored as their ordinal by commit, so a stored 0L is passed to fromInt as
            // 0. A missing value or one of another type falls back to the listed default constant.
            this.fuelType = when (map["fuelType"]) {
                is Long -> FuelType.fromInt((map["fuelType"] as Long).toInt())
                is Int -> FuelType.fromInt(map["fuelType"] as Int)
                else -> FuelType.Diesel
            }
            this.linkType = when (map["linkType"]) {
                is Long -> TicketLinkType.fromInt((map["linkType"] as Long).toInt())
                is Int -> TicketLinkType.fromInt(map["linkType"] as Int)
                else -> TicketLinkType.NoLink
            }
            this.milageUnits = when (map["milageUnits"]) {
                is Long -> MilageUnits.fromInt((map["milageUnits"] as Long).toInt())
                is Int -> MilageUnits.fromInt(map["milageUnits"] as Int)
                else -> MilageUnits.Kms
            }
            this.status = when (map["status"]) {
                is Long -> TicketStatus.fromInt((map["status"] as Long).toInt())
                is Int -> TicketStatus.fromInt(map["status"] as Int)
                else -> TicketStatus.Active
            }
            this.type = when (map["type"]) {
                is Long -> TicketType.fromInt((map["type"] as Long).toInt())
                is Int -> TicketType.fromInt(map["type"] as Int)
                else -> TicketType.Ingoing
            }
            this.units = when (map["units"]) {
                is Long -> FuelUnits.fromInt((map["units"] as Long).toInt())
                is Int -> FuelUnits.fromInt(map["units"] as Int)
                else -> FuelUnits.Litres
            }
            // Only the keys of the stored id-to-true map are used and their values are ignored.
            // The list is cleared only when such a map is present.
            if (map["archivedFuelTanks"] is HashMap<*, *>) {
                this.archivedFuelTanks.clear()
                for (entry in (map["archivedFuelTanks"] as HashMap<*, *>).entries) {
                    if (entry.key is String) {
                        this.archivedFuelTanks.add(entry.key as String)
                    }
                }
            }
        }
    }

    /**
     * Builds a ticket from an in-memory map, as opposed to a database snapshot. Each key is
     * applied only when its value has one exact boxed type: Int for number and the enums, Double
     * for the numeric fields, and String for text.
     */
    constructor(inputId: String, data: HashMap<String, Any?>) : this() {
        this.id = inputId

        // These assignments repeat the property defaults. A Long number, or an amount given as an
        // Int, therefore leaves the default in place rather than being converted.
        this.type = TicketType.Ingoing
        this.number = 0
        this.date = 0.0
        this.farmId = ""
        this.fuelTankId = ""
        this.fromFarmId = ""
        this.fromFuelTankId = ""
        this.fuelType = FuelType.Diesel
        this.amount = 0.0
        this.units = FuelUnits.Litres
        this.supplier = ""
        this.docketNo = ""
        this.equipmentId = ""
        this.hours = 0.0
        this.milage = 0.0
        this.milageUnits = MilageUnits.Kms
        this.notes = ""
        this.status = TicketStatus.Active
        this.operatorId = ""
        this.operatorName = ""
        this.reportedTotal = -1.0
        this.linkType = TicketLinkType.NoLink
        this.linkId = ""
        this.linkDescription = ""
        this.finishedMeter = 0.0

        // The list is emptied before the map's keys are added, so the resulting list holds only
        // the keys from data.
        this.archivedFuelTanks.clear()

        if (data["type"] is Int) {
            this.type = TicketType.fromInt(data["type"] as Int)
        }
        if (data["number"] is Int) {
            this.number = data["number"] as Int
        }
        if (data["date"] is Double) {
            this.date = data["date"] as Double
        }
        if (data["farmId"] is String) {
            this.farmId = data["farmId"] as String
        }
        if (data["fuelTankId"] is String) {
            this.fuelTankId = data["fuelTankId"] as String
        }
        if (data["fromFarmId"] is String) {
            this.fromFarmId = data["fromFarmId"] as String
        }
        if (data["fromFuelTankId"] is String) {
            this.fromFuelTankId = data["fromFuelTankId"] as String
        }
        if (data["fuelType"] is Int) {
            this.fuelType = FuelType.fromInt(data["fuelType"] as Int)
        }
        if (data["amount"] is Double) {
            this.amount = data["amount"] as Double
        }
        if (data["units"] is Int) {
            this.units = FuelUnits.fromInt(data["units"] as Int)
        }
        if (data["supplier"] is String) {
            this.supplier = data["supplier"] as String
        }
        if (data["docketNo"] is String) {
            this.docketNo = data["docketNo"] as String
        }
        if (data["equipmentId"] is String) {
            this.equipmentId = data["equipmentId"] as String
        }
        if (data["hours"] is Double) {
            this.hours = data["hours"] as Double
        }
        if (data["milage"] is Double) {
            this.milage = data["milage"] as Double
        }
        if (data["milageUnits"] is Int) {
            this.milageUnits = MilageUnits.fromInt(data["milageUnits"] as Int)
        }
        if (data["notes"] is String) {
            this.notes = data["notes"] as String
        }
        if (data["status"] is Int) {
            this.status = TicketStatus.fromInt(data["status"] as Int)
        }
        if (data["operatorId"] is String) {
            this.operatorId = data["operatorId"] as String
        }
        if (data["operatorName"] is String) {
            this.operatorName = data["operatorName"] as String
        }
        if (data["reportedTotal"] is Double) {
            this.reportedTotal = data["reportedTotal"] as Double
        }
        if (data["linkType"] is Int) {
            this.linkType = TicketLinkType.fromInt(data["linkType"] as Int)
        }
        if (data["linkId"] is String) {
            this.linkId = data["linkId"] as String
        }
        if (data["linkDescription"] is String) {
            this.linkDescription = data["linkDescription"] as String
        }
        if (data["finishedMeter"] is Double) {
            this.finishedMeter = data["finishedMeter"] as Double
        }

        if (data["archivedFuelTanks"] is HashMap<*, *>) {
            for (entry in (data["archivedFuelTanks"] as HashMap<*, *>).entries) {
                if (entry.key is String) {
                    this.archivedFuelTanks.add(entry.key as String)
                }
            }
        }
    }

    /**
     * Applies a partial change both locally and in the database. Each recognised key with an
     * accepted type overwrites its field, and unknown keys are ignored locally. The whole map,
     * including keys this class does not know, is then sent to updateChildren on the ticket's
     * node.
     */
    fun update(updates: HashMap<String, out Any?>) {
        if (updates.isNotEmpty()) {
            if (updates["docketNo"] is String) {
                this.docketNo = updates["docketNo"] as String
            }
            if (updates["equipmentId"] is String) {
                this.equipmentId = updates["equipmentId"] as String
            }
            if (updates["farmId"] is String) {
                this.farmId = updates["farmId"] as String
            }
            if (updates["fuelTankId"] is String) {
                this.fuelTankId = updates["fuelTankId"] as String
            }
            if (updates["fromFarmId"] is String) {
                this.fromFarmId = updates["fromFarmId"] as String
            }
            if (updates["fromFuelTankId"] is String) {
                this.fromFuelTankId = updates["fromFuelTankId"] as String
            }
            if (updates["linkDescription"] is String) {
                this.linkDescription = updates["linkDescription"] as String
            }
            if (updates["linkId"] is String) {
                this.linkId = updates["linkId"] as String
            }
            if (updates["notes"] is String) {
                this.notes = updates["notes"] as String
            }
            if (updates["operatorId"] is String) {
                this.operatorId = updates["operatorId"] as String
            }
            if (updates["operatorName"] is String) {
                this.operatorName = updates["operatorName"] as String
            }
            if (updates["supplier"] is String) {
                this.supplier = updates["supplier"] as String
            }
            // Numeric fields take either Long or Double, matching the types the database returns.
            // A value of any other type, such as an Int, leaves the field unchanged.
            if (updates["amount"] is Long) {
                this.amount = (updates["amount"] as Long).toDouble()
            } else if (updates["amount"] is Double) {
                this.amount = updates["amount"] as Double
            }
            // The date is only handed to getDateValue when it is a Double or a Long, so a null or
            // text date leaves the current date as it is.
            if (updates["date"] is Double
                || updates["date"] is Long) {
                this.date = GeneralHelper.getDateValue(updates["date"])
            }
            if (updates["finishedMeter"] is Long) {
                this.finishedMeter = (updates["finishedMeter"] as Long).toDouble()
            } else if (updates["finishedMeter"] is Double) {
                this.finishedMeter = updates["finishedMeter"] as Double
            }
            if (updates["hours"] is Long) {
                this.hours = (updates["hours"] as Long).toDouble()
            } else if (updates["hours"] is Double) {
                this.hours = updates["hours"] as Double
            }
            if (updates["milage"] is Long) {
                this.milage = (updates["milage"] as Long).toDouble()
            } else if (updates["milage"] is Double) {
                this.milage = updates["milage"] as Double
            }
            if (updates["reportedTotal"] is Long) {
                this.reportedTotal = (updates["reportedTotal"] as Long).toDouble()
            } else if (updates["reportedTotal"] is Double) {
                this.reportedTotal = updates["reportedTotal"] as Double
            }
            // The enum fields accept only Int here. A Long ordinal in updates is skipped locally
            // but is still written to the database below.
            if (updates["fuelType"] is Int) {
                this.fuelType = FuelType.fromInt(updates["fuelType"] as Int)
            }
            if (updates["linkType"] is Int) {
                this.linkType = TicketLinkType.fromInt(updates["linkType"] as Int)
            }
            if (updates["milageUnits"] is Int) {
                this.milageUnits = MilageUnits.fromInt(updates["milageUnits"] as Int)
            }
            if (updates["status"] is Int) {
                this.status = TicketStatus.fromInt(updates["status"] as Int)
            }
            if (updates["type"] is Int) {
                this.type = TicketType.fromInt(updates["type"] as Int)
            }
            if (updates["units"] is Int) {
                this.units = FuelUnits.fromInt(updates["units"] as Int)
            }

            // Keys are appended to the existing list without clearing it first, so an id already
            // in the list is added a second time.
            if (updates["archivedFuelTanks"] is HashMap<*, *>) {
                for (entry in (updates["archivedFuelTanks"] as HashMap<*, *>).entries) {
                    if (entry.key is String) {
                        this.archivedFuelTanks.add(entry.key as String)
                    }
                }
            }
        }

        // This write also runs when updates is empty. A null value reaches updateChildren, which
        // removes that child in the database, while the local field stays unchanged because every
        // type check fails on null.
        if (this.url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).updateChildren(updates as Map<String, Any>)
        }
    }

    /**
     * Merges a snapshot into the existing ticket, and fields absent from the snapshot keep their
     * current values. The snapshot may be the whole ticket node, the archivedFuelTanks child or a
     * single scalar child, and its key tells which.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val value = snapshot.value
        if (value is HashMap<*, *>) {
            // Every known key is tested against the map. A snapshot of the whole node updates
            // every field it carries, while a snapshot of archivedFuelTanks carries tank ids,
            // which are only used in the block at the end.
            val map = value as MutableMap<String, Any?>

            if (map["docketNo"] is String) {
                this.docketNo = map["docketNo"] as String
            }
            if (map["equipmentId"] is String) {
                this.equipmentId = map["equipmentId"] as String
            }
            if (map["farmId"] is String) {
                this.farmId = map["farmId"] as String
            }
            if (map["fuelTankId"] is String) {
                this.fuelTankId = map["fuelTankId"] as String
            }
            if (map["fromFarmId"] is String) {
                this.fromFarmId = map["fromFarmId"] as String
            }
            if (map["fromFuelTankId"] is String) {
                this.fromFuelTankId = map["fromFuelTankId"] as String
            }
            if (map["linkDescription"] is String) {
                this.linkDescription = map["linkDescription"] as String
            }
            if (map["linkId"] is String) {
                this.linkId = map["linkId"] as String
            }
            if (map["notes"] is String) {
                this.notes = map["notes"] as String
            }
            if (map["operatorId"] is String) {
                this.operatorId = map["operatorId"] as String
            }
            if (map["operatorName"] is String) {
                this.operatorName = map["operatorName"] as String
            }
            if (map["supplier"] is String) {
                this.supplier = map["supplier"] as String
            }
            // Uses the same Long, Double and Int handling as the snapshot constructor, but leaves
            // the current number when the value is absent or of another type, rather than
            // resetting it to 0.
            if (map["number"] is Long) {
                this.number = (map["number"] as Long).toInt()
            } else if (map["number"] is Double) {
                this.number = (map["number"] as Double).toInt()
            } else if (map["number"] is Int) {
                this.number = map["number"] as Int
            }
            if (map["amount"] is Long) {
                this.amount = (map["amount"] as Long).toDouble()
            } else if (map["amount"] is Double) {
                this.amount = map["amount"] as Double
            }
            // The date is changed only when the snapshot holds a number, so a missing date keeps
            // the ticket's current date.
            if (map["date"] is Double
                || map["date"] is Long) {
                this.date = GeneralHelper.getDateValue(map["date"])
            }
            if (map["finishedMeter"] is Long) {
                this.finishedMeter = (map["finishedMeter"] as Long).toDouble()
            } else if (map["finishedMeter"] is Double) {
                this.finishedMeter = map["finishedMeter"] as Double
            }
            if (map["hours"] is Long) {
                this.hours = (map["hours"] as Long).toDouble()
            } else if (map["hours"] is Double) {
                this.hours = map["hours"] as Double
            }
            if (map["milage"] is Long) {
                this.milage = (map["milage"] as Long).toDouble()
            } else if (map["milage"] is Double) {
                this.milage = map["milage"] as Double
            }
            if (map["reportedTotal"] is Long) {
                this.reportedTotal = (map["reportedTotal"] as Long).toDouble()
            } else if (map["reportedTotal"] is Double) {
                this.reportedTotal = map["reportedTotal"] as Double
            }
            // Long is checked first because the database returns whole numbers as Long; the Int
            // branch serves maps built in memory.
            if (map["fuelType"] is Long) {
                this.fuelType = FuelType.fromInt((map["fuelType"] as Long).toInt())
            } else if (map["fuelType"] is Int) {
                this.fuelType = FuelType.fromInt(map["fuelType"] as Int)
            }
            if (map["linkType"] is Long) {
                this.linkType = TicketLinkType.fromInt((map["linkType"] as Long).toInt())
            } else if (map["linkType"] is Int) {
                this.linkType = TicketLinkType.fromInt(map["linkType"] as Int)
            }
            if (map["milageUnits"] is Long) {
                this.milageUnits = MilageUnits.fromInt((map["milageUnits"] as Long).toInt())
            } else if (map["milageUnits"] is Int) {
                this.milageUnits = MilageUnits.fromInt(map["milageUnits"] as Int)
            }
            if (map["status"] is Long) {
                this.status = TicketStatus.fromInt((map["status"] as Long).toInt())
            } else if (map["status"] is Int) {
                this.status = TicketStatus.fromInt(map["status"] as Int)
            }
            if (map["type"] is Long) {
                this.type = TicketType.fromInt((map["type"] as Long).toInt())
            } else if (map["type"] is Int) {
                this.type = TicketType.fromInt(map["type"] as Int)
            }
            if (map["units"] is Long) {
                this.units = FuelUnits.fromInt((map["units"] as Long).toInt())
            } else if (map["units"] is Int) {
                this.units = FuelUnits.fromInt(map["units"] as Int)
            }

            // When the snapshot is the archivedFuelTanks child itself, the map's keys are the tank
            // ids. The list is rebuilt from them, so ids removed in the database also leave the
            // list.
            if (snapshot.key == "archivedFuelTanks") {
                this.archivedFuelTanks.clear()
                for (entry in map.entries) {
                    if (entry.key is String) {
                        this.archivedFuelTanks.add(entry.key as String)
                    }
                }
            }
        } else {
            // Snapshot of a single child field, identified by its key
            if (snapshot.key == "docketNo") {
                if (value is String) {
                    this.docketNo = value
                }
            }
            if (snapshot.key == "equipmentId") {
                if (value is String) {
                    this.equipmentId = value
                }
            }
            if (snapshot.key == "farmId") {
                if (value is String) {
                    this.farmId = value
                }
            }
            if (snapshot.key == "fuelTankId") {
                if (value is String) {
                    this.fuelTankId = value
                }
            }
            if (snapshot.key == "fromFarmId") {
                if (value is String) {
                    this.fromFarmId = value
                }
            }
            if (snapshot.key == "fromFuelTankId") {
                if (value is String) {
                    this.fromFuelTankId = value
                }
            }
            if (snapshot.key == "linkDescription") {
                if (value is String) {
                    this.linkDescription = value
                }
            }
            if (snapshot.key == "linkId") {
                if (value is String) {
                    this.linkId = value
                }
            }
            if (snapshot.key == "notes") {
                if (value is String) {
                    this.notes = value
                }
            }
            if (snapshot.key == "operatorId") {
                if (value is String) {
                    this.operatorId = value
                }
            }
            if (snapshot.key == "operatorName") {
                if (value is String) {
                    this.operatorName = value
                }
            }
            if (snapshot.key == "supplier") {
                if (value is String) {
                    this.supplier = value
                }
            }
            // A scalar snapshot of number is converted the same way as in the map branch, and a
            // Double such as 7.0 becomes 7.
            if (snapshot.key == "number") {
                if (value is Long) {
                    this.number = value.toInt()
                } else if (value is Double) {
                    this.number = value.toInt()
                } else if (value is Int) {
                    this.number = value
                }
            }
            if (snapshot.key == "amount") {
                if (value is Long) {
                    this.amount = value.toDouble()
                } else if (value is Double) {
                    this.amount = value
                }
            }
            // As in the map branch, a scalar date is passed to getDateValue only when it is a
            // Double or a Long.
            if (snapshot.key == "date") {
                if (value is Double
                    || value is Long) {
                    this.date = GeneralHelper.getDateValue(value)
                }
            }
            if (snapshot.key == "finishedMeter") {
                if (value is Long) {
                    this.finishedMeter = value.toDouble()
                } else if (value is Double) {
                    this.finishedMeter = value
                }
            }
            if (snapshot.key == "hours") {
                if (value is Long) {
                    this.hours = value.toDouble()
                } else if (value is Double) {
                    this.hours = value
                }
            }
            if (snapshot.key == "milage") {
                if (value is Long) {
                    this.milage = value.toDouble()
                } else if (value is Double) {
                    this.milage = value
                }
            }
            if (snapshot.key == "reportedTotal") {
                if (value is Long) {
                    this.reportedTotal = value.toDouble()
                } else if (value is Double) {
                    this.reportedTotal = value
                }
            }
            // For scalar enum children the Int check comes before the Long check. A Long of 2L,
            // for example, is narrowed to 2 before fromInt.
            if (snapshot.key == "fuelType") {
                if (value is Int) {
                    this.fuelType = FuelType.fromInt(value)
                } else if (value is Long) {
                    this.fuelType = FuelType.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "linkType") {
                if (value is Int) {
                    this.linkType = TicketLinkType.fromInt(value)
                } else if (value is Long) {
                    this.linkType = TicketLinkType.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "milageUnits") {
                if (value is Int) {
                    this.milageUnits = MilageUnits.fromInt(value)
                } else if (value is Long) {
                    this.milageUnits = MilageUnits.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "status") {
                if (value is Int) {
                    this.status = TicketStatus.fromInt(value)
                } else if (value is Long) {
                    this.status = TicketStatus.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "type") {
                if (value is Int) {
                    this.type = TicketType.fromInt(value)
                } else if (value is Long) {
                    this.type = TicketType.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "units") {
                if (value is Int) {
                    this.units = FuelUnits.fromInt(value)
                } else if (value is Long) {
                    this.units = FuelUnits.fromInt(value.toInt())
                }
            }
        }
    }

    /**
     * Writes the ticket to its node with updateChildren, which replaces only the children listed
     * in data and leaves every other child of the node untouched.
     */
    fun commit() {
        // These thirteen children are written for every type, with enums as their ordinals.
        val data = hashMapOf<String, Any>(
                "type" to this.type.ordinal,
                "number" to this.number,
                "date" to this.date,
                "farmId" to this.farmId,
                "fuelTankId" to this.fuelTankId,
                "fuelType" to this.fuelType.ordinal,
                "amount" to this.amount,
                "units" to this.units.ordinal,
                "notes" to this.notes,
                "status" to this.status.ordinal,
                "operatorId" to this.operatorId,
                "operatorName" to this.operatorName,
                "finishedMeter" to this.finishedMeter)

        // Each of the four ticket types adds only its own children. An Ingoing ticket, for
        // example, writes the thirteen common keys plus supplier and docketNo, fifteen in all, and
        // anything stored under equipmentId stays as it was.
        when (this.type) {
            TicketType.Ingoing -> {
                data["supplier"] = this.supplier
                data["docketNo"] = this.docketNo
            }
            TicketType.Outgoing -> {
                data["equipmentId"] = this.equipmentId
                data["hours"] = this.hours
                data["milage"] = this.milage
                data["milageUnits"] = this.milageUnits.ordinal
                data["linkType"] = this.linkType.ordinal
                data["linkId"] = this.linkId
                data["linkDescription"] = this.linkDescription
            }
            TicketType.Stocktake -> {
                data["reportedTotal"] = this.reportedTotal
            }
            TicketType.Transfer -> {
                data["fromFarmId"] = this.fromFarmId
                data["fromFuelTankId"] = this.fromFuelTankId

                // The archive map is added only when the list is non-empty. An empty list
                // therefore leaves any stored archivedFuelTanks child unchanged, because
                // updateChildren does not touch keys it is not given.
                if (this.archivedFuelTanks.size > 0) {
                    val archived = HashMap<String, Boolean>()
                    for (item in this.archivedFuelTanks) {
                        archived[item] = true
                    }

                    data["archivedFuelTanks"] = archived
                }
            }
        }

        // Nothing is written until url has been set, which in this class only happens through the
        // snapshot constructor or copy.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).updateChildren(data as Map<String, Any>)
        }
    }

    /**
     * Changes only the local list and ignores an id that is already present. updateArchived must
     * be called afterwards to store the change.
     */
    fun appendArchived(archivedId: String) {
        if (!this.archivedFuelTanks.contains(archivedId)) {
            this.archivedFuelTanks.add(archivedId)
        }
    }

    /**
     * The guard tests id and url, and the reference comes from url. The full archive set replaces the
     * stored child through setValue, and an empty list removes the child.
     */
    fun updateArchived(){
        if (this.id.isNotEmpty() && this.url.isNotEmpty()) {
            val archivedRef = FirebaseDatabase.getInstance().getReferenceFromUrl(this.url)
            val archived = HashMap<String, Boolean>()
            if (this.archivedFuelTanks.size > 0) {
                for (item in this.archivedFuelTanks) {
                    archived[item] = true
                }

                archivedRef.child("archivedFuelTanks").setValue(archived)

                // Once both tanks of a Transfer are in the list, the status is set to Archived
                // through update, which changes the local field and also writes the status child
                // to the same node.
                if (this.type == TicketType.Transfer && this.allArchived()) {
                    val updates = HashMap<String, Any?>()
                    updates["status"] = TicketStatus.Archived.ordinal

                    this.update(updates)
                }
            } else {
                archivedRef.child("archivedFuelTanks").removeValue()
            }
        }
    }

    /**
     * True only when editId is not in the archived list, so an empty list allows every tank id.
     */
    fun canEditFuelTank(editId: String): Boolean {
        return !this.archivedFuelTanks.contains(editId)
    }

    /**
     * Needs a Transfer, at least two archived ids, and both the source and the destination tank
     * among them. With fromFuelTankId "A" and fuelTankId "B", the list ["A","B"] gives true, while
     * ["A","C"] or ["A"] give false.
     */
    private fun allArchived(): Boolean {
        return this.type == TicketType.Transfer
            && this.archivedFuelTanks.size >= 2
            && !this.canEditFuelTank(this.fromFuelTankId)
            && !this.canEditFuelTank(this.fuelTankId)
    }

    /**
     * The seconds are multiplied before truncating, so any fraction is kept: 1.5 becomes 1500 ms.
     * Output uses the default locale's MEDIUM date style.
     */
    fun dateString(): String {
        return if (this.date == 0.0) {
            "None"
        } else {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((this.date * 1000).toLong()))
        }
    }

    fun timeString(): String {
        return if (this.date == 0.0) {
            "None"
        } else {
            // Here the seconds are truncated before multiplying, so 1.5 becomes 1000 ms. The
            // result is formatted as a SHORT time in the default locale.
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date((this.date).toLong() * 1000))
        }
    }

    fun dateTimeString(): String {
        return if(this.date == 0.0) {
            "None"
        } else {
            // Truncates to whole seconds the same way timeString does, then formats with a MEDIUM
            // date and a SHORT time.
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date((this.date).toLong() * 1000))
        }
    }

    /**
     * An exact string comparison, so an empty inId matches a ticket whose operatorId is empty.
     */
    fun userIsOperator(inId: String): Boolean {
        return this.operatorId == inId
    }

    /**
     * Builds a display code from the type prefix and the number padded with zeros to at least four
     * digits. For example, an Outgoing ticket with number 7 gives "FUO-0007", and 12345 gives
     * "FUT-12345" for a Transfer, since %04d pads but never cuts.
     */
    fun buildIdentifier(): String {
        if (this.number == 0) {
            return ""
        }

        return when (this.type) {
            TicketType.Ingoing -> {
                "FUI-" + String.format("%04d", this.number)
            }
            TicketType.Outgoing -> {
                "FUO-" + String.format("%04d", this.number)
            }
            TicketType.Stocktake -> {
                "FUS-" + String.format("%04d", this.number)
            }
            TicketType.Transfer -> {
                "FUT-" + String.format("%04d", this.number)
            }
        }
    }

    /**
     * Copies every field shown here, url included, so the copy writes back to the same database
     * node. Its archived list is a new list, so changing one instance's list does not change the
     * other's.
     */
    fun copy(): FuelTicket {
        val output = FuelTicket()

        output.id = this.id
        output.type = this.type
        output.number = this.number
        output.date = this.date
        output.farmId = this.farmId
        output.fuelTankId = this.fuelTankId
        output.fromFarmId = this.fromFarmId
        output.fromFuelTankId = this.fromFuelTankId
        output.fuelType = this.fuelType
        output.amount = this.amount
        output.units = this.units
        output.supplier = this.supplier
        output.docketNo = this.docketNo
        output.equipmentId = this.equipmentId
        output.hours = this.hours
        output.milage = this.milage
        output.milageUnits = this.milageUnits
        output.notes = this.notes
        output.status = this.status
        output.operatorId = this.operatorId
        output.operatorName = this.operatorName
        output.reportedTotal = this.reportedTotal
        output.linkType = this.linkType
        output.linkId = this.linkId
        output.linkDescription = this.linkDescription
        output.finishedMeter = this.finishedMeter
        output.url = this.url

        if (this.archivedFuelTanks.size > 0) {
            for (item in this.archivedFuelTanks) {
                output.archivedFuelTanks.add(item)
            }
        }

        return output
    }

    /**
     * The CREATOR Android uses to rebuild tickets from a Parcel. It passes each parcel to the
     * Parcel constructor, and newArray gives a null-filled array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<FuelTicket> {
        override fun createFromParcel(parcel: Parcel): FuelTicket {
            return FuelTicket(parcel)
        }

        override fun newArray(size: Int): Array<FuelTicket?> {
            return arrayOfNulls(size)
        }
    }

}
