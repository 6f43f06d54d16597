/*
 * Models a fertiliser stock ticket that is loaded from a Firebase Realtime Database node, edited
 * in memory and written back, and that can be passed between Android components as a Parcelable. A
 * ticket is built from a full snapshot, from a plain map or from a parcel. Only the snapshot
 * constructor records the node's reference URL. update, commit and commitUpdate use that URL to
 * push changes with updateChildren and skip the remote write while it is empty. updateFromSnapshot
 * applies later changes to a whole node or to one child. The fertiliser amounts, reported totals
 * and batch numbers are lists kept unique by id through the add, append, update and remove
 * helpers. The date and number fields drive the display strings and the ticket identifier.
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
 * Every field has a default, so the no-argument constructor yields an empty Ingoing, Active,
 * Normal ticket that the other constructors then fill in.
 */
class FertiliserTicket() : Parcelable {
  var id = ""
  var type = TicketType.Ingoing
  /**
   * A number of 0 means the ticket has no identifier yet; buildIdentifier returns an empty string
   * for it.
   */
  var number = 0
  /**
   * Seconds since the epoch, held as a Double; 0.0 means unset, and the date helpers then return
   * "None".
   */
  var date = 0.0
  var supplier = ""
  var docketNo = ""
  var linkType = FertiliserTicketLinkType.SprayLog
  var jobId = ""
  var jobDescription = ""
  var notes = ""
  var status = TicketStatus.Active
  var subType = ChemicalTicketSubType.Normal
  var operatorId = ""
  var operatorName = ""
  var batchNos = ArrayList<TicketChemicalBatchNo>()
  var fertilisers = ArrayList<TicketFertiliser>()
  /**
   * Only written to the database when the ticket type is Stocktake.
   */
  var reportedTotals = ArrayList<TicketFertiliser>()
  /**
   * Database reference URL of this ticket's node. The commit and update methods write remotely
   * only when it is non-empty.
   */
  var url = ""
  var readOnly = false

  /**
   * Reads the fields in exactly the order writeToParcel writes them, so a new field must sit at
   * the same position in both. Enums travel as ordinals and are mapped back through fromInt.
   */
  constructor(parcel: Parcel) : this() {
    id = parcel.readString() ?: ""
    type = TicketType.fromInt(parcel.readInt())
    number = parcel.readInt()
    date = parcel.readDouble()
    supplier = parcel.readString() ?: ""
    docketNo = parcel.readString() ?: ""
    linkType = FertiliserTicketLinkType.fromInt(parcel.readInt())
    jobId = parcel.readString() ?: ""
    jobDescription = parcel.readString() ?: ""
    notes = parcel.readString() ?: ""
    status = TicketStatus.fromInt(parcel.readInt())
    subType = ChemicalTicketSubType.fromInt(parcel.readInt())
    operatorId = parcel.readString() ?: ""
    operatorName = parcel.readString() ?: ""
    // The element class loader lets the parcel rebuild the list items. The cast relies on
    // writeToParcel having written a list at this position.
    batchNos =
      parcel.readArrayList(TicketChemicalBatchNo::class.java.classLoader)
              as ArrayList<TicketChemicalBatchNo>
    fertilisers =
      parcel.readArrayList(TicketFertiliser::class.java.classLoader)
              as ArrayList<TicketFertiliser>
    reportedTotals =
      parcel.readArrayList(TicketFertiliser::class.java.classLoader)
              as ArrayList<TicketFertiliser>
    url = parcel.readString() ?: ""
  }

