/*
 * Models an induction template as a Parcelable object that mirrors a Firebase Realtime Database
 * node. An instance is built from a snapshot, from a plain map, or from a parcel. Only the
 * snapshot path records the node location in url. Local edits such as updateItem, removeItem and
 * reIndexItems change the items list, and some of them also write to the database. Every database
 * write except commit is skipped while url is empty. commit creates an id and url on its first
 * call, so a template built from a map must be committed before any other call reaches the
 * database.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class InductionTemplate() : Parcelable {
    var id: String = ""
    var name: String = ""
    var url: String = ""
    /**
     * Filled from the "items" child map: each entry with a String key and a map value is passed to
     * InductionItem, and other entries are skipped.
     */
    var items: ArrayList<InductionItem> = arrayListOf()

    var canAttachFiles: Boolean = false

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, name, url, flag byte, item
     * list), so the two methods must change together.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        canAttachFiles = parcel.readByte() != 0.toByte()

        // The list is read with InductionItem's class loader and cast unchecked to
        // ArrayList<InductionItem>.
        items = parcel.readArrayList(InductionItem::class.java.classLoader) as ArrayList<InductionItem>
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id

        // Keeps the reference's string form so that later writes can find the node again through
        // getReferenceFromUrl.
        this.url = snapshot.ref.toString()

        // Only a map value is read; a key that is missing or has the wrong type leaves the default
        // value ("", false or an empty list).
        snapshot.value.let {
            if (it is HashMap<*, *>) {
                if (it["name"] is String) {
                    name = it["name"] as String
                }

                if (it["canAttachFiles"] is Boolean) {
                    canAttachFiles = it["canAttachFiles"] as Boolean
                }

                if (it["items"] is HashMap<*, *>) {
                    items.clear()
                    (it["items"] as HashMap<*, *>).entries.forEach { entry ->
                        val key = entry.key
                        val value = entry.value
                        if (key is String) {
                            if (value is HashMap<*, *>) {
                                items.add(InductionItem(key, value as HashMap<String, Any>))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs as part of the primary constructor, so it runs before the body of every secondary
     * constructor.
     */
    init {
        items.clear()
    }

    /**
     * No url is set here, so update skips its database step and commitItems, removeItem and
     * reIndexItems do not write until commit has run.
     */
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        id = inputId

        if (data["name"] is String) {
            name = data["name"] as String
        }

        if (data["canAttachFiles"] is Boolean) {
            canAttachFiles = data["canAttachFiles"] as Boolean
        }

        if (data["items"] is HashMap<*, *>) {
            (data["items"] as HashMap<*, *>).entries.forEach { entry ->
                val key = entry.key
                val value = entry.value
                if (key is String) {
                    if (value is HashMap<*, *>) {
                        items.add(InductionItem(key, value as HashMap<String, Any>))
                    }
                }
            }
        }
    }

    /**
     * Handles either the whole node as a map or a single child snapshot; for example, a child with
     * key "name" and value "Barn" sets name to "Barn". Items are never changed here.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        snapshot.value.let {
            if (it is HashMap<*, *>) {
                if (it["name"] is String) {
                    name = it["name"] as String
                }

                if (it["canAttachFiles"] is Boolean) {
                    canAttachFiles = it["canAttachFiles"] as Boolean
                }
            } else {
                if (snapshot.key == "name") {
                    if (it is String) {
                        name = it
                    }
                } else if (snapshot.key == "canAttachFiles") {
                    if (it is Boolean) {
                        canAttachFiles = it
                    }
                }
            }
        }
    }

    /**
     * Applies the map locally, then sends the same map with updateChildren. Entries under "items"
     * are appended to the list rather than matched to existing ids.
     */
    fun update(
        updates: HashMap<String, Any>
    ) {
        // An empty map changes nothing and sends nothing.
        if (updates.isNotEmpty()) {
            if (updates["name"] is String) {
                name = updates["name"] as String
            }

            if (updates["canAttachFiles"] is Boolean) {
                canAttachFiles = updates["canAttachFiles"] as Boolean
            }

            if (updates["items"] is HashMap<*, *>) {
                (updates["items"] as HashMap<*, *>).entries.forEach { entry ->
                    val key = entry.key
                    val value = entry.value
                    if (key is String) {
                        if (value is HashMap<*, *>) {
                            items.add(InductionItem(key, value as HashMap<String, Any>))
                        }
                    }
                }
            }

            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
            }
        }
    }

    /**
     * Writes name, canAttachFiles and all items that have an id to the node. An empty id is first
     * replaced by a new push key under the subscriber's inductionTemplates path.
     */
    fun commit() {
        if (id.isEmpty()) {
            id =
                FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/inductionTemplates").push().key.toString()
        }

        var updates = hashMapOf<String, Any>(
            "name" to name,
            "canAttachFiles" to canAttachFiles
        )

        // Items with an empty id are left out. Each other item becomes a map of description, index
        // and type, keyed by its id.
        if (items.size > 0) {
            val itemUpdates = HashMap<String, Any>()
            items.forEach {
                if (it.id.isNotEmpty()) {
                    val dataBuilder = hashMapOf<String, Any>(
                        "description" to it.description,
                        "index" to it.index,
                        "type" to it.type
                    )

                    itemUpdates[it.id] = dataBuilder
                }
            }

            // Because updateChildren sets the whole "items" child to this map, any stored item
            // missing from the local list is dropped from the database.
            updates["items"] = itemUpdates
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        } else {
            // On the first commit of a template without a url, the reference is built from id and
            // its string form is stored in url for later calls.
            val dataRef =
                FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/inductionTemplates/$id")
            url = dataRef.toString()

            dataRef.updateChildren(updates)
        }
    }

    /**
     * Unlike commit, writes under the "items/" child keyed by item id, so stored items that are
     * absent locally are kept. Nothing is written while url is empty.
     */
    fun commitItems() {
        val updates = HashMap<String, Any>()

        if (items.size > 0) {
            items.forEach {
                if (it.id.isNotEmpty()) {
                    val dataBuilder = hashMapOf<String, Any>(
                        "description" to it.description,
                        "index" to it.index,
                        "type" to it.type
                    )

                    updates[it.id] = dataBuilder
                }
            }
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("items/").updateChildren(updates)
        }
    }

    /**
     * Replaces the first item with the same id, or appends the item if none matches. This only
     * changes the local list; commit or commitItems must run to save it.
     */
    fun updateItem(inductionItem: InductionItem) {
        // See if item exists
        val index = items.indexOfFirst { item -> item.id == inductionItem.id }

        if (index > -1) {
            items[index] = inductionItem
        } else {
            items.add(inductionItem)
        }
    }

    /**
     * The remote delete depends only on commit, url and the item's id, so it is attempted even
     * when the item was not in the local list.
     */
    fun removeItem(
        inductionItem: InductionItem,
        commit: Boolean = true
    ) {
        val index = items.indexOfFirst { item -> item.id == inductionItem.id }

        if (index > -1) {
            items.removeAt(index)
        }

        if (commit) {
            if (url.isNotEmpty() && inductionItem.id.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).child("items/" + inductionItem.id)
                    .removeValue()
            }
        }
    }

    fun reIndexItems() {
        // Sort the items
        if (items.size > 1) {
            // sortBy is stable. For example, indexes [3, 0, 3] sort to [0, 3, 3] with the two 3s
            // kept in their old order, then become 0, 1, 2.
            items.sortBy { it.index }
        }

        items.forEachIndexed { idx, item ->
            if (item.index != idx) {
                item.index = idx

                // Only items whose index actually changed are written, each with its own setValue
                // on items/<id>/index.
                if (url.isNotEmpty() && item.id.isNotEmpty()) {
                    FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).child("items/" + item.id + "/index")
                        .setValue(idx)
                }
            }
        }
    }

    /**
     * The write order must match the parcel constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(url)

        parcel.writeByte(if (canAttachFiles) 1 else 0)
        parcel.writeList(items)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun icon(): Int {
        return R.drawable.ic_induction_template
    }

    fun iconColour(): Int {
        return R.color.induction_colour
    }

    /**
     * Android finds a Parcelable's factory through the static CREATOR field, which this named
     * companion object provides.
     */
    companion object CREATOR : Parcelable.Creator<InductionTemplate> {
        override fun createFromParcel(parcel: Parcel): InductionTemplate {
            return InductionTemplate(parcel)
        }

        override fun newArray(size: Int): Array<InductionTemplate?> {
            return arrayOfNulls(size)
        }
    }
}
