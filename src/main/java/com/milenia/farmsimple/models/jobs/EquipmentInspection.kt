/*
 * Models one equipment inspection stored as a Firebase Realtime Database node. The snapshot
 * constructor fills the fields from the node's map and keeps the node's URL, which update and
 * commitItems later use to write changes back. Missing or mistyped values become empty strings or
 * 0.0 rather than failing. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The icon, colour and date-string helpers supply display values.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.ChecklistItem
import com.milenia.farmsimple.models.assets.ChecklistItemType
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat

class EquipmentInspection: Parcelable {
    var id =""
    /**
     * Reference URL of this inspection's node, taken from the snapshot. While it is empty, update
     * and commitItems write nothing to the database.
     */
    var url =""
    var equipmentId =""
    var equipmentName =""
    var notes =""
    var operatorId =""
    var operatorName =""
    var templateId =""
    var templateName =""
    var items = ArrayList<ChecklistItem>()
    /**
     * createdDate and date are in seconds, as the string helpers multiply by 1000. 0.0 means not
     * set.
     */
    var createdDate = 0.0
    var date = 0.0

    constructor()

    /**
     * The id is passed separately from the snapshot. A snapshot whose value is not a map leaves
     * every field at its default.
     */
    constructor(id: String, snapshot: DataSnapshot) {
        this.id = id
        url= snapshot.ref.toString()
        val value = snapshot.value
        if (value is HashMap<*,*>) {
            @Suppress("UNCHECKED_CAST") val data = value as Map<String, Any>
            equipmentId = if (data["equipmentId"] is String) (data["equipmentId"] as String) else ""
            equipmentName = if (data["equipmentName"] is String) (data["equipmentName"] as String) else ""
            notes = if (data["notes"] is String) (data["notes"] as String) else ""
            operatorId = if (data["operatorId"] is String) (data["operatorId"] as String) else ""
            operatorName = if (data["operatorName"] is String) (data["operatorName"] as String) else ""
            templateId = if (data["templateId"] is String) (data["templateId"] as String) else ""
            templateName = if (data["templateName"] is String) (data["templateName"] as String) else ""

            // Database numbers can arrive as Long, Int or Double, so each is widened to Double;
            // for example, a stored Long 1500 becomes 1500.0.
            createdDate = when (data["createdDate"]) {
                is Double -> data["createdDate"] as Double
                is Int -> (data["createdDate"] as Int).toDouble()
                is Long -> (data["createdDate"] as Long).toDouble()
                else -> 0.0
            }
            date = when (data["date"]) {
                is Double -> data["date"] as Double
                is Int -> (data["date"] as Int).toDouble()
                is Long -> (data["date"] as Long).toDouble()
                else -> 0.0
            }

            // Items are stored as a map keyed by item id, so the list follows HashMap iteration
            // order, not each item's index.
            val list = data["items"]
            if (list is HashMap<*,*>) {
                items.clear()
                val itemList = list as HashMap<String, HashMap<String, Any>>
                itemList.entries.forEach {
                    // Entries whose value is not a map are skipped.
                    if(it.key is String && it.value is HashMap<*,*>) {
                        items.add(ChecklistItem(it.key, it.value))
                    }
                }
            }
        }
    }

    /**
     * The order must match writeToParcel: id, the seven detail strings, url, the two dates, then
     * items.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        equipmentId = parcel.readString() ?: ""
        equipmentName = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        operatorId = parcel.readString() ?: ""
        operatorName= parcel.readString() ?: ""
        templateId = parcel.readString() ?: ""
        templateName= parcel.readString() ?: ""
        url= parcel.readString() ?: ""
        createdDate= parcel.readDouble()
        date= parcel.readDouble()
        items= parcel.readArrayList(ChecklistItem::class.java.classLoader) as ArrayList<ChecklistItem>
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(equipmentId)
        parcel.writeString(equipmentName)
        parcel.writeString(notes)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)
        parcel.writeString(templateId)
        parcel.writeString(templateName)
        parcel.writeString(url)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(date)
        parcel.writeList(items)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Takes only keys whose value has the expected type and keeps the current value otherwise. It
     * then sends the same map to the node with updateChildren, so the keys must be child names
     * such as notes or date. When url is empty, the local fields still change but nothing is
     * written.
     */
    fun update(updates: HashMap<String, out Any>) {
        if (updates.isNotEmpty()) {
            equipmentId = if (updates["equipmentId"] is String) (updates["equipmentId"] as String) else equipmentId
            equipmentName = if (updates["equipmentName"] is String) (updates["equipmentName"] as String) else equipmentName
            notes = if (updates["notes"] is String) (updates["notes"] as String) else notes
            operatorId = if (updates["operatorId"] is String) (updates["operatorId"] as String) else operatorId
            operatorName = if (updates["operatorName"] is String) (updates["operatorName"] as String) else operatorName
            templateId = if (updates["templateId"] is String) (updates["templateId"] as String) else templateId
            templateName = if (updates["templateName"] is String) (updates["templateName"] as String) else templateName
            createdDate = when (updates["createdDate"]) {
                is Double -> updates["createdDate"] as Double
                is Int -> (updates["createdDate"] as Int).toDouble()
                is Long -> (updates["createdDate"] as Long).toDouble()
                else -> createdDate
            }
            date = when (updates["date"]) {
                is Double -> updates["date"] as Double
                is Int -> (updates["date"] as Int).toDouble()
                is Long -> (updates["date"] as Long).toDouble()
                else -> date
            }
        }

        if (url.isNotEmpty()){
            val myRef = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            myRef.updateChildren(updates)
        }
    }

    /**
     * Replaces the whole items child with the current list, keyed by item id, so items removed
     * locally disappear from the database as well. An empty list deletes the child. Nothing
     * happens when url is empty.
     */
    fun commitItems() {
        if (url.isNotEmpty()){
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            if (items.isNotEmpty()) {
                val updates = HashMap<String, Any?>()
                items.forEach {

                    val data = hashMapOf<String, Any?>(
                            "index" to it.index,
                            "description" to it.description,
                            "type" to it.type,
                            "value" to when (it.type()) {
                                ChecklistItemType.Checkbox -> it.getValueBoolean()
                                ChecklistItemType.NumberEntry -> it.getValueDouble()
                                ChecklistItemType.TextEntry -> it.getValueString()
                            })
                    updates[it.id] = data
                }
                ref.child("items").setValue(updates)
            } else {
                ref.child("items").removeValue()
            }
        }
    }

    fun icon(): Int {
        return R.drawable.ic_equipment_inspection
    }

    fun iconColour(): Int {
        return R.color.equipment_inspection_colour
    }

    /**
     * For example, 1500.0 seconds becomes 1,500,000 ms. It is formatted in the device's locale and
     * time zone, and toLong drops any fraction.
     */
    fun dateString(): String {
        if (date == 0.0) return "Not Set"
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        return format.format(date.toLong()*1000)
    }

    fun createdDateString(): String {
        if (createdDate == 0.0) return "Not Set"
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        return format.format(createdDate.toLong()*1000)
    }

    companion object CREATOR : Parcelable.Creator<EquipmentInspection> {
        override fun createFromParcel(parcel: Parcel): EquipmentInspection {
            return EquipmentInspection(parcel)
        }

        override fun newArray(size: Int): Array<EquipmentInspection?> {
            return arrayOfNulls(size)
        }
    }

}
