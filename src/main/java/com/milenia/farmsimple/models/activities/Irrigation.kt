/*
 * Holds one irrigation job record and keeps it in step with a Firebase Realtime Database node
 * whose reference is stored in url. A record is built in one of three ways: from a full
 * DataSnapshot, from a Parcel when it is handed between Android components, or from an update map.
 * After that, updateFromSnapshot and removeFromSnapshot apply incoming changes to the whole record
 * or to a single child node. The methods update, updateOperators, updateFarms and
 * updateFarmPaddock change local fields and write them back to the database. Most child
 * collections are keyed by id and merged through the add methods, and dates are stored as seconds
 * since the epoch in Doubles.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.inventory.TicketWaterLicence
import com.milenia.farmsimple.models.inventory.WaterMeteringType
import com.milenia.farmsimple.models.inventory.WaterSourceType
import com.milenia.farmsimple.models.jobs.ActivityOperator
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * Parcelable so the whole record, child lists included, can be put in a Bundle. Every other
 * constructor first calls the no-argument constructor, so any field they do not set keeps the
 * default declared below.
 */
class Irrigation(): Parcelable{

    /**
     * Database key of the record. It stays empty until a constructor sets it, and updateOperators
     * writes to the database only when it is not empty.
     */
    var id: String = ""
    var description: String = ""
    var notes: String = ""
    var statusUpdatedUserName: String = ""
    /**
     * areaCovered and totalWater start at -1.0 and keep that value unless a number is read for
     * them from a snapshot, an update map or a Parcel.
     */
    var areaCovered: Double = -1.0
    var totalWater: Double = -1.0
    /**
     * status and the three fields after it hold enum ordinals rather than enums. The accessors
     * status(), totalWaterUnits(), waterMeteringType() and waterSourceType() turn them back into
     * enums through fromInt.
     */
    var status: Int = PlantingStatus.Scheduled.ordinal
    var totalWaterUnits: Int = WaterUnits.Megalitres.ordinal
    var waterMeteringType: Int = WaterMeteringType.Unmetered.ordinal
    var waterSourceType: Int = WaterSourceType.WaterStorage.ordinal

    /**
     * Child collections, each filled from a database map keyed by child id. farms is read from the
     * paddocks node, and rainEquivalents from the node named rainEquivalent.
     */
    var equipment: ArrayList<IrrigationEquipment> = arrayListOf()
    var farms: ArrayList<SprayLogFarm> = arrayListOf()
    var files: ArrayList<ActivityFileStorage> = arrayListOf()
    var operators: ArrayList<ActivityOperator> = arrayListOf()
    var storages: ArrayList<IrrigationStorage> = arrayListOf()
    var licences: ArrayList<TicketWaterLicence> = arrayListOf()
    var inputs: ArrayList<IrrigationInput> = arrayListOf()
    var rainEquivalents: ArrayList<IrrigationRainEquivalent> = arrayListOf()
    var shifts: ArrayList<ActivityShiftLog> = arrayListOf()

    /**
     * String form of the database reference the record belongs to. The write methods resolve it
     * with getReferenceFromUrl, and update skips its write while it is empty.
     */
    var url: String = ""
    var chargedOut: Boolean = false
    var contract: Boolean = false
    /**
     * Sequence number used by buildIdentifier, where 0 produces no identifier.
     */
    var number: Int = 0

    /**
     * All date fields are seconds since the epoch. 0.0 means not set, and the string helpers below
     * show "None" for it.
     */
    var completedDate: Double = 0.0
    var createdDate: Double = 0.0
    var exportedDate: Double = 0.0
    var lastUpdatedDate: Double = 0.0
    var scheduledDate: Double = 0.0
    var startedDate: Double = 0.0
    var statusUpdatedDate: Double = 0.0

