/*
 * Holds one veterinary treatment record and keeps it in step with a Firebase Realtime Database
 * node whose reference URL is stored in url. A record is built from a database snapshot, from a
 * map of updates, or from a Parcel. Later child-event snapshots are merged in with
 * updateFromSnapshot and removeFromSnapshot. update, updateOperators, updateLivestock,
 * updateVetProduct and the object-taking remove methods change the local lists and write the same
 * change back to the node. The add helpers keep each list keyed by id, replacing an entry with a
 * matching id rather than adding a second one, and status is held as an Int that PlantingStatus
 * turns into dates, colours and icons.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.jobs.ActivityOperator
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The empty primary constructor gives every field a default, and each secondary constructor
 * delegates to it before filling fields in, so any field a source lacks keeps the default shown
 * below.
 */
class VetTreatment(): Parcelable {
    var id                     = ""
    var description            = ""
    var notes                  = ""
    var statusUpdatedUserName  = ""

    /**
     * Stored as a raw Int and read back through status(), which passes it to
     * PlantingStatus.fromInt; a new record starts at the Scheduled ordinal.
     */
    var status          = PlantingStatus.Scheduled.ordinal

    /**
     * Each list is filled through addFile, addLivestock or addProduct, or by appending operators,
     * so entries are matched by their id when incoming data arrives again.
     */
    var files           = ArrayList<ActivityFileStorage>()
    var livestock       = ArrayList<ActivityLivestock>()
    var operators       = ArrayList<ActivityOperator>()
    var products        = ArrayList<ActivityVetProduct>()

    /**
     * Full database reference URL of this record's node; every write in this class resolves it
     * with getReferenceFromUrl, and update skips its write while it is empty.
     */
    var url             = ""
    /**
     * When true, statusColour and statusIcon show the charged-out colour and icon whatever the
     * status is.
     */
    var chargedOut      = false
    /**
     * Sequence number shown through buildIdentifier; 0 means the record has no identifier.
     */
    var number          = 0

    /**
     * Dates are seconds since the epoch held as Double, and 0.0 means unset; the string helpers
     * multiply by 1000 to build a java.util.Date.
     */
    var completedDate   = 0.0
    var createdDate     = 0.0
    var exportedDate    = 0.0
    var lastUpdatedDate = 0.0
    var scheduledDate   = 0.0
    var startedDate     = 0.0
    var statusUpdatedDate = 0.0


    /**
     * Reads fields in exactly the order writeToParcel writes them, so both methods must change
     * together or every later value is read from the wrong position; a null string comes back as
     * "".
     */
    constructor(parcel: Parcel) : this() {
        id                    = parcel.readString() ?: ""
        chargedOut            = parcel.readByte() != 0.toByte()
        description           = parcel.readString() ?: ""
        notes                 = parcel.readString() ?: ""
        statusUpdatedUserName = parcel.readString() ?: ""

        number          = parcel.readInt()

        completedDate   = parcel.readDouble()
        createdDate     = parcel.readDouble()
        exportedDate    = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate   = parcel.readDouble()
        startedDate     = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()

        status          = parcel.readInt()

        // The class loader of each element type lets the Parcel rebuild the list items, which must
        // themselves be parcelable types.
        files           = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        livestock       = parcel.readArrayList(ActivityLivestock::class.java.classLoader) as ArrayList<ActivityLivestock>
        operators       = parcel.readArrayList(ActivityOperator::class.java.classLoader) as ArrayList<ActivityOperator>
        products        = parcel.readArrayList(ActivityVetProduct::class.java.classLoader) as ArrayList<ActivityVetProduct>

        url             = parcel.readString() ?: ""
    }

    /**
     * update runs before url is assigned, so url is still "" while update runs and the values are
     * only applied locally, never written to the database; the url is set afterwards for later
     * writes.
     */
    constructor (inId: String, inUrl: String, updates: HashMap<String, Any>): this() {
        id = inId
        update(updates)
        url = inUrl
    }

