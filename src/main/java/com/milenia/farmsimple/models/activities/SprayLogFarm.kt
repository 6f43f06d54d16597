/*
 * Holds a farm id and the paddocks picked for it in a spray log, and passes them between Android
 * components through a Parcel. writeToParcel writes the id and then the paddock list, and the
 * parcel constructor reads them back in that same order. name looks the id up in a given farm
 * list, and copy builds a new list filled with each paddock's own copy().
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm

class SprayLogFarm: Parcelable {
    var id: String = ""
    var paddocks: ArrayList<ActivityPaddock> = arrayListOf()

    constructor() { }

    constructor(inId: String) {
        this.id = inId
        paddocks.clear()
    }

    constructor(parcel: Parcel): this() {
        this.id = parcel.readString() ?: ""
        this.paddocks = parcel.readArrayList(ActivityPaddock::class.java.classLoader) as ArrayList<ActivityPaddock>
    }

    fun name(farms: ArrayList<Farm>): String {
        for (farm in farms) {
            // The first farm with a matching id wins; no match, or an empty list, gives an empty
            // string.
            if (farm.id == this.id) { return farm.name }
        }
        return ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeList(this.paddocks)
    }

    fun copy(): SprayLogFarm {
        val f = SprayLogFarm()
        f.id = this.id
        for (p in paddocks) { f.paddocks.add(p.copy()) }
        return f
    }

    override fun describeContents(): Int { return 0 }
    companion object CREATOR : Parcelable.Creator<SprayLogFarm> {
        override fun createFromParcel(parcel: Parcel): SprayLogFarm { return SprayLogFarm(parcel) }
        override fun newArray(size: Int): Array<SprayLogFarm?> { return arrayOfNulls(size) }
    }
}
