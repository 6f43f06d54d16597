/*
 * Holds one grazing activity read from a Firebase Realtime Database node and keeps it in step with
 * that node. The snapshot constructor fills the fields from the node's map. updateFromSnapshot and
 * removeFromSnapshot apply later child events. The update methods change local fields or lists and
 * write the change through a reference rebuilt from url. Integer values from the database come
 * back as Long and fractional ones as Double, so the readers accept both before converting. The
 * object also passes between Android components as a Parcelable, whose write and read orders must
 * match field for field.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.jobs.ActivityOperator
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The no-argument primary constructor leaves every field at its declared default; each secondary
 * constructor calls it first and then overwrites fields.
 */
class Grazing() : Parcelable {

    /**
     * Key of this activity's node; updateOperators writes to the database only when this is
     * non-empty.
     */
    var id: String = ""
    var description: String = ""
    var notes: String = ""
    var statusUpdatedUserName: String = ""

    /**
     * The -1.0 default survives only in an object built by the update-map constructor without an
     * areaCovered entry; the snapshot constructor turns a missing entry into 0.0.
     */
    var areaCovered: Double = -1.0
    var areaCoveredUnits: PaddockUnits = PaddockUnits.Hectares
    var feedUnits: FeedUnits = FeedUnits.KgDmHa
    var status: PlantingStatus = PlantingStatus.Scheduled
    /**
     * Paddocks grouped by farm, mirroring the database's paddocks child, which maps farm id to
     * paddock id to paddock fields.
     */
    var farms: ArrayList<SprayLogFarm> = arrayListOf()
    /**
     * addLivestock and updateLivestock replace an entry with the same id instead of adding a
     * second one.
     */
    var livestock: ArrayList<ActivityLivestock> = arrayListOf()
    /**
     * Pairs of user id and display name, mirroring the operators child, which maps user id to
     * name.
     */
    var operators: ArrayList<ActivityOperator> = arrayListOf()
    /**
     * Full database URL of this node; every database write resolves its reference from it, and
     * update() writes only when it is non-empty.
     */
    var url: String = ""

    var chargedOut: Boolean = false
    /**
     * Activity number used by buildIdentifier; values of 0 or below give no identifier.
     */
    var number: Int = 0

    /**
     * The date fields hold seconds since the epoch as Double, since the string helpers multiply by
     * 1000 to get milliseconds; 0.0 means not set.
     */
    var completedDate: Double = 0.0
    var createdDate: Double = 0.0
    var exportedDate: Double = 0.0
    var feedIn: Double = 0.0
    var feedOut: Double = 0.0
    var lastUpdatedDate: Double = 0.0
    var scheduledDate: Double = 0.0
    var startedDate: Double = 0.0
    var statusUpdatedDate: Double = 0.0

