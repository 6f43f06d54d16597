/*
 * Models a sales contract that can be built from a Firebase Realtime Database snapshot, from a
 * plain map of values, or from a Parcel, and can write itself back to the database location held
 * in url. Loading, update and commit use one set of field keys. Enums are stored as their ordinal
 * ints, and id lists are stored as maps whose keys are the ids. The fulfilled amount is derived
 * from the outgoing tickets attached through addTicket, removeTicket and processExistingTickets,
 * each of which holds the semaphore while it changes the list and recomputes the total. The
 * remaining and percentage getters then read quantity, fulfilled and fulfilledAdj without taking
 * the lock.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * Parcelable so it can be passed between Android components; the no-argument primary constructor
 * supplies the defaults that every secondary constructor starts from.
 */
class Contract(): Parcelable {

    /**
     * Fair single-permit semaphore that serializes changes to outgoingTickets together with the
     * recalculation of fulfilled, so two ticket calls cannot interleave a list change with a
     * partial sum.
     */
    var semaphore = Semaphore(1, true)

    var id = ""
    var contractNo = ""
    /**
     * Dates are held as seconds since the Unix epoch in a Double, and 0.0 means not set, as the
     * date string methods show.
     */
    var createdDate = 0.0
    var startDate = 0.0
    var endDate = 0.0
    var buyer = ""
    var destination = ""
    var commodity = ""
    var cultivarId = ""
    /**
     * Filled from the keys of the cultivars child map; the values in that map are ignored.
     */
    var cultivarIds = arrayListOf<String>()
    var cropYearId = ""
    var cropYearDisplay = ""
    var cropYearCode = ""
    /**
     * Contracted amount; the fulfillment getters treat zero or a negative value as no target and
     * report no progress.
     */
    var quantity = 0.0
    /**
     * Added to fulfilled in every total and may be negative to reduce it.
     */
    var fulfilledAdj = 0.0 //Adjustments for contract fulfillment
    /**
     * Overwritten by calcFulfilled whenever the ticket list changes, so a loaded value only lasts
     * until the first ticket call.
     */
    var fulfilled = 0.0
    var grade = ""
    var tolerance = ""
    /**
     * Defaults to 30 whenever no usable value is loaded.
     */
    var paymentTerms = 30
    var price = 0.0
    var priceCurrency = CurrencyUnits.Dollar
    var priceUnits = PriceAdjustmentUnits.PerTonne
    var notes = ""
    var status = ContractStatus.InProgress
    /**
     * Farm ids this contract is limited to; when none match, getFarmNames reports "All Farms".
     */
    var assignedFarms = arrayListOf<String>()
    var files = arrayListOf<ActivityFileStorage>()
    /**
     * Database location this object writes back to; update only writes when it is non-empty, and
     * commit builds its reference from it.
     */
    var url = ""

    //Fulfilled calculation
    var outgoingTickets = arrayListOf<Ticket>()

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. Enums come back from their ordinals through fromInt.
     */
    constructor(parcel: Parcel) : this() {

        id = parcel.readString() ?: ""
        contractNo = parcel.readString() ?: ""
        createdDate = parcel.readDouble()
        startDate = parcel.readDouble()
        endDate = parcel.readDouble()
        buyer = parcel.readString() ?: ""
        destination = parcel.readString() ?: ""
        commodity = parcel.readString() ?: ""
        cultivarId = parcel.readString() ?: ""
        cropYearId = parcel.readString() ?: ""
        cropYearDisplay = parcel.readString() ?: ""
        cropYearCode = parcel.readString() ?: ""
        quantity = parcel.readDouble()
        fulfilledAdj = parcel.readDouble()
        fulfilled = parcel.readDouble()
        grade = parcel.readString() ?: ""
        tolerance = parcel.readString() ?: ""
        paymentTerms = parcel.readInt()
        price = parcel.readDouble()
        priceCurrency = CurrencyUnits.fromInt(parcel.readInt())
        priceUnits = PriceAdjustmentUnits.fromInt(parcel.readInt())
        notes = parcel.readString() ?: ""
        status = ContractStatus.fromInt(parcel.readInt())
        url = parcel.readString() ?: ""
        // The four lists come last, in the same order as writeToParcel; list elements are rebuilt
        // with the class loaders of ActivityFileStorage and Ticket.
        cultivarIds = parcel.createStringArrayList() as ArrayList<String>
        assignedFarms = parcel.createStringArrayList() as ArrayList<String>
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        outgoingTickets = parcel.readArrayList(Ticket::class.java.classLoader) as ArrayList<Ticket>
    }

