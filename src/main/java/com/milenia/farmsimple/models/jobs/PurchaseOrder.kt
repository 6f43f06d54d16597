/*
 * Models a purchase order that mirrors one node of a Firebase Realtime Database and can also
 * travel between Android components as a Parcelable. A full snapshot builds the object, and
 * updateFromSnapshot and removeFromSnapshot keep it current as child events arrive. Local edits go
 * through update, clearLocation and updateOperators, which change the fields and write back to the
 * database only when url is non-empty. Dates are stored as epoch seconds in Doubles, with 0.0
 * meaning unset, and are turned into display strings on demand. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The no-argument primary constructor leaves every field at its declared default. Each secondary
 * constructor calls it first and then fills fields from a snapshot, a map or a Parcel.
 */
class PurchaseOrder() : Parcelable {

    /**
     * Handles two snapshot shapes. When the value is a map, it is either the whole order or one
     * collection child ("files", "operators", "purchaseItems"). When the value is a single scalar,
     * snapshot.key names the field. Missing or wrongly typed values leave the current field
     * untouched; the snapshot constructor instead resets them.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val nValue = snapshot.value
        // In the map branch every scalar key is looked up even when the snapshot is only the
        // "files" child. Keys such as "notes" are normally absent from such a map, so those
        // lookups change nothing.
        if (nValue is HashMap<*, *>) {
            val updates = nValue as Map<String, Any>

            var value = updates["archived"]
            if (value is Boolean) {
                this.archived = value
            }

            value = updates["chargedOutId"]
            if (value is String) {
                this.chargedOutId = value
            }

            value = updates["chargedOutName"]
            if (value is String) {
                this.chargedOutName = value
            }

            value = updates["creatorId"]
            if (value is String) {
                this.creatorId = value
            }

            value = updates["creatorName"]
            if (value is String) {
                this.creatorName = value
            }

            value = updates["externalNumber"]
            if (value is String) {
                this.externalNumber = value
            }

            value = updates["notes"]
            if (value is String) {
                this.notes = value
            }

            value = updates["supplierAddress"]
            if (value is String) {
                this.supplierAddress = value
            }

            value = updates["supplierName"]
            if (value is String) {
                this.supplierName = value
            }

            value = updates["supplierPhone"]
            if (value is String) {
                this.supplierPhone = value
            }

            value = updates["supplierPlaceId"]
            if (value is String) {
                this.supplierPlaceId = value
            }

            // The Firebase SDK hands back whole numbers as Long, so Long is the usual case here.
            // toInt keeps only the low 32 bits, so a stored value above Int.MAX_VALUE would wrap
            // around.
            value = updates["number"]
            if (value is Long) {
                this.number = value.toInt()
            } else if (value is Int) {
                this.number = value
            }

            // Dates are taken only when they are Double or Long. Any other type, or a missing key,
            // keeps the current value.
            value = updates["chargedOutDate"]
            if (value is Double || value is Long) {
                this.chargedOutDate = GeneralHelper.getDateValue(value)
            }

            value = updates["completedDate"]
            if (value is Double || value is Long) {
                this.completedDate = GeneralHelper.getDateValue(value)
            }

            value = updates["createdDate"]
            if (value is Double || value is Long) {
                this.createdDate = GeneralHelper.getDateValue(value)
            }

            value = updates["lastUpdatedDate"]
            if (value is Double || value is Long) {
                this.lastUpdatedDate = GeneralHelper.getDateValue(value)
            }

            value = updates["startedDate"]
            if (value is Double || value is Long) {
                this.startedDate = GeneralHelper.getDateValue(value)
            }

            // A coordinate stored as a whole number comes back as Long. For example, 52 arrives as
            // Long 52 and is widened to 52.0.
            value = updates["supplierLat"]
            if (value is Long) {
                this.supplierLat = value.toDouble()
            } else if (value is Double) {
                this.supplierLat = value
            }

            value = updates["supplierLng"]
            if (value is Long) {
                this.supplierLng = value.toDouble()
            } else if (value is Double) {
                this.supplierLng = value
            }

            value = updates["status"]
            if (value is Long) {
                this.status = value.toInt()
            } else if (value is Int) {
                this.status = value
            }

            // A "files" snapshot holds every file entry keyed by id. The list is cleared and
            // rebuilt, so files deleted on the server also disappear here. Entries whose value is
            // not a map are skipped.
            if (snapshot.key == "files") {
                this.files.clear()
                for (entry in updates.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is HashMap<*, *>) {
                        this.addFile(key, value as HashMap<String, Any>)
                    }
                }
                // Map iteration order is not defined, so sorting by fileName gives a stable
                // display order.
                if (this.files.size > 1) {
                    this.files.sortBy { it.fileName }
                }
            }

            // Each operator entry maps a user id to a display name. Entries with an empty id or
            // name are dropped, and the list is left unsorted.
            if (snapshot.key == "operators") {
                this.operators.clear()
                for (entry in updates.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is String && key.isNotEmpty() && value.isNotEmpty()) {
                        this.operators.add(ActivityOperator(key, value))
                    }
                }
            }

            // Rebuilt from scratch the same way as files, then sorted by item name.
            if (snapshot.key == "purchaseItems") {
                this.purchaseItems.clear()
                for (entry in updates.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is HashMap<*, *>) {
                        this.addPurchaseItem(key, value as HashMap<String, Any>)
                    }
                }
                if (this.purchaseItems.size > 1) {
                    this.purchaseItems.sortBy { it.name }
                }
            }

        } else {

            // The scalar branch handles a single child value. snapshot.key picks the one field to
            // set. An unrecognised key or a value of the wrong type is ignored.
            if (snapshot.key == "archived") {
                if (nValue is Boolean) {
                    this.archived = nValue
                }
            } else if (snapshot.key == "chargedOutId") {
                if (nValue is String) {
                    this.chargedOutId = nValue
                }
            } else if (snapshot.key == "chargedOutName") {
                if (nValue is String) {
                    this.chargedOutName = nValue
                }
            } else if (snapshot.key == "creatorId") {
                if (nValue is String) {
                    this.creatorId = nValue
                }
            } else if (snapshot.key == "creatorName") {
                if (nValue is String) {
                    this.creatorName = nValue
                }
            } else if (snapshot.key == "externalNumber") {
                if (nValue is String) {
                    this.externalNumber = nValue
                }
            } else if (snapshot.key == "notes") {
                if (nValue is String) {
                    this.notes = nValue
                }
            } else if (snapshot.key == "supplierAddress") {
                if (nValue is String) {
                    this.supplierAddress = nValue
                }
            } else if (snapshot.key == "supplierName") {
                if (nValue is String) {
                    this.supplierName = nValue
                }
            } else if (snapshot.key == "supplierPhone") {
                if (nValue is String) {
                    this.supplierPhone = nValue
                }
            } else if (snapshot.key == "supplierPlaceId") {
                if (nValue is String) {
                    this.supplierPlaceId = nValue
                }
            } else if (snapshot.key == "number") {
                if (nValue is Long) {
                    this.number = nValue.toInt()
                } else if (nValue is Int) {
                    this.number = nValue
                }
            } else if (snapshot.key == "chargedOutDate") {
                if (nValue is Double || nValue is Long) {
                    this.chargedOutDate = GeneralHelper.getDateValue(nValue)
                }
            } else if (snapshot.key == "completedDate") {
                if (nValue is Double || nValue is Long) {
                    this.completedDate = GeneralHelper.getDateValue(nValue)
                }
            } else if (snapshot.key == "createdDate") {
                if (nValue is Double || nValue is Long) {
                    this.createdDate = GeneralHelper.getDateValue(nValue)
                }
            } else if (snapshot.key == "lastUpdatedDate") {
                if (nValue is Double || nValue is Long) {
                    this.lastUpdatedDate = GeneralHelper.getDateValue(nValue)
                }
            } else if (snapshot.key == "startedDate") {
                if (nValue is Double || nValue is Long) {
                    this.startedDate = GeneralHelper.getDateValue(nValue)
                }
            } else if (snapshot.key == "supplierLat") {
                if (nValue is Long) {
                    this.supplierLat = nValue.toDouble()
                } else if (nValue is Double) {
                    this.supplierLat = nValue
                }
            } else if (snapshot.key == "supplierLng") {
                if (nValue is Long) {
                    this.supplierLng = nValue.toDouble()
                } else if (nValue is Double) {
                    this.supplierLng = nValue
                }
            } else if (snapshot.key == "status") {
                if (nValue is Long) {
                    this.status = nValue.toInt()
                } else if (nValue is Int) {
                    this.status = nValue
                }
            }
        }
    }

    /**
     * Handles removals only for the "purchaseItems" and "files" children. For each removed entry
     * id, it deletes the first local element with that id. A removed scalar child leaves its field
     * at its last value.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val nValue = snapshot.value
        if (nValue is HashMap<*, *>) {
            if (snapshot.key == "purchaseItems") {
                for (entry in nValue.entries) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        for (item in this.purchaseItems) {
                            if (item.id == entry.key) {
                                // The break stops the loop over purchaseItems right after removing
                                // from it. Continuing to iterate a list that was just changed can
                                // throw ConcurrentModificationException.
                                this.purchaseItems.remove(item)
                                break
                            }
                        }
                    }
                }
            } else if (snapshot.key == "files") {
                for (entry in nValue.entries) {
                    if (entry.key is String && entry.value is HashMap<*, *>) {
                        for (storage in this.files) {
                            if (storage.id == entry.key) {
                                // Same early exit as for purchase items, for the same reason.
                                this.files.remove(storage)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a map built by the caller, using the same keys as the database, and then pushes that
     * map to the node when url is set. The type rules are looser than in the snapshot paths for
     * dates and tighter for coordinates and status.
     */
    fun update(updates: HashMap<String, Any>) {
        // An empty map skips all field assignments but still reaches the database write below.
        // That write then carries only the new lastUpdatedDate.
        if (!updates.isEmpty()) {

            var value = updates["archived"]
            if (value is Boolean) {
                this.archived = value
            }

            value = updates["chargedOutId"]
            if (value is String) {
                this.chargedOutId = value
            }

            value = updates["chargedOutName"]
            if (value is String) {
                this.chargedOutName = value
            }

            value = updates["creatorId"]
            if (value is String) {
                this.creatorId = value
            }

            value = updates["creatorName"]
            if (value is String) {
                this.creatorName = value
            }

            value = updates["externalNumber"]
            if (value is String) {
                this.externalNumber = value
            }

            value = updates["notes"]
            if (value is String) {
                this.notes = value
            }

            value = updates["supplierAddress"]
            if (value is String) {
                this.supplierAddress = value
            }

            value = updates["supplierName"]
            if (value is String) {
                this.supplierName = value
            }

            value = updates["supplierPhone"]
            if (value is String) {
                this.supplierPhone = value
            }

            value = updates["supplierPlaceId"]
            if (value is String) {
                this.supplierPlaceId = value
            }

            // Dates also accept Int here, because a locally built map may hold Int where a
            // snapshot would hold Long.
            value = updates["chargedOutDate"]
            if (value is Double || value is Long || value is Int) {
                this.chargedOutDate = GeneralHelper.getDateValue(value)
            }

            value = updates["completedDate"]
            if (value is Double || value is Long || value is Int) {
                this.completedDate = GeneralHelper.getDateValue(value)
            }

            value = updates["createdDate"]
            if (value is Double || value is Long || value is Int) {
                this.createdDate = GeneralHelper.getDateValue(value)
            }

            value = updates["lastUpdatedDate"]
            if (value is Double || value is Long || value is Int) {
                this.lastUpdatedDate = GeneralHelper.getDateValue(value)
            }

            value = updates["startedDate"]
            if (value is Double || value is Long || value is Int) {
                this.startedDate = GeneralHelper.getDateValue(value)
            }

            // Only a Double is accepted. A Long or Int coordinate in the map leaves the field as
            // it was.
            value = updates["supplierLat"]
            if (value is Double) {
                this.supplierLat = value
            }

            value = updates["supplierLng"]
            if (value is Double) {
                this.supplierLng = value
            }

            // Only Int is accepted. A Long status in the map is ignored.
            value = updates["status"]
            if (value is Int) {
                this.status = value
            }

            // Files are merged into the existing list rather than replacing it. addFile replaces
            // an entry with the same id or appends a new one, and no sort follows.
            value = updates["files"]
            if (value is HashMap<*, *>) {
                for (entry in value.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is HashMap<*, *>) {
                        this.addFile(key, value as HashMap<String, Any>)
                    }
                }
            }

            // Operators are appended as given, with no check for ids already in the list.
            // appendOperator is the path that checks for existing ids.
            value = updates["operators"]
            if (value is HashMap<*, *>) {
                for (entry in value.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is String && key.isNotEmpty() && value.isNotEmpty()) {
                        this.operators.add(ActivityOperator(key, value))
                    }
                }
            }