    /**
     * Reads values in exactly the order writeToParcel writes them; moving, adding or removing one
     * read without the matching write shifts every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        // The Boolean travels as one byte, and any non-zero byte reads as true.
        chargedOut = parcel.readByte() != 0.toByte()
        description = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        statusUpdatedUserName = parcel.readString() ?: ""

        number = parcel.readInt()

        areaCovered = parcel.readDouble()
        completedDate = parcel.readDouble()
        createdDate = parcel.readDouble()
        exportedDate = parcel.readDouble()
        feedIn = parcel.readDouble()
        feedOut = parcel.readDouble()
        lastUpdatedDate = parcel.readDouble()
        scheduledDate = parcel.readDouble()
        startedDate = parcel.readDouble()
        statusUpdatedDate = parcel.readDouble()

        // Enums arrive as the Int that writeToParcel wrote from ordinal and are turned back with
        // each enum's fromInt.
        areaCoveredUnits = PaddockUnits.fromInt(parcel.readInt())
        feedUnits = FeedUnits.fromInt(parcel.readInt())
        status = PlantingStatus.fromInt(parcel.readInt())
        // readArrayList returns a raw list, so the cast is unchecked; the class loader passed lets
        // the list's elements be re-created from the app's classes.
        farms = parcel.readArrayList(SprayLogFarm::class.java.classLoader)!! as ArrayList<SprayLogFarm>
        livestock = parcel.readArrayList(ActivityLivestock::class.java.classLoader)!! as ArrayList<ActivityLivestock>
        operators = parcel.readArrayList(ActivityOperator::class.java.classLoader)!! as ArrayList<ActivityOperator>
        url = parcel.readString() ?: ""
    }

    /**
     * Builds the object from a full activity node: the caller supplies id, and url comes from the
     * snapshot's reference so later writes reach the same node.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {

        this.id = id
        url = snapshot.ref.toString()

        // A node whose value is not a map, for example an empty or scalar node, leaves every field
        // except id and url at its default.
        val dictionary = snapshot.value as? HashMap<*, *> ?: return

        chargedOut = (dictionary["chargedOut"] as? Boolean) ?: false
        description = (dictionary["description"] as? String) ?: ""
        notes = (dictionary["notes"] as? String) ?: ""
        statusUpdatedUserName = (dictionary["statusUpdatedUserName"] as? String) ?: ""

        // An integer stored as 7 arrives as Long 7 and becomes Int 7; a missing or non-integer
        // value gives -1, which buildIdentifier treats as no number.
        number = if (dictionary["number"] is Int) dictionary["number"] as Int
        else if (dictionary["number"] is Long) (dictionary["number"] as Long).toInt()
        else -1

        // A stored 12 comes back as Long and becomes 12.0, while 12.5 comes back as Double and is
        // used as is; anything else sets 0.0.
        areaCovered = if (dictionary["areaCovered"] is Double) dictionary["areaCovered"] as Double
        else if (dictionary["areaCovered"] is Long) (dictionary["areaCovered"] as Long).toDouble()
        else 0.0

        // Date conversion is left to GeneralHelper.getDateValue, which receives the raw entry,
        // including null when the key is absent.
        completedDate = GeneralHelper.getDateValue(dictionary["completedDate"])
        createdDate = GeneralHelper.getDateValue(dictionary["createdDate"])
        exportedDate = GeneralHelper.getDateValue(dictionary["exportedDate"])

        // Same Long or Double handling as areaCovered; a missing value gives 0.0.
        feedIn = if (dictionary["feedIn"] is Double) dictionary["feedIn"] as Double
        else if (dictionary["feedIn"] is Long) (dictionary["feedIn"] as Long).toDouble()
        else 0.0

        feedOut = if (dictionary["feedOut"] is Double) dictionary["feedOut"] as Double
        else if (dictionary["feedOut"] is Long) (dictionary["feedOut"] as Long).toDouble()
        else 0.0

        lastUpdatedDate = GeneralHelper.getDateValue(dictionary["lastUpdatedDate"])
        scheduledDate = GeneralHelper.getDateValue(dictionary["scheduledDate"])
        startedDate = GeneralHelper.getDateValue(dictionary["startedDate"])
        statusUpdatedDate = GeneralHelper.getDateValue(dictionary["statusUpdatedDate"])

        // Unit and status codes are decoded with fromInt from Long or Int; a missing or
        // other-typed code falls back to the same default as the field declaration.
        areaCoveredUnits = if (dictionary["areaCoveredUnits"] is Long)
            PaddockUnits.fromInt((dictionary["areaCoveredUnits"] as Long).toInt())
        else if (dictionary["areaCoveredUnits"] is Int) PaddockUnits.fromInt(dictionary["areaCoveredUnits"] as Int)
        else PaddockUnits.Hectares

        feedUnits = if (dictionary["feedUnits"] is Long) FeedUnits.fromInt((dictionary["feedUnits"] as Long).toInt())
        else if (dictionary["feedUnits"] is Int) FeedUnits.fromInt(dictionary["feedUnits"] as Int)
        else FeedUnits.KgDmHa

        status = if (dictionary["status"] is Long) PlantingStatus.fromInt((dictionary["status"] as Long).toInt())
        else if (dictionary["status"] is Int) PlantingStatus.fromInt(dictionary["status"] as Int)
        else PlantingStatus.Scheduled

        // Entries whose key or name is not a String, or is empty, are dropped.
        if (dictionary["operators"] is HashMap<*, *>) {
            operators.clear()
            for (item in (dictionary["operators"] as HashMap<*, *>)) {
                val key = item.key
                val value = item.value
                if (key is String && value is String) {
                    if (key.isNotEmpty() && value.isNotEmpty()) {
                        operators.add(ActivityOperator(key, value))
                    }
                }
            }
        }
        // Every farm key becomes a SprayLogFarm, even one holding no usable paddocks, while
        // paddock entries without a map value are skipped here.
        if (dictionary["paddocks"] is HashMap<*, *>) {
            farms.clear()
            for (item in (dictionary["paddocks"] as HashMap<*, *>)) {
                val farm = SprayLogFarm(item.key.toString())

                if (item.value is HashMap<*, *>) {
                    for (dict in (item.value as HashMap<*, *>)) {
                        if (dict.value is HashMap<*, *>) {
                            val key = dict.key
                            farm.paddocks.add(ActivityPaddock(key as String, dict.value as HashMap<String, Any>))
                        }
                    }

                }
                farms.add(farm)
            }
        }
        // Each key is an animal id mapped to its data; unlike updateFromSnapshot, this path does
        // not sort the list.
        if (dictionary["livestock"] is HashMap<*, *>) {
            livestock.clear()
            for (item in (dictionary["livestock"] as HashMap<*, *>)) {
                val key = item.key
                val value = item.value
                if (key is String && value is HashMap<*, *>) {
                    addLivestock(key, value as HashMap<String, Any>)
                }
            }
        }

    }

    /**
     * Builds an object from the same field-name map that update() accepts; fields absent from
     * updates keep their declared defaults.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>) : this() {
        id = inId
        // url is still empty here, so update() only applies the values locally
        update(updates)
        url = inUrl
    }

    /**
     * Merges one child event into the object. A map value is either the whole activity node or one
     * list child (livestock, paddocks, operators), told apart by snapshot.key. Any other value is
     * a single field whose key names the field. Unlike the constructor, a field keeps its current
     * value when its entry is missing or has an unexpected type.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {

        val dictionary = snapshot.value as? HashMap<*, *>

        if (dictionary != null) {

            // Top-level fields change only when the map holds them, so a map for a list child,
            // whose keys are ids, leaves them as they are.
            chargedOut = (dictionary["chargedOut"] as? Boolean) ?: chargedOut
            description = (dictionary["description"] as? String) ?: description
            notes = (dictionary["notes"] as? String) ?: notes
            statusUpdatedUserName = (dictionary["statusUpdatedUserName"] as? String) ?: statusUpdatedUserName

            // A Double is also accepted and truncated toward zero, so 3.9 becomes 3.
            number = if (dictionary["number"] is Long) (dictionary["number"] as Long).toInt()
            else if (dictionary["number"] is Double) (dictionary["number"] as Double).toInt()
            else if (dictionary["number"] is Int) dictionary["number"] as Int
            else number

            areaCovered = if (dictionary["areaCovered"] is Long) (dictionary["areaCovered"] as Long).toDouble()
            else if (dictionary["areaCovered"] is Double) dictionary["areaCovered"] as Double
            else areaCovered

            // Dates are passed to getDateValue only when numeric, so a missing key keeps the
            // current value.
            completedDate = if (dictionary["completedDate"] is Double || dictionary["completedDate"] is Long)
                GeneralHelper.getDateValue(dictionary["completedDate"])
            else completedDate

            createdDate = if (dictionary["createdDate"] is Double || dictionary["createdDate"] is Long)
                GeneralHelper.getDateValue(dictionary["createdDate"])
            else createdDate

            exportedDate = if (dictionary["exportedDate"] is Double || dictionary["exportedDate"] is Long)
                GeneralHelper.getDateValue(dictionary["exportedDate"])
            else exportedDate

            feedIn = if (dictionary["feedIn"] is Long) (dictionary["feedIn"] as Long).toDouble()
            else if (dictionary["feedIn"] is Double) dictionary["feedIn"] as Double
            else feedIn

            feedOut = if (dictionary["feedOut"] is Long) (dictionary["feedOut"] as Long).toDouble()
            else if (dictionary["feedOut"] is Double) dictionary["feedOut"] as Double
            else feedOut

            lastUpdatedDate = if (dictionary["lastUpdatedDate"] is Double || dictionary["lastUpdatedDate"] is Long)
                GeneralHelper.getDateValue(dictionary["lastUpdatedDate"])
            else lastUpdatedDate

            scheduledDate = if (dictionary["scheduledDate"] is Double || dictionary["scheduledDate"] is Long)
                GeneralHelper.getDateValue(dictionary["scheduledDate"])
            else scheduledDate

            startedDate = if (dictionary["startedDate"] is Double || dictionary["startedDate"] is Long)
                GeneralHelper.getDateValue(dictionary["startedDate"])
            else startedDate

            statusUpdatedDate = if (dictionary["statusUpdatedDate"] is Double || dictionary["statusUpdatedDate"] is Long)
                GeneralHelper.getDateValue(dictionary["statusUpdatedDate"])
            else statusUpdatedDate

            areaCoveredUnits = if (dictionary["areaCoveredUnits"] is Int) PaddockUnits.fromInt(dictionary["areaCoveredUnits"] as Int)
            else if (dictionary["areaCoveredUnits"] is Long) PaddockUnits.fromInt((dictionary["areaCoveredUnits"] as Long).toInt())
            else areaCoveredUnits

            feedUnits = if (dictionary["feedUnits"] is Int) FeedUnits.fromInt(dictionary["feedUnits"] as Int)
            else if (dictionary["feedUnits"] is Long) FeedUnits.fromInt((dictionary["feedUnits"] as Long).toInt())
            else feedUnits

            status = if (dictionary["status"] is Int) PlantingStatus.fromInt(dictionary["status"] as Int)
            else if (dictionary["status"] is Long) PlantingStatus.fromInt((dictionary["status"] as Long).toInt())
            else status

            // For the livestock child the map keys are animal ids. The list is rebuilt from
            // scratch and then sorted by name, so display order does not depend on HashMap
            // iteration order.
            if (snapshot.key == "livestock") {
                livestock.clear()
                for (item in dictionary) {
                    val key = item.key
                    val value = item.value
                    if (key is String && value is HashMap<*, *>) {
                        addLivestock(key, value as HashMap<String, Any>)
                    }
                }

                if (livestock.size > 1)
                    livestock.sortBy { it.name }
            }
            // For the paddocks child, the farms are rebuilt and each farm's paddocks are sorted by
            // name.
            if (snapshot.key == "paddocks") {
                farms.clear()
                for (item in dictionary) {
                    val farm = SprayLogFarm(item.key.toString())

                    if (item.value is HashMap<*, *>) {
                        for (dict in (item.value as HashMap<*, *>)) {
                            // An empty key or a non-map value falls to the else branch, so every
                            // paddock key in the map yields an entry here, unlike in the
                            // constructor.
                            if ((dict.key as String).isNotEmpty() && dict.value is HashMap<*, *>) {
                                farm.paddocks.add(ActivityPaddock(dict.key as String, dict.value as HashMap<String, Any>))
                            } else {
                                // Paddock without data: keep it with a default year
                                farm.paddocks.add(ActivityPaddock(dict.key as String, hashMapOf("year" to 0)))
                            }
                        }

                        if (farm.paddocks.size > 1)
                            farm.paddocks.sortBy { it.name }
                    }
                    farms.add(farm)
                }
            }
            // Same rules as the constructor: ids and names that are not Strings, or are empty, are
            // dropped.
            if (snapshot.key == "operators") {
                operators.clear()
                for (item in dictionary) {
                    val key = item.key
                    val value = item.value
                    if (key is String && value is String) {
                        if (key.isNotEmpty() && value.isNotEmpty()) {
                            operators.add(ActivityOperator(key, value))
                        }
                    }
                }
            }

            // Returning here keeps a map-valued snapshot from also being tested against the
            // single-field branches below.
            return
        }

        // From here the snapshot is one direct child of the activity node: its key selects the
        // field, and a value of the wrong type leaves the field unchanged.
        if (snapshot.key == "chargedOut" && snapshot.value is Boolean) chargedOut = snapshot.value as Boolean
        if (snapshot.key == "description" && snapshot.value is String) description = snapshot.value as String
        if (snapshot.key == "notes" && snapshot.value is String) notes = snapshot.value as String
        if (snapshot.key == "statusUpdatedUserName" && snapshot.value is String) statusUpdatedUserName = snapshot.value as String

        // As in the map branch, Long, Double (truncated) and Int are accepted.
        if (snapshot.key == "number") {
            number = if (snapshot.value is Long) (snapshot.value as Long).toInt()
            else if (snapshot.value is Double) (snapshot.value as Double).toInt()
            else if (snapshot.value is Int) snapshot.value as Int
            else number
        }

        if (snapshot.key == "areaCovered") {
            areaCovered = if (snapshot.value is Long) (snapshot.value as Long).toDouble()
            else if (snapshot.value is Double) snapshot.value as Double
            else areaCovered
        }

        // Dates need a Double or Long value; anything else, null included, leaves the date
        // unchanged.
        if (snapshot.key == "completedDate" && (snapshot.value is Double || snapshot.value is Long))
            completedDate = GeneralHelper.getDateValue(snapshot.value)

        if (snapshot.key == "createdDate" && (snapshot.value is Double || snapshot.value is Long))
            createdDate = GeneralHelper.getDateValue(snapshot.value)

        if (snapshot.key == "exportedDate" && (snapshot.value is Double || snapshot.value is Long))
            exportedDate = GeneralHelper.getDateValue(snapshot.value)

        if (snapshot.key == "feedIn") {
            feedIn = if (snapshot.value is Long) (snapshot.value as Long).toDouble()
            else if (snapshot.value is Double) snapshot.value as Double
            else feedIn
        }
        if (snapshot.key == "feedOut") {
            feedOut = if (snapshot.value is Long) (snapshot.value as Long).toDouble()
            else if (snapshot.value is Double) snapshot.value as Double
            else feedOut
        }

        if (snapshot.key == "lastUpdatedDate" && (snapshot.value is Double || snapshot.value is Long))
            lastUpdatedDate = GeneralHelper.getDateValue(snapshot.value)

        if (snapshot.key == "scheduledDate" && (snapshot.value is Double || snapshot.value is Long))
            scheduledDate = GeneralHelper.getDateValue(snapshot.value)

        if (snapshot.key == "startedDate" && (snapshot.value is Double || snapshot.value is Long))
            startedDate = GeneralHelper.getDateValue(snapshot.value)

        if (snapshot.key == "statusUpdatedDate" && (snapshot.value is Double || snapshot.value is Long))
            statusUpdatedDate = GeneralHelper.getDateValue(snapshot.value)

        // Codes go through fromInt; a non-integer value keeps the current unit or status.
        if (snapshot.key == "areaCoveredUnits") {
            areaCoveredUnits = if (snapshot.value is Int) PaddockUnits.fromInt(snapshot.value as Int)
            else if (snapshot.value is Long) PaddockUnits.fromInt((snapshot.value as Long).toInt())
            else areaCoveredUnits
        }
        if (snapshot.key == "feedUnits") {
            feedUnits = if (snapshot.value is Int) FeedUnits.fromInt(snapshot.value as Int)
            else if (snapshot.value is Long) FeedUnits.fromInt((snapshot.value as Long).toInt())
            else feedUnits
        }
        if (snapshot.key == "status") {
            status = if (snapshot.value is Int) PlantingStatus.fromInt(snapshot.value as Int)
            else if (snapshot.value is Long) PlantingStatus.fromInt((snapshot.value as Long).toInt())
            else status
        }

    }

    /**
     * Handles only the livestock child. Each key whose value is a map is taken as an animal id and
     * removed from the local list, without any database write. Other keys and non-map snapshots
     * are ignored.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val dictionary = snapshot.value as? HashMap<*, *> ?: return
        if (snapshot.key == "livestock") {
            for (item in dictionary) {
                val key = item.key
                val value = item.value
                if (key is String && value is HashMap<*, *>) {
                    for (animal in livestock) {
                        if (animal.id == key) {
                            // Breaking right after remove stops the loop from iterating the list
                            // it just modified, which could otherwise throw
                            // ConcurrentModificationException.
                            livestock.remove(animal)
                            break
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies a map of field name to new value locally, accepting Int as well as Long and Double.
     * Then, if url is set, it sends the same map unchanged to the node with updateChildren. Keys
     * it does not recognise, such as list children, are not applied locally but are still written.
     * An empty map skips the local step but still reaches updateChildren when url is set.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            if (updates["chargedOut"] as? Boolean != null) chargedOut = updates["chargedOut"] as Boolean
            if (updates["description"] as? String != null) description = updates["description"] as String
            if (updates["statusUpdatedUserName"] as? String != null) statusUpdatedUserName = updates["statusUpdatedUserName"] as String
            if (updates["notes"] as? String != null) notes = updates["notes"] as String
            // Int is tried before Long; a Double number is ignored here, unlike in
            // updateFromSnapshot.
            if (updates["number"] as? Int != null) number = updates["number"] as Int
            else if (updates["number"] as? Long != null) number = (updates["number"] as Long).toInt()

            // Example: Int 5 becomes 5.0, and a String value leaves areaCovered unchanged.
            if (updates["areaCovered"] as? Double != null) areaCovered = updates["areaCovered"] as Double
            else if (updates["areaCovered"] as? Int != null) areaCovered = (updates["areaCovered"] as Int).toDouble()
            else if (updates["areaCovered"] as? Long != null) areaCovered = (updates["areaCovered"] as Long).toDouble()

            // Dates also accept Int here before going to getDateValue.
            if (updates["completedDate"] as? Double != null
                    || updates["completedDate"] as? Long != null
                    || updates["completedDate"] as? Int != null) {
                completedDate = GeneralHelper.getDateValue(updates["completedDate"])
            }
            if (updates["createdDate"] as? Double != null
                    || updates["createdDate"] as? Long != null
                    || updates["createdDate"] as? Int != null) {
                createdDate = GeneralHelper.getDateValue(updates["createdDate"])
            }
            if (updates["exportedDate"] as? Double != null
                    || updates["exportedDate"] as? Long != null
                    || updates["exportedDate"] as? Int != null) {
                exportedDate = GeneralHelper.getDateValue(updates["exportedDate"])
            }

            if (updates["feedIn"] as? Double != null) feedIn = updates["feedIn"] as Double
            else if (updates["feedIn"] as? Int != null) feedIn = (updates["feedIn"] as Int).toDouble()
            else if (updates["feedIn"] as? Long != null) feedIn = (updates["feedIn"] as Long).toDouble()

            if (updates["feedOut"] as? Double != null) feedOut = updates["feedOut"] as Double
            else if (updates["feedOut"] as? Int != null) feedOut = (updates["feedOut"] as Int).toDouble()
            else if (updates["feedOut"] as? Long != null) feedOut = (updates["feedOut"] as Long).toDouble()

            if (updates["lastUpdatedDate"] as? Double != null
                    || updates["lastUpdatedDate"] as? Long != null
                    || updates["lastUpdatedDate"] as? Int != null) {
                lastUpdatedDate = GeneralHelper.getDateValue(updates["lastUpdatedDate"])
            }
            if (updates["scheduledDate"] as? Double != null
                    || updates["scheduledDate"] as? Long != null
                    || updates["scheduledDate"] as? Int != null) {
                scheduledDate = GeneralHelper.getDateValue(updates["scheduledDate"])
            }
            if (updates["startedDate"] as? Double != null
                    || updates["startedDate"] as? Long != null
                    || updates["startedDate"] as? Int != null) {
                startedDate = GeneralHelper.getDateValue(updates["startedDate"])
            }

            if (updates["statusUpdatedDate"] as? Double != null
                    || updates["statusUpdatedDate"] as? Long != null
                    || updates["statusUpdatedDate"] as? Int != null) {
                statusUpdatedDate = GeneralHelper.getDateValue(updates["statusUpdatedDate"])
            }

            // Codes may be Int or Long; any other value leaves the unit or status unchanged.
            if (updates["areaCoveredUnits"] as? Int != null) areaCoveredUnits = PaddockUnits.fromInt(updates["areaCoveredUnits"] as Int)
            else if (updates["areaCoveredUnits"] as? Long != null) areaCoveredUnits = PaddockUnits.fromInt((updates["areaCoveredUnits"] as Long).toInt())
            if (updates["feedUnits"] as? Int != null) feedUnits = FeedUnits.fromInt(updates["feedUnits"] as Int)
            else if (updates["feedUnits"] as? Long != null) feedUnits = FeedUnits.fromInt((updates["feedUnits"] as Long).toInt())
            if (updates["status"] as? Int != null) status = PlantingStatus.fromInt(updates["status"] as Int)
            else if (updates["status"] as? Long != null) status = PlantingStatus.fromInt((updates["status"] as Long).toInt())

        }

        // The write uses the whole updates map, so the database receives exactly the keys the
        // caller passed, whether or not they were applied locally.
        if (url.isNotEmpty()) {
            val firebase = FirebaseDatabase.getInstance()
            val reference = firebase.getReferenceFromUrl(url)
            reference.updateChildren(updates)
        }
    }

    /**
     * Replaces the entry with the same id in place, keeping its position, or appends a new one, so
     * repeated events for one animal never duplicate it. No database write happens here.
     */
    fun addLivestock(id: String, data: HashMap<String, Any>) {
        var index = -1
        for (i in 0 until livestock.size) {
            if (livestock[i].id == id) {
                index = i
                break
            }
        }
        if (index > -1) {
            livestock[index] = ActivityLivestock(id, data)
        } else {
            livestock.add(ActivityLivestock(id, data))
        }
    }

