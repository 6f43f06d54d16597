/*
 * Models a chemical inventory ticket of type ingoing, outgoing, stocktake or transfer. The ticket
 * is loaded from a Firebase Realtime Database node, edited in memory, written back, and passed
 * between Android components as a Parcelable. A ticket is first built from a whole-node snapshot,
 * from a plain map for a new ticket, or from a parcel; updateFromSnapshot then refreshes it from
 * later whole-node or single-child snapshots. Edits go through the chemical, reported total and
 * batch number helpers, which match entries by id, and commit, commitUpdate or update push them to
 * the node whose URL is held in url, writing nothing while url is empty. Enum fields are stored as
 * ordinals and read back through their fromInt functions, and the date is held in seconds, which
 * the formatting helpers turn into milliseconds.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The no-argument primary constructor gives every field a default, so each secondary constructor
 * only overwrites what its source supplies. Fields left unset keep the values declared below.
 */
class ChemicalTicket() : Parcelable {
    /**
     * Key of the ticket's node; the snapshot constructor takes it as a separate argument rather
     * than reading it from the snapshot.
     */
    var id: String = ""
    var type: TicketType = TicketType.Ingoing          // General type of ticket
    var number: Int = 0                                // assigned number
    /**
     * Seconds since the epoch, as the formatting helpers multiply it by 1000 before building a
     * Date; 0.0 is treated as no date and formats as "None".
     */
    var date: Double = 0.0                             // date of ticket
    var depotId: String = ""
    var depotName: String = ""
    var fromDepotId: String = ""                        // only used for Transfer Tickets
    var fromDepotName: String = ""                      // only used for Transfer Tickets
    var supplier: String = ""
    var docketNo: String = ""
    var linkType: ChemicalTicketLinkType = ChemicalTicketLinkType.SprayLog
    var sprayLogId: String = ""
    var sprayLogDescription: String = ""
    var notes: String = ""
    var status: TicketStatus = TicketStatus.Active
    var subType: ChemicalTicketSubType = ChemicalTicketSubType.Normal
    var operatorId: String = ""
    var operatorName: String = ""
    /**
     * One entry per chemical id with its amount; commit writes it as a map from chemical id to
     * amount, so two entries with the same id would collapse to one on write.
     */
    var chemicals: ArrayList<TicketChemical> = arrayListOf()
    /**
     * Written by commit and commitUpdate only when type is Stocktake, using the same id-to-amount
     * map shape as chemicals.
     */
    var reportedTotals: ArrayList<TicketChemical> = arrayListOf()
    /**
     * Batch records keyed by their own id; commit and commitUpdate drop records whose id is empty,
     * and removeAllBatchNoForChem matches them by chemId.
     */
    var batchNos: ArrayList<TicketChemicalBatchNo> = arrayListOf()
    var readOnly: Boolean = false
    /**
     * Full database URL of the ticket's node, set from snapshot.ref by the snapshot constructor;
     * update, commit and commitUpdate resolve it with getReferenceFromUrl and skip the network
     * write while it is empty.
     */
    var url: String = ""

