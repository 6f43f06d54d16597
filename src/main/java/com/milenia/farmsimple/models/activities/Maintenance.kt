/*
 * Models one maintenance activity stored as a Firebase Realtime Database node and keeps its scalar
 * fields, timestamps and six keyed child lists in memory. Data comes in four ways: the snapshot
 * constructor for a full read, the updates-map constructor, updateFromSnapshot and
 * removeFromSnapshot for later snapshots of the record, one property or one child list, and the
 * Parcel constructor when the object is passed between Android components. Writes go out through
 * update, updateOperators, updateFarms and updateFarmPaddock, and each one resolves the stored
 * url. The add helpers keep each list unique by child id. The remaining methods format dates and
 * the identifier and map status and chargedOut to a colour and an icon for display.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Parcelable so a whole record, including its six lists, can travel in an Intent or Bundle. Fields
 * hold plain values, so the record can be edited locally before any database write happens.
 */
class Maintenance: Parcelable {
    var id = ""
    var description = ""
    var notes = ""
    var statusUpdatedUserName = ""
    /**
     * Absolute URL of the record's database node, which the write methods pass to
     * getReferenceFromUrl. update() writes nothing while it is empty.
     */
    var url = ""

    /**
     * Set to -1.0 by the snapshot constructor when the stored value is missing or is neither Long
     * nor Double, so code reading it can tell an unset area apart from a real 0.0.
     */
    var areaCovered = -1.0
    /**
     * category and status hold enum ordinals rather than enum values, so they can be written to
     * the database and to a Parcel as plain Ints. status() converts the stored number back with
     * PlantingStatus.fromInt.
     */
    var category = MaintenanceCategory.Other.ordinal
    var status = PlantingStatus.Scheduled.ordinal

    /**
     * Each list mirrors a database child node whose keys are child ids. The add helpers replace an
     * entry that has a matching id instead of appending a second copy.
     */
    var conditions = ArrayList<Conditions>()
    var equipment = ArrayList<PlantingEquipment>()
    /**
     * Built from the "paddocks" node, which has two levels: farm id, then paddock id, then that
     * paddock's fields.
     */
    var farms = ArrayList<SprayLogFarm>()
    var files = ArrayList<ActivityFileStorage>()
    /**
     * Built from the "operators" node, where each key is a user id and each value is that user's
     * name as a String.
     */
    var operators = ArrayList<SprayLogOperator>()
    var shifts = ArrayList<ActivityShiftLog>()

    var chargedOut = false
    var contract = false

    var number = 0
    /**
     * All dates are seconds since the epoch stored as Double, which is why the formatting methods
     * multiply by 1000 to get milliseconds. A value of 0.0 is treated as "None".
     */
    var completedDate = 0.0
    var createdDate = 0.0
    var exportedDate = 0.0
    var lastUpdatedDate = 0.0
    var scheduledDate = 0.0
    var startedDate = 0.0
    var statusUpdatedDate = 0.0

    /**
     * Leaves every field at its default, including an empty url and id, so update() writes nothing
     * and updateOperators changes only the local list until these are set.
     */
    constructor()