    /**
     * Returns the date for the current stage: scheduled, started or completed, with both completed
     * states using completedDate. The when has no else branch, so a new PlantingStatus value needs
     * a branch here.
     */
    fun date(): Double {
        return when (status) {
            PlantingStatus.Scheduled -> scheduledDate
            PlantingStatus.InProgress -> startedDate
            PlantingStatus.Completed, PlantingStatus.CompletedAndExported -> completedDate
        }
    }

    /**
     * A 0.0 date yields the literal "None". Otherwise seconds are truncated and multiplied by
     * 1000, so 90.7 becomes 90000 ms, and the result is formatted as a medium date in the default
     * locale.
     */
    fun scheduledDateString(): String {
        if (scheduledDate == 0.0)
            return "None"
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return dateFormat.format(Date(scheduledDate.toLong() * 1000))
    }

    /**
     * Relies on scheduledDateString returning "None" for an unset date and turns that into a
     * longer phrase.
     */
    fun dueDateStringLong(): String {
        val dateString = scheduledDateString()
        return if (dateString.lowercase() == "none")
            "No scheduled date"
        else dateString
    }

    fun startedDateString(): String {
        if (startedDate == 0.0)
            return "None"
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return dateFormat.format(Date(startedDate.toLong() * 1000))
    }

