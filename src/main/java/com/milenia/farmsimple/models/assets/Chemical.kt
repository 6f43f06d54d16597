/*
 * Models a chemical asset that lives in a Firebase Realtime Database node and travels between
 * Android components as a Parcelable. An instance is built from a whole-node DataSnapshot, from a
 * raw map or from a Parcel. The two map-based constructors check each value's type and keep the
 * default when a key is missing or has an unexpected type. Afterwards, updateFromSnapshot
 * refreshes scalar fields from either the whole node or a single child, update applies a partial
 * change and pushes it, and commit pushes the scalar fields together with barcodes and batch
 * numbers. The url field ties these writes to the node, and the unit accessors turn stored
 * ordinals back into enums for the inventory conversion helpers.
 */
package com.milenia.farmsimple.models.assets

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

/**
 * The default constructor leaves every field at its initializer. Every other constructor delegates
 * to it first, so all collections exist before any parsing fills them.
 */
class Chemical() : Parcelable {

    /**
     * Database key of the node. addFile passes it into each file reference, so it must be assigned
     * before files are added, which every constructor does.
     */
    var id: String = ""
    var archived = false
    var actives: String = ""
    var currentBatchNo: String = ""
    var currentBatchId: String = ""
    var name: String = ""
    var notes: String = ""
    var resistanceGroup: String = ""
    /**
     * String form of the node's database reference, resolved again with getReferenceFromUrl by
     * update and commit. When it is empty, both methods change only local state.
     */
    var url: String = ""
    /**
     * Unit fields hold enum ordinals, not names, so the stored numbers depend on the declaration
     * order of TankUnits and ApplicationRateUnits.
     */
    var currentInventoryUnits: Int = TankUnits.Litres.ordinal
    var defaultApplicationRate: Double = 0.0
    var defaultApplicationRateUnits: Int = ApplicationRateUnits.lHa.ordinal
    var inventory: Double = 0.0
    var inventoryUnits: Int = TankUnits.Litres.ordinal
    /**
     * Whole-number periods. The constructors accept only Int or Long here, while
     * updateFromSnapshot also accepts a Double and truncates it.
     */
    var withholdingPeriod = 0
    var withholdingPeriodGrazing = 0

    /**
     * addBarcode keeps this list free of duplicates. In the database, barcodes are the keys of a
     * map whose values are true.
     */
    var barcodes = ArrayList<String>()
    var batchNumbers = ArrayList<BatchNumber>()
    /**
     * Filled from the snapshot constructor and the Parcel only; commit does not write it.
     */
    var depots = ArrayList<ChemicalDepotAmount>()
    var files = ArrayList<ActivityFileStorage>()

    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        // The Boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        archived = parcel.readByte() != 0.toByte()
        name = parcel.readString() ?: ""
        actives = parcel.readString() ?: ""
        currentBatchNo = parcel.readString() ?: ""
        currentBatchId = parcel.readString() ?: ""
        resistanceGroup = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        defaultApplicationRate = parcel.readDouble()
        defaultApplicationRateUnits = parcel.readInt()
        inventory = parcel.readDouble()
        inventoryUnits = parcel.readInt()
        currentInventoryUnits = parcel.readInt()
        withholdingPeriod = parcel.readInt()
        withholdingPeriodGrazing = parcel.readInt()
        // readArrayList returns an untyped list, hence the unchecked casts. The class loaders let
        // the framework rebuild the list elements.
        batchNumbers = parcel.readArrayList(BatchNumber::class.java.classLoader) as ArrayList<BatchNumber>
        depots = parcel.readArrayList(ChemicalDepotAmount::class.java.classLoader) as ArrayList<ChemicalDepotAmount>
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        // Fills the barcodes list created by the field initializer instead of assigning a new one.
        parcel.readStringList(barcodes)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (archived) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(actives)
        parcel.writeString(currentBatchNo)
        parcel.writeString(currentBatchId)
        parcel.writeString(resistanceGroup)
        parcel.writeString(url)
        parcel.writeDouble(defaultApplicationRate)
        parcel.writeInt(defaultApplicationRateUnits)
        parcel.writeDouble(inventory)
        parcel.writeInt(inventoryUnits)
        parcel.writeInt(currentInventoryUnits)
        parcel.writeInt(withholdingPeriod)
        parcel.writeInt(withholdingPeriodGrazing)
        // writeList records each element with its type so that readArrayList can rebuild it. The
        // elements must be types a Parcel can write.
        parcel.writeList(batchNumbers)
        parcel.writeList(depots)
        parcel.writeList(files)
        parcel.writeStringList(barcodes)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static field the Android
     * framework looks up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<Chemical> {
        override fun createFromParcel(parcel: Parcel): Chemical = Chemical(parcel)
        override fun newArray(size: Int): Array<Chemical?> = arrayOfNulls(size)
    }