  /**
   * Enums are written as their ordinals and url is written last. readOnly is not part of the
   * parcel, so a ticket rebuilt from it starts with readOnly false.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeInt(type.ordinal)
    parcel.writeInt(number)
    parcel.writeDouble(date)
    parcel.writeString(supplier)
    parcel.writeString(docketNo)
    parcel.writeInt(linkType.ordinal)
    parcel.writeString(jobId)
    parcel.writeString(jobDescription)
    parcel.writeString(notes)
    parcel.writeInt(status.ordinal)
    parcel.writeInt(subType.ordinal)
    parcel.writeString(operatorId)
    parcel.writeString(operatorName)
    parcel.writeList(batchNos)
    parcel.writeList(fertilisers)
    parcel.writeList(reportedTotals)
    parcel.writeString(url)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Firebase delivers whole numbers as java.lang.Long and child objects as HashMap. Each field
   * therefore checks the runtime type and falls back to its default, so a missing or mistyped
   * child cannot throw. If the node value is not a map, only id and url are set.
   */
  constructor(id: String, snapshot: DataSnapshot) : this() {
    this.id = id
    url = snapshot.ref.toString()
    val value = snapshot.value
    if (value is HashMap<*, *>) {
      val item = value as HashMap<*, *>
      val typeValue = item["type"]
      // The Long branch matches data read from the database. The Int branch covers maps built
      // locally.
      type = if (typeValue is java.lang.Long) {
        TicketType.fromInt((typeValue as java.lang.Long).toInt())
      } else if (typeValue is Int) {
        TicketType.fromInt(typeValue)
      } else {
        TicketType.Ingoing
      }
      val numberValue = item["number"]
      // Accepts Int, Long or Double. A Double is truncated, so 12.9 becomes 12.
      number = if (numberValue is Int) {
        numberValue
      } else if (numberValue is java.lang.Long) {
        (numberValue as java.lang.Long).toInt()
      } else if (numberValue is Double) {
        numberValue.toInt()
      } else {
        0
      }
      // Parsing of the stored date value is left to GeneralHelper.getDateValue.
      date = GeneralHelper.getDateValue(item["date"])
      supplier = if (item["supplier"] is String) {
        item["supplier"] as String
      } else {
        ""
      }
      docketNo = if (item["docketNo"] is String) {
        item["docketNo"] as String
      } else {
        ""
      }
      linkType = if (item["linkType"] is java.lang.Long) {
        FertiliserTicketLinkType.fromInt((item["linkType"] as java.lang.Long).toInt())
      } else if (item["linkType"] is Int) {
        FertiliserTicketLinkType.fromInt(item["linkType"] as Int)
      } else {
        FertiliserTicketLinkType.SprayLog
      }
      jobId = if (item["jobId"] is String) {
        item["jobId"] as String
      } else {
        ""
      }
      jobDescription = if (item["jobDescription"] is String) {
        item["jobDescription"] as String
      } else {
        ""
      }
      notes = if (item["notes"] is String) {
        item["notes"] as String
      } else {
        ""
      }
      status = if (item["status"] is java.lang.Long) {
        TicketStatus.fromInt((item["status"] as java.lang.Long).toInt())
      } else if (item["status"] is Int) {
        TicketStatus.fromInt(item["status"] as Int)
      } else {
        TicketStatus.Active
      }
      subType = if (item["subType"] is java.lang.Long) {
        ChemicalTicketSubType.fromInt((item["subType"] as java.lang.Long).toInt())
      } else if (item["subType"] is Int) {
        ChemicalTicketSubType.fromInt(item["subType"] as Int)
      } else {
        ChemicalTicketSubType.Normal
      }
      operatorId = if (item["operatorId"] is String) {
        item["operatorId"] as String
      } else {
        ""
      }
      operatorName = if (item["operatorName"] is String) {
        item["operatorName"] as String
      } else {
        ""
      }
      // The child maps fertiliser ids to amounts. A Long amount such as 5 becomes 5.0, any other
      // non-Double value becomes 0.0, and entries with non-String keys are skipped.
      if (item["fertilisers"] is HashMap<*, *>) {
        fertilisers.clear()
        (item["fertilisers"] as HashMap<*, *>).forEach {
          val amount = if (it.value is Double) {
            it.value as Double
          } else if (it.value is java.lang.Long) {
            (it.value as java.lang.Long).toDouble()
          } else {
            0.0
          }
          val key = it.key
          if (key is String) {
            fertilisers.add(TicketFertiliser(key, amount))
          }
        }
      }
      if (item["reportedTotals"] is HashMap<*, *>) {
        reportedTotals.clear()
        (item["reportedTotals"] as HashMap<*, *>).forEach {
          val amount = if (it.value is Double) {
            it.value as Double
          } else if (it.value is java.lang.Long) {
            (it.value as java.lang.Long).toDouble()
          } else {
            0.0
          }
          val key = it.key
          if (key is String) {
            reportedTotals.add(TicketFertiliser(key, amount))
          }
        }
      }
      // A batch entry is stored either as a plain string (id to batch number) or as a nested map
      // passed to the map-taking TicketChemicalBatchNo constructor. For the string form the key is
      // passed as both of the first two arguments. appendBatchNo ignores repeated ids.
      if (item["batchNos"] is HashMap<*, *>) {
        batchNos.clear()
        (item["batchNos"] as HashMap<*, *>).forEach {
          val key = it.key
          val value = it.value
          if (key is String &&
            value is String
          ) {
            appendBatchNo(
              TicketChemicalBatchNo(
                key, key, value, ""
              )
            )
          } else if (key is String &&
            value is HashMap<*, *>
          ) {
            appendBatchNo(
              TicketChemicalBatchNo(
                key, value as HashMap<String, String>
              )
            )
          }
        }
      }
    }
  }