    /**
     * Same zero check and seconds-to-milliseconds conversion as the date helpers, formatted as a
     * short time in the default locale and time zone.
     */
    fun startedTimeString(): String {
        if (startedDate == 0.0)
            return "None"
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        return timeFormat.format(Date(startedDate.toLong() * 1000))
    }

    fun completedDateString(): String {
        if (completedDate == 0.0)
            return "None"
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        return dateFormat.format(Date(completedDate.toLong() * 1000))
    }

    fun completedTimeString(): String {
        if (completedDate == 0.0)
            return "None"
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        return timeFormat.format(Date(completedDate.toLong() * 1000))
    }

    /**
     * Linear search of operators by user id; returns true as soon as one matches.
     */
    fun userIsOperator(inId: String): Boolean {
        var index = -1
        for ((i, operator) in operators.withIndex()) {
            if (operator.id == inId) {
                index = i
                break
            }
        }

        return index >= 0
    }

    /**
     * joinToString uses its default ", " separator, so operators A and B give "A, B", and an empty
     * list gives an empty string.
     */
    fun getOperatorNames(): String {

        val names = arrayListOf<String>()
        for (operator in operators) {
            names.add(operator.name)
        }

        return names.joinToString()
    }

    /**
     * Replaces operators with the given users. When id is set, it also writes the new
     * user-id-to-name map to the operators child with setValue, replacing that child entirely, or
     * removes the child when users is empty. Without an id the change is local only. The reference
     * itself comes from url.
     */
    fun updateOperators(users: ArrayList<FsUser>) {

        if (id.isNotEmpty()) {
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.getReferenceFromUrl(url)

            val operatorList: HashMap<String, String> = HashMap()
            operators.clear()
            if (users.isNotEmpty()) {
                for (user in users) {
                    // A user listed twice writes one map entry but adds two local operators.
                    operatorList[user.id] = user.name()
                    operators.add(ActivityOperator(user.id, user.name()))
                }

                reference.child("operators").setValue(operatorList)
            } else {
                reference.child("operators").removeValue()
            }
        } else {
            operators.clear()
            if (users.isNotEmpty()) {
                for (user in users) {
                    operators.add(ActivityOperator(user.id, user.name()))
                }
            }
        }
    }

