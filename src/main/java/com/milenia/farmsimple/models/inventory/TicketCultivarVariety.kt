/*
 * Holds a named cultivar variety with an amount, and a SiloAmountsType that says how the amount is
 * read; the type defaults to Percentage. Instances come from a Parcel or a database map, change
 * through update(), addAmount() and subAmount(), and are duplicated with copy(). update() first
 * changes the local fields, then sends the same map to the DatabaseReference if one is given.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.DatabaseReference

class TicketCultivarVariety: Parcelable {
    var id: String = ""
    var name: String = ""
    var amountType = SiloAmountsType.Percentage
    var amount: Double = 0.0

    constructor() {
        // Empty constructor
    }

    /**
     * The read order (id, name, amount, then the type ordinal) matches writeToParcel. The type is
     * stored by ordinal, so reordering SiloAmountsType changes what existing parcels decode to.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        amount = parcel.readDouble()

        amountType = SiloAmountsType.fromInt(parcel.readInt())
    }

    constructor(
        inputId: String,
        data: HashMap<String, Any?>
    ): this() {
        // A map with no usable amount gives 100.0 as a Percentage, while the empty constructor
        // leaves amount at 0.0.
        name = ""
        amount = 100.0
        amountType = SiloAmountsType.Percentage

        id = inputId

        if (data["name"] is String) {
            name = data["name"] as String
        }

        // Numbers from the map can arrive as Double, Long or Int, and each is widened to Double.
        // Any other type keeps the 100.0 default.
        if (data["amount"] is Double) {
            amount = data["amount"] as Double
        } else if (data["amount"] is Long) {
            amount = (data["amount"] as Long).toDouble()
        } else if (data["amount"] is Int) {
            amount = (data["amount"] as Int).toDouble()
        }

        // Long and Int values both go through SiloAmountsType.fromInt. Any other type keeps
        // Percentage.
        if (data["amountType"] is Long) {
            amountType = SiloAmountsType.fromInt((data["amountType"] as Long).toInt())
        } else if (data["amountType"] is Int) {
            amountType = SiloAmountsType.fromInt(data["amountType"] as Int)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeDouble(amount)
        parcel.writeInt(amountType.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun update(
        updates: HashMap<String, Any>,
        ref: DatabaseReference?
    ) {
        // An empty map skips both the local change and the write to ref.
        if (updates.isNotEmpty()) {
            if (updates["name"] is String) {
                name = updates["name"] as String
            }
            
            if (updates["amount"] is Double) {
                amount = updates["amount"] as Double
            } else if (updates["amount"] is Long) {
                amount = (updates["amount"] as Long).toDouble()
            } else if (updates["amount"] is Int) {
                amount = (updates["amount"] as Int).toDouble()
            }

            // Only an Int amountType is applied locally. The whole updates map, including any keys
            // not read here, is still passed to ref.
            if (updates["amountType"] is Int) {
                amountType = SiloAmountsType.fromInt(updates["amountType"] as Int)
            }

            // Pass a null ref to change only the in-memory object.
            ref?.updateChildren(updates)
        }
    }

    /**
     * No bounds are checked, so repeated subAmount calls can make amount negative.
     */
    fun addAmount(addAmount: Double) {
        amount += addAmount
    }

    fun subAmount(subAmount: Double) {
        amount -= subAmount
    }

    fun copy(): TicketCultivarVariety {
        val newCv = TicketCultivarVariety()
        newCv.id = id
        newCv.name = name
        newCv.amount = amount
        newCv.amountType = amountType

        return newCv
    }

    companion object CREATOR : Parcelable.Creator<TicketCultivarVariety> {
        override fun createFromParcel(parcel: Parcel): TicketCultivarVariety {
            return TicketCultivarVariety(parcel)
        }

        override fun newArray(size: Int): Array<TicketCultivarVariety?> {
            return arrayOfNulls(size)
        }
    }

}
