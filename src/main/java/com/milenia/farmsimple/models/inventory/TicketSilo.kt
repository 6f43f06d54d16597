/*
 * Records a silo id and an amount on a ticket. name() finds the silo's name by searching every
 * farm's silo list. actualAmount() converts the stored amount into a quantity, depending on
 * whether it is a percentage of the ticket total.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.assets.Farm

class TicketSilo: Parcelable {
    var id: String = ""
    var amount: Double = 0.0

    constructor()

    constructor(id: String, amount: Double): this() {
        this.id = id
        this.amount = amount
    }

    /**
     * Searches each farm's silos in order and returns the name of the first silo whose id matches,
     * or an empty string if none does.
     */
    fun name(farms: ArrayList<Farm>): String {
        for (farm in farms) {
            for (silo in farm.silos) {
                if (silo.id == id) {
                    return silo.name
                }
            }
        }

        return ""
    }

    fun copy(): TicketSilo {
        val newSilo = TicketSilo()
        newSilo.id = id
        newSilo.amount = amount

        return newSilo
    }

    /**
     * For Percentage, amount is a share of ticketAmount: 25 of 400 gives 400 * (25 / 100) = 100.0,
     * and a share of zero or less gives 0.0. Any other type returns amount unchanged and ignores
     * ticketAmount.
     */
    fun actualAmount(type: SiloAmountsType, ticketAmount: Double): Double {
        return if (type == SiloAmountsType.Percentage) {
            val newAmount = amount
            if (newAmount > 0) {
                return ticketAmount * (newAmount / 100)
            } else {
                return 0.0
            }
        } else {
            return amount
        }
    }

    /**
     * Reads id and then amount, matching the order used by writeToParcel.
     */
    constructor(parcel: Parcel): this() {
        id = parcel.readString() ?: ""
        amount = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeDouble(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TicketSilo> {
        override fun createFromParcel(parcel: Parcel): TicketSilo {
            return TicketSilo(parcel)
        }

        override fun newArray(size: Int): Array<TicketSilo?> {
            return arrayOfNulls(size)
        }
    }

}