  /**
   * Only exact Int, Double and String values are taken; a Long, for example, is ignored. Missing
   * keys keep their defaults, the lists are not read, and url stays empty, so the commit methods
   * will not write this ticket remotely.
   */
  constructor(inputId: String, data: java.util.HashMap<String, Any>) : this() {
    id = inputId
    if (data["type"] is Int) {
      type = TicketType.fromInt(data["type"] as Int)
    }
    if (data["number"] is Int) {
      number = data["number"] as Int
    }
    if (data["date"] is Double) {
      date = data["date"] as Double
    }
    if (data["supplier"] is String) {
      supplier = data["supplier"] as String
    }
    if (data["docketNo"] is String) {
      docketNo = data["docketNo"] as String
    }
    if (data["linkType"] is Int) {
      linkType = FertiliserTicketLinkType.fromInt(data["linkType"] as Int)
    }
    if (data["jobId"] is String) {
      jobId = data["jobId"] as String
    }
    if (data["jobDescription"] is String) {
      jobDescription = data["jobDescription"] as String
    }
    if (data["notes"] is String) {
      notes = data["notes"] as String
    }
    if (data["status"] is Int) {
      status = TicketStatus.fromInt(data["status"] as Int)
    }
    if (data["subType"] is Int) {
      subType = ChemicalTicketSubType.fromInt(data["subType"] as Int)
    }
    if (data["operatorId"] is String) {
      operatorId = data["operatorId"] as String
    }
    if (data["operatorName"] is String) {
      operatorName = data["operatorName"] as String
    }
  }

  /**
   * Applies recognised keys locally and then pushes the whole map unchanged to the node. Keys this
   * method does not apply locally, such as number, still reach the database. The remote write
   * happens whenever url is set, even for an empty map.
   */
  fun update(updates: HashMap<String, Any>) {
    if (!updates.isEmpty()) {
      if (updates["supplier"] is String) {
        supplier = updates["supplier"] as String
      }
      if (updates["docketNo"] is String) {
        docketNo = updates["docketNo"] as String
      }
      if (updates["jobId"] is String) {
        jobId = updates["jobId"] as String
      }
      if (updates["jobDescription"] is String) {
        jobDescription = updates["jobDescription"] as String
      }
      if (updates["notes"] is String) {
        notes = updates["notes"] as String
      }
      if (updates["operatorId"] is String) {
        operatorId = updates["operatorId"] as String
      }
      if (updates["operatorName"] is String) {
        operatorName = updates["operatorName"] as String
      }
      val dateUpdate = updates["date"]
      // The date is accepted as either a Double or a Long and normalised by
      // GeneralHelper.getDateValue.
      if (dateUpdate is Double || dateUpdate is Long) {
        date = GeneralHelper.getDateValue(dateUpdate)
      }
      if (updates["type"] is Int) {
        type = TicketType.fromInt(updates["type"] as Int)
      }
      if (updates["linkType"] is Int) {
        linkType = FertiliserTicketLinkType.fromInt(updates["linkType"] as Int)
      }
      if (updates["status"] is Int) {
        status = TicketStatus.fromInt(updates["status"] as Int)
      }
      if (updates["subType"] is Int) {
        subType = ChemicalTicketSubType.fromInt(updates["subType"] as Int)
      }
    }
    if (url.length > 0) {
      val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
      reference.updateChildren(updates)
    }
  }