    /**
     * Reads values in exactly the order writeToParcel writes them, so any field added to one
     * method must be added at the same position in the other. readOnly is not in the parcel, so a
     * rebuilt ticket keeps its default.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        type = TicketType.fromInt(parcel.readInt())
        number = parcel.readInt()
        date = parcel.readDouble()
        depotId = parcel.readString() ?: ""
        depotName = parcel.readString() ?: ""
        fromDepotId = parcel.readString() ?: ""
        fromDepotName = parcel.readString() ?: ""
        supplier = parcel.readString() ?: ""
        docketNo = parcel.readString() ?: ""
        linkType = ChemicalTicketLinkType.fromInt(parcel.readInt())
        sprayLogId = parcel.readString() ?: ""
        sprayLogDescription = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        status = TicketStatus.fromInt(parcel.readInt())
        subType = ChemicalTicketSubType.fromInt(parcel.readInt())
        operatorId = parcel.readString() ?: ""
        operatorName = parcel.readString() ?: ""
        // The three lists are read in the order batchNos, chemicals, reportedTotals to match
        // writeToParcel, which differs from the order the fields are declared in; the class loader
        // lets the parcel rebuild the element types.
        batchNos = (parcel.readArrayList(TicketChemicalBatchNo::class.java.classLoader)) as ArrayList<TicketChemicalBatchNo>
        chemicals = parcel.readArrayList(TicketChemical::class.java.classLoader) as ArrayList<TicketChemical>
        reportedTotals = parcel.readArrayList(TicketChemical::class.java.classLoader) as ArrayList<TicketChemical>
        url = parcel.readString() ?: ""
    }

    /**
     * Builds a ticket from a whole-node snapshot. Each field is type-checked and falls back to its
     * default when missing or of an unexpected type, so a malformed node still yields a usable
     * ticket. If the snapshot value is not a HashMap, only id and url are set.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // Stores the node's URL so later writes go back to the same location without keeping the
        // snapshot.
        this.url = snapshot.ref.toString()
        val firebaseTicketValue = snapshot.value
        if (firebaseTicketValue is HashMap<*, *>) {
            val records = firebaseTicketValue as HashMap<String, Any?>

            val tType = records["type"]
            // The database returns whole numbers as Long, so Long is converted to Int; Int is also
            // accepted, and anything else gives Ingoing.
            this.type = if (tType is Long) TicketType.fromInt(tType.toInt()) else if(tType is Int) TicketType.fromInt(tType) else TicketType.Ingoing

            val tNumber = records["number"]
            // Also accepts a Double and truncates it, so 12.9 becomes 12 and 12L becomes 12; any
            // other value gives 0, which buildIdentifier treats as unnumbered.
            this.number = if(tNumber is Int) tNumber else if (tNumber is Long) tNumber.toInt() else if (tNumber is Double) tNumber.toInt() else 0

            this.date = GeneralHelper.getDateValue(records["date"])

            val tSupp = records["supplier"]
            this.supplier = if (tSupp is String) tSupp else ""

            val tDocket = records["docketNo"]
            this.docketNo = if (tDocket is String) tDocket else ""

            val tLinkType = records["linkType"]
            this.linkType = if (tLinkType is Long) ChemicalTicketLinkType.fromInt(tLinkType.toInt()) else if(tLinkType is Int) ChemicalTicketLinkType.fromInt(tLinkType) else ChemicalTicketLinkType.SprayLog

            val tSprayLog = records["sprayLogId"]
            this.sprayLogId = if (tSprayLog is String) tSprayLog else ""

            val tSprayLogDesc = records["sprayLogDescription"]
            this.sprayLogDescription = if (tSprayLogDesc is String) tSprayLogDesc else ""

            val tNotes = records["notes"]
            this.notes = if (tNotes is String) tNotes else ""

            val tStatus = records["status"]
            this.status = if (tStatus is Long) TicketStatus.fromInt(tStatus.toInt()) else if(tStatus is Int) TicketStatus.fromInt(tStatus) else TicketStatus.Active

            val tsubType = records["subType"]
            this.subType = if (tsubType is Long) ChemicalTicketSubType.fromInt(tsubType.toInt()) else if(tsubType is Int) ChemicalTicketSubType.fromInt(tsubType) else ChemicalTicketSubType.Normal

            val tOpId = records["operatorId"]
            this.operatorId = if(tOpId is String) tOpId else ""

            val tOpName = records["operatorName"]
            this.operatorName = if(tOpName is String) tOpName else ""

            val tDepotId = records["depotId"]
            this.depotId = if(tDepotId is String) tDepotId else ""

            val tDepotName = records["depotName"]
            this.depotName = if(tDepotName is String) tDepotName else ""

            val tFromDepotId = records["fromDepotId"]
            this.fromDepotId = if(tFromDepotId is String) tFromDepotId else ""

            val tFromDepotName = records["fromDepotName"]
            this.fromDepotName = if(tFromDepotName is String) tFromDepotName else ""

            val tChemicals = records["chemicals"]
            // The chemicals child is a map from chemical id to amount; when it is present the list
            // is rebuilt from scratch, and when it is absent the list stays as constructed.
            if (tChemicals is HashMap<*, *>) {
                this.chemicals.clear()
                for (entry in tChemicals.entries) {
                    val chemKey = entry.key
                    val chemVal = entry.value
                    // A whole amount arrives as Long and is widened, so 5L becomes 5.0; a string
                    // or missing amount becomes 0.0 rather than skipping the chemical.
                    val chemAmount = if(chemVal is Double) chemVal else if(chemVal is Long) chemVal.toDouble() else 0.0
                    if (chemKey is String) {
                        val inputChemical = TicketChemical(chemKey, chemAmount)
                        this.chemicals.add(inputChemical)
                    }
                }
            }

            val tReportedTotals = records["reportedTotals"]
            if (tReportedTotals is HashMap<*, *>) {
                this.reportedTotals.clear()
                for (entry in tReportedTotals.entries) {
                    val chemKey = entry.key
                    val chemVal = entry.value
                    val chemAmount = if(chemVal is Double) chemVal else if(chemVal is Long) chemVal.toDouble() else 0.0
                    if (chemKey is String) {
                        val inputChemical = TicketChemical(chemKey, chemAmount)
                        reportedTotals.add(inputChemical)
                    }
                }
            }

            // Batch numbers are stored either as a plain string or as a record map
            val tBatchNos = records["batchNos"]
            // Each entry key becomes the batch record id. appendBatchNo keeps the first record per
            // id, although map keys are already unique here.
            if (tBatchNos is HashMap<*, *>) {
                this.batchNos.clear()
                for (entry in tBatchNos.entries as MutableSet<MutableMap.MutableEntry<String, Any?>>) {
                    val batchId = entry.key
                    val batchNoRecord = entry.value
                    // In the plain-string form, the key is passed as both of the first two
                    // constructor arguments, the string as the third, and an empty string as the
                    // fourth.
                    if (batchId is String && batchNoRecord is String) {
                        val batchBo = TicketChemicalBatchNo(batchId, batchId, batchNoRecord, "")
                        appendBatchNo(batchBo)
                    } else if (batchId is String && batchNoRecord is HashMap<*, *>) {
                        val inputBatchNo = batchNoRecord as HashMap<String, Any?>
                        val batchBo = TicketChemicalBatchNo(batchId, inputBatchNo)
                        appendBatchNo(batchBo)
                    }
                }
            }
        }
    }

    // Constructor for new ticket
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        // Assigns defaults again even though the primary constructor already set them, so every
        // field starts known before the map is applied. The chemical, reported total and batch
        // lists, along with url, are not taken from the map. A ticket built this way therefore
        // writes nothing through commit until url is assigned.
        type = TicketType.Ingoing
        number = 0
        date = 0.0
        depotId = ""
        depotName = ""
        fromDepotId = ""
        fromDepotName = ""
        supplier = ""
        docketNo = ""
        linkType = ChemicalTicketLinkType.SprayLog
        sprayLogId = ""
        sprayLogDescription = ""
        notes = ""
        status = TicketStatus.Active
        subType = ChemicalTicketSubType.Normal
        operatorId = ""
        operatorName = ""

        this.id = inputId

        // Unlike the snapshot constructor, this map is matched by exact Kotlin types only. Type,
        // link type, status and subtype must be Int, and a Long is ignored, leaving the default.
        val recType = data["type"]
        if (recType is Int)
            type = TicketType.fromInt(recType)

        val recNo = data["number"]
        // Only an Int number is accepted; a Long or Double leaves number at 0.
        if (recNo is Int)
            number = recNo

        val recDate = data["date"]
        // Only a Double date is accepted here, stored as given without going through
        // GeneralHelper.getDateValue.
        if (recDate is Double)
            date = recDate

        val recDepotId = data["depotId"]
        if (recDepotId is String)
            depotId = recDepotId

        val recDepotName = data["depotName"]
        if (recDepotName is String)
            depotName = recDepotName

        val recFromDepotId = data["fromDepotId"]
        if (recFromDepotId is String)
            fromDepotId = recFromDepotId

        val recFromDepotName = data["fromDepotName"]
        if (recFromDepotName is String)
            fromDepotName = recFromDepotName

        val recSupi = data["supplier"]
        if (recSupi is String)
            supplier = recSupi

        val recDocketNo = data["docketNo"]
        if (recDocketNo is String)
            docketNo = recDocketNo

        val recLinkType = data["linkType"]
        if (recLinkType is Int)
            linkType = ChemicalTicketLinkType.fromInt(recLinkType)

        val recSprayLogId = data["sprayLogId"]
        if (recSprayLogId is String)
            sprayLogId = recSprayLogId

        val recSprayLogDesc = data["sprayLogDescription"]
        if (recSprayLogDesc is String)
            sprayLogDescription = recSprayLogDesc

        val recNotes = data["notes"]
        if (recNotes is String)
            notes = recNotes

        val recStatus = data["status"]
        if (recStatus is Int)
            status = TicketStatus.fromInt(recStatus)

        val recSubType = data["subType"]
        if (recSubType is Int)
            subType = ChemicalTicketSubType.fromInt(recSubType)

        val recOpId = data["operatorId"]
        if (recOpId is String)
            operatorId = recOpId

        val recOpName = data["operatorName"]
        if (recOpName is String)
            operatorName = recOpName
    }

    /**
     * Applies the recognised keys to the local fields and then sends the same map, unchanged, to
     * the ticket's node. Keys this method does not recognise, or values it rejects locally, are
     * still written to the database. Number, the chemical lists and batch numbers are not applied
     * locally.
     */
    fun update(updates: HashMap<String, Any>) {
        // The map is checked for emptiness only before the local assignments; the network write
        // below runs whenever url is set, regardless of what the map holds.
        if (updates.isNotEmpty()) {
            val recSupi = updates["supplier"]
            if (recSupi is String)
                supplier = recSupi

            val recDocketNo = updates["docketNo"]
            if (recDocketNo is String)
                docketNo = recDocketNo

            val recSprayLogId = updates["sprayLogId"]
            if (recSprayLogId is String)
                sprayLogId = recSprayLogId

            val recSprayLogDesc = updates["sprayLogDescription"]
            if (recSprayLogDesc is String)
                sprayLogDescription = recSprayLogDesc

            val recNotes = updates["notes"]
            if (recNotes is String)
                notes = recNotes

            val recOpId = updates["operatorId"]
            if (recOpId is String)
                operatorId = recOpId

            val recOpName = updates["operatorName"]
            if (recOpName is String)
                operatorName = recOpName

            val recDepotId = updates["depotId"]
            if (recDepotId is String)
                depotId = recDepotId

            val recDepotName = updates["depotName"]
            if (recDepotName is String)
                depotName = recDepotName

            val recFromDepotId = updates["fromDepotId"]
            if (recFromDepotId is String)
                fromDepotId = recFromDepotId

            val recFromDepotName = updates["fromDepotName"]
            if (recFromDepotName is String)
                fromDepotName = recFromDepotName

            val recDate = updates["date"]
            // A Double or Long date is normalised by GeneralHelper.getDateValue; other types leave
            // date unchanged.
            if ((recDate is Double) || (recDate is Long))
                date = GeneralHelper.getDateValue(recDate)

            val recType = updates["type"]
            if (recType is Int)
                type = TicketType.fromInt(recType)

            val recLinkType = updates["linkType"]
            if (recLinkType is Int)
                linkType = ChemicalTicketLinkType.fromInt(recLinkType)

            val recStatus = updates["status"]
            if (recStatus is Int)
                status = TicketStatus.fromInt(recStatus)

            val recSubType = updates["subType"]
            if (recSubType is Int)
                subType = ChemicalTicketSubType.fromInt(recSubType)
        }

        // updateChildren sets only the listed child keys and leaves other children of the node as
        // they are.
        if (url.isNotEmpty()) {
            val database = FirebaseDatabase.getInstance()
            val ref = database.getReferenceFromUrl(url)
            ref.updateChildren(updates)
        }
    }