    /**
     * Builds the record from one full snapshot. Every field is assigned, and any property that is
     * missing or has the wrong type gets its default instead of a value left over from elsewhere.
     */
    constructor(inId: String, snapshot: DataSnapshot) {
        // id is set before any list is parsed because addFile reads this.id to build each file's
        // storage reference.
        id = inId
        // DatabaseReference.toString() gives the node's absolute URL, which the write methods
        // later turn back into a reference with getReferenceFromUrl.
        url = snapshot.ref.toString()

        val data = snapshot.value
        // Firebase delivers an object node as a map. Any other value, such as null for a node that
        // does not exist, leaves every field at its default apart from id and url.
        if (data is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val value = data as MutableMap<String, Any>

            // Check for the charged out property
            if (value["chargedOut"] is Boolean) {
                chargedOut = value["chargedOut"] as Boolean
            } else {
                chargedOut = false
            }

            // Check for the contract property
            if (value["contract"] is Boolean) {
                contract = value["contract"] as Boolean
            } else {
                contract = false
            }

            // Check for the description property
            if (value["description"] is String) {
                description = value["description"] as String
            } else {
                description = ""
            }

            // Check for the notes property
            if (value["notes"] is String) {
                notes = value["notes"] as String
            } else {
                notes = ""
            }

            // Check for the statusUpdatedUserName property
            if (value["statusUpdatedUserName"] is String) {
                statusUpdatedUserName = value["statusUpdatedUserName"] as String
            } else {
                statusUpdatedUserName = ""
            }

            // Check for the number property
            when (value["number"]) {
                is Int -> number = value["number"] as Int
                is Long -> number = (value["number"] as Long).toInt()
                is Double -> number = (value["number"] as Double).toInt()
                else -> number = 0
            }

            // Check for the areaCovered property
            when (value["areaCovered"]) {
                is Double -> areaCovered = value["areaCovered"] as Double
                is Long -> areaCovered = (value["areaCovered"] as Long).toDouble()
                else -> areaCovered = -1.0
            }

            // Check for various date properties
            completedDate = GeneralHelper.getDateValue(value["completedDate"])
            // Unlike updateFromSnapshot, these values are passed to getDateValue with no type
            // check, so a missing key is handled by whatever getDateValue does with that input.
            createdDate = GeneralHelper.getDateValue(value["createdDate"])
            exportedDate = GeneralHelper.getDateValue(value["exportedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(value["lastUpdatedDate"])
            scheduledDate = GeneralHelper.getDateValue(value["scheduledDate"])
            startedDate = GeneralHelper.getDateValue(value["startedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(value["statusUpdatedDate"])

            // Check for the category property
            if (value["category"] is Long) {
                // category and status are accepted here only as Long, the type Firebase uses for
                // whole numbers. A value stored as a Double falls back to the default ordinal,
                // whereas updateFromSnapshot accepts any Number.
                category = (value["category"] as Long).toInt()
            } else {
                category = MaintenanceCategory.Other.ordinal
            }

            // Check for the status property
            if (value["status"] is Long) {
                status = (value["status"] as Long).toInt()
            } else {
                status = PlantingStatus.Scheduled.ordinal
            }

            // Check for the conditions property
            if (value["conditions"] is HashMap<*, *>) {
                conditions.clear()
                val conditionsList = value["conditions"] as MutableMap<*, *>
                for (item in conditionsList.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        // Only entries that have a String key and a map value are kept. A
                        // malformed child is skipped and does not fail the whole read.
                        addConditions(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (conditions.size > 1) {
                    // Map iteration order is not defined, so each list is sorted after loading to
                    // give a stable order. Here the conditions go into ascending date order.
                    conditions.sortBy { it.date }
                }
            }

            // Check for the equipment property
            if (value["equipment"] is HashMap<*, *>) {
                equipment.clear()
                val equipmentList = value["equipment"] as MutableMap<*, *>
                for (item in equipmentList.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        addEquipment(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (equipment.size > 1) {
                    equipment.sortBy { it.name }
                }
            }

            // Check for the farms property
            if (value["paddocks"] is HashMap<*, *>) {
                farms.clear()
                val farmList = value["paddocks"] as MutableMap<*, *>
                for (farmItem in farmList.entries) {
                    // A farm entry is created and added even when its value is not a map. In that
                    // case it ends up with no paddocks.
                    val farm = SprayLogFarm(farmItem.key.toString())
                    if (farmItem.value is HashMap<*, *>) {
                        // Now loop through the paddocks
                        val paddocks = farmItem.value as HashMap<*, *>
                        for (paddockItem in paddocks.entries) {
                            if (paddockItem.value is HashMap<*, *>) {
                                // The paddock key is cast to String without a check. Database keys
                                // are always strings, so the cast holds for data read from a
                                // snapshot.
                                farm.paddocks.add(ActivityPaddock(paddockItem.key as String, paddockItem.value as HashMap<String, Any>))
                            } else {
                                // When the paddock value is not a map (for example a bare true), a
                                // placeholder map holding only year 0 is built, so the paddock
                                // still appears under its id.
                                farm.paddocks.add(ActivityPaddock(paddockItem.key as String, hashMapOf("year" to 0)))
                            }
                        }

                        // Sort the paddocks by name
                        if (farm.paddocks.size > 1) {
                            // Paddocks are sorted by name inside each farm, but the farms list
                            // itself keeps the map's iteration order.
                            farm.paddocks.sortBy {it.name}
                        }
                    }
                    farms.add(farm)
                }
            }

            // Check for the files property
            if (value["files"] is HashMap<*, *>) {
                files.clear()
                val fileList = value["files"] as MutableMap<*, *>
                for (item in fileList.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        addFile(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    // Files are sorted by fileName so the list stays in a fixed order despite
                    // coming from a map.
                    files.sortBy { it.fileName }
                }
            }

            // Check for the operators property
            if (value["operators"] is HashMap<*, *>) {
                operators.clear()
                val operatorList = value["operators"] as MutableMap<*, *>
                for (item in operatorList.entries) {
                    // The safe casts give null for a non-String key or value. Entries with a null
                    // or empty id or name are then dropped rather than creating a blank operator.
                    val userId: String? = item.key as? String
                    val userName: String? = item.value as? String
                    if (!userId.isNullOrEmpty() && !userName.isNullOrEmpty()) {
                        operators.add(SprayLogOperator(userId, userName))
                    }
                }
            }

            // Check for the shifts property
            if (value["shifts"] is HashMap<*, *>) {
                shifts.clear()
                val logsList = value["shifts"] as MutableMap<*, *>
                for (item in logsList.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        addShift(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (shifts.size > 1) {
                    // Shifts are sorted by startDate, so the earliest shift comes first.
                    shifts.sortBy { it.startDate }
                }
            }
        }
    }

    /**
     * update() runs before url is assigned, so url is still empty during that call and nothing is
     * written to the database. Only the local fields are filled. If updates holds a status,
     * update() also stamps statusUpdatedDate and the current user's name and adds both keys to the
     * caller's map.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>) {
        id = inId
        update(updates)
        url = inUrl
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added, removed or
     * reordered in one method must be changed the same way in the other.
     */
    constructor(parcel: Parcel) {
        // readString can return null, so null becomes "" to keep these fields non-null.
        id = parcel.readString()?: ""
        // Booleans travel as a single byte, 1 or 0, so any non-zero byte reads back as true.
        chargedOut = parcel.readByte() != 0.toByte()
        contract = parcel.readByte() != 0.toByte()
        description = parcel.readString()?: ""
        notes = parcel.readString()?: ""
        statusUpdatedUserName = parcel.readString()?: ""
        url = parcel.readString()?: ""

        number = parcel.readInt()
        areaCovered = parcel.readDouble()
        completedDate = parcel.readDouble()
        createdDate = parcel.readDouble()
        exportedDate = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate = parcel.readDouble()
        startedDate = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()

        category = parcel.readInt()
        status = parcel.readInt()

        @Suppress("UNCHECKED_CAST")
        conditions = parcel.readArrayList(Conditions::class.java.classLoader) as ArrayList<Conditions>
        @Suppress("UNCHECKED_CAST")
        equipment = parcel.readArrayList(PlantingEquipment::class.java.classLoader) as ArrayList<PlantingEquipment>
        @Suppress("UNCHECKED_CAST")
        farms = parcel.readArrayList(SprayLogFarm::class.java.classLoader) as ArrayList<SprayLogFarm>
        @Suppress("UNCHECKED_CAST")
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        @Suppress("UNCHECKED_CAST")
        operators = parcel.readArrayList(SprayLogOperator::class.java.classLoader) as ArrayList<SprayLogOperator>
        @Suppress("UNCHECKED_CAST")
        shifts = parcel.readArrayList(ActivityShiftLog::class.java.classLoader) as ArrayList<ActivityShiftLog>
    }

    /**
     * Applies a later snapshot of this record to the fields it already has. The snapshot can be
     * the whole record or one child list, both of which arrive as a map, or a single property,
     * which arrives as a bare value identified by snapshot.key.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        // First check if it's a child update or property update
        val data = snapshot.value
        // In the map branch only keys that are present and have the right type change a field.
        // Missing keys leave the current value alone, unlike the snapshot constructor, which
        // resets them to defaults.
        if (data is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val value = data as MutableMap<String, Any>

            // Check for the charged out property
            if (value["chargedOut"] is Boolean) {
                chargedOut = value["chargedOut"] as Boolean
            }

            // Check for the contract property
            if (value["contract"] is Boolean) {
                contract = value["contract"] as Boolean
            }

            // Check for the description property
            if (value["description"] is String) {
                description = value["description"] as String
            }

            // Check for the notes property
            if (value["notes"] is String) {
                notes = value["notes"] as String
            }

            // Check for the statusUpdatedUserName property
            if (value["statusUpdatedUserName"] is String) {
                statusUpdatedUserName = value["statusUpdatedUserName"] as String
            }

            // Check for the number property
            if (value["number"] is Long) {
                // Firebase sends whole numbers as Long. A Double is truncated toward zero, so 3.9
                // becomes 3.
                number = (value["number"] as Long).toInt()
            } else if (value["number"] is Double) {
                number = (value["number"] as Double).toInt()
            } else if (value["number"] is Int) {
                number = value["number"] as Int
            }

            // Check for the areaCovered property
            if (value["areaCovered"] is Long) {
                areaCovered = (value["areaCovered"] as Long).toDouble()
            } else if (value["areaCovered"] is Double) {
                areaCovered = value["areaCovered"] as Double
            }

            // Check for various date properties
            if (value["completedDate"] is Double || value["completedDate"] is Long) {
                // The type guard means a missing or non-numeric date leaves the current value as
                // it is instead of passing null to getDateValue.
                completedDate = GeneralHelper.getDateValue(value["completedDate"])
            }
            if (value["createdDate"] is Double || value["createdDate"] is Long) {
                createdDate = GeneralHelper.getDateValue(value["createdDate"])
            }
            if (value["exportedDate"] is Double || value["exportedDate"] is Long) {
                exportedDate = GeneralHelper.getDateValue(value["exportedDate"])
            }
            if (value["lastUpdatedDate"] is Double || value["lastUpdatedDate"] is Long) {
                lastUpdatedDate = GeneralHelper.getDateValue(value["lastUpdatedDate"])
            }
            if (value["scheduledDate"] is Double || value["scheduledDate"] is Long) {
                scheduledDate = GeneralHelper.getDateValue(value["scheduledDate"])
            }
            if (value["startedDate"] is Double || value["startedDate"] is Long) {
                startedDate = GeneralHelper.getDateValue(value["startedDate"])
            }
            if (value["statusUpdatedDate"] is Double || value["statusUpdatedDate"] is Long) {
                statusUpdatedDate = GeneralHelper.getDateValue(value["statusUpdatedDate"])
            }

            // Check for the category property
            if (value["category"] is Number) {
                // Number covers both Long and Double, so 2 and 2.0 both give ordinal 2.
                category = (value["category"] as Number).toInt()
            }

            // Check for the status property
            if (value["status"] is Number) {
                status = (value["status"] as Number).toInt()
            }

            // Check for the conditions property
            if (snapshot.key == "conditions") {
                // A list is rebuilt only when the snapshot itself is that child node, so the map's
                // entries are the list items. A whole-record snapshot has the record id as its
                // key, so it refreshes the scalar fields above but leaves every list unchanged.
                conditions.clear()
                for (item in value.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        addConditions(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (conditions.size > 1) {
                    conditions.sortBy { it.date }
                }
            }

            // Check for the equipment property
            if (snapshot.key == "equipment") {
                // Equipment is rebuilt from scratch, so an item missing from this snapshot is
                // dropped from the local list.
                equipment.clear()
                for (item in value.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        addEquipment(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (equipment.size > 1) {
                    equipment.sortBy { it.name }
                }
            }

            // Check for the farms property
            if (snapshot.key == "paddocks") {
                // Farms are rebuilt in full from the "paddocks" node, so a farm missing from the
                // snapshot disappears from the local list.
                farms.clear()
                for (farmItem in value.entries) {
                    val farm = SprayLogFarm(farmItem.key.toString())
                    if (farmItem.value is HashMap<*, *>) {
                        // Now loop through the paddocks
                        val paddocks = farmItem.value as HashMap<*, *>
                        for (paddockItem in paddocks.entries) {
                            // An empty paddock key also falls through to the placeholder, which
                            // the snapshot constructor does not check for.
                            if ((paddockItem.key as String).isNotEmpty() && (paddockItem.value is HashMap<*, *>)) {
                                farm.paddocks.add(ActivityPaddock(paddockItem.key as String, paddockItem.value as HashMap<String, Any>))
                            } else {
                                farm.paddocks.add(ActivityPaddock(paddockItem.key as String, hashMapOf("year" to 0)))
                            }
                        }

                        // Sort the paddocks by name
                        if (farm.paddocks.size > 1) {
                            farm.paddocks.sortBy {it.name}
                        }
                    }
                    farms.add(farm)
                }
            }

            // Check for the files property
            if (snapshot.key == "files") {
                files.clear()
                for (item in value.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        addFile(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    files.sortBy { it.fileName }
                }
            }

            // Check for the operators property
            if (snapshot.key == "operators") {
                // Operators are cleared first, so the list ends up exactly matching this
                // snapshot's valid id-to-name pairs.
                operators.clear()
                for (item in value.entries) {
                    val userId: String? = item.key as? String
                    val userName: String? = item.value as? String
                    if (!userId.isNullOrEmpty() && !userName.isNullOrEmpty()) {
                        operators.add(SprayLogOperator(userId, userName))
                    }
                }
            }

            // Check for the shifts property
            if (snapshot.key == "shifts") {
                shifts.clear()
                for (item in value.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        // addShift replaces any shift with the same id, and the sort below
                        // restores startDate order after the rebuild.
                        addShift(item.key.toString(), item.value as HashMap<String, Any>)
                    }
                }
                if (shifts.size > 1) {
                    shifts.sortBy { it.startDate }
                }
            }
        } else {
            // Check for the charged out property
            if ((snapshot.key == "chargedOut") && (data is Boolean)) {
                // In the bare-value branch snapshot.key picks the field and the value's type must
                // match. For example, a String arriving under "chargedOut" is ignored.
                chargedOut = data
            }

            // Check for the contract property
            if ((snapshot.key == "contract") && (data is Boolean)) {
                contract = data
            }

            // Check for the description property
            if ((snapshot.key == "description") && (data is String)) {
                description = data
            }

            // Check for the notes property
            if ((snapshot.key == "notes") && (data is String)) {
                notes = data
            }

            // Check for the statusUpdatedUserName property
            if ((snapshot.key == "statusUpdatedUserName") && (data is String)) {
                statusUpdatedUserName = data
            }

            // Check for the number property
            if (snapshot.key == "number") {
                // A whole number normally arrives as Long. Double and Int are also accepted, and a
                // Double is truncated.
                if (data is Long) {
                    number = data.toInt()
                } else if (data is Double) {
                    number = data.toInt()
                } else if (data is Int) {
                    number = data
                }
            }

            // Check for the areaCovered property
            if (snapshot.key == "areaCovered") {
                // A whole-number area arrives as Long and is widened, so 5 becomes 5.0.
                if (data is Long) {
                    areaCovered = data.toDouble()
                } else if (data is Double) {
                    areaCovered = data
                }
            }

            // Check for various date properties
            if ((snapshot.key == "completedDate") && (data is Double || data is Long)) {
                completedDate = GeneralHelper.getDateValue(data)
            }
            if ((snapshot.key == "createdDate") && (data is Double || data is Long)) {
                createdDate = GeneralHelper.getDateValue(data)
            }
            if ((snapshot.key == "exportedDate") && (data is Double || data is Long)) {
                exportedDate = GeneralHelper.getDateValue(data)
            }
            if ((snapshot.key == "lastUpdatedDate") && (data is Double || data is Long)) {
                lastUpdatedDate = GeneralHelper.getDateValue(data)
            }
            if ((snapshot.key == "scheduledDate") && (data is Double || data is Long)) {
                scheduledDate = GeneralHelper.getDateValue(data)
            }
            if ((snapshot.key == "startedDate") && (data is Double || data is Long)) {
                startedDate = GeneralHelper.getDateValue(data)
            }
            if ((snapshot.key == "statusUpdatedDate") && (data is Double || data is Long)) {
                statusUpdatedDate = GeneralHelper.getDateValue(data)
            }

            // Check for the category property
            if ((snapshot.key == "category") && (data is Number)) {
                // Any Number is accepted and truncated to Int, so a stored 4.0 becomes ordinal 4.
                category = data.toInt()
            }

            // Check for the status property
            if ((snapshot.key == "status") && (data is Number)) {
                status = data.toInt()
            }
        }
    }

    /**
     * Removes items from the conditions, files and shifts lists when the snapshot is one of those
     * child nodes. Each map key in the snapshot is matched against item ids. Snapshots of any
     * other key, and bare values, change nothing.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        // First check if it's a child update or property update
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            // Check for the conditions property
            if (snapshot.key == "conditions") {
                for (item in data.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        for (i in conditions) {
                            if (i.id == item.key) {
                                // The loop breaks right after the removal because continuing a
                                // for-each over an ArrayList after removing from it throws
                                // ConcurrentModificationException. One removal is enough because
                                // the add helpers keep ids unique.
                                conditions.remove(i)
                                break
                            }
                        }
                    }
                }
            }

            // Check for the files property
            if (snapshot.key == "files") {
                for (item in data.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        for (i in files) {
                            if (i.id == item.key) {
                                // As with conditions, the loop stops after the first file with
                                // this id is removed.
                                files.remove(i)
                                break
                            }
                        }
                    }
                }
            }

            // Check for the shifts property
            if (snapshot.key == "shifts") {
                for (item in data.entries) {
                    if ((item.key is String) && (item.value is HashMap<*, *>)) {
                        for (i in shifts) {
                            if (i.id == item.key) {
                                // Stops after the first matching shift, which also keeps the
                                // iteration valid after removing from the list.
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
     * Applies a map of changes to the local fields and then sends the same map to the record node
     * with updateChildren. The caller's map is changed in place: status, statusUpdatedDate,
     * statusUpdatedUserName and lastUpdatedDate may be added. Keys this method does not read, such
     * as number, are not applied locally but are still sent in the write.
     */
    fun update(updates: HashMap<String, Any>) {
        // An empty map skips all local parsing. When url is set, it still leads to a write that
        // contains only lastUpdatedDate.
        if (updates.isNotEmpty()) {
            // Check for the charged out property
            if (updates["chargedOut"] is Boolean) {
                chargedOut = updates["chargedOut"] as Boolean
            }

            // Check for the contract property
            if (updates["contract"] is Boolean) {
                contract = updates["contract"] as Boolean
            }

            // Check for the description property
            if (updates["description"] is String) {
                description = updates["description"] as String
            }

            // Check for the notes property
            if (updates["notes"] is String) {
                notes = updates["notes"] as String
            }

            // Check for the areaCovered property
            if (updates["areaCovered"] is Long) {
                // A whole-number area given as Long is widened, so 12 becomes 12.0. Values of any
                // other type, such as Int, are ignored.
                areaCovered = (updates["areaCovered"] as Long).toDouble()
            } else if (updates["areaCovered"] is Double) {
                areaCovered = updates["areaCovered"] as Double
            }

            // Check for various date properties
            if ((updates["completedDate"] is Double) || (updates["completedDate"] is Long)) {
                completedDate = GeneralHelper.getDateValue(updates["completedDate"])
            }
            // createdDate and exportedDate also accept Int. completedDate, scheduledDate and
            // startedDate accept only Double or Long.
            if ((updates["createdDate"] is Double) || (updates["createdDate"] is Long) || (updates["createdDate"] is Int)) {
                createdDate = GeneralHelper.getDateValue(updates["createdDate"])
            }
            if ((updates["exportedDate"] is Double) || (updates["exportedDate"] is Long) || (updates["exportedDate"] is Int)) {
                exportedDate = GeneralHelper.getDateValue(updates["exportedDate"])
            }
            if ((updates["scheduledDate"] is Double) || (updates["scheduledDate"] is Long)) {
                scheduledDate = GeneralHelper.getDateValue(updates["scheduledDate"])
            }
            if ((updates["startedDate"] is Double) || (updates["startedDate"] is Long)) {
                startedDate = GeneralHelper.getDateValue(updates["startedDate"])
            }

            // Check for the category property
            if (updates["category"] is Int) {
                // category and status are read here only as Int. A Long or Double value under
                // these keys is not applied locally, although it is still written to the database
                // with the rest of the map.
                category = updates["category"] as Int
            }

            // A status change also records when and by whom it was made
            if (updates["status"] is Int) {
                status = updates["status"] as Int
                // Date().time is in milliseconds, so dividing by 1000.0 gives fractional seconds:
                // 1500 ms gives 1.5.
                statusUpdatedDate = Date().time/1000.0
                // The stamp and the user name are put back into updates so that the single
                // updateChildren call below stores them together with the new status.
                updates["statusUpdatedDate"] = statusUpdatedDate
                statusUpdatedUserName = GeneralHelper.getUser().name()
                updates["statusUpdatedUserName"] = statusUpdatedUserName
            }

            if (updates["conditions"] is HashMap<*, *>) {
                val conditionsData = updates["conditions"]
                if (conditionsData is HashMap<*,*>) {
                    for (item in conditionsData.entries) {
                        if ((item.key is String) && (item.value is HashMap<*, *>)) {
                            // Conditions are merged by id: existing items not named in the map
                            // stay, and the list is not re-sorted here.
                            addConditions(item.key.toString(), item.value as HashMap<String, Any>)
                        }
                    }
                }
            }

            if (updates["equipment"] is HashMap<*, *>) {
                val equipmentData = updates["equipment"]
                if (equipmentData is HashMap<*,*>) {
                    for (item in equipmentData.entries) {
                        if ((item.key is String) && (item.value is HashMap<*, *>)) {
                            // addEquipment replaces a matching id in place and otherwise appends,
                            // leaving items not in the map untouched.
                            addEquipment(item.key.toString(), item.value as HashMap<String, Any>)
                        }
                    }
                }
            }

            if (updates["paddocks"] is HashMap<*, *>) {
                val farmData = updates["paddocks"]
                if (farmData is HashMap<*,*>) {
                    // Farms and operators replace the current lists, as the write below replaces those nodes.
                    farms.clear()
                    for (farmItem in farmData.entries) {
                        val farm = SprayLogFarm(farmItem.key.toString())
                        if (farmItem.value is HashMap<*, *>) {
                            // Now loop through the paddocks
                            val paddocks = farmItem.value as HashMap<*, *>
                            for (paddockItem in paddocks.entries) {
                                if ((paddockItem.key as String).isNotEmpty() && (paddockItem.value is HashMap<*, *>)) {
                                    farm.paddocks.add(ActivityPaddock(paddockItem.key as String, paddockItem.value as HashMap<String, Any>))
                                } else {
                                    // As in updateFromSnapshot, an empty key or a non-map value
                                    // gets a placeholder paddock holding only year 0.
                                    farm.paddocks.add(ActivityPaddock(paddockItem.key as String, hashMapOf("year" to 0)))
                                }
                            }
                        }
                        farms.add(farm)
                    }
                }
            }

            if (updates["files"] is HashMap<*, *>) {
                val fileData = updates["files"]
                if (fileData is HashMap<*,*>) {
                    for (item in fileData.entries) {
                        if ((item.key is String) && (item.value is HashMap<*, *>)) {
                            // addFile also sets each file's storage reference from this.id, so id
                            // must already be assigned when files are passed in.
                            addFile(item.key.toString(), item.value as HashMap<String, Any>)
                        }
                    }
                }
            }

            if (updates["operators"] is HashMap<*, *>) {
                val operatorData = updates["operators"]
                if (operatorData is HashMap<*,*>) {
                    // Operators are replaced outright, and pairs with a non-String or empty id or
                    // name are skipped.
                    operators.clear()
                    for (item in operatorData.entries) {
                        val userId: String? = item.key as? String
                        val userName: String? = item.value as? String
                        if (!userId.isNullOrEmpty() && !userName.isNullOrEmpty()) {
                            operators.add(SprayLogOperator(userId, userName))
                        }
                    }
                }
            }

            if (updates["shifts"] is HashMap<*, *>) {
                val logData = updates["shifts"]
                if (logData is HashMap<*,*>) {
                    for (item in logData.entries) {
                        if ((item.key is String) && (item.value is HashMap<*, *>)) {
                            // Shifts are merged by id, and new ones are appended after the
                            // existing ones without sorting.
                            addShift(item.key.toString(), item.value as HashMap<String, Any>)
                        }
                    }
                }
            }
        }

        // Now save the updates
        if (url.isNotEmpty()) {
            // lastUpdatedDate is stamped locally and added to the map only when a write will
            // actually happen.
            lastUpdatedDate = Date().time/1000.0
            updates["lastUpdatedDate"] = lastUpdatedDate
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            // updateChildren changes only the keys in the map. The value under each key replaces
            // that whole child node, so a list map sent here overwrites the stored node even
            // though the local list was merged.
            ref.updateChildren(updates)
        }
    }

    /**
     * Rebuilds the operator list from users, one entry per user id. When the record has an id, the
     * user-id-to-name map is written over the "operators" node with setValue. An empty users list
     * removes that node. Without an id only the local list changes.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if (id.isNotEmpty()) {
            // The reference comes from url while the check above tests id, so an id without a url
            // reaches getReferenceFromUrl with an empty string.
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val operatorInput = HashMap<String, Any>()
            operators.clear()
            if (users.isNotEmpty()) {
                for (user in users) {
                    operatorInput[user.id] = user.name()
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
                // setValue replaces the whole node, so operators no longer in users are deleted
                // from the database as well.
                ref.child("operators").setValue(operatorInput)
            } else {
                ref.child("operators").removeValue()
            }
        } else {
            // Local edit only
            operators.clear()
            if (users.isNotEmpty()) {
                for (user in users) {
                    operators.add(SprayLogOperator(user.id, user.name()))
                }
            }
        }

    }

    /**
     * Inserts or replaces a condition by id. For example, with [a, b] and inId b, the entry at
     * index 1 is replaced so the list order is kept. An unknown id is appended at the end.
     */
    private fun addConditions(inId: String, data: HashMap<String, Any>) {
        var position = -1
        for (i in conditions.withIndex()) {
            if (i.value.id == inId) {
                position = i.index
                break
            }
        }
        if (position > -1) {
            conditions[position] = Conditions(inId, data)
        } else {
            conditions.add(Conditions(inId, data))
        }
    }

    /**
     * Same replace-or-append rule as addConditions. This one is public, and it changes the local
     * list only.
     */
    fun addEquipment(inId: String, data: HashMap<String, Any>) {
        var position = -1
        for (i in equipment.withIndex()) {
            if (i.value.id == inId) {
                position = i.index
                break
            }
        }
        if (position > -1) {
            equipment[position] = PlantingEquipment(inId, data)
        } else {
            equipment.add(PlantingEquipment(inId, data))
        }
    }

    /**
     * Replaces farms with the given objects (the same references, not copies) and writes the whole
     * "paddocks" node with setValue. Farms and paddocks not in farmUpdates are therefore deleted
     * from the database. An empty list removes the node.
     */
    fun updateFarms(farmUpdates: ArrayList<SprayLogFarm>) {
        val farmDb = HashMap<String, Any>()

        // Clear the list and add in the updates
        farms.clear()
        if (farmUpdates.isNotEmpty()) {
            for (farm in farmUpdates) {
                farms.add(farm)

                // Convert it to something we can write into the database
                val farmEntry = HashMap<String, Any>()
                for (paddock in farm.paddocks) {
                    // Each paddock entry includes statusUpdatedDate, unlike updateFarmPaddock,
                    // which sends it only when the status changes.
                    val paddockEntry = hashMapOf<String, Any>(
                            "name" to paddock.name,
                            "farmName" to paddock.farmName,
                            "cultivarName" to paddock.cultivarName,
                            "cultivarId" to paddock.cultivarId,
                            "actualArea" to paddock.actualArea,
                            "actualUnits" to paddock.actualUnits,
                            "rotation" to paddock.rotation,
                            "year" to paddock.year,
                            "status" to paddock.status,
                            "statusUpdatedDate" to paddock.statusUpdatedDate)
                    // Keyed farm id, then paddock id, which is the same layout the snapshot
                    // constructor and updateFromSnapshot read back into SprayLogFarm and
                    // ActivityPaddock.
                    farmEntry[paddock.id] = paddockEntry
                }
                farmDb[farm.id] = farmEntry
            }
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").setValue(farmDb)
        } else {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
        }
    }

    /**
     * Finds the stored paddock with the same id and writes the new paddock's fields under
     * paddocks/farmId/paddockId with updateChildren, so other fields already stored under that
     * paddock are kept. Only the database is written; the object in farms is not replaced.
     */
    fun updateFarmPaddock(paddock: ActivityPaddock) {
        // Check for existing entry
        for (farm in farms) {
            for (myPaddock in farm.paddocks) {
                // The break below exits only the paddock loop. The outer loop still scans the
                // later farms, so the same paddock id under another farm would be written there
                // too.
                if (myPaddock.id == paddock.id) {
                    val paddockEntry = hashMapOf<String, Any>(
                            "name" to paddock.name,
                            "farmName" to paddock.farmName,
                            "cultivarName" to paddock.cultivarName,
                            "cultivarId" to paddock.cultivarId,
                            "actualArea" to paddock.actualArea,
                            "actualUnits" to paddock.actualUnits,
                            "rotation" to paddock.rotation,
                            "year" to paddock.year,
                            "status" to paddock.status)

                    // If the status has been updated make sure the time stamp is updated
                    if (myPaddock.status != paddock.status) {
                        paddock.statusUpdatedDate = Date().time/1000.0
                        paddockEntry["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }

                    // Save the update
                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks/${farm.id}/${myPaddock.id}").updateChildren(paddockEntry)

                    // Break out of the loop as nothing more to do
                    break
                }
            }
        }
    }

    /**
     * Builds the file, points its storage reference at the maintenance origin with this record's
     * id, then replaces a file with the same id or appends it.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val newFile = ActivityFileStorage(id, data)
        newFile.setFileReference(FirebaseStorageOrigin.Maintenance, this.id)

        var position = -1
        for (i in files.withIndex()) {
            if (i.value.id == id) {
                position = i.index
                break
            }
        }
        if (position > -1) {
            files[position] = newFile
        } else {
            files.add(newFile)
        }
    }

    /**
     * Same replace-or-append rule as the other helpers. Position 0 is valid, which is why the test
     * is >= 0.
     */
    fun addShift(inId: String, data: HashMap<String, Any>) {
        var position = -1
        for (i in shifts.withIndex()) {
            if (i.value.id == inId) {
                position = i.index
                break
            }
        }
        if (position >= 0) {
            shifts[position] = ActivityShiftLog(inId, data)
        } else {
            shifts.add(ActivityShiftLog(inId, data))
        }
    }

    /**
     * Pads the number to at least four digits after "PM-": 42 gives "PM-0042", 12345 gives
     * "PM-12345". A number of 0 gives "", so callers can tell there is no number.
     */
    fun buildIdentifier(): String {
        return if (number == 0) {
            ""
        } else {
            val numberString = String.format("%04d", number)
            "PM-$numberString"
        }
    }

    /**
     * toLong drops the fraction before the seconds are scaled to milliseconds: 100.9 gives 100,
     * which gives 100000 ms. The date is formatted in the default style and locale.
     */
    fun scheduledDateString(): String {
        return if (scheduledDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateInstance(DateFormat.DEFAULT).format(Date(scheduledDate.toLong() * 1000))
        }
    }

    fun dueDateStringLong(): String {
        val dateString = scheduledDateString()
        // Relies on scheduledDateString returning exactly "None". Lowercasing with Locale.ROOT
        // keeps the comparison independent of the device's locale case rules.
        return if (dateString.lowercase(Locale.ROOT) == "none") {
            "No scheduled date"
        } else {
            dateString
        }
    }

    /**
     * Formats only the date part of startedDate. The time part is produced separately by
     * startedTimeString.
     */
    fun startedDateString(): String {
        return if (startedDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateInstance(DateFormat.DEFAULT).format(Date(startedDate.toLong() * 1000))
        }
    }

    /**
     * Gives the time of day in SHORT style for the same startedDate, and "None" when it is unset.
     */
    fun startedTimeString(): String {
        return if (startedDate == 0.0) {
            "None"
        } else {
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(startedDate.toLong() * 1000))
        }
    }

    /**
     * Date part of completedDate, with the same seconds-to-milliseconds conversion and the same
     * "None" for 0.0.
     */
    fun completedDateString(): String {
        return if (completedDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateInstance(DateFormat.DEFAULT).format(Date(completedDate.toLong() * 1000))
        }
    }

    /**
     * Time part of completedDate in SHORT style.
     */
    fun completedTimeString(): String {
        return if (completedDate == 0.0) {
            "None"
        } else {
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(completedDate.toLong() * 1000))
        }
    }

    /**
     * Replaces an operator that has the same id in place, which keeps its position, or appends a
     * new one. Only the local list changes; nothing is written to the database.
     */
    fun appendOperator(user: SprayLogOperator) {
        // Check if user exists first
        var userExists = false
        for ((i, item) in operators.withIndex()) {
            if (item.id == user.id) {
                userExists = true
                operators[i] = user
                break
            }
        }

        // New user, add it
        if (!userExists) {
            operators.add(user)
        }
    }

    /**
     * Returns true as soon as an operator with this id is found, and false for an empty list or
     * when no id matches.
     */
    fun userIsOperator(inId: String): Boolean {
        var inList = false
        for ((i, item) in operators.withIndex()) {
            if (item.id == inId) {
                if (i > -1) {
                    inList = true
                }
                break
            }
        }
        return inList
    }

    /**
     * Sorts names in natural String order, which is case-sensitive, and joins them with ", ". For
     * example, names b and a give "a, b", and no operators give "".
     */
    fun getOperatorNames(): String {
        val operatorNames = operators.map { it.name }.toMutableList()
        operatorNames.sort()
        return operatorNames.joinToString()
    }

    /**
     * Returns the farms from allFarms that this record uses, keeping only the paddocks whose ids
     * also appear in the record. Farms come out in the order of this record's farms list. A farm
     * in allFarms with no matching paddock is left out.
     */
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {
        val refinedFarms = ArrayList<Farm>()
        for (activityFarm in farms) {
            for (databaseFarm in allFarms) {
                if (activityFarm.id == databaseFarm.id) {
                    var nonEmptyFarm = false
                    // The result is built from databaseFarm.copy(false), and matching paddocks are
                    // appended to that copy.
                    val newFarm = databaseFarm.copy(false)
                    for (activityPaddock in activityFarm.paddocks) {
                        for (databasePaddock in databaseFarm.paddocks) {
                            if (activityPaddock.id == databasePaddock.id) {
                                nonEmptyFarm = true
                                // The database paddock object is added, not the record's own
                                // ActivityPaddock, so callers get the full stored paddock data.
                                newFarm.paddocks.add(databasePaddock)
                            }
                        }
                    }

                    // If we have at least 1 paddock add this farm to the list, otherwise skip the farm entirely
                    if (nonEmptyFarm) {
                        refinedFarms.add(newFarm)
                    }
                }
            }
        }
        return refinedFarms
    }

    /**
     * Delegates to the status enum, so the answer depends only on the stored ordinal and not on
     * chargedOut or completedDate.
     */
    fun isCompleted(): Boolean {
        return status().isCompleted()
    }

    fun status(): PlantingStatus {
        // Turns the stored ordinal back into the enum. How an unknown ordinal is handled is up to
        // fromInt.
        return PlantingStatus.fromInt(status)
    }

    fun statusColour(): Int {
        // chargedOut takes priority over the status, so a charged-out record always shows the
        // charged-out colour whatever its status.
        return if (chargedOut) {
            R.color.status_chargedOut
        } else {
            status().colour()
        }
    }

    fun statusIcon(): Int {
        // As with the colour, chargedOut overrides the status and shows the filled check icon.
        return if (chargedOut) {
            R.drawable.ic_circle_check_filled
        } else {
            status().icon()
        }
    }

/* ********************************************************************
    PARCEL METHODS
******************************************************************** */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes fields in the exact order the Parcel constructor reads them back. The two methods
        // must be kept in step.
        parcel.writeString(id)
        // The byte 1 or 0 is read back by comparing it with 0.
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

        parcel.writeInt(category)
        parcel.writeInt(status)

        // writeList writes each element along with its type, so every list element must be a type
        // that Parcel can write, such as a Parcelable, for readArrayList to rebuild it.
        parcel.writeList(conditions)
        parcel.writeList(equipment)
        parcel.writeList(farms)
        parcel.writeList(files)
        parcel.writeList(operators)
        parcel.writeList(shifts)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a Parcelable's creator through a static field named CREATOR, which is why
     * the companion object is given that name.
     */
    companion object CREATOR : Parcelable.Creator<Maintenance> {
        override fun createFromParcel(parcel: Parcel): Maintenance {
            return Maintenance(parcel)
        }

        override fun newArray(size: Int): Array<Maintenance?> {
            // Used by Android when it needs an array of this type from a Parcel. The slots start
            // as null.
            return arrayOfNulls(size)
        }
    }
}