    /**
     * Builds the record from a full snapshot of its node. id is assigned before the child lists
     * are parsed because addFile passes this.id into every file reference. If the snapshot value
     * is not a map, only id and url are set and all other fields keep their defaults.
     */
    constructor(inId: String, snapshot: DataSnapshot): this(){
        id = inId
        url = snapshot.ref.toString()

        val value = snapshot.value

        if (value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val data = snapshot.value as HashMap<String, Any>

            val chargedOutValue = data["chargedOut"]
            if (chargedOutValue is Boolean) {
                chargedOut = chargedOutValue
            }

            val contractValue = data["contract"]
            if (contractValue is Boolean) {
                contract = contractValue
            }

            val descriptionValue = data["description"]
            if (descriptionValue is String) {
                description = descriptionValue
            }

            val notesValue = data["notes"]
            if (notesValue is String) {
                notes = notesValue
            }

            val statusUpdatedUserNameValue = data["statusUpdatedUserName"]
            if (statusUpdatedUserNameValue is String) {
                statusUpdatedUserName = statusUpdatedUserNameValue
            }

            // number accepts Long, Double or Int, so a whole number decoded as Long and a value
            // stored with a fraction both load. A Double such as 12.9 is truncated to 12 by toInt.
            val numberValue = data["number"]
            when (numberValue) {
                is Long -> {
                    number = numberValue.toInt()
                }

                is Double -> {
                    number = numberValue.toInt()
                }

                is Int -> {
                    number = numberValue
                }
            }

            // Only Long and Double are accepted here. Any other type, or a missing key, leaves
            // areaCovered at -1.0.
            val areaCoveredValue = data["areaCovered"]
            when (areaCoveredValue) {
                is Long -> {
                    areaCovered = areaCoveredValue.toDouble()
                }

                is Double -> {
                    areaCovered = areaCoveredValue
                }
            }

            // Each date is passed to GeneralHelper.getDateValue whether or not the key exists, so
            // whatever it returns for a missing key becomes the field value. updateFromSnapshot
            // instead skips keys that are not numbers.
            completedDate = GeneralHelper.getDateValue(data["completedDate"])
            createdDate = GeneralHelper.getDateValue(data["createdDate"])
            exportedDate = GeneralHelper.getDateValue(data["exportedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(data["lastUpdatedDate"])
            scheduledDate = GeneralHelper.getDateValue(data["scheduledDate"])
            startedDate = GeneralHelper.getDateValue(data["startedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(data["statusUpdatedDate"])

            val totalWaterValue = data["totalWater"]
            when (totalWaterValue) {
                is Long -> {
                    totalWater = totalWaterValue.toDouble()
                }

                is Double -> {
                    totalWater = totalWaterValue
                }
            }

            // In this constructor the ordinal fields are read only when they arrive as Long. Any
            // other type keeps the default ordinal declared on the field.
            val statusValue = data["status"]
            if (statusValue is Long) {
                status = statusValue.toInt()
            }

            val totalWaterUnitsValue = data["totalWaterUnits"]
            if (totalWaterUnitsValue is Long) {
                totalWaterUnits = totalWaterUnitsValue.toInt()
            }

            val waterMeteringTypeValue = data["waterMeteringType"]
            if (waterMeteringTypeValue is Long) {
                waterMeteringType = waterMeteringTypeValue.toInt()
            }

            val waterSourceTypeValue = data["waterSourceType"]
            if (waterSourceTypeValue is Long) {
                waterSourceType = waterSourceTypeValue.toInt()
            }

            // A child list is cleared and rebuilt only when its node is a map. Entries whose key
            // is not a String or whose value is not a map are skipped.
            val equipmentData = data["equipment"]
            if (equipmentData is HashMap<*, *>) {
                equipment.clear()
                for ((key, value) in equipmentData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addEquipment(key, value as HashMap<String, Any>)
                    }
                }
                // Sorting happens after all entries are added because a HashMap iterates in no
                // defined order.
                this.equipment.sortBy { it.name }
            }

            // Each key under paddocks is a farm id, and each key under a farm is a paddock id. A
            // farm is still added when its value is not a map; it just has no paddocks.
            val paddocksData = data["paddocks"]
            if (paddocksData is HashMap<*, *>) {
                farms.clear()
                for ((key, value) in paddocksData) {

                    val item = SprayLogFarm(key.toString())

                    if (value is HashMap<*, *>) {
                        for ((paddockKey, paddockValue) in value) {
                            if (paddockValue is HashMap<*, *>) {
                                @Suppress("UNCHECKED_CAST")
                                item.paddocks.add(ActivityPaddock(paddockKey as String, paddockValue as HashMap<String, Any>))
                            } else {
                                // A paddock whose value is not a map is still kept. It is built
                                // from a map that holds only year set to 0, so the farm keeps
                                // every paddock id it lists.
                                @Suppress("UNCHECKED_CAST")
                                item.paddocks.add(ActivityPaddock(paddockKey as String, hashMapOf(
                                    "year" to 0
                                ) as HashMap<String, Any>))
                            }
                        }
                        item.paddocks.sortBy { it.name }
                    }

                    farms.add(item)

                }
            }

            // Files are parsed after id is set, which addFile relies on when it builds each
            // storage reference.
            val filesData = data["files"]
            if (filesData is HashMap<*, *>) {
                files.clear()
                for ((key, value) in filesData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addFile(key, value as HashMap<String, Any>)
                    }
                }
                files.sortWith(FileNameComparator())
            }

            // Operators are stored as a flat map from user id to display name. Any pair with an
            // empty id or an empty name is dropped.
            val operatorsData = data["operators"]
            if (operatorsData is HashMap<*, *>) {
                operators.clear()
                for ((key, value) in operatorsData) {
                    if (key is String && value is String) {
                        if (key.isNotEmpty() && value.isNotEmpty()) {
                            operators.add(ActivityOperator(key, value))
                        }
                    }
                }
            }

            val storagesData = data["storages"]
            if (storagesData is HashMap<*, *>) {
                storages.clear()
                for ((key, value) in storagesData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addStorage(key, value as HashMap<String, Any>)
                    }
                }
                storages.sortBy { it.name }
            }

            val licencesData = data["licences"]
            if (licencesData is HashMap<*, *>) {
                licences.clear()
                for ((key, value) in licencesData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addLicence(key, value as HashMap<String, Any>)
                    }
                }
                // Case-sensitive name order.
                licences.sortWith(LicenceNameComparator())
            }

            val inputsData = data["inputs"]
            if (inputsData is HashMap<*, *>) {
                inputs.clear()
                for ((key, value) in inputsData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addInput(key, value as HashMap<String, Any>)
                    }
                }
                // Case-sensitive name order.
                inputs.sortWith(InputNameComparator())
            }

            // The database node is named rainEquivalent, singular, while the field is
            // rainEquivalents. Both the constructor and updateFromSnapshot look up the singular
            // key.
            val rainEquivalentData = data["rainEquivalent"]
            if (rainEquivalentData is HashMap<*, *>) {
                rainEquivalents.clear()
                for ((key, value) in rainEquivalentData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addRainEquivalent(key, value as HashMap<String, Any>)
                    }
                }
                rainEquivalents.sortWith(RainEquivalentIdComparator())
            }

