/*
 * Holds a weather station node's id and a numeric type code, and can be passed between Android
 * components as a Parcelable.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

class WeatherNode() : Parcelable {
    
    var nodeId = ""
    /**
     * The same integer is read as either a MetosNodeType or a PorosityNodeType, depending on which
     * getter the caller uses.
     */
    var nodeType = 0
    
    constructor(parcel: Parcel) : this() {
        nodeId = parcel.readString() ?: ""
        nodeType = parcel.readInt()
    }
    
    constructor(id: String, type: Int): this() {
        nodeId = id
        nodeType = type
    }
    
    fun getMetosType(): MetosNodeType? {
        // Any Throwable raised by the lookup is caught and turned into null, so callers need only
        // a null check.
        return try {
            MetosNodeType.fromInt(nodeType)
        }
        catch (e: Throwable) {
            null
        }
    }
    
    fun getPorosityType(): PorosityNodeType? {
        return try {
            PorosityNodeType.fromInt(nodeType)
        }
        catch (e: Throwable) {
            null
        }
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nodeId)
        parcel.writeInt(nodeType)
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    companion object CREATOR : Parcelable.Creator<WeatherNode> {
        override fun createFromParcel(parcel: Parcel): WeatherNode {
            return WeatherNode(parcel)
        }
        
        override fun newArray(size: Int): Array<WeatherNode?> {
            return arrayOfNulls(size)
        }
    }
}
