/*
 * Holds one planting activity and keeps it in step with one Firebase Realtime Database node. A
 * record is built in one of three ways: from a full DataSnapshot, from an id and url plus a map of
 * values, or from a Parcel. Child events then arrive through updateFromSnapshot and
 * removeFromSnapshot. Local edits go through update, updateOperators, updateFarms and
 * updateFarmPaddock, which change the in-memory fields and, once url is set, write to that node.
 * Dates are kept as seconds in Doubles and turned into text by the string helpers, while getFarms
 * resolves stored farm and paddock ids against full Farm lists.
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
 * Every field has a default, so a record read from a sparse node keeps those defaults for missing
 * keys. The Parcel constructor and writeToParcel must handle the fields in the same order.
 */
class Planting: Parcelable {

    /**
     * Database key of this record. addFile passes it into each file's storage reference, so it
     * must be set before any files are added.
     */
    var id: String = ""
    var chargedOut: Boolean = false
    var contract: Boolean = false
    var description: String = ""
    var notes: String = ""
    var statusUpdatedUserName: String = ""
    /**
     * Full reference URL of the node, taken from snapshot.ref. While it is empty, update and
     * updateFarms change only local state and skip their database writes.
     */
    var url: String = ""
    var number: Int = 0
    /**
     * Stays -1.0 when no numeric areaPlanted was read, which keeps "not entered" apart from a real
     * area of 0.0.
     */
    var areaPlanted: Double = -1.0
    /**
     * Dates are seconds since the epoch held as Doubles; update stamps them as Date().time / 1000.
     * A value of 0.0 means not set, and the string helpers show it as "None".
     */
    var completedDate: Double = 0.0
    var createdDate: Double = 0.0
    var exportedDate: Double = 0.0
    var lastUpdatedDate: Double = 0.0
    var scheduledDate: Double = 0.0
    var startedDate: Double = 0.0
    var statusUpdatedDate: Double = 0.0
    /**
     * Stored as the ordinal Int of PlantingStatus, the same form that is read from and written to
     * the database; status() turns it back into the enum.
     */
    var status: Int = PlantingStatus.Scheduled.ordinal
    var conditions: ArrayList<Conditions> = ArrayList()
    var equipment: ArrayList<PlantingEquipment> = ArrayList()
    /**
     * Each SprayLogFarm groups the ActivityPaddock entries stored under one farm key of the
     * "paddocks" node.
     */
    var farms: ArrayList<SprayLogFarm> = ArrayList()
    var files: ArrayList<ActivityFileStorage> = ArrayList()
    var inputs: ArrayList<PlantingInput> = ArrayList()
    var operators: ArrayList<SprayLogOperator> = ArrayList()
    var shifts: ArrayList<ActivityShiftLog> = ArrayList()

