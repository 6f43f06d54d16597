/*
 * Holds one fertiliser record: its name, form, stock level and units, attached files, nutrients
 * and barcodes. It is built in one of three ways: restored from a Parcel, read from a Firebase
 * DataSnapshot, or filled from a plain HashMap. It stays in sync through updateFromSnapshot, and
 * writes back to the database through update and commit. Those writes go to the reference stored
 * in url, so they do nothing until url is set; only the snapshot constructor and the Parcel read
 * set it. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.milenia.farmsimple.models.assets

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

/**
 * The no-argument constructor gives the defaults that every other constructor starts from and then
 * overrides field by field.
 */
class Fertiliser() : Parcelable {

    /**
     * Database key of this record; addFile passes it to each file's storage reference, so it must
     * be set before any file is added.
     */
    var id = ""
    var name = ""
    /**
     * Database reference URL as a string; when it is empty, update and commit change only local
     * state.
     */
    var url = ""
    var form = Form.Granular
    var inventoryUnits = TankUnits.Kilograms
    var currentInventoryUnits = TankUnits.Kilograms
    var files = ArrayList<ActivityFileStorage>()
    var nutrients = ArrayList<Nutrient>()
    /**
     * Barcodes are kept as a list without duplicates locally but stored in the database as the
     * keys of a map whose values are true.
     */
    var barcodes = ArrayList<String>()

    var archived = false
    var inventory = 0.0

