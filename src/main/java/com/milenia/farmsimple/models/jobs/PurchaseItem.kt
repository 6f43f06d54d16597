/*
 * Models a purchase request that can be built from a database value map, passed between Android
 * components as a Parcel, changed through update and duplicated with copy. The map constructor and
 * update read the same string keys, while the Parcel constructor reads fields back in exactly the
 * order writeToParcel writes them. Category and status are stored as enum ordinals in both the map
 * and the Parcel, so the enums' declaration order is part of the stored format.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

import java.util.HashMap

/**
 * Represents a purchase item.
 */
class PurchaseItem() : Parcelable
{

    var id = ""

    var name = ""
    var amount = ""

    var equipmentId = ""
    var equipmentName = ""

    var costCode = ""

    var creatorId = ""
    var creatorName = ""

    var category = PurchaseCategory.Equipment
    var status = PurchaseStatus.Raised

    var createdDate: Double = 0.0

    // Reads must follow writeToParcel's order exactly: eight strings, the date, then the category
    // and status ordinals; a null string becomes empty.
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""

        name = parcel.readString() ?: ""
        amount = parcel.readString() ?: ""
        equipmentId = parcel.readString() ?: ""
        equipmentName = parcel.readString() ?: ""
        costCode = parcel.readString() ?: ""
        creatorId = parcel.readString() ?: ""
        creatorName = parcel.readString() ?: ""
        createdDate = parcel.readDouble()

        category = PurchaseCategory.fromInt(parcel.readInt())
        status = PurchaseStatus.fromInt(parcel.readInt())
    }

    // Starts from defaults and takes each string key only when its value is a String, so missing
    // or wrongly typed entries keep the empty default.
    constructor(inputId: String, data: HashMap<String, Any?>) : this() {
        id = inputId

        name = ""
        amount = ""
        equipmentId = ""
        equipmentName = ""
        costCode = ""
        creatorId = ""
        creatorName = ""

        category = PurchaseCategory.Equipment
        status = PurchaseStatus.Raised

        if (data["name"] is String) name = data["name"] as String
        if (data["amount"] is String) amount = data["amount"] as String
        if (data["equipmentId"] is String) equipmentId = data["equipmentId"] as String
        if (data["equipmentName"] is String) equipmentName = data["equipmentName"] as String
        if (data["costCode"] is String) costCode = data["costCode"] as String
        if (data["creatorId"] is String) creatorId = data["creatorId"] as String
        if (data["creatorName"] is String) creatorName = data["creatorName"] as String
        createdDate = GeneralHelper.getDateValue(data["createdDate"])

        // Firebase Realtime Database returns whole numbers as Long, so both Long and Int are
        // accepted and any other type keeps Equipment; for example a Long 2 becomes Livestock.
        val categoryTypeLong = data["category"]
        if (categoryTypeLong is Long)
            category = PurchaseCategory.fromInt(categoryTypeLong.toInt())
        else if (categoryTypeLong is Int)
            category = PurchaseCategory.fromInt(categoryTypeLong)

        // Same handling as category; a missing or non-numeric status stays Raised.
        val statusTypeLong = data["status"]
        if (statusTypeLong is Long)
            status = PurchaseStatus.fromInt(statusTypeLong.toInt())
        else if (statusTypeLong is Int)
            status = PurchaseStatus.fromInt(statusTypeLong)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(amount)
        parcel.writeString(equipmentId)
        parcel.writeString(equipmentName)
        parcel.writeString(costCode)
        parcel.writeString(creatorId)
        parcel.writeString(creatorName)
        parcel.writeDouble(createdDate)
        parcel.writeInt(category.ordinal)
        parcel.writeInt(status.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Applies recognised keys to this object, then sends the whole map, including keys not applied
    // locally, to ref; an empty map does nothing and a null ref changes only this object.
    fun update(updates: HashMap<String, Any?>, ref: DatabaseReference?) {
        if (updates.isNotEmpty()) {

            if (updates["name"] is String) name = updates["name"] as String
            if (updates["amount"] is String) amount = updates["amount"] as String
            if (updates["equipmentId"] is String) equipmentId = updates["equipmentId"] as String
            if (updates["equipmentName"] is String) equipmentName = updates["equipmentName"] as String
            if (updates["costCode"] is String) costCode = updates["costCode"] as String
            if (updates["creatorId"] is String) creatorId = updates["creatorId"] as String
            if (updates["creatorName"] is String) creatorName = updates["creatorName"] as String

            // The date is taken only when the value is numeric; any other type leaves the current
            // date.
            if (updates["createdDate"] is Double || updates["createdDate"] is Long || updates["createdDate"] is Int) {
                createdDate = GeneralHelper.getDateValue(updates["createdDate"])
            }

            // Unlike the map constructor, only Int codes apply here, so a Long category or status
            // value is written to ref but not to this object.
            if (updates["category"] is Int)
                category = PurchaseCategory.fromInt(updates["category"] as Int)

            if (updates["status"] is Int)
                status = PurchaseStatus.fromInt(updates["status"] as Int)

            ref?.updateChildren(updates)
        }
    }

    // Returns a new instance with every field assigned from this one, so changing the copy's
    // fields leaves this object unchanged.
    fun copy(): PurchaseItem {
        val copy = PurchaseItem()

        copy.id = id

        copy.name = name
        copy.amount = amount

        copy.equipmentId = equipmentId
        copy.equipmentName = equipmentName

        copy.costCode = costCode

        copy.creatorId = creatorId
        copy.creatorName = creatorName

        copy.createdDate = createdDate
        copy.category = category
        copy.status = status

        return copy
    }

    // Android uses this creator to rebuild items from a Parcel and to allocate arrays of them.
    companion object CREATOR : Parcelable.Creator<PurchaseItem> {
        override fun createFromParcel(parcel: Parcel): PurchaseItem {
            return PurchaseItem(parcel)
        }

        override fun newArray(size: Int): Array<PurchaseItem?> {
            return arrayOfNulls(size)
        }
    }
}