  /**
   * Unlike the snapshot constructor, only fields present in the snapshot are changed, and nothing
   * is reset to a default. A map value is treated as a node holding several fields. A scalar value
   * is treated as a single child whose field is chosen by the snapshot key.
   */
  fun updateFromSnapshot(snapshot: DataSnapshot) {
    val value = snapshot.value
    if (value is HashMap<*, *>) {
      val item = value as HashMap<*, *>
      if (item["supplier"] is String) {
        supplier = item["supplier"] as String
      }
      if (item["docketNo"] is String) {
        docketNo = item["docketNo"] as String
      }
      if (item["jobId"] is String) {
        jobId = item["jobId"] as String
      }
      if (item["jobDescription"] is String) {
        jobDescription = item["jobDescription"] as String
      }
      if (item["notes"] is String) {
        notes = item["notes"] as String
      }
      if (item["operatorId"] is String) {
        operatorId = item["operatorId"] as String
      }
      if (item["operatorName"] is String) {
        operatorName = item["operatorName"] as String
      }
      val itemValue = item["number"]
      if (itemValue is java.lang.Long) {
        number = (itemValue as java.lang.Long).toInt()
      } else if (itemValue is Double) {
        number = (itemValue as Double).toInt()
      } else if (itemValue is Int) {
        number = itemValue as Int
      }
      val dateUpdate = item["date"]
      if (dateUpdate is Double || dateUpdate is Long) {
        date = GeneralHelper.getDateValue(dateUpdate)
      }
      if (item["type"] is java.lang.Long) {
        type = TicketType.fromInt((item["type"] as java.lang.Long).toInt())
      } else if (item["type"] is Int) {
        type = TicketType.fromInt(item["type"] as Int)
      }
      if (item["linkType"] is java.lang.Long) {
        linkType = FertiliserTicketLinkType.fromInt((item["linkType"] as java.lang.Long).toInt())
      } else if (item["linkType"] is Int) {
        linkType = FertiliserTicketLinkType.fromInt(item["linkType"] as Int)
      }
      if (item["status"] is java.lang.Long) {
        status = TicketStatus.fromInt((item["status"] as java.lang.Long).toInt())
      } else if (item["status"] is Int) {
        status = TicketStatus.fromInt(item["status"] as Int)
      }
      if (item["subType"] is Int) {
        subType = ChemicalTicketSubType.fromInt(item["subType"] as Int)
      } else if (item["subType"] is java.lang.Long) {
        subType = ChemicalTicketSubType.fromInt((item["subType"] as java.lang.Long).toInt())
      }
      // The fertilisers child itself maps fertiliser ids to amounts
      if (snapshot.key == "fertilisers") {
        fertilisers.clear()
        // Each entry becomes a TicketFertiliser, with amounts converted as in the snapshot
        // constructor. When the map is a whole ticket node, its key is not "fertilisers" and this
        // block does not run.
        item.forEach {
          val amount = if (it.value is Double) {
            it.value as Double
          } else if (it.value is java.lang.Long) {
            (it.value as java.lang.Long).toDouble()
          } else {
            0.0
          }
          val key = it.key
          if (key is String) {
            fertilisers.add(TicketFertiliser(key, amount))
          }
        }
      }
    } else {
      // Every check here compares the snapshot key, so at most one field changes per call. Values
      // of unexpected types are ignored.
      if (snapshot.key == "supplier" && value is String) {
        supplier = value
      }
      if (snapshot.key == "docketNo" && value is String) {
        docketNo = value
      }
      if (snapshot.key == "jobId" && value is String) {
        jobId = value
      }
      if (snapshot.key == "jobDescription" && value is String) {
        jobDescription = value
      }
      if (snapshot.key == "notes" && value is String) {
        notes = value
      }
      if (snapshot.key == "operatorId" && value is String) {
        operatorId = value
      }
      if (snapshot.key == "operatorName" && value is String) {
        operatorName = value
      }
      // Accepts Long, Double or Int, truncating a Double toward zero.
      if (snapshot.key == "number") {
        if (value is java.lang.Long) {
          number = value.toInt()
        } else if (value is Double) {
          number = value.toInt()
        } else if (value is Int) {
          number = value
        }
      }
      if (snapshot.key == "date" && (value is Double || value is java.lang.Long)) {
        date = GeneralHelper.getDateValue(value)
      }
      if (snapshot.key == "type") {
        if (value is Int) {
          type = TicketType.fromInt(value)
        } else if (value is java.lang.Long) {
          type = TicketType.fromInt(value.toInt())
        }
      }
      if (snapshot.key == "linkType") {
        if (value is Int) {
          linkType = FertiliserTicketLinkType.fromInt(value)
        } else if (value is java.lang.Long) {
          linkType = FertiliserTicketLinkType.fromInt(value.toInt())
        }
      }
      if (snapshot.key == "status") {
        if (value is Int) {
          status = TicketStatus.fromInt(value)
        } else if (value is java.lang.Long) {
          status = TicketStatus.fromInt(value.toInt())
        }
      }
      if (snapshot.key == "subType") {
        if (value is Int) {
          subType = ChemicalTicketSubType.fromInt(value)
        } else if (value is java.lang.Long) {
          subType = ChemicalTicketSubType.fromInt(value.toInt())
        }
      }
    }
  }

