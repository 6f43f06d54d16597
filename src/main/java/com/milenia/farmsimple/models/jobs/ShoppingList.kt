/*
 * Mirrors one shopping-list node of a Firebase Realtime Database as a Parcelable object with
 * notes, a farm id, a last-updated time in seconds and PurchaseItems keyed by id. An object is
 * built from a full snapshot or from an update map, and child events are then applied with
 * updateFromSnapshot and removeFromSnapshot, which all edit the same purchaseItems list. update
 * changes the fields locally and, once url is set, writes the same map back to the node at url.
 * Parcel reading and writing must keep the same field order.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class ShoppingList() : Parcelable{
    var id = ""
    var farmId = ""
    var notes = ""
    var purchaseItems = arrayListOf<PurchaseItem>()
    var url = ""
    var lastUpdatedDate = 0.0

    /**
     * Fields that are missing or of the wrong type keep their defaults, and url is the node's
     * reference string, which update later uses as its write target.
     */
    constructor(inId: String, snapshot: DataSnapshot) : this() {
        id = inId
        url = snapshot.ref.toString()

        val data = snapshot.value
        if(data is HashMap<*,*>){
            val hashMap = data as HashMap<*, *>
            farmId = hashMap["farmId"] as? String ?: ""
            notes = hashMap["notes"] as? String ?: ""
            lastUpdatedDate = GeneralHelper.getDateValue(hashMap["lastUpdatedDate"])
            val purchaseItemsHashMap = hashMap["purchaseItems"]
            if(purchaseItemsHashMap is HashMap<*, *>){
                purchaseItems.clear()
                purchaseItemsHashMap.entries.forEach { entry ->
                    if(entry.key is String && entry.value is HashMap<*, *>){
                        addPurchaseItem(entry.key.toString(), entry.value as HashMap<String, Any>)
                    }
                }
                // Items are sorted by name only on a full load, because addPurchaseItem appends
                // new items at the end.
                if(purchaseItems.size > 1){
                    purchaseItems.sortBy { it.name }
                }
            }
        }
    }

    /**
     * update runs while url is still empty, so it only fills the fields and writes nothing to the
     * database; url is assigned afterwards.
     */
    constructor(inId: String, inUrl:String, updates: HashMap<String, Any>) : this() {
        id = inId
        update(updates)
        url = inUrl
    }

    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        
        if(data is HashMap<*,*>){
            val hashMap = data as HashMap<*, *>
            if(hashMap["farmId"] is String){
                farmId = hashMap["farmId"] as String
            }
            if(hashMap["notes"] is String){
                notes = hashMap["notes"] as String
            }

            // Only Double or Long timestamps are accepted here, while update also accepts Int.
            if(hashMap["lastUpdatedDate"] is Double || hashMap["lastUpdatedDate"] is Long) lastUpdatedDate = GeneralHelper.getDateValue(hashMap["lastUpdatedDate"])

            // When the snapshot is the purchaseItems child itself, its entries are the items keyed
            // by id, so the list is rebuilt from them.
            if(snapshot.key == "purchaseItems"){
                purchaseItems.clear()
                hashMap.entries.forEach { el ->
                    if(el.key is String && el.value is HashMap<*, *>){
                        addPurchaseItem(el.key as String, el.value as HashMap<String, Any>)
                    }
                }
                if(purchaseItems.size > 1){
                    purchaseItems.sortBy { it.name }
                }
            }
        } else {
            // A single changed field
            if(snapshot.key == "farmId") {
                if(data is String) farmId = data
            } else if(snapshot.key == "notes") {
                if(data is String) notes = data

            } else if(snapshot.key  == "lastUpdatedDate"){
                if(data is Double || data is Long) lastUpdatedDate = GeneralHelper.getDateValue(data)
            }


        }
    }

    /**
     * Only a removed purchaseItems child is handled: each String key with a map value removes the
     * first item with that id, and any other removed key is ignored.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value

        if(data is HashMap<*,*>) {
            val hashMap = data as HashMap<*, *>
            if(snapshot.key == "purchaseItems"){
                for (entry in hashMap.entries) {
                    if ((entry.key is String) && entry.value is HashMap<*, *>) {
                        for (item in purchaseItems) {
                            if (item.id == entry.key) {
                                purchaseItems.remove(item)
                                // Leaving the loop right after remove prevents the for loop's
                                // iterator from throwing ConcurrentModificationException.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Items are merged by id and never removed here, and values of the wrong type are skipped.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            if (updates["farmId"] is String) farmId = updates["farmId"] as String
            if(updates["notes"] is String) notes  = updates["notes"] as String
            if (updates["lastUpdatedDate"] is Double || updates["lastUpdatedDate"] is Long || updates["lastUpdatedDate"] is Int) lastUpdatedDate = GeneralHelper.getDateValue(updates["lastUpdatedDate"])
            if(updates["purchaseItems"] is HashMap<*, *>) {
                val purchaseItemsHashMap = updates["purchaseItems"] as HashMap<*, *>
                purchaseItemsHashMap.entries.forEach { entry ->
                    if(entry.key is String && entry.value is HashMap<*, *>){
                        addPurchaseItem(entry.key as String, entry.value as HashMap<String, Any>)
                    }
                }
            }
        }
        // This runs even for an empty map. For example, 1,700,000,000,500 ms becomes
        // 1,700,000,000.5 seconds, and that value is put into the caller's own updates map before
        // updateChildren sends it.
        if(url.isNotEmpty()) {
            lastUpdatedDate = Date().time.toDouble()/1000
            updates["lastUpdatedDate"] = lastUpdatedDate
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * An existing id is replaced at the same index so the current order holds, and a new id is
     * appended unsorted.
     */
    private fun addPurchaseItem(id: String, data: HashMap<String, Any>) {
        // Check if existing and add or update
        val index = purchaseItems.indexOfFirst { it.id == id }
        if(index > -1) {
            purchaseItems[index] = PurchaseItem(id, data as HashMap<String, Any?>)
        }
        else {
            purchaseItems.add(PurchaseItem(id, data as HashMap<String, Any?>))
        }
    }

    /**
     * The values are read in exactly the order writeToParcel writes them, so a change on one side
     * needs the same change on the other.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()?:""
        farmId = parcel.readString()?:""
        notes = parcel.readString()?:""
        lastUpdatedDate = parcel.readDouble()
        // PurchaseItem's class loader lets the list elements be recreated from the parcel.
        purchaseItems = parcel.readArrayList(PurchaseItem::class.java.classLoader) as ArrayList<PurchaseItem>
        url = parcel.readString()?:""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(farmId)
        parcel.writeString(notes)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeList(purchaseItems)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR to rebuild Parcelable objects, which is why
     * the companion object carries this name.
     */
    companion object CREATOR : Parcelable.Creator<ShoppingList> {
        override fun createFromParcel(parcel: Parcel): ShoppingList {
            return ShoppingList(parcel)
        }

        override fun newArray(size: Int): Array<ShoppingList?> {
            return arrayOfNulls(size)
        }
    }
}
