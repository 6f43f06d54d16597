/*
 * Holds one spray log record from Firebase Realtime Database: scalar job details, unit choices, a
 * status code and lists of chemicals, equipment, files, nozzles, operators, shifts, applications
 * and farms with their paddocks. Data comes in three ways. The snapshot constructor parses a whole
 * record. updateFromSnapshot and removeFromSnapshot apply child events. update() changes fields
 * locally and pushes the same map to the node at url. The add helpers keep each child list unique
 * by id, and each full reload then sorts the list with a comparator. writeToParcel and the Parcel
 * constructor must use the same field order, and the string helpers turn stored seconds into
 * localized text.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.DropletSizes
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.OperatingPressureUnits
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.paddockActivities.spraylog.PlantingEquipmentIdComparator
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogChemicalIdComparator
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

import java.text.DateFormat
import java.util.Date

/**
 * The empty primary constructor sets every field to its default. Each secondary constructor calls
 * it first, so parsing only has to overwrite the fields it finds.
 */
class SprayLog() : Parcelable {
    /**
     * Key of this record. addFile stamps it onto each file's storage reference, so it must be set
     * before any file entries are parsed; both keyed constructors assign it first.
     */
    var id = ""
    var approvedToStart = false
    var chargedOut = false
    var contract = false
    var crop = ""
    var equipmentId = ""
    var notes = ""
    var nozzle = ""
    var statusUpdatedUserName = ""
    /**
     * Database location of this record. update, updateSprayLogFarms and updateSprayLogNozzles
     * write only when it is non-empty, so a log with an empty url changes locally and nothing is
     * sent.
     */
    var url = ""
    /**
     * Sequence number used by buildIdentifier; 0 means no number and gives an empty identifier.
     */
    var number = 0

    /**
     * Defaults to 100.0, the same fallback the snapshot constructor uses when the field is absent.
     */
    var percentageSprayed: Double = 100.0
    /**
     * -1.0 marks a measurement that was never entered. The snapshot constructor falls back to -1.0
     * for each of these fields, and parceling carries the value through unchanged.
     */
    var areaSprayed: Double = -1.0
    var boomHeight: Double = -1.0
    /**
     * Dates in this group are seconds since the epoch stored as Double, with 0.0 meaning unset.
     * The string helpers return "None" for 0.0 and multiply by 1000 to get milliseconds.
     */
    var completedDate: Double = 0.0
    var dueDate: Double = 0.0
    var exportedDate: Double = 0.0
    var lastUpdatedDate: Double = 0.0
    var operatingPressure: Double = -1.0
    var startedDate: Double = 0.0
    var statusUpdatedDate: Double = 0.0
    var totalWaterInTank: Double = -1.0
    var waterRate: Double = -1.0

    var boomHeightUnits: BoomHeightUnits = BoomHeightUnits.Centimetres
    var dropletSize: DropletSizes = DropletSizes.None
    var operatingPressureUnits: OperatingPressureUnits = OperatingPressureUnits.Psi
    /**
     * Kept as a raw Int rather than the enum, so a code with no matching constant still survives
     * parceling and syncing. status() maps it back to SprayLogStatus and falls back to Raised.
     */
    var status = SprayLogStatus.Raised.ordinal
    var tankUnits = TankUnits.Litres
    var waterRateUnits = ApplicationRateUnits.lHa

    /**
     * Child collections. Through the add helpers each one holds at most one entry per id, and the
     * full reload paths re-sort them after rebuilding.
     */
    var chemicals = ArrayList<SprayLogChemical>()
    var equipment = ArrayList<PlantingEquipment>()
    var files = ArrayList<ActivityFileStorage>()
    var nozzles = ArrayList<SprayLogNozzle>()
    var operators = ArrayList<SprayLogOperator>()
    var shifts = ArrayList<ActivityShiftLog>()
    var sprayApplications = ArrayList<SprayApplication>()
    var sprayFarms = ArrayList<SprayLogFarm>()

    /**
     * Reads fields in exactly the order writeToParcel writes them; any reordering on one side
     * shifts every later value. A null string is turned into "", and a byte is true when it is
     * non-zero.
     */
    constructor(parcel: Parcel) : this() {
        this.id = parcel.readString().orEmpty()
        this.approvedToStart = parcel.readByte().toInt() != 0
        this.chargedOut = parcel.readByte().toInt() != 0
        this.contract = parcel.readByte().toInt() != 0
        this.crop = parcel.readString().orEmpty()
        this.equipmentId = parcel.readString().orEmpty()
        this.notes = parcel.readString().orEmpty()
        this.nozzle = parcel.readString().orEmpty()
        this.statusUpdatedUserName = parcel.readString().orEmpty()
        this.url = parcel.readString().orEmpty()
        this.number = parcel.readInt()
        this.percentageSprayed = parcel.readDouble()
        this.areaSprayed = parcel.readDouble()
        this.boomHeight = parcel.readDouble()
        this.completedDate = parcel.readDouble()
        this.dueDate = parcel.readDouble()
        this.exportedDate = parcel.readDouble()
        this.lastUpdatedDate = parcel.readDouble()
        this.operatingPressure = parcel.readDouble()
        this.startedDate = parcel.readDouble()
        this.statusUpdatedDate = parcel.readDouble()
        this.totalWaterInTank = parcel.readDouble()
        this.waterRate = parcel.readDouble()
        // Unit enums were written as ordinals and are rebuilt through fromInt, so the two sides
        // must agree on the numbering.
        this.boomHeightUnits = BoomHeightUnits.fromInt(parcel.readInt())
        this.dropletSize = DropletSizes.fromInt(parcel.readInt())
        this.operatingPressureUnits = OperatingPressureUnits.fromInt(parcel.readInt())
        this.status = parcel.readInt()
        this.tankUnits = TankUnits.fromInt(parcel.readInt())
        this.waterRateUnits = ApplicationRateUnits.fromInt(parcel.readInt())
        // Each list is read with its element class loader so the Parcelable entries can be
        // recreated. The result is cast to the typed ArrayList without a check, and element order
        // is kept.
        this.chemicals = parcel.readArrayList(SprayLogChemical::class.java.classLoader) as ArrayList<SprayLogChemical>
        this.equipment = parcel.readArrayList(PlantingEquipment::class.java.classLoader) as ArrayList<PlantingEquipment>
        this.files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        this.nozzles = parcel.readArrayList(SprayLogNozzle::class.java.classLoader) as ArrayList<SprayLogNozzle>
        this.operators = parcel.readArrayList(SprayLogOperator::class.java.classLoader) as ArrayList<SprayLogOperator>
        this.shifts = parcel.readArrayList(ActivityShiftLog::class.java.classLoader) as ArrayList<ActivityShiftLog>
        this.sprayApplications = parcel.readArrayList(SprayApplication::class.java.classLoader) as ArrayList<SprayApplication>
        this.sprayFarms = parcel.readArrayList(SprayLogFarm::class.java.classLoader) as ArrayList<SprayLogFarm>
    }