    /**
     * Builds the full record from the node snapshot; id must be set first because addFile stamps
     * each file with this.id.
     */
    constructor(id: String, snapshot: DataSnapshot): this() {
        this.id = id

        val snapDynamic = snapshot.value

        // The reference's string form is its full URL, which the write methods later pass back to
        // getReferenceFromUrl.
        url = snapshot.ref.toString()

        // Only a map snapshot is read; any other value leaves every field at its default apart
        // from id and url.
        if (snapDynamic is HashMap<*, *>) {
            snapDynamic.let { data ->
                val chargedOut = data["chargedOut"]
                // A missing or non-Boolean value sets false here, whereas updateFromSnapshot
                // leaves the current value in place.
                if (chargedOut is Boolean) { this.chargedOut = chargedOut } else { this.chargedOut = false }

                val description = data["description"]
                this.description = if(description is String) {description} else {""}

                val notes = data["notes"]
                this.notes = if(notes is String) {notes} else {""}

                val statusUpdatedUserName = data["statusUpdatedUserName"]
                this.statusUpdatedUserName = if(statusUpdatedUserName is String) {statusUpdatedUserName} else {""}

                val aNumber = data["number"]
                // A number may arrive as Long, Double or Int, and each is narrowed to Int; a
                // Double such as 12.9 becomes 12, and any other type gives 0.
                this.number = if (aNumber is Long) {aNumber.toInt()} else if (aNumber is Double) {aNumber.toInt()} else if(aNumber is Int) {aNumber} else {0}

                // getDateValue receives the raw value, including null when the key is absent, and
                // returns the Double stored in the field.
                completedDate = GeneralHelper.getDateValue(data["completedDate"])
                createdDate = GeneralHelper.getDateValue(data["createdDate"])
                exportedDate = GeneralHelper.getDateValue(data["exportedDate"])
                lastUpdatedDate = GeneralHelper.getDateValue(data["lastUpdatedDate"])
                scheduledDate = GeneralHelper.getDateValue(data["scheduledDate"])
                startedDate = GeneralHelper.getDateValue(data["startedDate"])
                statusUpdatedDate = GeneralHelper.getDateValue(data["statusUpdatedDate"])

                val status = data["status"]
                // Only a Long is accepted here; any other type keeps the default Scheduled
                // ordinal.
                this.status = if(status is Long) {status.toInt()} else {this.status}

                val snapFiles = data["files"]
                if (snapFiles is HashMap<*,*>) {
                    // Clearing before refilling makes the list mirror the snapshot instead of
                    // merging into what was there.
                    files.clear()

                    for((k, v) in snapFiles.entries) {
                        val storageId = k

                        // Keys are file ids and values are each file's field map; entries of any
                        // other shape are skipped.
                        if(storageId is String && v is HashMap<*,*>) {
                            addFile(storageId, v as HashMap<String, Any>)
                        }
                    }

                    // Lists are sorted by display name once loaded, so their order follows names
                    // rather than database key order.
                    if(files.size > 1) {
                        files.sortBy { it.fileName }
                    }
                }

                val snapLivestock = data["livestock"]
                if (snapLivestock is HashMap<*,*>) {
                    livestock.clear()

                    for((k, v) in snapLivestock.entries) {
                        val animalGroupId = k

                        if(animalGroupId is String && v is HashMap<*,*>) {
                            addLivestock(animalGroupId, v as HashMap<String, Any>)
                        }
                    }

                    if(livestock.size > 1) {
                        livestock.sortBy { it.name }
                    }
                }

                val snapUsers = data["operators"]
                if (snapUsers is HashMap<*,*>) {
                    operators.clear()

                    for((k, v) in snapUsers.entries) {
                        val id = k
                        val name = v

                        // Operators are stored in the database as id to name pairs; an entry with
                        // an empty id or name is dropped.
                        if (id is String && name is String) {
                            if (id.length > 0 && name.length > 0) {
                                operators.add(ActivityOperator(id, name))
                            }
                        }
                    }
                }

                val snapProducts = data["products"]
                if (snapProducts is HashMap<*,*>) {
                    products.clear()

                    for((k, v) in snapProducts.entries) {
                        val activityProductId = k

                        if(activityProductId is String && v is HashMap<*,*>) {
                            addProduct(activityProductId, v as HashMap<String, Any>)
                        }
                    }

                    if(products.size > 1) {
                        products.sortBy { it.name }
                    }
                }
            }
        }
    }