  /**
   * Writes every scalar field, with enums stored as ordinals. fertilisers and batchNos are
   * included only when non-empty. updateChildren leaves any key that is not listed untouched, so
   * an emptied list does not change the stored child.
   */
  fun commit() {
    val values = hashMapOf<String, Any>(
      "type" to type.ordinal,
      "number" to number,
      "date" to date,
      "supplier" to supplier,
      "docketNo" to docketNo,
      "linkType" to linkType.ordinal,
      "jobId" to jobId,
      "jobDescription" to jobDescription,
      "notes" to notes,
      "status" to status.ordinal,
      "subType" to subType.ordinal,
      "operatorId" to operatorId,
      "operatorName" to operatorName,
    )
    if (fertilisers.size > 0) {
      val fertiliserValues = HashMap<String, Any>()
      fertilisers.forEach { chem ->
        fertiliserValues[chem.id] = chem.amount
      }
      values["fertilisers"] = fertiliserValues
    }
    // Written whenever the type is Stocktake, even if reportedTotals is empty.
    if (type == TicketType.Stocktake) {
      val reportedValues = HashMap<String, Any>()
      reportedTotals.forEach { chem ->
        reportedValues[chem.id] = chem.amount
      }
      values["reportedTotals"] = reportedValues
    }
    if (batchNos.size > 0) {
      val batchValues = HashMap<String, Any>()
      batchNos.forEach { batchNo ->
        batchValues[batchNo.id] = batchNo.batchNo
      }
      values["batchNos"] = batchValues
    }
    if (url.length > 0) {
      val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
      reference.updateChildren(values)
    }
  }

