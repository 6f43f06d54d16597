/*
 * Holds one qualification record for an operator and can be built from a Firebase Realtime
 * Database snapshot, from a local map of field values, or from a Parcel. The snapshot constructor
 * keeps the snapshot's reference URL in url, and update() later changes the fields and, when url
 * is non-empty, writes the same map to that database location. updateFromSnapshot and
 * removeFromSnapshot apply child events, which arrive either as a whole map of fields or as one
 * keyed value, and also add or remove entries under the "files" child. Attached files are
 * ActivityFileStorage entries matched by id, replaced in place by addFile and sorted by fileName
 * after a full rebuild. Dates are doubles that the string methods read as seconds since the epoch.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat

class Qualification(): Parcelable {
    //Identifiers
    var id = ""
    /**
     * Defaults to true for a new record, but the snapshot constructor falls back to false when the
     * "expires" key is absent.
     */
    var expires = true
    var operatorId = ""
    var operatorName = ""

    //Data
    var name = ""
    var provider = ""
    var referenceNo = ""
    var notes = ""
    /**
     * Holds a QualificationType ordinal, not the enum itself; type() maps it back and falls back
     * to Generic when no entry has that ordinal.
     */
    var type = QualificationType.Generic.ordinal
    /**
     * Full database reference URL; while it is empty, update() changes only the local fields.
     */
    var url = ""
    var files = ArrayList<ActivityFileStorage>()
    /**
     * Seconds since the epoch, where 0.0 means not set, as the date string methods show.
     */
    var issuedDate = 0.0
    var expiryDate = 0.0

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two must change
     * together or values land in the wrong fields; null strings become empty.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        expires = parcel.readByte() != 0.toByte()
        issuedDate = parcel.readDouble()
        expiryDate = parcel.readDouble()
        operatorId = parcel.readString() ?: ""
        operatorName = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        provider = parcel.readString() ?: ""
        referenceNo = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        type = parcel.readInt()
        url = parcel.readString() ?: ""
        // Uses the ActivityFileStorage class loader so the list's parcelled entries can be
        // recreated.
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (expires) 1 else 0)
        parcel.writeDouble(issuedDate)
        parcel.writeDouble(expiryDate)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)
        parcel.writeString(name)
        parcel.writeString(provider)
        parcel.writeString(referenceNo)
        parcel.writeString(notes)
        parcel.writeInt(type)
        parcel.writeString(url)
        parcel.writeList(files)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static field of that name to
     * rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<Qualification> {
        override fun createFromParcel(parcel: Parcel): Qualification {
            return Qualification(parcel)
        }

        override fun newArray(size: Int): Array<Qualification?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Sets id and url before it checks the value, so a snapshot whose value is not a map still
     * yields a record with its id and location and default data.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(id: String, snapshot: DataSnapshot): this() {
        this.id = id
        url = snapshot.getRef().toString()

        val dictionary = snapshot.value
        if (dictionary !is HashMap<*,*>) return
        dictionary as Map<String, Any>

        expires = dictionary["expires"] as? Boolean ?: false
        issuedDate = GeneralHelper.getDateValue(dictionary["issuedDate"])
        expiryDate = GeneralHelper.getDateValue(dictionary["expiryDate"])
        operatorId = dictionary["operatorId"] as? String ?: ""
        operatorName = dictionary["operatorName"] as? String ?: ""
        name = dictionary["name"] as? String ?: ""
        provider = dictionary["provider"] as? String ?: ""
        referenceNo = dictionary["referenceNo"] as? String ?: ""
        notes = dictionary["notes"] as? String ?: ""
        // Whole numbers arrive from the database as Long, so they are narrowed to Int; e.g. 3L
        // gives 3, which is Truck, and a missing or non-numeric value gives the Generic ordinal.
        type = when (val value = dictionary["type"]) {
            is Long -> value.toInt()
            is Int -> value
            else -> QualificationType.Generic.ordinal
        }

        //Files
        val subFiles = dictionary["files"]
        // A missing or non-map "files" child ends construction with no files.
        if (subFiles !is HashMap<*,*>) return

        files.clear()
        for ((id,data) in subFiles.entries) {
            // Entries under "files" are keyed by file id; a non-string key or a non-map value is
            // skipped.
            if (id !is String || data !is HashMap<*, *>) continue
            data as HashMap<String, Any>
            addFile(id.toString(), data)
        }

        // Sorting gives a fixed order by fileName whatever order the map iterated in.
        if (files.count() > 1) files.sortBy { it.fileName }
    }

    /**
     * update() runs while url is still empty, so these values are applied only locally and are not
     * written to the database; url is assigned afterwards.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>): this() {
        id = inId
        update(updates)
        url = inUrl
    }

    /**
     * A key overwrites a field only when its value has the expected type; otherwise the current
     * value is kept.
     */
    fun update(updates: HashMap<String, Any>) {
        //Local
        if (updates.isNotEmpty()) {
            expires = updates["expires"] as? Boolean ?: expires
            val issuedDate = updates["issuedDate"]
            // Dates are accepted only as Double or Long; any other type leaves the stored date as
            // it is.
            if (issuedDate is Double || issuedDate is Long) {
                this.issuedDate = GeneralHelper.getDateValue(updates["issuedDate"])
            }
            val expiryDate = updates["expiryDate"]
            if (expiryDate is Double || expiryDate is Long) {
                this.expiryDate = GeneralHelper.getDateValue(updates["expiryDate"])
            }
            operatorId = updates["operatorId"] as? String ?: operatorId
            operatorName = updates["operatorName"] as? String ?: operatorName
            name = updates["name"] as? String ?: name
            provider = updates["provider"] as? String ?: provider
            referenceNo = updates["referenceNo"] as? String ?: referenceNo
            notes = updates["notes"] as? String ?: notes
            // Here type is accepted only as an Int, while the snapshot paths also accept Long.
            type = updates["type"] as? Int ?: type
        }

        //Remote
        if (url.isNotEmpty()) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            // updateChildren merges just the keys in the map into the stored record, leaving other
            // children untouched.
            ref.updateChildren(updates as Map<String, Any>)
        }
    }

    /**
     * A map value is treated as the whole record or as the "files" child, and a scalar value is
     * treated as one field named by snapshot.key; a wrong-typed value is ignored in both cases.
     */
    @Suppress("UNCHECKED_CAST")
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        // <Self> Changes
        val dictionary = snapshot.value
        if (dictionary is HashMap<*, *>) {
            dictionary as Map<String, Any>

            expires = dictionary["expires"] as? Boolean ?: expires
            operatorId = dictionary["operatorId"] as? String ?: operatorId
            operatorName = dictionary["operatorName"] as? String ?: operatorName
            name = dictionary["name"] as? String ?: name
            provider = dictionary["provider"] as? String ?: provider
            referenceNo = dictionary["referenceNo"] as? String ?: referenceNo
            notes = dictionary["notes"] as? String ?: notes

            val issuedDate = dictionary["issuedDate"]
            if (issuedDate is Double || issuedDate is Long) {
                this.issuedDate = GeneralHelper.getDateValue(dictionary["issuedDate"])
            }

            val expiryDate = dictionary["expiryDate"]
            if (expiryDate is Double || expiryDate is Long) {
                this.expiryDate = GeneralHelper.getDateValue(dictionary["expiryDate"])
            }

            // Tries Long first because database numbers usually arrive that way, then Int, and
            // keeps the old type if neither matches.
            type = (dictionary["type"] as? Long)?.toInt() ?: dictionary["type"] as? Int ?: type

            //Files
            if (snapshot.key == "files") {
                files.clear()
                for ((id,data) in dictionary) {
                    if (id !is String || data !is HashMap<*, *>) continue
                    data as HashMap<String, Any>
                    addFile(id.toString(), data)
                }

                if (files.count() > 1) files.sortBy { it.fileName }
            }
        } else {
            // The snapshot key selects the field; e.g. key "type" with value 5L sets type to 5
            // (Forklift), and a String under "type" changes nothing.
            var param = dictionary

            if (snapshot.key == "expires" && param is Boolean) {
                expires = param
            }

            if (snapshot.key == "issuedDate" && (param is Double || param is Long)) {
                issuedDate = GeneralHelper.getDateValue(param)
            }

            if (snapshot.key == "expiryDate" && (param is Double || param is Long)) {
                expiryDate = GeneralHelper.getDateValue(param)
            }

            if (snapshot.key == "operatorId" && param is String) {
                operatorId = param
            }

            if (snapshot.key == "operatorName" && param is String) {
                operatorName = param
            }

            if (snapshot.key == "name" && param is String) {
                name = param
            }

            if (snapshot.key == "provider" && param is String) {
                provider = param
            }

            if (snapshot.key == "referenceNo" && param is String) {
                referenceNo = param
            }

            if (snapshot.key == "notes" && param is String) {
                notes = param
            }

            if (snapshot.key == "type" && (param is Int || param is Long)) {
                type = (param as Number).toInt()
            }
        }
    }

    /**
     * Acts only when the removed child is "files"; for each removed file id, the first local file
     * with that id is removed.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        // <Self> Changes
        val dictionary = snapshot.value
        if (dictionary !is HashMap<*, *>) return
        dictionary as Map<String, Any>

        //Files
        if (snapshot.key == "files") {
            for ((id,data) in dictionary) {
                if (id !is String || data !is HashMap<*, *>) continue
                for (file in files) {
                    if (file.id == id) {
                        // The break after remove is needed because going on with the same iterator
                        // after changing the list would throw ConcurrentModificationException.
                        files.remove(file)
                        break
                    }
                }
            }
        }
    }

    /**
     * Tags the file's storage reference with this record's id, so that id must be set before files
     * are added. A file whose id is already present replaces that entry at the same index, and any
     * other file is appended without sorting.
     */
    fun addFile(id: String, data: HashMap<String, Any>) {
        val file = ActivityFileStorage(id, data)
        file.setFileReference(FirebaseStorageOrigin.Qualification, this.id)
        var index = -1

        //Update
        for ((i,f) in files.withIndex()) {
            if (f.id == id) {
                index = i
                break
            }
        }

        if (index > -1) {
            files[index] = file
        } else {
            files.add(file)
        }
    }

    fun type(): QualificationType {
        // E.g. a stored type of 99 matches no ordinal, so Generic is returned.
        return QualificationType.valueOf(type) ?: QualificationType.Generic
    }

    fun issuedDateString(): String {
        // Zero reads as not set; any other value is cut to whole seconds, multiplied by 1000 to
        // give milliseconds, and formatted as a medium date in the default locale.
        if (issuedDate == 0.0) return "Not Set"
        return DateFormat
            .getDateInstance(DateFormat.MEDIUM)
            .format(issuedDate.toLong() * 1000)
    }

    fun expiryDateString(): String {
        // expires is checked first, so a record that does not expire shows "Doesn't Expire" even
        // when an expiry date is stored.
        if (!expires) return "Doesn't Expire"
        if (expiryDate == 0.0) return "Not Set"
        return DateFormat
            .getDateInstance(DateFormat.MEDIUM)
            .format(expiryDate.toLong() * 1000)
    }

    /**
     * The same icon is returned whatever the type; QualificationType.icon() gives the per-type
     * icon.
     */
    fun icon(): Int {
        return R.drawable.ic_qualifications
    }

    fun colour(): Int {
        return R.color.qualifications_colour
    }
}
