/*
 * Models a veterinary product stored in Firebase Realtime Database and passes it between screens
 * as a Parcelable. A record is built from a snapshot, which also keeps the node's URL. Both update
 * and commit write back to that URL, and neither writes when the URL is empty, as it is after the
 * no-argument constructor. Barcodes are a list in memory but are stored in the database as the
 * keys of a map whose values are true.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class VetProduct() : Parcelable {
    var id: String = ""
    var name: String = ""
    var actives: String = ""
    var rate: String = ""
    var withholding: String = ""
    var notes: String = ""
    var barcodes: ArrayList<String> = arrayListOf()

    /**
     * Holds the full database URL of the record, taken from the snapshot's reference and later
     * resolved with getReferenceFromUrl.
     */
    var url = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        actives = parcel.readString() ?: ""
        rate = parcel.readString() ?: ""
        withholding = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        // Appends to the empty list made by the initialiser, so the list ends up holding only the
        // parcelled codes.
        parcel.readStringList(barcodes)
        url = parcel.readString() ?: ""
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        url = snapshot.ref.toString()

        // Any value that is not a map, such as a missing node, leaves every field at its default.
        val value = snapshot.value
        if (value is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val v = value as HashMap<String, Any?>
            name = v["name"] as? String ?: ""
            actives = v["actives"] as? String ?: ""
            rate = v["rate"] as? String ?: ""
            withholding = v["withholding"] as? String ?: ""
            notes = v["notes"] as? String ?: ""

            // Barcodes are stored as the keys of a map
            val bars = v["barcodes"]
            if (bars is HashMap<*, *>) {
                // Map keys are distinct, so the list starts with no duplicate codes; keys that are
                // not Strings are skipped.
                barcodes.clear()

                for (entry in bars.entries) {
                    if (entry.key is String) {
                        barcodes.add(entry.key as String)
                    }
                }
            }
        }
    }

    /**
     * Applies only the String entries for the known fields to this object. An ArrayList of
     * barcodes is merged through addBarcode, so codes already held are never removed. The same map
     * is then sent unchanged to the database, even when it is empty.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            val s = updates["name"]
            if (s is String) {
                name = s
            }

            val a = updates["actives"]
            if (a is String) {
                actives = a
            }

            val r = updates["rate"]
            if (r is String) {
                rate = r
            }

            val w = updates["withholding"]
            if (w is String) {
                withholding = w
            }

            val n = updates["notes"]
            if (n is String) {
                notes = n
            }

            val b = updates["barcodes"]
            if (b is ArrayList<*>) {
                for (code in b) {
                    if (code is String) {
                        addBarcode(code)
                    }
                }
            }
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    fun commit() {
        // Rebuilds every field from local state, so unlike update this replaces the stored
        // barcodes with the current list.
        val map = hashMapOf<String, Any?>(
            "name" to name,
            "actives" to actives,
            "rate" to rate,
            "withholding" to withholding,
            "notes" to notes
        )

        if (barcodes.isNotEmpty()) {
            val codeMap = hashMapOf<String, Any?>()
            for (code in barcodes)
                // For example, the list ["A1", "B2"] becomes the map {A1: true, B2: true}.
                codeMap[code] = true
            map["barcodes"] = codeMap

        } else {
            // An empty list still writes an empty map under barcodes.
            map["barcodes"] = hashMapOf<String, Any?>()
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(map)
        }
    }

    fun addBarcode(barcode: String) {
        // This check keeps the list free of duplicates.
        if (barcodes.contains(barcode)) {
            return
        }
        barcodes.add(barcode)
    }

    fun removeBarcode(barcode: String) {
        // Removes at most one entry, and a code that is not in the list is ignored.
        val idx = barcodes.indexOf(barcode)
        if (idx > -1) {
            barcodes.removeAt(idx)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(actives)
        parcel.writeString(rate)
        parcel.writeString(withholding)
        parcel.writeString(notes)
        parcel.writeStringList(barcodes)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns resource ids that are the same for every product.
     */
    fun colour(): Int {
        return R.color.vet_product_colour
    }

    fun icon(): Int {
        return R.drawable.ic_vet_products
    }

    companion object CREATOR : Parcelable.Creator<VetProduct> {
        override fun createFromParcel(parcel: Parcel): VetProduct {
            return VetProduct(parcel)
        }

        override fun newArray(size: Int): Array<VetProduct?> {
            return arrayOfNulls(size)
        }
    }
}