    /**
     * Writes enums as ordinals, so reordering an enum's constants changes what existing parcels
     * decode to. The order here must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(id)
        parcel.writeString(contractNo)
        parcel.writeDouble(createdDate)
        parcel.writeDouble(startDate)
        parcel.writeDouble(endDate)
        parcel.writeString(buyer)
        parcel.writeString(destination)
        parcel.writeString(commodity)
        parcel.writeString(cultivarId)
        parcel.writeString(cropYearId)
        parcel.writeString(cropYearDisplay)
        parcel.writeString(cropYearCode)
        parcel.writeDouble(quantity)
        parcel.writeDouble(fulfilledAdj)
        parcel.writeDouble(fulfilled)
        parcel.writeString(grade)
        parcel.writeString(tolerance)
        parcel.writeInt(paymentTerms)
        parcel.writeDouble(price)
        parcel.writeInt(priceCurrency.ordinal)
        parcel.writeInt(priceUnits.ordinal)
        parcel.writeString(notes)
        parcel.writeInt(status.ordinal)
        parcel.writeString(url)
        parcel.writeStringList(cultivarIds)
        parcel.writeStringList(assignedFarms)
        parcel.writeList(files)
        parcel.writeList(outgoingTickets)
    }

    /**
     * Builds from a database snapshot; id comes from the caller and url from the snapshot's
     * reference, so later update and commit calls write back to the same node.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {

        this.id = id
        url = snapshot.ref.toString()

        // A null value or one that is not a map leaves every field at its default.
        snapshot.value?.also {

            if (it is HashMap<*,*>) {

                // For string fields a missing key sets "", and a present value of another type
                // leaves the default, which is also "".
                it["contractNo"]?.also { cn ->
                    if (cn is String) {this.contractNo = cn}
                } ?: run {this.contractNo = ""}

                // Dates go through GeneralHelper.getDateValue, which receives the raw value even
                // when the key is missing.
                this.createdDate = GeneralHelper.getDateValue(it["createdDate"])

                this.startDate = GeneralHelper.getDateValue(it["startDate"])

                this.endDate = GeneralHelper.getDateValue(it["endDate"])

                it["buyer"]?.also { b ->
                    if (b is String) {this.buyer = b}
                } ?: run {this.buyer = ""}

                it["destination"]?.also { dn ->
                    if (dn is String) {this.destination = dn}
                } ?: run {this.destination = ""}

                it["commodity"]?.also { cm ->
                    if (cm is String) {this.commodity = cm}
                } ?: run {this.commodity = ""}

                it["cultivarId"]?.also { cv ->
                    if (cv is String) {this.cultivarId = cv}
                } ?: run {this.cultivarId = ""}

                it["cropYearId"]?.also { cyi ->
                    if (cyi is String) {this.cropYearId = cyi}
                } ?: run {this.cropYearId = ""}

                it["cropYearDisplay"]?.also { cyd ->
                    if (cyd is String) {this.cropYearDisplay = cyd}
                } ?: run {this.cropYearDisplay = ""}

                it["cropYearCode"]?.also { cyc ->
                    if (cyc is String) {this.cropYearCode = cyc}
                } ?: run {this.cropYearCode = ""}

                // The database hands whole numbers back as Long and fractional ones as Double, so
                // both are accepted. Any other type sets 0.0, and a missing key keeps the default.
                // For example, a stored 500 arrives as Long 500 and becomes 500.0.
                it["quantity"]?.also { qu ->
                    this.quantity = when (qu) {
                        is Long -> qu.toDouble()
                        is Double -> qu
                        else -> 0.0
                    }
                }

                it["fulfilledAdj"]?.also { fad ->
                    this.fulfilledAdj = when (fad) {
                        is Long -> fad.toDouble()
                        is Double -> fad
                        else -> 0.0
                    }
                }

                it["fulfilled"]?.also { fu ->
                    this.fulfilled = when (fu) {
                        is Long -> fu.toDouble()
                        is Double -> fu
                        else -> 0.0
                    }
                }

                it["grade"]?.also { gr ->
                    if (gr is String) {this.grade = gr}
                } ?: run {this.grade = ""}

                it["tolerance"]?.also { tol ->
                    if (tol is String) {this.tolerance = tol}
                } ?: run {this.tolerance = ""}

                // paymentTerms and the enum fields accept Long or Int. Other types fall back to 30
                // or to the enum's default, and Long values are narrowed with toInt before use.
                it["paymentTerms"]?.also { pt ->
                    this.paymentTerms = when (pt) {
                        is Long -> pt.toInt()
                        is Int -> pt
                        else -> 30
                    }
                }

                it["price"]?.also { pr ->
                    this.price = when (pr) {
                        is Long -> pr.toDouble()
                        is Double -> pr
                        else -> 0.0
                    }
                }

                it["priceCurrency"]?.also { cury ->
                    this.priceCurrency = when (cury) {
                        is Long -> CurrencyUnits.fromInt(cury.toInt())
                        is Int -> CurrencyUnits.fromInt(cury)
                        else -> CurrencyUnits.Dollar
                    }
                }

                it["priceUnits"]?.also { units ->
                    this.priceUnits = when (units) {
                        is Long -> PriceAdjustmentUnits.fromInt(units.toInt())
                        is Int -> PriceAdjustmentUnits.fromInt(units)
                        else -> PriceAdjustmentUnits.PerTonne
                    }
                }

                it["notes"]?.also { nts ->
                    if (nts is String) {this.notes = nts}
                } ?: run {this.notes = ""}

                it["status"]?.also { sts ->
                    this.status = when (sts) {
                        is Long -> ContractStatus.fromInt(sts.toInt())
                        is Int -> ContractStatus.fromInt(sts)
                        else -> ContractStatus.InProgress
                    }
                }

                // Only the keys of the cultivars map matter, and null or empty keys are skipped.
                // The list is cleared first so the snapshot replaces it rather than extending it.
                it["cultivars"]?.also { cvs ->

                    if (cvs is HashMap<*,*>) {

                        this.cultivarIds.clear()

                        for (cv in cvs) {

                            cv.key?.also { cvId ->

                                if (cvId is String && cvId.isNotEmpty()) {
                                    this.cultivarIds.add(cvId)
                                }
                            }
                        }
                    }
                }

                // Same key-only rule as cultivars, applied to assigned farms.
                it["assignedFarms"]?.also { afs ->

                    if (afs is HashMap<*,*>) {

                        this.assignedFarms.clear()

                        for (af in afs) {

                            af.key?.also { farmId ->

                                if (farmId is String && farmId.isNotEmpty()) {
                                    this.assignedFarms.add(farmId)
                                }
                            }
                        }
                    }
                }

                // Each child whose value is a map becomes an ActivityFileStorage through addFile,
                // which needs this.id already set to build the storage reference.
                it["files"]?.also { fls ->

                    if (fls is HashMap<*, *>) {

                        this.files.clear()

                        for (fl in fls) {

                            if (fl.key is String && fl.value is HashMap<*, *>) {
                                this.addFile(fl.key.toString(), fl.value as HashMap<String, Any>)
                            }
                        }

                        // Sorted by fileName to give a stable display order, since the order in
                        // which the map is iterated is not defined.
                        if (this.files.size > 1) {
                            this.files.sortBy { assFile -> assFile.fileName }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds from an in-memory map without touching the database, since url stays empty. Values
     * must already have the exact Kotlin types tested here: a Long where a Double or Int is
     * expected is ignored and the default is kept. The cultivars, assignedFarms and files keys are
     * not read.
     */
    constructor(inputId: String, data: HashMap<String, Any>) : this() {

        id = inputId
        contractNo = ""
        createdDate = 0.0
        startDate = 0.0
        endDate = 0.0
        buyer = ""
        destination = ""
        commodity = ""
        cultivarId = ""
        cropYearId = ""
        cropYearDisplay = ""
        cropYearCode = ""
        quantity = 0.0
        fulfilledAdj = 0.0
        fulfilled = 0.0
        grade = ""
        tolerance = ""
        paymentTerms = 30
        price = 0.0
        priceCurrency = CurrencyUnits.Dollar
        priceUnits = PriceAdjustmentUnits.PerTonne
        notes = ""
        status = ContractStatus.InProgress
        cultivarIds.clear()
        assignedFarms.clear()

        data["contractNo"]?.also {v ->
            if (v is String) {
                contractNo = v
            }
        }

        data["createdDate"]?.also { v ->
            if (v is Double) {
                createdDate = v
            }
        }

        data["startDate"]?.also { v ->
            if (v is Double) {
                startDate = v
            }
        }

        data["endDate"]?.also { v ->
            if (v is Double) {
                endDate = v
            }
        }

        data["buyer"]?.also { v ->
            if (v is String) {
                buyer = v
            }
        }

        data["destination"]?.also { v ->
            if (v is String) {
                destination = v
            }
        }

        data["commodity"]?.also { v ->
            if (v is String) {
                commodity = v
            }
        }

        data["cultivarId"]?.also { v ->
            if (v is String) {
                cultivarId = v
            }
        }

        data["cropYearId"]?.also { v ->
            if (v is String) {
                cropYearId = v
            }
        }

        data["cropYearDisplay"]?.also { v ->
            if (v is String) {
                cropYearDisplay = v
            }
        }

        data["cropYearCode"]?.also { v ->
            if (v is String) {
                cropYearCode = v
            }
        }

        data["quantity"]?.also { v ->
            if (v is Double) {
                quantity = v
            }
        }

        data["fulfilledAdj"]?.also { v ->
            if (v is Double) {
                fulfilledAdj = v
            }
        }

        data["fulfilled"]?.also { v ->
            if (v is Double) {
                fulfilled = v
            }
        }

        data["grade"]?.also { v ->
            if (v is String) {
                grade = v
            }
        }

        data["tolerance"]?.also { v ->
            if (v is String) {
                tolerance = v
            }
        }

        data["paymentTerms"]?.also { v ->
            if (v is Int) {
                paymentTerms = v
            }
        }

        data["price"]?.also { v ->
            if (v is Double) {
                price = v
            }
        }

        data["priceCurrency"]?.also { v ->
            if (v is Int) {
                priceCurrency = CurrencyUnits.fromInt(v)
            }
        }

        data["priceUnits"]?.also { v ->
            if (v is Int) {
                priceUnits = PriceAdjustmentUnits.fromInt(v)
            }
        }

        data["notes"]?.also { v ->
            if (v is String) {
                notes = v
            }
        }

        data["status"]?.also { v ->
            if (v is Int) {
                status = ContractStatus.fromInt(v)
            }
        }
    }

