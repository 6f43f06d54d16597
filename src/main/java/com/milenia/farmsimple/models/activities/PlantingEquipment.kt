/*
 * Holds one piece of equipment's hour, rotor-hour and mileage readings for a planting activity,
 * plus its type and units. It moves this data between a database map, an Android Parcel and a
 * local copy. The map constructor and update read the same keys and accept whole numbers stored as
 * Long as well as Double. update also pushes the raw map to a database reference. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.MilageUnits
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.assets.WaterUnits
import com.google.firebase.database.DatabaseReference
import java.util.HashMap

class PlantingEquipment() : Parcelable {
    var id: String = ""
    var equipmentId = ""
    var name: String = ""
    /**
     * Readings start at -1.0 and keep that value whenever the source has no usable number for
     * them.
     */
    var startHours: Double = -1.0
    var finishHours: Double = -1.0
    var startMilage: Double = -1.0
    var finishMilage: Double = -1.0
    var rotorStartHours: Double = -1.0
    var rotorFinishHours: Double = -1.0
    var equipmentType: EquipmentType = EquipmentType.General
    var milageUnits: MilageUnits = MilageUnits.Kms
    var waterUnits: WaterUnits = WaterUnits.KiloLitres

    constructor(inId: String): this() {
        id = inId
    }

    /**
     * Reads three strings, six doubles and three ordinals in the same order writeToParcel writes
     * them, so a new field must be added to both in the same position. A null string becomes
     * empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        equipmentId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        startHours = parcel.readDouble()
        finishHours = parcel.readDouble()
        startMilage = parcel.readDouble()
        finishMilage = parcel.readDouble()
        rotorStartHours = parcel.readDouble()
        rotorFinishHours = parcel.readDouble()
        equipmentType = EquipmentType.fromInt(parcel.readInt())
        milageUnits = MilageUnits.fromInt(parcel.readInt())
        waterUnits = WaterUnits.fromInt(parcel.readInt())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(equipmentId)
        parcel.writeString(name)
        parcel.writeDouble(startHours)
        parcel.writeDouble(finishHours)
        parcel.writeDouble(startMilage)
        parcel.writeDouble(finishMilage)
        parcel.writeDouble(rotorStartHours)
        parcel.writeDouble(rotorFinishHours)
        // Enums travel as ordinals and are restored with fromInt, so the writer and reader must
        // share the same enum order.
        parcel.writeInt(equipmentType.ordinal)
        parcel.writeInt(milageUnits.ordinal)
        parcel.writeInt(waterUnits.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every key is optional. A missing key, or a value of any other type, leaves the default in
     * place, so a partial map still yields an object.
     */
    constructor(inputId: String, data: HashMap<String, Any>): this() {
        id = inputId

        val e = data["equipmentId"]
        if (e is String) {
            equipmentId = e
        }

        val n = data["name"]
        if (n is String) {
            name = n
        }

        // Database numbers with no fractional part come back as Long, so both Long and Double are
        // accepted. For example, 1200 stored as Long becomes 1200.0.
        val sh = data["startHours"]
        if (sh is Double) {
            startHours = sh
        } else if (sh is Long) {
            startHours = sh.toDouble()
        }

        val fh = data["finishHours"]
        if (fh is Double) {
            finishHours = fh
        } else if (fh is Long) {
            finishHours = fh.toDouble()
        }

        val sm = data["startMilage"]
        if (sm is Double) {
            startMilage = sm
        } else if (sm is Long) {
            startMilage = sm.toDouble()
        }

        val fm = data["finishMilage"]
        if (fm is Double) {
            finishMilage = fm
        } else if (fm is Long) {
            finishMilage = fm.toDouble()
        }

        val rsh = data["rotorStartHours"]
        if (rsh is Double) {
            rotorStartHours = rsh
        } else if (rsh is Long) {
            rotorStartHours = rsh.toDouble()
        }

        val rfh = data["rotorFinishHours"]
        if (rfh is Double) {
            rotorFinishHours = rfh
        } else if (rfh is Long) {
            rotorFinishHours = rfh.toDouble()
        }

        val et = data["equipmentType"]
        // Enum ordinals are accepted as Int or Long; a Long is narrowed with toInt before fromInt
        // indexes the entries.
        if (et is Int) {
            equipmentType = EquipmentType.fromInt(et)
        } else if (et is Long) {
            equipmentType = EquipmentType.fromInt(et.toInt())
        }

        val mu = data["milageUnits"]
        if (mu is Int) {
            milageUnits = MilageUnits.fromInt(mu)
        } else if (mu is Long) {
            milageUnits = MilageUnits.fromInt(mu.toInt())
        }

        val wu = data["waterUnits"]
        if (wu is Int) {
            waterUnits = WaterUnits.fromInt(wu)
        } else if (wu is Long) {
            waterUnits = WaterUnits.fromInt(wu.toInt())
        }
    }

    /**
     * Android looks up this companion by the name CREATOR when unparcelling, so the name must
     * stay.
     */
    companion object CREATOR : Parcelable.Creator<PlantingEquipment> {
        override fun createFromParcel(parcel: Parcel): PlantingEquipment {
            return PlantingEquipment(parcel)
        }

        override fun newArray(size: Int): Array<PlantingEquipment?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Applies the recognised keys to this object, then sends the whole map unchanged to
     * ref.updateChildren, so keys that are not fields here are still written. An empty map skips
     * both steps, and no database write happens.
     */
    fun update(updates: HashMap<String, Any?>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            val e = updates["equipmentId"]
            if (e is String) {
                equipmentId = e
            }

            val n = updates["name"]
            if (n is String) {
                name = n
            }

            // A null value matches neither branch, so the local field keeps its value. The null is
            // still sent, and updateChildren removes that child in the database.
            val sh = updates["startHours"]
            if (sh is Long) {
                startHours = sh.toDouble()
            } else if (sh is Double) {
                startHours = sh
            }

            val fh = updates["finishHours"]
            if (fh is Long) {
                finishHours = fh.toDouble()
            } else if (fh is Double) {
                finishHours = fh
            }

            val sm = updates["startMilage"]
            if (sm is Long) {
                startMilage = sm.toDouble()
            } else if (sm is Double) {
                startMilage = sm
            }

            val fm = updates["finishMilage"]
            if (fm is Long) {
                finishMilage = fm.toDouble()
            } else if (fm is Double) {
                finishMilage = fm
            }

            val rsh = updates["rotorStartHours"]
            if (rsh is Long) {
                rotorStartHours = rsh.toDouble()
            } else if (rsh is Double) {
                rotorStartHours = rsh
            }

            val rfh = updates["rotorFinishHours"]
            if (rfh is Long) {
                rotorFinishHours = rfh.toDouble()
            } else if (rfh is Double) {
                rotorFinishHours = rfh
            }

            val et = updates["equipmentType"]
            // Only an Int ordinal is applied here; a Long leaves this field as it is, unlike in
            // the map constructor.
            if (et is Int) {
                equipmentType = EquipmentType.fromInt(et)
            }

            val mu = updates["milageUnits"]
            if (mu is Int) {
                milageUnits = MilageUnits.fromInt(mu)
            }

            val wu = updates["waterUnits"]
            if (wu is Int) {
                waterUnits = WaterUnits.fromInt(wu)
            }

            // Runs after the local fields are set, so this object already shows the change while
            // the asynchronous database write is still pending.
            ref.updateChildren(updates)
        }
    }

    /**
     * Builds a field-by-field duplicate. Every field is a String, Double or enum value, so later
     * assignments on the copy never alter the original.
     */
    fun copy(): PlantingEquipment {
        val copy = PlantingEquipment()

        copy.id = id
        copy.equipmentId = equipmentId
        copy.name = name
        copy.startHours = startHours
        copy.finishHours = finishHours
        copy.startMilage = startMilage
        copy.finishMilage = finishMilage
        copy.rotorStartHours = rotorStartHours
        copy.rotorFinishHours = rotorFinishHours
        copy.equipmentType = equipmentType
        copy.milageUnits = milageUnits
        copy.waterUnits = waterUnits

        return copy
    }

}