  /**
   * Same as commit except that number, supplier, docketNo and notes are left out, so their stored
   * values are not touched.
   */
  fun commitUpdate() {
    val values = hashMapOf<String, Any>(
      "type" to type.ordinal,
      "date" to date,
      "linkType" to linkType.ordinal,
      "jobId" to jobId,
      "jobDescription" to jobDescription,
      "status" to status.ordinal,
      "subType" to subType.ordinal,
      "operatorId" to operatorId,
      "operatorName" to operatorName,
    )
    if (fertilisers.size > 0) {
      val fertiliserValues = HashMap<String, Any>()
      fertilisers.forEach { fertiliser ->
        fertiliserValues[fertiliser.id] = fertiliser.amount
      }
      values["fertilisers"] = fertiliserValues
    }
    if (type == TicketType.Stocktake) {
      val reportedValues = HashMap<String, Any>()
      reportedTotals.forEach { reportedTotal ->
        reportedValues[reportedTotal.id] = reportedTotal.amount
      }
      values["reportedTotals"] = reportedValues
    }
    if (batchNos.size > 0) {
      val batchValues = HashMap<String, Any>()
      batchNos.forEach { batchNo ->
        batchValues[batchNo.id] = batchNo.batchNo
      }
      values["batchNos"] = batchValues
    }
    if (url.length > 0) {
      val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
      reference.updateChildren(values)
    }
  }

  /**
   * Replaces the entry with the same id in place, keeping list order, or appends a new one.
   */
  fun addFertiliser(id: String, amount: Double) {
    val fertiliserIdx = fertilisers.indexOfFirst { it.id == id }
    if (fertiliserIdx > -1) {
      fertilisers[fertiliserIdx] = TicketFertiliser(id, amount)
    } else {
      fertilisers.add(TicketFertiliser(id, amount))
    }
  }

  /**
   * Same replace-or-append rule as addFertiliser, but it stores the given object itself.
   */
  fun appendFertiliser(inputFertiliser: TicketFertiliser) {
    val fertiliserIdx = fertilisers.indexOfFirst { it.id == inputFertiliser.id }
    if (fertiliserIdx < 0) {
      fertilisers.add(inputFertiliser)
    } else {
      fertilisers[fertiliserIdx] = inputFertiliser
    }
  }

  /**
   * Only replaces an existing entry; an unknown id is ignored.
   */
  fun updateFertiliser(ticketFertiliser: TicketFertiliser) {
    val fertiliserIdx = fertilisers.indexOfFirst { it.id == ticketFertiliser.id }
    if (fertiliserIdx >= 0) {
      fertilisers[fertiliserIdx] = ticketFertiliser
    }
  }

  fun removeFertiliser(ticketFertiliser: TicketFertiliser) {
    val fertiliserIdx = fertilisers.indexOfFirst { it.id == ticketFertiliser.id }
    if (fertiliserIdx >= 0) {
      fertilisers.removeAt(fertiliserIdx)
    }
  }

  /**
   * Adds only when the id is absent. An existing total is kept, so changes must go through
   * updateReportedTotal.
   */
  fun appendReportedTotal(reportedTotal: TicketFertiliser) {
    val fertiliserIdx = reportedTotals.indexOfFirst { it.id == reportedTotal.id }
    if (fertiliserIdx < 0) {
      reportedTotals.add(reportedTotal)
    }
  }

  fun updateReportedTotal(ticketFertiliser: TicketFertiliser) {
    val fertiliserIdx = reportedTotals.indexOfFirst { it.id == ticketFertiliser.id }
    if (fertiliserIdx >= 0) {
      reportedTotals[fertiliserIdx] = ticketFertiliser
    }
  }

  /**
   * The first entry for an id wins; later ones with the same id are dropped.
   */
  fun appendBatchNo(inputBatchNo: TicketChemicalBatchNo) {
    val batchNoIdx = batchNos.indexOfFirst { it.id == inputBatchNo.id }
    if (batchNoIdx < 0) {
      batchNos.add(inputBatchNo)
    }
  }