    /**
     * Applies the map through update while url is still empty, so the initial values are stored
     * locally and not written back; url is set only afterwards.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>) : this() {

        id = inId
        update(updates)
        url = inUrl
    }

    /**
     * Applies a partial change set locally and then, if url is set, sends the same map unchanged
     * to the database with updateChildren, so the map's keys must be the database field names.
     * Only keys that are present with the expected type change local fields, but every key is
     * still written remotely.
     */
    fun update(updates: HashMap<String, out Any?>) {

        // An empty map does nothing, so no empty remote write is issued.
        if (updates.isNotEmpty()) {

            updates["contractNo"]?.also {
                cn -> if (cn is String) {this.contractNo = cn}
            }

            // Dates accept Double or Long and are normalized by GeneralHelper.getDateValue. The
            // numeric fields below need exact types, so for example a Long quantity changes
            // nothing locally.
            updates["createdDate"]?.also {
                cd ->
                if (cd is Double || cd is Long) {
                    this.createdDate = GeneralHelper.getDateValue(cd)
                }
            }

            updates["startDate"]?.also {
                sd ->
                if (sd is Double || sd is Long) {
                    this.startDate = GeneralHelper.getDateValue(sd)
                }
            }

            updates["endDate"]?.also {
                ed ->
                if (ed is Double || ed is Long) {
                    this.endDate = GeneralHelper.getDateValue(ed)
                }
            }

            updates["buyer"]?.also {
                b -> if (b is String) {this.buyer = b}
            }

            updates["destination"]?.also {
                dn -> if (dn is String) {this.destination = dn}
            }

            updates["cropYearId"]?.also {
                cyi -> if (cyi is String) {this.cropYearId = cyi}
            }

            updates["cropYearDisplay"]?.also {
                cyd -> if (cyd is String) { this.cropYearDisplay = cyd }
            }

            updates["cropYearCode"]?.also {
                cyc -> if (cyc is String) {this.cropYearCode = cyc}
            }

            updates["quantity"]?.also {
                qu -> if (qu is Double) {this.quantity = qu}
            }

            updates["fulfilledAdj"]?.also {
                fad -> if (fad is Double) {this.fulfilledAdj = fad}
            }

            updates["fulfilled"]?.also {
                fu -> if (fu is Double) {this.fulfilled = fu}
            }

            updates["grade"]?.also {
                gr -> if (gr is String) {this.grade = gr}
            }

            updates["tolerance"]?.also {
                tol -> if (tol is String) {this.tolerance = tol}
            }

            updates["paymentTerms"]?.also {
                pt -> if (pt is Int) {this.paymentTerms = pt}
            }

            updates["price"]?.also {
                pr -> if (pr is Double) {this.price = pr}
            }

            updates["priceCurrency"]?.also {
                cy -> if (cy is Int) {this.priceCurrency = CurrencyUnits.fromInt(cy)}
            }

            updates["priceUnits"]?.also {
                un -> if (un is Int) {this.priceUnits = PriceAdjustmentUnits.fromInt(un)}
            }

            updates["notes"]?.also {
                nt -> if (nt is String) {this.notes = nt}
            }

            updates["status"]?.also {
                st -> if (st is Int) {this.status = ContractStatus.fromInt(st)}
            }

            // Cultivar and farm maps replace the local lists, reading keys only, as in the
            // snapshot constructor.
            updates["cultivars"]?.also { cvs ->

                if (cvs is HashMap<*, *>) {

                    this.cultivarIds.clear()

                    for (cv in cvs) {

                        cv.key?.also { cvId ->

                            if (cvId is String && cvId.isNotEmpty()) {
                                this.cultivarIds.add(cvId)
                            }
                        }
                    }
                }
            }

            updates["assignedFarms"]?.also { afs ->

                if (afs is HashMap<*, *>) {

                    this.assignedFarms.clear()

                    for (af in afs) {

                        af.key?.also { farmId ->

                            if (farmId is String && farmId.isNotEmpty()) {
                                this.assignedFarms.add(farmId)
                            }
                        }
                    }
                }
            }

            // Files merge by id through addFile: an entry with the same id is replaced, others are
            // kept, and the list is not re-sorted.
            updates["files"]?.also { fls ->
                if (fls is HashMap<*, *>) {

                    for (fl in fls) {

                        if (fl.key is String && fl.value is HashMap<*, *>) {
                            this.addFile(fl.key.toString(), fl.value as HashMap<String, Any>)
                        }
                    }
                }
            }

            // The whole updates map goes to the node at url, including any files and id maps in
            // the shape they were passed in.
            if (url.isNotEmpty()) {

                FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
            }
        }
    }