    @Suppress("UNCHECKED_CAST")
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        url = snapshot.ref.toString()

        // A node with children yields a map here. A leaf value or a missing node fails the check
        // below.
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            val hashMap = data as HashMap<String, Any?>

            val nameValue = hashMap["name"]
            name = if (nameValue is String) nameValue else ""

            val archivedValue = hashMap["archived"]
            // Anything other than a real Boolean true leaves the chemical unarchived, including
            // the string "true".
            archived = archivedValue is Boolean && archivedValue

            val activesValue = hashMap["actives"]
            actives = if (activesValue is String) activesValue else ""

            val currentBatchNoValue = hashMap["currentBatchNo"]
            currentBatchNo = if (currentBatchNoValue is String) currentBatchNoValue else ""

            val currentBatchIdValue = hashMap["currentBatchId"]
            currentBatchId = if (currentBatchIdValue is String) currentBatchIdValue else ""

            val resistanceGroupValue = hashMap["resistanceGroup"]
            resistanceGroup = if (resistanceGroupValue is String) resistanceGroupValue else ""

            val defaultApplicationRateValue = hashMap["defaultApplicationRate"]
            // Firebase returns whole numbers as Long, so a stored 5 arrives as 5L and becomes 5.0.
            // Any other type gives 0.0.
            defaultApplicationRate = if (defaultApplicationRateValue is Long) defaultApplicationRateValue.toDouble() else if (defaultApplicationRateValue is Double) defaultApplicationRateValue else 0.0

            val defaultApplicationRateUnitsValue = hashMap["defaultApplicationRateUnits"]
            // A Double is not accepted for the units and falls back to the lHa ordinal.
            defaultApplicationRateUnits = if (defaultApplicationRateUnitsValue is Long) defaultApplicationRateUnitsValue.toInt() else if (defaultApplicationRateUnitsValue is Int) defaultApplicationRateUnitsValue else ApplicationRateUnits.lHa.ordinal

            val inventoryValue = hashMap["inventory"]
            inventory = if (inventoryValue is Long) inventoryValue.toDouble() else if (inventoryValue is Double) inventoryValue else 0.0

            val inventoryUnitsValue = hashMap["inventoryUnits"]
            // inventoryUnits is read before currentInventoryUnits because it is that field's
            // fallback.
            inventoryUnits = if (inventoryUnitsValue is Long) inventoryUnitsValue.toInt() else if (inventoryUnitsValue is Int) inventoryUnitsValue else TankUnits.Litres.ordinal

            val currentInventoryUnitsValue = hashMap["currentInventoryUnits"]
            // When the current unit is missing it equals inventoryUnits, so getCurrentInventory
            // returns its input unchanged.
            currentInventoryUnits = if (currentInventoryUnitsValue is Long) currentInventoryUnitsValue.toInt() else if (currentInventoryUnitsValue is Int) currentInventoryUnitsValue else inventoryUnits

            val withholdingPeriodValue = hashMap["withholdingPeriod"]
            withholdingPeriod = if (withholdingPeriodValue is Long) withholdingPeriodValue.toInt() else if (withholdingPeriodValue is Int) withholdingPeriodValue else 0