    /**
     * Replaces farms with the caller's SprayLogFarm objects and writes the whole paddocks child
     * with setValue, so any farm or paddock absent from farmUpdates is deleted from the database.
     * An empty list removes the child.
     */
    fun updateFarms(farmUpdates: ArrayList<SprayLogFarm>) {

        val farmList: HashMap<String, Any> = HashMap()

        farms.clear()

        if (farmUpdates.isNotEmpty()) {
            for (farm in farmUpdates) {
                farms.add(farm)

                val farmPaddocks = HashMap<String, Any>()
                for (paddock in farm.paddocks) {
                    // Each paddock is stored under its id with only these ten fields.
                    val paddockMap = hashMapOf(
                            "name" to paddock.name,
                            "farmName" to paddock.farmName,
                            "cultivarName" to paddock.cultivarName,
                            "cultivarId" to paddock.cultivarId,
                            "actualArea" to paddock.actualArea,
                            "actualUnits" to paddock.actualUnits,
                            "rotation" to paddock.rotation,
                            "year" to paddock.year,
                            "status" to paddock.status,
                            "statusUpdatedDate" to paddock.statusUpdatedDate)
                    farmPaddocks[paddock.id] = paddockMap
                }
                farmList[farm.id] = farmPaddocks
            }

            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.getReferenceFromUrl(url)
            reference.child("paddocks").setValue(farmList)

        } else {
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.getReferenceFromUrl(url)
            reference.child("paddocks").removeValue()
        }
    }

