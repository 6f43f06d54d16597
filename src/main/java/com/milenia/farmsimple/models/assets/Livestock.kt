/*
 * Models a livestock record as a Parcelable object backed by a Firebase Realtime Database node. An
 * instance is built from a snapshot, which also records the node's url, or from a parcel. update
 * applies a change map to the local fields and sends the same map to the node. typeIcon is stored
 * as a LivestockIcon ordinal and turned back into the enum by typeIcon(). descriptionText builds a
 * short summary from type and number.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class Livestock() : Parcelable {
    var id: String = ""
    var name: String = ""
    var type: String = ""
    var typeIcon: Int = LivestockIcon.Cattle.ordinal
    /**
     * -1 stands for no count; descriptionText leaves out the count whenever number is negative.
     */
    var number: Int = -1
    var notes: String = ""
    var url: String = ""
    var archived: Boolean = false

    /**
     * Field order here must match writeToParcel: id, archived, name, type, typeIcon, number,
     * notes, url.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        archived = parcel.readByte() != 0.toByte()
        name = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        typeIcon = parcel.readInt()
        number = parcel.readInt()
        notes = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id

        this.url = snapshot.ref.toString()
        snapshot.value.let {
            if (it is HashMap<*, *>) {
                if (it["archived"] is Boolean) {
                    archived = it["archived"] as Boolean
                }

                if (it["name"] is String) {
                    name = it["name"] as String
                }

                if (it["type"] is String) {
                    type = it["type"] as String
                }

                // The database returns whole numbers as Long, so they are checked as Long and
                // narrowed to Int; a check against Int would never match here.
                if (it["typeIcon"] is Long) {
                    typeIcon = (it["typeIcon"] as Long).toInt()
                }

                if (it["number"] is Long) {
                    number = (it["number"] as Long).toInt()
                }

                if (it["notes"] is String) {
                    notes = it["notes"] as String
                }
            }
        }
    }

    /**
     * Unlike the snapshot constructor, this expects typeIcon and number as Int, so Long values in
     * the map are sent to the database but ignored locally.
     */
    fun update(
        updates: HashMap<String, Any>
    ) {
        if (updates.isNotEmpty()) {
            if (updates["archived"] is Boolean) {
                archived = updates["archived"] as Boolean
            }

            if (updates["name"] is String) {
                name = updates["name"] as String
            }

            if (updates["type"] is String) {
                type = updates["type"] as String
            }

            if (updates["typeIcon"] is Int) {
                typeIcon = updates["typeIcon"] as Int
            }

            if (updates["number"] is Int) {
                number = updates["number"] as Int
            }

            if (updates["notes"] is String) {
                notes = updates["notes"] as String
            }
        }

        // This sits outside the empty check, so an empty map is still sent whenever url is set.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * For example, type "Sheep" with number 12 gives "Sheep (12)", and an empty type with number
     * -1 gives "Type not specified".
     */
    fun descriptionText(): String {
        var description = if (type.isNotEmpty()) { type } else { "Type not specified" }
        if (number >= 0) { description += " ($number)" }

        return description
    }

    fun typeIcon(): LivestockIcon {
        // Converts the stored ordinal back to the enum through LivestockIcon.fromInt.
        return LivestockIcon.fromInt(this.typeIcon)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (archived) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeInt(typeIcon)
        parcel.writeInt(number)
        parcel.writeString(notes)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Livestock> {
        override fun createFromParcel(parcel: Parcel): Livestock {
            return Livestock(parcel)
        }

        override fun newArray(size: Int): Array<Livestock?> {
            return arrayOfNulls(size)
        }
    }
}
