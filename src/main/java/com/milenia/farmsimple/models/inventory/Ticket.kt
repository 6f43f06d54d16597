/*
 * Models a ticket record stored in a Firebase Realtime Database node, with weights, amounts,
 * payment details, silos, paddocks, traits, varieties, operators and a text change log. A ticket
 * is built from a full database snapshot, from an Android Parcel, or from a local update map. It
 * is then kept in step with the database by updateFromSnapshot and removeFromSnapshot as listener
 * events arrive. Edits go through update(), which also writes change-log entries, or through
 * commit() and the per-list methods that replace whole database children. The url field links the
 * object to its database node; when it is empty, url-gated writes are skipped and the ticket acts
 * as a local draft. Enum fields travel as ordinals in both the database and the Parcel, and the
 * Parcel read order must mirror writeToParcel.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.TicketUnits
import com.milenia.farmsimple.models.assets.CultivarTrait
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.jobs.ChangeLog
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The no-argument constructor gives every field a default, and each secondary constructor starts
 * from those defaults before filling fields in. Writes are gated in two ways: most methods check
 * url, but updateOperators, updateSilos, updateArchivedSilos and commitVarieties check id and then
 * resolve url. When id is set, url must therefore hold a valid reference URL for those four
 * methods.
 */
class Ticket() : Parcelable {
    /**
     * Key of the ticket node. The snapshot constructor and the update-map constructor set it from
     * inId, and copy() leaves it empty.
     */
    var id: String = ""
    /**
     * Absolute reference URL of the ticket node, taken from snapshot.ref.toString(). Every
     * getReferenceFromUrl call resolves it back to a reference. An empty value makes url-gated
     * writes and change-log commits stay in memory.
     */
    var url: String = ""
    var type: TicketType = TicketType.Ingoing
    var subType: TicketSubType = TicketSubType.Normal
    var creationId: String = ""
    var settlementNo: String = ""
    var cropYearId: String = ""
    var cropYearDisplay: String = ""
    var cropYearCode: String = ""
    /**
     * Seconds since the epoch as a Double, because the display functions multiply it by 1000 to
     * build a Date. A value of 0.0 means unset, and they show "None".
     */
    var date: Double = 0.0
    var product: String = ""
    var cultivarId: String = ""
    var siloId: String = ""
    var fromSiloId: String = ""
    var growerRegoId: String = ""
    var growerRegoName: String = ""
    var growerRegoNumber: String = ""
    var externalDocketNo: String = ""
    var siloAmountsType: SiloAmountsType = SiloAmountsType.Actual
    /**
     * Base amount of the ticket. getAmount and getAmountForSilo fall back to it when
     * endPointAmount is not above zero.
     */
    var amount: Double = 0.0
    /**
     * Takes precedence over amount whenever it is greater than zero. For multi-silo tickets it is
     * split across the silos in getAmountForSilo.
     */
    var endPointAmount: Double = 0.0
    var tareWeight: Double = 0.0
    var grossWeight: Double = 0.0
    var payment: Double = 0.0
    /**
     * Due date in seconds, with the same scale as date. getPaymentStatus compares it against the
     * current time in seconds, and 0.0 means no due date.
     */
    var paymentDate: Double = 0.0
    var transportCo: String = ""
    var rego: String = ""
    var driverName: String = ""
    var paymentReceived: Boolean = false
    var paymentUnits: CurrencyUnits = CurrencyUnits.Dollar
    var ticketUnits: TicketUnits = TicketUnits.Tonnes
    var status: TicketStatus = TicketStatus.Active
    var priceAdj: Double = 0.0
    var priceAdjUnits: PriceAdjustmentUnits = PriceAdjustmentUnits.PerTonne
    /**
     * Sequence number that buildIdentifier pads to four digits. A value of 0 makes the identifier
     * an empty string.
     */
    var number: Int = 0
    var contractId: String = ""
    var notes: String = ""