    /**
     * Finds the stored paddock with the same id and merges the edited fields into paddocks/<farm
     * id>/<paddock id> with updateChildren, keeping other children of that node. The local farms
     * list is not changed; the stored copy is only compared for a status change. The break leaves
     * only the inner loop, so later farms are still searched.
     */
    fun updateFarmPaddock(paddock: ActivityPaddock) {

        for (farm in farms) {
            for (farmPaddock in farm.paddocks) {
                if (farmPaddock.id == paddock.id) {

                    val paddockMap = hashMapOf(
                            "name" to paddock.name,
                            "farmName" to paddock.farmName,
                            "cultivarName" to paddock.cultivarName,
                            "cultivarId" to paddock.cultivarId,
                            "actualArea" to paddock.actualArea,
                            "actualUnits" to paddock.actualUnits,
                            "rotation" to paddock.rotation,
                            "year" to paddock.year,
                            "status" to paddock.status)

                    // statusUpdatedDate is stamped with the current time in seconds (milliseconds
                    // divided by 1000) only when the status differs from the stored copy, and is
                    // also set on the passed paddock.
                    if (farmPaddock.status != paddock.status) {
                        paddock.statusUpdatedDate = Date().time.toDouble()/1000
                        paddockMap["statusUpdatedDate"] = paddock.statusUpdatedDate
                    }

                    val firebaseDatabase = FirebaseDatabase.getInstance()
                    val reference = firebaseDatabase.getReferenceFromUrl(url)
                    reference.child("paddocks/${farm.id}/${farmPaddock.id}").updateChildren(paddockMap)

                    break
                }
            }
        }
    }