    /**
     * Refreshes the ticket from a snapshot of either the whole node or a single child. A map value
     * is read as whole-node fields, or as the chemicals map when the snapshot key is "chemicals".
     * Any other value is matched to a field by the snapshot key. Fields not present keep their
     * current values, unlike the snapshot constructor, which resets them to defaults.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val firebaseTicketValue = snapshot.value
        // The field lookups that follow find nothing when this map is the chemicals child, because
        // its keys are chemical ids, so only the chemicals block below changes state in that case.
        if (firebaseTicketValue is HashMap<*, *>) {
            val records = firebaseTicketValue as HashMap<String, Any?>
            val recSupi = records["supplier"]
            if (recSupi is String)
                supplier = recSupi

            val recDocketNo = records["docketNo"]
            if (recDocketNo is String)
                docketNo = recDocketNo

            val recSprayLogId = records["sprayLogId"]
            if (recSprayLogId is String)
                sprayLogId = recSprayLogId

            val recSprayLogDesc = records["sprayLogDescription"]
            if (recSprayLogDesc is String)
                sprayLogDescription = recSprayLogDesc

            val recNotes = records["notes"]
            if (recNotes is String)
                notes = recNotes

            val recOpId = records["operatorId"]
            if (recOpId is String)
                operatorId = recOpId

            val recOpName = records["operatorName"]
            if (recOpName is String)
                operatorName = recOpName

            val recDepotId = records["depotId"]
            if (recDepotId is String)
                depotId = recDepotId

            val recDepotName = records["depotName"]
            if (recDepotName is String)
                depotName = recDepotName

            val recFromDepotId = records["fromDepotId"]
            if (recFromDepotId is String)
                fromDepotId = recFromDepotId

            val recFromDepotName = records["fromDepotName"]
            if (recFromDepotName is String)
                fromDepotName = recFromDepotName

            // Accepts Long, Double or Int, converting as the snapshot constructor does, so 7L
            // becomes 7 and 7.6 becomes 7.
            val recNumber = records["number"]
            if(recNumber is Long)
                number = recNumber.toInt()
            else if(recNumber is Double)
                number = recNumber.toInt()
            else if(recNumber is Int)
                number = recNumber

            val recDate = records["date"]
            if ((recDate is Double) || (recDate is Long))
                date = GeneralHelper.getDateValue(recDate)

            val recType = records["type"]
            if (recType is Int)
                type = TicketType.fromInt(recType)
            else if(recType is Long)
                type = TicketType.fromInt(recType.toInt())

            val recLinkType = records["linkType"]
            if (recLinkType is Int)
                linkType = ChemicalTicketLinkType.fromInt(recLinkType)
            else if(recLinkType is Long)
                linkType = ChemicalTicketLinkType.fromInt(recLinkType.toInt())

            val recStatus = records["status"]
            if (recStatus is Int)
                status = TicketStatus.fromInt(recStatus)
            else if(recStatus is Long)
                status = TicketStatus.fromInt(recStatus.toInt())

            val recSubType = records["subType"]
            if (recSubType is Int)
                subType = ChemicalTicketSubType.fromInt(recSubType)
            else if(recSubType is Long)
                subType = ChemicalTicketSubType.fromInt(recSubType.toInt())

            // Chemical records
            if (snapshot.key == "chemicals") {
                // Rebuilds the whole chemical list from the child map, so a chemical removed on
                // the server disappears locally; amounts are converted as in the snapshot
                // constructor, with non-numeric values becoming 0.0.
                this.chemicals.clear()
                for (entry in records.entries) {
                    val chemKey = entry.key
                    val chemVal = entry.value
                    val chemAmount = if(chemVal is Double) chemVal else if(chemVal is Long) chemVal.toDouble() else 0.0
                    if (chemKey is String) {
                        val inputChemical = TicketChemical(chemKey, chemAmount)
                        this.chemicals.add(inputChemical)
                    }
                }
            }
        } else {
            // For a primitive value, the snapshot key names the changed field, and the value's
            // type must match that field's type. A String under "number" or a String under "date"
            // is therefore ignored. Reported totals and batch numbers are not refreshed in either
            // branch.
            if (snapshot.key == "supplier" && firebaseTicketValue is String)
                supplier = firebaseTicketValue

            if (snapshot.key == "docketNo" && firebaseTicketValue is String)
                docketNo = firebaseTicketValue

            if (snapshot.key == "sprayLogId" && firebaseTicketValue is String)
                sprayLogId = firebaseTicketValue

            if (snapshot.key == "sprayLogDescription" && (firebaseTicketValue is String))
                sprayLogDescription = firebaseTicketValue

            if (snapshot.key == "notes" && (firebaseTicketValue is String))
                notes = firebaseTicketValue

            if (snapshot.key == "operatorId" && (firebaseTicketValue is String))
                operatorId = firebaseTicketValue

            if (snapshot.key == "operatorName" && (firebaseTicketValue is String))
                operatorName = firebaseTicketValue

            if (snapshot.key == "depotId" && (firebaseTicketValue is String))
                depotId = firebaseTicketValue

            if (snapshot.key == "depotName" && (firebaseTicketValue is String))
                depotName = firebaseTicketValue

            if (snapshot.key == "fromDepotId" && (firebaseTicketValue is String))
                fromDepotId = firebaseTicketValue

            if (snapshot.key == "fromDepotName" && (firebaseTicketValue is String))
                fromDepotName = firebaseTicketValue

            // A numeric child is accepted as Long, Double or Int; a Double is truncated toward
            // zero when converted.
            if (snapshot.key == "number") {
                if(firebaseTicketValue is Long)
                    number = firebaseTicketValue.toInt()
                else if(firebaseTicketValue is Double)
                    number = firebaseTicketValue.toInt()
                else if(firebaseTicketValue is Int)
                    number = firebaseTicketValue
            }

            // The date is normalised through GeneralHelper.getDateValue, the same way the
            // whole-node branch and update do it.
            if (snapshot.key == "date" && ((firebaseTicketValue is Double) || (firebaseTicketValue is Long)))
                date = GeneralHelper.getDateValue(firebaseTicketValue)

            if (snapshot.key == "type") {
                if(firebaseTicketValue is Int)
                    type = TicketType.fromInt(firebaseTicketValue)
                else if(firebaseTicketValue is Long)
                    type = TicketType.fromInt(firebaseTicketValue.toInt())
            }

            if (snapshot.key == "linkType") {
                if(firebaseTicketValue is Int)
                    linkType = ChemicalTicketLinkType.fromInt(firebaseTicketValue)
                else if(firebaseTicketValue is Long)
                    linkType = ChemicalTicketLinkType.fromInt(firebaseTicketValue.toInt())
            }

            if (snapshot.key == "status") {
                if(firebaseTicketValue is Int)
                    status = TicketStatus.fromInt(firebaseTicketValue)
                else if(firebaseTicketValue is Long)
                    status = TicketStatus.fromInt(firebaseTicketValue.toInt())
            }

            if (snapshot.key == "subType") {
                if(firebaseTicketValue is Int)
                    subType = ChemicalTicketSubType.fromInt(firebaseTicketValue)
                else if(firebaseTicketValue is Long)
                    subType = ChemicalTicketSubType.fromInt(firebaseTicketValue.toInt())
            }
        }
    }

    /**
     * Writes every scalar field plus the chemical map to the ticket's node. The node holds what
     * this ticket holds for those keys, and children not listed here are left alone by
     * updateChildren. Enum fields are written as ordinals, so reordering an enum's constants
     * changes what stored values mean.
     */
    fun commit() {
        val data = hashMapOf<String, Any>(
            "type" to type.ordinal, "number" to number, "date" to date, "depotId" to depotId, "depotName" to depotName, "supplier" to supplier, "docketNo" to docketNo,
            "notes" to notes, "status" to status.ordinal, "subType" to subType.ordinal, "linkType" to linkType.ordinal, "sprayLogId" to sprayLogId,
            "sprayLogDescription" to sprayLogDescription, "operatorId" to operatorId, "operatorName" to operatorName
        )
        // Build the chemicals
        if (chemicals.size > 0) {
            // Builds id-to-amount pairs; if two entries share an id, the later one in the list
            // overwrites the earlier one in the map.
            val chemicals = HashMap<String, Any>()
            for (chem in this.chemicals) {
                chemicals[chem.id] = chem.amount
            }
            data["chemicals"] = chemicals
        } else {
            // An empty map is sent when there are no chemicals, so the stored chemicals child is
            // replaced rather than left holding old entries.
            data["chemicals"] = HashMap<String, Any>()
        }
        // Build reported totals for Stocktake
        if (type == TicketType.Stocktake) {
            // Reported totals are written only for Stocktake tickets and transfer depots only for
            // Transfer tickets, so other types never touch those children.
            val chemicals = HashMap<String, Any>()
            for (chem in this.reportedTotals) {
                chemicals[chem.id] = chem.amount
            }
            data["reportedTotals"] = chemicals
        } else if (type == TicketType.Transfer) {
            data["fromDepotId"] = fromDepotId
            data["fromDepotName"] = fromDepotName
        }
        // Build batch number records
        if (batchNos.size > 0) {
            val batchNos = HashMap<String, Any>()
            for (batchRec in this.batchNos) {
                // Records with an empty id are skipped because the id becomes the child key; each
                // stored record holds chemId, batchNo and dom.
                if (batchRec.id.isNotEmpty()) {
                    val batchData = hashMapOf("chemId" to batchRec.chemId, "batchNo" to batchRec.batchNo, "dom" to batchRec.dom)
                    batchNos[batchRec.id] = batchData
                }
            }
            data["batchNos"] = batchNos
        }
        // With an empty url the map is built and discarded, so a ticket from the new-ticket
        // constructor needs url set before commit has any effect.
        if (url.isNotEmpty()) {
            val database = FirebaseDatabase.getInstance()
            val ref = database.getReferenceFromUrl(url)
            ref.updateChildren(data)
        }
    }

