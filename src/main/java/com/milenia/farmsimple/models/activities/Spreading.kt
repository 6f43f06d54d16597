/*
 * Models one spreading activity and keeps it in step with a Firebase Realtime Database node whose
 * full URL is held in url. An instance is built from a snapshot, from an update map or from a
 * Parcel. Snapshot listeners then call updateFromSnapshot and removeFromSnapshot to patch fields
 * and child lists in place. Local edits go through update, updateOperators, updateFarms and
 * updateFarmPaddock, which change memory and write to the database. The remaining methods turn the
 * stored state into labels, dates, operator names, farm views and status colours or icons.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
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
import java.util.Locale

/**
 * Parcelable, so it can be passed between Android components. Every field gets a default in init
 * before any secondary constructor runs, so a field missing from the source keeps that default.
 */
class Spreading(): Parcelable {
    /**
     * Key of the activity's database node. addFile reads it to tag file references, and
     * updateOperators writes to the database only when it is non-empty.
     */
    var id: String
    var description: String
    var notes: String
    var statusUpdatedUserName: String
    /**
     * Full database URL of the node, passed to getReferenceFromUrl on every write. While it is
     * empty, update changes only memory.
     */
    var url: String
    /**
     * Stays at -1.0 until a Long or Double arrives, so -1.0 marks an area that was never read.
     */
    var areaFertilised: Double
    /**
     * Stored as a raw Int; status() turns it into a PlantingStatus, and isCompleted, statusColour
     * and statusIcon all go through that conversion.
     */
    var status: Int
    var conditions: ArrayList<Conditions>
    var equipment: ArrayList<PlantingEquipment>
    /**
     * Filled from the database child named "paddocks", which maps farm id to a map of paddock id
     * to paddock data.
     */
    var farms: ArrayList<SprayLogFarm>
    var files: ArrayList<ActivityFileStorage>
    var inputs: ArrayList<FertilisingInput>
    /**
     * Read from a database map of user id to display name; entries with an empty id or name are
     * skipped when read.
     */
    var operators: ArrayList<SprayLogOperator>
    var shifts: ArrayList<ActivityShiftLog>
    /**
     * When true, statusColour and statusIcon show the charged-out look whatever the status is.
     */
    var chargedOut: Boolean
    var contract: Boolean
    var number: Int
    /**
     * All date fields hold seconds since the epoch as Double. Writers divide milliseconds by 1000,
     * and the string helpers multiply by 1000 again. A value of 0.0 means unset, and the helpers
     * show it as "None".
     */
    var completedDate: Double
    var createdDate: Double
    var exportedDate: Double
    var lastUpdatedDate: Double
    var scheduledDate: Double
    var startedDate: Double
    var statusUpdatedDate: Double


    /**
     * Runs before the body of every secondary constructor, so the parcel and snapshot constructors
     * only overwrite what they read.
     */
    init {
        id = ""
        chargedOut = false
        contract = false
        description = ""
        notes = ""
        statusUpdatedUserName = ""
        url = ""
        number = 0
        areaFertilised = -1.0
        completedDate = 0.0
        createdDate = 0.0
        exportedDate = 0.0
        lastUpdatedDate = 0.0
        scheduledDate = 0.0
        startedDate = 0.0
        statusUpdatedDate = 0.0
        // A new activity starts as Scheduled, stored as that enum constant's ordinal.
        status = PlantingStatus.Scheduled.ordinal

        conditions = ArrayList()
        equipment = ArrayList()
        farms = ArrayList()
        files = ArrayList()
        inputs = ArrayList()
        operators = ArrayList()
        shifts = ArrayList()
    }

    // Standard constructor
    constructor(inId: String, inUrl: String, updates: HashMap<String,Any>) : this() {
        id = inId
        // update runs while url is still empty from init, so no database write and no
        // lastUpdatedDate stamp happen during construction. Setting url first would push the map
        // to the database. A "status" given as an Int still stamps statusUpdatedDate and the
        // current user's name into the fields and into the map.
        update(updates)
        url = inUrl
    }

