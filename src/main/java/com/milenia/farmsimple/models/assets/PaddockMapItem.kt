/*
 * Carries a map item between Android components by flattening it into a Parcel and rebuilding it
 * field by field. writeToParcel and the Parcel constructor must handle the same five fields in the
 * same order (id, paddockId, lat, lng, type), or every later field is read from the wrong bytes.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

/*
An item (marker, obstacle, hazard, etc.) placed at a location on a paddock map.
A null lat/lng is written to the parcel as an out-of-range sentinel value.
 */
class PaddockMapItem() : Parcelable {
        var id: String = ""
        var paddockId: String = ""
        /**
         * Null means no position. In a parcel it becomes 100.0, which no real latitude reaches
         * because latitudes stop at 90, so a null lat comes back as null.
         */
        var lat: Double? = null
        var lng: Double? = null
        /**
         * Holds a PaddockMapItemType ordinal, so the default of 0 means Marker.
         */
        var type: Int = PaddockMapItemType.Marker.ordinal

        constructor(parcel: Parcel) : this() {
                // A null string in the parcel becomes an empty id rather than null.
                id = parcel.readString() ?: ""
                paddockId = parcel.readString() ?: ""

                val lt = parcel.readDouble()
                // A parcelled 100.0 leaves lat null. Any other value, such as -33.9, is kept.
                if (lt != 100.0) {
                        lat = lt
                }

                val ln = parcel.readDouble()
                // 200.0 lies outside the -180 to 180 longitude range, so it can only come from an
                // item written with a null lng.
                if (ln != 200.0) {
                        lng = ln
                }

                type = parcel.readInt()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeString(paddockId)
                if (lat != null) {
                        parcel.writeDouble(lat!!)
                } else {
                        parcel.writeDouble(100.0)
                }
                if (lng != null) {
                        parcel.writeDouble(lng!!)
                } else {
                        parcel.writeDouble(200.0)
                }
                parcel.writeInt(type)
        }

        /**
         * 0 means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
                return 0
        }

        /**
         * The Parcelable contract requires the name CREATOR, which lets the framework rebuild
         * single items and arrays of them.
         */
        companion object CREATOR : Parcelable.Creator<PaddockMapItem> {
                override fun createFromParcel(parcel: Parcel): PaddockMapItem {
                        return PaddockMapItem(parcel)
                }

                override fun newArray(size: Int): Array<PaddockMapItem?> {
                        return arrayOfNulls(size)
                }
        }
}