  /**
   * Replaces by id, or appends when the id is not yet present.
   */
  fun updateFertiliserBatchNo(inputBatchNo: TicketChemicalBatchNo) {
    val batchNoIdx = batchNos.indexOfFirst { it.id == inputBatchNo.id }
    if (batchNoIdx >= 0) {
      batchNos[batchNoIdx] = inputBatchNo
    } else {
      batchNos.add(inputBatchNo)
    }
  }

  fun removeFertiliserBatchNo(id: String) {
    val batchNoIdx = batchNos.indexOfFirst { it.id == id }
    if (batchNoIdx >= 0) {
      batchNos.removeAt(batchNoIdx)
    }
  }

  /**
   * Converts seconds to milliseconds after truncating the fractional part, then formats in the
   * default locale's medium date style.
   */
  fun dateString() : String {
    if (this.date == 0.0) {
      return "None"
    } else {
      val dateFormatter = DateFormat.getDateInstance(
        DateFormat.MEDIUM
      )
      return dateFormatter.format(Date(this.date.toLong() * 1000))
    }
  }

  fun timeString() : String {
    if (this.date == 0.0) {
      return "None"
    } else {
      val dateFormatter = DateFormat.getTimeInstance(
        DateFormat.SHORT
      )
      return dateFormatter.format(Date(this.date.toLong() * 1000))
    }
  }

  /**
   * Falls back to "None" when the date is unset; otherwise it joins the date and time strings with
   * a comma.
   */
  fun dateTimeString() : String {
    return if (this.date == 0.0) {
      "None"
    } else "${this.dateString()}, ${this.timeString()}"
  }

  /**
   * Prefixes the number by ticket type and zero-pads it to four digits. For example, an Outgoing
   * ticket numbered 42 becomes "FEO-0042". Longer numbers are not cut, so 12345 gives "FEO-12345".
   */
  fun buildIdentifier() : String {
    return if (this.number == 0) {
      ""
    } else {
      when (this.type) {
        TicketType.Ingoing -> {
          "FEI-${String.format("%04d", this.number)}"
        }
        TicketType.Outgoing -> {
          "FEO-${String.format("%04d", this.number)}"
        }
        TicketType.Stocktake -> {
          "FES-${String.format("%04d", this.number)}"
        }
        TicketType.Transfer -> {
          "FET-${String.format("%04d", this.number)}"
        }
      }
    }
  }

  /**
   * Builds a new ticket with the same field values and new lists. The list elements are the same
   * objects, not duplicates, and readOnly is not carried over. Reported totals and batch numbers
   * go through the first-wins append helpers.
   */
  fun copy() : FertiliserTicket {
    val ticket = FertiliserTicket()
    ticket.id = id
    ticket.type = type
    ticket.number = number
    ticket.date = date
    ticket.supplier = supplier
    ticket.docketNo = docketNo
    ticket.operatorId = operatorId
    ticket.operatorName = operatorName
    ticket.notes = notes
    ticket.notes = notes
    ticket.status = status
    ticket.subType = subType
    ticket.linkType = linkType
    ticket.jobId = jobId
    ticket.jobDescription = jobDescription
    ticket.url = url
    if (this.fertilisers.isNotEmpty()) {
      this.fertilisers.forEach { fert ->
        ticket.appendFertiliser(fert)
      }
    }
    if (this.reportedTotals.isNotEmpty()) {
      reportedTotals.forEach { fert ->
        ticket.appendReportedTotal(fert)
      }
    }
    if (this.batchNos.isNotEmpty()) {
      batchNos.forEach { batch ->
        ticket.appendBatchNo(batch)
      }
    }
    return ticket
  }

  /**
   * Android's Parcelable mechanism looks up a static CREATOR; naming the companion object CREATOR
   * provides it. createFromParcel delegates to the parcel constructor.
   */
  companion object CREATOR : Parcelable.Creator<FertiliserTicket> {
    override fun createFromParcel(parcel: Parcel): FertiliserTicket {
      return FertiliserTicket(parcel)
    }

    override fun newArray(size: Int): Array<FertiliserTicket?> {
      return arrayOfNulls(size)
    }
  }
}