    /**
     * Writes a narrower set than commit: number, supplier, docketNo and notes are not included.
     * Chemicals are sent only when the list is non-empty, so an emptied list leaves the stored
     * chemicals in place. The Stocktake, Transfer and batch number handling matches commit.
     */
    fun commitUpdate() {
        val data = hashMapOf<String, Any>(
            "type" to type.ordinal, "date" to date, "depotId" to depotId, "depotName" to depotName, "status" to status.ordinal,
            "subType" to subType.ordinal, "linkType" to linkType.ordinal, "sprayLogId" to sprayLogId,
            "sprayLogDescription" to sprayLogDescription, "operatorId" to operatorId,
            "operatorName" to operatorName
        )
        // Build the chemicals
        if (chemicals.size > 0) {
            // Same id-to-amount shape as commit, with later duplicates winning.
            val chemicals = HashMap<String, Any>()
            for (chem in this.chemicals) {
                chemicals[chem.id] = chem.amount
            }
            data["chemicals"] = chemicals
        }
        // Build reported totals for Stocktake
        if (type == TicketType.Stocktake) {
            val chemicals = HashMap<String, Any>()
            for (chem in this.reportedTotals) {
                chemicals[chem.id] = chem.amount
            }
            data["reportedTotals"] = chemicals
        } else if (type == TicketType.Transfer) {
            data["fromDepotId"] = fromDepotId
            data["fromDepotName"] = fromDepotName
        }
        // Build batch number records
        if (batchNos.size > 0) {
            val batchNos = HashMap<String, Any>()
            for (batchRec in this.batchNos) {
                if (batchRec.id.isNotEmpty()) {
                    val batchData = hashMapOf("chemId" to batchRec.chemId, "batchNo" to batchRec.batchNo, "dom" to batchRec.dom)
                    batchNos[batchRec.id] = batchData
                }
            }
            data["batchNos"] = batchNos
        }
        if (url.isNotEmpty()) {
            val database = FirebaseDatabase.getInstance()
            val ref = database.getReferenceFromUrl(url)
            ref.updateChildren(data)
        }
    }