    // Constructor based on parcel data
    constructor(parcel: Parcel) : this() {
        // Reads must follow exactly the order and types that writeToParcel writes; any change to
        // one method has to be made in the other too. A null string becomes an empty string.
        id = parcel.readString() ?: ""
        // Booleans travel as bytes: 1 for true, 0 for false, and any non-zero byte reads as true.
        chargedOut = parcel.readByte() != 0.toByte()
        contract = parcel.readByte() != 0.toByte()
        description = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        statusUpdatedUserName = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        number = parcel.readInt()
        areaFertilised = parcel.readDouble()
        completedDate = parcel.readDouble()
        createdDate = parcel.readDouble()
        exportedDate = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate = parcel.readDouble()
        startedDate = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()
        status = parcel.readInt()
        // Each list is read with its element class's loader so that Parcelable elements can be
        // rebuilt. Lists are read in the same order writeList wrote them.
        conditions = parcel.readArrayList(Conditions::class.java.classLoader) as ArrayList<Conditions>
        equipment = parcel.readArrayList(PlantingEquipment::class.java.classLoader) as ArrayList<PlantingEquipment>
        farms = parcel.readArrayList(SprayLogFarm::class.java.classLoader) as ArrayList<SprayLogFarm>
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        inputs = parcel.readArrayList(FertilisingInput::class.java.classLoader) as ArrayList<FertilisingInput>
        operators = parcel.readArrayList(SprayLogOperator::class.java.classLoader) as ArrayList<SprayLogOperator>
        shifts = parcel.readArrayList(ActivityShiftLog::class.java.classLoader) as ArrayList<ActivityShiftLog>
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them: id, the two booleans,
     * four strings, number, eight doubles, status, then the seven lists.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (chargedOut) 1 else 0)
        parcel.writeByte(if (contract) 1 else 0)
        parcel.writeString(description)
        parcel.writeString(notes)
        parcel.writeString(statusUpdatedUserName)
        parcel.writeString(url)
        parcel.writeInt(number)
        parcel.writeDouble(areaFertilised)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(exportedDate)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(scheduledDate)
        parcel.writeDouble(startedDate)
        parcel.writeDouble(statusUpdatedDate)
        parcel.writeInt(status)
        parcel.writeList(conditions)
        parcel.writeList(equipment)
        parcel.writeList(farms)
        parcel.writeList(files)
        parcel.writeList(inputs)
        parcel.writeList(operators)
        parcel.writeList(shifts)
    }

    /**
     * Returns 0 because nothing written is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android finds the static CREATOR field that
     * Parcelable requires. createFromParcel delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Spreading> {
        override fun createFromParcel(parcel: Parcel): Spreading {
            return Spreading(parcel)
        }

        override fun newArray(size: Int): Array<Spreading?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds the activity from a full snapshot of its node. Each field is type-checked and falls
     * back to its init default when missing or of another type, so a partial or malformed node
     * still yields an object.
     */
    constructor(inId: String, snapshot: DataSnapshot): this() {
        id = inId

        // The reference's string form is the full node URL, which is later fed back to
        // getReferenceFromUrl for writes.
        url = snapshot.ref.toString()

        val data = snapshot.value
        // A node that is not a map, such as one that was deleted, leaves every field at its
        // default except id and url.
        if (data is HashMap<*, *>) {
            chargedOut = if (data["chargedOut"] is Boolean) data["chargedOut"] as Boolean else false
            contract = if (data["contract"] is Boolean) data["contract"] as Boolean else false
            description = if (data["description"] is String) data["description"] as String else ""
            notes = if (data["notes"] is String) data["notes"] as String else ""
            statusUpdatedUserName = if (data["statusUpdatedUserName"] is String) data["statusUpdatedUserName"] as String else ""

            // Whole numbers usually arrive as Long. A Double is truncated, so 12.9 becomes 12, and
            // any other type gives 0.
            number = when (val item = data["number"]) {
                is Long -> item.toInt()
                is Double -> item.toInt()
                is Int -> item
                else -> 0
            }
            // A Long such as 5 becomes 5.0. A missing or non-numeric value gives -1.0.
            areaFertilised = when (val item = data["areaFertilised"]) {
                is Long -> item.toDouble()
                is Double -> item
                else -> -1.0
            }

            completedDate = GeneralHelper.getDateValue(data["completedDate"])
            createdDate = GeneralHelper.getDateValue(data["createdDate"])
            exportedDate = GeneralHelper.getDateValue(data["exportedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(data["lastUpdatedDate"])
            scheduledDate = GeneralHelper.getDateValue(data["scheduledDate"])
            startedDate = GeneralHelper.getDateValue(data["startedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(data["statusUpdatedDate"])
            // Only a Long is taken here, so a status stored as 2 gives 2, while a fractional value
            // falls back to Scheduled.
            status = if (data["status"] is Long) (data["status"] as Long).toInt() else PlantingStatus.Scheduled.ordinal

            // Each child list is rebuilt from its map, with entries that are not maps skipped. It
            // is then sorted so the order does not depend on map iteration: conditions by date,
            // equipment and inputs by name, files by fileName, shifts by startDate.
            if (data["conditions"] is HashMap<*, *>) {
                conditions.clear()
                for ((k, v) in (data["conditions"] as HashMap<*, *>)) { if (k is String && v is HashMap<*, *>) { addConditions(k.toString(), v as HashMap<String, Any>) } }
                if (conditions.size > 1) { conditions.sortBy { it.date } }
            }
            if (data["equipment"] is HashMap<*, *>) {
                equipment.clear()
                for ((k, v) in (data["equipment"] as HashMap<*, *>)) { if (k is String && v is HashMap<*, *>) { addEquipment(k.toString(), v as HashMap<String, Any>) } }
                if (equipment.size > 1) { equipment.sortBy { it.name } }
            }
            // Every farm key becomes a SprayLogFarm, and its paddocks are built from the nested
            // map and sorted by name.
            if (data["paddocks"] is HashMap<*, *>) {
                farms.clear()
                for ((farmId, farmData) in (data["paddocks"] as HashMap<*, *>)) {
                    val farm = SprayLogFarm(farmId.toString())
                    if (farmData is HashMap<*, *>) {
                        for ((paddockId, paddockData) in farmData) {
                            if (paddockData is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddockId as String, paddockData as HashMap<String,Any>))
                            }
                            else {
                                // A paddock whose value is not a map is still kept, built from a
                                // map holding only "year" set to 0.
                                farm.paddocks.add(ActivityPaddock(paddockId as String, hashMapOf("year" to 0)))
                            }
                        }
                        if (farm.paddocks.size > 1) { farm.paddocks.sortBy { it.name } }
                    }
                    // The farm is added even when its value was not a map, in which case it has no
                    // paddocks.
                    farms.add(farm)
                }
            }
            if (data["files"] is HashMap<*, *>) {
                files.clear()
                for ((k, v) in (data["files"] as HashMap<*, *>)) { if (k is String && v is HashMap<*, *>) { addFile(k.toString(), v as HashMap<String, Any>) } }
                if (files.size > 1) { files.sortBy { it.fileName } }
            }
            if (data["inputs"] is HashMap<*, *>) {
                inputs.clear()
                for ((k, v) in (data["inputs"] as HashMap<*, *>)) { if (k is String && v is HashMap<*, *>) { addInput(k.toString(), v as HashMap<String, Any>) } }
                if (inputs.size > 1) { inputs.sortBy { it.name } }
            }
            // Operators are not sorted, so their order follows the map's iteration order.
            if (data["operators"] is HashMap<*, *>) {
                operators.clear()
                for ((k, v) in (data["operators"] as HashMap<*, *>)) {
                    if (k is String && v is String && k.isNotEmpty() && v.isNotEmpty()) {
                        operators.add(SprayLogOperator(k, v))
                    }
                }
            }
            if (data["shifts"] is HashMap<*, *>) {
                shifts.clear()
                for ((k, v) in (data["shifts"] as HashMap<*, *>)) {
                    if (k is String && v is HashMap<*, *>) { addShift(k.toString(), v as HashMap<String, Any>) }
                }
                if (shifts.size > 1) { shifts.sortBy { it.startDate } }
            }
        }
    }

     /**
      * Inserts or replaces by id: an input whose id is already present is replaced in place and
      * keeps its position; otherwise it is appended. All of addInput, addConditions, addEquipment
      * and addShift follow this pattern.
      */
     fun addInput(inId: String, data: HashMap<String,Any>) {
        val index = inputs.indexOfFirst { it.id == inId }
        if (index > -1) {
            inputs[index] = FertilisingInput(inId, data)
        }
        else {
            inputs.add(FertilisingInput(inId, data))
        }
    }

    /**
     * Private, because conditions enter only through snapshots and update maps.
     */
    private fun addConditions(inId: String, data: HashMap<String,Any>) {
        val index = conditions.indexOfFirst { it.id == inId }
        if (index > -1) {
            conditions[index] = Conditions(inId, data)
        }
        else {
            conditions.add(Conditions(inId, data))
        }
    }

    /**
     * Same replace-or-append rule as addInput, keyed on the equipment id.
     */
    fun addEquipment(inId: String, data: HashMap<String,Any>) {
        val index = equipment.indexOfFirst { it.id == inId }
        if (index > -1) {
            equipment[index] = PlantingEquipment(inId, data)
        }
        else {
            equipment.add(PlantingEquipment(inId, data))
        }
    }

    /**
     * Applies a snapshot from a child listener. The snapshot may be the whole node, a child list
     * keyed by its name, or a single scalar child. Unlike the snapshot constructor, missing or
     * wrongly typed values keep their current value instead of resetting to defaults.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        // In the map branch the scalar lookups run first. They change only fields whose names
        // appear as keys of the map, so a collection snapshot normally leaves them alone.
        if (data is HashMap<*, *>) {
            chargedOut = if (data["chargedOut"] is Boolean) data["chargedOut"] as Boolean else chargedOut
            contract = if (data["contract"] is Boolean) data["contract"] as Boolean else contract
            description = if (data["description"] is String) data["description"] as String else description
            notes = if (data["notes"] is String) data["notes"] as String else notes
            statusUpdatedUserName = if (data["statusUpdatedUserName"] is String) data["statusUpdatedUserName"] as String else statusUpdatedUserName

            // Types not matched here, such as a String, leave number unchanged.
            when (val item = data["number"]) {
                is Long -> number = item.toInt()
                is Double -> number = item.toInt()
                is Int -> number = item
            }
            when (val item = data["areaFertilised"]) {
                is Long -> areaFertilised = item.toDouble()
                is Double -> areaFertilised = item
            }

            // Dates are taken only as Double or Long on this path. An Int or a missing key keeps
            // the current date.
            when (val item = data["completedDate"]) { is Double, is Long -> { completedDate = GeneralHelper.getDateValue(item)} }
            when (val item = data["createdDate"]) { is Double, is Long -> { createdDate = GeneralHelper.getDateValue(item)} }
            when (val item = data["exportedDate"]) { is Double, is Long -> { exportedDate = GeneralHelper.getDateValue(item)} }
            when (val item = data["lastUpdatedDate"]) { is Double, is Long -> { lastUpdatedDate= GeneralHelper.getDateValue(item)} }
            when (val item = data["scheduledDate"]) { is Double, is Long -> { scheduledDate = GeneralHelper.getDateValue(item)} }
            when (val item = data["startedDate"]) { is Double, is Long -> { startedDate = GeneralHelper.getDateValue(item)} }
            when (val item = data["statusUpdatedDate"]) { is Double, is Long -> { statusUpdatedDate= GeneralHelper.getDateValue(item)} }
            // Any number is applied as the status on this path.
            when (val item = data["status"]) { is Number -> status = item.toInt() }

            // When the snapshot's key names a child list, the map's entries are that list's
            // children. The list is cleared, rebuilt and re-sorted the same way as in the snapshot
            // constructor.
            if (snapshot.key == "conditions")  {
                conditions.clear()
                for ((k, v) in data) { if (k is String && v is HashMap<*, *>) { addConditions(k.toString(), v as HashMap<String, Any>)  } }
                if (conditions.size > 1) { conditions.sortBy { it.date } }
            }
            if (snapshot.key == "equipment")  {
                equipment.clear()
                for ((k, v) in data) { if (k is String && v is HashMap<*, *>) {  addEquipment(k.toString(), v as HashMap<String, Any>) } }
                if (equipment.size > 1) { equipment.sortBy { it.name } }
            }
            // Rebuilds farms from scratch. Here a paddock is kept with full data only if its id is
            // a non-empty String and its value is a map; otherwise the "year" 0 default is used.
            if (snapshot.key == "paddocks")  {
                farms.clear()
                for ((farmId, farmData) in data) {
                    val farm = SprayLogFarm(farmId.toString())
                    if (farmData is HashMap<*, *>) {
                        for ((paddockId, paddockData) in farmData) {
                            if (paddockId is String && paddockId.isNotEmpty() && paddockData is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddockId, paddockData as HashMap<String,Any>))
                            }
                            else {
                                farm.paddocks.add(ActivityPaddock(paddockId as String, hashMapOf("year" to 0)))
                            }
                        }
                        if (farm.paddocks.size > 1) { farm.paddocks.sortBy { it.name } }
                    }
                    farms.add(farm)
                }
            }
            if (snapshot.key == "files")  {
                files.clear()
                for ((k, v) in data) { if (k is String && v is HashMap<*, *>) { addFile(k.toString(), v as HashMap<String, Any>) } }
                if (files.size > 1) { files.sortBy { it.fileName } }
            }
            if (snapshot.key == "inputs")  {
                inputs.clear()
                for ((k, v) in data) { if (k is String && v is HashMap<*, *>) { addInput(k.toString(), v as HashMap<String, Any>) } }
                if (inputs.size > 1) { inputs.sortBy { it.name } }
            }
            // Operators are replaced wholesale by the snapshot's id-to-name pairs. Empty ids or
            // names are dropped.
            if (snapshot.key == "operators")  {
                operators.clear()
                for ((k, v) in data) {
                    if (k is String && v is String && k.isNotEmpty() && v.isNotEmpty()) {
                        operators.add(SprayLogOperator(k, v))
                    }
                }
            }
            if (snapshot.key == "shifts")  {
                shifts.clear()
                for ((k, v) in data) {
                    if (k is String && v is HashMap<*, *>) { addShift(k.toString(), v as HashMap<String, Any>) }
                }
                if (shifts.size > 1) { shifts.sortBy { it.startDate } }
            }
        }
        else {
            // A non-map value is one scalar child, and snapshot.key says which field it is. For
            // example, key "number" with value 7L sets number to 7, while a value of the wrong
            // type is ignored.
            if (snapshot.key == "chargedOut" && data is Boolean) {
                chargedOut = data
            }
            if (snapshot.key == "contract" && data is Boolean) {
                contract = data
            }
            if (snapshot.key == "description" && data is String) {
                description = data
            }
            if (snapshot.key == "notes" && data is String) {
                notes = data
            }
            if (snapshot.key == "statusUpdatedUserName" && data is String) {
                statusUpdatedUserName = data
            }
            if (snapshot.key == "number") {
                when (data) {
                    is Long -> { number = data.toInt() }
                    is Double -> { number = data.toInt() }
                    is Int -> { number = data }
                }
            }
            if (snapshot.key == "areaFertilised") {
                when (data) {
                    is Long -> { areaFertilised = data.toDouble() }
                    is Double -> { areaFertilised = data }
                }
            }

            if (snapshot.key == "completedDate" && (data is Double || data is Long)) { completedDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "createdDate" && (data is Double || data is Long)) { createdDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "exportedDate" && (data is Double || data is Long)) { exportedDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "lastUpdatedDate" && (data is Double || data is Long)) { lastUpdatedDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "scheduledDate" && (data is Double || data is Long)) { scheduledDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "startedDate" && (data is Double || data is Long)) { startedDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "statusUpdatedDate" && (data is Double || data is Long)) { statusUpdatedDate = GeneralHelper.getDateValue(data) }
            if (snapshot.key == "status" && data is Number) { status = data.toInt() }
        }
    }

    /**
     * Handles a child-removed snapshot for one of the lists. Only conditions, files, inputs and
     * shifts are handled; removals under any other key leave the object unchanged. Each map entry
     * removes at most the first local item with that id, and only when the entry's value is itself
     * a map.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            if (snapshot.key == "conditions") {
                for ((k, v) in data) {
                    if (k is String && v is HashMap<*, *>) {
                        // The break right after remove stops iterating a list that has just been
                        // modified; taking another step would make the ArrayList iterator throw
                        // ConcurrentModificationException.
                        for (item in conditions) {
                            if (item.id == k) {
                                conditions.remove(item)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "files") {
                for ((k, v) in data) {
                    if (k is String && v is HashMap<*, *>) {
                        for (item in files) {
                            if (item.id == k) {
                                files.remove(item)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "inputs") {
                for ((k, v) in data) {
                    if (k is String && v is HashMap<*, *>) {
                        for (item in inputs) {
                            if (item.id == k) {
                                inputs.remove(item)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "shifts") {
                for ((k, v) in data) {
                    if (k is String && v is HashMap<*, *>) {
                        for (item in shifts) {
                            if (item.id == k) {
                                shifts.remove(item)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges a partial change map into the fields and then sends the same map to the database. The
     * map is mutated: status stamps and lastUpdatedDate are added to it so they are written too.
     * lastUpdatedDate, statusUpdatedDate and statusUpdatedUserName are never read from the map,
     * only written into it.
     */
    fun update(updates: HashMap<String,Any>) {
        if (updates.isNotEmpty()) {
            when (val item = updates["chargedOut"]) { is Boolean -> { chargedOut = item } }
            when (val item = updates["contract"]) { is Boolean -> { contract = item } }
            when (val item = updates["description"]) { is String -> { description = item } }
            when (val item = updates["notes"]) { is String -> { notes = item } }            
            // Accepts Long, Double (truncated) or Int; a value of any other type is ignored.
            when (val item = updates["number"]) {
                is Long -> { number = item.toInt() }
                is Double -> { number = item.toInt() }
                is Int -> { number = item }
            }
            when (val item = updates["areaFertilised"]) {
                is Long -> { areaFertilised = item.toDouble() }
                is Double -> { areaFertilised = item }
            }
            when (val item = updates["completedDate"]) { is Double, is Long -> { completedDate = GeneralHelper.getDateValue(item) } }
            // createdDate and exportedDate also accept an Int. The other dates take only Double or
            // Long, so an Int completedDate is ignored.
            when (val item = updates["createdDate"]) { is Double, is Long, is Int -> { createdDate = GeneralHelper.getDateValue(item) } }
            when (val item = updates["exportedDate"]) { is Double, is Long, is Int -> { exportedDate = GeneralHelper.getDateValue(item) } }
            when (val item = updates["scheduledDate"]) { is Double, is Long -> { scheduledDate = GeneralHelper.getDateValue(item) } }
            when (val item = updates["startedDate"]) { is Double, is Long -> { startedDate = GeneralHelper.getDateValue(item) } }


            // Only an Int status is applied here, which fits maps built in app code. It sets
            // status, stamps statusUpdatedDate and the current user's name, and copies both into
            // the map. For example, {"status": 2} leaves with four keys once lastUpdatedDate is
            // added.
            when (val item = updates["status"]) {
                is Int -> {
                    status = item
                    // Milliseconds divided by 1000 give fractional seconds; a clock reading of
                    // 5,500 ms is stored as 5.5.
                    statusUpdatedDate = Date().time.toDouble() / 1000
                    updates["statusUpdatedDate"] = statusUpdatedDate
                    statusUpdatedUserName = GeneralHelper.getUser().name()
                    updates["statusUpdatedUserName"] = statusUpdatedUserName
                }
            }

            // The lists are merged, not rebuilt: each entry replaces the item with the same id or
            // is appended, and existing items not in the map stay. No re-sort is done here.
            if (updates["conditions"] is HashMap<*, *>) {
                for ((k, v) in (updates["conditions"] as HashMap<*, *>)) {
                    if (k is String && v is HashMap<*, *>) { addConditions(k.toString(),v as HashMap<String, Any>) }
                }
            }
            if (updates["equipment"] is HashMap<*, *>) {
                for ((k, v) in (updates["equipment"] as HashMap<*, *>)) {
                    if (k is String && v is HashMap<*, *>) { addEquipment(k.toString(), v as HashMap<String, Any>) }
                }
            }
            // Each farm key is built into a new SprayLogFarm with the same paddock rules as
            // updateFromSnapshot, and then appended to farms.
            if (updates["paddocks"] is HashMap<*, *>) {
                for ((farmId, farmData) in (updates["paddocks"] as HashMap<*, *>)) {
                    val farm = SprayLogFarm(farmId.toString())
                    if (farmData is HashMap<*, *>) {
                        for ((paddockId, paddockData) in farmData) {
                            if (paddockId is String && paddockId.isNotEmpty() && paddockData is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(paddockId, paddockData as HashMap<String,Any>))
                            }
                            else {
                                farm.paddocks.add(ActivityPaddock(paddockId as String, hashMapOf("year" to 0)))
                            }
                        }
                    }
                    farms.add(farm)
                }
            }
            if (updates["files"] is HashMap<*, *>) {
                for ((k, v) in (updates["files"] as HashMap<*, *>)) {
                    if (k is String && v is HashMap<*, *>) { addFile(k.toString(), v as HashMap<String, Any>) }
                }
            }
            if (updates["inputs"] is HashMap<*, *>) {
                for ((k, v) in (updates["inputs"] as HashMap<*, *>)) {
                    if (k is String && v is HashMap<*, *>) { addInput(k.toString(), v as HashMap<String, Any>) }
                }
            }
            // Operators are merged by id: a known id gets its name replaced, a new id is appended,
            // and empty ids or names are skipped.
            if (updates["operators"] is HashMap<*, *>) {
                for ((k, v) in (updates["operators"] as HashMap<*, *>)) {
                    if (k is String && v is String && k.isNotEmpty() && v.isNotEmpty()) {
                        val index = operators.indexOfFirst { it.id == k }
                        if (index > -1) { operators[index] = SprayLogOperator(k, v) } else { operators.add(SprayLogOperator(k, v)) }
                    }
                }
            }
            if (updates["shifts"] is HashMap<*, *>) {
                for ((k, v) in (updates["shifts"] as HashMap<*, *>)) {
                    if (k is String && v is HashMap<*, *>) { addShift(k.toString(), v as HashMap<String, Any>) }
                }
            }
        }
        // Runs even when the map was empty, so any call on a persisted activity writes at least a
        // fresh lastUpdatedDate. updateChildren writes only the keys present in the map.
        if (url.isNotEmpty()) {
            lastUpdatedDate = Date().time.toDouble() / 1000
            updates["lastUpdatedDate"] = lastUpdatedDate
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Replaces the operator list with the given users, keeping their order, and records each as id
     * and name().
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        // A non-empty id marks a saved activity, so the change is also written under the node's
        // "operators" child. An unsaved activity changes only in memory.
        if (id.isNotEmpty()) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)

            val userIds = HashMap<String, String>()
            operators.clear()
            if (users.size > 0) {
                users.forEach { user ->
                    userIds[user.id] = user.name()
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
                // setValue replaces the whole "operators" child with the id-to-name map, so
                // operators removed locally also disappear from the database.
                ref.child("operators").setValue(userIds)
            }
            else {
                // With no users the child is deleted rather than set to an empty map.
                ref.child("operators").removeValue()
            }
        }
        else {
            operators.clear()
            if (users.size > 0) {
                users.forEach { user ->
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
            }
        }
    }

    /**
     * Replaces the farm list with the given farms (the same objects are added, not rebuilt) and
     * overwrites the database "paddocks" child with farm id mapped to paddock id mapped to the
     * paddock's fields. An empty list deletes that child.
     */
    fun updateFarms(farmUpdates: ArrayList<SprayLogFarm>) {
        val updates = HashMap<String, Any?>()
        farms.clear()
        if (farmUpdates.size > 0) {
            farmUpdates.forEach { farm ->
                farms.add(farm)
                val paddockUpdates = HashMap<String, Any?>()
                farm.paddocks.forEach { paddock ->
                    paddockUpdates[paddock.id] = hashMapOf(
                        "name" to paddock.name,
                        "farmName" to paddock.farmName,
                        "cultivarName" to paddock.cultivarName,
                        "cultivarId" to paddock.cultivarId,
                        "actualArea" to paddock.actualArea,
                        "actualUnits" to paddock.actualUnits,
                        "rotation" to paddock.rotation,
                        "year" to paddock.year,
                        "status" to paddock.status,
                        "statusUpdatedDate" to paddock.statusUpdatedDate,
                    )
                }
                // A farm with no paddocks maps to an empty map here.
                updates[farm.id] = paddockUpdates
            }
            // setValue replaces the whole child, so paddocks missing from farmUpdates are removed
            // from the database too.
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").setValue(updates)
        }
        else {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
        }
    }

    /**
     * Writes one paddock's fields to paddocks/<farm id>/<paddock id> for every stored farm that
     * holds a paddock with the same id. The stored paddock object itself is not replaced.
     */
    fun updateFarmPaddock(paddock: ActivityPaddock) {
        for (farm in farms) {
            for (match in farm.paddocks) {
                if (match.id == paddock.id) {
                    val paddockUpdates = hashMapOf<String, Any?>(
                        "name" to paddock.name,
                        "farmName" to paddock.farmName,
                        "cultivarName" to paddock.cultivarName,
                        "cultivarId" to paddock.cultivarId,
                        "actualArea" to paddock.actualArea,
                        "actualUnits" to paddock.actualUnits,
                        "rotation" to paddock.rotation,
                        "year" to paddock.year,
                        "status" to paddock.status,
                    )
                    // statusUpdatedDate is stamped on the passed paddock and sent only when its
                    // status differs from the stored one, so edits that keep the same status keep
                    // the old stamp.
                    if (match.status != paddock.status) {
                        paddock.statusUpdatedDate = Date().time.toDouble() / 1000
                        paddockUpdates["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }
                    // updateChildren changes only the listed keys, so other fields of the paddock
                    // node are kept.
                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks/${farm.id}/${match.id}").updateChildren(paddockUpdates)
                    // This break leaves only the inner loop, so the search continues through the
                    // remaining farms.
                    break
                }
            }
        }
    }

    /**
     * The parameter id shadows the property, which is why the activity's own key is read as
     * this.id.
     */
    private fun addFile(id: String, data: HashMap<String,Any>) {
        // Get file data
        val file = ActivityFileStorage(id, data)
        // Tags the file with the spreading origin and the activity id. id must therefore be set
        // before files are added, which every constructor does before filling lists.
        file.setFileReference(FirebaseStorageOrigin.Spreading, this.id)

        // Does file already exist?
        val index = files.indexOfFirst { it.id == id }
        if (index > -1) {
            files[index] = file
        }
        else {
            files.add(file)
        }
    }

    /**
     * Shifts follow the same replace-or-append rule as inputs. Callers that need them ordered by
     * startDate must rely on the snapshot paths, which sort.
     */
    fun addShift(inId: String, data: HashMap<String,Any>) {
        // Replace an existing shift with the same id, otherwise append
        val index = shifts.indexOfFirst { it.id == inId }
        if (index >= 0) {
            shifts[index] = ActivityShiftLog(inId, data)
        }
        else {
            shifts.add(ActivityShiftLog(inId, data))
        }
    }

    /**
     * Pads to at least four digits: 7 gives "SD-0007" and 12345 gives "SD-12345". An unset number
     * of 0 gives an empty string.
     */
    fun buildIdentifier(): String {
        return if (number == 0) "" else "SD-" + String.format("%04d", number)
    }

    /**
     * Seconds are truncated to a whole number before being turned into milliseconds, so 5.5
     * seconds formats as 5000 ms. The medium date style follows the device locale.
     */
    fun scheduledDateString(): String {
        return if (scheduledDate == 0.0) "None"
        else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(scheduledDate.toLong() * 1000)).toString()
    }

    /**
     * Depends on scheduledDateString returning "None" for an unset date; changing that word would
     * break this check.
     */
    fun dueDateStringLong(): String {
        val dateStr = scheduledDateString()
        return if (dateStr.lowercase(Locale.ROOT) == "none") "No scheduled date" else dateStr
    }

    /**
     * Date part of startedDate, with "None" when it is unset.
     */
    fun startedDateString(): String {
        return if (startedDate == 0.0) "None"
        else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(startedDate.toLong() * 1000)).toString()
    }

    /**
     * Time-of-day part of startedDate in the locale's short style.
     */
    fun startedTimeString(): String {
        return if (startedDate == 0.0) "None"
        else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(startedDate.toLong() * 1000)).toString()
    }

    /**
     * completedDate follows the same 0.0-means-"None" and seconds-to-milliseconds rules as the
     * other date helpers.
     */
    fun completedDateString(): String {
        return if (completedDate == 0.0) "None"
        else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(completedDate.toLong() * 1000)).toString()
    }

    fun completedTimeString(): String {
        return if (completedDate == 0.0) "None"
        else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(completedDate.toLong() * 1000)).toString()
    }

    /**
     * Adds the operator only if no existing operator has the same id. The return inside forEach
     * leaves appendOperator itself, so a duplicate is silently ignored.
     */
    fun appendOperator(user: SprayLogOperator) {
        if (operators.isNotEmpty()) {
            operators.forEach { operator ->
                if (operator.id == user.id) { return }
            }
        }
        operators.add(user)
    }

    /**
     * Matches by id only. The return true inside the inline forEach ends the whole method at the
     * first match.
     */
    fun userIsOperator(inId: String): Boolean {
        if (operators.isNotEmpty()) {
            operators.forEach { operator -> if (operator.id == inId) { return true } }
        }
        return false
    }

    /**
     * Names are joined with the default ", " separator in list order; an empty list gives an empty
     * string.
     */
    fun getOperatorNames(): String {
        val operatorNames = ArrayList<String>()
        operators.forEach { operator ->
            operatorNames.add(operator.name)
        }
        return operatorNames.joinToString()
    }

    /**
     * Both the completed and the completed-and-exported states count as completed.
     */
    fun isCompleted(): Boolean {
        return status() == PlantingStatus.Completed || status() == PlantingStatus.CompletedAndExported
    }

    fun status(): PlantingStatus {
        return PlantingStatus.fromInt(status)
    }

    /**
     * Builds a view of the farms this activity uses from the full farm catalogue. For each stored
     * farm with a matching catalogue farm, it collects the catalogue paddocks whose ids appear in
     * the activity's paddocks. The local farms shadows the property, hence this.farms.
     */
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {
        val farms = ArrayList<Farm>()
        this.farms.forEach { farm ->
            allFarms.forEach { structure ->
                if (farm.id == structure.id) {
                    // The copy receives only the matched catalogue paddocks, in the order of the
                    // activity's paddock list.
                    val activityPaddocks = structure.copy(false)
                    var searchDone = false
                    farm.paddocks.forEach { activityPaddock ->
                        structure.paddocks.forEach { paddock ->
                            if (activityPaddock.id == paddock.id) {
                                activityPaddocks.paddocks.add(paddock)
                                searchDone = true
                            }
                        }
                    }
                    // Farms whose paddocks match nothing in the catalogue are left out of the
                    // result.
                    if (searchDone) {
                        farms.add(activityPaddocks)
                    }
                }
            }
        }
        return farms
    }

    /**
     * Returns the first farm with that id from the given list, or null; this object's state is not
     * used.
     */
    fun getFarm(farmId: String, farms: ArrayList<Farm>): Farm? {
        farms.forEach { farm ->  if (farm.id == farmId) { return farm } }
        return null
    }

    /**
     * Returns the first paddock in the given farm with that id, or null.
     */
    fun getPaddock(farm: Farm, paddockId: String): Paddock? {
        farm.paddocks.forEach { paddock ->  if (paddock.id == paddockId) { return paddock } }
        return null
    }

    /**
     * A charged-out activity always gets the charged-out colour. Otherwise the colour comes from
     * the current status.
     */
    fun statusColour(): Int {
        return when (chargedOut) {
            true -> R.color.status_chargedOut
            false -> status().colour()
        }
    }

    /**
     * Same precedence as statusColour: charged-out shows the filled check icon, otherwise the
     * status icon is used.
     */
    fun statusIcon(): Int {
        return when (chargedOut) {
            true -> R.drawable.ic_circle_check_filled
            false -> status().icon()
        }
    }
}
