/*
 * Holds one work type record (category, code, name and notes) read from Firebase Realtime Database
 * and passes it between Android components as a Parcelable. It is built once from a snapshot and
 * changed through update, which sets the local fields and writes the same map to the stored
 * reference url. The parcel constructor rebuilds it by reading strings in the order writeToParcel
 * writes them.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class WorkType: Parcelable {

    var id: String = ""
    var category: String = ""
    var code: String = ""
    var name: String = ""
    var notes: String = ""
    /**
     * Database reference string taken from the snapshot; update writes to it only when it is
     * non-empty.
     */
    var url: String = ""

    // Firebase empty constructor
    constructor(): super() {}

    // Build from snapshot with id
    constructor(id: String, snapshot: DataSnapshot): this()  {

        this.id = id
        this.url = snapshot.ref.toString()
        // A non-map value, or a missing or non-String key, leaves the matching field as an empty
        // string.
        when (snapshot.getValue()) {
            is HashMap<*, *> -> {

                val dict = snapshot.getValue() as HashMap<*, *>

                this.category = when (dict["category"]) {
                    is String -> dict["category"] as String
                    else -> ""
                }

                this.code = when (dict["code"]) {
                    is String -> dict["code"] as String
                    else -> ""
                }

                this.name = when (dict["name"]) {
                    is String -> dict["name"] as String
                    else -> ""
                }

                this.notes = when (dict["notes"]) {
                    is String -> dict["notes"] as String
                    else -> ""
                }
            }
        }
    }

    /**
     * Only String values change the local fields, but the whole map, including any other keys, is
     * sent to the database. The updateChildren call happens even when the map is empty.
     */
    fun update(updates: HashMap<String, Any>) {

        if (updates.isNotEmpty()) {
            when (updates["category"]) { is String -> this.category = updates["category"] as String }
            when (updates["code"]) { is String -> this.code = updates["code"] as String }
            when (updates["name"]) { is String -> this.name = updates["name"] as String }
            when (updates["notes"]) { is String -> this.notes = updates["notes"] as String }
        }

        if (this.url.isNullOrEmpty() == false) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).updateChildren(updates as Map<String, Any>)
        }
    }

    /**
     * The order must match writeToParcel exactly; a null string read back becomes an empty string.
     */
    constructor(parcelIn: Parcel): this() {
        this.id = parcelIn.readString() ?: ""
        this.category = parcelIn.readString() ?: ""
        this.code = parcelIn.readString() ?: ""
        this.name = parcelIn.readString() ?: ""
        this.notes = parcelIn.readString() ?: ""
        this.url = parcelIn.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.category)
        parcel.writeString(this.code)
        parcel.writeString(this.name)
        parcel.writeString(this.notes)
        parcel.writeString(this.url)
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * colour and icon return fixed resource ids that are the same for every work type.
     */
    fun colour(): Int {
        return R.color.work_type_colour
    }

    fun icon(): Int {
        return R.drawable.ic_work_type
    }

    /**
     * Named CREATOR so that Android can rebuild WorkType objects from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<WorkType> {
        override fun createFromParcel(parcel: Parcel): WorkType {
            return WorkType(parcel)
        }

        override fun newArray(size: Int): Array<WorkType?> {
            return arrayOfNulls(size)
        }
    }
}