    /**
     * Inserts or replaces by chemical id. An existing entry is replaced in place by a new
     * TicketChemical, so its position in the list is kept; otherwise the new entry goes at the
     * end.
     */
    fun addChemical(id: String, amount: Double) {
        var found = -1
        var index = 0
        for (chem in this.chemicals) {
            if (chem.id == id) {
                found = index
                break
            }
            index++
        }
        // found stays -1 when no id matched, which selects the append branch.
        if (found > -1) {
            this.chemicals[found] = TicketChemical(id, amount)
        } else {
            this.chemicals.add(TicketChemical(id, amount))
        }
    }
    /**
     * Same insert-or-replace by id as addChemical, but it stores the given instance itself rather
     * than building a new one; copy uses it, so a later duplicate id replaces the earlier one.
     */
    fun appendChemical(inputChem: TicketChemical) {
        var found: Int = -1
        var index: Int = 0
        for(chem in this.chemicals) {
            if(chem.id == inputChem.id) {
                found = index
                break
            }
            index++
        }
        if(found < 0) {
            this.chemicals.add(inputChem)
        } else {
            this.chemicals[found] = inputChem
        }
    }
    /**
     * Replaces the first entry whose id matches and does nothing when the id is absent, so it
     * never grows the list.
     */
    fun updateChemical(ticketChemical: TicketChemical) {
        var found: Int = -1
        var index: Int = 0
        for(chem in chemicals) {
            if(chem.id == ticketChemical.id) {
                found = index
                break
            }
            index += 1
        }
        if(found >= 0)
            chemicals[found] = ticketChemical
    }
   /**
    * Removes only the first entry with a matching id; because matching is by id, the argument need
    * not be the same instance held in the list.
    */
   fun removeChemical(ticketChemical: TicketChemical) {
        var found: Int = -1
        var index: Int = 0
        for(chem in chemicals) {
            if(chem.id == ticketChemical.id) {
                found = index
                break
            }
            index += 1
        }
        if(found >= 0)
            chemicals.removeAt(found)
    }
    // Reported Total Methods
    fun appendReportedTotal(reportedTotal: TicketChemical) {
        // Adds only when no reported total with this id exists; when one does, the existing entry
        // is kept and the argument is ignored, so changing an amount goes through
        // updateReportedTotal.
        var found = -1
        var index = 0
        for (chem in this.reportedTotals) {
            if (chem.id == reportedTotal.id) {
                found = index
                break
            }
            index++
        }
        if (found < 0) {
            this.reportedTotals.add(reportedTotal)
        }
    }
    /**
     * Replaces the first reported total with a matching id and ignores ids not already present.
     */
    fun updateReportedTotal(ticketChemical: TicketChemical) {
        var found: Int = -1
        var index: Int = 0
        for(chem in reportedTotals) {
            if(chem.id == ticketChemical.id) {
                found = index
                break
            }
            index += 1
        }
        if(found >= 0)
            reportedTotals[found] = ticketChemical
    }
    // ***********************************************************************************
    // Chemical Batch BO methods
    // ***********************************************************************************
    // Add a new batch number to the array
    fun appendBatchNo(inputBatchNo: TicketChemicalBatchNo) {
        // Keeps the first record for an id: a duplicate id is ignored rather than replacing the
        // stored record. Both the snapshot constructor and copy rely on this.
        var found = -1
        var index = 0
        for (inBatch in this.batchNos) {
            if (inBatch.id == inputBatchNo.id) {
                found = index
                break
            }
            index++
        }
        if (found < 0) {
            this.batchNos.add(inputBatchNo)
        }
    }
    // Add multiple batch numbers, skipping ids already present
    fun appendBatchNos(inputBatchNos: ArrayList<TicketChemicalBatchNo>) {
        // The inner scan also runs over records added earlier in this call, so duplicates within
        // the input list are reduced to their first occurrence.
        for (inputBatchNo in inputBatchNos) {
            var found = -1
            var index = 0
            for (inBatch in this.batchNos) {
                if (inBatch.id == inputBatchNo.id) {
                    found = index
                    break
                }
                index++
            }
            if (found < 0)
                this.batchNos.add(inputBatchNo)
        }
    }
    // Update an existing batch Number
    fun updateChemicalBatchNo(oldId: String, inputBatchNo: TicketChemicalBatchNo) {
        // A non-empty oldId lets a record's id change. The entry stored under oldId is replaced by
        // the new record carrying its new id, and if oldId is not found the record is appended.
        // For example, oldId "b1" with input id "b2" leaves a single record "b2" where "b1" was.
        if (oldId.isNotEmpty()) {
            var found = -1
            var index = 0
            for (batchNo in this.batchNos) {
                if (batchNo.id == oldId) {
                    found = index
                    break
                }
                index++
            }
            if (found > -1) {
                this.batchNos[found] = inputBatchNo
            } else
                this.batchNos.add(inputBatchNo)
        } else {
            // With an empty oldId the record is matched by its own id, replacing it in place or
            // appending it when new.
            var found = -1
            var index = 0
            for (batchNo in this.batchNos) {
                if (batchNo.id == inputBatchNo.id) {
                    found = index
                    break
                }
                index++
            }
            if (found >= 0)
                this.batchNos[found] = inputBatchNo
            else
                this.batchNos.add(inputBatchNo)
        }
    }
    /**
     * Removes only the first record with a matching id; an unknown id leaves the list unchanged.
     */
    fun removeChemicalBatchNo(id: String) {
        var found = -1
        var index = 0
        for (batchNo in this.batchNos) {
            if (batchNo.id == id) {
                found = index
                break
            }
            index++
        }
        if (found >= 0)
            this.batchNos.removeAt(found)
    }
    // Remove All batch Numbers for Chemical
    fun removeAllBatchNoForChem(id: String) {
        // Matching records are collected first and removed afterwards, because removing from an
        // ArrayList while a for loop iterates it throws ConcurrentModificationException.
        val removeRecords: ArrayList<TicketChemicalBatchNo> = arrayListOf()
        for (batchNo in this.batchNos) {
            if (batchNo.chemId == id)
                removeRecords.add(batchNo)
        }
        // Remove them
        if (removeRecords.isNotEmpty()) {
            // Each collected record is removed through the list's remove, which deletes the first
            // element equal to it.
            for (batchNo in removeRecords) {
                this.batchNos.remove(batchNo)
            }
        }
    }

