/*
 * A water licence attached to a ticket, held as mutable fields that are filled from Firebase
 * Realtime Database maps or snapshots, passed between Android components as a Parcelable, and
 * written back through update or commit. Within this class, url is set only by the snapshot
 * constructor, the parcel and copy, and commit writes nothing while it is empty. The readers
 * accept amount as Long or Double and units as Long or Int, because the database returns whole
 * numbers as Long; commit and the parcel write units as the WaterUnits ordinal.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.assets.WaterUnits
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class TicketWaterLicence() : Parcelable {
    var id: String = ""
    var name: String = ""
    var licenceNumber: String = ""
    var units: WaterUnits = WaterUnits.Megalitres
    var url: String = ""
    var amount: Double = 0.0

    // Parcelable
    constructor(parcel: Parcel) : this() {
        // Fields are read in exactly the order writeToParcel writes them (amount before units, url
        // last), so changing one side alone shifts every later field; null strings become empty.
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        licenceNumber = parcel.readString() ?: ""
        amount = parcel.readDouble()
        units = WaterUnits.fromInt(parcel.readInt())
        url = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(licenceNumber)
        parcel.writeDouble(amount)
        parcel.writeInt(units.ordinal)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Applies the recognised keys locally and then sends the whole map, including any unrecognised
     * keys, to ref; an empty map does nothing. Here units is applied locally only when it is an
     * Int, so a Long value reaches the database but leaves the local field unchanged.
     */
    public fun update(updates : HashMap<String,Any>, ref : DatabaseReference) {
        if (updates.isNotEmpty()) {
            val name_ = updates["name"]
            if (name_ is String) {
                name = name_
            }
            val licenceNumber_ = updates["licenceNumber"]
            if (licenceNumber_ is String) {
                licenceNumber = licenceNumber_
            }
            val amount_ = updates["amount"]
            // A whole-number amount such as 5L becomes 5.0; a value of any other type leaves
            // amount unchanged.
            if (amount_ is Long) {
                amount = amount_.toDouble()
            } else if (amount_ is Double) {
                amount = amount_
            }

            val units_ = updates["units"]
            if (units_ is Int) {
                units = WaterUnits.fromInt(units_)
            }

            ref.updateChildren(updates)
        }
    }

    // FireBase Model
    constructor(inputId : String, data : HashMap<String,Any>) : this() {
        // Builds the licence from a plain map and a key supplied by the caller; url stays empty,
        // so commit on this object writes nothing until url is set.
        id = inputId

        val name_ = data["name"]
        if (name_ is String) {
            name = name_
        }
        val licenceNumber_ = data["licenceNumber"]
        if (licenceNumber_ is String) {
            licenceNumber = licenceNumber_
        }
        val amount_ = data["amount"]
        if (amount_ is Long) {
            amount = amount_.toDouble()
        } else if (amount_ is Double) {
            amount = amount_
        }
        val units_ = data["units"]
        if (units_ is Long) {
            units = WaterUnits.fromInt(units_.toInt())
        } else if (units_ is Int) {
            units = WaterUnits.fromInt(units_)
        }
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // The reference's toString gives the full node URL, which commit later passes to
        // getReferenceFromUrl.
        this.url = snapshot.ref.toString()
        val value = snapshot.value
        // If the snapshot value is not a map, for example null for a missing node, every field
        // except id and url keeps its default.
        if (value is HashMap<*,*>) {
            @Suppress("UNCHECKED_CAST")
            val data = value as HashMap<String, Any>
            val name_ = data["name"]
            if (name_ is String) {
                name = name_
            }
            val licenceNumber_ = data["licenceNumber"]
            if (licenceNumber_ is String) {
                licenceNumber = licenceNumber_
            }
            val amount_ = data["amount"]
            if (amount_ is Long) {
                amount = amount_.toDouble()
            } else if (amount_ is Double) {
                amount = amount_
            }
            val units_ = data["units"]
            if (units_ is Long) {
                units = WaterUnits.fromInt(units_.toInt())
            } else if (units_ is Int) {
                units = WaterUnits.fromInt(units_)
            }
        }
    }

    /**
     * Accepts either the licence node itself or one of its child fields; id and url are never
     * changed here.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val value = snapshot.value
        if (value is HashMap<*,*>) {
            @Suppress("UNCHECKED_CAST")
            val data = value as HashMap<String, Any>
            val name_ = data["name"]
            if (name_ is String) {
                name = name_
            }
            val licenceNumber_ = data["licenceNumber"]
            if (licenceNumber_ is String) {
                licenceNumber = licenceNumber_
            }
            val amount_ = data["amount"]
            if (amount_ is Long) {
                amount = amount_.toDouble()
            } else if (amount_ is Double) {
                amount = amount_
            }
            val units_ = data["units"]
            if (units_ is Long) {
                units = WaterUnits.fromInt(units_.toInt())
            } else if (units_ is Int) {
                units = WaterUnits.fromInt(units_)
            }
        } else {
            // In a single-field snapshot the key names the field, so a child snapshot for amount
            // with value 12L sets amount to 12.0.
            if (snapshot.key == "name" && value is String) {
                name = value
            }
            if (snapshot.key == "licenceNumber" && value is String) {
                licenceNumber = value
            }
            if (snapshot.key == "amount") {
                if (value is Long) {
                    amount = value.toDouble()
                } else if (value is Double) {
                    amount = value
                }
            }
            if (snapshot.key == "units") {
                if (value is Int) {
                    units = WaterUnits.fromInt(value)
                } else if (value is Long) {
                    units = WaterUnits.fromInt(value.toInt())
                }
            }
        }
    }

    /**
     * Overwrites the four children at url with the local values but never writes id or url; with
     * no url the call does nothing.
     */
    fun commit() {
        val updates = hashMapOf<String,Any>(
            "name" to name,
            "licenceNumber" to licenceNumber,
            "amount" to amount,
            "units" to units.ordinal
        )
        if (url.length > 0) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Copies field by field, so edits to the result leave this instance unchanged; url is kept, so
     * the copy commits to the same node.
     */
    fun copy() : TicketWaterLicence {
        val licence = TicketWaterLicence()
        licence.id = id
        licence.name = name
        licence.licenceNumber = licenceNumber
        licence.amount = amount
        licence.units = units
        licence.url = url

        return licence
    }

    companion object CREATOR : Parcelable.Creator<TicketWaterLicence> {
        override fun createFromParcel(parcel: Parcel): TicketWaterLicence {
            return TicketWaterLicence(parcel)
        }

        override fun newArray(size: Int): Array<TicketWaterLicence?> {
            return arrayOfNulls(size)
        }
    }
}