    /**
     * Applies one database event to this object. A map value is either the whole record or one of
     * the child-list nodes, told apart by snapshot.key. Any other value is a single field whose
     * key selects what to set. A field that is absent or of an unexpected type keeps its current
     * value rather than falling back to the default.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        // The scalar checks below run on every map, so a child-list map only changes scalars if it
        // happens to hold keys with those names. The key-specific branches then rebuild the named
        // list.
        if (snapshot.value is HashMap<*, *>) {
            // -----------------------------------------------
            // Object
            // -----------------------------------------------
            val valueList = snapshot.value as HashMap<String, Any>

            // Single values
            if (valueList["dueDate"] is Double || valueList["dueDate"] is Long) {
                // The database returns whole numbers as Long and others as Double, so both are
                // accepted and the conversion is left to GeneralHelper.getDateValue.
                dueDate = GeneralHelper.getDateValue(valueList["dueDate"])
            }
            if (valueList["crop"] is String) {
                crop = valueList["crop"] as String
            }
            if (valueList["equipmentId"] is String) {
                equipmentId = valueList["equipmentId"] as String
            }
            if (valueList["nozzle"] is String) {
                nozzle = valueList["nozzle"] as String
            }
            if (valueList["totalWaterInTank"] is Long) {
                // A whole-number value arrives as Long and is widened; for example, 200 becomes
                // 200.0.
                totalWaterInTank = (valueList["totalWaterInTank"] as Long).toDouble()
            }
            else if (valueList["totalWaterInTank"] is Double) {
                totalWaterInTank = valueList["totalWaterInTank"] as Double
            }
            if (valueList["tankUnits"] is Long) {
                // Unit enums are read only from Long codes. Any other type leaves the current unit
                // in place.
                tankUnits = TankUnits.fromInt((valueList["tankUnits"] as Long).toInt())
            }
            if (valueList["waterRate"] is Long) {
                waterRate = (valueList["waterRate"] as Long).toDouble()
            }
            else if (valueList["waterRate"] is Double) {
                waterRate = valueList["waterRate"] as Double
            }
            if (valueList["waterRateUnits"] is Long) {
                waterRateUnits = ApplicationRateUnits.fromInt((valueList["waterRateUnits"] as Long).toInt())
            }

            if (valueList["notes"] is String) {
                notes = valueList["notes"] as String
            }
            if (valueList["status"] is Number) {
                // Any Number is accepted and truncated, so 2.0 becomes status 2.
                status = (valueList["status"] as Number).toInt()
            }
            if (valueList["startedDate"] is Double || valueList["startedDate"] is Long) {
                startedDate = GeneralHelper.getDateValue(valueList["startedDate"])
            }
            if (valueList["completedDate"] is Double || valueList["completedDate"] is Long) {
                completedDate = GeneralHelper.getDateValue(valueList["completedDate"])
            }
            if (valueList["lastUpdatedDate"] is Double || valueList["lastUpdatedDate"] is Long) {
                lastUpdatedDate = GeneralHelper.getDateValue(valueList["lastUpdatedDate"])
            }
            if (valueList["exportedDate"] is Double || valueList["exportedDate"] is Long) {
                exportedDate = GeneralHelper.getDateValue(valueList["exportedDate"])
            }
            if (valueList["statusUpdatedDate"] is Double || valueList["statusUpdatedDate"] is Long) {
                statusUpdatedDate = GeneralHelper.getDateValue(valueList["statusUpdatedDate"])
            }
            if (valueList["statusUpdatedUserName"] is String) {
                statusUpdatedUserName = valueList["statusUpdatedUserName"] as String
            }
            if (valueList["approvedToStart"] is Boolean) {
                approvedToStart = valueList["approvedToStart"] as Boolean
            }
            if (valueList["contract"] is Boolean) {
                contract = valueList["contract"] as Boolean
            }
            if (valueList["operatingPressure"] is Long) {
                operatingPressure = (valueList["operatingPressure"] as Long).toDouble()
            }
            else if (valueList["operatingPressure"] is Double) {
                operatingPressure = valueList["operatingPressure"] as Double
            }
            if (valueList["operatingPressureUnits"] is Long) {
                operatingPressureUnits = OperatingPressureUnits.fromInt((valueList["operatingPressureUnits"] as Long).toInt())
            }
            if (valueList["boomHeight"] is Long) {
                boomHeight = (valueList["boomHeight"] as Long).toDouble()
            }
            else if (valueList["boomHeight"] is Double) {
                boomHeight = valueList["boomHeight"] as Double
            }
            if (valueList["boomHeightUnits"] is Long) {
                boomHeightUnits = BoomHeightUnits.fromInt((valueList["boomHeightUnits"] as Long).toInt())
            }
            if (valueList["areaSprayed"] is Long) {
                areaSprayed = (valueList["areaSprayed"] as Long).toDouble()
            }
            else if (valueList["areaSprayed"] is Double) {
                areaSprayed = valueList["areaSprayed"] as Double
            }

            if (valueList["number"] is Long) {
                // Accepts Long, Double or Int. A Double is truncated, so 3.9 becomes 3.
                number = (valueList["number"] as Long).toInt()
            }
            else if (valueList["number"] is Double) {
                number = (valueList["number"] as Double).toInt()
            }
            else if (valueList["number"] is Int) {
                number = valueList["number"] as Int
            }

            if (valueList["percentageSprayed"] is Double) {
                // Double is checked first; Long and Int are widened, so 75 becomes 75.0.
                percentageSprayed = valueList["percentageSprayed"] as Double
            }
            else if (valueList["percentageSprayed"] is Long) {
                percentageSprayed = (valueList["percentageSprayed"] as Long).toDouble()
            }
            else if (valueList["percentageSprayed"] is Int) {
                percentageSprayed = (valueList["percentageSprayed"] as Int).toDouble()
            }


            if (valueList["chargedOut"] is Boolean) {
                chargedOut = valueList["chargedOut"] as Boolean
            }
            if (valueList["dropletSize"] is Long) {
                dropletSize = DropletSizes.fromInt((valueList["dropletSize"] as Long).toInt())
            }


            // Multiple values
            // -----------------------------------------------------
            //        Operators
            // -----------------------------------------------------
            if (valueList["operatorId"] is String &&
                valueList["operatorName"] is String &&
                (valueList["operatorId"] as String).isNotEmpty() &&
                (valueList["operatorName"] as String).isNotEmpty()) {
                // A flat operatorId/operatorName pair adds one operator only when both are
                // non-empty. appendOperator skips ids already in the list, so a repeated event
                // adds no duplicate.
                appendOperator(SprayLogOperator((valueList["operatorId"] as String), (valueList["operatorName"] as String)))
            }

            if (snapshot.key == "operators") {
                // The "operators" node maps user id to name. The list is rebuilt from it, and
                // entries with an empty id or name are dropped.
                operators.clear()
                for ((key, value) in valueList) {
                    if (key is String && value is String && key.isNotEmpty() && value.isNotEmpty()) {
                        operators.add(
                            SprayLogOperator(key, value)
                        )
                    }
                }
            }

            // -----------------------------------------------------
            //        Paddocks
            // -----------------------------------------------------
            if (snapshot.key == "paddocks") {
                // The "paddocks" node maps farm id to a map of paddock id to paddock fields. The
                // farm list is rebuilt from scratch. A farm whose value is not a map is still
                // added, with no paddocks.
                sprayFarms.clear()
                for ((key, value) in valueList) {
                    val farm = SprayLogFarm(key.toString())
                    if (value is HashMap<*, *>) {
                        for ((paddockKey, paddockValue) in value) {
                            // An empty paddock id or a non-map value falls to the else branch and
                            // yields a paddock built from a map holding only year 0. The key cast
                            // fails if a paddock key is not a String.
                            if ((paddockKey as String).isNotEmpty() && paddockValue is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddockKey, paddockValue as HashMap<String, Any>))
                            }
                            else {
                                farm.paddocks.add(ActivityPaddock(paddockKey, hashMapOf("year" to 0)))
                            }
                        }
                        if (farm.paddocks.size > 1) {
                            // Sorting is skipped for zero or one paddock, where order cannot
                            // change.
                            farm.paddocks.sortWith(PaddockNameComparator())
                        }
                    }
                    sprayFarms.add(farm)
                }
            }

            // -----------------------------------------------------
            //        Applications
            // -----------------------------------------------------
            if (snapshot.key == "applications") {
                // Cleared first, so applications missing from this event disappear locally. Each
                // entry is then upserted by id and the list is sorted.
                sprayApplications.clear()
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        addSprayApplication(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (sprayApplications.size > 1) {
                    sprayApplications.sortWith(ApplicationsComparator())
                }
            }

            // -----------------------------------------------------
            //        Chemicals
            // -----------------------------------------------------
            if (snapshot.key == "chemicals") {
                chemicals.clear()
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        addChemical(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (chemicals.size > 1) {
                    // Chemicals are rebuilt the same way and ordered by
                    // SprayLogChemicalIdComparator.
                    chemicals.sortWith(SprayLogChemicalIdComparator<Any>())
                }
            }

            // -----------------------------------------------------
            //        Equipment
            // -----------------------------------------------------
            if (snapshot.key == "equipment") {
                equipment.clear()
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        addEquipment(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (equipment.size > 1) {
                    equipment.sortWith(PlantingEquipmentIdComparator<Any>())
                }
            }

            // -----------------------------------------------------
            //        Files
            // -----------------------------------------------------
            if (snapshot.key == "files") {
                files.clear()
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        addFile(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    // Files go through addFile, which also sets each file's storage reference, and
                    // are then ordered by FileNameComparator.
                    files.sortWith(FileNameComparator())
                }
            }

            // -----------------------------------------------------
            //        Nozzles
            // -----------------------------------------------------
            if (snapshot.key == "nozzles") {
                nozzles.clear()
                for ((key, value) in valueList) {
                    // Nozzle entries are plain id-to-name strings, not maps; non-string values are
                    // skipped.
                    if (key is String && value is String) {
                        addNozzle(key.toString(), value.toString())
                    }
                }
                if (nozzles.size > 1) {
                    nozzles.sortWith(NozzlesComparator())
                }
            }

            // -----------------------------------------------------
            //        Shifts
            // -----------------------------------------------------
            if (snapshot.key == "shifts") {
                shifts.clear()
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        addShift(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (shifts.size > 1) {
                    // Shifts are ordered by ShiftLogStartDateComparator after the rebuild.
                    shifts.sortWith(ShiftLogStartDateComparator())
                }
            }
        }
        else {
            // -----------------------------------------------
            // Single value
            // -----------------------------------------------
            val value = snapshot.value

            if (snapshot.key == "dueDate") {
                if (value is Double || value is Long) {
                    dueDate = GeneralHelper.getDateValue(value)
                }
            }


            if (snapshot.key == "crop") {
                if (value is String) {
                    crop = value
                }
            }
            if (snapshot.key == "equipmentId") {
                if (value is String) {
                    equipmentId = value
                }
            }
            if (snapshot.key == "nozzle") {
                if (value is String) {
                    nozzle = value
                }
            }
            if (snapshot.key == "totalWaterInTank") {
                if (value is Long) {
                    totalWaterInTank = value.toDouble()
                }
                else if (value is Double) {
                    totalWaterInTank = value
                }
            }
            if (snapshot.key == "tankUnits") {
                if (value is Long) {
                    tankUnits = TankUnits.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "waterRate") {
                if (value is Long) {
                    waterRate = value.toDouble()
                }
                else if (value is Double) {
                    waterRate = value
                }
            }
            if (snapshot.key == "waterRateUnits") {
                if (value is Long) {
                    waterRateUnits = ApplicationRateUnits.fromInt(value.toInt())
                }
            }

            if (snapshot.key == "notes") {
                if (value is String) {
                    notes = value
                }
            }
            if (snapshot.key == "status") {
                if (value is Number) {
                    status = value.toInt()
                }
            }
            if (snapshot.key == "startedDate") {
                if (value is Double || value is Long) {
                    startedDate = GeneralHelper.getDateValue(value)
                }
            }
            if (snapshot.key == "completedDate") {
                if (value is Double || value is Long) {
                    completedDate = GeneralHelper.getDateValue(value)
                }
            }
            if (snapshot.key == "lastUpdatedDate") {
                if (value is Double || value is Long) {
                    lastUpdatedDate = GeneralHelper.getDateValue(value)
                }
            }
            if (snapshot.key == "exportedDate") {
                if (value is Double || value is Long) {
                    exportedDate = GeneralHelper.getDateValue(value)
                }
            }
            if (snapshot.key == "statusUpdatedDate") {
                if (value is Double || value is Long) {
                    statusUpdatedDate = GeneralHelper.getDateValue(value)
                }
            }
            if (snapshot.key == "statusUpdatedUserName") {
                if (value is String) {
                    statusUpdatedUserName = value
                }
            }
            if (snapshot.key == "approvedToStart") {
                if (value is Boolean) {
                    approvedToStart = value
                }
            }
            if (snapshot.key == "contract") {
                if (value is Boolean) {
                    contract = value
                }
            }
            if (snapshot.key == "operatingPressure") {
                if (value is Long) {
                    operatingPressure = value.toDouble()
                }
                else if (value is Double) {
                    operatingPressure = value
                }
            }
            if (snapshot.key == "operatingPressureUnits") {
                if (value is Long) {
                    operatingPressureUnits = OperatingPressureUnits.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "boomHeight") {
                if (value is Long) {
                    boomHeight = value.toDouble()
                }
                else if (value is Double) {
                    boomHeight = value
                }
            }
            if (snapshot.key == "boomHeightUnits") {
                if (value is Long) {
                    boomHeightUnits = BoomHeightUnits.fromInt(value.toInt())
                }
            }
            if (snapshot.key == "areaSprayed") {
                if (value is Long) {
                    areaSprayed = value.toDouble()
                }
                else if (value is Double) {
                    areaSprayed = value
                }
            }
            if (snapshot.key == "number") {
                // In this branch number accepts Long or Int; any other type leaves it unchanged.
                if (value is Long) {
                    number = value.toInt()
                }
                else if (value is Int) {
                    number = value
                }
            }
            if (snapshot.key == "percentageSprayed") {
                if (value is Double) {
                    percentageSprayed = value
                }
                else if (value is Long) {
                    percentageSprayed = value.toDouble()
                }
                else if (value is Int) {
                    percentageSprayed = value.toDouble()
                }
            }
            if (snapshot.key == "chargedOut") {
                if (value is Boolean) {
                    chargedOut = value
                }
            }
            if (snapshot.key == "dropletSize") {
                if (value is Long) {
                    dropletSize = DropletSizes.fromInt(value.toInt())
                }
            }
        }
    }

    /**
     * Builds a log from a plain map through update(). No snapshot parsing is involved, so enum and
     * status values must be Int here.
     */
    constructor(
        inId: String,
        inUrl: String,
        inValueList: HashMap<String, Any>
    ) : this() {

        id = inId
        // update() runs while url is still empty. Its database write and lastUpdatedDate stamp are
        // therefore skipped, and url is set only afterwards. If the map carries an Int status,
        // update() still stamps statusUpdatedDate and the current user's name and puts them into
        // inValueList.
        update(inValueList)
        url = inUrl
    }

