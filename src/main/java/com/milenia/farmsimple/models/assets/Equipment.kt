/*
 * Models one piece of farm equipment as a mutable record that can be built from a database
 * snapshot, patched with a map of changes, and passed between Android components as a Parcel. The
 * snapshot constructor and update both read untyped map values and accept a field only when its
 * runtime type matches, so missing or mistyped keys fall back to defaults or leave the field
 * unchanged. Attached files go through addFile, which ties each file to this record's id and
 * replaces any entry with the same id. The url field links the object back to its database node,
 * and update writes changes there only when it is set.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class Equipment() : Parcelable {
    var id: String = ""
    var brand: String = ""
    var name: String = ""
    var year: Int = -1 // -1 means no year set
    var serial: String = ""
    var type: String = "" // free-text type, separate from equipmentType
    var regoNumber: String = ""
    var regoExpiry: String = ""
    var notes: String = ""
    var url: String = "" // reference to firebase
    var fuelable: Boolean = true
    /**
     * Holds an EquipmentType ordinal rather than the enum, so it is saved to the database and the
     * Parcel as a plain number; equipmentType() converts it back.
     */
    var equipmentType: Int = EquipmentType.General.ordinal
    var files: ArrayList<ActivityFileStorage> = arrayListOf()
    var archived: Boolean = false

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value. Null strings become empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        brand = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        year = parcel.readInt()
        serial = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        regoNumber = parcel.readString() ?: ""
        regoExpiry = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        fuelable = parcel.readByte() != 0.toByte()
        archived = parcel.readByte() != 0.toByte()
        equipmentType = parcel.readInt()
        // readArrayList returns an untyped list, so it is cast here, using ActivityFileStorage's
        // class loader to rebuild the entries written by writeList.
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
    }

    // Load from a firebase snapshot
    constructor(id: String, snapshot: DataSnapshot) : this() {
        // id is set before the files are parsed because addFile uses it to build each file's
        // storage reference.
        this.id = id
        // Keeps the node location as a string so update can reach the same node later through
        // getReferenceFromUrl.
        this.url = snapshot.ref.toString()

        val data = snapshot.value
        // Anything other than a map, such as a null value for a missing node, leaves every field
        // at its default.
        if (data is HashMap<*, *>) {

            brand = when (val value = data["brand"]) {
                is String -> value
                else -> ""
            }

            name = when (val value = data["name"]) {
                is String -> value
                else -> ""
            }

            // Whole numbers come back from the database as Long, so year and equipmentType are
            // matched as Long and narrowed to Int; any other type gives -1 here.
            year = when (val value = data["year"]) {
                is Long -> value.toInt()
                else -> -1
            }

            serial = when (val value = data["serial"]) {
                is String -> value
                else -> ""
            }

            type = when (val value = data["type"]) {
                is String -> value
                else -> ""
            }

            regoNumber = when (val value = data["regoNumber"]) {
                is String -> value
                else -> ""
            }

            regoExpiry = when (val value = data["regoExpiry"]) {
                is String -> value
                else -> ""
            }

            notes = when (val value = data["notes"]) {
                is String -> value
                else -> ""
            }

            fuelable = when (val value = data["fuelable"]) {
                is Boolean -> value
                else -> true
            }

            archived = when (val value = data["archived"]) {
                is Boolean -> value
                else -> false
            }

            equipmentType = when (val value = data["equipmentType"]) {
                is Long -> value.toInt()
                else -> EquipmentType.General.ordinal
            }

            // Files are stored as a map keyed by file id; entries whose key or value has the wrong
            // type are skipped.
            val list = data["files"]
            if (list is HashMap<*, *>) {
                files.clear()

                for ((fileID, fileData) in list) {
                    if (fileID is String) {
                        if (fileData is HashMap<*, *>) {
                            addFile(fileID, fileData as HashMap<String, Any>)
                        }
                    }
                }

                // Map order carries no meaning, so the list is sorted by file name; for example,
                // files named b.pdf and a.jpg end up as a.jpg, b.pdf.
                if (files.size > 1) {
                    files.sortBy { it.fileName }
                }
            }
        }
    }

    /**
     * Applies a partial change set locally, then sends the same map to the database node. Numbers
     * here must be Int, unlike the Long values read from a snapshot; keys with other types are
     * ignored locally but are still part of the map that is sent.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {

            updates["brand"].let { value -> if (value is String) brand = value }
            updates["name"].let { value -> if (value is String) name = value }
            updates["year"].let { value -> if (value is Int) year = value }
            updates["serial"].let { value -> if (value is String) serial = value }
            updates["type"].let { value -> if (value is String) type = value }
            updates["regoNumber"].let { value -> if (value is String) regoNumber = value }
            updates["regoExpiry"].let { value -> if (value is String) regoExpiry = value }
            updates["notes"].let { value -> if (value is String) notes = value }
            updates["fuelable"].let { value -> if (value is Boolean) fuelable = value }
            updates["archived"].let { value -> if (value is Boolean) archived = value }
            updates["equipmentType"].let { value -> if (value is Int) equipmentType = value }

            // Files are merged by id through addFile; unlike snapshot loading, the list is not
            // re-sorted, and files absent from the map stay in place.
            updates["files"].let { value ->
                if (value is HashMap<*, *>) {
                    for ((fileID, fileData) in value) {
                        if (fileID is String) {
                            if (fileData is HashMap<*, *>) {
                                addFile(fileID, fileData as HashMap<String, Any>)
                            }
                        }
                    }
                }
            }
        }

        // An object never loaded from a snapshot has an empty url, so its changes stay local.
        if (url.isNotEmpty()) {
            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            reference.updateChildren(updates as Map<String, Any>)
        }
    }

    fun description(): String {
        return "$brand $name"
    }

    /**
     * Throws if the stored number is not a valid ordinal, since fromInt indexes the values array
     * directly.
     */
    fun equipmentType(): EquipmentType {
        return EquipmentType.fromInt(equipmentType)
    }

    /**
     * With no registration expiry this shows "None"; otherwise GeneralHelper reformats the stored
     * date string.
     */
    fun dateString(): String {
        return if (regoExpiry.isNotEmpty()) GeneralHelper.stringDateToString(regoExpiry) else "None"
    }

    /**
     * Numeric form of the expiry, or 0.0 when none is set.
     */
    fun dateDouble(): Double {
        return if (regoExpiry.isNotEmpty()) GeneralHelper.stringDateToDouble(regoExpiry) else 0.0
    }

    /**
     * A file whose id already exists replaces the old entry at its current position; otherwise it
     * is appended. For example, with files [f1, f2], adding f2 again keeps the list length at 2.
     */
    fun addFile(id: String, data: HashMap<String, Any>) {
        val file = ActivityFileStorage(id, data)
        file.setFileReference(FirebaseStorageOrigin.Equipment, this.id)

        val index = files.indexOfFirst { it.id == id }

        if (index > -1) {
            files[index] = file
        } else {
            files.add(file)
        }
    }

    /**
     * This field order is what the Parcel constructor reads back; booleans are written as single
     * bytes, 1 for true and 0 for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(brand)
        parcel.writeString(name)
        parcel.writeInt(year)
        parcel.writeString(serial)
        parcel.writeString(type)
        parcel.writeString(regoNumber)
        parcel.writeString(regoExpiry)
        parcel.writeString(notes)
        parcel.writeString(url)
        parcel.writeByte(if (fuelable) 1 else 0)
        parcel.writeByte(if (archived) 1 else 0)
        parcel.writeInt(equipmentType)
        parcel.writeList(files)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field to rebuild Parcelables, so this companion must keep
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<Equipment> {
        override fun createFromParcel(parcel: Parcel): Equipment {
            return Equipment(parcel)
        }

        override fun newArray(size: Int): Array<Equipment?> {
            return arrayOfNulls(size)
        }
    }
}