    /**
     * Writes the main fields to the node at url with updateChildren, which overwrites only the
     * keys sent and leaves other children alone. url must be set because the reference is built
     * from it. Enums go out as ordinals to match the fromInt readers.
     */
    fun commit() {

        val values = HashMap<String, Any>()

        values["contractNo"] = contractNo
        values["createdDate"] = createdDate
        values["startDate"] = startDate
        values["endDate"] = endDate
        values["buyer"] = buyer
        values["destination"] = destination
        values["cropYearId"] = cropYearId
        values["cropYearDisplay"] = cropYearDisplay
        values["cropYearCode"] = cropYearCode
        values["quantity"] = quantity
        values["fulfilledAdj"] = fulfilledAdj
        values["grade"] = grade
        values["tolerance"] = tolerance
        values["paymentTerms"] = paymentTerms
        values["price"] = price
        values["priceCurrency"] = priceCurrency.ordinal
        values["priceUnits"] = priceUnits.ordinal
        values["notes"] = notes
        values["status"] = status.ordinal

        // An empty list is left out, so an existing cultivars child is not touched. Each id
        // becomes a key with value true, the shape the readers take keys from; for example, ids a
        // and b become {a: true, b: true}.
        if (cultivarIds.size > 0) {

            val ids = HashMap<String, Boolean>()

            for (id in cultivarIds) {
                ids[id] = true
            }

            values["cultivars"] = ids
        }

        // Same map shape and empty-list rule for assigned farms.
        if (assignedFarms.size > 0) {

            val farmIds = HashMap<String, Boolean>()

            for (id in assignedFarms) {
                farmIds[id] = true
            }

            values["assignedFarms"] = farmIds
        }

        FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(values)
    }

