/*
 * Holds one harvest activity record and keeps it in step with a Firebase Realtime Database node. A
 * record is built from a full snapshot, from a map of updates, or from a Parcel. After that,
 * updateFromSnapshot and removeFromSnapshot apply child-level change events. The methods update,
 * updateOperators, updateFarms and updateFarmPaddock change local state and also write to the node
 * at url. Conditions, equipment, files and shifts are upserted by id through the add helpers,
 * while farms and operators are rebuilt whole. Dates are held as seconds in Double fields, with
 * 0.0 meaning unset, and the helpers turn them, the number and the status into display strings,
 * colours and icons.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The no-argument primary constructor sets every field to its default; each secondary constructor
 * delegates to it first, so any key a source leaves out keeps these defaults.
 */
class Harvest() : Parcelable {
    var id: String = ""
    var description: String = ""
    var notes: String = ""
    var statusUpdatedUserName: String = ""
    /**
     * Full database location of this record, taken from the snapshot reference or passed in; while
     * it is empty, update changes only local state and writes nothing.
     */
    var url: String = ""
    /**
     * -1.0 marks an area that was never given; the snapshot constructor falls back to it when the
     * value is missing or not a Long or Double.
     */
    var areaCovered: Double = -1.0
    /**
     * Stored as an ordinal of PaddockUnits rather than the enum, so it can be read straight from
     * and written straight to the database number.
     */
    var areaCoveredUnits: Int = PaddockUnits.Hectares.ordinal
    /**
     * Ordinal of PlantingStatus; status() turns it back into the enum through
     * PlantingStatus.fromInt.
     */
    var status: Int = PlantingStatus.Scheduled.ordinal
    var conditions = arrayListOf<Conditions>()
    var equipment = arrayListOf<PlantingEquipment>()
    var files = arrayListOf<ActivityFileStorage>()
    /**
     * Each SprayLogFarm carries the paddocks chosen for this harvest; in the database they sit
     * under "paddocks" as farm id to paddock id to paddock data.
     */
    var farms = arrayListOf<SprayLogFarm>()
    /**
     * Operators are id and display-name pairs; in the database they are stored under "operators"
     * as a map of user id to name.
     */
    var operators = arrayListOf<SprayLogOperator>()
    var shifts = arrayListOf<ActivityShiftLog>()
    var chargedOut: Boolean = false
    var contract: Boolean = false
    var number: Int = 0
    /**
     * All date fields hold seconds since the epoch as a Double; the string helpers multiply by
     * 1000 for java.util.Date and read 0.0 as unset.
     */
    var completedDate: Double = 0.0
    var createdDate: Double = 0.0
    var exportedDate: Double = 0.0
    var lastUpdatedDate: Double = 0.0
    var scheduledDate: Double = 0.0
    var startedDate: Double = 0.0
    var statusUpdatedDate: Double = 0.0

