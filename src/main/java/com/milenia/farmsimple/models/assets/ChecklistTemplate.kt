/*
 * Models a named checklist template and keeps it in step with a node in Firebase Realtime
 * Database. It holds an id, the node's URL, a bitset of equipment types it is the default for, and
 * a list of ChecklistItem. Instances are built from a Parcel, a DataSnapshot or a plain map, and
 * every constructor first runs the no-argument one. The snapshot constructor records the node URL,
 * and later writes in update, commitItems, removeItem and reIndexItems only happen while url is
 * non-empty. commit creates an id and url when they are missing and then writes the whole
 * template.
 */
package com.milenia.farmsimple.models.assets

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.BitSet

@SuppressLint("ParcelClassLoader")
class ChecklistTemplate: Parcelable {
    var id:String
    var name:String
    var url:String
    var defaultForType:BitSet
    var items:ArrayList<ChecklistItem>

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        // defaultForType travels as a single Long, so only bits 0 to 63 survive a parcel round
        // trip. This read mirrors writeToParcel, which writes the first word or 0.
        defaultForType = BitSet.valueOf(longArrayOf(parcel.readLong()))
        // The read order (id, name, url, long, list) must match the write order in writeToParcel
        // exactly.
        items = parcel.readArrayList(ChecklistItem::class.java.classLoader) as ArrayList<ChecklistItem>
    }

    /**
     * Sets every field to an empty value so the other constructors only overwrite what their
     * source supplies.
     */
    constructor() {
        id = ""
        name = ""
        defaultForType = BitSet(EquipmentType.count())
        defaultForType.clear()
        items = ArrayList()
        items.clear()
        url = ""
    }

    constructor(id: String, snapshot: DataSnapshot):this() {
        this.id = id
        // Stores the node's full URL, which later calls pass to getReferenceFromUrl to write back
        // to the same node.
        url = snapshot.ref.toString()
        val value = snapshot.value

        // A snapshot whose value is not a map leaves the template with only id and url set.
        if(value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            (value as? Map<String, Any>)?.let {
                name = it["name"] as? String ?: ""
                (it["defaultForType"] as? Long)?.let { bits -> defaultForType = BitSet.valueOf(longArrayOf(bits)) }
                (it["items"] as? HashMap<*, *>)?.let { items ->
                    this.items.clear()
                    // Entries whose key is not a String or whose value is not a map are skipped
                    // silently.
                    for (item in items) if(item.key is String && item.value is HashMap<*, *>) {
                        this.items.add(ChecklistItem(item.key.toString(), item.value as HashMap<String, *>))
                    }
                }
            }
        }
    }

    
    /**
     * Builds from a plain map but never sets url, so updates and removals stay local until commit
     * assigns one.
     */
    constructor(inputId:String, data:HashMap<String, Any>):this() {
        name = ""
        defaultForType.clear()
        items.clear()
        id = inputId
        (data["name"] as? String)?.let { name = it }
        (data["defaultForType"] as? Long)?.let { defaultForType = BitSet.valueOf(longArrayOf(it)) }
        (data["items"] as? HashMap<*, *>)?.let { items ->
            for (item in items) if(item.key is String && item.value is HashMap<*, *>) {
                this.items.add(ChecklistItem(item.key.toString(), item.value as HashMap<String,Any>))
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(url)
        // toLongArray is empty when no bit is set. Writing 0 keeps exactly one long in the parcel;
        // for example, bits 0 and 2 give [5] and write 5.
        if(defaultForType.toLongArray().isEmpty()) {
            parcel.writeLong(0L)
        } else {
            parcel.writeLong(defaultForType.toLongArray()[0])
        }
        parcel.writeList(items)
    }

    /**
     * Accepts either the whole template node or a single child snapshot keyed "name" or
     * "defaultForType". Items are never changed here.
     */
    fun updateFromSnapshot(snapshot:DataSnapshot) {
        val value = snapshot.value
        if(value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            (value as? Map<String, Any>)?.let {
                (it["name"] as? String)?.let { value -> name = value }
                (it["defaultForType"] as? Long)?.let { value -> defaultForType = BitSet.valueOf(longArrayOf(value)) }
            }
        } else {
            if(snapshot.key == "name") {
                (value as? String)?.let { name = it }
            } else if(snapshot.key == "defaultForType") {
                (value as? Long)?.let { value -> defaultForType = BitSet.valueOf(longArrayOf(value)) }
            }
        }
    }

    /**
     * Applies the changes locally, merging items by id through updateItem so items not listed are
     * kept. It then sends the same map to the node. An empty map does nothing.
     */
    fun update(updates: HashMap<String, Any>) {
        if(updates.isNotEmpty()) {
            (updates["name"] as? String)?.let { name = it }
            (updates["defaultForType"] as? Long)?.let { defaultForType = BitSet.valueOf(longArrayOf(it)) }
            (updates["items"] as? HashMap<*, *>)?.let { _items ->
                for (item in _items) if(item.key is String && item.value is HashMap<*, *>) {
                    updateItem(ChecklistItem(item.key.toString(), item.value as HashMap<String,Any>))
                }
            }
            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
            }
        }
    }

    fun commit() {
        if(id.isEmpty()) {
            val reference = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/checklistTemplates")
            // push() makes a new unique child key on the client without writing anything.
            id = reference.push().key.toString()
        }

        // defaultForType stays 0 when no bit is set, matching what the parcel writes.
        val data = hashMapOf<String, Any>(
            "name" to name,
            "defaultForType" to 0
        )
        if(defaultForType.toLongArray().isNotEmpty()) {
            data["defaultForType"] = defaultForType.toLongArray()[0]
        }
        if (items.size > 0) {
            val _items = HashMap<String, Any>()
            // Items with an empty id are left out of the write.
            for (item in items) if(item.id.isNotEmpty()) {
                val _data = hashMapOf<String, Any>(
                    "description" to item.description,
                    "index" to item.index,
                    "type" to item.type
                )
                _items[item.id] = _data
            }
            // The items key is added only when the list has entries.
            data["items"] = _items
        }
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(data)
        } else {
            // The node path is built from the current subscription id and this id. The url is
            // saved so later writes go to this node.
            val reference = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/checklistTemplates/$id")
            url = reference.toString()
            reference.updateChildren(data)
        }
    }

    /**
     * Writes every item with an id under the items child. Items stored remotely but missing
     * locally are not removed.
     */
    fun commitItems() {
        val _items = HashMap<String, Any>()
        if (items.size > 0) {
            for (item in items) if(item.id.isNotEmpty()) {
                val _data = hashMapOf<String, Any>(
                    "description" to item.description,
                    "index" to item.index,
                    "type" to item.type
                )
                _items[item.id] = _data
            }
        }
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("items/").updateChildren(_items)
        }
    }

    /**
     * Walks the set bits in ascending order and maps each index to its EquipmentType string. For
     * example, bits 0 and 3 give the two names joined with ", ".
     */
    fun defaultForTypeList():String {
        if(defaultForType.isEmpty){
            return "None"
        }
        val list = ArrayList<String>()
        var i = defaultForType.nextSetBit(0)
        while (i != -1) {
            list.add(EquipmentType.fromInt(i).string())
            i = defaultForType.nextSetBit(i + 1)
        }
        if(list.isNotEmpty()) {
            return list.joinToString()
        } else {
            return "None"
        }
    }

    /**
     * Replaces the item with the same id, or appends it when no item matches.
     */
    fun updateItem(checklistItem: ChecklistItem) {
        val firstOrNull = items.indexOfFirst { item ->
            item.id == checklistItem.id
        }
        if(firstOrNull > -1) {
            items[firstOrNull] = checklistItem
        } else {
            items.add(checklistItem)
        }
    }

    /**
     * Removes only the first item with a matching id. The remote delete needs commit, a url and a
     * non-empty item id.
     */
    fun removeItem(checklistItem:ChecklistItem, commit:Boolean = true) {
        val firstOrNull = items.indexOfFirst { item ->
            item.id == checklistItem.id
        }
        if(firstOrNull > -1) {
            items.removeAt(firstOrNull)
        }
        if(commit && url.isNotEmpty() && checklistItem.id.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("items/" + checklistItem.id).removeValue()
        }
    }

    /**
     * Sorts by stored index and then renumbers the items 0 to n-1, writing only the indices that
     * change. For example, indices 0, 2 and 7 become 0, 1 and 2, which needs two writes.
     */
    fun reIndexItems() {
        if(items.size > 1) {
            items.sortBy { it.index }
        }

        for((i, item) in items.withIndex()) {
            if(item.index != i) {
                item.index = i
                if (url.isNotEmpty() && item.id.isNotEmpty()) {
                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("items/" + item.id + "/index").setValue(i)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android reads the CREATOR field to rebuild instances from a Parcel through the parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<ChecklistTemplate> {
        override fun createFromParcel(parcel: Parcel): ChecklistTemplate {
            return ChecklistTemplate(parcel)
        }

        override fun newArray(size: Int): Array<ChecklistTemplate?> {
            return arrayOfNulls(size)
        }
    }

    fun icon():Int {
        return R.drawable.ic_checklist_template
    }

    fun iconColour():Int {
        return R.color.equipment_inspection_colour
    }
}