    /**
     * 0.0 shows "None". Otherwise the seconds are truncated with toLong and multiplied by 1000
     * because Date takes milliseconds, then formatted in the medium date style of the default
     * locale.
     */
    fun startDateString() : String {

        var displayDate = ""

        if (startDate == 0.0) {
            displayDate = "None"
        }
        else {

            displayDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(startDate.toLong() * 1000))
        }

        return displayDate
    }

    /**
     * Same conversion and "None" rule as startDateString, applied to endDate.
     */
    fun endDateString() : String {

        var displayDate = ""

        if (endDate == 0.0) {
            displayDate = "None"
        }
        else {

            displayDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(endDate.toLong() * 1000))
        }

        return displayDate
    }

    /**
     * Looks up each assigned farm id in the given list and keeps the names of those found,
     * skipping ids with no match. Returns the names sorted and joined with ", ", or "All Farms"
     * when nothing matched or none are assigned. For example, assigned ids whose farms are named
     * North and East give "East, North".
     */
    fun getFarmNames(farms: ArrayList<Farm>): String {

        var tmpFarmNames = ArrayList<String>()

        if (this.assignedFarms.size > 0) {

            for (af in assignedFarms) {

                farms.find {assFarm -> assFarm.id == af}
                    ?.let {f -> tmpFarmNames.add(f.name)}
            }
        }

        if (tmpFarmNames.isEmpty()) {
            return "All Farms"
        }
        else {

            tmpFarmNames.sort()
            return tmpFarmNames.joinToString(", ")
        }
    }

    /**
     * Sum of the ticket total and the adjustment, floored at 0 but not capped at quantity; returns
     * 0 when quantity is not positive. For example, fulfilled 40 with an adjustment of -50 gives
     * -10, which is reported as 0.
     */
    fun getTotalFulfilled() : Double {

        var fulfilled = 0.0

        if (quantity > 0) {

            fulfilled = (this.fulfilled + fulfilledAdj)

            if (fulfilled < 0) {
                fulfilled = 0.0
            }
        }

        return fulfilled
    }

    /**
     * Result is clamped to 0..100. For example, quantity 200 with fulfilled 150 and adjustment 10
     * gives 160, so 80.0; a total of 250 gives 100.0.
     */
    fun getTotalFulfilledAsPercentage() : Double {

        var fulfilled = 0.0

        if (quantity > 0) {

            fulfilled = (this.fulfilled + fulfilledAdj)

            if (fulfilled < 0) {
                return 0.0
            }

            if (fulfilled > quantity) {
                return 100.0
            }

            return (fulfilled / quantity) * 100.0
        }

        return 0.0
    }

    /**
     * quantity minus getTotalFulfilled, never below 0; a non-positive quantity is returned
     * unchanged. For example, quantity 200 with 160 fulfilled leaves 40.
     */
    fun getTotalRemaining() : Double {

        var remaining = quantity

        if (quantity > 0) {

            val fulfilled = getTotalFulfilled()

            if (fulfilled < 0) {
                remaining = quantity
            }
            else if (fulfilled > quantity) {
                remaining = 0.0
            }
            else {
                remaining = quantity - fulfilled
            }
        }

        return remaining
    }

    /**
     * 100 minus the fulfilled share, within 0..100. For example, quantity 200 with 160 fulfilled
     * gives 100 - 80 = 20.0, and quantity 0 gives 100.0.
     */
    fun getTotalRemainingAsPercentage() : Double {

        var remainingP = 100.0

        if (quantity > 0) {

            val fulfilled = getTotalFulfilled()

            if (fulfilled < 0) {
                return remainingP
            }
            else if (fulfilled > quantity) {
                return 0.0
            }
            else {
                return remainingP - ((fulfilled / quantity) * remainingP)
            }
        }


        return remainingP
    }

    /**
     * Clears every ticket and, through calcFulfilled, resets fulfilled to 0 while holding the
     * lock.
     */
    fun removeAllTickets() {

        semaphore.acquire()
        this.outgoingTickets.clear()
        calcFulfilled()
        semaphore.release()
    }

    /**
     * Accepts only outgoing tickets for this contract's id. A ticket whose id is already present
     * replaces that entry, so resending a changed ticket does not count it twice. Other tickets
     * are ignored, but fulfilled is still recomputed.
     */
    fun addTicket(ticket: Ticket) {

        semaphore.acquire()

        if (ticket.type == TicketType.Outgoing &&
            ticket.contractId == this.id) {

            //Ticket is outbound and for the same contract.
            //See if we are updating a current ticket in the array or adding a new one
            val index = this.outgoingTickets.indexOfFirst { it.id == ticket.id }

            if (index == -1) {
                //Add ticket
                this.outgoingTickets.add(ticket)
            }
            else {
                //Update ticket at index
                this.outgoingTickets[index] = ticket
            }
        }

        calcFulfilled()
        semaphore.release()
    }

    /**
     * Removes an outgoing ticket by ticket id without checking its contract id; an unknown id
     * leaves the list as it is, and the total is recomputed either way.
     */
    fun removeTicket(ticket: Ticket) {

        semaphore.acquire()

        if (ticket.type == TicketType.Outgoing) {

            var index = this.outgoingTickets.indexOfFirst { it.id == ticket.id }

            if (index > -1) {
                this.outgoingTickets.removeAt(index)
            }
        }

        calcFulfilled()
        semaphore.release()
    }

    /**
     * Appends every ticket whose contractId matches this id, then recomputes the total once for
     * the whole batch.
     */
    fun processExistingTickets(tickets: ArrayList<Ticket>) {

        //Adds the tickets associated to this contract by ID.

        semaphore.acquire()

        tickets.filter { it.contractId == this.id }.forEach {
            this.outgoingTickets.add(it)
        }

        calcFulfilled()
        semaphore.release()
    }

    /**
     * Rebuilds fulfilled from zero by summing the first value of each ticket's getAmount pair; all
     * callers hold the semaphore around it.
     */
    private fun calcFulfilled() {

        this.fulfilled = 0.0

        this.outgoingTickets.forEach {
            this.fulfilled += it.getAmount().first
        }
    }

    /**
     * Both Completed and PaymentReceived count as completed.
     */
    fun isCompleted() : Boolean {

        return status == ContractStatus.Completed || status == ContractStatus.PaymentReceived
    }

    /**
     * Goes through update, so the three crop-year fields change locally and, when url is set, in
     * the database in one write; null clears all three to "".
     */
    fun setCropYear(cropYear: CropYear?) {

        if (cropYear != null) {

            update(hashMapOf(
                Pair("cropYearId", cropYear.id),
                Pair("cropYearDisplay", cropYear.display),
                Pair("cropYearCode", cropYear.code),
            ))
        }
        else {

            update(hashMapOf(
                Pair("cropYearId", ""),
                Pair("cropYearDisplay", ""),
                Pair("cropYearCode", ""),
            ))
        }
    }

    /**
     * Joins the currency's short form, the price as formatted by GeneralHelper.doubleToString and
     * the unit string. A zero or negative price shows "Not Set".
     */
    fun priceDetails() : String {

        return if (price > 0) {
            "${priceCurrency.short_()}${GeneralHelper.doubleToString(price)} ${priceUnits.string()}"
        }
        else {
            "Not Set"
        }
    }

    /**
     * Builds the file entry and points it at contract storage under this.id, then replaces the
     * entry with the same id or appends it.
     */
    private fun addFile(id: String, data: HashMap<String, Any>){

        var aFile = ActivityFileStorage(id, data)
        aFile.setFileReference(FirebaseStorageOrigin.Contracts, this.id)

        val index = files.indexOfFirst { it.id == id }

        when (index) {

            -1 -> files.add(aFile)
            else -> files[index] = aFile
        }
    }

    /**
     * The parcel carries no file descriptors, so the flags are 0.
     */
    override fun describeContents(): Int {

        return 0
    }

    /**
     * Named CREATOR because Android looks up that static field to recreate Parcelable objects; the
     * reading itself is done by the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Contract> {

        override fun createFromParcel(parcel: Parcel): Contract {

            return Contract(parcel)
        }

        override fun newArray(size: Int): Array<Contract?> {

            return arrayOfNulls(size)
        }
    }
}
