/*
 * Records a farm id together with the ids of its selected paddocks, built from a map whose keys
 * are paddock ids or from a Parcel. name() looks up the display name in a list of farms. copy()
 * gives a new object with its own paddock list, so changes to one list do not affect the other.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.assets.Farm

class TicketFarm: Parcelable {
    var id: String = ""
    var paddocks: ArrayList<String>

    constructor() {
        paddocks = ArrayList()
    }

    constructor(inId: String, data: HashMap<String, Any?>): this() {
        id = inId

        paddocks.clear()

        // Only the keys are kept and the map values are ignored. The paddock order follows the
        // HashMap's iteration order.
        data.entries.forEach { (paddockId, _) ->
            paddocks.add(paddockId)
        }
    }

    /**
     * Linear search by id. Returns the name of the first matching farm, or an empty string if none
     * matches.
     */
    fun name(farms: ArrayList<Farm>): String {
        farms.forEach { farm ->
            if (farm.id == id) {
                return farm.name
            }
        }

        return ""
    }

    fun copy(): TicketFarm {
        val newFarm: TicketFarm = TicketFarm()

        newFarm.id = id

        if (paddocks.size > 0) {
            paddocks.forEach { paddockId ->
                newFarm.paddocks.add(paddockId)
            }
        }

        return newFarm
    }

    constructor(parcel: Parcel): this() {
        id = parcel.readString() ?: ""
        // Replaces the empty list set by the primary constructor with the list read from the
        // Parcel, in the order writeList stored it.
        paddocks = parcel.readArrayList(String::class.java.classLoader) as ArrayList<String>
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeList(paddocks)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TicketFarm> {
        override fun createFromParcel(parcel: Parcel): TicketFarm {
            return TicketFarm(parcel)
        }

        override fun newArray(size: Int): Array<TicketFarm?> {
            return arrayOfNulls(size)
        }
    }

}
