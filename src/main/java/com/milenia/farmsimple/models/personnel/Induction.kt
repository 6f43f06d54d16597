/*
 * Models one induction record from Firebase Realtime Database. It is built from a snapshot, passed
 * between Android components as a Parcelable, and written back through the node URL kept in url.
 * The snapshot constructor and update() read loosely typed map values, falling back to defaults or
 * current values when a key is missing or has an unexpected type. addFile, updateFromSnapshot and
 * removeFromSnapshot keep the files list in step with child changes, keyed by file id. Remote
 * writes in update and commitItems are skipped while url is empty, as it is after the no-arg
 * constructor.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.InductionItem
import com.milenia.farmsimple.models.assets.InductionItemType
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat

class Induction() : Parcelable {

    var id: String
    var filesEnabled: Boolean
    var notesEnabled: Boolean
    /**
     * Holds an OperatorType ordinal rather than the enum; operatorType() converts it back through
     * OperatorType.fromInt.
     */
    var operatorType: Int
    var notes: String
    var operatorId: String
    var operatorName: String
    var templateId: String
    var templateName: String
    var url: String
    var files: ArrayList<ActivityFileStorage>
    var items: ArrayList<InductionItem>
    /**
     * The three dates are seconds since the epoch, with 0.0 meaning unset; the date string methods
     * and the hasBeenSent and isCompleted checks depend on that convention.
     */
    var createdDate: Double
    var completedDate: Double
    var sentDate: Double

    /**
     * Runs before any secondary constructor body, so every constructor starts from these defaults
     * and then overwrites only what it reads.
     */
    init {

        this.id = ""
        this.filesEnabled = false
        this.notesEnabled = false
        this.operatorType = OperatorType.User.ordinal
        this.notes = ""
        this.operatorId = ""
        this.operatorName = ""
        this.templateId = ""
        this.templateName = ""
        this.createdDate = 0.0
        this.completedDate = 0.0
        this.sentDate = 0.0

        files = ArrayList()
        items = ArrayList()
        url = ""
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {

        this.id = id

        // URL
        this.url = snapshot.ref.toString()

        val data = snapshot.value
        // When the value is not a map, for example when the node is absent, every field except id
        // and url keeps its default.
        if (data is HashMap<*, *>) {

            val filesEnabledValue = data["filesEnabled"]
            this.filesEnabled = if (filesEnabledValue is Boolean) { filesEnabledValue } else { false }

            val notesEnabledValue = data["notesEnabled"]
            this.notesEnabled = if (notesEnabledValue is Boolean) { notesEnabledValue } else { false }

            val operatorTypeValue = data["operatorType"]
            // The Realtime Database returns whole numbers as Long, so the Long branch is the usual
            // path; for example, 2L becomes 2.
            this.operatorType = if (operatorTypeValue is Int) { operatorTypeValue } else if (operatorTypeValue is Long) { operatorTypeValue.toInt() } else { OperatorType.User.ordinal }

            val notesValue = data["notes"]
            this.notes = if (notesValue is String) { notesValue } else { "" }

            val operatorIdValue = data["operatorId"]
            this.operatorId = if (operatorIdValue is String) { operatorIdValue } else { "" }

            val operatorNameValue = data["operatorName"]
            this.operatorName = if (operatorNameValue is String) { operatorNameValue } else { "" }

            val templateIdValue = data["templateId"]
            this.templateId = if (templateIdValue is String) { templateIdValue } else { "" }

            val templateNameValue = data["templateName"]
            this.templateName = if (templateNameValue is String) { templateNameValue } else { "" }

            val createdDateValue = data["createdDate"]
            // Accepts any of the three numeric types, so a stored 1500L becomes 1500.0; anything
            // else gives 0.0, which means unset.
            this.createdDate = when (createdDateValue) { is Double -> createdDateValue.toDouble(); is Int -> createdDateValue.toDouble(); is Long -> createdDateValue.toDouble(); else -> 0.0 }

            val completedDateValue = data["completedDate"]
            this.completedDate = when (completedDateValue) { is Double -> completedDateValue.toDouble(); is Int -> completedDateValue.toDouble(); is Long -> completedDateValue.toDouble(); else -> 0.0 }

            val sentDateValue = data["sentDate"]
            this.sentDate = when (sentDateValue) { is Double -> sentDateValue.toDouble(); is Int -> sentDateValue.toDouble(); is Long -> sentDateValue.toDouble(); else -> 0.0 }

            val itemsValue = data["items"]
            // Items are stored as a map keyed by item id; entries whose value is not a map are
            // skipped, and the list keeps the map's iteration order.
            if (itemsValue is HashMap<*, *>) {
                this.items.clear()
                for ((key, value) in itemsValue) {
                    if (key is String && value is HashMap<*, *>) {
                        this.items.add(InductionItem(key.toString(), value as HashMap<String, *>))
                    }
                }
            }

            val filesValue = data["files"]
            if (filesValue is HashMap<*, *>) {

                this.files.clear()

                for ((key, value) in filesValue) {
                    if (key is String && value is HashMap<*, *>) {
                        // Goes through addFile, so it links each file to this induction's id,
                        // which was assigned above, and an id that is already present replaces the
                        // earlier entry.
                        this.addFile(key.toString(), value as HashMap<String, Any>)
                    }
                }

                // Sort the files
                if (files.size > 1) {
                    // Map iteration order is arbitrary, so sorting by fileName gives a stable
                    // display order.
                    files.sortBy { it.fileName }
                }
            }
        }
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a field added to one side
     * must be added at the same position in the other. orEmpty turns a null string into "".
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString().orEmpty()
        filesEnabled = parcel.readByte() != 0.toByte()
        notesEnabled = parcel.readByte() != 0.toByte()
        operatorType = parcel.readInt()
        notes = parcel.readString().orEmpty()
        operatorId = parcel.readString().orEmpty()
        operatorName = parcel.readString().orEmpty()
        templateId = parcel.readString().orEmpty()
        templateName = parcel.readString().orEmpty()
        url = parcel.readString().orEmpty()
        createdDate = parcel.readDouble()
        completedDate = parcel.readDouble()
        sentDate = parcel.readDouble()
        // The element class's loader lets readArrayList rebuild elements of these app classes.
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        items = parcel.readArrayList(InductionItem::class.java.classLoader) as ArrayList<InductionItem>
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (filesEnabled) 1 else 0)
        parcel.writeByte(if (notesEnabled) 1 else 0)
        parcel.writeInt(operatorType)
        parcel.writeString(notes)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)
        parcel.writeString(templateId)
        parcel.writeString(templateName)
        parcel.writeString(url)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(sentDate)
        // writeList writes each element according to its runtime type, so both element classes
        // must be types a Parcel can write.
        parcel.writeList(files)
        parcel.writeList(items)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Applies recognised keys locally, then sends the whole map to updateChildren. A key with an
     * unexpected type leaves the local field unchanged but is still written remotely. operatorType
     * is accepted locally only as an Int.
     */
    fun update(updates: HashMap<String, Any?>) {

        if (updates.isNotEmpty()) {

            val filesEnabledValue = updates["filesEnabled"]
            if (filesEnabledValue is Boolean) { this.filesEnabled = filesEnabledValue }

            val notesEnabledValue = updates["notesEnabled"]
            if (notesEnabledValue is Boolean) { this.notesEnabled = notesEnabledValue }

            val operatorTypeValue = updates["operatorType"]
            if (operatorTypeValue is Int) { this.operatorType = operatorTypeValue }

            val notesValue = updates["notes"]
            if (notesValue is String) { this.notes = notesValue }

            val operatorIdValue = updates["operatorId"]
            if (operatorIdValue is String) { this.operatorId = operatorIdValue }

            val operatorNameValue = updates["operatorName"]
            if (operatorNameValue is String) { this.operatorName = operatorNameValue }

            val templateIdValue = updates["templateId"]
            if (templateIdValue is String) { this.templateId = templateIdValue }

            val templateNameValue = updates["templateName"]
            if (templateNameValue is String) { this.templateName = templateNameValue }

            val createdDateValue = updates["createdDate"]
            // A missing or non-numeric date keeps the current value instead of resetting it to
            // 0.0.
            this.createdDate = when (createdDateValue) { is Double -> createdDateValue.toDouble(); is Int -> createdDateValue.toDouble(); is Long -> createdDateValue.toDouble(); else -> this.createdDate }

            val completedDateValue = updates["completedDate"]
            this.completedDate = when (completedDateValue) { is Double -> completedDateValue.toDouble(); is Int -> completedDateValue.toDouble(); is Long -> completedDateValue.toDouble(); else -> this.completedDate }

            val sentDateValue = updates["sentDate"]
            this.sentDate = when (sentDateValue) { is Double -> sentDateValue.toDouble(); is Int -> sentDateValue.toDouble(); is Long -> sentDateValue.toDouble(); else -> this.sentDate }
        }

        // The write is fire-and-forget: no completion listener is attached, so a remote failure
        // does not undo the local changes made above.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Handles only a child snapshot whose key is "files". It rebuilds the whole files list from
     * that map, so files missing from the snapshot are dropped. Other keys are ignored.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {

        val data = snapshot.value
        if (data is HashMap<*, *>) {

            // Files - Add
            if (snapshot.key == "files") {
                this.files.clear()
                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        this.addFile(key.toString(), value as HashMap<String, Any>)
                    }
                }
                // Sort the files
                if (files.size > 1) {
                    files.sortBy { it.fileName }
                }
            }
        }
    }

    /**
     * For each file id in a removed "files" snapshot, removes the first local file with that id;
     * ids with no match are ignored.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {

        val data = snapshot.value
        if (data is HashMap<*, *>) {

            // Files
            if (snapshot.key == "files") {

                for ((key, value) in data) {
                    if (key is String && value is HashMap<*, *>) {
                        for (f in files) {
                            if (f.id == key) {
                                files.remove(f)
                                // Leaving the loop right after remove stops the iteration from
                                // continuing over a list it has just changed, which would throw
                                // ConcurrentModificationException.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * setValue replaces the whole items node with the current list, so items no longer in the list
     * are deleted remotely. An empty list removes the node.
     */
    fun commitItems() {

        if (url.isNotEmpty()) {

            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            if (items.isNotEmpty()) {
                val itemUpdates = HashMap<String, Any?>()
                for (item in items) {
                    // Entries are keyed by item.id, so two items with the same id collapse into
                    // the last one. The stored value matches the type: Boolean for Checkbox,
                    // Double for date and number entries, String for text, and "" for any other
                    // type.
                    itemUpdates[item.id] = hashMapOf("index" to item.index, "description" to item.description, "type" to item.type, "value" to when (item.type()) { InductionItemType.Checkbox -> item.getValueBoolean(); InductionItemType.DateEntry -> item.getValueDouble(); InductionItemType.NumberEntry -> item.getValueDouble(); InductionItemType.TextEntry -> item.getValueString(); else -> "" })
                }
                ref.child("items").setValue(itemUpdates)
            } else {
                ref.child("items").removeValue()
            }
        }
    }

    /**
     * Seconds are turned into milliseconds after toLong drops the fraction; for example, 1500.7
     * becomes 1500 and then 1500000 ms. The result uses the default locale, with a medium date
     * style and a short time style.
     */
    fun completedDateString(): String {
        return if (completedDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(completedDate.toLong() * 1000)
        }
    }

    fun createdDateString(): String {
        return if (createdDate == 0.0) {
            "None"
        } else {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(createdDate.toLong() * 1000)
        }
    }

    /**
     * Unlike the other date strings, an unset value reads "Not Sent".
     */
    fun sentDateString(): String {
        return if (sentDate == 0.0) {
            "Not Sent"
        } else {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(sentDate.toLong() * 1000)
        }
    }

    fun operatorType(): OperatorType {
        return OperatorType.fromInt(this.operatorType)
    }

    fun hasBeenSent(): Boolean {
        // Strictly greater than zero, so 0.0 and any negative value count as not sent.
        return sentDate > 0
    }

    fun isCompleted(): Boolean { return completedDate > 0 }

    /**
     * Uses this.id for the file reference, so id must be set before files are added; the snapshot
     * constructor assigns it first.
     */
    fun addFile(id: String, data: HashMap<String, Any>) {

        // Create Activity File Storage
        val file = ActivityFileStorage(id, data)
        file.setFileReference(FirebaseStorageOrigin.Induction, this.id)

        // See if the file already exists
        var index = -1
        // A linear search by id keeps at most one entry per file id.
        for ((i, existingFile) in this.files.withIndex()) {
            if (existingFile.id == id) {
                index = i
                break
            }
        }

        // Replace existing or add new
        if (index > -1) {
            this.files[index] = file
        } else {
            files.add(file)
        }
    }

    fun icon(): Int { return R.drawable.ic_induction_template }

    fun iconColour(): Int { return R.color.induction_colour }

    /**
     * Android looks up this CREATOR to rebuild instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Induction> {
        override fun createFromParcel(parcel: Parcel): Induction {
            return Induction(parcel)
        }

        override fun newArray(size: Int): Array<Induction?> {
            return arrayOfNulls(size)
        }
    }
}