    /* Constructor for FireBase snapshot */
    constructor(inId: String, snapshot: DataSnapshot) : this() {
        // id is set before any file is parsed, because addFile tags each file with this.id.
        id = inId
        // The reference's string form is its full URL, which update and the other writers later
        // pass to getReferenceFromUrl.
        url = snapshot.ref.toString()

        // Only an object node is parsed; for any other value the record keeps its defaults apart
        // from id and url.
        if (snapshot.value is HashMap<*, *>) {
            val map = snapshot.value as HashMap<String, Any?>

            // Store main properties
            chargedOut = if (map["chargedOut"] is Boolean) {
                map["chargedOut"] as Boolean
            } else {
                false
            }
            contract = if (map["contract"] is Boolean) {
                map["contract"] as Boolean
            } else {
                false
            }
            description = if (map["description"] is String) {
                map["description"] as String
            } else {
                ""
            }
            notes = if (map["notes"] is String) {
                map["notes"] as String
            } else {
                ""
            }
            statusUpdatedUserName = if (map["statusUpdatedUserName"] is String) {
                map["statusUpdatedUserName"] as String
            } else {
                ""
            }
            // The database returns whole numbers as Long; Double and Int are also accepted. A
            // Double is truncated, so 12.9 becomes 12, and any other type gives 0.
            number = when (map["number"] is Long) {
                true -> (map["number"] as Long).toInt()
                false -> when(map["number"] is Double){
                    true -> (map["number"] as Double).toInt()
                    false -> when (map["number"] is Int) {
                        true -> (map["number"] as Int).toInt()
                        false -> 0
                    }
                }
            }
            // A Long such as 5 becomes 5.0, and a Double is kept as it is. An Int is not matched
            // here, so it falls back to -1.0.
            areaCovered = when (map["areaCovered"] is Long) {
                true -> (map["areaCovered"] as Long).toDouble()
                false -> when(map["areaCovered"] is Double){
                    true -> map["areaCovered"] as Double
                    false -> -1.0
                }
            }
            // The date conversion is left to GeneralHelper.getDateValue for each key, including
            // keys that are absent, whose value is null.
            completedDate = GeneralHelper.getDateValue(map["completedDate"])
            createdDate = GeneralHelper.getDateValue(map["createdDate"])
            exportedDate = GeneralHelper.getDateValue(map["exportedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(map["lastUpdatedDate"])
            scheduledDate = GeneralHelper.getDateValue(map["scheduledDate"])
            startedDate = GeneralHelper.getDateValue(map["startedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(map["statusUpdatedDate"])
            // Only Long or Int are accepted here; any other type gives the Hectares ordinal.
            areaCoveredUnits = when (map["areaCoveredUnits"] is Long) {
                true -> (map["areaCoveredUnits"] as Long).toInt()
                false -> when(map["areaCoveredUnits"] is Int){
                    true -> (map["areaCoveredUnits"] as Int).toInt()
                    false -> PaddockUnits.Hectares.ordinal
                }
            }
            status = when (map["status"] is Long) {
                true -> (map["status"] as Long).toInt()
                false -> when(map["status"] is Int){
                    true -> (map["status"] as Int).toInt()
                    false -> PlantingStatus.Scheduled.ordinal
                }
            }


            // Check if there are conditions and loop them out
            if (map.containsKey("conditions") && map["conditions"] is HashMap<*, *>) {
                // Clearing first means the list mirrors the snapshot exactly; entries whose value
                // is not a map are dropped.
                conditions.clear()
                val conditionsMap = map["conditions"] as HashMap<String, Any>
                for (condition in conditionsMap) {
                    if (condition.key is String && condition.value is HashMap<*, *>) {
                        addConditions(condition.key.toString(), condition.value as HashMap<String, Any?>)
                    }
                }
                // Sorted after all entries are in, because addConditions appends or replaces
                // without keeping any order.
                conditions.sortBy { it.date }
            }

            // Check if there is equipment and loop them out
            if (map.containsKey("equipment") and (map["equipment"] is HashMap<*, *>)) {
                equipment.clear()
                val equipmentMap = map["equipment"] as HashMap<String, Any>
                for (item in equipmentMap) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addEquipment(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                equipment.sortBy { it.name }
            }

            // Check if there are farms and loop them out
            if (map.containsKey("paddocks") and (map["paddocks"] is HashMap<*, *>)) {
                // Every farm key becomes a SprayLogFarm, even when its value is not a map; such a
                // farm ends up with no paddocks.
                farms.clear()
                val farmMap = map["paddocks"] as HashMap<String, Any>
                for (item in farmMap) {
                    val farm = SprayLogFarm(item.key.toString())
                    if (item.value is HashMap<*, *>) {
                        val paddocks = item.value as HashMap<String, Any>
                        for (paddock in paddocks) {
                            if (paddock.value is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddock.key, paddock.value as HashMap<String, Any>))
                            } else {
                                farm.paddocks.add(ActivityPaddock(paddock.key, hashMapOf("year" to 0)))
                            }
                        }
                        farm.paddocks.sortBy { it.name }
                    }
                    // Farms keep the map's iteration order; only the paddocks inside each farm are
                    // sorted by name.
                    farms.add(farm)
                }
            }

            // Check if there are files and loop them out
            if (map.containsKey("files") and (map["files"] is HashMap<*, *>)) {
                files.clear()
                val filesMap = map["files"] as HashMap<String, Any>
                for (item in filesMap) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addFile(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                files.sortBy { it.fileName }
            }

            // Check if there are operators and loop them out
            if (map.containsKey("operators") && map["operators"] is HashMap<*, *>) {
                operators.clear()
                val operatorsMap = map["operators"] as HashMap<String, Any>
                for (operator in operatorsMap) {
                    // Both the id and the name must be non-empty Strings; any other entry is
                    // skipped. The list is not sorted.
                    if (operator.key is String && operator.value is String) {
                        if (operator.key.length > 0 && (operator.value as String).length > 0) {
                            operators.add(SprayLogOperator(operator.key, operator.value as String))
                        }
                    }
                }
            }

            // Check if there are shifts and loop them out
            if (map.containsKey("shifts") and (map["shifts"] is HashMap<*, *>)) {
                shifts.clear()
                val shiftMap = map["shifts"] as HashMap<String, Any>
                for (item in shiftMap) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addShift(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                shifts.sortBy { it.startDate }
            }
        }
    }

    /* Constructor from a set of updates */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>) : this() {
        // id is set first so that addFile inside update can tag files with it.
        id = inId
        // url is still empty during this call, so update only fills fields and does not write to
        // the database; url is assigned afterwards.
        update(updates)
        url = inUrl
    }

    /* Constructor for parcel */
    constructor(parcel: Parcel) : this() {
        // Reads must follow exactly the order and types of writeToParcel; moving or adding a field
        // on one side only shifts every later value.
        id = parcel.readString() ?: ""
        chargedOut = parcel.readByte().toInt() != 0
        contract = parcel.readByte().toInt() != 0
        description = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        statusUpdatedUserName = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        number = parcel.readInt()
        areaCovered = parcel.readDouble()
        completedDate = parcel.readDouble()
        createdDate = parcel.readDouble()
        exportedDate = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate = parcel.readDouble()
        startedDate = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()
        areaCoveredUnits = parcel.readInt()
        status = parcel.readInt()
        // The class loader lets the Parcel rebuild elements of that class. The unchecked cast
        // trusts that the list was written by writeToParcel.
        conditions = parcel.readArrayList(Conditions::class.java.classLoader) as ArrayList<Conditions>
        equipment = parcel.readArrayList(PlantingEquipment::class.java.classLoader) as ArrayList<PlantingEquipment>
        farms = parcel.readArrayList(SprayLogFarm::class.java.classLoader) as ArrayList<SprayLogFarm>
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        operators = parcel.readArrayList(SprayLogOperator::class.java.classLoader) as ArrayList<SprayLogOperator>
        shifts = parcel.readArrayList(ActivityShiftLog::class.java.classLoader) as ArrayList<ActivityShiftLog>
    }

    /******************************************************************************************************************
     * Current snapshot overrides
     *****************************************************************************************************************/

    fun updateFromSnapshot(snapshot: DataSnapshot) {

        // An object node can be the whole record or one of its list children. Scalar keys are
        // applied when present, and the list blocks below act only when snapshot.key names that
        // list.
        if (snapshot.value is HashMap<*, *>) {

            val map = snapshot.value as HashMap<String, Any>

            // Process main properties
            if (map.containsKey("chargedOut") && map["chargedOut"] is Boolean)
                chargedOut = map["chargedOut"] as Boolean
            if (map.containsKey("contract") && map["contract"] is Boolean)
                contract = map["contract"] as Boolean
            if (map.containsKey("description") && map["description"] is String)
                description = map["description"] as String
            if (map.containsKey("notes") && map["notes"] is String)
                notes = map["notes"] as String
            if (map.containsKey("statusUpdatedUserName") && map["statusUpdatedUserName"] is String)
                statusUpdatedUserName = map["statusUpdatedUserName"] as String
            // A present key with an unusable type keeps the current number, while the constructor
            // would set 0.
            if (map.containsKey("number"))
                number = when (map["number"] is Long) {
                    true -> (map["number"] as Long).toInt()
                    false -> when(map["number"] is Double){
                        true -> (map["number"] as Double).toInt()
                        false -> when (map["number"] is Int) {
                            true -> (map["number"] as Int).toInt()
                            false -> number
                        }
                    }
                }
            if (map.containsKey("areaCovered")) {
                areaCovered = when (map["areaCovered"] is Long) {
                    true -> (map["areaCovered"] as Long).toDouble()
                    false -> when (map["areaCovered"] is Double) {
                        true -> map["areaCovered"] as Double
                        false -> areaCovered
                    }
                }
            }
            // Only Double or Long values are passed on, so a null or a String under a date key
            // leaves the stored date alone.
            if (map.containsKey("completedDate") && (map["completedDate"] is Double || map["completedDate"] is Long))
                completedDate = GeneralHelper.getDateValue(map["completedDate"])
            if (map.containsKey("createdDate") && (map["createdDate"] is Double || map["createdDate"] is Long))
                createdDate = GeneralHelper.getDateValue(map["createdDate"])
            if (map.containsKey("exportedDate") && (map["exportedDate"] is Double || map["exportedDate"] is Long))
                exportedDate = GeneralHelper.getDateValue(map["exportedDate"])
            if (map.containsKey("lastUpdatedDate") && (map["lastUpdatedDate"] is Double || map["lastUpdatedDate"] is Long))
                lastUpdatedDate = GeneralHelper.getDateValue(map["lastUpdatedDate"])
            if (map.containsKey("scheduledDate") && (map["scheduledDate"] is Double || map["scheduledDate"] is Long))
                scheduledDate = GeneralHelper.getDateValue(map["scheduledDate"])
            if (map.containsKey("startedDate") && (map["startedDate"] is Double || map["startedDate"] is Long))
                startedDate = GeneralHelper.getDateValue(map["startedDate"])
            if (map.containsKey("statusUpdatedDate") && (map["statusUpdatedDate"] is Double || map["statusUpdatedDate"] is Long))
                statusUpdatedDate = GeneralHelper.getDateValue(map["statusUpdatedDate"])
            if (map.containsKey("areaCoveredUnits")) {
                // In map form any number is taken; any other type keeps the current units.
                areaCoveredUnits = when (map["areaCoveredUnits"] is Number) {
                    true -> (map["areaCoveredUnits"] as Number).toInt()
                    false -> areaCoveredUnits
                }
            }
            if (map.containsKey("status")) {
                status = when (map["status"] is Number) {
                    true -> (map["status"] as Number).toInt()
                    false -> status
                }
            }

            // Check if there are conditions and loop them out
            if (snapshot.key.equals("conditions")) {
                conditions.clear()
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addConditions(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                conditions.sortBy{ it.date }
            }

            // Check if there is equipment and loop them out
            if (snapshot.key.equals("equipment")) {
                equipment.clear()
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addEquipment(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                equipment.sortBy{ it.name }
            }

            // Check if there are farms and loop them out
            if (snapshot.key.equals("paddocks")) {
                farms.clear()
                for (item in map) {
                    val farm = SprayLogFarm(item.key.toString())
                    if (item.value is HashMap<*, *>) {
                        val paddocks = item.value as HashMap<String, Any>
                        for (paddock in paddocks) {
                            if (paddock.key.length > 0 && paddock.value is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddock.key, paddock.value as HashMap<String, Any>))
                            } else {
                                farm.paddocks.add(ActivityPaddock(paddock.key, hashMapOf("year" to 0)))
                            }
                        }
                        farm.paddocks.sortBy{ it.name }
                    }
                    // A farm whose value is not a map is still added, with an empty paddock list.
                    farms.add(farm)
                }
            }

            // Check if there are files and loop them out
            if (snapshot.key.equals("files")) {
                files.clear()
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addFile(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                files.sortBy{ it.fileName }
            }

            // Check if there are operators and loop them out
            if (snapshot.key.equals("operators")) {
                operators.clear()
                for (operator in map) {
                    if (operator.key is String && operator.value is String) {
                        if (operator.key.length > 0 && (operator.value as String).length > 0) {

                            operators.add(SprayLogOperator(operator.key, operator.value as String))
                        }
                    }
                }
            }

            // Check if there are shifts and loop them out
            if (snapshot.key.equals("shifts")) {
                shifts.clear()
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addShift(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
                shifts.sortBy{ it.startDate }
            }

        } else {

            // Process main properties
            if (snapshot.key.equals("chargedOut") && snapshot.value is Boolean) {
                chargedOut = snapshot.value as Boolean
            }
            if (snapshot.key.equals("contract") && snapshot.value is Boolean) {
                contract = snapshot.value as Boolean
            }
            if (snapshot.key.equals("description") && snapshot.value is String) {
                description = snapshot.value as String
            }
            if (snapshot.key.equals("notes") && snapshot.value is String) {
                notes = snapshot.value as String
            }
            if (snapshot.key.equals("statusUpdatedUserName") && snapshot.value is String) {
                statusUpdatedUserName = snapshot.value as String
            }
            // Same Long, Double and Int order as in the map form; any other type keeps the current
            // number.
            if (snapshot.key.equals("number")) {
                number = when (snapshot.value is Long) {
                    true -> (snapshot.value as Long).toInt()
                    false -> when(snapshot.value is Double){
                        true -> (snapshot.value as Double).toInt()
                        false -> when(snapshot.value is Int){
                            true -> (snapshot.value as Int).toInt()
                            false -> number
                        }
                    }
                }
            }
            if (snapshot.key.equals("areaCovered")) {
                areaCovered = when (snapshot.value is Long) {
                    true -> (snapshot.value as Long).toDouble()
                    false -> when(snapshot.value is Double){
                        true -> snapshot.value as Double
                        false -> areaCovered
                    }
                }
            }
            if (snapshot.key.equals("completedDate") && (snapshot.value is Double || snapshot.value is Long)) {
                completedDate = GeneralHelper.getDateValue(snapshot.value)
            }
            if (snapshot.key.equals("createdDate") && (snapshot.value is Double || snapshot.value is Long)) {
                createdDate = GeneralHelper.getDateValue(snapshot.value)
            }
            if (snapshot.key.equals("exportedDate") && (snapshot.value is Double || snapshot.value is Long)) {
                exportedDate = GeneralHelper.getDateValue(snapshot.value)
            }
            if (snapshot.key.equals("lastUpdatedDate") && (snapshot.value is Double || snapshot.value is Long)) {
                lastUpdatedDate = GeneralHelper.getDateValue(snapshot.value)
            }
            if (snapshot.key.equals("scheduledDate") && (snapshot.value is Double || snapshot.value is Long)) {
                scheduledDate = GeneralHelper.getDateValue(snapshot.value)
            }
            if (snapshot.key.equals("startedDate") && (snapshot.value is Double || snapshot.value is Long)) {
                startedDate = GeneralHelper.getDateValue(snapshot.value)
            }
            if (snapshot.key.equals("statusUpdatedDate") && (snapshot.value is Double || snapshot.value is Long)) {
                statusUpdatedDate = GeneralHelper.getDateValue(snapshot.value)
            }
            // A scalar node only accepts Int or Long here, whereas the map form above takes any
            // Number.
            if (snapshot.key.equals("areaCoveredUnits")) {
                areaCoveredUnits = when (snapshot.value is Int) {
                    true -> (snapshot.value as Int).toInt()
                    false -> when(snapshot.value is Long){
                        true -> (snapshot.value as Long).toInt()
                        false -> areaCoveredUnits
                    }
                }
            }
            if (snapshot.key.equals("status")) {
                status = when (snapshot.value is Int) {
                    true -> (snapshot.value as Int).toInt()
                    false -> when(snapshot.value is Long){
                        true -> (snapshot.value as Long).toInt()
                        false -> status
                    }
                }
            }
        }

    }

    /**
     * Removes the list entries named by a removed list node; only the "conditions", "files" and
     * "shifts" keys are acted on, and other keys change nothing.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {

        if (snapshot.value is HashMap<*, *>) {

            val map = snapshot.value as HashMap<String, Any>

            // Check if there are conditions and loop them out
            if (snapshot.key.equals("conditions")) {
                // For each removed id, the first list entry with that id is dropped. Ids that are
                // not in the list are ignored.
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        for (con in conditions) {
                            if (con.id == item.key) {
                                // The break right after remove stops the for-each loop before its
                                // iterator advances again, which would otherwise throw
                                // ConcurrentModificationException.
                                conditions.remove(con)
                                break
                            }
                        }
                    }
                }
            }

            // Check if there are files and loop them out
            if (snapshot.key.equals("files")) {
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        for (file in files) {
                            if (file.id == item.key) {
                                files.remove(file)
                                break
                            }
                        }
                    }
                }
            }

            // Check if there are shifts and loop them out
            if (snapshot.key.equals("shifts")) {
                for (item in map) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        for (shift in shifts) {
                            if (shift.id == item.key) {
                                shifts.remove(shift)
                                break
                            }
                        }
                    }
                }
            }

        }
    }

    /******************************************************************************************************************
     * FireBase overrides
     *****************************************************************************************************************/

    fun update(updates: HashMap<String, Any>) {

        // An empty map skips every field and goes straight to the database step, which still
        // stamps lastUpdatedDate when url is set.
        if (updates.isNotEmpty()) {

            // Update basic properties
            if (updates.containsKey("chargedOut") && updates["chargedOut"] is Boolean) {
                chargedOut = updates["chargedOut"] as Boolean
            }
            if (updates.containsKey("contract") && updates["contract"] is Boolean) {
                contract = updates["contract"] as Boolean
            }
            if (updates.containsKey("description") && updates["description"] is String) {
                description = updates["description"] as String
            }
            if (updates.containsKey("notes") && updates["notes"] is String) {
                notes = updates["notes"] as String
            }
            // areaCovered accepts Long or Double; any other value for a present key keeps the
            // current area.
            if (updates.containsKey("areaCovered")) {
                areaCovered = when (updates["areaCovered"] is Long) {
                    true -> (updates["areaCovered"] as Long).toDouble()
                    false -> when (updates["areaCovered"] is Double) {
                        true -> updates["areaCovered"] as Double
                        false -> areaCovered
                    }
                }
            }
            if (updates.containsKey("completedDate") && (updates["completedDate"] is Double || updates["completedDate"] is Long)) {
                completedDate = GeneralHelper.getDateValue(updates["completedDate"])
            }
            // createdDate and exportedDate also accept an Int, which completedDate, scheduledDate
            // and startedDate do not.
            if (updates.containsKey("createdDate") && (updates["createdDate"] is Double || updates["createdDate"] is Long || updates["createdDate"] is Int)) {
                createdDate = GeneralHelper.getDateValue(updates["createdDate"])
            }
            if (updates.containsKey("exportedDate") && (updates["exportedDate"] is Double || updates["exportedDate"] is Long || updates["exportedDate"] is Int)) {
                exportedDate = GeneralHelper.getDateValue(updates["exportedDate"])
            }
            if (updates.containsKey("scheduledDate") && (updates["scheduledDate"] is Double || updates["scheduledDate"] is Long)) {
                scheduledDate = GeneralHelper.getDateValue(updates["scheduledDate"])
            }
            if (updates.containsKey("startedDate") && (updates["startedDate"] is Double || updates["startedDate"] is Long)) {
                startedDate = GeneralHelper.getDateValue(updates["startedDate"])
            }
            // Only an Int is accepted, so a Long under this key is ignored.
            if (updates.containsKey("areaCoveredUnits") && updates["areaCoveredUnits"] is Int) {
                areaCoveredUnits = updates["areaCoveredUnits"] as Int
            }
            // The status is accepted only as an Int; a Long here leaves status and its stamp
            // fields unchanged.
            if (updates.containsKey("status") && updates["status"] is Int) {
                status = updates["status"] as Int

                // Update the status updated properties
                statusUpdatedDate = Date().time.toDouble() / 1000
                // The caller's map is changed in place, so the stamp and user name go out in the
                // same updateChildren write as the status.
                updates["statusUpdatedDate"] = statusUpdatedDate
                statusUpdatedUserName = GeneralHelper.getUser().name()
                updates["statusUpdatedUserName"] = statusUpdatedUserName
            }

            // Update conditions
            if (updates.containsKey("conditions") && updates["conditions"] is HashMap<*, *>) {
                val conditionMaps = updates["conditions"] as HashMap<String, Any?>
                for (item in conditionMaps) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addConditions(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
            }

            // Update equipment
            if (updates.containsKey("equipment") && updates["equipment"] is HashMap<*, *>) {
                val farmMaps = updates["equipment"] as HashMap<String, Any?>
                for (item in farmMaps) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addEquipment(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
            }

            // Update paddocks
            if (updates.containsKey("paddocks") && updates["paddocks"] is HashMap<*, *>) {
                val farmMaps = updates["paddocks"] as HashMap<String, Any?>
                // Paddocks, unlike the merged lists, replace all current farms. Nothing is sorted
                // here, unlike in the snapshot paths.
                farms.clear()
                for (item in farmMaps) {
                    val farm = SprayLogFarm(item.key.toString())
                    if (item.value is HashMap<*, *>) {
                        val paddocks = item.value as HashMap<String, Any?>
                        for (paddock in paddocks) {
                            if (paddock.key.length > 0 && paddock.value is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddock.key, paddock.value as HashMap<String, Any>))
                            } else {
                                farm.paddocks.add(ActivityPaddock(paddock.key, hashMapOf("year" to 0)))
                            }
                        }
                    }
                    farms.add(farm)
                }
            }

            // Update files
            if (updates.containsKey("files") && updates["files"] is HashMap<*, *>) {
                val filesMap = updates["files"] as HashMap<String, Any>
                for (item in filesMap) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addFile(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
            }

            // Update operators
            if (updates.containsKey("operators") && updates["operators"] is HashMap<*, *>) {
                val operatorsMap = updates["operators"] as HashMap<String, Any>
                // Operators also replace the whole list; only non-empty id and name pairs are
                // kept.
                operators.clear()
                for (operator in operatorsMap) {
                    if (operator.key is String && operator.value is String) {
                        if (operator.key.length > 0 && (operator.value as String).length > 0) {
                            operators.add(SprayLogOperator(operator.key, operator.value as String))
                        }
                    }
                }
            }

            // Update shifts
            if (updates.containsKey("shifts")) {
                if (updates["shifts"] is HashMap<*, *>) {
                    val shiftMap = updates["shifts"] as HashMap<String, Any>
                    for (item in shiftMap) {
                        if (item.key is String && item.value is HashMap<*, *>) {
                            addShift(item.key.toString(), item.value as HashMap<String, Any?>)
                        }
                    }
                }
            }
        }

        // Update the database
        if (url.isNotEmpty()) {
            lastUpdatedDate = Date().time.toDouble() / 1000
            // lastUpdatedDate is added to the same map, so the node gets the new fields and the
            // stamp in one updateChildren call. Any keys this method ignored are still written as
            // given.
            updates["lastUpdatedDate"] = lastUpdatedDate
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Replaces the operator list with the given users. For a record with an id it also overwrites
     * or deletes the "operators" node at url.
     */
    fun updateOperators(users: ArrayList<FsUser>) {

        // A non-empty id is taken to mean the record exists in the database. The write then uses
        // url, so url must be set as well.
        if (id.isNotEmpty()) {

            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val opList = HashMap<String, Any>()
            // The list is cleared first, so an empty users list leaves no operators locally and
            // deletes the node in the database.
            operators.clear()

            if (users.isNotEmpty()) {
                for (user in users) {
                    opList[user.id] = user.name()
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
                // setValue replaces the whole "operators" node, so operators held remotely but not
                // in users are removed.
                reference.child("operators").setValue(opList)
            } else {
                reference.child("operators").removeValue()
            }
        } else {
            operators.clear()

            if (users.isNotEmpty()) {
                for (user in users) {
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
            }
        }
    }

    /******************************************************************************************************************
     * Getters / Setters
     *****************************************************************************************************************/

    private fun addConditions(inId: String, data: HashMap<String, Any?>) {
        // Upsert by id through a linear scan: a match is replaced at the same index, otherwise the
        // new entry is appended. Callers that need an order sort afterwards.
        var index = -1
        for ((i, item) in conditions.withIndex()) {
            if (item.id == inId) {
                index = i
                break
            }
        }

        if (index > -1) {
            conditions[index] =  Conditions(inId, data as HashMap<String, Any>)
        } else {
            conditions.add(Conditions(inId, data as HashMap<String, Any>))
        }
    }

    /**
     * Same upsert as addConditions, applied to equipment; it is public, so outside callers can add
     * equipment that is kept only locally unless they also write it.
     */
    fun addEquipment(inId: String, data: HashMap<String, Any?>) {
        var index: Int = -1
        for ((i, item) in equipment.withIndex()) {
            if (item.id == inId) {
                index = i
                break
            }
        }

        if (index > -1) {
            equipment[index] = PlantingEquipment(inId, data as HashMap<String, Any>)
        } else {
            equipment.add(PlantingEquipment(inId, data as HashMap<String, Any>))
        }
    }

    /**
     * Replaces farms with the given list and writes the full "paddocks" node; an empty list
     * deletes that node. The list holds the same SprayLogFarm objects that were passed in.
     */
    fun updateFarms(farmUpdates: ArrayList<SprayLogFarm>) {

        val farmsMap = HashMap<String, Any?>()
        farms.clear()

        if (farmUpdates.isNotEmpty()) {
            for (farm in farmUpdates) {
                farms.add(farm)
                val paddocks = HashMap<String, Any?>()
                for (paddock in farm.paddocks) {
                    // Builds the same set of fields that the snapshot paths read back through
                    // ActivityPaddock, keyed by paddock id under its farm id.
                    val data = hashMapOf(
                        "name" to paddock.name,
                        "farmName" to paddock.farmName,
                        "cultivarName" to paddock.cultivarName,
                        "cultivarId" to paddock.cultivarId,
                        "actualArea" to paddock.actualArea,
                        "actualUnits" to paddock.actualUnits,
                        "rotation" to paddock.rotation,
                        "year" to paddock.year,
                        "status" to paddock.status,
                        "statusUpdatedDate" to paddock.statusUpdatedDate
                    ) as HashMap<String, Any?>
                    paddocks[paddock.id] = data
                }
                farmsMap[farm.id] = paddocks
            }

            // setValue replaces the whole node, so any farm or paddock not in farmUpdates is
            // removed from the database.
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").setValue(farmsMap)
        } else {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
        }
    }

    /**
     * Writes one paddock's fields to its path under the first farm that holds a paddock with the
     * same id. It does not change the paddock objects in farms.
     */
    fun updateFarmPaddock(paddock: ActivityPaddock) {
        for (farm in farms) {
            for (item in farm.paddocks) {
                if (item.id == paddock.id) {
                    val updates = hashMapOf(
                        "name" to paddock.name,
                        "farmName" to paddock.farmName,
                        "cultivarName" to paddock.cultivarName,
                        "cultivarId" to paddock.cultivarId,
                        "actualArea" to paddock.actualArea,
                        "actualUnits" to paddock.actualUnits,
                        "rotation" to paddock.rotation,
                        "year" to paddock.year,
                        "status" to paddock.status
                    ) as HashMap<String, Any?>
                    // item is the stored copy, so the status date is stamped only when the new
                    // status differs from the one held locally.
                    if (item.status != paddock.status) {
                        paddock.statusUpdatedDate = Date().time.toDouble() / 1000
                        updates["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }

                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks/"+farm.id+"/"+item.id).updateChildren(updates)
                    // The break leaves only the paddock loop; the outer loop still checks other
                    // farms, so the same paddock id under another farm is written as well.
                    break
                }
            }
        }
    }

    /**
     * The parameter id shadows the property, so this.id is used for the record id; it must already
     * be set, as the constructors ensure.
     */
    private fun addFile(id: String, data: HashMap<String, Any?>) {
        val newFile = ActivityFileStorage(id, data)
        newFile.setFileReference(FirebaseStorageOrigin.Harvest, this.id)

        var index: Int = -1
        for ((i, item) in files.withIndex()) {
            if (item.id == id) {
                index = i
                break
            }
        }

        // Same replace-or-append by id as the other add helpers, using the new file built with its
        // storage reference.
        if (index > -1) {
            files[index] = newFile
        } else {
            files.add(newFile)
        }
    }

    /**
     * Upsert of a shift by id, public like addEquipment; it changes only local state.
     */
    fun addShift(inId: String, data: HashMap<String, Any?>) {
        var index: Int = -1
        for ((i, item) in shifts.withIndex()) {
            if (item.id == inId) {
                index = i
                break
            }
        }

        if (index >= 0) {
            shifts[index] = ActivityShiftLog(inId, data as HashMap<String, Any>)
        } else {
            shifts.add(ActivityShiftLog(inId, data as HashMap<String, Any>))
        }
    }

    /******************************************************************************************************************
     * Helpers
     *****************************************************************************************************************/

    // Build Harvest Identifier
    fun buildIdentifier(): String {
        // The number is zero-padded to four digits: 7 gives "HV-0007" and 12345 gives "HV-12345".
        // Zero or a negative number gives an empty string.
        if (number > 0) {
            return "HV-"+String.format("%04d", number)
        } else {
            return ""
        }
    }

    // Return formatted Scheduled Date
    fun scheduledDateString(): String {
        return if (scheduledDate == 0.0) {
            "None"
        } else {
            // Seconds are truncated by toLong and multiplied by 1000 for Date; the medium date
            // style follows the device locale.
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(scheduledDate.toLong() * 1000) as java.util.Date)
        }
    }

    // Return a long string for the scheduled date label
    fun dueDateStringLong(): String = when(scheduledDateString().lowercase() == "none"){
        true -> "No scheduled date"
        false -> scheduledDateString()
    }

    // Return formatted StartedDate
    fun startedDateString(): String {
        return if (startedDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(startedDate.toLong() * 1000) as java.util.Date)
        }
    }

    // Return the time an activity was started
    fun startedTimeString(): String {
        return if (startedDate == 0.0) {
            "None"
        } else {
            // Same conversion as the date helpers, but with the short time style, so only the hour
            // and minute are shown.
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(startedDate.toLong() * 1000) as java.util.Date)
        }
    }

    // Return formatted CompletedDate
    fun completedDateString(): String {
        return if (completedDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(completedDate.toLong() * 1000) as java.util.Date)
        }
    }

    // Return the time an activity was completed
    fun completedTimeString(): String {
        return if (completedDate == 0.0) {
            "None"
        } else {
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(completedDate.toLong() * 1000) as java.util.Date)
        }
    }

    // Adds a user as an operator unless already one
    fun appendOperator(user: SprayLogOperator) {

        // Dedupes by id only, so a user already in the list under another name is not added or
        // renamed.
        var exists = false

        if (operators.isNotEmpty()) {
            for (operator in operators) {
                if (operator.id == user.id) {
                    exists = true
                    break
                }
            }
        }

        if (!exists) {
            operators.add(user)
        }
    }

    // Checks if a user is an operator for this activity
    fun userIsOperator(inId: String): Boolean {

        var userIsOperator = false

        if (operators.isNotEmpty()) {
            for (operator in operators) {
                if (operator.id == inId) {
                    userIsOperator = true
                    break
                }
            }
        }

        return userIsOperator
    }

    // Get a list of operator names
    fun getOperatorNames(): String {
        val nameList = ArrayList<String>()
        for (operator in operators) {
            nameList.add(operator.name)
        }
        // joinToString uses ", " by default, so names x and y give "x, y", and an empty list gives
        // an empty string.
        return nameList.joinToString()
    }

    // Return if this activity is completed or not
    fun isCompleted(): Boolean {
        // Both the plain completed status and the completed-and-exported status count as
        // completed.
        return (
                status() == PlantingStatus.Completed || status() == PlantingStatus.CompletedAndExported
        )
    }

    // Return the type of status for this activity
    fun status(): PlantingStatus {
        return PlantingStatus.fromInt(status)
    }

    // Get a list of farms
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {
        // Rebuilds the chosen farms from the master list: for each stored farm it takes the
        // matching master farm copy and adds the master paddocks whose ids were chosen.
        val availableFarms: ArrayList<Farm>
        availableFarms = arrayListOf()

        for (farm in farms) {
            for (mainFarm in allFarms) {
                if (farm.id == mainFarm.id) {
                    var addfarm = false
                    val newFarm = mainFarm.copy(false)
                    for (paddock in farm.paddocks) {
                        for (mp in mainFarm.paddocks) {
                            if (paddock.id == mp.id) {
                                // The master list's paddock object is added, not a copy, so the
                                // result shares paddocks with allFarms.
                                newFarm.paddocks.add(mp)
                                addfarm = true
                            }
                        }
                    }
                    // A farm is returned only when at least one chosen paddock id exists in the
                    // master farm. The order follows this record's farms.
                    if (addfarm) availableFarms.add(newFarm)
                }
            }
        }

        return availableFarms
    }

    // Get an individual farm
    fun getFarm(farmId: String, farms: ArrayList<Farm>): Farm? {
        // Uses only the list passed in, whose parameter name hides the farms property, and returns
        // the first match by id or null.
        for (farm in farms) {
            if (farm.id == farmId) {
                return farm
            }
        }
        return null
    }

    // Get an individual paddock
    fun getPaddock(farm: Farm, paddockId: String): Paddock? {
        for (paddock in farm.paddocks) {
            if (paddock.id == paddockId) {
                return paddock
            }
        }
        return null
    }

    // Return the status colour
    fun statusColour(): Int {
        // A charged-out record shows the charged-out colour whatever its status; otherwise the
        // colour comes from the status.
        return when (chargedOut) {
            true -> R.color.status_chargedOut
            false -> status().colour()
        }
    }

    // Return the status icon
    fun statusIcon(): Int {
        return when (chargedOut) {
            true -> R.drawable.ic_circle_check_filled
            false -> status().icon()
        }
    }

    /******************************************************************************************************************
     * Parcelable overrides
     *****************************************************************************************************************/

    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0
    }

    /**
     * The field order here is the contract read back by the Parcel constructor; both must change
     * together.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (chargedOut) 1 else 0)
        parcel.writeByte(if (contract) 1 else 0)
        parcel.writeString(description)
        parcel.writeString(notes)
        parcel.writeString(statusUpdatedUserName)
        parcel.writeString(url)
        parcel.writeInt(number)
        parcel.writeDouble(areaCovered)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(exportedDate)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(scheduledDate)
        parcel.writeDouble(startedDate)
        parcel.writeDouble(statusUpdatedDate)
        parcel.writeInt(areaCoveredUnits)
        parcel.writeInt(status)
        // writeList writes each element by its type, so every element class must be one that
        // Parcel can write, such as a Parcelable.
        parcel.writeList(conditions)
        parcel.writeList(equipment)
        parcel.writeList(farms)
        parcel.writeList(files)
        parcel.writeList(operators)
        parcel.writeList(shifts)
    }

    /**
     * Android looks up a static field named CREATOR; naming the companion object so provides that
     * field for Parcel to rebuild a Harvest.
     */
    companion object CREATOR : Parcelable.Creator<Harvest> {
        override fun createFromParcel(parcel: Parcel): Harvest {
            return Harvest(parcel)
        }

        override fun newArray(size: Int): Array<Harvest?> {
            // Returns an array of the requested size filled with nulls, as Parcelable.Creator
            // expects.
            return arrayOfNulls(size)
        }
    }

}