    /**
     * Formats the date part in the device locale's medium style; a zero date returns "None"
     * instead of the epoch.
     */
    fun dateString(): String {
        if (this.date == 0.0) {
            return "None"
        }
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // The seconds value is truncated to whole seconds and then scaled to milliseconds, so
        // 86400.7 becomes 86400 and then 86400000 milliseconds.
        val workDate = Date(this.date.toLong() * 1000)
        return dateFormat.format(workDate)
    }

    /**
     * Formats the time part in the locale's short style, using the same truncation and scaling as
     * dateString.
     */
    fun timeString(): String {
        if (this.date == 0.0) {
            return "None"
        }
        val workDate = Date(this.date.toLong() * 1000)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        return timeFormat.format(workDate)
    }

    /**
     * Joins dateString and timeString with ", "; the zero check repeats theirs so a missing date
     * gives a single "None" rather than "None, None".
     */
    fun dateTimeString(): String {
        if (this.date == 0.0) {
            return "None"
        }
        return dateString() + ", " + timeString()
    }

    // Return a string with variable format to identify ticket
    fun buildIdentifier(): String {
        // A number of 0 means the ticket has not been numbered, so no identifier is shown.
        if (this.number == 0) {
            return ""
        }
        // The prefix depends on the type and the number is zero-padded to at least four digits:
        // number 42 on an Ingoing ticket gives "CHI-0042", and 12345 on a Transfer ticket gives
        // "CHT-12345".
        return when(this.type) {
            TicketType.Ingoing -> "CHI-${String.format("%04d", this.number)}"
            TicketType.Outgoing -> "CHO-${String.format("%04d", this.number)}"
            TicketType.Stocktake -> "CHS-${String.format("%04d", this.number)}"
            TicketType.Transfer -> "CHT-${String.format("%04d", this.number)}"
        }
    }