    /**
     * Ignores an item with an empty id. Otherwise it replaces or appends the item locally by id
     * and merges its four fields into livestock/<id>, so other children under that node are kept.
     */
    fun updateLivestock(activityLivestock: ActivityLivestock) {

        if (activityLivestock.id.isNotEmpty()) {

            var index = -1
            for (i in 0 until livestock.size) {
                if (livestock[i].id == activityLivestock.id) {
                    index = i
                    break
                }
            }
            if (index > -1) {
                livestock[index] = activityLivestock
            } else {
                livestock.add(activityLivestock)
            }

            val livestockMap = hashMapOf(
                    "name" to activityLivestock.name,
                    "type" to activityLivestock.type,
                    "typeIcon" to activityLivestock.typeIcon,
                    "number" to activityLivestock.number
            )

            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.getReferenceFromUrl(url)
            reference.child("livestock/${activityLivestock.id}").updateChildren(livestockMap)
        }
    }

    /**
     * Deletes the animal from the database only if it is found in the local list by id; an item
     * not in the list changes nothing on either side.
     */
    fun removeLivestock(activityLivestock: ActivityLivestock) {

        var index = -1
        for (i in 0 until livestock.size) {
            if (livestock[i].id == activityLivestock.id) {
                index = i
                break
            }
        }

        if (index >= 0) {
            livestock.removeAt(index)
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val reference = firebaseDatabase.getReferenceFromUrl(url)
            reference.child("livestock/${activityLivestock.id}").removeValue()
        }
    }