    /**
     * Empty record with all defaults and an empty url, so update calls on it stay local until url
     * is assigned.
     */
    constructor() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change in one needs the
     * same change in the other, or every later field is read from the wrong bytes.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        // The flag is written as byte 1 or 0, so any nonzero byte reads back as true.
        chargedOut = (parcel.readByte() != 0.toByte())
        contract = (parcel.readByte() != 0.toByte())
        description = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        statusUpdatedUserName = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        number = parcel.readInt()
        areaPlanted = parcel.readDouble()
        completedDate = parcel.readDouble()
        createdDate = parcel.readDouble()
        exportedDate = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate = parcel.readDouble()
        startedDate = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()
        status = parcel.readInt()
        // readArrayList returns an untyped list, hence the unchecked cast. Each element type's
        // class loader is passed so the parcel can rebuild those elements.
        @Suppress("UNCHECKED_CAST")
        conditions = parcel.readArrayList(Conditions::class.java.classLoader) as ArrayList<Conditions>
        @Suppress("UNCHECKED_CAST")
        equipment = parcel.readArrayList(PlantingEquipment::class.java.classLoader) as ArrayList<PlantingEquipment>
        @Suppress("UNCHECKED_CAST")
        farms = parcel.readArrayList(SprayLogFarm::class.java.classLoader) as ArrayList<SprayLogFarm>
        @Suppress("UNCHECKED_CAST")
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        @Suppress("UNCHECKED_CAST")
        inputs = parcel.readArrayList(PlantingInput::class.java.classLoader) as ArrayList<PlantingInput>
        @Suppress("UNCHECKED_CAST")
        operators = parcel.readArrayList(SprayLogOperator::class.java.classLoader) as ArrayList<SprayLogOperator>
        @Suppress("UNCHECKED_CAST")
        shifts = parcel.readArrayList(ActivityShiftLog::class.java.classLoader) as ArrayList<ActivityShiftLog>
    }

    /**
     * Builds a record from a full snapshot of one planting node. A scalar field falls back to its
     * default when its key is missing or has an unexpected type. A child collection is read only
     * when its key holds a map; otherwise it stays empty.
     */
    constructor(inId: String, snapshot: DataSnapshot) {

        id = inId
        // The url is taken before the value is inspected, so it is set even when the snapshot
        // holds no map.
        url = snapshot.ref.toString()

        val data = snapshot.value
        if (data is HashMap<*, *>) {

            chargedOut = when (val addressData = data["chargedOut"]) {
                is Boolean -> addressData
                else -> false
            }
            contract = when (val addressData = data["contract"]) {
                is Boolean -> addressData
                else -> false
            }
            description = when (val addressData = data["description"]) {
                is String -> addressData
                else -> ""
            }
            notes = when (val addressData = data["notes"]) {
                is String -> addressData
                else -> ""
            }
            statusUpdatedUserName = when (val addressData = data["statusUpdatedUserName"]) {
                is String -> addressData
                else -> ""
            }
            // The number may arrive as Long, Double or Int. A Double such as 12.9 is truncated to
            // 12, and any other type gives 0.
            number = when (val addressData = data["number"]) {
                is Long -> addressData.toInt()
                is Double -> addressData.toInt()
                is Int -> addressData
                else -> 0
            }
            areaPlanted = when (val addressData = data["areaPlanted"]) {
                is Long -> addressData.toDouble()
                is Double -> addressData
                else -> -1.0
            }
            // getDateValue receives the raw value, which is null for absent keys.
            completedDate = GeneralHelper.getDateValue(data["completedDate"])
            createdDate = GeneralHelper.getDateValue(data["createdDate"])
            exportedDate = GeneralHelper.getDateValue(data["exportedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(data["lastUpdatedDate"])
            scheduledDate = GeneralHelper.getDateValue(data["scheduledDate"])
            startedDate = GeneralHelper.getDateValue(data["startedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(data["statusUpdatedDate"])
            // Only a Long is read here; any other type leaves the record Scheduled.
            status = when (val addressData = data["status"]) {
                is Long -> addressData.toInt()
                else -> PlantingStatus.Scheduled.ordinal
            }

            // Clearing first makes the list mirror the snapshot. Entries whose value is not a map
            // are skipped. The list is sorted by date so the display order does not depend on the
            // map's iteration order.
            when (val addressData = data["conditions"]) {
                is HashMap<*, *> -> {
                    conditions.clear()
                    for (entry in addressData) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addConditions(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                    if (conditions.size > 1) {
                        conditions.sortBy { it.date }
                    }
                }
            }
            // Equipment is rebuilt the same way and ordered by name.
            when (val addressData = data["equipment"]) {
                is HashMap<*, *> -> {
                    equipment.clear()
                    for (entry in addressData) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addEquipment(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                    if (equipment.size > 1) {
                        equipment.sortBy { it.name }
                    }
                }
            }
            // First-level keys are farm ids and second-level keys are paddock ids. A paddock whose
            // value is not a map still gets an entry, built from a map holding only year 0.
            // Example: {f1: {p1: {...}, p2: true}} yields farm f1 holding p1 from its data and p2
            // with year 0.
            when (val addressData = data["paddocks"]) {
                is HashMap<*, *> -> {
                    farms.clear()
                    for (entry in addressData) {
                        val farm = SprayLogFarm(entry.key.toString())
                        if (entry.value is HashMap<*, *>) {
                            for (item in entry.value as HashMap<*, *>) {
                                if (item.value is HashMap<*, *>) {
                                    farm.paddocks.add(ActivityPaddock(item.key as String, item.value as HashMap<String, Any>))
                                } else {
                                    farm.paddocks.add(ActivityPaddock(item.key as String, hashMapOf("year" to 0)))
                                }
                            }
                            if (farm.paddocks.size > 1) {
                                farm.paddocks.sortBy { it.name }
                            }
                        }
                        // The farm is added even when its value is not a map, which leaves it with
                        // no paddocks.
                        farms.add(farm)
                    }
                }
            }
            // Files go through addFile, which relies on id already having been set from inId
            // above.
            when (val addressData = data["files"]) {
                is HashMap<*, *> -> {
                    files.clear()
                    for (entry in addressData) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addFile(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                    if (files.size > 1) {
                        files.sortBy { it.fileName }
                    }
                }
            }
            when (val addressData = data["inputs"]) {
                is HashMap<*, *> -> {
                    inputs.clear()
                    for (entry in addressData) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addInput(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                    if (inputs.size > 1) {
                        inputs.sortBy { it.name }
                    }
                }
            }
            // The operators map user ids to names. An entry is kept only when both the id and the
            // name are non-empty strings, so {u1: "", u2: "Name"} gives one operator.
            when (val addressData = data["operators"]) {
                is HashMap<*, *> -> {
                    operators.clear()
                    for (entry in addressData) {
                        if (entry.key is String && entry.value is String) {
                            if (((entry.key as String).isNotEmpty()) and (((entry.value as String).isNotEmpty()))) {
                                operators.add(SprayLogOperator((entry.key as String), (entry.value as String)))
                            }
                        }
                    }
                }
            }
            // Shifts are rebuilt and sorted by startDate, so the earliest shift comes first.
            when (val addressData = data["shifts"]) {
                is HashMap<*, *> -> {
                    shifts.clear()
                    for (entry in addressData) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addShift(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                    if (shifts.size > 1) {
                        shifts.sortBy { it.startDate }
                    }
                }
            }
        }
    }

    /**
     * Builds a record from an id, a node url and a map of field values.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>) {
        this.id = inId
        // url is still empty at this point, so update only fills local fields and neither stamps
        // lastUpdatedDate nor writes to the database. Assigning url afterwards depends on this
        // order.
        update(updates)
        this.url = inUrl
    }

    /**
     * Applies a child event to an existing record. When the snapshot holds a map, each scalar
     * field is overwritten only if its key is present with a matching type. If the snapshot key
     * also names a collection, the map is read as that collection's contents. When the snapshot
     * holds a single value, the snapshot key picks which field it replaces.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        if (data is HashMap<*, *>) {

            // An absent or mistyped key leaves the current value in place; the snapshot
            // constructor resets such fields to defaults instead.
            if (data["chargedOut"] is Boolean) chargedOut = data["chargedOut"] as Boolean
            if (data["contract"] is Boolean) contract = data["contract"] as Boolean
            if (data["description"] is String) description = data["description"] as String
            if (data["notes"] is String) notes = data["notes"] as String
            if (data["statusUpdatedUserName"] is String) statusUpdatedUserName = data["statusUpdatedUserName"] as String
            // Unlike the constructor, this path does not accept a Double number, and such a value
            // leaves the field as it was.
            if (data["number"] is Long) number = (data["number"] as Long).toInt()
            else if (data["number"] is Int) number = data["number"] as Int
            if (data["areaPlanted"] is Long) areaPlanted = (data["areaPlanted"] as Long).toDouble()
            else if (data["areaPlanted"] is Double) areaPlanted = data["areaPlanted"] as Double
            if (data["completedDate"] is Double || data["completedDate"] is Long) completedDate = GeneralHelper.getDateValue(data["completedDate"])
            if (data["createdDate"] is Double || data["createdDate"] is Long) createdDate = GeneralHelper.getDateValue(data["createdDate"])
            if (data["exportedDate"] is Double || data["exportedDate"] is Long) exportedDate = GeneralHelper.getDateValue(data["exportedDate"])
            if (data["lastUpdatedDate"] is Double || data["lastUpdatedDate"] is Long) lastUpdatedDate = GeneralHelper.getDateValue(data["lastUpdatedDate"])
            if (data["scheduledDate"] is Double || data["scheduledDate"] is Long) scheduledDate = GeneralHelper.getDateValue(data["scheduledDate"])
            if (data["startedDate"] is Double || data["startedDate"] is Long) startedDate = GeneralHelper.getDateValue(data["startedDate"])
            if (data["statusUpdatedDate"] is Double || data["statusUpdatedDate"] is Long) statusUpdatedDate = GeneralHelper.getDateValue(data["statusUpdatedDate"])
            // Any Number is accepted for status here, while the constructor reads only a Long.
            if (data["status"] is Number) status = (data["status"] as Number).toInt()

            // A snapshot keyed "conditions" is that child node itself, so its entries are
            // conditions keyed by id. The list is rebuilt and sorted by date again.
            if (snapshot.key == "conditions") {
                conditions.clear()
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        addConditions(entry.key.toString(), entry.value as HashMap<String, Any>)
                    }
                }
                if (conditions.size > 1) {
                    conditions.sortBy { it.date }
                }
            }
            if (snapshot.key == "equipment") {
                equipment.clear()
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        addEquipment(entry.key.toString(), entry.value as HashMap<String, Any>)
                    }
                }
                if (equipment.size > 1) {
                    equipment.sortBy { it.name }
                }
            }
            // The paddocks child replaces all farms. Here a paddock with an empty key also falls
            // back to the year-0 entry, which the constructor does not check.
            if (snapshot.key == "paddocks") {
                farms.clear()
                for (entry in data) {
                    val farm = SprayLogFarm(entry.key.toString())
                    if (entry.value is HashMap<*, *>) {
                        for (item in entry.value as HashMap<*, *>) {
                            if ((item.value is HashMap<*, *>) and (item.key.toString().isNotEmpty())) {
                                farm.paddocks.add(ActivityPaddock(item.key as String, item.value as java.util.HashMap<String, Any>))
                            } else {
                                farm.paddocks.add(ActivityPaddock(item.key as String, hashMapOf("year" to 0)))
                            }
                        }
                        if (farm.paddocks.size > 1) {
                            farm.paddocks.sortBy { it.name }
                        }
                    }
                    farms.add(farm)
                }
            }
            if (snapshot.key == "files") {
                files.clear()
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        addFile(entry.key.toString(), entry.value as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    files.sortBy { it.fileName }
                }
            }
            if (snapshot.key == "inputs") {
                inputs.clear()
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        addInput(entry.key.toString(), entry.value as HashMap<String, Any>)
                    }
                }
                if (inputs.size > 1) {
                    inputs.sortBy { it.name }
                }
            }
            // The operators list is rebuilt from scratch, using the same non-empty id and name
            // rule as the constructor.
            if (snapshot.key == "operators") {
                operators.clear()
                for (entry in data) {
                    if (entry.key is String && entry.value is String) {
                        if (((entry.key as String).isNotEmpty()) and (((entry.value as String).isNotEmpty()))) {
                            operators.add(SprayLogOperator((entry.key as String), (entry.value as String)))
                        }
                    }
                }
            }
            if (snapshot.key == "shifts") {
                shifts.clear()
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        addShift(entry.key.toString(), entry.value as HashMap<String, Any>)
                    }
                }
                if (shifts.size > 1) {
                    shifts.sortBy { it.startDate }
                }
            }
        } else {

            // Single-value events, where the snapshot key names the field. Example: a "notes"
            // event carrying "x" sets notes to "x", while one carrying a number is ignored by the
            // type check.
            if (snapshot.key == "chargedOut") {
                if (data is Boolean) chargedOut = data
            }
            if (snapshot.key == "contract") {
                if (data is Boolean) contract = data
            }
            if (snapshot.key == "description") {
                if (data is String) description = data
            }
            if (snapshot.key == "notes") {
                if (data is String) notes = data
            }
            if (snapshot.key == "statusUpdatedUserName") {
                if (data is String) statusUpdatedUserName = data
            }
            if (snapshot.key == "number") {
                if (data is Long) number = data.toInt()
                else if (data is Int) number = data
            }
            if (snapshot.key == "areaPlanted") {
                if (data is Long) areaPlanted = data.toDouble()
                else if (data is Double) areaPlanted = data
            }
            // Dates accept Double or Long here and pass through getDateValue, as in the
            // constructor.
            if (snapshot.key == "completedDate") {
                if (data is Double || data is Long) completedDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "createdDate") {
                if (data is Double || data is Long) createdDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "exportedDate") {
                if (data is Double || data is Long) exportedDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "lastUpdatedDate") {
                if (data is Double || data is Long) lastUpdatedDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "scheduledDate") {
                if (data is Double || data is Long) scheduledDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "startedDate") {
                if (data is Double || data is Long) startedDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "statusUpdatedDate") {
                if (data is Double || data is Long) statusUpdatedDate = GeneralHelper.getDateValue(data)
            }
            if (snapshot.key == "status") {
                if (data is Number) status = data.toInt()
            }
        }
    }

    /**
     * Handles removal events only for the conditions, files, inputs and shifts children. Each
     * entry id in the snapshot map removes the first local item with that id, and ids not held
     * locally are ignored. Any other key, including equipment, paddocks and operators, leaves the
     * lists unchanged.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            if (snapshot.key == "conditions") {
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        for (i in conditions) {
                            if (i.id == entry.key) {
                                // The break ends the loop right after the removal, so iteration
                                // does not go on over the changed list.
                                conditions.remove(i)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "files") {
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        for (i in files) {
                            if (i.id == entry.key) {
                                files.remove(i)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "inputs") {
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        for (i in inputs) {
                            if (i.id == entry.key) {
                                inputs.remove(i)
                                break
                            }
                        }
                    }
                }
            }
            if (snapshot.key == "shifts") {
                for (entry in data) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        for (i in shifts) {
                            if (i.id == entry.key) {
                                shifts.remove(i)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a map of changes to the local fields and then, if url is set, writes that same map
     * to the node with updateChildren. The map is changed in place: a status change adds
     * statusUpdatedDate and statusUpdatedUserName, and a write adds lastUpdatedDate. Callers
     * therefore see those extra keys afterwards.
     */
    fun update(updates: HashMap<String, Any>) {

        // An empty map skips the field handling but still stamps lastUpdatedDate and writes when
        // url is set.
        if (updates.isNotEmpty()) {

            when (val data = updates["chargedOut"]) {
                is Boolean -> chargedOut = data
            }
            when (val data = updates["contract"]) {
                is Boolean -> contract = data
            }
            when (val data = updates["description"]) {
                is String -> description = data
            }
            when (val data = updates["notes"]) {
                is String -> notes = data
            }
            // number and statusUpdatedDate have no case of their own here; statusUpdatedDate is
            // set only as a side effect of a status change.
            when (val data = updates["areaPlanted"]) {
                is Long -> areaPlanted = data.toDouble()
                is Double -> areaPlanted = data
            }
            // A date value may be a Double, Long or Int; any other type is ignored and the field
            // keeps its value.
            when (val data = updates["completedDate"]) {
                is Double, is Long, is Int -> completedDate = GeneralHelper.getDateValue(data)
            }
            when (val data = updates["createdDate"]) {
                is Double, is Long, is Int -> createdDate = GeneralHelper.getDateValue(data)
            }
            when (val data = updates["exportedDate"]) {
                is Double, is Long, is Int -> exportedDate = GeneralHelper.getDateValue(data)
            }
            when (val data = updates["lastUpdatedDate"]) {
                is Double, is Long, is Int -> lastUpdatedDate = GeneralHelper.getDateValue(data)
            }
            when (val data = updates["scheduledDate"]) {
                is Double, is Long, is Int -> scheduledDate = GeneralHelper.getDateValue(data)
            }
            when (val data = updates["startedDate"]) {
                is Double, is Long, is Int -> startedDate = GeneralHelper.getDateValue(data)
            }
            // Only an Int status is applied. Example: {"status": 2} sets status to 2, stamps
            // statusUpdatedDate with the current time in seconds and records the current user's
            // name. Both extra values go into the map, so the write carries them.
            when (val data = updates["status"]) {
                is Int -> {
                    status = data
                    statusUpdatedDate = Date().time.toDouble() / 1000
                    updates["statusUpdatedDate"] = statusUpdatedDate
                    statusUpdatedUserName = GeneralHelper.user.name()
                    updates["statusUpdatedUserName"] = statusUpdatedUserName
                }
            }
            // Collections in the map are merged by id, replacing matching items and appending new
            // ones. Unlike the snapshot paths, existing items are not removed and the lists are
            // not sorted again.
            when (val data = updates["conditions"]) {
                is HashMap<*, *> -> {
                    for (entry in data) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addConditions(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                }
            }
            when (val data = updates["equipment"]) {
                is HashMap<*, *> -> {
                    for (entry in data) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addEquipment(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                }
            }
            // The farms are replaced, as the database write replaces the paddocks node.
            when (val data = updates["paddocks"]) {
                is HashMap<*, *> -> {
                    farms.clear()
                    for (entry in data) {
                        val farm = SprayLogFarm(entry.key.toString())
                        if (entry.value is HashMap<*, *>) {
                            for (item in entry.value as HashMap<*, *>) {
                                if ((item.value is HashMap<*, *>) and (item.key.toString().isNotEmpty())) {
                                    farm.paddocks.add(ActivityPaddock(item.key as String, item.value as java.util.HashMap<String, Any>))
                                } else {
                                    farm.paddocks.add(ActivityPaddock(item.key as String, hashMapOf("year" to 0)))
                                }
                            }
                        }
                        farms.add(farm)
                    }
                }
            }
            when (val data = updates["inputs"]) {
                is HashMap<*, *> -> {
                    for (entry in data) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addInput(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                }
            }
            when (val data = updates["files"]) {
                is HashMap<*, *> -> {
                    for (entry in data) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addFile(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                }
            }
            // Operators go through appendOperator, which skips ids already present, so an existing
            // operator's name is not changed here.
            when (val data = updates["operators"]) {
                is HashMap<*, *> -> {
                    for (entry in data) {
                        if (entry.key is String && entry.value is String) {
                            if (((entry.key as String).isNotEmpty()) and (((entry.value as String).isNotEmpty()))) {
                                appendOperator(SprayLogOperator((entry.key as String), (entry.value as String)))
                            }
                        }
                    }
                }
            }
            when (val data = updates["shifts"]) {
                is HashMap<*, *> -> {
                    for (entry in data) {
                        if (entry.key is String && entry.value is HashMap<*, *>) {
                            addShift(entry.key.toString(), entry.value as HashMap<String, Any>)
                        }
                    }
                }
            }
        }

        // The whole map is written, including any keys this method has no case for, so the node
        // may receive values the local record did not take.
        if (url.isNotEmpty()) {
            lastUpdatedDate = Date().time.toDouble() / 1000
            updates["lastUpdatedDate"] = lastUpdatedDate
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Replaces the operator list with the given users. When id is set, the operators child is
     * overwritten with an id-to-name map, or removed when the list is empty. When id is empty,
     * only the local list changes. Example: users u1 and u2 write {u1: name1, u2: name2} under
     * operators.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if (id.isNotEmpty()) {
            // The test above is on id, while the reference itself is built from url.
            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val updatesArray = HashMap<String, Any?>()
            operators.clear()
            if (users.size > 0) {
                for (i in users) {
                    updatesArray[i.id] = i.name()
                    operators.add(SprayLogOperator(i.id, i.name()))
                }
                // setValue replaces the whole operators node, so operators missing from users are
                // dropped from the database too.
                reference.child("operators").setValue(updatesArray)
            } else {
                reference.child("operators").removeValue()
            }
        } else {
            operators.clear()
            if (users.size > 0) {
                for (i in users) {
                    operators.add(SprayLogOperator(i.id, i.name()))
                }
            }
        }
    }

    /**
     * Upserts an input by id: an existing item is replaced at its position, otherwise the new one
     * goes to the end. addConditions, addEquipment, addFile and addShift follow the same rule.
     */
    fun addInput(inId: String, data: HashMap<String, Any>) {
        val addIndex =  this.inputs.indexOfFirst { it.id == inId }
        if (addIndex != -1) {
            this.inputs[addIndex] = PlantingInput(inId, data)
        } else {
            this.inputs.add(PlantingInput(inId, data))
        }
    }

    private fun addConditions(inId: String, data: HashMap<String, Any>) {
        val addIndex =  this.conditions.indexOfFirst { it.id == inId }
        if (addIndex != -1) {
            this.conditions[addIndex] = Conditions(inId, data)
        } else {
            this.conditions.add(Conditions(inId, data))
        }
    }

    /**
     * Changes only the local list; no database write happens here and the list is not sorted.
     */
    fun addEquipment(inId: String, data: HashMap<String, Any>) {
        val addIndex =  this.equipment.indexOfFirst { it.id == inId }
        if (addIndex != -1) {
            this.equipment[addIndex] = PlantingEquipment(inId, data)
        } else {
            this.equipment.add(PlantingEquipment(inId, data))
        }
    }

    /**
     * The local farms list and, once url is set, the whole "paddocks" node are both replaced. Example: one farm "f1"
     * with paddock "p1" is written as {f1: {p1: {name, farmName, ...}}}. An empty list deletes the
     * node.
     */
    fun updateFarms(farmUpdates: ArrayList<SprayLogFarm>) {
        val updatesArray = HashMap<String, Any?>()

        farms.clear()

        if (farmUpdates.size > 0) {
            for (farm in farmUpdates) {
                // The given farm objects themselves are kept in farms, so later changes to them
                // also show in this record.
                farms.add(farm)
                val paddockUpdates = HashMap<String, Any?>()
                    for (paddock in farm.paddocks) {
                        val paddockData = hashMapOf(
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
                        )
                        // Each paddock is keyed by its id inside its farm's map; a farm with no
                        // paddocks maps to an empty map.
                        paddockUpdates[paddock.id] = paddockData
                    }
                    updatesArray[farm.id] = paddockUpdates
            }
            // While url is empty, only the local list is replaced.
            if (url.isNotEmpty()) FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").setValue(updatesArray)
        } else {
            if (url.isNotEmpty()) FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
        }
    }

    /**
     * Writes one paddock's fields under paddocks/farmId/paddockId with updateChildren, for each
     * farm whose list holds a paddock with the same id. The local list is searched but its entries
     * are not replaced, so the stored ActivityPaddock keeps its old values.
     */
    fun updateFarmPaddock(paddock: ActivityPaddock) {
        for (farm in farms) {
            val paddockUpdates = HashMap<String, Any?>()
            for (i in farm.paddocks) {
                if (i.id == paddock.id) {
                    val paddockData = hashMapOf(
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
                    // The stored entry's status is compared with the incoming one. Only a change
                    // stamps statusUpdatedDate, both on the passed paddock and in the write, so an
                    // unchanged status keeps the node's existing date.
                    if (i.status != paddock.status) {
                        // status updated, set date
                        paddock.statusUpdatedDate = Date().time.toDouble() / 1000
                        paddockData["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }
                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks/" + farm.id + "/" + i.id).updateChildren(paddockData)
                    // The break ends the search within this farm only; the outer loop goes on to
                    // the remaining farms.
                    break
                }
            }
        }
    }

    /**
     * The storage reference is set from the Planting origin and this record's id before the
     * upsert, so a replacing file gets it as well.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val storage = ActivityFileStorage(id, data)
        storage.setFileReference(FirebaseStorageOrigin.Planting, this.id)
        val addIndex =  this.files.indexOfFirst { it.id == id }
        if (addIndex != -1) {
            this.files[addIndex] = storage
        } else {
            this.files.add(storage)
        }
    }

    /**
     * Same upsert as addInput. The test addIndex >= 0 matches != -1, because indexOfFirst returns
     * either -1 or a valid index.
     */
    fun addShift(inId: String, data: HashMap<String, Any>) {
        val addIndex =  this.shifts.indexOfFirst { it.id == inId }
        if (addIndex >= 0) {
            this.shifts[addIndex] = ActivityShiftLog(inId, data)
        } else {
            this.shifts.add(ActivityShiftLog(inId, data))
        }
    }

    /**
     * A number of zero means none was assigned and gives an empty string; otherwise the number is
     * zero-padded to at least four digits. Example: 42 gives "PL-0042" and 12345 gives "PL-12345".
     */
    fun buildIdentifier(): String {
        if (number != 0) {
            val num = String.format("%04d", number)
            return "PL-$num"
        } else {
            return ""
        }
    }

    /**
     * Seconds are multiplied by 1000 for Date, and toLong drops any fraction first. Example:
     * 90061.5 becomes Date(90061000). The text uses the medium date style of the default locale.
     */
    fun scheduledDateString(): String {
        if (scheduledDate == 0.0) return "None"
        val date = Date(1000L * scheduledDate.toLong())
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return format.format(date)
    }

    /**
     * Relies on scheduledDateString returning "None" for an unset date; the comparison ignores
     * case.
     */
    fun dueDateStringLong(): String {
        val string = scheduledDateString()
        return if (string.lowercase(Locale.ROOT) == "none") {
            "No scheduled date"
        } else {
            string
        }
    }

    /**
     * Uses the same seconds-to-Date conversion and medium style as scheduledDateString.
     */
    fun lastUpdatedString(): String {
        if (lastUpdatedDate == 0.0) return "None"
        val date = Date(1000L * lastUpdatedDate.toLong())
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return format.format(date)
    }

    /**
     * Joins the medium date and short time of startedDate with a space. The early return gives a
     * single "None" rather than "None None", since both helpers also return "None" on 0.0.
     */
    fun startedDateTimeString(): String {
        if (startedDate == 0.0) return "None"
        return startedDateString() + " " + startedTimeString()
    }

    fun startedDateString(): String {
        if (startedDate == 0.0) return "None"
        val date = Date(1000L * startedDate.toLong())
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return format.format(date)
    }

    /**
     * Short time style, formatted in the default locale and time zone.
     */
    fun startedTimeString(): String {
        if (startedDate == 0.0) return "None"
        val date = Date(1000L * startedDate.toLong())
        val format = DateFormat.getTimeInstance(DateFormat.SHORT)
        return format.format(date)
    }

    /**
     * Same pattern as startedDateTimeString, applied to completedDate.
     */
    fun completedDateTimeString(): String {
        if (completedDate == 0.0) return "None"
        return completedDateString() + " " + completedTimeString()
    }

    fun completedDateString(): String {
        if (completedDate == 0.0) return "None"
        val date = Date(1000L * completedDate.toLong())
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return format.format(date)
    }

    fun completedTimeString(): String {
        if (completedDate == 0.0) return "None"
        val date = Date(1000L * completedDate.toLong())
        val format = DateFormat.getTimeInstance(DateFormat.SHORT)
        return format.format(date)
    }

    /**
     * Adds the operator only if its id is not in the list yet, so the first entry for an id is the
     * one kept.
     */
    fun appendOperator(user: SprayLogOperator) {
        val index = operators.indexOfFirst { it.id == user.id }
        if (index == -1) {
            operators.add(user)
        }
    }

    /**
     * True when any operator has the given id; an empty list gives false.
     */
    fun userIsOperator(inId: String): Boolean {
        return operators.indexOfFirst { it.id == inId } > -1
    }

    /**
     * Names are joined in list order with ", ", the default separator of joinToString; an empty
     * list gives "".
     */
    fun getOperatorNames(): String {
        val names = ArrayList<String>()
        for (operator in operators) {
            names.add(operator.name)
        }
        return names.joinToString()
    }

    /**
     * Both completed states count, so an exported planting is also completed.
     */
    fun isCompleted(): Boolean {
        return ((this.status() == PlantingStatus.Completed) || (this.status() == PlantingStatus.CompletedAndExported))
    }

    /**
     * The field stays an Int; this converts it through PlantingStatus.fromInt each time it is
     * called.
     */
    fun status(): PlantingStatus {
        return PlantingStatus.fromInt(status)
    }

    /**
     * Resolves stored farm and paddock ids against full Farm objects. Each matching farm yields a
     * copy made with withPaddocks = false, to which only the paddocks this record lists are added.
     * A farm with no matching paddock is left out. Example: stored f1 with p1 and p9, against
     * allFarms f1 with p1 and p2, gives f1 holding only p1.
     */
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {
        val spraylogFarms = ArrayList<Farm>()
        for (farm in farms) {
            for (i in allFarms) {
                if (farm.id == i.id) {
                    var addFarm = false
                    val storedFarm = i.copy(withPaddocks = false)
                    for (paddock in farm.paddocks) {
                        for (ii in i.paddocks) {
                            if (paddock.id == ii.id) {
                                storedFarm.paddocks.add(ii)
                                addFarm = true
                            }
                        }
                    }
                    if (addFarm) {
                        spraylogFarms.add(storedFarm)
                    }
                }
            }
        }
        return spraylogFarms
    }

    /**
     * The farms parameter shadows the field of the same name, so the search runs over the passed
     * list. Returns the first farm with that id, or null.
     */
    fun getFarm(farmId: String, farms: ArrayList<Farm>):Farm? {
        for (farm in farms) {
            if (farmId == farm.id) {
                return farm
            }
        }
        return null
    }

    /**
     * Returns the first paddock in farm with that id, or null when none matches.
     */
    fun getPaddock(farm: Farm, paddockId: String):Paddock? {
        for (paddock in farm.paddocks) {
            if (paddockId == paddock.id) {
                return paddock
            }
        }
        return null
    }

    /**
     * A charged-out planting shows its own colour whatever its status; otherwise the colour comes
     * from the status.
     */
    fun statusColour(): Int {
        return if (chargedOut) {
            R.color.status_chargedOut
        } else {
            status().colour()
        }
    }
    /**
     * The charged-out flag overrides the status icon, the same way statusColour overrides the
     * colour.
     */
    fun statusIcon(): Int {
        return if (chargedOut) {
            R.drawable.ic_circle_check_filled
        } else {
            status().icon()
        }
    }

    /**
     * The field order here defines the parcel layout that the Parcel constructor reads. Lists are
     * written with writeList and read back with readArrayList.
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
        parcel.writeDouble(areaPlanted)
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
     * Zero means the parcel contents hold no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field on Parcelable classes; naming the companion CREATOR
     * provides it.
     */
    companion object CREATOR : Parcelable.Creator<Planting> {
        override fun createFromParcel(parcel: Parcel): Planting {
            return Planting(parcel)
        }

        /**
         * Array slots start as null, to be filled by the caller.
         */
        override fun newArray(size: Int): Array<Planting?> {
            return arrayOfNulls(size)
        }
    }

}