    /**
     * Reads fields in the same order writeToParcel writes them: id, archived, name, url, form,
     * inventory, both unit ordinals, files, nutrients, barcodes. Any change to one method must be
     * mirrored in the other.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        archived = parcel.readByte() != 0.toByte()
        name = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        form = Form.fromInt(parcel.readInt())
        inventory = parcel.readDouble()
        inventoryUnits = TankUnits.fromInt(parcel.readInt())
        currentInventoryUnits = TankUnits.fromInt(parcel.readInt())
        @Suppress("UNCHECKED_CAST")
        files = parcel.readArrayList(
            ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        @Suppress("UNCHECKED_CAST")
        nutrients = parcel.readArrayList(
            Nutrient::class.java.classLoader) as ArrayList<Nutrient>
        // Fills the existing barcodes list in place rather than replacing it.
        parcel.readStringList(barcodes)
    }

    /**
     * The snapshot's ref becomes url, which ties later update and commit calls to this node. A
     * snapshot whose value is not a map leaves every field except id and url at its default.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        this.url = snapshot.ref.toString()
        when (val value = snapshot.value) {
            is HashMap<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as Map<String, Any>
                name = map["name"] as? String ?: ""
                archived = map["archived"] as? Boolean ?: false
                // Database integers arrive as Long; any missing or non-integer form falls back to
                // Granular.
                form = when (val fm = map["form"]) {
                    is Long -> Form.fromInt(fm.toInt())
                    is Int -> Form.fromInt(fm)
                    else -> Form.Granular
                }
                // A whole-number stock such as 5 may come back as Long 5, which becomes 5.0 here;
                // any other type leaves 0.0.
                inventory = when (val inv = map["inventory"]) {
                    is Long -> inv.toDouble()
                    is Double -> inv
                    else -> 0.0
                }
                inventoryUnits = when (val iu = map["inventoryUnits"]) {
                    is Long -> TankUnits.fromInt(iu.toInt())
                    is Int -> TankUnits.fromInt(iu)
                    else -> TankUnits.Kilograms
                }
                // A missing currentInventoryUnits takes the value just read for inventoryUnits,
                // not Kilograms.
                currentInventoryUnits = when (val ciu = map["currentInventoryUnits"]) {
                    is Long -> TankUnits.fromInt(ciu.toInt())
                    is Int -> TankUnits.fromInt(ciu)
                    else -> inventoryUnits
                }
                (map["files"] as? HashMap<*, *>)?.let { inFiles ->
                    files.clear()
                    // Entries whose key is not a String or whose value is not a map are skipped
                    // silently.
                    inFiles.forEach { (k, v) ->
                        if (k is String && v is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            addFile(k, v as HashMap<String, Any>)
                        }
                    }
                    // Files are ordered by fileName, so the database map's iteration order does
                    // not matter.
                    if (files.size > 1) {
                        files.sortBy { it.fileName }
                    }
                }
                (map["nutrients"] as? HashMap<*, *>)?.let { inNutrients ->
                    nutrients.clear()
                    inNutrients.forEach { (k, v) ->
                        if (k is String && v is HashMap<*, *>) {
                            @Suppress("UNCHECKED_CAST")
                            nutrients.add(Nutrient(k, v as HashMap<String, *>))
                        }
                    }
                }
                (map["barcodes"] as? HashMap<*, *>)?.let { inBarcodes ->
                    barcodes.clear()
                    // Only the keys of the barcodes map are used; their values are ignored.
                    inBarcodes.forEach { (k, _) ->
                        if (k is String) {
                            barcodes.add(k)
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Unlike the snapshot constructor, this one reads form and the unit fields only as Int and
     * inventory only as Double. A Long or other type leaves the default, and a missing
     * currentInventoryUnits stays Kilograms. url is not set, so update and commit will not write
     * to the database.
     */
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        name = ""
        archived = false
        form = Form.Granular
        inventory = 0.0
        inventoryUnits = TankUnits.Kilograms
        currentInventoryUnits = TankUnits.Kilograms
        nutrients.clear()
        barcodes.clear()
        // id is set before the files loop because addFile uses it for each file's storage
        // reference.
        id = inputId
        (data["name"] as? String)?.let { inValue ->
            name = inValue
        }
        (data["archived"] as? Boolean)?.let { inValue ->
            archived = inValue
        }
        (data["form"] as? Int)?.let { inValue ->
            form = Form.fromInt(inValue)
        }
        (data["inventory"] as? Double)?.let { inValue ->
            inventory = inValue
        }
        (data["inventoryUnits"] as? Int)?.let { inValue ->
            inventoryUnits = TankUnits.fromInt(inValue)
        }
        (data["currentInventoryUnits"] as? Int)?.let { inValue ->
            currentInventoryUnits = TankUnits.fromInt(inValue)
        }
        (data["files"] as? HashMap<*, *>)?.let { inFiles ->
            inFiles.forEach { (k, v) ->
                if (k is String && v is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    addFile(k, v as HashMap<String, Any>)
                }
            }
            if (files.size > 1) {
                files.sortBy { it.fileName }
            }
        }
        (data["nutrients"] as? HashMap<*, *>)?.let { inNutrients ->
            inNutrients.forEach { (k, v) ->
                if (k is String && v is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    nutrients.add(Nutrient(k, v as HashMap<String, Any>))
                }
            }
        }
        (data["barcodes"] as? HashMap<*, *>)?.let { inBarcodes ->
            barcodes.clear()
            inBarcodes.forEach { (k, _) ->
                if (k is String) {
                    barcodes.add(k)
                }
            }
        }
    }

    /**
     * Enums are written as ordinals, so the Parcel constructor relies on Form.fromInt and
     * TankUnits.fromInt mapping those ordinals back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (archived) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeInt(form.ordinal)
        parcel.writeDouble(inventory)
        parcel.writeInt(inventoryUnits.ordinal)
        parcel.writeInt(currentInventoryUnits.ordinal)
        parcel.writeList(files)
        parcel.writeList(nutrients)
        parcel.writeStringList(barcodes)
    }

    /**
     * No file descriptors are written, so the standard value 0 is returned.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Applies a change event to this object. A map value updates only the keys present in it and
     * never touches files, nutrients or barcodes. Any other value is treated as a single child
     * whose key names the field.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val value = snapshot.value
        when (value) {
            is HashMap<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as Map<String, Any>
                (map["name"] as? String)?.let { inValue ->
                    name = inValue
                }
                (map["archived"] as? Boolean)?.let { inValue ->
                    archived = inValue
                }
                // Double is also accepted here and truncated by toInt, so 2.0 selects ordinal 2;
                // any other type leaves form unchanged.
                when (val fm = map["form"]) {
                    is Long -> form = Form.fromInt(fm.toInt())
                    is Double -> form = Form.fromInt(fm.toInt())
                    is Int -> form = Form.fromInt(fm)
                }
                when (val iu = map["inventoryUnits"]) {
                    is Long -> inventoryUnits = TankUnits.fromInt(iu.toInt())
                    is Double -> inventoryUnits = TankUnits.fromInt(iu.toInt())
                    is Int -> inventoryUnits = TankUnits.fromInt(iu)
                }
                when (val ciu = map["currentInventoryUnits"]) {
                    is Long -> currentInventoryUnits = TankUnits.fromInt(ciu.toInt())
                    is Double -> currentInventoryUnits = TankUnits.fromInt(ciu.toInt())
                    is Int -> currentInventoryUnits = TankUnits.fromInt(ciu)
                }
                // Unlike the constructor, a missing or unexpected inventory keeps the current
                // value instead of resetting to 0.0.
                when (val inv = map["inventory"]) {
                    is Long -> inventory = inv.toDouble()
                    is Double -> inventory = inv
                }
            }
            else -> {
                // Each check pairs the snapshot key with a type test, so a value of the wrong type
                // for its key is ignored.
                if (snapshot.key == "name" && value is String) {
                    name = value
                }
                if (snapshot.key == "archived" && value is Boolean) {
                    archived = value
                }
                if (snapshot.key == "form") {
                    when (value) {
                        is Long -> form = Form.fromInt(value.toInt())
                        is Double -> form = Form.fromInt(value.toInt())
                        is Int -> form = Form.fromInt(value)
                    }
                }
                if (snapshot.key == "inventoryUnits") {
                    when (value) {
                        is Long -> inventoryUnits = TankUnits.fromInt(value.toInt())
                        is Double -> inventoryUnits = TankUnits.fromInt(value.toInt())
                        is Int -> inventoryUnits = TankUnits.fromInt(value)
                    }
                }
                if (snapshot.key == "currentInventoryUnits") {
                    when (value) {
                        is Long -> currentInventoryUnits = TankUnits.fromInt(value.toInt())
                        is Double -> currentInventoryUnits = TankUnits.fromInt(value.toInt())
                        is Int -> currentInventoryUnits = TankUnits.fromInt(value)
                    }
                }
                if (snapshot.key == "inventory") {
                    when (value) {
                        is Long -> inventory = value.toDouble()
                        is Double -> inventory = value
                    }
                }
            }
        }
    }

    /**
     * Applies the changes locally and then pushes the same map to the database, with a barcodes
     * list sent as a map of all barcodes. Here form and the unit fields must be Int and barcodes an
     * ArrayList, unlike the snapshot formats. Files and nutrients are merged in, never cleared.
     */
    fun update(updates: HashMap<String, Any>) {
        // An empty map skips both the local changes and the database write.
        if (updates.isNotEmpty()) {
            (updates["name"] as? String)?.let { inValue ->
                name = inValue
            }
            (updates["archived"] as? Boolean)?.let { inValue ->
                archived = inValue
            }
            (updates["form"] as? Int)?.let { inValue ->
                form = Form.fromInt(inValue)
            }
            (updates["inventory"] as? Double)?.let { inValue ->
                inventory = inValue
            }
            (updates["inventoryUnits"] as? Int)?.let { inValue ->
                inventoryUnits = TankUnits.fromInt(inValue)
            }
            (updates["currentInventoryUnits"] as? Int)?.let { inValue ->
                currentInventoryUnits = TankUnits.fromInt(inValue)
            }
            (updates["files"] as? HashMap<*, *>)?.let { inFiles ->
                inFiles.forEach { (k, v) ->
                    if (k is String && v is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        addFile(k, v as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    files.sortBy { it.fileName }
                }
            }
            (updates["nutrients"] as? HashMap<*, *>)?.let { inNutrients ->
                inNutrients.forEach { (k, v) ->
                    if (k is String && v is HashMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        nutrients.add(Nutrient(k, v as HashMap<String, Any>))
                    }
                }
            }
            (updates["barcodes"] as? ArrayList<*>)?.let { inBarcodes ->
                inBarcodes.forEach { barcode ->
                    if (barcode is String) {
                        addBarcode(barcode)
                    }
                }
            }
            // The pushed map starts as a copy of updates, so every key the caller sent, including
            // files and nutrients, is written as given.
            if (url.isNotEmpty()) {
                val pushed = HashMap<String, Any>(updates)
                // The caller's list is swapped for the full merged set. For example, existing
                // ["a"] plus an update of ["b"] pushes {"a": true, "b": true}, so the stored
                // barcodes child ends up matching the local list.
                if (updates["barcodes"] is ArrayList<*>) {
                    pushed["barcodes"] = barcodes.associateWith { true }
                }
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(
                    pushed as Map<String, Any>
                )
            }
        }
    }

    /**
     * Writes the scalar fields and barcodes to url, but never files or nutrients. Enums go out as
     * ordinals, and inventory goes out as a Double.
     */
    fun commit() {
        val data = hashMapOf<String, Any>(
            "name" to name,
            "archived" to archived,
            "form" to form.ordinal,
            "inventory" to inventory,
            "inventoryUnits" to inventoryUnits.ordinal,
            "currentInventoryUnits" to currentInventoryUnits.ordinal
        )
        // barcodes is always included in the write: as a map of each barcode to true, or as an
        // empty map when there are none.
        if (barcodes.size > 0) {
            val barcodeData = HashMap<String, Boolean>()
            barcodes.forEach { barcode ->
                barcodeData[barcode] = true
            }
            data["barcodes"] = barcodeData
        } else {
            data["barcodes"] = HashMap<String, HashMap<String, Boolean>>()
        }
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(
                data as Map<String, Any>
            )
        }
    }

    /**
     * Appends only when the barcode is not already in the list, which keeps the list free of
     * duplicates.
     */
    fun addBarcode(barcode: String) {
        val index = barcodes.indexOfFirst { it == barcode }
        if (index == -1) {
            barcodes.add(barcode)
        }
    }

    /**
     * Removes the first equal entry; a barcode that is not present is a no-op.
     */
    fun removeBarcode(barcode: String) {
        val index = barcodes.indexOfFirst { it == barcode }
        if (index > -1) {
            barcodes.removeAt(index)
        }
    }

    /**
     * Joins each nutrient as its name followed by its value and a percent sign in brackets,
     * separated by ", ". For example, N with 12.0 becomes "N (" + doubleToString(12.0) + "%)";
     * with no nutrients the result is the empty string.
     */
    fun nutrientsList(): String {
        if (nutrients.isNotEmpty()) {
            val result = ArrayList<String>()
            nutrients.forEach {
                result.add(it.name + " (" + GeneralHelper.Factory.doubleToString(it.value) + "%)")
            }
            return result.joinToString()
        }
        return ""
    }

    /**
     * Wraps the raw map in an ActivityFileStorage tied to this fertiliser's id. A file with the
     * same id replaces the existing entry in place; otherwise it is appended. Callers sort
     * afterwards if they need fileName order.
     */
    fun addFile(id: String, data: HashMap<String, Any>) {
        val storedFile = ActivityFileStorage(id, data)
        storedFile.setFileReference(FirebaseStorageOrigin.Fertiliser, this.id)
        val fileIndex = files.indexOfFirst { it.id == id }
        if (fileIndex > -1) {
            files[fileIndex] = storedFile
        } else {
            files.add(storedFile)
        }
    }

    /**
     * Any positive stock gives the filled icon; zero or negative stock gives the outline icon.
     */
    fun icon(): Int {
        return when {
            inventory > 0 -> R.drawable.ic_fertilisers_filled
            else -> R.drawable.ic_fertilisers
        }
    }

    /**
     * Returns a colour resource id, not a colour value; only a negative stock changes it.
     */
    fun colour(): Int {
        return when {
            inventory < 0.0 -> R.color.inventory_negative
            else -> R.color.fertiliser_colour
        }
    }

    /**
     * Returns a colour value; archived takes precedence, so an archived record with negative stock
     * is grey, not red.
     */
    fun textColour(): Int {
        return when {
            archived -> Color.GRAY
            inventory < 0.0 -> Color.RED
            else -> Color.BLACK
        }
    }

    /**
     * Looks the field up again by its ordinal through TankUnits.valueOf and falls back to
     * Kilograms when that lookup returns null.
     */
    fun currentInventoryUnits(): TankUnits {
        return TankUnits.valueOf(currentInventoryUnits.ordinal) ?: TankUnits.Kilograms
    }

    /**
     * The companion must be named CREATOR for Android to find it when rebuilding a Fertiliser from
     * a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Fertiliser> {
        override fun createFromParcel(parcel: Parcel): Fertiliser {
            return Fertiliser(parcel)
        }

        /**
         * Returns an array of nulls of the requested size, as the Parcelable contract requires.
         */
        override fun newArray(size: Int): Array<Fertiliser?> {
            return arrayOfNulls(size)
        }
    }
}