    /**
     * Ids of silos flagged as archived. The database stores them as a map of id to true.
     * canEditSilo returns false for any id in this list, and allArchived checks the list against
     * the ticket's silos.
     */
    var archivedSilos: ArrayList<String> = arrayListOf()
    /**
     * Entries are keyed by a database push key, or by a timestamp hash when there is no url. Their
     * details text has the form "timestamp, user name, text", built in addChangeLog.
     */
    var changeLogs: ArrayList<ChangeLog> = arrayListOf()
    /**
     * Operator id and display name pairs. The database stores them as a map of id to name, and the
     * append paths keep at most one entry per id.
     */
    var operators: ArrayList<TicketOperator> = arrayListOf()
    /**
     * Per-silo amounts, used when subType is MultipleSilos. Each amount is read as an actual
     * quantity or as a percentage, depending on siloAmountsType; see getAmountForSilo and
     * getPercentageForSilo.
     */
    var ticketSilos: ArrayList<TicketSilo> = arrayListOf()
    /**
     * One entry per trait type. The database keys each value by the type's ordinal as a string,
     * which the read paths turn back into an Int with toInt().
     */
    var traits: ArrayList<CultivarTrait> = arrayListOf()
    /**
     * Varieties keyed by id. The database stores each one as a map with name, amount and the
     * amountType ordinal.
     */
    var varieties: ArrayList<TicketCultivarVariety> = arrayListOf()
    // Harvesting paddocks of the ticket, grouped by farm.
    var ticketFarms: ArrayList<TicketFarm> = arrayListOf()

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * place without the other shifts every later read onto the wrong bytes. A null string read
     * back becomes an empty string.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        contractId = parcel.readString() ?: ""
        creationId = parcel.readString() ?: ""
        cropYearId = parcel.readString() ?: ""
        cropYearDisplay = parcel.readString() ?: ""
        cropYearCode = parcel.readString() ?: ""
        cultivarId = parcel.readString() ?: ""
        driverName = parcel.readString() ?: ""
        externalDocketNo = parcel.readString() ?: ""
        fromSiloId = parcel.readString() ?: ""
        growerRegoId = parcel.readString() ?: ""
        growerRegoName = parcel.readString() ?: ""
        growerRegoNumber = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        product = parcel.readString() ?: ""
        rego = parcel.readString() ?: ""
        settlementNo = parcel.readString() ?: ""
        siloId = parcel.readString() ?: ""
        transportCo = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        // The Boolean travels as one byte: 1 for true, 0 for false.
        paymentReceived = parcel.readByte() != 0.toByte()
        number = parcel.readInt()
        amount = parcel.readDouble()
        date = parcel.readDouble()
        endPointAmount = parcel.readDouble()
        grossWeight = parcel.readDouble()
        payment = parcel.readDouble()
        paymentDate = parcel.readDouble()
        priceAdj = parcel.readDouble()
        tareWeight = parcel.readDouble()
        // Enums travel as ordinals and are rebuilt through fromInt. Reordering the constants of
        // any of these enums changes what existing parcels and stored database values mean.
        paymentUnits = CurrencyUnits.fromInt(parcel.readInt())
        priceAdjUnits = PriceAdjustmentUnits.fromInt(parcel.readInt())
        siloAmountsType = SiloAmountsType.fromInt(parcel.readInt())
        status = TicketStatus.fromInt(parcel.readInt())
        subType = TicketSubType.fromInt(parcel.readInt())
        ticketUnits = TicketUnits.fromInt(parcel.readInt())
        type = TicketType.fromInt(parcel.readInt())
        // Reads back the list written by writeStringList, which must come at the same position in
        // writeToParcel.
        archivedSilos = parcel.createStringArrayList() as ArrayList<String>
        // Each list is read with its element class's loader, so readArrayList can recreate the
        // element objects that writeList stored. The unchecked casts assume the element types
        // match writeToParcel.
        changeLogs = parcel.readArrayList(ChangeLog::class.java.classLoader) as ArrayList<ChangeLog>
        operators = parcel.readArrayList(TicketOperator::class.java.classLoader) as ArrayList<TicketOperator>
        ticketFarms = parcel.readArrayList(TicketFarm::class.java.classLoader) as ArrayList<TicketFarm>
        ticketSilos = parcel.readArrayList(TicketSilo::class.java.classLoader) as ArrayList<TicketSilo>
        traits = parcel.readArrayList(CultivarTrait::class.java.classLoader) as ArrayList<CultivarTrait>
        varieties = parcel.readArrayList(TicketCultivarVariety::class.java.classLoader) as ArrayList<TicketCultivarVariety>
    }

    /**
     * Builds a ticket from a full ticket node. A key that is missing or holds the wrong type
     * resets its field to the default rather than keeping an earlier value. A snapshot whose value
     * is not a map leaves every field at its default, except id and url.
     */
    constructor(inId: String, snapshot: DataSnapshot): this() {
        id = inId
        // Kept so that later writes can resolve the same node with getReferenceFromUrl, without
        // holding the DataSnapshot.
        url = snapshot.ref.toString()

        // The database client returns object nodes as HashMap, whole numbers as Long and
        // fractional numbers as Double. That is why each field below checks several runtime types.
        when(val value = snapshot.value) {
            is HashMap<*, *> -> {
                // Each string field accepts only a String value; for example, a number stored
                // under contractId yields "".
                contractId = if (value["contractId"] is String) { value["contractId"] as String } else { "" }
                creationId = if (value["creationId"] is String) { value["creationId"] as String } else { "" }
                cropYearId = if (value["cropYearId"] is String) { value["cropYearId"] as String } else { "" }
                cropYearDisplay = if (value["cropYearDisplay"] is String) { value["cropYearDisplay"] as String } else { "" }
                cropYearCode = if (value["cropYearCode"] is String) { value["cropYearCode"] as String } else { "" }
                cultivarId = if (value["cultivarId"] is String) { value["cultivarId"] as String } else { "" }
                driverName = if (value["driverName"] is String) { value["driverName"] as String } else { "" }
                externalDocketNo = if (value["externalDocketNo"] is String) { value["externalDocketNo"] as String } else { "" }
                fromSiloId = if (value["fromSiloId"] is String) { value["fromSiloId"] as String } else { "" }
                growerRegoId = if (value["growerRegoId"] is String) { value["growerRegoId"] as String } else { "" }
                growerRegoName = if (value["growerRegoName"] is String) { value["growerRegoName"] as String } else { "" }
                growerRegoNumber = if (value["growerRegoNumber"] is String) { value["growerRegoNumber"] as String } else { "" }
                notes = if (value["notes"] is String) { value["notes"] as String } else { "" }
                product = if (value["product"] is String) { value["product"] as String } else { "" }
                rego = if (value["rego"] is String) { value["rego"] as String } else { "" }
                settlementNo = if (value["settlementNo"] is String) { value["settlementNo"] as String } else { "" }
                siloId = if (value["siloId"] is String) { value["siloId"] as String } else { "" }
                transportCo = if (value["transportCo"] is String) { value["transportCo"] as String } else { "" }

                // paymentReceived accepts only a stored Boolean; anything else gives false.
                paymentReceived = if (value["paymentReceived"] is Boolean) { value["paymentReceived"] as Boolean } else { false }
                // A stored 12 arrives as Long 12 and becomes Int 12. The Int branch covers maps
                // built in code rather than by the database client.
                number = if (value["number"] is Long) {
                            (value["number"] as Long).toInt()
                        } else if (value["number"] is Int) {
                            value["number"] as Int
                        } else {0}

                // A whole weight such as 25 arrives as Long and becomes 25.0, while 25.5 arrives
                // as Double and is used as is. Any other type gives 0.0.
                amount = if (value["amount"] is Long) {
                            (value["amount"] as Long).toDouble()
                        } else if (value["amount"] is Double) {
                            value["amount"] as Double
                        } else {0.0}
                date = GeneralHelper.getDateValue(value["date"])
                endPointAmount = if (value["endPointAmount"] is Long) {
                        (value["endPointAmount"] as Long).toDouble()
                    } else if (value["endPointAmount"] is Double) {
                        value["endPointAmount"] as Double
                    } else {0.0}

                grossWeight = if (value["grossWeight"] is Long) {
                    (value["grossWeight"] as Long).toDouble()
                } else if (value["grossWeight"] is Double) {
                    value["grossWeight"] as Double
                } else {0.0}
                payment = if (value["payment"] is Long) {
                        (value["payment"] as Long).toDouble()
                    } else if (value["payment"] is Double) {
                        value["payment"] as Double
                    } else {0.0}
                paymentDate = GeneralHelper.getDateValue(value["paymentDate"])

                priceAdj = if (value["priceAdj"] is Long) {
                        (value["priceAdj"] as Long).toDouble()
                    } else if (value["priceAdj"] is Double) {
                        value["priceAdj"] as Double
                    } else {0.00}

                tareWeight = if (value["tareWeight"] is Long) {
                        (value["tareWeight"] as Long).toDouble()
                    } else if (value["tareWeight"] is Double) {
                        value["tareWeight"] as Double
                    } else {0.00}

                // Enum fields are stored as ordinals. A Long from the database is narrowed to Int
                // before fromInt, and a missing key keeps the listed default constant.
                paymentUnits = if (value["paymentUnits"] is Long) {
                        CurrencyUnits.fromInt((value["paymentUnits"] as Long).toInt())
                    } else if (value["paymentUnits"] is Int) {
                        CurrencyUnits.fromInt(value["paymentUnits"] as Int)
                    } else {CurrencyUnits.Dollar}
                priceAdjUnits = if (value["priceAdjUnits"] is Long) {
                        PriceAdjustmentUnits.fromInt((value["priceAdjUnits"] as Long).toInt())
                    } else if (value["priceAdjUnits"] is Int) {
                        PriceAdjustmentUnits.fromInt(value["priceAdjUnits"] as Int)
                    } else {PriceAdjustmentUnits.PerTonne}
                siloAmountsType = if (value["siloAmountsType"] is Long) {
                        SiloAmountsType.fromInt((value["siloAmountsType"] as Long).toInt())
                    } else if (value["siloAmountsType"] is Int) {
                        SiloAmountsType.fromInt(value["siloAmountsType"] as Int)
                    } else {SiloAmountsType.Actual}
                status = if (value["status"] is Long) {
                        TicketStatus.fromInt((value["status"] as Long).toInt())
                    } else if (value["status"] is Int) {
                        TicketStatus.fromInt(value["status"] as Int)
                    } else {TicketStatus.Active}
                subType = if (value["subType"] is Long) {
                        TicketSubType.fromInt((value["subType"] as Long).toInt())
                    } else if (value["subType"] is Int) {
                        TicketSubType.fromInt(value["subType"] as Int)
                    } else {TicketSubType.Normal}
                ticketUnits = if (value["ticketUnits"] is Long) {
                        TicketUnits.fromInt((value["ticketUnits"] as Long).toInt())
                    } else if (value["ticketUnits"] is Int) {
                        TicketUnits.fromInt(value["ticketUnits"] as Int)
                    } else {TicketUnits.Tonnes}
                type = if (value["type"] is Long) {
                        TicketType.fromInt((value["type"] as Long).toInt())
                    } else if (value["type"] is Int) {
                        TicketType.fromInt(value["type"] as Int)
                    } else {TicketType.Ingoing}

                // Rebuilds the list from the id-to-true map. An entry is kept only when its key is
                // a non-empty String and its value is true, so an id mapped to false is dropped.
                if (value["archivedSilos"] is HashMap<*, *>) {
                    val archivedSiloMap = value["archivedSilos"] as HashMap<*, *>
                    archivedSilos.clear()
                    for (item in archivedSiloMap) {
                        val key = item.key as? String
                        // This inner value shadows the outer map named value for the rest of the
                        // loop body. The same shadowing happens in the other map loops.
                        val value = item.value as? Boolean
                        if (key != null && value != null && key.isNotEmpty() && value) {
                            archivedSilos.add(key)
                        }
                    }
                }

                // Change logs are stored as push key to details text. Entries with an empty key or
                // empty text are skipped.
                if (value["changeLogs"] is HashMap<*, *>) {
                    val changeLogsMap = value["changeLogs"] as HashMap<*, *>
                    changeLogs.clear()
                    for (item in changeLogsMap) {
                        val key = item.key as? String
                        val value = item.value as? String
                        if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                            changeLogs.add(ChangeLog(key, value))
                        }
                    }
                }

                // Operators are stored as user id to display name. An entry is added only when
                // both parts are non-empty strings.
                if (value["operators"] is HashMap<*, *>) {
                    val operatorsList = value["operators"] as HashMap<*, *>
                    operators.clear()
                    for (item in operatorsList) {
                        val key = item.key as? String
                        val value = item.value as? String
                        if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                            operators.add(TicketOperator(key, value))
                        }
                    }
                }

                // The paddocks node is keyed by farm id, and each value is a map of paddock
                // entries. addTicketFarm replaces any farm already in the list that has the same
                // id, so a farm id occurs at most once.
                if (value["paddocks"] is HashMap<*, *>) {
                    val tPaddockList = value["paddocks"] as HashMap<*, *>
                    ticketFarms.clear()
                    for (paddockItem in tPaddockList) {
                        if (paddockItem.key is String && paddockItem.value is HashMap<*, *>) {
                            addTicketFarm(paddockItem.key.toString(), paddockItem.value as HashMap<String, Any?>)
                        }
                    }
                }

                // The silos node maps silo id to amount. Entries with a non-numeric value are
                // skipped, and addTicketSilo replaces an existing silo that has the same id.
                if (value["silos"] is HashMap<*, *>) {
                    val tSiloList = value["silos"] as HashMap<*, *>
                    ticketSilos.clear()
                    for (siloItem in tSiloList) {
                        val key = siloItem.key as? String
                        if (key != null) {
                            if (siloItem.value is Long) {
                                addTicketSilo(key, (siloItem.value as Long).toDouble())
                            }
                            else if (siloItem.value is Double) {
                                addTicketSilo(key, siloItem.value as Double)
                            }
                        }
                    }
                }

                // Trait keys are type ordinals stored as strings, and toInt() throws
                // NumberFormatException on a non-numeric key. The database can return an array
                // instead of a map when the keys are small integers, so the ArrayList branch
                // treats each index as the ordinal. For example, stored keys "0" and "1" may
                // arrive as a two-item list.
                if (value["traits"] is HashMap<*, *>) {
                    val cultivarTraitList = value["traits"] as HashMap<*, *>
                    traits.clear()
                    for (item in cultivarTraitList) {
                        if (item.key is String && (item.value is Double || item.value is Long || item.value is String)) {
                            addTicketTrait(item.key.toString().toInt(), item.value)
                        }
                    }
                } else if (value["traits"] is ArrayList<*>) {
                    // In the array form, an index with no stored value arrives as null. Such gaps
                    // fail the type check and are skipped, so indexes still line up with ordinals.
                    val cultivarTraitList = value["traits"] as ArrayList<*>
                    traits.clear()
                    for ((i, item) in cultivarTraitList.withIndex()) {
                        if (item is Double || item is Long || item is String) {
                            addTicketTrait(i, item)
                        }
                    }
                }

                // Each variety value is a map with name, amount and amountType, the same shape
                // commit() and the variety methods write. TicketCultivarVariety parses it, and
                // addVariety replaces by id.
                if (value["varieties"] is HashMap<*, *>) {
                    val tVarietiesList = value["varieties"] as HashMap<*, *>
                    varieties.clear()
                    for (varietyItem in tVarietiesList) {
                        if (varietyItem.key is String && varietyItem.value is HashMap<*, *>) {
                            addVariety(varietyItem.key.toString(), varietyItem.value as HashMap<String, Any?>)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a ticket from a local map of the same keys the database uses.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any?>): this() {
        id = inId
        // update() runs before url is set, so at that point url is still empty. Nothing is written
        // to the database, and any change-log entry gets a timestamp-hash key instead of a push
        // key.
        update(updates)
        url = inUrl
    }

    /**
     * Applies a partial map to the ticket, changing only the fields whose new value differs, and
     * collects one readable line for each change. String, Boolean and numeric fields accept only
     * the types checked below, and enum fields accept only an Int ordinal. With a url set, the
     * whole map is then sent with updateChildren, including keys whose values did not change. The
     * collected lines become a single change-log entry.
     */
    fun update(updates: HashMap<String, out Any?>) {
        // Lines are later joined with ", ". For example, a new contract plus cleared notes gives
        // "Contract Changed, Notes Cleared".
        val changes = arrayListOf<String>()
        if (updates.isNotEmpty()) {
            if (updates["contractId"] is String) {
                val value = updates["contractId"] as String
                if (value != contractId) {
                    changes.add("Contract Changed")
                    contractId = value
                }
            }
            // creationId, cropYearId, cropYearCode and growerRegoId change silently and add no
            // change-log text.
            if (updates["creationId"] is String) {
                val value = updates["creationId"] as String
                if (value != creationId) {
                    creationId = value
                }
            }
            if (updates["cropYearId"] is String) {
                val value = updates["cropYearId"] as String
                if (value != cropYearId) {
                    cropYearId = value
                }
            }
            // An empty string logs "Cleared", and any other value logs the new text. The following
            // string fields follow the same pattern, except for cultivarId, fromSiloId and siloId,
            // which log only that they changed.
            if (updates["cropYearDisplay"] is String) {
                val value = updates["cropYearDisplay"] as String
                if (value != cropYearDisplay) {
                    if (value.isEmpty()) {
                        changes.add("Crop Year Cleared")
                    } else {
                        changes.add("Crop Year Changed to $value")
                    }
                    cropYearDisplay = value
                }
            }
            if (updates["cropYearCode"] is String) {
                val value = updates["cropYearCode"] as String
                if (value != cropYearCode) {
                    cropYearCode = value
                }
            }
            if (updates["cultivarId"] is String) {
                val value = updates["cultivarId"] as String
                if (value != cultivarId) {
                    changes.add("Cultivar Changed")
                    cultivarId = value
                }
            }
            // The driver, docket, grower name and number, product, rego, settlement and transport
            // texts put the new value itself into the log line.
            if (updates["driverName"] is String) {
                val value = updates["driverName"] as String
                if (value != driverName) {
                    if (value.isEmpty()) {
                        changes.add("Driver Name Cleared")
                    } else {
                        changes.add("Driver Name to $value")
                    }
                    driverName = value
                }
            }
            if (updates["externalDocketNo"] is String) {
                val value = updates["externalDocketNo"] as String
                if (value != externalDocketNo) {
                    if (value.isEmpty()) {
                        changes.add("External Docket No. Cleared")
                    } else {
                        changes.add("External Docket No. to $value")
                    }
                    externalDocketNo = value
                }
            }
            if (updates["fromSiloId"] is String) {
                val value = updates["fromSiloId"] as String
                if (value != fromSiloId) {
                    if (value.isEmpty()) {
                        changes.add("From Silo Cleared")
                    } else {
                        changes.add("From Silo Changed")
                    }
                    fromSiloId = value
                }
            }
            if (updates["growerRegoId"] is String) {
                val value = updates["growerRegoId"] as String
                if (value != growerRegoId) {
                    growerRegoId = value
                }
            }
            if (updates["growerRegoName"] is String) {
                val value = updates["growerRegoName"] as String
                if (value != growerRegoName) {
                    if (value.isEmpty()) {
                        changes.add("Grower Registration Name Cleared")
                    } else {
                        changes.add("Grower Registration Name to $value")
                    }
                    growerRegoName = value
                }
            }
            if (updates["growerRegoNumber"] is String) {
                val value = updates["growerRegoNumber"] as String
                if (value != growerRegoNumber) {
                    if (value.isEmpty()) {
                        changes.add("Grower Registration No. Cleared")
                    } else {
                        changes.add("Grower Registration No. to $value")
                    }
                    growerRegoNumber = value
                }
            }
            if (updates["notes"] is String) {
                val value = updates["notes"] as String
                if (value != notes) {
                    if (value.isEmpty()) {
                        changes.add("Notes Cleared")
                    } else {
                        changes.add("Notes Changed")
                    }
                    notes = value
                }
            }
            if (updates["product"] is String) {
                val value = updates["product"] as String
                if (value != product) {
                    if (value.isEmpty()) {
                        changes.add("Product Cleared")
                    } else {
                        changes.add("Product to $value")
                    }
                    product = value
                }
            }
            if (updates["rego"] is String) {
                val value = updates["rego"] as String
                if (value != rego) {
                    if (value.isEmpty()) {
                        changes.add("Transport Rego Cleared")
                    } else {
                        changes.add("Transport Rego to $value")
                    }
                    rego = value
                }
            }
            if (updates["settlementNo"] is String) {
                val value = updates["settlementNo"] as String
                if (value != settlementNo) {
                    if (value.isEmpty()) {
                        changes.add("Settlement Number Cleared")
                    } else {
                        changes.add("Settlement Number to $value")
                    }
                    settlementNo = value
                }
            }
            if (updates["siloId"] is String) {
                val value = updates["siloId"] as String
                if (value != siloId) {
                    if (value.isEmpty()) {
                        changes.add("Silo Cleared")
                    } else {
                        changes.add("Silo Changed")
                    }
                    siloId = value
                }
            }
            if (updates["transportCo"] is String) {
                val value = updates["transportCo"] as String
                if (value != transportCo) {
                    if (value.isEmpty()) {
                        changes.add("Transport Company Cleared")
                    } else {
                        changes.add("Transport Company to $value")
                    }
                    transportCo = value
                }
            }
            // The log line spells out the new state: TRUE or FALSE.
            if (updates["paymentReceived"] is Boolean) {
                val value = updates["paymentReceived"] as Boolean
                if (value != paymentReceived) {
                    if (value) {
                        changes.add("Payment Received set to TRUE")
                    } else {
                        changes.add("Payment Received set to FALSE")
                    }
                    paymentReceived = value
                }
            }
            // Numeric fields accept Long or Double. A Long such as 30 is compared as 30.0, so
            // sending 30 when amount is already 30.0 records no change.
            if (updates["amount"] is Double || updates["amount"] is Long) {
                val value = if (updates["amount"] is Long) {
                    (updates["amount"] as Long).toDouble()
                } else {
                    updates["amount"] as Double
                }
                if (amount != value) {
                    changes.add("Amount to ${GeneralHelper.doubleToString(value)}")
                    amount = value
                }
            }
            // The incoming date goes through GeneralHelper.getDateValue before it is compared, so
            // the comparison uses the same form the snapshot paths store.
            if (updates["date"] is Double || updates["date"] is Long) {
                val value = GeneralHelper.getDateValue(updates["date"])
                if (date != value) {
                    changes.add("Date to ${GeneralHelper.getShortDateTimeUTCString(value)}")
                    date = value
                }
            }
            if (updates["endPointAmount"] is Double || updates["endPointAmount"] is Long) {
                val value = if (updates["endPointAmount"] is Long) {
                    (updates["endPointAmount"] as Long).toDouble()
                } else {
                    updates["endPointAmount"] as Double
                }
                if (endPointAmount != value) {
                    changes.add("End Point Amount to ${GeneralHelper.doubleToString(value)}")
                    endPointAmount = value
                }
            }
            if (updates["grossWeight"] is Double || updates["grossWeight"] is Long) {
                val value = if (updates["grossWeight"] is Long) {
                    (updates["grossWeight"] as Long).toDouble()
                } else {
                    updates["grossWeight"] as Double
                }
                if (grossWeight != value) {
                    changes.add("Gross Weight to ${GeneralHelper.doubleToString(value)}")
                    grossWeight = value
                }
            }
            if (updates["payment"] is Double || updates["payment"] is Long) {
                val value = if (updates["payment"] is Long) {
                    (updates["payment"] as Long).toDouble()
                } else {
                    updates["payment"] as Double
                }
                if (payment != value) {
                    changes.add("Payment changed to ${GeneralHelper.doubleToString(value)}")
                    payment = value
                }
            }
            if (updates["paymentDate"] is Double || updates["paymentDate"] is Long) {
                val value = GeneralHelper.getDateValue(updates["paymentDate"])
                if (paymentDate != value) {
                    changes.add("Payment Date to ${GeneralHelper.getShortDateTimeUTCString(value)}")
                    paymentDate = value
                }
            }
            if (updates["priceAdj"] is Double || updates["priceAdj"] is Long) {
                val value = if (updates["priceAdj"] is Long) {
                    (updates["priceAdj"] as Long).toDouble()
                } else {
                    updates["priceAdj"] as Double
                }
                if (priceAdj != value) {
                    changes.add("Price Adjustment to ${GeneralHelper.doubleToString(value)}")
                    priceAdj = value
                }
            }
            if (updates["tareWeight"] is Double || updates["tareWeight"] is Long) {
                val value = if (updates["tareWeight"] is Long) {
                    (updates["tareWeight"] as Long).toDouble()
                } else {
                    updates["tareWeight"] as Double
                }
                if (tareWeight != value) {
                    changes.add("Tare Weight to ${GeneralHelper.doubleToString(value)}")
                    tareWeight = value
                }
            }
            // Only an Int ordinal is accepted here. A Long or a Double under paymentUnits or the
            // other enum keys is ignored by these blocks, although the whole map is still sent to
            // the database afterwards. The value's string() text goes into the log line.
            if (updates["paymentUnits"] is Int) {
                val value = CurrencyUnits.fromInt(updates["paymentUnits"] as Int)
                if (paymentUnits != value) {
                    changes.add("Payment Currency Changed to ${value.string()}")
                    paymentUnits = value
                }
            }
            if (updates["priceAdjUnits"] is Int) {
                val value = PriceAdjustmentUnits.fromInt(updates["priceAdjUnits"] as Int)
                if (priceAdjUnits != value) {
                    changes.add("Price Adj Units Changed to ${value.string()}")
                    priceAdjUnits = value
                }
            }
            if (updates["siloAmountsType"] is Int) {
                val value = SiloAmountsType.fromInt(updates["siloAmountsType"] as Int)
                if (siloAmountsType != value) {
                    changes.add("Silo Amounts Type Changed to ${value.string()}")
                    siloAmountsType = value
                }
            }
            if (updates["status"] is Int) {
                val value = TicketStatus.fromInt(updates["status"] as Int)
                if (status != value) {
                    changes.add("Status Changed to ${value.string()}")
                    status = value
                }
            }
            if (updates["subType"] is Int) {
                val value = TicketSubType.fromInt(updates["subType"] as Int)
                if (subType != value) {
                    changes.add("Ticket Type Changed to ${value.string()}")
                    subType = value
                }
            }
            if (updates["ticketUnits"] is Int) {
                val value = TicketUnits.fromInt(updates["ticketUnits"] as Int)
                if (ticketUnits != value) {
                    changes.add("Ticket Units Changed to ${value.string()}")
                    ticketUnits = value
                }
            }

            // The collection blocks below merge into the current lists without clearing them. They
            // add entries or replace entries by id, and none of them adds change-log text.
            if (updates["archivedSilos"] is HashMap<*, *>) {
                val updateArchivedSiloList = updates["archivedSilos"] as HashMap<*, *>
                for (item in updateArchivedSiloList) {
                    val key = item.key as? String
                    val value = item.value as? Boolean
                    if (key != null && value != null && key.isNotEmpty() && value) {
                        archivedSilos.add(key)
                    }
                }
            }

            if (updates["operators"] is HashMap<*, *>) {
                val updateOperatorList = updates["operators"] as HashMap<*, *>
                for (item in updateOperatorList) {
                    val key = item.key as? String
                    val value = item.value as? String
                    if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                        operators.add(TicketOperator(key, value))
                    }
                }
            }

            // Each farm entry goes through addTicketFarm, so a farm that is already present is
            // replaced whole by the incoming paddock map.
            if (updates["paddocks"] is HashMap<*, *>) {
                val updateFarmsList = updates["paddocks"] as HashMap<*, *>
                updateFarmsList.forEach { item ->
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addTicketFarm(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
            }

            // Silos are merged by id through addTicketSilo. Entries whose value is not a number
            // are ignored.
            if (updates["silos"] is HashMap<*, *>) {
                val updateSilosList = updates["silos"] as HashMap<*, *>
                updateSilosList.forEach { item ->
                    val key = item.key as? String
                    if (key != null) {
                        if (item.value is Long) {
                            addTicketSilo(key, (item.value as Long).toDouble())
                        } else if (item.value is Double) {
                            addTicketSilo(key, item.value as Double)
                        }
                    }
                }
            }

            // Unlike the snapshot paths, this block accepts Double or String trait values but not
            // Long.
            if (updates["traits"] is HashMap<*, *>) {
                val updateCultivarTraitList = updates["traits"] as HashMap<*, *>
                updateCultivarTraitList.forEach { item ->
                    if (item.key is String && (item.value is Double || item.value is String)) {
                        addTicketTrait(item.key.toString().toInt(), item.value)
                    }
                }
            }

            // A change-log can be passed in directly
            if (updates["changeLogs"] is HashMap<*, *>) {
                val updateChangeLogsList = updates["changeLogs"] as HashMap<*, *>
                updateChangeLogsList.forEach { item ->
                    val key = item.key as? String
                    val value = item.value as? String
                    if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                        changeLogs.add(ChangeLog(key, value))
                    }
                }
            }

            if (updates["varieties"] is HashMap<*, *>) {
                val updateVarietiesList = updates["varieties"] as HashMap<*, *>
                updateVarietiesList.forEach { item ->
                    if (item.key is String && item.value is HashMap<*, *>) {
                        addVariety(item.key.toString(), item.value as HashMap<String, Any?>)
                    }
                }
            }
        }

        // When the ticket has a database node, the incoming map is written first. addChangeLog
        // with commit set to true then pushes the joined text as a new changeLogs child. If
        // nothing differed, joinToString gives "", and addChangeLog writes nothing.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
            addChangeLog(changes.joinToString(), true)
        } else {
            // Without a url, the entry only joins the in-memory list.
            addChangeLog(changes.joinToString())
        }
    }

    /**
     * Applies a listener snapshot that is either the whole ticket node or a single child of it.
     * For a map value, each scalar key that is present overwrites its field, and absent keys leave
     * fields untouched, unlike the snapshot constructor. The list branches are chosen by
     * snapshot.key, meaning the snapshot is that child itself, for example "silos". For a scalar
     * value, the else branch matches the child's key to one field.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        when(val value = snapshot.value) {
            is HashMap<*, *> -> {
                // Only keys that are present and have the right type are applied, so a partial map
                // leaves the other fields as they were.
                if (value["contractId"] is String) { contractId = value["contractId"] as String }
                if (value["creationId"] is String) { creationId = value["creationId"] as String }
                if (value["cropYearId"] is String) { cropYearId = value["cropYearId"] as String }
                if (value["cropYearDisplay"] is String) { cropYearDisplay = value["cropYearDisplay"] as String }
                if (value["cropYearCode"] is String) { cropYearCode = value["cropYearCode"] as String }
                if (value["cultivarId"] is String) { cultivarId = value["cultivarId"] as String }
                if (value["driverName"] is String) { driverName = value["driverName"] as String }
                if (value["externalDocketNo"] is String) { externalDocketNo = value["externalDocketNo"] as String }
                if (value["fromSiloId"] is String) { fromSiloId = value["fromSiloId"] as String }
                if (value["growerRegoId"] is String) { growerRegoId = value["growerRegoId"] as String }
                if (value["growerRegoName"] is String) { growerRegoName = value["growerRegoName"] as String }
                if (value["growerRegoNumber"] is String) { growerRegoNumber = value["growerRegoNumber"] as String }
                if (value["notes"] is String) { notes = value["notes"] as String }
                if (value["product"] is String) { product = value["product"] as String }
                if (value["rego"] is String) { rego = value["rego"] as String }
                if (value["settlementNo"] is String) { settlementNo = value["settlementNo"] as String }
                if (value["siloId"] is String) { siloId = value["siloId"] as String }
                if (value["transportCo"] is String) { transportCo = value["transportCo"] as String }
                if (value["paymentReceived"] is Boolean) { paymentReceived = value["paymentReceived"] as Boolean }

                // number also accepts a Double here and truncates it; for example, 7.9 gives 7.
                if (value["number"] is Long) {
                    number = (value["number"] as Long).toInt()
                } else if (value["number"] is Double) {
                    number = (value["number"] as Double).toInt()
                } else if (value["number"] is Int) {
                    number = value["number"] as Int
                }

                if (value["amount"] is Long) {
                    amount = (value["amount"] as Long).toDouble()
                } else if (value["amount"] is Double) {
                    amount = value["amount"] as Double
                }

                // The date is converted only when a numeric value is present, so a missing or
                // non-numeric date keeps the current one.
                if (value["date"] is Double || value["date"] is Long) {
                    date = GeneralHelper.getDateValue(value["date"])
                }

                if (value["endPointAmount"] is Long) {
                    endPointAmount = (value["endPointAmount"] as Long).toDouble()
                } else if (value["endPointAmount"] is Double) {
                    endPointAmount = value["endPointAmount"] as Double
                }

                if (value["grossWeight"] is Long) {
                    grossWeight = (value["grossWeight"] as Long).toDouble()
                } else if (value["grossWeight"] is Double) {
                    grossWeight = value["grossWeight"] as Double
                }

                if (value["payment"] is Long) {
                    payment = (value["payment"] as Long).toDouble()
                } else if (value["payment"] is Double) {
                    payment = value["payment"] as Double
                }

                if (value["paymentDate"] is Double || value["paymentDate"] is Long) {
                    paymentDate = GeneralHelper.getDateValue(value["paymentDate"])
                }

                if (value["priceAdj"] is Long) {
                    priceAdj = (value["priceAdj"] as Long).toDouble()
                } else if (value["priceAdj"] is Double) {
                    priceAdj = value["priceAdj"] as Double
                }

                if (value["tareWeight"] is Long) {
                    tareWeight = (value["tareWeight"] as Long).toDouble()
                } else if (value["tareWeight"] is Double) {
                    tareWeight = value["tareWeight"] as Double
                }

                if (value["paymentUnits"] is Long) {
                    paymentUnits = CurrencyUnits.fromInt((value["paymentUnits"] as Long).toInt())
                } else if (value["paymentUnits"] is Int) {
                    paymentUnits = CurrencyUnits.fromInt(value["paymentUnits"] as Int)
                }

                if (value["priceAdjUnits"] is Long) {
                    priceAdjUnits = PriceAdjustmentUnits.fromInt((value["priceAdjUnits"] as Long).toInt())
                } else if (value["priceAdjUnits"] is Int) {
                    priceAdjUnits = PriceAdjustmentUnits.fromInt(value["priceAdjUnits"] as Int)
                }

                if (value["siloAmountsType"] is Long) {
                    siloAmountsType = SiloAmountsType.fromInt((value["siloAmountsType"] as Long).toInt())
                } else if (value["siloAmountsType"] is Int) {
                    siloAmountsType = SiloAmountsType.fromInt(value["siloAmountsType"] as Int)
                }

                if (value["status"] is Long) {
                    status = TicketStatus.fromInt((value["status"] as Long).toInt())
                } else if (value["status"] is Int) {
                    status = TicketStatus.fromInt(value["status"] as Int)
                }

                if (value["subType"] is Long) {
                    subType = TicketSubType.fromInt((value["subType"] as Long).toInt())
                } else if (value["subType"] is Int) {
                    subType = TicketSubType.fromInt(value["subType"] as Int)
                }

                if (value["ticketUnits"] is Long) {
                    ticketUnits = TicketUnits.fromInt((value["ticketUnits"] as Long).toInt())
                } else if (value["ticketUnits"] is Int) {
                    ticketUnits = TicketUnits.fromInt(value["ticketUnits"] as Int)
                }

                if (value["type"] is Long) {
                    type = TicketType.fromInt((value["type"] as Long).toInt())
                } else if (value["type"] is Int) {
                    type = TicketType.fromInt(value["type"] as Int)
                }

                // When the snapshot is the archivedSilos child, value is that child's own map. The
                // list is cleared and rebuilt, so ids removed in the database disappear here too.
                if (snapshot.key == "archivedSilos") {
                    val updateArchivedSiloList = value as HashMap<*, *>
                    archivedSilos.clear()
                    for (item in updateArchivedSiloList) {
                        val key = item.key as? String
                        val value = item.value as? Boolean
                        if (key != null && value != null && key.isNotEmpty() && value) {
                            archivedSilos.add(key)
                        }
                    }
                }

                // Replaces the whole change-log list with the child's entries, keeping only
                // non-empty key and text pairs.
                if (snapshot.key == "changeLogs") {
                    val updateChangeLogsList = value as HashMap<*, *>
                    changeLogs.clear()
                    for (item in updateChangeLogsList) {
                        val key = item.key as? String
                        val value = item.value as? String
                        if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                            changeLogs.add(ChangeLog(key, value))
                        }
                    }
                }

                if (snapshot.key == "operators") {
                    val updateOperatorList = value as HashMap<*, *>
                    operators.clear()
                    for (item in updateOperatorList) {
                        val key = item.key as? String
                        val value = item.value as? String
                        if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                            operators.add(TicketOperator(key, value))
                        }
                    }
                }

                // Rebuilds every farm from the paddocks child, so farms absent from the child are
                // dropped.
                if (snapshot.key == "paddocks") {
                    val updateFarmsList = value as HashMap<*, *>
                    ticketFarms.clear()
                    updateFarmsList.forEach { item ->
                        if (item.key is String && item.value is HashMap<*, *>) {
                            addTicketFarm(item.key.toString(), item.value as HashMap<String, Any?>)
                        }
                    }
                }

                if (snapshot.key == "silos") {
                    val updateSilosList = value as HashMap<*, *>
                    ticketSilos.clear()
                    for (siloItem in updateSilosList) {
                        val key = siloItem.key as? String
                        if (key != null) {
                            if (siloItem.value is Long) {
                                addTicketSilo(key, (siloItem.value as Long).toDouble())
                            } else if (siloItem.value is Double) {
                                addTicketSilo(key, siloItem.value as Double)
                            }
                        }
                    }
                }

                // This path handles only the map form of traits. Each key must parse as an Int
                // ordinal, or toInt() throws.
                if (snapshot.key == "traits") {
                    val updateCultivarTraitList = value as HashMap<*, *>
                    traits.clear()
                    updateCultivarTraitList.forEach { item ->
                        if (item.key is String && (item.value is Double || item.value is Long || item.value is String)) {
                            addTicketTrait(item.key.toString().toInt(), item.value)
                        }
                    }
                }

                if (snapshot.key == "varieties") {
                    val updateVarietiesList = value as HashMap<*, *>
                    varieties.clear()
                    for (varietyItem in updateVarietiesList) {
                        if (varietyItem.key is String && varietyItem.value is HashMap<*, *>) {
                            addVariety(varietyItem.key.toString(), varietyItem.value as HashMap<String, Any?>)
                        }
                    }
                }
            }
            else -> {
                // Each line checks the key and then the type, so an unknown key changes nothing.
                if (snapshot.key == "contractId") { if (value is String) { contractId = value } }
                if (snapshot.key == "creationId") { if (value is String) { creationId = value } }
                if (snapshot.key == "cropYearId") { if (value is String) { cropYearId = value } }
                if (snapshot.key == "cropYearDisplay") { if (value is String) { cropYearDisplay = value } }
                if (snapshot.key == "cropYearCode") { if (value is String) { cropYearCode = value } }
                if (snapshot.key == "cultivarId") { if (value is String) { cultivarId = value } }
                if (snapshot.key == "driverName") { if (value is String) { driverName = value } }
                if (snapshot.key == "externalDocketNo") { if (value is String) { externalDocketNo = value } }
                if (snapshot.key == "fromSiloId") { if (value is String) { fromSiloId = value } }
                if (snapshot.key == "growerRegoId") { if (value is String) { growerRegoId = value } }
                if (snapshot.key == "growerRegoName") { if (value is String) { growerRegoName = value } }
                if (snapshot.key == "growerRegoNumber") { if (value is String) { growerRegoNumber = value } }
                if (snapshot.key == "notes") { if (value is String) { notes = value } }
                if (snapshot.key == "product") { if (value is String) { product = value } }
                if (snapshot.key == "rego") { if (value is String) { rego = value } }
                if (snapshot.key == "settlementNo") { if (value is String) { settlementNo = value } }
                if (snapshot.key == "siloId") { if (value is String) { siloId = value } }
                if (snapshot.key == "transportCo") { if (value is String) { transportCo = value } }
                if (snapshot.key == "paymentReceived") { if (value is Boolean) { paymentReceived = value } }

                // As in the map branch, a Double number is truncated toward zero.
                if (snapshot.key == "number") {
                    if (value is Long) {
                        number = (value).toInt()
                    } else if (value is Double) {
                        number = (value).toInt()
                    } else if (value is Int) {
                        number = value
                    }
                }

                if (snapshot.key == "amount") {
                    if (value is Long) {
                        amount = (value).toDouble()
                    } else if (value is Double) {
                        amount = value
                    }
                }

                if (snapshot.key == "date") {
                    if (value is Double || value is Long) {
                        date = GeneralHelper.getDateValue(value)
                    }
                }

                if (snapshot.key == "endPointAmount") {
                    if (value is Long) {
                        endPointAmount = (value).toDouble()
                    } else if (value is Double) {
                        endPointAmount = value
                    }
                }

                if (snapshot.key == "grossWeight") {
                    if (value is Long) {
                        grossWeight = (value).toDouble()
                    } else if (value is Double) {
                        grossWeight = value
                    }
                }

                if (snapshot.key == "payment") {
                    if (value is Long) {
                        payment = (value).toDouble()
                    } else if (value is Double) {
                        payment = value
                    }
                }

                if (snapshot.key == "paymentDate") {
                    if (value is Double || value is Long) {
                        paymentDate = GeneralHelper.getDateValue(value)
                    }
                }

                if (snapshot.key == "priceAdj") {
                    if (value is Long) {
                        priceAdj = (value).toDouble()
                    } else if (value is Double) {
                        priceAdj = value
                    }
                }

                if (snapshot.key == "tareWeight") {
                    if (value is Long) {
                        tareWeight = (value).toDouble()
                    } else if (value is Double) {
                        tareWeight = value
                    }
                }

                // Int is tested before Long. A Double ordinal leaves the field unchanged.
                if (snapshot.key == "paymentUnits") {
                    if (value is Int) {
                        paymentUnits = CurrencyUnits.fromInt(value)
                    } else if (value is Long) {
                        paymentUnits = CurrencyUnits.fromInt((value).toInt())
                    }
                }

                if (snapshot.key == "priceAdjUnits") {
                    if (value is Int) {
                        priceAdjUnits = PriceAdjustmentUnits.fromInt(value)
                    } else if (value is Long) {
                        priceAdjUnits = PriceAdjustmentUnits.fromInt((value).toInt())
                    }
                }

                if (snapshot.key == "siloAmountsType") {
                    if (value is Int) {
                        siloAmountsType = SiloAmountsType.fromInt(value)
                    } else if (value is Long) {
                        siloAmountsType = SiloAmountsType.fromInt((value).toInt())
                    }
                }

                if (snapshot.key == "status") {
                    if (value is Int) {
                        status = TicketStatus.fromInt(value)
                    } else if (value is Long) {
                        status = TicketStatus.fromInt((value).toInt())
                    }
                }

                if (snapshot.key == "subType") {
                    if (value is Int) {
                        subType = TicketSubType.fromInt(value)
                    } else if (value is Long) {
                        subType = TicketSubType.fromInt((value).toInt())
                    }
                }

                if (snapshot.key == "ticketUnits") {
                    if (value is Int) {
                        ticketUnits = TicketUnits.fromInt(value)
                    } else if (value is Long) {
                        ticketUnits = TicketUnits.fromInt((value).toInt())
                    }
                }

                if (snapshot.key == "type") {
                    if (value is Int) {
                        type = TicketType.fromInt(value)
                    } else if (value is Long) {
                        type = TicketType.fromInt((value).toInt())
                    }
                }
            }
        }
    }

    /*
     * Used to remove some specific child values, such as traits, silos or paddocks.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        // Handles a child removal event: the snapshot carries the removed entries, and each
        // entry's key names the local item to drop. Non-map snapshots are ignored.
        when(val value = snapshot.value) {
            is HashMap<*, *> -> {
                // A paddock entry counts only when its value is a map, which matches how farms are
                // stored.
                if (snapshot.key == "paddocks") {
                    value.forEach { item ->
                        if (item.key is String && item.value is HashMap<*, *>) {
                            for (farm in ticketFarms) {
                                if (farm.id == item.key) {
                                    // The break leaves the for loop right after the removal.
                                    // Continuing to iterate an ArrayList after removing from it
                                    // would throw ConcurrentModificationException. It also means
                                    // only the first match per key is removed.
                                    ticketFarms.remove(farm)
                                    break
                                }
                            }
                        }
                    }
                }

                // Silo entries are matched by key alone, whatever the stored amount.
                if (snapshot.key == "silos") {
                    value.forEach { item ->
                        val key = item.key as? String
                        if (key != null) {
                            for (silo in ticketSilos) {
                                if (silo.id == key) {
                                    ticketSilos.remove(silo)
                                    break
                                }
                            }
                        }
                    }
                }

                // Trait entries are matched by ordinal, because trait keys are stored as ordinal
                // strings.
                if (snapshot.key == "traits") {
                    value.forEach { item ->
                        val key = item.key as? String
                        if (key != null) {
                            for (trait in traits) {
                                // A non-numeric key makes toInt() throw NumberFormatException.
                                if (trait.type.ordinal == key.toInt()) {
                                    traits.remove(trait)
                                    break
                                }
                            }
                        }
                    }
                }

                // Variety entries are matched by id, and only when the removed value is a map.
                if (snapshot.key == "varieties") {
                    value.forEach { item ->
                        if (item.key is String && item.value is HashMap<*, *>) {
                            for (variety in varieties) {
                                if (variety.id == item.key) {
                                    varieties.remove(variety)
                                    break
                                }
                            }
                        }
                    }
                }

            }
            else -> {}
        }
    }

    /**
     * Writes the ticket's state with updateChildren, which merges the listed keys into the node
     * and leaves other children alone. The core fields are always sent. Extra keys depend on type
     * and subType, and most lists are sent only when they are non-empty. Because of that, an
     * emptied list does not clear its child here; updateTraits, updateTicketFarms and similar
     * methods handle clearing. The number field is not part of this map.
     */
    fun commit() {
        val dbValues = hashMapOf<String, Any>(
            "type" to type.ordinal,
            "subType" to subType.ordinal,
            "date" to date,
            "product" to product,
            "cultivarId" to cultivarId,
            "creationId" to creationId,
            "cropYearId" to cropYearId,
            "cropYearDisplay" to cropYearDisplay,
            "cropYearCode" to cropYearCode,
            "siloId" to siloId,
            "amount" to amount,
            "endPointAmount" to endPointAmount,
            "tareWeight" to tareWeight,
            "grossWeight" to grossWeight,
            "notes" to notes,
            "transportCo" to transportCo,
            "driverName" to driverName,
            "externalDocketNo" to externalDocketNo,
            "rego" to rego,
            "contractId" to contractId,
            "status" to status.ordinal,
            "ticketUnits" to ticketUnits.ordinal
        )

        // Stocktake tickets send no grower or payment keys. For example, an Outgoing ticket with
        // growerRegoId set sends the three grower keys and then the seven payment keys.
        if (type != TicketType.Stocktake) {
            if (growerRegoId.isNotEmpty()) {
                dbValues["growerRegoId"] = growerRegoId
                dbValues["growerRegoName"] = growerRegoName
                dbValues["growerRegoNumber"] = growerRegoNumber
            }

            // Payment details are written only for Outgoing tickets. Settlement number, dates and
            // units are sent together.
            if (type == TicketType.Outgoing) {
                dbValues["paymentReceived"] = paymentReceived
                dbValues["settlementNo"] = settlementNo
                dbValues["payment"] = payment
                dbValues["paymentDate"] = paymentDate
                dbValues["priceAdj"] = priceAdj
                dbValues["paymentUnits"] = paymentUnits.ordinal
                dbValues["priceAdjUnits"] = priceAdjUnits.ordinal
            }
        }

        // Transfer and MultipleSilos are exclusive here because of the else-if. A Transfer never
        // sends siloAmountsType or the silos map, whatever its subType.
        if (type == TicketType.Transfer) {
            dbValues["fromSiloId"] = fromSiloId

            if (archivedSilos.size > 0) {
                val dbList = hashMapOf<String, Any>()
                archivedSilos.forEach { item ->
                    dbList[item] = true
                }
                dbValues["archivedSilos"] = dbList
            }
        } else if (subType == TicketSubType.MultipleSilos) {
            // The ordinal tells readers whether each silo amount is an actual quantity or a
            // percentage.
            dbValues["siloAmountsType"] = siloAmountsType.ordinal

            if (ticketSilos.size > 0) {
                val dbList = hashMapOf<String, Any?>()
                ticketSilos.forEach { item ->
                    dbList[item.id] = item.amount
                }
                dbValues["silos"] = dbList
            }

            if (archivedSilos.size > 0) {
                val dbList = hashMapOf<String, Any>()
                archivedSilos.forEach { item ->
                    dbList[item] = true
                }
                dbValues["archivedSilos"] = dbList
            }
        }

        // Keys are ordinal strings, which matches the toInt() parsing on every read path.
        if (traits.size > 0) {
            val dbList = hashMapOf<String, Any?>()
            traits.forEach { item ->
                dbList[item.type.ordinal.toString()] = item.value
            }
            dbValues["traits"] = dbList
        }

        // Unlike the other lists, paddocks is always sent, even when there are no farms. Each farm
        // id maps to a map of its paddock ids set to true.
        val dbList = hashMapOf<String, Any?>()
        ticketFarms.forEach { item ->
            val paddockList = hashMapOf<String, Any>()
            item.paddocks.forEach { paddockItem ->
                paddockList[paddockItem] = true
            }
            dbList[item.id] = paddockList
        }
        dbValues["paddocks"] = dbList

        // Operators are written as id to name, the shape the snapshot constructor reads back.
        if (operators.size > 0) {
            val dbOpList = hashMapOf<String, Any?>()
            operators.forEach { item ->
                dbOpList[item.id] = item.name
            }
            dbValues["operators"] = dbOpList
        }

        // Each variety is written as a nested map, the same shape addNewVariety and updateVariety
        // use for one child.
        if (varieties.isNotEmpty()) {
            val dbList = hashMapOf<String, Any?>()
            varieties.forEach{ item ->
                dbList[item.id] = hashMapOf("name" to item.name, "amount" to item.amount, "amountType" to item.amountType.ordinal)
            }
            dbValues["varieties"] = dbList
        }

        // Change logs go out under their existing keys, so entries already in the database are
        // rewritten with the same text.
        if (changeLogs.size > 0) {
            val dbLogList = hashMapOf<String, Any?>()
            changeLogs.forEach { log ->
                dbLogList[log.id] = log.details
            }
            dbValues["changeLogs"] = dbLogList
        }

        // Without a url, the map is built and then discarded.
        if (url.isNotEmpty()) {
            val remoteTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            remoteTicket.updateChildren(dbValues)
        }
    }

    // Ticket Farm Functions

    private fun addTicketFarm(inId: String, data: HashMap<String, Any?>) {
        // Replaces a farm in place, keeping its position, when the id matches, and returns
        // straight away; otherwise it appends. Either way the list holds one TicketFarm per id.
        for ((i, item) in ticketFarms.withIndex()) {
            if (item.id == inId) {
                ticketFarms[i] = TicketFarm(inId, data)
                return
            }
        }
        ticketFarms.add(TicketFarm(inId, data))
    }

    /**
     * Replaces both the local list and the whole paddocks child. setValue overwrites the child, so
     * farms not in farmUpdates are removed remotely. An empty list removes the child.
     */
    fun updateTicketFarms(farmUpdates: ArrayList<TicketFarm>) {
        // First wipe the existing paddock list, and commit
        ticketFarms.clear()

        if (farmUpdates.size > 0) {

            val dbList = hashMapOf<String, Any?>()

            // The given TicketFarm objects themselves go into the list, so later changes to them
            // by the caller show up on this ticket.
            farmUpdates.forEach { farm ->
                this.ticketFarms.add(farm)

                val paddockList = hashMapOf<String, Any>()
                farm.paddocks.forEach { paddock ->
                    paddockList[paddock] = true
                }
                dbList[farm.id] = paddockList
            }

            // The map is written only when the ticket has a node, but the local list has already
            // been replaced either way.
            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").setValue(dbList)
            }
        } else {
            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("paddocks").removeValue()
            }
        }
    }

    /**
     * Resolves the ticket's farm and paddock ids against allFarms. Farms that are unknown, and
     * farms whose paddocks all fail to resolve, are left out. For example, a ticket farm f1 with
     * paddocks p1 and p9, where allFarms has f1 with p1 and p2, gives one copy of f1 holding only
     * p1.
     */
    fun getFarms(allFarms: ArrayList<Farm>): ArrayList<Farm> {
        val targetFarms = arrayListOf<Farm>()
        ticketFarms.forEach { tFarm ->
            val refFarm = allFarms.firstOrNull { it.id == tFarm.id }
            if (refFarm != null) {
                var hasPaddocks = false
                // The copy starts with no paddocks, so only the paddocks named on the ticket are
                // added back, in the ticket's order.
                val targetFarm = refFarm.copy(withPaddocks = false)
                tFarm.paddocks.forEach { id ->
                    val refPaddock = refFarm.paddocks.firstOrNull { it.id == id }
                    if (refPaddock != null) {
                        targetFarm.paddocks.add(refPaddock)
                        hasPaddocks = true
                    }
                }
                // A farm is returned only if at least one of its paddocks was found.
                if (hasPaddocks) {
                    targetFarms.add(targetFarm)
                }
            }
        }
        return targetFarms
    }

    // Silo Functions

    private fun addTicketSilo(id: String, data: Double) {
        // Same replace-or-append rule as addTicketFarm, keyed by silo id.
        for ((i, item) in ticketSilos.withIndex()) {
            if (item.id == id) {
                ticketSilos[i] = TicketSilo(id, data)
                return
            }
        }

        ticketSilos.add(TicketSilo(id, data))
    }

    /**
     * Matches an existing trait by type ordinal and replaces it; otherwise it appends. data must
     * be non-null, because the !! throws NullPointerException on null. The callers pass only
     * values already type-checked as Double, Long or String.
     */
    private fun addTicketTrait(inId: Int, data: Any?) {
        for ((i, item) in traits.withIndex()) {
            if (item.type.ordinal == inId) {
                // The replacement keeps the list position of the trait it replaces.
                traits[i] = CultivarTrait(inId, data!!)
                return
            }
        }
        traits.add(CultivarTrait(inId, data!!))
    }

    /**
     * Replaces the local traits with traitUpdate and overwrites the traits child with setValue. An
     * empty update removes the child.
     */
    fun updateTraits(traitUpdate: ArrayList<CultivarTrait>) {
        // First wipe the existing trait list, and commit
        traits.clear()

        if (traitUpdate.size > 0) {
            val traitList = hashMapOf<String, Any?>()
            traitUpdate.forEach { item ->
                traits.add(item)
                traitList[item.type.ordinal.toString()] = item.value
            }

            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                    .child("traits").setValue(traitList)
            }

        } else {
            if (url.isNotEmpty()) { FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("traits").removeValue() }
        }
    }

    /**
     * Writes the current traits list over the traits child without changing the local list. No
     * traits means the child is removed.
     */
    fun commitTraits() {
        if (traits.size > 0) {
            val traitList = hashMapOf<String, Any?>()
            traits.forEach { item ->
                traitList[item.type.ordinal.toString()] = item.value
            }

            if (url.isNotEmpty()) { FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("traits").setValue(traitList) }
        } else {
            if (url.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("traits").removeValue()
            }
        }
    }

    /**
     * Rebuilds operators from the given users. With an id set, it replaces the operators child
     * with setValue, or removes the child when users is empty; without an id, it changes only the
     * local list. An id without a usable url makes getReferenceFromUrl fail.
     */
    fun updateOperators(users: ArrayList<FsUser>) {
        if (id.isNotEmpty()) {
            // The reference is resolved before the local list is cleared, so a failure here leaves
            // operators unchanged.
            val remoteTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val userList = hashMapOf<String, Any?>()

            operators.clear()

            if (users.size > 0) {

                users.forEach {
                    userList[it.id] = it.name()

                    operators.add(TicketOperator(it.id, it.name()))
                }

                remoteTicket.child("operators").setValue(userList)


            } else {
                remoteTicket.child("operators").removeValue()
            }
        } else {
            // This local-only path keeps the same list shape as the remote path above.
            operators.clear()

            if (users.size > 0) {
                users.forEach {
                    operators.add(TicketOperator(it.id, it.name()))
                }
            }
        }
    }

    /**
     * Adds the operator locally unless its id is already present. Nothing is written to the
     * database here.
     */
    fun appendOperator(user: TicketOperator) {
        val index = operators.indexOfFirst { it.id == user.id }
        if (index != -1) {
            return
        }
        operators.add(user)
    }

    /**
     * Returns true when any operator has the given id.
     */
    fun userIsOperator(inId: String): Boolean {
        val index = operators.indexOfFirst { it.id == inId }
        return index > -1
    }

    /**
     * Names are joined with ", " in list order. No operators gives "".
     */
    fun getOperatorNames(): String {
        val names = arrayListOf<String>()
        operators.forEach { names.add(it.name) }
        return names.joinToString()
    }

    /**
     * Adds a silo locally unless its id is already present. updateSilos is what writes the list.
     */
    fun appendSilo(silo: TicketSilo) {
        val index = ticketSilos.indexOfFirst { it.id == silo.id }
        if (index != -1) {
            return
        }
        ticketSilos.add(silo)
    }

    /**
     * Removes the first silo with the same id, and does nothing when there is no match.
     */
    fun removeSilo(silo: TicketSilo) {
        val index = ticketSilos.indexOfFirst { it.id == silo.id }
        if (index > -1) {
            ticketSilos.removeAt(index)
        }
    }

    /**
     * An index outside 0 until size is ignored instead of throwing.
     */
    fun removeSiloAtIndex(index: Int) {
        if (index > -1 && index < ticketSilos.size) {
            ticketSilos.removeAt(index)
        }
    }

    /**
     * Writes the local silo list over the silos child, or removes the child when the list is
     * empty. It then logs "Multi-Silos Updated" with commit, even when nothing changed.
     */
    fun updateSilos() {
        if (id.isNotEmpty()) {
            val remoteTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val siloList = hashMapOf<String, Any?>()

            if (ticketSilos.size > 0) {
                ticketSilos.forEach { silo ->
                    siloList[silo.id] = silo.amount
                }
                remoteTicket.child("silos").setValue(siloList)
            } else {
                remoteTicket.child("silos").removeValue()
            }

            // The log entry is pushed and written straight away, because commit is true.
            addChangeLog("Multi-Silos Updated", true)
        }
    }

    /**
     * Adds an id locally unless it is already listed. updateArchivedSilos is what writes it.
     */
    fun appendArchivedSilo(archivedId: String) {
        if (!archivedSilos.contains(archivedId)) {
            archivedSilos.add(archivedId)
        }
    }

    /**
     * Writes archivedSilos over its child. When every relevant silo is archived, it also sets
     * status to Archived through update(), which writes status with updateChildren and logs
     * "Status Changed". An empty list removes the child and never changes status.
     */
    fun updateArchivedSilos() {
        if (id.isNotEmpty()) {
            val remoteTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val siloList = hashMapOf<String, Any>()

            if (archivedSilos.size > 0) {
                archivedSilos.forEach { item ->
                    siloList[item] = true
                }
                remoteTicket.child("archivedSilos").setValue(siloList)

                // Archive the whole ticket once every silo on it is archived
                if (type == TicketType.Transfer) {
                    // For example, a Transfer from silo A to silo B with A and B archived sets the
                    // status to Archived.
                    if (allArchived()) {
                        update(hashMapOf<String, Any?>("status" to TicketStatus.Archived.ordinal))
                    }
                } else if (type == TicketType.Outgoing && subType == TicketSubType.MultipleSilos && allArchived()) {
                    update(hashMapOf<String, Any?>("status" to TicketStatus.Archived.ordinal))
                }
            } else {
                remoteTicket.child("archivedSilos").removeValue()
            }

            addChangeLog("Archived Silos Updated", true)
        }
    }

    /**
     * A silo counts as editable while its id is not in archivedSilos.
     */
    fun canEditSilo(editSiloId: String): Boolean {
        return !archivedSilos.contains(editSiloId)
    }

    /**
     * For Outgoing tickets, every id in ticketSilos must be archived. For Transfer tickets, both
     * fromSiloId and siloId must be archived. Other types always return false.
     */
    private fun allArchived(): Boolean {
        if (type == TicketType.Outgoing) {
            // The size check only filters early. With silos A and B and archived ids A and C, the
            // sizes pass, but B is still editable, so the result is false. With no ticket silos, 0
            // >= 0 holds, and the empty loop returns true.
            if (archivedSilos.size >= ticketSilos.size) {
                ticketSilos.forEach { silo ->
                    if (canEditSilo(silo.id)) {
                        return false
                    }
                }
                return true
            }
        } else if (type == TicketType.Transfer && archivedSilos.size >= 2) {
            // At least two archived ids are needed, and both ends of the transfer must be among
            // them.
            return !(canEditSilo(fromSiloId) || canEditSilo(siloId))
        }
        return false
    }

    // Variety Functions

    fun addNewVariety(variety: TicketCultivarVariety) {
        // Appends without checking for a duplicate id, then writes only this variety's child under
        // varieties/<id>.
        varieties.add(variety)

        if (url.isNotEmpty()) {
            val varietyValues = hashMapOf("name" to variety.name, "amount" to variety.amount, "amountType" to variety.amountType.ordinal)
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("varieties/" + variety.id).setValue(varietyValues)
        }
    }

    /**
     * Handles a rename: if the id changed, the old entry is removed locally and remotely first,
     * then the new one is replaced or appended by id and its child written. For example, oldId v1
     * and variety.id v2 deletes varieties/v1 and writes varieties/v2.
     */
    fun updateVariety(variety: TicketCultivarVariety, oldId: String) {
        // This runs before the index lookup, so the old entry is gone by the time the new id is
        // searched for.
        if (variety.id != oldId) {
            removeVariety(oldId)
        }

        val index = varieties.indexOfFirst { it.id == variety.id }
        if (index != -1) {
            varieties[index] = variety
        } else {
            varieties.add(variety)
        }

        if (url.isNotEmpty()) {
            val varietyValues = hashMapOf("name" to variety.name, "amount" to variety.amount, "amountType" to variety.amountType.ordinal)
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("varieties/" + variety.id).setValue(varietyValues)
        }
    }

    /**
     * Removes the first local variety with this id, then deletes its database child even when
     * there was no local match.
     */
    fun removeVariety(variety: TicketCultivarVariety) {
        val index = varieties.indexOfFirst { it.id == variety.id }
        if (index != -1) {
            varieties.removeAt(index)
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("varieties/" + variety.id).removeValue()
        }
    }

    /**
     * Same as the other overload, but takes only the id.
     */
    fun removeVariety(varietyId: String) {
        val index = varieties.indexOfFirst { it.id == varietyId }
        if (index != -1) {
            varieties.removeAt(index)
        }

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("varieties/" + varietyId).removeValue()
        }
    }

    /**
     * Clears the local list and the whole varieties child.
     */
    fun removeAllVarieties() {
        varieties.clear()

        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("varieties").removeValue()
        }
    }

    /**
     * Parses one stored variety and replaces or appends it by id. Only the local list changes.
     */
    fun addVariety(id: String, data: HashMap<String, Any?>) {
        val index = varieties.indexOfFirst { it.id == id }
        if (index > -1) {
            varieties[index] = TicketCultivarVariety(id, data)
        } else {
            varieties.add(TicketCultivarVariety(id, data))
        }
    }

    /**
     * Replaces the ticket's list and, when the ticket has an id, the whole varieties child. An
     * empty list removes the child.
     */
    fun commitVarieties(items: ArrayList<TicketCultivarVariety>) {
        // The passed list itself becomes varieties, so the caller's later changes to items affect
        // this ticket too.
        varieties = items

        if (id.isNotEmpty()) {
            val remoteTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val varietyList = hashMapOf<String, Any?>()

            if (items.isNotEmpty()) {
                items.forEach { variety ->
                    val varietyValues = hashMapOf("name" to variety.name, "amount" to variety.amount, "amountType" to variety.amountType.ordinal)
                    varietyList[variety.id] = varietyValues
                }
                remoteTicket.child("varieties").setValue(varietyList)
            } else {
                remoteTicket.child("varieties").removeValue()
            }
        }
    }

    /**
     * Names are joined with ", ". An empty list gives "None" rather than "".
     */
    fun varietyNames(): String {
        if (varieties.isEmpty()) {
            return "None"
        }
        val names = arrayListOf<String>()
        varieties.forEach { names.add(it.name) }
        return names.joinToString()
    }

    /**
     * Returns null when contractId is empty or no contract has a matching id.
     */
    fun getContract(contracts: ArrayList<Contract>): Contract? {
        if (contractId.isNotEmpty()) {
            return contracts.firstOrNull { it.id == contractId }
        }
        return null
    }

    // Change Log Functions

    private fun addChangeLog(text: String, commit: Boolean = false) {
        // Empty text writes nothing, which is how an update() with no changes adds no entry.
        if (text.isNotEmpty()) {
            // The timestamp carries the device's zone offset through the Z pattern letter. The
            // format is the same everywhere, but digits follow the default locale.
            val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format(Date())
            val logParts = arrayListOf(timestamp)
            logParts.add(GeneralHelper.user.name())
            logParts.add(text)
            val details = logParts.joinToString(", ")

            if (url.isNotEmpty()) {
                // push() creates a new unique key on the client without a network round trip. The
                // entry is added locally under that key.
                val newLog = FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("changeLogs").push()
                if (newLog.key != null) {
                    changeLogs.add(ChangeLog(newLog.key!!, details))
                    // When commit is false, the entry exists only in memory until a later commit()
                    // sends the changeLogs map.
                    if (commit) {
                        FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                            .child("changeLogs/" + newLog.key).setValue(details)
                    }
                }
            } else {
                // Without a database location the log key is derived from the timestamp
                changeLogs.add(ChangeLog(timestamp.hashCode().toString(), details))
            }
        }
    }

    // Display Functions

    fun dateString(): String {
        // 0.0 means no date. Otherwise the seconds are truncated to a whole number and multiplied
        // by 1000 for Date; for example, 90.5 becomes 90, then 90000 ms.
        if (date == 0.0) {
            return "None"
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(date.toLong() * 1000))
    }

    fun dateShortString(): String {
        if (date == 0.0) {
            return "None"
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(date.toLong() * 1000))
    }

    fun timeString(): String {
        if (date == 0.0) {
            return "None"
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(date.toLong() * 1000))
    }

    // Returns the amount to use and whether it is the end point amount
    @JvmName("getAmountPair")
    fun getAmount(): Pair<Double, Boolean> {
        // @JvmName is needed because the amount property already creates a JVM getter named
        // getAmount() with no parameters, so this function needs a different JVM name. The rule:
        // an endPointAmount above 0.0 wins and is flagged true; otherwise amount is returned,
        // flagged false.
        if (endPointAmount > 0.0) {
            return Pair(endPointAmount, true)
        }
        return Pair(amount, false)
    }

    /**
     * Gives one silo's share of the ticket amount, together with the end-point flag. Single-silo
     * Ingoing and Outgoing tickets return getAmount(). Multi-silo tickets split the amount by the
     * silo's entry. For a Transfer, the source silo gets (amount, false) and the destination gets
     * (amount, true). An unknown silo, and every other ticket type, gives (0.0, false).
     */
    fun getAmountForSilo(siloId: String): Pair<Double, Boolean> {
        if (type == TicketType.Ingoing || type == TicketType.Outgoing) {
            if (subType != TicketSubType.MultipleSilos) {
                return getAmount()
            }

            val silo = ticketSilos.firstOrNull { it.id == siloId }
            if (silo != null) {
                // The end-point amount is shared out only when it is above zero. Otherwise the
                // silo's own entry is applied to amount below.
                if (endPointAmount > 0.0) {
                    // Actual mode splits in proportion to the entries. With silos A at 6 and B at
                    // 4 and an endPointAmount of 20, A's ratio is 0.6 and it gets 12.0. A zero
                    // total gives 0.0.
                    if (siloAmountsType == SiloAmountsType.Actual) {
                        var total = 0.0
                        ticketSilos.forEach { total += it.amount }
                        val ratio = if (total > 0.0) silo.amount / total else 0.0
                        return Pair(endPointAmount * ratio, true)
                    }
                    // In Percentage mode, the entry is applied to endPointAmount as a percentage
                    // through actualAmount.
                    return Pair(silo.actualAmount(SiloAmountsType.Percentage, endPointAmount), true)
                }
                // Without an end-point amount, the silo's entry is converted against amount using
                // the ticket's own siloAmountsType.
                return Pair(silo.actualAmount(siloAmountsType, amount), false)
            }
        } else if (type == TicketType.Transfer) {
            // fromSiloId is checked first, so a transfer whose source and destination are the same
            // silo returns the unflagged pair.
            if (fromSiloId == siloId) {
                return Pair(amount, false)
            }
            if (this.siloId == siloId) {
                return Pair(amount, true)
            }
        }
        return Pair(0.0, false)
    }

    /**
     * Returns 100.0 for any ticket that is not a multi-silo Ingoing or Outgoing ticket. A silo
     * missing from ticketSilos gives 0.0.
     */
    fun getPercentageForSilo(siloId: String): Double {
        if ((type != TicketType.Ingoing && type != TicketType.Outgoing) || subType != TicketSubType.MultipleSilos) {
            return 100.0
        }

        val silo = ticketSilos.firstOrNull { it.id == siloId }
        var percentage = 0.0
        if (silo != null) {
            // In Percentage mode, the stored entry already is the percentage.
            if (siloAmountsType == SiloAmountsType.Percentage) {
                return silo.amount
            }
            // In Actual mode, the share is measured against amount. A silo at 6 on a ticket amount
            // of 20 gives 30.0, and an amount of 0 gives 0.0.
            if (amount > 0.0) {
                percentage = 100 * (silo.amount / amount)
            }
        }
        return percentage
    }

    /**
     * Builds a display identifier from the type, an optional prefix and the number. For example,
     * Outgoing number 7 gives "GRO-0007", or "AB-GRO-0007" when the prefix is "AB". Number 0 gives
     * "".
     */
    fun buildIdentifier(): String {
        if (number == 0) {
            return ""
        }

        val typePrefix = when (type) {
            TicketType.Ingoing -> "GRI-"
            TicketType.Outgoing -> "GRO-"
            TicketType.Stocktake -> "GRS-"
            else -> "GRT-"
        }

        // The prefix setting is joined to the type prefix with a dash only when it is non-empty.
        val prefix = if (GeneralHelper.general.identifierPrefix.isNotEmpty()) {
            GeneralHelper.general.identifierPrefix + "-" + typePrefix
        } else {
            typePrefix
        }

        // %04d pads to at least four digits. 12345 stays "12345", and a negative number keeps its
        // sign.
        return prefix + String.format("%04d", number)
    }

    /**
     * Lists the silo ids a ticket touches. A Transfer gives source then destination, Stocktake and
     * Normal tickets give siloId, and MultipleSilos gives the ticketSilos ids in list order. Empty
     * ids are skipped, and any other subType gives an empty list.
     */
    fun getSilosList(): ArrayList<String> {
        val siloList = arrayListOf<String>()
        if (type == TicketType.Transfer) {
            if (fromSiloId.isNotEmpty()) {
                siloList.add(fromSiloId)
            }
            if (siloId.isNotEmpty()) {
                siloList.add(siloId)
            }
        } else if (type == TicketType.Stocktake) {
            if (siloId.isNotEmpty()) {
                siloList.add(siloId)
            }
        } else if (subType == TicketSubType.Normal) {
            if (siloId.isNotEmpty()) {
                siloList.add(siloId)
            }
        } else if (subType == TicketSubType.MultipleSilos) {
            ticketSilos.forEach { siloList.add(it.id) }
        }
        return siloList
    }

    /**
     * Turns the ticket's silos into names looked up in silos, joined by ", ". Ids with no matching
     * silo are skipped. For a Transfer where only the destination is known, just its name is
     * returned.
     */
    fun silosString(silos: ArrayList<Silo>): String {
        var result = ""

        if (type == TicketType.Transfer) {
            val fromSilo = silos.firstOrNull { it.id == fromSiloId }
            if (fromSilo != null) {
                result = fromSilo.name
            }
            val toSilo = silos.firstOrNull { it.id == siloId }
            if (toSilo != null) {
                if (result.isEmpty()) {
                    return toSilo.name
                }
                result = result + ", " + toSilo.name
            }
            return result
        }

        if (type == TicketType.Stocktake) {
            val silo = silos.firstOrNull { it.id == siloId }
            if (silo != null) {
                result = silo.name
            }
            return result
        }

        if (subType == TicketSubType.Normal) {
            val silo = silos.firstOrNull { it.id == siloId }
            if (silo != null) {
                result = silo.name
            }
            return result
        }

        // OutgoingFromPaddock tickets have no silo, so a fixed label is shown instead.
        if (subType == TicketSubType.OutgoingFromPaddock) {
            result = "From Paddock"
        } else if (subType == TicketSubType.MultipleSilos) {
            ticketSilos.forEach { tSilo ->
                val silo = silos.firstOrNull { it.id == tSilo.id }
                if (silo != null) {
                    result = if (result.isEmpty()) {
                        silo.name
                    } else {
                        result + ", " + silo.name
                    }
                }
            }
        }
        return result
    }

    // Payment Functions

    fun getPaymentStatus(): PaymentStatus {
        // A received payment wins over any due date.
        if (paymentReceived) {
            return PaymentStatus.Received
        }
        // Both sides of the comparison are in seconds. A due date strictly before now is Overdue,
        // and a date that is now or later is Outstanding. No due date gives None.
        if (paymentDate > 0.0) {
            val now = Date().time.toDouble() / 1000
            if (paymentDate < now) {
                return PaymentStatus.Overdue
            }
            return PaymentStatus.Outstanding
        }
        return PaymentStatus.None
    }

    /**
     * 0.0 means no due date. Otherwise the seconds are truncated and shown as a medium-length date
     * without time.
     */
    fun paymentDateString(): String {
        if (paymentDate == 0.0) {
            return "None"
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(paymentDate.toLong() * 1000))
    }

    fun copy(): Ticket {
        // The copy takes scalar fields and lists but leaves id, url, status and changeLogs at
        // their defaults. With an empty url, its url-gated writes stay local.
        val ticket = Ticket()
        ticket.contractId = contractId
        ticket.creationId = creationId
        ticket.cropYearId = cropYearId
        ticket.cropYearDisplay = cropYearDisplay
        ticket.cropYearCode = cropYearCode
        ticket.cultivarId = cultivarId
        ticket.driverName = driverName
        ticket.externalDocketNo = externalDocketNo
        ticket.fromSiloId = fromSiloId
        ticket.growerRegoId = growerRegoId
        ticket.growerRegoName = growerRegoName
        ticket.growerRegoNumber = growerRegoNumber
        ticket.notes = notes
        ticket.product = product
        ticket.rego = rego
        ticket.settlementNo = settlementNo
        ticket.siloId = siloId
        ticket.transportCo = transportCo
        ticket.paymentReceived = paymentReceived
        ticket.number = number
        ticket.amount = amount
        ticket.date = date
        ticket.endPointAmount = endPointAmount
        ticket.grossWeight = grossWeight
        ticket.payment = payment
        ticket.paymentDate = paymentDate
        ticket.priceAdj = priceAdj
        ticket.tareWeight = tareWeight
        ticket.paymentUnits = paymentUnits
        ticket.priceAdjUnits = priceAdjUnits
        ticket.siloAmountsType = siloAmountsType
        ticket.subType = subType
        ticket.ticketUnits = ticketUnits
        ticket.type = type

        // appendOperator skips duplicate ids while copying.
        if (operators.size > 0) {
            operators.forEach { ticket.appendOperator(it) }
        }

        // Farms are rebuilt with new TicketFarm objects and new paddock lists, so editing the
        // copy's paddocks leaves this ticket's lists untouched.
        if (ticketFarms.size > 0) {
            ticketFarms.forEach { farm ->
                val newFarm = TicketFarm()
                newFarm.id = farm.id
                farm.paddocks.forEach { newFarm.paddocks.add(it) }
                ticket.ticketFarms.add(newFarm)
            }
        }

        if (traits.size > 0) {
            // Traits and silos are copied element by element through their copy() methods.
            traits.forEach { ticket.traits.add(it.copy()) }
        }

        if (ticketSilos.size > 0) {
            ticketSilos.forEach { ticket.ticketSilos.add(it.copy()) }
        }

        if (archivedSilos.size > 0) {
            archivedSilos.forEach { ticket.archivedSilos.add(it) }
        }

        // Variety objects are shared with the copy rather than duplicated.
        if (varieties.isNotEmpty()) {
            varieties.forEach { ticket.varieties.add(it) }
        }

        return ticket
    }

    /**
     * Field order here defines the Parcel layout that the Parcel constructor reads. Both must
     * change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(contractId)
        parcel.writeString(creationId)
        parcel.writeString(cropYearId)
        parcel.writeString(cropYearDisplay)
        parcel.writeString(cropYearCode)
        parcel.writeString(cultivarId)
        parcel.writeString(driverName)
        parcel.writeString(externalDocketNo)
        parcel.writeString(fromSiloId)
        parcel.writeString(growerRegoId)
        parcel.writeString(growerRegoName)
        parcel.writeString(growerRegoNumber)
        parcel.writeString(notes)
        parcel.writeString(product)
        parcel.writeString(rego)
        parcel.writeString(settlementNo)
        parcel.writeString(siloId)
        parcel.writeString(transportCo)
        parcel.writeString(url)
        parcel.writeByte(if (paymentReceived) 1 else 0)
        parcel.writeInt(number)
        parcel.writeDouble(amount)
        parcel.writeDouble(date)
        parcel.writeDouble(endPointAmount)
        parcel.writeDouble(grossWeight)
        parcel.writeDouble(payment)
        parcel.writeDouble(paymentDate)
        parcel.writeDouble(priceAdj)
        parcel.writeDouble(tareWeight)
        parcel.writeInt(paymentUnits.ordinal)
        parcel.writeInt(priceAdjUnits.ordinal)
        parcel.writeInt(siloAmountsType.ordinal)
        parcel.writeInt(status.ordinal)
        parcel.writeInt(subType.ordinal)
        parcel.writeInt(ticketUnits.ordinal)
        parcel.writeInt(type.ordinal)
        // Written with writeStringList, so the reader must use createStringArrayList at the same
        // point.
        parcel.writeStringList(archivedSilos)
        parcel.writeList(changeLogs)
        parcel.writeList(operators)
        parcel.writeList(ticketFarms)
        parcel.writeList(ticketSilos)
        parcel.writeList(traits)
        parcel.writeList(varieties)
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks for a static field named CREATOR on Parcelable classes. A companion object
     * with that name provides it from Kotlin.
     */
    companion object CREATOR : Parcelable.Creator<Ticket> {
        override fun createFromParcel(parcel: Parcel): Ticket {
            return Ticket(parcel)
        }

        /**
         * Android uses this to create typed arrays when it unpacks Ticket arrays. The slots start
         * as null.
         */
        override fun newArray(size: Int): Array<Ticket?> {
            return arrayOfNulls(size)
        }
    }
}