    // Copy this ticket to a new instance
    fun copy(): ChemicalTicket {
        // Scalar fields are copied into a new ticket, while the list contents are re-added through
        // the append helpers, so the copy gets its own lists holding the same element instances.
        val copy = ChemicalTicket()
        copy.id = this.id
        copy.type = this.type
        copy.number = this.number
        copy.date = this.date
        copy.depotId = this.depotId
        copy.depotName = this.depotName
        copy.fromDepotId = this.fromDepotId
        copy.fromDepotName = this.fromDepotName
        copy.supplier = this.supplier
        copy.docketNo = this.docketNo
        copy.operatorId = this.operatorId
        copy.operatorName = this.operatorName
        copy.notes = this.notes
        copy.notes = this.notes
        copy.status = this.status
        copy.subType = this.subType
        copy.linkType = this.linkType
        copy.sprayLogId = this.sprayLogId
        copy.sprayLogDescription = this.sprayLogDescription
        copy.url = this.url
        // Copy chemicals
        if (this.chemicals.isNotEmpty()) {
            // appendChemical replaces entries with duplicate ids, while appendReportedTotal and
            // appendBatchNo keep the first, so the copy's lists contain at most one entry per id.
            for (chem in this.chemicals) {
                copy.appendChemical(chem)
            }
        }
        // Copy Reported Totals
        if (this.reportedTotals.isNotEmpty()) {
            for (report in this.reportedTotals) {
                copy.appendReportedTotal(report)
            }
        }
        // Copy batch Numbers
        if (this.batchNos.isNotEmpty()) {
            for (batch in this.batchNos) {
                copy.appendBatchNo(batch)
            }
        }

        return copy
    }

