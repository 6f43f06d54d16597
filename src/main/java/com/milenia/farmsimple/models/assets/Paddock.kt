/*
 * Holds one paddock record, built either from a realtime database snapshot or from a Parcel, and
 * writes its edits back to the database location kept in url. Units, rotation and status are
 * stored as enum ordinals, and the typed accessors map them back to enum values with defaults.
 * Most methods that change data update the local fields or variety list first, then write to the
 * database only when url is non-empty; commitVarieties checks id instead. The class also supplies
 * display strings, area conversion between four unit types, and an ordering that sorts names by
 * their first number.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Locale

class Paddock() : Parcelable, Comparable<Paddock> {

    var id = ""
    var name = ""
    var use = ""
    var cultivarId = ""
    var notes = ""
    /**
     * Stored as an ordinal so it parcels and saves as a plain number; units(), rotation() and
     * status() turn these back into enums and fall back to a default when the lookup gives null.
     */
    var units: Int = PaddockUnits.Hectares.ordinal
    var rotation: Int = Rotation.None.ordinal
    var status: Int = PaddockStatus.Cropping.ordinal
    /**
     * Entries are matched by their id: addVariety and updateVariety replace an entry with the same
     * id instead of adding a second one.
     */
    var varieties: ArrayList<TicketCultivarVariety> = arrayListOf()
    /**
     * Database location as a string; when it is empty, most methods that change data only change
     * this object.
     */
    var url = ""
    var size: Double = 0.0
    var year: Int = 0

    /**
     * Reads values in exactly the order writeToParcel writes them, so both methods must change
     * together. A null string becomes "".
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        use = parcel.readString() ?: ""
        cultivarId = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        size = parcel.readDouble()
        year = parcel.readInt()
        units = parcel.readInt()
        rotation = parcel.readInt()
        status = parcel.readInt()
        varieties = parcel.readArrayList(TicketCultivarVariety::class.java.classLoader) as ArrayList<TicketCultivarVariety>
        url = parcel.readString() ?: ""
    }

    /**
     * If the snapshot value is not a map, every field except id and url keeps its default. Each
     * key is type-checked, and a missing or wrongly typed value falls back to the same default as
     * the field declaration.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {

        this.id = id
        this.url = snapshot.ref.toString()

        val map = snapshot.value

        if (map is HashMap<*, *>) {

            val nameValue: Any? = map["name"]
            this.name = if (nameValue is String) nameValue else ""

            val useValue: Any? = map["use"]
            this.use = if (useValue is String) useValue else ""

            val cultivarIdValue: Any? = map["cultivarId"]
            this.cultivarId = if (cultivarIdValue is String) cultivarIdValue else ""

            val notesValue: Any? = map["notes"]
            this.notes = if (notesValue is String) notesValue else ""

            val sizeValue: Any? = map["size"]
            // Database numbers can arrive as Long or Double, so both are accepted; for example, a
            // stored whole number 12 arrives as Long 12 and becomes 12.0.
            this.size = when (sizeValue) {
                is Int -> sizeValue.toDouble()
                is Long -> sizeValue.toDouble()
                is Double -> sizeValue
                else -> 0.0
            }

            val yearValue: Any? = map["year"]
            this.year = when (yearValue) {
                is Int -> yearValue
                is Long -> yearValue.toInt()
                else -> 0
            }

            val unitsValue: Any? = map["units"]
            this.units = when (unitsValue) {
                is Int -> unitsValue
                is Long -> unitsValue.toInt()
                else -> PaddockUnits.Hectares.ordinal
            }

            val rotationValue: Any? = map["rotation"]
            this.rotation = when (rotationValue) {
                is Int -> rotationValue
                is Long -> rotationValue.toInt()
                else -> Rotation.None.ordinal
            }

            val statusValue: Any? = map["status"]
            this.status = when (statusValue) {
                is Int -> statusValue
                is Long -> statusValue.toInt()
                else -> PaddockStatus.Cropping.ordinal
            }

            // Varieties are stored as a map from variety id to that variety's data; entries whose
            // key is not a String or whose value is not a map are skipped.
            val varietiesValue: Any? = map["varieties"]
            if (varietiesValue is HashMap<*, *>) {
                this.varieties.clear()
                val set = varietiesValue.entries
                for (item in set) {
                    val varietyId = item.key
                    val varietyData = item.value
                    if ((varietyId is String) && (varietyData is HashMap<*, *>)) {
                        this.addVariety(varietyId, varietyData as HashMap<String, Any?>)
                    }
                }
            }
        }

    }

    /**
     * Field order here defines the parcel layout that the Parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(use)
        parcel.writeString(cultivarId)
        parcel.writeString(notes)
        parcel.writeDouble(size)
        parcel.writeInt(year)
        parcel.writeInt(units)
        parcel.writeInt(rotation)
        parcel.writeInt(status)
        parcel.writeList(varieties)
        parcel.writeString(url)

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Update Paddock remotely and locally
     */
    fun update(updates: HashMap<String, Any?>) {

        if (updates.isNotEmpty()) {

            val nameValue = updates["name"]
            if (nameValue is String) {
                this.name = nameValue
            }

            val useValue = updates["use"]
            if (useValue is String) {
                this.use = useValue
            }

            val cultivarIdValue = updates["cultivarId"]
            if (cultivarIdValue is String) {
                this.cultivarId = cultivarIdValue
            }

            val notesValue = updates["notes"]
            if (notesValue is String) {
                this.notes = notesValue
            }

            val sizeValue = updates["size"]
            if (sizeValue is Double) {
                this.size = sizeValue
            }

            val yearValue = updates["year"]
            if (yearValue is Int) {
                this.year = yearValue
            }

            val unitsValue = updates["units"]
            if (unitsValue is Int) {
                this.units = unitsValue
            }

            val rotationValue = updates["rotation"]
            if (rotationValue is Int) {
                this.rotation = rotationValue
            }

            val statusValue = updates["status"]
            if (statusValue is Int) {
                this.status = statusValue
            }

            val varietiesValue: Any? = updates["varieties"]
            // Unlike the snapshot constructor, the list is not cleared first: listed varieties are
            // added or replaced by id, and the others stay.
            if (varietiesValue is HashMap<*, *>) {
                val set = varietiesValue.entries
                for (item in set) {
                    val varietyId = item.key
                    val varietyData = item.value
                    if ((varietyId is String) && (varietyData is HashMap<*, *>)) {
                        this.addVariety(varietyId, varietyData as HashMap<String, Any?>)
                    }
                }
            }

        }

        if (url.isNotEmpty()) {
            // Runs even when updates is empty, and sends keys that were not applied locally.
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }

    }

    fun units(): PaddockUnits {
        return PaddockUnits.valueOf(this.units) ?: PaddockUnits.Hectares
    }

    fun rotation(): Rotation {
        return Rotation.valueOf(this.rotation) ?: Rotation.None
    }

    fun status(): PaddockStatus {
        return PaddockStatus.valueOf(this.status) ?: PaddockStatus.Cropping
    }

    /**
     * Multiplies size by a fixed factor from the stored units to the requested ones; for example,
     * 10 hectares asked for in Acres gives 10 × 2.47105 = 24.7105. The same units return size
     * unchanged.
     */
    fun convert(paddockUnits: PaddockUnits): Double {

        return when (units()) {
            PaddockUnits.Hectares -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> return size
                    PaddockUnits.Acres -> return size * 2.47105
                    PaddockUnits.Sqm -> return size * 10000.0
                    PaddockUnits.SqFt -> return size * 107639.0
                }
            }
            PaddockUnits.Acres -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> return size * 0.404686
                    PaddockUnits.Acres -> return size
                    PaddockUnits.Sqm -> return size * 4046.86
                    PaddockUnits.SqFt -> return size * 43560.0
                }
            }
            PaddockUnits.Sqm -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> return size * 0.0001
                    PaddockUnits.Acres -> return size * 0.000247105
                    PaddockUnits.Sqm -> return size
                    PaddockUnits.SqFt -> return size * 10.7639
                }
            }
            PaddockUnits.SqFt -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> return size * 0.0000092903
                    PaddockUnits.Acres -> return size * 0.0000229568
                    PaddockUnits.Sqm -> return size * 0.092903
                    PaddockUnits.SqFt -> return size
                }
            }
        }

    }

    /**
     * Attempts to get the Cultivar name linked to the Paddock, but if no cultivar is found,
     * will display the Paddock's use before displaying "Unknown"
     */
    fun getCultivarName(): String {

        return if (this.cultivarId == "fallowCultivar") {
            "Fallow"
        } else {
            val cultivar = GeneralHelper.getCultivar(this.cultivarId, GeneralHelper.cultivars)
            cultivar?.name ?: if (this.use.isNotEmpty()) this.use else "Unknown"
        }

    }

    /**
     * Converts to the unit chosen in the shared general settings; for example, 2 hectares with
     * Acres chosen gives 4.9421 before formatting, followed by that unit's string.
     */
    fun getSize(): String {
        val size = this.convert(GeneralHelper.general.paddockUnits())
        return GeneralHelper.doubleToString(size) + " " + GeneralHelper.general.paddockUnits().string()
    }

    /**
     * An empty name shows as "No description", and archived paddocks get " (Archived)" added, so
     * an unnamed archived one reads "No description (Archived)".
     */
    fun displayName(): String {

        var displayName = this.name

        if (displayName.isEmpty()) {
            displayName = "No description"
        }

        if (this.status == PaddockStatus.Archived.ordinal) {
            displayName += " (Archived)"
        }

        return displayName
    }

    /**
     * Adds to the list without checking for an existing id. The database entry under
     * varieties/<id> stores name, amount and the amountType ordinal.
     */
    fun addNewVariety(variety: TicketCultivarVariety) {

        varieties.add(variety)

        if (url.isNotEmpty()) {
            val newVariety = hashMapOf(
                "name" to variety.name,
                "amount" to variety.amount,
                "amountType" to variety.amountType.ordinal
            )
            FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                .child("varieties/${variety.id}")
                .setValue(newVariety)
        }

    }

    /**
     * Updates a variety in a Paddock's list of varieties (adding it if missing) and in the database (if it exists)
     */
    fun updateVariety(variety: TicketCultivarVariety, oldId: String) {

        // When the id has changed, the old entry is removed locally and remotely first, so the
        // variety is not stored under both ids.
        if (variety.id != oldId) {
            removeVariety(oldId)
        }

        // After the removal above, a matching id can only be the new one, which is replaced in
        // place; otherwise the variety is appended.
        val index = varieties.indexOfFirst { variety.id == it.id }
        if (index != -1) {
            varieties[index] = variety
        } else {
            varieties.add(variety)
        }

        if (url.isNotEmpty()) {
            val newVariety = hashMapOf(
                "name" to variety.name,
                "amount" to variety.amount,
                "amountType" to variety.amountType.ordinal
            )
            FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                .child("varieties/${variety.id}")
                .setValue(newVariety)
        }

    }

    /**
     * Removes a variety from a Paddock's list of varieties (if it exists) and from the database (if it exists)
     */
    fun removeVariety(variety: TicketCultivarVariety) {

        // Only the first entry with this id is removed locally; the database child is removed
        // whether or not a local entry was found.
        val index = varieties.indexOfFirst { variety.id == it.id }
        if (index != -1) {
            varieties.removeAt(index)
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                .child("varieties/${variety.id}")
                .removeValue()
        }

    }

    /**
     * Same as the overload above, but works from the id alone, which lets updateVariety remove an
     * entry under its previous id.
     */
    fun removeVariety(varietyId: String) {
        val index = varieties.indexOfFirst { varietyId == it.id }
        if (index > -1) {
            varieties.removeAt(index)
        }
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                .child("varieties/$varietyId")
                .removeValue()
        }
    }

    /**
     * Removes the whole varieties node remotely, not each child one by one.
     */
    fun removeAllVarieties() {
        varieties.clear()
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                .child("varieties")
                .removeValue()
        }
    }

    /**
     * Changes only the local list and never writes to the database. The snapshot constructor and
     * update use it to load the data they read.
     */
    fun addVariety(id: String, data: HashMap<String, Any?>) {

        val index = varieties.indexOfFirst { id == it.id }
        if (index > -1) {
            varieties[index] = TicketCultivarVariety(id, data)
        } else {
            varieties.add(TicketCultivarVariety(id, data))
        }

    }

    /**
     * The list is stored as given rather than copied, so later changes the caller makes to items
     * show up here. The database write depends on id rather than url.
     */
    fun commitVarieties(items: ArrayList<TicketCultivarVariety>) {

        varieties = items

        if (this.id.isNotEmpty()) {
            //update database
            val url: DatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val newItems = HashMap<String, Any?>()
            if (items.isNotEmpty()) {
                for (item in items) {
                    val newItem = hashMapOf(
                        "name" to item.name,
                        "amount" to item.amount,
                        "amountType" to item.amountType.ordinal
                    )
                    newItems[item.id] = newItem
                }
                // setValue replaces the whole varieties node, so remote varieties missing from
                // items are deleted.
                url.child("varieties").setValue(newItems)
            } else {
                // With an empty list the node is removed rather than set to an empty map.
                url.child("varieties").removeValue()
            }
        }

    }

    /**
     * Names are trimmed and joined with the default ", " separator; an empty list gives "None".
     */
    fun varietyNames(): String {

        if (varieties.isEmpty()) {
            return "None"
        } else {
            val varietyNames = ArrayList<String>()
            for (v in varieties) {
                varietyNames.add(v.name.trim())
            }
            return varietyNames.joinToString()
        }

    }

    /**
     * Returns a colour resource id, not a colour value; archived paddocks are greyed out.
     */
    fun iconColour(): Int {
        if (status == PaddockStatus.Archived.ordinal) {
            return R.color.med_grey
        } else {
            return R.color.paddock_colour
        }
    }

    /**
     * Uses the same archived check as iconColour, so icon and text go grey together.
     */
    fun textColour(): Int {
        if (status == PaddockStatus.Archived.ordinal) {
            return R.color.med_grey
        } else {
            return R.color.colourFsBlack
        }
    }

    /**
     * Sorts Paddocks by the text before the first number, then by that number, then by name (default string sorting)
     */
    override operator fun compareTo(other: Paddock): Int {

        // Compare the Paddock names, lower case first

        val name1 = this.name.lowercase(Locale.ROOT)
        // Lowercasing with Locale.ROOT keeps the ordering the same whatever the device language.
        val name2 = other.name.lowercase(Locale.ROOT)

        // First, split the Paddock names into an array of strings based on digits only
        val arr1: List<String> = name1.split("\\d+".toRegex())
        // Splitting on digit runs gives a list of size 1 only when the name has no digits; for
        // example, "paddock 10" splits into ["paddock ", ""].
        val arr2: List<String> = name2.split("\\d+".toRegex())

        // If both names contain digits, sort by the text before the first number, then by that number
        if (arr1.isNotEmpty() && arr2.isNotEmpty() && arr1.size != 1 && arr2.size != 1) {
            // sort by the first item in the arrays, the text before the first number
            val sArray1: String = arr1[0]
            // The text before the first number decides first; for example, "east 3" sorts before
            // "west 1".
            val sArray2: String = arr2[0]

            val compare = sArray1.compareTo(sArray2)

            if (compare != 0) {
                return compare
            } else {
                // extract the first number in each name
                val int1: Int = name1.replace("\\D".toRegex(), " ").trim().replaceAfter(" ", "")
                    .trim().toInt()
                val int2: Int = name2.replace("\\D".toRegex(), " ").trim().replaceAfter(" ", "")
                    .trim().toInt()

                // lower number goes first
                val compare2 = int1 - int2
                if (compare2 != 0) {
                    return compare2
                } else {
                    // if both prefixes and numbers are identical, resort to default string sorting
                    return name1.compareTo(name2)
                }
            }

        } else {
            // if Paddocks do not have any digits in their names, resort to default string sorting
            return name1.compareTo(name2)
        }
    }

    /**
     * The Android parcel framework finds this companion object through the CREATOR name; it builds
     * instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Paddock> {

        override fun createFromParcel(parcel: Parcel): Paddock {
            return Paddock(parcel)
        }

        override fun newArray(size: Int): Array<Paddock?> {
            return arrayOfNulls(size)
        }
    }
}