    /**
     * Flattens paddock ids in farm order, then paddock order; an id appearing under two farms is
     * listed twice.
     */
    fun allPaddockIds(): ArrayList<String> {
        val allPaddockIds = arrayListOf<String>()
        for (farm in farms) {
            for (paddock in farm.paddocks) {
                allPaddockIds.add(paddock.id)
            }
        }
        return allPaddockIds
    }

    /**
     * A charged-out activity shows the charged-out colour whatever its status; otherwise the
     * status supplies its colour resource.
     */
    fun statusColour(): Int {
        return if (chargedOut) R.color.status_chargedOut else status.colour()
    }

    /**
     * Same precedence as statusColour: charged-out overrides the status icon.
     */
    fun statusIcon(): Int {
        return if (chargedOut) R.drawable.ic_circle_check_filled else status.icon()
    }

    /**
     * Both completed states count, including after export.
     */
    fun isCompleted(): Boolean {
        return status == PlantingStatus.Completed || status == PlantingStatus.CompletedAndExported
    }

    /**
     * Zero-pads to at least four digits: 7 gives "GZ-0007" and 12345 gives "GZ-12345". 0, or the
     * -1 set for a missing number, gives an empty string.
     */
    fun buildIdentifier(): String {
        return if (number > 0) {
            val number_formatted = String.format("%04d", number)
            "GZ-$number_formatted"
        } else {
            ""
        }
    }

    /**
     * Parcelable factory the platform uses to rebuild single instances and arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<Grazing> {
        override fun createFromParcel(parcel: Parcel): Grazing {
            return Grazing(parcel)
        }

        override fun newArray(size: Int): Array<Grazing?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the Parcel constructor's read order exactly, value type by value
     * type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(id)
        parcel.writeByte(if (chargedOut) 1 else 0)
        parcel.writeString(description)
        parcel.writeString(notes)
        parcel.writeString(statusUpdatedUserName)

        parcel.writeInt(number)

        parcel.writeDouble(areaCovered)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(exportedDate)
        parcel.writeDouble(feedIn)
        parcel.writeDouble(feedOut)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(scheduledDate)
        parcel.writeDouble(startedDate)
        parcel.writeDouble(statusUpdatedDate)

        parcel.writeInt(areaCoveredUnits.ordinal)
        parcel.writeInt(feedUnits.ordinal)
        parcel.writeInt(status.ordinal)
        // writeList tags each element with its type, which the Parcel constructor's readArrayList
        // uses to re-create the elements.
        parcel.writeList(farms)
        parcel.writeList(livestock)
        parcel.writeList(operators)
        parcel.writeString(url)
    }
}