    /**
     * Writes fields in the exact order the parcel constructor reads them; enums go in as ordinals
     * and are rebuilt through fromInt on the other side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(type.ordinal)
        parcel.writeInt(number)
        parcel.writeDouble(date)
        parcel.writeString(depotId)
        parcel.writeString(depotName)
        parcel.writeString(fromDepotId)
        parcel.writeString(fromDepotName)
        parcel.writeString(supplier)
        parcel.writeString(docketNo)
        parcel.writeInt(linkType.ordinal)
        parcel.writeString(sprayLogId)
        parcel.writeString(sprayLogDescription)
        parcel.writeString(notes)
        parcel.writeInt(status.ordinal)
        parcel.writeInt(subType.ordinal)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)
        // writeList serialises each element, so the list elements must themselves be parcelable;
        // the order here must match the three readArrayList calls.
        parcel.writeList(batchNos)
        parcel.writeList(chemicals)
        parcel.writeList(reportedTotals)
        parcel.writeString(url)
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static field named CREATOR to rebuild the ticket from a parcel; a
     * companion object named CREATOR provides that field.
     */
    companion object CREATOR : Parcelable.Creator<ChemicalTicket> {
        override fun createFromParcel(parcel: Parcel): ChemicalTicket {
            return ChemicalTicket(parcel)
        }

        override fun newArray(size: Int): Array<ChemicalTicket?> {
            return arrayOfNulls(size)
        }
    }
}