    /**
     * Applies one child-changed snapshot. It may be a map, either the whole record or one of the
     * files, livestock, operators or products collections, or a single scalar child picked out by
     * its key. Unlike the constructor, a missing or wrongly typed value leaves the current field
     * unchanged.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val snapDynamic = snapshot.value

        if (snapDynamic is HashMap<*, *>) {
            snapDynamic.let { data ->
                val chargedOut = data["chargedOut"]
                if (chargedOut is Boolean) { this.chargedOut = chargedOut }

                val description = data["description"]
                if (description is String) { this.description = description }

                val notes = data["notes"]
                if (notes is String) { this.notes = notes }

                val statusUpdatedUserName = data["statusUpdatedUserName"]
                if (statusUpdatedUserName is String) { this.statusUpdatedUserName = statusUpdatedUserName }

                val aNumber = data["number"]
                // Unlike the constructor, a Double number is ignored here; only Long and Int are
                // taken.
                if (aNumber is Long) { this.number = aNumber.toInt() } else if(aNumber is Int) {this.number = aNumber}

                val completedDate = data["completedDate"]
                // Each date is taken only when the value is Double or Long, so a null or a string
                // leaves the existing date in place.
                if (completedDate is Double || completedDate is Long) { this.completedDate = GeneralHelper.getDateValue(completedDate) }

                val createdDate = data["createdDate"]
                if (createdDate is Double || createdDate is Long) { this.createdDate = GeneralHelper.getDateValue(createdDate) }

                val exportedDate = data["exportedDate"]
                if (exportedDate is Double || exportedDate is Long) { this.exportedDate = GeneralHelper.getDateValue(exportedDate) }

                val lastUpdatedDate = data["lastUpdatedDate"]
                if (lastUpdatedDate is Double || lastUpdatedDate is Long) { this.lastUpdatedDate = GeneralHelper.getDateValue(lastUpdatedDate) }

                val scheduledDate = data["scheduledDate"]
                if (scheduledDate is Double || scheduledDate is Long) { this.scheduledDate = GeneralHelper.getDateValue(scheduledDate) }

                val startedDate = data["startedDate"]
                if (startedDate is Double || startedDate is Long) { this.startedDate = GeneralHelper.getDateValue(startedDate) }

                val statusUpdatedDate = data["statusUpdatedDate"]
                if (statusUpdatedDate is Double || statusUpdatedDate is Long) { this.statusUpdatedDate = GeneralHelper.getDateValue(statusUpdatedDate) }

                val status = data["status"]
                if (status is Long) { this.status = status.toInt() } else if(status is Int) { this.status = status }

                // When the snapshot is the files collection itself, the map's entries are the
                // files, so the list is rebuilt from data directly instead of from a files key.
                if (snapshot.key == "files") {
                    files.clear()

                    for((k, v) in data.entries) {
                        val storageId = k

                        if(storageId is String && v is HashMap<*,*>) {
                            addFile(storageId, v as HashMap<String, Any>)
                        }
                    }

                    if(files.size > 1) {
                        files.sortBy { it.fileName }
                    }
                }

                if (snapshot.key == "livestock") {
                    livestock.clear()

                    for((k, v) in data.entries) {
                        val animalGroupId = k

                        if(animalGroupId is String && v is HashMap<*,*>) {
                            addLivestock(animalGroupId, v as HashMap<String, Any>)
                        }
                    }

                    if(livestock.size > 1) {
                        livestock.sortBy { it.name }
                    }
                }

                // The operators list is replaced, not merged, so an operator missing from the
                // snapshot is dropped locally.
                if (snapshot.key == "operators") {
                    operators.clear()

                    for((k, v) in data.entries) {
                        val id = k
                        val name = v

                        if (id is String && name is String) {
                            if (id.length > 0 && name.length > 0) {
                                operators.add(ActivityOperator(id, name))
                            }
                        }
                    }
                }

                if (snapshot.key == "products") {
                    products.clear()

                    for((k, v) in data.entries) {
                        val activityProductId = k

                        if(activityProductId is String && v is HashMap<*,*>) {
                            addProduct(activityProductId, v as HashMap<String, Any>)
                        }
                    }

                    if(products.size > 1) {
                        products.sortBy { it.name }
                    }
                }

            }
        } else {
            // A scalar snapshot carries one field, so its key picks which single field is set; a
            // key that matches none of these cases changes nothing.
            if (snapshot.key == "chargedOut" && snapshot.value is Boolean) { this.chargedOut = snapshot.value as Boolean }
            if (snapshot.key == "description" && snapshot.value is String) { this.description = snapshot.value as String }
            if (snapshot.key == "notes" && snapshot.value is String) { this.notes = snapshot.value as String }
            if (snapshot.key == "statusUpdatedUserName" && snapshot.value is String) { this.statusUpdatedUserName = snapshot.value as String }
            if (snapshot.key == "number") {
                if (snapshot.value is Long) { this.number = (snapshot.value as Long).toInt() }
                else if(snapshot.value is Int) {this.number = snapshot.value as Int}
            }
            if (snapshot.key == "completedDate" && (snapshot.value is Double || snapshot.value is Long)) { this.completedDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            if (snapshot.key == "createdDate" && (snapshot.value is Double || snapshot.value is Long)) { this.createdDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            if (snapshot.key == "exportedDate" && (snapshot.value is Double || snapshot.value is Long)) { this.exportedDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            if (snapshot.key == "lastUpdatedDate" && (snapshot.value is Double || snapshot.value is Long)) { this.lastUpdatedDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            if (snapshot.key == "scheduledDate" && (snapshot.value is Double || snapshot.value is Long)) { this.scheduledDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            if (snapshot.key == "startedDate" && (snapshot.value is Double || snapshot.value is Long)) { this.startedDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            if (snapshot.key == "statusUpdatedDate" && (snapshot.value is Double || snapshot.value is Long)) { this.statusUpdatedDate = GeneralHelper.getDateValue(snapshot.value as Any?) }
            // A Long or an Int is accepted for status in this path.
            if (snapshot.key == "status") {
                if (snapshot.value is Long) { this.status = (snapshot.value as Long).toInt() }
                else if (snapshot.value is Int) { this.status = snapshot.value as Int }
            }
        }
    }

    /**
     * Handles a child-removed snapshot for the files, livestock or products collections, removing
     * each local entry whose id is a key of the removed map; snapshots with any other key or a
     * non-map value change nothing.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val snapDynamic = snapshot.value

        if (snapDynamic is HashMap<*, *>) {
            if (snapshot.key == "files") {
                for ((k, v) in snapDynamic.entries) {
                    if (k is String && v is HashMap<*, *>) {

                        // break right after remove stops iterating the list that was just changed,
                        // and each id is removed at most once.
                        for (file in files) {
                            if (file.id == k) {
                                files.remove(file)
                                break
                            }
                        }
                    }
                }
            }

            if (snapshot.key == "livestock") {
                for ((k, v) in snapDynamic.entries) {
                    if (k is String && v is HashMap<*, *>) {

                        for (cattleBatch in livestock) {
                            if (cattleBatch.id == k) {
                                livestock.remove(cattleBatch)
                                break
                            }
                        }
                    }
                }
            }

            if (snapshot.key == "products") {
                for ((k, v) in snapDynamic.entries) {
                    if (k is String && v is HashMap<*, *>) {

                        for (product in products) {
                            if (product.id == k) {
                                products.remove(product)
                                break
                            }
                        }
                    }
                }
            }

        }


    }

    /**
     * Merges a map of changed values into this record and then sends the same map to the database
     * node with updateChildren. Lists are merged by id rather than cleared, so entries not named
     * in updates stay. An empty map skips the merge but still reaches the write when url is set.
     */
    fun update(updates: HashMap<String, Any>) {
        if(!updates.isEmpty()) {
            val chargedOut = updates["chargedOut"]
            if (chargedOut is Boolean) { this.chargedOut = chargedOut }

            val description = updates["description"]
            if (description is String) { this.description = description }

            val notes = updates["notes"]
            if (notes is String) { this.notes = notes }

            val completedDate = updates["completedDate"]
            if (completedDate is Double || completedDate is Long) { this.completedDate = GeneralHelper.getDateValue(completedDate) }

            val createdDate = updates["createdDate"]
            // createdDate and exportedDate also accept an Int; the other dates take only Double or
            // Long.
            if (createdDate is Double || createdDate is Long || createdDate is Int) { this.createdDate = GeneralHelper.getDateValue(createdDate) }

            val exportedDate = updates["exportedDate"]
            if (exportedDate is Double || exportedDate is Long || exportedDate is Int) { this.exportedDate = GeneralHelper.getDateValue(exportedDate) }

            val scheduledDate = updates["scheduledDate"]
            if (scheduledDate is Double || scheduledDate is Long) { this.scheduledDate = GeneralHelper.getDateValue(scheduledDate) }

            val startedDate = updates["startedDate"]
            if (startedDate is Double || startedDate is Long) { this.startedDate = GeneralHelper.getDateValue(startedDate) }

            val status = updates["status"]
            // Only an Int status counts here. Setting it stamps the status time in seconds, for
            // example 1500 ms gives 1.5, and the current user's name, and puts both back into
            // updates so that they are written with the status.
            if(status is Int) {
                this.status = status
                this.statusUpdatedDate = ((Date().time).toDouble() / 1000.0)
                updates["statusUpdatedDate"] = this.statusUpdatedDate

                this.statusUpdatedUserName = GeneralHelper.getUser().name()
                updates["statusUpdatedUserName"] = this.statusUpdatedUserName

            }

            // addFile replaces a file with the same id and appends a new one; nothing is removed
            // or re-sorted in this path.
            val snapFiles = updates["files"]
            if (snapFiles is HashMap<*,*>) {
                for((k, v) in snapFiles.entries) {
                    val storageId = k
                    if(storageId is String && v is HashMap<*,*>) {
                        addFile(storageId, v as HashMap<String, Any>)
                    }
                }
            }

            val snapLivestock = updates["livestock"]
            if (snapLivestock is HashMap<*,*>) {
                for((k, v) in snapLivestock.entries) {
                    val animalGroupId = k
                    if(animalGroupId is String && v is HashMap<*,*>) {
                        addLivestock(animalGroupId, v as HashMap<String, Any>)
                    }
                }
            }

            // Operators are appended without a check for an existing id, so the same id can be
            // added twice here, which appendOperator avoids.
            val snapUsers = updates["operators"]
            if (snapUsers is HashMap<*,*>) {
                for((k, v) in snapUsers.entries) {
                    val id = k
                    val name = v

                    if (id is String && name is String) {
                        if (id.length > 0 && name.length > 0) {
                            operators.add(ActivityOperator(id, name))
                        }
                    }
                }
            }

            val snapProducts = updates["products"]
            if (snapProducts is HashMap<*,*>) {
                for((k, v) in snapProducts.entries) {
                    val activityProductId = k
                    if(activityProductId is String && v is HashMap<*,*>) {
                        addProduct(activityProductId, v as HashMap<String, Any>)
                    }
                }
            }

        }

        // The write goes to the record node, so each key in updates becomes a child of it,
        // including the two status keys added above.
        if(url.length > 0) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Replaces the entry with the same id if there is one, otherwise appends, so an id appears at
     * most once when all additions go through here.
     */
    fun addLivestock(inId: String, data: HashMap<String, Any>) {
        val index = livestock.indexOfFirst { it.id == inId }
        if(index > -1) {
            livestock[index] = ActivityLivestock(inId, data)
        } else {
            livestock.add(ActivityLivestock(inId, data))
        }
    }

    /**
     * Changes only the local list; the database is untouched, unlike the overload that takes an
     * ActivityLivestock.
     */
    fun removeLivestock(id: String) {
        val index = livestock.indexOfFirst { it.id == id }
        if(index > -1) {
            livestock.removeAt(index)
        }
    }

    fun addProduct(inId: String, data: HashMap<String, Any>) {
        val index = products.indexOfFirst { it.id == inId }
        if(index > -1) {
            products[index] = ActivityVetProduct(inId, data)
        } else {
            products.add(ActivityVetProduct(inId, data))
        }
    }

    /**
     * Changes only the local list; removeVetProduct is the variant that also deletes the database
     * child.
     */
    fun removeProduct(id: String) {
        val index = products.indexOfFirst { it.id == id }
        if(index > -1) {
            products.removeAt(index)
        }
    }

    /**
     * Every file is given a reference built from the VetTreatment origin and this record's id
     * before it is stored, so id must already be set.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val file = ActivityFileStorage(id, data)
        file.setFileReference(FirebaseStorageOrigin.VetTreatment, this.id)

        val index = files.indexOfFirst { it.id == id }
        if(index > -1) {
            files[index] = file
        } else {
            files.add(file)
        }
    }

    /**
     * Pads to at least four digits: number 7 gives "VT-0007", and 12345 gives "VT-12345" with no
     * truncation.
     */
    fun buildIdentifier(): String {
        if(number == 0) {
            return ""
        } else {
            return "VT-" + String.format("%04d", number)
        }
    }

    /**
     * Picks the date that matches the stage: scheduled, started, or completed for both completed
     * statuses; any other status throws an Exception.
     */
    fun date(): Double {
        return when {
            status() == PlantingStatus.Scheduled -> scheduledDate
            status() == PlantingStatus.InProgress -> startedDate
            status() == PlantingStatus.Completed || status() == PlantingStatus.CompletedAndExported -> completedDate
            else -> throw Exception()
        }
    }

    /**
     * Returns the literal "None" when unset; otherwise the seconds are cut to a whole Long, so
     * 90.9 becomes 90, and times 1000 for the milliseconds Date expects, formatted in the device
     * locale.
     */
    fun scheduledDateString(): String {
        if(scheduledDate == 0.0) {
            return "None"
        } else {
            return DateFormat
                .getDateInstance(DateFormat.MEDIUM)
                .format(Date(scheduledDate.toLong() * 1000))
        }
    }

    /**
     * Recognises the unset case by the "None" sentinel from scheduledDateString, compared without
     * case, and swaps in a longer phrase.
     */
    fun dueDateStringLong(): String {
        val date = scheduledDateString()
        return if(date.lowercase() == "none") {
            "No scheduled date"
        } else {
            date
        }
    }

    fun startedDateString(): String {
        if(startedDate == 0.0) {
            return "None"
        } else {
            return DateFormat
                .getDateInstance(DateFormat.MEDIUM)
                .format(Date(startedDate.toLong() * 1000))
        }
    }

    /**
     * Gives the time of day of the start in short form, with the same "None" for an unset date.
     */
    fun startedTimeString(): String {
        if(startedDate == 0.0) {
            return "None"
        } else {
            return DateFormat
                .getTimeInstance(DateFormat.SHORT)
                .format(Date(startedDate.toLong() * 1000))

        }
    }

    fun completedDateString(): String {
        if(completedDate == 0.0) {
            return "None"
        } else {
            return DateFormat
                .getDateInstance(DateFormat.MEDIUM)
                .format(Date(completedDate.toLong() * 1000))
        }
    }

    fun completedTimeString(): String {
        if(completedDate == 0.0) {
            return "None"
        } else {
            return DateFormat
                .getTimeInstance(DateFormat.SHORT)
                .format(Date(completedDate.toLong() * 1000))

        }
    }

    /**
     * Appends the operator only when no existing operator has the same id, so a repeat call leaves
     * the list unchanged.
     */
    fun appendOperator(user: ActivityOperator) {
        if(operators.isNotEmpty()) {
            for(operator in operators) {
                if(operator.id == user.id) {
                    return
                }
            }
        }

        operators.add(user)
    }

    fun userIsOperator(inId: String): Boolean {
        if(operators.isNotEmpty()) {
            for(operator in operators) {
                if(operator.id == inId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * joinToString uses ", " as its separator, so operators named A and B give "A, B", and an
     * empty list gives "".
     */
    fun getOperatorNames(): String {
        val cleanNames = arrayListOf<String>()
        for(name in operators) {
            cleanNames.add(name.name)
        }

        return cleanNames.joinToString()
    }

    fun isCompleted(): Boolean {
        return status() == PlantingStatus.Completed || status() == PlantingStatus.CompletedAndExported
    }

    /**
     * Replaces the operator list with the given users. A saved record, one with a non-empty id,
     * also overwrites the database operators child with an id to name map, or deletes it when
     * users is empty. A record without an id only changes the local list.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if(id.length > 0) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val updateValues = hashMapOf<String, Any?>()

            this.operators.clear()
            if(users.size > 0) {
                for(user in users) {
                    updateValues[user.id] = user.name()
                    this.operators.add(ActivityOperator(user.id, user.name()))
                }

                // setValue replaces the whole operators child, so operators not in users are
                // removed from the database too.
                ref.child("operators").setValue(updateValues)
            } else {
                ref.child("operators").removeValue()
            }
        } else {
            this.operators.clear()
            if(users.size > 0) {
                for(user in users) {
                    this.operators.add(ActivityOperator(user.id, user.name()))
                }
            }
        }
    }

    /**
     * Skipped entirely for an empty id, since the id is the database child key; otherwise the
     * local entry is replaced or appended and the node livestock/id is overwritten.
     */
    fun updateLivestock(activityLivestock: ActivityLivestock) {
        if(activityLivestock.id.length > 0) {
            var isFound = false
            for((index, group) in livestock.withIndex()) {
                if(group.id == activityLivestock.id) {
                    livestock[index] = activityLivestock
                    isFound = true
                    break
                }
            }

            if(isFound == false) {
                livestock.add(activityLivestock)
            }

            // Only these four fields are written, and setValue replaces the child, so any other
            // fields stored under it are removed.
            val inputMap = hashMapOf<String, Any?>()
            inputMap["name"] = activityLivestock.name
            inputMap["type"] = activityLivestock.type
            inputMap["typeIcon"] = activityLivestock.typeIcon
            inputMap["number"] = activityLivestock.number

            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("livestock/" + activityLivestock.id)
            ref.setValue(inputMap)
        }
    }

    /**
     * Removes the first local group with the same id and deletes the matching database child; if
     * no group matches, nothing is written.
     */
    fun removeLivestock(activityLivestock: ActivityLivestock) {
        for(group in livestock) {
            if(group.id == activityLivestock.id) {
                livestock.remove(group)
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("livestock/" + activityLivestock.id).removeValue()
                break
            }
        }
    }


    /**
     * Saves one product. Batches without an id get a new push key first, because the batch map
     * written below is keyed by batch id. The product then replaces the local entry with the same
     * id or is appended, is given a push key if its id is empty, and is written to products/id
     * with setValue.
     */
    fun updateVetProduct(activityVetProduct: ActivityVetProduct) {
        for(batch in activityVetProduct.batchList) {
            if(batch.id.length == 0) {
                // push().key makes a new unique child key on the client without writing anything.
                batch.id = "${FirebaseDatabase.getInstance().getReferenceFromUrl(url).push().key}"
            }
        }

        var isFound = false
        for((index, product) in products.withIndex()) {
            if(product.id == activityVetProduct.id) {
                products[index] = activityVetProduct
                isFound = true
                break
            }
        }

        if(isFound == false) {
            products.add(activityVetProduct)
        }

        val inputMap = hashMapOf<String, Any?>()
        inputMap["name"] = activityVetProduct.name
        inputMap["actives"] = activityVetProduct.actives
        inputMap["rate"] = activityVetProduct.rate
        inputMap["withholding"] = activityVetProduct.withholding
        // batchList is written only when there is at least one batch, and setValue on the product
        // child then leaves no batchList child otherwise.
        if(activityVetProduct.batchList.size > 0) {
            val batches = HashMap<String, Any>()
            for(batch in activityVetProduct.batchList) {
                val batchValues = hashMapOf<String, Any>()
                batchValues["batchNo"] = batch.batchNo
                batchValues["expiry"] = batch.expiry
                batches[ batch.id ] = batchValues
            }
            inputMap["batchList"] = batches
        }

        // The id has to be set before the reference below is built, because it forms the last part
        // of the child path.
        if(activityVetProduct.id.length == 0) {
            activityVetProduct.id = "${FirebaseDatabase.getInstance().getReferenceFromUrl(url).push().key}"
        }

        val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("products/" + activityVetProduct.id)
        ref.setValue(inputMap)
    }

    /**
     * Removes the first local product with the same id and deletes the matching database child;
     * with no match nothing changes.
     */
    fun removeVetProduct(activityVetProduct: ActivityVetProduct) {
        for(product in products) {
            if(product.id == activityVetProduct.id) {
                products.remove(product)
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("products/" + activityVetProduct.id).removeValue()
                break
            }
        }
    }

    fun status(): PlantingStatus {
        return PlantingStatus.fromInt(status)
    }

    /**
     * The charged-out colour takes priority; otherwise the colour comes from the current
     * PlantingStatus.
     */
    fun statusColour(): Int {
        return if(chargedOut) {
            R.color.status_chargedOut
        } else {
            status().colour()
        }
    }

    /**
     * The charged-out icon takes priority over the status icon, in the same way as statusColour.
     */
    fun statusIcon(): Int {
        return if(chargedOut) {
            R.drawable.ic_circle_check_filled
        } else {
            status().icon()
        }
    }




    /**
     * The write order here defines the Parcel layout that the Parcel constructor reads back, with
     * the Boolean stored as a byte of 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id                    )
        parcel.writeByte(if (chargedOut) 1 else 0)
        parcel.writeString(description           )
        parcel.writeString(notes                 )
        parcel.writeString(statusUpdatedUserName )

        parcel.writeInt(number          )

        parcel.writeDouble(completedDate   )
        parcel.writeDouble(createdDate     )
        parcel.writeDouble(exportedDate    )
        parcel.writeDouble(lastUpdatedDate )
        parcel.writeDouble(scheduledDate   )
        parcel.writeDouble(startedDate     )
        parcel.writeDouble(statusUpdatedDate)

        parcel.writeInt(status          )

        parcel.writeList(files           )
        parcel.writeList(livestock       )
        parcel.writeList(operators       )
        parcel.writeList(products        )

        parcel.writeString(url)
    }

    /**
     * Returns 0 because the Parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable.Creator used by Android to rebuild records through the Parcel constructor and to
     * allocate typed arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<VetTreatment> {
        override fun createFromParcel(parcel: Parcel): VetTreatment {
            return VetTreatment(parcel)
        }

        override fun newArray(size: Int): Array<VetTreatment?> {
            return arrayOfNulls(size)
        }
    }
}