            val withholdingPeriodGrazingValue = hashMap["withholdingPeriodGrazing"]
            withholdingPeriodGrazing = if (withholdingPeriodGrazingValue is Long) withholdingPeriodGrazingValue.toInt() else if (withholdingPeriodGrazingValue is Int) withholdingPeriodGrazingValue else 0

            val batchNumbersMap = hashMap["batchNumbers"]
            if (batchNumbersMap is HashMap<*, *>) {
                // Each list is cleared only when its key holds a map. A missing key leaves the
                // initializer's empty list.
                batchNumbers.clear()
                for (item in batchNumbersMap as HashMap<String, Any?>) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        // Goes through addBatchNumber, which upserts by id instead of always
                        // appending.
                        addBatchNumber(BatchNumber(item.key, item.value as HashMap<String, Any?>))
                    }
                }
            }

            val depotsData = hashMap["depots"]
            if (depotsData is HashMap<*, *>) {
                depots.clear()

                for (item in depotsData as HashMap<String, Any?>) {
                    // Empty keys are skipped and values must be numeric. An entry such as
                    // {"depotA": "3"} is dropped by the continue, while {"depotA": 3} becomes 3.0.
                    if (item.key is String && (item.key as String).isNotEmpty()) {
                        val itemValue: Double = if (item.value is Double) {
                            item.value as Double
                        } else if (item.value is Long) {
                            (item.value as Long).toDouble()
                        } else if (item.value is Int) {
                            (item.value as Int).toDouble()
                        } else {
                            continue
                        }

                        depots.add(ChemicalDepotAmount(item.key as String, itemValue))
                    }
                }
            }

            val filesMap = hashMap["files"]
            if (filesMap is HashMap<*, *>) {
                files.clear()

                for (item in filesMap as HashMap<String, Any?>) {
                    if (item.key is String && item.value is HashMap<*, *>) {
                        // addFile builds each file reference from this.id, which is set at the top
                        // of this constructor.
                        addFile(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }

                // HashMap iteration order is not defined, so files are sorted by fileName to give
                // a stable order. The HashMap constructor does not sort.
                if (files.count() > 1) {
                    files.sortBy { it.fileName }
                }
            }

            // Barcodes are stored as the keys of the map
            val barcodesData = hashMap["barcodes"]
            if (barcodesData is HashMap<*, *>) {
                barcodes.clear()
                for (item in barcodesData as HashMap<String, Any?>) {
                    if (item.key is String) {
                        // Values are ignored, so a key set to false still counts as a barcode.
                        barcodes.add(item.key as String)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    constructor(inputId: String, data: HashMap<String, Any?>) : this() {

        // These resets repeat the field initializers. Note that currentInventoryUnits defaults to
        // Litres here, not to inventoryUnits as in the snapshot constructor.
        id = inputId
        name = ""
        archived = false
        actives = ""
        currentBatchNo = ""
        currentBatchId = ""
        resistanceGroup = ""
        defaultApplicationRate = 0.0
        defaultApplicationRateUnits = ApplicationRateUnits.lHa.ordinal
        inventory = 0.0
        inventoryUnits = TankUnits.Litres.ordinal
        currentInventoryUnits = TankUnits.Litres.ordinal
        withholdingPeriod = 0
        withholdingPeriodGrazing = 0
        batchNumbers.clear()
        barcodes.clear()

        var value = data["name"]
        if (value is String) {
            name = value
        }

        value = data["archived"]
        if (value is Boolean) {
            archived = value
        }

        value = data["actives"]
        if (value is String) {
            actives = value
        }

        value = data["currentBatchNo"]
        if (value is String) {
            currentBatchNo = value
        }

        value = data["currentBatchId"]
        if (value is String) {
            currentBatchId = value
        }

        value = data["resistanceGroup"]
        if (value is String) {
            resistanceGroup = value
        }

        value = data["defaultApplicationRate"]
        if (value is Double) {
            // A Double or a Long is taken. An Int leaves the rate at 0.0.
            defaultApplicationRate = value
        } else if (value is Long) {
            defaultApplicationRate = value.toDouble()
        }

        value = data["defaultApplicationRateUnits"]

        if (value is Int) {
            defaultApplicationRateUnits = value
        } else if (value is Long) {
            defaultApplicationRateUnits = value.toInt()
        }

        value = data["inventory"]
        if (value is Double) {
            inventory = value
        } else if (value is Long) {
            inventory = value.toDouble()
        }

        value = data["inventoryUnits"]
        if (value is Int) {
            inventoryUnits = value
        } else if (value is Long) {
            inventoryUnits = value.toInt()
        }

        value = data["currentInventoryUnits"]
        if (value is Int) {
            currentInventoryUnits = value
        } else if (value is Long) {
            currentInventoryUnits = value.toInt()
        }


        // An Int or Long is taken here. A Double leaves the period at 0.
        value = data["withholdingPeriod"]
        if (value is Int) {
            withholdingPeriod = value
        } else if (value is Long) {
            withholdingPeriod = value.toInt()
        }

        value = data["withholdingPeriodGrazing"]
        if (value is Int) {
            withholdingPeriodGrazing = value
        } else if (value is Long) {
            withholdingPeriodGrazing = value.toInt()
        }

        value = data["batchNumbers"]
        if (value is HashMap<*, *>) {
            value.forEach {
                if (it.key is String && it.value is HashMap<*, *>) {
                    // it.key.toString() gives the same string as a cast, because of the is-String
                    // check just above.
                    addBatchNumber(BatchNumber(it.key.toString(), it.value as HashMap<String, Any?>))
                }
            }
        }

        value = data["files"]
        if (value is HashMap<*, *>) {
            value.forEach {
                if (it.key is String && it.value is HashMap<*, *>) {
                    addFile(it.key.toString(), it.value as HashMap<String, Any?>)
                }
            }
        }

        value = data["barcodes"]
        if (value is HashMap<*, *>) {
            barcodes.clear()
            (value as HashMap<String, Any?>).forEach {
                if (it.key is String) {
                    barcodes.add(it.key)
                }
            }
        }

    }

    @Suppress("UNCHECKED_CAST")
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        // Any snapshot whose value is a map is read as a whole node, whatever its key. Only a leaf
        // child reaches the key-matching branches below.
        if (data is HashMap<*, *>) {
            val hashMap = data as HashMap<String, Any?>

            var value = hashMap["name"]
            if (value is String) {
                name = value
            }

            value = hashMap["actives"]
            if (value is String) {
                actives = value
            }

            value = hashMap["currentBatchNo"]
            if (value is String) {
                currentBatchNo = value
            }

            value = hashMap["currentBatchId"]
            if (value is String) {
                currentBatchId = value
            }

            value = hashMap["resistanceGroup"]
            if (value is String) {
                resistanceGroup = value
            }

            value = hashMap["archived"]
            if (value is Boolean) {
                archived = value
            }

            // Unit and period fields also accept a Double, truncated by toInt, so 3.9 becomes 3.
            value = hashMap["defaultApplicationRateUnits"]
            if (value is Long) {
                defaultApplicationRateUnits = value.toInt()
            } else if (value is Double) {
                defaultApplicationRateUnits = value.toInt()
            } else if (value is Int) {
                defaultApplicationRateUnits = value
            }

            value = hashMap["inventoryUnits"]
            if (value is Long) {
                inventoryUnits = value.toInt()
            } else if (value is Double) {
                inventoryUnits = value.toInt()
            } else if (value is Int) {
                inventoryUnits = value
            }

            value = hashMap["currentInventoryUnits"]
            if (value is Long) {
                currentInventoryUnits = value.toInt()
            } else if (value is Double) {
                currentInventoryUnits = value.toInt()
            } else if (value is Int) {
                currentInventoryUnits = value
            }

            value = hashMap["withholdingPeriod"]
            if (value is Long) {
                withholdingPeriod = value.toInt()
            } else if (value is Double) {
                withholdingPeriod = value.toInt()
            } else if (value is Int) {
                withholdingPeriod = value
            }

            value = hashMap["withholdingPeriodGrazing"]
            if (value is Long) {
                withholdingPeriodGrazing = value.toInt()
            } else if (value is Double) {
                withholdingPeriodGrazing = value.toInt()
            } else if (value is Int) {
                withholdingPeriodGrazing = value
            }

            // Rate and inventory take only Long or Double, because Firebase gives whole numbers as
            // Long.
            value = hashMap["defaultApplicationRate"]
            if (value is Long) {
                defaultApplicationRate = value.toDouble()
            } else if (value is Double) {
                defaultApplicationRate = value
            }

            value = hashMap["inventory"]
            if (value is Long) {
                inventory = value.toDouble()
            } else if (value is Double) {
                inventory = value
            }

        } else if (snapshot.key == "name") {
            // A single-child snapshot: the key names the field and the value is its new content.
            // For example, key "name" with value "Spray A" sets only name.
            val value = snapshot.value
            if (value is String) {
                name = value
            }
        } else if (snapshot.key == "actives") {
            val value = snapshot.value
            if (value is String) {
                actives = value
            }
        } else if (snapshot.key == "currentBatchNo") {
            val value = snapshot.value
            if (value is String) {
                currentBatchNo = value
            }
        } else if (snapshot.key == "currentBatchId") {
            val value = snapshot.value
            if (value is String) {
                currentBatchId = value
            }
        } else if (snapshot.key == "resistanceGroup") {
            val value = snapshot.value
            if (value is String) {
                resistanceGroup = value
            }
        } else if (snapshot.key == "archived") {
            val value = snapshot.value
            if (value is Boolean) {
                archived = value
            }
        } else if (snapshot.key == "defaultApplicationRateUnits") {
            val value = snapshot.value
            if (value is Long) {
                defaultApplicationRateUnits = value.toInt()
            } else if (value is Double) {
                defaultApplicationRateUnits = value.toInt()
            } else if (value is Int) {
                defaultApplicationRateUnits = value
            }
        } else if (snapshot.key == "inventoryUnits") {
            val value = snapshot.value
            if (value is Long) {
                inventoryUnits = value.toInt()
            } else if (value is Double) {
                inventoryUnits = value.toInt()
            } else if (value is Int) {
                inventoryUnits = value
            }
        } else if (snapshot.key == "currentInventoryUnits") {
            val value = snapshot.value
            if (value is Long) {
                currentInventoryUnits = value.toInt()
            } else if (value is Double) {
                currentInventoryUnits = value.toInt()
            } else if (value is Int) {
                currentInventoryUnits = value
            }
        } else if (snapshot.key == "withholdingPeriod") {
            val value = snapshot.value
            if (value is Long) {
                withholdingPeriod = value.toInt()
            } else if (value is Double) {
                withholdingPeriod = value.toInt()
            } else if (value is Int) {
                withholdingPeriod = value
            }
        } else if (snapshot.key == "withholdingPeriodGrazing") {
            val value = snapshot.value
            if (value is Long) {
                withholdingPeriodGrazing = value.toInt()
            } else if (value is Double) {
                withholdingPeriodGrazing = value.toInt()
            } else if (value is Int) {
                withholdingPeriodGrazing = value
            }
        } else if (snapshot.key == "defaultApplicationRate") {
            val value = snapshot.value
            if (value is Long) {
                defaultApplicationRate = value.toDouble()
            } else if (value is Double) {
                defaultApplicationRate = value
            }
        } else if (snapshot.key == "inventory") {
            val value = snapshot.value
            if (value is Long) {
                inventory = value.toDouble()
            } else if (value is Double) {
                inventory = value
            }
        }
    }

    /**
     * The same map is applied locally and then sent to the node, with a barcodes list sent as a map
     * of all barcodes, so its keys must be the database field names. Barcodes are only added here, never removed, and duplicates are
     * ignored by addBarcode. An empty map changes nothing and sends nothing.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {

            var value = updates["name"]
            if (value is String) {
                name = value
            }

            value = updates["archived"]
            if (value is Boolean) {
                archived = value
            }

            value = updates["actives"]
            if (value is String) {
                actives = value
            }

            value = updates["currentBatchId"]
            if (value is String) {
                currentBatchId = value
            }

            value = updates["currentBatchNo"]
            if (value is String) {
                currentBatchNo = value
            }

            value = updates["resistanceGroup"]
            if (value is String) {
                resistanceGroup = value
            }

            value = updates["defaultApplicationRate"]
            // Only a Double is applied locally. A Long such as 5L is skipped here, yet it is still
            // sent, because sent copies every entry of updates.
            if (value is Double) {
                defaultApplicationRate = value
            }

            value = updates["defaultApplicationRateUnits"]
            if (value is Int) {
                defaultApplicationRateUnits = value
            } else if (value is Long) {
                defaultApplicationRateUnits = value.toInt()
            }

            value = updates["inventory"]
            if (value is Double) {
                inventory = value
            }

            value = updates["inventoryUnits"]
            if (value is Int) {
                inventoryUnits = value
            } else if (value is Long) {
                inventoryUnits = value.toInt()
            }

            value = updates["currentInventoryUnits"]
            if (value is Int) {
                currentInventoryUnits = value
            } else if (value is Long) {
                currentInventoryUnits = value.toInt()
            }

            value = updates["withholdingPeriod"]
            // Only an Int is applied. A Long period is sent to the node but not applied locally.
            if (value is Int) {
                withholdingPeriod = value
            }

            value = updates["withholdingPeriodGrazing"]
            if (value is Int) {
                withholdingPeriodGrazing = value
            }

            value = updates["barcodes"]
            // The copy is made before the barcodes entry is replaced, so the caller's map keeps
            // its list.
            val sent = HashMap<String, Any?>(updates)
            if (value is ArrayList<*>) {
                value.forEach { item ->
                    if (item is String) {
                        addBarcode(item)
                    }
                }
                // Barcodes are stored as map keys set to true, the shape the constructors read.
                sent["barcodes"] = HashMap<String, Any>(barcodes.associateWith { true })
            }

            if (url.isNotEmpty()) {
                // updateChildren writes only the listed children and leaves the node's other
                // children as they are.
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(sent as Map<String, Any?>)
            }
        }
    }

    /**
     * Writes the scalar fields plus barcodes and batchNumbers in one updateChildren call. Depots,
     * files and notes are not included, so those children on the node stay as they are.
     */
    fun commit() {
        val updates = hashMapOf<String, Any?>(
            "name" to name,
            "archived" to archived,
            "actives" to actives,
            "currentBatchNo" to currentBatchNo,
            "currentBatchId" to currentBatchId,
            "resistanceGroup" to resistanceGroup,
            "defaultApplicationRate" to defaultApplicationRate,
            "defaultApplicationRateUnits" to defaultApplicationRateUnits,
            "inventory" to inventory,
            "inventoryUnits" to inventoryUnits,
            "currentInventoryUnits" to currentInventoryUnits,
            "withholdingPeriod" to withholdingPeriod,
            "withholdingPeriodGrazing" to withholdingPeriodGrazing
        )

        // Barcodes go out in the stored shape, each a key set to true. For example, ["123", "456"]
        // becomes {"123": true, "456": true}.
        if (barcodes.count() > 0) {
            val barcodesDictionary = HashMap<String, Any>()
            for (barcode in barcodes) {
                barcodesDictionary[barcode] = true
            }
            updates["barcodes"] = barcodesDictionary
        } else {
            // An empty list still sends the key, which replaces whatever barcodes the node held.
            updates["barcodes"] = HashMap<String, Any?>()
        }

        if (batchNumbers.count() > 0) {
            val batchNumbersDictionary = HashMap<String, Any?>()
            for (batchNumber in batchNumbers) {
                // Batch numbers with an empty id are skipped, because the id becomes the child
                // key.
                if (batchNumber.id.isNotEmpty()) {
                    val updatesDictionary = hashMapOf<String, Any?>(
                        "name" to batchNumber.name,
                        "dom" to batchNumber.dom,
                        "updatedDate" to batchNumber.updatedDate
                    )
                    batchNumbersDictionary[batchNumber.id] = updatesDictionary
                }
            }
            updates["batchNumbers"] = batchNumbersDictionary
        } else {
            // In updateChildren a null value deletes the batchNumbers child.
            updates["batchNumbers"] = null
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    fun addBarcode(barcode: String) {
        // Linear scan with exact string equality, so barcodes that differ only in case or
        // whitespace count as different.
        val index = barcodes.indexOfFirst { it == barcode }
        if (index == -1) {
            barcodes.add(barcode)
        }
    }

    fun removeBarcode(barcode: String) {
        val index = barcodes.indexOfFirst { it == barcode }
        // Removes only the first match, and addBarcode keeps at most one.
        if (index > -1) {
            barcodes.removeAt(index)
        }
    }

    fun addBatchNumber(batchNumber: BatchNumber) {
        // Upsert by id: an existing entry is replaced in place and keeps its position in the list.
        val index = batchNumbers.indexOfFirst { it.id == batchNumber.id }
        if (index == -1) {
            batchNumbers.add(batchNumber)
        } else {
            batchNumbers[index] = batchNumber
        }
    }

    fun removeBatchNumber(batchNumber: BatchNumber) {
        val index = batchNumbers.indexOfFirst { it.id == batchNumber.id }
        if (index > -1) {
            batchNumbers.removeAt(index)
        }
    }

    fun addFile(id: String, data: HashMap<String, Any?>) {
        val file = ActivityFileStorage(id, data)
        // Set before the upsert, so both a new entry and a replacing entry carry this chemical's
        // reference.
        file.setFileReference(FirebaseStorageOrigin.Chemical, this.id)

        // Upsert by file id, the same pattern as addBatchNumber.
        val index = files.indexOfFirst { it.id == id }
        if (index > -1) {
            files[index] = file
        } else {
            files.add(file)
        }
    }

    fun defaultApplicationRateUnits(): ApplicationRateUnits {
        // Looks up the enum by the stored ordinal. When the lookup yields null, lHa is returned.
        return ApplicationRateUnits.valueOf(defaultApplicationRateUnits) ?: ApplicationRateUnits.lHa
    }

    fun inventoryUnits(): TankUnits {
        return TankUnits.valueOf(inventoryUnits) ?: TankUnits.Litres
    }

    fun currentInventoryUnits(): TankUnits {
        return TankUnits.valueOf(currentInventoryUnits) ?: TankUnits.Litres
    }

    fun icon(): Int {
        // Both zero and negative inventory show the unfilled icon.
        return if (inventory > 0) R.drawable.ic_chemicals_filled else R.drawable.ic_chemicals
    }

    fun colour(): Int {
        // Zero counts as non-negative and keeps the normal colour.
        return if (inventory < 0) R.color.inventory_negative else R.color.chemical_colour
    }

    fun textColour(): Int {
        // Archived takes precedence, so an archived chemical with inventory -2.0 is grey, not red.
        return if (archived) Color.GRAY else if (inventory < 0) Color.RED else Color.BLACK
    }

    /**
     * Converts an amount in the stored inventory unit into the display unit. The raw ordinals are
     * compared, so equal units skip convertAmount and 12.5 comes back as 12.5.
     */
    fun getCurrentInventory(inAmount: Double): Double {
        return if (inventoryUnits != currentInventoryUnits) {
            val units = inventoryUnits()
            units.convertAmount(inAmount, currentInventoryUnits())
        } else {
            inAmount
        }
    }

    /**
     * Same conversion as getCurrentInventory, formatted by GeneralHelper.doubleToString and
     * followed by a space and the unit's string. The unit shown is always the one the number is
     * in.
     */
    fun getCurrentInventoryString(inAmount: Double): String {
        val units = inventoryUnits()
        return if (inventoryUnits != currentInventoryUnits) {
            val newAmount = units.convertAmount(inAmount, currentInventoryUnits())
            GeneralHelper.doubleToString(newAmount) + " " + currentInventoryUnits().string()
        } else {
            GeneralHelper.doubleToString(inAmount) + " " + units.string()
        }
    }
}