            // Shifts are ordered with ShiftLogStartDateComparator, unlike equipment and storages,
            // which are ordered by name.
            val shiftsData = data["shifts"]
            if (shiftsData is HashMap<*, *>) {
                shifts.clear()
                for ((key, value) in shiftsData) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addShift(key, value as HashMap<String, Any>)
                    }
                }
                shifts.sortWith(ShiftLogStartDateComparator())
            }

        }

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must go at the
     * same position in both methods, or every later value is read into the wrong field. A null
     * string read back becomes an empty string.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        chargedOut = parcel.readByte() != 0.toByte()
        contract = parcel.readByte() != 0.toByte()
        description = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        statusUpdatedUserName = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        // The scalar reads match the writes one for one: an Int for number, Doubles for the area
        // and the dates, then the four Ints with totalWater's Double between status and
        // totalWaterUnits.
        number = parcel.readInt()
        areaCovered = parcel.readDouble()
        completedDate = parcel.readDouble()
        createdDate = parcel.readDouble()
        exportedDate = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate = parcel.readDouble()
        startedDate = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()
        status = parcel.readInt()
        totalWater = parcel.readDouble()
        totalWaterUnits = parcel.readInt()
        waterMeteringType = parcel.readInt()
        waterSourceType = parcel.readInt()
        // readArrayList needs each element class's loader to rebuild Parcelable elements. The cast
        // is unchecked, so the list holds whatever writeList wrote at this position.
        equipment = parcel.readArrayList(IrrigationEquipment::class.java.classLoader) as ArrayList<IrrigationEquipment>
        farms = parcel.readArrayList(SprayLogFarm::class.java.classLoader) as ArrayList<SprayLogFarm>
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        operators = parcel.readArrayList(ActivityOperator::class.java.classLoader) as ArrayList<ActivityOperator>
        storages = parcel.readArrayList(IrrigationStorage::class.java.classLoader) as ArrayList<IrrigationStorage>
        licences = parcel.readArrayList(TicketWaterLicence::class.java.classLoader) as ArrayList<TicketWaterLicence>
        inputs = parcel.readArrayList(IrrigationInput::class.java.classLoader) as ArrayList<IrrigationInput>
        rainEquivalents = parcel.readArrayList(IrrigationRainEquivalent::class.java.classLoader) as ArrayList<IrrigationRainEquivalent>
        shifts = parcel.readArrayList(ActivityShiftLog::class.java.classLoader) as ArrayList<ActivityShiftLog>
    }

    /**
     * Builds a record from an update map instead of a snapshot. url is still empty while update
     * runs, so update only fills the fields and writes nothing to the database; url is set
     * afterwards. The child lists are merged into empty defaults and are not sorted.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>): this() {

        id = inId

        // If the map carries status as an Int, update also adds statusUpdatedDate and
        // statusUpdatedUserName to the caller's map.
        update(updates)

        url = inUrl

    }

    /**
     * Applies a snapshot that is either the whole record or one direct child of it. When the value
     * is a map, the scalar keys are read as for a whole record, and snapshot.key decides which
     * child list, if any, is rebuilt from that map. When the value is not a map, snapshot.key
     * names the single field to set. Fields that are absent keep their current values.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val value = snapshot.value

        if (value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val data = snapshot.value as HashMap<String, Any>

            val chargedOutValue = data["chargedOut"]
            if (chargedOutValue is Boolean) {
                chargedOut = chargedOutValue
            }

            val contractValue = data["contract"]
            if (contractValue is Boolean) {
                contract = contractValue
            }

            val descriptionValue = data["description"]
            if (descriptionValue is String) {
                description = descriptionValue
            }

            val notesValue = data["notes"]
            if (notesValue is String) {
                notes = notesValue
            }

            val statusUpdatedUserNameValue = data["statusUpdatedUserName"]
            if (statusUpdatedUserNameValue is String) {
                statusUpdatedUserName = statusUpdatedUserNameValue
            }

            // Here number accepts only Long or Int, and a Double leaves it unchanged. The snapshot
            // constructor also accepts Double.
            val numberValue = data["number"]
            if (numberValue is Long) {
                number = numberValue.toInt()
            } else if (numberValue is Int) {
                number = numberValue
            }

            val areaCoveredValue = data["areaCovered"]
            if (areaCoveredValue is Long) {
                areaCovered = areaCoveredValue.toDouble()
            } else if (areaCoveredValue is Double) {
                areaCovered = areaCoveredValue
            }

            // A date is replaced only when a Double or Long is present. A missing key or another
            // type keeps the current date.
            val completedDateValue = data["completedDate"]
            if (completedDateValue is Double || completedDateValue is Long) {
                completedDate = GeneralHelper.getDateValue(completedDateValue)
            }

            val createdDateValue = data["createdDate"]
            if (createdDateValue is Double || createdDateValue is Long) {
                createdDate = GeneralHelper.getDateValue(createdDateValue)
            }

            val exportedDateValue = data["exportedDate"]
            if (exportedDateValue is Double || exportedDateValue is Long) {
                exportedDate = GeneralHelper.getDateValue(exportedDateValue)
            }

            val lastUpdatedDateValue = data["lastUpdatedDate"]
            if (lastUpdatedDateValue is Double || lastUpdatedDateValue is Long) {
                lastUpdatedDate = GeneralHelper.getDateValue(lastUpdatedDateValue)
            }

            val scheduledDateValue = data["scheduledDate"]
            if (scheduledDateValue is Double || scheduledDateValue is Long) {
                scheduledDate = GeneralHelper.getDateValue(scheduledDateValue)
            }

            val startedDateValue = data["startedDate"]
            if (startedDateValue is Double || startedDateValue is Long) {
                startedDate = GeneralHelper.getDateValue(startedDateValue)
            }

            val statusUpdatedDateValue = data["statusUpdatedDate"]
            if (statusUpdatedDateValue is Double || statusUpdatedDateValue is Long) {
                statusUpdatedDate = GeneralHelper.getDateValue(statusUpdatedDateValue)
            }

            val totalWaterValue = data["totalWater"]
            if (totalWaterValue is Long) {
                totalWater = totalWaterValue.toDouble()
            } else if (totalWaterValue is Double) {
                totalWater =totalWaterValue
            }

            // Any Number is accepted for the ordinal fields, so a Double of 2.0 gives ordinal 2.
            // The snapshot constructor accepts only Long.
            val statusValue = data["status"]
            if (statusValue is Number) {
                status = statusValue.toInt()
            }

            val totalWaterUnitsValue = data["totalWaterUnits"]
            if (totalWaterUnitsValue is Number) {
                totalWaterUnits = totalWaterUnitsValue.toInt()
            }

            val waterMeteringTypeValue = data["waterMeteringType"]
            if (waterMeteringTypeValue is Number) {
                waterMeteringType = waterMeteringTypeValue.toInt()
            }

            val waterSourceTypeValue = data["waterSourceType"]
            if (waterSourceTypeValue is Number) {
                waterSourceType = waterSourceTypeValue.toInt()
            }

            // For a child snapshot, data is that child's own map, keyed by child id rather than by
            // field name. A snapshot of the equipment node therefore replaces all equipment.
            if (snapshot.key == "equipment") {
                equipment.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addEquipment(key, value as HashMap<String, Any>)
                    }
                }
                this.equipment.sortBy { it.name }
            }

            // In this branch an empty paddock key also takes the fallback, producing a paddock
            // with an empty id and only year set to 0.
            if (snapshot.key == "paddocks") {
                farms.clear()
                for ((key, value) in data) {

                    // The farm item is built from the key, and a farm whose value is not a map is
                    // added with no paddocks, as in the snapshot constructor.
                    val item = SprayLogFarm(key)

                    if (value is HashMap<*, *>) {
                        for ((paddockKey, paddockValue) in value) {
                            if ((paddockKey as String).isNotEmpty() && paddockValue is HashMap<*, *>) {
                                @Suppress("UNCHECKED_CAST")
                                item.paddocks.add(ActivityPaddock(paddockKey, paddockValue as HashMap<String, Any>))
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                item.paddocks.add(ActivityPaddock(paddockKey, hashMapOf(
                                    "year" to 0
                                ) as HashMap<String, Any>))
                            }
                        }
                        item.paddocks.sortBy { it.name }
                    }

                    farms.add(item)

                }
            }

            if (snapshot.key == "files") {
                files.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addFile(key, value as HashMap<String, Any>)
                    }
                }
                files.sortWith(FileNameComparator())
            }

            // Operators are rebuilt from the flat id-to-name map of the operators node. Pairs with
            // an empty id or an empty name are skipped.
            if (snapshot.key == "operators") {
                operators.clear()
                for ((key, value) in data) {
                    if (key is String && value is String) {
                        if (key.isNotEmpty() && value.isNotEmpty()) {
                            operators.add(ActivityOperator(key as String, value as String))
                        }
                    }
                }
            }

            if (snapshot.key == "storages") {
                storages.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addStorage(key, value as HashMap<String, Any>)
                    }
                }
                storages.sortBy { it.name }
            }

            if (snapshot.key == "licences") {
                licences.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addLicence(key, value as HashMap<String, Any>)
                    }
                }
                licences.sortWith(LicenceNameComparator())
            }

            if (snapshot.key == "inputs") {
                inputs.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addInput(key, value as HashMap<String, Any>)
                    }
                }
                inputs.sortWith(InputNameComparator())
            }

            // The child key is the singular rainEquivalent, the same name used when the full
            // record is parsed.
            if (snapshot.key == "rainEquivalent") {
                rainEquivalents.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addRainEquivalent(key, value as HashMap<String, Any>)
                    }
                }
                rainEquivalents.sortWith(RainEquivalentIdComparator())
            }

            if (snapshot.key == "shifts") {
                shifts.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addShift(key, value as HashMap<String, Any>)
                    }
                }
                shifts.sortWith(ShiftLogStartDateComparator())
            }

        } else {
            // A scalar snapshot is one field of the record. Its key selects the field, and a value
            // of the wrong type is ignored so the field keeps its value.
            if (snapshot.key == "chargedOut") {
                if (value is Boolean) {
                    chargedOut = value
                }
            }

            if (snapshot.key == "contract") {
                if (value is Boolean) {
                    contract = value
                }
            }

            if (snapshot.key == "description") {
                if (value is String) {
                    description = value
                }
            }

            if (snapshot.key == "notes") {
                if (value is String) {
                    notes = value
                }
            }

            if (snapshot.key == "statusUpdatedUserName") {
                if (value is String) {
                    statusUpdatedUserName = value
                }
            }

            // The type rules match the map branch: number takes Long or Int, dates take Double or
            // Long, and the ordinal fields take any Number.
            if (snapshot.key == "number") {
                if (value is Long) {
                    number = value.toInt()
                } else if (value is Int) {
                    number = value
                }
            }

            if (snapshot.key == "areaCovered") {
                if (value is Long) {
                    areaCovered = value.toDouble()
                } else if (value is Double) {
                    areaCovered = value
                }
            }

            if (snapshot.key == "completedDate") {
                if (value is Double || value is Long) {
                    completedDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "createdDate") {
                if (value is Double || value is Long) {
                    createdDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "exportedDate") {
                if (value is Double || value is Long) {
                    exportedDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "lastUpdatedDate") {
                if (value is Double || value is Long) {
                    lastUpdatedDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "scheduledDate") {
                if (value is Double || value is Long) {
                    scheduledDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "startedDate") {
                if (value is Double || value is Long) {
                    startedDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "statusUpdatedDate") {
                if (value is Double || value is Long) {
                    statusUpdatedDate = GeneralHelper.getDateValue(value)
                }
            }

            if (snapshot.key == "totalWater") {
                if (value is Long) {
                    totalWater = value.toDouble()
                } else if (value is Double) {
                    totalWater = value
                }
            }

            if (snapshot.key == "status") {
                if (value is Number) {
                    status = value.toInt()
                }
            }

            if (snapshot.key == "totalWaterUnits") {
                if (value is Number) {
                    totalWaterUnits = value.toInt()
                }
            }

            if (snapshot.key == "waterMeteringType") {
                if (value is Number) {
                    waterMeteringType = value.toInt()
                }
            }

            if (snapshot.key == "waterSourceType") {
                if (value is Number) {
                    waterSourceType = value.toInt()
                }
            }

        }

    }

    /**
     * Handles removal of a child node of the record. Only map-valued removals are acted on, so
     * removing a scalar field keeps its local value. Storages, licences, equipment, farms, inputs
     * and rain equivalents are cleared whole. Shifts lose only the entries whose ids appear in the
     * removed map.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        if (snapshot.value is HashMap<*, *>) {
            if (snapshot.key == "storages") {
                storages.clear()
            }

            if (snapshot.key == "licences") {
                licences.clear()
            }

            if (snapshot.key == "equipment") {
                equipment.clear()
            }

            if (snapshot.key == "paddocks") {
                farms.clear()
            }

            if (snapshot.key == "files") {
                files.clear()
                for ((key, value) in snapshot.value as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        files.firstOrNull { it.id == key }?.let { files.remove(it) }
                    }
                }
            }

            if (snapshot.key == "inputs") {
                inputs.clear()
            }

            if (snapshot.key == "rainEquivalent") {
                rainEquivalents.clear()
            }

            if (snapshot.key == "shifts") {
                // Shift ids in the removed map that have no local shift are ignored. Shifts whose
                // ids are absent from the map stay in the list.
                for ((key, value) in snapshot.value as HashMap<*, *>) {
                    if (key is String && value is HashMap<*, *>) {
                        shifts.firstOrNull { it.id == key }?.let { shifts.remove(it) }
                    }
                }
            }
        }
    }

    /**
     * Applies a map of field changes locally, then sends the same map to the record's node with
     * updateChildren when url is set. The map is changed in place: statusUpdatedDate and
     * statusUpdatedUserName are added when status is an Int, and lastUpdatedDate is added before
     * the write. Child lists other than farms and operators are merged by id and are neither
     * cleared nor re-sorted.
     */
    fun update(updates: HashMap<String, Any>) {

        // map and updates are the same object, so entries added through either name end up in the
        // map sent to the database.
        updates.let{ map ->

            if(map.isNotEmpty()){

                val chargedOutValue = updates["chargedOut"]
                if (chargedOutValue is Boolean) {
                    chargedOut = chargedOutValue
                }

                val contractValue = updates["contract"]
                if (contractValue is Boolean) {
                    contract = contractValue
                }

                val descriptionValue = updates["description"]
                if (descriptionValue is String) {
                    description = descriptionValue
                }

                val notesValue = updates["notes"]
                if (notesValue is String) {
                    notes = notesValue
                }

                val areaCoveredValue = updates["areaCovered"]
                if (areaCoveredValue is Long) {
                    areaCovered = areaCoveredValue.toDouble()
                } else if (areaCoveredValue is Double) {
                    areaCovered = areaCoveredValue
                }

                // completedDate, scheduledDate and startedDate accept Double or Long, while
                // createdDate and exportedDate also accept Int. lastUpdatedDate and
                // statusUpdatedDate are never read from the map; this method stamps them itself.
                val completedDataValue = updates["completedDate"]
                if (completedDataValue is Double || completedDataValue is Long) {
                    completedDate = GeneralHelper.getDateValue(completedDataValue)
                }

                val createdDateValue = updates["createdDate"]
                if (createdDateValue is Double || createdDateValue is Long || createdDateValue is Int ) {
                    createdDate = GeneralHelper.getDateValue(createdDateValue)
                }

                val exportedDateValue = updates["exportedDate"]
                if (exportedDateValue is Double || exportedDateValue is Long || exportedDateValue is Int ) {
                    exportedDate = GeneralHelper.getDateValue(exportedDateValue)
                }

                val scheduledDataValue = updates["scheduledDate"]
                if (scheduledDataValue is Double || scheduledDataValue is Long) {
                    scheduledDate = GeneralHelper.getDateValue(scheduledDataValue)
                }

                val startedDataValue = updates["startedDate"]
                if (startedDataValue is Double || startedDataValue is Long) {
                    startedDate = GeneralHelper.getDateValue(startedDataValue)
                }

                val totalWaterValue = updates["totalWater"]
                if (totalWaterValue is Long) {
                    totalWater = totalWaterValue.toDouble()
                } else if (totalWaterValue is Double) {
                    totalWater = totalWaterValue
                }

                // The ordinal fields here must be Int, the type put into a local map, whereas the
                // snapshot readers see Long or other Numbers. A status change records the current
                // time in seconds: a Date().time of 1234567890 ms gives 1234567.89.
                val statusValue = updates["status"]
                if (statusValue is Int) {
                    status = statusValue
                    statusUpdatedDate = (Date().time / 1000.0)
                    updates["statusUpdatedDate"] = statusUpdatedDate
                    // The current user's name is put into the map as well, so the database records
                    // who changed the status together with the new status.
                    statusUpdatedUserName = GeneralHelper.getUser().name()
                    map["statusUpdatedUserName"] = statusUpdatedUserName
                }

                val totalWaterUnitsValue = updates["totalWaterUnits"]
                if (totalWaterUnitsValue is Int) {
                    totalWaterUnits = totalWaterUnitsValue
                }

                val wmtValue = updates["waterMeteringType"]
                if (wmtValue is Int) {
                    waterMeteringType = wmtValue
                }

                val wstValue = updates["waterSourceType"]
                if (wstValue is Int) {
                    waterSourceType = wstValue
                }

                // Equipment is merged by id: an existing id is replaced in place and a new id is
                // appended. Entries not named in the map stay as they were.
                val equipmentMap = updates["equipment"]
                if (equipmentMap is HashMap<*, *>) {
                    for ((key, value) in equipmentMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addEquipment(key, value as HashMap<String, Any>)
                        }
                    }
                }

                val farmsMap = updates["paddocks"]
                if (farmsMap is HashMap<*, *>) {
                    // The farms are replaced, as the write below replaces the paddocks node.
                    farms.clear()
                    for ((key, value) in farmsMap) {

                        // The farm id comes from the key's toString, and each paddock id must be a
                        // String for the cast to hold.
                        val item = SprayLogFarm(key.toString())

                        if (value is HashMap<*, *>) {
                            for ((paddockKey, paddockValue) in value) {
                                if ((paddockKey as String).isNotEmpty() && paddockValue is HashMap<*, *>) {
                                    @Suppress("UNCHECKED_CAST")
                                    item.paddocks.add(ActivityPaddock(paddockKey as String, paddockValue as HashMap<String, Any>))
                                } else {
                                    @Suppress("UNCHECKED_CAST")
                                    item.paddocks.add(ActivityPaddock(paddockKey, hashMapOf(
                                        "year" to 0
                                    ) as HashMap<String, Any>))
                                }
                            }
                        }

                        farms.add(item)

                    }
                }

                // Files, storages, licences, inputs, rain equivalents and shifts follow the same
                // merge rule as equipment, so removals arrive through removeFromSnapshot rather
                // than here.
                val filesMap = updates["files"]
                if (filesMap is HashMap<*, *>) {
                    for ((key, value) in filesMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addFile(key, value as HashMap<String, Any>)
                        }
                    }
                }

                // Operators, unlike the merged lists, are replaced as a whole whenever the map
                // carries an operators node.
                val operatorsMap = updates["operators"]
                if (operatorsMap is HashMap<*, *>) {
                    operators.clear()
                    for ((key, value) in operatorsMap) {
                        if (key is String && value is String) {
                            if (key.isNotEmpty() && value.isNotEmpty()) {
                                operators.add(ActivityOperator(key as String, value as String))
                            }
                        }
                    }
                }

                val storagesMap = updates["storages"]
                if (storagesMap is HashMap<*, *>) {
                    for ((key, value) in storagesMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addStorage(key, value as HashMap<String, Any>)
                        }
                    }
                }

                val licencesMap = updates["licences"]
                if (licencesMap is HashMap<*, *>) {
                    for ((key, value) in licencesMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addLicence(key, value as HashMap<String, Any>)
                        }
                    }
                }

                val inputsMap = updates["inputs"]
                if (inputsMap is HashMap<*, *>) {
                    for ((key, value) in inputsMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addInput(key, value as HashMap<String, Any>)
                        }
                    }
                }

                val rainsMap = updates["rainEquivalent"]
                if (rainsMap is HashMap<*, *>) {
                    for ((key, value) in rainsMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addRainEquivalent(key, value as HashMap<String, Any>)
                        }
                    }
                }

                val shiftsMap = updates["shifts"]
                if (shiftsMap is HashMap<*, *>) {
                    for ((key, value) in shiftsMap) {
                        if (key is String && value is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addShift(key, value as HashMap<String, Any>)
                        }
                    }
                }

            }

        }

        // The write is skipped while url is empty, as it is inside the update-map constructor.
        // lastUpdatedDate is stamped only when a write happens.
        if(url.isNotEmpty()) {
            lastUpdatedDate = (Date().time / 1000.0)
            updates["lastUpdatedDate"] = lastUpdatedDate
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            // updateChildren changes only the keys in the map, so any key not included keeps its
            // stored value.
            ref.updateChildren(updates)
        }

    }

    /**
     * Replaces the operators with the given users. When the record has an id, it also writes the
     * id-to-name map to the operators child, or removes that child when the user list is empty.
     * With an empty id only the local list changes. The database path comes from url, not from id.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if (id.isNotEmpty()) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val operatorData: HashMap<String, String> = hashMapOf()

            operators.clear()

            if (users.size > 0) {
                for (user in users) {
                    operatorData[user.id] = user.name()
                    operators.add(ActivityOperator(user.id, user.name()))
                }
                // setValue replaces the whole operators node, so operators not in users are
                // removed from the database too.
                ref.child("operators").setValue(operatorData)
            } else {
                ref.child("operators").removeValue()
            }
        } else {
            operators.clear()

            if (users.size > 0) {
                for (user in users) {
                    operators.add(ActivityOperator(user.id, user.name()))
                }
            }
        }
    }

    /**
     * Inserts or replaces equipment by id. A replaced entry keeps its position in the list, and a
     * new entry goes to the end. The private add methods below for storages, licences, inputs and
     * rain equivalents use the same rule.
     */
    fun addEquipment(inId: String, data: HashMap<String, Any>) {
        val index = equipment.indexOfFirst { it.id == inId }

        if (index > -1) {
            equipment[index] = IrrigationEquipment(inId, data)
        } else {
            equipment.add(IrrigationEquipment(inId, data))
        }
    }

    private fun addStorage(inId: String, data: HashMap<String, Any>) {
        val index = storages.indexOfFirst { it.id == inId }

        if (index > -1) {
            storages[index] = IrrigationStorage(inId, data)
        } else {
            storages.add(IrrigationStorage(inId, data))
        }
    }

    private fun addLicence(inId: String, data: HashMap<String, Any>) {
        val index = licences.indexOfFirst { it.id == inId }

        if (index > -1) {
            licences[index] = TicketWaterLicence(inId, data)
        } else {
            licences.add(TicketWaterLicence(inId, data))
        }
    }

    fun addInput(inId: String, data: HashMap<String, Any>) {
        val index = inputs.indexOfFirst { it.id == inId }

        if (index > -1) {
            inputs[index] = IrrigationInput(inId, data)
        } else {
            inputs.add(IrrigationInput(inId, data))
        }
    }

    private fun addRainEquivalent(inId: String, data: HashMap<String, Any>) {
        val index = rainEquivalents.indexOfFirst { it.id == inId }

        if (index > -1) {
            rainEquivalents[index] = IrrigationRainEquivalent(inId, data)
        } else {
            rainEquivalents.add(IrrigationRainEquivalent(inId, data))
        }
    }

    /**
     * Replaces the farms list with the given farm objects and overwrites the whole paddocks node
     * with setValue, so any paddock not in farmUpdates is deleted from the database. An empty list
     * removes the node instead. The write does not check id or url first.
     */
    fun updateFarms(farmUpdates: ArrayList<SprayLogFarm>) {
        val paddockPackage: HashMap<String, Any> = hashMapOf()

        farms.clear()

        if (farmUpdates.size > 0) {

            for (farm in farmUpdates) {

                farms.add(farm)

                val paddockMap: HashMap<String, Any> = hashMapOf()

                for (paddock in farm.paddocks) {

                    // statusUpdatedDate is written exactly as the paddock holds it. Only
                    // updateFarmPaddock stamps a new time when the status changes.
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
                        "statusUpdatedDate" to paddock.statusUpdatedDate,
                    )

                    // Stored under farm id, then paddock id, the same shape the snapshot readers
                    // parse back into farms.
                    paddockMap[paddock.id] = paddockData

                }

                paddockPackage[farm.id] = paddockMap

            }

            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks")
                .setValue(paddockPackage)

        } else {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
        }

    }

    /**
     * Writes one paddock's fields with updateChildren, which merges into the stored paddock rather
     * than replacing it. break leaves only the inner loop, so the same paddock id under a later
     * farm is written as well. The local farms list is not changed; only the passed paddock's
     * statusUpdatedDate may be.
     */
    fun updateFarmPaddock(paddock: ActivityPaddock) {
        for (farm in farms) {
            for (item in farm.paddocks) {
                if (item.id == paddock.id) {

                    val paddockData = hashMapOf<String, Any>(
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

                    // The local item supplies the old status. statusUpdatedDate is stamped and
                    // sent only when the status differs, so an unchanged status keeps its stored
                    // date.
                    if (item.status != paddock.status) {
                        paddock.statusUpdatedDate = (Date().time / 1000.0)
                        paddockData["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }

                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks")
                        .child(farm.id).child(item.id)
                        .updateChildren(paddockData)

                    break
                }
            }
        }
    }

    /**
     * Totals the water used, in the requested units, from the source that matches the metering
     * type, and returns -1.0 for any other type. For flow meter and rain equivalent totals it also
     * writes the share into every storage's totalUsage and totalUsageUnits, so calling it changes
     * storages in memory but not in the database.
     */
    fun computeTotalWater(units: WaterUnits): Double {
        var tw = 0.0
        var computed = true

        if (waterMeteringType() == WaterMeteringType.FlowMeter) {
            for (equipment in equipment) {
                // Only pumps with both meter readings above -1.0 and the finish above the start
                // are counted. For example, start 100 and finish 150 give 50 in the pump's meter
                // units, which is then converted into units; a pump with finish 90 is skipped.
                if (equipment.equipmentType() == IrrigationEquipmentType.Pump
                    && equipment.startMeter > -1.0
                    && equipment.finishMeter > -1.0
                    && equipment.startMeter < equipment.finishMeter
                ) {
                    tw += equipment.meterUnits().convertValue(
                        (equipment.finishMeter - equipment.startMeter),
                        units
                    )
                }
            }
        } else if (waterMeteringType() == WaterMeteringType.RainEquivalent) {
            // Only the first rain equivalent entry is used, and only when its usage is above zero.
            if (rainEquivalents.size > 0) {
                val storage = rainEquivalents[0]
                if (storage.totalUsage > 0.0) {
                    tw += storage.totalUsageUnits().convertValue(storage.totalUsage, units)
                }
            }
        } else if (waterMeteringType() == WaterMeteringType.StorageHeightChange) {
            for (storage in storages) {
                // Storages whose estimateUsage is -1.0 or lower add nothing to the total.
                val measure = storage.estimateUsage()
                if (measure > -1.0) {
                    tw += storage.totalUsageUnits().convertValue(measure, units)
                }
            }
        } else if (waterMeteringType() == WaterMeteringType.Unmetered) {
            // Unmetered totals the usage already recorded on each storage, counting only positive
            // values.
            tw = 0.0
            for (storage in storages) {
                if (storage.totalUsage > 0.0) {
                    tw += storage.totalUsageUnits().convertValue(storage.totalUsage, units)
                }
            }
        } else {
            // A metering type outside the four handled ones leaves computed false, so the method
            // returns -1.0 and no storage is touched.
            computed = false
        }

        if (computed) {
            // Flow meter and rain equivalent totals are shared evenly across the storages
            if (waterMeteringType() != WaterMeteringType.StorageHeightChange) {
                if (waterMeteringType() != WaterMeteringType.Unmetered) {
                    if (storages.size > 0) {
                        // For example, a converted total of 50 with two storages gives each
                        // storage a totalUsage of 25 in the requested units.
                        val share = tw / storages.size
                        for (storage in storages) {
                            storage.totalUsage = share
                            storage.totalUsageUnits = units.ordinal
                        }
                    }
                }
            }
            return tw
        } else {
            return -1.0
        }

    }

    /**
     * Each file gets a storage reference built from the irrigation origin and this record's id, so
     * id must be set before files are added. Replacing by id keeps the file's position in the
     * list.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val item = ActivityFileStorage(id, data)
        item.setFileReference(FirebaseStorageOrigin.Irrigation, this.id)
        val index = files.indexOfFirst { it.id == id }

        if (index > -1) {
            files[index] = item
        } else {
            files.add(item)
        }
    }

    /**
     * Inserts or replaces a shift by id, keeping the position of a replaced shift. The list is not
     * re-sorted here.
     */
    fun addShift(inId: String, data: HashMap<String, Any>) {
        val index = shifts.indexOfFirst { it.id == inId }

        if (index >= 0) {
            shifts[index] = ActivityShiftLog(inId, data)
        } else {
            shifts.add(ActivityShiftLog(inId, data))
        }
    }

    /**
     * For example, number 7 gives IR-0007, and 12345 gives IR-12345 because %04d pads but never
     * truncates. Number 0 gives an empty string.
     */
    fun buildIdentifier(): String {
        return if (number != 0) {
            "IR-" + String.format("%04d", number)
        } else {
            ""
        }
    }

    /**
     * Dates are stored in seconds: toLong drops the fraction before multiplying by 1000, so
     * 1234567.9 becomes 1234567000 ms. The medium date style follows the device locale.
     */
    fun scheduledDateString(): String {
        return if (scheduledDate != 0.0) {
            val timeMs = scheduledDate.toLong() * 1000
            val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            dateFormat.format(Date(timeMs))
        } else {
            "None"
        }
    }

    /**
     * Relies on scheduledDateString returning "None" for an unset date. The lowercase comparison
     * maps that one value to the longer text, and a formatted date passes through unchanged.
     */
    fun dueDateStringLong(): String {
        val dateString = scheduledDateString()

        return if (dateString.lowercase() == "none") {
            "No scheduled date"
        } else {
            dateString
        }
    }

    /**
     * Same conversion and medium date style as scheduledDateString, applied to lastUpdatedDate.
     */
    fun lastUpdatedString(): String {
        return if (lastUpdatedDate != 0.0) {
            val timeMs = lastUpdatedDate.toLong() * 1000
            val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            dateFormat.format(Date(timeMs))
        } else {
            "None"
        }
    }

    /**
     * Joins the medium date and the short time with a space, both taken from startedDate.
     * completedDateTimeString follows the same pattern for completedDate.
     */
    fun startedDateTimeString(): String {
        return if (startedDate != 0.0) {
            startedDateString() + " " + startedTimeString()
        } else {
            "None"
        }
    }

    /**
     * Both started helpers check for 0.0 themselves, so each can be called on its own without
     * startedDateTimeString.
     */
    fun startedDateString(): String {
        if (startedDate == 0.0) {
            return "None"
        }
        val timeMs = startedDate.toLong() * 1000
        val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return dateFormat.format(Date(timeMs))
    }

    fun startedTimeString(): String {
        if (startedDate == 0.0) {
            return "None"
        }
        val timeMs = startedDate.toLong() * 1000
        val dateFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        return dateFormat.format(Date(timeMs))
    }

    fun completedDateTimeString(): String {
        return if (completedDate != 0.0) {
            completedDateString() + " " + completedTimeString()
        } else {
            "None"
        }
    }

    fun completedDateString(): String {
        if (completedDate == 0.0) {
            return "None"
        }
        val timeMs = completedDate.toLong() * 1000
        val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return dateFormat.format(Date(timeMs))
    }

    fun completedTimeString(): String {
        if (completedDate == 0.0) {
            return "None"
        }
        val timeMs = completedDate.toLong() * 1000
        val dateFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        return dateFormat.format(Date(timeMs))
    }

    /**
     * Adds the operator locally only if no operator already has the same id. Nothing is written to
     * the database.
     */
    fun appendOperator(user: ActivityOperator) {
        if (operators.isNotEmpty()) {
            for (operator in operators) {
                if (operator.id == user.id) {
                    return
                }
            }
        }

        operators.add(user)
    }

    /**
     * Returns true on the first operator with a matching id, and false for an empty list.
     */
    fun userIsOperator(inId: String): Boolean {
        if (operators.isNotEmpty()) {
            for (operator in operators) {
                if (operator.id == inId) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Sorts operators in place by name, ignoring case, before joining, so the list order changes
     * as a side effect. joinToString separates names with a comma and a space, and an empty list
     * gives an empty string.
     */
    fun getOperatorNames(): String {
        val nameList = arrayListOf<String>()

        if (operators.size > 0) {
            operators.sortWith { op1, op2 -> op1.name.compareTo(op2.name, ignoreCase = true) }
            for (operator in operators) {
                nameList.add(operator.name)
            }
        }

        return nameList.joinToString()
    }

    /**
     * Both completed states count, including the one reached after export.
     */
    fun isCompleted(): Boolean {
        return status() == PlantingStatus.Completed || status() == PlantingStatus.CompletedAndExported
    }

    /**
     * status holds an ordinal, and fromInt turns it back into a PlantingStatus. The next three
     * accessors work the same way for their enums.
     */
    fun status(): PlantingStatus {
        return PlantingStatus.fromInt(status)
    }

    fun totalWaterUnits(): WaterUnits {
        return WaterUnits.fromInt(totalWaterUnits)
    }

    fun waterMeteringType(): WaterMeteringType {
        return WaterMeteringType.fromInt(waterMeteringType)
    }

    fun waterSourceType(): WaterSourceType {
        return WaterSourceType.fromInt(waterSourceType)
    }

    /**
     * Returns copies of the full farms from allFarms that this record uses. Each copy holds only
     * the full paddocks this record lists, in this record's paddock order. A farm is left out when
     * none of its paddocks match, and farms missing from allFarms are dropped.
     */
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {

        // This local list shadows the farms property; the loop below reaches the property through
        // this.farms.
        val farms = arrayListOf<Farm>()

        for (farm in this.farms) {
            for (item in allFarms) {
                if (farm.id == item.id) {
                    var paddocksFound = false
                    val copy = item.copy(false)
                    for (paddock in farm.paddocks) {
                        for (item2 in item.paddocks) {
                            if (paddock.id == item2.id) {
                                copy.paddocks.add(item2)
                                paddocksFound = true
                            }
                        }
                    }
                    if (paddocksFound) {
                        farms.add(copy)
                    }
                }
            }
        }

        return farms

    }

    /**
     * Linear search by id that uses only its arguments, not the record's own farms. Returns null
     * when no farm matches.
     */
    fun getFarm(farmId: String, farms: ArrayList<Farm>): Farm? {

        for (item in farms) {
            if (item.id == farmId) {
                return item
            }
        }

        return null

    }

    /**
     * Searches the given farm's paddocks by id and returns null when none match.
     */
    fun getPaddock(farm: Farm, paddockId: String): Paddock? {

        for (paddock in farm.paddocks) {
            if (paddock.id == paddockId) {
                return paddock
            }
        }

        return null

    }

    /**
     * A charged-out record shows the charged-out colour whatever its status. statusIcon applies
     * the same override for the icon.
     */
    fun statusColour(): Int {
        return if (chargedOut) R.color.status_chargedOut else status().colour()
    }

    fun statusIcon(): Int {
        return if (chargedOut) R.drawable.ic_circle_check_filled else status().icon()
    }

    /**
     * The order must match the Parcel constructor. Each Boolean is written as one byte, 1 for true
     * and 0 for false.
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
        parcel.writeDouble(areaCovered)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(exportedDate)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(scheduledDate)
        parcel.writeDouble(startedDate)
        parcel.writeDouble(statusUpdatedDate)
        parcel.writeInt(status)
        parcel.writeDouble(totalWater)
        parcel.writeInt(totalWaterUnits)
        parcel.writeInt(waterMeteringType)
        parcel.writeInt(waterSourceType)
        parcel.writeList(equipment)
        parcel.writeList(farms)
        parcel.writeList(files)
        parcel.writeList(operators)
        parcel.writeList(storages)
        parcel.writeList(licences)
        parcel.writeList(inputs)
        parcel.writeList(rainEquivalents)
        parcel.writeList(shifts)
    }

    /**
     * 0 marks that the contents carry no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a field of that name to rebuild
     * Irrigation objects from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Irrigation> {
        override fun createFromParcel(parcel: Parcel): Irrigation {
            return Irrigation(parcel)
        }

        override fun newArray(size: Int): Array<Irrigation?> {
            return arrayOfNulls(size)
        }
    }
}
