/*
 * Holds one veterinary product record with its batch/expiry entries. It can be built from a raw
 * map or a Firebase DataSnapshot, passed between Android components as a Parcelable, and edited in
 * place. Both parsing constructors read the same keys, fill batchList through addBatchAndExpiry
 * and sort it by batchNo. Only the snapshot constructor sets url, and update() writes to the
 * database only when url is set.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class ActivityVetProduct:Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, so that constructor must read fields in
     * the order writeToParcel writes them.
     */
    companion object CREATOR : Parcelable.Creator<ActivityVetProduct> {
        override fun createFromParcel(parcel: Parcel): ActivityVetProduct {
            return ActivityVetProduct(parcel)
        }

        override fun newArray(size: Int): Array<ActivityVetProduct?> {
            return arrayOfNulls(size)
        }
    }

    var id:String = ""
    var name:String = ""
    var actives:String = ""
    var rate:String = ""
    var withholding:String = ""
    var batchList:ArrayList<BatchAndExpiry> = arrayListOf()
    /**
     * Full reference URL of the database node, taken from the snapshot. It stays empty for the
     * other constructors, which makes update() change only local fields.
     */
    var url:String = ""


    constructor()

    /**
     * Reads id, name, actives, rate, withholding, batchList and url in the order writeToParcel
     * uses; a null string becomes empty.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        actives = parcel.readString() ?: ""
        rate = parcel.readString() ?: ""
        withholding = parcel.readString() ?: ""
        batchList = parcel.readArrayList(BatchAndExpiry::class.java.classLoader) as ArrayList<BatchAndExpiry>
        url = parcel.readString() ?: ""
    }

    /**
     * Any field whose value is not a String becomes empty. batchList is read as a map from batch
     * id to a map of batch fields, and entries with a non-String key or a non-map value are
     * skipped.
     */
    constructor(id:String, data:HashMap<String, *>) {
        this.id = id
        if (data["name"] is String) { this.name = data["name"] as String } else { this.name = "" }
        if (data["actives"] is String) { this.actives = data["actives"] as String } else { this.actives = "" }
        if (data["rate"] is String) { this.rate = data["rate"] as String } else { this.rate = "" }
        if (data["withholding"] is String) { this.withholding = data["withholding"] as String } else { this.withholding = "" }
        if (data["batchList"] is HashMap<*,*>) {
            this.batchList.clear()
            for (bl in data["batchList"] as HashMap<*,*>) {
                if (bl.key is String && bl.value is HashMap<*,*>) {
                    @Suppress("UNCHECKED_CAST") this.addBatchAndExpiry(
                        bl.key as String,
                        bl.value as HashMap<String, Any?>)
                }
            }
            // The sort compares batchNo as text, so "10" comes before "9".
            if (this.batchList.size > 1) {
                this.batchList.sortBy{it.batchNo}
            }
        }
    }

    /**
     * Parses the same way as the map constructor, but url is always set from the snapshot's
     * reference. If the snapshot value is not a map, every other field keeps its default.
     */
    constructor(id:String, snapshot: DataSnapshot) {
        this.id = id
        url = snapshot.ref.toString()
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            if (data["name"] is String) { this.name = data["name"] as String } else { this.name = "" }
            if (data["actives"] is String) { this.actives = data["actives"] as String } else { this.actives = "" }
            if (data["rate"] is String) { this.rate = data["rate"] as String } else { this.rate = "" }
            if (data["withholding"] is String) { this.withholding = data["withholding"] as String } else { this.withholding = "" }
            if (data["batchList"] is HashMap<*,*>) {
                this.batchList.clear()
                for (bl in data["batchList"] as HashMap<*, *>) {
                    if (bl.key is String && bl.value is HashMap<*,*>) {
                        @Suppress("UNCHECKED_CAST") this.addBatchAndExpiry(
                            bl.key as String,
                            bl.value as HashMap<String, Any?>)
                    }
                }
                if (this.batchList.size > 1) {
                    this.batchList.sortBy{it.batchNo}
                }
            }
        }
    }

    /**
     * Only String values for name, actives, rate and withholding change local fields. The whole
     * map, including any other keys, is still sent to updateChildren when url is set.
     */
    fun update(updates: HashMap<String, Any>) {
        if (!updates.isNullOrEmpty()) {
            if (updates["name"] is String) { this.name = updates["name"] as String }
            if (updates["actives"] is String) { this.actives = updates["actives"] as String }
            if (updates["rate"] is String) { this.rate = updates["rate"] as String }
            if (updates["withholding"] is String) { this.withholding = updates["withholding"] as String }
        }
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Replaces an entry with the same id or appends one, so ids stay unique while parsing.
     */
    private fun addBatchAndExpiry(inId:String, data:HashMap<String, Any?>) {

        val index = this.batchList.indexOfFirst { it.id == inId }
        if (index > -1) {
            this.batchList[index] = BatchAndExpiry(inId, data)
        } else {
            this.batchList.add(BatchAndExpiry(inId, data))
        }

    }

    /**
     * Entries with an empty id are ignored. The list is not re-sorted, so an added batch sits at
     * the end whatever its batchNo.
     */
    fun updateBatchAndExpiry(batchAndExpiry: BatchAndExpiry) {

        if (batchAndExpiry.id.isNotEmpty()) {

            for ((index, bl) in batchList.withIndex()) {
                if (bl.id == batchAndExpiry.id) {
                    batchList[index] = batchAndExpiry
                    return
                }
            }

            // if we got here we haven't found the batch and expiry so we need to add to the list
            batchList.add(batchAndExpiry)

        }

    }

    /**
     * Removes only the first entry with a matching id; nothing happens when none matches.
     */
    fun removeBatchAndExpiry(id:String) {

        batchList.indexOfFirst { it.id == id }.let { if (it > -1) { batchList.removeAt(it) } }

    }

    /**
     * The copy gets its own list but shares the BatchAndExpiry objects. Editing a batch through
     * one object shows in the other, while adding or removing entries does not.
     */
    fun copy(): ActivityVetProduct {

        val copy = ActivityVetProduct()

        copy.id = id
        copy.name = name
        copy.actives = actives
        copy.rate = rate
        copy.withholding = withholding
        copy.url = url
        if (this.batchList.isNotEmpty()) { for (bl in this.batchList) { copy.batchList.add(bl) } }

        return copy

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(actives)
        parcel.writeString(rate)
        parcel.writeString(withholding)
        parcel.writeList(batchList)
        parcel.writeString(url)
    }

    fun colour(): Int { return R.color.vet_product_colour }

    override fun describeContents(): Int {
        return 0
    }

    fun icon(): Int { return R.drawable.ic_vet_products }

}
