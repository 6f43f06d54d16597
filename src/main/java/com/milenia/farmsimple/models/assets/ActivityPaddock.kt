/*
 * Holds one paddock's planting record as an activity sees it. It is built from a database map or a
 * Parcel, and can be written back to a Parcel or copied field by field. Units, rotation and status
 * are kept as integer ordinals, so they pass through Parcels and the database unchanged. The
 * accessor methods turn these back into enums, with a default when the number has no match. update
 * applies a change map here and then sends that same map to the given database reference, adding a
 * timestamp when the status really changes; convert scales actualArea from its stored unit to any
 * other unit.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

import java.util.Date

class ActivityPaddock() : Parcelable {

    var id = ""
    var name = ""
    var farmName = ""
    var cultivarName = ""
    var cultivarId = ""
    /**
     * Stored as an ordinal and read through actualUnits(), which falls back to Hectares when the
     * lookup returns null.
     */
    var actualUnits = PaddockUnits.Hectares.ordinal
    var rotation: Int = Rotation.None.ordinal
    var status: Int = PlantingStatus.Scheduled.ordinal
    var year = 0
    var actualArea = 0.0
    /**
     * Seconds since the epoch as a Double, set by update when the status changes; it stays 0.0
     * until a value is loaded or set.
     */
    var statusUpdatedDate: Double = 0.0

    /**
     * Reads fields in exactly the order writeToParcel writes them: the five strings, year, area,
     * timestamp, then the three ordinals. Changing one side without the other shifts every later
     * value. A null string reads back as empty.
     */
    constructor(parcel: Parcel) : this() {
        this.id = parcel.readString() ?: ""
        this.name = parcel.readString() ?: ""
        this.farmName = parcel.readString() ?: ""
        this.cultivarName = parcel.readString() ?: ""
        this.cultivarId = parcel.readString() ?: ""
        this.year = parcel.readInt()
        this.actualArea = parcel.readDouble()
        this.statusUpdatedDate = parcel.readDouble()
        this.actualUnits = parcel.readInt()
        this.rotation = parcel.readInt()
        this.status = parcel.readInt()
    }

    /**
     * A missing key or a value of an unexpected type leaves the default in place. Whole numbers
     * may arrive as Long, so the Int fields accept Int or Long, and actualArea accepts Double or
     * Long (a stored 5 becomes 5.0).
     */
    constructor(id: String, map: HashMap<String, Any>) : this() {
        this.id = id
        name = ""
        farmName = ""
        cultivarName = ""
        cultivarId = ""
        year = 0
        actualArea = 0.0
        actualUnits = PaddockUnits.Hectares.ordinal
        rotation = Rotation.None.ordinal
        status = PlantingStatus.Scheduled.ordinal

        val nameObj = map["name"]
        if (nameObj is String) name = nameObj

        val farmNameObj = map["farmName"]
        if (farmNameObj is String) farmName = farmNameObj

        val cultivarNameObj = map["cultivarName"]
        if (cultivarNameObj is String) cultivarName = cultivarNameObj

        val cultivarIdObj = map["cultivarId"]
        if (cultivarIdObj is String) cultivarId = cultivarIdObj

        val yearObj = map["year"]
        if (yearObj is Int) {
            year = yearObj
        } else if (yearObj is Long) {
            year = yearObj.toInt()
        }

        val actualAreaObj = map["actualArea"]
        if (actualAreaObj is Double) {
            actualArea = actualAreaObj
        } else if (actualAreaObj is Long) {
            actualArea = actualAreaObj.toDouble()
        }

        // Unlike the other fields, the timestamp is parsed by GeneralHelper.getDateValue rather
        // than by a type check here.
        statusUpdatedDate = GeneralHelper.getDateValue(map["statusUpdatedDate"])

        val actualUnitsObj = map["actualUnits"]
        if (actualUnitsObj is Int) {
            actualUnits = actualUnitsObj
        } else if (actualUnitsObj is Long) {
            actualUnits = actualUnitsObj.toInt()
        }

        val rotationObj = map["rotation"]
        if (rotationObj is Int) {
            rotation = rotationObj
        } else if (rotationObj is Long) {
            rotation = rotationObj.toInt()
        }

        val statusObj = map["status"]
        if (statusObj is Int) {
            status = statusObj
        } else if (statusObj is Long) {
            status = statusObj.toInt()
        }
    }

    /**
     * Does nothing when the map is empty. Unlike the map constructor, year, actualUnits, rotation
     * and status are applied here only when they are Int. Long values for these keys are still
     * written to the database but leave this object unchanged, because the full map is sent either
     * way.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            val nameObj = updates["name"]
            if (nameObj is String) this.name = nameObj

            val farmNameObj = updates["farmName"]
            if (farmNameObj is String) this.farmName = farmNameObj

            val cultivarNameObj = updates["cultivarName"]
            if (cultivarNameObj is String) this.cultivarName = cultivarNameObj

            val cultivarIdObj = updates["cultivarId"]
            if (cultivarIdObj is String) this.cultivarId = cultivarIdObj

            val yearObj = updates["year"]
            if (yearObj is Int) this.year = yearObj

            val actualAreaObj = updates["actualArea"]
            if (actualAreaObj is Double) {
                this.actualArea = actualAreaObj
            } else if (actualAreaObj is Long) {
                this.actualArea = actualAreaObj.toDouble()
            }

            val actualUnitsObj = updates["actualUnits"]
            if (actualUnitsObj is Int) this.actualUnits = actualUnitsObj

            val rotationObj = updates["rotation"]
            if (rotationObj is Int) this.rotation = rotationObj

            val statusObj = updates["status"]
            // Only a real change of status refreshes the timestamp; sending the current status
            // again leaves statusUpdatedDate as it was.
            if (statusObj is Int) {
                if (this.status != statusObj) {
                    this.status = statusObj
                    // Milliseconds divided by 1000 gives seconds with a fraction, so 1500 ms
                    // becomes 1.5. Putting the value into the caller's map makes the write below
                    // carry the new timestamp too, and the key stays in that map afterwards.
                    this.statusUpdatedDate = Date().time.toDouble() / 1000
                    updates["statusUpdatedDate"] = this.statusUpdatedDate
                }
            }

            ref.updateChildren(updates)
        }
    }

    /**
     * The order must match the Parcel constructor field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(farmName)
        parcel.writeString(cultivarName)
        parcel.writeString(cultivarId)
        parcel.writeInt(year)
        parcel.writeDouble(actualArea)
        parcel.writeDouble(statusUpdatedDate)
        parcel.writeInt(actualUnits)
        parcel.writeInt(rotation)
        parcel.writeInt(status)
    }

    /**
     * Zero, because the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Picks the factor from the stored unit (outer when) and the target unit (inner when); a
     * same-unit pair returns actualArea unchanged. For example, 2.0 Hectares to Acres gives 2.0 *
     * 2.471050 = 4.9421, and 10.0 Acres to Sqm gives 40468.6. Both whens cover all four units with
     * no else, so a new unit in PaddockUnits must be added here as well.
     */
    fun convert(paddockUnits: PaddockUnits): Double {
        // Goes through actualUnits(), so an unmatched ordinal is treated as Hectares.
        return when (this.actualUnits()) {
            PaddockUnits.Hectares -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> {
                        actualArea
                    }
                    PaddockUnits.Acres -> {
                        actualArea * 2.471050
                    }
                    PaddockUnits.Sqm -> {
                        actualArea * 10000
                    }
                    PaddockUnits.SqFt -> {
                        actualArea * 107639
                    }
                }
            }
            PaddockUnits.Acres -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> {
                        actualArea * 0.404686
                    }
                    PaddockUnits.Acres -> {
                        actualArea
                    }
                    PaddockUnits.Sqm -> {
                        actualArea * 4046.86
                    }
                    PaddockUnits.SqFt -> {
                        actualArea * 43560
                    }
                }
            }
            PaddockUnits.Sqm -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> {
                        actualArea * 0.0001
                    }
                    PaddockUnits.Acres -> {
                        actualArea * 0.000247105
                    }
                    PaddockUnits.Sqm -> {
                        actualArea
                    }
                    PaddockUnits.SqFt -> {
                        actualArea * 10.7639
                    }
                }
            }
            PaddockUnits.SqFt -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> {
                        actualArea * 0.0000092903
                    }
                    PaddockUnits.Acres -> {
                        actualArea * 0.0000229568
                    }
                    PaddockUnits.Sqm -> {
                        actualArea * 0.0929030
                    }
                    PaddockUnits.SqFt -> {
                        actualArea
                    }
                }
            }
        }
    }

    /**
     * Each of these three accessors maps the stored ordinal back through the enum's valueOf(Int).
     * When that returns null, it substitutes the same default the field starts with.
     */
    fun rotation(): Rotation {
        return Rotation.valueOf(this.rotation) ?: Rotation.None
    }

    fun actualUnits(): PaddockUnits {
        return PaddockUnits.valueOf(this.actualUnits) ?: PaddockUnits.Hectares
    }

    fun status(): PlantingStatus {
        return PlantingStatus.valueOf(this.status) ?: PlantingStatus.Scheduled
    }

    /**
     * Goes through status(), so an unmatched status code gets Scheduled's colour; statusIcon
     * behaves the same way.
     */
    fun statusColour(): Int {
        return status().colour()
    }

    fun statusIcon(): Int {
        return status().icon()
    }

    /**
     * For example, farmName "North" and name "Top" give "North : Top"; an empty farmName still
     * leaves the leading " : ".
     */
    fun fullName(): String {
        return farmName + " : " + name
    }

    /**
     * Builds an independent instance. Every field is a String, a number or an ordinal, so later
     * changes to the copy never reach this object.
     */
    fun copy(): ActivityPaddock {
        val p = ActivityPaddock()
        p.id = this.id
        p.name = this.name
        p.farmName = this.farmName
        p.cultivarName = this.cultivarName
        p.cultivarId = this.cultivarId
        p.year = this.year
        p.actualArea = this.actualArea
        p.statusUpdatedDate = this.statusUpdatedDate
        p.actualUnits = this.actualUnits
        p.rotation = this.rotation
        p.status = this.status

        return p
    }

    /**
     * Android finds the creator through the static field named CREATOR, which a companion object
     * with that name provides.
     */
    companion object CREATOR : Parcelable.Creator<ActivityPaddock> {
        override fun createFromParcel(parcel: Parcel): ActivityPaddock {
            return ActivityPaddock(parcel)
        }

        override fun newArray(size: Int): Array<ActivityPaddock?> {
            return arrayOfNulls(size)
        }
    }
}