            value = updates["purchaseItems"]
            if (value is HashMap<*, *>) {
                for (entry in value.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is HashMap<*, *>) {
                        this.addPurchaseItem(key, value as HashMap<String, Any>)
                    }
                }
            }
        }

        // An empty url means the object is not yet bound to a database node, so it changes only
        // locally. The timestamp is seconds with a fractional part; for example, Date().time of
        // 12345678 ms becomes 12345.678.
        if (this.url.isNotEmpty()) {
            this.lastUpdatedDate = Date().time.toDouble() / 1000
            // The stamp is written into the caller's map too, so the server gets the same value as
            // the local field. The caller's map is changed as a side effect.
            updates["lastUpdatedDate"] = this.lastUpdatedDate
            val db = FirebaseDatabase.getInstance()
            // No completion listener is attached. The local fields have already changed whatever
            // the outcome of the write.
            db.getReferenceFromUrl(this.url).updateChildren(updates)
        }
    }


    /**
     * Clears the coordinates locally and, when bound, deletes both children on the server. That
     * removal reaches updateFromSnapshot only as a child removal, which removeFromSnapshot does
     * not handle.
     */
    fun clearLocation() {
        this.supplierLat = null
        this.supplierLng = null

        if (this.url.isNotEmpty()) {
            val db = FirebaseDatabase.getInstance()
            db.getReferenceFromUrl(this.url).child("supplierLat").removeValue()
            db.getReferenceFromUrl(this.url).child("supplierLng").removeValue()
        }
    }


    /**
     * A location counts only when both coordinates are present.
     */
    fun hasLocation(): Boolean {
        return this.supplierLat != null && this.supplierLng != null
    }


    /**
     * 0.0 marks an unset date. Otherwise the seconds are truncated and scaled to milliseconds:
     * 12345.678 becomes 12345 and then 12345000 ms. The result is formatted as a MEDIUM date in
     * the default locale.
     */
    fun createdDateString(): String {
        return if (this.createdDate == 0.0) {
            "None"
        } else {
            val date = Date(this.createdDate.toLong() * 1000)
            val ft = java.text.DateFormat.getDateInstance(DateFormat.MEDIUM)
            ft.format(date)
        }
    }
    fun startedDateString(): String {
        return if (this.startedDate == 0.0) {
            "None"
        } else {
            val date = Date(this.startedDate.toLong() * 1000)
            val ft = java.text.DateFormat.getDateInstance(DateFormat.MEDIUM)
            ft.format(date)
        }
    }
    /**
     * Same conversion as the date strings, but formatted as a SHORT time of day.
     */
    fun startedTimeString(): String {
        return if (this.startedDate == 0.0) {
            "None"
        } else {
            val date = Date(this.startedDate.toLong() * 1000)
            val ft = java.text.DateFormat.getTimeInstance(DateFormat.SHORT)
            ft.format(date)
        }
    }
    fun completedDateString(): String {
        return if (this.completedDate == 0.0) {
            "None"
        } else {
            val date = Date(this.completedDate.toLong() * 1000)
            val ft = java.text.DateFormat.getDateInstance(DateFormat.MEDIUM)
            ft.format(date)
        }
    }
    fun completedTimeString(): String {
        return if (this.completedDate == 0.0) {
            "None"
        } else {
            val date = Date(this.completedDate.toLong() * 1000)
            val ft = java.text.DateFormat.getTimeInstance(DateFormat.SHORT)
            ft.format(date)
        }
    }
    fun chargedOutDateString(): String {
        return if (this.chargedOutDate == 0.0) {
            "None"
        } else {
            val date = Date(this.chargedOutDate.toLong() * 1000)
            val ft = java.text.DateFormat.getDateInstance(DateFormat.MEDIUM)
            ft.format(date)
        }
    }


    /**
     * Shows the date that matches the current status, for example "Started: " plus
     * startedDateString() while InProgress. Archived is not considered here. Any status that
     * matches none of the four ordinals gives "No dates".
     */
    fun getDateText(): String {
        return when {
            this.status == BasicStatus.Raised.ordinal -> "Created: " + createdDateString()
            this.status == BasicStatus.InProgress.ordinal -> "Started: " + startedDateString()
            this.status == BasicStatus.Completed.ordinal -> "Completed: " + completedDateString()
            this.status == BasicStatus.ChargedOut.ordinal -> "Charged Out: " + chargedOutDateString()
            else -> "No dates"
        }
    }


    /**
     * Replaces the operator list with the given users. A non-empty id is taken to mean the order
     * exists on the server, and the write is addressed through url.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if (this.id.isNotEmpty()) {
            val db = FirebaseDatabase.getInstance()
            val ref = db.getReferenceFromUrl(this.url)
            val updates = HashMap<String, String>()
            this.operators.clear()
            if (users.size > 0) {
                for (user in users) {
                    updates[user.id] = user.name()
                    this.operators.add(ActivityOperator(user.id, user.name()))
                }
                // setValue replaces the whole operators node with an id-to-name map, so users left
                // out of the list are removed on the server too.
                ref.child("operators").setValue(updates)
            } else {
                // An empty user list deletes the operators node instead of writing an empty map.
                ref.child("operators").removeValue()
            }
        } else {
            // Without an id the change stays local, for an order that has not been saved yet.
            this.operators.clear()
            if (users.size > 0) {
                for (user in users) {
                    this.operators.add(ActivityOperator(user.id, user.name()))
                }
            }
        }
    }

    /**
     * Adds the operator only when no existing operator has the same id. The change is local only
     * and nothing is written to the database.
     */
    fun appendOperator(user: ActivityOperator) {
        var index = - 1
        for ((i, operator) in this.operators.withIndex()) {
            if (operator.id == user.id) {
                index = i
                break
            }
        }
        if (index == - 1) {
            this.operators.add(user)
        }
    }

    /**
     * Linear scan by id. It returns true as soon as index moves off the -1 starting value.
     */
    fun userIsOperator(inId: String): Boolean {
        var index = - 1
        for ((i, operator) in this.operators.withIndex()) {
            if (operator.id == inId) {
                index = i
                break
            }
        }
        return index > - 1
    }

    /**
     * joinToString uses ", " as the separator, so an empty list gives an empty string.
     */
    fun getOperatorNames(): String {
        return this.operators.map { it.name }.joinToString()
    }


    /**
     * The map is cast to HashMap<String, Any?> to match the type PurchaseItem takes. An item with
     * the same id is replaced in place, keeping its position; otherwise the item is appended.
     * Callers that need ordering sort afterwards.
     */
    private fun addPurchaseItem(id: String, data: HashMap<String, Any>) {
        val item = PurchaseItem(id, data as HashMap<String, Any?>)

        var index = - 1
        for ((i, existingItem) in this.purchaseItems.withIndex()) {
            if (existingItem.id == id) {
                index = i
                break
            }
        }
        if (index > - 1) {
            this.purchaseItems[index] = item
        } else {
            this.purchaseItems.add(item)
        }
    }


    /**
     * The file reference is built from this.id, so id must be set before any file is added. The
     * snapshot constructor sets id on its first line for this reason. Replace-or-append works as
     * in addPurchaseItem.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val file = ActivityFileStorage(id, data)
        file.setFileReference(FirebaseStorageOrigin.PurchaseOrder, this.id)

        var index = - 1
        for ((i, existingFile) in this.files.withIndex()) {
            if (existingFile.id == id) {
                index = i
                break
            }
        }
        if (index > - 1) {
            this.files[index] = file
        } else {
            this.files.add(file)
        }
    }


    /**
     * status is stored as an Int ordinal and converted back to the enum on each call.
     */
    fun status(): BasicStatus {
        return BasicStatus.fromInt(this.status)
    }

    /**
     * Archived takes priority over whatever the status is.
     */
    fun statusTitle(): String {
        return if (this.archived) "Archived" else status().string()
    }

    /**
     * Archived takes priority over the status colour as well, giving grey.
     */
    fun statusColour(): Int {
        return if (this.archived) R.color.grey else status().colour()
    }


    /**
     * Database key of the order. When non-empty, updateOperators treats the order as saved.
     */
    var id = ""
    /**
     * Full URL of the order's database node, used with getReferenceFromUrl. Empty means every
     * write is skipped.
     */
    var url = ""
    var archived = false
    var number = 0
    var externalNumber = ""
    /**
     * All dates are epoch seconds as Double. 0.0 means unset and displays as "None".
     */
    var startedDate = 0.0
    var chargedOutDate = 0.0
    var createdDate = 0.0
    var lastUpdatedDate = 0.0
    var completedDate = 0.0
    var creatorId = ""
    var creatorName = ""
    var chargedOutId = ""
    var chargedOutName = ""
    var supplierName = ""
    var supplierPhone = ""
    var supplierAddress = ""
    var supplierPlaceId = ""
    /**
     * null means no location. hasLocation needs both coordinates to be non-null.
     */
    var supplierLat: Double? = null
    var supplierLng: Double? = null
    var notes = ""
    /**
     * Stored as a BasicStatus ordinal, matching the integer kept in the database.
     */
    var status = BasicStatus.Raised.ordinal

    /**
     * The collections are kept in sync by id. files and purchaseItems are sorted only after a full
     * rebuild from a snapshot.
     */
    var operators = ArrayList<ActivityOperator>()
    var purchaseItems = ArrayList<PurchaseItem>()
    var files = ArrayList<ActivityFileStorage>()


    /**
     * Numbers are zero-padded to at least four digits: 7 gives "PO-0007" and 12345 gives
     * "PO-12345". 0 means no number has been assigned and gives "".
     */
    fun buildIdentifier(): String {
        if (this.number == 0) {
            return ""
        } else {
            val num = String.format("%04d", this.number)
            return "PO-$num"
        }
    }


    /**
     * No file descriptors are written, so the flag value is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the Parcel constructor exactly, because a Parcel is read back by
     * position. Adding a field means adding it at the same place in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte((if (archived) 1 else 0).toByte())
        parcel.writeString(chargedOutId)
        parcel.writeString(chargedOutName)
        parcel.writeString(creatorId)
        parcel.writeString(creatorName)
        parcel.writeString(externalNumber)
        parcel.writeString(notes)
        parcel.writeString(supplierAddress)
        parcel.writeString(supplierName)
        parcel.writeString(supplierPhone)
        parcel.writeString(supplierPlaceId)
        parcel.writeInt(number)
        parcel.writeDouble(chargedOutDate)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(this.startedDate)
        // Out-of-range coordinates (100 / 200) mark a missing location
        if (supplierLat != null ) {
            parcel.writeDouble(supplierLat!!)
        } else {
            parcel.writeDouble(100.0)
        }
        if (supplierLng != null ) {
            parcel.writeDouble(supplierLng!!)
        } else {
            parcel.writeDouble(200.0)
        }
        parcel.writeInt(status)
        // The lists go in as generic lists. The reader must supply each element class's loader to
        // rebuild them.
        parcel.writeList(files)
        parcel.writeList(operators)
        parcel.writeList(purchaseItems)
        // url is written last, and the reader reads it last.
        parcel.writeString(this.url)
    }

    /**
     * Android finds the creator through a static CREATOR field, and naming the companion object
     * CREATOR provides that field.
     */
    companion object CREATOR : Parcelable.Creator<PurchaseOrder> {
        override fun createFromParcel(inParcel: Parcel): PurchaseOrder {
            return PurchaseOrder(inParcel)
        }

        override fun newArray(size: Int): Array<PurchaseOrder?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds an order from the full snapshot of its node. Unlike updateFromSnapshot, every scalar
     * field is set: a missing or wrongly typed value falls back to its default rather than keeping
     * a previous value.
     */
    constructor(inId: String, snapshot: DataSnapshot) : this() {
        this.id = inId
        // The reference's string form is the node's full URL, which update and clearLocation later
        // pass to getReferenceFromUrl.
        this.url = snapshot.ref.toString()
        val nValue = snapshot.value
        if (nValue is HashMap<*, *>) {
            val updates = nValue as Map<String, Any>

            var value = updates["archived"]
            if (value is Boolean) {
                this.archived = value
            } else {
                this.archived = false
            }

            value = updates["chargedOutId"]
            if (value is String) {
                this.chargedOutId = value
            } else {
                this.chargedOutId = ""
            }

            value = updates["chargedOutName"]
            if (value is String) {
                this.chargedOutName = value
            } else {
                this.chargedOutName = ""
            }

            value = updates["creatorId"]
            if (value is String) {
                this.creatorId = value
            } else {
                this.creatorId = ""
            }

            value = updates["creatorName"]
            if (value is String) {
                this.creatorName = value
            } else {
                this.creatorName = ""
            }

            value = updates["externalNumber"]
            if (value is String) {
                this.externalNumber = value
            } else {
                this.externalNumber = ""
            }

            value = updates["notes"]
            if (value is String) {
                this.notes = value
            } else {
                this.notes = ""
            }

            value = updates["supplierAddress"]
            if (value is String) {
                this.supplierAddress = value
            } else {
                this.supplierAddress = ""
            }

            value = updates["supplierName"]
            if (value is String) {
                this.supplierName = value
            } else {
                this.supplierName = ""
            }

            value = updates["supplierPhone"]
            if (value is String) {
                this.supplierPhone = value
            } else {
                this.supplierPhone = ""
            }

            value = updates["supplierPlaceId"]
            if (value is String) {
                this.supplierPlaceId = value
            } else {
                this.supplierPlaceId = ""
            }

            // number also accepts a Double here, truncated by toInt; for example, 12.0 becomes 12.
            value = updates["number"]
            if (value is Long) {
                this.number = value.toInt()
            } else if (value is Double) {
                this.number = value.toInt()
            } else if (value is Int) {
                this.number = value
            } else {
                this.number = 0
            }

            // Dates go through GeneralHelper.getDateValue whatever their type, including a missing
            // value, so that helper decides what an absent date becomes.
            value = updates["chargedOutDate"]
            this.chargedOutDate = GeneralHelper.getDateValue(value)

            value = updates["completedDate"]
            this.completedDate = GeneralHelper.getDateValue(value)

            value = updates["createdDate"]
            this.createdDate = GeneralHelper.getDateValue(value)

            value = updates["lastUpdatedDate"]
            this.lastUpdatedDate = GeneralHelper.getDateValue(value)

            value = updates["startedDate"]
            this.startedDate = GeneralHelper.getDateValue(value)

            value = updates["supplierLat"]
            if (value is Double) {
                this.supplierLat = value
            } else if (value is Long) {
                this.supplierLat = value.toDouble()
            } else {
                this.supplierLat = null
            }

            value = updates["supplierLng"]
            if (value is Double) {
                this.supplierLng = value
            } else if (value is Long) {
                this.supplierLng = value.toDouble()
            } else {
                this.supplierLng = null
            }

            // Only a Long status is read. Anything else, including a missing key, makes the order
            // Raised.
            value = updates["status"]
            if (value is Long) {
                this.status = value.toInt()
            } else {
                this.status = BasicStatus.Raised.ordinal
            }

            // Each collection is rebuilt only when its child is a map. Otherwise it stays as the
            // empty list the field starts with.
            value = updates["files"]
            if (value is HashMap<*, *>) {
                this.files.clear()
                for (entry in value.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is HashMap<*, *>) {
                        this.addFile(key, value as HashMap<String, Any>)
                    }
                }
                if (this.files.size > 1) {
                    this.files.sortBy { it.fileName }
                }
            }

            value = updates["operators"]
            if (value is HashMap<*, *>) {
                this.operators.clear()
                for (entry in value.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is String && key.isNotEmpty() && value.isNotEmpty()) {
                        this.operators.add(ActivityOperator(key, value))
                    }
                }
            }

            value = updates["purchaseItems"]
            if (value is HashMap<*, *>) {
                this.purchaseItems.clear()
                for (entry in value.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (key is String && value is HashMap<*, *>) {
                        this.addPurchaseItem(key, value as HashMap<String, Any>)
                    }
                }
                if (this.purchaseItems.size > 1) {
                    this.purchaseItems.sortBy { it.name }
                }
            }
        }
    }

    /**
     * Builds an order from a map made in code, such as a newly created order.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>) : this() {
        this.id = inId
        this.update(updates)
        // url is assigned after update() so that update sees an empty url and does not write the
        // initial values back to the database.
        this.url = inUrl
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them. A null string becomes "".
     */
    constructor(inParcel: Parcel) : this() {
        this.id          = inParcel.readString() ?: ""
        this.archived    = inParcel.readByte() != 0.toByte()
        this.chargedOutId       = inParcel.readString() ?: ""
        this.chargedOutName     = inParcel.readString() ?: ""
        this.creatorId          = inParcel.readString() ?: ""
        this.creatorName        = inParcel.readString() ?: ""
        this.externalNumber      = inParcel.readString() ?: ""
        this.notes            = inParcel.readString() ?: ""
        this.supplierAddress   = inParcel.readString() ?: ""
        this.supplierName         = inParcel.readString() ?: ""
        this.supplierPhone    = inParcel.readString() ?: ""
        this.supplierPlaceId     = inParcel.readString() ?: ""
        this.number      = inParcel.readInt()
        this.chargedOutDate    = inParcel.readDouble()
        this.completedDate   = inParcel.readDouble()
        this.createdDate       = inParcel.readDouble()
        this.lastUpdatedDate   = inParcel.readDouble()
        this.startedDate    = inParcel.readDouble()
        // Out-of-range values mark a missing coordinate, as described where they are written. Only
        // an exact match is treated as missing, so any real latitude or longitude is kept.
        val latValue         = inParcel.readDouble()
        if (latValue != 100.0) {
            this.supplierLat     = latValue
        }
        val lngValue         = inParcel.readDouble()
        if (lngValue != 200.0) {
            this.supplierLng     = lngValue
        }
        this.status          = inParcel.readInt()
        // readArrayList needs the element class loader to rebuild each entry. The result is cast
        // unchecked to the expected list type.
        this.files           = inParcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        this.operators       = inParcel.readArrayList(ActivityOperator::class.java.classLoader) as ArrayList<ActivityOperator>
        this.purchaseItems        = inParcel.readArrayList(PurchaseItem::class.java.classLoader) as ArrayList<PurchaseItem>
        this.url          = inParcel.readString() ?: ""
    }
}