    /**
     * Parses a full record. Unlike updateFromSnapshot, every scalar field is assigned, using its
     * default when the key is absent or of the wrong type.
     */
    constructor(
        inId: String,
        inSnapshot: DataSnapshot
    ) : this() {

        id = inId
        // The reference's string form is its full location URL, which later writes pass to
        // getReferenceFromUrl.
        url = inSnapshot.ref.toString()

        // If the snapshot is not a map, only id and url are set and every other field keeps its
        // default.
        if (inSnapshot.value is HashMap<*, *>) {
            val valueList = inSnapshot.value as HashMap<String, Any>

            // Single values
            approvedToStart = if (valueList["approvedToStart"] is Boolean) valueList["approvedToStart"] as Boolean else false
            chargedOut = if (valueList["chargedOut"] is Boolean) valueList["chargedOut"] as Boolean else false
            contract = if (valueList["contract"] is Boolean) valueList["contract"] as Boolean else false
            crop = if (valueList["crop"] is String) valueList["crop"] as String else ""
            equipmentId = if (valueList["equipmentId"] is String) valueList["equipmentId"] as String else ""
            notes = if (valueList["notes"] is String) valueList["notes"] as String else ""
            nozzle = if (valueList["nozzle"] is String) valueList["nozzle"] as String else ""
            statusUpdatedUserName = if (valueList["statusUpdatedUserName"] is String) valueList["statusUpdatedUserName"] as String else ""

            // Long, Double and Int are accepted, a Double is truncated, and anything else gives 0,
            // which means no identifier.
            number = when (valueList["number"]) {
                is Long -> (valueList["number"] as Long).toInt()
                is Double -> (valueList["number"] as Double).toInt()
                is Int -> (valueList["number"] as Int)
                else -> 0
            }
            percentageSprayed = when (valueList["percentageSprayed"]) {
                is Long -> (valueList["percentageSprayed"] as Long).toDouble()
                is Double -> (valueList["percentageSprayed"] as Double)
                is Int -> (valueList["percentageSprayed"] as Int).toDouble()
                else -> 100.0
            }
            // Measurements in this group accept only Long or Double and otherwise fall back to
            // -1.0.
            areaSprayed = when (valueList["areaSprayed"]) {
                is Long -> (valueList["areaSprayed"] as Number).toDouble()
                is Double -> (valueList["areaSprayed"] as Number).toDouble()
                else -> -1.0
            }
            boomHeight = when (valueList["boomHeight"]) {
                is Long -> (valueList["boomHeight"] as Number).toDouble()
                is Double -> (valueList["boomHeight"] as Number).toDouble()
                else -> -1.0
            }
            // Dates are passed to GeneralHelper.getDateValue without a type check, so that helper
            // decides what an absent or odd value becomes.
            completedDate = GeneralHelper.getDateValue(valueList["completedDate"])
            dueDate = GeneralHelper.getDateValue(valueList["dueDate"])
            exportedDate = GeneralHelper.getDateValue(valueList["exportedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(valueList["lastUpdatedDate"])
            operatingPressure = when (valueList["operatingPressure"]) {
                is Long -> (valueList["operatingPressure"] as Number).toDouble()
                is Double -> (valueList["operatingPressure"] as Number).toDouble()
                else -> -1.0
            }
            startedDate = GeneralHelper.getDateValue(valueList["startedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(valueList["statusUpdatedDate"])
            totalWaterInTank = when (valueList["totalWaterInTank"]) {
                is Long -> (valueList["totalWaterInTank"] as Number).toDouble()
                is Double -> (valueList["totalWaterInTank"] as Number).toDouble()
                else -> -1.0
            }
            waterRate = when (valueList["waterRate"]) {
                is Long -> (valueList["waterRate"] as Number).toDouble()
                is Double -> (valueList["waterRate"] as Number).toDouble()
                else -> -1.0
            }

            boomHeightUnits = if (valueList["boomHeightUnits"] is Long)
                BoomHeightUnits.fromInt((valueList["boomHeightUnits"] as Number).toInt())
            else
                BoomHeightUnits.Centimetres
            dropletSize = if (valueList["dropletSize"] is Long)
                DropletSizes.fromInt((valueList["dropletSize"] as Number).toInt())
            else
                DropletSizes.None
            operatingPressureUnits = if (valueList["operatingPressureUnits"] is Long)
                OperatingPressureUnits.fromInt((valueList["operatingPressureUnits"] as Number).toInt())
            else
                OperatingPressureUnits.Psi
            // Here status is read only from a Long; any other type gives SprayLogStatus.Raised's
            // ordinal.
            status = if (valueList["status"] is Long)
                (valueList["status"] as Number).toInt()
            else
                SprayLogStatus.Raised.ordinal
            tankUnits = if (valueList["tankUnits"] is Long)
                TankUnits.fromInt((valueList["tankUnits"] as Number).toInt())
            else
                TankUnits.Litres
            waterRateUnits = if (valueList["waterRateUnits"] is Long)
                ApplicationRateUnits.fromInt((valueList["waterRateUnits"] as Number).toInt())
            else
                ApplicationRateUnits.lHa

            // Multiple values
            // -----------------------------------------------------
            //        Operators
            // -----------------------------------------------------
            if (valueList["operatorId"] is String && valueList["operatorName"] is String &&
                (valueList["operatorId"] as String).isNotEmpty() && (valueList["operatorName"] as String).isNotEmpty()
            ) {
                // A single flat operator is added without the duplicate check. If an "operators"
                // map is also present, the operators block below clears the list, so this operator
                // is kept only when that map is absent.
                operators.add(
                    SprayLogOperator(
                        (valueList["operatorId"] as String),
                        (valueList["operatorName"] as String)
                    )
                )
            }

            // -----------------------------------------------------------------------
            //                             Applications
            // -----------------------------------------------------------------------
            if (valueList["applications"] is HashMap<*, *>) {
                // Each child map present replaces its list: clear, upsert every well-formed entry,
                // then sort when there are two or more.
                sprayApplications.clear()
                for ((key, value) in valueList["applications"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addSprayApplication(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (sprayApplications.size > 1) {
                    sprayApplications.sortWith(ApplicationsComparator())
                }
            }

            // -----------------------------------------------------------------------
            //                             Chemicals
            // -----------------------------------------------------------------------
            if (valueList["chemicals"] is HashMap<*, *>) {
                chemicals.clear()
                for ((key, value) in valueList["chemicals"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addChemical(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (chemicals.size > 1) {
                    chemicals.sortWith(SprayLogChemicalIdComparator<Any>())
                }
            }

            // -----------------------------------------------------------------------
            //                             Equipment
            // -----------------------------------------------------------------------
            if (valueList["equipment"] is HashMap<*, *>) {
                equipment.clear()
                for ((key, value) in valueList["equipment"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addEquipment(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (equipment.size > 1) {
                    equipment.sortWith(PlantingEquipmentIdComparator<Any>())
                }
            }

            // -----------------------------------------------------------------------
            //                             Files
            // -----------------------------------------------------------------------
            if (valueList["files"] is HashMap<*, *>) {
                files.clear()
                for ((key, value) in valueList["files"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addFile(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    files.sortWith(FileNameComparator())
                }
            }

            // -----------------------------------------------------------------------
            //                             Nozzles
            // -----------------------------------------------------------------------
            if (valueList["nozzles"] is HashMap<*, *>) {
                nozzles.clear()
                for ((key, value) in valueList["nozzles"] as HashMap<*, *>) {
                    if (key is String && value is String) {
                        addNozzle(key.toString(), value.toString())
                    }
                }
                if (nozzles.size > 1) {
                    nozzles.sortWith(NozzlesComparator())
                }
            }

            // -----------------------------------------------------------------------
            //                             Operators
            // -----------------------------------------------------------------------
            if (valueList["operators"] is HashMap<*, *>) {
                // The operator list is rebuilt from id-to-name pairs, and pairs with an empty id
                // or name are dropped.
                operators.clear()
                for ((key, value) in valueList["operators"] as HashMap<*, *>) {
                    if (key is String && value is String && key.isNotEmpty() && value.isNotEmpty()) {
                        operators.add(
                            SprayLogOperator(key, value)
                        )
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                             Paddocks
            // -----------------------------------------------------------------------
            if (valueList["paddocks"] is HashMap<*, *>) {
                // Farms are rebuilt from the farm-to-paddocks map, and each farm's paddocks are
                // sorted by name when there are two or more.
                sprayFarms.clear()
                for ((key, value) in valueList["paddocks"] as HashMap<*, *>) {
                    val farm = SprayLogFarm(key.toString())
                    if (value is HashMap<*, *>) {
                        for ((paddockKey, paddockValue) in value) {
                            // This path has no empty-key check, so an empty paddock id with a map
                            // value becomes a full paddock. Only non-map values get the
                            // placeholder with year 0.
                            if (paddockValue is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddockKey as String, paddockValue as HashMap<String, Any>))
                            }
                            else {
                                farm.paddocks.add(ActivityPaddock(paddockKey as String, hashMapOf("year" to 0)))
                            }
                        }
                        if (farm.paddocks.size > 1) {
                            farm.paddocks.sortWith(PaddockNameComparator())
                        }
                    }
                    sprayFarms.add(farm)
                }
            }

            // -----------------------------------------------------------------------
            //                             Shifts
            // -----------------------------------------------------------------------
            if (valueList["shifts"] is HashMap<*, *>) {
                shifts.clear()
                for ((key, value) in valueList["shifts"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addShift(key.toString(), value as HashMap<String, Any>)
                    }
                }
                if (shifts.size > 1) {
                    shifts.sortWith(ShiftLogStartDateComparator())
                }
            }
        }
    }

    /**
     * Handles a removal event for a child-list node. Every id key in the removed map is taken out
     * of the matching local list. Only applications, chemicals, files and shifts are handled; any
     * other key changes nothing.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        if (snapshot.value is HashMap<*, *>) {
            val valueList = snapshot.value as HashMap<String, Any>
            if (snapshot.key == "applications") {
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        for (app in sprayApplications) {
                            if (app.id == key) {
                                // Removing while iterating the same list would make the next step
                                // throw, so the loop stops at once after one removal. Ids are
                                // unique, so stopping also loses nothing.
                                sprayApplications.remove(app)
                                break
                            }
                        }
                    }
                }
            }

            if (snapshot.key == "chemicals") {
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        for (chem in chemicals) {
                            if (chem.id == key) {
                                chemicals.remove(chem)
                                break
                            }
                        }
                    }
                }
            }

            if (snapshot.key == "files") {
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        for (file in files) {
                            if (file.id == key) {
                                files.remove(file)
                                break
                            }
                        }
                    }
                }
            }

            if (snapshot.key == "shifts") {
                for ((key, value) in valueList) {
                    if (key is String && value is HashMap<*, *>) {
                        for (shift in shifts) {
                            if (shift.id == key) {
                                shifts.remove(shift)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a partial map from app code to the fields, then pushes that same map to the database
     * when url is set. Values built in Kotlin arrive as Int, so enum codes and status are read
     * only as Int here. The map is changed in place: status and date stamps are added before it is
     * written.
     */
    fun update(valueList: HashMap<String, Any>) {
        // An empty map skips all field parsing, but with a url it still stamps and writes
        // lastUpdatedDate below.
        if (valueList.isNotEmpty()) {

            // Single strings
            if (valueList["crop"] is String) {
                crop = valueList["crop"] as String
            }
            if (valueList["equipmentId"] is String) {
                equipmentId = valueList["equipmentId"] as String
            }
            if (valueList["nozzle"] is String) {
                nozzle = valueList["nozzle"] as String
            }
            if (valueList["totalWaterInTank"] is Long) {
                totalWaterInTank = (valueList["totalWaterInTank"] as Long).toDouble()
            }
            else if (valueList["totalWaterInTank"] is Double) {
                totalWaterInTank = valueList["totalWaterInTank"] as Double
            }
            if (valueList["tankUnits"] is Int) {
                // Only an Int code changes the unit here, whereas the snapshot paths take Long. A
                // Long put into this map leaves the unit unchanged but is still written out.
                tankUnits = TankUnits.fromInt(valueList["tankUnits"] as Int)
            }
            if (valueList["waterRate"] is Long) {
                waterRate = (valueList["waterRate"] as Long).toDouble()
            }
            else if (valueList["waterRate"] is Double) {
                waterRate = valueList["waterRate"] as Double
            }
            if (valueList["waterRateUnits"] is Int) {
                waterRateUnits = ApplicationRateUnits.fromInt(valueList["waterRateUnits"] as Int)
            }

            // Dates
            if (valueList["dueDate"] is Double || valueList["dueDate"] is Long) {
                dueDate = GeneralHelper.getDateValue(valueList["dueDate"])
            }

            // Notes
            if (valueList["notes"] is String) {
                notes = valueList["notes"] as String
            }

            // Single integers
            if (valueList["status"] is Int) {
                // Setting status also records who changed it and when. Both values are put into
                // valueList so the same updateChildren call stores them.
                status = valueList["status"] as Int

                // Milliseconds are divided by 1000 to match the seconds the date fields use,
                // keeping the fraction; for example, 1500 ms becomes 1.5.
                statusUpdatedDate = ((Date().time).toDouble() / 1000)
                valueList["statusUpdatedDate"] = statusUpdatedDate
                statusUpdatedUserName = GeneralHelper.user.name()
                valueList["statusUpdatedUserName"] = statusUpdatedUserName
            }
            if (valueList["startedDate"] is Double || valueList["startedDate"] is Long) {
                startedDate = GeneralHelper.getDateValue(valueList["startedDate"])
            }
            if (valueList["completedDate"] is Double || valueList["completedDate"] is Long) {
                completedDate = GeneralHelper.getDateValue(valueList["completedDate"])
            }
            if (valueList["exportedDate"] is Double || valueList["exportedDate"] is Long) {
                exportedDate = GeneralHelper.getDateValue(valueList["exportedDate"])
            }

            // Booleans
            if (valueList["approvedToStart"] is Boolean) {
                approvedToStart = valueList["approvedToStart"] as Boolean
            }
            if (valueList["contract"] is Boolean) {
                contract = valueList["contract"] as Boolean
            }

            //Expanded
            if (valueList["operatingPressure"] is Long) {
                operatingPressure = (valueList["operatingPressure"] as Long).toDouble()
            }
            else if (valueList["operatingPressure"] is Double) {
                operatingPressure = valueList["operatingPressure"] as Double
            }
            if (valueList["operatingPressureUnits"] is Int) {
                operatingPressureUnits = OperatingPressureUnits.fromInt(valueList["operatingPressureUnits"] as Int)
            }
            if (valueList["boomHeight"] is Long) {
                boomHeight = (valueList["boomHeight"] as Long).toDouble()
            }
            else if (valueList["boomHeight"] is Double) {
                boomHeight = valueList["boomHeight"] as Double
            }
            if (valueList["boomHeightUnits"] is Int) {
                boomHeightUnits = BoomHeightUnits.fromInt(valueList["boomHeightUnits"] as Int)
            }
            if (valueList["areaSprayed"] is Long) {
                areaSprayed = (valueList["areaSprayed"] as Long).toDouble()
            }
            else if (valueList["areaSprayed"] is Double) {
                areaSprayed = valueList["areaSprayed"] as Double
            }
            // percentageSprayed is taken from Int or Double here; a Long leaves it unchanged.
            if (valueList["percentageSprayed"] is Int) {
                percentageSprayed = (valueList["percentageSprayed"] as Int).toDouble()
            }
            else if (valueList["percentageSprayed"] is Double) {
                percentageSprayed = (valueList["percentageSprayed"] as Double)
            }
            if (valueList["chargedOut"] is Boolean) {
                chargedOut = valueList["chargedOut"] as Boolean
            }
            if (valueList["dropletSize"] is Int) {
                dropletSize = DropletSizes.fromInt(valueList["dropletSize"] as Int)
            }

            // -----------------------------------------------------------------------
            //                                Operators
            // -----------------------------------------------------------------------
            if (valueList["operators"] is HashMap<*, *>) {
                // Operators are upserted by id rather than rebuilt, so operators missing from this
                // map stay in the local list.
                for ((key, value) in valueList["operators"] as HashMap<*, *>) {
                    if (key is String && value is String && key.isNotEmpty() && value.isNotEmpty()) {
                        val opIndex = operators.indexOfFirst { it.id == key }
                        if (opIndex > -1) {
                            operators[opIndex] = SprayLogOperator(key, value)
                        }
                        else {
                            operators.add(
                                SprayLogOperator(key, value)
                            )
                        }
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                             Paddocks
            // -----------------------------------------------------------------------
            if (valueList["paddocks"] is HashMap<*, *>) {
                // Each farm in the map replaces the local farm with the same id as a whole. Farms
                // not in the map stay, and the new farm's paddocks are not sorted on this path.
                for ((key, value) in valueList["paddocks"] as HashMap<*, *>) {
                    val farm = SprayLogFarm(key.toString())
                    if (value is HashMap<*, *>) {
                        for ((paddockKey, paddockValue) in value) {
                            if ((paddockKey as String).isNotEmpty() && paddockValue is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddockKey, paddockValue as HashMap<String, Any>))
                            }
                            else {
                                farm.paddocks.add(ActivityPaddock(paddockKey, hashMapOf("year" to 0)))
                            }
                        }
                    }
                    val farmIndex = sprayFarms.indexOfFirst { it.id == farm.id }
                    if (farmIndex > -1) {
                        sprayFarms[farmIndex] = farm
                    }
                    else {
                        sprayFarms.add(farm)
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                                Applications
            // -----------------------------------------------------------------------
            if (valueList["applications"] is HashMap<*, *>) {
                // Child entries in this and the following blocks are upserted through the add
                // helpers. Updated ids keep their place, new ids are appended, and no sorting is
                // done.
                for ((key, value) in valueList["applications"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addSprayApplication(key.toString(), value as HashMap<String, Any>)
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                                  Chemicals
            // -----------------------------------------------------------------------
            if (valueList["chemicals"] is HashMap<*, *>) {
                for ((key, value) in valueList["chemicals"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addChemical(key.toString(), value as HashMap<String, Any>)
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                                Equipment
            // -----------------------------------------------------------------------
            if (valueList["equipment"] is HashMap<*, *>) {
                for ((key, value) in valueList["equipment"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addEquipment(key.toString(), value as HashMap<String, Any>)
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                                   Files
            // -----------------------------------------------------------------------
            if (valueList["files"] is HashMap<*, *>) {
                for ((key, value) in valueList["files"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addFile(key.toString(), value as HashMap<String, Any>)
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                                   Nozzles
            // -----------------------------------------------------------------------
            if (valueList["nozzles"] is HashMap<*, *>) {
                for ((key, value) in valueList["nozzles"] as HashMap<*, *>) {
                    if (key is String && value is String ) {
                        addNozzle(key.toString(), value.toString())
                    }
                }
            }

            // -----------------------------------------------------------------------
            //                                   Shifts
            // -----------------------------------------------------------------------
            if (valueList["shifts"] is HashMap<*, *>) {
                for ((key, value) in valueList["shifts"] as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        addShift(key.toString(), value as HashMap<String, Any>)
                    }
                }
            }
        }

        // Writing happens only when the log has a database location, so logs built before url is
        // set change locally.
        if (url.isNotEmpty()) {
            // Update date
            lastUpdatedDate = ((Date().time).toDouble() / 1000)
            valueList["lastUpdatedDate"] = lastUpdatedDate

            // updateChildren sets each top-level key of the map on its own. A nested map such as
            // "operators" therefore replaces that whole child, while keys not in the map are left
            // untouched.
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(valueList)
        }
    }

    /**
     * Replaces the operators with the given users. Each user becomes an id-and-name() pair. With a
     * non-empty id the "operators" node under url is overwritten with setValue, or removed when
     * the list is empty.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if (id.isNotEmpty()) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)

            // Operators
            val operatorUpdates = HashMap<String, Any>()

            // The local list is cleared before rebuilding, so it ends up matching users exactly,
            // in their order.
            operators.clear()
            if (users.isNotEmpty()) {
                for (user in users) {
                    operatorUpdates[user.id] = user.name()
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
                // setValue replaces the whole node, so operators left out of users are deleted
                // remotely as well.
                ref.child("operators").setValue(operatorUpdates)
            }
            else {
                ref.child("operators").removeValue()
            }
            return
        }

        // With no id, only the local list is rebuilt and nothing is written.
        operators.clear()
        if (users.isNotEmpty()) {
            for (user in users) {
                operators.add(SprayLogOperator(user.id, user.name()))
            }
        }
    }

    /**
     * Upserts a chemical by id. An existing id is replaced in place by a new SprayLogChemical
     * built from data, and a new id is appended at the end. Sorting is left to the callers that
     * reload whole lists.
     */
    fun addChemical(inId: String, data: HashMap<String, Any>) {
        var index = -1
        for ((idx, chem) in chemicals.withIndex()) {
            if (chem.id == inId) {
                index = idx
                break
            }
        }
        if (index>-1) {
            chemicals[index] = SprayLogChemical(inId, data)
        }
        else {
            chemicals.add(SprayLogChemical(inId, data))
        }
    }
    /**
     * Same id-based upsert for spray applications, used only by the snapshot and update paths in
     * this class.
     */
    private fun addSprayApplication(inId: String, data: HashMap<String, Any>) {
        var index = -1
        for ((idx, app) in sprayApplications.withIndex()) {
            if (app.id == inId) {
                index = idx
                break
            }
        }
        if (index>-1) {
            sprayApplications[index] = SprayApplication(inId, data)
        }
        else {
            sprayApplications.add(SprayApplication(inId, data))
        }
    }

    /**
     * Same id-based upsert for equipment entries.
     */
    fun addEquipment(inId: String, data: HashMap<String, Any>) {
        var index = -1
        for ((idx, equ) in equipment.withIndex()) {
            if (equ.id == inId) {
                index = idx
                break
            }
        }
        if (index>-1) {
            equipment[index] = PlantingEquipment(inId, data)
        }
        else {
            equipment.add(PlantingEquipment(inId, data))
        }
    }

    /**
     * Replaces the local farm list with the given farms, adding the same objects and not copies.
     * When a url is set, it then overwrites the whole "paddocks" node as farmId to paddockId to fields with setValue,
     * so paddocks left out of the list are deleted. An empty list removes the node.
     */
    fun updateSprayLogFarms(sprayLogFarmUpdates: ArrayList<SprayLogFarm>) {
        val paddockUpdates = HashMap<String, Any>()
        sprayFarms.clear()
        if (sprayLogFarmUpdates.isNotEmpty()) {
            for (farm in sprayLogFarmUpdates) {
                sprayFarms.add(farm)

                val farmUpdates = HashMap<String, HashMap<String, Any>>()
                for (paddock in farm.paddocks) {
                    // These nine fields are what each paddock stores under the log.
                    // updateSprayLogFarmPaddock writes the same set.
                    val pdk = hashMapOf<String, Any>(
                        "name" to paddock.name,
                        "farmName" to paddock.farmName,
                        "cultivarName" to paddock.cultivarName,
                        "cultivarId" to paddock.cultivarId,
                        "actualArea" to paddock.actualArea,
                        "actualUnits" to paddock.actualUnits,
                        "rotation" to paddock.rotation,
                        "year" to paddock.year,
                        "status" to paddock.status
                    )
                    // Paddocks are keyed by id, so two paddocks with the same id in one farm
                    // collapse to the last one.
                    farmUpdates[paddock.id] = pdk
                }

                paddockUpdates[farm.id] = farmUpdates
            }
            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").setValue(paddockUpdates)
            }
        }
        else if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
        }
    }

    /**
     * Pushes one paddock's fields to the database. It looks for a stored paddock with the same id
     * in each farm, then writes to paddocks/farmId/paddockId with updateChildren. The local
     * sprayFarms entries are not replaced; only the database and the passed paddock change.
     */
    fun updateSprayLogFarmPaddock(paddock: ActivityPaddock) {
        for (farm in sprayFarms) {
            for (sprayPaddock in farm.paddocks) {
                if (sprayPaddock.id == paddock.id) {
                    val pdk = hashMapOf<String, Any>(
                        "name" to paddock.name,
                        "farmName" to paddock.farmName,
                        "cultivarName" to paddock.cultivarName,
                        "cultivarId" to paddock.cultivarId,
                        "actualArea" to paddock.actualArea,
                        "actualUnits" to paddock.actualUnits,
                        "rotation" to paddock.rotation,
                        "year" to paddock.year,
                        "status" to paddock.status
                    )
                    // A status change is detected against the stored copy. The new time in seconds
                    // is then set on the passed paddock object and added to the write.
                    if (sprayPaddock.status != paddock.status) {
                        paddock.statusUpdatedDate = ((Date().time).toDouble() / 1000)
                        pdk["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }

                    FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                        .child("paddocks/" + farm.id + "/" + sprayPaddock.id).updateChildren(pdk)
                    // break leaves only the paddock loop, so the search carries on through later
                    // farms and a paddock id present in several farms is written under each of
                    // them.
                    break
                }
            }
        }
    }



    /**
     * Upserts a nozzle by id, replacing the name of an existing id in place.
     */
    private fun addNozzle(inId: String, name: String) {
        var index = -1
        for ((idx, nozzle) in nozzles.withIndex()) {
            if (nozzle.id == inId) {
                index = idx
                break
            }
        }
        if (index>-1) {
            nozzles[index] = SprayLogNozzle(inId, name)
        }
        else {
            nozzles.add(SprayLogNozzle(inId, name))
        }
    }

    /**
     * Replaces the nozzle list and, when a url is set, overwrites or removes the "nozzles" node to match. It then
     * clears the single free-text nozzle through update(), which also writes that change and
     * stamps lastUpdatedDate when a url is set.
     */
    fun updateSprayLogNozzles(nozzleUpdates: ArrayList<SprayLogNozzle>) {
        val nozzlesList = HashMap<String, Any>()

        nozzles.clear()

        if (nozzleUpdates.isNotEmpty()) {
            for (nozzle in nozzleUpdates) {
                // Duplicate ids in nozzleUpdates collapse to one entry both locally and in the
                // written map, with the last name winning. For example, ids a, a with names X, Y
                // leave one nozzle named Y.
                addNozzle(nozzle.id, nozzle.name)
                nozzlesList[nozzle.id] = nozzle.name
            }
            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("nozzles").setValue(nozzlesList)
            }
        }
        else if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("nozzles").removeValue()
        }
        update(hashMapOf("nozzle" to ""))
    }

    /**
     * Same id-based upsert for shift logs; index >= 0 is the same test as index > -1 in the other
     * helpers.
     */
    fun addShift(inId: String, data: HashMap<String, Any>) {
        var index = -1
        for ((idx, shift) in shifts.withIndex()) {
            if (shift.id == inId) {
                index = idx
                break
            }
        }
        if (index>=0) {
            shifts[index] = ActivityShiftLog(inId, data)
        }
        else {
            shifts.add(ActivityShiftLog(inId, data))
        }
    }

    /**
     * Builds the file entry and points it at this log's storage location before the upsert. That
     * is why id must already be set when files are parsed.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val file = ActivityFileStorage(id, data)
        file.setFileReference(FirebaseStorageOrigin.SprayLog, this.id)

        var index = -1
        for ((idx, log) in files.withIndex()) {
            if (log.id == id) {
                index = idx
                break
            }
        }
        if (index>-1) {
            files[index] = file
        }
        else {
            files.add(file)
        }
    }

    /**
     * A dueDate of 0.0 means unset and returns "None". dueDateStringLong relies on that exact
     * text.
     */
    fun dueDateString(): String {
        if (dueDate == 0.0) {
            return "None"
        }

        // Seconds are truncated to a Long before scaling to milliseconds, so 12.9 seconds becomes
        // 12000 ms. The date is shown in the device's medium date style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((dueDate.toLong()) * 1000))
    }
    /**
     * The lowercase comparison turns the "None" sentinel into the longer "No due date"; a real
     * formatted date is returned as is.
     */
    fun dueDateStringLong(): String {
        val due = dueDateString()
        if (due.lowercase() == "none") {
            return "No due date"
        }

        return due
    }
    /**
     * Same pattern as dueDateString: 0.0 gives "None", otherwise a medium-style date from
     * truncated seconds.
     */
    fun lastUpdatedString():String {
        if (lastUpdatedDate == 0.0) {
            return "None"
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((lastUpdatedDate.toLong()) * 1000))
    }

    /**
     * Joins the date and the short time with a space. Both helpers repeat the 0.0 check, which
     * this function has already ruled out.
     */
    fun startedDateTimeString(): String {
        if (startedDate == 0.0) {
            return "None"
        }
        return "${startedDateString()} ${startedTimeString()}"
    }
    fun startedDateString(): String {
        if (startedDate == 0.0) {
            return "None"
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((startedDate.toLong()) * 1000))
    }
    /**
     * Short time style, for example hours and minutes only, in the device locale.
     */
    fun startedTimeString(): String {
        if (startedDate == 0.0) {
            return "None"
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date((startedDate.toLong()) * 1000))
    }

    /**
     * Mirrors the started-date helpers for completedDate, again with 0.0 giving "None".
     */
    fun completedDateTimeString(): String {
        if (completedDate == 0.0) {
            return "None"
        }
        return "${completedDateString()} ${completedTimeString()}"
    }
    fun completedDateString(): String {
        if (completedDate == 0.0) {
            return "None"
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((completedDate.toLong()) * 1000))
    }
    fun completedTimeString(): String {
        if (completedDate == 0.0) {
            return "None"
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date((completedDate.toLong()) * 1000))
    }

    /**
     * Adds an operator only when no entry with the same id exists. A repeated id keeps the name
     * first stored, even if the new one differs.
     */
    fun appendOperator(user: SprayLogOperator) {
        if (operators.isNotEmpty()) {
            for (op in operators) {
                if (op.id == user.id) {
                    return
                }
            }
        }
        operators.add(user)
    }
    /**
     * Linear search by user id; an empty list returns false.
     */
    fun userIsOperator(inId: String):Boolean {
        if (operators.isNotEmpty()) {
            for (op in operators) {
                if (op.id == inId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Names are joined in list order with joinToString's default ", " separator; no operators
     * gives an empty string.
     */
    fun getOperatorNames(): String {
        val users = ArrayList<String>()
        for (op in operators) {
            users.add(op.name)
        }
        return users.joinToString()
    }

    /**
     * True when any listed nozzle has the given id. Otherwise it falls back to the single
     * free-text nozzle field and compares it with name, ignoring case.
     */
    fun nozzleIsUsed(id: String, name: String): Boolean {
        if (nozzles.size>0) {
            for (nozzle in nozzles) {
                if (nozzle.id == id) {
                    return true
                }
            }
        }
        // An empty free-text nozzle never matches. "Air Induction" matches the name "air
        // induction".
        return nozzle.isNotEmpty() && nozzle.equals(name, ignoreCase = true)
    }

    /**
     * Two statuses count as completed: Completed and CompletedAndExported.
     */
    fun isCompleted(): Boolean {
        return status() == SprayLogStatus.Completed || status() == SprayLogStatus.CompletedAndExported
    }

    /**
     * Converts the stored code. Whenever the lookup gives null, the log is treated as Raised.
     */
    fun status(): SprayLogStatus {
        return SprayLogStatus.valueOf(this.status) ?: SprayLogStatus.Raised
    }

    /**
     * All three conditions must hold: the log is still Raised, the general settings require
     * approval, and approval has not been given.
     */
    fun requiresApproval(): Boolean {
        return status() == SprayLogStatus.Raised
                && GeneralHelper.general.sprayLogApprovalRequired()
                && !approvedToStart
    }

    /**
     * A number of 0 means the log has no identifier, and "" is returned.
     */
    fun buildIdentifier(): String {
        if (number == 0) {
            return ""
        }
        // Zero-padded to at least four digits: 7 gives "SL-0007", while 12345 gives "SL-12345".
        return "SL-${String.format("%04d", number)}"
    }

    /**
     * Matches the log's farm and paddock ids against the full catalogue. For each stored farm it
     * returns one farm holding only the catalogue paddocks the log uses, in the log's farm order
     * and paddock order.
     */
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {

        val farms = ArrayList<Farm>()

        for (lib in sprayFarms) {
            for (farm in allFarms) {
                if (lib.id == farm.id) {
                    var hasPaddock = false
                    // Built from farm.copy(false); the loop below adds the catalogue's own Paddock
                    // objects to it, not new ones.
                    val onlyNeeded = farm.copy(false)
                    for (paddock in lib.paddocks) {
                        for (farmPaddock in farm.paddocks) {
                            if (paddock.id == farmPaddock.id) {
                                hasPaddock = true
                                onlyNeeded.paddocks.add(farmPaddock)
                            }
                        }
                    }
                    // A farm is returned only if at least one of its stored paddocks still exists
                    // in the catalogue, so farms whose paddocks are all gone are dropped.
                    if (hasPaddock) {
                        farms.add(onlyNeeded)
                    }
                }
            }
        }
        return farms
    }

    /**
     * First farm with the given id, or null when none matches.
     */
    fun getFarm(farmId: String, farms: ArrayList<Farm>): Farm? {
        for (farm in farms) {
            if (farm.id == farmId) {
                return farm
            }
        }
        return null
    }

    /**
     * First paddock of the farm with the given id, or null when none matches.
     */
    fun getPaddock(farm: Farm, paddockId: String): Paddock? {
        for (pdk in farm.paddocks) {
            if (pdk.id == paddockId) {
                return pdk
            }
        }
        return null
    }

    /**
     * Looks only at the first paddock of the first farm: a non-empty farmName there makes this
     * true. An empty farm list or a farm without paddocks gives false.
     */
    fun newPaddockSpec(): Boolean {
        return sprayFarms.isNotEmpty() && sprayFarms[0].paddocks.isNotEmpty() && sprayFarms[0].paddocks[0].farmName.isNotEmpty()
    }

    /**
     * Returns the entry whose id equals this log's equipmentId, or null when none matches or the
     * id is empty and no entry has an empty id.
     */
    fun getEquipment(equipment: ArrayList<Equipment>): Equipment? {
        for (equ in equipment) {
            if (equ.id == equipmentId) {
                return equ
            }
        }
        return null
    }

    /**
     * A charged-out log always shows the charged-out colour, whatever its status.
     */
    fun statusColour(): Int {
        if (chargedOut)
            return R.color.status_chargedOut
        return status().colour()
    }

    /**
     * A charged-out log likewise always shows the filled check icon instead of the status image.
     */
    fun statusIcon(): Int {
        if (chargedOut)
            return R.drawable.ic_circle_check_filled
        return status().image()
    }

    /**
     * Field order here is the contract for the Parcel constructor. Any field added, removed or
     * moved must change both places in the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (approvedToStart) 1 else 0)
        parcel.writeByte(if (chargedOut) 1 else 0)
        parcel.writeByte(if (contract) 1 else 0)
        parcel.writeString(crop)
        parcel.writeString(equipmentId)
        parcel.writeString(notes)
        parcel.writeString(nozzle)
        parcel.writeString(statusUpdatedUserName)
        parcel.writeString(url)
        parcel.writeInt(number)
        parcel.writeDouble(percentageSprayed)
        parcel.writeDouble(areaSprayed)
        parcel.writeDouble(boomHeight)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(dueDate)
        parcel.writeDouble(exportedDate)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(operatingPressure)
        parcel.writeDouble(startedDate)
        parcel.writeDouble(statusUpdatedDate)
        parcel.writeDouble(totalWaterInTank)
        parcel.writeDouble(waterRate)
        // Enums are written as ordinals. status is written as its raw Int, so codes with no
        // matching constant survive the trip.
        parcel.writeInt(boomHeightUnits.ordinal)
        parcel.writeInt(dropletSize.ordinal)
        parcel.writeInt(operatingPressureUnits.ordinal)
        parcel.writeInt(status)
        parcel.writeInt(tankUnits.ordinal)
        parcel.writeInt(waterRateUnits.ordinal)
        // writeList stores each element with its type, which is why the reader needs the element
        // class loader.
        parcel.writeList(chemicals)
        parcel.writeList(equipment)
        parcel.writeList(files)
        parcel.writeList(nozzles)
        parcel.writeList(operators)
        parcel.writeList(shifts)
        parcel.writeList(sprayApplications)
        parcel.writeList(sprayFarms)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator through the static field named CREATOR, which this
     * named companion object provides.
     */
    companion object CREATOR : Parcelable.Creator<SprayLog> {
        override fun createFromParcel(parcel: Parcel): SprayLog {
            return SprayLog(parcel)
        }

        /**
         * Arrays for Parcel reading start filled with nulls and are filled in afterwards.
         */
        override fun newArray(size: Int): Array<SprayLog?> {
            return arrayOfNulls(size)
        }
    }
}
